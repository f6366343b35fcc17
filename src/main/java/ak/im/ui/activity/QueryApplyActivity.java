/*
 * Lets the user look up application records by phone number and ID number and lists the results.
 * onCreate creates an ApplyInfoPresenter around this view and queries at once when both values
 * arrive as intent extras. The presenter then drives the screen through the QueryApplyView
 * methods: initView binds the form and pre-fills it from the same extras, the dialog methods show
 * and hide progress, and the refresh methods show or hide the result list. getPhone and getID
 * supply the trimmed inputs the query button sends.
 */
package ak.im.ui.activity;

import ak.core.ApplyInfoView;
import app.im.R;
import app.im.module.HexNumberInputFilter;
import app.im.module.ApplyInfo;
import ak.im.ui.activity.viporder.ApplyInfoPresenter;
import ak.im.ui.view.contract.QueryApplyView;
import app.im.ui.view.DividerDecoration;
import app.im.ui.view.ApplyInfoAdapter;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;

public class QueryApplyActivity extends SwipeBackActivity implements QueryApplyView {

    private static String TAG = "QueryApplyActivity";
    private EditText phoneEdit = null;
    private EditText idEdit = null;
    private Button queryButton = null;
    private TextView backButton = null;
    private RecyclerView resultView;
    private ApplyInfoAdapter resultAdapter;
    private ApplyInfoView presenter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_query_apply);
        // The presenter must exist before any query, including the automatic one just below.
        presenter = new ApplyInfoPresenter(this);
        Intent i = getIntent();
        String phone = i.getStringExtra("phone_key");
        String id = i.getStringExtra("id_key");
        boolean pEmpty = TextUtils.isEmpty(phone);
        boolean iEmpty = TextUtils.isEmpty(id);
        // An automatic query runs only when both extras are non-empty; otherwise the user fills in
        // the form.
        if (!pEmpty && !iEmpty) {
            presenter.queryApplyInfo(phone, id);
        }
    }

    @Override
    public void onBackPressed() {
        Intent i = new Intent();
        // The system back key explicitly reports RESULT_CANCELED with an empty intent; the title
        // back button only finishes.
        setResult(RESULT_CANCELED, i);
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // The presenter is torn down first, then any progress dialog still open is dismissed.
        presenter.destroy();
        dismissQueryDialog();
        super.onDestroy();
    }

    @Override
    public void initView() {
        backButton = (TextView) findViewById(R.id.title_back_btn);
        phoneEdit = (EditText) findViewById(R.id.et_phone);
        idEdit = (EditText) findViewById(R.id.et_id_no);
        // The ID field accepts only what HexNumberInputFilter allows, up to 18 characters.
        idEdit.setFilters(new InputFilter[]{new HexNumberInputFilter(), new InputFilter.LengthFilter(18)});
        queryButton = (Button) findViewById(R.id.btn_query);
        queryButton.setOnClickListener(v -> presenter.queryApplyInfo(getPhone(), getID()));
        resultView = (RecyclerView) findViewById(R.id.rv_apply_info);
        resultView.addItemDecoration(new DividerDecoration(this));
        backButton.setOnClickListener(v -> finish());
        Intent i = getIntent();
        String phone = i.getStringExtra("phone_key");
        String id = i.getStringExtra("id_key");
        boolean pEmpty = TextUtils.isEmpty(phone);
        boolean iEmpty = TextUtils.isEmpty(id);
        if (!pEmpty) {
            phoneEdit.setText(phone);
            // Places the cursor after the pre-filled text.
            phoneEdit.setSelection(phone.length());
        }
        if (!iEmpty) {
            idEdit.setText(id);
            idEdit.setSelection(id.length());
        }
    }

    @Override
    public void refreshUIAfterQuerySuccess(ArrayList<ApplyInfo> infoList) {
        // The first success builds the adapter, shows the list, hides the form and closes the
        // keyboard; later successes only refresh the list's data.
        if (resultAdapter == null) {
            resultAdapter = new ApplyInfoAdapter(this, infoList);
            resultView.setLayoutManager(new LinearLayoutManager(this));
            resultView.setAdapter(resultAdapter);
            resultView.setVisibility(View.VISIBLE);
            hideOperationView();
            getIBaseActivity().closeInput();
        } else {
            resultAdapter.refresh(infoList);
        }
    }

    @Override
    public void refreshUIAfterQueryFailed() {
        // Failure hides the list but does not bring the form back; displayOperationView does that.
        resultView.setVisibility(View.GONE);
    }

    @Override
    public void showQueryDialog() {
        getIBaseActivity().showPGDialog(getString(R.string.querying_pls_wait));
    }

    @Override
    public void dismissQueryDialog() {
        getIBaseActivity().dismissPGDialog();
    }

    @Override
    public void hideOperationView() {
        idEdit.setVisibility(View.GONE);
        queryButton.setVisibility(View.GONE);
        phoneEdit.setVisibility(View.GONE);
    }

    @Override
    public void displayOperationView() {
        idEdit.setVisibility(View.VISIBLE);
        queryButton.setVisibility(View.VISIBLE);
        phoneEdit.setVisibility(View.VISIBLE);
    }

    @Override
    public String getPhone() {
        // Surrounding whitespace is trimmed, so "  123 " is sent as "123".
        return phoneEdit.getText().toString().trim();
    }

    @Override
    public String getID() {
        return idEdit.getText().toString().trim();
    }
}
