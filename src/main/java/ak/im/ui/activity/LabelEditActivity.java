/*
 * Edits one label of the current user, chosen by the "index" intent extra, by prefilling its text
 * and handing the index and the typed text to LabelEditPresenter on confirm. The presenter
 * receives the user's own label array, and a successful update closes the screen through
 * handleUpdateSuccess.
 */
package ak.im.ui.activity;

import app.im.R;
import app.im.module.User;
import app.im.sdk.manager.UserManager;
import ak.im.ui.view.contract.LabelView;
import ak.core.LabelUpdateView;
import ak.presenter.impl.LabelEditPresenter;

import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;

public class LabelEditActivity extends SwipeBackActivity implements LabelView
{

    private TextView backButton = null;
    private Button confirmButton = null;
    private EditText inputEdit = null;
    private LabelUpdateView labelPresenter;
    private int labelIndex;
    private JSONArray labelArray;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_label_edit_layout);
        initViews();
    }

    protected void initViews()
    {
        Intent intent = getIntent();
        String label = null;
        if(intent != null)
            labelIndex = intent.getIntExtra("index",-1);

        User user = UserManager.getInstance().getUserMe();
        JSONArray labelArray = null;
        if(user != null)
            labelArray = user.getLabelArray();
        // With no user or no label array the screen closes before any view or presenter is set up.
        if(labelArray == null)
            finish();
        else{
            // Text is prefilled only for a non-negative index into a non-empty array; index -1
            // leaves the field blank.
            if(labelArray.size() > 0 && labelIndex >= 0){
                label = labelArray.getString(labelIndex);
            }
            this.labelArray = labelArray;
            labelPresenter = new LabelEditPresenter(this,this.labelArray);
            backButton = (TextView) findViewById(R.id.title_back_btn);
            inputEdit = (EditText) findViewById(R.id.input_txt);
            inputEdit.setText(label);
            // Puts the cursor after the prefilled text.
            inputEdit.setSelection(inputEdit.getText().toString().length());
            confirmButton = (Button) findViewById(R.id.input_cfm_btn);
            backButton.setOnClickListener(view -> finish());
            confirmButton.setOnClickListener(v -> {
                String text = inputEdit.getText().toString();
                // Sends the raw text without trimming, together with the same index, -1 for a new
                // label.
                labelPresenter.updateLabel(labelIndex,text);
            });
        }
    }

    @Override
    protected void onStop(){
        super.onStop();
        // Hides the soft keyboard whenever the screen stops.
        getIBaseActivity().closeInput();
    }

    @Override
    public void handleUpdateSuccess()
    {
        finish();
    }

    @Override
    public void handleUpdateFailed(Throwable e)
    {

    }

    @Override
    public IBaseActivity getIBase()
    {
        return getIBaseActivity();
    }


}
