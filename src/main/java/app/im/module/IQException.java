package app.im.module;

/**
 * Failure of an IQ request to the server: the request could not be sent (OFFLINE), no reply came
 * in time (TIMEOUT), or the server answered with an internal error (SERVER_INTERNAL_ERR). Unchecked,
 * since the query methods throw it without declaring it.
 */
public class IQException extends RuntimeException {

    /**
     * 未连接服务器或发送失败
     */
    public static final int OFFLINE = 1;

    /**
     * 等待服务器应答超时
     */
    public static final int TIMEOUT = 2;

    /**
     * 服务器内部错误
     */
    public static final int SERVER_INTERNAL_ERR = 3;

    /**
     * 错误码，OFFLINE、TIMEOUT 或 SERVER_INTERNAL_ERR
     */
    public int status_code;

    public IQException(int statusCode) {
        super("iq failed, status code:" + statusCode);
        this.status_code = statusCode;
    }
}
