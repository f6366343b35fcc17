// Stands in for: the XMPP server's security-key IQs (the bound key's data query and removal, the
// soft-shield binding, the security passcode, and the SMS-checked security operation).
package stub.server.xmpp;

import com.alibaba.fastjson.JSONObject;
import com.asim.protobuf.Akeychat;

import org.apache.vysper.xmpp.stanza.StanzaErrorCondition;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.UUID;

import stub.server.StandInState;

/**
 * Each user's bound key (StandInState.keyBindings) as the app's key IQs read and change it: the
 * passcode kept is the MD5 digest the app compares; one sent in the clear (the app turns the
 * passcode switch off with the plain default passcode) is kept as its digest.
 */
final class SecurityIqs {

    private static final SecureRandom RANDOM = new SecureRandom();

    private final AppIqModule module;
    private final StandInState state;

    SecurityIqs(AppIqModule module, StandInState state) {
        this.module = module;
        this.state = state;
        // QueryAskeyIq: the requester's bound key (sn, passcode), or none.
        module.add("askeydata", AppIqModule.MSG + "askeydata#query", (user, el, req) -> {
            StandInState.KeyBinding key = state.keyBindings.get(user);
            Akeychat.OfAskeyDataResponse.Builder b = Akeychat.OfAskeyDataResponse.newBuilder().setResult(AppIqModule.ok());
            if (key != null) {
                b.setAskeyData(Akeychat.OfAskeyDataRequestForCU.newBuilder().setSn(key.sn).setPasscode(key.passcode));
            }
            return AppIqModule.base64(b.build());
        });
        // RemoveBindingIq: the requester's key is no longer bound.
        module.add("askeydata", AppIqModule.MSG + "askeydata#unbind", (user, el, req) -> {
            if (state.keyBindings.remove(user) == null) {
                throw new AppIqHandler.Refused(StanzaErrorCondition.ITEM_NOT_FOUND, "no key bound");
            }
            changed(user);
            return AppIqModule.base64(AppIqModule.ok());
        });
        // SetSoftShieldIQ: a new binding of the requester's key.
        module.add("setsoftshield", AppIqModule.AK + "setsoftshield", (user, el, req) -> {
            Akeychat.SetSoftShield r = Akeychat.SetSoftShield.parseFrom(Base64.getMimeDecoder().decode(req));
            StandInState.KeyBinding key = new StandInState.KeyBinding();
            key.publicKey = r.getPublicKey();
            set(key, r.getSn(), r.getKeydata(), r.getPasscode(), r.getSecuritySwitch());
            state.keyBindings.put(user, key);
            return published(user);
        });
        // SetPasscodeIQ: the bound key's data, passcode and switch change.
        module.add("setsecuritypasscode", AppIqModule.AK + "setsecuritypasscode", (user, el, req) -> {
            Akeychat.SetSecurityPasscode r = Akeychat.SetSecurityPasscode.parseFrom(Base64.getMimeDecoder().decode(req));
            StandInState.KeyBinding key = state.keyBindings.get(user);
            if (key == null) {
                throw new AppIqHandler.Refused(StanzaErrorCondition.ITEM_NOT_FOUND, "no key bound");
            }
            set(key, r.getSn(), r.getKeydata(), r.getPasscode(), r.getSecuritySwitch());
            return published(user);
        });
        // SecurityOperationIq: a get {"operationtype"} "sends" one code to the security phone and
        // one to the registered phone and answers {"reqid"}; a set {"seccode","regcode","reqid"}
        // answers "success" when both codes are those sent.
        module.add("securityoperation", AppIqModule.AK + "securityoperation", (user, el, req) -> {
            StandInState.Account me = module.account(user);
            JSONObject r = AppIqModule.json(req);
            String regPhone = me.phone != null ? me.phone : user.replaceFirst("^u", "");
            if (r.getString("operationtype") != null) {
                if (me.securityPhone == null) {
                    throw new AppIqHandler.Refused(StanzaErrorCondition.BAD_REQUEST, "no security phone");
                }
                String reqId = UUID.randomUUID().toString();
                module.smsSent.put(reqId + "#sec", new String[] {me.securityPhone, code()});
                module.smsSent.put(reqId + "#reg", new String[] {regPhone, code()});
                JSONObject out = new JSONObject();
                out.put("reqid", reqId);
                return out.toJSONString();
            }
            String[] sec = module.smsSent.get(r.getString("reqid") + "#sec");
            String[] reg = module.smsSent.get(r.getString("reqid") + "#reg");
            if (sec == null || reg == null || !sec[0].equals(me.securityPhone) || !reg[0].equals(regPhone)
                    || !sec[1].equals(r.getString("seccode")) || !reg[1].equals(r.getString("regcode"))) {
                throw new AppIqHandler.Refused(StanzaErrorCondition.NOT_ACCEPTABLE, "wrong sms code");
            }
            module.smsSent.remove(r.getString("reqid") + "#sec");
            module.smsSent.remove(r.getString("reqid") + "#reg");
            return "success";
        });
    }

    private static void set(StandInState.KeyBinding key, String sn, String keyType, String passcode, String securitySwitch)
            throws Exception {
        key.sn = sn;
        key.keyType = keyType;
        key.passcode = passcode.matches("[0-9a-fA-F]{32}") ? passcode : md5(passcode);
        key.securitySwitch = securitySwitch;
    }

    /** The user's public info (binding ID, passcode switch) changed: its new version. */
    private long changed(String user) throws AppIqHandler.Refused {
        StandInState.Account me = module.account(user);
        me.publicVersion = state.nextVersion();
        return me.publicVersion;
    }

    private String published(String user) throws AppIqHandler.Refused {
        return AppIqModule.base64(Akeychat.UserPublicSetResponse.newBuilder().setResult(AppIqModule.ok())
                .setVersioncode(changed(user)).build());
    }

    private static String code() {
        return String.format("%06d", RANDOM.nextInt(1000000));
    }

    private static String md5(String s) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (byte x : MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"))) {
            sb.append(String.format("%02x", x));
        }
        return sb.toString();
    }
}
