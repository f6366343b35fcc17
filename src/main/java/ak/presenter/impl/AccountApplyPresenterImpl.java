/*
 * Drives an account-application screen: it checks the fields the view reports, gets an SMS request
 * id from the app server, counts down once per second, and uploads the application with three
 * images as one multipart request. startCommit runs the checks in a fixed order and then calls
 * submitApply, which gets a request id, fills an AccountApplyBuilder from the view, sends it
 * through doAccountApply and passes the reply to handleApplyResult on the main thread. Images come
 * in through handleSomethingAfterChooseImage, which scales each one, rotates portrait ones and
 * saves it to the cache path of the current image type. The same paths are read again for the
 * upload and deleted in destroy. The shared state is reqId, the countingDown flag and
 * currentSetImageType, which must be set before an image is chosen.
 */
package ak.presenter.impl;

import app.im.AppContext;
import app.im.R;
import app.im.Constants;
import app.im.module.ApiResult;
import app.im.module.ServerConfig;
import app.im.sdk.manager.AppConfigManager;
import ak.im.ui.view.contract.IAccountApplyView;
import app.utils.BitmapUtils;
import app.utils.FileUtils;
import app.utils.HttpUrlTools;
import app.utils.Logger;
import app.utils.StringUtils2;
import app.net.MultipartUploadApi;
import app.net.RetrofitUtil;
import ak.core.AccountApplyView;
import ak.core.IdNoChecker;
import ak.rx.BaseObserver;
import ak.crypto.Md5Util;

import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;


import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;

public class AccountApplyPresenterImpl implements AccountApplyView {

    private IAccountApplyView view;
    private String tag = "IAccountApplyPresenterImpl";
    /**
     * Kept in a field so cancelCountDownTimer can dispose the running countdown. It is replaced
     * each time a new countdown starts.
     */
    private BaseObserver countDownObserver;
    /**
     * Selects the image slot: 1 is the ID front, 2 the ID back and 3 the organisation proof, as
     * getCurrentSetImageFile maps them. The start value -1 matches no slot, so
     * getCurrentSetImageFile returns null.
     */
    private short currentSetImageType = -1;
    /**
     * The countdown loop runs from this value down to 0 inclusive, so 60 gives 61 ticks, the first
     * at once and then one every second.
     */
    private int countDownSeconds = 60;
    /**
     * Set when getSmsVerifyCode succeeds and again inside submitApply. When the SMS service is on,
     * startCommit refuses to submit while it is empty.
     */
    private String reqId = null;
    /**
     * True from the start of a countdown until its emission loop ends. While it is set,
     * getSmsVerifyCode ignores new requests. It is volatile and is also read and written only
     * through the synchronized accessors below.
     */
    private volatile boolean countingDown ;
    private IdNoChecker idNoChecker;

    public AccountApplyPresenterImpl(IAccountApplyView view){
        this.view = view;
        currentSetImageType = -1;

        // The checker gets the same view, and checkIDNO hands its whole decision to it.
        this.idNoChecker = new IdNoCheckerImpl(this.view);
    }

    private synchronized void setCountingDown(boolean flag){
        countingDown = flag;
    }
    private synchronized boolean isCountingDown(){
        return countingDown;
    }

    /**
     * Accepts any non-empty number, since TextUtils.isEmpty rejects only null and "". The format
     * is not checked here.
     */
    @Override
    public boolean checkAccount(){
        String phoneNo = view.getPhoneNumber();
        if(TextUtils.isEmpty(phoneNo)){
            return false;
        }
        return true;
    }
    @Override
    public boolean checkPassword(){
        String password = view.getPassword();
        if(TextUtils.isEmpty(password)){
            return false;
        }
        return true;
    }
    @Override
    public boolean checkSmsVerifyCode(){
        String smsCode = view.getSmsVerifyCode();
        if(TextUtils.isEmpty(smsCode)){
            return false;
        }
        return true;
    }
    @Override
    public boolean checkName(){
        String name = view.getName();
        if(TextUtils.isEmpty(name)){
            return false;
        }
        return true;
    }
    @Override
    public boolean checkGander(){
        String gander = view.getGender();
        if(TextUtils.isEmpty(gander)){
            return false;
        }
        return true;
    }
    /**
     * Returns the checker's code unchanged. startCommit treats any value other than 0 as failure
     * and shows no toast of its own for that case.
     */
    @Override
    public short checkIDNO(){
        return idNoChecker.checkIDNO();
    }
    @Override
    public boolean checkOrgName(){
        String orgName = view.getOrgName();
        if(TextUtils.isEmpty(orgName)){
            return false;
        }
        return true;
    }

