/*
 * Searches public users page by page and turns the PublicUserGetResponse reply into User objects
 * and a total count. The public four-argument constructor builds a request whose child carries a
 * Base64-encoded PublicUserGetRequest with filter, index, length and the public-check flag. The
 * private no-argument constructor exists for the nested provider, which feeds each non-whitespace
 * text event to parseResponse until the closing publicuser tag. No return code is checked while
 * decoding: totalCount and the user list are filled from whatever the reply holds.
 */
package app.smack;

import ak.codec.Base64Codec;

import app.im.module.User;
import app.im.sdk.manager.AppConfigManager;
import app.im.sdk.manager.UserManager;
import app.utils.Logger;

import android.text.TextUtils;

import com.asim.protobuf.Akeychat;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

//auxiliary to query public users
public class PublicUserQueryIQ extends IQ {
    private boolean isRequest = false;
    private int startIndex;
    private int length;
    private String resultText;
    /**
     * Sent as the request's check-public switch. The constructor unboxes a Boolean, so a null
     * argument throws NullPointerException.
     */
    private boolean checkPublic;

    public long getTotalCount() {
        return totalCount;
    }

    private long totalCount;

    public List<User> getPublicUsers() {
        return publicUsers;
    }

    /**
     * Stays null when the reply lists no users. It is created at the first entry and appended to
     * across text events.
     */
    private List<User> publicUsers;
    private final String searchKey;

    public PublicUserQueryIQ(String searchKey, int index, int length, Boolean checkPublic) {
        super("publicuser","http://messenger.example/protocol/xmpp/iq/publicuser");
        this.setType(Type.get);
        this.setTo(AppConfigManager.getInstance().getServer().getXmppDomain());
        this.setFrom(UserManager.getInstance().getUserMe().getJID());
        this.searchKey = searchKey;
        this.startIndex = index;
        // length is sent as len and startIndex as index.
        this.length = length;
        this.checkPublic = checkPublic;
        this.isRequest = true;
    }

    private Akeychat.PublicUserGetResponse response;
    /**
     * Private, so reply-side instances come only from PublicUserProvider. It still needs the
     * server domain and the current user.
     */
    private PublicUserQueryIQ() {
        super("publicuser", "http://messenger.example/protocol/xmpp/iq/publicuser");
        this.setType(Type.get);
        this.setTo(AppConfigManager.getInstance().getServer().getXmppDomain());
        this.setFrom(UserManager.getInstance().getUserMe().getJID());
        searchKey = null;
        this.isRequest = false;
    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        xml.append(">");

        if (isRequest) {
            Akeychat.PublicUserGetRequest.Builder req = Akeychat.PublicUserGetRequest.newBuilder();
            String searchKey = this.searchKey;;
            // A null or empty key becomes an empty filter, because protobuf setters throw on null.
            if(TextUtils.isEmpty(searchKey)){
                searchKey = "";
                Logger.i("QueryPublicUser", "we set null search key");
            }

            req.setFilter(searchKey);
            req.setIndex(this.startIndex);
            req.setLen(this.length);
            req.setCheckPublicSwitch(this.checkPublic);
            // The last flag in this log shows whether the caller's own key was empty, before the
            // substitution above.
            Logger.i("QueryPublicUser", "search key:" + searchKey +",start:" + startIndex + ",offset:" + length
                +",isCheckPublic:" + checkPublic + ",is null:" + TextUtils.isEmpty(this.searchKey));
            xml.optElement("req", Base64Codec.encodeBytes(req.build().toByteArray()));
        } else {
            // Reply-side instances echo the raw text only after some has been received.
            if (null != resultText) {
                xml.optElement("result", resultText);
            }
        }
        return xml;
    }

    protected void parseResponse(XmlPullParser parser) throws Exception {
        try {
            resultText = parser.getText();
            response = Akeychat.PublicUserGetResponse.parseFrom(Base64Codec.decode(resultText));
            List<Akeychat.StrangerInfo> users = response.getPublicUserListList();
            User usr;
            // Overwritten on each text event that decodes, whatever the reply's result code.
            totalCount = response.getTotalCount();
            for (Akeychat.StrangerInfo user : users) {
                if (null == user) {
                    continue;
                }
                // Unlike the group query, there is no per-entry try. If generateAStranger throws,
                // the remaining entries of this reply are dropped, while users already added stay.
                usr = toUser(user);

                if(null == publicUsers){
                    publicUsers= new ArrayList<>();
                }
                if (null != usr) {
                    publicUsers.add(usr);
                }else{
                    Logger.w("QueryPublicUser", "user is null:" + user.toString());
                }
            }
        }catch(Exception excep){
            // Failures are printed but not logged, and fields already filled in keep their values.
            excep.printStackTrace();
        }
    }

    public static class PublicUserProvider extends IQProvider {
        @Override
        public IQ parse(XmlPullParser parser, int i) throws Exception {
            PublicUserQueryIQ iq = new PublicUserQueryIQ();
            boolean done = false;
            while (!done) {
                int eventType = parser.next();

                if (eventType == XmlPullParser.TEXT && !parser.isWhitespace()) {
                    iq.parseResponse(parser);
                } else if (eventType == XmlPullParser.END_TAG
                        && parser.getName().equals("publicuser")) {
                    done = true;
                }
            }

            return iq;
        }

    }

    /**
     * Returns null for null input; otherwise the stranger is built by UserManager.
     */
    private User toUser(Akeychat.StrangerInfo strangerInfo){
        User usr = null;

        if(null == strangerInfo){
            Logger.w("QueryPublicUser", "info is null");
        }else{
            usr = UserManager.getInstance().generateAStranger(strangerInfo);
        }

        return usr;
    }
}
