/*
 * Downloads a file from a URL to a local path on a background thread, then reports the outcome on
 * a Handler's thread. run calls getFileSrcFromUrl up to three times, and each call itself connects
 * up to three times, so one run can make as many as nine connects. The handler, listener, URL and
 * path are plain fields that run reads, so they must be set before start(). The static helpers
 * turn every failure into a false result, and saveFile copies the response body to disk.
 */
package ak.im.firmware;

import app.utils.Logger;

import android.os.Handler;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class FirmwareDownloadThread extends Thread {

    private Handler handler;

    private String fileUrl;

    private String savePath;

    private DownloadCompleteListener onDownloadCompleteListener;

    public FirmwareDownloadThread() {
        super("DownloadFirmwareThread");
    }

    public Handler getHandler() {
        return handler;
    }

    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    public String getFileUrl() {
        return fileUrl;
    }

    public void setFileUrl(String fileUrl) {
        this.fileUrl = fileUrl;
    }

    public String getSavePath() {
        return savePath;
    }

    public void setSavePath(String savePath) {
        this.savePath = savePath;
    }

    public DownloadCompleteListener getOnDownloadCompleteListener() {
        return onDownloadCompleteListener;
    }

    public void setOnDownloadCompleteListener(
            DownloadCompleteListener onDownloadCompleteListener) {
        this.onDownloadCompleteListener = onDownloadCompleteListener;
    }

    /**
     * Calls super() rather than the named constructor, so this thread keeps the default thread
     * name; handler and listener still need setting before start().
     */
    public FirmwareDownloadThread(String fileUrl, String savePath) {
        super();
        this.fileUrl = fileUrl;
        this.savePath = savePath;
    }

    @Override
    public void run() {
        // up to 3 download attempts, 3000 ms connect timeout each
        for (int i=1;i<=3;++i) {
            final boolean success = getFileSrcFromUrl(fileUrl,3000,savePath);
            // A failure on attempt one or two is retried; the first success, or the third result
            // whatever it is, falls through to be reported.
            if (!success && i<3) {
                continue;
            }
            // Without both a handler and a listener, the outcome is dropped silently, and the loop
            // still ends.
            if (handler!=null && onDownloadCompleteListener!=null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        onDownloadCompleteListener.onDownloadComplete(success);
                    }
                });
            }
            break;
        }
    }

    /**
     * @param timeoutMillis timeout milliseconds
     */
    public static boolean getFileSrcFromUrl(String urlStr,int timeoutMillis, String fileName){

        // Returns true only when saveFile finishes. Any exception ends in the outer catch and
        // gives false, including the RuntimeExceptions rethrown below, an InterruptedException
        // from the sleep and a failed connect.
        try {

            //the url of download image
            Logger.i("ImageUtil","getInputStreamFromUrl(...),download image url:"+urlStr);

            HttpURLConnection conn = null;
            InputStream is = null;

            try {
                int time = 0;
                // Each round disconnects the previous connection and opens a new one, for at most
                // three rounds. It stops early on HTTP 200; otherwise the last connection is used
                // below, whatever its status.
                do{
                    if (conn != null) {
                        conn.disconnect();
                    }
                    conn = (HttpURLConnection) new URL(urlStr).openConnection();

                    // A timeout of zero or less keeps the connection defaults. run passes 3000,
                    // which gives a 3000 ms connect timeout and a 6000 ms read timeout.
                    if (timeoutMillis > 0) {
                        conn.setConnectTimeout(timeoutMillis);
                        //read timeout is 3s longer than the connect timeout
                        conn.setReadTimeout(timeoutMillis+3000);
                    }

                    conn.setRequestProperty("Accept-Encoding", "identity");
                    conn.connect();
                    // Pauses 300 ms after every connect, so three rounds add about 0.9 s.
                    Thread.sleep(300);
                    time++;
                    Logger.i("DownloadFirmwareThread","connect : "+time);
                    if (conn.getResponseCode() == HttpURLConnection.HTTP_OK){
                        break;
                    }
                    Logger.i("DownloadFirmwareThread","reconnect : "+time);
                }while(time < 3);

                long length = 0 ;
                Logger.i("DownloadFirmwareThread","getContentLength :"+length);
                is = conn.getInputStream();
                /*
                 * 返回用于读取此 URLConnection 的输入流
                 * 的inputStream对象
                 * */
                saveFile(is,fileName);
            } catch (MalformedURLException e) {
                //close connection; on success saveFile has already closed the stream
                closeInputStream(is);
                conn.disconnect();
                throw new RuntimeException("MalformedURLException occurred. ", e);
            } catch (IOException e) {
                closeInputStream(is);
                conn.disconnect();
                e.printStackTrace();
                throw new RuntimeException("IOException occurred. ", e);
            }

            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }


    public static void closeInputStream(InputStream is) {
        if (is != null) {
            try {
                is.close();
            } catch (IOException e) {
                throw new RuntimeException("IOException occurred. ", e);
            }
        }
    }

    /**
     * @param is file input stream
     * @param fileName file name with path
     */
    public static void saveFile(InputStream is, String fileName) throws IOException {

        // A null stream writes nothing and creates no file; otherwise FileOutputStream replaces
        // any existing file at fileName.
        if (is != null) {
            //进行文件写入处理
            FileOutputStream outputStream = new FileOutputStream(fileName);

            //缓冲区
            byte b[] = new byte[1024];
            int readFileSize = 0;

            try {
                //read the file source data from network
                while ((readFileSize = is.read(b)) != -1) {
                    // Writes only the bytes just read, because the last chunk is usually shorter
                    // than the buffer; a 2500-byte body gives chunks of 1024, 1024 and 452.
                    outputStream.write(b, 0, readFileSize);
                }

                // The input is closed only after a full copy; on an error the caller's catch
                // closes it, while finally always closes the output file.
                closeInputStream(is);
            } finally {
                outputStream.close();
            }
        }

    }
}
