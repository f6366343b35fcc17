/*
 * Runs a framed send-and-acknowledge protocol over a bound BLE service. Outgoing L2 packages are
 * wrapped in L1 packages, queued, and written by one send thread as 20-byte frames; incoming
 * frames are rebuilt into L1 packages, acknowledged, and passed to L2 listeners or a blocked
 * caller. Each queued data package stays pending until an ACK with its sequence id arrives, so
 * callers use sendL2Package, then waitSendSuccess, then obtainedResults. After repeated missing
 * ACKs, ERR replies or failed one-byte pings, the send thread posts a reconnect request to a
 * handler thread, which re-authenticates and adds an access token to queued packages. init must
 * run before sending; destroy and disconnectABKey wake every blocked thread.
 */
package app.im.sdk.manager;

import app.im.AppContext;
import ak.im.abkey.AbKeyAuthentication;
import app.im.module.BaseABKey;
import app.im.module.ConnectionDisconnectedException;
import app.utils.ByteUtils;
import app.utils.Logger;
import app.utils.StringUtils2;
import app.utils.ThreadMechanism;
import app.utils.ThreadWaitUtils;
import ak.im.blue.intface.DisconnectedListener;
import ak.im.blue.intface.ExceptionListener;
import ak.im.blue.intface.KeyListener;
import ak.im.blue.intface.L2PackageListener;
import ak.im.blue.intface.OnBluetoothClosedListener;
import ak.im.blue.intface.OnConnectionDisconnectedListener;
import ak.im.blue.intface.OnConnectionSuccessListener;
import ak.im.blue.intface.OnReceiveLogListener;
import ak.im.blue.intface.PackageReceiver;
import ak.im.blue.intface.PackageSender;
import ak.im.blue.intface.ScanCallback;
import ak.im.blue.packet.KeyPackage;
import ak.im.blue.packet.L1Header;
import ak.im.blue.packet.L1Package;
import ak.im.blue.packet.L2Header;
import ak.im.blue.packet.L2Package;
import ak.im.blue.packet.L2Payload;
import ak.im.blue.service.BluetoothBleService;
import ak.ble.BluetoothBleService2;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Ble协议栈管理器
 */
public class BleProtocolStack {

    private static BleProtocolStack sInstance = null;

    /**
     * Lazily creates the single shared instance; the method is synchronized so two first callers
     * cannot build two stacks.
     */
    public static synchronized BleProtocolStack getInstance(){
        if(sInstance == null){
            sInstance = new BleProtocolStack();
        }
        return sInstance;
    }
    private BleProtocolStack (){}

    /**
     * Must be called before any send: it clears the destroyed state and registers the two built-in
     * L2 listeners. It also starts the send thread and the handler thread that runs reconnects.
     */
    public void init(){
        destroyedFlag = false;
        // -1 means no package has been accepted yet, so the next incoming data package passes the
        // duplicate check whatever its sequence id.
        setLastSequenceId((short)-1);
        sequenceCounter = 0;

        addOnReceiveL2PackageListener(l2KeyListener);
        addOnReceiveL2PackageListener(l2LogListener);

        // sendThread is cleared only in unbindBleService, at the end of a send thread's run, so a
        // repeated init while the thread is alive does not start a second one.
        if(sendThread == null ){
            sendThread = new BleSendThread();
            sendThread.start();
        }

        startHandlerThread();
    }

    /**
     * Used by init and by every reconnect, because quitHandlerThread nulls the thread and handler
     * after each disconnect and a fresh pair is then needed.
     */
    private void startHandlerThread(){
        if(handlerThread == null){
            handlerThread = new HandlerThread("BleProtocolStack HandlerThread");
        }

        // A HandlerThread can be started only once, so the NEW state check guards start() and the
        // handler is built on that thread's looper.
        if(handlerThread != null && handlerThread.getState() == Thread.State.NEW){
            handlerThread.start();
            handler = new BleHandler(handlerThread.getLooper());
        }
    }


    /**
     * Quitting the looper drops any queued reconnect message, and nulling both fields lets
     * startHandlerThread build a new pair on the next reconnect.
     */
    private void quitHandlerThread(){
        if(handlerThread != null){
            try{
                handlerThread.getLooper().quit();
            }catch (Exception e){
                //do nothing
            }
        }
        handlerThread  = null;
        handler = null;
    }

    /**
     * Sequence id of the last accepted incoming data package, used to drop repeats; guarded by
     * sequenceIdLock and clamped by setLastSequenceId.
     */
    private short lastSequenceId = -1;


    /**
     * Entry point for every rebuilt L1 package, called from frame reassembly with exception false
     * or from the receive timeout thread with exception true. It handles three kinds of package:
     * an ACK clears a pending send, an ERR marks the head package for resend, and a data package
     * is acknowledged, checked for repeats and delivered.
     */
    public void receiveL1Package(L1Package pack,boolean exception){
        Logger.i(TAG, " receive 11 " + StringUtils2.getHexString(pack.toByteArray()));
        // A timed-out or invalid package is answered with an ERR package that carries the same
        // sequence id, so the peer can resend it.
        if (exception || !L1Package.validationL1Package(pack)){
            sendAckPackageAsync(L1Package.createErrPackage(pack.getHeader().getSequenceId()));
            Logger.e(TAG,"problem package:" + StringUtils2.getHexString(pack != null ? pack.toByteArray():null));
        }else{
            if (!isReceiveListenerNull()){
                receiveListener.onReceiveL1Package(pack);
            }

            // An ACK matters only if a pending entry has the same sequence id; an ACK for an
            // unknown or already-cleared id is ignored.
            if (L1Package.isL1AckPackage(pack)){
                PendingAck ackPackage = findNotAckedBySequenceId(pack.getHeader().getSequenceId());

                if (ackPackage != null){
                    Logger.i(TAG, "isL1AckPackage 1");

                    SendItem item = sendQueue.peek();
                    synchronized (notAckedPackages) {
                        notAckedPackages.remove(ackPackage);
                    }
                    Logger.i(TAG, "isL1AckPackage 2");

                    // Waiters are woken only when the ACK matches the queue head or the
                    // out-of-queue authentication package in reconnectionItem. The send thread and
                    // waitSendSuccess both wait on this pending entry's mechanism.
                    if(  (item != null && L1Package.isL1PackageSequenceIdSame(item.l1Package, ackPackage.l1Package))
                            || (reconnectionItem != null && L1Package.isL1PackageSequenceIdSame(reconnectionItem.l1Package, ackPackage.l1Package))) {
                        Logger.i(TAG, "isL1AckPackage 3");
                        sureNotifyAllThread(ackPackage.getThreadMechanism());
                        Logger.i(TAG, "isL1AckPackage 4");

                    } else {
                        Logger.i(TAG, "peek iq is" + Arrays.toString(item.l1Package.getHeader().getSequenceId()));
                    }

                }

            } else if (L1Package.isL1ErrPackage(pack)){
                // While a reconnect is running, an ERR just wakes the err waiters, so
                // authentication sending is not blocked for the full 2 s.
                PendingAck ackPackage = findNotAckedBySequenceId(pack.getHeader().getSequenceId());
                if (getReconnectingFlag()){
                    notifyAllErrThread();
                } else if(ackPackage != null){
                    SendItem item = sendQueue.peek();
                    // Only an ERR for the current queue head sets retryPackage. handleAckState
                    // then counts it as a retry instead of a timeout, and ping is turned off so
                    // the resend goes out at once.
                    if(item != null && L1Package.isL1PackageSequenceIdSame(ackPackage.l1Package ,item.l1Package)){
                        retryPackage = ackPackage.l1Package;
                        notifyAllErrThread();
                        if(item != null)disablePing();
                    }else{
                        Logger.e(TAG, "pack.mL1Package " + Arrays.toString(ackPackage.l1Package.getHeader().getSequenceId()));
                    }
                }
            } else {
                // Anything that is neither an ACK nor an ERR is treated as a data package keyed by
                // its signed 16-bit sequence id.
                short shortSequenceId = ByteUtils.ByteArrayToshort(pack.getHeader().getSequenceId());

                Logger.e(TAG, " shortSequenceId is " + shortSequenceId);
                Logger.e(TAG, " last seq is " + getLastSequenceId());
                byte[] payload = pack.getPayload();
                // Packages with sequence id -32767 are not acknowledged or checked for repeats; if
                // their L2 header is ping-or-notify they are stored for the waiting ping() call
                // and its waiter is woken.
                if (shortSequenceId == -32767){
                    L2Package l2Package = L2Package.parseL2Package(payload);
                    if (L2Header.isPingOrNotifyL2Header(l2Package.getHeader())){
                            synchronized (pingLock) {
                                setPingOrNotifyL1Package(pack);

                                sureNotifyAllThread(pingWaitMechanism);
                            }
                    }
                }else {
                    // The ACK is queued before the repeat check, so a resent package whose earlier
                    // ACK was lost is acknowledged again without being delivered twice.
                    sendAckPackageAsync(L1Package.createAckPackage(pack.getHeader().getSequenceId()));
                    // Accepts only ids above the last one, or any id after a reset to -1. For
                    // example, with last = 5, id 6 is delivered and id 5 is only acknowledged.
                    if (getLastSequenceId() < shortSequenceId || getLastSequenceId() == -1) {
                        synchronized (receivedL1Lock) {
                            receivedL1Package = pack;
                        }
                        setLastSequenceId(shortSequenceId);
                        // Listeners run before the emptiness check. The key and log listeners
                        // clear receivedL1Package for the packages they consume, so those packages
                        // take the ping branch and do not wake an obtainedResults caller.
                        dispatchL2Package(pack);
                        boolean receivedL1IsEmpty = false;
                        synchronized (receivedL1Lock) {
                            receivedL1IsEmpty = isReceivedL1Empty();
                        }
                        // A consumed package is reported to a waiting ping() as a local ping
                        // reply; an unconsumed one is left for the obtainedResults waiter with the
                        // smallest registered sequence id.
                        if (receivedL1IsEmpty) {
                            sendPingPackage();
                            Logger.i(TAG, "right package.");
                        } else {
                            ThreadMechanism mechanism = null;
                            try{
                                mechanism = getFirstObtainedResultsMechanism();
                            }catch (NoSendObtainedResultsException e){
                                Logger.e(TAG,"" + e.getMessage());
                            }

                            if(mechanism != null){
                                mechanism.notifyThread();
                            }else{
                                Logger.e(TAG,"mThreadMechanisms not mechanism .");
                            }

                            Logger.i(TAG, "right package.");
                        }
                    }
                }
            }
        }
    }

