package app.smack;

import android.util.SparseArray;

import ak.codec.Base64Codec;

import app.im.sdk.manager.AppConfigManager;
import app.utils.Logger;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.JSONArray;
import com.asim.protobuf.Akeychat;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

/**
 * Asks for every module whose server version is newer than the version sent. The request fields go
 * as a JSON object in req; the reply carries a Base64-encoded Akeychat.AllSyncResponse as text.
 */
public class SyncInfoRequest extends IQ {
    /**
     * Only the request constructor sets this, so only that form writes a req element.
     */
    private boolean isRequest = false;
    private String resultText;
    private SparseArray<Long> syncTypeVerCodes;

    /**
     * An answer with no text (nothing changed since the versions sent) leaves it empty.
     */
    private Akeychat.AllSyncResponse response = Akeychat.AllSyncResponse.getDefaultInstance();

    /**
     * A get request addressed to the server domain.
     */
    public SyncInfoRequest(SparseArray<Long> syncTypeVerCodes) {
        super("syncinfo", "http://messenger.example/protocol/xmpp/iq/syncinfo");
        this.setType(Type.get);
        this.setTo(AppConfigManager.getInstance().getServer().getXmppDomain());
        this.syncTypeVerCodes = syncTypeVerCodes;
        isRequest = true;
    }

    /**
     * Reply-side constructor used by the provider.
     */
    public SyncInfoRequest() {
        super("syncinfo", "http://messenger.example/protocol/xmpp/iq/syncinfo");
    }

    public Akeychat.AllSyncResponse getmAllSyncResponse() {
        return response;
    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        // Closes the child element's opening tag before any inner element is written.
        xml.append(">");
        if (isRequest) {
            JSONObject req = new JSONObject();
            // One entry per module: {"type":<module type>,"versioncode":<local version>}.
            JSONArray modules = new JSONArray();
            for (int i = 0; i < syncTypeVerCodes.size(); i++) {
                JSONObject module = new JSONObject();
                module.put("type", syncTypeVerCodes.keyAt(i));
                module.put("versioncode", syncTypeVerCodes.valueAt(i));
                modules.add(module);
            }
            req.put("modules", modules);
            xml.optElement("req", req.toJSONString());
        } else if (null != resultText) {
            xml.optElement("result", resultText);
        }
        return xml;
    }

    /**
     * A text that does not decode leaves the earlier response in place.
     */
    protected void parseResponse(XmlPullParser parser) throws Exception {
        try {
            String text = parser.getText();
            response = Akeychat.AllSyncResponse.parseFrom(Base64Codec.decode(text));
            resultText = text;
        } catch (Exception excep) {
            Logger.w("SyncInfoRequest", "encounter excp in parse results" + excep.getMessage());
        }
    }

    public static class SyncInfoRequestProvider extends IQProvider<SyncInfoRequest> {
        @Override
        public SyncInfoRequest parse(XmlPullParser parser, int initialDepth) throws Exception {
            SyncInfoRequest iq = new SyncInfoRequest();
            boolean done = false;
            // Text events up to the closing syncinfo tag are decoded; whitespace-only text is skipped.
            while (!done) {
                int eventType = parser.next();
                if (eventType == XmlPullParser.TEXT) {
                    if (!parser.isWhitespace()) {
                        iq.parseResponse(parser);
                    }
                } else if (eventType == XmlPullParser.END_TAG
                        && parser.getDepth() == initialDepth) {
                    done = true;
                }
            }
            return iq;
        }
    }
}
