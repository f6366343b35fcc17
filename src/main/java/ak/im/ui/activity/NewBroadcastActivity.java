/*
 * Composes one broadcast with a BroadcastPresenterImpl. onCreate reads the receiver jids from the
 * intent, builds the presenter on them and wires the back, burn mode, camera and send buttons.
 * Text goes straight to the presenter. A camera shot is written to a file, and onActivityResult
 * hands its path to the presenter; the card and anti-screenshot results are passed on in the same
 * way. The presenter answers through the SendMessageView callbacks, which show or dismiss the
 * progress dialog, show toasts, open the anti-screenshot preview and close the screen after a
 * successful send.
 */
package ak.im.ui.activity;

import ak.core.BroadcastView;
import ak.im.ui.view.contract.SendMessageView;
import ak.presenter.impl.BroadcastPresenterImpl;
import app.im.R;
import app.im.module.ChatMessage;
import app.im.sdk.manager.MessageManager;
import app.utils.AKeyChatUtils;
import app.utils.FileUtils;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;

/**
 * Writes one message (text, a photo, a card) that is sent to every receiver chosen before (extra
 * "aim_user_list", the receivers' jids) and kept as one broadcast record. The burn mode button
 * switches between a normal, a burn-after-reading and an anti-screenshot message.
 */
public class NewBroadcastActivity extends OldActivity implements SendMessageView {

    /**
     * Request codes that let onActivityResult tell the camera, card and anti-screenshot preview
     * results apart.
     */
    private static final int REQUEST_CAMERA = 12;
    private static final int REQUEST_CARD = 26;
    private static final int REQUEST_NO_SHOT = 45;
    /**
     * BURN_MODES and BURN_MODE_NAMES are parallel arrays indexed by burnModeIndex, so they must
     * keep the same length and order.
     */
    private static final String[] BURN_MODES = {"never_burn", "burn_after_read", "antiShot"};
    private static final int[] BURN_MODE_NAMES = {R.string.ak_burn_mode_never, R.string.ak_burn_mode_burn,
            R.string.ak_burn_mode_anti_shot};

    private BroadcastView presenter;
    private EditText inputEdit;
    private Button burnButton;
    /**
     * Index into BURN_MODES. It starts at 0 (never_burn) and only the burn button changes it.
     */
    private int burnModeIndex;
    /**
     * The file the camera app writes into. It is set before the capture intent starts and read
     * when the result arrives.
     */
    private File captureFile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The no-title feature must be requested before setContentView installs the window decor.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ak_new_broadcast);
        ArrayList<String> receivers = getIntent().getStringArrayListExtra("aim_user_list");
        // A missing extra becomes an empty list, so the presenter and the receiver count never get
        // null.
        if (receivers == null) {
            receivers = new ArrayList<>();
        }
        presenter = new BroadcastPresenterImpl(this, receivers);
        findViewById(R.id.title_back_btn).setOnClickListener(v -> finish());
        ((TextView) findViewById(R.id.ak_broadcast_receivers)).setText(
                getString(R.string.ak_broadcast_receivers, receivers.size(), TextUtils.join(", ", receivers)));
        inputEdit = (EditText) findViewById(R.id.ak_broadcast_input);
        burnButton = (Button) findViewById(R.id.ak_broadcast_burn_btn);
        // Shows the label of the starting mode before the first tap.
        burnButton.setText(BURN_MODE_NAMES[burnModeIndex]);
        burnButton.setOnClickListener(v -> {
            // Cycles 0 → 1 → 2 → 0. From antiShot (2), the next tap gives (2 + 1) % 3 = 0, which
            // is never_burn. The presenter is told first, then the label follows.
            burnModeIndex = (burnModeIndex + 1) % BURN_MODES.length;
            presenter.handleBurnSwitch(BURN_MODES[burnModeIndex]);
            burnButton.setText(BURN_MODE_NAMES[burnModeIndex]);
        });
        findViewById(R.id.ak_broadcast_camera_btn).setOnClickListener(v -> takePicture());
        findViewById(R.id.ak_broadcast_send_btn).setOnClickListener(
                v -> presenter.broadcastText(inputEdit.getText().toString()));
    }

    /**
     * The burn mode of what is sent now ("never_burn", "burn_after_read" or "antiShot").
     */
    public String getDestroy() {
        // The burn button keeps the presenter's mode in step through handleBurnSwitch, so this
        // reads the same mode the button shows.
        return presenter.getCurrentBurnMode();
    }

    public void takePicture() {
        // The capture intent starts only after the CAMERA permission is granted; a denial goes to
        // the shared handler instead.
        getIBaseActivity().getRxPermissions().request(Manifest.permission.CAMERA).subscribe(granted -> {
            if (granted) {
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                // Builds the target from the broadcast image folder plus a generated file name.
                // The parent folder is created when absent so the camera app has somewhere to
                // write.
                captureFile = new File(FileUtils.getImagePathByWith("broadcast") + FileUtils.genCaptureImageName());
                File parent = captureFile.getParentFile();
                if (parent != null && !parent.exists()) {
                    parent.mkdirs();
                }
                // The file is passed to EXTRA_OUTPUT as a FileProvider URI, so the full-size photo
                // lands in captureFile rather than in the returned intent.
                intent.putExtra(MediaStore.EXTRA_OUTPUT, AKeyChatUtils.getUriByFileProvider(this, captureFile));
                startActivityForResult(intent, REQUEST_CAMERA);
            } else {
                AKeyChatUtils.handleCameraDenied(getIBaseActivity());
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed results are dropped for every request code.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        // Success is judged by the file existing, not by the returned data. The single path goes
        // to the presenter with null as the second argument.
        if (requestCode == REQUEST_CAMERA && captureFile != null && captureFile.exists()) {
            ArrayList<String> paths = new ArrayList<>(1);
            paths.add(captureFile.getAbsolutePath());
            presenter.handleImage(paths, null);
        } else if (requestCode == REQUEST_CARD && data != null) {
            // The chosen card comes back in the "ucg-n" extra.
            presenter.broadcastCard(data.getStringExtra("ucg-n"));
        } else if (requestCode == REQUEST_NO_SHOT && data != null) {
            // The anti-screenshot preview returns a message. Its source URI, effect and original
            // text length are passed on to broadcastImage.
            ChatMessage noShot = data.getParcelableExtra("no_shot_type_key");
            if (noShot != null && noShot.getAttachment() != null) {
                ArrayList<String> paths = new ArrayList<>(1);
                paths.add(noShot.getAttachment().getSrcUri());
                presenter.broadcastImage(paths, noShot.getAttachment().getNoshotEffect(),
                        noShot.getAttachment().getOriginTextLen());
            }
        }
    }

    @Override
    public void refreshUIAfterSendSuccess() {
        // The presenter calls this after a send: it clears the input and closes the screen.
        dismissPGDialog();
        inputEdit.setText("");
        finish();
    }

    @Override
    public void showPGDialog(String title, String msg) {
        getIBaseActivity().showPGDialog(title, msg);
    }

    @Override
    public void dismissPGDialog() {
        getIBaseActivity().dismissPGDialog();
    }

    @Override
    public void showToast(int resId) {
        getIBaseActivity().showToast(resId);
    }

    @Override
    public void intentToNoShotPreview(ChatMessage message) {
        // The message goes into the temporary store so the preview can look it up by the unique id
        // put in the intent.
        MessageManager.addOneMsgIntoTmp(message);
        Intent intent = new Intent(this, NoShotPreviewActivity.class);
        intent.putExtra("message.im.key", message.getUniqueId());
        startActivityForResult(intent, REQUEST_NO_SHOT);
    }
}
