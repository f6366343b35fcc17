/*
 * Subscribes the current user to a channel with a subscribechannel IQ of type set. The request
 * holds a protobuf SubscribeChannelRequest with the channel's inner id, Base64-encoded in a req
 * child. The provider builds a response instance through the private constructor and decodes the
 * reply text into a SubscribeChannelResponse.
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

public class SubscribeChannelIQ extends IQ{
	private final String TAG = "FollowChannelIQ";
	/**
	 * Null until a reply text decodes, and it stays null when decoding fails.
	 */
	Akeychat.SubscribeChannelResponse mProtoResponse;
	private String result;
	private final String channelId;
	private boolean isRequest;
	/**
	 * Used only by the provider, and because channelId is final it has to be set to null here.
	 */
	private SubscribeChannelIQ() {
		super("subscribechannel", "http://akey.im/protocol/xmpp/iq/subscribechannel");
		channelId = null;
	}

	public Akeychat.SubscribeChannelResponse getmProtoResponse() {
		return mProtoResponse;
	}

	public String getResult() {
		return result;
	}

	/**
	 * The sender is the current user's JID from UserManager, and innerId becomes the request's
	 * inner id.
	 */
	public SubscribeChannelIQ(String innerId) {
		super("subscribechannel", "http://akey.im/protocol/xmpp/iq/subscribechannel");
		setType(IQ.Type.set);
		setTo(AppConfigManager.getInstance().getServer().getXmppDomain());
		setFrom(UserManager.getInstance().getUserMe().getJID());
		channelId = innerId;
		isRequest = true;
	}

	@Override
	protected IQ.IQChildElementXmlStringBuilder getIQChildElementBuilder(
			IQ.IQChildElementXmlStringBuilder iqBuilder) {
		iqBuilder.append(">");
		if (isRequest) {
			Akeychat.SubscribeChannelRequest.Builder request = Akeychat.SubscribeChannelRequest.newBuilder();
			request.setInnerId(channelId);
			iqBuilder.optElement("req", Base64Codec.encodeBytes(request.build().toByteArray()));
		} else {
			// A response instance that has no text writes an empty child.
			if (result != null) {
				iqBuilder.optElement("result", result);
			}
		}
		return iqBuilder;
	}

	protected void parseResult(XmlPullParser parser) throws Exception {
		try {
			this.result = parser.getText();
			Logger.i(TAG, "start parse result follow:" + result);
			// result keeps the raw text even when this decode fails, and the failure is only
			// logged.
			mProtoResponse = Akeychat.SubscribeChannelResponse.parseFrom(Base64Codec.decode(result));
		} catch (Exception e) {
			Logger.w(TAG, "encounter excp in parse results"+e.getMessage());
		}

	}
	
	public static class SubscribeChannelIQProvider extends IQProvider {

		@Override
		public IQ parse(XmlPullParser parser, int initialDepth) throws Exception {
			SubscribeChannelIQ iq = new SubscribeChannelIQ();
			boolean done = false;
			// Every non-whitespace text node before the closing subscribechannel tag is passed on, so the last
			// one decides the result.
			while (!done) {
				int eventType = parser.next();
				if (eventType == XmlPullParser.TEXT && !parser.isWhitespace()) {
					iq.parseResult(parser);
				} else if (eventType == XmlPullParser.END_TAG
						&& parser.getName().equals("subscribechannel")) {
					done = true;
				}
			}
			return iq;
		}
	}
}
