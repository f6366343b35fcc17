package ak.event;

/**
 * Messages from src (a jid) in the group groupSimpleName were destroyed remotely.
 */
public class GroupRemoteDestroyEvent {

    public String groupSimpleName;
    public String src;

    public GroupRemoteDestroyEvent(String groupSimpleName, String src) {
        this.groupSimpleName = groupSimpleName;
        this.src = src;
    }
}
