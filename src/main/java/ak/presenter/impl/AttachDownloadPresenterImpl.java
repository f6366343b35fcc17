/*
 * Manages a queue of attachment downloads for a list adapter and runs at most one download at a
 * time. A tap on a row either opens a file that is already on disk or queues it through
 * addADownloadTask, which stamps the task and calls checkWaitingTaskMayDownload. That method picks
 * the most recently requested task that has not failed and hands it to downloadAttach. The
 * download writes to a temporary file inside the global cache folder and renames it when it
 * finishes. The success and failure handlers both call checkWaitingTaskMayDownload again, so
 * finishing one task starts the next.
 */
package ak.presenter.impl;

import app.im.R;
import app.im.module.AttachDownloadBean;
import app.im.ui.view.FileTransmissionAdapter;
import ak.im.ui.view.contract.ReviewView;
import app.utils.AKeyChatUtils;
import app.utils.FileUtils;
import app.utils.Logger;
import ak.messaging.ReceiveListener;
import app.net.DownloadClient;
import ak.core.DownloadTaskView;
import ak.rx.BaseObserver;

import android.app.Activity;
import android.content.Context;
import android.util.SparseArray;

import com.alibaba.fastjson.JSONArray;
import com.asim.protobuf.Akeychat;

import java.io.File;
import java.io.IOException;
import java.util.List;

public class AttachDownloadPresenterImpl extends BasePresenterImpl implements DownloadTaskView {
    private String TAG = "IAttachDownloadPresenterImpl";

    private ReviewView view;
    private Context context;
    private FileTransmissionAdapter attachAdapter;
    /**
     * Tasks are keyed by url.hashCode(), so a second request for the same URL finds the existing
     * entry. An entry stays while it is queued, running or failed, and is removed only after a
     * successful download.
     */
    private SparseArray<AttachDownloadBean> downloadTasks;

    public AttachDownloadPresenterImpl(ReviewView view, Context context) {
        this.view = view;
        this.context = context;
        initTaskMap();
    }

    private void initTaskMap() {
        downloadTasks = new SparseArray<>(5);
    }

    @Override
    public int getCurrentDownloadTaskCount() {
        // Counts entries in status 6, which downloadAttach sets just before it starts a download;
        // the guard there keeps this at 0 or 1 within this class.
        int count = 0;
        int size = downloadTasks.size();
        for (int i = 0; i < size; i++) {
            AttachDownloadBean downloadItem = downloadTasks.get(downloadTasks.keyAt(i));
            if (downloadItem.status == 6) count++;
        }
        return count;
    }

    @Override
    public void inflateData(List<Akeychat.AttachmentInfo> attachmentList, JSONArray jsonArray) {
        // A new adapter is built on each call, and the presenter keeps it because every progress
        // and status update goes through attachAdapter.
        attachAdapter = new FileTransmissionAdapter(context);
        attachAdapter.initData(attachmentList, jsonArray);
        attachAdapter.setDownloadClick(v -> {
            AttachDownloadBean attachDownloadItem = ((AttachDownloadBean) v.getTag());
            if (FileUtils.checkPathValid(attachDownloadItem.localPath)) {
                openDownloadedFile(attachDownloadItem);
            } else {
                addADownloadTask(attachDownloadItem);
            }
        });
        view.inflateRecyclerView(attachAdapter);
    }

    @Override
    public void addADownloadTask(AttachDownloadBean downloadItem) {
        // New URL: the task is stamped with the current time, put in status 9 and added to the map
        // so that getHightestPriorityBean can choose it.
        if (downloadTasks.get(downloadItem.url.hashCode()) == null) {
            downloadItem.requestTime = System.nanoTime();
            downloadItem.status = 9;
            attachAdapter.updateProgress(downloadItem);
            downloadTasks.put(downloadItem.url.hashCode(), downloadItem);
        } else {
            // Known URL: a task in status 7 with a valid local file is opened instead of
            // downloaded, and a failed task (status 8) gets a fresh time so it moves to the front
            // of the queue.
            if (downloadItem.status == 7 && FileUtils.checkPathValid(downloadItem.localPath)) {
                openDownloadedFile(downloadItem);
                return;
            } else if (downloadItem.status == 8) {
                downloadItem.requestTime = System.nanoTime();
                downloadItem.status = 9;
                attachAdapter.updateProgress(downloadItem);
            }
            Logger.w(TAG, "your task is in waiting task");
        }
        // Runs on every path except the one that opens a file, so a newly queued task starts at
        // once when nothing is downloading.
        checkWaitingTaskMayDownload();
    }

