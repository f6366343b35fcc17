/*
 * Starts and stops a call's pjsua2 video preview in step with a TextureView's surface. The
 * constructor registers the handler as the view's surface listener; surface-available sets
 * videoPreviewActive and surface-destroyed clears it, each then calling updateVideoPreview. That
 * method either starts the preview into a Surface wrapping the view's texture, or stops it and
 * releases that Surface. Nothing happens when the call or its preview object is null.
 */
package org.pjsip.pjsua2.app;

import app.utils.Logger;

import android.graphics.SurfaceTexture;
import android.view.Surface;
import android.view.TextureView;


import org.pjsip.pjsua2.VideoPreview;
import org.pjsip.pjsua2.VideoPreviewOpParam;
import org.pjsip.pjsua2.VideoWindowHandle;

/**
 * Helper class to update the state of the video preview. The preview is started when the texture surface becomes
 * available and stopped when it is destroyed.
 *
 */
public class VideoPreviewHandler implements TextureView.SurfaceTextureListener
{
    private String TAG = "VideoPreviewHandler";

    public VideoPreviewHandler(SipCall mCurrentCall, TextureView mTextureView)
    {
        this.mCurrentCall = mCurrentCall;
        this.mTextureView = mTextureView;
        this.mTextureView.setSurfaceTextureListener(this);
    }

    /**
     * Public flag that picks start or stop in updateVideoPreview; a caller setting it must call
     * that method for the change to take effect.
     */
    public boolean videoPreviewActive = false;
    private SipCall mCurrentCall;
    private TextureView mTextureView;
    /**
     * The Surface handed to the preview window, kept so the stop branch can release it.
     */
    private Surface mSurface;

    public void updateVideoPreview()
    {
        if (mCurrentCall != null && mCurrentCall.vidPrev != null)
        {
            if (videoPreviewActive)
            {
                VideoWindowHandle wnd = new VideoWindowHandle();
                // A new Surface is created from the texture on each start; mSurface holds only the
                // latest one.
                Surface surface = new Surface(mTextureView.getSurfaceTexture());
                mSurface = surface;
                wnd.getHandle().setWindow(surface);
                VideoPreviewOpParam param = new VideoPreviewOpParam();
                param.setWindow(wnd);
                try
                {
                    mCurrentCall.vidPrev.start(param);
                } catch (Exception e)
                {
                    e.printStackTrace();
                }
                // Window info is read only for logging; a failure here is logged and does not undo
                // the preview already started.
                try
                {

                    VideoPreview vidPrev = mCurrentCall.vidPrev;
                    vidPrev.getVideoWindow().getInfo().getRenderDeviceId();
                    Logger.i(TAG, "is native window:" + vidPrev.getVideoWindow().getInfo().getIsNative());
                    long h = vidPrev.getVideoWindow().getInfo().getSize().getH();
                    long w = vidPrev.getVideoWindow().getInfo().getSize().getW();

                    Logger.i(TAG, "before set  dev id:" + vidPrev.getVideoWindow().getInfo().getRenderDeviceId() + ",preview w:" + w + ",h:" + h);
                }
                catch (Exception e)
                {
                    Logger.w(TAG, "set params excp");
                    e.printStackTrace();
                }
            }
            else
            {
                try
                {
                    mCurrentCall.vidPrev.stop();
                } catch (Exception e)
                {
                    e.printStackTrace();
                }
                if (mSurface != null)
                {
                    mSurface.release();
                    mSurface = null;
                }
            }
        }
        else
        {
            Logger.i(TAG, "current call is :" + mCurrentCall);
        }
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height)
    {
        Logger.i(TAG, "surface changed");
        videoPreviewActive = true;
        updateVideoPreview();
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height)
    {

    }

    /**
     * Returning true tells TextureView to release the SurfaceTexture itself; the preview is
     * stopped first, inside updateVideoPreview, so it no longer draws into it.
     */
    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface)
    {
        videoPreviewActive = false;
        updateVideoPreview();
        Logger.i(TAG, "surface destroyed");
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface)
    {

    }
}
