/* Stand-in for the 3TEE AVD video-conference SDK (native, not available here): only the members the app calls; nothing connects, calls answer 0 and report no devices. */
package cn.tee3.avd;

import android.content.Context;

import java.util.List;

public class AVDEngine {
    private static final AVDEngine INSTANCE = new AVDEngine();

    public enum Option {
        eo_camera_mode_frontback,
        eo_camera_capability_default,
        eo_video_codec_priority,
        eo_data_channel_tcp_priority
    }

    public interface Listener {
        void onInitResult(int result);

        void onUninitResult(int reason);

        void onGetRoomResult(int result, RoomInfo roomInfo);

        void onFindRoomsResult(int result, List<RoomInfo> roomInfos);

        void onScheduleRoomResult(int result, String roomId);

        void onCancelRoomResult(int result, String roomId);
    }

    public static AVDEngine instance() {
        return INSTANCE;
    }

    public int init(Context context, Listener listener, String serverUri, String accessKey, String secretKey) {
        return 0;
    }

    public int setOption(Option option, String value) {
        return 0;
    }

    public int scheduleRoom(RoomInfo roomInfo) {
        return 0;
    }
}
