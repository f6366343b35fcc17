/*
 * Keeps a small queue of attachment uploads for a chat screen and mirrors it in a list adapter.
 * addOneUploadFileTask checks a picked Uri, then adds a bean in waiting status both to
 * uploadBeans, keyed by the path's hash code, and to the adapter.
 * checkWaitingTaskAndMayStartUpload starts the earliest-added waiting bean while fewer than
 * maxUploadingCount beans are in status 2. The success and failure handlers each call it again, so
 * with a limit of 1 the files upload one after another. Callers read the finished attachments from
 * the adapter's list, not from the map, because successful beans leave the map but keep their
 * rows.
 */
package ak.presenter.impl;

import ak.crypto.Md5Util;
import app.im.AppContext;
import app.im.R;
import app.im.module.AttachDownloadBean;
import app.im.module.Attachment;
import app.im.module.FileUploadResult;
import app.im.module.ServerConfig;
import app.im.sdk.manager.AppConfigManager;
import app.im.sdk.manager.TokenManager;
import app.im.ui.view.FileTransmissionAdapter;
import ak.im.ui.view.contract.ReviewView;
import app.utils.FileUtils;
import app.utils.Logger;
import app.utils.StringUtils2;
import app.net.ProgressCallback;
import ak.core.UploadTaskView;
import ak.upload.listener.UploadListener;
import ak.upload.client.FileUploader;
import ak.upload.client.UploadParams;
import ak.rx.BaseObserver;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.SparseArray;

import com.asim.protobuf.Akeychat;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

public class AttachUploadPresenterImpl extends BasePresenterImpl implements UploadTaskView {
    private String TAG = "IAttachUploadPresenterImpl";
    /**
     * Upper bound that checkWaitingTaskAndMayStartUpload compares with the count of status-2
     * beans; at 1, the next file starts only after the running one succeeds (and leaves the map)
     * or fails (and becomes status 4).
     */
    private static int maxUploadingCount = 1;
    private ReviewView view;
    /**
     * Beans are removed on success or when their row is deleted, so a failed bean stays here with
     * status 4 and a second pick of the same path gets the attach_choose_again toast until that
     * row is removed.
     */
    private SparseArray<AttachDownloadBean> uploadBeans;
    private FileTransmissionAdapter adapter;
    private String chatId;
    private Context context;
    private Akeychat.ChatType chatType;
    /**
     * Holds only the disposable of the latest Rx upload chain, which destroy() disposes; it stays
     * null until a "seaweedfs" upload has been subscribed.
     */
    private Disposable uploadDisposable;

    /**
     * init() runs here, so the view receives the adapter as soon as the presenter exists; the base
     * constructor requires this to happen on the main thread.
     */
    public AttachUploadPresenterImpl(ReviewView view, Context context, String chatId, Akeychat.ChatType chatType){
        this.view = view;
        this.chatId = chatId;
        this.context = context;
        this.chatType = chatType;
        init();
    }

    @Override
    public void destroy() {
        if (null != uploadDisposable) {
            uploadDisposable.dispose();
        }
    }

    @Override
    public void init(){
        uploadBeans = new SparseArray<>();
        adapter = new FileTransmissionAdapter(context);
        if(null != view)
            view.inflateRecyclerView(adapter);
        // The tag of the clicked view holds the row's bean; dropping it from both the map and the
        // adapter frees its path for a new pick and its slot in the five-row cap.
        adapter.setmClick(v -> {
            AttachDownloadBean bean = (AttachDownloadBean) v.getTag();
            uploadBeans.remove(bean.path.hashCode());
            adapter.removeOneItem(bean);
        });
    }

    @Override
    public void removeBean(AttachDownloadBean bean) {
        uploadBeans.remove(bean.path.hashCode());
    }
    @Override
    public void updateBean(AttachDownloadBean bean){

    }

    @Override
    public void handleSomethingAfterUploadFailed(AttachDownloadBean bean) {
        // 4: 上传失败
        bean.status = 4;
        // Once the status is 4 the bean no longer counts as uploading, so the queue check that
        // follows can start the next waiting file.
        adapter.updateProgress(bean);
        checkWaitingTaskAndMayStartUpload();
    }

