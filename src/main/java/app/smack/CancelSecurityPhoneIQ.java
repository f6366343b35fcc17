/*
 * Builds and parses the IQ exchange for removing the security phone. The request constructor picks
 * get or set, addresses the IQ to the server domain and sets the sender; getIQChildElementBuilder
 * writes a req element with JSON smscode and reqid only for set, and an empty body for get. For
 * replies, the nested provider creates an empty instance, skips any echoed req element and feeds
 * each text event to parseChildElement. That method sets success from the literal text "success"
 * or from a JSON body whose reqid is then read through getResult_reqId.
 */
package app.smack;

import app.im.sdk.manager.AppConfigManager;
import app.utils.Logger;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

/**
 * IQ for removing the security phone: a get request asks for an SMS code,
 * a set request sends the SMS code together with the request id.
 */
public class CancelSecurityPhoneIQ extends IQ {
    private String smsCode;
    private String reqId;
    private String resultText;
    /**
     * Set only by the request constructor; a parsed reply tells its mode from the reply text.
     */
    private boolean isQuery;
    private JSONObject responseJson;
    private boolean success;
    /**
     * A non-JSON reply must equal this text exactly for success to be set.
     */
    private String successValue = "success";
    boolean isRequest;
    private String resultReqId;

    /**
     * Used by the provider as the reply holder: isQuery stays false and no type or address is set.
     */
    public CancelSecurityPhoneIQ(){
        super("cancelsecurityphone", "http://akey.im/protocol/xmpp/iq/cancelsecurityphone");
    }
    public CancelSecurityPhoneIQ(String fromJid,String smscode,String reqid,boolean setGet){
        super("cancelsecurityphone","http://akey.im/protocol/xmpp/iq/cancelsecurityphone");
        isQuery = setGet;
        isRequest = true;
        // With setGet false the IQ is a set that carries the code and request id; with true it is
        // a get, and the smscode and reqid arguments are ignored.
        if(!setGet){
            setType(Type.set);
            this.smsCode = smscode;
            this.reqId = reqid;
        }else{
            setType(Type.get);
        }
        setTo(AppConfigManager.getInstance().getServer().getXmppDomain());
        setFrom(fromJid);
    }
    @Override
    protected IQChildElementXmlStringBuilder
    getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        // Closes the child element's start tag so the req element nests inside it.
        xml.append(">");
        JSONObject jsonObject = new JSONObject();
        try {
            if (!isQuery) {
                jsonObject.put("smscode",smsCode);
                jsonObject.put("reqid", reqId);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (!isQuery) {
            // Only set requests get a req element, holding JSON such as
            // {"smscode":"1234","reqid":"r1"}.
            xml.optElement("req", jsonObject.toString());
        }

        return xml;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success){
        this.success = success;
    }


    /**
     * Text that does not start with "{" after trimming is compared to "success", so "fail" or
     * whitespace leaves success unchanged. JSON such as {"reqid":"r9"} stores r9 and sets success.
     * A JSON body without reqid, bad JSON or null text throws, and the catch sets success to
     * false.
     */
    protected void parseChildElement(XmlPullParser parser) throws Exception{
        try {
            if(!parser.getText().trim().startsWith("{")){
                resultText = parser.getText();
                if (successValue.equals(resultText)) {
                    success = true;
                }
            }else{
                responseJson = new JSONObject(parser.getText());
                if (responseJson != null) {
                    resultReqId = responseJson.getString("reqid");
                    success = true;
                }
            }
        }catch (Exception e){
            e.printStackTrace();
            success = false;
        }

    }

    public static class CancelSecurityPhoneProvider extends IQProvider{
        @Override
        public IQ parse(XmlPullParser parser, int initialDepth) throws Exception {
            CancelSecurityPhoneIQ iqExtension = new CancelSecurityPhoneIQ();
            boolean done = false;
            Logger.i("UnBindSecurityPhoneExtension", "parset :" + parser.toString());
            while (!done) {
                int eventType = parser.next();
                // An error reply echoes the request in req, whose JSON is no reply: it is skipped.
                if (eventType == XmlPullParser.START_TAG && "req".equals(parser.getName())) {
                    // nextText consumes through the end of req, so its JSON never reaches
                    // parseChildElement.
                    parser.nextText();
                } else if (eventType == XmlPullParser.TEXT) {
                    iqExtension.parseChildElement(parser);
                } else if (eventType == XmlPullParser.END_TAG) {
                    // The loop ends at the closing cancelsecurityphone tag.
                    if (parser.getName().equals(iqExtension.getChildElementName())) {
                        done = true;
                    }
                }
            }
            return iqExtension;
        }

    }


    /**
     * Null unless a JSON reply with reqid was parsed.
     */
    public String getResult_reqId(){
        return resultReqId;
    }
}
