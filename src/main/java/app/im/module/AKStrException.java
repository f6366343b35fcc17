package app.im.module;

/**
 * Failure that carries a text to show to the user as it is (for example the description the server
 * returned). Unchecked, since it is thrown from callbacks and constructors that declare nothing.
 */
public class AKStrException extends RuntimeException {

    /**
     * 异常描述，直接展示给用户
     */
    public String des;

    /**
     * 服务器返回的错误码，-1 表示没有错误码
     */
    public int errorCode = -1;

    public AKStrException(String des) {
        super(des);
        this.des = des;
    }
}
