/*
 * Searches the server for which phone contacts have accounts and builds a sectioned list for the
 * add-users screen. The background step loads the phone contacts, turns each number into a name
 * and sends them all in one search IQ. It then waits for the reply for the default Smack timeout.
 * It returns a status code that handleResult acts on in the UI thread: 0 for a built list, 6 for
 * no reply or any exception, 8 for no contacts. Results 0 and 8 cast the activity to
 * AddUsersActivity, so the caller must pass one.
 */
package ak.im.task;

import app.im.AppContext;
import app.im.R;
import app.im.Constants;
import app.im.module.User;
import app.im.sdk.manager.UserManager;
import app.im.sdk.manager.ConnectionManager;
import ak.im.ui.activity.OldActivity;
import ak.im.ui.activity.AddUsersActivity;
import ak.im.ui.activity.IBaseActivity;
import app.utils.ContactComparator;
import app.utils.Logger;
import app.utils.StringUtils2;
import app.smack.MultiUserSearchIq;
import ak.view.ConfirmDialog;

import android.os.AsyncTask;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.StanzaCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.StanzaIdFilter;
import org.json.JSONArray;

public class SearchContactsTask extends AsyncTask<String, Integer, Integer> {

    private IBaseActivity progressView;
    private OldActivity activity;
    private String keyword = null;
    /**
     * Filled by queryContacts on the background thread and read by handleResult only after
     * doInBackground has returned.
     */
    private List<User> contactUsers = new ArrayList<User>();

	public SearchContactsTask(OldActivity activity, IBaseActivity progressView) {
		this.activity = activity;
		this.progressView = progressView;
	}

    public void stopProgress(){
        progressView.dismissPGDialog();
    }
	@Override
    protected void onPreExecute(){
        // The dialog is shown before any background work starts and stays up until a result code
        // other than 0 dismisses it.
        progressView.showPGDialog(null, AppContext.get().getString(R.string.searching_contacts));
        super.onPreExecute();
    }

    @Override
    protected Integer doInBackground(String... params) {
    	// Must run before queryContacts, which reads getPhoneContacters right away.
    	UserManager.getInstance().initPhoneContacts();
        return queryContacts();
    }


    @Override
    protected void onProgressUpdate(Integer... values) {
        handleProgress(values);
    }

    @Override
    protected void onPostExecute(Integer result) {
        handleResult(result);
    }

    /**
     * Progress hook; does nothing by default.
     */
    protected void handleProgress(Integer ... progress){
    }

    /**
     * Case 0 does not dismiss the progress dialog here, while 6, 7 and 8 do; any other code does
     * nothing at all.
     */
    protected void handleResult( Integer result) {
        switch (result){
        case 0:
    		((AddUsersActivity)activity).setContactUsers(contactUsers);
    		((AddUsersActivity)activity).refresh();
            break;
        case 6:
            progressView.dismissPGDialog();
            Toast.makeText(activity, activity.getResources().getString(R.string.message_server_unavailable),Toast.LENGTH_SHORT).show();
            break;
        case 7:
            progressView.dismissPGDialog();
            Toast.makeText(activity,activity.getResources().getString(R.string.unrecoverable_error), Toast.LENGTH_SHORT).show();
            break;
        case 8:
            progressView.dismissPGDialog();
            ((AddUsersActivity)activity).setNoneResults();
            final ConfirmDialog dialog=  new ConfirmDialog(activity);
            dialog.setTitle(R.string.search_result).setMessage(R.string.searched_nothing)
                    .setCanceledOnTouchOutside(true).setPositiveButton(R.string.ok, v -> dialog.dismiss()).show();
            break;
        default:
            break;
         }
        super.onPostExecute(result);
    }

