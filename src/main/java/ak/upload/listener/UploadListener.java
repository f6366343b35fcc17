package ak.upload.listener;

import org.json.JSONObject;

/**
 * Callback of one file upload to the file store: progress while the body is sent, then either the
 * store's JSON answer or the failure.
 */
public interface UploadListener {
    void onProcess(long current, long total);

    void onSuccess(JSONObject response);

    void onFailure(Exception ex);
}
