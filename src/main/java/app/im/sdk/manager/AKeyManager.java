/*
 * Tracks the security keys the app can use and picks one as the working key: a default ASKey
 * stored under askey_dafault_path, Bluetooth ABKeys found by scanning, and other types. A
 * security-mode string is kept in step with the working key. Scans and binding checks run on two
 * HandlerThreads fed by messages 177 and 178, and a daemon thread re-requests scans every ten
 * seconds. Message encryption derives a root key from key bundles through the native
 * AKCEncryptWrapper, steps a per-chat chain key, and splits a message key, IV and MAC key from it;
 * decryption rebuilds these from the message head and caches root and head keys. Binding records
 * go to the server as request/response IQs over XMPP, and lock screens are launched by lock mode;
 * init must run before scanning or key lookups.
 */
package app.im.sdk.manager;

import ak.application.AKApplication;
import ak.codec.Base64Codec;
import util.EmptyStrings;
import ak.crypto.Md5Util;
import ak.event.AbKeyClosedEvent;
import ak.event.AbKeyDisconnectedEvent;
import ak.event.AbkeyScanEvent;
import ak.event.BindSuccessEvent;
import ak.event.ToastEvents;
import app.im.AppContext;
import app.im.R;
import app.im.Constants;
import ak.im.blue.intface.DisconnectedListener;
import ak.im.blue.intface.ExceptionListener;
import ak.im.blue.intface.OnBluetoothClosedListener;
import app.im.module.ABKey;
import app.im.module.AKey;
import app.im.module.ASKey;
import app.im.module.ATKey;
import app.im.module.AUKey;
import app.im.module.ChatMessage;
import app.im.module.ConnectionDisconnectedException;
import app.im.module.Group;
import app.im.module.RsaKeyPair;
import app.im.module.User;
import ak.im.task.BindAKeyTask;
import ak.im.task.DeactivatePasscodeTask;
import ak.im.task.UnbindAKeyTask;
import ak.im.ui.activity.UserConflictActivity;
import ak.im.ui.activity.lock.ABKeyLockActiviy;
import ak.im.ui.activity.lock.ModifyABKeyToOtherLockActiviy;
import ak.im.ui.activity.lock.ModifyPatternToOtherLockActivity;
import ak.im.ui.activity.lock.PatternLockActivity;
import ak.im.ui.activity.lock.SetPatternActivity;
import ak.im.ui.activity.settings.ABKeySettingActivity;
import app.utils.EventBusUtils;
import app.utils.FileUtils;
import app.utils.StringUtils2;
import app.utils.ThreadMechanism;
import ak.messaging.ResultCallback2;
import app.smack.KeysBundleQueryIQ;
import app.smack.QueryAskeyIq;
import app.smack.RemoveBindingIq;
import app.smack.SetPasscodeIQ;
import app.smack.SetSoftShieldIQ;
import ak.view.ConfirmDialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.asim.protobuf.Akeychat;
import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;
import com.view.akcencrypt.api.AKCEncryptWrapper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;

import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.StanzaCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.StanzaIdFilter;
import org.jivesoftware.smack.packet.Stanza;

/**
 * Reached only through getInstance; the private constructor leaves every collection null until
 * init runs, so init must be called once before any method that reads the key map or the
 * blacklist.
 */
public class AKeyManager {
    public final static byte[] EMPTY_BYTES = {};
    public final static byte[] EMPTY_KEY = {};
    static {
        System.loadLibrary("");
        System.loadLibrary("crypto");
        System.loadLibrary("askey");
    }
    /**
     * Holder class builds the single instance the first time getInstance touches it; Java class
     * initialization guarantees this happens once, even when several threads call getInstance at
     * the same time.
     */
    private static class InstanceHolder{
        static AKeyManager instance = new AKeyManager();
    }

    /**
     * Current security mode, read and written under secModeLock; the shown code sets "stop" and
     * "running_switch_on", and isSecurity tests only for the latter.
     */
    private String secMode = "stop";

    /**
     * Known keys by path: Bluetooth keys by device path and the default ASKey by
     * askey_dafault_path. Guarded by aKeyLock, created by init, and also lazily by addAKey and
     * checkDefaultASKey.
     */
    private HashMap<String, AKey> aKeyMap;
    //黑名单
    private List<String> blackList;
    /**
     * Guards workingAKey only. delAKey calls getWorkingAKey and setWorkingAKey while it already
     * holds aKeyLock, so any code that needs both locks has to take aKeyLock first.
     */
    private Object workingKeyLock = new Object();
    /**
     * Looper thread that runs scanABKey when message 177 arrives. scanHandler is null before
     * initABKeyThreadAndHandler and after destroy; while it is null, scan requests only log and
     * scan callbacks return at once.
     */
    private HandlerThread scanThread;
    private Handler scanHandler;
    private Object abKeyThreadLock = new Object();
    /**
     * Own private key bundle, stored by queryMyKeyBundle and kept until the manager goes away.
     * Single-chat encryption and decryption read the local private halves from it, so it has to be
     * loaded before them.
     */
    private Akeychat.E2EKeysPrivateBundle keyBundle;

    /**
     * Guards aKeyMap in every method that reads or writes it.
     */
    private Object aKeyLock = new Object();

    /**
     * Second looper for message 178, which runs initBindedAbKey. Scan callbacks and BindInitThread
     * only post to it, so binding checks run one at a time on this thread and never inside the
     * scan listener.
     */
    private HandlerThread bindInitThread;
    private Handler bindInitHandler;
    /**
     * BindInitThread instances from startABKeyBindInitThread, kept under threadLock so
     * destroyABKeyThreadAndHandler can interrupt them; recreated empty by
     * initABKeyThreadAndHandler.
     */
    private List<Thread> bindThreads;
    private Object threadLock = new Object();
    private Object abKeyListLock = new Object();
    /**
     * Filled only by scanABKeyTest, under abKeyListLock.
     */
    private List<ABKey> abKeyList;

    /**
     * Loop condition of DaemonThread; stopAKeyDaemonThread clears it and each running daemon
     * leaves its loop on its next check.
     */
    private boolean daemonRunning = false;

    private AKCEncryptWrapper encryptWrapper;
    /**
     * Sending state per chat name (user name or group simple name): chain key, ratchet count and
     * the chosen otkIndex. Created lazily with an initial capacity of 256.
     */
    private Map<String, EncryptKeyInfo> encryptKeyInfoMap;

    /**
     * Root keys for reading messages, keyed by Md5Util.MD5Encode of partner, otkIndex and, in
     * single chats, direction. The shown methods only ever add entries.
     */
    private Map<String,RootKeyInfo> rootKeyCache;
    /**
     * Head key and IV per chat partner as returned by getWith. decryptMessageContent computes an
     * entry once and reuses it for every later message from that partner.
     */
    private Map<String,HeadKeyInfo> headKeyCache;

    /**
     * Makes the scanning thread wait until every scan result in accessTestAbKeys has been handled
     * by the listener.
     */
    private  ThreadMechanism accessTestWaiter = new ThreadMechanism();

    /**
     * Paths of scan results whose handling is still running; scanABKey replaces the list with a
     * new one at the start of each scan.
     */
    private List<String> accessTestAbKeys;//现在正在接触测试的List

    /**
     * Guards secMode so readers and writers on different threads see one value.
     */
    private Object secModeLock = new Object();
    /**
     * Thrown where a working key is required but getWorkingAKey returns null.
     */
    public static class NoWorkingAKey extends Exception {
        public NoWorkingAKey() {
            super("AKeyManager" + "no WorkingAKey!");
        }
    }

    public static class NoOfficeException extends  Exception{
        public NoOfficeException() {
            super("akey no office!");
        }
    }

    /**
     * Thrown by decryptFile and newDecryptFile when a path is null or empty (or the user is null),
     * and by decryptData for a null user.
     */
    public static class NoUser extends  Exception{
        public NoUser() {
            super("AKeyManager" + "no User!");
        }
    }

    /**
     * Same as extractBtPath: returns the device path part of a Bluetooth binding id, or null for
     * ids without "akey.bt".
     */
    static  String bindingIdToPath(String bindingID){
        return extractBtPath(bindingID);
    }

    /**
     * Called only by InstanceHolder; maps, lists and threads are set up later by init.
     */
    private AKeyManager(){
        Log.w("AKeyManager","we get akey manager ");
        workingAKey = null;
    }

    /**
     * Must run before scanning or key lookups. It creates the key map, blacklist and ABKey list.
     * It starts the Bluetooth stack, the close listener and both loopers only when the config both
     * supports and scans ABKeys. Finally it registers the default ASKey without trying to match
     * it.
     */
    public void init(){
        Log.i("AKeyManager","init");
        aKeyMap = new HashMap<String, AKey>();
        blackList = new ArrayList<>();
        abKeyList = new ArrayList<>();
        if(AppConfigManager.getInstance().isSupportABKey() && AppConfigManager.getInstance().isScanABKey()){
            BleProtocolStack.getInstance().init();//蓝牙模块的初始化
            // When Bluetooth turns off, onBluetoothClosed drops the security mode for users bound
            // to a Bluetooth key and notifies the UI through a broadcast and an event.
            ABKey.setOnBluetoothClosedListener(new OnBluetoothClosedListener() {
                @Override
                public void onClose() {
                    onBluetoothClosed();
                }
            });
            initABKeyThreadAndHandler();
        }
        // false skips matchASKey here; the default ASKey becomes working later, for example
        // through syncEndLoadAkey or checkDefaultASKey(true).
        addDefaultASKey(false);
    }

    /*
     * Security Mode Management
     */
    public void setSecMode(String newSecMode){
        synchronized (secModeLock){
            secMode = newSecMode;
        }
    }

    public String getSecMode(){
        synchronized (secModeLock){
            return secMode;
        }

    }

    /**
     * Read under workingKeyLock; null whenever no key is working. Callers that call it twice may
     * get two different results if another thread changes the key in between.
     */
    public AKey getWorkingAKey() {
        synchronized (workingKeyLock){
            return workingAKey;
        }
    }

    /**
     * The key used for hardware operations, binding calls and file decryption. It is set by
     * setWorkingAKey and cleared by delAKey, failed matches, otherKeyBind failures and destroy.
     */
    private AKey workingAKey;


    /**
     * Stores the key under lock. Then, when the config does not support plain mode, it switches
     * the mode to running_switch_on with a broadcast. A null key only prints a stack trace, which
     * shows in the log which caller cleared it.
     */
    public void setWorkingAKey(AKey workingAKey) {
        Log.i("AKeyManager","set working key:"+workingAKey);
        synchronized(workingKeyLock) {
            this.workingAKey = workingAKey;
        }
        if(!AppConfigManager.getInstance().isSupportPlainMode() && workingAKey != null) {
            setSecMode(AppContext.get(), "running_switch_on");
        }

        if(workingAKey == null) {
            new Exception("check-empty-working-key-stack").printStackTrace();//打印异常的堆栈
        }
    }

    // 1: bound to this key, 2: bound to another key, 3: not bound
    public int judgeAKeyBinding(AKey akey) {
        // Any failure to read the current user or its binding id counts as not bound (3), so
        // callers never see an exception from this check.
        String pathByExtend;
        try {
            if (UserManager.getInstance().getUserMe() == null){
                Log.w("AKeyManager", "userme is null,judge what????");
                return 3;
            }
            pathByExtend = UserManager.getInstance().getUserMe().getBindingID();
            if(pathByExtend == null){
                return 3;
            }
        }catch (Exception e){
            e.printStackTrace();
            Log.e("AKeyManager", "encounter excp when judging akey binding");
            return 3;
        }
        // Ids that are empty or contain "@" are treated as not bound; only ids without "@" go on
        // to the type check.
        if(pathByExtend.length() == 0 || pathByExtend.contains("@")) return 3;

        // The type comes from the binding id itself. A blank type means not bound; a key of
        // another type means the user is bound to some other key (2).
        String type = AKey.getTypeByName(pathByExtend);
        if (type == null || type.trim().equals("")) return 3;
        if(!type.equals(akey.getType())) return 2;

        boolean rst = false;
        // For a software key a matching type alone counts as bound (1). The serial number found in
        // the binding id is copied onto the key as a side effect.
        if(akey.getType().equals("akey.sw")) {//软件的sn需要保存
            String sn = AKey.getSNByName(pathByExtend);
            if(sn != null) {
                akey.setSerialNumber(sn);
            }
            rst = true;
        }else if (akey.getType().equals("akey.bt")) {
            String path = extractBtPath(pathByExtend);
            String pathOfABKey = akey.getPath();
            rst = (pathOfABKey != null && pathOfABKey.equals(path));
        }else{
            // All other types must have a name equal to the whole binding id.
            String name = akey.getName();
            rst = pathByExtend.equals(name);
        }
        return rst ? 1 : 2;
    }

    /**
     * Returns null when the map has not been created or has no entry for the path.
     */
    public AKey getAKey(String key) {
        AKey rst = null;
        synchronized(aKeyLock) {
            if(aKeyMap != null && aKeyMap.containsKey(key))
                rst = aKeyMap.get(key);
        }
        return rst;
    }

    /**
     * Stores the key under the path, replacing any earlier object. Returns true only when the path
     * was new, and false when an existing entry was overwritten.
     */
    public boolean addAKey(String key, AKey akey) {
        boolean rst = false;
        synchronized(aKeyLock) {
            if(aKeyMap == null) aKeyMap = new HashMap<String, AKey>();
            if(aKeyMap.containsKey(key)) {
                Log.i("AKeyManager","update akey: "+akey);
                rst = false;  //false update
            }
            else {
                Log.i("AKeyManager","add new akey: "+akey);
                rst = true;
            }
            aKeyMap.put(key, akey);
        }
        return rst;
    }

    /**
     * Removes a key by path and returns whether it was there. Removing the working key, compared
     * by name, also clears the working key and sets the mode to "stop".
     */
    public boolean delAKey(String key) {
        boolean rst = false;
        // The default ASKey path is refused before locking, so the default ASKey stays in the map
        // for fallback paths such as forceUnbindABKey.
        if("askey_dafault_path".equals(key)) return rst;
        synchronized(aKeyLock) {
            if(aKeyMap.containsKey(key)) {
                AKey akey = aKeyMap.get(key);
                Log.i("AKeyManager", "remove akey: "+akey);
                // Takes workingKeyLock while holding aKeyLock; this fixes the lock order as
                // aKeyLock first, then workingKeyLock.
                if(getWorkingAKey() != null && getWorkingAKey().getName().equals(akey.getName())) {
                    setWorkingAKey(null);//clear working aKey
                    setSecMode("stop");
                }

                aKeyMap.remove(key);
                rst = true;
            }
        }
        return rst;
    }

    /**
     * Returns the first known key that judgeAKeyBinding reports as bound to this user (1), or
     * null. It walks a copied list, so aKeyLock is not held while judging.
     */
    public AKey getAttachedBindingAKey() {

        for(AKey item : getInstance().getAllAKeyDevices()){
            if(getInstance().judgeAKeyBinding(item) == 1)
                return item;
        }
        return null;
    }

    /**
     * Copies the values under aKeyLock into a new list, so callers can iterate without the lock. A
     * map that has not been created gives an empty list.
     */
    public List<AKey> getAllAKeyDevices(){
        ArrayList<AKey> rst = new ArrayList<AKey>();
        synchronized(aKeyLock) {
            if(aKeyMap != null) {
                for(String path : aKeyMap.keySet()) {
                    AKey k = aKeyMap.get(path);
                    rst.add(k);
                }
            }
        }
        return rst;
    }

    /**
     * Returns "attached" as soon as one known key has that status. Otherwise, including when there
     * is no map, it returns "detached".
     */
    public String getAKeyStatus() {
        synchronized (aKeyLock) {
            if(aKeyMap != null) {
                for(String path : aKeyMap.keySet()) {
                    AKey k = aKeyMap.get(path);
                    if(k.getStatus().equals("attached"))
                        return "attached";
                }
            }
        }
        Log.e(TAG,"getAKeyStatus xx");
        return "detached";
    }

