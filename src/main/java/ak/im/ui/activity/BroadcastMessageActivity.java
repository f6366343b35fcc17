/*
 * Shows the stored broadcast messages as a list with time header rows, and lets the user start a
 * new broadcast or delete them all. Each onResume loads the list through MessageManager on an io
 * thread, sorts it, inserts EmptyMessage headers, and on the main thread either builds the adapter
 * or refreshes it, switching between the list and the empty area. The new-broadcast button opens
 * UserListActivity with request code 6, and the returned users go to startNewBroadcast. A receiver
 * registered from onStart to onStop recolors the title bar, and the popup's delete-all reloads the
 * list afterwards.
 */
package ak.im.ui.activity;

import app.im.Constants;
import app.im.R;
import app.im.module.IQException;
import app.im.module.MessageBuilder;
import app.im.module.BaseMessage;
import app.im.module.EmptyMessage;
import app.im.sdk.manager.AKeyManager;
import app.im.sdk.manager.MessageManager;
import app.im.ui.view.DividerDecoration;
import app.im.ui.view.BroadcastMessageAdapter;
import app.utils.AppUtils;
import app.utils.Logger;
import app.utils.ScreenUtils;
import ak.rx.BaseObserver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.TextView;


import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;

public class BroadcastMessageActivity extends SwipeBackActivity {
	private TextView titleBackView;
	private BroadcastMessageAdapter adapter;
	private View emptyAreaView,mainHeadView;
	private Button newBroadcastButton;
	private RecyclerView recyclerView;
	private View moreOpView;
	/**
	 * Stays false until the first onResume, so only the first load shows the progress dialog and
	 * gets the fuller error handling in onError.
	 */
	private boolean hasResumed = false;
	/**
	 * Filled from the "aim_user_list" extra returned by the user picker, then handed to
	 * startNewBroadcast.
	 */
	private ArrayList<String> selectedUserList;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Any exception during setup is printed and not rethrown.
		try{
			// Android requires window features to be requested before content is set, so this must
			// precede setContentView.
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			super.onCreate(savedInstanceState);
			setContentView(R.layout.activity_broadcast_messsage_layout);
			initViews();
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	private void initViews() {
		titleBackView = findViewById(R.id.title_back_btn);
		newBroadcastButton = findViewById(R.id.btn_new_broadcast);
		newBroadcastButton.setOnClickListener(v->{
			openUserList();
		});
		recyclerView = findViewById(R.id.recycler_view);
		mainHeadView = findViewById(R.id.main_head);
		emptyAreaView = findViewById(R.id.empty_area);
		titleBackView.setOnClickListener(v->{
			finish();
		});
		// The list stays hidden until loadMessages finds at least one message.
		recyclerView.setVisibility(View.GONE);
		moreOpView = findViewById(R.id.iv_more_op);
		moreOpView.setOnClickListener(v->{
			showMorePopup();
		});
		
	}
	private void startNewBroadcast(){
		AppUtils.startNewBroadcastActivity(this,selectedUserList);
	}
	private void openUserList(){
		Intent intent = new Intent(this,UserListActivity.class);
		intent.putExtra("purpose","broadcast");
		// Request code 6 is the value onActivityResult matches to start the broadcast.
		startActivityForResult(intent, 6);
	}
	private BroadcastReceiver broadcastReceiver = new BroadcastReceiver(){
		@Override
		public void onReceive(Context context, Intent intent) {
			Logger.i("BroadcastMessageActivity","recv action:"+intent.getAction());
			updateTitleColors();
		}
	};
	@Override
	protected void onStart() {
		super.onStart();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(Constants.aukeyStatusUpdateAction);
		// Registered here and unregistered in onStop, so the title is recolored only while the
		// activity is visible; onResume recolors again to catch changes made while it was stopped.
		registerReceiver(broadcastReceiver, intentFilter);
	}
	@Override
	public void onResume() {
		super.onResume();
		// Passes true only on the first resume, so later resumes refresh quietly.
		loadMessages(!hasResumed);
		hasResumed = true;
		updateTitleColors();
	}

	@Override
	public void onPause() {
		super.onPause();
	}
	@Override
	protected void onStop(){
		unregisterReceiver(broadcastReceiver);
		super.onStop();
	}
	@Override
	public void onDestroy(){
		super.onDestroy();
		// The adapter stays null if no load ever returned messages.
		if(adapter !=null){
			adapter.destroy();
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(resultCode == RESULT_OK){
			switch(requestCode){
				case 6:
					selectedUserList = data.getStringArrayListExtra("aim_user_list");
					startNewBroadcast();
					break;
			}
		}
	}
	
	private void updateTitleColors() {
		// Picks the secure or non-secure palette for the header and both title buttons.
		if(AKeyManager.isSecurity()){
			mainHeadView.setBackgroundColor(getResources().getColor(R.color.sec_title_unpress));
			titleBackView.setBackgroundResource(R.drawable.sec_title_selector);
			moreOpView.setBackgroundResource(R.drawable.sec_title_selector);
		}else{
			mainHeadView.setBackgroundColor(getResources().getColor(R.color.unsec_title_unpress));
			titleBackView.setBackgroundResource(R.drawable.unsec_title_selector);
			moreOpView.setBackgroundResource(R.drawable.unsec_title_selector);
		}
	}
	private void showLoading(){
		getIBaseActivity().showPGDialog(null,getString(R.string.loading_broadcast_message));
	}
	private void hideLoading(){
		getIBaseActivity().dismissPGDialog();
	}
	private void loadMessages(boolean loading){
		if(loading){
			showLoading();
		}
		// With subscribeOn(io), this map step runs off the main thread.
		MessageManager.getInstance().getBroadcastMessageListWithRx().map(msgList -> {
			if(msgList.size() >= 1){
				// Sorts ascending by timestamp, so header positions are computed oldest first.
				Collections.sort(msgList,(o1,o2)->{
					return Long.compare(o1.getTimestamp(), o2.getTimestamp());
				});
				int size = msgList.size();
				BaseMessage firstMessage = msgList.get(0);
				// time headers go before the first message and wherever two messages are more than five minutes apart
				LinkedHashMap<Integer,EmptyMessage> emptyMessageLinkedHashMap = new LinkedHashMap<>();
				emptyMessageLinkedHashMap.put(0,new EmptyMessage(new MessageBuilder()
						.setTimestamp(firstMessage.getTimestamp())));
				for(int i=0;i<size-1;i++){
					long time1 = msgList.get(i).getTimestamp();
					long time2 = msgList.get(i+1).getTimestamp();
					// The gap must be strictly greater than 300000 ms; an exact five-minute gap
					// gets no header.
					if(time2 - time1 > 300000){
						// i+1 is the message's index in the unmodified list, and the map size adds
						// the headers that will sit before it. Timestamps 0, 400000, 500000,
						// 900000 give keys 0, 2 (i=0: 0+1+1) and 5 (i=2: 2+1+2).
						emptyMessageLinkedHashMap.put(i+1+emptyMessageLinkedHashMap.size()
								,new EmptyMessage(new MessageBuilder().setTimestamp(time2)));
					}
				}
				// LinkedHashMap yields keys in insertion order, which is ascending here. Each
				// insert then lands where its key already allowed for the earlier headers. Keys 0,
				// 2, 5 give [H, m0, H, m1, m2, H, m3].
				for(int i : emptyMessageLinkedHashMap.keySet()){

					msgList.add(i,emptyMessageLinkedHashMap.get(i));
				}
			}
			// An empty list passes through unchanged and reaches onNext's empty branch.
			return msgList;
		}).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new BaseObserver<List<BaseMessage>>() {
			@Override
			public void onComplete() {

			}

			@Override
			public void onError(Throwable e) {
				if(e != null){
					e.printStackTrace();
				}
				// Only the first load hides the dialog and falls back to the empty area on
				// failure; later reload errors leave the current view as it is.
				if(loading){
					hideLoading();
					if(e != null){
						e.printStackTrace();
					}
					if(e instanceof IQException){
						AppUtils.handleIQException((IQException) e);
					}
					recyclerView.setVisibility(View.GONE);
					emptyAreaView.setVisibility(View.VISIBLE);
				}
			}

			@Override
			public void onNext(List<BaseMessage> baseMessages) {
				hideLoading();
				Logger.i("BroadcastMessageActivity","check data:"+(baseMessages ==null ? null : baseMessages.toString()));
				if(baseMessages.size()>0){
					Logger.i("BroadcastMessageActivity","size > 0,there's some data");
					// The layout manager and divider are attached only when the adapter is first
					// created, so later refreshes don't stack extra decorations.
					if(adapter ==null){
						adapter = new BroadcastMessageAdapter(BroadcastMessageActivity.this,baseMessages);
						recyclerView.setLayoutManager(new LinearLayoutManager(BroadcastMessageActivity.this));
						recyclerView.addItemDecoration(new DividerDecoration(BroadcastMessageActivity.this,R.color.white_bg_divider_color));
						recyclerView.setAdapter(adapter);
					}else{
						adapter.refreshData(baseMessages);
					}
					emptyAreaView.setVisibility(View.GONE);
					recyclerView.setVisibility(View.VISIBLE);
					// The more-operations button appears only when there are messages to delete.
					moreOpView.setVisibility(View.VISIBLE);
				}else{
					Logger.i("BroadcastMessageActivity","size == 0,there's nothing data");
					recyclerView.setVisibility(View.GONE);
					emptyAreaView.setVisibility(View.VISIBLE);
					moreOpView.setVisibility(View.GONE);
				}
			}
		});
	}
	private void showMorePopup() {
		// The popup is kept by the base activity, so it is built once and later taps reuse it.
		PopupWindow popwinW = getIBaseActivity().getPopupWindow();
		if(popwinW ==null){
			// Sizes the popup to the screen height minus the status bar.
			int mHeight = ScreenUtils.screenHeight() - ScreenUtils.getStatusBarHeight();
			View baseView = getLayoutInflater().inflate(R.layout.broadcast_msg_popup_layout,null);
			popwinW = new PopupWindow(baseView, ViewGroup.LayoutParams.MATCH_PARENT, mHeight,true);
			getIBaseActivity().initPopup(baseView,popwinW);
			popwinW.setTouchable(true);
			popwinW.setOutsideTouchable(true);
			BitmapDrawable dw = new BitmapDrawable(getResources());
			popwinW.setBackgroundDrawable(dw);
			Button btnDeleteAll = baseView.findViewById(R.id.btn_delete_all);
			Button btnCancel = baseView.findViewById(R.id.btn_cancel);
			btnCancel.setOnClickListener((v)->getIBaseActivity().dismissPopup());
			// Tapping the popup's background, outside the buttons, dismisses it.
			baseView.setOnClickListener((v)->{
				getIBaseActivity().dismissPopup();
			});
				btnDeleteAll.setOnClickListener((v)->{
					// Deletes on an io thread; onNext reloads without the spinner, and the popup
					// is dismissed on completion or error.
					MessageManager.getInstance().deleteAllBroadcastMessage().subscribeOn(Schedulers.io())
				        .observeOn(AndroidSchedulers.mainThread()).subscribe(new BaseObserver<Boolean>() {
						@Override
						public void onComplete() {
							BroadcastMessageActivity.this.getIBaseActivity().dismissPopup();
						}

						@Override
						public void onError(Throwable e) {
							BroadcastMessageActivity.this.getIBaseActivity().dismissPopup();
						}

						@Override
						public void onNext(Boolean aBoolean) {
							loadMessages(false);
						}
					});
				});
		}
		popwinW.setAnimationStyle(0);
		// Shifting the popup up by the back button's height makes it start at the top of the title
		// bar instead of below it.
		popwinW.showAsDropDown(titleBackView, 0, -titleBackView.getHeight());
	}
	/**
	 * Shows the same state as the empty branch of onNext, hiding the list and the more button.
	 */
	public void notifyEmpty() {
		recyclerView.setVisibility(View.GONE);
		moreOpView.setVisibility(View.GONE);
		emptyAreaView.setVisibility(View.VISIBLE);
	}




}
