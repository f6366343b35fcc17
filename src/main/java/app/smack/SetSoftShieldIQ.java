/*
 * Sends soft shield settings as a set IQ and parses the reply. The request constructor stores its
 * six values in static fields, so constructing another request before this one is serialized
 * changes what this one sends. getIQChildElementBuilder copies those values into a SetSoftShield
 * protobuf and places it, Base64-encoded, in a req element. The nested provider builds an empty
 * instance and passes non-whitespace text to parseChildElement, which decodes it into the
 * UserPublicSetResponse returned by getResponse.
 */
package app.smack;

import app.im.sdk.manager.AppConfigManager;
import ak.codec.Base64Codec;

import com.asim.protobuf.Akeychat;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

/**
 * IQ that sends the soft shield settings as a Base64-encoded protobuf request.
 */

public class SetSoftShieldIQ extends IQ {
    /**
     * Static, so shared by every instance: each request constructor writes these and serialization
     * reads them.
     */
    private static String username;
    private static String securitySwitch;
    private static String sn;
    private static String passcode;
    private static String keyData;
    private static String publicKey;

    /**
     * True only for request-built instances; replies serialize a result element instead.
     */
    private boolean isRequest;
    private Akeychat.UserPublicSetResponse response;
    private String resultText;
      private final String logTag = "SetSoftShieldIQ";

    public SetSoftShieldIQ(){
        super("setsoftshield","http://akey.im/protocol/xmpp/iq/setsoftshield" );
    }

    public SetSoftShieldIQ(String publickey ,String username,String securitySwitch,String sn,String passcode,String keydata){
        super("setsoftshield","http://akey.im/protocol/xmpp/iq/setsoftshield");
        isRequest = true;
        setType(Type.set);
        setTo(AppConfigManager.getInstance().getServer().getXmppDomain());
        // The sender is the configured username joined to the server domain, such as u1@host.
        setFrom(AppConfigManager.getInstance().getUsername()+"@"+AppConfigManager.getInstance().getServer().getXmppDomain());
        SetSoftShieldIQ.publicKey = publickey;
        SetSoftShieldIQ.username = username;
        SetSoftShieldIQ.securitySwitch = securitySwitch;
        SetSoftShieldIQ.sn = sn;
        SetSoftShieldIQ.passcode = passcode;
        SetSoftShieldIQ.keyData = keydata;
    }
    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        xml.append(">");
        if(isRequest)
        {
            // Generated protobuf setters reject null, so every stored value must be non-null when
            // the request is serialized.
            Akeychat.SetSoftShield.Builder setSoftShield = Akeychat.SetSoftShield.newBuilder();
            setSoftShield.setUsername(username);
            setSoftShield.setSecuritySwitch(securitySwitch);
            setSoftShield.setSn(sn);
            setSoftShield.setPasscode(passcode);
            setSoftShield.setKeydata(keyData);
            setSoftShield.setPublicKey(publicKey);
            xml.optElement("req", Base64Codec.encodeBytes(setSoftShield.build().toByteArray()));
        }else{
            // A reply instance echoes its raw Base64 result text.
            xml.optElement("result", resultText);
        }
        return xml;
    }

    /**
     * Bad Base64 or protobuf bytes are caught. resultText then holds the raw text, and response
     * keeps its earlier value, which is null on the first text event.
     */
    protected void parseChildElement(XmlPullParser parser)throws Exception{
        try {
            resultText = parser.getText();
            response = Akeychat.UserPublicSetResponse.parseFrom(Base64Codec.decode(resultText));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    public Akeychat.UserPublicSetResponse getResponse(){
        return response;
    }

    public static class SetSoftShieldProvider extends IQProvider{
        @Override
        public IQ parse(XmlPullParser parser, int initialDepth) throws Exception {
            SetSoftShieldIQ setSoftShieldIQ = new SetSoftShieldIQ();
            boolean done = false;
            // The loop ends at the closing setsoftshield tag, and each text event overwrites
            // resultText and response.
            while(!done){
                int eventType = parser.next();
                if(eventType == XmlPullParser.TEXT && !parser.isWhitespace()){
                    setSoftShieldIQ.parseChildElement(parser);
                }else if(eventType == XmlPullParser.END_TAG){
                    if(parser.getName().equals(setSoftShieldIQ.getChildElementName())){
                        done= true;
                    }
                }
            }
            return setSoftShieldIQ;
        }
    }
}
