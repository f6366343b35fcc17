/*
 * Shows a grid of image URIs passed in the intent. A tap posts the tapped position as an
 * ItemSelectedEvent on the default EventBus and closes the screen. While open, the grid accepts
 * replacement URI lists through ImageListEvent. If an unstable chat is active at creation, the
 * screen also listens for call-state broadcasts and closes when the call reaches
 * "callstate_destroy". register and unregister pair the EventBus subscription with the conditional
 * receiver, and a flag tracks whether the receiver was registered.
 */
package ak.im.ui.activity;

import ak.event.ImageListEvent;
import ak.event.ItemSelectedEvent;
import app.im.Constants;
import app.im.R;
import app.im.module.UnStableCallInfo;
import ak.im.receiver.UnStableChatStatusReceiver;
import app.im.sdk.manager.UnStableChatManager;
import app.im.ui.view.ChatImageGridAdapter;
import app.utils.Logger;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

public class ChatImageGridViewActivity extends SwipeBackActivity
{

    private GridView imageGridView;
    /**
     * Replaced by the intent's list in setupGrid and by event lists later; the adapter is given
     * the same list reference each time.
     */
    private List<String> imageUris = new ArrayList<String>();

    private ChatImageGridAdapter imageAdapter;
    private TextView backTitleView;

    // whether chatStatusReceiver is currently registered
    private boolean chatStatusReceiverRegistered = false;

    // closes this screen once the active call is destroyed
    private BroadcastReceiver chatStatusReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            if (intent.getAction().equals(Constants.unstableChatCallStateAction))
            {
                // Broadcasts without call info are ignored.
                UnStableCallInfo info = intent.getParcelableExtra(UnStableChatStatusReceiver.CALL_STATE_INFO_KEY);
                if (info != null)
                {
                    // Only the destroy state closes the screen; every other state is ignored.
                    if (info.getState().equals("callstate_destroy"))
                    {
                        finish();
                    }
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chatimagegridview);
        backTitleView = (TextView) findViewById(R.id.image_back_title);
        imageGridView = (GridView) findViewById(R.id.image_grid_view_chatimage);
        setupBackButton(); // initialize the GUI buttons
        setupGrid();

        register();

    }

    private void setupGrid()
    {
        imageUris = getIntent().getStringArrayListExtra("imageuri");
        imageAdapter = new ChatImageGridAdapter(context, imageUris, R.layout.grid_chat_image);
        imageGridView.setAdapter(imageAdapter);
        // register the click item listener
        imageGridView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                Logger.d("ChatImageGridViewActivity", "id :" + position);
                // Dims the tapped cell as feedback before closing; position indexes into
                // imageUris.
                view.setAlpha(0.5f);
                // Posted before finish so subscribers get the index; tapping the third cell, for
                // example, posts 2.
                EventBus.getDefault().post(new ItemSelectedEvent(position));
                finish();
            }
        });

    }

    private void setupBackButton()
    {
        backTitleView.setOnClickListener(v -> finish());
    }



    @Override
    protected void onDestroy()
    {
        // EventBus and receiver cleanup runs after super.onDestroy.
        super.onDestroy();
        unregister();
    }

    public void register()
    {
        EventBus.getDefault().register(this);
        // The receiver is registered only if an unstable chat ID exists at creation, so a chat
        // started later is not watched by this screen.
        if(UnStableChatManager.getIntance().getmActiveUnstableChatID() != null){
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(Constants.unstableChatCallStateAction);
            registerReceiver(chatStatusReceiver, intentFilter);
            chatStatusReceiverRegistered = true;
        }

    }

    public void unregister()
    {
        EventBus.getDefault().unregister(this);
        // Only a receiver that register actually registered is unregistered. Unregistering a receiver that was
        // never registered throws IllegalArgumentException.
        if(chatStatusReceiverRegistered){
            unregisterReceiver(chatStatusReceiver);
            chatStatusReceiverRegistered = false;
        }
    }

    public void onEventMainThread(ImageListEvent event)
    {
        // A null list is ignored and the current images stay. Otherwise both the field and the
        // adapter's data are replaced, then notifyDataSetChanged redraws the grid.
        if (event.getmListDatas() != null)
        {
            imageUris = event.getmListDatas();
            imageAdapter.setmDatas(imageUris);
            imageAdapter.notifyDataSetChanged();
        }
    }
}
