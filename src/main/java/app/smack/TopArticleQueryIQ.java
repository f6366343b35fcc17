/*
 * Requests a page of top articles and decodes the reply into a TopArticleQueryResponse, read
 * through getmResponse. The two-argument constructor builds a request whose child carries a
 * Base64-encoded TopArticleQueryRequest with index and length. The no-argument constructor, used
 * by the nested provider, sets no addresses and leaves isRequest false, so that instance only
 * holds reply data. parseResponse stores the raw text and the decoded message for each
 * non-whitespace text event.
 */
package app.smack;

import ak.codec.Base64Codec;

import app.im.sdk.manager.AppConfigManager;
import app.im.sdk.manager.UserManager;
import app.utils.Logger;

import com.asim.protobuf.Akeychat;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

//auxiliary to query toparticle extension
public class TopArticleQueryIQ extends IQ {
    private boolean isRequest = false;
    /**
     * index and length are sent as the request's index and len. Both stay 0 in reply instances.
     */
    private long index = 0;
    private long length = 0;
    /**
     * Raw Base64 reply text. It is set before decoding, so it survives a failed decode.
     */
    private String resultText;

    public Akeychat.TopArticleQueryResponse getmResponse() {
        return response;
    }

    /**
     * Null until some text event decodes successfully.
     */
    private Akeychat.TopArticleQueryResponse response;
    /**
     * A get request addressed to the server domain and sent from the current user, so
     * UserManager must already hold that user.
     */
    public TopArticleQueryIQ(long index, long length) {
        super("toparticle", "http://messenger.example/protocol/xmpp/iq/toparticle");
        this.setType(Type.get);
        this.setTo(AppConfigManager.getInstance().getServer().getXmppDomain());
        this.setFrom(UserManager.getInstance().getUserMe().getJID());
        this.index = index;
        this.length = length;
        isRequest = true;
    }

    public TopArticleQueryIQ() {
        // No type or addresses are set, because this instance only holds a parsed reply.
        super("toparticle", "http://messenger.example/protocol/xmpp/iq/toparticle");
    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        xml.append(">");

        if (isRequest) {
            Akeychat.TopArticleQueryRequest.Builder req = Akeychat.TopArticleQueryRequest.newBuilder();
            req.setIndex(this.index);
            req.setLen(this.length);
            // The request is serialized to protobuf bytes and Base64-encoded so it can travel as
            // element text.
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
            // A decode or parse failure is logged and leaves response at its earlier value.
            response = Akeychat.TopArticleQueryResponse.parseFrom(Base64Codec.decode(resultText));
        }catch(Exception excep){
            excep.printStackTrace();
            Logger.w("QueryNewsIQ", "encounter excp in parse results" + excep.getMessage());
        }
    }

    public static class TopArticleProvider extends IQProvider {
        @Override
        public IQ parse(XmlPullParser parser, int i) throws Exception {
            TopArticleQueryIQ iq = new TopArticleQueryIQ();
            boolean done = false;
            while (!done) {
                // Every non-whitespace text event up to the closing toparticle tag is decoded, and each success
                // replaces the previous response.
                int eventType = parser.next();

                if (eventType == XmlPullParser.TEXT && !parser.isWhitespace()) {
                    iq.parseResponse(parser);
                } else if (eventType == XmlPullParser.END_TAG
                        && parser.getName().equals("toparticle")) {
                    done = true;
                }
            }

            return iq;
        }

    }
}
