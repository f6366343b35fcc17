package app.im.module;

import com.asim.protobuf.Akeychat;

/**
 * The server refused an upload token: carries the server's result (non-zero return code and its
 * description). Unchecked, since the token queries throw it without declaring it.
 */
public class TokenException extends RuntimeException {

    /**
     * 服务器返回的结果
     */
    public Akeychat.OpBaseResult mResult;

    public TokenException(Akeychat.OpBaseResult result) {
        super(result == null ? null : result.getDescription());
        this.mResult = result;
    }
}
