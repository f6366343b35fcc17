/*
 * Sends one privacy setting for the message notice sound and keeps the on-screen switch in line
 * with the server's answer. The background step sends a SetPrivacyIQ with the key and value and
 * waits for the default reply timeout. It returns true when the server accepts, false when it
 * refuses, and null on no reply or an exception. On true, the switch's current checked state is
 * saved under "pushsoundswitch". On false or null, the switch is flipped back without firing its
 * listener, so it is expected to already show the requested state when the task starts.
 */
package ak.im.task;

import app.im.sdk.manager.SyncManager;
import app.im.sdk.manager.PrivateInfoManager;
import app.im.sdk.manager.ConnectionManager;
import app.utils.Logger;
import app.smack.SetPrivacyIQ;
import ak.view.AKSwitchBtn;

import android.os.AsyncTask;

import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.StanzaCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.StanzaIdFilter;

/**
 * 设置消息通知声音的异步任务
 */
public class SetMessageNoticeSoundTask extends AsyncTask<Void, Integer, Boolean> {

    private static final String LOG_TAG="SetMessageNoticeSoundTask";

    private String key;
    private String value;
    private AKSwitchBtn noticeSoundSwitch;

    public SetMessageNoticeSoundTask(String key, String value, AKSwitchBtn switchBtn) {
        this.key = key;
        this.value = value;
        this.noticeSoundSwitch = switchBtn;

    }

    @Override
    protected Boolean doInBackground(Void... voids) {
        return sendNoticeSoundSetting(voids);
    }

    protected Boolean sendNoticeSoundSetting(Void... voids) {
        XMPPConnection connection =ConnectionManager.getInstance().getConnection();
        SetPrivacyIQ setPrivacyIQ = new SetPrivacyIQ(key, value);
        // Registered before sending so the reply carrying the same stanza id cannot slip past.
        StanzaCollector stanzaCollector = connection.createStanzaCollector(new StanzaIdFilter(setPrivacyIQ.getStanzaId()));
        try {
            connection.sendStanza(setPrivacyIQ);
            // Collect the received iq.
            setPrivacyIQ = stanzaCollector.nextResult(SmackConfiguration.getDefaultReplyTimeout());
            //Cancel the collector.
            stanzaCollector.cancel();


            // nextResult returns null when the default reply timeout passes, which counts as
            // server unavailable.
            if (setPrivacyIQ == null) {
                Logger.i(LOG_TAG, "server_unavaiable on doingBackground");
                return null;
            }else {
                if (setPrivacyIQ.isSuccess()) {
                    // After success the returned version code is stored under the
                    // "my_private_info" sync key, so later syncs see the change.
                    SyncManager.getSingleton().updateSyncInfo("my_private_info", setPrivacyIQ.getVersionCode());
                    return true;
                } else {
                    return false;
                }
            }
        } catch (Exception e) {
            // Needed because the cancel inside try is skipped when sending or waiting throws.
            stanzaCollector.cancel();
            e.printStackTrace();
        }
        return null;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        handleResult(result);
    }

    protected void handleResult(Boolean result) {
        super.onPostExecute(result);
        // Null is checked first, since unboxing a null Boolean in the test below would throw
        // NullPointerException.
        if (result == null) {
            Logger.i(LOG_TAG, "server_unavaiable on postExtion");
            noticeSoundSwitch.setCheckedImmediatelyNoEvent(!noticeSoundSwitch.isChecked());
            return;
        }
        if (result) {
            Logger.d(LOG_TAG, "set MessageNoticeSound success");
            PrivateInfoManager.getInstance().setPrivacySwitch(noticeSoundSwitch.isChecked(), "pushsoundswitch");
        } else if (!result) {
            Logger.d(LOG_TAG, "set MessageNoticeSound fail");
            noticeSoundSwitch.setCheckedImmediatelyNoEvent(!noticeSoundSwitch.isChecked());
        }
    }
}
