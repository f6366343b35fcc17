/*
 * Lets the user set an ID either for themselves (type 0, the default) or for a group (type 1, with
 * the group taken from the intent). Typed characters are filtered as the user types; on confirm
 * the text must be non-empty and 4 to 20 characters long, and the user must accept a confirmation
 * dialog. The user's own ID is saved through SetAkeyIdTask, and the activity returns RESULT_OK
 * with the new ID. A group ID is posted as a GroupAkeyIdEvent that this same activity handles on a
 * background thread; it then reports back through a GroupUpdateResultEvent on the main thread. A
 * broadcast receiver, registered while the activity is visible, restyles the title bar when the
 * key status changes.
 */
package ak.im.ui.activity;

import ak.event.GroupAkeyIdEvent;
import ak.event.GroupUpdateResultEvent;
import app.im.Constants;
import app.im.R;
import app.im.module.Group;
import app.im.sdk.manager.AKeyManager;
import app.im.sdk.manager.GroupManager;
import app.im.sdk.manager.UserManager;
import ak.im.task.SetAkeyIdTask;
import app.utils.InputValidator;
import app.utils.StringUtils2;
import ak.messaging.ResultCallback;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.IBinder;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import de.greenrobot.event.EventBus;

public class ModifyAsimIdActivity extends SwipeBackActivity {
	private static String TAG = ModifyAsimIdActivity.class.getSimpleName();

	private TextView backButton = null;
	private TextView asimIdTitleText = null;
	private EditText asimIdEditText = null;
	private Button confirmButton = null;

	private String asimId = null;
	private String targetId = null;
	private int targetType = 0;

