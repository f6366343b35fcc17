/*
 * Collects the sign-up form (phone number with its country prefix, SMS code, nickname, gender,
 * password, optional ID number, enterprise and organization) and leaves the flow to a
 * SignUpPresenterImpl. The presenter reads the fields through the ISignUpView getters and drives
 * the screen through the show, hide, enable and animation callbacks. initViews wires the
 * listeners, creates the presenter and registers with EventBus, and onDestroy relies on both
 * having happened. The avatar arrives through onActivityResult: a camera shot (4) or gallery pick
 * (3) is sent to crop, and the crop result (5) is scaled to 100x100, written to two temp files and
 * kept in avatarBitmap, which is set as the user's head image after sign-up succeeds.
 */
package ak.im.ui.activity;

import ak.application.AKApplication;
import ak.event.EnterpriseChangedEvent;
import ak.event.OrgBeanEvent;
import app.im.R;
import app.im.module.EnterpriseInfo;
import app.im.module.HexNumberInputFilter;
import app.im.module.Organization;
import app.im.module.PasswordInputFilter;
import app.im.module.ServerConfig;
import app.im.sdk.manager.AppConfigManager;
import app.im.sdk.manager.UserManager;
import ak.im.ui.view.contract.ISignUpView;
import app.utils.AKeyChatUtils;
import app.utils.BitmapUtils;
import app.utils.FileUtils;
import app.utils.Logger;
import ak.core.SignUpView;
import ak.presenter.impl.SignUpPresenterImpl;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.github.ybq.android.spinkit.SpinKitView;

