/*
 * Declares the contract for an account application form: boolean checks on fields, fetching and
 * checking SMS codes, choosing a country and images, and submitting the form. doAccountApply takes
 * an AccountApplyBuilder filled from the form and emits ApiResult, the same type handleApplyResult
 * accepts. Because it extends IdNoChecker, implementers must also supply checkIDNO, which returns
 * a short.
 */
package ak.core;

import app.im.module.ApiResult;

import android.net.Uri;
import android.text.TextUtils;

import java.io.File;

public interface AccountApplyView extends IdNoChecker {
    boolean checkName();

    boolean checkAccount();

    boolean checkGander();

    void getSmsVerifyCode(String cellphone);

    void startCommit();

    String verifySmsCodeValidity(String code, String cellphone);

    io.reactivex.Observable<String> getSmsVerifyCodeObservable(String cellphone);

    /**
     * Declared with throws Throwable, so every caller must catch Throwable or declare it too.
     */
    String getRequestId(String smsCodeProviderId) throws Throwable;

    boolean checkSmsVerifyCode();

    boolean checkOrgName();

    io.reactivex.Observable<ApiResult> doAccountApply(AccountApplyBuilder builder);

    void handleApplyResult(ApiResult data);

    boolean checkPassword();

    void cancelCountDownTimer();

    void handleSelectCountry(String countryCode, String countryName);

    void handleSomethingAfterChooseImage(Uri uri);

    /**
     * Overload of the Uri version above that takes a String instead.
     */
    void handleSomethingAfterChooseImage(String realPathFromUri);

    File getCurrentSetImageFile();

    String getOrgNameFileName();

    String getIDFrontFileName();

    String getIDBackFileName();

    File getOrgNameFile();

    File getIDFrontFile();

    File getIDBackFile();

    void destroy();

    void setCurrentSetImageType(short type);

    short getCurrentSetImageType();

    /**
     * Fluent holder for the application values. The constructor is private, so instances come only
     * from newBuilder, and each setter returns this so calls chain. setGroup is the only setter
     * that filters its input; the others store whatever they get, null included.
     */
    class AccountApplyBuilder {
        private String nickname;
        private String gander;
        private String password;
        private String smsCode;
        private String reqId;
        /**
         * group, idNo and remark start as empty strings, so their getters return "" when never
         * set; nickname, gander, password, smsCode and reqId start as null.
         */
        private String group = "";
        private String idNo = "";
        private String remark = "";

        private AccountApplyBuilder() {
        }

        public static AccountApplyBuilder newBuilder() {
            return new AccountApplyBuilder();
        }

        public AccountApplyBuilder setReqid(String reqId) {
            this.reqId = reqId;
            return this;
        }

        public AccountApplyBuilder setNickname(String nickname) {
            this.nickname = nickname;
            return this;
        }

        public AccountApplyBuilder setGander(String sex) {
            this.gander = sex;
            return this;
        }

        public AccountApplyBuilder setPassword(String passcode) {
            this.password = passcode;
            return this;
        }

        public AccountApplyBuilder setRemark(String remark) {
            this.remark = remark;
            return this;
        }

        public AccountApplyBuilder setIDNO(String idNo) {
            this.idNo = idNo;
            return this;
        }

        public AccountApplyBuilder setSMSCode(String smsCode) {
            this.smsCode = smsCode;
            return this;
        }

        public String getGroup() {
            return group;
        }

        /**
         * Null or empty input is ignored and the current value is kept. setGroup("") leaves the
         * default, setGroup("A") stores "A", and a later setGroup(null) still leaves "A".
         */
        public AccountApplyBuilder setGroup(String group) {
            if (!TextUtils.isEmpty(group))
                this.group = group;
            return this;
        }

        public String getNickname() {
            return nickname;
        }

        public String getGander() {
            return gander;
        }

        public String getPassword() {
            return password;
        }

        public String getSMSCode() {
            return smsCode;
        }

        public String getReqId() {
            return reqId;
        }

        public String getIDNO() {
            return idNo;
        }

        public String getRemark() {
            return remark;
        }

        /**
         * Prints reqId, nickname, gander and password under the label SignUpBuilder; smsCode,
         * group, idNo and remark are left out.
         */
        @Override
        public String toString() {
            return "SignUpBuilder{" +
                    "reqId='" + reqId + '\'' +
                    ", nickname='" + nickname + '\'' +
                    ", gander='" + gander + '\'' +
                    ", passcode='" + password + '\'' +
                    '}';
        }
    }
}