    /**
     * Parses the payload once and hands the same L2Package to every listener while holding the
     * list lock; nothing is parsed when no listener is registered.
     */
    private void dispatchL2Package(L1Package pack) {
        synchronized (l2Listeners) {
            if (l2Listeners.isEmpty()) {
                return;
            }

            L2Package l2Package = L2Package.parseL2Package(pack.getPayload());
            for (L2PackageListener listener : l2Listeners) {
                listener.onReceiveL2Package(l2Package);
            }
        }
    }

    /**
     * Writes one L1 package through the service as 20-byte L0 frames and reports each frame and
     * the whole package to sendListener. It returns false on the first frame the service refuses,
     * and it throws when the link is down before any frame is written.
     */
    private boolean sendL1Package(SendItem preparedL1Package, boolean notify) throws ConnectInterruptException{
        if(preparedL1Package == null || preparedL1Package.l1Package == null || destroyedFlag){
            Logger.e(TAG,"sendL1Package is null! ");
            // A null item or a destroyed stack counts as sent, so the send thread does not retry
            // it.
            return true;
        }
        byte data[] = preparedL1Package.l1Package.toByteArray();

        Logger.e(TAG,"send L1 package:" + StringUtils2.printableBytes(data));

        // Worked example: a 45-byte package gives size 2 full frames (bytes 0-39). The remaining 5
        // bytes go in a third 20-byte frame whose last 15 bytes stay zero.
        int size = data.length / 20;
        if(!isConnected())throw new ConnectInterruptException();
        for (int i = 0; i < size; i++){
            byte[] tempData = new byte[20];
            System.arraycopy(data, i * 20, tempData, 0, 20);

            boolean ret = false;
            try{
                ret = bleService.sendL0Frame(tempData);
            }catch (RemoteException e){e.printStackTrace();}

            if(!ret)return false;
            else if(!isSendListenerNull()){
                sendListener.onSendL0Package(tempData);
            }
        }
        int l = data.length % 20;
        if (l != 0){
            byte[] tempData = new byte[20];
            System.arraycopy(data, data.length - l, tempData, 0, l);

            try{
                if(!bleService.sendL0Frame(tempData))return false;
            }catch (RemoteException e){e.printStackTrace(); return false;}

            if(!isSendListenerNull()){
                sendListener.onSendL0Package(tempData);
            }
        }

        if(!isSendListenerNull()){
            sendListener.onSendL1Package(preparedL1Package.l1Package);
        }

        // For data packages the send thread passes true; this wakes the thread blocked in
        // enqueueL1Package, so sendL2Package returns once the frames are written.
        if(notify){
            sureNotifyAllThread(preparedL1Package.getThreadMechanism());
            Logger.e(TAG,"preparedL1Package.mThreadMechanism notify" + preparedL1Package.getThreadMechanism());
        }
        return true;
    }

    /**
     * Registers a package as waiting for an ACK. Nothing is registered when the stack is destroyed
     * or the link is down, so later lookups treat such a package as already acknowledged.
     */
    private void addNotAckedPackage(L1Package pack) {
        if(pack == null || destroyedFlag || !isConnected())return;
        PendingAck queueItem = new PendingAck(pack);
        synchronized (notAckedPackages) {
            Logger.i(TAG, "notReceiveAckPackage sq is" + Arrays.toString(queueItem.l1Package.getHeader().getSequenceId()));
            notAckedPackages.add(queueItem);
        }
    }

    /**
     * Drops the item silently when destroyed or disconnected; otherwise the caller blocks until
     * the item is written or 10 s pass.
     */
    private void queueL1Package(SendItem item){
        if(item != null &&  item.l1Package != null && !destroyedFlag && isConnected()){
            enqueueAndWait(item);
        }
    }

    /**
     * Matches with L1Package.equals while holding the list lock; the send thread uses it to tell
     * whether its head package has been acknowledged yet.
     */
    private PendingAck findNotAckedPackage(L1Package l1Package){
        if(l1Package != null){
                synchronized(notAckedPackages) {
                    int size = notAckedPackages.size();
                    for (int i = 0; i < size; i++) {
                        PendingAck item = notAckedPackages.get(i);
                        if (item.l1Package.equals(l1Package)) {
                            return item;
                        }
                    }
                    return null;
                }
        }
        else return null;
    }

    /**
     * Matches by sequence id bytes, which is how incoming ACK/ERR packages and waitSendSuccess
     * find the pending entry.
     */
    private PendingAck findNotAckedBySequenceId(byte[] sequenceId){

        if(sequenceId != null){
            synchronized (notAckedPackages) {
                int size = notAckedPackages.size();
                for (int i = 0; i < size; i++) {
                    PendingAck item = notAckedPackages.get(i);
                    if (Arrays.equals(item.l1Package.getHeader().getSequenceId(), sequenceId)) {
                        return item;
                    }
                }
                return null;
            }
        }else return null;
    }


    /**
     * 发送L2Package
     * @param l2Package
     * @return sequenceId, IF SUCC RETURN sequenceId ELSE RETURN NULL
     */
    public byte[] sendL2Package(L2Package l2Package) {

        byte[] sequenceId = null;
        // Returns null when the payload is too long, the stack is destroyed or the link is down.
        // Otherwise it blocks until the package is written or 10 s pass, and returns its sequence
        // id for waitSendSuccess and obtainedResults.
        if(L1Package.checkPayloadLength(l2Package) && !destroyedFlag && isConnected()){
            L1Package l1Package = L1Package.createPackage(l2Package);
            queueL1Package(new SendItem(l1Package));
            sequenceId = l1Package.getHeader().getSequenceId();
        }
        return sequenceId;
    }

