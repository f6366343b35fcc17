/*
 * Shows the participant list of the active conference call and keeps it current. On creation it
 * reads the current SipCall and the current CallSession from VoIpManager, preferring the SipCall,
 * picks the conference type label and the adapter data from whichever exists, and registers for
 * EventBus events; with neither present it finishes. onResume shows the conference view and
 * replaces the subtitle with the call subject. The main-thread event handlers refresh the list, or
 * close the screen when a kick event names the current call. onDestroy unregisters from EventBus.
 */
package org.pjsip.pjsua2.app;

import app.im.R;
import app.im.module.CallSession;
import ak.im.ui.activity.SwipeBackActivity;
import app.utils.Logger;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.Window;
import android.widget.TextView;


import de.greenrobot.event.EventBus;

public class SipReferenceManageActivity extends SwipeBackActivity
{
    private static final String TAG = "SipReferenceManageActivity";
    private RecyclerView mRecylerView;
    private TextView mBackTxtBtn;
    private TextView mConfSubTxtView;

    private SipConfManageAdapter mAdapter;

    /**
     * The window feature is requested before super.onCreate and setContentView, because Android
     * refuses requestWindowFeature once content has been added. Any exception from setup is
     * printed and swallowed, leaving the activity open with whatever views were already set.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        try
        {
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_video_reference_manage_layout);
            init();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    private void init()
    {
        mBackTxtBtn = (TextView) findViewById(R.id.title_back_btn);
        mConfSubTxtView = (TextView) findViewById(R.id.tv_video_conf_sub);
        mBackTxtBtn.setOnClickListener(view -> finish());
        mRecylerView = (RecyclerView) findViewById(R.id.conference_member);
        mRecylerView.setLayoutManager(new LinearLayoutManager(this));
        SipCall sipCall = VoIpManager.getInstance().getmCurrentCall();
        CallSession callSession = VoIpManager.getInstance().getCurrentThreeTeeCall();
        // Stays empty when the SipCall exists but is not a conference and no CallSession is
        // present, so the subtitle format then gets an empty type.
        String confType = "";
        if (sipCall != null && sipCall.isConference)
        {
            if (!sipCall.isVideo)
            {
                mBackTxtBtn.setText(getString(R.string.audio_conf));
                confType = getString(R.string.audio_conf);
                mConfSubTxtView.setText(getString(R.string.audio_conf));
            }
            else
            {
                confType = getString(R.string.video_conf);
            }
        }
        else if (callSession != null)
        {
            confType = getString(R.string.video_conf);
        }

        if ((sipCall == null) && (callSession == null))
        {
            Logger.w(TAG, "current call is null");
            finish();
        }
        else
        {
            mConfSubTxtView.setText(String.format(getString(R.string.video_conf_sub), confType));
            // The adapter shows the SipCall's callees with the call's own video flag; a
            // CallSession is always passed as video.
            if (sipCall != null)
            {
                mAdapter = new SipConfManageAdapter(this, sipCall.callees, sipCall.isVideo);
            }
            else
            {
                mAdapter = new SipConfManageAdapter(this, callSession.getList(), true);
            }
            mRecylerView.setAdapter(mAdapter);
            // Registration happens only on this branch and after the adapter is assigned, so the
            // event handlers that use mAdapter find it set.
            EventBus.getDefault().register(this);
        }
    }

    /**
     * Runs from onResume, so the subject text written here replaces the type subtitle written in
     * init. The SipCall's subject wins when both a SipCall and a CallSession exist.
     */
    private void refreshView()
    {
        SipCall call = VoIpManager.getInstance().getmCurrentCall();
        CallSession callSession = VoIpManager.getInstance().getCurrentThreeTeeCall();
        findViewById(R.id.sip_conf_view).setVisibility(View.VISIBLE);
        findViewById(R.id.conf_gone_view).setVisibility(View.GONE);
        if (call != null) mConfSubTxtView.setText(String.format(getString(R.string.conf_sub_xx), call.subject));
        else if (callSession != null)
        {
            mConfSubTxtView.setText(String.format(getString(R.string.conf_sub_xx), callSession.subject));
        }
        mAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onStart()
    {
        super.onStart();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        refreshView();
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    public void onEventMainThread(ThreeTeeCallStatusChanged event)
    {
        mAdapter.notifyDataSetChanged();
    }

    public void onEventMainThread(AKSipCallEvent event)
    {
        // Here the SipCall's id is checked before the CallSession's room id, the same order used
        // in init.
        CallSession callSession = VoIpManager.getInstance().getCurrentThreeTeeCall();
        SipCall call = VoIpManager.getInstance().getmCurrentCall();
        String id = null;
        if (call != null)
            id = call.akeyCallId;
        else if (callSession != null)
        {
            id = callSession.getRoomId();
        }
        else
        {
            Logger.w(TAG, "illegal state after receive a sip event");
            finish();
            return;
        }
        Logger.i(TAG, "we recv one event,check fk source:" + event.eventSource);
        // Type 3 is the case logged as a kick; the screen closes only when the event's callId
        // equals the current call's id, so kicks for other calls are ignored. Every other type
        // just redraws the list.
        switch (event.getType())
        {
        case 3:
            Logger.w(TAG, "receive kicked msg,hangup");
            if (id.equals(event.callId))
            {
                finish();
            }
            break;
        default:
            Logger.i(TAG, "recv call event:" + event.getType() + "," + mAdapter);
            if (mAdapter != null)
                mAdapter.notifyDataSetChanged();
        }
    }
}
