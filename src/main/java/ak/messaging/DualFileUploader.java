/*
 * Uploads two images, uris[0] as the original and uris[1] as the thumbnail, and reports them to an
 * UploadCallback under the keys "numorder_1" and "numorder_2". When the server config names
 * "seaweedfs", exec builds one RxJava chain. It requests an upload resource for the original and
 * uploads it, then does the same for the thumbnail. The chain runs on the io scheduler and is
 * observed on the main thread, and both captured fids are reported together in onNext. Otherwise
 * exec stores an upload token first and then starts two separate FileUploader.putFile calls
 * through uploadFile, each reporting its own result with a URL built by loads.
 */
package ak.messaging;

import app.im.module.User;
import app.im.module.ServerConfig;
import app.im.module.FileUploadResult;
import app.im.module.SessionInfo;
import app.im.sdk.manager.TokenManager;
import app.im.sdk.manager.SessionManager;
import app.im.sdk.manager.AppConfigManager;
import app.im.sdk.manager.UserManager;
import app.im.sdk.manager.ConnectionManager;
import app.utils.Logger;
import app.utils.StringUtils2;
import app.utils.FileUtils;
import ak.rx.BaseObserver;
import ak.upload.client.UploadParams;
import ak.upload.client.FileUploader;
import ak.upload.listener.UploadListener;

import android.content.Context;
import android.net.Uri;

import com.asim.protobuf.Akeychat;

import io.reactivex.ObservableSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.util.HashMap;

import org.jivesoftware.smack.XMPPConnection;
import org.json.JSONException;
import org.json.JSONObject;

public class DualFileUploader {
	private Context context;
	private String uploadToken = null;
	private UploadCallback callback;
	/**
	 * exec reads index 0 as the original and index 1 as the thumbnail, so the array must hold at
	 * least two entries.
	 */
	private Uri[] uris;
	/**
	 * Set when the original's upload resource arrives and read in onNext, which runs only after
	 * the thumbnail upload emits.
	 */
	private String originalFid;
	private String thumbFid;

	public DualFileUploader(Context context, Uri[] uris, UploadCallback callback) {
		this.context = context;
		this.uris = uris; //2 uri
		this.callback = callback;
	}

	private void fetchUploadToken() throws JSONException {
		// Stores the token that uploadFile passes to putFile; exec calls this before either upload
		// so both share one token.
		uploadToken = TokenManager.getSingleton().getUploadToken(null, null,0);
	}

	private void uploadFile(final String key, Uri uri) {
		 File f = new  File(uri.getPath());
		String fname = f.getName();
		// The key comes from the file name only, e.g. a path ending "/a.jpg" gives "photo_a.jpg".
		String keyName = "photo_" + fname;

		UploadParams params = new UploadParams();
		params.params = new HashMap<String, String>();

		// Captured once when the upload starts; onProcess checks this same instance on every
		// progress report.
		final XMPPConnection connection = ConnectionManager.getInstance().getConnection();
		Logger.d("Dopload", "upload file = " + uri.toString() + ", " + f.getName() + ", " + f.getParent() + ", " + uri.getPath());
		FileUploader.putFile(context, uploadToken, keyName, uri, params, new UploadListener() {
			@Override
			public void onProcess(long current, long total) {
				// A progress report made while this connection is down or unauthenticated becomes
				// onFailure(null) instead, so one upload can produce several failure calls.
				if (connection != null && connection.isConnected() && connection.isAuthenticated()) {
					callback.onProcess(current, total);
				} else {
					onFailure(null);
				}
			}

			@Override
			public void onSuccess(JSONObject jsonObject) {
				Logger.d("Dopload", "onSuccess");
				Logger.d("Dopload", jsonObject.toString() + " onSuccess ");
				if (callback != null) {
					// The URL comes from the response's "key" through loads and is null when the
					// response is empty or has no key.
					callback.onSuccess(key, DualFileUploader.loads(jsonObject));
					// Only the thumbnail's success clears the shared FileUtils.cachedFileUrl.
					if (key.equals("numorder_2")) {
						FileUtils.cachedFileUrl = null;
					}
				}

			}

			@Override
			public void onFailure(Exception ex) {
				Logger.d("Dopload", "onFailure");
				if (callback != null) {
					callback.onFailure(ex);
				}
			}


		});


	}