	/**
	 * Registered in onResume and unregistered in onStop.
	 */
	private BroadcastReceiver receiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent data) {
			String action = data.getAction();
			if (Constants.aukeyStatusUpdateAction.equals(action)) {
				refreshTitleStyle();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.modify_asimid_layout);


		initViews();
	}

	private void initViews() {
		// The event subscriptions below depend on this registration, which lasts until onDestroy.
		EventBus.getDefault().register(this);
		Intent intent = getIntent();
		if (intent != null) {
			targetType = intent.getIntExtra("set_akey_id_type_key", 0);
		}
		// A missing intent leaves the type at 0, meaning the current user. Any type other than 0
		// or 1 leaves targetId null.
		if (targetType == 0) {
			targetId = UserManager.getInstance().getUserMe().getJID();
		} else if (targetType == 1) {
			targetId = intent.getStringExtra("set_akey_id_group_key");
		}
		backButton = (TextView) this.findViewById(R.id.title_back_me_btn);
		if (targetType == 1) {
			backButton.setText(getString(R.string.groupchat));
		}
		asimIdTitleText = (TextView) findViewById(R.id.title_asim_id_text);
		asimIdEditText = (EditText) this.findViewById(R.id.modify_asim_id_txt);
		confirmButton = (Button) this.findViewById(R.id.modify_asim_cfm_btn);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent data = new Intent();
				setResult(RESULT_CANCELED, data);
				finish();
			}
		});
		confirmButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				View view = getCurrentFocus();
				if (view != null) {
					IBinder binder = view.getWindowToken();
					hideKeyboard(binder);
				}
				if (!InputValidator.isEmpty(asimIdEditText, getResources().getString(R.string.asimid))) {
					asimId = asimIdEditText.getText().toString();
					if (checkLength(asimId)) {
						AlertDialog.Builder builder = new AlertDialog.Builder(context);
						builder.setMessage(getResources().getString(R.string.set_asimId_tips));

						builder.setPositiveButton(getResources().getString(R.string.confirm), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								// A group update shows a progress dialog and hands off to
								// onEventAsync through the bus. A user update runs the task
								// directly.
								if (targetType == 1) {
									getIBaseActivity().showPGDialog(getString(R.string.setting_akey_id));
									EventBus.getDefault().post(new GroupAkeyIdEvent(targetId, asimId));
								} else {
									modifyAsimId(asimId);
								}
							}
						});
						builder.setNegativeButton(getResources().getString(R.string.cancel), (dialog, which) -> dialog.dismiss());
						builder.create().show();
					}
				}
			}
		});

		asimIdEditText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				String editString = asimIdEditText.getText().toString();
				// Removes disallowed characters. setText fires this watcher again, but the
				// filtered text then matches itself, so the loop stops after one pass. The cursor
				// is moved to the end of the cleaned text.
				String tempString = StringUtils2.stringFilter(editString, StringUtils2.FILTER_PATTERN);
				if (!editString.equals(tempString)) {
					asimIdEditText.setText(tempString);
					asimIdEditText.setSelection(tempString.length());
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
	}

	private boolean checkLength(String asimId) {
		// Accepts lengths from 4 to 20 inclusive; for example, "abc" (3) is refused with a toast.
		if (asimId.length() < 4 || asimId.length() > 20) {
			showToast(getResources().getString(R.string.modify_asim_id_invaild));
			return false;
		} else {
			return true;
		}
	}

	@Override
	public void onBackPressed() {
		Intent data = new Intent();
		setResult(RESULT_CANCELED, data);
		finish();
	}

	@Override
	protected void onResume() {
		super.onResume();
		IntentFilter filter = new IntentFilter();
		filter.addAction(Constants.aukeyStatusUpdateAction);
		this.registerReceiver(receiver, filter);
		refreshTitleStyle();
	}

	@Override
	protected void onStop() {
		super.onStop();
		this.unregisterReceiver(receiver);
	}

	private void refreshTitleStyle() {
		View headView = findViewById(R.id.main_head_modify);
		String secMode = AKeyManager.getInstance().getSecMode();
		if ("running_switch_on".equals(secMode)) {

			headView.setBackgroundColor(getResources().getColor(R.color.sec_title_unpress));
			backButton.setBackgroundResource(R.drawable.sec_title_selector);
			asimIdTitleText.setBackgroundResource(R.drawable.sec_title_selector);
		} else {
			headView.setBackgroundColor(getResources().getColor(R.color.unsec_title_unpress));
			backButton.setBackgroundResource(R.drawable.unsec_title_selector);
			asimIdTitleText.setBackgroundResource(R.drawable.unsec_title_unpress);
		}
	}

	private void modifyAsimId(final String asimId) {
		new SetAkeyIdTask(targetId, asimId, context, new ResultCallback() {
			@Override
			public void success() {
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setMessage(getResources().getString(R.string.asimid_modify_success_and_send));

				// Both buttons return the new ID with RESULT_OK. Only the confirm button also sets
				// share_asim_id to true.
				builder.setPositiveButton(getResources().getString(R.string.confirm), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						Intent data = new Intent();
						data.putExtra("modify_asim_id", asimId);
						data.putExtra("share_asim_id", true);
						setResult(RESULT_OK, data);
						finish();
					}
				});
				builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						Intent data = new Intent();
						data.putExtra("modify_asim_id", asimId);
						setResult(RESULT_OK, data);
						finish();
					}
				});
				builder.create().show();
			}

			@Override
			public void fail(int type) {
				// Codes 400 and 500 each show their own toast. Code 0 and any other code show
				// nothing.
				if (type != 0) {
					if (type == 400) {
						Toast.makeText(context, getResources().getString(R.string.asimId_used), Toast.LENGTH_SHORT).show();
					}
					if (type == 500) {
						Toast.makeText(context, context.getResources().getString(R.string.search_asimid_exist), Toast.LENGTH_SHORT).show();
					}
				}
			}
		}).execute();
	}

	/**
	 * Runs off the main thread because the server update blocks. Its result is reposted so that
	 * onEventMainThread can touch the UI.
	 */
	public void onEventAsync(GroupAkeyIdEvent event) {
		Group group = GroupManager.getInstance().getGroupbySimplename(event.groupId);
		String result = GroupManager.getInstance().updateGroupInfoToServer(group, new String[]{"akeyid"}, new String[]{event.akeyId});
		EventBus.getDefault().post(new GroupUpdateResultEvent(result, event.akeyId, event.groupId));
	}

	public void onEventMainThread(GroupUpdateResultEvent event) {
		String result = event.result;
		// Only the exact string "success" closes the screen. Other results keep it open and are
		// shown only when longer than 4 characters, so null or a short code such as "fail" fails
		// without a message.
		if ("success".equals(result)) {
			finish();
		} else {
			getIBaseActivity().dismissPGDialog();
			if (result != null && result.length() > 4) {
				showToast(event.result);
			}
		}
	}


	@Override
	protected void onDestroy() {
		// Closes any progress dialog still open from a pending group update, so it does not
		// outlive the activity.
		getIBaseActivity().dismissPGDialog();
		EventBus.getDefault().unregister(this);
		super.onDestroy();
	}


	/**************************************************************************************************
	 * internally methods block
	 **************************************************************************************************/

	private void hideKeyboard(IBinder token)
	{
		// A null token, as happens when no view has focus, leaves the keyboard as it is.
		if(token != null)
		{
			InputMethodManager manager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			manager.hideSoftInputFromWindow(token, InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}

}
