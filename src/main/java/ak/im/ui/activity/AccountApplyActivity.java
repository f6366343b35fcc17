/*
 * Account application form that acts as the view for AccountApplyPresenterImpl. The presenter
 * pulls field values through the getters and pushes results back through the set, show, enable and
 * intent methods. Picking a picture is done in two steps: the picture type is stored in the
 * presenter, then the gallery result is handed back to it. The SMS code button is driven by
 * updateGetSmsCodeText countdown calls. The presenter is created in initViews, and onDestroy
 * destroys it.
 */
package ak.im.ui.activity;

import app.im.R;
import app.im.sdk.manager.AppConfigManager;
import ak.im.ui.view.contract.IAccountApplyView;
import app.utils.AKeyChatUtils;
import ak.core.AccountApplyView;
import ak.presenter.impl.AccountApplyPresenterImpl;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

/**
 * Account application screen that serves as the view for AccountApplyPresenterImpl: phone and SMS
 * code, password, name, gender, ID number, organisation, remark and the three ID pictures, each
 * picked from the gallery. A successful application opens QueryApplyActivity.
 */
public class AccountApplyActivity extends SwipeBackActivity implements IAccountApplyView {
    private AccountApplyView presenter;
    private EditText accountEdit, verifyCodeEdit, pwdEdit, nameEdit, idNoEdit, orgNameEdit, remarkEdit;
    private TextView countryNameTxt, getSmsCodeTxt;
    private RadioButton maleRadio, femaleRadio;
    private ImageView idFrontImg, idBackImg, orgCertifyImg;
    /**
     * Starts as "Male" to match the male radio button, which is checked before the change listener
     * is attached, so that first check never reaches the listener.
     */
    private String gender = "Male";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The window feature has to be requested before super.onCreate and setContentView set up
        // the content.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_apply);
        initViews();
    }

    @Override
    public void onDestroy() {
        // presenter is assigned in initViews during onCreate, so it exists here.
        presenter.destroy();
        super.onDestroy();
    }

    /**
     * Each picture view records which picture comes next (1 ID front, 2 ID back, 3 organisation
     * certificate) and opens the gallery; the answer comes back as request 3.
     */
    protected void initViews() {
        countryNameTxt = (TextView) findViewById(R.id.country_name_txt);
        countryNameTxt.setOnClickListener(view -> AKeyChatUtils.startSelectCountry(AccountApplyActivity.this));
        accountEdit = (EditText) findViewById(R.id.account_txt);
        verifyCodeEdit = (EditText) findViewById(R.id.verify_code_edit_text);
        getSmsCodeTxt = (TextView) findViewById(R.id.get_sms_code_txt);
        // The click handler reads the presenter field only when clicked, so it is already set even
        // though it is created after this line.
        getSmsCodeTxt.setOnClickListener(view -> {
            verifyCodeEdit.requestFocus();
            presenter.getSmsVerifyCode(getPhoneNumber());
        });
        pwdEdit = (EditText) findViewById(R.id.pwd_txt);
        nameEdit = (EditText) findViewById(R.id.nickname_edit_txt);
        maleRadio = (RadioButton) findViewById(R.id.gender_radio_male);
        femaleRadio = (RadioButton) findViewById(R.id.gender_radio_female);
        maleRadio.setChecked(true);
        ((RadioGroup) findViewById(R.id.gender_radio_grp)).setOnCheckedChangeListener((group, checkedId) -> {
            if (checkedId == maleRadio.getId()) {
                gender = "Male";
            } else if (checkedId == femaleRadio.getId()) {
                gender = "Female";
            }
        });
        idNoEdit = (EditText) findViewById(R.id.et_id_no);
        orgNameEdit = (EditText) findViewById(R.id.et_org_name);
        remarkEdit = (EditText) findViewById(R.id.et_remark);
        idFrontImg = (ImageView) findViewById(R.id.iv_id_front);
        idFrontImg.setOnClickListener(view -> chooseImage((short) 1));
        idBackImg = (ImageView) findViewById(R.id.iv_id_back);
        idBackImg.setOnClickListener(view -> chooseImage((short) 2));
        orgCertifyImg = (ImageView) findViewById(R.id.iv_org_certify);
        orgCertifyImg.setOnClickListener(view -> chooseImage((short) 3));
        findViewById(R.id.btn_commit).setOnClickListener(view -> presenter.startCommit());
        // Created after every view is found, because the presenter may call back into the view
        // methods.
        presenter = new AccountApplyPresenterImpl(this);
        setCountryTxt("(+" + AppConfigManager.getInstance().getCountryCode() + ")");
    }

    private void chooseImage(short type) {
        // Stores the picture type in the presenter before the gallery opens. The result from
        // request 3 carries no type, so the presenter uses this value to decide which picture it
        // fills.
        presenter.setCurrentSetImageType(type);
        startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), 3);
    }

    /**
     * Only RESULT_OK is handled: request 3 is a picked picture, 25 the country picker.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled picker, or one with no data, is ignored for both requests.
        if (resultCode != RESULT_OK || data == null) {
            return;
        }
        if (requestCode == 3 && data.getData() != null) {
            presenter.handleSomethingAfterChooseImage(data.getData());
        } else if (requestCode == 25) {
            presenter.handleSelectCountry(data.getStringExtra("countryName"), data.getStringExtra("countryNumber"));
        }
    }

    /**
     * Code "86" gives the bare number, any other code "00"+code+number.
     */
    @Override
    public String getPhoneNumber() {
        String countryCode = AppConfigManager.getInstance().getCountryCode();
        String phone = accountEdit.getText().toString().trim();
        // For example, country code "852" and phone "12345678" give "0085212345678", while code
        // "86" gives "12345678".
        return "86".equals(countryCode) ? phone : "00" + countryCode + phone;
    }

    @Override
    public String getPassword() {
        return pwdEdit.getText().toString().trim();
    }

    @Override
    public String getName() {
        return nameEdit.getText().toString().trim();
    }

    @Override
    public String getSmsVerifyCode() {
        return verifyCodeEdit.getText().toString().trim();
    }

    @Override
    public String getOrgName() {
        return orgNameEdit.getText().toString().trim();
    }

    @Override
    public String getRemark() {
        return remarkEdit.getText().toString().trim();
    }

    @Override
    public String getGender() {
        return gender;
    }

    @Override
    public String getIDNO() {
        return idNoEdit.getText().toString().trim();
    }

    @Override
    public void showToastView(String msg) {
        showToast(msg);
    }

    @Override
    public void setCountryTxt(String countryTxt) {
        countryNameTxt.setText(countryTxt);
    }

    @Override
    public void enableSMSCodeView() {
        getSmsCodeTxt.setAlpha(1f);
        getSmsCodeTxt.setEnabled(true);
    }

    @Override
    public void disableSMSCodeView() {
        getSmsCodeTxt.setAlpha(0.6f);
        getSmsCodeTxt.setEnabled(false);
    }

    @Override
    public void updateGetSmsCodeText(int time) {
        // For example, time 30 shows the resend text formatted with 30 and disables the button,
        // while 0 restores the get-code text and enables it again.
        if (time > 0) {
            getSmsCodeTxt.setText(String.format(getString(R.string.x_s_resend), time));
            disableSMSCodeView();
        } else {
            getSmsCodeTxt.setText(getString(R.string.get_verify_code));
            enableSMSCodeView();
        }
    }

    @Override
    public void showCommitDialog() {
        getIBaseActivity().showPGDialog(getString(R.string.ak_apply_committing));
    }

    @Override
    public void dismissCommitDialog() {
        getIBaseActivity().dismissPGDialog();
    }

    @Override
    public void refreshViewAfterFailed() {
        // A failed commit only closes the progress dialog. The form keeps its entries so it can be
        // sent again.
        dismissCommitDialog();
    }

    @Override
    public void finishActivity() {
        finish();
    }

    @Override
    public void intentToQueryActivity(String phone, String idNo) {
        // Opens QueryApplyActivity with the phone and ID number under "phone_key" and "id_key".
        // This screen is not finished here.
        Intent intent = new Intent(this, QueryApplyActivity.class);
        intent.putExtra("phone_key", phone);
        intent.putExtra("id_key", idNo);
        startActivity(intent);
    }

    @Override
    public void setIDFrontImage(Bitmap bitmap) {
        idFrontImg.setImageBitmap(bitmap);
    }

    @Override
    public void setIDBackImage(Bitmap bitmap) {
        idBackImg.setImageBitmap(bitmap);
    }

    @Override
    public void setOrgCertifyImage(Bitmap bitmap) {
        orgCertifyImg.setImageBitmap(bitmap);
    }
}
