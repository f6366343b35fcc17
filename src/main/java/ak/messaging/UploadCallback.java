/*
 * Receives per-key upload results, failures and byte progress, as from DualFileUploader.
 */
package ak.messaging;

public interface UploadCallback {
	void onSuccess(String key,String url);

	void onFailure(Exception ex);

	void onProcess(long current, long total);
}
