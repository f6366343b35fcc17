/*
 * Shows a swipeable full-screen pager of the image messages whose unique ids arrive in the
 * launching intent, opened at the message that was tapped. initialize reads the ids, loadMessages
 * resolves them through the unstable-chat or regular message manager, and fillImageUris builds a
 * parallel list of image paths for the grid screen. The pager adapter loads each page from a local
 * file or by download. A broadcast receiver and EventBus handlers then keep messages, imageUris,
 * currentIndex and the index label in step as images are destroyed, downloaded or picked from the
 * grid. register runs at the end of onCreate and unregister in onDestroy.
 */
package ak.im.ui.activity;

import ak.application.AKApplication;
import ak.event.ImageListEvent;
import ak.event.ChatImageEvent;
import ak.event.ItemSelectedEvent;
import ak.event.ReadStatusEvent;
import app.im.Constants;
import app.im.R;
import app.im.module.Attachment;
import app.im.module.ChatMessage;
import app.im.module.UnStableCallInfo;
import ak.im.receiver.UnStableChatStatusReceiver;
import app.im.sdk.manager.AKeyManager;
import app.im.sdk.manager.MessageManager;
import app.im.sdk.manager.UnStableChatManager;
import app.im.ui.view.PhotoPreviewView;
import app.utils.AKeyChatUtils;
import app.utils.AnimationBuilder;
import app.utils.BitmapUtils;
import app.utils.FileUtils;
import app.utils.Logger;
import app.utils.QRCodeUtils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.LinearInterpolator;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;


import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

