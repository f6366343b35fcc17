/*
 * Builds and reads the securityoperation IQ. The operationType constructor makes a get query
 * carrying {"operationtype":…}, and the three-string constructor makes a set request carrying
 * seccode, regcode and reqid, both as JSON inside a req element. getIQChildElementBuilder picks
 * between them by IQ type. Replies go through SecurityOperationIqProvider, which creates a
 * parameterless instance and feeds each text node to parseElementText: text with "{" is read as
 * JSON for reqid, and other text sets success if it contains "success". OperationResult separately
 * parses a JSON reply's return_code, errormsg and description.
 */
package app.im.module;

import app.im.sdk.manager.AppConfigManager;
import app.utils.Logger;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.json.JSONException;
import org.json.JSONObject;
import org.jxmpp.jid.impl.JidCreate;
import org.jxmpp.stringprep.XmppStringprepException;
import org.xmlpull.v1.XmlPullParser;

public class SecurityOperationIq extends IQ {
//    <iq type='set' id='13123' to="server">
//  	<securityoperation xmlns='http://akey.im/protocol/xmpp/iq/securityoperation'>
//    <req>{"seccode":"","regcode":"","reqid":""}</req>
//  </securityoperation>
//</iq>

    /**
     * params for securityoperation
     */
    private String secCode;
    private String regCode;
    private String operationType;
    /**
     * Starts as "" so getReqId has a value for outgoing queries; a reply JSON without reqid
     * replaces it with null.
     */
    private String reqId = "";

    /**
     * flag to control the iq to build xml string
     */
    boolean hasParams;

    /**
     * Becomes true only in checkSuccessText and is never reset.
     */
    private boolean success = false;


    /**
     * Used by the provider to hold a parsed reply; hasParams stays false, so serializing it writes
     * only the success flag.
     */
    public SecurityOperationIq() {
        super("securityoperation", "http://akey.im/protocol/xmpp/iq/securityoperation");
    }

    public SecurityOperationIq(String operationType) {
        super("securityoperation", "http://akey.im/protocol/xmpp/iq/securityoperation");
        this.operationType = operationType;

        // A get query, addressed to the configured XMPP domain string.
        setType(Type.get);
        setTo(AppConfigManager.getInstance().getServer().getXmppDomain());
        hasParams = true;
    }


    public SecurityOperationIq(String secCode, String regCode, String reqId) {
        super("securityoperation", "http://akey.im/protocol/xmpp/iq/securityoperation");
        this.secCode = secCode;
        this.regCode = regCode;
        this.reqId = reqId;

        setType(Type.set);
        hasParams = true;
        try {
            // If the domain fails stringprep, the stack trace is printed and the IQ keeps no
            // recipient.
            setTo(JidCreate.domainBareFrom(AppConfigManager.getInstance().getServer().getXmppDomain()));
        } catch (XmppStringprepException e) {
            e.printStackTrace();
        }
    }


    public boolean isSuccess() {
        return success;
    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        // Closes the child element's opening tag before any content is added.
        xml.append(">");
        if(hasParams) {
            // Set requests carry the three codes; every other type is treated as an operationtype
            // query.
            if (this.getType() == Type.set) {
                xml = appendSetRequest(xml);
            } else {
                xml = appendQueryRequest(xml);
            }
        }else{
            // A parameterless IQ serializes its body as "true" or "false".
            xml.append(""+success);
        }
        return xml;
    }

    /**
     * 用于设置
     */
    public IQChildElementXmlStringBuilder appendSetRequest(IQChildElementXmlStringBuilder xml) {
        JSONObject json = new JSONObject();
        try {
            // org.json's put with a null value removes the key, so e.g. a null secCode with
            // regcode "r" and reqid "i" gives {"regcode":"r","reqid":"i"}.
            json.put("seccode", secCode);
            json.put("regcode",regCode);
            json.put("reqid", reqId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        xml.optElement("req", json.toString());
        return xml;
    }

    /**
     * 用于查询
     */
    public IQChildElementXmlStringBuilder appendQueryRequest(IQChildElementXmlStringBuilder xml) {
        JSONObject json = new JSONObject();
        try {
            json.put("operationtype", operationType);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        xml.optElement("req", json.toString());
        return xml;
    }

    private void parseResultJson(String result) {
        Logger.i("SecurityOperationRequest","parseResultsJson :"+result);
        com.alibaba.fastjson.JSONObject jsonObject = com.alibaba.fastjson.JSONObject.parseObject(result);
        // Invalid JSON throws out of here and is caught in parseResults2, which leaves reqId
        // unchanged.
        this.reqId = jsonObject.getString("reqid");
        Logger.i("SecurityOperationRequest","parseResultsJson end "+reqId);
    }

    public static class OperationResult {
        private int returnCode;
        private String errorMsg = "";
        private String description = "";

        public String getErrormsg() {
            return errorMsg;
        }

        public void setErrormsg(String msg) {
            this.errorMsg = msg;
        }

        public String getDescription() {
            return description;
        }

        public void setDescription(String desc) {
            this.description = desc;
        }

        public int getReturn_code() {
            return returnCode;
        }

        public void setReturn_code(int code) {
            this.returnCode = code;
        }


        public static OperationResult parseJson(String response) {
            OperationResult result = new OperationResult();
            // Null or empty input returns code 0 with empty strings; otherwise absent keys give
            // null strings and code 0.
            if (response != null && !response.isEmpty()) {

                com.alibaba.fastjson.JSONObject jsonObject =  com.alibaba.fastjson.JSONObject.parseObject(response);

                result.description = jsonObject.getString("description");
                result.errorMsg = jsonObject.getString("errormsg");
                result.returnCode = jsonObject.getIntValue("return_code");
            }
            return result;
        }

    }

    /**
     * 验证服务器传回的字符串是否成功
     */
    protected void checkSuccessText(String bodyText) {
        try {
            // A plain substring test: any text containing "success" anywhere sets the flag, and a
            // null text is caught below.
            if(bodyText.contains("success")){
                success = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * 解析服务器端返回的结果
     */
    protected void parseElementText(XmlPullParser parser) throws Exception {
        try {
            // Called for every TEXT event, including whitespace between tags, which contains
            // neither "{" nor "success" and so changes nothing.
            String elementText = parser.getText();
            if (elementText.contains("{")) {
                parseResults2(elementText);
            }else{
                checkSuccessText(elementText);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    public void parseResults2(String textData) throws Exception {
        try {
            parseResultJson(textData);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public String getReqId(){
        return reqId;
    }

    /**
     * Checks if the specified value contains "-"
     */
    public static boolean checkReqid(String request){
        // E.g. "ab-12" gives true, while null or "ab12" gives false.
        if (request!=null && request.contains("-")){
            return true;
        }else
            return false;

    }


    public static class SecurityOperationIqProvider extends IQProvider {
        public SecurityOperationIqProvider() {
        }

        public IQ parse(XmlPullParser parser, int initialDepth) throws Exception {
            SecurityOperationIq siq = new SecurityOperationIq();
            Logger.i("SecurityOperationRequest","parset :"+parser.toString());
            boolean done = false;
            while (!done) {
                // Reads forward until the securityoperation end tag; end tags of inner elements
                // such as req keep the loop going.
                int eventType = parser.next();

                if (eventType == XmlPullParser.TEXT) {
                    siq.parseElementText(parser);
                } else if (eventType == XmlPullParser.END_TAG && parser.getName().equals("securityoperation")) {
                    done = true;
                }

            }
            // The result carries only success and reqId from the reply text.
            return siq;
        }
    }
}
