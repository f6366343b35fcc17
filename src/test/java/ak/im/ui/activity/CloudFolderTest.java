package ak.im.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.jiveproperties.JivePropertiesManager;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.jxmpp.jid.impl.JidCreate;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import ak.crypto.Md5Util;
import ak.im.AppHarness;
import app.im.R;
import app.im.module.ChatMessage;
import app.im.module.ClassifyItem;
import app.im.sdk.manager.AKeyManager;
import app.im.sdk.manager.MessageManager;
import app.utils.StringUtils2;
import stub.server.StandInState;

/**
 * Alice keeps a note in her cloud (the chat with herself) from her other device, and opens the
 * cloud's folders from the attachment button of that chat: the screen shows the cloud's capacity;
 * she makes a folder and renames it, opens the default folder, which lists the note, moves the
 * note into her folder, and deletes the folder; each step as the server keeps it. Then she types
 * two notes in that chat: opened again from her row, it lists them once each, in the order typed.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHarness.MountedStorage.class)
public class CloudFolderTest {

    private AppHarness app;

    @Before
    public void startServers() throws Exception {
        app = new AppHarness();
    }

    @After
    public void stop() {
        app.stop();
    }

    @Test
    public void folderMadeRenamedFilledAndDeleted() throws Exception {
        String me = "u13800000001";
        String meJid = me + "@" + app.servers.getDomain();
        app.servers.addUser(me, "alice-pw").privateSettings.put("securityModeAutoClose", "false");
        app.servers.bindSoftKey(me, "SW0001", Md5Util.MD5Encode(StringUtils2.getDefaultPasscode()), "off");
        app.loginAs("13800000001", "alice-pw");
        StandInState.Cloud cloud = app.servers.getState().cloud(me);

        // the folders screen the attachment button of the chat with herself opens, with the capacity
        // (before that chat has any message)
        Intent chatIntent = new Intent(app.application, ChatActivity.class).putExtra("aim_user", meJid)
                .putExtra("message.prop.chattype", "single").putExtra("start_mode_key", AKeyManager.isSecurity());
        ActivityController<ChatActivity> chat = Robolectric.buildActivity(ChatActivity.class, chatIntent).setup();
        AppHarness.idle();
        chat.get().findViewById(R.id.attach_manage_img).performClick();
        Intent foldersIntent = AppHarness.waitForStartedActivity(chat.get(), MiYunClassifyActivity.class, 10_000);
        MiYunClassifyActivity folders = Robolectric.buildActivity(MiYunClassifyActivity.class, foldersIntent).setup().get();
        TextView capacity = folders.findViewById(R.id.mi_yun_capacity_txt);
        AppHarness.waitFor(() -> capacity.getText().length() > 0, 30_000);
        String shown = capacity.getText().toString();
        assertTrue(shown, shown.contains("100") && shown.contains("MB"));
        ListView list = folders.findViewById(R.id.mi_yun_classify_list);
        AppHarness.waitFor(() -> list.getAdapter().getCount() == 2, 30_000);

        // a note alice keeps in her cloud from her other device (a plain Smack client)
        Message note = new Message(JidCreate.entityBareFrom(meJid), Message.Type.chat);
        note.setStanzaId("note-1");
        note.setBody("passport number");
        JivePropertiesManager.addProperty(note, "message.prop.type", "message.prop.type.chat");
        JivePropertiesManager.addProperty(note, "message.prop.id", "note-1");
        JivePropertiesManager.addProperty(note, "message.prop.chattype", "single");
        JivePropertiesManager.addProperty(note, "message.prop.security", "plain");
        JivePropertiesManager.addProperty(note, "message.prop.timestamp", String.valueOf(System.currentTimeMillis()));
        JivePropertiesManager.addProperty(note, "message.prop.with", meJid);
        app.peer(me, "alice-pw").sendStanza(note);
        AppHarness.waitFor(() -> app.servers.getChats().messages(me).stream().anyMatch(m -> m.contains("note-1")), 30_000);
        List<String> kept = app.servers.getChats().messages(me);
        long noteSeq = kept.indexOf(kept.stream().filter(m -> m.contains("note-1")).findFirst().get()) + 1;

        // a new folder, renamed from the row's long-press menu
        folders.findViewById(R.id.add_miyun_classify).performClick();
        nameAndConfirm("Travel");
        AppHarness.waitFor(() -> list.getAdapter().getCount() == 3, 30_000);
        assertEquals(Map.of(100L, "Travel"), cloud.folders);
        row(list, "Travel").findViewById(R.id.miyun_classify_item_view).performLongClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.miyun_classify_long_click_modify).performClick();
        nameAndConfirm("Trips");
        AppHarness.waitFor(() -> "Trips".equals(cloud.folders.get(100L)), 30_000);

        // the default folder, opened from its row, lists the note; it is selected and moved
        row(list, "Default").findViewById(R.id.miyun_classify_item_view).performClick();
        Intent opened = AppHarness.waitForStartedActivity(folders, AttachManageActivity.class, 10_000);
        AttachManageActivity manage = Robolectric.buildActivity(AttachManageActivity.class, opened).setup().get();
        ListView files = manage.findViewById(R.id.file_listview);
        AppHarness.waitFor(() -> files.getAdapter() != null && files.getAdapter().getCount() > files.getFooterViewsCount(), 30_000);
        assertEquals("passport number", ((ChatMessage) files.getAdapter().getItem(0)).getContent());
        manage.findViewById(R.id.select_or_cancel_tv).performClick();
        files.getAdapter().getView(0, null, files).findViewById(R.id.file_view).performClick();
        manage.findViewById(R.id.move_to_classify).performClick();
        row(listIn(ShadowDialog.getLatestDialog()), "Trips").findViewById(R.id.miyun_classify_item_view).performClick();
        AppHarness.waitFor(() -> Map.of(noteSeq, 100L).equals(cloud.filed), 30_000);

        // deleted from the row's long-press menu: the note is back in the default folder
        row(list, "Trips").findViewById(R.id.miyun_classify_item_view).performLongClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.miyun_classify_long_click_delete).performClick();
        AppHarness.waitFor(() -> list.getAdapter().getCount() == 2, 30_000);
        assertTrue(cloud.folders.isEmpty());
        assertTrue(cloud.filed.isEmpty());

        // two notes she types in turn in that chat, each kept by the server and stored sent with its
        // number; reopened from her row, the chat lists them once each, in the order typed
        List<String> typed = List.of("locker code 4471", "boarding pass gate B12");
        for (String text : typed) {
            ((EditText) chat.get().findViewById(R.id.chat_content)).setText(text);
            chat.get().findViewById(R.id.chat_normal_sendbtn).performClick();
            int at = typed.indexOf(text) + 1; // after the note from the other device
            AppHarness.waitFor(() -> app.servers.getChats().messages(me).size() > at, 30_000);
            String id = app.servers.getChats().messages(me).get(at).replaceFirst("(?s).*? id=\"([^\"]+)\".*", "$1");
            AppHarness.waitFor(() -> "success".equals(MessageManager.getInstance().getOneMessageByUniqueId(id).getStatus()), 30_000);
            assertTrue(MessageManager.getInstance().getOneMessageByUniqueId(id).getmSeqNO() > 0);
        }
        chat.pause().stop().destroy();
        RecyclerView notes = AppHarness.openRow(app.mainScreen.get(), meJid, ChatActivity.class).get().findViewById(R.id.chat_list);
        AppHarness.waitFor(() -> AppHarness.shownTexts(notes, R.id.btn_right_text).size() >= 3, 30_000);
        assertEquals(List.of("passport number", "locker code 4471", "boarding pass gate B12"), AppHarness.shownTexts(notes, R.id.btn_right_text));
    }

    /** Types the name into the name dialog the folders screen shows and confirms it. */
    private static void nameAndConfirm(String name) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.miyun_add_name_et)).setText(name);
        AppHarness.idle();
        dialog.findViewById(R.id.miyun_add_name_btn).performClick();
    }

    /** The row of the folder of this name, as the list's adapter makes it. */
    private static View row(ListView list, String name) {
        ListAdapter rows = list.getAdapter();
        for (int i = 0; i < rows.getCount(); i++) {
            if (rows.getItem(i) instanceof ClassifyItem && name.equals(((ClassifyItem) rows.getItem(i)).getName())) {
                return rows.getView(i, null, list);
            }
        }
        throw new AssertionError("no folder " + name);
    }

    private static ListView listIn(Dialog dialog) {
        return find(dialog.getWindow().getDecorView(), ListView.class);
    }

    private static <T extends View> T find(View v, Class<T> type) {
        if (type.isInstance(v)) {
            return type.cast(v);
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            T found = find(((ViewGroup) v).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