    /**
     * Produces ids from 1 to 32767: at 32767 the counter resets to 0 and is then incremented, so
     * the value after 32767 is 1, and 0 and negatives are never handed out.
     */
    public short nextSequenceId(){
        synchronized (sequenceLock) {
            if (Short.MAX_VALUE <= sequenceCounter) {
                sequenceCounter = 0;
            }
            sequenceCounter++;
            return sequenceCounter;
        }
    }
    private short sequenceCounter = 0;

    /**
     * Starts a new package only when no reassembly is in progress and the frame passes header
     * validation; a frame that fails this check while nothing is buffered is dropped.
     */
    public void handleFrame(byte[] b) {
        if (b != null) {
            if (l1ReceiveBuffer == null) {
                if (L1Header.ValidationL1Header(b)) {
                    L1Header header = L1Header.parseL1Header(b);
                    int length = ByteUtils.ByteArrayToshort(header.getPayloadLength());
                    // The payload length is read as a signed short, so a length field above 32767
                    // comes out negative and the frame is rejected.
                    if (length < 0) {
                        Logger.e(TAG, "invalid L1 payload length:" + length);
                        return;
                    }
                    l1ReceiveBuffer = new L1ReceiveBuffer();
                    l1ReceiveBuffer.l1Header = header;
                    l1ReceiveBuffer.payloadBuffer = new byte[length];
                    l1ReceiveBuffer.receivedLength = 0;
                    addL0Frame(b, true);
                }
            } else {
                addL0Frame(b, false);
            }
        }
    }

    /**
     * At most one incoming package is reassembled at a time; null means the next frame must start
     * with an L1 header.
     */
    private L1ReceiveBuffer l1ReceiveBuffer;


    /**
     * Holds the parsed header and a payload array sized from the header's length field, filled in
     * order by addL0Frame.
     */
    private class L1ReceiveBuffer {
        private L1Header l1Header;
        private byte[] payloadBuffer;
        private int receivedLength;

        L1Package toL1Package() {
            L1Package res = L1Package.createPackage();
            res.setHeader(l1Header);
            res.setPayload(payloadBuffer);
            return res;
        }

        /**
         * Also read by the timeout thread, hence synchronized; complete means exactly
         * payloadBuffer.length bytes have been copied.
         */
        private synchronized boolean isComplete() {
            return (receivedLength == payloadBuffer.length);
        }
    }

    /**
     * Appends one frame's bytes to the current reassembly and delivers the package when its
     * payload is full. Callers outside handleFrame must already have a buffer in place, or the
     * frame is ignored.
     */
    public void addL0Frame(byte[] b, boolean firstFrame) {
        if(l1ReceiveBuffer == null)return;

        if(!isReceiveListenerNull()){
            receiveListener.onReceiveL0Package(b);
        }

        int startPos = 0;

        int dataLen;
        if (firstFrame) {
            // the first frame starts with the 8-byte L1 header
            startPos = 8;
            dataLen = b.length - startPos;
        } else {
            dataLen = b.length;
        }
        // Trailing padding in the last frame is cut off. For example, with a 30-byte payload, the
        // first 20-byte frame adds 12 bytes after the 8-byte header and the second is clamped from
        // 20 to 18.
        if (l1ReceiveBuffer.receivedLength + dataLen > l1ReceiveBuffer.payloadBuffer.length) {
            dataLen = l1ReceiveBuffer.payloadBuffer.length - l1ReceiveBuffer.receivedLength;
        }
        System.arraycopy(b, startPos, l1ReceiveBuffer.payloadBuffer, l1ReceiveBuffer.receivedLength, dataLen);
        l1ReceiveBuffer.receivedLength += dataLen;


        // l1ReceiveWait is notified so a timeout thread waiting on an earlier package returns at
        // once; that thread then finds its buffer complete or replaced and does nothing.
        if (l1ReceiveBuffer.isComplete()) {
            L1Package pack = l1ReceiveBuffer.toL1Package();
            receiveL1Package(pack,false);
            l1ReceiveBuffer = null;
            l1ReceiveWait.notifyThread();
            Logger.d(TAG, "L1 package recv succ!");
        } else {
            // Only the first frame starts a timeout thread, so each multi-frame package gets one 3
            // s timer.
            if (firstFrame) new RecPackageOutTimeThread(l1ReceiveBuffer).start();

            Logger.d(TAG, "L1 package recv more...");
        }
    }

    /**
     * Reports a package as failed when its remaining frames do not arrive within 3 s. The failed
     * package is passed with exception true, which sends an ERR for its sequence id and discards
     * the partial buffer.
     */
    private class RecPackageOutTimeThread extends Thread{
        private L1ReceiveBuffer pendingL1Buffer;

        public RecPackageOutTimeThread(L1ReceiveBuffer pendingL1Buffer) {
            super("RecPackageOutTimeThread");
            this.pendingL1Buffer = pendingL1Buffer;
        }

        @Override
        public void run(){
            Logger.i(TAG,"RecPackageOutTimeThread");

            if(!pendingL1Buffer.isComplete()) {
                l1ReceiveWait.threadWait(3000);
                // The identity check stops a stale timer from failing a newer package that has
                // replaced the one it was started for.
                if(!pendingL1Buffer.isComplete() && l1ReceiveBuffer == pendingL1Buffer){
                    L1Package pack = pendingL1Buffer.toL1Package();
                    receiveL1Package(pack,true);
                    if(l1ReceiveBuffer == pendingL1Buffer) l1ReceiveBuffer = null;
                    Logger.e(TAG,"rec L1package outtime!");
                }
            }
        }
    }

    /**
     * Common path for data and ACK/ERR packages. A data package is registered as pending before it
     * is queued, so an ACK that arrives fast can never miss it. The caller then waits up to 10 s
     * for the send thread to write the package. ACK/ERR packages do not wait.
     */
    private void enqueueL1Package(final SendItem item, boolean isAckPackage) {
        if(destroyedFlag || !isConnected())return;

        if (!isAckPackage) addNotAckedPackage(item.l1Package);

        sendQueue.add(item);
        notifySendThread();
        // ACK packages are posted from their own short-lived thread. They yield and signal the
        // send thread a second time so it picks them up even if the first signal came before it
        // began waiting.
        if (isAckPackage) {
            try{
                Thread.sleep(0);
            }catch (InterruptedException e){e.printStackTrace();}

            notifySendThread();
        }

        // If the ACK already arrived, the pending entry is gone and waiting would only burn the
        // full 10 s.
        if(!isAckPackage && findNotAckedPackage(item.l1Package) == null){
            Logger.i(TAG, "rec ack not wait!");
        }else if(!isAckPackage){
            Logger.e(TAG, "preparedL1Package.mThreadMechanism" + item.getThreadMechanism());
            item.getThreadMechanism().threadWait(10000);
            Logger.e(TAG, "isWait 2");
        }

    }

    private void enqueueAndWait(SendItem item) {
        enqueueL1Package(item, false);
    }



    /**
     * Send order. The head stays in place while the send thread waits for its ACK, and it is
     * polled only when acknowledged, when it is an ACK/ERR package, or when a waiter gives up on
     * it.
     */
    private ConcurrentLinkedQueue<SendItem> sendQueue = new ConcurrentLinkedQueue<SendItem>();
    /**
     * Data packages sent but not yet acknowledged; every access locks the list itself.
     */
    private List<PendingAck> notAckedPackages = new ArrayList<>();
    /**
     * obtainedResults waiters keyed by signed sequence id; the smallest key is woken first when a
     * data package arrives.
     */
    private Map<Short,ThreadMechanism> obtainedResultsMap = new HashMap<>();

