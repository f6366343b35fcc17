package ak.event;

import com.asim.protobuf.Akeychat;

/**
 * Failed upload of a group-chat file: the limit code and the server's result.
 */
public class FileMsgUploadEvent extends SendResult {

    public Akeychat.OpBaseResult result;

    public FileMsgUploadEvent(int code) {
        super(code);
    }
}
