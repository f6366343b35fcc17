/* Stand-in for the 3TEE AVD video-conference SDK (native, not available here): only the members the app calls; nothing connects, calls answer 0 and report no devices. */
package cn.tee3.avd;

public class MUserManager {
    public interface Listener {
        void onUserJoinNotify(User user);

        void onUserLeaveNotify(User user);

        void onUserUpdateNotify(User user);

        void onUserStatusNotify(int status, String userId);

        void onUserDataNotify(String userData, String userId);
    }

    public static MUserManager getUserManager(Room room) {
        return new MUserManager();
    }

    public void setListener(Listener listener) {
    }
}