    /**
     * Runs one Bluetooth scan and reconciles the key map with it. Without both the scan and
     * support flags in the config it returns false and does nothing; otherwise it returns true
     * after the scan.
     */
    public boolean scanABKey(){
        Log.i("AKeyManager","check-blue-tooth-shield-scan abkey");
        if(!AppConfigManager.getInstance().isScanABKey() || !AppConfigManager.getInstance().isSupportABKey()){
            return false;
        }
        // The scanning flag and the start/stop events wrap the whole scan, so listeners see when
        // it begins and ends.
        AppConfigManager.getInstance().setScanning(true);
        AbkeyScanEvent e = new AbkeyScanEvent("type_abkey_scan_start");
        EventBusUtils.sendEvent(e);
        // Snapshot of known Bluetooth keys by path. Each scanned path is removed from it, so what
        // remains at the end are keys not seen in this scan.
        final  HashMap<String, AKey> abkeyMap = new HashMap<String, AKey>();
        synchronized (aKeyLock){
            for(String key : this.aKeyMap.keySet()){
                AKey aKey = this.aKeyMap.get(key);
                if(aKey.getType().equals("akey.bt"))
                    abkeyMap.put(aKey.getPath(),aKey);
            }
        }
        // Each scan starts with an empty blacklist, so keys that dropped before this scan are
        // accepted again.
        clearBlackList();
        // A new pending list for this scan; the listener adds each path to it and removes it when
        // done.
        accessTestAbKeys = new ArrayList<String>();

        ABKey.scanDevice(new ABKey.ScanListener() {
            @Override
            public void onScan(final ABKey abkey) {
                // Results are ignored after destroy has nulled scanHandler, and for paths
                // blacklisted since this scan began.
                if(scanHandler == null || isBlackList(abkey.getPath()) ){
                    return;
                }
                // The working key itself is skipped. It therefore stays in the unseen snapshot and
                // survives the cleanup below only while it is connected, connecting or
                // reconnecting.
                final AKey key = getWorkingAKey();
                if(key != null && abkey.getPath().equals(key.getPath())){
                    return;
                }
                // Registered as pending before any work. removeAccessTestABKey at the end of this
                // callback wakes the waiting scan thread once the list is empty.
                addAccessTestABKey(abkey.getPath());//添加收到的abkey
                int judge = judgeAKeyBinding(abkey);
                abkeyMap.remove(abkey.getPath());
                synchronized (aKeyLock){
                    // New paths are added. For a path already known, only the signal strength is
                    // copied onto the stored object, which keeps its connection state and
                    // listeners.
                    if(!aKeyMap.containsKey(abkey.getPath())){
                        Log.i("AKeyManager","scan abkey  path"+abkey.getPath());
                        addAKey(abkey.getPath(),abkey);
                    }else {
                        synchronized(aKeyLock) {
                            ((ABKey)aKeyMap.get(abkey.getPath())).setRssi(abkey.getRssi());
                        }
                    }
                }
                Log.i("AKeyManager","check-blue-tooth-shield-scan abkey,judge result:"+judge);
                // A key bound to this user is queued on bindInitHandler as message 178; the match
                // runs there, not inside the scan callback.
                if(judge == 1){
                    autoABKeyBindedInit(abkey);
                }
                Intent iAbKeyInit = new Intent(Constants.securitySettingAction);
                AppContext.get().sendBroadcast(iAbKeyInit);
                removeAccessTestABKey(abkey.getPath());
            }
        });

        // wait until all scanned keys have been handled
        if(getAccessTestABKeysSzie() != 0){
            // Sleeps on accessTestWaiter until removeAccessTestABKey removes the last pending path
            // and notifies it.
            accessTestWaiter.threadWait();
        }

        // True when any previously known Bluetooth key was not seen, even if it is kept below for
        // being connected.
        boolean hasCloser = abkeyMap.isEmpty()?false:true;
        Iterator<AKey> iter = abkeyMap.values().iterator();
        while (iter.hasNext()){
            AKey unseenKey = iter.next();
            final ABKey abKey = (ABKey)unseenKey;
            // Unseen keys that are connected, connecting or reconnecting stay. The rest are
            // removed through delAKey, which also clears the working key and mode if it was one of
            // them.
            if(abKey.isConnected() || abKey.isConnecting() || abKey.isReconnectioning()){
                Log.i("AKeyManager","abkey is connectioned || isConnecting || isReconnectioning,no scan to!");
                continue;
            }
            delAKey(unseenKey.getPath());
        }
        // A single status broadcast covers all removals from this scan.
        if(hasCloser){
            Intent intent = new Intent(Constants.abkeyStatusUpdateAction);
            AppContext.get().sendBroadcast(intent);
        }
        AppConfigManager.getInstance().setScanning(false);
        e.type = "type_abkey_scan_stop";
        EventBusUtils.sendEvent(e);
        return true;
    }

    /**
     * Switches to running_switch_on and broadcasts the change.
     */
    public void openSecMode(Context context) {
        setSecMode(context, "running_switch_on");
    }

    /**
     * Stores the mode only when it differs from the current one. It broadcasts the secmode-changed
     * status to context whenever a context is given, even if the mode did not change.
     */
    public void setSecMode(Context context, String mode){
        Log.d(TAG,"AKey sec mode "+secMode+" changed to "+mode);
        if(!getSecMode().equals(mode)) {
            setSecMode(mode);
        }

        if(context != null) {
            Intent intent = new Intent(Constants.aukeyStatusUpdateAction);
            intent.putExtra("aukey.status.key", "aukey.status.secmode.changed");
            context.sendBroadcast(intent);
        }

        Log.d(TAG,"AKey sec mode "+secMode);
    }


    /**
     * Returns the holder's single instance; init still has to be called separately.
     */
    public static AKeyManager getInstance(){
        return InstanceHolder.instance;
    }



    /**
     * When ABKeys are supported, stops the Bluetooth stack and all ABKey threads. It then sets the
     * mode to "stop" and drops the key map, blacklist and working key, so init must run again
     * before those are used.
     */
    public void destroy(){
        Log.i("AKeyManager","akey manager destroy");
        if(AppConfigManager.getInstance().isSupportABKey()) {
            BleProtocolStack.getInstance().destroy();
            destroyABKeyThreadAndHandler();
        }
        setSecMode("stop");
        aKeyMap = null;
        blackList = null;
        workingAKey = null;
    }

    /**
     * Creates an RsaKeyPair with 1024 and logs its parts. Callers store the public key on the user
     * and hand n and d to saveMyIdAndPrivateKey.
     */
    public RsaKeyPair initKey(){
        RsaKeyPair rsaKeyPair =new RsaKeyPair(1024);
        Log.d(TAG,""+rsaKeyPair.getN()+""+rsaKeyPair.getE());
        Log.d(TAG,"len(n) = "+rsaKeyPair.getN().length()+", len(e) = "+rsaKeyPair.getE().length()+", len(d) = "+rsaKeyPair.getD().length());
        return rsaKeyPair;
    }


    /**
     * Builds the 512-byte public key record for the working key. Bytes 0-63 hold the user id,
     * 64-191 the converted modulus, and the exponent starts at 192; the rest stays zero. Needs a
     * working key.
     */
    public byte[] getWritablePublicKey(User user) {

        byte[] pubKey = new byte[512];//生成512个byte空间进行存储

        byte[] userId = EmptyStrings.hexString2Bytes(StringUtils2.getAKeyUserIdByName(user.getName()));
        String publicKeyStr = user.getPublicKey();
        // The last six hex characters of the stored public key become the exponent and the rest
        // the modulus. For a 262-character string that is 256 characters (128 bytes) of modulus
        // and 3 bytes of exponent.
        String rs = publicKeyStr.substring(0, publicKeyStr.length() - 6);
        String e = publicKeyStr.substring(publicKeyStr.length() - 6);
        byte[] rpc = getWorkingAKey().convertKeyFormat(EmptyStrings.hexString2Bytes(rs));
        byte[] ec = EmptyStrings.hexString2Bytes(e);

        // System.arraycopy throws unless the id decodes to at least 64 bytes and the converted
        // modulus to at least 128.
        System.arraycopy(userId, 0, pubKey, 0, 64);
        System.arraycopy(rpc, 0, pubKey, 64, 128);

        System.arraycopy(ec, 0, pubKey, 192, ec.length);
        return pubKey;
    }

    /**
     * Builds the 512-byte private key record: own user id in bytes 0-63, converted n in 64-191 and
     * converted d in 192-319. Bytes from 320 are filled by saveMyIdAndPrivateKey. Needs a working
     * key and a current user.
     */
    public byte[] getWritablePrivateKey(String n, String d) {
        byte[] priKey = new byte[512];
        byte[] nb = EmptyStrings.hexString2Bytes(n);
        byte[] db = EmptyStrings.hexString2Bytes(d);
        byte[] nbc = getWorkingAKey().convertKeyFormat(nb);
        byte[] dbc = getWorkingAKey().convertKeyFormat(db);

        User mUser = UserManager.getInstance().getUserMe();
        Log.i("AKeyManager","user me hash code is :" + mUser.hashCode() + ",data:"+mUser);
        byte[] userId = EmptyStrings.hexString2Bytes(StringUtils2.getAKeyUserIdByName(mUser.getName()));
        System.arraycopy(userId, 0, priKey, 0, 64);

        System.arraycopy(nbc, 0, priKey, 64, 128);//存放nbc密匙
        System.arraycopy(dbc, 0, priKey, 192, 128);//存放dbc密匙
        return priKey;
    }

    /**
     * Writes own id and private key record to the working key. It returns false only when no key
     * is working; the result of each write is only logged.
     */
    public synchronized boolean saveMyIdAndPrivateKey(String n, String d) {
        boolean rst = false;
        byte[] myId = EmptyStrings.hexString2Bytes(StringUtils2.getAKeyUserIdByName(AppConfigManager.getInstance().getUsername()));
        AKey key = getWorkingAKey();
        if (key != null) {
            //set my private key and id
            boolean rstBinding = key.setId(myId);
            Log.i("AKeyManager", "AKey API: set my userId " + rstBinding);
            // Once the record is built, the bytes from offset 320 are overwritten with whatever
            // convertKeyFormat returns for EMPTY_KEY, and then the full record is written.
            byte[] allMyData = getWritablePrivateKey(n, d);
            byte[] fkey = key.convertKeyFormat(EMPTY_KEY);
            System.arraycopy(fkey, 0, allMyData, 320, fkey.length);
            rstBinding = key.setPrivateKey(allMyData);
            Log.i("AKeyManager", "AKey API: set my private key " + rstBinding);
            //写入userID
            rstBinding = key.setId(myId);
            Log.i("AKeyManager", "AKey API: set my userId " + rstBinding);

            rst = true;
        }
        return rst;
    }

    /**
     * Loads a contact onto the working key. It sets own id, then the user's id, writes the public
     * key record, sets the user's id again, and stores the hex-decoded sek under the algorithm
     * named by the user's binding id.
     */
    public synchronized boolean storeUserSEK(User user, String sek) {
        // A null user, or one without a public key, is refused before anything is written to the
        // key.
        if (user == null || user.getPublicKey() == null || user.getPublicKey().length() == 0) {
            Log.i("AKeyManager", "user " + user + " has no public key");
            return false;
        }
        byte[] id = EmptyStrings.hexString2Bytes(StringUtils2.getAKeyUserIdByName(UserManager.getInstance().getUserMe().getName()));
        byte[] userId = EmptyStrings.hexString2Bytes(StringUtils2.getAKeyUserIdByName(user.getName()));
        String idAlg = StringUtils2.getAKeyTypeByName(user.getBindingID());

        //set my user id
        boolean successSetMyId = this.getWorkingAKey().setId(id);
        Log.i("AKeyManager", "AKey API: set my Id " + successSetMyId);

        //set user id
        boolean rstBinding = this.getWorkingAKey().setId(userId);
        Log.i("AKeyManager", "AKey API: set userId " + rstBinding);

        //set public key
        byte[] allData = getWritablePublicKey(user);

        rstBinding = this.getWorkingAKey().setPublicKey(allData);
        Log.i("AKeyManager", "AKey API: set public key " + rstBinding);
        //写入userID
        rstBinding = this.getWorkingAKey().setId(userId);
        Log.i("AKeyManager", "AKey API: set userId " + rstBinding);

        //store SEK
        rstBinding = this.getWorkingAKey().storeIdKey(idAlg, EmptyStrings.hexString2Bytes(sek));
        Log.i("AKeyManager", "AKey API: store SEK " + rstBinding);

        // The write results are only logged, so every user that passes the first check yields
        // true.
        return true;
    }

    /**
     * Decrypts a file with the working key. It recreates plainUrl empty, converts the input format
     * if needed, decrypts, converts the output if needed, then trims it to fileLenToSave. Returns
     * the decrypt result; bad arguments raise NoUser and no working key raises NoWorkingAKey.
     */
    public synchronized boolean decryptFile(User user, long fileLenToSave, String encryptedUrl, String plainUrl, String srcType) throws NoWorkingAKey, NoUser {
        if (user == null || plainUrl == null || plainUrl.length() == 0 || encryptedUrl == null || encryptedUrl.length() == 0) {
            Log.w(TAG, "plain url:" + plainUrl + ",encrypt url:" + encryptedUrl + ",user:" + user);
            throw new NoUser();
        }

        AKey akey = getWorkingAKey();
        if (akey == null) throw new NoWorkingAKey();

        byte[] userId = EmptyStrings.hexString2Bytes(StringUtils2.getAKeyUserIdByName(user.getName()));

        //1. prepare plain text file
        File file = new File(plainUrl);
        // Any existing plain file is replaced with a new empty one. If it cannot be created, the
        // method returns false before touching the key.
        try {
            if (file.exists()) {
                file.delete();
            }
            file.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }

        //2. decryption
        boolean rstDec = false;
        // Formats are converted between the message's srcType and the working key's own type, in
        // both directions.
        String tgtType = akey.getType();
        // Work files: plainUrl.converted receives the decrypted data, encryptedUrl.converted the
        // pre-converted input, and encryptedUrl.converted.tmp the post-converted output.
        String decryptedFileName = plainUrl + ".converted";
        String decryptedFileName2 = encryptedUrl + ".converted";
        String decryptedFileName3 = decryptedFileName2 + ".tmp";

        //set userId
        boolean rstBinding = akey.setId(userId);
        Log.i("AKeyManager", "AKey API: set userId " + rstBinding);

        //decryption
        rstDec = akey.fileDecrypt(akey.convertFileFormatBeforeDecryption(srcType, tgtType, encryptedUrl, decryptedFileName2) ? decryptedFileName2 : encryptedUrl, decryptedFileName);
        // When pre-conversion returns false, the raw encryptedUrl is decrypted instead. When
        // post-conversion returns false, the decrypted file is used directly; otherwise the .tmp
        // output is used.
        if (!akey.convertFileFormatAfterDecryption(srcType, tgtType, decryptedFileName, decryptedFileName3, fileLenToSave)) {
            Log.i("AKeyManager", "convert decrypted file " + decryptedFileName + "" + plainUrl);
            long decryptedLen = new File(decryptedFileName).length();
            // Output longer than fileLenToSave is cut by copying only that many bytes; 1008
            // decrypted bytes with fileLenToSave 1000 keep the first 1000. Anything not longer is
            // renamed onto plainUrl.
            if (decryptedLen > fileLenToSave) {
                FileUtils.copyFileWithLen(new File(decryptedFileName), plainUrl, fileLenToSave);
                Log.i("AKeyManager", "trim tgt plain file size from " + decryptedLen + "" + fileLenToSave);
            } else {
                new File(decryptedFileName).renameTo(new File(plainUrl));
            }
            FileUtils.deleteFile(decryptedFileName);
        } else {
            // The post-converted .tmp file goes through the same trim-or-rename step.
            long decryptedLen3 = new File(decryptedFileName3).length();
            if (decryptedLen3 > fileLenToSave) {
                FileUtils.copyFileWithLen(new File(decryptedFileName3), plainUrl, fileLenToSave);
                Log.i("AKeyManager", "trim tgt plain file size from " + decryptedLen3 + "" + fileLenToSave);
            } else {
                new File(decryptedFileName3).renameTo(new File(plainUrl));
            }
        }
        Log.i("AKeyManager", "AKey API: file Decrypt " + rstDec);
        return rstDec;
    }

    /**
     * Created on first use and kept, so every method in this class shares one native wrapper
     * instance.
     */
    private AKCEncryptWrapper getEncryptWrapper() {
        if (encryptWrapper == null) {
            encryptWrapper = AKCEncryptWrapper.getInstance();
        }
        return encryptWrapper;
    }

    /**
     * Null until queryMyKeyBundle has stored the bundle.
     */
    private Akeychat.E2EKeysPrivateBundle getKeyBundle() { return keyBundle;}

    /**
     * Prepares attachment keys for a single chat. It uses the user's cached public bundle or asks
     * the server for it, and returns null when the user, the file path or the bundle is not
     * available.
     */
    public AttachEncryptInfo getSingleAttachEncryptInfo(User user, String fileUrl) {
        AttachEncryptInfo rst = null;
        if (user == null || TextUtils.isEmpty(fileUrl)) {
            Log.w(TAG, "user or file path is null get attach info failed:" + fileUrl);
            return rst;
        }

        String encryptKeyName = user.getName();
        Akeychat.E2EKeysPublicBundle kb = user.getmPubKeyBundle();
        if (kb == null) {
            Log.w(TAG, "key b is null query it");
            kb = UserManager.getInstance().queryUserPublicKeyBundle(user.getName());
        }
        if (kb == null) {
            Log.w(TAG, "k b still is null give up");
            return rst;
        }
        rst = getAttachEncryptInfo(encryptKeyName, kb, null, fileUrl);
        return rst;
    }

