/*
 * String getters hand the form's entered values to the presenter, and the other calls change what
 * the form shows; getIDNO and showToastView are inherited from IdNoView.
 */
package ak.im.ui.view.contract;

import android.graphics.Bitmap;

/**
 * The account application form, driven by AccountApplyPresenterImpl.
 */
public interface IAccountApplyView extends IdNoView {
    String getPhoneNumber();

    String getPassword();

    String getName();

    String getSmsVerifyCode();

    String getOrgName();

    String getRemark();

    String getGender();

    void setCountryTxt(String countryTxt);

    void enableSMSCodeView();

    void disableSMSCodeView();

    void updateGetSmsCodeText(int time);

    void showCommitDialog();

    void dismissCommitDialog();

    void refreshViewAfterFailed();

    void finishActivity();

    void intentToQueryActivity(String phone, String idNo);

    /**
     * Each image setter takes a Bitmap for its own slot: ID front, ID back and organisation
     * certificate.
     */
    void setIDFrontImage(Bitmap bitmap);

    void setIDBackImage(Bitmap bitmap);

    void setOrgCertifyImage(Bitmap bitmap);
}
