/* Stand-in for the 3TEE AVD video-conference SDK (native, not available here): only the members the app calls; nothing connects, calls answer 0 and report no devices. */
package cn.tee3.avd;

public class User {
    private final String userId;
    private final String userName;
    private final String userData;

    public User(String userId, String userName, String userData) {
        this.userId = userId;
        this.userName = userName;
        this.userData = userData;
    }

    public String getUserName() {
        return userName;
    }
}