    /**
     * The err mechanism is what handleAckState and retrySend wait on for up to 2 s between sends;
     * ERR packages and waitSendSuccess wake it.
     */
    private void waitErrThread(long timeout) {
        if(sendThread != null)sendThread.errMechanism.threadWait(timeout);
    }

    private void notifyAllErrThread(){
        if(sendThread != null)sendThread.errMechanism.notifyAllThread();
    }

    private void waitSendThread(){
        if(sendThread != null)sendThread.waitMechanism.threadWait();
    }

    private void notifySendThread(){
        if(sendThread != null)sendThread.waitMechanism.notifyThread();
    }

    private void notifyReconnectWaitAll(){
        reconnectWaitMechanism.notifyAllThread();
    }

    private void waitReconnectWait(){
        reconnectWaitMechanism.threadWait();
    }

    /**
     * Stops the authentication resend thread during destroy so it leaves its 500 ms start delay
     * early.
     */
    private void interruptSeparateSendThread(){
        if(separateSendThread != null){
            try{
                separateSendThread.interrupt();
            }catch (Exception e){
                //do nothing
            };
        }
    }

    /**
     * Sets the flag every worker loop checks, then wakes each mechanism a thread could be blocked
     * on so they all see it and exit. The send thread then unbinds the service on its way out.
     */
    public void destroy(){
        Logger.i(TAG,"destroy");
        destroyedFlag = true;
        quitHandlerThread();
        interruptSeparateSendThread();
        notifyReconnectWaitAll();
        notifyAllErrThread();
        notifySendThread();
        removeAllOnReceiveL2PackageListener();
    }


    private boolean isSendListenerNull(){
        return sendListener == null;
    }

    private boolean isReceiveListenerNull(){
        return receiveListener == null;
    }

    public void setReceiveListener(PackageReceiver listener){
        this.receiveListener = listener;
    }

    public void setSendListener(PackageSender listener){
        this.sendListener = listener;
    }

    /**
     * Waits up to 12 s for the ACK and allows one extra wait if a reconnect is running.
     */
    public boolean waitSendSuccess(byte[] sequenceId)throws ConnectionDisconnectedException{

        return waitSendSuccess(sequenceId,12000,true);
    }

    /**
     * Returns true when the package was acknowledged or was never pending, false when the wait
     * timed out, and throws when the link is down afterwards. On timeout during a reconnect it
     * waits for the reconnect to finish, then waits 6 s once more with retry off, so it recurses
     * at most once.
     */
    public boolean waitSendSuccess(byte[] sequenceId , long timeout,boolean retry)throws ConnectionDisconnectedException{

        // A null id is what sendL2Package returns when nothing was queued; it is treated as
        // success.
        if(sequenceId == null)return true;

        PendingAck ack = findNotAckedBySequenceId(sequenceId);
        if(ack != null) {

            Logger.d(TAG, "waitSendSuccess wait");
            ack.getThreadMechanism().threadWait(timeout);

            // Acknowledged: if the package is still the queue head, the send thread is woken from
            // its 2 s err wait so it can move on.
            if(findNotAckedBySequenceId(sequenceId) == null) {
                SendItem item = sendQueue.peek();
                if(item != null && L1Package.isL1PackageSequenceIdSame(item.l1Package, ack.l1Package)){
                    notifyAllErrThread();
                }else{
                    Logger.d(TAG, "waitSendSuccess end ok no notify!" + item);
                }
                return true;
            } else if(retry && getReconnectingFlag()){
                Logger.i(TAG, "wait reconing end !");
                waitReconnectWait();
                if (!isConnected()) throw new ConnectionDisconnectedException();
                return waitSendSuccess(sequenceId,6000,false);
            } else {
                // Timeout: the package is dropped from the queue head and from the pending list,
                // so the send thread stops resending it.
                SendItem item = sendQueue.peek();
                if(item != null && item.l1Package == ack.l1Package) {
                    sendQueue.poll();
                    notifyAllErrThread();
                }

                synchronized (notAckedPackages) {
                    notAckedPackages.remove(ack);
                }

                Logger.d(TAG,"waitSendSuccess err end " + ack.getThreadMechanism());

                if (!isConnected()) throw new ConnectionDisconnectedException();
            }
        } else{

            // No pending entry means the ACK came before this call; the send thread is still woken
            // in case it is waiting on this package.
            notifyAllErrThread();
            Logger.d(TAG, "waitSendSuccess ok");
            return true;

        }
        return false;
    }

    /**
     * Thrown when a data package arrives while no obtainedResults call is registered;
     * receiveL1Package only logs it.
     */
    public static class NoSendObtainedResultsException extends Exception{
        public NoSendObtainedResultsException(){super("NoSendObtainedResultsException");}
    }

    /**
     * Waits up to timeout for a stored ping or notify package, unless one is already stored. It
     * consumes the stored package and returns its parsed L2 package, or null on timeout.
     */
    public L2Package obtainedPingOrNotify(long timeout) {
        L1Package res = null;

        if(getPingOrNotifyL1Package() == null) {
            pingWaitMechanism.threadWait(timeout);
            res = getPingOrNotifyL1Package();
        } else {
            res = getPingOrNotifyL1Package();
        }
        if (res != null) {
            L2Package l2Package = L2Package.parseL2Package(res.getPayload());
            setPingOrNotifyL1Package(null);
            return l2Package;
        } else {
            Logger.e(TAG,"obtainedPingOrNotify error");
            return null;
        }
    }

    /**
     * Registers this caller under the package's sequence id, then waits up to 3.5 s for an
     * incoming data package unless one is already stored. It consumes that package and returns it
     * parsed. It returns null on timeout while connected and throws when disconnected.
     */
    public L2Package obtainedResults(byte[] sequenceId) throws ConnectionDisconnectedException{
        L2Package l2Package = null;
        ThreadMechanism mechanism = new ThreadMechanism();
        short shortSequenceId = ByteUtils.ByteArrayToshort(sequenceId);

        synchronized (obtainedResultsLock) {
            obtainedResultsMap.put(shortSequenceId, mechanism);

        }
        Logger.i(TAG,"mThreadMechanisms key is " + shortSequenceId);
        // A response that arrived before the call would get no later notify, so the wait is
        // skipped when one is already stored.
        if(isReceivedL1Empty()){
            mechanism.threadWait(3500);
        }else{
            Logger.i(TAG,"mReceiveL1Package not null wait end!");
        }
        L1Package obtainedL1Package = null;
        synchronized (receivedL1Lock) {
            obtainedL1Package = receivedL1Package;
        }

        // The registration is removed before the package is consumed, so a later arrival does not
        // wake this finished caller.
        synchronized (obtainedResultsLock){
            obtainedResultsMap.remove(shortSequenceId);
        }
        if (obtainedL1Package != null) {

            cleanUpReceiveL1Package();
            l2Package = L2Package.parseL2Package(obtainedL1Package.getPayload());

        } else {
            if (!isConnected()) throw new ConnectionDisconnectedException();
        }
        Logger.i(TAG,"obtainedResults  end");
        return l2Package;
    }

    public L2Package obtainedResults() throws ConnectionDisconnectedException {
        return obtainedResults(ByteUtils.intToByteArray(-1));
    }

    /**
     * Null listeners are ignored; the same listener added twice is called twice.
     */
    public void addOnReceiveL2PackageListener(L2PackageListener l) {
        synchronized (l2Listeners) {
            if (l != null) {
                l2Listeners.add(l);
            }
        }
    }

    public void removeOnReceiveL2PackageListener(L2PackageListener l) {
        synchronized (l2Listeners) {
            if (l != null) {
                l2Listeners.remove(l);
            }
        }
    }

    public void removeAllOnReceiveL2PackageListener(){
        synchronized (l2Listeners) {
            l2Listeners.clear();
        }
    }

    /**
     * Drops the stored response; the built-in listeners call this to keep the packages they
     * consume away from obtainedResults.
     */
    public void cleanUpReceiveL1Package(){
        synchronized (receivedL1Lock) {
            receivedL1Package = null;
        }
    }

