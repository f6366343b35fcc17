package ak.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Calls into AKCoreService for the unstable (one-off) chat: start a call, answer it and its
 * control messages. AKCoreService returns its Stub from onBind; activities of the app bind it.
 */
public interface IUnStableCallService extends IInterface {

    void make_unstablechat_call(String userJid, String peerJid, String id) throws RemoteException;

    void unstablechat_hangup(String userJid, String peerJid, String id) throws RemoteException;

    void unstablechat_busy(String userJid, String peerJid, String id) throws RemoteException;

    void unstablechat_heart(String userJid, String peerJid, String id) throws RemoteException;

    void unstablechat_destroy(String userJid, String peerJid, String id) throws RemoteException;

    void unstablechat_accept(String userJid, String peerJid, String id) throws RemoteException;

    void unstablechat_config(String userJid, String peerJid, String id) throws RemoteException;

    /**
     * The binder AKCoreService hands out. Clients live in the app's own process, so asInterface
     * gives back the service's own object; no call crosses a process.
     */
    abstract class Stub extends Binder implements IUnStableCallService {

        private static final String DESCRIPTOR = "ak.aidl.IUnStableCallService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * The service behind a binder of this process, or null.
         */
        public static IUnStableCallService asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            if (local instanceof IUnStableCallService) {
                return (IUnStableCallService) local;
            }
            return null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
