/*
 * Runs the app-upgrade dialogs. startCheckVersion shows a loading dialog and starts
 * UpgradeManager's check. After setmCheckBean supplies the result, init shows the release notes.
 * Their confirm button requests storage permission, then installs an APK already on disk that
 * matches its md5, downloads directly on Wi-Fi, or asks before a download off Wi-Fi. Download
 * progress goes out as DownloadEvents on the event bus. The owner passes them back to
 * handleDownloadProgressEvent, which matches them against downloadStartTime, drives a progress
 * dialog and starts installation when the byte counts meet. downloadStartTime holds -1 whenever no
 * download is in progress.
 */
package app.im.ui.view;

import ak.event.DownloadEvent;
import ak.event.ToastEvents;
import ak.messaging.ReceiveListener;
import app.im.R;
import app.im.sdk.manager.UpgradeManager;
import ak.im.ui.activity.IBaseActivity;
import app.utils.AKeyChatUtils;
import app.utils.DateUtils;
import app.utils.EventBusUtils;
import app.utils.FileUtils;
import app.utils.Logger;
import ak.view.ConfirmDialog;
import ak.view.LoadingDialog;

import android.Manifest;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.daimajia.numberprogressbar.NumberProgressBar;

public class UpgradeDialogHelper {
    private IBaseActivity activity;
    private Context context;
    /**
     * Set by init; when true the release-notes dialog's negative button gets an empty label.
     */
    private boolean forceUpdate = false;
    private ConfirmDialog newAppDialog;
    private ConfirmDialog progressDialog;
    private ConfirmDialog noWifiDialog;
    private NumberProgressBar progressBar;
    private TextView titleText;
    private View progressView;
    private UpgradeManager.UpgradeCheckBean upgradeInfo;
    /**
     * Stamp of the current download, taken when it starts and copied into every event it produces.
     * Events with another stamp are ignored. It goes back to -1 on failure or completion, which
     * lets startCheckVersion run again.
     */
    private long downloadStartTime = -1;
    /**
     * Loading dialog from startCheckVersion; init dismisses it when the check result is shown.
     */
    protected LoadingDialog checkDialog = null;
    private String logTag = "APKDownload";

    /**
     * Must be called before init, before the no-Wi-Fi cancel button and before any download event
     * arrives, because all three read upgradeInfo.
     */
    public void setmCheckBean(UpgradeManager.UpgradeCheckBean checkBean) {
        upgradeInfo = checkBean;
    }

    public UpgradeDialogHelper(IBaseActivity activity) {
        this.activity = activity;
        this.context = activity.getContext();
    }

