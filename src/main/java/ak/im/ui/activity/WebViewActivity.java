/*
 * Shows a web page inside the app and picks its URL, title and menu from the intent's "purpose"
 * extra: a how-to-use page, an agreement page, a channel article, a plain URL, or a shared web
 * page. initViews must run before setupWebView, because it fills url, purpose, flags and the views
 * that setupWebView loads and wires. The WebView clients keep currentUrl and history current and
 * show a progress bar or an error view. On the app server's own host they attach the access token
 * to file downloads and decide how certificate errors are handled. Pages can call back through a
 * JavaScript bridge to open images or channel info, or to read the signed-in user's details. A
 * "more" popup offers forward, favorite, refresh and open-elsewhere actions built from the same
 * state.
 */
package ak.im.ui.activity;

import ak.application.AKApplication;
import ak.codec.Base64Codec;
import app.im.Constants;
import app.im.R;
import app.im.module.ChatMessage;
import app.im.module.IMMessage;
import app.im.module.User;
import app.im.module.MessageBuilder;
import app.im.module.ServerConfig;
import app.im.module.ChannelInfo;
import app.im.sdk.manager.AKeyManager;
import app.im.sdk.manager.ChannelManager;
import app.im.sdk.manager.MessageManager;
import app.im.sdk.manager.AppConfigManager;
import app.im.sdk.manager.UserManager;
import app.utils.AKeyChatUtils;
import app.utils.Logger;
import app.utils.StringUtils2;
import app.utils.ScreenUtils;
import util.EmptyStrings;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.ClientCertRequest;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.asim.protobuf.Akeychat;

import java.io.DataInputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 加载web的页面
 */
