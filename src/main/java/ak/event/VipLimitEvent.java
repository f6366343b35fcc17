package ak.event;

/**
 * A limit was reached. code 1 carries the ChatMessage concerned in data, 7 and the codes with bit
 * 0x10 an Akeychat.OpBaseResult.
 */
public class VipLimitEvent {

    public int code;
    public Object data;
}
