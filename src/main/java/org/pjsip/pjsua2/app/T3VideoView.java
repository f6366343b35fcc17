/*
 * Custom view that inflates a layout holding a GLSurfaceView and a nickname label, and binds a
 * VideoRenderer to the GL view with aspect-fit scaling. setVideo records which stream the view
 * shows and fills black when given no id; hasVideo and issVideo test that stored id. dispose
 * releases the renderer and drops the GL view, after which setZOrderOnTop can no longer be used.
 */
package org.pjsip.pjsua2.app;

import app.im.R;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.tee3.avd.VideoRenderer;

public class T3VideoView extends RelativeLayout
{
    /**
     * Callback type carrying record and live toggle commands keyed by an id string; the view only
     * stores the listener given to setOnVideoCommand.
     */
    public interface OnVideoCommand
    {
        enum Command
        {
            vc_record_on,
            vc_record_off,
            vc_live_on,
            vc_live_off,
            vc_live_qrcode
        }

        boolean OnVideoCommand(String fkId, Command cmd);
    }

    T3VideoView myself;
    VideoRenderer mRenderer;
    GLSurfaceView glView;
    TextView nicknameTxt;
    String videoId;

    OnVideoCommand onvideoCommand;

    public T3VideoView(Context context)
    {
        this(context, null);
    }

    public T3VideoView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init(context);
    }

    private void init(Context cxt)
    {
        myself = this;
        View layout = LayoutInflater.from(cxt).inflate(R.layout.t3video_view, this, true);
        glView = (GLSurfaceView) layout.findViewById(R.id.gl_view);
        nicknameTxt = (TextView) layout.findViewById(R.id.tv_nickname);
        mRenderer = new VideoRenderer(glView);
        mRenderer.setScalingType(VideoRenderer.ScalingType.Scale_Aspect_Fit);
    }

    public void dispose()
    {
        mRenderer.dispose();
        glView = null;
    }

    public boolean hasVideo()
    {
        return (null != videoId);
    }

    public String getVideoId()
    {
        return videoId;
    }

    /**
     * Case-insensitive match against the stored id; a null argument throws, while a null stored id
     * gives false.
     */
    public boolean issVideo(String id)
    {
        return id.equalsIgnoreCase(videoId);
    }

    /**
     * Sets the label's height in its RelativeLayout params, makes it visible and sets the text
     * size, which TextView reads as scaled pixels.
     */
    public void setNickTxt(int height, int textSize)
    {
        if (nicknameTxt != null)
        {
            LayoutParams layoutParams = (LayoutParams) nicknameTxt.getLayoutParams();
            layoutParams.height = height;
            nicknameTxt.setVisibility(VISIBLE);
            nicknameTxt.setTextSize(textSize);
        }
    }

    public void hideNick()
    {
        nicknameTxt.setVisibility(GONE);
    }

    public void displayNick()
    {
        nicknameTxt.setVisibility(VISIBLE);
    }

    /**
     * A null id means the view has no stream, so the renderer is filled black. With an id, a
     * first-frame callback is registered whose body does nothing.
     */
    public void setVideo(final String id, String nickname)
    {
        videoId = id;
        nicknameTxt.setText(nickname);

        if (hasVideo())
        {
            mRenderer.setFirstFrameCallback(new VideoRenderer.FirstFrameCallback()
            {

                @Override
                public void onFirstFrameArrived(VideoRenderer renderer)
                {
                }
            });
        }
        else
        {
            mRenderer.fillBlack();
        }
    }

    public void setZOrderOnTop(boolean mMediaOverlay)
    {
        glView.setZOrderMediaOverlay(mMediaOverlay);
    }

    public VideoRenderer getRender()
    {
        return mRenderer;
    }

    public void setOnVideoCommand(OnVideoCommand onvideoCommand)
    {
        this.onvideoCommand = onvideoCommand;
    }

    @Override
    public void setVisibility(int visibility)
    {
        super.setVisibility(visibility);
    }
}
