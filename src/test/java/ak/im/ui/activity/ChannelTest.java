package ak.im.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import ak.codec.Base64Codec;
import ak.im.AppHarness;
import app.im.R;
import app.im.module.ChatMessage;
import app.im.sdk.manager.ChannelManager;
import app.im.sdk.manager.MessageManager;
import app.im.sdk.manager.UserManager;
import app.utils.AKeyChatUtils;
import com.alibaba.fastjson.JSONObject;
import com.asim.protobuf.Akeychat;
import stub.server.StandInState;
import util.EmptyStrings;

/**
 * Alice opens a channel's info screen, follows it there (the follow IQ, then the server's follow
 * presence), the channel list shows it, and an article the channel then publishes reaches her
 * store, the channel's chat (its summary and cover picture) and the channel's article list (its
 * cover picture and date), from which its page opens at its address and shows its text; a message
 * of three articles shows each one's title and cover in its row of the chat still open, each
 * opening its own page. A follower's first login lists the channel's earlier article in its chat;
 * after a login past more than 20 new articles her row shows the newest and the chat lists them
 * all; she unfollows it on the info screen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHarness.MountedStorage.class)
public class ChannelTest {

    private static final String CHANNEL = "5e1f0c2a9b7d4c3e8a6f1b2c3d4e5f60";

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
    public void followChannelThenItsArticleArrivesAndIsListed() throws Exception {
        app.servers.getState().addChannel(CHANNEL, "City News").description = "news of the city";
        // her chats show their messages in security mode
        app.servers.addUser("u13800000001", "alice-pw").privateSettings.put("securityModeAutoClose", "false");
        MainActivity main = app.loginAs("13800000001", "alice-pw");

        AKeyChatUtils.startChannelInfoActivity(main, CHANNEL);
        Intent infoIntent = AppHarness.waitForStartedActivity(main, ChannelInfoActivity.class, 10_000);
        ChannelInfoActivity info = Robolectric.buildActivity(ChannelInfoActivity.class, infoIntent).setup().get();
        TextView name = info.findViewById(R.id.ak_channel_info_name);
        AppHarness.waitFor(() -> "City News".equals(name.getText().toString()), 20_000);
        Button follow = info.findViewById(R.id.ak_channel_info_follow_btn);
        assertEquals(info.getString(R.string.ak_channel_info_follow), follow.getText().toString());

        follow.performClick();
        AppHarness.waitFor(() -> ChannelManager.getSingleton().isFollowChannel(CHANNEL), 20_000);
        AppHarness.waitFor(() -> info.getString(R.string.ak_channel_info_unfollow).equals(follow.getText().toString()), 10_000);
        assertTrue(app.servers.getState().channel(CHANNEL).followers.contains("u13800000001"));

        ChannelListActivity channels = Robolectric.buildActivity(ChannelListActivity.class).setup().get();
        RecyclerView channelList = channels.findViewById(R.id.rv_vote_op_list);
        AppHarness.waitFor(() -> channelList.getChildCount() == 1, 10_000);
        assertEquals("City News", ((TextView) channelList.getChildAt(0).findViewById(R.id.ak_channel_name)).getText().toString());

        app.servers.getState().putFile(new StandInState.StoredFile("bridge-cover", png(Color.RED), "image/png"));
        Akeychat.Article published = app.servers.publishArticle(CHANNEL, "Bridge reopens", "The old bridge is open again.", "bridge-cover").get(0);
        String channelJid = AKeyChatUtils.getChannelJid(CHANNEL);
        AppHarness.waitFor(() -> {
            List<ChatMessage> got = MessageManager.getInstance().getSessionMessages(channelJid);
            return got != null && got.size() == 1;
        }, 30_000);
        ChatMessage stored = MessageManager.getInstance().getSessionMessages(channelJid).get(0);
        assertEquals("articles", stored.getType());
        assertEquals("channel", stored.getChatType());
        assertEquals("Bridge reopens", stored.getArticleTitle());
        // its row in the channel's chat shows its summary and its cover picture
        AKeyChatUtils.startChatActivity(main, channelJid, null, "channel");
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class,
                AppHarness.waitForStartedActivity(main, ChatActivity.class, 10_000)).setup().get();
        RecyclerView rows = chat.findViewById(R.id.chat_list);
        AppHarness.waitFor(() -> layOut(rows).findViewById(R.id.tv_single_abstract) != null, 30_000);
        assertEquals("The old bridge is open again.", ((TextView) rows.findViewById(R.id.tv_single_abstract)).getText().toString());
        AppHarness.waitFor(() -> shows(layOut(rows).findViewById(R.id.iv_single_article_img), Color.RED), 30_000);

        Intent articlesIntent = new Intent(main, ArticleListActivity.class).putExtra("12CFF710F2357181", CHANNEL);
        ArticleListActivity articles = Robolectric.buildActivity(ArticleListActivity.class, articlesIntent).setup().get();
        AppHarness.waitFor(() -> {
            RecyclerView list = articles.findViewById(R.id.rv_article_list);
            return list != null && list.getChildCount() > 0
                    && list.getChildAt(0).findViewById(R.id.tv_title) != null;
        }, 20_000);
        RecyclerView articleList = articles.findViewById(R.id.rv_article_list);
        assertEquals("Bridge reopens",
                ((TextView) articleList.getChildAt(0).findViewById(R.id.tv_title)).getText().toString());
        // the row is dated with the article's own day
        assertEquals(new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date(published.getUpdateTime())),
                ((TextView) articleList.getChildAt(0).findViewById(R.id.tv_time)).getText().toString());
        AppHarness.waitFor(() -> shows(articleList.getChildAt(0).findViewById(R.id.iv_article_img), Color.RED), 30_000);

        // the article opened from the list: its page loads from the app server
        articleList.getChildAt(0).performClick();
        Intent page = AppHarness.waitForStartedActivity(articles, WebViewActivity.class, 10_000);
        WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class, page).setup().get();
        String url = shadowOf((WebView) web.findViewById(R.id.webView)).getLastLoadedUrl();
        assertTrue(url, url.startsWith("https://" + app.servers.getHost() + ":" + app.servers.getHttpsPort()
                + "/app/show_article?article_id=" + published.getArticleId() + "&username="));
        // that page shows the article's own text; an id no channel published is not found
        HttpsURLConnection shown = open(url);
        assertTrue(new String(shown.getInputStream().readAllBytes(), StandardCharsets.UTF_8)
                .contains("The old bridge is open again."));
        assertEquals(404, open(url.replace(published.getArticleId(), "no-such-article")).getResponseCode());
        // the page, once started, asks the app for her info: her picture's address, not her group
        WebView view = web.findViewById(R.id.webView);
        shadowOf(view).getWebViewClient().onPageStarted(view, url, null);
        UserManager.getInstance().getUserMe().setHeadImgThumb("/photos/alice-thumb.png");
        JSONObject me = JSONObject.parseObject(new String(Base64Codec.decode(EmptyStrings.hexToString(web.getCurrentUserInfo())), StandardCharsets.UTF_8));
        assertEquals("/photos/alice-thumb.png", me.getString("photo_thumb_url"));

        // one message of three articles: its row shows each title and cover, and each opens its own page
        int[] colors = {Color.GREEN, Color.BLUE, Color.YELLOW};
        for (int i = 0; i < 3; i++) {
            app.servers.getState().putFile(new StandInState.StoredFile("cover-" + i, png(colors[i]), "image/png"));
        }
        List<Akeychat.Article> three = app.servers.publishArticle(CHANNEL, "Market opens", "Stalls are up.", "cover-0",
                "Park cleaned", "The park is clean.", "cover-1", "Bus line added", "Line 9 runs.", "cover-2");
        // its row appears in the chat that is still open
        AppHarness.waitFor(() -> layOut(rows).findViewById(R.id.tv_multi_title) != null, 30_000);
        ViewGroup multi = (ViewGroup) rows.findViewById(R.id.tv_multi_title).getParent().getParent();
        assertEquals(3, multi.getChildCount());
        int[][] ids = {{R.id.tv_multi_title, R.id.iv_multi_article_img}, {R.id.tv_title, R.id.iv_article_img}, {R.id.tv_title, R.id.iv_article_img}};
        for (int i = 0; i < 3; i++) {
            View item = multi.getChildAt(i);
            assertEquals(three.get(i).getTitle(), ((TextView) item.findViewById(ids[i][0])).getText().toString());
            ImageView cover = item.findViewById(ids[i][1]);
            int color = colors[i];
            AppHarness.waitFor(() -> shows(cover, color), 30_000);
            item.performClick();
            Intent opened = AppHarness.waitForStartedActivity(chat, WebViewActivity.class, 10_000);
            WebViewActivity article = Robolectric.buildActivity(WebViewActivity.class, opened).setup().get();
            assertTrue(shadowOf((WebView) article.findViewById(R.id.webView)).getLastLoadedUrl()
                    .contains("article_id=" + three.get(i).getArticleId() + "&"));
        }
    }

    private static RecyclerView layOut(RecyclerView list) {
        list.measure(MeasureSpec.makeMeasureSpec(480, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(6000, MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 6000);
        return list;
    }

    /** A picture of one colour as a PNG file's bytes. */
    private static byte[] png(int color) {
        Bitmap bitmap = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /** Whether the image view shows the picture of that colour. */
    private static boolean shows(ImageView v, int color) {
        if (!(v.getDrawable() instanceof BitmapDrawable)) {
            return false;
        }
        Bitmap shown = ((BitmapDrawable) v.getDrawable()).getBitmap();
        return shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2) == color;
    }

    private HttpsURLConnection open(String url) throws Exception {
        HttpsURLConnection c = (HttpsURLConnection) new URL(url).openConnection();
        c.setSSLSocketFactory(app.servers.clientSslContext().getSocketFactory());
        return c;
    }
    @Test
    @Config(instrumentedPackages = "ak.im.ui.activity.ChannelTest.SecondProcess")
    public void unfollowChannelFromItsInfoScreen() throws Exception {
        StandInState.Channel channel = app.servers.getState().addChannel(CHANNEL, "City News");
        StandInState.Account alice = app.servers.addUser("u13800000001", "alice-pw");
        alice.privateSettings.put("securityModeAutoClose", "false");
        channel.followers.add(alice.username);
        alice.channelsVersion = app.servers.getState().nextVersion();
        app.servers.publishArticle(CHANNEL, "Bridge reopens", "The old bridge is open again.", "");
        MainActivity main = app.loginAs("13800000001", "alice-pw");
        AppHarness.waitFor(() -> ChannelManager.getSingleton().isFollowChannel(CHANNEL), 20_000);
        // on her first login here, the channel's session is listed; tapped, its chat lists the article published before
        String jid = AKeyChatUtils.getChannelJid(CHANNEL);
        RecyclerView rows = AppHarness.openRow(main, jid, ChatActivity.class).get().findViewById(R.id.chat_list);
        AppHarness.waitFor(() -> layOut(rows).findViewById(R.id.tv_single_abstract) != null, 30_000);
        assertEquals("The old bridge is open again.", ((TextView) rows.findViewById(R.id.tv_single_abstract)).getText().toString());

        // she logs out; the channel publishes 22 articles; after her next login her row shows the
        // newest with the server's count, and the chat opened from it lists each article once, in order
        Intent launcher = app.logOut();
        List<String> expected = new ArrayList<>(List.of("The old bridge is open again."));
        for (int i = 1; i <= 22; i++) {
            app.servers.publishArticle(CHANNEL, "Ledger note " + i, "Ledger entry " + i, "");
            expected.add("Ledger entry " + i);
            Thread.sleep(1); // each published a millisecond later: the row's newest is the latest by time
        }
        MainActivity again = app.loginAgain(launcher, "13800000001", "alice-pw");
        AppHarness.waitFor(() -> "Ledger note 22\tLedger entry 22 22".equals(AppHarness.rowShown(again, jid)), 30_000);
        RecyclerView listed = AppHarness.openRow(again, jid, ChatActivity.class).get().findViewById(R.id.chat_list);
        AppHarness.waitFor(() -> AppHarness.shownTexts(listed, R.id.tv_single_abstract).size() >= expected.size(), 30_000);
        assertEquals(expected, AppHarness.shownTexts(listed, R.id.tv_single_abstract));
        main = again;

        AKeyChatUtils.startChannelInfoActivity(main, CHANNEL);
        Intent infoIntent = AppHarness.waitForStartedActivity(main, ChannelInfoActivity.class, 10_000);
        ChannelInfoActivity info = Robolectric.buildActivity(ChannelInfoActivity.class, infoIntent).setup().get();
        Button follow = info.findViewById(R.id.ak_channel_info_follow_btn);
        assertEquals(info.getString(R.string.ak_channel_info_unfollow), follow.getText().toString());

        follow.performClick();
        AppHarness.waitFor(() -> !ChannelManager.getSingleton().isFollowChannel(CHANNEL), 20_000);
        AppHarness.waitFor(() -> info.getString(R.string.ak_channel_info_follow).equals(follow.getText().toString()), 10_000);
        assertFalse(channel.followers.contains(alice.username));
    }

    /** Her channel list, empty at first, lists the channel she then follows. */
    @Test
    @Config(instrumentedPackages = "ak.im.ui.activity.ChannelTest.ThirdProcess")
    public void emptyChannelListShowsAChannelFollowedLater() throws Exception {
        app.servers.getState().addChannel(CHANNEL, "City News");
        app.servers.addUser("u13800000001", "alice-pw");
        MainActivity main = app.loginAs("13800000001", "alice-pw");
        ChannelListActivity channels = Robolectric.buildActivity(ChannelListActivity.class).setup().get();
        AppHarness.waitFor(() -> channels.findViewById(R.id.tv_empty).getVisibility() == View.VISIBLE, 10_000);

        AKeyChatUtils.startChannelInfoActivity(main, CHANNEL);
        ChannelInfoActivity info = Robolectric.buildActivity(ChannelInfoActivity.class,
                AppHarness.waitForStartedActivity(main, ChannelInfoActivity.class, 10_000)).setup().get();
        Button follow = info.findViewById(R.id.ak_channel_info_follow_btn);
        AppHarness.waitFor(() -> info.getString(R.string.ak_channel_info_follow).equals(follow.getText().toString()), 20_000);
        follow.performClick();
        AppHarness.waitFor(() -> ChannelManager.getSingleton().isFollowChannel(CHANNEL), 20_000);

        RecyclerView channelList = channels.findViewById(R.id.rv_vote_op_list);
        AppHarness.waitFor(() -> layOut(channelList).getChildCount() == 1, 10_000);
        assertEquals(View.VISIBLE, channelList.getVisibility());
        assertEquals("City News", ((TextView) channelList.getChildAt(0).findViewById(R.id.ak_channel_name)).getText().toString());
    }
}