    @Override
    public AttachDownloadBean getHightestPriorityBean() {
        // Ties on requestTime keep the entry met first in key order. Example: queued tasks stamped
        // 100 and 250 give the 250 task.
        AttachDownloadBean hightestPriorityBean = null;
        int size = downloadTasks.size();
        for (int i = 0; i < size; i++) {
            AttachDownloadBean downloadItem = downloadTasks.get(downloadTasks.keyAt(i));
            // failed tasks wait for a new request from the user
            if (downloadItem.status == 8) continue;
            if (hightestPriorityBean == null) {
                hightestPriorityBean = downloadItem;
            } else {
                // the most recently requested task wins
                if (hightestPriorityBean.requestTime >= downloadItem.requestTime) {
                    continue;
                }
                hightestPriorityBean = downloadItem;
            }
        }
        return hightestPriorityBean;
    }

    @Override
    public void checkWaitingTaskMayDownload() {
        // Only one download may run at a time; the next task is started from the success or
        // failure handler.
        if (getCurrentDownloadTaskCount() >= 1) {
            Logger.w(TAG, "download task is much enough ");
            return;
        }

        AttachDownloadBean hightestPriorityBean = getHightestPriorityBean();
        if (hightestPriorityBean != null) downloadAttach(hightestPriorityBean);
    }

    private void openDownloadedFile(AttachDownloadBean downloadItem) {
        AKeyChatUtils.openFile((Activity) context, downloadItem.localPath);
    }

    public void downloadAttach(AttachDownloadBean downloadItem) {
        // This is checked again because downloadAttach is public and can be called directly; in
        // that case the user gets a hint toast instead of a second download.
        if (getCurrentDownloadTaskCount() >= 1) {
            view.showToast(R.string.attach_downloading_hint);
        } else {
            downloadItem.status = 6;
            DownloadClient downloadClient = new DownloadClient(downloadItem.url, new ReceiveListener() {
                @Override
                public void onRecvResult(boolean b) {
                }

                @Override
                public boolean onRecvProgress(long currentSize, long totalSize) {
                    boolean b = true;
                    // Progress is an integer percentage: 512 of 2048 bytes gives 0.25 * 100 = 25.
                    int progress = (int) ((1f * currentSize) / totalSize * 100);
                    if (downloadItem.progress != progress) {
                        downloadItem.progress = progress;
                        handler.post(() -> attachAdapter.updateProgress(downloadItem));
                        // Returns true when the percentage is unchanged or the download has
                        // reached its total size, and false after a change while bytes are still
                        // missing.
                        if (currentSize < totalSize) b = false;
                    }
                    return b;
                }
            });
            // The file is written under cache/md5/name with a .tmp suffix and renamed to the final
            // name only after the download completes, so a partial download never has the final
            // name.
            File file = new File(FileUtils.getGlobalCachePath() + downloadItem.md5 + File.separator + downloadItem.name + ".tmp");
            File targetFile = new File(FileUtils.getGlobalCachePath() + downloadItem.md5 + File.separator + downloadItem.name);
            // The md5 and name from the bean form part of the path, so both files must resolve
            // inside the cache folder; a name such as "../x" resolves outside it and is treated as
            // a failed download.
            if (!isInsideCacheDir(file) || !isInsideCacheDir(targetFile)) {
                Logger.w(TAG, "attachment path is outside of cache folder");
                handleSomethingAfterDownloadFailed(downloadItem);
                return;
            }
            downloadClient.startDownloadFile(file, new BaseObserver() {

                @Override
                public void onNext(Object o) {
                    downloadItem.progress = 100;
                    attachAdapter.updateProgress(downloadItem);
                    file.renameTo(targetFile);
                    handleSomethingAfterDownloadSuccess(downloadItem);
                }

                @Override
                public void onError(Throwable t) {
                    if (t != null) t.printStackTrace();
                    Logger.w(TAG, "download failed");
                    handleSomethingAfterDownloadFailed(downloadItem);
                }

                @Override
                public void onComplete() {
                }
            });
        }
    }

    private static boolean isInsideCacheDir(File file) {
        try {
            String base = new File(FileUtils.getGlobalCachePath()).getCanonicalPath();
            // The trailing separator stops a sibling folder whose name merely starts with the
            // cache folder's name from passing the prefix test.
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            return file.getCanonicalPath().startsWith(prefix);
        } catch (IOException e) {
            return false;
        }
    }

    @Override
    public void handleSomethingAfterDownloadSuccess(AttachDownloadBean downloadBean) {
        // Removing the entry stops getHightestPriorityBean from choosing it again, and a later tap
        // on it opens the file or queues it as a new task.
        downloadTasks.remove(downloadBean.url.hashCode());
        checkWaitingTaskMayDownload();
    }

    @Override
    public void handleSomethingAfterDownloadFailed(AttachDownloadBean downloadBean) {
        // The failed task stays in the map in status 8, which getHightestPriorityBean skips; a new
        // request through addADownloadTask puts it back in the queue.
        downloadBean.status = 8;
        attachAdapter.updateProgress(downloadBean);
        checkWaitingTaskMayDownload();
    }
}
