/*
 * Runs one or more queued FirmwareRequest lookups in turn on a background thread, then hands the
 * collected results to a listener on a Handler's thread. Requests come through the constructor and
 * addRequestParams, and the handler and listener are set; all of this must happen before start(),
 * since run reads them without synchronization.
 */
package ak.im.firmware;

import app.utils.Logger;

import android.os.Handler;

import java.util.ArrayList;
import java.util.List;

public class FirmwareInfoThread extends Thread {

    private Handler handler;

    private RequestCompleteListener onCompleteListener;

    private List<FirmwareRequest> requests = new ArrayList<FirmwareRequest>();

    private List<RequestResults> results = new ArrayList<RequestResults>();

    public FirmwareInfoThread(FirmwareRequest request) {
        super("GetNewFirmwareInfoThread");
        addRequestParams(request);
    }

    public void addRequestParams(FirmwareRequest params){
        requests.add(params);
    }

    public Handler getHandler() {
        return this.handler;
    }

    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    public RequestCompleteListener getOnCompleteListener() {
        return onCompleteListener;
    }

    public void setOnCompleteListener(RequestCompleteListener onCompleteListener) {
        this.onCompleteListener = onCompleteListener;
    }

    @Override
    public void run() {
        for (FirmwareRequest req: requests){
            RequestResults result = req.exec();
            // exec returns null on failure, so the list can hold null entries, one per request in
            // queue order.
            results.add(result);
        }

        if(onCompleteListener != null && handler != null){
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // 回调监听的onRequestComplete方法，在handler的线程中运行
                    onCompleteListener.onRequestComplete(results);
                }
            });
        }
    }

    /**
     * interrupt() only sets the thread's flag; neither run nor exec checks it, so queued requests
     * still run.
     */
    public void destroy() {
        try {
            interrupt();
        } catch (Exception e) {
            Logger.w("GetNewFirmwareInfoThread",""+e.getMessage());
        }
    }
}