    /*
    country name and country code, the code is shown as (+code)
     */
    @Override
    public void handleSelectCountry(String countryName, String countryCode){
        // Stored in the AppConfigManager singleton rather than in this presenter, so the choice
        // outlives this screen object.
        AppConfigManager.getInstance().setCountryName(countryName);
        AppConfigManager.getInstance().setCountryCode(countryCode);
        view.setCountryTxt("(+" + countryCode + ")");
    }

    /**
     * The emptiness check reads the view's number, while the request uses the phoneNo argument.
     * The button is disabled before the request and enabled again on both success and error. The
     * countdown starts only if the server returns a non-empty id and the SMS service is supported.
     */
    @Override
    public void getSmsVerifyCode(String phoneNo){
        if(isCountingDown()){
            Logger.w(tag, "is waiting sms code pls wait");
            return;
        }
        // check phone no
        if(!checkAccount()){
            view.showToastView(StringUtils2.getStrByResId(R.string.phone_should_not_be_null));
            return;
        }
        Logger.i(tag, "will send sms to this phone:" + phoneNo);

        view.disableSMSCodeView();

        getSmsVerifyCodeObservable(phoneNo)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new BaseObserver<String>() {
                    @Override
                    public void onNext(String reqId) {
                        // An empty id counts as failure: nothing is stored and no countdown
                        // starts.
                        if(TextUtils.isEmpty(reqId)){
                            Logger.w(tag,"some unknow exception happen");
                            view.showToastView(StringUtils2.getStrByResId(R.string.unkown_excp));
                        }else{
                            AccountApplyPresenterImpl.this.reqId = reqId;

                            // enable button of get sms code
                            view.enableSMSCodeView();

                            // Without the SMS service the id is still stored, but no countdown
                            // runs, so countingDown stays false and the button can be pressed
                            // again at once.
                            if(AppConfigManager.isSupportSmsService()) {
                                // start count down
                                setCountingDown(true);
                                // Each countdown gets a fresh observer whose ticks update the
                                // button text with the seconds left, for example 60, 59, ... 0.
                                countDownObserver = new BaseObserver<Integer>() {
                                    @Override
                                    public void onNext(Integer value) {
                                        view.updateGetSmsCodeText(value);
                                    }

                                    @Override
                                    public void onError(Throwable e) {
                                        if(e != null) {
                                            e.printStackTrace();
                                        }
                                        Logger.w(tag, "count down exception");
                                    }

                                    @Override
                                    public void onComplete() {
                                        Logger.i(tag, "on complete");
                                    }
                                };

                                // emits the remaining seconds once per second
                                Observable.create((ObservableEmitter<Integer> emitter) -> {
                                    // Runs on an io thread, so Thread.sleep never blocks the UI.
                                    // An interrupt breaks out early, but the flow still completes
                                    // and clears the flag.
                                    for (int i = countDownSeconds; i >= 0; i--) {
                                        emitter.onNext(i);
                                        try {
                                            Thread.sleep(1000);
                                        } catch (InterruptedException e) {
                                            e.printStackTrace();
                                            break;
                                        }
                                    }
                                    emitter.onComplete();

                                    // The flag is cleared only after the loop ends, about one
                                    // second after the tick showing 0, so a new request is
                                    // accepted only from then on.
                                    setCountingDown(false);
                                })
                                        .subscribeOn(Schedulers.io())
                                        .observeOn(AndroidSchedulers.mainThread())
                                        .subscribe(countDownObserver);
                            }else{
                                Logger.w(tag, "internal version return");
                            }
                        }
                    }
                    // Enables the button again so the user can retry, and shows the Throwable's
                    // message, such as the server's description from getRequestId.
                    @Override
                    public void onError(Throwable e) {
                        // enable sms code view again and show the error
                        if (e != null) {
                            view.enableSMSCodeView();

                            view.showToastView(e.getMessage());
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }

    @Override
    public Observable<String> getSmsVerifyCodeObservable(String phoneNo){
        return Observable.create((ObservableEmitter<String> emitter) -> {
            String reqId = null;
            try {
                reqId = getRequestId(phoneNo);
            } catch (Throwable e) {
                e.printStackTrace();
                emitter.onError(e);
            }
            emitter.onNext(reqId);
            emitter.onComplete();
        });
    }

    @Override
    public String getRequestId(String phoneNo) throws Throwable{
        String requestId = null;

        Observable<ServerConfig> serverConfigObservable;
        ServerConfig sc = AppConfigManager.getInstance().getServer();
        // An effective config is wrapped as a one-item Observable; otherwise discovery is started
        // on the discover URL.
        if(sc.isEffective()){
            serverConfigObservable = Observable.create((ObservableEmitter<ServerConfig> emitter) -> {
                emitter.onNext(sc);
                emitter.onComplete();
            });
        }else {
            serverConfigObservable = AppConfigManager.getInstance().startDiscover(
                    ServerConfig.getDiscoverUrl(), true, true);
        }

        if(serverConfigObservable == null){
            throw new Throwable(StringUtils2.getStrByResId(R.string.net_err_op_failed));
        }

        // Subscribing with no consumer only triggers the source. The URL below reads host and port
        // back from AppConfigManager, not from the emitted value.
        serverConfigObservable.subscribe();

        StringBuilder sb=new StringBuilder();
        sb.append("https://");
        sb.append(AppConfigManager.getInstance().getServer().getAppSrvHost());
        sb.append(":");
        sb.append(AppConfigManager.getInstance().getServer().getAppSrvPort());
        sb.append("/app/applyuser");

        sb.append("?");
        sb.append("phonenumber="+phoneNo);

        Logger.i(tag, "get sms verf reqid url:" + sb.toString());

        byte [] recvBytes = HttpUrlTools.getBytesFromHttpsUrl(sb.toString(), 10000, null);
        if(recvBytes != null) {
            String respEntityStr = new String(recvBytes);
            JSONTokener jsonTokener = new JSONTokener(respEntityStr);
            JSONObject jsonObject = null;
            int returnCode = -1;
            String des = null;
            // Parse failures are only logged, so returnCode keeps -1 and the branch below throws
            // with whatever description was read, or the retry-later message if none was.
            try {
                jsonObject = (JSONObject) jsonTokener.nextValue();
                returnCode = jsonObject.getInt("return_code");
                des = jsonObject.getString("description");
                requestId = jsonObject.getString("reqid");
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Only return code 0 lets the method reach its return. A reply that parses with code 0
            // but has no "reqid" leaves requestId null.
            if (returnCode == 0) {
                Logger.i(tag, "we get return code  0 in getting sms verification code,return code:" + returnCode
                        + ",des:" + des + ",reqid:" + requestId);
            } else {
                Logger.i(tag, "we get return code not 0 in getting sms verification code,return code:"
                        + returnCode + ",des:" + des + ",reqid:" + requestId);
                throw new Throwable(des != null ? des : StringUtils2.getStrByResId(R.string.server_excp_sms_send_fail_retry_later));
            }
        }else{
            Logger.d(tag, "get user:u"+phoneNo+" 's sms verf reqid failed,bytes is null");
            throw new Throwable(StringUtils2.getStrByResId(R.string.server_excp_sms_send_fail_retry_later));
        }
        return requestId;
    }

    /*
    verify the sms code validity
     */
    @Override
    public String verifySmsCodeValidity(String reqId, String smsCode){
        StringBuilder sb=new StringBuilder();
        sb.append("https://");
        sb.append(AppConfigManager.getInstance().getServer().getAppSrvHost());
        sb.append(":");
        sb.append(AppConfigManager.getInstance().getServer().getAppSrvPort());
        sb.append("/app/register_verify_smscode");
        Logger.d(tag, "get sms verification code verifying result url:" + sb.toString());

        String params = "reqid="+reqId+"&smscode="+smsCode;
        Logger.i(tag, "before http post,its reqid is :" + reqId);

        String recvStr = HttpUrlTools.sendHttpsPost(sb.toString(), params);
        String returnStr = "failure";
        if(recvStr != null && !recvStr.isEmpty()) {
            String respEntityStr = recvStr;
            JSONTokener jsonTokener = new JSONTokener(respEntityStr);
            JSONObject jsonObject = null;
            try {
                jsonObject = (JSONObject)jsonTokener.nextValue();
                int returnCode = jsonObject.getInt("return_code");
                String des = jsonObject.getString("description");
                if(returnCode == 0){
                    Logger.d(tag, "we get return code  0 in getting sms verification code,return code:"+returnCode
                            +",des:"+des);
                    returnStr = "success";
                }else{
                    Logger.d(tag, "we get return code not 0 in getting sms verification code,return code:"
                            +returnCode+",des:"+des);
                    returnStr = des;
                }
            }catch(JSONException e){
                e.printStackTrace();
            }catch(Exception e){
                e.printStackTrace();
            }
        }else{
            Logger.d(tag, "get verify result failed,bytes is null");
            returnStr = "failure_server_excp";
        }
        return returnStr;
    }

    @Override
    public void startCommit() {
        // check phone no
        if (!checkAccount()) {
            view.showToastView(StringUtils2.getStrByResId(R.string.phone_should_not_be_null));
            return;
        }
        // The request id and SMS code checks apply only when the SMS service is on; otherwise
        // submitApply fetches an id itself.
        if(AppConfigManager.isSupportSmsService()) {
            if (TextUtils.isEmpty(reqId)) {
                view.showToastView(StringUtils2.getStrByResId(R.string.pls_get_sms_ver_code));
                return;
            }
            if (!checkSmsVerifyCode()) {
                view.showToastView(StringUtils2.getStrByResId(R.string.sms_ver_code_not_null));
                return;
            }
            // The code must have at least 4 characters: "123" is rejected and "1234" passes.
            if(view.getSmsVerifyCode().length() < 4){
                view.showToastView(StringUtils2.getStrByResId(R.string.sms_ver_code_is_illegal));
                return;
            }
        }
        if(!checkPassword()){
            view.showToastView(StringUtils2.getStrByResId(R.string.passwd_not_null));
            return;
        }
        // The password length must be between 6 and 15 inclusive: 5 and 16 are rejected, and 6 and
        // 15 pass.
        if(view.getPassword().length() < 6 || view.getPassword().length() >15){
            view.showToastView(StringUtils2.getStrByResId(R.string.pwd_length_less));
            return;
        }
        if(!checkName()){
            view.showToastView(StringUtils2.getStrByResId(R.string.nickname_not_null));
            return;
        }
        String nickname = view.getName();
        // The name may have 1 to 5 characters. The empty case is already caught by checkName.
        if(nickname.length() > 5){
            view.showToastView(StringUtils2.getStrByResId(R.string.name_len_overflow));
            return;
        }
        if(!nickname.matches("[\\u4e00-\\u9fa5]+")){
            view.showToastView(StringUtils2.getStrByResId(R.string.name_should_be_chinese_word));
            return;
        }
        if(!checkGander()){
            view.showToastView(StringUtils2.getStrByResId(R.string.pls_choose_gander));
            return;
        }
        if(checkIDNO() != 0){
            return;
        }
        if(!checkOrgName()){
            view.showToastView(StringUtils2.getStrByResId(R.string.org_name_should_not_be_empty));
            return;
        }
        // An empty remark passes with length 0. Over 100 characters, the toast shows the actual
        // length, for example 120.
        int remarkLen = view.getRemark().length();
        if(remarkLen > 100){
            view.showToastView(String.format(
                    StringUtils2.getStrByResId(R.string.apply_info_remark_overflow_hint),
                    remarkLen) );
            return;
        }
        // All three image paths must pass, and they exist only after
        // handleSomethingAfterChooseImage has saved a picture for each slot.
        if(!FileUtils.checkPathValid(getIDFrontFileName())){
            view.showToastView(StringUtils2.getStrByResId(R.string.pls_choose_id_front));
            return;
        }
        if(!FileUtils.checkPathValid(getIDBackFileName())){
            view.showToastView(StringUtils2.getStrByResId(R.string.pls_choose_id_back));
            return;
        }
        if(!FileUtils.checkPathValid(getOrgNameFileName())){
            view.showToastView(StringUtils2.getStrByResId(R.string.pls_choose_org_certify));
            return;
        }

        // The dialog stays up until handleApplyResult dismisses it on a reply. On an error,
        // refreshViewAfterFailed runs instead.
        view.showCommitDialog();

        // do
        submitApply();
    }

    /**
     * With the SMS service on, the id already stored by getSmsVerifyCode is reused. Without it, a
     * new id is fetched for the view's number right before the upload.
     */
    private void submitApply(){
        final String phoneNumber = view.getPhoneNumber();

        // with sms service the request id is already fetched
        final boolean smsServiceSupported = AppConfigManager.isSupportSmsService();

        Observable<String> smsVerifyCodeObservable = null;
        if(smsServiceSupported){
            smsVerifyCodeObservable = Observable.create((ObservableEmitter<String> emitter) -> {

                emitter.onNext(reqId);

                emitter.onComplete();
            });
        }else{
            smsVerifyCodeObservable = getSmsVerifyCodeObservable(phoneNumber);
        }
        smsVerifyCodeObservable
                .map(reqIdItem -> {
                    // Runs on the io thread. It overwrites the field with the id actually used and
                    // then reads every form value from the view into the builder.
                    reqId = reqIdItem;

                    // collect the apply info
                    final AccountApplyBuilder accountApplyBuilder = AccountApplyBuilder.newBuilder();

                    final String phoneNo = view.getPhoneNumber();
                    final String smsCode = view.getSmsVerifyCode();
                    final String password = view.getPassword();
                    final String nickname = view.getName();
                    final String gander = view.getGender();
                    final String IDNO = view.getIDNO();
                    final String groupName = view.getOrgName();
                    final String remark = view.getRemark();

                    accountApplyBuilder
                            .setReqid(reqId)
                            .setSMSCode(smsCode)
                            .setPassword(password)
                            .setNickname(nickname)
                            .setGander(gander)
                            .setGroup(groupName)
                            .setIDNO(IDNO)
                            .setRemark(remark);

                    return accountApplyBuilder;
                })
                .flatMap(new Function<AccountApplyBuilder, Observable<ApiResult>>() {
                    @Override
                    public Observable<ApiResult> apply(AccountApplyBuilder t) {
                        // use okhttp
                        return doAccountApply(t);
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(new BaseObserver<ApiResult>() {
                    @Override
                    public void onComplete() {

                    }

                    // Reached for a failed id fetch, a network error or a conversion error. The
                    // view is reset and the message shown.
                    @Override
                    public void onError(Throwable e) {
                        // apply failed

                        view.refreshViewAfterFailed();

                        if(e != null) {
                            e.printStackTrace();
                            view.showToastView(e.getMessage());
                        }
                    }

                    @Override
                    public void onNext(ApiResult apiResult) {
                        handleApplyResult(apiResult);
                    }
                });
    }

    @Override
    public Observable<ApiResult> doAccountApply(AccountApplyBuilder accountApplyBuilder){
        StringBuilder sb=new StringBuilder();
        sb.append("https://");
        ServerConfig serverConfig = AppConfigManager.getInstance().getServer();
        sb.append(serverConfig.getAppSrvHost());
        sb.append(":");
        sb.append(serverConfig.getAppSrvPort());

        // The trailing slash is needed because Retrofit requires a base URL that ends in /.
        sb.append("/app/");

        OkHttpClient.Builder okHttpClientBuilder = HttpUrlTools.getOkHttpClientBuilder(
                sb.toString(),
                AppConfigManager.getInstance().getAccessToken());
        okHttpClientBuilder.retryOnConnectionFailure(true);

        OkHttpClient okHttpClient = okHttpClientBuilder.build();
        Retrofit retrofit = new Retrofit.Builder()
                .client(okHttpClient)
                .baseUrl(sb.toString())  // Ends with /
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .addConverterFactory(RetrofitUtil.getAKGsonConvertFactory())
                .build();
        MultipartUploadApi multipartUploadApi = retrofit.create(MultipartUploadApi.class);

        List<File> files = new ArrayList<>(11);
        files.add(getIDFrontFile());
        files.add(getIDBackFile());
        files.add(getOrgNameFile());

        Map<String, RequestBody> requestBodyMap =  new HashMap<>();

        File file;
        RequestBody requestBodyByte;

        file = getIDFrontFile();
        requestBodyByte = RetrofitUtil.generateImageFileRequestBody(file, null);
        // The key closes the name's quote and adds a filename attribute, for when it is written
        // into a Content-Disposition name="..." header. All three images then share the field name
        // Filedata. The keys still differ because the idfront-, idback and org prefixes make the
        // file names distinct, so no image replaces another in the HashMap.
        String fieldName = "Filedata\"; filename=\""+file.getName();
        requestBodyMap.put(fieldName, requestBodyByte);

        file = getIDBackFile();
        requestBodyByte = RetrofitUtil.generateImageFileRequestBody(file, null);
        fieldName = "Filedata\"; filename=\"" + file.getName();
        requestBodyMap.put(fieldName, requestBodyByte);

        file = getOrgNameFile();
        requestBodyByte = RetrofitUtil.generateImageFileRequestBody(file, null);
        fieldName = "Filedata\"; filename=\"" + file.getName();
        requestBodyMap.put(fieldName, requestBodyByte);

        // reqid
        requestBodyByte = RetrofitUtil.generatePostParamsRequestBody(
                accountApplyBuilder.getReqId());
        requestBodyMap.put("reqid", requestBodyByte);
        // smscode
        requestBodyByte = RetrofitUtil.generatePostParamsRequestBody(
                accountApplyBuilder.getSMSCode());
        requestBodyMap.put("smscode", requestBodyByte);
        // password
        requestBodyByte = RetrofitUtil.generatePostParamsRequestBody(
                accountApplyBuilder.getPassword());
        requestBodyMap.put("password", requestBodyByte);
        // nickname
        requestBodyByte = RetrofitUtil.generatePostParamsRequestBody(
                accountApplyBuilder.getNickname());
        // The server's field names differ from the builder's: nickname is sent as "name", gander
        // as "sex" and IDNO as "id_card".
        requestBodyMap.put("name", requestBodyByte);
        // gander
        requestBodyByte = RetrofitUtil.generatePostParamsRequestBody(
                accountApplyBuilder.getGander());
        requestBodyMap.put("sex", requestBodyByte);
        // group
        requestBodyByte = RetrofitUtil.generatePostParamsRequestBody(
                accountApplyBuilder.getGroup());
        requestBodyMap.put("group", requestBodyByte);
        // id card
        requestBodyByte = RetrofitUtil.generatePostParamsRequestBody(
                accountApplyBuilder.getIDNO());
        requestBodyMap.put("id_card", requestBodyByte);
        // remark
        requestBodyByte = RetrofitUtil.generatePostParamsRequestBody(
                accountApplyBuilder.getRemark());
        requestBodyMap.put("remark", requestBodyByte);

        // Passes "applyuser" with every part; this is the same endpoint name that getRequestId
        // uses for its URL.
        return multipartUploadApi.apply(
                "applyuser",
                requestBodyMap);
    }

    @Override
    public void handleApplyResult(ApiResult apiResult){
        Logger.i(tag, "account apply result:" + apiResult);
        view.dismissCommitDialog();

        if(apiResult.getReturnCode() == 0){
            view.finishActivity();
            view.intentToQueryActivity(view.getPhoneNumber(), view.getIDNO());
        }else{
            view.showToastView(apiResult.getDescription());
        }
    }

    @Override
    public void cancelCountDownTimer(){
        if(countDownObserver != null && !countDownObserver.isDisposed()){
            countDownObserver.dispose();
        }
    }
    @Override
    public void destroy(){
        Observable.timer(0, TimeUnit.SECONDS, Schedulers.io())
                .subscribe(t->{

                    cancelCountDownTimer();

                    // delete files
                    final File idFrontImage = getIDFrontFile();
                    if (null != idFrontImage && idFrontImage.exists()) {
                        idFrontImage.delete();
                    }

                    final File idBackImage = getIDBackFile();
                    if (null != idBackImage && idBackImage.exists()) {
                        idBackImage.delete();
                    }

                    final File orgImage = getOrgNameFile();
                    if (null != orgImage && orgImage.exists()) {
                        orgImage.delete();
                    }
                });
    }

    @Override
    public File getIDFrontFile(){
        return new File(getIDFrontFileName());
    }

    @Override
    public File getIDBackFile(){
        return new File(getIDBackFileName());
    }


    @Override
    public File getOrgNameFile(){
        return new File(getOrgNameFileName());
    }

    @Override
    public String getIDFrontFileName(){
        return FileUtils.getGlobalCachePath()+"idfront-"+ Constants.pid
                + Md5Util.MD5Encode(AppConfigManager.getInstance().getResource());
    }

    @Override
    public String getIDBackFileName(){
        return FileUtils.getGlobalCachePath()+"idback"+ Constants.pid
                + Md5Util.MD5Encode(AppConfigManager.getInstance().getResource());
    }

    @Override
    public String getOrgNameFileName(){
        return FileUtils.getGlobalCachePath()+"org"+ Constants.pid
                + Md5Util.MD5Encode(AppConfigManager.getInstance().getResource());
    }

    /**
     * 拍照结束后
     */
    @Override
    public void handleSomethingAfterChooseImage(Uri uri) {
        Observable.create(((ObservableEmitter<String> e) -> {
            final String filePath = FileUtils.getPath(AppContext.get(), uri);
            if(TextUtils.isEmpty(filePath)){
                e.onError(new Exception("error path"));
                return;
            }
            e.onNext(filePath);
            e.onComplete();
        }))
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(filePath-> {
            this.handleSomethingAfterChooseImage(filePath);
        }, throwable -> {
            throwable.printStackTrace();
            view.showToastView(StringUtils2.getStrByResId(R.string.unkown_excp));
        });
    }
    @Override
    public void handleSomethingAfterChooseImage(String filePath) {

        // The target file and the view slot are both picked from the image type at call time.
        final short chosenImageType = getCurrentSetImageType();
        final File currentSetImageFile = getCurrentSetImageFile();

        Observable.create(((ObservableEmitter<Bitmap> e) -> {
            // An exception thrown inside this create block, such as a null bitmap failing at
            // getWidth, is delivered to the error handler and shows the unknown-error toast.
            Bitmap departPhotoBmp = FileUtils.readBitmapFromLocalFile(filePath);
            Logger.i(tag, "bitmap w:" + departPhotoBmp.getWidth() + ",h:" + departPhotoBmp.getHeight());

            /**
             * 对位图处理
             */
            Bitmap scaledData = departPhotoBmp;
            int pictureWidth = departPhotoBmp.getWidth();
            int pictureHeigth = departPhotoBmp.getHeight();
            // Any landscape image wider than 1280 or taller than 720 is zoomed to 1280x720, and any
            // portrait one wider than 720 or taller than 1280 to 720x1280. For example, 4000x3000
            // takes the first branch.
            if (pictureWidth >= pictureHeigth && (pictureWidth > 1280 || pictureHeigth > 720)) {
                // 处理大图
                scaledData = BitmapUtils.zoomBitmap(departPhotoBmp, 1280, 720);
            } else if (pictureWidth < pictureHeigth && (pictureWidth > 720 || pictureHeigth > 1280)) {
                scaledData = BitmapUtils.zoomBitmap(departPhotoBmp, 720, 1280);
            }

            Logger.i(tag, "after scale bitmap w:" + scaledData.getWidth() + ",h:" + scaledData.getHeight());

            // Uses the original size to decide, so a portrait picture is first zoomed toward
            // 720x1280 and then turned 90 degrees. For example, 1080x1920 is zoomed and then
            // rotated.
            if(pictureWidth < pictureHeigth){
                scaledData = BitmapUtils.rotaingImageView(90, scaledData);
            }

            /**
             * 保存至文件
             */
            BitmapUtils.saveImage(scaledData, currentSetImageFile.getAbsolutePath());
            e.onNext(scaledData);
            e.onComplete();
        }))
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(scaledData->{
            // The captured type picks the view slot, and it matches the file the bitmap was saved
            // to.
            if(chosenImageType == 1){
                // 身份证正面
                view.setIDFrontImage(scaledData);
            }else if(chosenImageType == 2){
                //身份证反面
                view.setIDBackImage(scaledData);
            }else if(chosenImageType == 3){
                //组织证明
                view.setOrgCertifyImage(scaledData);
            }else{
                Logger.w(tag, "other type ,ignore");
            }
        }, throwable -> {
            throwable.printStackTrace();
            view.showToastView(StringUtils2.getStrByResId(R.string.unkown_excp));
        });
    }

    @Override
    public void setCurrentSetImageType(short imageType){
        this.currentSetImageType = imageType;
    }
    @Override
    public short getCurrentSetImageType(){
        return this.currentSetImageType;
    }
    @Override
    public File getCurrentSetImageFile(){
        short currentImageType = getCurrentSetImageType();
        File currentSetImageFile = null;
        if(currentImageType == 1){
            // 身份证正面
            currentSetImageFile = getIDFrontFile();
        }else if(currentImageType == 2){
            //身份证反面
            currentSetImageFile = getIDBackFile();
        }else if(currentImageType == 3){
            //组织证明
            currentSetImageFile = getOrgNameFile();
        }else{
            Logger.w(tag, "unknow type");
        }
        return currentSetImageFile;
    }
}
