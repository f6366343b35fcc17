/*
 * Shows chat message image thumbnails in ImageViews, backed by a shared LruCache. loadBitmap first
 * checks the cache; on a miss it cancels any different task bound to the view, binds a new task
 * through an AsyncDrawable placeholder and executes it. The task sizes the view on the UI thread
 * in onPreExecute. decodeThumbnail then gets the bitmap from the source file, a local thumbnail
 * file or a download. onBitmapLoaded hands it to showImage only if the view still points at this
 * task. Static helpers also display remote or local images with Glide and expose Rx sources for
 * the newest gallery image and for reading a file bitmap.
 */
package ak.im.task;

import app.im.AppContext;
import app.im.R;
import app.im.module.Attachment;
import app.im.module.ChatMessage;
import app.utils.UrlUtils;
import app.utils.BitmapUtils;
import app.utils.ConvertUtils;
import app.utils.FileUtils;
import app.utils.ScreenUtils;
import app.utils.StringUtils2;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.util.LruCache;
import android.text.TextUtils;
import android.util.Log;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.imageaware.ImageAware;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;

import io.reactivex.Observable;

import java.lang.ref.WeakReference;

/**
 * Loads message image thumbnails asynchronously, backed by an in-memory cache.
 */
public class ImageLoadTask extends BaseTask<Void, Void, Bitmap>
{

	/**
	 * When true, showImage leaves the view's layout params alone, and so does onPreExecute for
	 * non-reference images; the reference branch of onPreExecute sets them regardless.
	 */
	private boolean skipLayoutParams = false;
	private ChatMessage chatMessage;

	protected void onPostExecute(Bitmap b)
	{
		onBitmapLoaded(b);
	}

	protected Bitmap doInBackground(Void... params)
	{
		return decodeThumbnail(params);
	}

	/**
	 * Set in onPreExecute for non-reference messages only; it stays null for reference messages,
	 * which makes decodeThumbnail return before caching.
	 */
	private ImageSize scaledSize;
	/**
	 * 理thumbnail，生thumbnail，在需要的候可以指定最大的高度和度
	 */
	private static final int thumbWidth = ConvertUtils.dip2px(100);
	private static final int thumbHeight = ConvertUtils.dip2px(160);

	private static final int minWidth = ConvertUtils.dip2px(20);
	private static final int minHeight = ConvertUtils.dip2px(20);

	/**
	 * Widest a thumbnail may be shown, fixed once per process from the screen width: 720 gives
	 * 490, 540 gives 380, 1080 gives 790, and any other width is divided by 1.5, e.g. 1440 gives
	 * 960.
	 */
	private static int maxDisplayWidth = 0;
	private static int screenWidth = 0;
	static
	{
		screenWidth = ScreenUtils.screenWidth();
		if (screenWidth == 720)
			maxDisplayWidth = 490;
		else if (screenWidth == 540)
			maxDisplayWidth = 380;
		else if (screenWidth == 1080)
			maxDisplayWidth = 790;
		else
			maxDisplayWidth = (int) (screenWidth / 1.5);
	}

	/**
	 * Filled lazily by loadBitmap; dpToPx dereferences it, so dpToPx relies on loadBitmap having
	 * run at least once in the process.
	 */
	private static Context appContext;

	private boolean isRefMsg;
	/**
	 * Static, so its value persists between subscriptions of getRecentImagePath for the life of
	 * the process.
	 */
	private static String lastRecentImagePath;

	/**
	 * Weak so a pending task does not keep a destroyed view alive; get() may return null once the
	 * view is collected.
	 */
	private WeakReference<ImageView> imageViewRef;

    /**
     * Process-wide cache keyed either by a thumbnail key or by a message unique id, depending on
     * which path stored the bitmap; it is built in the static block further down.
     */
    public static LruCache<String, Bitmap> memCache;
	/**
	 * Private; tasks are created only by loadBitmap, which also binds each one to its view through
	 * an AsyncDrawable.
	 */
	private ImageLoadTask(ImageView imageView, boolean skipLayoutParams)
	{
		this.skipLayoutParams = skipLayoutParams;
		imageViewRef = new WeakReference<ImageView>(imageView);
	}


