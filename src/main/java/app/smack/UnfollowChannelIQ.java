/*
 * Sends a set IQ that unsubscribes the current user from a channel, and parses the reply. The
 * public constructor marks the instance as a request, so getIQChildElementBuilder writes an
 * UnSubscribeChannelRequest with the channel id as inner id, Base64-encoded into req. The private
 * constructor is used by the nested provider, which passes non-whitespace text to
 * parseChildElement for decoding into an UnSubscribeChannelResponse. Both constructors read the
 * server domain and the current user's JID, so those must be available even while a reply is
 * parsed.
 */
package app.smack;

import app.im.sdk.manager.AppConfigManager;
import app.im.sdk.manager.UserManager;
import app.utils.Logger;

import ak.codec.Base64Codec;

import com.asim.protobuf.Akeychat;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

/**
 * IQ that unsubscribes the current user from a channel.
 */

public class UnfollowChannelIQ extends IQ {
    /**
     * Null for reply instances made by the provider.
     */
    private final String channelId;
    private final String logTag ="UnfollowChannelIQ";
    private boolean isRequest;
    private String result;
    /**
     * Null until a reply's text decodes.
     */
    Akeychat.UnSubscribeChannelResponse response;
    /**
     * Reply holder: isRequest stays false, so serializing it writes a result element.
     */
    private UnfollowChannelIQ(){
        super("unsubscribechannel", "http://akey.im/protocol/xmpp/iq/unsubscribechannel");
        setType(Type.set);
        setTo(AppConfigManager.getInstance().getServer().getXmppDomain());
        setFrom(UserManager.getInstance().getUserMe().getJID());
        this.channelId = null;
    }
    public UnfollowChannelIQ(String channelid){
        super("unsubscribechannel", "http://akey.im/protocol/xmpp/iq/unsubscribechannel");
        setType(Type.set);
        setTo(AppConfigManager.getInstance().getServer().getXmppDomain());
        setFrom(UserManager.getInstance().getUserMe().getJID());
        this.channelId = channelid;
        isRequest = true;
    }
    public Akeychat.UnSubscribeChannelResponse getmProtoResponse() {
        return response;
    }

    public String getResult() {
        return result;
    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        xml.append(">");
        if (isRequest) {
            Akeychat.UnSubscribeChannelRequest.Builder unSubscribeChannelRequest = Akeychat.UnSubscribeChannelRequest
                    .newBuilder();
            // Generated protobuf setters reject null, so channelid must not be null.
            unSubscribeChannelRequest.setInnerId(channelId);
            xml.optElement("req", Base64Codec.encodeBytes(unSubscribeChannelRequest.build().toByteArray()));
        } else {
            xml.optElement("result", result);
        }
        return xml;
    }

    /**
     * On a decode failure the exception is only logged. result keeps the raw text while response
     * keeps its earlier value, so getmProtoResponse can be null while getResult is not.
     */
    protected void parseChildElement(XmlPullParser parser) throws Exception {
        try {
                result = parser.getText();
                response = Akeychat.UnSubscribeChannelResponse.parseFrom(Base64Codec.decode(result));
            Logger.i("UnfollowChannelIQ", "start parse result unfollow:"+result);
        } catch (Exception e) {
            Logger.w(logTag, "encounter excp in parse results" + e.getMessage());

        }
    }

    public static class UnfollowChannelProvider extends IQProvider {
        @Override
        public IQ parse(XmlPullParser parser, int initialDepth) throws Exception {
                UnfollowChannelIQ iq = new UnfollowChannelIQ();
                boolean done = false;
                // Stops at the closing unsubscribechannel tag. Each non-whitespace text event
                // overwrites result and response.
                while (!done) {
                    int eventType = parser.next();
                    if (eventType == XmlPullParser.TEXT && !parser.isWhitespace()) {
                        iq.parseChildElement(parser);
                    } else if (eventType == XmlPullParser.END_TAG) {
                        // The loop ends at the closing unsubscribechannel tag.
                        if (parser.getName().equals(iq.getChildElementName())) {
                            done = true;
                        }
                    }
                }
                return iq;
            }
        }

}
