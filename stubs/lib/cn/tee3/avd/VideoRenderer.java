/* Stand-in for the 3TEE AVD video-conference SDK (native, not available here): only the members the app calls; nothing connects, calls answer 0 and report no devices. */
package cn.tee3.avd;

import android.opengl.GLSurfaceView;

public class VideoRenderer {
    private final GLSurfaceView view;

    public enum ScalingType {
        Scale_Aspect_Fit,
        Scale_Aspect_Full
    }

    public interface FirstFrameCallback {
        void onFirstFrameArrived(VideoRenderer renderer);
    }

    public VideoRenderer(GLSurfaceView view) {
        this.view = view;
    }

    public void setScalingType(ScalingType scalingType) {
    }

    public void setFirstFrameCallback(FirstFrameCallback callback) {
    }

    public void setCallbacks(Object callbacks) {
    }

    public void fillBlack() {
    }

    public void dispose() {
    }
}
