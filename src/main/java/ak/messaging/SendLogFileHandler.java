/*
 * execute works in three steps: parseTime turns the bounds into milliseconds, addToZip copies each
 * matching log file into one zip, and the zip's size is used to get the upload token for
 * FileUploader.putFile. The listener hears back from the upload callbacks, or at once when nothing
 * was zipped. A zip that holds no files is deleted, while an uploaded or failed one stays in the
 * cache and its path is passed on.
 */
package ak.messaging;

import ak.upload.client.FileUploader;
import ak.upload.client.UploadParams;
import ak.upload.listener.UploadListener;
import app.im.sdk.manager.AppConfigManager;
import app.im.sdk.manager.TokenManager;
import app.utils.FileUtils;
import app.utils.Logger;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;

/**
 * Answers the server's request to collect logs: the app's log files last written between start
 * and end (milliseconds, or "yyyy-MM-dd HH:mm:ss") are zipped into the cache folder and uploaded
 * to the file store. The listener gets (true, zip, download url) on success, (false, zip, null)
 * when the upload failed, and (false, null, null) when there was no log to send.
 */
public class SendLogFileHandler implements Executable {

	/**
	 * Result of one log upload.
	 */
	public interface LogUploadListener {
		void onResult(boolean success, String file, String url);
	}

	private final String collectId;
	private final Context context;
	private final String startTime;
	private final String endTime;
	private final LogUploadListener listener;

	public SendLogFileHandler(String collectId, Context context, String startTime, String endTime,
							  LogUploadListener listener) {
		this.collectId = collectId;
		this.context = context;
		this.startTime = startTime;
		this.endTime = endTime;
		this.listener = listener;
	}

	@Override
	public void execute() {
		Logger.i("SendLogFileHandler", "Handler execute,collect id:" + collectId + ",from " + startTime + " to " + endTime);
		// A missing or unreadable start means no lower bound (0) and a missing end no upper bound,
		// so with both null every log file is collected.
		long start = parseTime(startTime, 0);
		long end = parseTime(endTime, Long.MAX_VALUE);
		String logPath = FileUtils.getGlobalLogPath();
		// listFiles gives null when the folder is missing or unreadable; the zip then stays empty
		// and count stays 0.
		File[] logs = logPath == null ? null : new File(logPath).listFiles();
		// The collect id names both the cache file and the uploaded key, so a second request with
		// the same id overwrites the same zip.
		final String zipPath = FileUtils.getGlobalCachePath() + "log_" + collectId + ".zip";
		int count = 0;
		try {
			ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(zipPath));
			try {
				if (logs != null) {
					for (File log : logs) {
						long modified = log.lastModified();
						// Both bounds are inclusive and compared with the file's last-modified
						// time, and folders are skipped, e.g. start 1000 and end 2000 keep a file
						// modified at 2000 but not one at 2001.
						if (log.isFile() && modified >= start && modified <= end) {
							addToZip(zip, log);
							count++;
						}
					}
				}
			} finally {
				// Closing in finally writes the zip's directory even when a file fails midway; a
				// close that throws still lands in the IOException catch.
				zip.close();
			}
		} catch (IOException e) {
			Logger.w("SendLogFileHandler", "zip logs failed:" + e.getMessage());
			// Any zip error discards the partial archive by treating it as empty.
			count = 0;
		}
		if (count == 0) {
			FileUtils.deleteFile(zipPath);
			listener.onResult(false, null, null);
			return;
		}
		// The upload token is requested for the zip's size in bytes.
		String token = TokenManager.getSingleton().getUploadToken(null, null, new File(zipPath).length());
		String key = AppConfigManager.getInstance().getUsername() + "_log_" + collectId + ".zip";
		UploadParams params = new UploadParams();
		params.params = new HashMap<>();
		FileUploader.putFile(context, token, key, Uri.fromFile(new File(zipPath)), params, new UploadListener() {
			@Override
			public void onProcess(long current, long total) {
			}

			@Override
			public void onSuccess(JSONObject response) {
				// A response from which DualFileUploader.loads gets no url counts as a failure,
				// though the zip path is still passed.
				String url = DualFileUploader.loads(response);
				listener.onResult(url != null, zipPath, url);
			}

			@Override
			public void onFailure(Exception ex) {
				Logger.w("SendLogFileHandler", "upload log failed:" + (ex == null ? null : ex.getMessage()));
				listener.onResult(false, zipPath, null);
			}
		});
	}

	private static void addToZip(ZipOutputStream zip, File file) throws IOException {
		zip.putNextEntry(new ZipEntry(file.getName()));
		InputStream in = new FileInputStream(file);
		try {
			// Copies in 8192-byte chunks, so a large log is not read into memory at once.
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) != -1) {
				zip.write(buffer, 0, n);
			}
		} finally {
			in.close();
		}
		zip.closeEntry();
	}

	/**
	 * Milliseconds, or a "yyyy-MM-dd HH:mm:ss" time; def when the text is neither.
	 */
	private static long parseTime(String text, long def) {
		if (text == null) {
			return def;
		}
		String t = text.trim();
		try {
			// A plain number is taken as milliseconds first; only text that is not a long is tried
			// as a date, read in the device's default time zone.
			return Long.parseLong(t);
		} catch (NumberFormatException e) {
			try {
				return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(t).getTime();
			} catch (ParseException e2) {
				Logger.w("SendLogFileHandler", "bad time:" + text);
				return def;
			}
		}
	}
}
