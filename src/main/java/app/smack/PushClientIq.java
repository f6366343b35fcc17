/*
 * Registers or unregisters this Android client for push notifications by sending a set IQ whose
 * req element holds a JSON body. The two-argument constructor records whether to register and the
 * push type, and addresses the IQ from the user's JID to the configured XMPP domain. At
 * serialization, an empty push type yields an empty child element. Otherwise the body always names
 * the user and the operation. Registration adds the platform, an empty push-kit token and MCU
 * support, plus a service type and token for one push type.
 */
package app.smack;

import android.text.TextUtils;

import com.alibaba.fastjson.JSONObject;

import org.jivesoftware.smack.packet.IQ;

import app.im.sdk.manager.AppConfigManager;
import app.utils.StringUtils2;

public class PushClientIq extends IQ {

    private final String extensionName = "PushClientExtension";
    private final String usernameKey = "username";
    private final String phoneTypeKey = "phonetype";
    private final String operationKey = "operation";
    private final String platformName = "android";
    private String deviceTokenKey = "deviceToken";
    private final String addOperation = "add";
    private final String removeOperation = "remove";
    private String pushKitTokenKey = "pushKitDeviceToken";
    private static String pushServiceTypeKey = "pushServiceType";
    private String supportMcuKey = "supportMCU";
    private String hwPushToken;

    /**
     * Defaults to false, and the no-argument constructor also leaves pushType null, so such an
     * instance produces no body.
     */
    private boolean register = false;
    private String pushType;


    public PushClientIq() {
        super("xiaomipush", "http://messenger.example/protocol/xmpp/iq/xiaomipush");
    }

    public PushClientIq(boolean register, String pushType) {
        super("xiaomipush", "http://messenger.example/protocol/xmpp/iq/xiaomipush");
        this.pushType = pushType;
        setType(Type.set);
        setTo(AppConfigManager.getInstance().getServer().getXmppDomain());
        setFrom(StringUtils2.getJidByName(AppConfigManager.getInstance().getUsername()));
        this.register = register;
    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        // close the child element's opening tag
        xml.append(">");
        if (!TextUtils.isEmpty(pushType)) {
            JSONObject body = new JSONObject();
            body.put(usernameKey, AppConfigManager.getInstance().getUsername());
            if (register) {
                body.put(operationKey, addOperation);
                body.put(phoneTypeKey, platformName);
                body.put(pushKitTokenKey, "");
                body.put(supportMcuKey, true);
                // Only this push type adds the service type and a token, which is read from
                // AppConfigManager each time the IQ is serialized; other types register without a
                // device token.
                if ("huawei".equals(pushType)) {
                    body.put(pushServiceTypeKey, pushType);
                    hwPushToken = AppConfigManager.getInstance().getHWPushToken();
                    body.put(deviceTokenKey, hwPushToken);
                }
            } else {
                body.put(operationKey, removeOperation);
            }
            xml.optElement("req", body.toString());
        }
        return xml;
    }
}