    @SuppressWarnings("unchecked")
    private Integer queryContacts() {

    	Logger.d("SearchContactsTask", "start PhoneContacter");

    	// Holds one name per phone number key; names the server returns are removed below, so only
    	// unmatched contacts remain in it.
    	ArrayList<String> qNames = new ArrayList<String>();
      	 
         XMPPConnection connection =ConnectionManager.getInstance().getConnection();
         for(String qNum : UserManager.getInstance().getPhoneContacters().keySet()){
     		qNames.add(StringUtils2.getNameByCellphone(qNum));
         }
         // No contacts means no request is sent; result 8 shows the "searched nothing" dialog.
         if(qNames.size() == 0){
 	        return 8;
         }

        try {
            MultiUserSearchIq multiUserSearchIq = new MultiUserSearchIq(qNames);
            // The collector is created before sending, so a fast reply that matches the stanza id
            // is not missed.
            StanzaCollector stanzaCollector = connection.createStanzaCollector(new StanzaIdFilter(multiUserSearchIq.getStanzaId()));
            try {
                connection.sendStanza(multiUserSearchIq);
                // nextResult returns null on timeout; the finally block cancels the collector on
                // every path, including exceptions.
                multiUserSearchIq = stanzaCollector.nextResult(SmackConfiguration.getDefaultReplyTimeout());
            } finally {
                // Cancel the collector.
                stanzaCollector.cancel();
            }
            
            if(multiUserSearchIq ==null){
            	return 6;
            }

            JSONArray jsonArr = multiUserSearchIq.getUsers();

            List<User> nnUsers = new ArrayList<User>();
            List<User> rrUsers = new ArrayList<User>();
            List<User> fUsers = new ArrayList<User>();

            // Each entry needs "friend", "name" and "nick" strings. A missing key throws
            // JSONException, which the catch below turns into 6 and drops the partial lists.
            for(int i=0; i<jsonArr.length(); i++){
            	 String isFriend = jsonArr.getJSONObject(i).getString("friend");
            	 String name  = jsonArr.getJSONObject(i).getString("name");
            	 String nick = jsonArr.getJSONObject(i).getString("nick");
                 String cellphone = StringUtils2.getCellphoneByName(name);
                 // Matched names leave qNames, so the names still in it are later built into
                 // pUsers.
                 qNames.remove(name);
                
                 User user = new User();
                 user.setPhoneNumber(cellphone);
                 user.setPhoneName(UserManager.getInstance().getPhoneContacters().get(cellphone));
                 user.setNickName(nick);
		         // A "friend" value other than "yes" or "no" builds a User that joins no list and
		         // is dropped.
		         if(isFriend.equals("yes")){
		        	 user.setContacFriend(Constants.friendUsersKey);
		        	 fUsers.add(user);
		         }else if(isFriend.equals("no")){
                    // The JID is set only for non-friends, because isRequestAddUser needs it to
                    // tell pending requests apart.
                    user.setJID(StringUtils2.getJidByName(name));
		        	if(UserManager.isRequestAddUser(user.getJID())){
		        		rrUsers.add(user);
                         user.setContacFriend(Constants.requestedAddUsersKey);
		        	}else{
		        		user.setContacFriend(Constants.contactUsersKey);
		        		nnUsers.add(user);
		        	}
		         }

            }
            
           List<User> pUsers = AddUsersActivity.filledUsers(qNames);

            // Only the phone-only group is sorted; the server groups keep the order of the
            // response.
            Collections.sort(pUsers, new ContactComparator());

            
            // Each non-empty group is preceded by a blank User whose contacFriend is a title key,
            // giving the order contacts, phone, requested, friends. For example, one "no" user
            // with no pending request and one "yes" user give [contact title, that user, friend
            // title, that user], plus a phone section if pUsers is non-empty.
            if(nnUsers.size()>0){
            	User u = new User();
            	u.setContacFriend(Constants.contactUsersTitleKey);
            	contactUsers.add(u);
            	contactUsers.addAll(nnUsers);
            }
            if(pUsers.size()>0){
            	User u = new User();
            	u.setContacFriend(Constants.phoneUsersTitleKey);
            	contactUsers.add(u);
            	contactUsers.addAll(pUsers);
            }
            if(rrUsers.size()>0){
            	User u = new User();
            	u.setContacFriend(Constants.requestedAddUserTitleKey);
            	contactUsers.add(u);
            	contactUsers.addAll(rrUsers);
            }
            if(fUsers.size()>0){
            	User u = new User();
            	u.setContacFriend(Constants.friendUsersTitleKey);
            	contactUsers.add(u);
            	contactUsers.addAll(fUsers);
            }

        } catch (Exception e) {
        	e.printStackTrace();
            Logger.d("SearchContactsTask", "select phone error");
            return 6;
        }

        Logger.d("SearchContactsTask", "end PhoneContacter");
        return 0;
    }
}
