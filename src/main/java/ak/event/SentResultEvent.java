package ak.event;

import com.asim.protobuf.Akeychat;

/**
 * Failed upload of a message file: the limit code and the server's result.
 */
public class SentResultEvent extends SendResult {

    public Akeychat.OpBaseResult result;

    public SentResultEvent(int code) {
        super(code);
    }
}
