/*
 * Asks the server for an upload token for a given session, size and chat type. The request is a
 * protobuf GetSeaweedfsUploadTokenRequest sent Base64-encoded in a req child. The provider decodes
 * the reply text into a GetSeaweedfsUploadTokenResponse on a fresh instance, which getmResponse
 * returns, and a parsed instance writes its raw reply back as a result child.
 */
package app.smack;

import android.text.TextUtils;

import ak.codec.Base64Codec;
import app.im.sdk.manager.AppConfigManager;

import com.asim.protobuf.Akeychat;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

public class SeaweedfsUploadTokenIQ extends IQ {
	private String responseText;
	private Akeychat.GetSeaweedfsUploadTokenResponse response;
	/**
	 * Decides between writing the req child and echoing the result.
	 */
	private boolean isRequest;
	private String sessionId;
	private long size;
	private Akeychat.ChatType chatType;

	public SeaweedfsUploadTokenIQ(String sessionId, long size, Akeychat.ChatType chatType) {
		super("seaweedfsuploadtoken", "http://akey.im/protocol/xmpp/iq/seaweedfsuploadtoken");
		this.sessionId = sessionId;
		this.size = size;
		isRequest = true;
		this.chatType = chatType;
		setType(IQ.Type.get);
		setTo(AppConfigManager.getInstance().getServer().getXmppDomain());
	}

	public SeaweedfsUploadTokenIQ() {
		super("seaweedfsuploadtoken", "http://akey.im/protocol/xmpp/iq/seaweedfsuploadtoken");
	}

	@Override
	protected IQChildElementXmlStringBuilder getIQChildElementBuilder(
			IQChildElementXmlStringBuilder iqBuilder) {
		iqBuilder.append(">");
		if (isRequest) {
			Akeychat.GetSeaweedfsUploadTokenRequest.Builder request = Akeychat.GetSeaweedfsUploadTokenRequest.newBuilder();
			// With an empty or null session id the request goes out without a session id.
			if (!TextUtils.isEmpty(sessionId)) {
				request.setSessionId(sessionId);
			}
			// Size is set in every request, even when it is 0.
			request.setSize(size);
			// A null chat type leaves the type field at its protobuf default.
			if (chatType != null) {
				request.setType(chatType);
			}
			iqBuilder.optElement("req", Base64Codec.encodeBytes(request.build().toByteArray()));
		} else {
			// optElement leaves the child out when responseText is null.
			iqBuilder.optElement("result", responseText);
		}
		return iqBuilder;
	}

	protected void parseResponse(XmlPullParser parser) throws Exception {
		try {
			responseText = parser.getText();
			// Leaves response unchanged when the text is not valid Base64 or not a valid message,
			// while responseText still holds the raw text.
			response = Akeychat.GetSeaweedfsUploadTokenResponse.parseFrom(Base64Codec.decode(responseText));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public Akeychat.GetSeaweedfsUploadTokenResponse getmResponse() {
		return response;
	}

	public static class SeaweedfsUploadTokenIQProvider extends IQProvider {
		@Override
		public IQ parse(XmlPullParser parser, int initialDepth) throws Exception {
			SeaweedfsUploadTokenIQ iq = new SeaweedfsUploadTokenIQ();
			boolean done = false;
			while (!done) {
				int eventType = parser.next();
				if (eventType == XmlPullParser.TEXT && !parser.isWhitespace()) {
					iq.parseResponse(parser);
				} else if (eventType == XmlPullParser.END_TAG
						&& parser.getName().equals("seaweedfsuploadtoken")) {
					done = true;
				}
			}
			return iq;
		}
	}
}
