/*
 * Uploads a group's avatar image and then saves the result as the group's "avatarUrl" on the
 * server, posting a GroupStatusEvent marked "success" or "failed" for the group's simple name. The
 * constructor turns the group id into a simple name and resolves the Group. When the server config
 * names "seaweedfs", execute requests a GroupChat upload resource, uploads the file and uses the
 * returned fid as the avatar value. Otherwise it fetches a token, uploads with an MD5-derived key
 * and uses the attachment key from the response. Both paths end in updateAvatarUrl, and any
 * earlier failure posts a "failed" event instead.
 */
package ak.messaging;

import app.im.AppContext;
import app.im.module.Attachment;
import app.im.module.Group;
import app.im.module.ServerConfig;
import app.im.module.FileUploadResult;
import app.im.sdk.manager.TokenManager;
import app.im.sdk.manager.AppConfigManager;
import app.im.sdk.manager.GroupManager;
import app.utils.Logger;
import app.utils.StringUtils2;
import app.utils.FileUtils;
import app.utils.EventBusUtils;
import ak.crypto.Md5Util;
import ak.rx.BaseObserver;
import ak.event.GroupStatusEvent;
import ak.upload.client.UploadParams;
import ak.upload.client.FileUploader;
import ak.upload.listener.UploadListener;

import android.content.Context;
import android.net.Uri;

import com.asim.protobuf.Akeychat;

import de.greenrobot.event.EventBus;

import io.reactivex.ObservableSource;
import io.reactivex.functions.Function;

import java.io.File;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class GroupAvatarUploadHandler implements Executable {
	private final Context context;
	private String avatarPath;
	private String uploadToken = null;
	/**
	 * Resolved once in the constructor; every status event names it by its simple name.
	 */
	private Group group;
	/**
	 * Set when the upload resource arrives and read in onNext as the avatar value.
	 */
	private String uploadedFid;

	public GroupAvatarUploadHandler(String groupId, String avatarLocalPathName) {
		GroupManager manager = GroupManager.getInstance();
		// The lookup goes through the simple name derived from groupId.
		String simpleName = GroupManager.getInstance().getSimpleNameByGroupname(groupId);
		this.group = manager.getGroupbySimplename(simpleName);

		this.avatarPath = avatarLocalPathName;
		context = AppContext.get();
	}

	@Override
	public void execute() {
		Logger.d("UploadGroupAvatarHandler", "Handler execute");
		ServerConfig sc = AppConfigManager.getInstance().getServer();
		boolean isSeaweedfs = sc != null && "seaweedfs".equals(sc.getCloudFS());
		if (isSeaweedfs) {
			// The session id is derived from the group's simple name.
			String sessionId = StringUtils2.getSessionByName(group.getSimpleName());
			File avatarFile = new File(avatarPath);
			long length = avatarFile.length();
			// No scheduler is set on this chain, so updateAvatarUrl's server call runs on
			// whichever thread delivers onNext.
			FileUtils.getUploadResource(sessionId, length, Akeychat.ChatType.GroupChat).flatMap(new Function<Akeychat.GetSeaweedfsUploadTokenResponse, ObservableSource<FileUploadResult>>() {
				@Override
				public ObservableSource<FileUploadResult> apply(Akeychat.GetSeaweedfsUploadTokenResponse getSeaweedfsUploadTokenResponse) throws Exception {
					Logger.i("UploadGroupAvatarHandler", "start upload original in thread:" + Thread.currentThread().getName());
					uploadedFid = getSeaweedfsUploadTokenResponse.getFid();
					return FileUtils.uploadFileToSeaweedSF(getSeaweedfsUploadTokenResponse, avatarFile, null, AppConfigManager.getInstance().getAccessToken());
				}


			}).subscribe(new BaseObserver<FileUploadResult>() {
				@Override
				public void onComplete() {
					Logger.i("UploadGroupAvatarHandler", "group avatar upload finish");
				}

				@Override
				public void onError(Throwable e) {
					if (e != null) {
						e.printStackTrace();
					}
					GroupStatusEvent event = new GroupStatusEvent();
					event.groupName = group.getSimpleName();
					event.status = "failed";
					EventBusUtils.sendEvent(event);
					Logger.w("UploadGroupAvatarHandler", "group avatar upload exception");
				}

				@Override
				public void onNext(FileUploadResult result) {
					// The fid itself, not a download URL, becomes the avatar value.
					updateAvatarUrl(uploadedFid);
				}
			});

		} else {
			try {
				fetchUploadToken();
			} catch (JSONException e) {
				e.printStackTrace();
				// Without a token nothing is uploaded and a failed status event is sent.
				GroupStatusEvent event = new GroupStatusEvent();
				event.groupName = group.getSimpleName();
				event.status = "failed";
				EventBusUtils.sendEvent(event);
				return;
			}


			// Here avatarPath is parsed as a Uri, while the seaweedfs branch opens it as a plain
			// File path.
			Uri avatarFileUri = Uri.parse(avatarPath);
			uploadAvatarFile(avatarFileUri);
		}
	}

	private void fetchUploadToken() throws JSONException {
		uploadToken = TokenManager.getSingleton().getUploadToken(group.getSimpleName(), Akeychat.ChatType.GroupChat,0);
	}

	private void uploadAvatarFile(Uri avatarFileUri) {
		// Takes the text after the last '/', e.g. "/sdcard/a.png" gives "a.png".
		String fname = avatarFileUri.getPath().substring(
				avatarFileUri.getPath().lastIndexOf("/") + 1,
				avatarFileUri.getPath().length());
		// Hashing the name together with nanoTime gives each upload of the same file a different
		// key.
		String keyName = Md5Util.MD5Encode("photo_" + fname + "_"
				+ System.nanoTime());

		UploadParams params = new UploadParams();
		params.params = new HashMap<>();
		Logger.i("UploadGroupAvatarHandler", "upload group avatar file = " + avatarFileUri.toString());
		FileUploader.putFile(context, uploadToken,
				keyName, avatarFileUri,
				params, new UploadListener() {
					@Override
					public void onSuccess(JSONObject jsonObject) {
						Attachment attachment = Attachment.loads(jsonObject);
						// The attachment key parsed from the upload response becomes the avatar
						// value.
						updateAvatarUrl(attachment.getKey());
					}

					@Override
					public void onFailure(Exception ex) {
						ex.printStackTrace();
						GroupStatusEvent event = new GroupStatusEvent();
						event.groupName = group.getSimpleName();
						event.status = "failed";
						EventBusUtils.sendEvent(event);
					}


					@Override
					public void onProcess(long current, long total) {

					}
				});

	}

	/**
	 * Sends one field, "avatarUrl". The local Group is updated only when the server returns
	 * exactly "success"; any other result, including null, posts "failed".
	 */
	private void updateAvatarUrl(String avatarKey) {
		String[] names = { "avatarUrl" };
		String[] values = { avatarKey };
		String result = GroupManager.getInstance().updateGroupInfoToServer(group, names, values);
		GroupStatusEvent event = new GroupStatusEvent();
		event.groupName = group.getSimpleName();
		if ("success".equals(result)) {
			// update local info
			group.setAvatarUrl(avatarKey);
			event.status = "success";
		} else {
			event.status = "failed";
		}
		EventBus.getDefault().post(event);
	}
}