    /**
     * 上传成功后记录下载地址并继续处理等待中的任务
     * @param bean 附件bean
     * @param key 附件key
     * */
    @Override
    public void handleSomethingAfterUploadSuccess(final AttachDownloadBean bean, String key) {
        // getUploadedAttachs later checks this url to decide whether the row is uploaded; removing
        // the bean from the map frees both the path and the upload slot, and the row stays in the
        // adapter.
        bean.url = FileUtils.getDownloadUrlByKey(key);
        removeBean(bean);
        checkWaitingTaskAndMayStartUpload();
    }
    @Override
    public boolean isUploading(){
        // True as soon as one bean is in status 2; false when the map is null, empty or holds only
        // waiting or failed beans.
        if (null != uploadBeans) {
            int size = uploadBeans.size();
            for (int i = 0; i < size; i++) {
                int key = uploadBeans.keyAt(i);
                AttachDownloadBean bean = uploadBeans.get(key);

                if (2 == bean.status) {
                    return true;
                }
            }
        }
        return false;
    }
    @Override
    public void addOneUploadFileTask(Uri uri){
        // The cap counts adapter rows, including uploaded and failed ones, so only rows deleted
        // through the click handler make room for new files.
        if(adapter.getItemCount() >= 5){
            if(null != view) {
                view.showToast(R.string.attachment_count_overflow);
            }
            return;
        }

        // Resolves the content Uri to a filesystem path; a path that fails checkPathValid is
        // reported in a hint dialog and nothing is queued.
        String uploadFilePath = FileUtils.getPath(AppContext.get(), uri);
        Logger.i(TAG, "will upload file:" + uploadFilePath);
        if(!FileUtils.checkPathValid(uploadFilePath)){
            view.showHintDialog(String.format(StringUtils2.getStrByResId(R.string.attachment_can_not_upload_x), uploadFilePath));
            return;
        }
        File uploadFile = new File(uploadFilePath);
        long fileSize = uploadFile.length();
        // 500*1024*1024 is 524,288,000 bytes, which still fits in an int; a file of exactly that
        // size is accepted and one byte more is rejected.
        if (500*1024*1024 < fileSize) {
            if (null != view)
                view.showToast(R.string.file_size_over_limit_upload_attach);
            return;
        }

        // The duplicate check uses the same key as putBean, the hash code of the resolved path.
        AttachDownloadBean bean = uploadBeans.get(uploadFilePath.hashCode());
        if (null != bean) {
            if (null != view)
                view.showToast(R.string.attach_choose_again);
            return;
        }else{
            bean = new AttachDownloadBean();
        }
        // time is what getHightestProrityBean compares, so of two waiting beans the one added
        // first has the smaller nanoTime and uploads first.
        bean.id = "" + System.nanoTime();
        bean.path = uploadFilePath;
        bean.name = uploadFile.getName();
        bean.time = System.nanoTime();
        bean.uri =uri;
        // 1: 等待上传
        bean.status = 1;
        // The bean must be in the map before the queue check runs, or getHightestProrityBean would
        // not find it as waiting.
        putBean(bean);
        adapter.addOneItem(bean);
        checkWaitingTaskAndMayStartUpload();
    }

