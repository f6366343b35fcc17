package ak.event;

import com.asim.protobuf.Akeychat;

/**
 * Failed upload of a single-chat file: the limit code and the server's result.
 */
public class UploadResult extends SendResult {

    public Akeychat.OpBaseResult serverResult;

    public UploadResult(int code) {
        super(code);
    }
}