    public static class ConnectInterruptException extends Exception{ public ConnectInterruptException(){super("ConnectInterruptException");}}

    /**
     * Sends the authentication challenge outside the send queue while a reconnect holds the send
     * thread. It waits 500 ms, then makes at most four attempts (i from 0 to 3), and stops early
     * once the item is cleared.
     */
    private class SeparateSendThread extends Thread{
        private SendItem item;
        private int i = 0;
        public SeparateSendThread (SendItem item){
            super("SeparateSendThread");
            this.item = item;
        }

        @Override
        public void run(){
            try{
                Thread.sleep(500);
            }catch (InterruptedException e){ e.printStackTrace();}
            boolean ret = false;
            while (!destroyedFlag && item != null && i <=3){
                Logger.i(TAG,"SeparateSendThread send number is" + i);
                try{
                    ret = sendL1Package(item,false);
                }catch (ConnectInterruptException e){
                    e.printStackTrace();
                    ret = false;
                }
                i++;

                if(ret){
                    if(retrySend(item)){
                        continue;
                    }else{
                        continue;
                    }
                }
            }
        }

        private void clearCurrentItem(){
            item = null;
        }

        /**
         * Returns true when the package was acknowledged, which clears the item and ends the loop,
         * or when an ERR asked for a resend; it returns false when 2 s pass with no answer.
         */
        private boolean retrySend(SendItem item){
            PendingAck ack = findNotAckedPackage(item.l1Package);
            if(ack != null) {
                // An ERR for this package consumes retryPackage and triggers an immediate resend
                // without the 2 s wait.
                if(L1Package.isL1PackageSequenceIdSame(retryPackage , ack.l1Package)){
                    retryPackage = null;
                }
                else {
                    waitErrThread(2000);
                    if(findNotAckedPackage(item.l1Package) == null ){
                        clearCurrentItem();
                    } else {
                        Logger.i(TAG, "send no receive to ack!");
                        return false;
                    }
                }
            }else {
                clearCurrentItem();
            }
            return true;
        }

    }

    /**
     * Single consumer of sendQueue. It sends the head, waits for its ACK, retries, and asks for a
     * reconnect when the counters reach 3. It also unbinds the service when the stack is
     * destroyed.
     */
    private class BleSendThread extends Thread {

        /**
         * waitMechanism parks the thread while the queue is empty; errMechanism bounds the wait
         * for an ACK or ERR after each data send.
         */
        private ThreadMechanism waitMechanism = new ThreadMechanism();
        private ThreadMechanism errMechanism = new ThreadMechanism();
        /**
         * i counts sends of the current head, pingI failed pings in a row and retryI ERR-triggered
         * resends; retset clears all three when the head changes or after a reconnect.
         */
        private int i = 0;
        private int pingI = 0;
        private int retryI = 0;

        /**
         * When false, data packages are sent without a ping first. It is cleared by a good ping or
         * an ERR and set again after every send.
         */
        private boolean pingEnabled = true;

        public BleSendThread() {
            super("Ble SendThread");
            this.setPriority(Thread.MIN_PRIORITY);
        }

        /**
         * Each pass handles only the queue head. A package that is not yet acknowledged stays at
         * the head and is sent again on the next pass, until i reaches 3 and a reconnect is
         * started.
         */
        public void run() {
            while (!destroyedFlag) {
                if(sendQueue.isEmpty() && !destroyedFlag){
                    Logger.i(TAG,"SendThread wait");
                    waitSendThread();
                }
                Logger.i(TAG, "OutTime mechanism ");
                SendItem item = sendQueue.peek();
                boolean ackpack = false;
                if(item != null) {
                    // ACK and ERR packages are removed before sending, because nothing
                    // acknowledges them and they must not be resent.
                    if(L1Package.isL1AckPackage(item.l1Package)){
                        sendQueue.poll();
                        ackpack = true;
                    }
                    if(L1Package.isL1ErrPackage(item.l1Package)){
                        sendQueue.poll();
                        ackpack = true;
                        Logger.i(TAG, "send ther Package is Err Package");
                    }
                    // Keeps pinging until a reply arrives. checkPingCount starts a reconnect after
                    // 3 failures and ends the loop once the link is down.
                    if(isPingEnabled() && !ackpack) {
                        while (!destroyedFlag && !ping(pingI) && checkPingCount()) {
                        }
                    }


                    Logger.i(TAG,"send number is" + i);
                    // On a resend pass, a head that has been acknowledged in the meantime is
                    // dropped instead of being written again.
                    if (i > 0 && findNotAckedPackage(item.l1Package) == null ) {
                        removeHeadAndReset();
                        continue;
                    }
                    boolean ret = false;
                    try{
                        ret = sendL1Package(item,ackpack ? false : true);
                    }catch (ConnectInterruptException e){
                        Logger.i(TAG,e.getMessage());
                        // The link dropped before writing. Unless a reconnect is already handling
                        // it, all state is torn down, which empties the queue so the loop goes
                        // back to waiting.
                        if(!getReconnectingFlag()){
                            disconnectABKey(false);
                        }
                        continue;
                    }
                    i++;
                    enablePing();
                    if (ackpack) {
                        retset();
                        continue;
                    }
                    // A frame write that the service refused leaves the counters alone, and the
                    // same head is tried on the next pass.
                    if(ret) {
                        if (handleAckState(item))
                            checkErrCount();
                        else
                            checkSendCount();
                    }
                }
            }

            // Reached only after destroy; clears sendThread so a later init can start a new
            // thread.
            unbindBleService();

        }

        /**
         * Posts message 15 to the handler thread and blocks until the handler wakes reconnect
         * waiters on success, on failure or when the link is already down.
         */
        private void reconnect(){

            startHandlerThread();
            handler.sendEmptyMessage(15);

            waitReconnectWait();
        }

        /**
         * Returns true when the head was acknowledged or an ERR asked for a resend, and false when
         * the 2 s wait ended with no answer. The caller then checks retryI or i against 3.
         */
        private boolean handleAckState(SendItem item){

            PendingAck ack = findNotAckedPackage(item.l1Package);
            if(ack != null){
                if(L1Package.isL1PackageSequenceIdSame(retryPackage , ack.l1Package)) {
                    ++retryI;
                    retryPackage = null;
                } else {
                    waitErrThread(2000);
                    if(findNotAckedPackage(item.l1Package) == null){
                        removeHeadAndReset();
                    } else {
                        Logger.i(TAG, "send no receive to ack!");
                        return false;
                    }
                }
            }else {
                /**
                 * 正常返回ACK
                 */
                removeHeadAndReset();
            }
            return true;
        }

        private void checkErrCount(){
            if(retryI >= 3) {
                reconnect();
                Logger.i(TAG, "err  recon end");

            }
        }

        private boolean checkPingCount(){

            if(pingI >= 3) {
                reconnect();
                Logger.i(TAG, "ping  recon end");
            }
            return isConnected();
        }

        private void checkSendCount(){
            if(i >= 3) {
                if(!destroyedFlag){
                    reconnect();
                    Logger.i(TAG, "send  recon end");
                }
            }
        }


        /**
         *
         * @param mode 0 不加等待时间
         * @return 是否是正常
         */
        public boolean ping(int mode){
            Logger.i(TAG,"ping start");
            // mode 0 clears any stored reply so a fresh one is needed; a larger mode accepts a
            // reply that is already stored. When disconnected, no probe is sent and true is
            // returned.
            boolean ret = true;
            if (!isConnected()){
                Logger.i(TAG, "ping in,no is connectioned!");
            }
            else
            {

                if (mode == 0) {
                    setPingOrNotifyL1Package(null);
                } else {
                    if(getPingOrNotifyL1Package() != null){
                        return ret;
                    }
                }

                sendL0Byte((byte) 0xAF);
                // The wait grows with mode: the send thread passes pingI, so failures 0, 1 and 2
                // wait 600, 1200 and 1800 ms.
                L2Package pingOrNotify = obtainedPingOrNotify(600 + mode * 600);


                if (pingOrNotify != null && L2Header.isPingOrNotifyL2Header(pingOrNotify.getHeader())) {
                    // A good reply turns pinging off until the next send turns it back on, so
                    // several packages sent back to back are not each preceded by a ping.
                    disablePing();
                    pingI = 0;

                } else {
                    pingI++;
                    Logger.i(TAG, "Ping error!");
                    return false;
                }
            }
            return ret;
        }