    /**
     * Group version: it uses the group's private bundle, querying the server when the group has
     * none, and returns null without one.
     */
    public AttachEncryptInfo getGroupAttachEncryptInfo(Group group,String fileUrl){
        AttachEncryptInfo rst = null;
        if (group == null) {
            Log.w(TAG, "group is null get attach info failed");
            return rst;
        }
        String encryptKeyName = group.getSimpleName();
        Akeychat.E2EKeysPrivateBundle kb = group.getmKeyBundle();
        if (kb == null) {
            Log.w(TAG, "g kb is null get it from server");
            kb = GroupManager.getInstance().queryGroupPrivateKeyBundle(group.getSimpleName());
        }
        if (kb == null) {
            Log.w(TAG, "group kb still is null give up");
            return rst;
        }
        rst = getAttachEncryptInfo(encryptKeyName, null, kb, fileUrl);
        return rst;
    }

    /**
     * Derives keys for one attachment and steps the chat's chain once. The first 32 bytes of the
     * file plus the current time feed NativeMessageMF, and deriveMessageKeys splits key, IV and
     * MAC key from that value and the chain key. encryptAttachment and newEncryptFile later reuse
     * these values, so the message and the file share one key set.
     */
    public synchronized AttachEncryptInfo getAttachEncryptInfo(String encryptKeyName, Akeychat.E2EKeysPublicBundle kb, Akeychat.E2EKeysPrivateBundle kbg, String fileUrl) {
        AttachEncryptInfo rst = null;
        // A file head that cannot be read returns null before any chain state changes.
        byte[] fileHead = FileUtils.getFileHead(32, fileUrl);
        if (fileHead == null) {
            Log.w(TAG, "get file head failed");
            return rst;
        }
        // The time is appended as decimal digits: a 13-digit millisecond value adds 13 bytes, so a
        // 32-byte head gives a 45-byte input to NativeMessageMF.
        long timestamp = System.currentTimeMillis();
        byte[] timestampBytes = (timestamp + EmptyStrings.getEmptyString()).getBytes();


        // genNext true steps an existing chain before use, so every attachment gets a new chain
        // key and a higher ratchetCount.
        EncryptKeyInfo keyInfo = getEncryptKeyInfo(encryptKeyName, kb, kbg, true);
        rst = new AttachEncryptInfo();
        rst.chainKey = keyInfo.chainKey;
        byte[] messageKey = new byte[16];
        byte[] messageIV = new byte[16];

        byte[] macKey = new byte[32];
        byte[] fullMessageHash = new byte[fileHead.length + timestampBytes.length];
        //message final
        System.arraycopy(fileHead, 0, fullMessageHash, 0, fileHead.length);
        System.arraycopy(timestampBytes, 0, fullMessageHash, fileHead.length, timestampBytes.length);
        byte[] messageMF = getEncryptWrapper().NativeMessageMF(fullMessageHash);
        rst.messageMf = messageMF;
        deriveMessageKeys(messageKey, messageIV, macKey, messageMF, rst.chainKey);
        rst.messageKey = messageKey;
        rst.messageIv = messageIV;
        rst.macKey = macKey;
        rst.otkIndex = keyInfo.otkIndex;
        rst.ratchetCount = keyInfo.ratchetCount;
        rst.name = keyInfo.name;
        // Copied out so the attachment info records the peer identity key its keys were built for.
        rst.oppositeIdKey = ByteString.copyFrom(keyInfo.oppositeIdPub);
        return rst;
    }



    /**
     * Returns the sending state for a chat name, creating it on first use. With genNext, an
     * existing entry steps its chain key through NativeChainKeyNext and increments ratchetCount.
     * Past 999 the entry is rebuilt with a new otkIndex and count 1. Returns null for an empty
     * name, or when a new entry is needed and no bundle is given.
     */
    public synchronized EncryptKeyInfo getEncryptKeyInfo(String encryptKeyName, Akeychat.E2EKeysPublicBundle kb, Akeychat.E2EKeysPrivateBundle kbg, boolean genNext){
        EncryptKeyInfo rst = null;
        // The map is created lazily; every method that touches it is synchronized on the manager.
        if ( encryptKeyInfoMap == null){
            encryptKeyInfoMap = new ConcurrentHashMap<>(256);
        }
        if (TextUtils.isEmpty(encryptKeyName)){
            Log.w(TAG,"name is null get encrypt info null");
            return rst;
        }
        AKCEncryptWrapper encryptWrapper = getEncryptWrapper();
        //get from local
        rst = encryptKeyInfoMap.get(encryptKeyName);
        // A new entry is not stepped: the first message uses chain position 1, as created.
        if (rst == null){
            rst = createEncryptKeyInfo(encryptKeyName,kb,kbg);
            if (rst != null) encryptKeyInfoMap.put(encryptKeyName,rst);
        }
        else if (genNext){
            // renew the key info after 999 ratchets
            if ( rst.ratchetCount > 999){
                // The rebuild reuses the stored object but resets its chain, so a chat whose count
                // reached 1000 starts over at 1 with a new random otkIndex.
                rst = createEncryptKeyInfo(encryptKeyName,kb,kbg);
                if (rst != null) encryptKeyInfoMap.put(encryptKeyName,rst);
            }else {
                // Stepping changes the shared entry in place: count 5 becomes 6, and the head of
                // this message carries 6.
                rst.chainKey = encryptWrapper.NativeChainKeyNext(rst.chainKey);
                rst.ratchetCount ++;
            }

        }
        return  rst;
    }

    /**
     * Builds or refreshes sending state. With kb, a single chat: peer public keys come from kb and
     * own private halves from the cached own bundle. Otherwise both sides come from the group
     * bundle kbg. A random otkIndex picks the one-time key pair, NativeSenderRootKey yields the
     * root key, and the chain starts at NativeChainKey(root, 1).
     */
    private EncryptKeyInfo createEncryptKeyInfo(String encryptKeyName, Akeychat.E2EKeysPublicBundle kb, Akeychat.E2EKeysPrivateBundle kbg){
        // An existing entry is reused and overwritten; only brand-new objects are put into the map
        // at the end.
        EncryptKeyInfo rst = encryptKeyInfoMap.get(encryptKeyName);
        //我们自己的kb对象
        Akeychat.E2EKeysPrivateBundle keyBundle =  getKeyBundle();
        // Needs at least one bundle. The single-chat branch also needs the own bundle that
        // queryMyKeyBundle loads.
        if (kb == null && kbg == null){
            Log.w(TAG,"one key bundle is null:" );
            return  null;
        }
        // The index must exist in both one-time key lists; every index 0-99 resolves only when
        // each bundle holds at least 100 one-time keys.
        final  int otkIndex =  generateOtkIndex();
        byte[] oppositeIdentityKeyPublic;
        byte[] oppositeOTKs;
        byte[] oppositeSignedKey;
        byte[] myOTk;
        byte[] myIdentityPrivate;
        byte[] mySignedPrivate;
        if (kb != null){//单聊
            oppositeIdentityKeyPublic = kb.getIdentityKey().getPublicKey().toByteArray();
            oppositeOTKs = kb.getOneTimePreKeys(otkIndex).getPublicKey().toByteArray();
            oppositeSignedKey = kb.getSignedKey().getPublicKey().toByteArray();
            mySignedPrivate = keyBundle.getSignedKey().getPrivateKey().toByteArray();
            myIdentityPrivate = keyBundle.getIdentityKey().getPrivateKey().toByteArray();
            myOTk= keyBundle.getOneTimePreKeys(otkIndex).getPrivateKey().toByteArray();
        }else {//群聊
            oppositeIdentityKeyPublic = kbg.getIdentityKey().getPublicKey().toByteArray();
            oppositeOTKs = kbg.getOneTimePreKeys(otkIndex).getPublicKey().toByteArray();
            oppositeSignedKey = kbg.getSignedKey().getPublicKey().toByteArray();
            mySignedPrivate = kbg.getSignedKey().getPrivateKey().toByteArray();
            myIdentityPrivate = kbg.getIdentityKey().getPrivateKey().toByteArray();
            myOTk= kbg.getOneTimePreKeys(otkIndex).getPrivateKey().toByteArray();
        }
        AKCEncryptWrapper encryptWrapper = getEncryptWrapper();
        // The other side rebuilds this root in calculateMessageKeys from the head's otkIndex, with
        // NativeReceiverRootKey and the matching halves of the same key pairs.
        byte[] rootKey = encryptWrapper.NativeSenderRootKey(myIdentityPrivate,myOTk,oppositeSignedKey,oppositeIdentityKeyPublic,oppositeOTKs);
        boolean newKeyInfo = false;
        if (rst == null){
            newKeyInfo = true;
            rst = new EncryptKeyInfo();
            rst.name = encryptKeyName;
        }
        rst.oppositeIdPub = oppositeIdentityKeyPublic;
        rst.myIdPriv = myIdentityPrivate;
        rst.otkIndex = otkIndex;
        rst.signedPriv = mySignedPrivate;
        // Position 1 matches the ratchetCount of 1 set below, which goes into the head of the
        // first message.
        rst.chainKey = encryptWrapper.NativeChainKey(rootKey,1);

        Log.i(TAG,"check generate-root_key-p,opposite-id-key:"+
                EmptyStrings.getHexString(oppositeIdentityKeyPublic));
        Log.i(TAG,"check generate-root_key-p,opposite-ot-key:"+
                EmptyStrings.getHexString(oppositeOTKs));

        Log.i(TAG,"check generate-root_key-p,opposite-si-key:"+
                EmptyStrings.getHexString(oppositeSignedKey));
        rst.ratchetCount = 1;
        if (newKeyInfo){
            encryptKeyInfoMap.put(encryptKeyName,rst);
        }
        return  rst;
    }

    /**
     * Picks the one-time key index uniformly from 0 to 99 with Random.nextInt(100).
     */
    private int generateOtkIndex() {
        Random r = new Random();
        int rt = r.nextInt(100);
        if( rt >= 100){
            rt  = rt % 100;
        }
        return rt;
    }
    /**
     * Encrypts a single-chat text with the user's public bundle, querying it when not cached, and
     * steps the chat's chain. Returns null for an empty message or when no key state can be made.
     */
    public String[] encryptSingleText(User user, String message, String fileUrl, byte[] tBytes){
        Akeychat.E2EKeysPublicBundle kb = user.getmPubKeyBundle();
        if (kb == null){
            Log.w(TAG,"u key b is null");
            kb = UserManager.getInstance().queryUserPublicKeyBundle(user.getName());

        }
        return encryptMessageInternal(user.getName(),kb,null,message,fileUrl,tBytes,true,null,null);
    }

    /**
     * Encrypts the text that goes with an attachment, using the keys, otkIndex and ratchetCount
     * already in attachEncryptInfo. genNext false leaves the chain where getAttachEncryptInfo put
     * it, and the head is also stored on chatMessage.
     */
    public String[] encryptAttachment(AttachEncryptInfo attachEncryptInfo, String message, String fileUrl, byte[] tBytes,ChatMessage chatMessage){
        return encryptMessageInternal(attachEncryptInfo.name,null,null,message,fileUrl,tBytes,false,attachEncryptInfo,chatMessage);
    }

    /**
     * Group version of encryptSingleText; the group's simple name is the state key and its private
     * bundle the key source.
     */
    public String[] encryptGroupText(Group group,String message, String fileUrl, byte[] tBytes) {

        Akeychat.E2EKeysPrivateBundle kbg = group.getmKeyBundle();
        if (kbg == null){
            Log.w(TAG,"");
            kbg = GroupManager.getInstance().queryGroupPrivateKeyBundle(group.getSimpleName());
        }
        return encryptMessageInternal(group.getSimpleName(),null,kbg,message,fileUrl,tBytes,true,null,null);

    }

    /**
     * Splits the output of NativeMessageKeyAndIVAndMac by the sizes of the arrays passed in. With
     * 16, 16 and 32, bytes 0-15 are the key, 16-31 the IV and 32-63 the MAC key, so the output
     * must be at least 64 bytes.
     */
    private void deriveMessageKeys(byte[] messageKey, byte[] messageIV, byte[] macKey, byte[] messageMF, byte[] chainKey) {
        // Depends on both the chain key and MF, so two messages at the same chain position still
        // get different keys when their MF differs.
        byte[] messageKmh = getEncryptWrapper().NativeMessageKeyAndIVAndMac(chainKey,messageMF);
        System.arraycopy(messageKmh,0,messageKey,0,messageKey.length);
        System.arraycopy(messageKmh, messageKey.length, messageIV, 0,messageIV.length);
        System.arraycopy(messageKmh, messageKey.length + messageIV.length, macKey, 0, macKey.length);
    }


    /**
     * Builds the wire form of a message. It derives or reuses the message keys and encrypts the
     * content, then signs and HMACs the ciphertext. otkIndex, ratchetCount, MF, signature and HMAC
     * go into a head, which is encrypted with the head key along with any extras. The E2EMessage
     * is Base64 encoded. Returns one, two or three strings, or null for an empty message or no key
     * state.
     */
    private String[] encryptMessageInternal(String encryptKeyName, Akeychat.E2EKeysPublicBundle kb,Akeychat.E2EKeysPrivateBundle kbg, String message, String fileUrl, byte[] tBytes,boolean genNext,AttachEncryptInfo attachEncryptInfo,ChatMessage chatMessage) {
        String[] rst = null;
        if (TextUtils.isEmpty(message)){
            Log.w(TAG,"illegal params encrypt message failed-e-t:"+message);
            return  rst;
        }
        AKCEncryptWrapper encryptWrapper = getEncryptWrapper();
        //1 system time
        byte[] messageMF;
        // Plain texts seed MF with the current time followed by the message text; attachment texts
        // reuse the MF computed from the file.
        if (attachEncryptInfo == null){
            messageMF =  encryptWrapper.NativeMessageMF((System.currentTimeMillis() + message).getBytes());
        }else {
            messageMF = attachEncryptInfo.messageMf;
        }

        byte[] messageBytes = message.getBytes();//消息转换为byte[]对象
        //2 chain
        EncryptKeyInfo keyInfo =  getEncryptKeyInfo(encryptKeyName,kb,kbg,genNext);
        if (keyInfo == null){
            Log.w(TAG,"want to  encrypt message but key info is null");
            return rst;
        }
        //3 send message encrypt info
        byte[] messageKey;
        byte[] messageIV;
        byte[] macKey;
        // Head values come from the chain state but are replaced by the attachment's when one is
        // given, so the head and the keys describe the same chain position.
        int otkIndex = keyInfo.otkIndex;
        int ratchetCount = keyInfo.ratchetCount;
        // Only plain texts derive new keys here; an attachment text must use the very keys its
        // file was encrypted with.
        if (attachEncryptInfo == null) {
            messageKey = new byte[16];
            messageIV = new byte[16];
            macKey = new byte[32];
            deriveMessageKeys(messageKey, messageIV, macKey, messageMF, keyInfo.chainKey);
        } else { //send attachments
            messageKey = attachEncryptInfo.messageKey;
            messageIV = attachEncryptInfo.messageIv;
            macKey = attachEncryptInfo.macKey;
            otkIndex = attachEncryptInfo.otkIndex;
            ratchetCount = attachEncryptInfo.ratchetCount;
        }
        // The content is encrypted in one call with the message key and IV.
        byte[] mEncList = encryptWrapper.NativeEncryptData(messageBytes,messageBytes.length,messageKey,messageIV);
        byte[] plain = encryptWrapper.NativeDecryptData(mEncList,mEncList.length,messageKey,messageIV);
        // Both the HMAC and the signature cover the ciphertext, and decryptMessageContent checks
        // both before decrypting.
        byte[] mhash = encryptWrapper.NativeMessageHMAC(mEncList,macKey);
        //4 build head
        Akeychat.E2EMessageHead.Builder headBuilder = Akeychat.E2EMessageHead.newBuilder();
        headBuilder.setOtkIndex(otkIndex);
        headBuilder.setRatchetCount(ratchetCount);
        headBuilder.setMessageMf(ByteString.copyFrom(messageMF));

        /*
         signature
         */
        byte[] signature = encryptWrapper.NativeSignature(mEncList);
        headBuilder.setMessageSignature(ByteString.copyFrom(signature));
        /*
        hmac
         */

        headBuilder.setMessageHmac(ByteString.copyFrom(mhash));

        //5 build content
        ByteString contentEncryptFire = ByteString.copyFrom(mEncList);
        //6 build wrapper
        Akeychat.E2EMessageHead head = headBuilder.build();

        // Keeps the unencrypted head on the message; decryptNewAndOldEncryptedFile and
        // calculateDecryptInfoForChatMessage read it later to rebuild the file keys.
        if (chatMessage != null) {
            chatMessage.setE2EHead(head);
        }

        //7 encrypt head
        byte[] headBuilderEBytes = head.toByteArray();
        // Head key and IV depend only on own identity private key and peer identity public key, so
        // they are the same for every message in a chat. The reading side caches them per chat in
        // headKeyCache.
        byte[] headKMH = encryptWrapper.NativeMessageHeadKey(keyInfo.myIdPriv, keyInfo.oppositeIdPub);
        byte[] headKey = new byte[16];//16
        byte[] headIV = new byte[16];//16

        // Splits the head key output: bytes 0-15 are the key and 16-31 the IV.
        System.arraycopy(headKMH, 0, headKey, 0, headKey.length);
        System.arraycopy(headKMH, headKey.length, headIV, 0, headIV.length);
        byte[] headContentEncryptBytes = encryptWrapper.NativeEncryptData(headBuilderEBytes,headBuilderEBytes.length,headKey,headIV);
        //8 build head

        boolean hasExtraText = false;
        String extraText = null;
        byte[] extraBytes;
        boolean hasExtraBytes = false;
        String extraBytesString = null;

        // The file URL is encrypted with the head key, not the message key, and hex-encoded as the
        // second result.
        if ( !TextUtils.isEmpty(fileUrl)){
            hasExtraText = true;
            byte[] url = fileUrl.getBytes();
            byte[] urlBytes =  encryptWrapper.NativeEncryptData(url,url.length,headKey,headIV);
            extraText = EmptyStrings.getHexString(urlBytes);
        }
        // The encrypted tBytes become the third result only together with a file URL; without one,
        // the result holds just the message.
        if (tBytes != null ){
            hasExtraBytes = true;
            extraBytes =  encryptWrapper.NativeEncryptData(tBytes,tBytes.length,headKey,headIV);
            extraBytesString = EmptyStrings.getHexString(extraBytes);
        }

        ByteString headContentE =  ByteString.copyFrom(headContentEncryptBytes);


        Akeychat.E2EMessage.Builder wrapperBuilder = Akeychat.E2EMessage.newBuilder();

        wrapperBuilder.setHead(headContentE);
        wrapperBuilder.setType(Akeychat.E2EType.E2E_GM);
        wrapperBuilder.setMessageContent(contentEncryptFire);
        if ( hasExtraText){
            if(hasExtraBytes)
                rst = new String[]{Base64Codec.encodeBytes(wrapperBuilder.build().toByteArray()),extraText, extraBytesString};
            else
                rst = new String[]{Base64Codec.encodeBytes(wrapperBuilder.build().toByteArray()),extraText};
        }else {
            rst = new String[]{Base64Codec.encodeBytes(wrapperBuilder.build().toByteArray())};
        }

        return rst;
    }


