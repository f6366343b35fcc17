/* Stand-in for the 3TEE AVD video-conference SDK (native, not available here): only the members the app calls; nothing connects, calls answer 0 and report no devices. */
package cn.tee3.avd;

public class Device {
    public enum DeviceStatus {
        none,
        ready,
        published,
        muted
    }

    public String getId() {
        return "";
    }
}