import de.greenrobot.event.EventBus;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class SignUpActivity extends SwipeBackActivity implements ISignUpView {
    private final String TAG="SignUpActivity";
    private SignUpView presenter;
    private Button signUpButton = null;
    private EditText accountEdit=null, verifyCodeEdit=null, nicknameEdit=null, idNoEdit = null,
    passwordEdit=null;
    private RadioGroup genderGroup =null;
    private RadioButton maleRadio=null,femaleRadio=null;
    /**
     * Starts as "Male" to match the male radio button checked in initViews; the radio group
     * listener keeps it in sync and getGender returns it to the presenter.
     */
    private String gender = "Male";
    private ImageView signUpGuideImg;
    private ImageView displayHideSwitch;
    private SpinKitView loadingView;
    /**
     * Both paths are filled lazily by getThumbPath and getAvatarPath and reset to null before each
     * new shot or pick, so the next crop fetches a fresh file name.
     */
    private String thumbPath=null;
    private String avatarPath=null;
    /**
     * Starts at 0, so the first tap on the SMS button always passes the 2000 ms check.
     */
    private long lastSmsSendTime;
    private File avatarThumbFile;
    private File avatarFile;
    /**
     * The 100x100 avatar built after cropping; it stays null if no avatar was chosen.
     */
    private Bitmap avatarBitmap;
    private View organizationLayout;
    private TextView organizationContent,setOrganizationTv;
    private View organizationDivider;
    private View smsLayout;
    private View smsDivider;
    private View enterpriseLayout;
    private ImageView avatarImg;
    private TextView setEnterpriseTv,enterpriseContent;
    private TextView countryNameTxt;
    private TextView getSmsCodeTxt;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // requestWindowFeature has to run before setContentView adds the content, so it comes
        // first here.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signup);
        initViews();
    }

    @Override
    public void onDestroy() {
        // Pairs with the register call at the end of initViews and releases the presenter before
        // the activity goes.
        EventBus.getDefault().unregister(this);
        presenter.destroy();
        super.onDestroy();
    }

    protected void initViews() {
        findViewById(R.id.title_back_btn).setOnClickListener(view -> finish());
        enterpriseLayout = findViewById(R.id.choose_enterprise_layout);
        enterpriseLayout = findViewById(R.id.choose_enterprise_layout);
        signUpGuideImg = (ImageView) findViewById(R.id.sign_up_guide_img);
        signUpGuideImg.setVisibility(View.VISIBLE);
        avatarImg = (ImageView) findViewById(R.id.shoot_avatar_img);
        // Opens the avatar dialog; its camera, gallery and crop results come back through
        // onActivityResult.
        avatarImg.setOnClickListener(view -> AKeyChatUtils.showDialogAvatarImg(SignUpActivity.this, getIBaseActivity()));
        setEnterpriseTv = (TextView) findViewById(R.id.set_enterprise_tv);
        enterpriseContent = (TextView) findViewById(R.id.enterprise_content);
        countryNameTxt = (TextView) findViewById(R.id.country_name_txt);
        accountEdit=(EditText) findViewById(R.id.account_txt);
        verifyCodeEdit = (EditText) findViewById(R.id.verify_code_edit_text);
        getSmsCodeTxt = (TextView) findViewById(R.id.get_sms_code_txt);
        getSmsCodeTxt.setOnClickListener(view -> {
            // Taps within 2000 ms of the last accepted one are only logged. Example: a request
            // sent at t=10000 ms makes a tap at 11500 (gap 1500) ignored, while one at 12000 goes
            // through.
            if((System.currentTimeMillis()-lastSmsSendTime)<2000){
                Logger.w(TAG,"sorry,i think you find thing,ignore you");
            }else {
                verifyCodeEdit.requestFocus();
                lastSmsSendTime = System.currentTimeMillis();
                // Sends the digits exactly as typed, without the country prefix that
                // getPhoneNumber adds.
                presenter.getSmsVerifyCode(getSimplePhoneNumber());
            }
        });
        nicknameEdit =(EditText) findViewById(R.id.nickname_edit_txt);
        passwordEdit =(EditText) findViewById(R.id.pwd_txt);
        passwordEdit.setFilters(new InputFilter[]{new PasswordInputFilter()});
        displayHideSwitch = (ImageView) findViewById(R.id.display_hide_switch);
        displayHideSwitch.setOnClickListener(view -> {
            String password = getPassword();
            // Only the exact hidden-password type switches to visible; any other input type, the
            // visible one included, switches back to hidden, so the icon and the field always
            // change together.
            if(passwordEdit.getInputType()== (InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD)) {
                passwordEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                displayHideSwitch.setImageResource(R.drawable.pwd_display_green);
            }else {
                displayHideSwitch.setImageResource(R.drawable.pwd_hide_green);
                passwordEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            }
            if(!TextUtils.isEmpty(password)) {
                // The password is read before the type change; this puts the cursor after its last
                // character, and is skipped when the field is empty.
                passwordEdit.setSelection(password.length(), password.length());
            }
        });

        genderGroup =(RadioGroup) findViewById(R.id.gender_radio_grp);
        maleRadio=(RadioButton) findViewById(R.id.gender_radio_male);
        femaleRadio=(RadioButton) findViewById(R.id.gender_radio_female);
        signUpButton=(Button) findViewById(R.id.sign_up_btn);
        loadingView=(SpinKitView) findViewById(R.id.skv_signup_pg);


        final TextView textView=(TextView) findViewById(R.id.tos_text);
        // Clicking the terms text first runs server discovery on an IO thread, then opens
        // WebViewActivity on the main thread; if discovery fails the error is only logged and no
        // page opens.
        ClickableSpan clickableSpan=new ClickableSpan() {
            @Override
            public void onClick(View view) {
                if(AppConfigManager.getInstance().getServer()==null){
                }
                AppConfigManager.getInstance().startDiscover(ServerConfig.getDiscoverUrl(), true, true).subscribeOn(Schedulers.io()).
                        observeOn(AndroidSchedulers.mainThread()).subscribe(config1 -> {
                    Intent intent=new Intent(context,WebViewActivity.class);
                    intent.putExtra("purpose","62c151646774c20e");
                    startActivity(intent);
                }, throwable -> Logger.w(TAG, "discover error:" + throwable.getMessage()));
            }
            @Override
            public void updateDrawState(TextPaint ds) {
                ds.setUnderlineText(false); //去除超链接的下划线
            }
        };
        // The whole formatted terms string, with the app name filled in, is both clickable and
        // coloured, since both spans cover 0 to its length.
        SpannableString spannableString = new SpannableString(String.format(getString(R.string.tos),AKApplication.getAppName()));
        spannableString.setSpan(clickableSpan,0,spannableString.length(),Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        // Context.getColor(int) exists only from API 23 (M), so older devices go through
        // Resources.getColor.
        int color = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? this.getColor(R.color.user_protocol_hint_txt_color) :
                this.getResources().getColor(R.color.user_protocol_hint_txt_color);
        spannableString.setSpan(new ForegroundColorSpan(color),0,spannableString.length(),Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        textView.append(spannableString);
        // Without LinkMovementMethod the TextView would not pass touches to the ClickableSpan.
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        countryNameTxt.setOnClickListener(view -> AKeyChatUtils.startSelectCountry(SignUpActivity.this));
        // The country the number is sent with, as the picker shows it: "Name(+code)".
        setCountry(AKApplication.getCountryName(getCountryCode()) + "(+" + getCountryCode() + ")");
        // The listener is attached only below, so checking the radio here does not fire it; gender
        // is therefore set directly as well.
        maleRadio.setChecked(true);
        gender = "Male";
        genderGroup.setOnCheckedChangeListener((group, checkedId) -> {
            if (checkedId ==  maleRadio.getId()) {
                gender = "Male";
            } else if (checkedId == femaleRadio.getId()) {
                gender = "Female";
            }
        });
        // The click lambdas read the presenter field only when tapped, so the presenter can be
        // created further down without breaking them.
        signUpButton.setOnClickListener(view -> presenter.startSignUp());
        smsLayout = findViewById(R.id.sms_layout);
        smsDivider = findViewById(R.id.sms_divider);
        enterpriseLayout = findViewById(R.id.choose_enterprise_layout);
        organizationLayout = findViewById(R.id.choose_organization_layout);
        organizationContent = (TextView) findViewById(R.id.organization_content);
        setOrganizationTv = (TextView) findViewById(R.id.set_organization_tv);
        organizationDivider = findViewById(R.id.organization_divider);
        // Made only after every view field is found, because the presenter works on this activity
        // through the view interface.
        presenter=new SignUpPresenterImpl(this);
        hideEnterpriseView();
        hideOrganizationView();
        // The SMS row is hidden once here when the configuration has no SMS service; the
        // enterprise event handler repeats this check.
        if(!AppConfigManager.isSupportSmsService()){
            hideSMSView();
        }
        idNoEdit=(EditText) findViewById(R.id.et_id_no);
        // The ID number field stays hidden until the presenter calls displayIDNOView.
        hideIDNOView();
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        FileOutputStream imageOut = null;
        Uri cropImageUri = null;
        switch (resultCode) {
            case RESULT_OK:
                switch (requestCode) {
                    case 4://拍完照回调
                        // Clearing both paths makes getAvatarPath hand out a new file name for
                        // this crop's output.
                        avatarPath = null;
                        thumbPath = null;
                        File file = new File(FileUtils.getShotAvatarImageNameBeforeSignUp());
                        Uri uri = AKeyChatUtils.getUriByFileProvider(SignUpActivity.this,file);
                        if(uri!=null) {
                            Logger.i(TAG, "crop :" + uri.toString());
                            //设置对应的路径
                            String avatartBeforeSignUpPath = getAvatarPath();
                            // The crop writes its result to the avatar path, which case 5 falls
                            // back to when the crop returns no data URI.
                            cropImageUri = Uri.fromFile(new File(avatartBeforeSignUpPath));
                            AKeyChatUtils.crop(uri, cropImageUri,SignUpActivity.this);//裁剪图片
                        }
                        break;
                    case 5://裁剪完成的回调
                        if (data == null) {
                            Logger.w(TAG, "null data");
                        }else{
                            Uri croppedUri=data.getData();
                            Bitmap croppedBitmap;
                            if(croppedUri!=null){
                                // The returned URI is rebuilt as a file URI from its encoded path
                                // before the bitmap is loaded.
                                croppedUri=Uri.fromFile(new File(croppedUri.getEncodedPath()));
                                croppedBitmap = BitmapUtils.getBitMapFromUri(croppedUri);
                            }else{
                                // With no URI in the result, the thumb path is tried; if it is not
                                // a valid path, a 100x100 thumbnail is read from avatarPath, the
                                // crop output set in case 4 or 3.
                                String thumbFileStr = getThumbPath();
                                boolean exists = FileUtils.checkPathValid(thumbFileStr);
                                if (!exists) {
                                    Logger.w(TAG,"file not exist");
                                    croppedBitmap = BitmapUtils.getImageThumbnail(avatarPath,100,100);//获取并压缩图片
                                    avatarBitmap = croppedBitmap;//设置本地缓存图片为压缩后的图片
                                }else {
                                    croppedUri = Uri.fromFile(new File(thumbFileStr));
                                    croppedBitmap = BitmapUtils.getBitMapFromUri(croppedUri);
                                    avatarBitmap = BitmapUtils.zoomBitmap(croppedBitmap, 100, 100);
                                }
                            }
                            // Whichever branch ran above, avatarBitmap is rebuilt here as 100x100
                            // from croppedBitmap.
                            avatarBitmap = BitmapUtils.zoomBitmap(croppedBitmap, 100, 100);
                            avatarImg.setImageBitmap(avatarBitmap);
                            // Two files are written: the full cropped bitmap to avatarFile and the
                            // 100x100 avatarBitmap to avatarThumbFile, both as PNG, a lossless
                            // format for which the quality value of 100 has no effect.
                            String filename_tmp = FileUtils.getAvatarTempImageNameBeforeSignUp();
                            String filename_thumb_tmp = FileUtils.getAvatarTempImageNameForThumbBeforeSignUp();
                            avatarFile = new File(filename_tmp);
                            avatarThumbFile = new File(filename_thumb_tmp);
                            FileOutputStream out = null;
                            try {
                                imageOut =new FileOutputStream(avatarFile);
                                out = new FileOutputStream(avatarThumbFile);
                                croppedBitmap.compress(Bitmap.CompressFormat.PNG, 100, imageOut);//将截取的原始头像图片添加到本地
                                avatarBitmap.compress(Bitmap.CompressFormat.PNG, 100, out);//将截取的缩略头像图片添加到本地
                            } catch (FileNotFoundException e) {
                                // A file that cannot be opened is only printed; the avatar shown
                                // on screen is kept.
                                e.printStackTrace();
                            } finally {
                                if (imageOut != null || out != null) {
                                    try {
                                        if (imageOut != null) imageOut.close();
                                        if (out != null) out.close();
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                        break;
                    case 3://选取图片的回调
                        avatarPath = null;
                        thumbPath = null;
                        if(data != null) {
                            Uri uri2 = data.getData();
                            String avatartBeforeSignUpPath = getAvatarPath();
                            AKeyChatUtils.crop(uri2, Uri.fromFile(new File(avatartBeforeSignUpPath)),SignUpActivity.this);//裁剪图片
                        }
                        break;
                    case 25://选择国家的回调
                        if(data == null) {
                            Logger.w(TAG, "null data-country-select");
                        }else{
                            String countryName = data.getStringExtra("countryName");
                            String countryCode = data.getStringExtra("countryNumber");
                            // The picker returns the name and dialling number as extras; the
                            // presenter decides what the country label shows.
                            presenter.handleSelectCountry(countryName,countryCode);
                        }
                        break;
                }
                break;
            default:
                break;
        }
    }

    private String getThumbPath() {
        // Falls back to the thumb temp name from FileUtils on first use and then keeps returning
        // the same string.
        if (thumbPath == null) {
            thumbPath = FileUtils.getAvatarTempImageNameForThumb();
        }
        return thumbPath;
    }

    private String getAvatarPath() {
        // Falls back to the pre-sign-up avatar temp name on first use; cases 4 and 3 null it first
        // so each crop gets a new name.
        if (avatarPath == null) {
            avatarPath = FileUtils.getAvatarTempImageNameBeforeSignUp();
        }
        return avatarPath;
    }

    @Override
    public void startSignUpAnimation() {
        // Swaps the button for the spinner; stopSignUpAnimation reverses the swap.
        signUpButton.setVisibility(View.GONE);
        loadingView.setVisibility(View.VISIBLE);
    }

    @Override
    public void stopSignUpAnimation() {
        loadingView.setVisibility(View.GONE);
        signUpButton.setVisibility(View.VISIBLE);
    }

    @Override
    public void disableSignUpView() {
        setEnterpriseTv.setEnabled(false);
        countryNameTxt.setEnabled(false);
        accountEdit.setEnabled(false);
        verifyCodeEdit.setEnabled(false);
        // The SMS button is disabled here but enableSignUpView leaves it alone; it is turned back
        // on through updateGetSmsCodeText or enableGetSMSCodeView.
        getSmsCodeTxt.setEnabled(false);
        nicknameEdit.setEnabled(false);
        genderGroup.setEnabled(false);
        passwordEdit.setEnabled(false);
        signUpButton.setEnabled(false);
        // Gives the disabled button its pressed background; enableSignUpView restores the
        // selector.
        signUpButton.setBackgroundResource(R.drawable.btn_positive_pressed);
    }

    @Override
    public String getContentFormView() {
        // Returns the trimmed enterprise name shown in the enterprise row.
        return enterpriseContent.getText().toString().trim();
    }

    @Override
    public void enableSignUpView() {
        setEnterpriseTv.setEnabled(true);
        countryNameTxt.setEnabled(true);
        accountEdit.setEnabled(true);
        verifyCodeEdit.setEnabled(true);
        nicknameEdit.setEnabled(true);
        genderGroup.setEnabled(true);
        passwordEdit.setEnabled(true);
        signUpButton.setEnabled(true);
        signUpButton.setBackgroundResource(R.drawable.btn_positive_selector);
    }

    @Override
    public String getNickname() {
        return nicknameEdit.getText().toString().trim();
    }

    @Override
    public String getPhoneNumber() {
        String countryCode = getCountryCode();
        // Numbers for country code 86 are returned as typed; others get "00" plus the code in
        // front. Example: code 44 and input "7700900123" give "00447700900123".
        return "86".equals(countryCode)?accountEdit.getText().toString().trim():
                "00"+countryCode+accountEdit.getText().toString().trim();
    }

    @Override
    public String getSimplePhoneNumber() {
        return accountEdit.getText().toString().trim();
    }

    @Override
    public String getPassword(){
        return passwordEdit.getText().toString().trim();
    }
    @Override
    public String getCountryCode() {
        return AppConfigManager.getInstance().getCountryCode();
    }

    @Override
    public String getSmsVerifyCode() {
        // Without an SMS service the field is hidden, so the fixed string "1024" is returned in
        // place of its text.
        return !AppConfigManager.isSupportSmsService()?"1024": verifyCodeEdit.getText().toString().trim();
    }

    @Override
    public void setCountry(String countryName){
        countryNameTxt.setText(countryName);
    }

    @Override
    public void showToastView(String msg) {
        showToast(msg);
    }

    @Override
    public void updateGetSmsCodeText(int time) {
        // A positive time shows the countdown text and disables the button; 0 or below restores
        // the normal label and enables it. Example: 30 fills x_s_resend with 30.
        if(time>0){
            getSmsCodeTxt.setText(String.format(getString(R.string.x_s_resend),Integer.valueOf(time)));
            disableGetSMSCodeView();
        }else {
            getSmsCodeTxt.setText(getString(R.string.get_verify_code));
            enableGetSMSCodeView();
        }
    }

    @Override
    public void hideCountryView() {
        countryNameTxt.setVisibility(View.GONE);
    }

    @Override
    public void hideEnterpriseView() {
        enterpriseLayout.setVisibility(View.GONE);
        // The divider becomes INVISIBLE, not GONE, so it keeps its space in the layout while the
        // enterprise row is removed.
        findViewById(R.id.server_divider).setVisibility(View.INVISIBLE);
    }

    @Override
    public void displayCountryView() {
        countryNameTxt.setVisibility(View.VISIBLE);
    }

    @Override
    public void displayEnterpriseView() {
        enterpriseLayout.setVisibility(View.VISIBLE);
        findViewById(R.id.server_divider).setVisibility(View.VISIBLE);
    }

    @Override
    public String getGender() {
        return gender;
    }

    @Override
    public void refreshLoginViewAfterSignUpSuccess() {
        showToastView(getString(R.string.register_success));
        // avatarBitmap is null here if no avatar was cropped during this session.
        UserManager.getInstance().getUserMe().setHeadImg(avatarBitmap);
        finish();
    }

    @Override
    public void refreshLoginViewAfterSignUpFailed() {
        // Returns the form to its editable state and swaps the spinner back to the button so the
        // user can retry.
        enableSignUpView();
        stopSignUpAnimation();
    }

    @Override
    public void displayOrganizationView() {
        // Each view is null-checked before its visibility is changed.
        if(organizationLayout!=null)organizationLayout.setVisibility(View.VISIBLE);
        if(organizationDivider!=null)organizationDivider.setVisibility(View.VISIBLE);
    }

    @Override
    public void hideSMSView() {
        if(smsLayout!=null)smsLayout.setVisibility(View.GONE);
        if(smsDivider!=null)smsDivider.setVisibility(View.GONE);
    }

    @Override
    public void hideOrganizationView() {
        if(organizationLayout!=null)organizationLayout.setVisibility(View.GONE);
        if(organizationDivider!=null)organizationDivider.setVisibility(View.GONE);
    }

    @Override
    public void inflateOrgView(Organization org) {
        // With no organization or content view only the label becomes "unset"; any organization
        // name shown earlier stays in place.
        if(org!=null&&organizationContent!=null) {
            organizationContent.setText(org.getDisplayName());
            setOrganizationTv.setText(getString(R.string.set));
        }else {
            setOrganizationTv.setText(getString(R.string.unset));
        }
    }

    @Override
    public void displayIDNOView() {
        idNoEdit.setVisibility(View.VISIBLE);
        // setFilters replaces the whole filter list, so the field takes only what
        // HexNumberInputFilter accepts, up to 18 characters.
        idNoEdit.setFilters(new InputFilter[]{new HexNumberInputFilter(),
                new InputFilter.LengthFilter(18)
        });
        findViewById(R.id.divider_id_no).setVisibility(View.VISIBLE);
    }

    @Override
    public void hideIDNOView() {
        idNoEdit.setVisibility(View.GONE);
        findViewById(R.id.divider_id_no).setVisibility(View.GONE);
    }

    @Override
    public void disableGetSMSCodeView() {
        // The lowered alpha shows the disabled state while the countdown runs.
        getSmsCodeTxt.setAlpha(0.6f);
        getSmsCodeTxt.setEnabled(false);
    }

    @Override
    public void enableGetSMSCodeView() {
        getSmsCodeTxt.setAlpha(1f);
        getSmsCodeTxt.setEnabled(true);
    }

    @Override
    public String getIDNO() {
        return idNoEdit.getText().toString().trim();
    }

    @SuppressWarnings("UnusedDeclaration")
    public void onEventMainThread(EnterpriseChangedEvent event) {
        EnterpriseInfo info= event.enterpriseInfo;
        // A null enterpriseInfo leaves the current name in place; a non-null one replaces it.
        if(info!=null)enterpriseContent.setText(info.enterpriseName);
        // Checked again after every enterprise change; this handler can hide the SMS row but never
        // shows it.
        if(!AppConfigManager.isSupportSmsService()){
            hideSMSView();
        }
    }

    @SuppressWarnings("UnusedDeclaration")
    public void onEventMainThread(OrgBeanEvent event) {
        // Null beans and events of any type other than TYPE_SIGN_UP are logged and dropped; the
        // rest go to the presenter and are shown in the organization row.
        if(event.orgBean==null){
            Logger.w(TAG,"illegal org bean");
            return;
        }
        if(event.type!= OrgBeanEvent.TYPE_SIGN_UP){
            Logger.w(TAG,"not my event");
            return;
        }
        presenter.setmOrgBean(event.orgBean);
        inflateOrgView(event.orgBean);
    }
}