    public void init(boolean forceUpdate) {

        if (checkDialog != null) checkDialog.dismiss();
        this.forceUpdate = forceUpdate;
        StringBuilder sb = new StringBuilder();

        // The message holds only the release notes and is empty when there are none.
        if (!TextUtils.isEmpty(upgradeInfo.releaseNotes)) {
            sb.append(upgradeInfo.releaseNotes);
        }
        String cancelStr = context.getString(R.string.delay_install);
        if (this.forceUpdate) {
            cancelStr = "";
        }
        newAppDialog = new ConfirmDialog(context);
        newAppDialog.setTitle(context.getString(R.string.find_new_version) + upgradeInfo.version);
        newAppDialog.setMessage(sb.toString())
                .setPositiveButton(context.getString(R.string.download_and_install), v -> {

                    activity.getRxPermissions()
                            .request( Manifest.permission.WRITE_EXTERNAL_STORAGE)
                            .subscribe(granted -> {
                                if (granted) {
                                    // Marked non-cancelable as soon as permission is granted,
                                    // before choosing among install, download or the no-Wi-Fi
                                    // prompt.
                                    upgradeInfo.cancelable = false;
                                    // If a file for this version already exists and matches the
                                    // md5, the download is skipped and installation starts
                                    // directly.
                                    if (FileUtils.checkFileValid(UpgradeManager.getSingleton().getLocalApkFilePath(upgradeInfo.version), upgradeInfo.md5)) {
                                        dismissReleaseNote();
                                        UpgradeManager.getSingleton().ensureUpgrade(upgradeInfo, activity);
                                    } else if (AKeyChatUtils.isWifiNetwork()) {
                                        dismissReleaseNote();
                                        // The stamp must be set before the task starts, because
                                        // every progress event built in the listener carries it.
                                        downloadStartTime = DateUtils.getRightTime();
                                        UpgradeManager.getSingleton().startApkDownloadTask(upgradeInfo, new ReceiveListener() {
                                            // Remembered from the last progress callback because
                                            // onRecvResult gets only a success flag. Success then
                                            // reports total/total, so the handler sees completion,
                                            // and failure reports 0/total. Example: after progress
                                            // 500/1000, success sends 1000/1000. If no progress
                                            // came first, both values are 0.
                                            long totalBytes;

                                            @Override
                                            public boolean onRecvProgress(long bytesCurrent, long bytesTotal) {
                                                totalBytes = bytesTotal;
                                                EventBusUtils.sendEvent(DownloadEvent.getDownloadProgressEvent(downloadStartTime, bytesCurrent, bytesTotal, DownloadEvent.DOWNLOAD_ING));
                                                return true;
                                            }

                                            @Override
                                            public void onRecvResult(boolean bSuc) {
                                                if (bSuc) {
                                                    EventBusUtils.sendEvent(DownloadEvent.getDownloadProgressEvent(downloadStartTime, totalBytes, totalBytes, DownloadEvent.DOWNLOAD_FINISHED));
                                                } else {
                                                    EventBusUtils.sendEvent(DownloadEvent.getDownloadProgressEvent(downloadStartTime, 0, totalBytes, DownloadEvent.DOWNLOAD_FAILED));
                                                }
                                            }
                                        });
                                    } else {
                                        // Off Wi-Fi with no usable file, the user is asked before
                                        // downloading; that method also closes the release-notes
                                        // dialog.
                                        showNoWifiNetworkHint(upgradeInfo);
                                    }
                                } else {
                                    AKeyChatUtils.handleStorageDenied(activity);
                                }
                            });
                })
                .setNegativeButton(cancelStr,
                        v -> dismissNewAppHintDialog())
                .show();
    }

    public void dismissReleaseNote() {
        if (newAppDialog != null) {
            newAppDialog.dismiss();
        }
    }

