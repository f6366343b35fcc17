/* Stand-in for the 3TEE AVD video-conference SDK (native, not available here): only the members the app calls; nothing connects, calls answer 0 and report no devices. */
package cn.tee3.avd;

public class MAudio {
    public static class AudioInfo {
    }

    public interface Listener {
        void onMicrophoneStatusNotify(Device.DeviceStatus status, String fromUserId);

        void onAudioLevelMonitorNotify(AudioInfo info);

        void onOpenMicrophoneResult(int result);

        void onCloseMicrophoneResult(int result);
    }

    public static MAudio getAudio(Room room) {
        return new MAudio();
    }

    public void setListener(Listener listener) {
    }

    public int openMicrophone() {
        return 0;
    }

    public int closeMicrophone() {
        return 0;
    }

    public int muteMicrophone() {
        return 0;
    }

    public int unmuteMicrophone() {
        return 0;
    }

    public boolean isOpenMicrophone() {
        return false;
    }

    public boolean ismuteMicrophone() {
        return false;
    }

    public boolean isHandFree() {
        return false;
    }

    public int setHandFree(boolean handFree) {
        return 0;
    }
}