    /**
     * Encrypts a file in 512-byte pieces; each piece goes to NativeEncryptData alone with the same
     * key and IV and is written in order. Returns false for empty paths, or when a file cannot be
     * created, opened or closed. Read or write errors part-way through are only logged and still
     * return true.
     */
    public synchronized boolean newEncryptFile(String plainUrl, String encryptedUrl,byte[] messageKey,byte[] messageIV) {
        if (plainUrl == null || plainUrl.length() == 0 || encryptedUrl == null || encryptedUrl.length() == 0) {
            return false;
        }

        //1. prepare encrypted text file
        File encFile = new File(encryptedUrl);
        try {
            if (encFile.exists()) {
                encFile.delete();
            }
            encFile.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }

        Log.i(TAG, "new-fileEncrypt plain file = " + plainUrl + ", encr file = " + encFile + " by thread " + Thread.currentThread().getId());

        File respFile = new File(plainUrl);
        File outFile = new File(encryptedUrl);//输出文件

        //2. set parameters
        FileInputStream input = null;
        FileOutputStream output = null;

        try {
            input = new FileInputStream(respFile);
            output = new FileOutputStream(outFile);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return false;
        }

        //3. read file
        byte[] buffer = new byte[512];
        int len = 0;
        long totalLen = 0;
        //4. encryption
        long fileLen = respFile.length();
        try {
            while (true) {
                len = input.read(buffer);
                if (len != -1) {
                    // Each piece is encrypted independently. newDecryptFile reads 528-byte pieces,
                    // so every full 512-byte piece must come out 16 bytes longer for the pieces to
                    // line up.
                    byte[] encryptedMobj = getEncryptWrapper().NativeEncryptData( buffer,len,messageKey,messageIV);
                    output.write(encryptedMobj, 0, encryptedMobj.length);
                    totalLen += encryptedMobj.length;
                }
                if (len == -1) {
                    break;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                input.close();
                output.flush();
                output.close();
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
        }
        Log.i(TAG, "after encr "+totalLen+",plain len:"+fileLen);
        return true;
    }

    /**
     * Picks the decryption path by encryption version. Version 1 uses the message's own key and
     * IV, fetching the head from the server and recomputing them when absent. Every other version
     * goes through the working key's decryptFile with the message's key type.
     */
    public boolean decryptNewAndOldEncryptedFile(User user, long fileLenToSave, String encryptedUrl, String plainUrl,ChatMessage chatMessage) throws NoWorkingAKey, NoUser{
        boolean result = false;
        // Version-1 files were written by newEncryptFile with the keys from getAttachEncryptInfo,
        // which decryption rebuilds from the head.
        if(chatMessage.getEncryptVer() == 1){
            //decrypt file
            byte[] messageKey = chatMessage.getMessageKey();
            byte[] messageIV = chatMessage.getMessageIV();
            // Without key or IV, the head is fetched from the server and
            // calculateDecryptInfoForChatMessage fills key, IV and MAC key on the message.
            if(messageKey == null || messageIV == null){
                //get head
                ChatMessage chatMessage1 = MessageManager.queryChatMessageFromServer(chatMessage.getWith(),chatMessage.getmSeqNO(),chatMessage.getChatType(),true);
                if (chatMessage1 == null) return result;
                chatMessage.setE2EHead(chatMessage1.getE2EHead());
                //calculate
                AKeyManager.getInstance().calculateDecryptInfoForChatMessage(chatMessage);
                messageKey = chatMessage.getMessageKey();
                messageIV = chatMessage.getMessageIV();
            }
            if(messageKey == null || messageIV == null){
                Log.w(TAG,"message key or message iv still is null ignore and stop it");
                return result;
            }
            result = newDecryptFile(encryptedUrl, plainUrl, messageKey, messageIV);
        }else {
            result = AKeyManager.getInstance().decryptFile(user, fileLenToSave, encryptedUrl, plainUrl, chatMessage.getAKeyType());
        }
        return result;
    }

    /**
     * Reverse of newEncryptFile, reading 528-byte pieces. It throws NoUser for empty paths, and
     * otherwise returns false only when a file cannot be created, opened or closed.
     */
    public synchronized boolean newDecryptFile(String encryptedUrl,String plainUrl,byte[] messageKey,byte[] messageIV) throws NoWorkingAKey, NoUser {
        if (plainUrl == null || plainUrl.length() == 0 || encryptedUrl == null || encryptedUrl.length() == 0) {
            Log.w(TAG,"plain url:"+plainUrl+",encrypt url:"+encryptedUrl);
            throw new NoUser();
        }

        //1. prepare file
        File file = new File(plainUrl);
        try {
            if (file.exists()) {
                file.delete();
            }
            file.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }

        //2. set parameters
        File outFile = new File(plainUrl);
        File inputFile = new File(encryptedUrl);

        FileInputStream input = null;
        FileOutputStream output = null;

        try {
            input = new FileInputStream(inputFile);
            output = new FileOutputStream(outFile);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return false;
        }

        long encryptedLen = inputFile.length();
        byte[] buffer = new byte[528];
        int len = 0;
        long totalLen = 0;
        AKCEncryptWrapper encryptWrapper = getEncryptWrapper();
        //3. decryption
        try {
            while (true) {

                len = input.read(buffer);
                if (len != -1) {
                    // Each 528-byte read is decrypted on its own, matching one 512-byte piece of
                    // the encrypted file; the last, shorter read is the tail.
                    byte[] decryptedBytes = encryptWrapper.NativeDecryptData(buffer,len,messageKey,messageIV);
                    output.write(decryptedBytes, 0, decryptedBytes.length);
                    totalLen += decryptedBytes.length;
                }
                if (len == -1) {
                    break;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                input.close();
                output.flush();
                output.close();
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
        }
        Log.i(TAG, "new-file encr: src len = "+encryptedLen+", after dec len = "+totalLen);
        return true;
    }

    /**
     * Fetches and caches the own private key bundle once. Returns 0 when it is already cached or
     * was stored now, and -1 when the request fails or the reply has another type. It also puts a
     * public-only copy on the current user.
     */
    public synchronized int queryMyKeyBundle() {
        if (keyBundle != null) return 0;
        Stanza respPkt = null;
        try {
            KeysBundleQueryIQ req = new KeysBundleQueryIQ();
            respPkt = ConnectionManager.getInstance().sendStanzaForResult(req);
        } catch (Exception e) {
            e.printStackTrace();
            Log.w(TAG, "query key bundle failed");
            return -1;
        }
        // A reply of any other stanza type, including null, leaves keyBundle unset, so the next
        // call tries the server again.
        if (!(respPkt instanceof KeysBundleQueryIQ)) return -1;
        KeysBundleQueryIQ resp = (KeysBundleQueryIQ) respPkt;
        keyBundle = resp.getProtoResponse().getKeybundle();

        // The public copy keeps the identity key, the signed key and the public half of every
        // one-time key in list order, so an otkIndex names the same pair in both bundles.
        Akeychat.E2EKeysPublicBundle.Builder publicKeyBundleBuilder = Akeychat.E2EKeysPublicBundle.newBuilder();
        Akeychat.E2EIDKeyPublic.Builder identityPublic = Akeychat.E2EIDKeyPublic.newBuilder();
        identityPublic.setPublicKey(keyBundle.getIdentityKey().getPublicKey());
        publicKeyBundleBuilder.setIdentityKey(identityPublic);

        Akeychat.E2ESignedKeyPublic.Builder signedPublic = Akeychat.E2ESignedKeyPublic.newBuilder();
        signedPublic.setPublicKey(keyBundle.getSignedKey().getPublicKey());
        publicKeyBundleBuilder.setSignedKey(signedPublic);

        List<Akeychat.E2EOneTimeKeyPublic> onePublicKeyList = new ArrayList<Akeychat.E2EOneTimeKeyPublic>();
        for (Akeychat.E2EOneTimeKey key : keyBundle.getOneTimePreKeysList()){
            Akeychat.E2EOneTimeKeyPublic.Builder keyPublic = Akeychat.E2EOneTimeKeyPublic.newBuilder();
            keyPublic.setPublicKey(key.getPublicKey());
            publicKeyBundleBuilder.addOneTimePreKeys(keyPublic);
        }
        UserManager.getInstance().getUserMe().setmPubKeyBundle(publicKeyBundleBuilder.build());


        return 0;
    }

    /**
     * Decrypts a single-chat message with the sender's public bundle (cached or queried) and the
     * own private bundle. Returns null when the user or the bundle is not available.
     */
    public String[] decryptSingle(User u,ChatMessage chatMessage,String filecollects,String file) {
        if (u == null) {
            Log.w(TAG,"u is null  do not decrypt single msg");
            return null;
        }
        String[] result = null;
        Akeychat.E2EKeysPublicBundle kb = u.getmPubKeyBundle();
        if (kb == null) {
            Log.w(TAG,"key b is null we get it from server:"+u.getName());
            kb =  UserManager.getInstance().queryUserPublicKeyBundle(u.getName());
        }
        if (kb == null){
            Log.w(TAG,"key bundle still is null");
            return null;
        }
        result = decryptMessageContent(kb,getKeyBundle(),chatMessage,filecollects,file);
        return result;

    }
    /**
     * Decrypts a group message with the group's private bundle alone, which supplies both sides'
     * keys.
     */
    public  String[] decryptGroup(Group g ,ChatMessage chatMessage,String filecollects,String file){
        String[] result = null;
        if ( g == null) {
            Log.w(TAG,"g or u is null do not decrypt g msg");
            return null;
        }
        Akeychat.E2EKeysPrivateBundle kb = g.getmKeyBundle();
        if ( kb == null ){
            Log.w(TAG,"key b is null we get it from server:"+g.getSimpleName());
            kb =  GroupManager.getInstance().queryGroupPrivateKeyBundle(g.getSimpleName());
        }
        if (kb == null){
            Log.w(TAG,"key bundle still is null");
            return null;
        }

        result = decryptMessageContent(null,kb,chatMessage,filecollects,file);
        return result;

    }


    /**
     * Opens an incoming message: decrypts the head with the chat's head key, verifies the
     * signature over the content, derives the message keys from the head, compares the HMAC byte
     * by byte, then decrypts content and extras. A failed check or an unparsable head returns
     * null. Otherwise the array holds the text, the file string and the hex of the extra bytes, as
     * encryptMessageInternal built it.
     */
    private synchronized String[] decryptMessageContent(Akeychat.E2EKeysPublicBundle kb, Akeychat.E2EKeysPrivateBundle kbg, ChatMessage chatMessage,String filecollects0,String file0){
        Log.i(TAG,"check new-sec -message:"+ chatMessage);
        long t1 = System.currentTimeMillis();

        Akeychat.E2EMessage e2EMessage = chatMessage.getE2EMessage();
        //head
        ByteString headContent = e2EMessage.getHead();

        byte[] oppositeIdentityKeyPublic;
        // The peer identity key comes from the group bundle in groups and from kb in single chats.
        // The own identity private key always comes from kbg, which in single chats is the own
        // bundle.
        if ("group".equals(chatMessage.getChatType())){
            oppositeIdentityKeyPublic = kbg.getIdentityKey().getPublicKey().toByteArray();
        }else {
            oppositeIdentityKeyPublic = kb.getIdentityKey().getPublicKey().toByteArray();
        }
        byte[] myIdentityPrivate = kbg.getIdentityKey().getPrivateKey().toByteArray();
        AKCEncryptWrapper encryptWrapper = getEncryptWrapper();


        long t2 = System.currentTimeMillis();
        byte[] headKey;
        byte[] headIV;

        // head key and iv are cached per chat
        if (headKeyCache == null){
            headKeyCache = new HashMap<>();
        }
        // Keyed only by the chat partner, so one entry serves every later message in that chat.
        String fullKeyId =chatMessage.getWith();
        HeadKeyInfo keyInfo = headKeyCache.get(fullKeyId);
        // On a miss, the head key and IV are derived from own identity private key and peer
        // identity public key, the same two inputs the sender used.
        if (keyInfo == null) {
            byte[] headKMH = encryptWrapper.NativeMessageHeadKey(myIdentityPrivate, oppositeIdentityKeyPublic);
            Log.i(TAG,"check generate head_key consume time:"+(System.currentTimeMillis() - t2));
            headKey = new byte[16];
            headIV = new byte[16];
            System.arraycopy(headKMH, 0, headKey, 0, headKey.length);
            System.arraycopy(headKMH, headKey.length, headIV, 0, headIV.length);
            keyInfo = new HeadKeyInfo();
            keyInfo.withId = fullKeyId;
            keyInfo.headKey = headKey;
            keyInfo.headIv = headIV;
            headKeyCache.put(fullKeyId,keyInfo);
        }else {
            headKey = keyInfo.headKey;
            headIV = keyInfo.headIv;
        }


        long t3 = System.currentTimeMillis();
        byte[] headContentByte = headContent.toByteArray();
        byte[] headContentByte1 = encryptWrapper.NativeDecryptData(headContentByte,headContentByte.length,headKey,headIV);
        Log.i(TAG,"check decrypt head consume time:"+(System.currentTimeMillis() - t3));
        Akeychat.E2EMessageHead head;
        try {
            head =  Akeychat.E2EMessageHead.parseFrom(headContentByte1);
            chatMessage.setE2EHead(head);
            //verify message signature
            byte[] signature = head.getMessageSignature().toByteArray();
            byte[] msgContentBytes = e2EMessage.getMessageContent().toByteArray();
            // Only a result of 1 is accepted; any other value rejects the message before keys are
            // derived.
            int sigVerifyResult = encryptWrapper.NativeVerifySignature(msgContentBytes, signature);
            if (sigVerifyResult != 1) {
                Log.w(TAG, "message signature verify failed:" + sigVerifyResult);
                return null;
            }

            // Stores key, IV and MAC key on chatMessage, which the next lines read back.
            calculateMessageKeys(kb, kbg, chatMessage);
            byte[] messageKey = chatMessage.getMessageKey();
            byte[] messageIV = chatMessage.getMessageIV();
            //verify hmac
            byte[] myHmac = encryptWrapper.NativeMessageHMAC(msgContentBytes, chatMessage.getMacKey());
            byte[] oppHmac = head.getMessageHmac().toByteArray();
            if (myHmac == null || oppHmac == null) {
                Log.w(TAG, "null hmac decrypt failed:" + oppHmac);
                return null;
            }
            // Lengths must match before the comparison; the loop then stops at the first differing
            // byte.
            if (myHmac.length != oppHmac.length) {
                Log.w(TAG, "different hmac length decrypt failed");
                return null;
            }
            for (int i = 0, len2 = myHmac.length; i < len2; ++i) {
                if (myHmac[i] != oppHmac[i]) {
                    Log.w(TAG, "hmac [" + i + "]is different, my:" + myHmac[i] + ",recv:" + oppHmac[i]);
                    return null;
                }
            }
            //decrypt
            long t4 = System.currentTimeMillis();
            byte[] decryptMessage = encryptWrapper.NativeDecryptData(msgContentBytes,msgContentBytes.length,messageKey,messageIV);
            Log.i(TAG,"check decrypt enc-msg consume time:"+(System.currentTimeMillis() - t4));

            String filecollects = null;
            byte[] fileDecodeBytes;
            String file = null;

            boolean hasExtra = false;
            boolean hasExtraBytes = false;

            // Extras were encrypted with the head key, as on the sending side. The file string is
            // decoded as text, while the extra bytes are returned as hex.
            if (!TextUtils.isEmpty(filecollects0)){
                hasExtra = true;
                fileDecodeBytes = EmptyStrings.hexString2Bytes(filecollects0);
                byte[] fileDecodeBytes2 = encryptWrapper.NativeDecryptData(fileDecodeBytes,fileDecodeBytes.length,headKey,headIV);
                filecollects = new String(fileDecodeBytes2);
            }
            if (!TextUtils.isEmpty(file0)){
                hasExtraBytes = true;
                fileDecodeBytes = EmptyStrings.hexString2Bytes(file0);
                byte[] fileDecodeBytes2 = encryptWrapper.NativeDecryptData(fileDecodeBytes,fileDecodeBytes.length,headKey,headIV);
                file =  EmptyStrings.getHexString(fileDecodeBytes2);
            }

            String msg = new String(decryptMessage);
            Log.i(TAG,"check dec consume time:"+(System.currentTimeMillis() - t1));
            // Without a file string the result has one element, even when extra bytes were
            // decrypted.
            if (!hasExtra){
                return new  String[]{msg};
            }
            if(hasExtraBytes)
                return new String[]{msg,filecollects,file};
            else
                return new  String[]{msg,filecollects};

        } catch (InvalidProtocolBufferException e) {
            e.printStackTrace();
            Log.w(TAG, "decrypted msg head failed");
        }
        return null;
    }

    /**
     * Finds the bundles a message needs from its chat type and partner (the text before "@"),
     * loading them from the server when not cached, then stores the message keys on it. Returns
     * null when the group, user or any bundle cannot be found.
     */
    public ChatMessage calculateDecryptInfoForChatMessage(ChatMessage chatMessage){
        if (chatMessage == null){
            Log.w(TAG,"illegal chat-message");
            return null;
        }
        String chatType = null;
        Akeychat.E2EKeysPublicBundle kb = null;
        Akeychat.E2EKeysPrivateBundle  kbg = null;
        if ("group".equals(chatType = chatMessage.getChatType())){
            String groupSimpleName = chatMessage.getWith().split("@")[0];
            Group g = GroupManager.getInstance().getGroupbySimplename(groupSimpleName);
            if ( g == null){
                Log.w(TAG,"g is null calculate decrypt info failed");
                return null;
            }
            kbg = g.getmKeyBundle();
            if ( kbg == null){
                Log.w(TAG,"g key b is null get it from server:"+g.getSimpleName());
                kbg = GroupManager.getInstance().queryGroupPrivateKeyBundle(g.getSimpleName());
            }
            if ( kbg == null){
                Log.w(TAG,"illegal g-key info calculate decrypt info failed");
                return null;
            }
        }else {
            String userName = chatMessage.getWith().split("@")[0];
            User sU = UserManager.getInstance().getUserInfoByName(userName,true,false);
            if (sU == null){
                Log.w(TAG,"user is null calculate s-decrypt info failed");
                return null;
            }
            kb = sU.getmPubKeyBundle();
            // Single chats also need the own private bundle, which only queryMyKeyBundle loads.
            kbg = getKeyBundle();
            if ( kb == null){
                Log.w(TAG,"u key b is null get it from server:"+sU.getName());
                kb = UserManager.getInstance().queryUserPublicKeyBundle(sU.getName());
            }
            if (kb == null || kbg == null){
                Log.w(TAG,"illegal key info calculate decrypt info failed");
                return null;
            }
        }
        calculateMessageKeys(kb,kbg,chatMessage);
        return chatMessage;
    }

    // derives message key, iv and mac key from the message head and stores them on the message
    private byte[] calculateMessageKeys(Akeychat.E2EKeysPublicBundle kb,Akeychat.E2EKeysPrivateBundle kProv , ChatMessage chatMessage) {
        // The head's otkIndex picks the one-time keys on both sides and its ratchetCount the chain
        // position. Group messages take peer and own keys from the same group bundle.
        Akeychat.E2EMessageHead head = chatMessage.getE2EHead();
        AKCEncryptWrapper encryptWrapper = getEncryptWrapper();
        //1 r chain
        byte[] oppositeIdentityKeyPublic;
        byte[] oppositeOTKs;
        byte[] oppositeSignedKey;
        byte[] myOTk;
        byte[] myIdentityPrivate;
        byte[] mySignedPrivate;
        boolean isGroup = false;
        if ("group".equals(chatMessage.getChatType())){
            isGroup = true;
        }
        long otkIndex;
        if (isGroup ){
            otkIndex = head.getOtkIndex();
            oppositeIdentityKeyPublic = kProv.getIdentityKey().getPublicKey().toByteArray();
            oppositeOTKs = kProv.getOneTimePreKeys((int)otkIndex).getPublicKey().toByteArray();
            oppositeSignedKey = kProv.getSignedKey().getPublicKey().toByteArray();

        }else {
            otkIndex = head.getOtkIndex();
            oppositeIdentityKeyPublic = kb.getIdentityKey().getPublicKey().toByteArray();
            oppositeOTKs = kb.getOneTimePreKeys((int)otkIndex).getPublicKey().toByteArray();//根据index值进行读取
            oppositeSignedKey = kb.getSignedKey().getPublicKey().toByteArray();
        }
        mySignedPrivate = kProv.getSignedKey().getPrivateKey().toByteArray();
        myIdentityPrivate = kProv.getIdentityKey().getPrivateKey().toByteArray();
        myOTk= kProv.getOneTimePreKeys((int)otkIndex).getPrivateKey().toByteArray();
        long ratchetCount = head.getRatchetCount();
        long t1  = System.currentTimeMillis();
        String fullKeyId = null;
        // Single-chat ids include the direction, so sent and received messages with the same
        // partner and index get separate root keys; group ids leave it out.
        if (isGroup ){
            fullKeyId = chatMessage.getWith() + otkIndex ;
        }else {
            fullKeyId = chatMessage.getWith() + otkIndex + chatMessage.getDir() ;
        }

        fullKeyId = Md5Util.MD5Encode(fullKeyId);

        byte[] rootKey;
        if (rootKeyCache == null){
            rootKeyCache = new HashMap<>();
        }

        // A cache hit skips the native root-key derivation.
        RootKeyInfo keyInfo = rootKeyCache.get(fullKeyId);

        if (keyInfo != null){
            rootKey = keyInfo.rootKey;
        }else {
            // Own sent single-chat messages are reopened with the sender derivation that
            // createEncryptKeyInfo used. Everything else, including group messages in both
            // directions, uses NativeReceiverRootKey.
            if ("send_message".equals(chatMessage.getDir()) && !isGroup){
                rootKey = encryptWrapper.NativeSenderRootKey( myIdentityPrivate,myOTk,oppositeSignedKey ,oppositeIdentityKeyPublic, oppositeOTKs);
            }else {
                rootKey = encryptWrapper.NativeReceiverRootKey(oppositeIdentityKeyPublic,oppositeOTKs,mySignedPrivate,myIdentityPrivate,myOTk);
            }
            keyInfo = new RootKeyInfo();
            keyInfo.keyId = fullKeyId;
            keyInfo.rootKey= rootKey;
            rootKeyCache.put(fullKeyId,keyInfo);
        }
        long t2 = System.currentTimeMillis();
        Log.i(TAG,"check generate root_key consume time:"+(t2-t1 )+",index:"+otkIndex);
        // The chain key is computed straight from the root key for the head's ratchet count. The
        // sender reached that count step by step with NativeChainKeyNext, so the two must agree
        // for the keys below to match.
        byte[] chainKey = encryptWrapper.NativeChainKey(rootKey,(int)ratchetCount);
        byte[] messageMF = head.getMessageMf().toByteArray();

        byte[] messageKey = new byte[16];
        byte[] messageIV = new byte[16];
        byte[] macKey = new byte[32];
        // Uses the head's MF, which is the value the sender gave to deriveMessageKeys.
        deriveMessageKeys(messageKey,messageIV,macKey,messageMF,chainKey);
        chatMessage.setMessageKey(messageKey);
        chatMessage.setMessageIV(messageIV);
        chatMessage.setMacKey(macKey);

        return chainKey;
    }


    /**
     * Decrypts a hex string with the working key. It sets the user's id, converts each whole
     * cipher block from srcType to the key's format, decrypts, converts each block back and builds
     * a String. A null user throws NoUser and no working key throws NoWorkingAKey; an empty
     * srcType falls back to the key's own type.
     */
    public synchronized String decryptData(User user,String encrypted,String srcType) throws NoWorkingAKey, NoUser {
        String rst = null;
        if (user == null) {
            Log.d(TAG,"user is null ,so return decryptData,and return result is null.");
            throw new NoUser();
        } else {
            AKey akey = this.getWorkingAKey();
            if (akey == null) throw new NoWorkingAKey();

            byte[] userId = EmptyStrings.hexString2Bytes(StringUtils2.getAKeyUserIdByName(user.getName()));

            if (TextUtils.isEmpty(srcType)) {
                Log.w(TAG, "src type is empty");
                srcType = akey.getType();
            }

            String tgtType = akey.getType();

            //set userId
            boolean rstBinding = akey.setId(userId);
            Log.i(TAG, "AKey API: set userId " + rstBinding);

            //1 convert hex string into byte array
            byte[] encryptedBytes1 = EmptyStrings.hexString2Bytes(encrypted);
            //2 convert byte array format
            byte[] encryptedBytes2 = new byte[encryptedBytes1.length];
            // Works in whole blocks: 300 bytes with a block size of 128 converts two blocks, and
            // bytes 256-299 of encryptedBytes2 stay zero.
            for (int i = 0, len2 = encryptedBytes1.length / akey.getCipherBlkSize(); i < len2; ++i) {
                byte[] blk = new byte[akey.getCipherBlkSize()];
                System.arraycopy(encryptedBytes1, akey.getCipherBlkSize() * i, blk, 0, akey.getCipherBlkSize());

                byte[] convertedBlk = akey.convertDataFormatBeforeDecryption(srcType, tgtType, blk);
                System.arraycopy(convertedBlk, 0, encryptedBytes2, akey.getCipherBlkSize() * i, akey.getCipherBlkSize());
            }

            //3 decrypt data from srcType to tgtType
            byte[] decryptedBytes = akey.messageDecrypt(encryptedBytes2);

            //4 convert byte array format
            byte[] decryptedBytes2 = new byte[decryptedBytes.length];
            // The same block walk over the decrypted output, using
            // convertDataFormatAfterDecryption.
            for (int i = 0, len2 = decryptedBytes.length / akey.getCipherBlkSize(); i < len2; ++i) {
                byte[] blk = new byte[akey.getCipherBlkSize()];
                System.arraycopy(decryptedBytes, akey.getCipherBlkSize() * i, blk, 0, akey.getCipherBlkSize());
                System.arraycopy(akey.convertDataFormatAfterDecryption(srcType, tgtType, blk), 0, decryptedBytes2, akey.getCipherBlkSize() * i, akey.getCipherBlkSize());
            }
            Log.i(TAG, "AKey API: dataDecrypt " + decryptedBytes2.length);

            rst = new String(decryptedBytes2);
        }
        return rst;
    }

    /**
     * Asks the server to remove this account's binding record. True only when a reply arrives in
     * time, has no error, and carries return code 0.
     */
    public synchronized boolean removeBinding() {
        boolean rst = false;
        String name = getAkeyShieldName();
        if (name == null) {
            Log.w(TAG, "userName is null");
            return false;
        }
        XMPPConnection conn = ConnectionManager.getInstance().getConnection();
        if (conn == null) {
            Log.w(TAG, "connection is null sync all failed");
            return false;
        }

        RemoveBindingIq request = new RemoveBindingIq(name);
        // The collector is created before sending so a quick reply is not missed, and it is
        // cancelled in finally on every path.
        StanzaCollector collector = conn.createStanzaCollector(new StanzaIdFilter(request.getStanzaId()));

        RemoveBindingIq result = null;
        try {
            conn.sendStanza(request);
            // Waits up to Smack's default reply timeout; no reply in time leaves result null.
            result = (RemoveBindingIq) collector.nextResult(SmackConfiguration.getDefaultReplyTimeout());

        } catch (Exception e) {
            e.printStackTrace();
            result = null;
        } finally {
            collector.cancel();
        }

        if (result == null) {
            Log.w(TAG, "response is null when  delete askey  result");
            rst = false;
        } else if (result.getError() != null) {
            Log.w(TAG, "encounter excp (err code) when delete askey:" + result.getError().toString());
            rst = false;
        } else {
            Akeychat.OpBaseResult resp = result.getResponse();
            if (resp == null || resp.getReturnCode() != 0) {
                Log.w(TAG, "return code not success");
                rst = false;
            } else {
                rst = true;
            }
        }
        return rst;
    }

    /**
     * Reads the account's key record from the server. Returns null when the name or connection is
     * not available, on timeout, on an error, or on a non-zero return code.
     */
    public synchronized Akeychat.OfAskeyDataResponse queryAskey() {
        String name = getAkeyShieldName();
        if (name == null) {
            Log.w(TAG, "userName is null");
            return null;
        }
        XMPPConnection conn = ConnectionManager.getInstance().getConnection();
        if (conn == null) {
            Log.w(TAG, "connection is null sync all failed");
            return null;
        }

        Akeychat.OfAskeyDataResponse rst = null;
        QueryAskeyIq request = new QueryAskeyIq(name);
        StanzaCollector collector = conn.createStanzaCollector(new StanzaIdFilter(request.getStanzaId()));

        QueryAskeyIq result = null;
        try {
            conn.sendStanza(request);
            result = (QueryAskeyIq) collector.nextResult(SmackConfiguration.getDefaultReplyTimeout());

        } catch (Exception e) {
            e.printStackTrace();
            result = null;
        } finally {
            collector.cancel();
        }

        if (result == null) {
            Log.w(TAG, "response is null when  sync all result");
            rst = null;
        } else if (result.getError() != null) {
            Log.w(TAG, "encounter excp (err code) when sync all:" + result.getError().toString());
            rst = null;
        } else {
            rst = result.getResponse();
            if (rst == null || rst.getResult().getReturnCode() != 0) {
                Log.w(TAG, "return code not success");
                rst =  null;
            }
        }
        return rst;
    }

    /**
     * Compares an encoded passcode with the server's: -2 for null input, -1 when the record cannot
     * be read, 0 on a match, 1 on a mismatch.
     */
    public int checkPasscode(String encodePasscode) {
        int res = -1;
        if (encodePasscode == null)
            return -2;
        Akeychat.OfAskeyDataResponse pd = queryAskey();
        if(pd != null) {
            Akeychat.OfAskeyDataRequestForCU data = pd.getAskeyData();
            if (data != null) {
                res = encodePasscode.equals(data.getPasscode()) ? 0 : 1;
            }
        }
        return res;
    }

    /**
     * Updates the server record with serial, passcode, type and info. True only for a timely reply
     * with no error and return code 0.
     */
    public synchronized boolean updateAskey(String aKeySN, String encodePasscode, String aKeyType, String aKeyInfo) {
        String name = getAkeyShieldName();
        if (name == null || aKeySN == null || aKeyType == null) {
            Log.w(TAG, "userName or sn or keyType is null");
            return false;
        }
        //init value if null
        if(encodePasscode == null) {
            // A null passcode is sent as StringUtils2.getDefaultPasscode(), unhashed here.
            encodePasscode = StringUtils2.getDefaultPasscode();
        }

        XMPPConnection conn = ConnectionManager.getInstance().getConnection();
        if (conn == null) {
            Log.w(TAG, "connection is null sync all failed");
            return false;
        }
        boolean rst = false;
        SetPasscodeIQ request = new SetPasscodeIQ(name, aKeyInfo, aKeySN, encodePasscode, aKeyType);
        StanzaCollector collector = conn.createStanzaCollector(new StanzaIdFilter(request.getStanzaId()));

        SetPasscodeIQ result = null;
        try {
            conn.sendStanza(request);
            result = (SetPasscodeIQ) collector.nextResult(SmackConfiguration.getDefaultReplyTimeout());
        } catch (Exception e) {
            e.printStackTrace();
            result = null;

        } finally {
            collector.cancel();
        }
        if (result == null) {
            Log.w(TAG, "response is null when  sync all result");
            rst = false;
        } else if (result.getError() != null) {
            Log.w(TAG, "encounter excp (err code) when sync all:" + result.getError().toString());
            rst = false;
        } else {
            Akeychat.UserPublicSetResponse resp = result.getResponse();
            if (resp == null || resp.getResult().getReturnCode() != 0) {
                Log.w(TAG, "return code not success");
                rst = false;
            } else {
                rst = true;
            }
        }

        return rst;
    }

    /**
     * Binds a key on the server. The type is the serial's text before the first "_" ("akey.sw_123"
     * gives "akey.sw"), and stays empty without one. The passcode is hashed with
     * Md5Util.MD5Encode. With no server record a new binding is made; otherwise the record is
     * updated.
     */
    public boolean bindAKey(String aKeySN,String encodePasscode, String aKeyInfo) {
        String aKeyType = "";
        if ( aKeySN.contains("_")) {
            aKeyType = aKeySN.split("_")[0];
        }
        Akeychat.OfAskeyDataResponse rst = AKeyManager.getInstance().queryAskey();
        String encodePasscode2 = Md5Util.MD5Encode(encodePasscode);
        User mUser =UserManager.getInstance().getUserMe();

        if (rst == null || !rst.hasAskeyData()){
            // A user without a public key gets a new RSA pair first; it is written to the working
            // key, and an exception there aborts with false.
            if (StringUtils2.isEmptyString(mUser.getPublicKey())){
                RsaKeyPair rsa = AKeyManager.getInstance().initKey();
                if (rsa != null){
                    mUser.setPublicKey(rsa.getPublicKey());
                    try {
                        boolean ok = getInstance().saveMyIdAndPrivateKey(rsa.getN(),rsa.getD());
                    } catch (Exception e){
                        e.printStackTrace();
                        return false;
                    }
                }
            }
            if (!newBinding(aKeySN,encodePasscode2,aKeyType,aKeyInfo,mUser.getPublicKey()))
                return false;
        }else {
            if (!updateAskey(aKeySN,encodePasscode2,aKeyType,aKeyInfo))
                return  false;
        }
        return true;
    }

    /**
     * Creates the server record with the public key; a null passcode becomes the hashed default
     * passcode. True only for a timely reply with no error and return code 0.
     */
    public synchronized boolean newBinding(String aKeySN,String encodePasscode, String aKeyType, String aKeyInfo,String publicKey){
        String name = getAkeyShieldName();
        if (aKeySN == null || aKeyType == null ){
            Log.w("NEW BINDING:","userName or sn or keyType is null");
            return  false;
        }
        if(encodePasscode == null) encodePasscode = Md5Util.MD5Encode(StringUtils2.getDefaultPasscode());
        XMPPConnection conn = ConnectionManager.getInstance().getConnection();
        if (conn == null){
            Log.w(TAG,"connection is null sync all failed");
            return  false;
        }
        boolean rst = false;

        SetSoftShieldIQ request = new SetSoftShieldIQ(publicKey,name,aKeyInfo,aKeySN,encodePasscode,aKeyType);
        StanzaCollector collector = conn.createStanzaCollector(new StanzaIdFilter(request.getStanzaId()));
        SetSoftShieldIQ result = null;

        try {
            conn.sendStanza(request);
            result = (SetSoftShieldIQ) collector.nextResult(SmackConfiguration.getDefaultReplyTimeout());
        }
        catch (Exception e){
            e.printStackTrace();
            result = null;
        } finally {
            collector.cancel();
        }

        if (result == null) {
            Log.w(TAG, "response is null when  sync all result");
            rst = false;
        } else if (result.getError() != null) {
            Log.w(TAG, "encounter excp (err code) when sync all:" + result.getError().toString());
            rst = false;
        } else {
            Akeychat.UserPublicSetResponse resp = result.getResponse();
            if (resp == null || resp.getResult().getReturnCode() != 0) {
                Log.w(TAG, "return code not success");
                rst = false;
            } else {
                rst = true;
            }
        }
        return rst;
    }

    /**
     * Runs binding operation 0 on the working key with the account name and passcode (the default
     * when null). No working key throws NoWorkingAKey; any exception from the key is logged and
     * gives false.
     */
    public synchronized boolean binding(String bindingCode, String passcode) throws NoWorkingAKey, ConnectionDisconnectedException {
        if (passcode == null) passcode = StringUtils2.getDefaultPasscode();
        boolean rstBinding = false;
        String name = getAkeyShieldName();
        AKey key = getWorkingAKey();
        if (key != null) {
            try {
                rstBinding = key.binding(0, name, passcode, null);
            } catch (Exception e) {
                e.printStackTrace();
            }
            Log.i("AKeyManager", "AKey API: init binding " + rstBinding);
        } else {
            throw new NoWorkingAKey();
        }
        return rstBinding;

    }

    /**
     * Runs operation 1 on the working key. Returns false when no key is working or the connection
     * drops.
     */
    public synchronized boolean active(String passcode) {
        if (passcode == null) passcode = StringUtils2.getDefaultPasscode();

        boolean rstBinding = false;
        String name = getAkeyShieldName();
        AKey key = getWorkingAKey();
        if (key != null) {
            Log.i("AKeyManager", "before binding,name is :"+name);
            try {
            rstBinding = key.binding(1, name, passcode, null);
            }catch (ConnectionDisconnectedException e) {
                e.printStackTrace();
            }
            Log.i("AKeyManager", "AKey API: active verification " + rstBinding);
        }

        return rstBinding;
    }

    /**
     * Runs operation 4 with no passcode, the call that matchASKey and initBindedAbKey also use.
     * With no working key the call fails inside the try and false is returned.
     */
    public synchronized boolean match(String deviceName) {
        boolean rstBinding = false;
        String name = getAkeyShieldName();
        try {
            rstBinding = getWorkingAKey().binding(4, name, null, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        Log.i("AKeyManager", "AKey API: match verification " + rstBinding);
        return rstBinding;
    }

    /**
     * Runs operation 3 with the passcode (the default when null). Returns false when no key is
     * working.
     */
    public synchronized boolean unbinding(String passcode) throws ConnectionDisconnectedException {
        if (passcode == null) passcode = StringUtils2.getDefaultPasscode();
        boolean rstBinding = false;
        String name = getAkeyShieldName();
        if (getWorkingAKey() != null) {
            try {
                rstBinding = getWorkingAKey().binding(3, name, passcode, null);
            } catch (Exception e) {
                e.printStackTrace();
            }
            Log.i("AKeyManager", "AKey API: unbinding " + rstBinding);
        } else {
            Log.i("AKeyManager", "working akey null");
        }

        return rstBinding;
    }

    /**
     * Shows a yes/no dialog the back button cannot dismiss; unBindingFromOther 1 selects the
     * other-device text. Yes starts UnbindAKeyTask with the passcode, and no reports false to the
     * callback.
     */
    public synchronized AlertDialog showUnbindingAlertDialog(final Context context, final String passcode,final ResultCallback2 callback ,int unBindingFromOther){
        String msg = "";
        if(unBindingFromOther == 1){
            msg = context.getString(R.string.akey_unbinding_other_notify);
        }else{
            msg = context.getString(R.string.akey_unbinding_notify);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setIcon(android.R.drawable.ic_dialog_info);
        builder.setTitle(context.getResources().getString(R.string.akey_status));
        builder.setMessage(msg);
        builder.setCancelable(false);
        builder.setPositiveButton(context.getResources().getString(R.string.yes), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.cancel();
                new UnbindAKeyTask(context,callback).exec(new String[]{passcode});
            }
        });
        builder.setNegativeButton(context.getResources().getString(R.string.no), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.cancel();
                if (callback != null) callback.onResult(false);
            }
        });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();

        return alertDialog;

    }

    /**
     * Binding version of the dialog, which a tap outside does not close: yes runs BindAKeyTask for
     * aKey, and no reports false to the callback.
     */
    public synchronized void showBindingAlertDialog(final Context context,final AKey aKey, final ResultCallback2 callback){
        ConfirmDialog alertDialog = new ConfirmDialog(context);
        alertDialog.setTitle(context.getResources().getString(R.string.akey_status));
        alertDialog.setMessage(context.getResources().getString(R.string.akey_binding_notify));
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.setPositiveButton(context.getResources().getString(R.string.yes),v->{
            alertDialog.dismiss();
            new BindAKeyTask(context,aKey, callback).exec(new Void[0]);
        });
        alertDialog.setNegativeButton(context.getResources().getString(R.string.no),v->{
            alertDialog.dismiss();
            if (callback != null) callback.onResult(false);
        });
        alertDialog.show();

    }

    /**
     * Registers the default ASKey through ASKey.addDefaultASKey. When called after the current
     * user changes, it also tries matchASKey and broadcasts a refresh if that made the key
     * working.
     */
    public AKey addDefaultASKey(boolean fromChangeUserMe){
        AKey rst = ASKey.addDefaultASKey(this);
        boolean isChange = false;
        if (fromChangeUserMe){
            isChange =  matchASKey();
        }
        if (isChange){
            refresh();
        }

        return rst;

    }

    /**
     * Tries to make the default ASKey the working key. Operation 4 must succeed; the key then
     * starts its command handling and true is returned. A failed match clears the working key.
     */
    public boolean matchASKey() {
        boolean rst = false;
        AKey sen = getAKey("askey_dafault_path");
        // only when there is no working akey and the default ASKey is the bound one
        if (sen != null && getWorkingAKey() == null && (judgeAKeyBinding(sen) == 1)) {
            Log.i(TAG, "addDefaultASKey match");
            boolean res;
            try {
                res = sen.binding(4, getAkeyShieldName(), null, null);
            } catch (Exception e) {
                e.printStackTrace();
                res = false;
            }
            if (res) {

                Log.i(TAG, "add the working akey " + sen.getName());
                setWorkingAKey(sen);
                sen.startCommand();
                rst = true;
            } else {
                Log.e(TAG,"mathASKey setWorkingAKey(null);");
                setWorkingAKey(null);
            }

        }
        return rst;
    }

    /**
     * Broadcasts the attached-changed status so listeners reload key state.
     */
    public void refresh() {
        Intent intent = new Intent(Constants.aukeyStatusUpdateAction);
        intent.putExtra("aukey.status.key", "aukey.status.attached.changed");
        AppContext.get().sendBroadcast(intent);
    }

    /**
     * Adds the default ASKey when the map lacks it, passing on fromChangeUserMe; when it is
     * present, its serial number is reset instead.
     */
    public void checkDefaultASKey(boolean fromChangeUserMe) {
        boolean hasASKey = false;
        synchronized (aKeyLock) {
            if (aKeyMap == null) aKeyMap = new HashMap<String, AKey>();
            hasASKey = aKeyMap.containsKey("askey_dafault_path");
        }
        if (!hasASKey ) {
            Log.e(TAG,"ASKey not exies!");
            addDefaultASKey(fromChangeUserMe);
        }else{
            Log.e(TAG,"ASKey is exies!");
            AKey ASKey = getAKey("askey_dafault_path");
            if(ASKey != null){
                ASKey.setSerialNumber("");
            }
        }
    }

    public boolean isBindAKeyTypeSame(String type){
        return isBindAKeyTypeSame(type,null);
    }

    /**
     * True when the binding id contains type as a substring. A null type becomes "akey.", so any
     * key type matches, and a null user means the current user.
     */
    public boolean isBindAKeyTypeSame(String type,User user){
        if (type == null) {
            type = "akey.";
        }
        if(user == null){
            user = UserManager.getInstance().getUserMe();
        }
        if(user != null) {
            String id = user.getBindingID();
            if (id != null && id.length() != 0 && id.contains(type)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns everything after the second underscore of a Bluetooth binding id; limit 3 keeps
     * later underscores, so "akey.bt_s_p_q" gives "p_q". An id with fewer than three parts throws.
     */
    private static String extractBtPath(String bindingID) {
        if (bindingID != null && bindingID.contains("akey.bt"))
            return bindingID.split("_", 3)[2];
        return null;
    }

    /**
     * False when there is no current user.
     */
    public boolean isPasscodeSwitchOn(){
        if(UserManager.getInstance().getUserMe() == null){
            return  false;
        }
        return UserManager.getInstance().getUserMe().getPasscodeSwitch();
    }

    public boolean isBindABKey(){
        return isBindAKeyTypeSame("akey.bt");
    }

    /**
     * Queues message 177 for the scan thread. The delay is 15 s when a Bluetooth key is already
     * working and zero otherwise. Before initABKeyThreadAndHandler it only logs.
     */
    public void sendScanABKeyMessage(){
        if(scanHandler != null){
            Log.i("AKeyManager","check-blue-tooth-shield-scan send scan message");
            Message m = scanHandler.obtainMessage(177);
            int time = 0;
            if(AKeyManager.getInstance().getWorkingAKey() != null && "akey.bt".equals(AKeyManager.getInstance().getWorkingAKey().getType()))
                time = 15000;
            scanHandler.sendMessageDelayed(m,time);
        }else{
            Log.w("BluetoothBleService","mABKeyScanHandler is null!");
        }
    }

    /**
     * Under abKeyThreadLock, creates a new tracked-thread list, the scan looper if absent and the
     * bind-init looper if absent. Calling it twice keeps the running loopers.
     */
    public void initABKeyThreadAndHandler(){
        Log.i("AKeyManager","initABKeyThreadAndHandler");
        synchronized(abKeyThreadLock) {
            synchronized (threadLock){
                bindThreads = new ArrayList<Thread>();
            }
            if(scanThread == null) {
                scanThread = new HandlerThread("ScanABKeyThreadl");
                scanThread.start();
                scanHandler = new AKeyHandler(scanThread.getLooper());
            }
            ensureBindInitThread();

        }
    }

    private void ensureBindInitThread(){
        if(bindInitThread == null) {
            bindInitThread = new HandlerThread("BindedInitThread");
            bindInitThread.start();
            bindInitHandler = new AKeyHandler(bindInitThread.getLooper());
        }
    }

    /**
     * Quits the scan looper, interrupts every tracked BindInitThread and quits the bind-init
     * looper. Nulling the handlers makes later posts do nothing.
     */
    public void destroyABKeyThreadAndHandler(){
        Log.e("AKeyManager","destroyThreadAndHandler");
        synchronized (abKeyThreadLock) {
            if (scanThread != null) {
                if (scanThread.getLooper() != null) {
                    try {
                        scanThread.interrupt();
                    }catch (Exception e){
                        Log.e("AKeyManager",e.getMessage());
                    }
                    scanThread.getLooper().quit();
                }
                scanThread = null;
                scanHandler = null;
            }
            interruptBindThreads();
            destroyBindInitThread();
        }

    }

    /**
     * Quits the bind-init looper and nulls its handler, so autoABKeyBindedInit ignores later
     * requests.
     */
    private void destroyBindInitThread(){
        Log.e("AKeyManager","destroyABKeyInitThreadAndHandler");
        if(bindInitThread != null){
            if(bindInitThread.getLooper() != null){
                try {
                    bindInitThread.interrupt();
                }catch (Exception e){
                    Log.e("AKeyManager",e.getMessage());
                }
                bindInitThread.getLooper().quit();
            }
            bindInitHandler = null;
            bindInitThread = null;
        }
    }

    /**
     * Requests a scan only when the config enables scanning.
     */
    public void autoScanABKey(){
        if(AppConfigManager.getInstance().isScanABKey()) {
            Log.i("AKeyManager","check-blue-tooth-shield-auto scan");
            sendScanABKeyMessage();
        }

    }
    /**
     * Posts a key to the bind-init looper as message 178; the request is dropped if that looper is
     * not running.
     */
    public void autoABKeyBindedInit(ABKey abkey){
        if(bindInitHandler != null){
            Log.i("AKeyManager","check-blue-tooth-shield-auto abkey binding-send bing init msg");
            BindInitMessage initMessage = new BindInitMessage();
            initMessage.key = abkey;
            initMessage.label = null;
            Message m = bindInitHandler.obtainMessage(178,initMessage);
            bindInitHandler.sendMessage(m);
        }
    }
    /**
     * Matches a bound Bluetooth key on the bind-init thread. Returns true for null or already
     * initialised keys, and whenever the pre-init step succeeds, even if the match then fails.
     * Returns false only when bindingBeforeInit fails, after disconnecting.
     */
    private boolean initBindedAbKey(final ABKey abkey){
        Log.i("AKeyManager","abKeyBindedInit start");
        Log.i("AKeyManager","check-blue-tooth-shield-abkey bing init start");
        if(abkey == null){
            Log.i("AKeyManager","abKeyBindedInit abkey is null!");
            return true;
        }
        if(abkey.isBindingBeforeInit()){
            Log.i("AKeyManager","bindingBeforeInit !");
            return true;
        }
        if(abkey.bindingBeforeInit()){
            Log.i("AKeyManager","check-blue-tooth-shield-bind init finish");
            // On disconnect the path is blacklisted, the security mode is dropped for
            // Bluetooth-bound users, the key is removed and the UI is told. The
            // reconnection-failure listener below does the same.
            abkey.setOnABKeyDisconnectedListener(new DisconnectedListener() {
                @Override
                public void onDisconnected() {
                    Log.i("AKeyManager","onDisconnected");
                    addBlackList(abkey.getPath());
                    bindTypeIsABKeyCloseSecMode();
                    delAKey(abkey.getPath());
                    Intent intent = new Intent(Constants.aukeyStatusUpdateAction);
                    intent.putExtra("aukey.status.key", "aukey.status.attached.changed");
                    AppContext.get().sendBroadcast(intent);
                    AbKeyDisconnectedEvent e = new AbKeyDisconnectedEvent();
                    EventBusUtils.sendEvent(e);
                }
            });

            abkey.setOnReconnectionExceptionListener(new ExceptionListener() {
                @Override
                public void onException() {
                    Log.i("AKeyManager","onException");
                    addBlackList(abkey.getPath());
                    bindTypeIsABKeyCloseSecMode();
                    delAKey(abkey.getPath());
                    Intent intent = new Intent(Constants.aukeyStatusUpdateAction);
                    intent.putExtra("aukey.status.key", "aukey.status.attached.changed");
                    AppContext.get().sendBroadcast(intent);
                    AbKeyDisconnectedEvent e = new AbKeyDisconnectedEvent();
                    EventBusUtils.sendEvent(e);
                }
            });
            try {
                // Pauses 100 ms between installing the listeners and the match call.
                Thread.sleep(100);
            }catch (InterruptedException e){
                e.printStackTrace();
            }
            boolean res = false;
            try {
                Log.i("AKeyManager","check-blue-tooth-shield-start abkey binding-match");
                res = abkey.binding(4, getAkeyShieldName(), null, null);
            } catch (ConnectionDisconnectedException e) {
                e.printStackTrace();
            }
            // On success the key is marked initialised and becomes the map entry, taking the RSSI
            // of any older object for the same path. It gets its default key listener, becomes
            // working and starts; two status broadcasts follow.
            if (res) {
                abkey.setBindingBeforeInit(true);
                ABKey key = (ABKey)getAKey(abkey.getPath());
                if(key == null) {
                    Log.i("AKeyManager","null=="+"getAKey(abKey.getPath()");
                    addAKey(abkey.getPath(),abkey);
                }
                else if(abkey != key){
                    abkey.setRssi(key.getRssi());
                    addAKey(abkey.getPath(),abkey);
                }
                abkey.setOnKeyListener(abkey.getDefaultABKeyListener());
                setWorkingAKey(abkey);
                abkey.startCommand();
                Intent intent = new Intent(Constants.abkeyStatusUpdateAction);
                AppContext.get().sendBroadcast(intent);
                Intent bindedInitIntent = new Intent(ABKeySettingActivity.UPDATE_BINDED_INIT_ACTION);
                AppContext.get().sendBroadcast(bindedInitIntent);
                Log.i("AKeyManager","abKeyBindedInit ok");
            }else{//match no ok
                // A failed match removes both listeners before disconnecting, so this disconnect
                // does not trigger the blacklist handling above.
                Log.w("AKeyManager","macth no ok!");
                setWorkingAKey(null);
                abkey.setOnABKeyDisconnectedListener(null);
                abkey.setOnReconnectionExceptionListener(null);
                abkey.disconnectABKey(false);
            }
            return true;
        }
        Log.i("BluetoothBleService","abKeyBindedInit error disconnectABKey");
        abkey.disconnectABKey(false);
        Log.i("AKeyManager","abKeyBindedInit error");
        return false;
    }

    /**
     * The blacklist holds paths of keys that disconnected or were closed. Scan results for them
     * are ignored until the next scanABKey clears it at its start.
     */
    public void clearBlackList(){
        Log.i("AKeyManager","clearBlackList");
        synchronized (blackList){
            blackList.clear();
        }
    }

    public void addBlackList(String abkeyPath){
        synchronized (blackList){
            blackList.add(abkeyPath);
        }
        Log.i("AKeyManager","addBlackList"+abkeyPath);
    }

    public boolean isBlackList(String abkeyPath){
        synchronized (blackList){
            return blackList.contains(abkeyPath);
        }
    }

    public void addAccessTestABKey(String path){
        synchronized (accessTestAbKeys){
            accessTestAbKeys.add(path);
        }
    }

    /**
     * Wakes the waiting scan once the last pending path is removed; removing a path that is not
     * there still runs the empty check.
     */
    public void removeAccessTestABKey(String path){
        synchronized (accessTestAbKeys){
            accessTestAbKeys.remove(path);
            if(accessTestAbKeys.size() == 0){
                accessTestWaiter.notifyThread();
            }
        }
    }

    public int getAccessTestABKeysSzie(){
        Log.i("AKeyManager","getAccessTestABKeysSzie");
        synchronized (accessTestAbKeys){
            return accessTestAbKeys.size();
        }
    }

    /**
     * Handler used by both loopers: 177 runs a scan and 178 a bind-init. After handling, any
     * queued messages with the same code are dropped, so requests made in the meantime merge into
     * the one just run.
     */
    private  class AKeyHandler extends Handler {
        public AKeyHandler(Looper looper) {
            super(looper);
        }
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what){
                case 177:
                    Log.i("AKeyManager","check-blue-tooth-shield-receive scan message");
                    try {
                        scanABKey();
                    }catch (Exception e){
                        Log.e("AKeyManager","scanABKey error message is "+e.getMessage());
                    }
                    removeMessages(177);
                    break;
                case 178:
                    Log.i("AKeyManager","check-blue-tooth-shield-recv bind init msg");
                    BindInitMessage m = (BindInitMessage)msg.obj;
                    initBindedAbKey(m.key);
                    removeMessages(178);
                    break;

                default:
                    Log.i("AKeyManager","other what"+msg.what);
                    break;
            }
        }
    }

    /**
     * Payload of message 178; only key is read.
     */
    private  class BindInitMessage{
        public String label;
        public ABKey key;
    }

    /**
     * Head key and IV cached for one chat partner.
     */
    private static final class HeadKeyInfo {
        String withId;
        byte[] headKey;
        byte[] headIv;
    }

    /**
     * Root key cached for one hashed partner, index and, in single chats, direction.
     */
    private static final class RootKeyInfo {
        String keyId;
        byte[] rootKey;
    }

    /**
     * Keys and chain position prepared by getAttachEncryptInfo. encryptAttachment reuses them for
     * the message and newEncryptFile for the file.
     */
    public static final class AttachEncryptInfo {
        public String name;
        public ByteString oppositeIdKey;
        public byte[] chainKey;
        public int ratchetCount;
        public int otkIndex;
        public byte[] messageKey;
        public byte[] messageIv;
        public byte[] macKey;
        public byte[] messageMf;

        @Override
        public String toString() {
            return "AttachEncryptInfo{name='" + name + "', oppositeIDKeyPub=" + oppositeIdKey + ", chainKey=" + Arrays.toString(chainKey)
                    + ", ratcherCount=" + ratchetCount + ", otkIndex=" + otkIndex + ", messageKey=" + Arrays.toString(messageKey) + ", messageIV="
                    + Arrays.toString(messageIv) + ", macKey=" + Arrays.toString(macKey) + ", messageMF=" + Arrays.toString(messageMf) + "}";
        }
    }

    /**
     * Sending state for one chat. Fields are volatile, while the compound updates happen inside
     * synchronized methods of the manager.
     */
    private static final class EncryptKeyInfo {
        private volatile String name;
        private volatile byte[] oppositeIdPub;
        private volatile int otkIndex;
        private volatile byte[] myIdPriv;
        private volatile byte[] signedPriv;
        private volatile byte[] chainKey;
        private volatile int ratchetCount = 0;
    }

    /**
     * Bluetooth keys from the map; needs the map created by init.
     */
    public List<ABKey> getAllABKey(){
        List<ABKey> rst = new ArrayList<ABKey>();
        synchronized(aKeyLock) {
            for(String path : aKeyMap.keySet()) {
                AKey k = aKeyMap.get(path);
                if("akey.bt".equals(k.getType()))
                    rst.add((ABKey)k);
            }
        }
        return rst;
    }

    /**
     * Builds the list of keys to show: at most one Bluetooth key, the first found that is bound to
     * this user, with its serial set from the binding id; every software and tf key; and, if the
     * bound type has no entry yet, a non-working placeholder of that type made from the binding
     * id.
     */
    public List<AKey> getAllAvailableAKeyDevices() {
        List<AKey> rst = new ArrayList<>();
        List<String> abKey_AKey_Asey_ATey_AUKey = new ArrayList<String>();
        boolean bindABKey = false;
        synchronized(aKeyLock) {
            for (String path : aKeyMap.keySet()) {
                AKey k = aKeyMap.get(path);
                // Once a bound Bluetooth key is taken, later Bluetooth keys fall to the else
                // branch, match neither type there, and are skipped; unbound Bluetooth keys are
                // skipped too.
                if (!bindABKey && "akey.bt".equals(k.getType())){
                    if(1 == judgeAKeyBinding(k)){
                        bindABKey = true;
                        String bindingID = "";
                        try {
                            bindingID = UserManager.getInstance().getUserMe().getBindingID();
                        }catch (Exception e){
                            Log.w(TAG,"UserManager.getInstance().getUserMe().getBindingID() error \n"+e.getMessage());
                        }
                        String sn = StringUtils2.getAKeySn(bindingID);
                        k.setSerialNumber(sn);
                        rst.add(k);
                        abKey_AKey_Asey_ATey_AUKey.add(k.getType());
                    }
                }else{
                    if("akey.sw".equals(k.getType())) {
                        rst.add(k);
                        abKey_AKey_Asey_ATey_AUKey.add(k.getType());
                    }else if("akey.tf".equals(k.getType())){
                        rst.add(k);
                        abKey_AKey_Asey_ATey_AUKey.add(k.getType());
                    }
                }
            }
        }
        try {
            String bindingID = UserManager.getInstance().getUserMe().getBindingID();
            String type = "";
            if (bindingID.contains("_")) {
                type = bindingID.split("_")[0];
            }
            // Only type prefixes containing "akey." qualify. A bound software key gets no
            // placeholder, since only bt, tf and usb are built here.
            if (type.contains("akey.")) {
                if (!abKey_AKey_Asey_ATey_AUKey.contains(type)) {
                    AKey k = null;
                    // The Bluetooth placeholder takes its path from the third underscore part,
                    // like extractBtPath; ids with fewer parts keep no path.
                    if ("akey.bt".equals(type)) {
                        k = new ABKey();
                        String[] keys = bindingID.split("_");
                        if (keys.length >= 3) {
                            k.setPath(keys[2]);
                        }
                    }else if ("akey.tf".equals(type)) {
                        k = new ATKey("");
                    }else if("akey.usb".equals(type)) {
                        k = new AUKey();
                    }
                    if(k != null) {
                        String sn = StringUtils2.getAKeySn(bindingID);
                        k.setType(type);
                        k.setSerialNumber(sn);
                        k.setWorking(false);
                        rst.add(k);
                    }
                }
            }
        }catch (Exception e){
            Log.w(TAG,"UserManager.getInstance().getUserMe().getBindingID() error \n"+e.getMessage());
        }
        return rst;
    }

    /**
     * Starts a background scan with 2500L as the extra scan argument and collects results into
     * abKeyList only; the key map is untouched.
     */
    public void scanABKeyTest(){
        Log.i("BluetoothBleService","scanABKeyTest start");
        new Thread(){
            @Override
            public void run() {
                ABKey.scanDevice(new ABKey.ScanListener() {
                    @Override
                    public void onScan(ABKey abKey) {
                        addAbKeyToList(abKey);
                        Log.i("BluetoothBleService","abkey");
                    }
                },2500L);

            }
        }.start();

        Log.i("BluetoothBleService","scanABKeyTest end");
    }

    /**
     * Closes the key bound to this user. It drops the security mode when that applies, and for
     * Bluetooth keys blacklists, disconnects and removes it. An AbKeyClosedEvent is posted
     * whenever a bound key was found.
     */
    public void closeABKey() {
        AKey key = getAttachedBindingAKey();
        if(key != null){
            bindTypeIsABKeyCloseSecMode();
            if("akey.bt".equals(key.getType())){
                getInstance().addBlackList(key.getPath());
                ((ABKey)key).disconnectABKey(false);
                delAKey(key.getPath());
            }

            AbKeyClosedEvent e = new AbKeyClosedEvent();
            EventBusUtils.sendEvent(e);
        }
    }

    /**
     * Acts only when the user is bound to a Bluetooth key and the mode is running_switch_on. It
     * runs DeactivatePasscodeTask and, on success, posts BindSuccessEvent and a toast.
     */
    public void bindTypeIsABKeyCloseSecMode() {
        Log.i("AKeyManager","bindTypeIsABKeyCloseSecMode");
        if(AKeyManager.getInstance().isBindABKey() && AKeyManager.isSecurity()) {
            new DeactivatePasscodeTask(AppContext.get(), new ResultCallback2() {
                @Override
                public void onResult(boolean result) {
                    if (result) {
                        BindSuccessEvent e = new BindSuccessEvent();
                        EventBusUtils.sendEvent(e);
                        EventBusUtils.sendEvent(ToastEvents.newToastEvent(R.string.sec_mode_stop));
                    }
                }
            }, false).exec(new Void[0]);
        }
    }

    /**
     * When bound to a Bluetooth key with scanning enabled, starts a tracked BindInitThread that
     * retries the bound key by path, and requests a scan alongside it.
     */
    public void startABKeyBindInitThread(){
        if(isBindABKey() && AppConfigManager.getInstance().isScanABKey()) {
            BindInitThread t = new BindInitThread();
            trackThread(t);
            t.start();
            Log.i("AKeyManager","check-blue-tooth-shield-start abkey bind init");
            autoScanABKey();
        }
    }

    private void trackThread(Thread t){
        synchronized (threadLock){
            if(bindThreads != null)
                bindThreads.add(t);
        }
    }

    /**
     * Interrupts and forgets every tracked thread; exceptions from interrupt are ignored.
     */
    private void interruptBindThreads() {
        synchronized (threadLock){
            if(bindThreads != null) {
                for (Thread t : bindThreads)
                    try {
                        t.interrupt();
                    } catch (Exception e) {
                    }
                bindThreads.clear();
            }
        }
    }
    /**
     * True when abkey has the working key's path; false if either is null.
     */
    public boolean judgeABKeyBinding(AKey abkey){
        AKey workKey = getWorkingAKey();
        if(workKey == null || abkey == null)
            return false;
        return abkey.getPath().equals(workKey.getPath());
    }

    /**
     * Builds an ABKey from the binding id's path with RSSI -80 and queues it for bind-init, so the
     * bound key is matched without waiting for a scan result.
     */
    private class BindInitThread extends Thread {
        public BindInitThread(){
            this.setName("ABKeyBindInitThread");
        }

        @Override
        public void run() {
            User user = UserManager.getInstance().getUserMe();
            String binding = user == null ? null : user.getBindingID();
            if(binding != null){
                String path = bindingIdToPath(binding);
                if(path != null && !path.trim().isEmpty()) {
                    ABKey abKey = new ABKey();
                    abKey.setType("akey.bt");
                    abKey.setPath(path);
                    abKey.setRssi(-80);
                    autoABKeyBindedInit(abKey);
                }
            }

        }
    }

    private void addAbKeyToList(ABKey abKey){
        synchronized (abKeyListLock){
            abKeyList.add(abKey);
        }
    }

    /**
     * Starts the configured lock unless the given activity is already the conflict screen or one
     * of the lock screens.
     */
    public void runInBackgroundStartLock(final Activity activity) {

            if (activity instanceof UserConflictActivity
                    || ABKeyLockActiviy.isThisClassObject(activity)
                    || PatternLockActivity.isThisClassObject(activity)) {
                ;
            }else {
                startNowLock(activity);
            }
    }

    /**
     * Opens the ABKey modify screen with the new mode and back navigation allowed;
     * overridePendingTransition(0,0) turns off the transition animation.
     */
    public void startModifiedABKeyLock(int modType,Activity activity){
        Log.i("AKeyManager","startModifiedABKeyLock");
        Intent intent = new Intent(activity,ModifyABKeyToOtherLockActiviy.class);
        intent.putExtra("app_lock_activity_modify_new_mode",modType);
        intent.putExtra("app_lock_activity_is_can_back",true);
        activity.startActivity(intent);
        activity.overridePendingTransition(0,0);
    }

    /**
     * Does nothing unless the user is bound to a Bluetooth key.
     */
    public void startABKeyLock(Activity activity){
        if(isBindABKey()) {
            Log.i("AKeyManager","startABKeyLock");
            Intent intent = new Intent(activity,ABKeyLockActiviy.class);
            activity.startActivity(intent);
        }
    }

    /**
     * After sync, aligns the working key with the binding. For a software binding it updates the
     * working key's serial or tries matchASKey; for any other binding it clears the working key.
     * It then broadcasts a refresh and starts a daemon thread.
     */
    public void syncEndLoadAkey() {
        User user = UserManager.getInstance().getUserMe();
        String binding = user == null ? "" : user.getBindingID();
        Log.i("AKeyManager","syncEnd:"+binding);
        if("akey.sw".equals(StringUtils2.getAKeyTypeByName(binding))) {
            AKey key = AKeyManager.getInstance().getWorkingAKey();
            if(key != null && "akey.sw".equals(key.getType())) {
                String sn = AKey.getSNByName(binding);
                if(sn  != null && !sn.trim().isEmpty())
                    AKeyManager.getInstance().getWorkingAKey().setSerialNumber(sn);
            }else {
                AKeyManager.getInstance().matchASKey();
            }
        }else{
            AKeyManager.getInstance().setWorkingAKey(null);
        }
        getInstance().refresh();//刷新广播
        // Each call starts another DaemonThread, and all of them share one daemonRunning flag.
        startAKeyDaemonThread();
    }

    public void startAKeyDaemonThread(){
        daemonRunning = true;
        new DaemonThread().start();
    }

    public void stopAKeyDaemonThread(){
        daemonRunning = false;
    }

    /**
     * Starts the bind-init thread, then, while daemonRunning and a user exists, requests a scan
     * when ABKeys are supported and sleeps 10 s. Exceptions, including interrupts, are logged and
     * the loop goes on.
     */
    private class DaemonThread extends Thread{
        @Override
        public void run() {
            Log.d("AKeyManager","AKeyDaemonThread start");
            startABKeyBindInitThread();
            while(daemonRunning){
                if(UserManager.getInstance().getUserMe() != null) {

                    try {
                        if (AppConfigManager.getInstance().isSupportABKey()){
                            Log.i("AKeyManager","check-blue-tooth-shield- abkey daemon thread");
                            AKeyManager.getInstance().autoScanABKey();
                        }
                        Thread.sleep(10000L);

                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }

            }
        }
    }

    /**
     * Requests a scan when no key is working.
     */
    public void noWorkAKeySendScanMessage(){
        if(AKeyManager.getInstance().getWorkingAKey() == null) {
            Log.i("AKeyManager","check-blue-tooth-shield-no working key");
            autoScanABKey();
        }
    }

    /**
     * Handles Bluetooth turning off: drops the security mode if bound to a Bluetooth key, then
     * broadcasts the close action and posts a bluetooth-close scan event.
     */
    private void onBluetoothClosed() {
        Log.i(TAG,"bluetoothCloseHandler");
        bindTypeIsABKeyCloseSecMode();
        Intent intent = new Intent(Constants.abkeyBluetoothCloseAction);
        AppContext.get().sendBroadcast(intent);

        AbkeyScanEvent e = new AbkeyScanEvent("type_abkey_bluetooth_close");
        EventBusUtils.sendEvent(e);
    }

    private void startPatternModifyLock(Activity activity,int modType) {
        Intent intent = new Intent(activity,ModifyPatternToOtherLockActivity.class);
        intent.putExtra("app_lock_activity_modify_new_mode",modType);
        intent.putExtra("app_lock_activity_is_can_back",true);
        activity.startActivity(intent);
    }

    private void startPatternLock(Activity activity){

        Intent intent = new Intent(activity,PatternLockActivity.class);
        activity.startActivity(intent);
        activity.overridePendingTransition(0,0);

    }

    /**
     * Starts the lock for the configured mode: 0 the ABKey lock, 1 the pattern lock; other modes
     * return false. Mode 0 returns true even when startABKeyLock does nothing because no Bluetooth
     * key is bound.
     */
    public boolean startNowLock(Activity activity) {
        boolean rst = true;
        int mode = AppConfigManager.getInstance().getLockMode();
        switch (mode){
            case 0:
                startABKeyLock(activity);
                break;
            case 1:
                startPatternLock(activity);
                break;
            default:
                rst = false;
                break;
        }
        return rst;
    }

    /**
     * The same mode dispatch for the modify screens.
     */
    public boolean startModifiedLock(int modType,Activity activity) {
        boolean rst = true;
        int mode = AppConfigManager.getInstance().getLockMode();
        Log.i("SecuritySettingActivity","mode is "+mode);
        switch (mode){
            case 0:
                startModifiedABKeyLock(modType,activity);
                break;
            case 1:
                startPatternModifyLock(activity,modType);
                break;
            default:
                rst = false;
                break;
        }
        return rst;
    }

    /**
     * Uses the activity at the top of the application's stack.
     */
    public boolean startNowLock() {
        return startNowLock(((AKApplication) AppContext.get()).getStackTopActivity());
    }

    /**
     * Locks only when a user exists and its passcode switch is off; no user, or a switch that is
     * on, skips locking.
     */
    public void  maybeStartLock(){
        User user = UserManager.getInstance().getUserMe();
        if(user == null || user.getPasscodeSwitch()){
            Log.i("AKeyManager","is not lock");
        }else{
            Log.i("AKeyManager","we will lock it");
            startNowLock();
        }
    }

    public static void startSetPatternActivity(Activity activity) {
        Intent intent = new Intent(activity,SetPatternActivity.class);
        intent.putExtra("app_lock_activity_is_can_back",true);
        activity.startActivity(intent);
        activity.overridePendingTransition(0,0);
    }




    public boolean isBindAKey(){
        return isBindAKeyTypeSame(null);
    }

    /**
     * Needs a current user. True when bound to any key type and a non-blank security phone is set.
     */
    public boolean isBindAKeyAndSecurityPhone(){
        User user = UserManager.getInstance().getUserMe();
        String securityPhone = user.getSecurityPhone();
        return isBindAKeyTypeSame(null,user) && securityPhone != null && !securityPhone.trim().isEmpty();
    }

    public boolean isWorking() {
        return getWorkingAKey() != null;
    }

    /**
     * Unbinds with operation 3 and the default passcode; having no working key counts as success.
     */
    public synchronized boolean forcedUnbind(){
        String passcode = StringUtils2.getDefaultPasscode();
        boolean rstBinding = false;
        String name = getAkeyShieldName();
        if (getWorkingAKey() != null) {
            try {
                rstBinding = getWorkingAKey().binding(3, name, passcode, null);
            } catch (Exception e) {
                e.printStackTrace();
            }
            Log.i("AKeyManager", "AKey API: forcedUnbind " + rstBinding);
        }else{
            rstBinding = true;
            Log.i("AKeyManager", "working akey null");
        }
        return rstBinding;
    }


    public String getOpenTheSecMode(){
        return "running_switch_on";
    }
    /**
     * Binds the current user to aKey. Software keys get a serial from the user name, the binding
     * id becomes the key name, the passcode switch goes off, a new RSA pair is stored, and binding
     * runs with the default passcode. Returns 113 on success, 112 when binding returned false and
     * 110 when the connection dropped. On failure, the working key, binding id and software serial
     * are cleared.
     */
    public int otherKeyBind(final AKey aKey, final Context context) throws NoWorkingAKey {
        int message;
        if ("akey.sw".equals(aKey.getType())){
            ((ASKey) aKey).generateSN(UserManager.getInstance().getUserMe().getName());
            Log.i(TAG,"generateSN");
        }
        UserManager.getInstance().getUserMe().setBindingID(aKey.getName());
        Log.w(TAG,"binding id:"+aKey.getName());
        UserManager.getInstance().getUserMe().setPasscodeSwitch(false);
        RsaKeyPair rsa = AKeyManager.getInstance().initKey();

        if (rsa != null){
            UserManager.getInstance().getUserMe().setPublicKey(rsa.getPublicKey());
            AKeyManager.getInstance().saveMyIdAndPrivateKey(rsa.getN(),rsa.getD());
        }
        boolean bingingRes = false;
        try {
            bingingRes = AKeyManager.getInstance().binding(aKey.getName(),StringUtils2.getDefaultPasscode());
            message = 112;
        }
        catch (ConnectionDisconnectedException e){
            e.printStackTrace();
            message = 110;

        }
        if (!bingingRes){
            getInstance().setWorkingAKey(null);
            UserManager.getInstance().getUserMe().setBindingID("");
            if("akey.sw".equals(aKey.getType())){
                aKey.setSerialNumber("");
            }
        }
        else {
            AKeyManager.getInstance().openSecMode(context);
            message = 113;
        }

        return message;
    }

    /**
     * Runs operation 5, passing the new passcode in the last argument; false when no key is
     * working.
     */
    public synchronized boolean forcedModifyPasscode(String passcode) {
        boolean rstBinding = false;
        String name = getAkeyShieldName();
        if (getWorkingAKey() != null) {
            try {
                rstBinding = getWorkingAKey().binding(5, name, null, passcode);
            } catch (ConnectionDisconnectedException e) {
                e.printStackTrace();
            }catch (Exception e) {
                e.printStackTrace();
            }
            Log.i("AKeyManager", "AKey API: forcedUpdate " + rstBinding);
        }else{
            Log.i("AKeyManager", "working akey null");
        }
        return rstBinding;
    }

    /**
     * Shows the switch only when the config does not hide it and plain mode is supported.
     */
    public static void showSecModeSwitch(View securityModeSwitch) {
        if(!AppConfigManager.getInstance().isSecModeSwitchHide()){
            if(AppConfigManager.getInstance().isSupportPlainMode()){
                securityModeSwitch.setVisibility(View.VISIBLE);
            }else{
                securityModeSwitch.setVisibility(View.GONE);
                Log.w("AKeyManager","gov ver do not display it");
            }
        }else{
            securityModeSwitch.setVisibility(View.GONE);
        }
    }

    /**
     * Maps an update type to the user info codes to send: 0 gives 6, 7 and 18; 1 gives 6 and 18; 2
     * gives 18; 3 gives 6; any other type sends an empty list. True when updateUserPublicInfo
     * returns non-null.
     */
    public static boolean updateUserAkeyRelatedInfo(int type){
        List<Integer> needUpdateInfoList = new ArrayList<Integer>();
        switch (type){
            case 0:
                needUpdateInfoList.add(6);
                needUpdateInfoList.add(7);
                needUpdateInfoList.add(18);
                break;
            case 1:
                needUpdateInfoList.add(6);
                needUpdateInfoList.add(18);
                break;
            case 2:
                needUpdateInfoList.add(18);
                break;
            case 3:
                needUpdateInfoList.add(6);
                break;
            default:
                break;
        }
        return UserManager.getInstance().updateUserPublicInfo(UserManager.getInstance().getUserMe(),needUpdateInfoList,null) != null;
    }

    /**
     * True only for running_switch_on.
     */
    public static boolean isSecurity(){
        return "running_switch_on".equals(getInstance().getSecMode());
    }

    /**
     * Falls back to the default ASKey. With offlineUnbinding, the working key is first
     * force-unbound (false on failure) and the bound key is closed. Then the lock switch is turned
     * off and the default ASKey, created if absent, becomes working and is bound by otherKeyBind.
     * Its result code is ignored and true is returned.
     */
    public boolean forceUnbindABKey(boolean offlineUnbinding){
        if(offlineUnbinding){
            if(!getInstance().forcedUnbind()){
                return false;
            }
        }
        if(offlineUnbinding)
            getInstance().closeABKey();
        AppConfigManager.getInstance().closeABKeyLockSwitch();
        AKey aKey = getInstance().getAKey("askey_dafault_path");
        if ( aKey == null ){
            aKey = getInstance().addDefaultASKey(false);
        }
        getInstance().setWorkingAKey(aKey);
        try {
            getInstance().otherKeyBind(aKey, AppContext.get());
        }catch (NoWorkingAKey e){
            e.printStackTrace();
        }
        return true;
    }

    /**
     * Account JID built from the configured username by StringUtils2.getJidByName.
     */
    public String getAkeyShieldName(){
        return StringUtils2.getJidByName(AppConfigManager.getInstance().getUsername());
    }

    /**
     * Classifies the binding id by substring in order: bt, then sw, then tf for tf ids and for any
     * id containing "@". usb is reached only by ids without those markers. Null when there is no
     * user or id.
     */
    public String getBindedAkeyType() {
        User user = UserManager.getInstance().getUserMe();
        String type = null;
        if (user != null) {
            String binding = user.getBindingID();
            if (binding != null) {
                if (binding.contains("akey.bt"))
                    type = "akey.bt";
                else if (binding.contains("akey.sw"))
                    type = "akey.sw";
                else if (binding.contains("akey.tf") || binding.contains("@"))
                    type = "akey.tf";
                else if (binding.contains("akey.usb") || binding.contains("@"))
                    type = "akey.usb";
            }
        }
        return type;
    }

    /**
     * Sign-up path. It makes the default ASKey working, gives it a serial from the username and
     * sets the binding id. It stores a new RSA pair and sets the passcode switch from whether a
     * passcode is stored, saving the default passcode otherwise. Finally it updates the in-memory
     * user and marks the key attached.
     */
    public void bingdingAkeyWhenSignUp(){
        User user = UserManager.getInstance().getUserMe();

        String passcode = AppConfigManager.getInstance().getPasscode();
        // 1: no passcode set yet, use the default one
        int type = 1;
        if (passcode != null && !passcode.isEmpty()){
            type = 0;
        }
        // true lets checkDefaultASKey try matchASKey when it has to create the default key.
        checkDefaultASKey(true);
        AKey aKey = getAKey("askey_dafault_path");
        setWorkingAKey(aKey);

        ((ASKey)aKey).generateSN(AppConfigManager.getInstance().getUsername());
        user.setBindingID(aKey.getName());
        Log.w(TAG,"binding id:"+aKey.getName());

        RsaKeyPair rsa = initKey();
        if ( rsa != null ){
            user.setPublicKey(rsa.getPublicKey());
            try {
                saveMyIdAndPrivateKey(rsa.getN(),rsa.getD());
            }catch (Exception e){
                e.printStackTrace();
            }
        }

        // No stored passcode: the resource default is saved and the switch turned off; a stored
        // one turns the switch on.
        if ( type != 0){
            user.setPasscodeSwitch(false);
            passcode = StringUtils2.getStrByResId(R.string.default_passcode);
            AppConfigManager.getInstance().setPasscode(passcode);
        }else {
            user.setPasscodeSwitch(true);
        }
        UserManager.getInstance().updateUserMeInRam(user);
        aKey.setStatus("attached");

    }
    /**
     * Maps lock types to the int modes that startNowLock dispatches on: ABKEY 0, PATTERN 1,
     * TOUCH_ID 2, and CLOSE or any other type 3.
     */
    public static int appLockModeTransform(Akeychat.AppLockType type)
    {
        int  rst = 3;
        if(Akeychat.AppLockType.ABKEY_LOCK == type){
            rst = 0;
        }else  if (Akeychat.AppLockType.PATTERN_LOCK == type){
            rst =   1;
        }else if (Akeychat.AppLockType.TOUCH_ID_LOCK == type){
            rst =  2;
        }else if (Akeychat.AppLockType.CLOSE_LOCK == type){
            rst =  3;
        }
        else {
            rst =  3;
        }
        return  rst;
    }

    /**
     * The reverse mapping; any int outside 0-3 gives CLOSE_LOCK.
     */
    public static Akeychat.AppLockType appLockModeTransform( int type){
        Akeychat.AppLockType rst;
        if (0 == type){
            rst = Akeychat.AppLockType.ABKEY_LOCK;
        }else if (1 == type){
            rst = Akeychat.AppLockType.PATTERN_LOCK;
        }else if ( 2 == type ){
            rst = Akeychat.AppLockType.TOUCH_ID_LOCK;
        }else if ( 3 == type ){
            rst = Akeychat.AppLockType.CLOSE_LOCK;
        }else {
            rst = Akeychat.AppLockType.CLOSE_LOCK;
        }
        return  rst;
    }

    private static final String TAG = "AKeyManager";

}
