/*
 * Shows one image full screen on a black background and closes when the image is tapped. onCreate
 * builds the layout in code and then calls loadImage, which picks the source from the intent
 * extras. An image_type of "file" loads the path through Glide, and a PNG data URI is decoded in
 * place. An http or https URL is loaded as is, and any other string is treated as a key and turned
 * into a download URL. finish is overridden so that closing plays no transition.
 */
package ak.im.ui.activity;

import ak.codec.Base64Codec;
import app.im.AppContext;
import app.im.R;
import app.utils.FileUtils;
import app.utils.BitmapUtils;
import app.utils.Logger;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Window;
import android.widget.LinearLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.github.chrisbanes.photoview.PhotoView;

import java.io.IOException;

public class ImageActivity extends SwipeBackActivity{

	private PhotoView photoView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Android requires window features to be requested before any content is added, so this
		// comes before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		LinearLayout mainLayout = new LinearLayout(this);
		mainLayout.setOrientation(LinearLayout.VERTICAL);
		LinearLayout.LayoutParams lpMain = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		mainLayout.setBackgroundColor(getResources().getColor(R.color.black));
		photoView = new PhotoView(this);
		photoView.setLayoutParams(lpMain);
		photoView.setOnPhotoTapListener((view, x, y) -> {
            finish();
        });
		mainLayout.addView(photoView);
		setContentView(mainLayout);
		loadImage();
	}

	private void loadImage() {
		String path = getIntent().getStringExtra("image_uri");
		String imageType = getIntent().getStringExtra("image_type");
		Logger.d("ImageActivity", "get image path:" + path);
		if("file".equals(imageType)){
			// Both Glide branches skip the memory cache but keep the fetched source data on disk.
			RequestOptions options = new RequestOptions()
					.skipMemoryCache(true)
					.diskCacheStrategy(DiskCacheStrategy.DATA);
			Glide.with(AppContext.get())
					.load(path)
					.apply(options)
					.into(photoView);
		}else if(path.startsWith("data:image/png;base64,")){
			String base64  = path.substring("data:image/png;base64,".length());
			// If decoding throws, this empty array is passed on, and the null check below leaves
			// the view empty when no bitmap comes back.
			byte [] bs = new byte[0];
			try {
				bs = Base64Codec.decode(base64);
			} catch (IOException e) {
				e.printStackTrace();
			}

			Bitmap bitmap = BitmapUtils.bytesToBitmap(bs);
			if(bitmap!=null){
				photoView.setImageBitmap(bitmap);
			}
		}else{
			boolean isHttpUrl = !TextUtils.isEmpty(path) && path.startsWith("http://");
			boolean isHttpsUrl = !TextUtils.isEmpty(path) && path.startsWith("https://");
			String url = null;
			if(isHttpsUrl|| isHttpUrl){
				url = path;
			}else{
				// Strings that are neither a file nor a web URL are taken as storage keys and
				// resolved to a download URL.
				url = FileUtils.getDownloadUrlByKey(path);
			}
			RequestOptions options = new RequestOptions()
					.skipMemoryCache(true)
					.diskCacheStrategy(DiskCacheStrategy.DATA);
			Glide.with(AppContext.get())
					.load(url)
					.apply(options)
					.into(photoView);
		}
	}

	@Override
	public void finish() {
		super.finish();
		// Zero for both animation resources turns off the exit transition for every path that
		// calls finish, including a tap on the photo.
		overridePendingTransition(0, 0);
	}

}
