/*
 * Declares an attachment download queue. addADownloadTask, checkWaitingTaskMayDownload and
 * getCurrentDownloadTaskCount form the queue and its count check, and each task ends in a success
 * or failure handler. getHightestPriorityBean picks a bean, and inflateData combines
 * AttachmentInfo entries with a fastjson JSONArray.
 */
package ak.core;

import app.im.module.AttachDownloadBean;

import com.alibaba.fastjson.JSONArray;
import com.asim.protobuf.Akeychat;

import java.util.List;

public interface DownloadTaskView {

    /**
     * 把附件添加到一个待下载队列，以等待下载。
     */
    void addADownloadTask(AttachDownloadBean bean);

    /**
     * 检测等待队列中的任务，如果有，并且没有到达当前可执行个数的时候，开启下载。
     */
    void checkWaitingTaskMayDownload();

    /**
     * 获取当前正在下载的任务个数。
     */
    int getCurrentDownloadTaskCount();

    void handleSomethingAfterDownloadSuccess(AttachDownloadBean bean);

    void handleSomethingAfterDownloadFailed(AttachDownloadBean bean);

    void inflateData(List<Akeychat.AttachmentInfo> Attachs, JSONArray results);

    AttachDownloadBean getHightestPriorityBean();

}
