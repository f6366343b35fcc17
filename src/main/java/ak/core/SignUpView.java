/*
 * Declares the contract for sign-up: field checks, SMS code handling, country and organization
 * selection, and submission. doSignUp takes a SignUpBuilder and returns a String, the type
 * handleSignUpResult accepts. It declares checkIDNO with IdNoChecker's signature but does not
 * extend that interface, so it cannot be used where an IdNoChecker is expected.
 */
package ak.core;

import app.im.module.Organization;

import android.text.TextUtils;

public interface SignUpView {
    boolean checkNickname();

    boolean checkPassword();

    boolean checkAccount();

    short checkIDNO();

    void getSmsVerifyCode(String cellphone);

    void startSignUp();

    String doSignUp(SignUpBuilder builder);

    void handleSignUpResult(String data);

    boolean checkSmsVerifyCode();

    boolean checkServer();

    void destroy();

    void cancelCountDownTimer();

    String verifySmsCodeValidity(String code, String cellphone);

    io.reactivex.Observable<String> getSmsVerifyCodeObservable(String cellphone);

    /**
     * Unlike AccountApplyView's version, this returns an Observable. It still declares throws
     * Throwable, so callers must handle Throwable at the call itself, while errors emitted later
     * travel through the stream.
     */
    io.reactivex.Observable<String> getRequestId(String smsCodeProviderId) throws Throwable;

    void handleSelectCountry(String countryCode, String countryName);

    void setmOrgBean(Organization o);

    /**
     * Fluent holder for the sign-up values. The private constructor forces creation through
     * newBuilder, and each setter returns this so calls chain. group and idNo default to empty
     * strings; every other field defaults to null.
     */
    class SignUpBuilder {
        private String nickname;
        private String sex;
        private String sn;
        private String passcode;
        private String keydata;
        private String reqId;
        private String orgId;
        private String group = "";
        private String idNo = "";

        private SignUpBuilder() {
        }

        public SignUpBuilder setReqid(String reqId) {
            this.reqId = reqId;
            return this;
        }

        public static SignUpBuilder newBuilder() {
            return new SignUpBuilder();
        }

        public SignUpBuilder setNickname(String nickname) {
            this.nickname = nickname;
            return this;
        }

        public SignUpBuilder setSex(String sex) {
            this.sex = sex;
            return this;
        }

        public SignUpBuilder setSN(String sn) {
            this.sn = sn;
            return this;
        }

        public SignUpBuilder setPasscode(String pwd) {
            this.passcode = pwd;
            return this;
        }

        public SignUpBuilder setIDNO(String idNo) {
            this.idNo = idNo;
            return this;
        }

        public SignUpBuilder setKeydata(String keydata) {
            this.keydata = keydata;
            return this;
        }

        public String getOrgId() {
            return orgId;
        }

        public SignUpBuilder setOrgId(String orgId) {
            this.orgId = orgId;
            return this;
        }

        public String getGroup() {
            return group;
        }

        /**
         * Ignores null or empty input: setGroup("") keeps the current value, and setGroup("B")
         * replaces it with "B".
         */
        public SignUpBuilder setGroup(String group) {
            if (!TextUtils.isEmpty(group))
                this.group = group;
            return this;
        }

        public String getIdNO() {
            return idNo;
        }

        public String getNickname() {
            return nickname;
        }

        public String getSex() {
            return sex;
        }

        public String getSn() {
            return sn;
        }

        public String getPasscode() {
            return passcode;
        }

        public String getKeydata() {
            return keydata;
        }

        public String getReqId() {
            return reqId;
        }

        @Override
        public String toString() {
            // Prints reqId, nickname, sex, sn, passcode and keydata; orgId, group and idNo are
            // left out.
            return "SignUpBuilder{" +
                    "reqId='" + reqId + '\'' +
                    ", nickname='" + nickname + '\'' +
                    ", sex='" + sex + '\'' +
                    ", sn='" + sn + '\'' +
                    ", passcode='" + passcode + '\'' +
                    ", keydata='" + keydata + '\'' +
                    '}';
        }
    }
}
