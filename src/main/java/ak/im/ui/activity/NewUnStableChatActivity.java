/*
 * Runs a one-to-one unstable chat on top of AChatActivity. onCreate inflates the chat layout,
 * fills the inherited view fields and builds a MessageListAdapter in "unstable" mode over the
 * inherited chatItems list. refreshView rebuilds chatItems from getAllUnstableMessages, skipping
 * hidden ones, then scrolls down and refreshes the key button. onResume, a chat owner change and,
 * when asked, a security mode change all lead back to it. Text and captured photos are sent
 * through the inherited sendUnstableText and sendImage, whose failures are only logged.
 */
package ak.im.ui.activity;

import app.im.R;
import app.im.module.ChatMessage;
import app.im.ui.view.FaceRelativeLayout;
import app.im.ui.view.FloatActionButton;
import app.im.ui.view.MessageListAdapter;
import app.im.ui.view.PullDownList;
import app.utils.AKeyChatUtils;
import app.utils.FileUtils;
import app.utils.Logger;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.widget.LinearLayoutManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;

/**
 * The unstable (secure, kept-in-memory) chat with one user (extras "message.prop.chattype" =
 * "unstable", "aim_user" the peer's jid, "unstable.key" the chat's owner key). It uses the chat
 * page layout; the message handling comes from AChatActivity.
 */
public class NewUnStableChatActivity extends AChatActivity {

    private static final String TAG = "NewUnStableChatActivity";
    /**
     * Request code for the capture started by takePicture.
     */
    private static final int REQUEST_CAMERA = 12;

    /**
     * The file the camera app writes into; onActivityResult checks it and sends it.
     */
    private File captureFile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.chat);
        findViewById(R.id.title_back_btn).setOnClickListener(v -> finish());
        titleText = (TextView) findViewById(R.id.user_info_name);
        inputMoreLayout = (FaceRelativeLayout) findViewById(R.id.chat_input_layout);
        inputMoreLayout.setActivityContext(this);
        messageList = (PullDownList) findViewById(R.id.chat_list);
        messageList.setLayoutManager(new LinearLayoutManager(this));
        inputEditText = (EditText) findViewById(R.id.chat_content);
        sendButton = (Button) findViewById(R.id.chat_normal_sendbtn);
        akeyButton = (FloatActionButton) findViewById(R.id.aukey_online_img);
        sendButton.setOnClickListener(v -> sendText());
        resetChatItems();
        // The adapter is given chatItems and the peer user. refreshView later refills that list
        // and notifies this adapter.
        messageAdapter = new MessageListAdapter(getIBaseActivity(), chatItems, "unstable", user, messageList);
        messageList.setAdapter(messageAdapter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Without a peer user there is nothing to show, so the list is rebuilt only when user is
        // set.
        if (user != null) {
            refreshView();
        }
    }

    private void sendText() {
        String content = inputEditText.getText().toString();
        // Blank or whitespace-only input is ignored, but non-blank text is sent untrimmed.
        if (TextUtils.isEmpty(content.trim())) {
            return;
        }
        try {
            // Sends with the inherited destroy mode and attention text. The input is cleared only
            // when the send returns without throwing.
            sendUnstableText(content, destroyMode, false, attentionText);
            inputEditText.setText("");
        } catch (Exception e) {
            Logger.w(TAG, "send unstable text failed:" + e.getMessage());
        }
    }

    public void takePicture() {
        // The capture starts only after the CAMERA permission is granted; a denial goes to the
        // shared handler.
        getIBaseActivity().getRxPermissions().request(Manifest.permission.CAMERA).subscribe(granted -> {
            if (granted) {
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                // Captured photos go in a folder derived from the peer's jid. The parent folder is
                // created when missing.
                captureFile = new File(FileUtils.getImagePathByWith(getChatUserJid()) + FileUtils.genCaptureImageName());
                File parent = captureFile.getParentFile();
                if (parent != null && !parent.exists()) {
                    parent.mkdirs();
                }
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
        // Only an OK camera result whose file exists is sent. Other request codes are left to the
        // super call above.
        if (requestCode == REQUEST_CAMERA && resultCode == RESULT_OK && captureFile != null && captureFile.exists()) {
            try {
                sendImage(captureFile.getAbsolutePath());
            } catch (Exception e) {
                Logger.w(TAG, "send captured image failed:" + e.getMessage());
            }
        }
    }

    @Override
    protected void refreshUnreadState() {
        // The adapter may not exist yet, and then the redraw is skipped.
        if (messageAdapter != null) {
            messageAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Shows the peer's name and every message of the chat, newest at the bottom.
     */
    @Override
    protected void refreshView() {
        if (user != null && titleText != null) {
            titleText.setText(user.getDisplayName());
        }
        // The list is rebuilt from scratch on each refresh, so removed or changed messages do not
        // linger.
        resetChatItems();
        for (ChatMessage msg : getAllUnstableMessages()) {
            if (!shouldHideMessage(msg)) {
                chatItems.add(toChatItem(msg));
            }
        }
        messageAdapter.notifyDataSetChanged();
        scrollToBottom(0);
        refreshAkeyStatus();
    }

    @Override
    protected void refreshAkeyStatus() {
        if (akeyButton != null) {
            updateAkeyButton(akeyButton);
            // In this chat the key button is always shown, after its state is updated.
            akeyButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void stopAudioPlayback() {
        // stop is called only on a playing player, but the playing flag is cleared either way.
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.stop();
        }
        isPlayingAudio = false;
    }

    @Override
    protected void onSecurityModeChanged(boolean shouldRefresh) {
        refreshAkeyStatus();
        // A mode change always updates the key button; the list is rebuilt only when shouldRefresh
        // is true.
        if (shouldRefresh) {
            refreshView();
        }
    }

    @Override
    protected void onChatOwnerChanged(String bindingId) {
        // The binding id is not used; the whole view is rebuilt.
        refreshView();
    }
}
