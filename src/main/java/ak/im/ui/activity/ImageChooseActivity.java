/*
 * Previews a picked image file and returns either that file or a recompressed copy to the caller,
 * based on a checkbox that asks for the original. onCreate reads the path from the "image.path"
 * extra and labels the checkbox with the file size in KB. It then shows a preview decoded at about
 * 500x500 through decodeSampleBitmapFromFile, which uses calcucateSamplesize to pick the sample
 * rate. The confirm button writes the chosen file into the global cache, then returns its path as
 * "image.path" with RESULT_OK. Cancel returns RESULT_CANCELED.
 */
package ak.im.ui.activity;

import app.im.R;
import app.utils.FileUtils;
import app.utils.BitmapUtils;
import app.utils.Logger;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;


import java.io.File;
import java.io.FileOutputStream;

public class ImageChooseActivity extends OldActivity {
	private CheckBox originalImageCheckBox;
	private boolean originalImage = false;
	/**
	 * Size of the picked file in whole KB; it stays 0 when the file does not exist, so that file
	 * is never recompressed.
	 */
	private long fileSize;
	private File imageFile;
	private String imagePath;
	private boolean pictureSelected = false;
	private Button loadPictureButton, cancelButton;
	private ImageView imageView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_image_choose);
		loadPictureButton = (Button) findViewById(R.id.buttonLoadPicture);
		cancelButton = (Button) findViewById(R.id.buttonCancle);
		imageView = (ImageView) findViewById(R.id.imageViewl);

		originalImageCheckBox = (CheckBox)findViewById(R.id.original_image);
		originalImageCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				originalImage=isChecked;
			}
		});

		imagePath = getIntent().getStringExtra("image.path");
		imageFile = new File(imagePath);
		if (imageFile.exists())
		{
			String sizeTxt = getResources().getString(R.string.original_image_size);
			// Integer division truncates, for example 1,536,000 bytes gives 1500 KB and 1023 bytes
			// gives 0.
			fileSize = imageFile.length() / 1024;

			sizeTxt = String.format(sizeTxt, fileSize);
			originalImageCheckBox.setText(sizeTxt);
		}
		Logger.w("ImageChooseActivity", imagePath);
		imageView = (ImageView) findViewById(R.id.imageViewl);
		Bitmap b = decodeSampleBitmapFromFile(imagePath, 500, 500);
		// Result code 1 tells the caller that the preview could not be decoded.
		if (b == null) {
			setResult(1, new Intent());
			finish();
		}
		imageView.setImageBitmap(b);

		loadPictureButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				File smallFile;
				Intent data = new Intent();
				// Only files over 500 KB are recompressed when the original is not requested; a
				// 300 KB file takes the copy branch even when the box is unchecked.
				if (!originalImage&&fileSize>500)
				{
					try {
						Bitmap bitmap = BitmapUtils.getSmallBitmap(imagePath);
						smallFile = new File(FileUtils.getGlobalCachePath(), "small_"+imageFile.getName());
						try (FileOutputStream out = new FileOutputStream(smallFile)) {
							// JPEG at quality 40; the cache copy is named "small_" plus the source
							// name, so a later pick of the same name overwrites it.
							bitmap.compress(Bitmap.CompressFormat.JPEG, 40, out);
						}

					} catch (Exception e) {
						e.printStackTrace();
						// On a failure the handler returns without a result and the screen stays
						// open.
						return;
					}
					if (smallFile.exists() == false) {
						getIBaseActivity().showToast(getResources().getString(R.string.media_file_does_not));
						finish();
						return;
					}
					data.putExtra("image.path", smallFile.getPath());
				}
				else
				{
					// This branch still copies into the cache, and it only uses the copy to check
					// that the file can be read. The result carries the original path.
					String smallPath = FileUtils.getGlobalCachePath() + "small_" + imageFile.getName();
					try {
						FileUtils.copyFile(imageFile, smallPath);
					} catch (Exception e) {
						e.printStackTrace();
					}
					if (!FileUtils.checkPathValid(smallPath) ) {
						getIBaseActivity().showToast(getResources().getString(R.string.media_file_does_not));
						finish();
						return;
					}
					data.putExtra("image.path",imageFile.getPath());
				}
				setResult(RESULT_OK, data);
				finish();
			}
		});
		cancelButton.setOnClickListener(view -> {
            setResult(RESULT_CANCELED);
            finish();
        });
	}

	/**
	 * Reads the size from a bounds-only decode and divides each side by its target, rounding to
	 * the nearest whole number. The smaller ratio is used so that at least one side stays near or
	 * above its target. For a 4000x3000 image and a 500x500 target, the ratios are 8 and 6, so the
	 * result is 6. An image that fits returns 1. A 600x100 image gives 0, which BitmapFactory
	 * treats like 1.
	 */
	public static int calcucateSamplesize(BitmapFactory.Options options, int width, int height) {
		final int imageHeight = options.outHeight;
		final int imageWidth = options.outWidth;
		int inSampleSize = 1;
		if (imageHeight > height || imageWidth > width) {
			final int heightRatio = Math.round((float) imageHeight / (float) height);
			final int widthRatio = Math.round((float) imageWidth / (float) width);
			inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
		}
		return inSampleSize;
	}

	public static Bitmap decodeSampleBitmapFromFile(String filePath, int width, int height) {
		final BitmapFactory.Options options = new BitmapFactory.Options();
		// The rotation is read from the file before decoding and applied afterwards, so the
		// preview appears upright.
		int degree = BitmapUtils.readPictureDegree(filePath);
		// The first decode only fills outWidth and outHeight without allocating pixels; the second
		// decode uses the computed sample size.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(filePath, options);
		options.inSampleSize = calcucateSamplesize(options, width, height);
		options.inJustDecodeBounds = false;
		Bitmap bitmap = BitmapFactory.decodeFile(filePath, options);
		if (bitmap == null) {
			return null;
		}
		bitmap = BitmapUtils.rotaingImageView(degree, bitmap);
		// The rotated bitmap passes through checkBitmapSize before it is returned.
		return BitmapUtils.checkBitmapSize(bitmap);
	}
}
