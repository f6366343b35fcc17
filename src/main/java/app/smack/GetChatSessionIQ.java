/*
 * Builds and parses the getchatsession IQ. A request carries a Base64-encoded protobuf
 * ChatSessionRequest, either for one session id or for a list of known ids, while the registered
 * provider turns the server's Base64 text into a ChatSessionResponse on a fresh instance. Request
 * fields are set only by the constructors, and response fields only by parseResponse.
 */
package app.smack;

import ak.codec.Base64Codec;
import app.im.sdk.manager.AppConfigManager;
import app.utils.Logger;

import com.asim.protobuf.Akeychat;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

import java.util.List;

public class GetChatSessionIQ extends IQ {
	private final String TAG = "GetOneChatSession";
	/**
	 * True only for instances built to send, and it decides whether a req child is written.
	 */
	private boolean isRequest;
	private String sessionId;
	private List<String> knownSessionIds;
	private String responseText;
	private Akeychat.ChatSessionResponse response;

	public Akeychat.ChatSessionResponse getResponse() {
		return response;
	}

	public GetChatSessionIQ() {
		super("getchatsession", "http://akey.im/protocol/xmpp/iq/getchatsession");
	}

	/**
	 * The sender is the configured user name joined with "@" to the server's XMPP domain, and the
	 * IQ is addressed to that domain.
	 */
	public GetChatSessionIQ(String sessionId) {
		super("getchatsession", "http://akey.im/protocol/xmpp/iq/getchatsession");
		setType(IQ.Type.get);
		setTo(AppConfigManager.getInstance().getServer().getXmppDomain());
		setFrom(AppConfigManager.getInstance().getUsername() + "@" + AppConfigManager.getInstance().getServer().getXmppDomain());
		isRequest = true;
		this.sessionId = sessionId;
	}

	/** The session sync: names the sessions this device has; the answer adds the user's others. */
	public GetChatSessionIQ(List<String> knownSessionIds) {
		// Delegates with a null id so that type and addressing match, and the list then takes
		// precedence when the child is built.
		this((String) null);
		this.knownSessionIds = knownSessionIds;
	}

	@Override
	protected IQChildElementXmlStringBuilder getIQChildElementBuilder(
			IQChildElementXmlStringBuilder iqBuilder) {
		iqBuilder.append(">");
		if (isRequest) {
			Akeychat.ChatSessionRequest.Builder request = Akeychat.ChatSessionRequest.newBuilder();
			// A non-null list, even an empty one, sends only the known ids and no session id.
			if (knownSessionIds != null) {
				request.addAllKnownSessionIds(knownSessionIds);
			} else {
				request.setSessionId(sessionId);
			}
			iqBuilder.optElement("req", Base64Codec.encodeBytes(request.build().toByteArray()));
		}
		return iqBuilder;
	}

	protected void parseResponse(XmlPullParser parser) throws Exception {
		try {
			responseText = parser.getText();
			// A failure in either the decode or the log line that follows ends in the catch, which
			// leaves response null.
			response = Akeychat.ChatSessionResponse.parseFrom(Base64Codec.decode(responseText));
			Logger.i(TAG, "we get result:" + responseText + ",response;" + response.getChatSession().toString());
		} catch (Exception e) {
			response = null;
			e.printStackTrace();
		}
	}

	public static class GetChatSessionIQProvider extends IQProvider {
		@Override
		public IQ parse(XmlPullParser parser, int initialDepth) throws Exception {
			GetChatSessionIQ iq = new GetChatSessionIQ();
			boolean done = false;
			// Ends at the closing getchatsession tag; each non-whitespace text node inside is decoded in turn.
			while (!done) {
				int eventType = parser.next();
				if (eventType == XmlPullParser.TEXT && !parser.isWhitespace()) {
					iq.parseResponse(parser);
				} else if (eventType == XmlPullParser.END_TAG
						&& parser.getName().equals("getchatsession")) {
					done = true;
				}
			}
			return iq;
		}
	}
}
