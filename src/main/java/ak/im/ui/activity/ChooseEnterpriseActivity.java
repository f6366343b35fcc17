/*
 * Lets the user type an enterprise ID, has the presenter look it up, and switches the screen
 * between an input state and a result state that shows the enterprise logo and name. The confirm
 * button serves both states. Its current label decides whether a press submits a query or commits
 * the shown enterprise as the server. Committing tears down the database helper and the session
 * manager, applies any temporary server config and resets the connection. The presenter is built
 * in onCreate with this activity as its view. The view-interface methods here are the callbacks it
 * can drive.
 */
package ak.im.ui.activity;

import ak.db.DataBaseHelper;
import ak.core.EnterpriseChooseView;
import ak.presenter.impl.ChooseEnterprisePresenter;
import ak.view.ConfirmDialog;

import app.im.AppContext;
import app.im.R;
import app.im.Constants;
import app.im.module.EnterpriseInfo;
import app.im.module.ServerConfig;
import app.im.sdk.manager.AppConfigManager;
import app.im.sdk.manager.ConnectionManager;
import app.im.sdk.manager.EnterpriseManager;
import app.im.sdk.manager.SessionManager;
import ak.im.ui.view.contract.ChooseEnterpriseView;
import app.utils.StringUtils2;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;

public class ChooseEnterpriseActivity extends SwipeBackActivity implements ChooseEnterpriseView {
    private static String TAG = ChooseEnterpriseActivity.class.getSimpleName();
    private TextView titleBackBtn = null;
    private EditText enterpriseNameEdit = null;
    private Button confirmBtn = null;
    private Button chooseAgainBtn = null;
    private View enterpriseInfoLayout = null;
    private ImageView enterpriseLogo = null;
    private TextView enterpriseName = null;
    private ConfirmDialog queryDialog = null;
    private EnterpriseChooseView presenter = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The window feature has to be requested before any content is set, so this stays ahead of
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.choose_enterprise_layout);
        // The presenter is created after setContentView, so any view lookups that init triggers
        // find the inflated layout.
        presenter = new ChooseEnterprisePresenter(this);
        presenter.init();
    }

    @Override public void onBackPressed() {
        // Back reports RESULT_CANCELED with an empty intent, so the caller can tell that nothing
        // was chosen.
        setResult(RESULT_CANCELED, new Intent());
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Constants.aukeyStatusUpdateAction);
    }

    @Override protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        destroy();
        super.onDestroy();
    }

    @Override
    public void initView(){
        titleBackBtn = (TextView)findViewById(R.id.title_back_btn);
        enterpriseNameEdit = (EditText)findViewById(R.id.modify_enterprise_name_txt);
        confirmBtn = (Button)findViewById(R.id.modify_enterprise_name_cfm_btn);
        chooseAgainBtn= (Button)findViewById(R.id.choose_again_btn);
        enterpriseInfoLayout= findViewById(R.id.enterprise_info_layut);
        enterpriseLogo = (ImageView)findViewById(R.id.enterprise_logo);
        enterpriseName = (TextView)findViewById(R.id.enterprise_name_tv);
        titleBackBtn.setOnClickListener(v -> finish());
        enterpriseNameEdit.setHint(getString(R.string.write_your_enterprise));
        chooseAgainBtn.setText(getString(R.string.repeat_choose_server));
        confirmBtn.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                String buttonText = confirmBtn.getText().toString();
                // The label acts as the state flag. Only displayEnterpriseView sets it to
                // choose_this_server, and queryEnterpriseFail and hideEnterpriseView put it back
                // to ensure.
                if (getString(R.string.choose_this_server).equals(buttonText)){
                    // The current database helper and session state are closed out before the
                    // server changes underneath them.
                    DataBaseHelper.getDataBaseHelper();
                    DataBaseHelper.destroy();
                    SessionManager.getInstance().destroy();
                    ServerConfig cfg = EnterpriseManager.getInstance().getTmpServer();
                    // The login config switches only when the enterprise manager holds a temporary
                    // server from the lookup; otherwise the existing server is kept.
                    if (cfg != null){
                        AppConfigManager.getInstance().getmLoginCfg().setServer(cfg);
                    }
                    presenter.chooseEnterprise();
                    // Once chosen, the current server is flagged not effective and the connection
                    // is reset, so the next connection uses the new settings.
                    AppConfigManager.getInstance().getServer().setEffective(false);
                    ConnectionManager.getInstance().resetConnection();
                    // A caller that passes purpose "choose_server_before_signup" is taken on to
                    // sign-up instead of just returning.
                    if ("choose_server_before_signup".equals(getIntent().getStringExtra("purpose"))){
                        startActivity(new Intent(ChooseEnterpriseActivity.this, SignUpActivity.class));
                    }
                    finish();
                }else{
                    String enterpriseID = enterpriseNameEdit.getText().toString();
                    // Blank input is ignored silently; for example "   " trims to length 0 and
                    // returns here.
                    if (StringUtils2.isEmptyString(enterpriseID) || enterpriseID.trim().length() <=0 )return;
                    try {
                        presenter.queryEnterprise(enterpriseID.trim());
                    }catch (IllegalArgumentException e){
                        dismissQueryDialog();
                        getIBaseActivity().showToast(getString(R.string.illegal_id_hint));
                    }

                }
            }
        });
        chooseAgainBtn.setOnClickListener(v-> presenter.chooseEnterpriseAgain());
    }
    @Override public void queryEnterpriseSuccess(EnterpriseInfo enterpriseInfo){
        dismissQueryDialog();
        displayEnterpriseView(enterpriseInfo);
    }
    @Override public void queryEnterpriseFail(String message){
        dismissQueryDialog();
        enterpriseInfoLayout.setVisibility(View.GONE);
        enterpriseNameEdit.setVisibility(View.VISIBLE);
        // The typed ID is cleared on failure, so the user starts again from an empty field.
        enterpriseNameEdit.setText(null);
        confirmBtn.setText(getString(R.string.ensure));
    }
    @Override public void showQueryDialog(){
        getIBaseActivity().showPGDialog(null, getString(R.string.querying_pls_wait));
    }
    @Override public void dismissQueryDialog(){
        getIBaseActivity().dismissPGDialog();
    }
    @Override public void displayEnterpriseView(EnterpriseInfo enterpriseInfo){
        enterpriseInfoLayout.setVisibility(View.VISIBLE);

        RequestOptions options = new RequestOptions();
        // The downloaded source data is cached on disk and the memory cache stays enabled. A
        // failed load shows pictures_no.
        options.diskCacheStrategy(DiskCacheStrategy.DATA);
        options.error(R.drawable.pictures_no);
        options.skipMemoryCache(false);
        // The load is made through the application context, so it is not bound to this activity's
        // lifecycle.
        Glide.with(AppContext.get()).load(enterpriseInfo.enterpriseLogoUrl).apply(options)
                .into(enterpriseLogo);
        enterpriseName.setText(enterpriseInfo.enterpriseName);
        confirmBtn.setText(getString(R.string.choose_this_server));
        chooseAgainBtn.setVisibility(View.VISIBLE);
        enterpriseNameEdit.setVisibility(View.GONE);
        // The input field is hidden in this state, so the soft keyboard is closed as well.
        getIBaseActivity().closeInput();
    }
    @Override public void hideEnterpriseView() {
        enterpriseInfoLayout.setVisibility(View.GONE);
        enterpriseNameEdit.setVisibility(View.VISIBLE);
        // The caret goes to the trimmed length; for example "abc" puts it after the c.
        String name = enterpriseNameEdit.getText().toString().trim();
        if (! TextUtils.isEmpty(name))
            enterpriseNameEdit.setSelection(name.length());
        confirmBtn.setText(getString(R.string.ensure));
        chooseAgainBtn.setVisibility(View.GONE);
    }

    @Override
    public void destroy(){
        if (queryDialog != null){
            queryDialog.dismiss();
        }
    }
    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // On return from another screen, the lookup is re-run when no current enterprise is known
        // yet but the field still holds a non-blank ID.
        EnterpriseInfo info = EnterpriseManager.getInstance().getmCurrentEnterpriseInfo();
        String enterpriseId = null;
        // This guards the case where initView has not yet assigned the field.
        if (enterpriseNameEdit != null)
            enterpriseId = enterpriseNameEdit.getText().toString();
        if ((info == null)&& (! StringUtils2.isEmptyString(enterpriseId)) && (enterpriseId.trim().length() > 0)){
            presenter.queryEnterprise(enterpriseId.trim());
        }
    }

    @Override public void showToast(String text){
        getIBaseActivity().showToast(text);
    }

}
