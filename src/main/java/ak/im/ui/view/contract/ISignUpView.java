/*
 * String getters hand the sign-up form's entered values to the presenter, while paired calls
 * (display and hide, enable and disable, start and stop) switch parts of the form on and off, such
 * as the country, enterprise, organisation and ID number views; getIDNO and showToastView come
 * from IdNoView.
 */
package ak.im.ui.view.contract;

import app.im.module.Organization;

/**
 * The sign-up form (SignUpActivity) as driven by SignUpPresenterImpl.
 */
public interface ISignUpView extends IdNoView {
    void startSignUpAnimation();

    void stopSignUpAnimation();

    void disableSignUpView();

    String getContentFormView();

    void enableSignUpView();

    String getNickname();

    String getPhoneNumber();

    String getSimplePhoneNumber();

    String getPassword();

    String getCountryCode();

    String getSmsVerifyCode();

    void setCountry(String countryName);

    void updateGetSmsCodeText(int time);

    void hideCountryView();

    void hideEnterpriseView();

    void displayCountryView();

    void displayEnterpriseView();

    String getGender();

    /**
     * The two refresh calls, one for each sign-up outcome, let the view reset itself after success
     * or after failure.
     */
    void refreshLoginViewAfterSignUpSuccess();

    void refreshLoginViewAfterSignUpFailed();

    void displayOrganizationView();

    void hideSMSView();

    void hideOrganizationView();

    void inflateOrgView(Organization org);

    void displayIDNOView();

    void hideIDNOView();

    void disableGetSMSCodeView();

    void enableGetSMSCodeView();
}
