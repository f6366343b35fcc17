package ak.event;

/**
 * A limit was reached. limitCode 1, 2 and 3 carry the ChatMessage concerned in data, 7 and the
 * codes with bit 0x10 an Akeychat.OpBaseResult.
 */
public class LimitNotifyEvent {

    public int limitCode;
    public Object data;
}
