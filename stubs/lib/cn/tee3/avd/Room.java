/* Stand-in for the 3TEE AVD video-conference SDK (native, not available here): only the members the app calls; nothing connects, calls answer 0 and report no devices. */
package cn.tee3.avd;

/**
 * Each obtain gives a new Room holding only its id; join returns 0 but never calls its
 * JoinResultListener, and no listener is kept.
 */
public class Room {
    private final String roomId;

    public enum Option {
        ro_media_use_dtls,
        ro_video_mixerdata_callback_format
    }

    public enum ConnectionStatus {
    }

    public interface Listener {
        void onJoinResult(int result);

        void onLeaveIndication(int reason, String fromUserId);

        void onPublicData(byte[] data, int len, String fromUserId);

        void onPrivateData(byte[] data, int len, String fromUserId);

        void onAppDataNotify(String key, String value);

        void onRoomStatusNotify(RoomInfo.RoomStatus status);

        void onConnectionStatus(ConnectionStatus status);
    }

    public interface JoinResultListener {
        void onJoinResult(int result);
    }

    private Room(String roomId) {
        this.roomId = roomId;
    }

    public static Room obtain(String roomId) {
        return new Room(roomId);
    }

    public String getRoomId() {
        return roomId;
    }

    public int setOption(Option option, String value) {
        return 0;
    }

    public void setListener(Listener listener) {
    }

    public int leave(int reason) {
        return 0;
    }

    public int join(User user, String password, JoinResultListener listener) {
        return 0;
    }
}
