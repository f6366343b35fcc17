package app.smack;

import app.im.module.PhoneRequest;
import app.im.sdk.manager.AppConfigManager;
import app.utils.Logger;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

/**
 * IQ for the security phone: a get request sends the phone number to ask for an SMS code,
 * a set request sends the SMS code together with the request id.
 */
public class SetSecurityPhoneIQ extends IQ {
    private String smsCode;
    private String reqId;
    /**
     * Static, so all instances share the number of the last request built. The reply parser pairs
     * it with the returned reqid.
     */
    private static String phoneNumber;
    private String resultText;
    /**
     * Static and written only by the request constructor. A reply is told apart by its text:
     * JSON is a get reply, any other text is a set reply.
     */
    private static boolean useGetMode;
    private JSONObject responseJson;
    private boolean success;
    private PhoneRequest securityPhone;
    private String successValue = "success";
    private long versionCode;

    public SetSecurityPhoneIQ(){
        super("securityphone", "http://akey.im/protocol/xmpp/iq/securityphone");
    }
    public SetSecurityPhoneIQ(String fromJid,String phonenumber,String smsCode,String reqId,boolean setGet){
        super("securityphone","http://akey.im/protocol/xmpp/iq/securityphone");
        useGetMode = setGet;
        if(!setGet){
            setType(Type.set);
            this.smsCode = smsCode;
            this.reqId = reqId;
        }else{
            setType(Type.get);
        }
        setTo(AppConfigManager.getInstance().getServer().getXmppDomain());
        setFrom(fromJid);
        phoneNumber = phonenumber;
    }
    @Override
    protected IQChildElementXmlStringBuilder
        getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        // Closes the start tag of the child element before the JSON body is added.
        xml.append(">");
        JSONObject jsonObject = new JSONObject();
        try {
            // Set mode sends smscode and reqid, and get mode sends only phonenum. A null value
            // leaves its key out of the JSON.
            if (!useGetMode) {
                jsonObject.put("smscode", smsCode);
                jsonObject.put("reqid",reqId);
            } else {
                jsonObject.put("phonenum", phoneNumber);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        xml.optElement("req", jsonObject.toString());
        return xml;
    }

    public boolean isSuccess(){
        return success;
    }
    public void setSuccess(boolean success){
        this.success = success;
    }
    public PhoneRequest getSecurityPhone(){
        return securityPhone;
    }
    public void setSecurityPhone(PhoneRequest phone){
        this.securityPhone = phone;
    }
    /**
     * A set reply is the text "success" or a number, which is kept as versionCode. Non-numeric
     * text leaves success false. A get reply is JSON whose "reqid" goes into the PhoneRequest. A
     * missing key also leaves success false.
     */
    protected void parseChildElement(XmlPullParser parser) throws Exception{
        try {
            String text = parser.getText();
            if(text == null || !text.trim().startsWith("{")){
                resultText = parser.getText();
                if (successValue.equals(resultText)) {
                    success = true;
                } else {
                    versionCode = Long.parseLong(resultText);
                }
            }else{
                responseJson = new JSONObject(parser.getText());
                if(responseJson != null){
                    securityPhone = new PhoneRequest(phoneNumber,responseJson.getString("reqid"));
                    success = true;
                }
            }
        }catch (Exception e){
            e.printStackTrace();
            success = false;
        }

    }

    public static class SetSecurityPhoneProvider extends IQProvider{
        @Override
        public IQ parse(XmlPullParser parser, int initialDepth) throws Exception {
                SetSecurityPhoneIQ iqExtension = new SetSecurityPhoneIQ();
                boolean done = false;
                Logger.i("SetSecurityPhoneExtension","parset :"+parser.toString());
                // Every non-whitespace text event goes to parseChildElement, so the last one decides the fields.
                // The loop ends at the closing securityphone tag.
                while (!done) {
                    int eventType = parser.next();
                    // An error reply echoes the request in req, whose JSON is no reply: it is skipped.
                    if (eventType == XmlPullParser.START_TAG && "req".equals(parser.getName())) {
                        parser.nextText();
                    } else if (eventType == XmlPullParser.TEXT && !parser.isWhitespace()) {
                            iqExtension.parseChildElement(parser);
                    } else if (eventType == XmlPullParser.END_TAG) {
                        if (parser.getName().equals(iqExtension.getChildElementName())) {
                            done = true;
                        }
                    }
                }
                return iqExtension;
            }

    }

    public long getVersionCode() {
        return versionCode;
    }
}