	public void setIsRefMsg(boolean b)
	{
		this.isRefMsg = b;
	}

	/**
	 * Assigned on the background thread in decodeThumbnail, after conversion by
	 * BitmapUtils.getLocalSrcImageNameByKey, and read on the UI thread by cancelStaleTask; it is
	 * null until then.
	 */
	private String thumbKey;

	/**
	 * Returns null for an empty key or when the cache was never built, so callers treat a miss and
	 * a missing cache alike.
	 */
	public static Bitmap getBitmapFromMemCache(String key)
	{
		Bitmap bitmap;
		if (StringUtils2.isEmptyString(key) || memCache == null)
		{
			bitmap = null;
		}
		else
		{
			bitmap = memCache.get(key);
		}
		return bitmap;
	}

	public static void addBitmapToMemCache(String key, Bitmap bitmap)
	{
		if (!StringUtils2.isEmptyString(key) && bitmap != null && memCache != null)
		{
			// An existing entry is kept, not replaced, so the first bitmap stored under a key
			// stays until it is evicted or clearCache runs.
			if (getBitmapFromMemCache(key) == null)
			{
				memCache.put(key, bitmap);
			}
		}
	}

	/**
	 * Empties the whole cache regardless of the argument; s only appears in the log line.
	 */
	public static void clearCache(String s)
	{
		if (memCache != null)
		{
			Log.w("BitmapWorkerTask", "we clear bitmap cache:" + s);
			memCache.evictAll();
		}
	}

	/**
	 * finishLoad bitmap only from ref message
	 *
	 */
	public static void displayImage(String urlOrKey, ImageView imageView)
	{
		if (urlOrKey == null)
		{
			Log.w("BitmapWorkerTask", "illegal url or key");
			return;
		}
		// UrlUtils.getDownloadUrl maps the argument to the address Glide loads; a failed load
		// shows the light gray color resource.
		String url = UrlUtils.getDownloadUrl(urlOrKey);
        RequestOptions options = new RequestOptions();
        options.error(R.color.lightgray);
        Glide.with(imageView.getContext())
                .load(url)
                .apply(options)
                .into(imageView);

	}

	public static void displayRefImageBeforeSend(ChatMessage chatMessage, ImageView refImageView)
	{
		Bitmap bitmap;
		// Looks only in the memory cache under the attachment's thumbnail key; on a miss the view
		// is left unchanged and nothing is loaded.
		bitmap = getBitmapFromMemCache(chatMessage.getAttachment().getThumbKey());
		if (bitmap != null)
		{
			refImageView.setImageBitmap(bitmap);
		}
	}

