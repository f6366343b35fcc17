/*
 * Asks the server for the current user's online desktop sessions and turns the
 * DesktopSessionGetResponse reply into OnlineSession objects plus a count. The constructor flag
 * sets the direction. An outgoing query passes true and writes only the closed opening tag, while
 * the provider builds a false instance that can echo the raw result text. parseResponse decodes
 * each non-whitespace text event, and only a return code of 0 fills onlineSessions and totalCount.
 * Sessions that OnlineSessionsManager cannot build are skipped.
 */
package app.smack;

import ak.codec.Base64Codec;

import app.im.module.OnlineSession;
import app.im.sdk.manager.AppConfigManager;
import app.im.sdk.manager.UserManager;
import app.im.sdk.manager.OnlineSessionsManager;
import app.utils.Logger;

import com.asim.protobuf.Akeychat;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

//auxiliary to query online desktop sessions
public class OnlineSessionsQueryIQ extends IQ {
    private final String logTag = "QueryOnlineSessionsIQ";
    private boolean isRequest = false;
    private String resultText;
    /**
     * Null until a reply with return code 0 arrives. The list is created once and then appended
     * to, so several text events add up.
     */
    private List<OnlineSession> onlineSessions;
    /**
     * Number of entries in the reply's session list, counted before any are skipped. For example,
     * if 3 sessions arrive and one fails to build, totalCount is 3 while the list holds 2.
     */
    private long totalCount;

    private Akeychat.DesktopSessionGetResponse response;

    /**
     * The Boolean is unboxed on assignment, so passing null throws NullPointerException.
     */
    public OnlineSessionsQueryIQ(Boolean isRequest){
        super("desktopsession", "http://messenger.example/protocol/xmpp/iq/onlinedesktopsessions");
        this.setType(Type.get);
        this.setTo(AppConfigManager.getInstance().getServer().getXmppDomain());
        this.setFrom(UserManager.getInstance().getUserMe().getJID());
        this.isRequest = isRequest;
    }

    public long getmTotalCount() {
        return totalCount;
    }

    public List<OnlineSession> getmOnlineSessions() {
        return onlineSessions;
    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        xml.append(">");

        // Only reply-side instances echo the result, and only once text has been received.
        if (!isRequest) {
            if (null != resultText) {
                xml.optElement("result", resultText);
            }
        }
        return xml;
    }

    protected void parseResponse(XmlPullParser parser) throws Exception {
        try {
            resultText = parser.getText();
            response = Akeychat.DesktopSessionGetResponse.parseFrom(Base64Codec.decode(resultText));
            // The whole decoded reply is logged before its return code is checked.
            Logger.i(logTag, "parse response online sessions:" + response.toString());
            if(null != response) {
                if( response.getResult().getReturnCode() == 0){
                    if(null == onlineSessions){
                        onlineSessions = new ArrayList<>();
                    }

                    // Overwritten on each successful text event, while the list keeps growing.
                    totalCount = response.getDesktopsessionsCount();
                    for(Akeychat.DesktopDessionInfo desktopDessionInfo : response.getDesktopsessionsList()){
                        if(null != desktopDessionInfo){
                            // Each entry has its own try, so one session that fails to convert
                            // does not drop the rest.
                            try {
                                OnlineSession onlineSession = OnlineSessionsManager.getInstance().generateOneSession(desktopDessionInfo);
                                if(null != onlineSession)
                                    onlineSessions.add(onlineSession);
                            }catch (Exception excep){
                                excep.printStackTrace();
                            }
                        }
                    }
                }
            }
        }catch(Exception excep){
            excep.printStackTrace();
            Logger.w(logTag, "encounter excp in parse results" + excep.getMessage());
        }
    }

    public static class OnlineSessionsProvider extends IQProvider {
        @Override
        public IQ parse(XmlPullParser parser, int i) throws Exception {
            // Passing false lets a parsed reply write its result text back out. The constructor
            // still reads the domain and the current user.
            OnlineSessionsQueryIQ iq = new OnlineSessionsQueryIQ(false);
            boolean done = false;
            while (!done) {
                int eventType = parser.next();
                if (eventType == XmlPullParser.TEXT && !parser.isWhitespace()) {
                    iq.parseResponse(parser);
                } else if (eventType == XmlPullParser.END_TAG
                        && parser.getName().equals("desktopsession")) {
                    done = true;
                }
            }

            return iq;
        }

    }
}