    private void putBean(AttachDownloadBean bean) {
        uploadBeans.put(bean.path.hashCode(), bean);
    }
    // 取加入时间最早的任务
    @Override
    public AttachDownloadBean getHightestProrityBean(){
        // Looks only at waiting beans (status 1) in the queue. On equal times the first one found
        // is kept. Returns null when none is waiting.
        int size = uploadBeans.size();
        AttachDownloadBean result = null;
        for (int i = 0; i < size; i++) {
            AttachDownloadBean nowBean = uploadBeans.get(uploadBeans.keyAt(i));
            if (1 != nowBean.status) {
                continue;
            }
            if (null != result) {
                // For waiting beans found with times 30 then 10, result starts at the first and is
                // replaced by the second.
                if (result.time > nowBean.time) {
                    result = nowBean;
                }
            }else{
                result = nowBean;
            }
        }
        return result;
    }
    @Override
    public int getCurrentUploadingTaskCount(){
        // Counts status-2 beans only; waiting (1) and failed (4) beans do not use up the
        // concurrency limit.
        int result = 0;
        int size = uploadBeans.size();
        for (int i = 0; i < size; i++) {
            AttachDownloadBean task = uploadBeans.get(uploadBeans.keyAt(i));
            if(2 == task.status){
                result += 1;
            }
        }
        return result;
    }
    @Override
    public void uploadAttachment(final AttachDownloadBean bean) {
        // When no server config exists the method returns before the status change, so the bean
        // stays waiting until another add or completion calls the queue check.
        File uploadFile = new File(bean.path);
        String uploadKey;
        long size = uploadFile.length();
        String targetName = StringUtils2.getSessionByName(chatId);
        ServerConfig config = AppConfigManager.getInstance().getServer();
        if(null == config){
            Logger.w(TAG, "empty server so return");
            return;
        }
        // 2: 上传中
        bean.status = 2;
        // "seaweedfs" uploads through an Rx chain on the io thread; any other value goes through
        // FileUploader.
        if("seaweedfs".equals(config.getCloudFS())) {
            ProgressCallback callback = new ProgressCallback<String>() {
                @Override
                public void onSuccess(Call<String> call, Response<String> response) {
                }

                @Override
                public void onLoading(long allLen, long loadedLen) {
                    // Percent is truncated: 512 of 1024 bytes gives 50. Calls with an unchanged
                    // percent return early, so the row is refreshed at most once per step. With
                    // allLen of 0 the float division gives NaN or Infinity, which the int cast
                    // turns into 0 or Integer.MAX_VALUE.
                    int percent = (int) (loadedLen * 1.0f / allLen * 100f);
                    if(bean.progress == percent)
                        return;
                    bean.progress = percent;
                    Logger.i(TAG, "upload file to seaweed current percent:" + percent + ",c:" + loadedLen + ",t:" + allLen + ",b:" + bean.hashCode());
                    // The refresh goes through the main-looper handler, so the adapter is touched
                    // on the UI thread whichever thread reports progress.
                    handler.post(()->adapter.updateProgress(bean));
                }

                @Override
                public void onFailure(Call<String> call, Throwable t) {
                }
            };
            // The first call obtains an upload token response; its fid is stored on the bean
            // before the file is sent, and onNext later passes it as the key to the success
            // handler.
            FileUtils.getUploadResource(targetName, size, Akeychat.ChatType.GroupChat).flatMap(new Function<Akeychat.GetSeaweedfsUploadTokenResponse, Observable<FileUploadResult>>() {
                @Override
                public Observable<FileUploadResult> apply(Akeychat.GetSeaweedfsUploadTokenResponse response) {
                    Logger.i(TAG, "start upload att in thread:" + Thread.currentThread().getName());
                    bean.fid = response.getFid();
                    return FileUtils.uploadFileToSeaweedSF(response, uploadFile, callback, AppConfigManager.getInstance().getAccessToken());
                }
            }).subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnSubscribe(d -> uploadDisposable = d).
                    subscribe(new BaseObserver<FileUploadResult>() {
                        @Override
                        public void onComplete() {

                        }

                        @Override
                        public void onError(Throwable e) {
                            Logger.w(TAG, "upload file:" + uploadFile.getName() + " failed");
                            if (null != e) e.printStackTrace();
                            // handleSomethingAfterUploadFailed sets the same status again,
                            // refreshes the row and lets the next waiting file start.
                            bean.status = 4;
                            handleSomethingAfterUploadFailed(bean);
                        }

                        @Override
                        public void onNext(FileUploadResult result) {
                            bean.name = uploadFile.getName();
                            handleSomethingAfterUploadSuccess(bean, bean.fid);
                        }
                    });
        }else {
            // The MD5 key mixes in nanoTime, so uploading the same file twice still gives two
            // different keys.
            String token = TokenManager.getSingleton().getUploadToken(chatId, Akeychat.ChatType.GroupChat, size);
            String fileName = uploadFile.getName();
            uploadKey = Md5Util.MD5Encode("groupchat_" + System.nanoTime() + "_" + fileName);
            UploadParams uploadParams = new UploadParams();
            uploadParams.params = new HashMap<>();
            Logger.i(TAG, "upload group vote file = " + bean.uri.toString() + ",file path:" + uploadFile.getAbsolutePath());
            final AttachDownloadBean pendingBean = bean;
            // The listener keeps its own bean field, filled from the final pendingBean by an
            // instance initializer; inside the listener, bean means that field, which is the same
            // object as the parameter.
            FileUploader.putFile(token, uploadKey, uploadFile, uploadParams, new UploadListener() {
                AttachDownloadBean bean;
                {
                    bean = pendingBean;
                }

                @Override
                public void onProcess(long current, long total) {
                    int percent = (int) (current * 1.0f / total * 100f);
                    if(bean.progress == percent)
                        return;
                    bean.progress = percent;
                    Logger.i(TAG, "upload file to qiniu:" + (current * 100.0f) / total);
                    handler.post(()->adapter.updateProgress(bean));
                }

                @Override
                public void onSuccess(JSONObject res) {
                    // The key that becomes the download url is read from the response JSON through
                    // Attachment.loads, not taken from uploadKey.
                    Attachment attachment = Attachment.loads(res);
                    bean.name = uploadFile.getName();
                    // Posted to the main-thread handler because the success handler changes the
                    // map and starts the next upload.
                    handler.post(()->handleSomethingAfterUploadSuccess(bean, attachment.getKey()));
                    Logger.w(TAG, "after upload to qiniu key:" + attachment.getKey());
                }

                @Override
                public void onFailure(Exception error) {
                    error.printStackTrace();
                    handler.post(()->handleSomethingAfterUploadFailed(bean));
                }
            });
        }
    }
    @Override
    public void checkWaitingTaskAndMayStartUpload(){
        // The checks run in this order: the concurrency limit, then an empty map, then the search
        // for a waiting bean. Each early return leaves waiting beans in status 1 until the next
        // call.
        if(getCurrentUploadingTaskCount() >= maxUploadingCount){
            Logger.w(TAG, "there is uploading task running enough");
            return;
        }
        if(null == uploadBeans || uploadBeans.size() == 0){
            Logger.w(TAG, "there is nothing waiting task ");
            return;
        }
        AttachDownloadBean bean = getHightestProrityBean();
        if(null != bean){
            uploadAttachment(bean);
        }else{
            Logger.w(TAG, "there is nothing waiting task");
        }
    }
    @Override
    public List<Akeychat.AttachmentInfo> getUploadedAttachs(){
        // Every adapter row is considered. name is set when a file is added, so in practice the
        // url set by the success handler decides which rows become AttachmentInfo entries.
        List<AttachDownloadBean> beans = getUploadedTransmissionBean();
        List<Akeychat.AttachmentInfo> result = new ArrayList<>(beans.size());
        for(AttachDownloadBean bean : beans){
            if(!TextUtils.isEmpty(bean.name) && !TextUtils.isEmpty(bean.url)) {
                Akeychat.AttachmentInfo.Builder builder = Akeychat.AttachmentInfo.newBuilder();
                builder.setAttachmentName(bean.name);
                builder.setAttachmentUrl(bean.url);
                result.add(builder.build());
            }
        }
        return result;
    }
    @Override
    public List<AttachDownloadBean> getUploadedTransmissionBean(){
        return adapter.getmList();
    }
    @Override
    public List<AttachDownloadBean> getUploadFailedAttachs(){
        // The opposite of getUploadedAttachs: any row missing a name or url is returned, so
        // waiting and in-progress rows appear here along with failed ones.
        List<AttachDownloadBean> list = adapter.getmList();
        List<AttachDownloadBean> result = new ArrayList<>(list.size());
        for(AttachDownloadBean bean : list){
            if(TextUtils.isEmpty(bean.name) || TextUtils.isEmpty(bean.url))
                result.add(bean);
        }
        return result;
    }
}