    public void showNoWifiNetworkHint(UpgradeManager.UpgradeCheckBean bean) {
        // Created once and reused; each call re-sets its tip and buttons. The cancel label here
        // follows bean.forceUpgrade, not the forceUpdate field.
        if (noWifiDialog == null) {
            noWifiDialog = new ConfirmDialog(context);
        }
        dismissNewAppHintDialog();
        String cancelStr = context.getString(R.string.delay_install);
        if (bean.forceUpgrade) {
            cancelStr = "";
        }
        noWifiDialog.setTip(context.getString(R.string.no_wifi_download_hint))
                .setPositiveButton(context.getString(R.string.download_and_install), v -> {
                    activity.getRxPermissions()
                            .request(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                            .subscribe(granted -> {
                                if (granted) {
                                    // Same listener and stamping as in init, but it goes straight
                                    // to downloading without looking for an existing valid file.
                                    dismissNoWifiHintDialog();
                                    downloadStartTime = DateUtils.getRightTime();
                                    UpgradeManager.getSingleton().startApkDownloadTask(bean, new ReceiveListener() {
                                        long totalBytes;

                                        @Override
                                        public boolean onRecvProgress(long bytesCurrent, long bytesTotal) {
                                            totalBytes = bytesTotal;
                                            EventBusUtils.sendEvent(DownloadEvent.getDownloadProgressEvent(downloadStartTime, bytesCurrent, bytesTotal, DownloadEvent.DOWNLOAD_ING));
                                            return true;
                                        }

                                        @Override
                                        public void onRecvResult(boolean bSuc) {
                                            if (bSuc) {
                                                EventBusUtils.sendEvent(DownloadEvent.getDownloadProgressEvent(downloadStartTime, totalBytes, totalBytes, DownloadEvent.DOWNLOAD_FINISHED));
                                            } else {
                                                EventBusUtils.sendEvent(DownloadEvent.getDownloadProgressEvent(downloadStartTime, 0, totalBytes, DownloadEvent.DOWNLOAD_FAILED));
                                            }
                                        }
                                    });
                                } else {
                                    AKeyChatUtils.handleStorageDenied(activity);
                                }
                            });
                }).setNegativeButton(cancelStr, v -> {
                    dismissNoWifiHintDialog();
                    // Cancels using the upgradeInfo field, not the bean argument.
                    upgradeInfo.cancelable = true;
                    UpgradeManager.getSingleton().cancelUpgrade(upgradeInfo);
                }).show();
    }

    public void dismissNewAppHintDialog() {
        if (newAppDialog != null) {
            newAppDialog.dismiss();
        }
    }

    public void dismissNoWifiHintDialog() {
        if (noWifiDialog != null) {
            noWifiDialog.dismiss();
        }
    }

    /**
     * Called by the owner with the DownloadEvents that the listeners above post.
     */
    public void handleDownloadProgressEvent(DownloadEvent event) {
        // While no download is active the stamp is -1, so every event carrying a real stamp is
        // dropped.
        if (event.downloadStartTime != downloadStartTime) {
            Logger.w(logTag, "other download event:" + event);
            return;
        }
        // On failure the progress dialog is closed and cleared, a toast event is posted, and the
        // stamp is reset so a new check or download can start.
        if (DownloadEvent.DOWNLOAD_FAILED.equals(event.eventType)) {
            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }
            EventBusUtils.sendEvent(ToastEvents.newToastEvent(context.getString(R.string.downloaderr)));
            Logger.w(logTag, "download failed");
            downloadStartTime = -1;
            return;
        }

        // The progress dialog is built on the first matching event, so its title needs upgradeInfo
        // to be set by then.
        if (progressDialog == null) {
            progressDialog = new ConfirmDialog(context);
            progressView = ((LayoutInflater) context.getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE)).inflate(
                    R.layout.download_progress_layout, null);

            progressBar = progressView.findViewById(R.id.number_progress_bar);
            titleText = progressView.findViewById(R.id.download_title);
            titleText.setText(String.format(context.getString(R.string.some_new_ver_downloading), upgradeInfo.version));
            progressDialog.setContentView(progressView)
                    .setCanceledOnTouchOutside(true)
                    .show();
        }

        long Current = event.current;
        long Total = event.total;
        // Float percentage cut down by the int cast: 250 of 1000 gives 25, and 999 of 1000 gives
        // 99.9, shown as 99.
        float percent = 100f * Current / Total;
        if (progressBar != null) {
            progressBar.setProgress((int) percent);
        }
        // Completion is detected by equal counts, which can come from the last progress event or
        // from the FINISHED event. The stamp is reset first, so whichever event arrives second no
        // longer matches and installation starts once.
        if (Current == Total) {
            downloadStartTime = -1;
            Logger.i(logTag, "download over cancel dialog");
            if (progressDialog != null) {
                progressDialog.dismiss();
                UpgradeManager.getSingleton().ensureUpgrade(upgradeInfo, activity);
                progressDialog = null;
            }
        }
    }

    /**
     * Does nothing while a download is active. The loading dialog is reused and handed to the
     * check task, and init dismisses it later.
     */
    public void startCheckVersion() {
        if (downloadStartTime == -1) {
            if (checkDialog == null) {
                checkDialog = new LoadingDialog(context);
            }
            checkDialog.setCancelable(true);
            checkDialog.setHintText(context.getString(R.string.checking_new_app_ver));
            checkDialog.show();
            UpgradeManager.getSingleton().startCheckUpgradeTask(true, checkDialog);
        }
    }

    /**
     * Closes the release-notes, no-Wi-Fi and progress-free dialogs; the progress dialog and the
     * loading dialog are left open.
     */
    public void dismissAll() {
        dismissReleaseNote();
        dismissNewAppHintDialog();
        dismissNoWifiHintDialog();
    }

}
