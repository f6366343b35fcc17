/*
 * Pairs a phone number with a request id; the no-argument constructor leaves both null until the
 * setters fill them.
 */
package app.im.module;

public class PhoneRequest {

    private String phoneNum ;	// 手机号码
    private String reqId ; 	// 请求 ID

    public PhoneRequest (String num , String id) {
        this.phoneNum = num ;
        this.reqId = id ;
    }

    public PhoneRequest() {

    }

    public String getmPhoneNum() {
        return phoneNum;
    }

    public void setmPhoneNum(String mPhoneNum) {
        this.phoneNum = mPhoneNum;
    }

    public String getReqId() {
        return reqId;
    }

    public void setReqId(String mReqId) {
        this.reqId = mReqId;
    }

}
