/*
 * Lists attachment uploads and downloads in a RecyclerView, with each row backed by an
 * AttachDownloadBean whose integer status drives the row. initData builds beans from attachment
 * infos, reuses any bean already present with the same URL, and marks the adapter as loaded.
 * addOneItem, removeOneItem and updateProgress then change single rows and notify only those
 * positions. onBindViewHolder reads status and progress to choose which controls show, and the two
 * listeners passed in through the setters receive the bean through the view tags.
 */
package app.im.ui.view;

import ak.crypto.Md5Util;
import app.im.R;
import app.im.module.AttachDownloadBean;
import app.utils.FileUtils;
import app.utils.Logger;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.asim.protobuf.Akeychat;
import com.daimajia.numberprogressbar.NumberProgressBar;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FileTransmissionAdapter extends RecyclerView.Adapter<FileTransmissionAdapter.FileViewHolder> {
    private List<AttachDownloadBean> items;
    private LayoutInflater inflater;
    private Context context;

    private View.OnClickListener opClickListener;
    private View.OnClickListener downloadClickListener;
    private boolean dataLoaded = false;
    private String logTag = "FileTransmissionAdapter";

    public List<AttachDownloadBean> getmList() {
        return items;
    }


    public FileTransmissionAdapter(Context context) {
        this.context = context;
        items = new ArrayList<>();
        inflater = LayoutInflater.from(context);
    }

    /**
     * When paths is given, it is read by the same index as attas, so the i-th saved path belongs
     * to the i-th attachment. i advances even for reused beans to keep that alignment. A reused
     * bean is left untouched and is not added again.
     */
    public void initData(List<Akeychat.AttachmentInfo> attas,JSONArray paths) {
        if (attas == null) return;
        AttachDownloadBean bean;
        AttachDownloadBean existBean;
        int i=0;
        for (Akeychat.AttachmentInfo ai : attas) {
            existBean =findByUrl(ai.getAttachmentUrl());
            if(existBean!=null){
                bean=existBean;
            }
            else{
                bean = new AttachDownloadBean();
                // Only the last path component of the attachment name is kept.
                String att_f_name = new File(ai.getAttachmentName()).getName();
                // Names over 50 characters are cut before the extension, and the extension is
                // kept. Example: 56 characters with the last dot at index 52 become the first 50
                // characters plus the 4-character suffix, 54 in all. With the dot at index 10 of a
                // 60-character name, the first 10 characters plus the whole rest are kept, so
                // nothing shrinks. A name with no dot, or whose last dot is at index 0, stays as
                // it is.
                if (att_f_name.length() > 50) {
                    int pos = att_f_name.lastIndexOf(".");
                    if (pos > 0) {
                        String suffix = att_f_name.substring(pos);
                        att_f_name = att_f_name.substring(0, Math.min(pos, 50)) + suffix;
                    }
                }
                Logger.i(logTag,"check filename:"+att_f_name);
                bean.name = att_f_name;
                // The MD5 of the URL names the cache subdirectory, so the default local path is
                // the global cache path, then the md5, a separator and the name.
                bean.md5 = Md5Util.MD5Encode(ai.getAttachmentUrl());
                String savedPath = paths!=null?paths.getString(i):null;
                if (!TextUtils.isEmpty(savedPath)&&FileUtils.checkPathValid(savedPath)) {
                    bean.localPath= savedPath;
                } else {
                    bean.localPath= FileUtils.getGlobalCachePath() + bean.md5 + File.separator + bean.name;
                }
                // statusText labels 5 as not downloaded and 7 as download complete, so a path that
                // FileUtils.checkPathValid accepts starts out as finished.
                if (!FileUtils.checkPathValid(bean.localPath)) {
                    bean.status = 5;
                } else {
                    bean.status = 7;
                }
                bean.url=ai.getAttachmentUrl();
                // id is set to the URL, which is what getTransmissionBean(String) and indexOfBean
                // compare.
                bean.id=bean.url;
            }
            i++;
            if (existBean == null) items.add(bean);
        }
        // Once set, dataLoaded stays true and makes onBindViewHolder hide the op button for every
        // status.
        dataLoaded =true;
        notifyDataSetChanged();
    }

    private AttachDownloadBean findByUrl(String url){
        AttachDownloadBean b=null;
        for(AttachDownloadBean ab:items){
            if(url.equals(ab.url)){
                b=ab;
                break;
            }
        }
        return b;
    }





    public void addOneItem(AttachDownloadBean bean) {
        items.add(bean);
        notifyItemRangeInserted(items.size() - 1, 1);
    }

    /**
     * Removal matches by id rather than by object identity, so a different bean carrying the same
     * id removes the listed one.
     */
    public void removeOneItem(AttachDownloadBean bean) {
        int index = indexOfBean(bean);
        if (index != -1) {
            items.remove(index);
            notifyItemRemoved(index);
        }
    }


    /**
     * id is compared with each bean's id, which is the URL for beans built by initData.
     */
    public AttachDownloadBean getTransmissionBean(String id) {
        AttachDownloadBean bean = null;
        if (items != null) {
            for (AttachDownloadBean ab : items) {
                if (id.equals(ab.id)) {
                    bean = ab;
                    break;
                }
            }
        }
        return bean;
    }

    public AttachDownloadBean getTransmissionBean(int position) {
        return items == null ? null : items.get(position);
    }

    /**
     * Each status is matched by its decimal text, so passing "7" returns every bean with status 7.
     * The result is a new list, not a view of items.
     */
    public List<AttachDownloadBean> getItemsBySpecifyStatus(String status) {
        List<AttachDownloadBean> beans = null;
        if (items != null) {
            beans = new ArrayList<>();
            for (AttachDownloadBean b : items) {
                if (status.equals(String.valueOf(b.status))) {
                    beans.add(b);
                }
            }
        }
        return beans;
    }

    /**
     * Finds the first bean with an equal id and returns its position, or -1 when no id matches.
     */
    private int indexOfBean(AttachDownloadBean bean) {

        AttachDownloadBean b = null;
        if (items != null) {
            for (AttachDownloadBean ab : items) {
                if (ab.id.equals(bean.id)) {
                    b = ab;
                    break;
                }
            }
            return items.indexOf(b);
        }
        return -1;
    }

    /**
     * At 100 percent, an uploading bean (2) moves to upload complete (3) and a downloading bean
     * (6) moves to download complete (7). Other statuses are left alone. The bean must be one held
     * in items, as found by equals; otherwise only a warning is logged and no row refreshes.
     */
    public void updateProgress(AttachDownloadBean transmissionBean) {
        if(transmissionBean.status==2 && transmissionBean.progress >=100){
            transmissionBean.status=3;
        }
        else if(transmissionBean.status==6 && transmissionBean.progress >=100){
            transmissionBean.status=7;
        }
        if(items.contains(transmissionBean))
        {
            int itemPos = items.indexOf(transmissionBean);
            if(itemPos>=0)
                notifyItemChanged(itemPos);
        }
        else{
            Logger.w(logTag,"item doesn't exit");
        }

    }

    public static class FileViewHolder extends RecyclerView.ViewHolder {
        ImageView opButton;
        ImageView fileTypeIcon;
        TextView nameView;
        TextView statusView;
        NumberProgressBar progressBar;
        View itemView;

        public FileViewHolder(View itemView) {
            super(itemView);
            this.opButton = (ImageView) itemView.findViewById(R.id.iv_op);
            this.fileTypeIcon = (ImageView) itemView.findViewById(R.id.iv_file_type);
            this.nameView = (TextView) itemView.findViewById(R.id.tv_name);
            this.statusView = (TextView) itemView.findViewById(R.id.tv_status);
            this.progressBar = (NumberProgressBar) itemView.findViewById(R.id.number_progress_bar);
            this.itemView=itemView;
        }
    }

    @Override
    public FileViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new FileViewHolder(inflater.inflate(R.layout.file_transmission_item, null));
    }

    @Override
    public void onBindViewHolder(FileViewHolder holder, int position) {
        AttachDownloadBean bean = items.get(position);
        String name = bean.name;
        holder.nameView.setText(name);
        // The op button gets opClickListener while the whole row gets downloadClickListener.
        // Both views are tagged with the bean below so the listeners can read it.
        holder.opButton.setOnClickListener(opClickListener);
        holder.itemView.setOnClickListener(downloadClickListener);
        // Statuses 3, 4, 5, 7, 8 and 9 hide the progress bar. For 5, 7 and 8 the op button is
        // hidden as well, while for every other status it shows only while dataLoaded is still
        // false.
        if(bean.status==3
                || bean.status==7
                || bean.status==4
                || bean.status==9
                || bean.status==8
                || bean.status==5
                ){
            if(bean.status==8||bean.status==7||bean.status==5){
                holder.opButton.setVisibility(View.GONE);
            }
            else{
                if(dataLoaded)
                    holder.opButton.setVisibility(View.GONE);
                else
                    holder.opButton.setVisibility(View.VISIBLE);
            }
            holder.progressBar.setVisibility(View.GONE);
        }
        else {
            if(dataLoaded)
                holder.opButton.setVisibility(View.GONE);
            else
                holder.opButton.setVisibility(View.VISIBLE);
            holder.progressBar.setVisibility(View.VISIBLE);
            holder.progressBar.setProgress(bean.progress);
        }

        holder.opButton.setTag(bean);
        holder.itemView.setTag(bean);

        holder.fileTypeIcon.setImageResource(FileUtils.getImageResId(FileUtils.getFileType(name, false)));
        String text = statusText(bean.status);
        holder.statusView.setText(text);
    }

    /**
     * Maps status codes 1 to 9 to their label strings; any other value gives an empty label.
     */
    private String statusText(int st) {
        String rtnText= "";
        if (1 == st) {
            rtnText=context.getString(R.string.waiting_upload);
        } else if (2 == st) {
            rtnText= context.getString(R.string.uploading);
        } else if (3 == st) {
            rtnText=context.getString(R.string.upload_complete);
        } else if (4 == st) {
            rtnText=context.getString(R.string.upload_failed);
        } else if (5 == st) {
            rtnText=context.getString(R.string.undownload);
        } else if (6 == st) {
            rtnText= context.getString(R.string.downloading);
        } else if (7 == st) {
            rtnText= context.getString(R.string.download_complete);
        } else if (8 == st) {
            rtnText= context.getString(R.string.download_failed);
        } else if (9 == st) {
            rtnText= context.getString(R.string.waiting_download);
        }
       return rtnText;
    }


    public void setmClick(View.OnClickListener listener) {
        this.opClickListener = listener;
    }

    public void setDownloadClick(View.OnClickListener listener) {
        this.downloadClickListener=listener;
    }

    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }

}
