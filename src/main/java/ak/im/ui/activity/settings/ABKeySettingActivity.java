/*
 * Shows the settings screen for one Bluetooth key (an ABKey) and runs the actions on it: bind or
 * unbind, locate, rename and firmware update. onCreate looks the key up in AKeyManager using the
 * "abkey_key" extra, replaces the key's listeners with its own and starts a battery polling thread
 * if the key is bound here. The button clicks do not act at once; each posts message 112 to the
 * handler, which picks the action about a second later. A firmware update runs as a chain:
 * FirmwareInfoThread, then requestCompleteListener, handleRequestResult, downloadFirmware with an
 * MD5 check, and finally flashFirmware. The abKeyRunning flag marks an operation in progress, and
 * while it is set a disconnect does not close the screen.
 */
package ak.im.ui.activity.settings;

import ak.event.AbKeyDisconnectedEvent;
import ak.im.abkey.HashUtils;
import ak.im.blue.activity.ABKeyKeyInputActivity;
import ak.im.blue.activity.ABKeyUpdateHintActivity;
import ak.im.blue.intface.DisconnectedListener;
import ak.im.blue.intface.ExceptionListener;
import ak.im.blue.intface.TaskRunnable;
import ak.im.firmware.DownloadCompleteListener;
import ak.im.firmware.FirmwareDownloadThread;
import ak.im.firmware.FirmwareInfoThread;
import ak.im.firmware.FirmwareRequest;
import ak.im.firmware.FirmwareUpdateTask;
import ak.im.firmware.RequestCompleteListener;
import ak.im.firmware.RequestResults;
import ak.im.firmware.UpdateInfo;
import ak.im.listener.ResultCallback;
import ak.im.task.ActivateAKeyPasscodeTask;
import ak.im.task.BindABKeyTask;
import ak.im.task.LookForABKeyTask;
import ak.im.task.UnbindAKeyTask;
import app.im.R;
import app.im.Constants;
import app.im.module.ABKey;
import app.im.module.AKey;
import app.im.module.BaseABKey;
import app.im.module.DeviceInfo;
import app.im.module.FirmwareInfo;
import app.im.sdk.manager.AKeyManager;
import app.im.sdk.manager.ConnectionManager;
import ak.im.ui.activity.OldActivity;
import app.im.ui.view.BaseDialog;
import app.im.ui.view.InputDialog;
import app.utils.FileUtils;
import app.utils.Logger;
import app.utils.StringUtils2;
import app.utils.ThreadWaitUtils;
import ak.messaging.ResultCallback2;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.SparseArray;
import android.view.View;
import android.view.Window;
import android.webkit.URLUtil;
import android.widget.TextView;
import android.widget.Toast;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class ABKeySettingActivity extends OldActivity
{
  /**
   * The receiver refreshes the key and the bind state when it gets this action. Constants.pid is
   * appended to the base text, so the action name changes with that value.
   */
  public static final String                    UPDATE_BINDED_INIT_ACTION                  = "update_binded_init" + Constants.pid;
  private TextView                              nameText;
  private TextView                              titleBackButton;
  private TextView                              bindNameText;
  private TextView                              batteryLevelText;
  private TextView                              serialNumberText;
  private TextView                              macText;
  private TextView                              capacityText;
  private TextView                              firmwareVersionText;
  private TextView                              bindStateText;
  private View                                  bindView;
  private View                                  lookForView;
  private View                                  updateView;
  private ABKey                                 abKey;
  /**
   * One instance fills three slots on the key: the disconnect listener, the reconnection-exception
   * listener and the key listener. Its callbacks lead into handleExceptionOrDisconnect.
   */
  private ABKeyListener                         abKeyListener     = new ABKeyListener();
  /**
   * registerAKeyListeners saves the key's earlier listeners here before replacing them, and
   * onDestroy puts them back. The key listener is not saved; onDestroy resets it to the key's
   * default.
   */
  private DisconnectedListener                  prevDisconnectedListener;
  private ExceptionListener                     prevExceptionListener;
  private BatteryUpdateThread                   batteryThread;
  private ProgressDialog                        progressDialog;
  private ProgressDialog                        downloadDialog;
  private AlertDialog                           unbindDialog;
  /**
   * Dialogs are stored by their hashCode so onDestroy can dismiss any that are still showing. The
   * map is set to null after that, and trackDialog then ignores new dialogs.
   */
  private SparseArray<Dialog>                   dialogs;
  /**
   * Set while a user-started operation (bind, locate, rename, unbind) is under way.
   * handleExceptionOrDisconnect closes the screen only when this is false. Its getter and setter
   * are synchronized, so a value written on one thread is seen on another.
   */
  private boolean                               abKeyRunning                               = false;
  /**
   * onCreate can return before the receiver is registered, for example when the key has the wrong
   * type. In that case this stays false and onDestroy skips unregisterReceiver.
   */
  private boolean                               receiverRegistered                         = false;
  /**
   * Created once in onCreate with module "mcu". startFirmwareCheck writes the current version into
   * it before every check.
   */
  private FirmwareRequest                       firmwareRequest;
  private FirmwareInfoThread                    firmwareCheckTask;
  /**
   * Dismisses the check progress dialog, then hands the first result to handleRequestResult. Only
   * index 0 is read, so the list must hold at least one entry.
   */
  private final RequestCompleteListener         requestCompleteListener                    = new RequestCompleteListener()
                                                                                           {
                                                                                             @Override
                                                                                             public void onRequestComplete(List<RequestResults> results)
                                                                                             {
                                                                                               if (progressDialog != null && progressDialog.isShowing())
                                                                                               {
                                                                                                 // Any exception from dismiss is swallowed, so the
                                                                                                 // result is still handled even if the dialog cannot
                                                                                                 // be closed.
                                                                                                 try
                                                                                                 {
                                                                                                   progressDialog.dismiss();
                                                                                                 }
                                                                                                 catch (Exception e)
                                                                                                 {
                                                                                                   // ignore
                                                                                                 }
                                                                                               }
                                                                                               // A null element here is handled downstream:
                                                                                               // handleRequestResult turns it into result code -1.
                                                                                               RequestResults requestResults = results.get(0);
                                                                                               handleRequestResult(requestResults);
                                                                                             }
                                                                                           };
  /**
   * Created as a field, so it is bound to the activity's main thread. Message 112 carries the id
   * of the clicked view after a one-second delay. Message 113 carries the old device name after a
   * rename fails. The firmware threads are also given this handler, and any other message code
   * falls through the switch without effect.
   */
  private Handler                               handler                                    = new Handler()
                                                                                           {
                                                                                             @Override
                                                                                             public void handleMessage(Message msg)
                                                                                             {
                                                                                               // Drops messages once the activity is closing, so no
                                                                                               // delayed click or rollback touches views or the key
                                                                                               // after finish.
                                                                                               if (ABKeySettingActivity.this.isFinishing())
                                                                                               {
                                                                                                 Logger.i(ABKeySettingActivity.class.getSimpleName(), "isFinishing");
                                                                                                 return;
                                                                                               }
                                                                                               switch (msg.what)
                                                                                               {
                                                                                                 // Undoes a rename that was already shown. The old
                                                                                                 // name is written back into the DeviceInfo and the
                                                                                                 // label, and a failure toast is shown.
                                                                                                 case 113:
                                                                                                   String deviceName = (String) msg.obj;
                                                                                                   abKey.getBleDeviceInfo().setSystemId(deviceName);
                                                                                                   nameText.setText(deviceName);
                                                                                                   Toast.makeText(context, R.string.abkey_setname_failure, Toast.LENGTH_SHORT).show();
                                                                                                   break;
                                                                                                 case 112:
                                                                                                   // The view id put in by obtainMessage(112, id) is
                                                                                                   // auto-boxed, so it is unboxed here before the
                                                                                                   // comparisons.
                                                                                                   Integer viewID = (Integer) msg.obj;
                                                                                                   if (viewID == R.id.abkey_bind)
                                                                                                   {
                                                                                                     bindAKey();
                                                                                                   }
                                                                                                   else if (viewID == R.id.abkey_update)
                                                                                                   {
                                                                                                     DeviceInfo infos = abKey.getBleDeviceInfo();
                                                                                                     // A firmware check needs the key to be initialized
                                                                                                     // and to have device info. Otherwise nothing starts;
                                                                                                     // checkInitialized shows its own hint when that is
                                                                                                     // what failed.
                                                                                                     if (checkInitialized() && null != infos)
                                                                                                     {
                                                                                                       showFirmwareCheckProgress();
                                                                                                       startFirmwareCheck(infos);
                                                                                                     }
                                                                                                   }
                                                                                                   else if (viewID == R.id.abkey_lookfor)
                                                                                                   {
                                                                                                     if (checkInitialized())
                                                                                                     {
                                                                                                       // The flag is set before the task starts, so a
                                                                                                       // disconnect during the search leaves the screen
                                                                                                       // open. The callback clears the flag only if the key
                                                                                                       // is still registered; otherwise checkAKeyRemoved
                                                                                                       // has already finished the activity.
                                                                                                       setIsABKeyRuning(true);
                                                                                                       new LookForABKeyTask(context, abKey, new ResultCallback2()
                                                                                                       {

                                                                                                         @Override
                                                                                                         public void onResult(boolean success)
                                                                                                         {
                                                                                                           if (!checkAKeyRemoved())
                                                                                                           {
                                                                                                             setIsABKeyRuning(false);
                                                                                                           }
                                                                                                         }
                                                                                                       }).exec();
                                                                                                     }
                                                                                                   }
                                                                                                   else if (viewID == R.id.abkey_name)
                                                                                                   {
                                                                                                     if (checkInitialized())
                                                                                                     {
                                                                                                       // The flag stays set while the rename dialog is
                                                                                                       // open. Either dialog button clears it.
                                                                                                       setIsABKeyRuning(true);
                                                                                                       showModifyNameDialog();
                                                                                                     }
                                                                                                   }
                                                                                                   break;

                                                                                               }
                                                                                             }
                                                                                           };

  /**
   * Picks the reaction to the firmware check result code. A null result is treated as code -1.
   * Code 0 with an UpdateInfo starts the download. Codes 1, 2 and -1 each show their own toast,
   * and any other code shows the same text as code 1. The first four branches post their toast to
   * the main thread; the default branch shows it directly.
   */
  private void handleRequestResult(RequestResults requestResults)
  {
    if (requestResults == null)
    {
      requestResults = new RequestResults();
      requestResults.setResult_code(-1);
      Logger.w(ABKeySettingActivity.class.getSimpleName(), "handleRequestResults in results is null!");
    }
    switch (requestResults.getResult_code())
    {

      case 2:

        showToastOnUiThread(getString(R.string.abkey_update_is_support_new));
        break;

      case 1:

        showToastOnUiThread(getString(R.string.abkey_update_is_new));
        break;
      case -1:

        showToastOnUiThread(getString(R.string.abkey_update_get_info_error));
        break;
      case 0:

        // Code 0 is the only branch that continues to a download. If the UpdateInfo is missing, it
        // gives the same error toast as code -1.
        UpdateInfo updateInfo = requestResults.getInfo();
        if (updateInfo == null)
        {
          showToastOnUiThread(getString(R.string.abkey_update_get_info_error));
          return;
        }
        // The non-cancelable download dialog is shown before the thread starts. The completion
        // listener dismisses it.
        showDownloadProgress();
        downloadFirmware(updateInfo);
        break;
      default:
        showToastRes(R.string.abkey_update_is_new);
        break;
    }


  }


  /**
   * Downloads the firmware to a path built from the file name guessed from the URL. When the
   * download ends, the file is checked against the MD5 in updateInfo and a FirmwareInfo is built
   * from it. Every failure (download, MD5 mismatch, hashing exception) leaves fwInfo null, and
   * flashFirmware reports that as a download error.
   */
  private void downloadFirmware(final UpdateInfo updateInfo)
  {
    String url = updateInfo.getUrl();
    String fileName = URLUtil.guessFileName(url, null, null);
    final String savePath = FileUtils.genFirmwareSavePath(fileName);
    FirmwareDownloadThread firmwareDownloadThread = new FirmwareDownloadThread(url, savePath);
    firmwareDownloadThread.setHandler(handler);
    firmwareDownloadThread.setOnDownloadCompleteListener(new DownloadCompleteListener()
    {
      @Override
      public void onDownloadComplete(boolean downloadResult)
      {
        FirmwareInfo fwInfo = null;

        String md5 = updateInfo.getMd5();
        // Both the thread's success flag and a matching MD5 are needed. If the download fails,
        // checkFirmwareMd5 is never called because of short-circuit evaluation.
        if (downloadResult && checkFirmwareMd5(savePath, md5))
        {
          fwInfo = new FirmwareInfo();
          fwInfo.setFilePath(savePath);
          fwInfo.setVersion(updateInfo.getVersion());
          try
          {
            // If ABKey.getMD5 throws either checked exception, fwInfo is reset to null and
            // flashing is skipped.
            ABKey.getMD5(fwInfo);
          }
          catch (NoSuchAlgorithmException e)
          {
            e.printStackTrace();
            fwInfo = null;
          }
          catch (IOException e)
          {
            e.printStackTrace();
            fwInfo = null;
          }
          if (fwInfo != null)
          {
            fwInfo.setType("");
          }
        }
        else
        {
          Logger.i(ABKeySettingActivity.class.getSimpleName(), "md5 no ok！");
        }

        // The download dialog is dismissed on success and on failure alike, before flashFirmware
        // runs.
        if (null != downloadDialog && downloadDialog.isShowing())
        {
          downloadDialog.dismiss();
        }
        flashFirmware(fwInfo);
      }
    });
    firmwareDownloadThread.start();

  }

  /**
   * With no firmware info, only an error toast is shown. Otherwise battery polling and the
   * manager's key thread and handler are stopped before FirmwareUpdateTask runs. On success the
   * key is closed, the update hint screen opens and this screen finishes. On failure polling
   * starts again if the key is still bound. In both cases the manager's thread and handler are
   * re-initialized.
   */
  private void flashFirmware(final FirmwareInfo firmwareInfo)

  {
    if (firmwareInfo == null)
    {
      showToastRes(R.string.abkey_update_down_firmware_error);
    }
    else
    {
      destroyBatteryThread();
      AKeyManager.getInstance().destroyABKeyThreadAndHandler();
      new FirmwareUpdateTask(this, abKey, new ResultCallback2()
      {
        @Override
        public void onResult(boolean result)
        {
          if (result)
          {
            AKeyManager.getInstance().closeABKey();
            ABKeyUpdateHintActivity.start(context);
            finish();
          }
          else
          {
            // batteryThread is already null after the destroy before the update, so
            // startBatteryIfBound builds a fresh thread instead of restarting a dead one.
            destroyBatteryThread();
            startBatteryIfBound();
            showToastRes(R.string.abkey_update_error);
          }
          AKeyManager.getInstance().initABKeyThreadAndHandler();
        }
      }).exec(firmwareInfo);
    }
  }

  /**
   * Returns false and closes the screen with a toast when the lookup gave null or a key that is
   * not an ABKey. onCreate stops right after that.
   */
  private boolean checkAKeyType(AKey aKey)
  {
    if (null == aKey || !(aKey instanceof ABKey))
    {
      showToastRes(R.string.akey_no_office);
      finish();
      return false;
    }
    return true;
  }

  /**
   * Called when the activity is first created.
   */
  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    setContentView(R.layout.abkey_settings);

    Bundle bundle = getIntent().getExtras();
    // The extra names the key's path in AKeyManager. The same path is later used by
    // checkAKeyRemoved and refreshAKey.
    String key = bundle.getString("abkey_key", "");

    AKeyManager aKeyManager = AKeyManager.getInstance();
    AKey aKey = aKeyManager.getAKey(key);
    if (!checkAKeyType(aKey))
    {
      return;
    }
    abKey = (ABKey) aKey;
    Logger.d(ABKeySettingActivity.class.getSimpleName(), "ABKey path is " + key);
    // Marks the screen busy during setup. onResume clears the flag right after onCreate.
    setIsABKeyRuning(true);
    initViews();
    // The firmware request and the dialog map must exist before any click can reach the update
    // flow or trackDialog. That is why they are created in onCreate before the listeners and the
    // polling thread.
    firmwareRequest = new FirmwareRequest();
    firmwareRequest.setModule("mcu");
    dialogs = new SparseArray<Dialog>();
    registerAKeyReceiver();
    registerAKeyListeners();
    startBatteryIfBound();
  }

  private void initViews()
  {
    nameText = (TextView) findViewById(R.id.abkey_name);
    titleBackButton = (TextView) findViewById(R.id.title_back_btn);
    bindNameText = (TextView) findViewById(R.id.abkey_bind_name);
    batteryLevelText = (TextView) findViewById(R.id.abkey_batterylevel_name);
    serialNumberText = (TextView) findViewById(R.id.abkey_sn_name);
    macText = (TextView) findViewById(R.id.abkey_mac_tv);
    capacityText = (TextView) findViewById(R.id.abkey_tf_capacity_name);
    firmwareVersionText = (TextView) findViewById(R.id.abkey_firmwareversion_name);
    bindStateText = (TextView) findViewById(R.id.abkey_isbind_name);
    bindView = findViewById(R.id.abkey_bind);
    lookForView = findViewById(R.id.abkey_lookfor);
    updateView = findViewById(R.id.abkey_update);
    // Binding needs a live connection from ConnectionManager. Every clickable row removes any
    // pending message 112 before posting a new one delayed by 1 s, so taps within that second
    // collapse into the last one.
    bindView.setOnClickListener(new View.OnClickListener()
    {

      @Override
      public void onClick(View v)
      {
        if (!ConnectionManager.getInstance().isEffective())
        {
          getIBaseActivity().showToast(getString(R.string.net_err_op_failed));
          return;
        }
        handler.removeMessages(112);
        Message msg = handler.obtainMessage(112, R.id.abkey_bind);
        handler.sendMessageDelayed(msg, 1 * 1000);
      }

    });
    lookForView.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        // Locate, update and rename are only offered while the key is bound to this account (state
        // 1). Otherwise a hint toast is shown and nothing is posted.
        if (isBoundToThisAKey())
        {
          handler.removeMessages(112);
          Message msg = handler.obtainMessage(112, R.id.abkey_lookfor);
          handler.sendMessageDelayed(msg, 1 * 1000);
        }
        else
        {
          Toast.makeText(context, getString(R.string.abkey_notbind_operation_hint), Toast.LENGTH_SHORT).show();
        }

      }

    });
    updateView.setOnClickListener(new View.OnClickListener()
    {

      @Override
      public void onClick(View v)
      {
        if (isBoundToThisAKey())
        {
          handler.removeMessages(112);
          Message msg = handler.obtainMessage(112, R.id.abkey_update);
          handler.sendMessageDelayed(msg, 1 * 1000);
        }
        else
        {
          Toast.makeText(context, getString(R.string.abkey_notbind_operation_hint), Toast.LENGTH_SHORT).show();
        }
      }

    });

    titleBackButton.setOnClickListener(new View.OnClickListener()
    {

      @Override
      public void onClick(View v)
      {
        finish();
      }
    });

    nameText.setOnClickListener(new View.OnClickListener()
    {

      @Override
      public void onClick(View arg0)
      {
        if (isBoundToThisAKey())
        {
          handler.removeMessages(112);
          Message msg = handler.obtainMessage(112, R.id.abkey_name);
          handler.sendMessageDelayed(msg, 1 * 1000);
        }
        else
        {
          Toast.makeText(context, getString(R.string.abkey_notbind_operation_hint), Toast.LENGTH_SHORT).show();
        }
      }
    });
  }

  /**
   * Used after setup and after a failed flash. Polling is only useful when this key is the bound
   * one.
   */
  private void startBatteryIfBound()
  {
    if (isBoundToThisAKey())
    {
      startBatteryThread();
    }
  }

  /**
   * Opens PasscodeActivity for a result. The verify type goes in the "verify_type_key" extra, and
   * the request code chooses the branch in onActivityResult.
   */
  private void startPasscodeActivity(int requestCode, int verifyType)
  {
    Intent verifyIntent = new Intent(this, PasscodeActivity.class);
    verifyIntent.putExtra("verify_type_key", verifyType);
    startActivityForResult(verifyIntent, requestCode);
  }

  /**
   * Pending messages are removed first, so a delayed 112 or 113 cannot run during teardown. Then
   * the cached battery level is cleared, polling stops and the receiver is unregistered. The saved
   * listeners go back on the key and its key listener is reset to the default. Any tracked dialogs
   * still showing are dismissed.
   */
  @Override
  protected void onDestroy()
  {
    handler.removeCallbacksAndMessages(null);
    clearBatteryLevel();
    destroyBatteryThread();
    unregisterAKeyReceiver();
    if (abKey != null)
    {
      abKey.setOnABKeyDisconnectedListener(prevDisconnectedListener);
      abKey.setOnReconnectionExceptionListener(prevExceptionListener);
      abKey.setOnKeyListener(abKey.getDefaultABKeyListener());
    }
    dismissTrackedDialogs();
    super.onDestroy();
  }


  /**
   * This also runs after returning from the passcode and key input screens. Android delivers
   * onActivityResult before onResume, so the flag is cleared here after those result branches have
   * started.
   */
  @Override
  protected void onResume()

  {
    super.onResume();
    refreshBindState();
    checkAKeyRemoved();
    setIsABKeyRuning(false);
  }

  @Override
  protected void onActivityResult(final int requestCode, final int resultCode, Intent data)
  {
    Logger.e(ABKeySettingActivity.class.getSimpleName(), "requestCode" + requestCode + "resultCode " + resultCode);
    // Without a result intent the passcode is an empty string, so the branches below never receive
    // a null from this path.
    final String passcode = (data == null) ? "" : data.getStringExtra("passcode");
    switch (resultCode)
    {
      case RESULT_OK:
        // Request 78 comes from bindAKey's state-3 path, after the key input screen. If the
        // binding dialog succeeds, polling starts and the labels update. If it fails, the key is
        // disconnected.
        if (requestCode == 78)
        {
          Logger.d(ABKeySettingActivity.class.getSimpleName(), "not bind.");
          AKeyManager.getInstance().showBindingAlertDialog(this, abKey, new ResultCallback2()
          {
            @Override
            public void onResult(boolean result)
            {
              if (result)
              {
                startBatteryThread();
                refreshBindState();
              }
              else
              {
                Logger.e("BluetoothBleService", "ABKeySettingActivity disconnectABKey");
                abKey.disconnectABKey(false);
              }
              checkAKeyRemoved();
              setIsABKeyRuning(false);
            }

          });

        }
        else if (requestCode == 40)
        {
          // Request 40 returns a passcode from PasscodeActivity, which was started with verify
          // type 256. Result 3 from ActivateAKeyPasscodeTask opens the key input screen with
          // request 80 and passes the passcode on. Results 1 and 2 show error toasts, and any
          // other result does nothing.
          Logger.i(ABKeySettingActivity.class.getSimpleName(), "verify this verify passcode: " + passcode);
          new ActivateAKeyPasscodeTask(context, "akey.passcode.binding", new ResultCallback()
          {
            @Override
            public void onResult(int result)
            {
              if (checkAKeyRemoved())
              {
                setIsABKeyRuning(false);
                return;
              }
              switch (result)
              {
                case 1:
                  getIBaseActivity().showToast(getResources().getString(R.string.setup_passcode_failed));
                  break;
                case 3:
                  ABKeyKeyInputActivity.startABKeyKeyInputActiviy(ABKeySettingActivity.this, 80, passcode, abKey);
                  break;
                case 2:
                  getIBaseActivity().showToast(getResources().getString(R.string.varified_passcode_fail_failedconnection));
                  break;
              }
            }
          }).exec(passcode);
        }
        else if (requestCode == 43)
        {
          // Request 43 returns the passcode for unbinding from bindAKey's state-2 path. The labels
          // are refreshed whatever the task returns.
          Logger.i(ABKeySettingActivity.class.getSimpleName(), "verify passcode in result2: " + passcode);
          new UnbindAKeyTask(this, new ResultCallback2()
          {
            @Override
            public void onResult(boolean result)
            {
              refreshBindState();
              checkAKeyRemoved();
              setIsABKeyRuning(false);
            }
          }).exec(passcode);
        }
        else if (requestCode == 80)
        {
          // Request 80 comes back from the key input screen. The unbind dialog is opened with the
          // passcode from the result intent.
          Logger.d(ABKeySettingActivity.class.getSimpleName(), "unbind dialog in list else branch.");
          showUnbindDialog(passcode);
        }
        break;
      case RESULT_CANCELED:
        // Cancelling the key input for request 78 while the key is still not bound here
        // disconnects it, so a half-started binding does not stay connected.
        if (requestCode == 78 && !isBoundToThisAKey())
        {
          Logger.e("BluetoothBleService", "ABKeySettingActivitydisconnectABKey");
          abKey.disconnectABKey(false);
        }
        checkAKeyRemoved();
        setIsABKeyRuning(false);
        Logger.i(ABKeySettingActivity.class.getSimpleName(), "no on key");
      default:
        Logger.i(ABKeySettingActivity.class.getSimpleName(), "other the resultcode is " + resultCode);
        break;
    }

  }


  /**
   * A Java thread can be started only once, so start is called only while it is in state NEW.
   * Repeated calls during polling do nothing. After destroyBatteryThread clears the field, the
   * next call makes a new thread.
   */
  private void startBatteryThread()
  {
    if (batteryThread == null)
    {
      batteryThread = new BatteryUpdateThread();
    }
    if (batteryThread != null && Thread.State.NEW.equals(batteryThread.getState()))
    {
      batteryThread.start();
    }
  }

  /**
   * In the bound state the row labels switch to their bound texts and the device details are
   * filled in. showUnboundState switches them back and blanks the details.
   */
  private void showBoundState()
  {
    bindNameText.setText(getString(R.string.akey_unbind));
    bindStateText.setText(getString(R.string.is_bind));
    updateInfo();
  }

  private void showUnboundState()
  {
    bindNameText.setText(getString(R.string.akey_bind));
    bindStateText.setText(getString(R.string.not_bind));
    clearInfo();
  }

  /**
   * Branches on judgeAKeyBinding. State 3 makes sure the key is bound, then opens key input with
   * request 78. State 2 leads to unbinding. Any other state needs an initialized key, then opens
   * either the passcode screen (request 40) or key input (request 80), depending on the passcode
   * switch. The busy flag is set before branching.
   */
  private void bindAKey()
  {
    int state = AKeyManager.getInstance().judgeAKeyBinding(abKey);
    setIsABKeyRuning(true);
    if (state == 3)
    {
      runWithBindCheck(new TaskRunnable()
      {
        @Override
        public void run()
        {
          ABKeyKeyInputActivity.startABKeyKeyInputActiviy(ABKeySettingActivity.this, 78, null, abKey);
        }
      });
    }
    else if (state == 2)
    {
      AKey workingAKey = AKeyManager.getInstance().getWorkingAKey();
      String type = workingAKey == null ? null : workingAKey.getType();
      // If the working key has type "akey.bt" or the manager reports an ABKey binding, the ABKey
      // unbinding dialog is used, and it clears the busy flag when dismissed or cancelled.
      // Otherwise a passcode is asked first (request 43) when the switch is on, or the manager's
      // dialog is used with the default passcode.
      if ("akey.bt".equals(type) || AKeyManager.getInstance().isBindABKey())
      {
        ABKey.showUnbindingAlertDialog(this, new DialogInterface.OnDismissListener()
        {
          @Override
          public void onDismiss(DialogInterface dialog)
          {
            checkAKeyRemoved();
            setIsABKeyRuning(false);
          }
        }, new DialogInterface.OnCancelListener()
        {
          @Override
          public void onCancel(DialogInterface dialog)
          {
            checkAKeyRemoved();
            setIsABKeyRuning(false);
          }
        });
      }
      else if (AKeyManager.getInstance().isPasscodeSwitchOn())
      {
        startPasscodeActivity(43, 1);
      }
      else
      {
        AKeyManager.getInstance().showUnbindingAlertDialog(context, StringUtils2.getDefaultPasscode(), new ResultCallback2()
        {
          @Override
          public void onResult(boolean result)
          {
            refreshBindState();
            checkAKeyRemoved();
            setIsABKeyRuning(false);
          }
        }, 1);
      }
    }
    else
    {
      if (!checkInitialized())
      {
        return;
      }
      if (AKeyManager.getInstance().isPasscodeSwitchOn())
      {
        runWithBindCheck(new TaskRunnable()
        {
          @Override
          public void run()
          {
            startPasscodeActivity(40, 256);
          }
        });
      }
      else
      {
        runWithBindCheck(new TaskRunnable()
        {
          @Override
          public void run()
          {
            ABKeyKeyInputActivity.startABKeyKeyInputActiviy(ABKeySettingActivity.this, 80, null, abKey);
          }
        });
      }
    }
  }

  /**
   * Input is limited to 8 characters on one line. Both buttons dismiss the dialog and clear the
   * busy flag if the key is still registered; only the OK button goes on to modifyDeviceName. The
   * dialog is tracked and shown only if the activity is not finishing.
   */
  private void showModifyNameDialog()
  {
    final InputDialog dialog = new InputDialog(this);
    dialog.setTitle(R.string.abkey_modifydevicename);
    dialog.setCanceledOnTouchOutside(false);
    dialog.setButtons(new int[]{R.string.cancel, R.string.ok}, new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {

        int id = v.getId();
        if (id == InputDialog.SECOND_BUTTON_ID)
        {
          dialog.dismiss();
          if (!checkAKeyRemoved())
          {
            setIsABKeyRuning(false);
            String deviceName = dialog.getInputText();
            modifyDeviceName(deviceName);
          }

        }
        else if (id == InputDialog.FIRST_BUTTON_ID)
        {
          dialog.dismiss();
          if (!checkAKeyRemoved())
          {
            setIsABKeyRuning(false);
          }
        }
      }
    });
    dialog.setMaxInputLength(8);
    dialog.setMaxInputLines(1);
    if (!isFinishing())
    {
      trackDialog(dialog);
      dialog.show();
    }
  }

  /**
   * Sorts the name into three cases. A blank name after trim gives 3 and a toast. A name of at
   * most 8 bytes gives 1 and is applied. A longer name gives 2 and the too-long dialog.
   */
  private void modifyDeviceName(final String name)
  {
    if (name == null)
    {
      return;
    }
    int t = -1;
    // 不允许为空
    if (name.trim().isEmpty())
    {
      t = 3;
    }
    else
    {
      // at most 8 bytes fit as the device name
      t = name.getBytes().length <= 8 ? 1 : 2;
    }
    switch (t)
    {
      case 1:
        // The label and the DeviceInfo change before the device confirms. The write then runs on a
        // new thread. If it returns false or throws, message 113 carries oldName back to the main
        // thread to undo the change.
        final String oldName = nameText.getText().toString();
        abKey.getBleDeviceInfo().setSystemId(name);
        nameText.setText(name);
        new Thread()
        {
          @Override
          public void run()
          {
            boolean result = false;
            try
            {
              result = abKey.setDivceName(name);
            }
            catch (Exception e)
            {
              e.printStackTrace();
            }
            if (!result)
            {
              handler.sendMessage(handler.obtainMessage(113, oldName));
            }
          }
        }.start();
        break;
      case 2:
        showNameTooLongDialog();
        break;
      case 3:
        Toast.makeText(this, getResources().getString(R.string.abkey_modifydevicename_error_2), Toast.LENGTH_SHORT).show();
        break;
      default:
        break;
    }
  }

  /**
   * The dialog has only one button, so checking against InputDialog.FIRST_BUTTON_ID covers its
   * only click.
   */
  private void showNameTooLongDialog()
  {
    final BaseDialog dialog = new BaseDialog(this);
    dialog.setTitle(R.string.abkey_modifydevicename);
    dialog.setContent(R.string.abkey_modifydevicename_error_1);
    dialog.setButtons(new int[]{R.string.ok}, new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        int id = v.getId();
        if (id == InputDialog.FIRST_BUTTON_ID)
        {
          dialog.dismiss();
        }
      }
    });
    trackDialog(dialog);
    dialog.show();
  }

  /**
   * Only state 1 from judgeAKeyBinding counts as bound to this key. Every other state returns
   * false, and both outcomes are logged.
   */
  private boolean isBoundToThisAKey()
  {
    int state = AKeyManager.getInstance().judgeAKeyBinding(abKey);
    if (state == 1)
    {
      Logger.e(ABKeySettingActivity.class.getSimpleName(), "CASE_BINDED_AND_AKEY_SAME");
      return true;
    }
    else
    {
      Logger.e(ABKeySettingActivity.class.getSimpleName(), "no same!");
      return false;
    }

  }

  private void clearInfo()
  {
    batteryLevelText.setText("");
    serialNumberText.setText("");
    macText.setText("");
    capacityText.setText("");
    firmwareVersionText.setText("");
    nameText.setText("");
  }

  /**
   * Without device info every field is blanked. The battery text is written only when
   * getBatteryLevelCount is 1 or 3; otherwise the previous text stays. A systemId of exactly
   * "ABKEY" is shown as the localized default name, and the MAC row shows the key's path.
   */
  private void updateInfo()
  {
    DeviceInfo deviceInfo = abKey.getBleDeviceInfo();
    if (null == deviceInfo)
    {
      clearInfo();
      return;
    }
    int bLCount = deviceInfo.getBatteryLevelCount();

    if (bLCount == 1 || bLCount == 3)
    {
      String bLText = deviceInfo.getBatteryLevel() + "%";
      batteryLevelText.setText(bLText);
    }
    serialNumberText.setText(deviceInfo.getSerialNumber());
    macText.setText(abKey.getPath());
    String capacityLabel = String.format(getString(R.string.capacity), deviceInfo.getCapacity());
    capacityText.setText(capacityLabel);
    firmwareVersionText.setText(deviceInfo.getFirmwareRevision());
    String systemId = deviceInfo.getSystemId();
    String deviceName = "ABKEY".equals(systemId) ? getString(R.string.abkey_default_name) : systemId;
    nameText.setText(deviceName);
    Logger.i(ABKeySettingActivity.class.getSimpleName(), "SoftwareRevision is:" + deviceInfo.getSoftwareRevision());
    Logger.i(ABKeySettingActivity.class.getSimpleName(), "HardwareRevision is:" + deviceInfo.getHardwareRevision());
  }

  /**
   * Polls the key's battery level. Each pass first refreshes the abKey reference, then asks for
   * the level when the key is bound here, initialized and connected. On success it posts
   * updateInfo to the main thread. It waits up to 20 s between passes and leaves the loop once
   * destroy has set the flag.
   */
  private class BatteryUpdateThread extends Thread
  {
    private Lock      lock      = new ReentrantLock();
    private Condition condition = lock.newCondition();
    private boolean   destroyed = false;

    public BatteryUpdateThread()
    {
      super("UpdateBatteryThread");
    }

    public void notifyThread()
    {
      ThreadWaitUtils.notifyThread(lock, condition);
    }

    public void destroy()

    {
      // The flag is only read at the end of each pass, after the wait. The two interrupts, 5 ms
      // apart, are aimed at the wait in progress. Exceptions from interrupt are ignored.
      destroyed = true;

      try

      {
        interrupt();
      }

      catch (Exception e)
      {

      }


      try
      {
        Thread.sleep(5);
      }
      catch (InterruptedException e)
      {
        e.printStackTrace();
      }


      try
      {
        interrupt();
      }
      catch (Exception e)
      {

      }
    }

    @Override
    public void run()
    {
      do
      {
        try
        {
          refreshAKey();
          // Short-circuit order means lookBatteryLevel, the only call that talks to the device,
          // runs only after the cheaper checks pass. The refreshAKey call before it picks up a
          // replaced key object for the same path.
          if (isBoundToThisAKey() && abKey.isBindingBeforeInit() && abKey.isConnected() && abKey.lookBatteryLevel())
          {
            runOnUiThread(new Runnable()
            {
              @Override
              public void run()
              {
                updateInfo();
              }
            });
          }
        }
        catch (BaseABKey.NotAccessException e)
        {
          e.printStackTrace();
        }
        // The wait lasts at most 20,000 ms. notifyThread signals the same condition and can end it
        // early.
        ThreadWaitUtils.waitThread(lock, condition, 20 * 1000L);
      }
      while (!destroyed);
      Logger.i(ABKeySettingActivity.class.getSimpleName(), "mUpdateBatteryLevelThread destroy");
    }
  }

  public synchronized boolean isABKeyRuning()
  {
    return abKeyRunning;
  }

  public synchronized void setIsABKeyRuning(boolean isABKeyRuning)
  {
    this.abKeyRunning = isABKeyRuning;
  }

  /**
   * Does nothing if the manager no longer holds the key's path. An initialized key runs the task
   * at once. Otherwise BindABKeyTask runs first. On success this screen's listener is put into all
   * three slots and the task runs. On failure the key is disconnected, the screen closes if the
   * key is gone, and the busy flag is cleared.
   */
  private void runWithBindCheck(final TaskRunnable task)
  {
    AKeyManager aKeyManager = AKeyManager.getInstance();
    if (aKeyManager.getAKey(abKey.getPath()) == null)
    {
      return;
    }
    if (abKey.isBindingBeforeInit())
    {
      task.run();
    }
    else
    {
      new BindABKeyTask(this, abKey, new ResultCallback2()
      {
        @Override
        public void onResult(boolean result)
        {
          if (result)
          {
            abKey.setOnABKeyDisconnectedListener(abKeyListener);
            abKey.setOnReconnectionExceptionListener(abKeyListener);
            abKey.setOnKeyListener(abKeyListener);
            task.run();
          }
          else
          {
            Logger.e("BluetoothBleService", "ABKeySettingActivity open error " + " disconnectABKey");
            abKey.disconnectABKey(false);
            checkAKeyRemoved();
            setIsABKeyRuning(false);
          }
        }
      }).exec();
    }
  }

  /**
   * Closes the screen when AKeyManager no longer has a key under this path. Callers use the true
   * result to skip any further UI work.
   */
  private boolean checkAKeyRemoved()
  {
    AKeyManager aKeyManager = AKeyManager.getInstance();
    if (aKeyManager.getAKey(abKey.getPath()) == null)
    {
      finish();
      return true;
    }
    return false;
  }

  /**
   * Posts the toast to the main thread, so firmware and device callbacks can call it from any
   * thread. showToastRes shows the toast directly, so it belongs on the main thread.
   */
  private void showToastOnUiThread(final String message)
  {
    runOnUiThread(new Runnable()
    {
      @Override
      public void run()
      {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
      }
    });
  }

  private void showToastRes(final int messageId)
  {
    Toast.makeText(context, messageId, Toast.LENGTH_SHORT).show();
  }

  /**
   * Treats the key as lost. Its path is blacklisted, secure mode is closed for the ABKey binding
   * type, the key is deleted from the manager and a status-change broadcast goes out. Then the
   * broadcast for the given type is sent, AbKeyDisconnectedEvent is posted and a toast is shown.
   * Type 0 means a reconnection exception and type 1 a disconnect. Polling stops in either case,
   * and the screen finishes only when no operation is marked as running.
   */
  private void handleExceptionOrDisconnect(int type)
  {
    Logger.e(ABKeySettingActivity.class.getSimpleName(), "handleExceptionOrDisconnect type is " + type);
    String message = null;
    String action = "";
    AKeyManager.getInstance().addBlackList(abKey.getPath());
    AKeyManager.getInstance().bindTypeIsABKeyCloseSecMode();
    AKeyManager.getInstance().delAKey(abKey.getPath());
    Intent statusIntent = new Intent(Constants.aukeyStatusUpdateAction);
    statusIntent.putExtra("aukey.status.key", "aukey.status.attached.changed");
    sendBroadcast(statusIntent);
    switch (type)
    {
      case 0:
        message = getString(R.string.abkey_reconnection_exception);
        action = ABKeyKeyInputActivity.actionAbkeyReconnectionException;
        break;
      case 1:
        message = getString(R.string.abkey_disconnected);
        action = ABKeyKeyInputActivity.actionStateDisconnect;
        break;
    }
    destroyBatteryThread();
    sendBroadcast(new Intent(action));
    EventBus.getDefault().post(new AbKeyDisconnectedEvent());
    showToastOnUiThread(message);
    if (!isABKeyRuning())
    {
      finish();
    }

  }

  /**
   * Returns false with a hint toast while the key has not finished its setup (isBindingBeforeInit
   * is false). The bind, locate, rename and update paths all stop on that result.
   */
  private boolean checkInitialized()
  {
    if (!abKey.isBindingBeforeInit())
    {
      showToastOnUiThread(getResources().getString(R.string.abkey_initing_hint));
      return false;
    }
    return true;
  }

  /**
   * Stops the thread and clears the field, so the next startBatteryThread builds a new thread
   * instead of trying to restart a finished one.
   */
  private void destroyBatteryThread()
  {
    if (batteryThread != null)
    {
      batteryThread.destroy();
      Logger.i(ABKeySettingActivity.class.getSimpleName(), "destroyBatteryThread");
      batteryThread = null;
    }
  }

  /**
   * Also stops polling when the key is no longer bound here. The title bar style is always
   * refreshed at the end, because the security mode can change along with the binding.
   */
  private void refreshBindState()
  {
    if (isBoundToThisAKey())
    {
      showBoundState();
    }
    else
    {
      destroyBatteryThread();
      showUnboundState();
    }
    updateTitleStyle();
  }

  /**
   * The bind-init action refreshes the key reference and then the labels. The Bluetooth-close
   * action closes the screen. Any other action is only logged.
   */
  private BroadcastReceiver receiver = new BroadcastReceiver()
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();

      if (UPDATE_BINDED_INIT_ACTION.equals(action))
      {
        Logger.i(ABKeySettingActivity.class.getSimpleName(), "ACTION_UPDATE_BINDED_INIT");
        refreshAKey();
        refreshBindState();
      }
      else if (Constants.abkeyBluetoothCloseAction.equals(action))
      {
        finish();
      }
      else
      {
        Logger.i(ABKeySettingActivity.class.getSimpleName(), "rec other broadcast action :" + action);
      }

    }
  };

  /**
   * The flag is set before registering, so unregisterAKeyReceiver tries to unregister whenever
   * registration was attempted.
   */
  private void registerAKeyReceiver()
  {
    receiverRegistered = true;
    IntentFilter filter = new IntentFilter();
    filter.addAction(UPDATE_BINDED_INIT_ACTION);
    filter.addAction(Constants.abkeyBluetoothCloseAction);
    registerReceiver(receiver, filter);
  }


  private void unregisterAKeyReceiver()
  {
    if (receiverRegistered)
    {
      unregisterReceiver(receiver);
    }
  }


  /**
   * Ignores null dialogs, and ignores all dialogs once onDestroy has cleared the map. Using the
   * hashCode as the key means each distinct dialog object normally gets its own entry.
   */
  private void trackDialog(Dialog dialog)
  {
    if (null != dialogs && null != dialog)
    {
      dialogs.put(dialog.hashCode(), dialog);
    }
  }

  /**
   * Dismisses only the dialogs still showing. The map is then dropped, so later trackDialog calls
   * do nothing.
   */
  private void dismissTrackedDialogs()
  {
    if (dialogs != null)
    {
      int N = dialogs.size();
      for (int i = 0; i < N; i++)
      {
        Dialog dialog = dialogs.valueAt(i);
        if (dialog != null && dialog.isShowing())
        {
          dialog.dismiss();
        }
      }
      dialogs = null;
    }
  }

  @Override
  protected void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);

  }

  /**
   * AKeyManager.isSecurity chooses between the secure and non-secure color and selector for the
   * header and the back button.
   */
  private void updateTitleStyle()
  {
    View head = findViewById(R.id.main_head);
    if (AKeyManager.isSecurity())
    {
      head.setBackgroundColor(getResources().getColor(R.color.sec_title_unpress));
      titleBackButton.setBackgroundResource(R.drawable.sec_title_selector);
    }
    else
    {
      head.setBackgroundColor(getResources().getColor(R.color.unsec_title_unpress));
      titleBackButton.setBackgroundResource(R.drawable.unsec_title_selector);
    }
  }

  /**
   * The dialog stays cancelable, and cancelling it stops the running check thread. The download
   * dialog is not cancelable.
   */
  private void showFirmwareCheckProgress()
  {
    progressDialog = new ProgressDialog(context);
    progressDialog.setMessage("");
    progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
    {
      @Override
      public void onCancel(DialogInterface arg0)
      {
        cancelFirmwareCheck();
      }
    });
    trackDialog(progressDialog);
    progressDialog.show();
  }

  private void showDownloadProgress()
  {
    downloadDialog = new ProgressDialog(context);
    downloadDialog.setMessage(context.getString(R.string.abkey_update_downing_firmware));
    downloadDialog.setCancelable(false);
    downloadDialog.setCanceledOnTouchOutside(false);
    trackDialog(downloadDialog);
    downloadDialog.show();
  }

  /**
   * Sends the device's hardware revision as the current version, not the firmware revision shown
   * on screen. Then it starts a FirmwareInfoThread that reports to requestCompleteListener.
   */
  private void startFirmwareCheck(DeviceInfo deviceInfo)
  {

    if (deviceInfo == null)
    {
      Logger.w(ABKeySettingActivity.class.getSimpleName(), "BleDeviceInfo is " + " null");
      return;
    }

    Logger.w(ABKeySettingActivity.class.getSimpleName(), "BleDeviceInfo is " + " null" + deviceInfo.getHardwareRevision());
    String currentVersion = deviceInfo.getHardwareRevision();
    firmwareRequest.setCurrent_version(currentVersion);
    firmwareCheckTask = new FirmwareInfoThread(firmwareRequest);
    firmwareCheckTask.setHandler(handler);
    firmwareCheckTask.setOnCompleteListener(requestCompleteListener);
    firmwareCheckTask.start();
  }

  /**
   * Does nothing if no check has been started yet. Otherwise the last check thread is destroyed.
   */
  private void cancelFirmwareCheck()
  {
    if (firmwareCheckTask != null)
    {
      firmwareCheckTask.destroy();
    }
  }

  /**
   * An IOException while reading the file counts as a mismatch, so a missing or unreadable
   * download never reaches flashing.
   */
  private boolean checkFirmwareMd5(String path, String md5)
  {
    try
    {
      return HashUtils.checkMD5(md5, new File(path));
    }
    catch (IOException e)
    {
      e.printStackTrace();
      return false;
    }
  }

  /**
   * Replaces abKey with the manager's current object for the same path. If the lookup gives null
   * or a key that is not an ABKey, the old reference is kept.
   */
  private void refreshAKey()
  {
    AKeyManager aKeyManager = AKeyManager.getInstance();
    AKey aKey = aKeyManager.getAKey(abKey.getPath());
    if (aKey == null || !(aKey instanceof ABKey))
    {
      return;
    }
    abKey = (ABKey) aKey;

  }

  /**
   * Saves the disconnect and reconnection-exception listeners before installing this screen's
   * listener, so onDestroy can restore them. The key listener is replaced without being saved.
   */
  private void registerAKeyListeners()
  {
    prevDisconnectedListener = abKey.getOnABKeyDisconnectedListene();
    prevExceptionListener = abKey.getOnReconnectionExceptionListener();
    abKey.setOnABKeyDisconnectedListener(abKeyListener);
    abKey.setOnReconnectionExceptionListener(abKeyListener);
    abKey.setOnKeyListener(abKeyListener);
  }

  /**
   * Clears the battery level cached in the key's device info, if there is any, so a later screen
   * does not show a stale value.
   */
  private void clearBatteryLevel()
  {
    DeviceInfo deviceInfo = null;
    if (abKey != null)
    {
      deviceInfo = abKey.getBleDeviceInfo();
    }
    if (null != deviceInfo)
    {
      deviceInfo.clearBatteryLevel();
    }
  }

  /**
   * Dismisses an unbind dialog that is still showing before opening a new one, so at most one is
   * shown. If unbinding succeeds the labels are refreshed; in every case the screen closes if the
   * key is gone and the busy flag is cleared.
   */
  private synchronized void showUnbindDialog(String passcode)
  {
    if (unbindDialog != null && unbindDialog.isShowing())
    {
      unbindDialog.dismiss();
    }
    unbindDialog = AKeyManager.getInstance().showUnbindingAlertDialog(this, passcode, new ResultCallback2()
    {

      @Override
      public void onResult(boolean result)
      {
        if (result)
        {
          refreshBindState();
        }
        checkAKeyRemoved();
        setIsABKeyRuning(false);
      }
    }, 256);
  }

  /**
   * Turns the key's callbacks into handleExceptionOrDisconnect types: an exception becomes 0 and a
   * disconnect becomes 1.
   */
  private class ABKeyListener extends BaseABKey.ABKeyListener
  {

    @Override
    public void onException()
    {
      handleExceptionOrDisconnect(0);

    }

    @Override
    public void onDisconnected()
    {
      handleExceptionOrDisconnect(1);
    }

  }

}