	public static void displayLocalImage(String path, ImageView imageView)
	{
		if (TextUtils.isEmpty(path))
		{
			Log.w("BitmapWorkerTask", "empty path");
			return;
		}
		RequestOptions options = new RequestOptions();
		options.error(R.color.lightgray);
		// Both listener callbacks return false, so Glide still applies the error placeholder or
		// the loaded image itself; the listener only prints failures.
		Glide.with(imageView.getContext())
				.load(path)
				.apply(options)
				.listener(new RequestListener<Drawable>()
				{
					@Override
					public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource)
					{
						e.printStackTrace();
						return false;
					}

					@Override
					public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource)
					{
						return false;
					}
				})
				.into(imageView);
	}

	public static void loadBitmap(final ChatMessage chatMessage, ImageView imageView, Bitmap tempBitmap, boolean skipLayoutParams)
	{
		// Forwards with isRefMsg set to false.
		loadBitmap(chatMessage, imageView, tempBitmap, false, skipLayoutParams);
	}

	/**
	 * Shows the thumbnail of the message's attachment, from the memory cache if present,
	 * otherwise starts a task that loads it.
	 */
	public static void loadBitmap(final ChatMessage chatMessage, ImageView imageView, Bitmap LoadingBitmap, final boolean isRefMsg, boolean skipLayoutParams)
	{
		Attachment att = chatMessage.getAttachment();
		if (att == null)
		{
			Log.w("BitmapWorkerTask", "attachment is null");
			return;
		}
		// For reference messages the key comes from the quoted attachment parsed out of refBody;
		// finalAtt is null when refBody is empty.
		Attachment finalAtt = isRefMsg ? getReferencedAttachment(att) : att;

		// Judged on the message's own attachment even when a reference is shown; it selects the 50
		// dp square layout in showImage.
		boolean isFileMsg = "file".equals(chatMessage.getType()) && !TextUtils.isEmpty(chatMessage.getAttachment().getThumbUri());
		String id = finalAtt == null ? null : finalAtt.getThumbKey();
		if (appContext == null)
		{
			appContext = AppContext.get();
		}
		// Without a thumbnail key, the message's unique id becomes the cache key, the same key
		// decodeThumbnail uses when it caches.
		if (TextUtils.isEmpty(id))
		{
			Log.w("BitmapWorkerTask", "thumbnail key is null");
			id = chatMessage.getUniqueId();
		}
		Bitmap tempBitmap = getBitmapFromMemCache(id);
		if (tempBitmap != null)
		{
			Log.i("BitmapWorkerTask", "loadBitmap: load from memery Cache:" + id);
			showImage(imageView, tempBitmap, isRefMsg, isFileMsg, id, skipLayoutParams);
		}
		else if (cancelStaleTask(id, imageView))
		{
			// Reached only when no task is already loading this key into the view. The
			// AsyncDrawable shows LoadingBitmap meanwhile and ties the view to the new task, which
			// getTask later reads back.
			final ImageLoadTask task = new ImageLoadTask(imageView, skipLayoutParams);
			AsyncDrawable asyncDrawable = new AsyncDrawable(appContext.getResources(), LoadingBitmap, task);
			imageView.setImageDrawable(asyncDrawable);
			// Message and flag must be set before execute(), because onPreExecute runs inside
			// execute() on this thread and reads the attachment.
			task.setMessage(chatMessage);
			task.setIsRefMsg(isRefMsg);
			task.execute();
		}
	}

	private static Attachment getReferencedAttachment(Attachment att)
	{
		Attachment attachment = null;
		String refBody = att.getRefBody();
		if (!StringUtils2.isEmptyString(refBody))
		{
			attachment = Attachment.loads(refBody);
		}
		return attachment;
	}

	private void setMessage(ChatMessage chatMessage)
	{
		this.chatMessage = chatMessage;
	}

	private Attachment attachment;

	@Override
	protected void onPreExecute()
	{
		super.onPreExecute();
		// Runs on the UI thread before decodeThumbnail and fixes the view size in advance, so the
		// bubble has its final size while the bitmap loads.
		attachment = chatMessage.getAttachment();
		ImageView imageView = imageViewRef.get();
		if (isRefMsg)
		{
			// Reference previews get a fixed 36 dp square here, whatever skipLayoutParams says.
			RelativeLayout.LayoutParams rp = new RelativeLayout.LayoutParams(dpToPx(36), dpToPx(36));
			imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
			imageView.setLayoutParams(rp);
		}
		else
		{
			int iWidth = 0;
			int iHeight = 0;
			int defWithHeight = 200;
			// Missing or unparsable sizes leave 0, which the lines below raise to 200; e.g. "150"
			// x "900" becomes 200 x 900 and "abc" x "300" becomes 200 x 300.
			if (!StringUtils2.isEmptyString(attachment.getWidth()) && !StringUtils2.isEmptyString(attachment.getHeight()))
			{
				try
				{
					iWidth = Integer.parseInt(attachment.getWidth());
					iHeight = Integer.parseInt(attachment.getHeight());
				}
				catch (NumberFormatException e)
				{
				}
			}
			iWidth = iWidth < defWithHeight ? defWithHeight : iWidth;
			iHeight = iHeight < defWithHeight ? defWithHeight : iHeight;
			scaledSize = calculateScaledSize(iWidth, iHeight);

			imageView.setBackgroundResource(R.drawable.bg_holder_img);
			// Only the width is capped at maxDisplayWidth; top and bottom padding are added to the
			// height so the image area itself keeps scaledSize's height.
			int w = scaledSize.getWidth();
			w = w > maxDisplayWidth ? maxDisplayWidth : w;
			if (!skipLayoutParams)
			{
                RelativeLayout.LayoutParams rp1 = new RelativeLayout.LayoutParams(w, scaledSize.getHeight() + imageView.getPaddingBottom() + imageView.getPaddingTop());
                imageView.setLayoutParams(rp1);
            }
		}
	}
	/**
	 * we check the thumbnail, if thumbnail does not load from local , we download from web.
	 */
	protected Bitmap decodeThumbnail(Void... params)
	{
		Bitmap bitmap = null;
		String srcPath;
		String thumbPath = null;
		boolean cache = true;
		try
		{
			Attachment attachment;
			String chatMessageType;
			// For a reference message the quoted attachment and type are used, but chatMessage's
			// peer and security settings still choose the folder and suffix below.
			if (isRefMsg)
			{
				attachment = Attachment.loads(this.attachment.getRefBody());
				chatMessageType = this.attachment.getRefMsgType();
			}
			else
			{
				attachment = this.attachment;
				chatMessageType = chatMessage.getType();

			}

			if (attachment == null)
			{
				Log.w("BitmapWorkerTask", "attachment is null cancel load thumbnail");
				return null;
			}
			thumbKey = attachment.getThumbKey();
			if (!TextUtils.isEmpty(thumbKey))
			{
				thumbKey = BitmapUtils.getLocalSrcImageNameByKey(thumbKey);
			}
			// The message type chooses the folder: video and image use per-peer folders, and file
			// uses the user file folder only for an image file or when a thumbnail key exists; any
			// other type leaves thumbPath null.
			if ("video".equals(chatMessageType))
			{
				thumbPath = FileUtils.getVideoPathByWith(chatMessage.getWith()) + thumbKey;
			}
			else if ("image".equals(chatMessageType))
			{
				thumbPath = FileUtils.getImagePathByWith(chatMessage.getWith()) + thumbKey;
			}
			else if ("file".equals(chatMessageType))
			{
				if (chatMessage.isImageFile() || !TextUtils.isEmpty(thumbKey))
				{
					thumbPath = FileUtils.getUserFilePath() + thumbKey;
				}
			}
			// Only the first matching override applies: encrypted messages read the copy with a
			// .decr suffix, plain sent messages in "unstable" chats read the attachment's
			// thumbUri, and channel messages without a key read a .thumb file beside the source.
			if ("encryption".equals(chatMessage.getSecurity()))
			{
				thumbPath = thumbPath + ".decr";
			}
			else if ("unstable".equals(chatMessage.getChatType()) && "plain".equals(chatMessage.getSecurity()) && "send_message".equals(chatMessage.getDir()))
			{
				thumbPath = attachment.getThumbUri();
			}
			else if ("channel".equals(chatMessage.getChatType()) && TextUtils.isEmpty(thumbKey))
			{
				thumbPath = attachment.getSrcUri() + ".thumb";
			}
			// Three sources are tried in order: a local source file (thumbnail read or regenerated
			// from it), then an existing file at thumbPath, then a download followed by reading
			// thumbPath.
			srcPath = attachment.getSrcUri();
			if (!StringUtils2.isEmptyString(srcPath) && FileUtils.checkPathValid(srcPath))
			{
				// Reads the thumbUri of the message's own attachment, even when a quoted
				// attachment is being shown.
				String sendFileviewPath = this.attachment.getThumbUri();
				if (!FileUtils.checkPathValid(sendFileviewPath))// the source file exists but the thumbnail does not
				{
					// Decode target is a 50 dp square for file messages with a thumbnail, else
					// scaledSize when onPreExecute set it, else thumbWidth x thumbHeight.
					int width = thumbWidth;
					int height = thumbHeight;
					if ("file".equals(chatMessage.getType()) && !TextUtils.isEmpty(chatMessage.getAttachment().getThumbUri()))
					{
						width = dpToPx(50);
						height = dpToPx(50);
					}
					else if (scaledSize != null)
					{
						width = scaledSize.getWidth();
						height = scaledSize.getHeight();
					}
					bitmap = BitmapUtils.decodeSampledBitmapFromFile(srcPath, width, height);
					Log.i("BitmapWorkerTask", "sending generate bitmap from src file:" + sendFileviewPath);
				}
				else
				{
					// If this thumbnail file reads as null, it is regenerated from the source and
					// written back to sendFileviewPath.
					bitmap = FileUtils.readBitmapFromLocalFile(sendFileviewPath);
					if (bitmap == null)
					{
						int width = thumbWidth;
						int height = thumbHeight;
						if ("file".equals(chatMessage.getType()) && !TextUtils.isEmpty(chatMessage.getAttachment().getThumbUri()))
						{
							width = dpToPx(50);
							height = dpToPx(50);
						}
						else if (scaledSize != null)
						{
							width = scaledSize.getWidth();
							height = scaledSize.getHeight();
						}
						bitmap = BitmapUtils.decodeSampledBitmapFromFile(srcPath, width, height);
						BitmapUtils.saveImage(bitmap, sendFileviewPath);
						Log.i("BitmapWorkerTask", "sending read bitmap from thumbnail file,load agiain:" + bitmap);
					}
					else
					{
						Log.i("BitmapWorkerTask", "sending read bitmap from thumbnail file1:" + bitmap);
						// Bitmaps read straight from a thumbnail file skip the memory cache; only
						// bitmaps decoded from the source file keep cache true.
						cache = false;
					}
				}
			}
			else if (!StringUtils2.isEmptyString(thumbPath) && FileUtils.isFileExist(thumbPath))
			{
				bitmap = FileUtils.readBitmapFromLocalFile(thumbPath);
				Log.i("BitmapWorkerTask", "thumbnail file exist load bitmap from local :" + bitmap);
				cache = false;
			}
			else
			{
				Log.i("BitmapWorkerTask", "thumbnail does not exist in local download from:" + FileUtils.getDownloadUrlByKey(thumbKey));
				ChatMessage chatMessage = this.chatMessage;
				if (isRefMsg)
				{
                    Log.i("BitmapWorkerTask", "load refer msg att:" + attachment);
					// The bitmap is read from thumbPath right after the download call returns, so
					// it is null if nothing was written there by then.
					FileUtils.downloadReferenceMsgThumbnail(chatMessage);
				}
				else
				{
				    FileUtils.downloadMessageAttachment(chatMessage);
				}
				bitmap = FileUtils.readBitmapFromLocalFile(thumbPath);
				cache = false;
			}

			if (bitmap == null)
			{
				Log.w("BitmapWorkerTask", "load null bitmap");
				return null;
			}
			// Only when both sides are below minBitmapSize is the bitmap zoomed to a minBitmapSize
			// square; a narrow but long strip is left as it is.
			if (bitmap.getWidth() < minBitmapSize && bitmap.getHeight() < minBitmapSize)
			{
				bitmap = BitmapUtils.zoomBitmap(bitmap, minBitmapSize, minBitmapSize);
			}
			int width = bitmap.getWidth();
			int height = bitmap.getHeight();
			// Reference messages never set scaledSize, so they return here without being cached.
			if (scaledSize == null)
			{
				Log.w("BitmapWorkerTask", "sb size is null");
				return bitmap;
			}
			Log.i("BitmapWorkerTask", "after scale w:" + bitmap.getWidth() + ",h:" + bitmap.getHeight() + ",o-w:" + width + ",o-h:" + height);
			if (cache)
			{
			    Log.i("BitmapWorkerTask","we put a bitmap into by uid:"+chatMessage.getUniqueId());
				// Cached under the unique id, the fallback key loadBitmap uses when an attachment
				// has no thumbnail key.
				addBitmapToMemCache(chatMessage.getUniqueId(), bitmap);
			}
		}
		catch (Exception e)
		{
			// The exception is only printed; the method then returns whatever bitmap was obtained
			// before it, possibly null.
			e.printStackTrace();
		}
		return bitmap;
	}

	protected void onBitmapLoaded(Bitmap bitmap)
	{
		super.onPostExecute(bitmap);

		// A cancelled task never draws, even if decoding finished.
		final Bitmap final_Bitmap = isCancelled() ? null : bitmap;
		if (imageViewRef != null && final_Bitmap != null)
		{
			ImageView imageView = imageViewRef.get();
			// getTask reads the task from the view's current AsyncDrawable; once showImage has set
			// a plain bitmap it returns null, so later results for that view are dropped.
			ImageLoadTask bitmapWorkerTask = getTask(imageView);
			// Change bitmap only if this process is still associated with it
			if (this == bitmapWorkerTask && imageView != null)
			{
				// For non-reference results, showImage also caches under the own attachment's
				// thumbnail key, besides any unique-id entry from decodeThumbnail.
				if ("file".equals(chatMessage.getType()) && !TextUtils.isEmpty(chatMessage.getAttachment().getThumbUri()))
				{
					showImage(imageView, final_Bitmap, isRefMsg, true, attachment.getThumbKey(), skipLayoutParams);
				}
				else
				{
					showImage(imageView, final_Bitmap, isRefMsg, false, attachment.getThumbKey(), skipLayoutParams);
				}
			}
		}
	}


	private static void showImage(ImageView view, Bitmap bitmap, boolean isRefMsg, boolean isFileMsg, String key, boolean isSkipDisplayParams)
	{
		// Reference images are not added to the cache on this path.
		if (isRefMsg)//ref msg image
		{
			if (!isSkipDisplayParams)
			{
				RelativeLayout.LayoutParams rp = new RelativeLayout.LayoutParams(dpToPx(36), dpToPx(36));
				view.setScaleType(ImageView.ScaleType.CENTER_CROP);
				view.setLayoutParams(rp);
			}
			view.setImageBitmap(bitmap);
		}
		else if (isFileMsg)
		{
			addBitmapToMemCache(key, bitmap);
			if (!isSkipDisplayParams)
			{
				RelativeLayout.LayoutParams rp = new RelativeLayout.LayoutParams(dpToPx(50), dpToPx(50));
				view.setScaleType(ImageView.ScaleType.CENTER_CROP);
				view.setLayoutParams(rp);
			}
			view.setImageBitmap(bitmap);
		}
		else
		{
			addBitmapToMemCache(key, bitmap);
			// The width is capped at maxDisplayWidth and both sides are raised to at least
			// minWidth and minHeight; e.g. on a 720 px screen a 600 x 30 bitmap gets a 490 x
			// max(30, minHeight) view.
			int sbefWidth = bitmap.getWidth();
			int sbefHeight = bitmap.getHeight();
			sbefWidth = sbefWidth > maxDisplayWidth ? maxDisplayWidth : sbefWidth;

			if (!isSkipDisplayParams)
			{
				int width = Math.max(sbefWidth, minWidth);
				int height = Math.max(sbefHeight, minHeight);
				RelativeLayout.LayoutParams rp = new RelativeLayout.LayoutParams(width, height);
				view.setLayoutParams(rp);
			}
            view.setImageBitmap(bitmap);
			view.setScaleType(ImageView.ScaleType.CENTER);
            // After the plain setImageBitmap above, the displayer puts a rounded-corner version of
            // the same bitmap into the view.
            ImageAware aware = new ImageViewAware(view, true); // for single image
            RoundedBitmapDisplayer displayer = new RoundedBitmapDisplayer(15); // rounded corners with a 15px radius
            displayer.display(bitmap,aware,null);

		}
		// Clears the placeholder background set in onPreExecute.
		view.setBackgroundColor(Color.TRANSPARENT);
	}

	/**
	 * The task's thumbKey stays null until its background step assigns it, so a task that has not
	 * run yet never matches. A task that does not match is cancelled and a new load goes ahead.
	 */
	private static boolean cancelStaleTask(String thumbKey, ImageView imageView)
	{
		boolean goOnLoad = true;
		ImageLoadTask bitmapWorkerTask = getTask(imageView);
		if (bitmapWorkerTask != null)
		{
			String taskThumbKey = bitmapWorkerTask.thumbKey;
			if (taskThumbKey == null || !taskThumbKey.equals(thumbKey))
			{
				bitmapWorkerTask.cancel(true);
			}
			else
			{
				// Equal keys mean the view is already loading the same thumbnail, so loadBitmap
				// starts nothing and the running task continues.
				goOnLoad = false;
			}
		}
		return goOnLoad;
	}

	private static ImageLoadTask getTask(ImageView imageView)
	{
		// Returns null for a null view, for a view showing any other drawable, or when the task
		// was already collected.
		if (imageView != null)
		{
			Drawable drawable = imageView.getDrawable();
			if (drawable instanceof AsyncDrawable)
			{
				AsyncDrawable asyncDrawable = (AsyncDrawable) drawable;
				return asyncDrawable.getBitmapWorkerTask();
			}
		}
		return null;
	}

	static class AsyncDrawable extends BitmapDrawable
	{
		/**
		 * Weak so the drawable held by the view does not keep a finished or cancelled task alive.
		 */
		private final WeakReference<ImageLoadTask> bitmapWorkerTaskRef;

		public AsyncDrawable(Resources res, Bitmap bitmap, ImageLoadTask bitmapWorkerTask)
		{
			super(res, bitmap);
			bitmapWorkerTaskRef = new WeakReference<>(bitmapWorkerTask);
		}

		public ImageLoadTask getBitmapWorkerTask()
		{
			return bitmapWorkerTaskRef.get();
		}
	}

	/**
	 * Smallest side used by decodeThumbnail and calculateScaledSize when both sides of an image
	 * fall below it.
	 */
	static int minBitmapSize = ConvertUtils.dip2px(50);

	static
	{

		// Capacity is a quarter of the heap limit in 512-byte units: e.g. maxMemory 268435456 (256
		// MiB) >> 9 = 524288, >> 2 = 131072 units, i.e. 64 MiB of bitmaps.
		long maxMemory = Runtime.getRuntime().maxMemory();
		Log.i("BitmapWorkerTask", "check max memory:" + maxMemory);
		int cacheSize = (int) (maxMemory >> 9);
		memCache = new LruCache<String, Bitmap>(cacheSize >> 2)
		{
			@Override
			protected int sizeOf(String key, Bitmap bitmap)
			{
				// The cache size is measured in 512-byte units rather than
				// number of items.
				return sizeOfBitmap(key, bitmap);
			}

            protected int sizeOfBitmap(String key, Bitmap value)
            {
                // E.g. a 200 x 200 ARGB_8888 bitmap has 160000 bytes and counts as 312 units;
                // anything under 512 bytes counts as 0.
                return value.getByteCount() >> 9;
            }
        };
	}

	/**
	 * Chooses a display size from the aspect ratio width/height. Above 1 the width is capped at
	 * maxDisplayWidth, below 0.5 width and height are capped separately, and otherwise the width
	 * is capped at thumbWidth; in the first and last cases the height follows the ratio.
	 */
	public static ImageSize calculateScaledSize(int srcWidth, int srcHeight)
	{
		float stretchMin = 0.5f;
		float stretchMax = 1;
		int recommendWidth;
		int recommendHeight;
		// onPreExecute raises both inputs to at least 200, so srcHeight is never 0 on that path.
		float srcStretchRatio = srcWidth * 1.0f / srcHeight;
		if (srcStretchRatio > stretchMax)// too general or wide screen
		{
			// E.g. on a 720 px screen an 800 x 400 source (ratio 2) becomes 490 x 245.
			recommendWidth = Math.min(srcWidth, maxDisplayWidth);
			recommendHeight = (int) (recommendWidth / srcStretchRatio);
		}
		else if (srcStretchRatio < stretchMin)// too long image
		{
			// The ratio is not kept here: a 300 x 3000 strip becomes min(thumbWidth, 300) by min(2
			// x thumbHeight, 3000).
			recommendHeight = Math.min(thumbHeight << 1, srcHeight);
			recommendWidth = Math.min(thumbWidth, srcWidth);
		}
		else
		{
			recommendWidth = Math.min(thumbWidth, srcWidth);
			// E.g. 400 x 600 (ratio about 0.667) gives min(thumbWidth, 400) wide and 1.5 times
			// that high.
			recommendHeight = (int) (recommendWidth / srcStretchRatio);
		}
		// When both sides fall below minBitmapSize, the result becomes a minBitmapSize square.
		if (recommendWidth < minBitmapSize && recommendHeight < minBitmapSize)
		{
			recommendWidth = recommendHeight = minBitmapSize;
		}
		return new ImageSize(recommendWidth, recommendHeight);
	}

	/**
	 * Converts dp to pixels using the display density.
	 */
	private static int dpToPx(float dp)
	{
		// Rounds to the nearest pixel: 36 dp at density 2.625 gives 94.5 + 0.5, truncated to 95
		// px.
		final float scale = appContext.getResources().getDisplayMetrics().density;
		return (int) (dp * scale + 0.5f);
	}

    /**
     * get recent image path
     * @param currentTime are set in seconds.
     */
    public static Observable<String> getRecentImagePath(final long currentTime)
    {
        return Observable.create(emitter -> {
                    try
                    {
                        // Waits one second on the subscribing thread before querying; on interrupt
                        // it returns without calling onComplete.
                        Thread.sleep(1*1000);
                    }
                    catch (InterruptedException e)
                    {
                        e.printStackTrace();
                        return;
                    }
                    final Uri content = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                    // The cutoff is nowTime minus currentTime seconds; e.g. currentTime 30 keeps
                    // images whose DATE_ADDED is later than 29 seconds before now.
                    long nowTime = (System.currentTimeMillis()/1000 +1);
                    Cursor cursor = AppContext.get().getContentResolver().query(
                            content, null,
                            MediaStore.Images.ImageColumns.MIME_TYPE + " LIKE ?" + " AND " + MediaStore.Images.ImageColumns.DATE_ADDED + ">" + (nowTime - currentTime), new String[]{"image/%"},
                            MediaStore.Images.ImageColumns.DATE_ADDED + " DESC LIMIT 0,1");
                    String ipath = null;
                    // Newest first with LIMIT 0,1, so the loop sees at most one row; with no match
                    // ipath stays null.
                    while (cursor.moveToNext())
                    {
                        ipath = cursor.getString(cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA));
                    }
                    cursor.close();
                    // The first path found is remembered and never replaced. Afterwards, only a
                    // path different from it is emitted; otherwise nothing is emitted.
                    if (lastRecentImagePath == null) lastRecentImagePath = ipath;
                    else
                    {
                        if (lastRecentImagePath.equals(ipath)) ipath = null;
                    }
                    if (ipath != null) emitter.onNext(ipath);
                    // Called on every path past the sleep, so subscribers get either one path
                    // followed by completion or completion alone.
                    emitter.onComplete();
                }
        );
    }

    /**
     * 获得图片的bitmap，使用RXJava进rsubscribe
     */
    public static Observable<Bitmap> loadBitmapWithRx(final String path)
    {
        return Observable.create(emitter -> {
            // Emits whatever FileUtils.readBitmapFromLocalFile returns, on whichever scheduler the
            // subscriber chooses.
            Bitmap bitmap = FileUtils.readBitmapFromLocalFile(path);
            emitter.onNext(bitmap);
            emitter.onComplete();
        });
    }
}
