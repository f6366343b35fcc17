/* Stand-in for the 3TEE AVD video-conference SDK (native, not available here): only the members the app calls; nothing connects, calls answer 0 and report no devices. */
package cn.tee3.avd;

import java.util.ArrayList;
import java.util.List;

/**
 * getVideo gives a new MVideo on each call; listeners are dropped, no camera is ever published or
 * reported (empty lists, empty owner name, false checks), and every action returns 0.
 */
public class MVideo {
    public static class Camera extends Device {
    }

    public enum CameraType {
        front,
        back
    }

    public interface Listener {
        void onCameraStatusNotify(Device.DeviceStatus status, String cameraId);

        void onCameraDataNotify(int level, String description, String cameraId);

        void onPublishCameraNotify(Camera camera);

        void onUnpublishCameraNotify(Camera camera);

        void onSubscribeResult(int result, String cameraId);

        void onUnsubscribeResult(int result, String cameraId);

        void onPublishLocalResult(int result, String cameraId);

        void onUnpublishLocalResult(int result, String cameraId);
    }

    public static MVideo getVideo(Room room) {
        return new MVideo();
    }

    public void setListener(Listener listener) {
    }

    public List<Camera> getPublishedCameras() {
        return new ArrayList<Camera>();
    }

    public int attachRender(String cameraId, VideoRenderer render) {
        return 0;
    }

    public int detachRender(VideoRenderer render) {
        return 0;
    }

    public String getOwnerName(String cameraId) {
        return "";
    }

    public boolean isSelfDevice(String cameraId) {
        return false;
    }

    public boolean ispublishedLocalCamera() {
        return false;
    }

    public int publishLocalCamera(CameraType type) {
        return 0;
    }

    public int unpublishLocalCamera() {
        return 0;
    }

    public int setVideoBitrate(String cameraId, int minBitrate, int maxBitrate) {
        return 0;
    }

    public int subscribe(String cameraId) {
        return 0;
    }

    public int unsubscribe(String cameraId) {
        return 0;
    }
}
