/*
 * A chat input bar that, once inflated, wires its child views, shows emoticon sets as pages of
 * grids in a ViewPager with a dot indicator, and opens or closes the emoji, add-more and voice
 * panels from button clicks. Tapping a grid cell inserts the cell's text, or a span built from it,
 * at the cursor, and the delete cell removes the bracketed token or the one or two characters
 * before the cursor. A text watcher colors a topic found at the start of the input.
 * refreshInputBar reads a group-mode bitmask and shows, hides, enables or disables the controls,
 * with a matching hint. currentPage and gridAdapters are shared by the page listener and the click
 * handlers, and setActivityContext must be called before closeInput can hide the keyboard.
 */
package app.im.ui.view;

import ak.rx.TopicsObserver;

import app.im.Constants;
import app.im.R;
import app.im.module.CharacterItem;
import app.im.module.Topic;
import app.utils.FaceConversionUtil;
import app.utils.Logger;
import app.utils.StringUtils2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * 输入框view
 */
public class FaceRelativeLayout extends RelativeLayout implements View.OnClickListener, AdapterView.OnItemClickListener {

    /**
     * Used only by closeInput to reach the input method service and the focused view; it stays
     * null until setActivityContext is called.
     */
    private Activity activity;

    private EditText inputEdit;

    private ViewPager viewPager;

    /**
     * Holds one dot per page, rebuilt by setupPointIndicator each time a set of pages is loaded.
     */
    private LinearLayout pointContainer;
    private ImageView addMoreButton;
    private ImageView emojiButton;
    /**
     * Panels under the bar; onClick hides the other two before toggling one, so the bar's own
     * buttons leave at most one of them open.
     */
    private View faceView;
    protected View voiceView;
    private View addMoreView;

    /** ViewPager数据源  */
    private ArrayList<View> pageViews;
    /** viewPager小点  */
    private ArrayList<ImageView> pointViews;
    /** 当前显示的view  */
    private int currentPage = 0;
    /**所有表情集合  */
    private List<List<CharacterItem>> emojiPages;
    /** 所有动态表情集合  */
    private List<List<CharacterItem>> akeyPages;
    /** 普通表情or动态表情  */
    private int inputMode = 0; //0:emoji 1:akey
    /** 普通表情Button */
    private ImageButton emojiImageButton;
    /** 动态表情Button */
    private ImageButton asimImageButton;
    /** adapter集合 */
    private List<EmojiAdapter> gridAdapters;

    protected Button sendButton;
    protected TextView groupModeHint;
    protected View smallToolBar;
    protected View sendLayout;
    private ImageView imageButton;
    private ImageView photoButton;
    private ImageView videoButton;
    /**
     * Created on the first refreshTopicView call and reused afterwards.
     */
    private TopicAdapter topicAdapter;
    private RecyclerView topicRecyclerView;
    private TopicsObserver topicSubscriber;
    private View.OnClickListener topicClickListener;
    /**
     * Kept so setupViewPager can remove the previous listener before adding a new one; without it,
     * each switch between emoticon sets would stack another listener on the pager.
     */
    private ViewPager.OnPageChangeListener pageChangeListener;


    /**
     * Each constructor keeps the context in the field declared below; loadPages and
     * setupPointIndicator use it to create child views, and onClick uses it to send broadcasts.
     */
    public FaceRelativeLayout(Context context) {
            super(context);
            this.context = context;
    }

    public FaceRelativeLayout(Context context, AttributeSet attrs) {
            super(context, attrs);
            this.context = context;
    }

