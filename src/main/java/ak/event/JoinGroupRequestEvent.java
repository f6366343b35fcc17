package ak.event;

/**
 * Asks to send a request with tips to join the group simpleName (also read as groupSimpleName);
 * requestTime (also read as requestId) tags the request.
 */
public class JoinGroupRequestEvent {

    public long requestTime;
    public long requestId;
    public String simpleName;
    public String groupSimpleName;
    public String tips;

    public JoinGroupRequestEvent(long requestTime, String simpleName, String tips) {
        this.requestTime = requestTime;
        this.requestId = requestTime;
        this.simpleName = simpleName;
        this.groupSimpleName = simpleName;
        this.tips = tips;
    }
}
