/*
 * Builds a paged department query as a get IQ to the server domain, and holds the decoded reply
 * for the caller. The provider creates the reply through the no-argument constructor and passes
 * non-whitespace text to parseResponse. getmResponse hands back the decoded protobuf, from which
 * the caller fills the public list and counts. mTotalCount is kept apart from the public
 * totalCount and is read and written only through getTotalCount and setmTotalCount.
 */
package app.smack;

import ak.codec.Base64Codec;

import app.im.sdk.manager.AppConfigManager;
import app.utils.Logger;

import com.alibaba.fastjson.JSONObject;
import com.asim.protobuf.Akeychat;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

import java.util.List;

/**
 * Pages through one department of the organisation address book: its child departments and its
 * users. The request is a JSON object in req; the reply carries a Base64-encoded
 * Akeychat.PublicUserDepartmentResponse as text. The caller fills list, count and totalCount from
 * the decoded reply.
 */
public class UserQueryResult extends IQ {
    /**
     * Set only by the four-argument constructor; a reply built by the provider writes result
     * instead of req.
     */
    private boolean isRequest = false;
    private String resultText;
    private long departmentId;
    private int offset;
    private int size;
    private boolean ext;

    private long mTotalCount;

    /**
     * Null until a text decodes; getmResponse then returns null.
     */
    private Akeychat.PublicUserDepartmentResponse response;

    /**
     * Organization and User entries of the page, in the order the caller built them.
     */
    public List<Object> list;
    public int count;
    public long totalCount;

    public UserQueryResult(long departmentId, int offset, int size, boolean ext) {
        super("departmentuser", "http://messenger.example/protocol/xmpp/iq/departmentuser");
        this.setType(Type.get);
        this.setTo(AppConfigManager.getInstance().getServer().getXmppDomain());
        this.departmentId = departmentId;
        this.offset = offset;
        this.size = size;
        this.ext = ext;
        isRequest = true;
    }

    public UserQueryResult() {
        super("departmentuser", "http://messenger.example/protocol/xmpp/iq/departmentuser");
    }

    public Akeychat.PublicUserDepartmentResponse getmResponse() {
        return response;
    }

    public long getTotalCount() {
        return mTotalCount;
    }

    public void setmTotalCount(long totalCount) {
        this.mTotalCount = totalCount;
    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        xml.append(">");
        if (isRequest) {
            JSONObject req = new JSONObject();
            // offset goes out as index and size as len: departmentId 7, offset 20, size 20 and ext
            // false give departmentid 7, index 20, len 20, ext false.
            req.put("departmentid", departmentId);
            req.put("index", offset);
            req.put("len", size);
            // ext asks for the child departments as well as the users.
            req.put("ext", ext);
            xml.optElement("req", req.toJSONString());
        } else if (null != resultText) {
            xml.optElement("result", resultText);
        }
        return xml;
    }

    protected void parseResponse(XmlPullParser parser) throws Exception {
        try {
            String text = parser.getText();
            // A failed decode is logged and leaves response and resultText as they were, which is
            // null for a fresh reply.
            response = Akeychat.PublicUserDepartmentResponse.parseFrom(Base64Codec.decode(text));
            resultText = text;
        } catch (Exception excep) {
            Logger.w("UserQueryResult", "encounter excp in parse results" + excep.getMessage());
        }
    }

    public static class UserQueryResultProvider extends IQProvider<UserQueryResult> {
        @Override
        public UserQueryResult parse(XmlPullParser parser, int initialDepth) throws Exception {
            UserQueryResult iq = new UserQueryResult();
            boolean done = false;
            // Loops until the END_TAG at initialDepth closes departmentuser; each decoded text
            // replaces the earlier response.
            while (!done) {
                int eventType = parser.next();
                if (eventType == XmlPullParser.TEXT) {
                    if (!parser.isWhitespace()) {
                        iq.parseResponse(parser);
                    }
                } else if (eventType == XmlPullParser.END_TAG && parser.getDepth() == initialDepth) {
                    done = true;
                }
            }
            return iq;
        }
    }
}
