/*
 * Searches public group rooms page by page and turns the PublicMucGetResponse reply into Group
 * objects with owner and membership filled in. The four-argument constructor builds a request
 * whose child carries a Base64-encoded PublicMucGetRequest with filter, index, length and the
 * public-switch flag. The no-argument constructor, used by the nested provider, builds the reply
 * side with no search key. parseResponse decodes each non-whitespace text event. Only when the
 * return code is 0 does it record the server's total and append one Group per room entry. Both
 * constructors read the server domain and the current user from the managers, so those must be
 * ready first.
 */
package app.smack;

import ak.codec.Base64Codec;

import app.im.module.Group;
import app.im.sdk.manager.AppConfigManager;
import app.im.sdk.manager.UserManager;
import app.im.sdk.manager.GroupManager;
import app.utils.Logger;

import android.text.TextUtils;

import com.asim.protobuf.Akeychat;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

//auxiliary to QueryPublicGroupExtension
//query public mucroom
public class PublicMucQueryIQ extends IQ {
    private boolean isRequest = false;
    private String resultText;
    /**
     * index and length are sent as the request's index and len. They stay 0 in reply instances.
     */
    private int index;
    private int length;
    private final boolean checkPublicSwitch;
    private final String searchKey;
    /**
     * Taken from the reply's own total field rather than counted from the list. It can therefore
     * differ from the number of groups added, for example when some rooms fail to convert.
     */
    private long totalCount;
    private Akeychat.PublicMucGetResponse response;

    public long getTotalCount() {
        return totalCount;
    }

    public List<Group> getmPublicGroups() {
        return publicGroups;
    }

    /**
     * Null until a reply with return code 0 arrives. It is then created once and appended to
     * across text events.
     */
    private List<Group> publicGroups;

    public PublicMucQueryIQ(String searchKey, int index, int length, boolean checkPublicSwitch) {
        super("publicmuc", "http://messenger.example/protocol/xmpp/iq/publicmuc");
        this.setType(Type.get);
        this.setTo(AppConfigManager.getInstance().getServer().getXmppDomain());
        this.setFrom(UserManager.getInstance().getUserMe().getJID());
        this.searchKey = searchKey;
        this.index = index;
        this.length = length;
        this.isRequest = true;
        this.checkPublicSwitch = checkPublicSwitch;
    }

    public PublicMucQueryIQ() {
        super("publicmuc", "http://messenger.example/protocol/xmpp/iq/publicmuc");
        this.setType(Type.get);
        this.setTo(AppConfigManager.getInstance().getServer().getXmppDomain());
        this.setFrom(UserManager.getInstance().getUserMe().getJID());
        this.searchKey = null;
        this.isRequest = false;
        this.checkPublicSwitch = false;
    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        xml.append(">");

        if (isRequest) {
            Akeychat.PublicMucGetRequest.Builder req = Akeychat.PublicMucGetRequest.newBuilder();
            String searchKey = this.searchKey;;
            // Null and empty keys are both sent as an empty filter, because generated protobuf
            // setters throw NullPointerException on null.
            if(TextUtils.isEmpty(searchKey)){
                searchKey = "";
                Logger.i("QueryPublicGroupExtension", "we set null search key");
            }

            req.setFilter(searchKey);
            // The request always carries all four fields, in the order the builder sets them.
            req.setCheckPublicSwitch(this.checkPublicSwitch);
            req.setIndex(this.index);
            req.setLen(this.length);
            xml.optElement("req", Base64Codec.encodeBytes(req.build().toByteArray()));
        } else {
            // Reply-side instances echo the raw text only once some has been received.
            if (null != resultText) {
                xml.optElement("result", resultText);
            }
        }
        return xml;
    }

    protected void parseResponse(XmlPullParser parser) throws Exception {
        try {
            resultText = parser.getText();
            response = Akeychat.PublicMucGetResponse.parseFrom(Base64Codec.decode(resultText));
            if(null != response) {
                if( response.getResult().getReturnCode() == 0){
                    if(null == this.publicGroups){
                        this.publicGroups = new ArrayList<>();
                    }

                    totalCount = response.getTotalCount();
                    for(Akeychat.MucroomBasicSearchInfo muc : response.getPublicMucListList()){
                        if(null != muc){
                            // Each room is converted in its own try. If building the group or its
                            // owner throws, that room is left out and the loop goes on.
                            try {
                                Group group = GroupManager.getInstance().generateAGroup(muc.getMucroom());
                                group.setmOwner(UserManager.getInstance().generateAStranger(muc.getOwner()));
                                // Membership comes from the reply, so it reflects the server's
                                // view of the current user.
                                group.setMember(muc.getIsMember());
                                publicGroups.add(group);
                            }catch (Exception excep){
                                excep.printStackTrace();
                            }
                        }
                    }
                }
            }
        }catch(Exception excep){
            excep.printStackTrace();
            Logger.w("QueryPublicGroupExtension", "encounter excp in parse results" + excep.getMessage());
        }
    }

    public static class PublicMucProvider extends IQProvider {
        @Override
        public IQ parse(XmlPullParser parser, int i) throws Exception {
            PublicMucQueryIQ iq = new PublicMucQueryIQ();
            boolean done = false;
            while (!done) {
                int eventType = parser.next();

                // Each non-whitespace text event until the closing publicmuc tag goes through parseResponse.
                if (eventType == XmlPullParser.TEXT && !parser.isWhitespace()) {
                    iq.parseResponse(parser);
                } else if (eventType == XmlPullParser.END_TAG
                        && parser.getName().equals("publicmuc")) {
                    done = true;
                }
            }

            return iq;
        }

    }
}
