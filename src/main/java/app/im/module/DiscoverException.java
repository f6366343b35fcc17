/*
 * Unchecked exception that carries a numeric code and a description in public fields; the
 * description is not passed to RuntimeException, so getMessage() returns null.
 */
package app.im.module;

/**
 * 发现异常类DiscoverException。
 *
 */
public class DiscoverException extends RuntimeException{

    /**
     * 未知异常
     */
    public static int UNKNOW = -1;

    /**
     * 未选择企业号异常。
     */
    public static int HAS_NOT_CHOOSE_ENTERPRISE = 1;

    /**
     * 异常描述
     */
    public String mDes;

    /**
     * 异常码
     */
    public int mCode;

    public DiscoverException(String des, int code) {
        this.mDes = des;
        this.mCode = code;
    }

}
