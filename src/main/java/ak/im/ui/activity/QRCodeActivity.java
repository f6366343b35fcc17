/*
 * Shows a QR code for the current user, a group or a channel, chosen by the "type" extra, together
 * with that entity's avatar, nickname and a scan hint, and lets the user save or share the image.
 * onCreate registers a security-status broadcast receiver and the EventBus, then initViews reads
 * the extras and calls startGenerateQRCode, which loads the avatar and starts generateQRCode. The
 * bitmap is built on an io thread, stored in qrBitmap, and announced with a QRCodeReadyEvent that
 * onEventMainThread shows with a scale animation. onResume refreshes the nickname, hint and title
 * colours, and onDestroy undoes the registrations, disposes pending work and recycles the bitmap.
 */
package ak.im.ui.activity;

import ak.crypto.Md5Util;
import ak.event.QRCodeReadyEvent;
import ak.event.ContactsRefreshEvent;
import app.im.Constants;
import app.im.R;
import app.im.module.Group;
import app.im.module.User;
import app.im.module.ChannelInfo;
import app.im.sdk.manager.AKeyManager;
import app.im.sdk.manager.ChannelManager;
import app.im.sdk.manager.GroupManager;
import app.im.sdk.manager.AppConfigManager;
import app.im.sdk.manager.UserManager;
import app.im.sdk.manager.AvatarManager;
import app.utils.FileUtils;
import app.utils.BitmapUtils;
import app.utils.Logger;
import app.utils.QRCodeUtils;
import app.utils.ScreenUtils;
import app.utils.AKeyChatUtils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import de.greenrobot.event.EventBus;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import ak.rx.BaseObserver;

import java.io.File;

public class QRCodeActivity extends SwipeBackActivity {
  private TextView backButton;
  private ImageView avatarImage;
  private TextView nickNameText;
  private TextView hintText;
  private ImageView qrCodeImage;
  private ImageView moreButton;
  /**
   * One of "userinfo", "channelinfo" or "groupinfo" from the intent; any other value makes
   * refreshInfo log and return, and startGenerateQRCode fall through to the group-avatar branch.
   */
  private String type;
  /**
   * Null until generation delivers a bitmap; saveQRCode returns early while it is null, and
   * onDestroy recycles it.
   */
  private Bitmap qrBitmap;
  /**
   * When non-empty, this rather than name seeds the saved file name.
   */
  private String info;
  private String name;
  /**
   * Set only when no avatar URL was found.
   */
  private Group group;
  /**
   * Held so onDestroy can cancel a generation still in flight.
   */
  private Disposable qrDisposable;

