/*
 * Declares an attachment upload queue. Files are added by Uri and tracked as AttachDownloadBean
 * entries that can be updated or removed. Starting uploads goes through the running count and the
 * waiting-task check, and each upload ends in a handler; the success handler also receives a URL
 * string. Results come back as failed beans, uploaded AttachmentInfo entries and uploaded
 * transmission beans.
 */
package ak.core;

import app.im.module.AttachDownloadBean;

import android.net.Uri;

import com.asim.protobuf.Akeychat;

import java.util.List;

public interface UploadTaskView {

    void init();
    boolean isUploading();

    /**
     * 添加一个文件到任务队列，然后进行上传。
     */
    void addOneUploadFileTask(Uri fileUri);

    void updateBean(AttachDownloadBean bean);

    void removeBean(AttachDownloadBean bean);

    int getCurrentUploadingTaskCount();

    void checkWaitingTaskAndMayStartUpload();

    /**
     * 上传附件
     */
    void uploadAttachment(AttachDownloadBean bean);

    /**
     * 上传完成操作（成功）。
     */
    void handleSomethingAfterUploadSuccess(AttachDownloadBean bean, String mUrl);

    /**
     * 上传完成操作
     */
    void handleSomethingAfterUploadFailed(AttachDownloadBean bean);

    List<AttachDownloadBean> getUploadFailedAttachs();
    List<Akeychat.AttachmentInfo> getUploadedAttachs();
    List<AttachDownloadBean> getUploadedTransmissionBean();

    /**
     * The upload counterpart of DownloadTaskView's getHightestPriorityBean, returning one bean
     * from the queue.
     */
    AttachDownloadBean getHightestProrityBean();

    void destroy();
}
