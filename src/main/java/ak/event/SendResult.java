package ak.event;

/**
 * Result handed to a SentResultListener when a file upload failed: code is the limit code of the
 * storage used (16, 17 or 18 for the cloud storages, 7 otherwise).
 */
public class SendResult {

    public int code;

    public SendResult(int code) {
        this.code = code;
    }
}
