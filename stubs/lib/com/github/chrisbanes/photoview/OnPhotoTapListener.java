/* Stand-in for the PhotoView library's tap listener (the library is not served here). */
package com.github.chrisbanes.photoview;

import android.widget.ImageView;

public interface OnPhotoTapListener {
    // x and y are the tap's place on the shown photo, from 0 to 1 across its width and height.
    void onPhotoTap(ImageView view, float x, float y);
}