        public void disablePing(){
            synchronized (this){
                pingEnabled = false;
            }
        }

        public void enablePing(){
            synchronized (this){
                pingEnabled = true;
            }
        }

        private boolean isPingEnabled(){
            synchronized (this){
                return pingEnabled;
            }
        }

        /**
         * Called after each head change, each ACK/ERR send and each successful reconnect.
         */
        public void retset(){
            i = 0;
            pingI = 0;
            retryI = 0;
        }

        private void removeHeadAndReset(){
            sendQueue.poll();
            retset();
        }
    }

    /**
     * Runs reconnects off the send thread; message 15 is the only case handled.
     */
    private class BleHandler extends Handler{
        public BleHandler(Looper l){
            super(l);
        }

        @Override
        public void handleMessage(Message msg){
            switch(msg.what){
                // reconnection request
                case 15:
                    // The reconnecting flag changes how ERR packages and waitSendSuccess timeouts
                    // are handled until one of the branches below clears it.
                    setReconnectingFlag(true);

                    if(isConnected()){
                        if (tryReconnect()) {

                            // Receive state is reset after reconnecting, so the peer's new
                            // sequence numbering is accepted and no old partial frame or response
                            // leaks into the session.
                            setLastSequenceId((short) -1);
                            l1ReceiveBuffer = null;
                            cleanUpReceiveL1Package();
                            retryPackage = null;

                            // Blocks this handler thread for up to about 10 s for the ACK plus 3.5
                            // s for the response.
                            boolean authenticated = runAccessAuthentication();
                            if(authenticated){
                                resendWithAccessToken();

                                resetRetryCounters();
                                setReconnectingFlag(false);
                                notifyReconnectWaitAll();
                                // Drops reconnect requests posted while this one ran, since they
                                // were all served by this pass.
                                removeMessages(15);
                                Logger.i(TAG, "recon succ!");
                                break;
                            }
                        }
                        Logger.i(TAG, "runReconnectionMechanism reconnection error!");
                        if(reconnectionExceptionListener != null)reconnectionExceptionListener.onException();

                        // Failure tears everything down; disconnectABKey also quits this handler's
                        // looper, so the next reconnect builds a new one.
                        disconnectABKey(false);
                        setReconnectingFlag(false);
                        notifyReconnectWaitAll();
                        removeMessages(15);
                    } else {
                        // With no link there is nothing to reconnect; blocked threads are released
                        // and see the link down.
                        setReconnectingFlag(false);
                        notifyReconnectWaitAll();
                    }
                    break;
            }
        }
    }

    /**
     * Notified whenever a package finishes reassembling, to cut short a timeout thread's 3 s wait.
     */
    private ThreadMechanism l1ReceiveWait = new ThreadMechanism();

    /**
     * The authentication package sent outside the queue; receiveL1Package matches ACKs against it
     * as well as against the queue head.
     */
    private SendItem reconnectionItem;
    private BleSendThread sendThread;
    private SeparateSendThread separateSendThread;
    private HandlerThread handlerThread;
    private Handler handler;
    private BluetoothBleService2 bleService;
    /**
     * Handles feedback-header packages: the first byte of the value of key package 16 goes to
     * onKeyListener. Every branch clears the stored response, so these packages never satisfy
     * obtainedResults.
     */
    private L2PackageListener l2KeyListener = new L2PackageListener() {
        @Override
        public void onReceiveL2Package(L2Package l2Package) {
            if(l2Package != null && L2Header.isFeedbackL2Header(l2Package.getHeader())){
                L2Payload l2Payload = L2Payload.parseL2Payload(l2Package.getPayload());
                KeyPackage pack = l2Payload.getKeyPackage((byte) 16);

                if (pack == null){
                    cleanUpReceiveL1Package();
                } else if (KeyPackage.isKeyPackageValueNull(pack)) {
                    Logger.e(TAG, "onKey KeyPackageValueNull!");
                    cleanUpReceiveL1Package();
                } else if (onKeyListener != null){
                    Logger.e(TAG, "onKey is  dwon!");
                    byte key = pack.getKeyValue()[0];
                    onKeyListener.onKey(key);
                    cleanUpReceiveL1Package();

                } else{
                    cleanUpReceiveL1Package();
                }
            }
        }
    };


    /**
     * Same pattern for maintenance-or-test headers: the value of key package 18 goes to
     * onReceiveLogListener, and the stored response is cleared in every branch.
     */
    private L2PackageListener l2LogListener = new L2PackageListener() {
        @Override
        public void onReceiveL2Package(L2Package l2Package) {
            if(l2Package != null && L2Header.isMaintenanceOrTestL2Header(l2Package.getHeader())){
                L2Payload l2Payload = L2Payload.parseL2Payload(l2Package.getPayload());
                KeyPackage pack = l2Payload.getKeyPackage((byte) 18);

                if (pack == null){
                    cleanUpReceiveL1Package();
                } else if (KeyPackage.isKeyPackageValueNull(pack)) {
                    cleanUpReceiveL1Package();
                } else if (onReceiveLogListener != null){
                    Logger.e(TAG, "onReceiveLog KeyPackageValueNull!");
                    byte[] log = pack.getKeyValue();
                    onReceiveLogListener.onReceiveLog(log);
                    cleanUpReceiveL1Package();
                } else{
                    cleanUpReceiveL1Package();
                }
            }
        }


    };
    /**
     * Locked explicitly during iteration in dispatchL2Package, because a synchronized list does
     * not guard its iterators.
     */
    private List<L2PackageListener> l2Listeners = Collections.synchronizedList(new ArrayList<L2PackageListener>());
    /**
     * Latest accepted data package, held until obtainedResults or a listener clears it; a newer
     * arrival overwrites it.
     */
    private L1Package receivedL1Package;
    /**
     * Latest ping or notify reply, or a locally made ping package after a consumed data package;
     * ping() and obtainedPingOrNotify consume it.
     */
    private L1Package pingOrNotifyL1Package;
    private PackageReceiver receiveListener;
    private PackageSender sendListener;
    private ServiceConnection bleServiceConnection;
    private AbKeyAuthentication accessManager = new AbKeyAuthentication();

    private DisconnectedListener onABKeyDisconnectedListener;
    private ExceptionListener reconnectionExceptionListener;
    /**
     * Set when an ERR names the current head, and read and cleared by handleAckState or retrySend
     * to count a resend instead of waiting.
     */
    private L1Package retryPackage;
    /**
     * A sent package awaiting ACK; its mechanism wakes the send thread and waitSendSuccess when
     * the ACK arrives or the stack disconnects.
     */
    public static class PendingAck {

        private L1Package l1Package;

        private ThreadMechanism threadMechanism = new ThreadMechanism();

        public PendingAck(L1Package p) {
            this.l1Package = p;
        }

        public ThreadMechanism getThreadMechanism(){return threadMechanism;}
    }

    /**
     * A queued package; its mechanism wakes the enqueuing caller once the package has been written
     * or the queue is cleared.
     */
    private class SendItem{

        private L1Package l1Package;
        private ThreadMechanism threadMechanism = new ThreadMechanism();

        public SendItem(L1Package p) {
            this.l1Package = p;
        }

        public ThreadMechanism getThreadMechanism(){return threadMechanism;}

        @Override
        public String toString(){return "" + l1Package == null ? "":Arrays.toString(l1Package.getHeader().getSequenceId());}
    }

    private boolean isReceivedL1Empty(){
        synchronized (receivedL1Lock) {
            return  (this.receivedL1Package == null);
        }
    }

