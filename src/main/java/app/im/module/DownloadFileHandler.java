/*
 * Android Handler that turns download messages carrying a DownloadInfo into UI updates, ignoring
 * any info whose id differs from uniId. When built with an AttachManageActivity, it updates that
 * screen's row at the info's position according to msg.what: 2 for downloading, 3 for done, 5 for
 * failed, and any other code changes nothing. Otherwise it hands the info to the
 * MessageListAdapter of each registered DownloadProgressView. registerView and unregisterView edit
 * that view list, and handleMessage runs on the handler's looper thread.
 */
package app.im.module;

import app.im.R;
import ak.im.ui.activity.AttachManageActivity;
import app.im.ui.view.MessageListAdapter;
import app.im.ui.view.AttachFileManageAdapter;
import ak.im.ui.view.contract.DownloadProgressView;
import app.utils.Logger;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import java.util.ArrayList;

public class DownloadFileHandler extends Handler{
    /**
     * Compared with DownloadInfo.getUniID in handleMessage, which calls equals on it, so it must
     * be non-null.
     */
    String uniId;
    private Activity activity;
    /**
     * Null for the activity constructor until registerView creates it. The view constructor starts
     * it with capacity 3.
     */
    private ArrayList<DownloadProgressView> views;

    public DownloadFileHandler(String uniId,Activity activity ){
        this.uniId=uniId;
        this.activity=activity;
    }


    public DownloadFileHandler(String uniId, DownloadProgressView view){
        this.uniId=uniId;
        views=new ArrayList<>(3);
        views.add(view);
    }

    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);
        // msg.obj must be a DownloadInfo or null. Any other object throws ClassCastException here.
        DownloadInfo info=(DownloadInfo)msg.obj;
        if(info==null){
            return;
        }
        if(!uniId.equals(info.getUniID())){
            return;
        }
        //如果是AttachManageActivity中的handler
        if(activity instanceof AttachManageActivity){
            // The row is found by the info's list position. A null holder means no row is
            // available, and the message is dropped.
            AttachFileManageAdapter.ViewHolder holder=((AttachManageActivity) activity).getViewHolderByPos(info.getPos());
            if(holder==null){
                return;
            }
            //正在下载
            if(2==msg.what){
                holder.getProgressBar().setVisibility(View.VISIBLE);
                holder.getProgressShow().setVisibility(View.VISIBLE);
                // Percent from the two counts: 512 of 2048 gives 0.25 × 100 = 25. A total of 0
                // gives infinity or NaN, which the int cast turns into Integer.MAX_VALUE or 0.
                int progress= (int) ((info.getCurrentProgerss()/(float)info.getTotal())*100);

                holder.getProgressBar().setProgress(progress);
                holder.getProgressShow().setText(progress+"%");
                holder.getFileDownloadState().setText(activity.getString(R.string.downloading));
                holder.getFileDownloadState().setTextColor(activity.getResources().getColor(
                        R.color.main_green));
            }else if(3==msg.what){
                //下载完成
                holder.getProgressBar().setVisibility(View.GONE);
                holder.getProgressShow().setVisibility(View.GONE);
                holder.getFileDownloadState().setText(activity.getString(
                     R.string.file_downloaded));
                holder.getFileDownloadState().setTextColor(activity.getResources()
                        .getColor(R.color.main_green));
            }else if(5==msg.what){
                //下载失败，显示文件未下载
                holder.getProgressBar().setVisibility(View.GONE);
                holder.getProgressShow().setVisibility(View.GONE);
                holder.getFileDownloadState().setText(activity.getString(
                     R.string.file_undownload));
                holder.getFileDownloadState().setTextColor(activity.getResources()
                    .getColor(R.color.red));
            }

        }else{
            //如果是文件上传下载显示的handler
            if(views!=null){
                // Every registered view gets the same info. A view without an adapter is only
                // logged.
                for (DownloadProgressView view: views) {
                    MessageListAdapter adapter=view.getAdapter();
                    if(adapter!=null){
                        adapter.updateItemWhenDownloadingFile(info);
                    }else{
                        Logger.w("DownloadFileHandler","download handler is null");
                    }
                }


            }

        }

    }

    /**
     * Removing a view that was never added does nothing. The list stays null for a handler built
     * with an activity.
     */
    public void unregisterView(DownloadProgressView view){
        if(views!=null){
            views.remove(view);
        }
    }

    /**
     * Adding the same view twice makes it receive each update twice. For an AttachManageActivity
     * handler, handleMessage takes the activity branch, so views added here are not reached.
     */
    public void registerView(DownloadProgressView view){
        if(views==null){
            views=new ArrayList<>(3);
        }
        views.add(view);
    }
}
