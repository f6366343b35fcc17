/*
 * Asks the server for an upload token. The request is a protobuf GetUploadTokeRequest,
 * Base64-encoded in a req child. When the instance has a scope, the request carries a JSON policy
 * naming the bucket and the fields the upload reply should return, an expiry in seconds and, if a
 * receiver is given, the receiver, chat type and size. The provider decodes the server's text into
 * a GetUploadToketResponse, which getmResponse returns.
 */
package app.smack;

import android.text.TextUtils;

import ak.codec.Base64Codec;
import app.im.sdk.manager.AppConfigManager;

import com.alibaba.fastjson.JSONObject;
import com.asim.protobuf.Akeychat;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

public class UploadTokenIQ extends IQ {

	private static final String TAG = UploadTokenIQ.class.getSimpleName();
	private String receiver;
	private Akeychat.ChatType chatType;
	private long size;
	public final String returnBodyKey = "returnBody";
	public final String scopeKey = "scope";
	public final String detectMimeKey = "detectMime";
	/**
	 * Becomes the returnBody entry of the policy, and its $(...) placeholders are sent exactly as
	 * written.
	 */
	public final String policyTemplate = "{\"key\":$(key),\"hash\":$(etag),\"size\":$(fsize),\"mimeType\":$(mimeType),\"width\":$(imageInfo.width),\"height\":$(imageInfo.height)}";
	private boolean isRequest;
	private long duration;
	private String scope;
	private String responseText;
	private Akeychat.GetUploadToketResponse response;

	public Akeychat.GetUploadToketResponse getmResponse() {
		return response;
	}

	public UploadTokenIQ() {
		super("uploadtoken", "http://akey.im/protocol/xmpp/iq/uploadtoken");
	}
	
	/**
	 * 
	 * @param duration 过期时长，单位为毫秒，不能为负
	 * @param scope bucket名称
	 * @param receiver 当前会话KeyId
	 * @param chatType 当前会话类型
	 * @param size 单位为字节
	 */
	public UploadTokenIQ(long duration, String scope, String receiver, Akeychat.ChatType chatType, long size) {
		super("uploadtoken", "http://akey.im/protocol/xmpp/iq/uploadtoken");
		// Rejects only negative durations, so 0 is accepted and becomes an expiry of 0 seconds.
		if (duration < 0) {
			throw new IllegalArgumentException("illegal params:"+duration);
		} 
		this.isRequest = true;
		this.receiver = receiver;
		this.chatType = chatType;
		this.size = size;
		this.duration = duration;
		this.scope = scope;
		this.setType(IQ.Type.get);
		this.setTo(AppConfigManager.getInstance().getServer().getXmppDomain());
	}

	@Override
	protected IQChildElementXmlStringBuilder getIQChildElementBuilder(
			IQChildElementXmlStringBuilder iqBuilder) {
		iqBuilder.append(">");
		if (isRequest) {
			Akeychat.GetUploadTokeRequest.Builder request = Akeychat.GetUploadTokeRequest.newBuilder();
			// With a null or empty scope, the request goes out with no fields set.
			if (duration != -1 && !TextUtils.isEmpty(scope)) {
				JSONObject jso = new JSONObject();
				jso.put(scopeKey, scope);
				jso.put(detectMimeKey, 0);
				jso.put(returnBodyKey, policyTemplate);
				request.setPolicy(jso.toJSONString());
				// Converts milliseconds to whole seconds by integer division, so 90500 gives 90.
				request.setDuration(duration/1000);
				// Receiver, type and size are set together, and only when a receiver is given.
				if (!TextUtils.isEmpty(receiver)) {
					request.setReceiver(receiver);
					request.setType(chatType);
					request.setSize(size);
				}
			}
			iqBuilder.optElement("req", Base64Codec.encodeBytes(request.build().toByteArray()));
		} else {
			iqBuilder.optElement("result", responseText);
		}
		return iqBuilder;
	}

	protected void parseResponse(XmlPullParser parser) throws Exception {
		try {
			// The provider passes every text node to this method, so blank runs between tags are
			// skipped here and neither replace responseText nor reach the decoder.
			if (parser.isWhitespace()) {
				return;
			}
			responseText = parser.getText();
			response = Akeychat.GetUploadToketResponse.parseFrom(Base64Codec.decode(responseText));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static class UploadTokenIQProvider extends IQProvider {
		@Override
		public IQ parse(XmlPullParser parser, int initialDepth) throws Exception {
			UploadTokenIQ iq = new UploadTokenIQ();
			boolean done = false;
			while (!done) {
				int eventType = parser.next();
				// Whitespace is not filtered here but at the start of parseResponse.
				if (eventType == XmlPullParser.TEXT) {
					iq.parseResponse(parser);
				} else if (eventType == XmlPullParser.END_TAG
						&& parser.getName().equals("uploadtoken")) {
					done = true;
				}
			}
			return iq;
		}
	}
}