  /**
   * Re-colours the header whenever the status-update broadcast arrives; registered in onCreate and
   * unregistered in onDestroy.
   */
  private BroadcastReceiver receiver =
      new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
          if (intent.getAction().equals(Constants.aukeyStatusUpdateAction)) {
            updateTitleColor();
          }
        }
      };

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // Must run before setContentView, so it comes ahead of the layout inflation below.
    this.requestWindowFeature(Window.FEATURE_NO_TITLE);
    super.onCreate(savedInstanceState);
    this.setContentView(R.layout.qrcode_layout);
    IntentFilter filter = new IntentFilter();
    filter.addAction(Constants.aukeyStatusUpdateAction);
    registerReceiver(receiver, filter);
    EventBus.getDefault().register(this);
    initViews();
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
    // A recreated activity that has saved state closes itself instead of rebuilding its fields.
    finish();
  }

  private void initViews() {
    backButton = (TextView) findViewById(R.id.title_back_btn);
    backButton.setOnClickListener(view -> finish());
    avatarImage = (ImageView) findViewById(R.id.avatar_img);
    nickNameText = (TextView) findViewById(R.id.nick_name_txt);
    hintText = (TextView) findViewById(R.id.qr_hint_txt);
    qrCodeImage = (ImageView) findViewById(R.id.qr_code_img);
    moreButton = (ImageView) findViewById(R.id.iv_more_op);
    moreButton.setOnClickListener(view -> showMorePopup());
    // A long press saves directly, the same as the Save button in the popup.
    qrCodeImage.setOnLongClickListener(
        view -> {
          saveQRCode();
          return true;
        });
    Intent intent = getIntent();
    if (intent != null) {
      type = intent.getStringExtra("type");
      info = intent.getStringExtra("info");
      name = intent.getStringExtra("name");
      // The type picks the title text and default avatar; for groupinfo the title keeps the
      // layout's text.
      if ("userinfo".equals(type)) backButton.setText(getString(R.string.my_qr_code));
      else if ("channelinfo".equals(type)) {
        backButton.setText(getString(R.string.channel_qr_code));
        avatarImage.setImageResource(R.drawable.ic_default_channel);
      } else if ("groupinfo".equals(type)) {
        avatarImage.setImageResource(R.drawable.ic_default_group);
      }
      // Generation only starts when an intent is present.
      startGenerateQRCode();
    }
  }

  /**
   * Writes qrBitmap to the attachment image folder and tells the user where it went; any exception
   * on the way shows the failure toast instead.
   */
  private void saveQRCode() {
    try {

      if (qrBitmap == null) return;
      String path = FileUtils.getSaveAttachImagePath();

      File dirFile = new File(path);
      // 目录不存在
      if (!dirFile.exists()) {
        dirFile.mkdirs();
      }
      // The name is the MD5 of info, or of name when info is empty, so saving the same code twice
      // writes to the same path.
      String fileName = TextUtils.isEmpty(info) ? Md5Util.MD5Encode(name) : Md5Util.MD5Encode(info);
      String fileAbPath = dirFile + "/" + fileName + ".jpg";
      BitmapUtils.saveImage(qrBitmap, fileAbPath, false);
      // Registers the new file with the media scanner so gallery apps can list it.
      MediaScannerConnection.scanFile(context, new String[]{fileAbPath}, null, null);
      showToast(getString(R.string.qr_code_saved_in_x) + fileAbPath);
    } catch (Exception e) {
      e.printStackTrace();
      showToast(getString(R.string.qr_code_save_fail));
    }
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {}

  /**
   * Reads the current nickname from the manager matching the type; when the object is missing or
   * the type is unknown it logs and returns without touching the title colours.
   */
  private void refreshInfo() {
    String nickName = null;
    if ("userinfo".equals(type)) {
      User meUser = UserManager.getInstance().getUserMe();
      if (meUser == null) {
        Logger.w("QRCodeActivity", "user me is null");
        return;
      }
      nickName = meUser.getNickName();
    } else if ("groupinfo".equals(type)) {
      Group g = GroupManager.getInstance().getGroupbySimplename(name);
      if (g == null) {
        Logger.w("QRCodeActivity", "group is null");
        return;
      }
      nickName = g.getNickName();
      // Only groups and channels get a specific hint; the user type keeps the layout's hint text.
      hintText.setText(getString(R.string.qr_scan_hint_for_g));
    } else if ("channelinfo".equals(type)) {
      ChannelInfo c = ChannelManager.getSingleton().getChannelAnyway(name);
      if (c == null) {
        Logger.w("QRCodeActivity", "channel is null");
        return;
      }
      nickName = c.nick;
      hintText.setText(getString(R.string.qr_scan_hint_for_c));
    } else {
      Logger.w("QRCodeActivity", "other type:" + type);
      return;
    }
    if (nickName != null) {
      nickNameText.setText(nickName);
    }
    updateTitleColor();
  }

  @Override
  public void onResume() {
    super.onResume();
    // Runs on every resume so name changes made on other screens appear on return.
    refreshInfo();
  }

  @Override
  public void onPause() {
    super.onPause();
  }

  @Override
  public void onDestroy() {
    EventBus.getDefault().unregister(this);
    unregisterReceiver(receiver);
    // Disposing stops the generation callbacks, so they cannot touch views of a destroyed
    // activity.
    if (qrDisposable != null) {
      qrDisposable.dispose();
    }
    if (qrBitmap != null) {
      qrBitmap.recycle();
    }

    super.onDestroy();
  }

  /**
   * AKeyManager.isSecurity selects one of two colour and selector sets for the header, back and
   * more buttons.
   */
  private void updateTitleColor() {
    View header = findViewById(R.id.main_head);
    if (AKeyManager.isSecurity()) {
      header.setBackgroundColor(getResources().getColor(R.color.sec_title_unpress));
      backButton.setBackgroundResource(R.drawable.sec_title_selector);
      moreButton.setBackgroundResource(R.drawable.sec_title_selector);
    } else {
      header.setBackgroundColor(getResources().getColor(R.color.unsec_title_unpress));
      backButton.setBackgroundResource(R.drawable.unsec_title_selector);
      moreButton.setBackgroundResource(R.drawable.unsec_title_selector);
    }
  }

  @Override
  protected void onStop() {
    super.onStop();
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    // setIntent makes initViews read the new extras, so the screen re-binds and regenerates its
    // code for the new target.
    setIntent(intent);
    initViews();
  }

  /**
   * Picks an avatar URL and a fallback drawable by type, shows the avatar, then generates the
   * code; for userinfo a URL is used only when name equals the logged-in username, with the female
   * default chosen when that user's gender is "Female".
   */
  public void startGenerateQRCode() {
    String url = null;
    int defaultImage = R.drawable.ic_default_male;
    if ("userinfo".equals(type)) {
      if (name != null) {
        if (AppConfigManager.getInstance().getUsername().equals(name)) {
          User user = UserManager.getInstance().getUserMe();
          if (user != null) {
            url = user.getHeadImgThumb();
            defaultImage = "Female".equals(user.getGender()) ? R.drawable.ic_default_female : R.drawable.ic_default_male;
          }
        }
      }
    } else if ("groupinfo".equals(type)) {
      if (name != null) {
        Group g = GroupManager.getInstance().getGroupbySimplename(name);
        defaultImage = R.drawable.ic_default_group;
        if (g != null) {
          url = g.getAvatarUrl();
        }
      }
    } else if ("channelinfo".equals(type)) {
      defaultImage = R.drawable.ic_default_channel;
      if (name != null) {
        ChannelInfo c = ChannelManager.getSingleton().getChannelAnyway(name);
        if (c != null) {
          url = c.avatarKey;
        }
        defaultImage = R.drawable.ic_default_channel;
      }
    }
    // With no URL, including another user's code, the avatar comes from the group found under name
    // and is kept in group.
    if (TextUtils.isEmpty(url)) {
      group = GroupManager.getInstance().getGroupbySimplename(name);
      AvatarManager.getInstance().displayGroupAvatar(group, avatarImage);
    } else {
      // A non-empty URL is turned into a download address; Glide loads it as a bitmap and shows
      // defaultImage if loading fails.
      String fileDownloadUrl = AKeyChatUtils.getDownloadUrl(url);
      RequestOptions requestOptions = new RequestOptions();
      requestOptions.error(defaultImage);
      Glide.with(this).asBitmap()
           .load(fileDownloadUrl)
          .apply(requestOptions)
          .into(avatarImage);
    }
    // The code is generated whatever happened to the avatar.
    generateQRCode(name, type);
  }

  /**
   * 生成二维码
   *
   */
  private void generateQRCode(String name, String type) {
    // The content is built on the calling thread; the Observable is subscribed on an io thread and
    // its result handled on the main thread.
    String content = QRCodeUtils.getQRCodeEncrypedContent(name, type);
    QRCodeUtils.getQRCode(content)
               .subscribeOn(Schedulers.io())
               .observeOn(AndroidSchedulers.mainThread())
               .subscribe(new BaseObserver<Bitmap>() {
                 @Override
                 public void onSubscribe(Disposable d) {
                   super.onSubscribe(d);
                   qrDisposable = d;
                   // The progress dialog opens as soon as work starts and is dismissed in onNext
                   // or onError.
                   getIBaseActivity().showPGDialog(null, getString(R.string.please_wait), true);
                 }

                 @Override
                 public void onNext(Bitmap bitmap) {
                   getIBaseActivity().dismissPGDialog();
                   qrBitmap = bitmap;
                   // A null bitmap closes the screen rather than showing an empty code.
                   if (qrBitmap != null) {
                     EventBus.getDefault().post(new QRCodeReadyEvent());
                   } else {
                     Logger.w("QRCodeActivity", "bitmap is null ");
                     finish();
                   }
                 }

                 @Override
                 public void onError(Throwable e) {
                   getIBaseActivity().dismissPGDialog();
                   e.printStackTrace();
                   // On error the same content is encoded again on the main thread and the ready
                   // event is posted anyway; if that yields null, the event handler only logs.
                   qrBitmap = QRCodeUtils.encodeAsBitmap(content,null);
                   EventBus.getDefault().post(new QRCodeReadyEvent());
                 }

                 @Override
                 public void onComplete() {

                 }
               });
  }

  /**
   * EventBus calls this on the main thread; the image grows from size 0 to full size around its
   * centre over 700 ms, and the hint becomes visible only when the animation ends.
   */
  public void onEventMainThread(QRCodeReadyEvent event) {
    if (qrBitmap != null) {
      qrCodeImage.setImageBitmap(qrBitmap);
      ScaleAnimation animation =
          new ScaleAnimation(
              0.0f, 1.0f, 0.0f, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
      animation.setDuration(700);
      animation.setAnimationListener(
          new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {}

            @Override
            public void onAnimationRepeat(Animation animation) {}

            @Override
            public void onAnimationEnd(Animation animation) {
              hintText.setVisibility(View.VISIBLE);
            }
          });
      qrCodeImage.setAnimation(animation);
    } else {
      Logger.w("QRCodeActivity", "bitmap is null ,not set qrcode");
    }
  }

  /**
   * Closes the screen when the event names this group: types 1 and 2 show the group-expired toast
   * first, type 3 closes silently, and other types are ignored.
   */
  public void onEventMainThread(ContactsRefreshEvent event) {
    String groupSimpleName = event.getmGroupSimpleName();
    int eventType = event.getmEventType();
    if (groupSimpleName != null && name != null && groupSimpleName.equals(name)) {
      if (2 == eventType) {
        showToast(getString(R.string.group_expired));
        finish();
      } else if (1 == eventType) {
        showToast(getString(R.string.group_expired));
        finish();
      } else if (3 == eventType) {
        finish();
      }
    }
  }

  private void showMorePopup() {
    // A popup already held by the base activity is reused; otherwise one is built once with the
    // actions below.
    PopupWindow popupWindow = getIBaseActivity().getPopupWindow();
    if (popupWindow == null) {
      // Full screen height minus the status bar, e.g. 1920 - 72 = 1848 pixels.
      int popupHeight = ScreenUtils.screenHeight() - ScreenUtils.getStatusBarHeight();
      View view = getLayoutInflater().inflate(R.layout.qr_code_popup_layout, null);
      popupWindow = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, popupHeight, true);

      getIBaseActivity().initPopup(view, popupWindow);
      popupWindow.setTouchable(true);
      popupWindow.setOutsideTouchable(true);
      popupWindow.setBackgroundDrawable(new BitmapDrawable(getResources()));
      Button btnSave = (Button) view.findViewById(R.id.btn_save);
      ((Button) view.findViewById(R.id.btn_cancel))
          .setOnClickListener((v) -> getIBaseActivity().dismissPopup());
      // A tap anywhere on the popup's own background also dismisses it.
      view.setOnClickListener((v) -> getIBaseActivity().dismissPopup());
      btnSave.setOnClickListener(
          v -> {
            getIBaseActivity().dismissPopup();
            saveQRCode();
          });
      ((Button) view.findViewById(R.id.btn_transmit))
          .setOnClickListener(
              v -> {
                getIBaseActivity().dismissPopup();
                shareQRCode();
              });
    }
    popupWindow.setAnimationStyle(0);
    // The negative y offset lifts the popup by the button's height, so its top lines up with the
    // top of the more button.
    popupWindow.showAsDropDown(moreButton, 0, -moreButton.getHeight());
  }

  private void shareQRCode() {
    Observable.<String>create(
            emitter -> {
            String path = FileUtils.getUserImagePath() + Md5Util.MD5Encode(name);
            BitmapUtils.saveImage(qrBitmap, path, false);
            emitter.onNext(path);
            emitter.onComplete();
          })
        .map(File::new)
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(
            file -> {
              Intent intent = new Intent();
              intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
              intent.setType("image/*");
              AKeyChatUtils.handleOutsideIntent(intent, QRCodeActivity.this);
            },
            e -> {
              e.printStackTrace();
              showToast(getString(R.string.qr_code_save_fail));
            });
  }
}
