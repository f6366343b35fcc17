package ak.event;

/**
 * Messages from src (a jid) in the group groupSimpleName were destroyed remotely. a and b are the
 * names one subscriber reads for groupSimpleName and src.
 */
public class GroupRemoteDestroyEvent {

    public String groupSimpleName;
    public String src;
    public String a;
    public String b;

    public GroupRemoteDestroyEvent(String groupSimpleName, String src) {
        this.groupSimpleName = groupSimpleName;
        this.src = src;
        this.a = groupSimpleName;
        this.b = src;
    }
}
