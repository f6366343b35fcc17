/* Stand-in for the 3TEE AVD video-conference SDK (native, not available here): only the members the app calls; nothing connects, calls answer 0 and report no devices. */
package cn.tee3.avd;

import java.util.ArrayList;
import java.util.List;

public class MScreen {
    public static class ScreenWindow extends Device {
    }

    public interface Listener {
        void onScreenStatusNotify(Device.DeviceStatus status, String screenId);

        void onScreenDataNotify(int level, String description, String screenId);

        void onPublishScreenNotify(ScreenWindow screen);

        void onUnpublishScreenNotify(ScreenWindow screen);

        void onSubscribeResult(int result, String screenId);

        void onUnsubscribeResult(int result, String screenId);
    }

    public static MScreen getScreen(Room room) {
        return new MScreen();
    }

    public void setListener(Listener listener) {
    }

    public List<ScreenWindow> getPublishedScreens() {
        return new ArrayList<ScreenWindow>();
    }

    public int subscribe(String screenId) {
        return 0;
    }

    public int unsubscribe(String screenId) {
        return 0;
    }
}
