/*
 * Edits the user's organization, department and duty; the "purpose" extra decides what confirm
 * does. For "set_department", the fields are pre-filled from the current user, and confirm sends
 * them to the server, finishing only after a non-null response. For
 * "select_department_for_signup", confirm stores the values in shared preferences. Both paths end
 * in saveAndFinish, which posts the result as a TYPE_SEND OrgBeanEvent. A received TYPE_RECEIVE
 * OrgBeanEvent replaces orgId and the shown names. The title bar colors follow the security state,
 * refreshed on resume and on status broadcasts.
 */
package ak.im.ui.activity;

import ak.event.OrgBeanEvent;
import ak.rx.BaseObserver;
import app.im.R;
import app.im.Constants;
import app.im.module.AKStrException;
import app.im.module.IQException;
import app.im.module.Organization;
import app.im.module.User;
import app.im.sdk.manager.AKeyManager;
import app.im.sdk.manager.UserManager;
import app.im.sdk.manager.EnterpriseManager;
import app.utils.AKeyChatUtils;
import app.utils.EventBusUtils;
import app.utils.Logger;
import app.utils.StringUtils2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.asim.protobuf.Akeychat;
import com.jakewharton.rxbinding2.view.RxView;

import de.greenrobot.event.EventBus;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class OrganizationEditActivity extends SwipeBackActivity
{
    private TextView backButton = null;
    private Button confirmButton = null;
    private TextView orgTextView = null;
    private EditText departmentEdit = null;
    private EditText dutyEdit = null;
    private SharedPreferences prefs;
    private String purpose;
    private String group;
    /**
     * Chosen organization id as a string. It is set from the user in "set_department" mode and
     * from received events, and is parsed to a long for the server update.
     */
    private String orgId;
    private String orgName;
    /**
     * Kept so onDestroy can cancel a server update still in flight.
     */
    private Disposable orgUpdateDisposable;

    /**
     * Registered only between onResume and onPause; recolors the title when the security status
     * changes.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (Constants.aukeyStatusUpdateAction.equals(action))
            {
                updateTitleStyle();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // The no-title feature has to be requested before any content is set on the window.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.organization_edit_layout);
        initViews();
    }

    protected void initViews()
    {
        backButton = (TextView) findViewById(R.id.title_back_btn);
        orgTextView = (TextView) findViewById(R.id.select_organization_txt);
        prefs = getSharedPreferences("simple_data", Context.MODE_PRIVATE);
        Intent intent = getIntent();
        if (intent != null)
        {
            purpose = intent.getStringExtra("purpose");
        }
        departmentEdit = (EditText) findViewById(R.id.department_txt);
        dutyEdit = (EditText) findViewById(R.id.duty_txt);
        // In "set_department" mode, orgId is the user's department value turned into a string, and
        // the department text is prefilled with the cursor placed at its end.
        if (!TextUtils.isEmpty(purpose) && "set_department".equals(purpose))
        {
            User userMe = UserManager.getInstance().getUserMe();
            if (userMe != null)
            {
                String orgName = userMe.getmOrgName();
                String department = userMe.getmGroup();
                String orgId = userMe.getmDepartment() + "";
                this.orgName = orgName;
                this.orgId = orgId;
                this.group = department;
                orgTextView.setText(orgName);
                if (!TextUtils.isEmpty(department))
                {
                    departmentEdit.setText(department);
                    departmentEdit.setSelection(department.length());
                }
            }
        }
        else
        {
            if (!TextUtils.isEmpty(orgName))
            {
                orgTextView.setText(orgName);
            }
        }
        // Duty is prefilled in every mode; a missing user gives a null duty.
        User me = UserManager.getInstance().getUserMe();
        String userDuty = me == null ? null : me.getDuty();
        dutyEdit.setText(userDuty);
        // The picked organization does not come back as an activity result; it arrives through
        // onEventMainThread.
        orgTextView.setOnClickListener(v -> startActivity(new Intent(this, OrganizationSelectActivity.class)));
        if (!TextUtils.isEmpty(group))
        {
            departmentEdit.setText(group);
            departmentEdit.setSelection(group.length());
        }
        confirmButton = (Button) findViewById(R.id.input_cfm_btn);
        backButton.setOnClickListener(v ->
        {
            setResult(RESULT_CANCELED, new Intent());
            OrganizationEditActivity.this.finish();
        });
        // throttleFirst drops further confirm clicks within one second of an accepted one.
        // Department and duty are trimmed and checked against a 48-character limit, and the toast
        // reports the actual length, for example 50. Any purpose other than the two handled ones
        // passes these checks and then does nothing.
        RxView.clicks(confirmButton)
                .throttleFirst(1000, TimeUnit.MILLISECONDS)
                .subscribe(o ->
                {
                    String orgName = orgTextView.getText().toString();
                    String department = departmentEdit.getText().toString().trim();
                    String duty = dutyEdit.getText().toString().trim();
                    if (!TextUtils.isEmpty(department) && department.length() > 48)
                    {
                        showToast(String.format(getString(R.string.org_txt_size_nothing), department.length()));
                    }
                    else if (!TextUtils.isEmpty(duty) && duty.length() > 48)
                    {
                        showToast(String.format(getString(R.string.duty_txt_size_nothing), duty.length()));
                    }
                    else
                    {
                        if ("select_department_for_signup".equals(purpose))
                        {
                            // Stores organization name, id and department separately under
                            // "simple_data"; duty is not stored here but still goes out in the
                            // event.
                            prefs.edit().putString("simple_data_app_org_key", orgName).apply();
                            prefs.edit().putString("simple_data_app_org_id_key", orgId).apply();
                            prefs.edit().putString("simple_data_department_key", department).apply();
                            saveAndFinish(orgName, department, duty);
                        }
                        else if ("set_department".equals(purpose))
                        {
                            // Without an organization id, nothing is sent and the screen finishes
                            // as cancelled.
                            if (StringUtils2.isEmptyString(orgId))
                            {
                                setResult(RESULT_CANCELED, new Intent());
                                OrganizationEditActivity.this.finish();
                            }
                            else
                            {
                                // Builds the update as a map keyed 20, 21 and 22, holding the
                                // organization id parsed as a long, the department and the duty.
                                // parseLong needs orgId to be numeric.
                                Map<Integer, Object> orgInfo = new HashMap<>();
                                orgInfo.put(20, Long.parseLong(orgId));
                                orgInfo.put(21, department);
                                orgInfo.put(22, duty);
                                getIBaseActivity().showPGDialog(getString(R.string.updating_org_info));
                                // The request runs on the io scheduler and reports back on the
                                // main thread. The progress dialog is dismissed on completion or
                                // error, and onNext finishes the screen only for a non-null
                                // response.
                                UserManager.getInstance().updateUserPublicInfoWithRX(orgInfo)
                                        .subscribeOn(Schedulers.io())
                                        .observeOn(AndroidSchedulers.mainThread())
                                        .doOnSubscribe(d -> orgUpdateDisposable = d)
                                        .subscribe(new BaseObserver<Akeychat.UserPublicSetResponse>()
                                        {
                                            @Override
                                            public void onComplete()
                                            {
                                                getIBaseActivity().dismissPGDialog();
                                            }

                                            // An IQException goes to the shared handler, and an
                                            // AKStrException shows its description; any other
                                            // error is only logged.
                                            @Override
                                            public void onError(Throwable e)
                                            {
                                                if (e != null)
                                                {
                                                    e.printStackTrace();
                                                }
                                                if (e instanceof IQException)
                                                {
                                                    AKeyChatUtils.handleIQException((IQException) e);
                                                }
                                                else if (e instanceof AKStrException)
                                                {
                                                    AKStrException exception = (AKStrException) e;
                                                    getIBaseActivity().showToast(exception.des);
                                                }
                                                Logger.w("OrganizationEditActivity", "update org info failed");
                                                getIBaseActivity().dismissPGDialog();
                                            }

                                            @Override
                                            public void onNext(Akeychat.UserPublicSetResponse userPublicSetResponse)
                                            {
                                                if (userPublicSetResponse != null)
                                                {
                                                    saveAndFinish(orgName, department, duty);
                                                }
                                            }
                                        });

                            }
                        }
                    }
                });
        //add EventBus
        EventBus.getDefault().register(this);

        // Asks the server for organizations and makes the organization field visible only when at
        // least one comes back; it is never hidden here, and errors are only printed.
        EnterpriseManager.getInstance().queryOrganizationFromServer()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new BaseObserver<ArrayList<Organization>>()
                {
                    @Override
                    public void onComplete()
                    {

                    }

                    @Override
                    public void onError(Throwable e)
                    {
                        e.printStackTrace();
                    }

                    @Override
                    public void onNext(ArrayList<Organization> organizations)
                    {
                        if (organizations != null && organizations.size() > 0)
                        {
                            orgTextView.setVisibility(View.VISIBLE);
                        }
                    }
                });
    }

    /**
     * Uses the given names but always the orgId field, posts the event as TYPE_SEND, and finishes
     * without setting a result.
     */
    private void saveAndFinish(String orgName, String department, String duty)
    {
        Organization organization = new Organization();
        organization.name = orgName;
        organization.id = orgId;
        organization.department = department;
        OrgBeanEvent orgBeanEvent = new OrgBeanEvent(organization, duty);
        orgBeanEvent.type = OrgBeanEvent.TYPE_SEND;
        EventBusUtils.sendEvent(orgBeanEvent);
        OrganizationEditActivity.this.finish();
    }

    @Override
    public void onBackPressed()
    {
        setResult(RESULT_CANCELED, new Intent());
        super.onBackPressed();
    }

    /**
     * The title style is also refreshed on resume, because broadcasts sent while paused are not
     * received.
     */
    @Override
    public void onResume()
    {
        super.onResume();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Constants.aukeyStatusUpdateAction);
        registerReceiver(receiver, intentFilter);
        updateTitleStyle();
    }

    @Override
    public void onPause()
    {
        super.onPause();
        unregisterReceiver(receiver);
    }

    /**
     * Cancels a pending update so its callbacks do not run on a destroyed screen, and dismisses
     * any progress dialog still showing.
     */
    @Override
    protected void onDestroy()
    {
        //remove EventBus
        EventBus.getDefault().unregister(this);
        if (orgUpdateDisposable != null)
        {
            orgUpdateDisposable.dispose();
        }
        getIBaseActivity().dismissPGDialog();
        super.onDestroy();
    }

    /**
     * The title background and the back button's drawable switch together between the secure and
     * the non-secure set.
     */
    private void updateTitleStyle()
    {
        View titleLayout = findViewById(R.id.main_head);
        if (AKeyManager.isSecurity())
        {
            titleLayout.setBackgroundColor(getResources().getColor(R.color.sec_title_unpress));
            backButton.setBackgroundResource(R.drawable.sec_title_selector);
        }
        else
        {
            titleLayout.setBackgroundColor(getResources().getColor(R.color.unsec_title_unpress));
            backButton.setBackgroundResource(R.drawable.unsec_title_selector);
        }
    }

    /**
     * Only TYPE_RECEIVE events with an organization are applied. They set orgId, show the
     * organization's department display name, and overwrite the department text. Events of any
     * other type, TYPE_SEND included, are only logged.
     */
    public void onEventMainThread(OrgBeanEvent event)
    {
        if (event.organization == null)
        {
            Logger.w("OrganizationEditActivity", "illegal org bean");
        }
        else if (event.type != OrgBeanEvent.TYPE_RECEIVE)
        {
            Logger.w("OrganizationEditActivity", "not my event");
        }
        else
        {
            orgId = event.organization.id;
            orgTextView.setText(event.organization.getmDepartmentDisplayName());
            departmentEdit.setText(event.organization.department);
        }
    }
}
