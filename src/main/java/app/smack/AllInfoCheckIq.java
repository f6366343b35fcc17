/*
 * Builds and reads an XMPP get IQ that sends the server a set of per-category boolean flags as a
 * Base64-encoded AllInfoCheckRequest protobuf, and reads back a Base64-encoded
 * AllInfoCheckResponse. The request constructor takes a sparse map of flags and addresses the
 * server domain. getIQChildElementBuilder turns that map into protobuf fields only when Smack
 * serializes the stanza. For incoming stanzas, the nested provider creates an empty instance and
 * passes each text node to parseResult, which fills the response that getmAllCheckResponse
 * returns.
 */
package app.smack;

import ak.codec.Base64Codec;
import app.im.sdk.manager.AppConfigManager;
import app.utils.Logger;

import android.util.SparseArray;

import com.asim.protobuf.Akeychat;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

public class AllInfoCheckIq extends IQ {
    private static final String TAG = AllInfoCheckIq.class.getSimpleName();


    private boolean isRequest;
    /**
     * Keys 1 to 5 each map to one request field in getIQChildElementBuilder, and any other key is
     * ignored. The map is null on parsed instances.
     */
    private SparseArray<Boolean> syncInfo;

    private String resultText;
    /**
     * Stays null if no text arrived or decoding failed, so callers of getmAllCheckResponse must
     * handle null.
     */
    private Akeychat.AllInfoCheckResponse response;

    public Akeychat.AllInfoCheckResponse getmAllCheckResponse() {
        return response;
    }

    /**
     * 构造请求
     */
    public AllInfoCheckIq(SparseArray<Boolean> syncInfo) {
        super("allinfocheck", "http://akey.im/protocol/xmpp/iq/allinfocheck");
        // A request instance cannot be built without flags. The parsing constructor leaves the map
        // null instead, which skips the flag loop below.
        if (syncInfo == null) {
            throw new IllegalArgumentException("sync info shouldnot be null");
        }
        isRequest = true;
        this.syncInfo = syncInfo;
        this.setType(Type.get);
        this.setTo(AppConfigManager.getInstance().getServer().getXmppDomain());

    }

    /**
     * 解析结果
     */
    public AllInfoCheckIq() {
        super("allinfocheck", "http://akey.im/protocol/xmpp/iq/allinfocheck");
    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        // Closes the opening child-element tag so the nested elements are written as its content.
        xml.append(">");
        Akeychat.AllInfoCheckRequest.Builder builder = Akeychat.AllInfoCheckRequest.newBuilder();
        if (syncInfo != null) {
            // The descriptor of the whole Akeychat proto file is serialized and sent along with
            // the flags.
            builder.setFileDescriptorProto(Akeychat.getDescriptor().toProto().toByteString());
            int i = 0;
            for (; i < syncInfo.size(); i++) {
                int key = syncInfo.keyAt(i);
                // For example, the map {1: true, 4: false} sets publicInfo to true and friends to
                // false, and leaves the other three fields at their protobuf defaults.
                switch (key) {
                    case 1:
                        builder.setPublicInfo(syncInfo.get(key));
                        break;

                    case 2:
                        builder.setPrivateInfo(syncInfo.get(key));
                        break;

                    case 3:
                        builder.setAkeyXiaomiInfo(syncInfo.get(key));
                        break;

                    case 4:
                        builder.setFriends(syncInfo.get(key));
                        break;

                    case 5:
                        builder.setMucrooms(syncInfo.get(key));
                        break;
                }
            }

        }
        if (isRequest) {
            // Smack's optElement omits the element when the value is null.
            xml.optElement("req", Base64Codec.encodeBytes(builder.build().toByteArray()));
        } else {
            // A parsed instance writes back the raw Base64 text it received.
            xml.optElement("result", resultText);
        }

        return xml;
    }

    protected void parseResult(XmlPullParser parser) throws Exception {
        try {
            resultText = parser.getText();
            // A Base64 or protobuf decoding failure is logged and swallowed rather than failing
            // the stanza, and response keeps its earlier value.
            response = Akeychat.AllInfoCheckResponse.parseFrom(Base64Codec.decode(resultText));
            Logger.i(TAG, "we get result:" + response.toString());
        } catch (Exception e) {
            e.printStackTrace();
            Logger.w(TAG, "encounter exception when parse result:" + resultText);
        }
    }

    /**
     * 解析类
     */
    public static class AllInfoCheckProvider extends IQProvider {

        public AllInfoCheckProvider() {
            super();
        }

        /**
         * Parses until the closing allinfocheck tag. With several text nodes the last one wins.
         */
        @Override
        public IQ parse(XmlPullParser parser, int initialDepth) throws Exception {
            // The no-argument constructor leaves isRequest false and syncInfo null, so serializing
            // this instance takes the result branch.
            AllInfoCheckIq allInfoCheck = new AllInfoCheckIq();

            boolean done = false;
            while (!done) {
                int eventType = parser.next();
                if (eventType == XmlPullParser.TEXT) {
                    allInfoCheck.parseResult(parser);
                } else if (eventType == XmlPullParser.END_TAG && parser.getName().equals("allinfocheck")) {
                    done = true;
                }
            }

            return allInfoCheck;
        }
    }
}
