package ak.ble;

import ak.im.blue.intface.OnBluetoothClosedListener;
import ak.im.blue.intface.OnConnectionDisconnectedListener;
import ak.im.blue.intface.OnConnectionSuccessListener;
import ak.im.blue.intface.ScanCallback;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Calls into BluetoothBleService, the Bluetooth LE link to the key: scan, connect, send L0
 * frames, and the connection listeners. The service returns its Stub from onBind.
 */
public interface BluetoothBleService2 extends IInterface {

    void permissionSupport() throws RemoteException;

    void startScan(ScanCallback scanCallback) throws RemoteException;

    void stopScan() throws RemoteException;

    boolean openConnection(String address) throws RemoteException;

    boolean isConnected() throws RemoteException;

    boolean isConnecting() throws RemoteException;

    boolean isReconnecting() throws RemoteException;

    boolean reconnection() throws RemoteException;

    boolean disconnectConnection() throws RemoteException;

    String getLastConnectionMacAddress() throws RemoteException;

    boolean sendL0Frame(byte[] frame) throws RemoteException;

    void setOnDisconnectedListener(OnConnectionDisconnectedListener disconnectedListener) throws RemoteException;

    void setOnConnectionSuccessListener(OnConnectionSuccessListener connectionSuccessListener) throws RemoteException;

    void setOnBluetoothClosedListener(OnBluetoothClosedListener bluetoothClosedListener) throws RemoteException;

    /**
     * The binder BluetoothBleService hands out. The listeners are plain objects, so the service is
     * bound from the app's own process only; asInterface gives back the service's own object.
     */
    abstract class Stub extends Binder implements BluetoothBleService2 {

        private static final String DESCRIPTOR = "ak.ble.BluetoothBleService2";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * The service behind a binder of this process, or null.
         */
        public static BluetoothBleService2 asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            if (local instanceof BluetoothBleService2) {
                return (BluetoothBleService2) local;
            }
            return null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