	public void exec() {
		ServerConfig sc = AppConfigManager.getInstance().getServer();
		// A missing server config falls through to the token path, as does any cloud FS value
		// other than exactly "seaweedfs".
		boolean isSeaweedfs = sc != null && "seaweedfs".equals(sc.getCloudFS());
		if (isSeaweedfs) {
			Logger.i("Dopload", "start upload task");
			String sessionId = null;
			User userMe = UserManager.getInstance().getUserMe();
			// Uses the session id of the current user's AK session when one exists; otherwise it
			// derives the id from the user's name.
			SessionInfo session = SessionManager.getInstance().getAKSession(userMe.getJID());
			if (session != null) {
				sessionId = session.getSessionId();
			} else {
				sessionId = StringUtils2.getSessionByName(userMe.getName());
			}
			// The lengths of these files are sent with each upload-resource request.
			File originalPicFile = new File(uris[0].getEncodedPath());
			File thumbPicFile = new File(uris[1].getEncodedPath());

			// sessionId is reassigned above, so the inner class needs this final copy to capture
			// it.
			final String sessionIdCopy = sessionId;
			// The thumbnail steps start only after the original's upload emits. An error in any
			// step skips the rest and goes straight to onError.
			FileUtils.getUploadResource(sessionId, originalPicFile.length(), Akeychat.ChatType.SingleChat).flatMap(new Function<Akeychat.GetSeaweedfsUploadTokenResponse, ObservableSource<FileUploadResult>>() {
				@Override
				public ObservableSource<FileUploadResult> apply(Akeychat.GetSeaweedfsUploadTokenResponse getSeaweedfsUploadTokenResponse) throws Exception {
					Logger.i("Dopload", "start upload original in thread:" + Thread.currentThread().getName());
					originalFid = getSeaweedfsUploadTokenResponse.getFid();
					return FileUtils.uploadFileToSeaweedSF(getSeaweedfsUploadTokenResponse, originalPicFile, null, AppConfigManager.getInstance().getAccessToken());
				}


			}).flatMap(new Function<FileUploadResult, ObservableSource<FileUploadResult>>() {
				@Override
				public ObservableSource<FileUploadResult> apply(FileUploadResult originalUploadResult) {
					// originalUploadResult is ignored, so only the thumbnail's result reaches
					// onNext.
					return FileUtils.getUploadResource(sessionIdCopy, thumbPicFile.length(), Akeychat.ChatType.SingleChat).flatMap(new Function<Akeychat.GetSeaweedfsUploadTokenResponse, ObservableSource<FileUploadResult>>() {
						@Override
						public ObservableSource<FileUploadResult> apply(Akeychat.GetSeaweedfsUploadTokenResponse getSeaweedfsUploadTokenResponse) throws Exception {
							Logger.i("Dopload", "start upload thumb in thread:" + Thread.currentThread().getName());
							thumbFid = getSeaweedfsUploadTokenResponse.getFid();
							return FileUtils.uploadFileToSeaweedSF(getSeaweedfsUploadTokenResponse, thumbPicFile, null, AppConfigManager.getInstance().getAccessToken());
						}
					});
				}
			}).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new BaseObserver<FileUploadResult>() {
				@Override
				public void onComplete() {
					Logger.i("Dopload", "original avatar file upload task complete");
				}

				@Override
				public void onError(Throwable e) {
					if (e != null) {
						e.printStackTrace();
					}
					// A failure in any step is reported once as onFailure(null); the thrown error
					// is only printed.
					callback.onFailure(null);
					Logger.w("Dopload", "upload original avatar failed");
				}

				@Override
				public void onNext(FileUploadResult result) {
					// Both keys are reported here with fids, whereas the token path passes URLs
					// from loads.
					if (callback != null) {
						if (result != null) {
							callback.onSuccess("numorder_1", originalFid);
							callback.onSuccess("numorder_2", thumbFid);
						}
					}
				}
			});
		} else {
			try {
				// Must finish before the uploadFile calls below, which read uploadToken.
				fetchUploadToken();
			} catch (JSONException e) {
				// The uploads below do not start when the token fetch fails.
				e.printStackTrace();
				if (callback != null) {
					callback.onFailure(e);
				}
				return;
			}
			uploadFile("numorder_1", uris[0]);
			uploadFile("numorder_2", uris[1]);
		}
	}

	/**
	 * Returns null for a null or empty object, or when "key" is absent (the JSONException is
	 * caught). Otherwise it returns FileUtils.getDownloadUrlByKey applied to that key.
	 */
	public static String loads(JSONObject jsonObj) {
		String fileUrl = null;
		if (jsonObj == null || jsonObj.length() == 0) {
			return fileUrl;
		}
		try {
			String key = jsonObj.getString("key");
			fileUrl = FileUtils.getDownloadUrlByKey(key);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return fileUrl;
	}
}