    public void permissionSupport(){
        try {
            checkBluetoothBleBinder();
            if (bleService != null)
                bleService.permissionSupport();
        }catch (RemoteException e){
            e.printStackTrace();
        }
    }

    /**
     * Binds on demand and waits up to 1 s for the connection. isConnected and the other service
     * calls go through here, so their first call may block that long.
     */
    public boolean checkBluetoothBleBinder() {
        boolean res = true;
        if (bleService == null) {
            bindBleService(true);
        }
        if (bleService == null) {
            res =  false;
        }
        return res;
    }

    private void bindBleService(boolean wait) {
        // Requiring both fields to be null means a second bind is not started while one is
        // pending; a failed bind clears the connection so a later call tries again.
        if (null == bleService && null == bleServiceConnection) {
            final Lock re = new ReentrantLock();
            final Condition condition = re.newCondition();

            Intent gattServiceIntent = new Intent(AppContext.get(), BluetoothBleService.class);
            bleServiceConnection = new ServiceConnection() {
                @Override
                public void onServiceDisconnected(ComponentName name) {
                }

                @Override
                public void onServiceConnected(ComponentName name, IBinder service) {
                    bleService = BluetoothBleService2.Stub.asInterface(service);
                    try {
                        bleService.setOnDisconnectedListener(disconnectedListener);
                        bleService.setOnConnectionSuccessListener(connectionSuccessListener);
                        bleService.setOnBluetoothClosedListener(onBluetoothClosedListener);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }

                    // Releases the thread blocked in bindBleService; listener registration happens
                    // first so no disconnect event is lost.
                    if (wait) {
                            ThreadWaitUtils.notifyThread(re, condition);
                    }
                }
            };
            boolean ret = AppContext.get().bindService(gattServiceIntent, bleServiceConnection, Context.BIND_AUTO_CREATE);
            if (!ret) bleServiceConnection = null;
            if (wait && ret)ThreadWaitUtils.waitThread(re, condition, 1000);

        }
    }

