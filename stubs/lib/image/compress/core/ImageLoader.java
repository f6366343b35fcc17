package image.compress.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the image-compression library the app bundled (not served by any registry): it
 * scales each image down so that its longer side is at most 1280 pixels and writes it as a JPEG
 * of quality 60 into the app's cache folder. Only the calls the app makes.
 */
public class ImageLoader {

    private static final int MAX_SIDE = 1280;

    private static final int QUALITY = 60;

    private final Context context;

    private final List<File> sources = new ArrayList<>();

    private ImageLoader(Context context) {
        this.context = context;
    }

    public static ImageLoader with(Context context) {
        return new ImageLoader(context);
    }

    public ImageLoader load(File file) {
        sources.add(file);
        return this;
    }

    /** The compressed files, one for each loaded image, in the order loaded. */
    public List<File> get() throws IOException {
        List<File> result = new ArrayList<>();
        for (File source : sources) {
            result.add(compress(source));
        }
        return result;
    }

    /** The compressed file of the image at this path. */
    public File get(String path) throws IOException {
        return compress(new File(path));
    }

    private File compress(File source) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(source.getAbsolutePath(), options);
        int sample = 1;
        while (Math.max(options.outWidth, options.outHeight) / sample > MAX_SIDE) {
            sample *= 2;
        }
        options = new BitmapFactory.Options();
        options.inSampleSize = sample;
        Bitmap bitmap = BitmapFactory.decodeFile(source.getAbsolutePath(), options);
        if (bitmap == null) {
            throw new IOException("not an image: " + source);
        }
        File target = new File(context.getCacheDir(), "compressed_" + System.nanoTime() + ".jpg");
        FileOutputStream out = new FileOutputStream(target);
        try {
            bitmap.compress(Bitmap.CompressFormat.JPEG, QUALITY, out);
        } finally {
            out.close();
            bitmap.recycle();
        }
        return target;
    }
}
