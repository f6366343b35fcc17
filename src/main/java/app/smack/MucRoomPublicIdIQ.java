/*
 * Sets a group chat room's public id through a mucroom IQ of type set. The request carries a JSON
 * object with the room name and the id inside a req child. The provider reads the server's reply
 * text into a new instance and marks success only when that text is exactly "success".
 */
package app.smack;

import app.im.sdk.manager.AppConfigManager;


import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

public class MucRoomPublicIdIQ extends IQ {
	private String publicIdKey = "akeyid";
	private String roomNameKey = "mucroomname";
	private String successValue = "success";
	private boolean success;
	private String roomName;
	private String publicId;
	/**
	 * Raw reply text, kept whether or not it signals success.
	 */
	private String result;
	/**
	 * True only for instances from the two-argument constructor, while the provider's instances
	 * write an empty child.
	 */
	boolean isRequest;

	public MucRoomPublicIdIQ() {
		super("mucroom", "http://akey.im/protocol/xmpp/iq/mucroom#akeyid");
	}

	public MucRoomPublicIdIQ(String roomName, String publicId) {
		super("mucroom", "http://akey.im/protocol/xmpp/iq/mucroom#akeyid");
		this.roomName = roomName;
		this.publicId = publicId;
		isRequest = true;
		setType(IQ.Type.set);
		setTo(AppConfigManager.getInstance().getServer().getXmppDomain());
	}

	public boolean isSuccess() {
		return success;
	}

	@Override
	protected IQ.IQChildElementXmlStringBuilder getIQChildElementBuilder(
			IQ.IQChildElementXmlStringBuilder iqBuilder) {
		iqBuilder.append(">");
		if (isRequest) {
			JSONObject jso = new JSONObject();
			try {
				jso.put(roomNameKey, roomName);
				jso.put(publicIdKey, publicId);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// The req text is the JSON object with keys mucroomname and akeyid.
			iqBuilder.optElement("req", jso.toString());
		}
		return iqBuilder;
	}

	protected void parseResult(XmlPullParser parser) throws Exception {
		try {
			this.result = parser.getText();
			// Any other text, including an error message, leaves success false.
			if (successValue.equals(result)) {
				this.success = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public String getmResult() {
		return result;
	}

	public static class MucRoomPublicIdIQProvider extends IQProvider {
		@Override
		public IQ parse(XmlPullParser parser, int initialDepth) throws Exception {
			MucRoomPublicIdIQ iq = new MucRoomPublicIdIQ();
			boolean done = false;
			// Stops at the closing mucroom tag, and a later non-whitespace text overwrites result,
			// though success once set stays true.
			while (!done) {
				int eventType = parser.next();
				if (eventType == XmlPullParser.TEXT && !parser.isWhitespace()) {
					iq.parseResult(parser);
				} else if (eventType == XmlPullParser.END_TAG
						&& parser.getName().equals("mucroom")) {
					done = true;
				}
			}
			return iq;
		}
	}
}
