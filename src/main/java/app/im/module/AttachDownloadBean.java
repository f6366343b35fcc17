package app.im.module;

import android.net.Uri;

/**
 * One attachment of a vote or review in the transfer list, for download or upload.
 * status: 1 waiting to upload, 2 uploading, 3 uploaded, 4 upload failed, 5 not downloaded,
 * 6 downloading, 7 downloaded, 8 download failed, 9 waiting to download.
 */
public class AttachDownloadBean {

    /**
     * 唯一标识：下载项为附件url，上传项为加入时间
     */
    public String id;

    /**
     * 附件下载地址
     */
    public String url;

    /**
     * 附件文件名
     */
    public String name;

    /**
     * url 的 MD5，下载缓存目录名
     */
    public String md5;

    /**
     * 附件在本地的路径，默认为 缓存目录/md5/name
     */
    public String localPath;

    /**
     * 待上传文件的路径
     */
    public String path;

    /**
     * 待上传文件的 Uri
     */
    public Uri uri;

    /**
     * 上传到 seaweedfs 后的文件 id
     */
    public String fid;

    public int status;

    /**
     * 传输进度，0-100
     */
    public int progress;

    /**
     * 加入上传队列的时间（System.nanoTime）
     */
    public long time;

    /**
     * 请求下载的时间（System.nanoTime）
     */
    public long requestTime;
}