public class ChatImagePreviewActivity extends SwipeBackActivity {
	private RelativeLayout topLayout;
	private RelativeLayout bottomLayout;
	private ImageButton backButton;
	private ImageButton gridButton;
	private ImageButton nextButton;
	private ImageButton previousButton;
	ImageView saveButton;
	private TextView indexText;
	private ViewPager viewPager;
	private ChatMessage currentMessage;
	/**
	 * Images in pager order; index i here is also index i in imageUris and the page position in
	 * viewPager.
	 */
	private List<ChatMessage> messages = new ArrayList<>();
	/**
	 * Ids from the intent in their original order, including ids that later fail to resolve into a
	 * message.
	 */
	private List<String> uniqueIds = new ArrayList<>();
	/**
	 * Kept in step with messages and posted in an ImageListEvent whenever an image is removed.
	 */
	private List<String> imageUris = new ArrayList<>();
	/**
	 * True while the top and bottom bars are animated off screen; clickListener flips it.
	 */
	protected boolean barsHidden;
	/**
	 * Position of the page being shown; it also selects the target for save, QR recognition and
	 * read marking.
	 */
	protected int currentIndex = 0;
	protected int imageCount = 0;
	/**
	 * Handles two broadcasts: the sender destroying one image, which removes that page, and an
	 * unstable call being destroyed, which closes the screen.
	 */
	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (Constants.recvDestroyMsgDelMsgAction.equals(action)) {
				ChatMessage del_message = intent.getParcelableExtra("message.prop.type.chat");
				if (del_message != null) {
					for(int i = 0; i < messages.size(); i ++){
						ChatMessage message = messages.get(i);
						if (message.getUniqueId() != null && message.getUniqueId().equals(del_message.getUniqueId())) {
							Logger.d("ChatImagePreviewActivity", "receive destroy msg cmd:" + del_message);
							Toast.makeText(context, getString(R.string.sender_had_destoried_pic), Toast.LENGTH_LONG).show();
							// currentIndex is fixed before removal. If the shown last page goes
							// (size 3, i 2, current 2), the index drops to 1. If a shown middle
							// page goes, the index stays and the next image slides into it. If an
							// earlier page goes (i 0, current 2), the index drops to 2-1=1 so the
							// same image stays shown.
							if(i + 1 == messages.size() && currentIndex == i) {
								currentIndex -= 1;
								viewPager.setCurrentItem(currentIndex);
							}else if(i + 1 != messages.size() && currentIndex == i){
								viewPager.setCurrentItem(currentIndex);
							}else{
								if(currentIndex > i){
									currentIndex -= 1;
								}
							}
							messages.remove(i);
							imageUris.remove(i);
							imageCount = messages.size();
							// With no images left the screen closes at once instead of showing an
							// empty pager.
							if (imageCount == 0) {
								ChatImagePreviewActivity.this.finish();
								return;
							}
							indexText.setText(getString(R.string.image_select_cursor, currentIndex + 1, imageCount));
							// getItemPosition returns POSITION_NONE, so this rebuilds every page
							// against the shortened list.
							pagerAdapter.notifyDataSetChanged();

							EventBus.getDefault().post(new ImageListEvent(imageUris));

							disableTransitionAnimation();

							break;
						}
					}
				}
			}else if (Constants.unstableChatCallStateAction.equals(action)){
				UnStableCallInfo callInfo = intent.getParcelableExtra(UnStableChatStatusReceiver.CALL_STATE_INFO_KEY);
				// Only the "callstate_destroy" state closes the preview; other call states are
				// ignored.
				if(callInfo != null && callInfo.getState().equals("callstate_destroy"))
				{
					ChatImagePreviewActivity.this.finish();
				}
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Must run before setContentView, which happens after super.onCreate below.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		boolean unstable_chat = getIntent().getBooleanExtra("unstable_chat",false);
		// FLAG_SECURE blocks screenshots and screen recording for unstable chats or when
		// AKeyManager reports security mode, except in debug builds. It is added before
		// super.onCreate.
		if ((unstable_chat || AKeyManager.isSecurity()) && !AKApplication.isAppDebug()) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
		}
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_chatimage_preview);
		topLayout = findViewById(R.id.layout_chatimage_seleted);
		bottomLayout = findViewById(R.id.bottum_layout_chatimage);
		backButton = findViewById(R.id.btn_back_seleted);
		gridButton = findViewById(R.id.chatimage_btn);
		previousButton = findViewById(R.id.chatimage_btn_before);
		nextButton = findViewById(R.id.chatimage_btn_next);
		saveButton = findViewById(R.id.save_btn_chatmessage);
		indexText = findViewById(R.id.tv_percent_chat_image_seleted);
		viewPager = findViewById(R.id.viewpager_chat_image);

		initialize();
		register();
	}

	private void initialize() {
		uniqueIds = getIntent().getStringArrayListExtra("message.im.key");
		// The message that was tapped; its unique id picks the starting page and its chat type
		// picks which manager resolves the ids.
		currentMessage = getIntent().getParcelableExtra("message.im.key.count");
		// The save button stays in its layout-defined state for unstable chats and is made visible
		// for all other chat types.
		if(!"unstable".equals(currentMessage.getChatType())) {
			saveButton.setVisibility(View.VISIBLE);
		}
		loadMessages();
		Logger.d("ChatImagePreviewActivity", "current :" + currentIndex);
		imageCount = messages.size();

		// The label is 1-based, e.g. currentIndex 2 of 5 images shows position 3 of 5.
		indexText.setText(getString(R.string.image_select_cursor, currentIndex + 1, imageCount));
		viewPager.setAdapter(pagerAdapter);
		// The page-change listener is added after this call, so opening at the first page does not
		// run the read marking below. The ChatImageEvent handler covers that page once its
		// download completes.
		viewPager.setCurrentItem(currentIndex);
		viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

			}

			@Override
			public void onPageSelected(int position) {
				currentIndex = position;
				indexText.setText(getString(R.string.image_select_cursor, currentIndex + 1, imageCount));

				// A received image counts as read only once its source file exists, and
				// burn-after-read messages are left unread here. The change is posted as a
				// ReadStatusEvent so other listeners can update.
				if (messages.get(currentIndex).getAttachment().getSrcUri() != null
						&& "recv_message".equals(messages.get(currentIndex).getDir())
						&& messages.get(currentIndex).getReadStatus().equals("unread")
						&& !"burn_after_read".equals(messages.get(currentIndex).getDestroy())) {
					messages.get(currentIndex).setReadStatus("read");
					EventBus.getDefault().post(new ReadStatusEvent(messages.get(currentIndex)));
				}
			}

			@Override
			public void onPageScrollStateChanged(int state) {

			}
		});
		viewPager.setOnClickListener(clickListener);

		saveButton.setOnClickListener(v -> {
			// Saves a copy of the shown image into the shared attachment-image folder and
			// registers it with the media store.
			String srcPath = messages.get(currentIndex).getAttachment().getSrcUri();
			Logger.d("ChatImagePreviewActivity", "==== Before we saving image src path:" + srcPath);
			if (!FileUtils.checkPathValid(srcPath)) {
				showToast(getString(R.string.image_undownload));
			} else {
				String imageName = FileUtils.getFileOriginSimpleNameByPath(srcPath, "image");
				if (imageName == null) {
					Logger.w("ChatImagePreviewActivity", "No! imageName is null.");
				} else {
					boolean isGif = false;
					String savePath;
					// Names ending in ".src" lose "src" and keep the dot, so "abc.src" becomes
					// "abc.gif" when BitmapUtils.isGifImage reports a GIF, otherwise "abc.jpg".
					if (imageName.endsWith(".src")) {
						if (BitmapUtils.isGifImage(imageName)) {
							savePath = FileUtils.getSaveAttachImagePath()
									+ imageName.substring(0, imageName.length() - 3)
									+ "gif";
							isGif = true;
						} else {
							savePath = FileUtils.getSaveAttachImagePath()
									+ imageName.substring(0, imageName.length() - 3)
									+ "jpg";
						}
					}else if(imageName.endsWith(".jpg")
							|| imageName.endsWith(".gif")
							|| imageName.endsWith(".png")
							|| imageName.endsWith(".bmp")){
						// Names that already end in .jpg, .gif, .png or .bmp are kept as is. Any
						// other name gets ".jpg" appended, e.g. "photo" becomes "photo.jpg".
						savePath = FileUtils.getSaveAttachImagePath() + imageName;
					} else {
						savePath = FileUtils.getSaveAttachImagePath() + imageName + ".jpg";
					}
					File dir = new File(FileUtils.getSaveAttachImagePath());
					if(!dir.exists()){
						Logger.d("ChatImagePreviewActivity", "image folder does not exist:" + dir.mkdirs());
					}
					File output = new File(savePath);
					// An existing file at the target path is treated as already saved; no copy is
					// made and the success toast still shows.
					if (output.exists()) {
						Logger.d("ChatImagePreviewActivity", "this image file has saved");
						showToast(getString(R.string.image_save_success) + savePath);
					} else {
						File file = new File(srcPath);
						try {
							FileUtils.copyFile(file, savePath);

							Logger.d("ChatImagePreviewActivity", "==== After we saving image save path:" + savePath);
							// The GIF flag passed to the media store insert follows the ".src"
							// branch only. A name already ending in ".gif" is inserted with false.
							if(isGif) {
								FileUtils.insertIntoMediaStore(context, false, true, savePath, System.currentTimeMillis());
							}else{
								FileUtils.insertIntoMediaStore(context, false, false, savePath, System.currentTimeMillis());
							}
							showToast(getString(R.string.image_save_success) + savePath);
						} catch (IOException e) {
							Logger.e("ChatImagePreviewActivity", "save image fail");
							e.printStackTrace();
						}
					}
				}
			}
		});
		backButton.setOnClickListener(v ->
				finish());
		gridButton.setOnClickListener(v -> {
			Intent intent = new Intent(ChatImagePreviewActivity.this,ChatImageGridViewActivity.class);
			// The grid screen receives the same ordered paths. A pick there comes back as an
			// ItemSelectedEvent handled below.
			intent.putStringArrayListExtra("imageuri", (ArrayList<String>)imageUris);
			startActivity(intent);
		});
		nextButton.setOnClickListener(v -> {
			if (currentIndex + 1 <= imageCount) {
				viewPager.setCurrentItem(currentIndex + 1);
			}
		});
		previousButton.setOnClickListener(v -> {
			if (currentIndex - 1 >= 0) {
				viewPager.setCurrentItem(currentIndex - 1);
			}
		});
		// Runs after loadMessages, so imageUris matches the resolved messages rather than the raw
		// id list.
		fillImageUris();
		startCreateAnimation();
	}

	/**
	 * Resolves each id in order and keeps only messages that exist and have an attachment.
	 * currentIndex is set to the tapped message's position in the filtered list, e.g. ids [a, b,
	 * c] with b missing and c tapped gives index 1.
	 */
	private void loadMessages() {
		String uniqueId = currentMessage.getUniqueId();
		boolean isUnstable = currentMessage.getChatType().equals("unstable");

		messages.clear();
		for (int i = 0; i < uniqueIds.size(); i++) {
			ChatMessage chatMessage;
			if (isUnstable) {
				chatMessage = UnStableChatManager.getIntance().getUnstableMessageByUniqueID(uniqueIds.get(i));
			} else{
				chatMessage = MessageManager.getInstance().getOneMessageByUniqueId(uniqueIds.get(i));
			}
			if (chatMessage != null && chatMessage.getAttachment() != null){
				if (uniqueIds.get(i).equals(uniqueId)) {
					// messages.size() before the add is the index this message is about to take.
					currentIndex = messages.size();
				}
				messages.add(chatMessage);
			}
		}
		if (messages.isEmpty()) {
			// No resolvable image means nothing to preview, so the activity is asked to close.
			finish();
		}
	}


	/**
	 * EventBus registration routes ItemSelectedEvent and ChatImageEvent to the onEventMainThread
	 * methods on the main thread. The receiver listens for the destroy-message and
	 * unstable-call-state actions.
	 */
	public void register() {
		EventBus.getDefault().register(this);
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(Constants.recvDestroyMsgDelMsgAction);
		intentFilter.addAction(Constants.unstableChatCallStateAction);
		registerReceiver(receiver, intentFilter);
	}

	/**
	 * Mirrors register and is called once from onDestroy.
	 */
	public void unregister() {
		EventBus.getDefault().unregister(this);
		unregisterReceiver(receiver);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregister();
	}

	private void disableTransitionAnimation() {
		overridePendingTransition(0, 0);
	}

	@Override
	public void finish() {
		// Passing 0,0 after finish turns off the exit animation every time the screen closes.
		super.finish();
		overridePendingTransition(0, 0);
	}

	private PagerAdapter pagerAdapter = new PagerAdapter() {
		@Override
		public boolean isViewFromObject(View view, Object o) {
			// Each page object returned by instantiateItem is the PhotoPreviewView itself.
			return view == o;
		}

		@Override
		public int getCount() {
			return messages == null ? 0 : messages.size();
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			final PhotoPreviewView view = new PhotoPreviewView(ChatImagePreviewActivity.this,messages.get(position));

			container.addView(view);

			// If the image files are not found locally, load these images from network
			ChatMessage message = messages.get(position);
			String srcPath = message.getAttachment().getSrcUri();
			if (!TextUtils.isEmpty(srcPath) && FileUtils.checkPathValid(srcPath)) {
				String local_uri = "file://"+srcPath;
				Logger.i("ChatImagePreviewActivity", "start load image from:" + local_uri);
				view.loadImagewithOption(local_uri);
			} else {
				String download_url = getDownloadUrl(messages.get(position));
				Logger.i("ChatImagePreviewActivity", "need load from network:" + download_url);

				if ("encryption".equals(message.getSecurity())) {
					view.loadEncryptedImage(download_url, context, position);
				}else {
					view.loadOriginImage(download_url, position);
				}
			}

			// Tapping a page toggles the bars, the same as tapping the pager.
			view.setOnClickListener(clickListener);

			view.setOnLongClickListener(v -> {
				recogniseQrCode();

				// Returning true consumes the long press, so no click handling follows it.
				return true;
			});

			return view;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object o) {
			container.removeView((View) o);
		}

		@Override
		public int getItemPosition(Object object) {
			return POSITION_NONE;// forces every page to be recreated on notifyDataSetChanged()
		}
	};

	private View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			if (!barsHidden) {
				// setFillAfter(true) keeps the bars where the animation ends, since their layout
				// position does not change.
				new AnimationBuilder(getApplicationContext(), R.anim.translate_up).setInterpolator(new LinearInterpolator()).setFillAfter(true).startAnimation(topLayout);
				new AnimationBuilder(getApplicationContext(), R.anim.translate_down_btn).setInterpolator(new LinearInterpolator()).setFillAfter(true).startAnimation(bottomLayout);
				barsHidden = true;
			} else {
				new AnimationBuilder(getApplicationContext(), R.anim.translate_down_current).setInterpolator(new LinearInterpolator()).setFillAfter(true).startAnimation(topLayout);
				new AnimationBuilder(getApplicationContext(), R.anim.translate_up_current_btn).setInterpolator(new LinearInterpolator()).setFillAfter(true).startAnimation(bottomLayout);
				barsHidden = false;
			}
		}
	};

	/**
	 * Offers a dialog only when a QR code can be read from the shown image's source file.
	 * Confirming re-checks that the path is valid before passing it on for handling, and the
	 * dialog is dismissed in either case.
	 */
	private void recogniseQrCode() {
		String srcPath = messages.get(currentIndex).getAttachment().getSrcUri();
		boolean shouldShow = !TextUtils.isEmpty(QRCodeUtils.handleQRCodeFormPhoto(srcPath));
		if (!shouldShow) {
			return;
		}

		getIBaseActivity().showAlertDialog(getString(R.string.recognize_qr_code), v -> {
			Logger.d("ChatImagePreviewActivity", "==== Before we saving image src path:" + srcPath);
			if (FileUtils.checkPathValid(srcPath)) {
				AKeyChatUtils.recogniseQRCode(srcPath, getIBaseActivity(), ChatImagePreviewActivity.this);
			}
			getIBaseActivity().dismissAlertDialog();
		});
	}


	private String getSrcUri(ChatMessage message) {
		return message.getAttachment().getSrcUri();
	}

	private String getThumbUri(ChatMessage message) {
		return message.getAttachment().getThumbUri();
	}

	/**
	 * Builds the download URL from the attachment key. Images with antiShot other than 0 use the
	 * original key instead. The key is URL-encoded and "+" becomes "%20", so "a b" turns into
	 * "a%20b". Null is returned if encoding throws.
	 */
	private String getDownloadUrl(ChatMessage message){
		String originKey = null;
		try {
			if (message.getAttachment().getAntiShot() == 0)
				//非防截屏图片
				originKey = URLEncoder.encode(message.getAttachment().getKey(),"UTF-8").replaceAll("\\+", "%20");
			else
				//防截屏图片 使用原图
				originKey = URLEncoder.encode(message.getAttachment().getOriginKey(),"UTF-8").replaceAll("\\+", "%20");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return null;
		}
		String download_url = FileUtils.getDownloadUrlByKey(originKey);
		Logger.i("ChatImagePreviewActivity", "downloading image from url:" + download_url);
		Logger.i("ChatImagePreviewActivity", "downloading image thumbnail from url:" + message.getAttachment().getThumbUri());
		return download_url;
	}

	/**
	 * Uses the source path when it is non-empty and falls back to the thumbnail path otherwise,
	 * one entry per message in pager order.
	 */
	private void fillImageUris(){
		imageUris.clear();
		for (ChatMessage message : messages) {
			Attachment attachment = message.getAttachment();
			String srcUri = null;
			if (attachment != null) {
				if (!TextUtils.isEmpty(attachment.getSrcUri())) {
					srcUri = getSrcUri(message);
				} else {
					srcUri = getThumbUri(message);
				}
				imageUris.add(srcUri);
				continue;
			}
			Logger.w("ChatImagePreviewActivity", "attachment is null");

		}
	}

	/**
	 * The grid reports the chosen image's index, which maps straight onto the pager because both
	 * use the same order.
	 */
	public void onEventMainThread(ItemSelectedEvent event){
		currentIndex = event.getCount();
		viewPager.setCurrentItem(currentIndex);
	}

	/**
	 * The message is located in messages by its unique id. Copying the downloaded source uri lets save and QR
	 * recognition use the local file. The message is marked read only if its page is the one
	 * showing.
	 */
	public void onEventMainThread(ChatImageEvent event) {
		int position = -1;
		for (int i = 0; i < messages.size(); i++) {
			if (event.message.getUniqueId() != null && event.message.getUniqueId().equals(messages.get(i).getUniqueId())) {
				position = i;
				break;
			}
		}
		if (position < 0) {
			return;
		}
		// A null source uri in the event leaves the stored path unchanged.
		String srcUri = event.message.getAttachment().getSrcUri();
		if (srcUri != null) {
			messages.get(position).getAttachment().setSrcUri(srcUri);
		}

		// The same read rule as onPageSelected, applied to the event's copy of the message and
		// only when that image's page is the one on screen.
		if ((position == currentIndex) && "recv_message".equals(event.message.getDir())
				&& event.message.getReadStatus().equals("unread")
				&& !"burn_after_read".equals(event.message.getDestroy())) {
			event.message.setReadStatus("read");
			EventBus.getDefault().post(new ReadStatusEvent(event.message));
		}
	}
}
