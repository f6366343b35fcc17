/*
 * Sends a set IQ under the assurance element to register an operation with the server. Both
 * constructors address it to the configured server domain and take the sender from the current
 * connection's user, so a connection must already exist. Only the one-argument constructor sets
 * hasOperation. Only then does serialization add a req element holding a JSON object with the
 * operation; otherwise the child element is empty.
 */
package app.smack;

import app.im.sdk.manager.AppConfigManager;
import app.im.sdk.manager.ConnectionManager;
import app.utils.Logger;


import org.jivesoftware.smack.packet.IQ;
import org.json.JSONException;
import org.json.JSONObject;

public class ReliabilityRegisterIQ extends IQ{

    private final String tag = "ReliabilityRegisterExtension";
    private final String operationKey = "operation";
    /**
     * The default "add" is not serialized through the no-argument constructor, because that path
     * leaves hasOperation false.
     */
    private String operation = "add";
    boolean hasOperation ;


    public ReliabilityRegisterIQ() {
        super("assurance", "http://akey.im/protocol/xmpp/iq/assurance");
        setTo(AppConfigManager.getInstance().getServer().getXmppDomain());
        setFrom(ConnectionManager.getInstance().getConnection().getUser());
        setType(IQ.Type.set);

    }


    public ReliabilityRegisterIQ(String mOperation) {
        super("assurance", "http://akey.im/protocol/xmpp/iq/assurance");
        hasOperation = true;
        setTo(AppConfigManager.getInstance().getServer().getXmppDomain());
        setFrom(ConnectionManager.getInstance().getConnection().getUser());
        setType(IQ.Type.set);
        operation = mOperation;
    }


    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        xml.append(">");
        if (hasOperation) {
            JSONObject content = new JSONObject();
            try {
                content.put(operationKey, operation);
            } catch (JSONException e) {
                e.printStackTrace();
                Logger.w(tag, "illegal group params,create group failed.");
            }
            xml.optElement("req", content.toString());
        }
        return xml;
    }


}