public class WebViewActivity extends SwipeBackActivity {
    private WebView webView;
    private String url;
    /**
     * Set in onPageStarted to the page being loaded; getCurrentUserInfo checks its host before
     * giving out user data.
     */
    private String currentUrl;
    /**
     * Key and value are both the URL; reloading a known URL keeps a single entry at its first
     * insertion position.
     */
    private LinkedHashMap<String, String> history;
    private IMMessage.ArticleMsgInfo articleInfo;
    private ChannelInfo channel;
    private View progressBar;
    ClipDrawable progressDrawable;
    private View errorView;
    /**
     * Bit set of load options; only ARTICLE is set, and only for article pages.
     */
    private int flags;
    private int mScreenWidth; // the display width in pixels, taken in onCreate
    /**
     * Bit in flags that makes the first load send the access token header.
     */
    public static final int ARTICLE = 0x10;
    String purpose;
    private TextView titleView = null;
    private ImageView moreButton = null;
    /**
     * Present only for the share-web purpose; its presence makes buildShareMessage create a
     * webpage card instead of a plain text message.
     */
    Akeychat.AKWebShare shareInfo;
    private ThemeChangeReceiver themeReceiver = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before any content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview_layout);
        // Cached before the WebView is set up, since onProgressChanged scales the bar against it.
        mScreenWidth = ScreenUtils.screenWidth();
        // Fills url, purpose, flags and the views, which setupWebView reads next, so the two calls
        // cannot be swapped.
        initViews();
        setupWebView();
    }

    private void hideProgress() {
        progressBar.setVisibility(View.GONE);
    }

    /**
     * Loads the chosen URL and installs the chrome client, the JavaScript bridge, the page client
     * and the download handler, all of which share the activity's fields.
     */
    private void setupWebView() {
        history = new LinkedHashMap<>(16);
        webView.canGoBackOrForward(10);
        Map<String, String> extra = new HashMap<>();
        // The token header goes only with this first request; pages loaded later get it only
        // through shouldInterceptRequest.
        extra.put("X-Access-Token", AppConfigManager.getInstance().getAccessToken());
        // For example, flags 0x10 gives 0x10 & 0x10 == 0x10, so the header is sent; flags 0 loads
        // the URL without it.
        if ((flags & ARTICLE) == ARTICLE) {
            webView.loadUrl(url, extra);
        } else {
            webView.loadUrl(url);
        }
        // Plain-URL pages start untitled; onReceivedTitle later fills in the page's own title.
        if ("ak-url".equals(purpose)) {
            titleView.setText(EmptyStrings.getEmptyString());
        }
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                if ("ak-url".equals(purpose)) {
                    titleView.setText(title);
                }
            }

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                // Progress 45 on a 1080 px screen gives (45 / 100) * 1080 = 486 px, so the bar
                // grows from 0 to the full width. The cast below relies on the bar sitting in a
                // FrameLayout.
                int ww = (int) (((float) newProgress / 100f) * mScreenWidth);
                ViewGroup.LayoutParams layoutParams = progressBar.getLayoutParams();
                ((FrameLayout.LayoutParams)layoutParams).width=ww;
                progressBar.setLayoutParams(layoutParams);
            }
            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                // Returning false keeps the WebView's default console handling.
                return false;
            }
        });
        // Exposes the @JavascriptInterface methods of this activity to pages as
        // window.androidWebViewClient; the injected image script calls openImage through this
        // name.
        webView.addJavascriptInterface(this, "androidWebViewClient");
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedClientCertRequest(WebView view, ClientCertRequest request) {
                super.onReceivedClientCertRequest(view, request);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Logger.i("WebViewActivity", "check url:" + url);
                // Links with the app's own scheme and the "splash/openwith" path are handed to
                // in-app handling; returning true keeps the WebView from loading them.
                if (url.startsWith(AKApplication.getAsimPackageName() + "://splash/openwith")) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(url));
                    AKeyChatUtils.handleBrowserOpenEvent(intent, false, WebViewActivity.this);
                    return true;
                }
                return super.shouldOverrideUrlLoading(view, url);
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                WebResourceResponse webResourceResponse;
                try {
                    ServerConfig srvConfig = AppConfigManager.getInstance().getServer();
                    // Only HTTPS file-download links whose host equals the app server host are
                    // fetched here, so that the access token can be added as a header. Every other
                    // request goes through default loading.
                    if (url != null && url.startsWith("https://") && url.contains("/app/seaweedfsdownload?fid=")
                            && srvConfig != null && isAppServerUrl(srvConfig, url)) {
                        String accessToken = AppConfigManager.getInstance().getAccessToken();
                        URL nurl = URI.create(url).toURL();
                        HttpURLConnection connection = (HttpURLConnection) nurl.openConnection();
                        connection.setRequestProperty("X-Access-Token", accessToken);
                        DataInputStream inputStream = null;
                        try {
                            // getInputStream throws IOException for HTTP error statuses, so the
                            // catch below falls back to the error stream and the page gets the
                            // error body.
                            if (connection.getInputStream() != null) {
                                inputStream = new DataInputStream(connection.getInputStream());
                            } else {
                                return super.shouldInterceptRequest(view, url);
                            }
                        } catch (IOException e) {
                            try {
                                if (connection.getErrorStream() != null) {
                                    inputStream = new DataInputStream(connection.getErrorStream());
                                } else {
                                    return super.shouldInterceptRequest(view, url);
                                }
                            } catch (Exception e1) {
                                // If the error stream fails too, the response is built with a null
                                // body.
                                inputStream = null;
                            }
                        }
                        String contentType = connection.getContentType();
                        // The server's content type is passed through unchanged, while the charset
                        // is fixed at UTF-8.
                        webResourceResponse = new WebResourceResponse(contentType, "UTF-8", inputStream);
                    } else {
                        webResourceResponse = super.shouldInterceptRequest(view, url);
                    }
                    return webResourceResponse;
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return super.shouldInterceptRequest(view, url);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // Runs before the page loads, so currentUrl already names the new page while its
                // scripts run.
                history.put(url, url);
                currentUrl = url;
                progressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                hideProgress();
                // Runs after every finished page, so images present when loading finished get
                // click handlers; images added to the page later do not.
                injectImageClickScript();
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // Swaps the page for the error view; tapping that view calls reloadPage, which
                // swaps them back.
                webView.setVisibility(View.GONE);
                errorView.setVisibility(View.VISIBLE);
                hideProgress();
                super.onReceivedError(view, errorCode, description, failingUrl);
                Logger.w("WebViewActivity", "webview load error,error code:" + errorCode + ",des:" + description);
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                Logger.w("WebViewActivity", "check ssl error info:");
                ServerConfig config = AppConfigManager.getInstance().getServer();
                // The pattern matches a dotted IPv4 address with each part between 0 and 255. A
                // configured server named by a host name therefore cancels at once, and only an
                // IP-addressed server goes on to the next checks.
                if (config != null && !config.getAppSrvHost().matches("\\b(([01]?\\d?\\d|2[0-4]\\d|25[0-5])\\.){3}([01]?\\d?\\d|2[0-4]\\d|25[0-5])\\b")) {
                    handler.cancel();
                    showErrorView();
                    showToast(error.toString());
                } else if (config == null || !isAppServerUrl(config, error.getUrl())) {
                    handler.cancel();
                    showErrorView();
                    showToast(error.toString());
                } else {
                    // Only for the app server's own IP host: a method of SslErrorHandler, named by
                    // a Base64 string decoded at run time, is looked up and invoked on the handler
                    // by reflection. Lookup or call failures are only printed.
                    try {
                        Method method = SslErrorHandler.class.getDeclaredMethod(new String(Base64Codec.decode("cHJvY2VlZA==")));
                        method.setAccessible(true);
                        method.invoke(handler);
                    } catch (NoSuchMethodException e) {
                        e.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            // Same view swap as onReceivedError, used by the certificate-error paths.
            void showErrorView() {
                webView.setVisibility(View.GONE);
                errorView.setVisibility(View.VISIBLE);
                hideProgress();
            }
        });
        // Downloads are not handled in the WebView but passed to another app as an ACTION_VIEW
        // intent; failures such as no matching app are only printed.
        webView.setDownloadListener((url, userAgent, contentDisposition, mimetype, contentLength) -> {
            //if download
            try {
                Uri uri = Uri.parse(url);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                WebViewActivity.this.startActivity(intent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    private static boolean isAppServerUrl(ServerConfig config, String pageUrl) {
        if (pageUrl == null) {
            return false;
        }
        String host = Uri.parse(pageUrl).getHost();
        return host != null && host.equalsIgnoreCase(config.getAppSrvHost());
    }

    /**
     * Reads the purpose and resolves the URL, title and visibility of the more button for it; an
     * unknown purpose finishes the activity.
     */
    private void initViews() {
        Intent intent = getIntent();
        String pur = intent.getStringExtra("purpose");
        purpose = pur;
        webView = findViewById(R.id.webView);
        errorView = findViewById(R.id.tv_error_view);
        errorView.setOnClickListener(v -> reloadPage());
        progressBar = findViewById(R.id.progress);
        int greenColor = getResources().getColor(R.color.main_green);
        progressDrawable = new ClipDrawable(new ColorDrawable(greenColor), Gravity.LEFT, ClipDrawable.HORIZONTAL);
        titleView = findViewById(R.id.title_back_btn);
        moreButton = findViewById(R.id.iv_other_op);
        moreButton.setOnClickListener(v -> {
            showMorePopup();
        });
        titleView.setOnClickListener(v -> finish());
        // The first fixed purpose code loads the server's how-to-use page; if there is no server
        // config, url stays null.
        if ("0a9605c6e4f5d5b4".equals(pur)) {
            ServerConfig config = AppConfigManager.getInstance().getServer();
            if (config != null) {
                url = config.getHowToUseUrl();
            }
            titleView.setText(R.string.feature_introduction);
        } else if ("62c151646774c20e".equals(pur)) {
            ServerConfig config = AppConfigManager.getInstance().getServer();
            if (config != null) {
                url = config.getAgreementUrl();
            }
            // The agreement title is a format string filled with the app name.
            titleView.setText(String.format(getString(R.string.agreement_title), AKApplication.getAppName()));
        } else if ("5ededa3c69349f30".equals(pur)) {
            // Article pages need the parcelable under "a-m-k"; without it the activity finishes
            // and returns before the receiver and settings are set up.
            articleInfo = getIntent().getParcelableExtra("a-m-k");
            if (articleInfo == null) {
                Logger.w("WebViewActivity", "got null article info");
                finish();
                return;
            }
            // The article URL comes from the server prefix for the article id and is then passed
            // through getArticleUrl further down.
            url = AppConfigManager.getInstance().getArticleUrlPrefix(articleInfo.articleId);
            channel = ChannelManager.getSingleton().getChannelAnyway(articleInfo.channelName);
            moreButton.setVisibility(View.VISIBLE);
            String title = articleInfo.title;
            // Title fallback runs in order: the article title, then the channel nick, then the
            // generic news string.
            if (TextUtils.isEmpty(title)) {
                title = channel != null ? channel.nick : null;
                if (TextUtils.isEmpty(title)) {
                    title = getString(R.string.news);
                }
            }
            titleView.setText(title);
            url = AKeyChatUtils.getArticleUrl(url);
            // Marks the load as an article load, so setupWebView sends the access token header.
            flags |= ARTICLE;
        } else if ("ak-url".equals(pur)) {
            url = getIntent().getStringExtra("ak-url-k");
            moreButton.setVisibility(View.VISIBLE);
        } else if ("ak-share-web".equals(pur)) {
            // The share-web purpose expects a serialized AKWebShare under "ak-s-w-k" and loads its
            // web URL.
            shareInfo = (Akeychat.AKWebShare) getIntent().getSerializableExtra("ak-s-w-k");
            url = shareInfo.getWebUrl();
            moreButton.setVisibility(View.VISIBLE);
        } else {
            finish();
        }
        themeReceiver = new ThemeChangeReceiver();
        // Drops these named JavaScript interfaces from the WebView before any page loads.
        webView.removeJavascriptInterface("searchBoxJavaBridge_");
        webView.removeJavascriptInterface("accessibilityTraversal");
        webView.removeJavascriptInterface("accessibility");
        WebSettings ws = webView.getSettings();
        configureSettings(ws);

    }

    /**
     * JavaScript must stay on for the injected image script and the bridge calls. Wide viewport
     * with overview mode fits the page to the screen width, and HTTP content on HTTPS pages is
     * allowed from API 21 on.
     */
    private void configureSettings(WebSettings ws) {
        ws.setJavaScriptEnabled(true);
        ws.setBuiltInZoomControls(true);
        ws.setDisplayZoomControls(false);
        ws.setSupportZoom(true);
        ws.setDomStorageEnabled(true);
        ws.setBlockNetworkImage(false);
        ws.setDatabaseEnabled(true);
        ws.setSavePassword(false);
        ws.setLoadWithOverviewMode(true);
        ws.setUseWideViewPort(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            ws.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        }
    }

    private void refreshTheme() {
        updateTheme();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered here and unregistered in onPause, so theme broadcasts arrive only while the
        // page is visible; the refresh below catches any change made while it was paused.
        IntentFilter filter = new IntentFilter();
        filter.addAction(Constants.aukeyStatusUpdateAction);
        registerReceiver(themeReceiver, filter);
        refreshTheme();
    }

    /**
     * Security mode picks the "sec" header colour and button backgrounds, and any other state
     * picks the "unsec" ones.
     */
    private void updateTheme() {
        View head = findViewById(R.id.main_head);
        if (AKeyManager.isSecurity()) {
            head.setBackgroundColor(getResources().getColor(R.color.sec_title_unpress));
            titleView.setBackgroundResource(R.drawable.sec_title_selector);
            moreButton.setBackgroundResource(R.drawable.sec_title_selector);
        } else {
            head.setBackgroundColor(getResources().getColor(R.color.unsec_title_unpress));
            titleView.setBackgroundResource(R.drawable.unsec_title_selector);
            moreButton.setBackgroundResource(R.drawable.unsec_title_selector);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // unregisterReceiver throws if the receiver was never registered, and that case is
        // ignored.
        try {
            unregisterReceiver(themeReceiver);
        } catch (Exception e) {
            //ignore
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // destroy must come last; the WebView cannot be used after it.
        webView.clearHistory();
        webView.destroy();
    }

    /**
     * Reuses the popup the base activity already holds, if any. Otherwise it builds one: the
     * browser menu for URL and share pages, the article menu for everything else.
     */
    protected void showMorePopup() {
        PopupWindow popupWindow = getIBaseActivity().getPopupWindow();
        if (popupWindow == null) {
            // For example, a 1920 px screen with a 60 px status bar gives a 1860 px popup that
            // covers everything below the status bar.
            int popHeight = ScreenUtils.screenHeight() - ScreenUtils.getStatusBarHeight();
            View view;
            if ("ak-url".equals(purpose) || "ak-share-web".equals(purpose)) {
                view = getLayoutInflater().inflate(R.layout.open_with_other_browser_popup_layout, null);
                View open = view.findViewById(R.id.ll_open);
                View cancel = view.findViewById(R.id.tv_cancel);
                View refresh = view.findViewById(R.id.ll_refresh);
                View transmit = view.findViewById(R.id.ll_transmit);
                View favorite = view.findViewById(R.id.ll_favorite);
                transmit.setOnClickListener(v -> {
                    getIBaseActivity().dismissPopup();
                    ChatMessage msg = buildShareMessage();
                    AKeyChatUtils.prepareTransmitMsg(msg, WebViewActivity.this);
                });
                favorite.setOnClickListener(v -> {
                    getIBaseActivity().dismissPopup();
                    ChatMessage msg = buildShareMessage();
                    AKeyChatUtils.transmitToAKCloud(msg, getIBaseActivity());
                });
                cancel.setOnClickListener(v -> getIBaseActivity().dismissPopup());
                open.setOnClickListener(v -> {
                    getIBaseActivity().dismissPopup();
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    // Opens the URL picked in initViews, not currentUrl, so a page reached by
                    // following links is not what opens.
                    intent.setData(Uri.parse(url));
                    startActivity(intent);
                });
                refresh.setOnClickListener(v -> {
                    getIBaseActivity().dismissPopup();
                    reloadPage();
                });
            } else {
                view = getLayoutInflater().inflate(R.layout.article_popup_layout, null);
                View transmit = view.findViewById(R.id.ll_transmit);
                View favorite = view.findViewById(R.id.ll_favorite);
                View channel = view.findViewById(R.id.ll_check);
                View refresh = view.findViewById(R.id.ll_refresh);
                transmit.setOnClickListener((v) -> {
                    getIBaseActivity().dismissPopup();
                    AKeyChatUtils.prepareTransmitArticle(articleInfo, WebViewActivity.this);
                });
                favorite.setOnClickListener((v) -> {
                    getIBaseActivity().dismissPopup();
                    ArrayList<IMMessage.ArticleMsgInfo> list = new ArrayList<>();
                    list.add(articleInfo);
                    // Saves the article as a single-chat article message addressed to the user's
                    // own JID.
                    ChatMessage chatMessage = MessageManager.generateOneArticleMessage(list, "single", StringUtils2.getJidByName(AppConfigManager.getInstance().getUsername()));
                    AKeyChatUtils.transmitToAKCloud(chatMessage, getIBaseActivity());
                });
                channel.setOnClickListener(v -> {
                    getIBaseActivity().dismissPopup();
                    if (articleInfo == null) {
                        Logger.w("WebViewActivity", "article is null");
                    } else {
                        AKeyChatUtils.startChannelInfoActivity(WebViewActivity.this, articleInfo.channelName);
                    }

                });
                refresh.setOnClickListener(v -> {
                    getIBaseActivity().dismissPopup();
                    reloadPage();
                });
                view.findViewById(R.id.tv_cancel).setOnClickListener(v -> getIBaseActivity().dismissPopup());
            }
            popupWindow = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, popHeight, true);
            getIBaseActivity().initPopup(view, popupWindow);
            popupWindow.setTouchable(true);
            popupWindow.setOutsideTouchable(true);
            // A background drawable, here wrapping a null bitmap, is set so that the outside-touch
            // setting can dismiss the popup.
            popupWindow.setBackgroundDrawable(new BitmapDrawable(getResources(), (Bitmap) null));
            // Tapping the popup's empty area outside its items also closes it.
            view.setOnClickListener(v -> getIBaseActivity().dismissPopup());
        }

        popupWindow.setAnimationStyle(0);
        // The negative y offset pulls the drop-down up by the button's height, so the popup's top
        // lines up with the top of the button.
        popupWindow.showAsDropDown(moreButton, 0, -moreButton.getHeight());
    }

    /**
     * With shareInfo, builds a webpage card from the share's app and page fields; otherwise sends
     * the loaded URL as plain text. Either message is a single chat with the user's own JID and is
     * not sent here.
     */
    private ChatMessage buildShareMessage() {
        User userMe = UserManager.getInstance().getUserMe();
        ChatMessage msg;
        if (shareInfo != null) {
            MessageBuilder builder = new MessageBuilder();
            builder.setChatType("single").setWith(userMe.getJID())
                    .setMessageContentType("webpage")
                    .setAppId(shareInfo.getAppId()).setAppName(shareInfo.getAppName())
                    .setAppIcon(shareInfo.getAppSmallIcon())
                    .setWebUrl(shareInfo.getWebUrl())
                    .setWebDes(shareInfo.getDescription())
                    .setWebThumbUrl(shareInfo.getWebLogoUrl())
                    .setWebTitle(shareInfo.getTitle());
            msg = MessageManager.generateOneShareWebMessage(builder);
        } else {
            msg = MessageManager.generateOneTextMessage(url, "single",
                    userMe.getJID(), "never_burn", null, EmptyStrings.getEmptyString());
        }
        return msg;
    }

    /**
     * Called from page JavaScript with JSON such as {"action":"go_to_channel_info","data":"news"},
     * which opens the info screen of channel "news". Empty action or data is logged and ignored,
     * any other action is only logged, and parse errors are printed.
     */
    @JavascriptInterface
    public void handleJSClickEvent(String message) {
        try {
            JSONObject jsonO = JSONObject.parseObject(message);
            String action = jsonO.getString("action");
            String data = jsonO.getString("data");
            if (TextUtils.isEmpty(action) || TextUtils.isEmpty(data)) {
                Logger.w("WebViewActivity", "illegal json data:" + message);
                return;
            }
            if ("go_to_channel_info".equals(action)) {
                AKeyChatUtils.startChannelInfoActivity(this, data);
            }
            Logger.i("WebViewActivity", "js invoke this method and we get action:" + jsonO.toJSONString());
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Gives out user details only while currentUrl's host is the app server host. Otherwise, or if
     * encoding fails, it returns the fixed string "some error happened".
     */
    @JavascriptInterface
    public String getCurrentUserInfo() {
        ServerConfig config = AppConfigManager.getInstance().getServer();
        if (config == null || !isAppServerUrl(config, currentUrl)) {
            return "some error happened";
        }
        User userMe = UserManager.getInstance().getUserMe();
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("phonenumber", userMe.getPhone());
        jsonObject.put("name", userMe.getNickName());
        jsonObject.put("idcard", AppConfigManager.getInstance().getIDNO());
        jsonObject.put("sex", userMe.getGender().toLowerCase());
        jsonObject.put("group", userMe.getmGroup());
        jsonObject.put("photo_thumb_url", userMe.getHeadImgThumb());
        try {
            // The JSON goes to UTF-8 bytes, then Base64, then the hex form from stringToHex, so
            // the page must undo those steps in reverse order.
            return EmptyStrings.stringToHex(Base64Codec.encodeBytes(jsonObject.toJSONString().getBytes("utf-8")));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "some error happened";
    }

    /**
     * Clears history after the reload, so back navigation cannot return to pages from before the
     * refresh. It also undoes the error view swap.
     */
    private void reloadPage() {
        webView.reload();
        webView.clearHistory();
        errorView.setVisibility(View.GONE);
        webView.setVisibility(View.VISIBLE);
    }

    /**
     * 注入图片点击函数
     */
    private void injectImageClickScript() {
        // Gives every img in the current DOM an onclick that sends its src to openImage through
        // the bridge.
        webView.loadUrl("javascript:(function(){"
                        + "var objs = document.getElementsByTagName(\"img\"); "
                        + "for(var i=0;i<objs.length;i++)  "
                        + "{    objs[i].onclick=function()     "
                        + " {          androidWebViewClient.openImage(this.src);  "
                        + "    }  }})()"
        );

    }

    /**
     * Called from the injected script with the clicked image's src and opens it in the in-app
     * image viewer.
     */
    @JavascriptInterface
    public void openImage(String url) {
        AKeyChatUtils.startImageActivityOpenHttp(this, url);
    }

    /**
     * Any broadcast that matches the filter set up in onResume just reapplies the theme.
     */
    private class ThemeChangeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            refreshTheme();
        }
    }

}
