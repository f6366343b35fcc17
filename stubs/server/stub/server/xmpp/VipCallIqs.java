// Stands in for: the app's XMPP server's call requests (voip invite and ready, MCU conference
// invite and members) and VIP requests (order query, activation codes, licence activation).
package stub.server.xmpp;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.asim.protobuf.Akeychat;

import org.apache.vysper.xmpp.stanza.StanzaErrorCondition;

import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;

import stub.server.StandInState;

/** Handlers registered into {@link AppIqModule}, answered from the state. */
final class VipCallIqs {

    private final AppIqModule module;
    private final StandInState state;

    VipCallIqs(AppIqModule module, StandInState state) {
        this.module = module;
        this.state = state;
        // VoipInviteIq: a Base64 VoipInviteRequest; the invite is kept and carried to the callee
        // by the push service (the JSON the app's push handling reads, purpose voip_invite).
        module.add("voipinviterequest", AppIqModule.AK + "voipinviterequest", (user, el, req) -> {
            Akeychat.VoipInviteRequest r = Akeychat.VoipInviteRequest.parseFrom(Base64.getMimeDecoder().decode(req));
            String callee = r.getPeerJid().split("@")[0];
            module.account(callee);
            state.addCallInvite(new StandInState.CallInvite(r.getVoipSessionId(), user, r.getType().name(),
                    Collections.singletonList(callee)));
            JSONObject body = new JSONObject(true);
            body.put("caller", user + "@" + state.getDomain());
            body.put("voipSessionId", r.getVoipSessionId());
            body.put("type", r.getType() == Akeychat.VoIPType.VideoCall ? "Video" : "Audio");
            body.put("timestamp", System.currentTimeMillis());
            JSONObject push = new JSONObject(true);
            push.put("asim_message_type", "voip_invite");
            push.put("asim_message_body", body);
            JSONArray batch = new JSONArray();
            batch.add(push);
            state.addPush(callee, batch.toJSONString());
            return AppIqModule.base64(Akeychat.VoipInviteResponse.newBuilder().setResult(AppIqModule.ok())
                    .setVoipSessionId(r.getVoipSessionId()).build());
        });
        // VoipReadyIq: a Base64 VoipReadyRequest from the callee of a kept invite; the caller is
        // told by a voip_notify system message (Base64 VoipNotify, status VoipReady).
        module.add("voipreadyrequest", AppIqModule.AK + "voipreadyrequest", (user, el, req) -> {
            Akeychat.VoipReadyRequest r = Akeychat.VoipReadyRequest.parseFrom(Base64.getMimeDecoder().decode(req));
            StandInState.CallInvite invite = state.callInvite(r.getVoipSessionId());
            if (invite == null || !invite.callees.contains(user) || !invite.caller.equals(r.getPeerJid().split("@")[0])) {
                throw new AppIqHandler.Refused(StanzaErrorCondition.ITEM_NOT_FOUND, "no such call: " + r.getVoipSessionId());
            }
            Akeychat.VoipNotify notify = Akeychat.VoipNotify.newBuilder().setPeerJid(user + "@" + state.getDomain())
                    .setType(r.getType()).setVoipSessionId(invite.id).setStatus(Akeychat.VoipReadyStatus.VoipReady).build();
            module.domainMessage(invite.caller, AppIqModule.base64(notify), "message.prop.type", "message.prop.type.sys",
                    "message.prop.sys.msgtype", "voip_notify", "message.prop.timestamp", String.valueOf(System.currentTimeMillis()));
            return "success";
        });
        // McuInviteIq: JSON callid, subject, members (the caller among them), type; each other
        // member gets a voip_call control message whose JSON body names the call and its callees.
        module.add("mcuinvite", AppIqModule.MSG + "mcuinvite", (user, el, req) -> {
            JSONObject r = AppIqModule.json(req);
            List<String> members = new ArrayList<>();
            JSONArray list = r.getJSONArray("members");
            for (int i = 0; list != null && i < list.size(); i++) {
                String m = list.getString(i).split("@")[0];
                if (state.account(m) != null && !members.contains(m)) {
                    members.add(m);
                }
            }
            state.addCallInvite(new StandInState.CallInvite(r.getString("callid"), user, r.getString("type"), members));
            JSONArray callees = new JSONArray();
            for (String m : members) {
                JSONObject callee = new JSONObject(true);
                callee.put("name", m);
                callee.put("nick", state.account(m).nickname);
                callees.add(callee);
            }
            JSONObject body = new JSONObject(true);
            body.put("callId", r.getString("callid"));
            body.put("callees", callees);
            body.put("subject", r.getString("subject"));
            body.put("caller", user);
            body.put("video", Akeychat.McuType.VideoMcu.name().equals(r.getString("type")));
            body.put("conference", true);
            for (String m : members) {
                if (!m.equals(user)) {
                    module.domainMessage(m, body.toJSONString(), "message.prop.ctrl.msgtype", "voip_call",
                            "message.prop.timestamp", String.valueOf(System.currentTimeMillis()));
                }
            }
            return AppIqModule.base64(Akeychat.McuInviteResponse.newBuilder().setResult(AppIqModule.ok()).build());
        });
        // MucMembersRequestIq: JSON callid; the members of that conference, to one of them.
        module.add("mcumembers", AppIqModule.MSG + "mcumembers", (user, el, req) -> {
            StandInState.CallInvite invite = state.callInvite(AppIqModule.json(req).getString("callid"));
            if (invite == null || !invite.callees.contains(user)) {
                throw new AppIqHandler.Refused(StanzaErrorCondition.ITEM_NOT_FOUND, "no such conference");
            }
            return AppIqModule.base64(Akeychat.McuMembersResponse.newBuilder().setResult(AppIqModule.ok())
                    .addAllMemberlist(invite.callees).build());
        });
        // QueryOrderIQ: the user's paid orders (an unpaid one has finish time 0).
        module.add("queryorder", AppIqModule.MSG + "queryorder", (user, el, req) -> {
            Akeychat.QueryOrderResponse.Builder b = Akeychat.QueryOrderResponse.newBuilder().setResult(AppIqModule.ok());
            for (StandInState.Order o : state.ordersOf(user)) {
                if (o.finishTime == 0) {
                    continue;
                }
                b.addLicenseOrderInfo(Akeychat.LicenseOrderInfo.newBuilder().setOrderId(o.id).setOrderType(o.type)
                        .setPayType(o.payType).setCount(o.count).setTotalAmount(o.totalAmount).setFinishTime(o.finishTime));
            }
            return AppIqModule.base64(b.build());
        });
        // ActivationCodeRequest: JSON code, the id of one of the user's orders; the codes issued for it.
        module.add("activationcode", AppIqModule.MSG + "activationcode#query", (user, el, req) -> {
            String orderId = AppIqModule.json(req).getString("code");
            boolean mine = false;
            for (StandInState.Order o : state.ordersOf(user)) {
                mine |= o.id.equals(orderId);
            }
            if (!mine) {
                throw new AppIqHandler.Refused(StanzaErrorCondition.ITEM_NOT_FOUND, "no such order: " + orderId);
            }
            Akeychat.ActivationCodeQueryResponse.Builder b = Akeychat.ActivationCodeQueryResponse.newBuilder()
                    .setResult(AppIqModule.ok());
            for (StandInState.ActivationCode c : state.activationCodesOf(orderId)) {
                b.addActivationCodeInfo(Akeychat.ActivationCodeInfo.newBuilder().setActivationCode(c.code)
                        .setCodeEndTime(c.endTime));
            }
            return AppIqModule.base64(b.build());
        });
        // LicenseActivateRequest: JSON code; only a code issued and not yet used activates, any
        // other is refused in the result (return code 1 and its description).
        module.add("licenseactivate", AppIqModule.MSG + "licenseactivate", (user, el, req) -> {
            StandInState.ActivationCode c = state.activationCode(AppIqModule.json(req).getString("code"));
            Akeychat.OpBaseResult result;
            if (c == null || c.activatedBy != null || c.endTime < System.currentTimeMillis()) {
                result = Akeychat.OpBaseResult.newBuilder().setReturnCode(1).setDescription("invalid activation code").build();
            } else {
                c.activatedBy = user;
                result = AppIqModule.ok();
            }
            return AppIqModule.base64(Akeychat.LicenseActivateResponse.newBuilder().setResult(result).build());
        });
    }
}
