/*
 * Payload that DownloadFileHandler reads from msg.obj. It holds the current and total counts, a
 * list position and the id that handlers match on. what, remark and progress are public and set
 * after construction, and uniID and currentProgerss have no setters.
 */
package app.im.module;

/**
 *
 * 下载信息
 */
public class DownloadInfo {
    /**
     * Divided by total to give the percentage DownloadFileHandler shows. It is fixed at
     * construction.
     */
    long currentProgerss;
    long total;
    int pos;
    public int what;
    public String remark;
    public int progress;
    String uniID;

    public String getUniID() {
        return uniID;
    }

    public long getCurrentProgerss() {
        return currentProgerss;
    }

    public long getTotal() {
        return total;
    }

    public void setTotal(long total) {
        this.total = total;
    }

    public int getPos() {
        return pos;
    }

    public void setPos(int pos) {
        this.pos = pos;
    }

    public DownloadInfo(long currentProgerss, long total, int pos, String uniID) {
        this.currentProgerss = currentProgerss;
        this.total = total;
        this.pos = pos;
        this.uniID = uniID;
    }

    @Override
    public String toString() {
        return "DownloadInfo{" +
                "currentProgerss=" + currentProgerss +
                ", total=" + total +
                ", pos=" + pos +
                ", what=" + what +
                ", progress=" + progress +
                ", uniID='" + uniID + '\'' +
                '}';
    }
}