    public FaceRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
    }

    /**
     * Must be called before closeInput can do anything; until then closeInput logs a warning and
     * returns.
     */
    public void setActivityContext(Activity pActivity) {
        this.activity = pActivity;
    }

    /**
     * Fills emojiPages from FaceConversionUtil.akeyPages and initializes that data once if the
     * list is null or empty. The list is also stored as the pager's tag, which restoreEmojiPages
     * reads back.
     */
    private void loadEmojiPages() {
        emojiPages = FaceConversionUtil.akeyPages;
        if (emojiPages == null || emojiPages.isEmpty()) {
            FaceConversionUtil.initAKEmotionData();
            emojiPages = FaceConversionUtil.akeyPages;
        }
        viewPager.setTag(emojiPages);
    }

    /**
     * Same pattern with FaceConversionUtil.asimPages; because initViews calls this after
     * loadEmojiPages, the pager's tag ends up holding this list.
     */
    private void loadAkeyPages() {
        akeyPages = FaceConversionUtil.asimPages;
        if (akeyPages == null || akeyPages.isEmpty()) {
            FaceConversionUtil.initAKEmotionData();
            akeyPages = FaceConversionUtil.asimPages;
        }
        viewPager.setTag(akeyPages);
    }

    private Context context;

    /**
     * Child views exist only once inflation is finished, so the findViewById calls in bindViews
     * succeed here but would return null from a constructor.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        Logger.w("FaceRelativeLayout", "onFinishInflate");
        initViews();
    }

    /**
     * bindViews must run first because the load methods use viewPager; pages must be built before
     * the indicator, which makes one dot per entry in pageViews. The emoji set with 7 columns is
     * shown first.
     */
    private void initViews() {
        bindViews();
        loadEmojiPages();
        loadAkeyPages();
        loadPages(emojiPages, 7, false);
        setupPointIndicator();
        setupViewPager();
    }

    @Override
    public void onClick(View v) {
        int i = v.getId();
        if (i == R.id.chat_emoji_btn) {
            // The keyboard and the other two panels are closed first; opening the emoji panel also
            // sends the positioningMsgListViewAction broadcast, while closing it sends nothing.
            closeInput();
            hideVoiceView();
            hideAddMoreView();
            if (faceView.getVisibility() == View.VISIBLE) {
                faceView.setVisibility(View.GONE);
            } else {
                faceView.setVisibility(View.VISIBLE);
                context.sendBroadcast(new Intent(Constants.positioningMsgListViewAction));
            }
        } else if (i == R.id.chat_add_more_btn) {
            closeInput();
            hideFaceView();
            hideVoiceView();
            if (addMoreView.getVisibility() == View.VISIBLE) {
                addMoreView.setVisibility(View.GONE);
            } else {
                addMoreView.setVisibility(View.VISIBLE);
                context.sendBroadcast(new Intent(Constants.positioningMsgListViewAction));
            }
        } else if (i == R.id.chat_content) {
            hideFaceView();
            hideAddMoreView();
            hideVoiceView();

        }
    }

    /**
     * Each hide method returns true only when it actually changed the panel from visible to gone,
     * so callers can tell whether a panel was open.
     */
    public boolean hideFaceView() {
        if (faceView.getVisibility() == View.VISIBLE) {
            faceView.setVisibility(View.GONE);
            return true;
        }
        return false;
    }

    public boolean hideVoiceView() {
        if (voiceView.getVisibility() == View.VISIBLE) {
            voiceView.setVisibility(View.GONE);
            return true;
        }
        return false;
    }

    public boolean hideAddMoreView() {
        if (addMoreView.getVisibility() == View.VISIBLE) {
            addMoreView.setVisibility(View.GONE);
            return true;
        }
        return false;
    }

    public boolean isFaceViewVisible() {
        return faceView.getVisibility() == View.VISIBLE;
    }

    public boolean isVoiceViewVisible() {
        return voiceView.getVisibility() == View.VISIBLE;
    }

    public boolean isAddMoreViewVisible() {
        return addMoreView.getVisibility() == View.VISIBLE;
    }

    public void closeInput() {
        if (activity == null) {
            Logger.w("FaceRelativeLayout", "illegal activity");
            return;
        }
        InputMethodManager inputMethodManager = (InputMethodManager) activity
            .getSystemService(Context.INPUT_METHOD_SERVICE);
        // getCurrentFocus is null when no view has focus; there is then no window token to hide
        // the keyboard from.
        if (inputMethodManager != null && activity.getCurrentFocus() != null) {
            inputMethodManager.hideSoftInputFromWindow(activity
                .getCurrentFocus().getWindowToken(),
                InputMethodManager.HIDE_NOT_ALWAYS);

        }
    }

    private void bindViews() {
        viewPager = (ViewPager) findViewById(R.id.vp_contains);
        inputEdit = (EditText) findViewById(R.id.chat_content);

        pointContainer = (LinearLayout) findViewById(R.id.iv_image);
        emojiImageButton = (ImageButton) findViewById(R.id.iv_emoji_image);
        asimImageButton = (ImageButton) findViewById(R.id.iv_asim_image);

        // Highlights the emoji tab, clears the other, and rebuilds pages with 7 columns, then the
        // dots and pager adapter, in the same order as initViews.
        emojiImageButton.setOnClickListener(view -> { // emoji
            asimImageButton.setBackgroundColor(getResources().getColor(R.color.transparent));
            emojiImageButton.setBackgroundColor(getResources().getColor(R.color.linegray));
            loadPages(emojiPages, 7, false);
            setupPointIndicator();
            setupViewPager();
        });

        // The akey tab rebuilds with 6 columns and isImage true, which sets inputMode to 1 so
        // clicks insert spans.
        asimImageButton.setOnClickListener(view -> { // akey
            asimImageButton.setBackgroundColor(getResources().getColor(R.color.linegray));
            emojiImageButton.setBackgroundColor(getResources().getColor(R.color.transparent));
            loadPages(akeyPages, 6, true);
            setupPointIndicator();
            setupViewPager();
        });

        inputEdit.setOnClickListener(this);

        // emoji
        findViewById(R.id.chat_emoji_btn).setOnClickListener(this);
        faceView = findViewById(R.id.ll_facechoose);

        addMoreView = findViewById(R.id.ll_add_operation);
        addMoreButton = (ImageView) findViewById(R.id.chat_add_more_btn);
        addMoreButton.setOnClickListener(this);
        emojiButton = (ImageView) findViewById(R.id.chat_emoji_btn);

        voiceView = findViewById(R.id.voice_record_img);
        sendButton = (Button) findViewById(R.id.chat_normal_sendbtn);
        groupModeHint = (TextView) findViewById(R.id.tv_group_mode_hint);
        smallToolBar = findViewById(R.id.small_tool_bar);
        sendLayout = findViewById(R.id.ll_send_layout);
        imageButton = (ImageView) findViewById(R.id.image_sml_btn);
        photoButton = (ImageView) findViewById(R.id.photo_sml_btn);
        videoButton = (ImageView) findViewById(R.id.video_sml_btn);
        topicRecyclerView = (RecyclerView) findViewById(R.id.rv_topic_view);

        // topicWatcher is a field initializer, so it is already set during construction, before
        // onFinishInflate calls this method.
        inputEdit.addTextChangedListener(topicWatcher);
    }

    /**
     * 删除topic监听器
     */
    public void removeTopicWatcher() {
        // After this the leading topic is no longer colored as the user types.
        inputEdit.removeTextChangedListener(topicWatcher);
    }

    private TextWatcher topicWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // Texts of zero or one character are skipped. The span covers characters 0 to
            // topic.length(), so the returned topic is colored as a prefix of the input: a
            // 5-character result colors characters 0 to 4.
            if (s.length() > 1) {
                String topic = Topic.findTopic(s.toString());
                if (!TextUtils.isEmpty(topic)) {
                    int topicColor;
                    // The two-argument getColor with a theme exists only from API 23; older
                    // versions use the one-argument form.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        topicColor = getResources().getColor(R.color.topic_color, null);
                    } else {
                        topicColor = FaceRelativeLayout.this.getContext().getResources().getColor(R.color.topic_color);
                    }
                    // SPAN_EXCLUSIVE_EXCLUSIVE keeps text typed at either edge of the topic from
                    // taking its color.
                    s.setSpan(new ForegroundColorSpan(topicColor), 0, topic.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }

            }
        }
    };

    /**
     * 初始化表情网格
     * @param emotions 表情数据集合
     * @param columns  列数
     * @param isImage  是否是动态表情
     */
    private void loadPages(List<List<CharacterItem>> emotions, int columns, boolean isImage) {
        // inputMode tells onItemClick how to insert a cell: 0 inserts the plain character string,
        // 1 inserts a span from FaceConversionUtil.addFace.
        if (isImage) {
            inputMode = 1;
        } else {
            inputMode = 0;
        }
        // New lists on each call drop the previous pages and adapters; gridAdapters keeps the same
        // index as pageViews, which onItemClick relies on when it looks up
        // gridAdapters.get(currentPage).
        pageViews = new ArrayList<View>();
        gridAdapters = new ArrayList<>();
        restoreEmojiPages();

        for (int i = 0; i < emotions.size(); i++) {
            Logger.d("FaceRelativeLayout", "all emoji pages: " + emotions.size() + ", init page: " + i);
            GridView view = new GridView(context);
            EmojiAdapter emojiAdapter = new EmojiAdapter(context, emotions.get(i), viewPager.getWidth(), isImage);
            view.setAdapter(emojiAdapter);
            gridAdapters.add(emojiAdapter);
            view.setOnItemClickListener(this);
            // A long press on the delete cell clears the whole input; a long press on any other
            // cell does nothing but is still consumed by returning true.
            view.setOnItemLongClickListener((parent, view1, position, id) -> {
                CharacterItem item = (CharacterItem) gridAdapters.get(currentPage).getItem(position);
                if (item.getId() == R.drawable.face_del_icon) { // 如果点击了删除图标
                    inputEdit.setText(null);
                }
                return true;
            });

            view.setNumColumns(columns);
            view.setBackgroundColor(Color.TRANSPARENT);
            // Integer division: a 1080 px pager with 7 columns gives 154 px per column;
            // STRETCH_COLUMN_WIDTH then widens columns to fill the leftover space.
            view.setColumnWidth(viewPager.getWidth() / columns);
            view.setHorizontalSpacing(1);
            view.setVerticalSpacing(1);
            view.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
            view.setCacheColorHint(0);
            // A transparent selector and cache color hint keep pressed cells from showing a
            // highlight.
            view.setSelector(new ColorDrawable(Color.TRANSPARENT));
            view.setLayoutParams(new LayoutParams(
                    LayoutParams.WRAP_CONTENT,
                    LayoutParams.WRAP_CONTENT)
            );
            view.setGravity(Gravity.CENTER);
            pageViews.add(view);
        }
    }

    /**
     * 初始化viewPager小点
     */
    private void setupPointIndicator() {
        // Clears the previous dots and adds one per page, marking the first as selected to match
        // setupViewPager resetting to page 0.
        pointViews = new ArrayList<>();
        pointContainer.removeAllViews();
        for (int i = 0; i < pageViews.size(); i++) {
            ImageView imageView = new ImageView(context);
            imageView.setBackgroundResource(R.drawable.moon_page_unselected);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    new ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT));
            pointContainer.addView(imageView, layoutParams);
            if (i == 0) {
                imageView.setBackgroundResource(R.drawable.moon_page_selected);
            }
            pointViews.add(imageView);
        }
    }

    /**
     *初始化viewPagerAdapter
     */
    private void setupViewPager() {
        // Resetting currentPage to 0 together with the pager keeps item clicks reading from the
        // first adapter after a switch of sets.
        viewPager.setAdapter(new ViewPagerAdapter(pageViews));
        viewPager.setCurrentItem(0);
        currentPage = 0;
        if (pageChangeListener != null) {
            viewPager.removeOnPageChangeListener(pageChangeListener);
        }
        pageChangeListener = new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int arg0) {
                // currentPage is what onItemClick and the long-click handler use to pick the
                // adapter for the visible grid.
                currentPage = arg0;
                drawPoint(arg0);
                ImageView imageView = pointViews.get(arg0);
                imageView.setBackgroundResource(R.drawable.moon_page_selected);
            }


            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }

            @Override
            public void onPageScrollStateChanged(int arg0) {
            }
        };
        viewPager.addOnPageChangeListener(pageChangeListener);
    }

    /**
     * 绘制viewPager小点
     * @param index 选中的小点位置
     */
    public void drawPoint(int index) {
        // Marks only the dot at index as selected; an index outside 0 to size-1 leaves all dots
        // unselected.
        for (int i = 0; i < pointViews.size(); i++) {
            if (index == i) {
                pointViews.get(i).setBackgroundResource(R.drawable.moon_page_selected);
            } else {
                pointViews.get(i).setBackgroundResource(R.drawable.moon_page_unselected);
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The item is looked up through currentPage, not through parent, so it depends on
        // currentPage matching the page being shown.
        CharacterItem item = (CharacterItem) gridAdapters.get(currentPage).getItem(position);

        if (item.getId() == R.drawable.face_del_icon) { // 如果点击了删除图标
            // With the cursor at 0 nothing is deleted; when the text is a single character it is
            // cleared whatever the cursor position.
            int selection = inputEdit.getSelectionStart();
            CharSequence text = inputEdit.getText();
            if (selection > 0) {
                if (text.length() == 1) {
                    inputEdit.setText("");
                } else {
                    CharSequence lastChar = text.subSequence(selection - 1, selection);
                    CharSequence subSequence = text.subSequence(0, selection);
                    // When the character before the cursor is ']', deletion reaches back to the
                    // last '[' before the cursor, or to 0 if there is none: for "hi[smile]" with
                    // the cursor at 9, lastIndexOf gives 2 and "[smile]" is removed, leaving "hi".
                    if ("]".equals(lastChar.toString())) {
                        int start = subSequence.toString().lastIndexOf("[");
                        if (start == -1)
                            start = 0;
                        inputEdit.getText().delete(start, selection);
                    } else {
                        // Otherwise the two characters before the cursor are checked with
                        // FaceConversionUtil.isAkeyEmotion; with the cursor at 5 it tests 3 to 5
                        // and deletes both if they match, else only character 4.
                        if (FaceConversionUtil.isAkeyEmotion(text.subSequence(Math.max(selection - 2, 0), selection).toString())) {
                            inputEdit.getText().delete(Math.max(selection - 2, 0), selection);
                        } else {
                            inputEdit.getText().delete(Math.max(selection - 1, 0), selection);
                        }
                    }
                }
            }
            return;
        }
        // Cells with an empty character string insert nothing.
        if (!TextUtils.isEmpty(item.getCharacter())) {
            int selection = inputEdit.getSelectionStart();
            if (inputMode == 0) { // emoji mode
                if (selection > 0) {
                    // An insert happens only if the character length plus the cursor position is
                    // at most 5000: at cursor 4998 a 2-character item goes in, a 3-character item
                    // is dropped. With the cursor at 0 the insert is not checked.
                    if (item.getCharacter().length() + selection <= 5000) {
                        inputEdit.getText().insert(selection, item.getCharacter());
                    }
                } else {
                    inputEdit.getText().insert(0, item.getCharacter());
                }
            } else if (inputMode == 1) { // akey mode
                // The span is built from the item's id and character; the 5000 limit below counts
                // the character string's length, not the span's.
                SpannableString AKey = FaceConversionUtil.addFace(getContext(), item.getId(), item.getCharacter());
                if (selection > 0) {
                    if (item.getCharacter().length() + selection <= 5000) {
                        inputEdit.getText().insert(selection, AKey);
                    }
                } else {
                    inputEdit.getText().insert(0, AKey);
                }
            }

        }
    }

    /**
     * 初始化表情集合
     * @return 是否已创建表情集合
     */
    private boolean restoreEmojiPages() {
        // Returns true when emojiPages already holds pages; otherwise it reassigns emojiPages from
        // the pager's tag and returns false.
        if (emojiPages != null && !emojiPages.isEmpty())
            return true;
        emojiPages = (List<List<CharacterItem>>) viewPager.getTag();
        return false;
    }

    /**
     * 刷新输入栏
     * @param iMode         群模式标志位
     * @param isBlackAdmin  是否管理员
     */
    public void refreshInputBar(int iMode, boolean isBlackAdmin) {
        // Bit 0x1 marks audio mode, 0x10 a full ban, 0x100 forbids sending, and 0x1000 marks no
        // black board; several can be set together.
        boolean audioFlag = (iMode & 0x1) == 0x1;
        boolean allBanned = (iMode & 0x10) == 0x10;
        boolean noBlackBoard = (iMode & 0x1000) == 0x1000;
        boolean canSendMessage = (iMode & 0x100) != 0x100;
        // A forbidden-send flag overrides all others: keyboard and inputs are hidden, the
        // forbidden hint is shown and the method returns.
        if (!canSendMessage) {
            closeInput();
            hideAllInputs();
            groupModeHint.setVisibility(View.VISIBLE);
            groupModeHint.setText(StringUtils2.getStrByResId(R.string.no_sec_mode_forbidden_send_msg));
            return;
        }
        // Under a full ban an admin still gets the send layout while others lose all inputs; the
        // no-black-board flag hides inputs only for non-admins.
        if (allBanned && isBlackAdmin) {
            groupModeHint.setVisibility(View.GONE);
            showSendLayout();
        } else if (allBanned) {
            closeInput();
            hideAllInputs();
            groupModeHint.setVisibility(View.VISIBLE);
        } else if (noBlackBoard && !isBlackAdmin) {
            groupModeHint.setVisibility(View.VISIBLE);
            hideAllInputs();
        } else {
            groupModeHint.setVisibility(View.GONE);
            showSendLayout();
        }
        // Audio mode is applied after the branches above, so it disables the inputs and shows the
        // hint even for an admin.
        if (audioFlag) {
            groupModeHint.setVisibility(View.VISIBLE);
            closeInput();
            hideInputAndTopics();
            disableInputs();
        } else {
            enableInputs();
        }

        // The hint follows a fixed priority: ban plus audio, then audio, then ban, then no black
        // board. For iMode 0x1010, 0x1010 & 0x11 is 0x10, so the ban text wins over no black
        // board. With none of these bits set, for example iMode 0, the hint is hidden and the
        // inputs are shown and enabled.
        if ((iMode & 0x11) == 0x11) {
            String hint = StringUtils2.getStrByResId(R.string.group_was_banned)
                    + " & "
                    + StringUtils2.getStrByResId(R.string.group_audio_mode);
            groupModeHint.setText(hint);
        } else if ((iMode & 0x1) == 0x1) {
            groupModeHint.setText(StringUtils2.getStrByResId(R.string.group_audio_mode));
        } else if ((iMode & 0x10) == 0x10) {
            groupModeHint.setText(StringUtils2.getStrByResId(R.string.group_was_banned));
        } else if ((iMode & 0x1000) == 0x1000) {
            groupModeHint.setText(StringUtils2.getStrByResId(R.string.group_no_black_board));
        } else {
            groupModeHint.setVisibility(View.GONE);
            showSendLayout();
            enableInputs();
        }
    }

    /**
     * 显示输入框
     */
    private void showSendLayout() {
        sendLayout.setVisibility(View.VISIBLE);
        smallToolBar.setVisibility(View.VISIBLE);
    }

    /**
     * 隐藏输入框
     */
    private void hideAllInputs() {
        // Also empties the topic list through refreshTopicView, which creates the topic adapter if
        // none exists yet.
        sendLayout.setVisibility(View.GONE);
        smallToolBar.setVisibility(View.GONE);
        voiceView.setVisibility(View.GONE);
        addMoreView.setVisibility(View.GONE);
        faceView.setVisibility(View.GONE);
        refreshTopicView(new ArrayList<>());
    }

    /**
     * 隐藏更多面板、表情面板和topic布局
     */
    private void hideInputAndTopics() {
        // Unlike hideAllInputs, this leaves the send layout, toolbar and voice view as they are.
        addMoreView.setVisibility(View.GONE);
        faceView.setVisibility(View.GONE);
        refreshTopicView(new ArrayList<>());
    }

    /**
     * 禁用button
     */
    private void disableInputs() {
        // Disabled controls are also dimmed to half opacity; enableInputs restores every value set
        // here.
        emojiButton.setEnabled(false);
        photoButton.setEnabled(false);
        videoButton.setEnabled(false);
        imageButton.setEnabled(false);
        inputEdit.setEnabled(false);
        addMoreButton.setEnabled(false);
        sendButton.setEnabled(false);

        inputEdit.setAlpha(0.5f);
        emojiButton.setAlpha(0.5f);
        addMoreButton.setAlpha(0.5f);
        photoButton.setAlpha(0.5f);
        videoButton.setAlpha(0.5f);
        imageButton.setAlpha(0.5f);
    }

    /**
     * 启用button
     */
    private void enableInputs() {
        emojiButton.setEnabled(true);
        photoButton.setEnabled(true);
        videoButton.setEnabled(true);
        imageButton.setEnabled(true);
        inputEdit.setEnabled(true);
        addMoreButton.setEnabled(true);
        sendButton.setEnabled(true);

        inputEdit.setAlpha(1.0f);
        emojiButton.setAlpha(1.0f);
        addMoreButton.setAlpha(1.0f);
        photoButton.setAlpha(1.0f);
        videoButton.setAlpha(1.0f);
        imageButton.setAlpha(1.0f);
    }

    /**
     * 刷新Topic显示
     * @param topics 更新的话题
     */
    public void refreshTopicView(ArrayList<Topic> topics) {
        ViewGroup.LayoutParams params = topicRecyclerView.getLayoutParams();
        // Up to 3 topics wrap their content; more than 3 get the fixed topic_layout_h height, so
        // the list scrolls inside it.
        if (topics.size() <= 3) {
            params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        } else {
            params.height = topicRecyclerView.getResources().getDimensionPixelOffset(R.dimen.topic_layout_h);
        }
        topicRecyclerView.setLayoutParams(params);

        Context context = topicRecyclerView.getContext();
        // The first call builds the adapter, layout manager and divider; later calls only refresh
        // the data, so the decoration is added once. The click listener is passed only here, so
        // setTopicClickListener must run before the first refresh for the adapter to get it.
        if (topicAdapter == null) {
            topicAdapter = new TopicAdapter(context, topics);
            topicRecyclerView.setAdapter(topicAdapter);
            topicAdapter.setClickListener(topicClickListener);
            topicRecyclerView.setLayoutManager(new LinearLayoutManager(context));

            DividerDecoration.Builder builder = DividerDecoration.Builder.newBuilder();
            builder.setColor(R.color.white_bg_divider_color)
                    .setHeight(1)
                    .setMarginLeft(context.getResources().getDimensionPixelSize(R.dimen.topic_item_ml))
                    .setMarginRight(context.getResources().getDimensionPixelSize(R.dimen.topic_item_mr));
            topicRecyclerView.addItemDecoration(new DividerDecoration(context, builder.build()));
        } else {
            topicAdapter.refreshTopics(topics);
        }
    }

    /**
     * 添加topic观察者
     * @param observable 被观察者
     */
    public void addTopicObserver(io.reactivex.Observable<ArrayList<Topic>> observable) {
        // A null observable is ignored; each call subscribes a new TopicsObserver and replaces the
        // stored one, and every emitted list goes to refreshTopicView.
        if (observable != null) {
            topicSubscriber = new TopicsObserver(topics -> {
                refreshTopicView(topics);
            });
            observable.subscribe(topicSubscriber);
        }
    }

    /**
     * 设置topic回调
     * @param topicClickListener topic监听器
     */
    public void setTopicClickListener(View.OnClickListener topicClickListener) {
        // Read only when the topic adapter is first created in refreshTopicView.
        this.topicClickListener = topicClickListener;
    }
}