    /**
     * Clears all session state and wakes every blocked sender, ACK waiter, result waiter and
     * reconnect waiter so their calls return. Pass true when the link is already down, to skip
     * asking the service to disconnect.
     */
    public void disconnectABKey(boolean needDisblueConnection){

        Logger.i(TAG,"disconnectABKey");
        quitHandlerThread();
        if(bleService != null && !needDisblueConnection){
            try {
                Logger.e("BluetoothBleService","disconnectABKey");
                bleService.disconnectConnection();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        // The queue is cleared before the pending list, so the send thread cannot pick up a
        // package whose ACK entry has already gone.
        clearSendQueue();
        clearNotAckedPackages();
        clearObtainedResults();
        notifyReconnectWaitAll();
        resetRetryCounters();
        accessManager.invalidation();
        sequenceCounter = 0;
        cleanUpReceiveL1Package();
        retryPackage = null;
        reconnectionItem = null;
        setLastSequenceId((short) -1);
    }

    private void clearNotAckedPackages(){
        synchronized (notAckedPackages) {
            int  size = notAckedPackages.size();
            for (int i = 0; i <size ; i++) {

                PendingAck pendingAck = notAckedPackages.get(i);
                pendingAck.getThreadMechanism().notifyAllThread();
            }
            notAckedPackages.clear();
        }
    }

    /**
     * Each polled item is notified so its caller in enqueueL1Package returns instead of waiting
     * out 10 s.
     */
    private void clearSendQueue(){
        SendItem item;
        while((item = sendQueue.poll()) != null){
            item.getThreadMechanism().notifyThread();
        }

        sendQueue.clear();
    }

    private void clearObtainedResults(){
        synchronized (obtainedResultsLock){
            for(ThreadMechanism mechanism : obtainedResultsMap.values()){
                mechanism.notifyThread();
            }

            obtainedResultsMap.clear();
        }
    }

    /**
     * Only the disconnect listener is detached before the binding is released; the handler thread
     * is interrupted here, not quit.
     */
    private void unbindBleService() {
        if (bleService != null) {
            try {
                bleService.setOnDisconnectedListener(null);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            bleService = null;
        }

        if (bleServiceConnection != null) {
            AppContext.get().unbindService(bleServiceConnection);
            bleServiceConnection = null;
        }

        if(handlerThread!=null){
            try{
                handlerThread.interrupt();
            }catch (Exception e){
                //do nothing
            }
        }
        sendThread = null;

    }

    public void startScan(ScanCallback callback) {
        checkBluetoothBleBinder();
        if (bleService != null) {
            try {
                bleService.startScan(callback);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }


    public void setOnABKeyDisconnectedListener(DisconnectedListener listener){
        this.onABKeyDisconnectedListener = listener;
    }

    /**
     * The listener is stored only while the service is bound; a call made before binding has no
     * effect.
     */
    public void setOnReconnectionExceptionListener(ExceptionListener listener){
        if(bleService != null) {
            this.reconnectionExceptionListener = listener;
        }
    }

    /**
     * Kept in a field so onServiceConnected can register it with a service bound later.
     */
    public void setOnBluetoothClosedListener(OnBluetoothClosedListener listener){
        this.onBluetoothClosedListener = listener;
        if (bleService != null) {
            try {
                bleService.setOnBluetoothClosedListener(listener);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    public DisconnectedListener getOnABKeyDisconnectedListene(){
        return onABKeyDisconnectedListener;

    }

    public ExceptionListener getOnReconnectionExceptionListener(){
        return reconnectionExceptionListener;

    }

    public void stopScan() {
        checkBluetoothBleBinder();
        if (bleService != null) {
            try {
                bleService.stopScan();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    public boolean openConnection(String deviceAddress) {
        boolean res = false;

        if (checkBluetoothBleBinder()) {
            try {
                res = bleService.openConnection(deviceAddress);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return res;
    }

    /**
     * Reports false when the service cannot be bound within 1 s or the remote call fails.
     */
    public boolean isConnected() {
        boolean res = false;
        if (checkBluetoothBleBinder()) {
            try {
                res = bleService.isConnected();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return res;
    }

    public boolean isConnecting() {
        boolean res = false;
        if (checkBluetoothBleBinder()) {
            try {
                res = bleService.isConnecting();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return res;
    }

    public String getLastConnectionMacAddress() {
        String res = "";
        if (checkBluetoothBleBinder()) {
            try {
                res = bleService.getLastConnectionMacAddress();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return res;
    }

    private OnBluetoothClosedListener onBluetoothClosedListener;
    /**
     * Handled on a new thread so the service callback returns at once. State is torn down without
     * asking the service to disconnect, then the app listener runs. When ABKey scanning is
     * configured, the AKeyManager thread and handler are destroyed and recreated 2 s later.
     */
    private final OnConnectionDisconnectedListener disconnectedListener = new OnConnectionDisconnectedListener() {
        @Override
        public void onDisconnected() {
            Logger.e(TAG, "onDisconnected");
            new Thread(){
                @Override
                public void run(){
                    disconnectABKey(true);
                    if(onABKeyDisconnectedListener != null) onABKeyDisconnectedListener.onDisconnected();
                    if (AppConfigManager.getInstance().isScanABKey()) {

                        AKeyManager.getInstance().destroyABKeyThreadAndHandler();
                        try {
                            Thread.sleep(2000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        AKeyManager.getInstance().initABKeyThreadAndHandler();
                    }
                }
            }.start();
        }
    };
    private final OnConnectionSuccessListener connectionSuccessListener = new OnConnectionSuccessListener() {
        @Override
        public void onSuccess() {
        }
    };

    private static final String TAG = "BlePackageManager";

    /**
     * Sends an access challenge while the normal queue is held by the reconnect. The request is
     * registered as pending by hand and sent by SeparateSendThread, because the send thread is
     * blocked in reconnect(). Succeeds only if the ACK arrives within 10 s and parseKn accepts the
     * response read with the same sequence id.
     */
    private boolean runAccessAuthentication() {
        L1Package req = null;
        try {
            req = L1Package.createPackage(accessManager.createChallengeRequest());
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        addNotAckedPackage(req);
        // Stored so receiveL1Package wakes waiters when this package's ACK arrives, since it is
        // never the queue head.
        reconnectionItem =new SendItem(req);

        separateSendThread = new SeparateSendThread(reconnectionItem);
        separateSendThread.start();

        byte[] sequenceId = req.getHeader().getSequenceId();
        /**
         * waiting to collect access authentication ACK
         */
        boolean ret = false;
        try{
            ret = waitSendSuccess(sequenceId,10000,false);
        }catch (ConnectionDisconnectedException e){
            e.printStackTrace();
            return false;
        }
        if(!ret)
        {
            notifyReconnectWaitAll();
            Logger.d(TAG, "runReconnectionMechanism accessAuthentication not ack!");
            return false;
        }

        // Cleared after the ACK so later ACKs are compared only with the queue head.
        reconnectionItem = null;
        L2Package l2Package = null;
        /**
         * wait handshake completed
         */
        try{
            l2Package =  obtainedResults(sequenceId);
        }catch (ConnectionDisconnectedException e){
            e.printStackTrace();
            return false;
        }

        if (accessManager.parseKn(l2Package)) {
            return true;
        }else
         return false;
    }

    /**
     * Appends the access token key package to the L2 payload of every queued data package, so
     * packages sent after re-authentication carry it. Nothing is changed if no token can be made.
     */
    private void resendWithAccessToken(){

        KeyPackage keyPackage = null;
        try{
            keyPackage = createAccessTokenKeyPackage();
        }catch(BaseABKey.NotAccessException e){
            e.printStackTrace();
            return;
        }
        SendItem item;
        Iterator<SendItem> it = sendQueue.iterator();
        while(it.hasNext()){
            try{
                item = it.next();
                // ACK and ERR packages have no L2 payload to extend and are left as they are.
                if(!L1Package.isL1AckPackage(item.l1Package) && !L1Package.isL1ErrPackage(item.l1Package))
                {
                    L2Package l2Package = L2Package.parseL2Package(item.l1Package.getPayload());
                    L2Payload l2Payload = L2Payload.parseL2Payload(l2Package.getPayload());
                    l2Payload.addKeyPackage(keyPackage);
                    l2Package.setPayload(l2Payload.toByteArray());
                    item.l1Package.setPayload(l2Package.toByteArray());

                }
            }catch (Exception e){
                // A package that cannot be parsed is left unchanged and the rest are still
                // processed.
                continue;
            }
        }
    }

    private static final int RECONNECT_TIME = 4;

    /**
     * Up to RECONNECT_TIME (4) calls to the service, with no pause between them; a RemoteException
     * counts as a failed try.
     */
    private boolean tryReconnect() {
        Logger.e("BluetoothBleService","ReconnectionHandler reconnection");
        for (int i = 1; i <= RECONNECT_TIME; i++) {
            try {
                if (bleService.reconnection()) {
                    return true;
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Writes one single-byte frame; ping() uses it to send the 0xAF probe.
     */
    private boolean sendL0Byte(byte bytes) {
        boolean ret = false;
        if(checkBluetoothBleBinder()){
            try {
                ret = bleService.sendL0Frame(new byte[]{bytes});
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return ret;
    }

    public void disablePing(){
        if(sendThread != null){
            sendThread.disablePing();
        }
    }

    public void enablePing(){
        if(sendThread != null){
            sendThread.enablePing();
        }
    }


    /**
     * Queued from a new thread so the receive path does not wait on the send queue.
     */
    private void sendAckPackageAsync(final L1Package pkg){
        Thread th =  new Thread(){
            @Override
            public void run() {
                SendItem item = new SendItem(pkg);
                enqueueL1Package(item,true);
            }
        };
        th.start();
    }

    /**
     * Public ping with mode 1, so a reply already stored is accepted and the wait is 1200 ms;
     * false when no send thread exists.
     */
    public boolean ping(){
        return sendThread != null ? sendThread.ping(1) : false;
    }

    private void resetRetryCounters(){
        if(sendThread != null) sendThread.retset();
    }



    public L1Package getPingOrNotifyL1Package() {
        synchronized (pingLock) {
            return pingOrNotifyL1Package;
        }
    }

    public void setPingOrNotifyL1Package(L1Package pack) {
        synchronized (pingLock) {
            pingOrNotifyL1Package = pack;
        }
    }

    /**
     * Separate monitors keep the ping slot, reconnect flag, id counter, last incoming id, result
     * waiters and stored response from blocking one another.
     */
    private Object pingLock = new Object();
    private Object reconnectLock = new Object();
    private Object sequenceLock = new Object();
    private Object sequenceIdLock = new Object();
    private Object obtainedResultsLock = new Object();
    private Object receivedL1Lock = new Object();

    private void setReconnectingFlag(boolean flag){
        synchronized (reconnectLock){
            reconnectingFlag = flag;
        }
    }

    private boolean reconnectingFlag = false;
    private boolean getReconnectingFlag(){
        synchronized (reconnectLock){
            return reconnectingFlag;
        }
    }

    public boolean isReconnectioning(){return getReconnectingFlag();}

    private ThreadMechanism pingWaitMechanism = new ThreadMechanism();
    private ThreadMechanism reconnectWaitMechanism = new ThreadMechanism();

    private boolean destroyedFlag = false;


    /**
     * Notifies, pauses 1 ms, then notifies again, so a thread that starts waiting just after the
     * first notify is still woken by the second.
     */
    public void sureNotifyAllThread(ThreadMechanism mechanism){

       mechanism.notifyAllThread();
        try{
            Thread.sleep(1);
        }catch (InterruptedException e){
            e.printStackTrace();
        }
        mechanism.notifyAllThread();
    }

    public byte[] getAccessPassword(){
        return accessManager.getKn();
    }

    public boolean isCanAccess(){
        return (accessManager != null && accessManager.isEffective());
    }

    public boolean accessAuthentication(){
        return accessManager.accessAuthentication();
    }

    public KeyPackage createAccessTokenKeyPackage()throws BaseABKey.NotAccessException{
        return accessManager.createAccessTokenKeyPackage();
    }

    private OnReceiveLogListener onReceiveLogListener;
    private KeyListener onKeyListener;

    public void setOnReceiveLogListener(OnReceiveLogListener listener){
        this.onReceiveLogListener = listener;
    }

    public void setOnKeyListener(KeyListener listener){
        this.onKeyListener = listener;
    }

    public KeyListener getOnKeyListener(){
        return onKeyListener;
    }


    /**
     * Values at or above 32767 are stored as 0, so after an incoming id of 32767 the peer's next
     * id of 1 still passes the check 0 < 1.
     */
    private void setLastSequenceId(short value) {
        synchronized (sequenceIdLock) {
            if (Short.MAX_VALUE <= value) {
                lastSequenceId = 0;
            } else {
                lastSequenceId = value;
            }
        }
    }

    private short getLastSequenceId() {
        synchronized (sequenceIdLock) {
            return lastSequenceId;
        }
    }


    /**
     * Makes a local ping package and wakes ping waiters, so a consumed data package counts as a
     * sign that the link is alive.
     */
    private void sendPingPackage(){
        synchronized (pingLock){
            this.setPingOrNotifyL1Package(L1Package.createPingPackage());
            sureNotifyAllThread(pingWaitMechanism);
        }
    }

    /**
     * Sorts the Short keys ascending and returns the waiter with the smallest one. For example,
     * with waiters at 3 and 7, the one at 3 is woken; negative keys sort first.
     */
    private ThreadMechanism getFirstObtainedResultsMechanism()throws NoSendObtainedResultsException{
        synchronized (obtainedResultsLock) {

            if(obtainedResultsMap.isEmpty()) {
                throw new NoSendObtainedResultsException();
            }else{
                Object[] keyElements = obtainedResultsMap.keySet().toArray();
                Arrays.sort(keyElements);
                Logger.i(TAG,"ThreadMechanism is " + keyElements[0]);
                return obtainedResultsMap.get(keyElements[0]);
            }

        }
    }
}
