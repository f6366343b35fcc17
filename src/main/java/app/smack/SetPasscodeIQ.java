/*
 * Sends the user's security passcode settings to the server and reads the result. The
 * five-argument constructor stores username, switch, serial, passcode and key data, and marks the
 * IQ as a set. Serialization packs these into a protobuf SetSecurityPasscode message,
 * Base64-encoded inside a req element. The provider builds an empty instance and hands each
 * non-whitespace text event to parseResult. parseResult decodes it into the UserPublicSetResponse
 * exposed by getResponse.
 */
package app.smack;

import com.asim.protobuf.Akeychat;

import app.im.sdk.manager.AppConfigManager;
import ak.codec.Base64Codec;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

/**
 * 用户设置用户安全码
 */
public class SetPasscodeIQ extends IQ{

	private final String logTag = "SetSecurityPasscodeIQ";
	
	/**
	 * These five fields are static, so all instances share them. Each constructor call replaces
	 * the values that every request instance will serialize, including ones built earlier.
	 */
	private static String sn;

	private static String username;

	private static String passcode;

	private static String securitySwitch;

	private static String keyData;

	private Akeychat.UserPublicSetResponse response;
	
	private String resultText;
	
	private boolean isRequest;


	public SetPasscodeIQ(){
		super("setsecuritypasscode", "http://akey.im/protocol/xmpp/iq/setsecuritypasscode");
	}
	
	public SetPasscodeIQ(String mUsername, String mSecuritySwitch, 
			 				String mSN, String mPasscode, String mKeyData) {
		super("setsecuritypasscode", "http://akey.im/protocol/xmpp/iq/setsecuritypasscode");
		isRequest = true;
		setType(Type.set);
		setTo(AppConfigManager.getInstance().getServer().getXmppDomain());
		// The sender JID is the configured username joined to the server domain with @.
		setFrom(AppConfigManager.getInstance().getUsername() + "@" + AppConfigManager.getInstance().getServer().getXmppDomain());
		username = mUsername;
		securitySwitch = mSecuritySwitch;
		sn = mSN;
		passcode = mPasscode;
		keyData = mKeyData;
    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        xml.append(">");

        if (isRequest) {
            Akeychat.SetSecurityPasscode.Builder builder = Akeychat.SetSecurityPasscode.newBuilder();
            
            // Generated protobuf setters reject null, so all five stored values must be non-null
            // or building the request throws.
            builder.setUsername(username);
            builder.setSecuritySwitch(securitySwitch);
            builder.setSn(sn);
            builder.setPasscode(passcode);
            builder.setKeydata(keyData);
            
            xml.optElement("req", Base64Codec.encodeBytes(builder.build().toByteArray()));
        }else{
            xml.optElement("result", resultText );
        }
        return xml;
    }

	protected void parseResult(XmlPullParser parser) throws Exception {
        try {
        	// resultText is assigned before decoding, so it holds the text even when decoding
        	// fails and response keeps its previous value.
        	resultText = parser.getText();
            response = Akeychat.UserPublicSetResponse.parseFrom(Base64Codec.decode(resultText));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
	
	/**
	 * Null until some reply text has decoded successfully.
	 */
	public Akeychat.UserPublicSetResponse getResponse() {
        return response;
    }

    public static class SetPasscodeProvider extends IQProvider {
        @Override
        public IQ parse(XmlPullParser parser, int initialDepth) throws Exception {
        	SetPasscodeIQ iq = new SetPasscodeIQ();
            boolean done = false;
            while (!done) {
                int eventType = parser.next();
                // Every non-whitespace text event is decoded; the last one that decodes successfully determines
                // response.
                if (eventType == XmlPullParser.TEXT && !parser.isWhitespace()) {
                	iq.parseResult(parser);
                }else if (eventType == XmlPullParser.END_TAG) {
                    if (parser.getName().equals("setsecuritypasscode")) {
                        done = true;
                    }
                }
            }
            return iq;
        }
    }
}
