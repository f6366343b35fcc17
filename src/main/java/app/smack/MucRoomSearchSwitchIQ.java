/*
 * Turns a group chat room's search switch on or off through a mucroom IQ of type set, sending a
 * JSON req with the room name and the switch value. The provider reads the reply text and marks
 * success only when it equals "success". Unlike the public-id IQ, the raw reply text is not kept.
 */
package app.smack;

import app.im.sdk.manager.AppConfigManager;


import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

public class MucRoomSearchSwitchIQ extends IQ {
	private String roomNameKey = "mucroomname";
	private String searchSwitchKey = "akeyidsearchswitch";
	private String successValue = "success";
	private boolean success;
	private String roomName;
	private String searchSwitch;
	/**
	 * True only for instances from the two-argument constructor.
	 */
	boolean isRequest;

	public MucRoomSearchSwitchIQ() {
		super("mucroom", "http://akey.im/protocol/xmpp/iq/mucroom#akeyidsearchswitch");
	}

	public MucRoomSearchSwitchIQ(String roomName, String searchSwitch) {
		super("mucroom", "http://akey.im/protocol/xmpp/iq/mucroom#akeyidsearchswitch");
		this.roomName = roomName;
		this.searchSwitch = searchSwitch;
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
			// A req child is written only when both the room name and the switch value are
			// present.
			if (roomName != null && searchSwitch != null) {
				try {
					jso.put(roomNameKey, roomName);
					jso.put(searchSwitchKey, searchSwitch);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				iqBuilder.optElement("req", jso.toString());
			} else {
				iqBuilder = null;
			}
		}
		return iqBuilder;
	}

	protected void parseResult(XmlPullParser parser) throws Exception {
		try {
			String result = parser.getText();
			// Whitespace text also reaches this method from the provider and simply fails the
			// match.
			if (successValue.equals(result)) {
				this.success = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} 
	}

	public static class MucRoomSearchSwitchIQProvider extends IQProvider {
		@Override
		public IQ parse(XmlPullParser parser, int initialDepth) throws Exception {
			MucRoomSearchSwitchIQ iq = new MucRoomSearchSwitchIQ();
			boolean done = false;
			while (!done) {
				int eventType = parser.next();
				// Unlike most providers here, this one does not filter whitespace, so every text
				// node, blank or not, is compared.
				if (eventType == XmlPullParser.TEXT) {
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
