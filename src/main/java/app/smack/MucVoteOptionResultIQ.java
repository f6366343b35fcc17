/*
 * Requests the result for one option of a group-room vote and decodes the reply into a
 * MucVoteOptionResultResponse. The three-argument constructor marks the instance as a request, so
 * its child element carries a Base64-encoded MucVoteOptionResultRequest holding room name, vote id
 * and option index. The no-argument constructor, used by the nested provider, leaves isRequest
 * false. parseResponse keeps both the raw Base64 text (getmResult) and the decoded message
 * (getmResponse).
 */
package app.smack;

import ak.codec.Base64Codec;

import app.im.sdk.manager.AppConfigManager;

import com.asim.protobuf.Akeychat;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

public class MucVoteOptionResultIQ extends IQ {
    private String mucRoomName;
    private long voteId;
    private int optionIndex;

    private boolean isRequest = false;
    private String resultText;

    public Akeychat.MucVoteOptionResultResponse getmResponse() {
        return response;
    }

    private Akeychat.MucVoteOptionResultResponse response;

    public MucVoteOptionResultIQ(String mucRoomName,long voteId,int optionIndex) {
        super("mucvote", "http://messenger.example/protocol/xmpp/iq/mucvote#optionresult");
        this.mucRoomName = mucRoomName;
        this.voteId = voteId;
        this.optionIndex = optionIndex;
        // Chooses the req branch when the element is written. Only the recipient is set here, and
        // no sender address is assigned.
        this.isRequest = true;
        this.setType(Type.get);
        this.setTo(AppConfigManager.getInstance().getServer().getXmppDomain());
    }

    /**
     * Sets no type or addresses, and the three request fields stay at their defaults.
     */
    public MucVoteOptionResultIQ() {
        super("mucvote", "http://messenger.example/protocol/xmpp/iq/mucvote#optionresult");
    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        xml.append(">");

        if (isRequest) {
            Akeychat.MucVoteOptionResultRequest.Builder req = Akeychat.MucVoteOptionResultRequest.newBuilder();
            req.setMucroomname(this.mucRoomName);
            req.setMucVoteId(this.voteId);
            req.setOptionIndex(this.optionIndex);
            // The request is serialized to protobuf bytes, then Base64-encoded, because element
            // content must be text.
            xml.optElement("req", Base64Codec.encodeBytes(req.build().toByteArray()));
        } else {
            // optElement writes nothing when resultText is null, so an instance that never
            // received text gets an empty child.
            xml.optElement("result", resultText);
        }
        return xml;
    }

    /**
     * resultText is stored before decoding. A failed decode therefore still leaves the raw text
     * set, with response unchanged.
     */
    protected void parseResponse(XmlPullParser parser) throws Exception {
        try {
            resultText = parser.getText();
            response = Akeychat.MucVoteOptionResultResponse.parseFrom(Base64Codec.decode(resultText));
        }catch(Exception excep){
            excep.printStackTrace();
        }
    }

    public String getmResult() {
        return resultText;
    }

    public static class MucVoteProvider extends IQProvider {
        @Override
        public IQ parse(XmlPullParser parser, int i) throws Exception {
            MucVoteOptionResultIQ iq = new MucVoteOptionResultIQ();
            boolean done = false;
            // Each non-whitespace text event inside the element is decoded in turn, so the last one that decodes
            // wins; the loop stops at the closing mucvote tag.
            while (!done) {
                int eventType = parser.next();

                if (eventType == XmlPullParser.TEXT && !parser.isWhitespace()) {
                    iq.parseResponse(parser);
                } else if (eventType == XmlPullParser.END_TAG
                        && parser.getName().equals("mucvote")) {
                    done = true;
                }
            }

            return iq;
        }

    }
}
