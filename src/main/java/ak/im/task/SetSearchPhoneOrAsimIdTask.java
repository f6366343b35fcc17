/*
 * Turns searchability of the user by phone number or by id on or off on the server, then updates
 * the local switch state. The background step sends a SearchSwitchIQ and waits for the default
 * reply timeout. It returns "success", "fail" when the server refuses, or null on no reply or an
 * exception. On success, handleResult records the new state under "phonesearch" or "akeyidsearch".
 * Otherwise it shows an error toast and puts the toggle back. Both the toast and the reset happen
 * only if setCurrBtn was called before the task ran.
 */
package ak.im.task;

import app.im.R;
import app.im.sdk.manager.SyncManager;
import app.im.sdk.manager.PrivateInfoManager;
import app.im.sdk.manager.ConnectionManager;
import app.utils.Logger;
import app.smack.SearchSwitchIQ;
import ak.view.AKSwitchBtn;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.StanzaCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.StanzaIdFilter;

public class SetSearchPhoneOrAsimIdTask extends AsyncTask<Void, Integer,String> {

    private final String logTag="SetSearchPhoneOrAsimIdTask";
    private String fromJid;
    //off forbidden on able
    private String status;

    /**
     * Chooses both what the IQ switches and which privacy key is saved on success.
     */
    private boolean searchByPhone;

    private AKSwitchBtn toggleBtn;
    private Context context;

    public SetSearchPhoneOrAsimIdTask(String fromJid,
                                      String status,boolean searchByPhone,Context context) {
        this.fromJid=fromJid;
        this.status=status;
        this.searchByPhone=searchByPhone;
        this.context=context;
    }

    public void setCurrBtn(AKSwitchBtn btn){
        this.toggleBtn=btn;
    }

    /**
     * Any result other than the two error codes shows no toast but still resets the button; with
     * no button set, nothing happens.
     */
    public void resetToggleBtnStatus(String result){
        if(toggleBtn!=null){
            if ("server_err".equals(result)) {
                Toast.makeText(context,context.getResources().getString(R.string.server_error_try_later),Toast.LENGTH_SHORT).show();
            }else if("net_err".equals(result)){
                Toast.makeText(context,context.getResources().getString(R.string.net_err_op_failed),Toast.LENGTH_SHORT).show();
            }
            // Restores the state from before the request: status "off" sets the button checked,
            // and any other status sets it unchecked.
            boolean originalCondition=status.equals("off")?true:false;
            toggleBtn.setCheckedImmediatelyNoEvent(originalCondition);
        }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected String doInBackground(Void... voids) {
        return sendSearchSetting(voids);
    }

    protected String sendSearchSetting(Void... params){
        XMPPConnection connection = ConnectionManager.getInstance().getConnection();
        SearchSwitchIQ searchSwitchIQ = new SearchSwitchIQ(fromJid, status,searchByPhone,false);
        StanzaCollector stanzaCollector=connection.createStanzaCollector(new StanzaIdFilter(searchSwitchIQ.getStanzaId()));
        try {
            connection.sendStanza(searchSwitchIQ);
            searchSwitchIQ= stanzaCollector.nextResult(SmackConfiguration.getDefaultReplyTimeout());
            // The finally block below cancels again, so the collector is also released when
            // sending or waiting throws.
            stanzaCollector.cancel();
            if (searchSwitchIQ == null) {
                Logger.i(logTag,"server_unavaiable");
                return null;
            } else {
                if (searchSwitchIQ.isSuccess()) {
                    SyncManager.getSingleton().updateSyncInfo("my_private_info", searchSwitchIQ.getVersionCode());
                    return "success";
                }else {
                    return "fail";
                }
            }
        }catch (Exception e) {
            e.printStackTrace();
        } finally {
            stanzaCollector.cancel();
        }
        return null;
    }

    protected void handleResult(String result) {
        super.onPostExecute(result);
        if("success".equals(result)) {
            Logger.i(logTag,"set success");
            // Only "on" counts as enabled; any other status is saved as false.
            boolean currBtnStatus= "on".equals(status)?true:false;
            String statusKey=searchByPhone? "phonesearch":"akeyidsearch";
            PrivateInfoManager.getInstance().setPrivacySwitch(currBtnStatus,statusKey);
        } else if("fail".equals(result)){
            Logger.i(logTag,"set fail-server-fail");
            resetToggleBtnStatus("server_err");
        } else{
            Logger.i(logTag,"set fail-net err");
            resetToggleBtnStatus("net_err");
        }
    }

    @Override
    protected void onPostExecute(String result) {
        handleResult(result);
    }
}
