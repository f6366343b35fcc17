/*
 * Callback that receives whether a firmware download succeeded; FirmwareDownloadThread posts it
 * through a Handler.
 */
package ak.im.firmware;

/**
 * Description：DownloadCompleteListener<br>
 */

public interface DownloadCompleteListener {

    public void onDownloadComplete(boolean result);

}
