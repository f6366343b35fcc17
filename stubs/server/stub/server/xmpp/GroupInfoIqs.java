// Stands in for: the group-info screen's requests on the app's XMPP server: the group's
// properties (rename, description, group ID, switches: mucroom#updatenew), a member's alias in
// the group (mucroom#nickname) and the owner transfer (mucroomownerchange).
package stub.server.xmpp;

import com.alibaba.fastjson.JSONObject;
import com.asim.protobuf.Akeychat;

import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import stub.server.StandInState;

/** The three group-info IQs, answered from the servers' state; registered by AppIqModule. */
final class GroupInfoIqs {

    private GroupInfoIqs() {
    }

    static void register(AppIqModule module, StandInState state) {
        // GroupInfoUpdateIq: a Base64 MucRoomSetPropertiesRequest from an owner or manager; the
        // answer a Base64 MucRoomSetPropertiesResponse with the group's new version codes, or a
        // non-zero return code (not a manager, a group ID another group or user has).
        module.add("mucroom", AppIqModule.AK + "mucroom#updatenew", (user, el, req) -> {
            Akeychat.MucRoomSetPropertiesRequest r = Akeychat.MucRoomSetPropertiesRequest.parseFrom(Base64.getMimeDecoder().decode(req));
            StandInState.Group g = module.memberGroup(user, r.getMucroommname());
            if (!user.equals(g.owner) && !g.managers.contains(user)) {
                return refused("not the owner or a manager");
            }
            if (r.hasAkeyid() && !akeyidFree(state, g, r.getAkeyid())) {
                return refused("akeyid in use: " + r.getAkeyid());
            }
            if (r.hasSubject()) {
                g.subject = r.getSubject();
            }
            if (r.hasSecurity()) {
                g.security = r.getSecurity();
            }
            if (r.hasIsPublic()) {
                g.isPublic = r.getIsPublic();
            }
            if (r.getMucroomManagersCount() > 0 || r.getEmptyMucroomManagers()) {
                synchronized (g.managers) {
                    g.managers.clear();
                    for (String m : r.getMucroomManagersList()) {
                        g.managers.add(m.split("@")[0]);
                    }
                }
            }
            Akeychat.MucRoomSetPropertiesRequest kept = state.groupProperties.get(g.name);
            state.groupProperties.put(g.name, (kept == null ? Akeychat.MucRoomSetPropertiesRequest.newBuilder() : kept.toBuilder())
                    .mergeFrom(r).clearMucroomManagers().clearEmptyMucroomManagers().build());
            module.groupChanged(g);
            return AppIqModule.base64(Akeychat.MucRoomSetPropertiesResponse.newBuilder().setResult(AppIqModule.ok())
                    .setVersioncode(g.version).setListversioncode(g.version).build());
        });
        // MucRoomNicknameIQ: JSON mucroom, nickname; the member's alias in the group (an empty one
        // drops it), answered with the group's new version codes.
        module.add("mucroom", AppIqModule.AK + "mucroom#nickname", (user, el, req) -> {
            JSONObject r = AppIqModule.json(req);
            StandInState.Group g = module.memberGroup(user, r.getString("mucroom"));
            Map<String, String> aliases = state.groupAliases.computeIfAbsent(g.name, k -> new ConcurrentHashMap<>());
            String alias = r.getString("nickname");
            if (alias == null || alias.isEmpty()) {
                aliases.remove(user);
            } else {
                aliases.put(user, alias);
            }
            return module.groupChanged(g);
        });
        // MucRoomOwnerChangeIQ: JSON mucroom, owner; the owner hands the group to a member. The
        // answer's text is "success", or why not.
        module.add("mucroom", AppIqModule.AK + "mucroomownerchange", (user, el, req) -> {
            JSONObject r = AppIqModule.json(req);
            StandInState.Group g = module.memberGroup(user, r.getString("mucroom"));
            String owner = String.valueOf(r.getString("owner")).split("@")[0];
            if (!user.equals(g.owner)) {
                return "not the owner";
            }
            if (!g.members.contains(owner)) {
                return "not a member: " + owner;
            }
            g.owner = owner;
            g.managers.remove(owner);
            module.groupChanged(g);
            return "success";
        });
    }

    /** The group's kept properties and its members' aliases, in the group sync's room info. */
    static void describe(StandInState state, StandInState.Group g, Akeychat.MucRoomInfo.Builder room) {
        Akeychat.MucRoomSetPropertiesRequest p = state.groupProperties.get(g.name);
        if (p != null) {
            if (p.hasNews()) room.setNews(p.getNews());
            if (p.hasAvatarUrl()) room.setAvatarUrl(p.getAvatarUrl());
            if (p.hasOnlyOwnerVoice()) room.setOnlyOwnerVoice(p.getOnlyOwnerVoice());
            if (p.hasOnlyAudio()) room.setOnlyAudio(p.getOnlyAudio());
            if (p.hasAkeyid()) room.setAkeyid(p.getAkeyid());
            if (p.hasAkeyidsearch()) room.setAkeyidsearch(p.getAkeyidsearch());
            if (p.hasScreenshotPunish()) room.setScreenshotPunish(p.getScreenshotPunish());
            if (p.hasMemberSendTopMessage()) room.setMemberSendTopMessage(p.getMemberSendTopMessage());
            if (p.hasAutoRequestAgree()) room.setAutoRequestAgree(p.getAutoRequestAgree());
            if (p.hasRemoteDestroyAllowed()) room.setRemoteDestroyAllowed(p.getRemoteDestroyAllowed());
        }
        Map<String, String> aliases = state.groupAliases.get(g.name);
        for (Akeychat.MucMemberInfo.Builder m : room.getMemberinfolistBuilderList()) {
            if (aliases != null && aliases.containsKey(m.getUsername())) {
                m.setNickname(aliases.get(m.getUsername()));
            }
        }
    }

    /** Whether no other group and no user has this group ID. */
    private static boolean akeyidFree(StandInState state, StandInState.Group g, String akeyid) {
        for (Map.Entry<String, Akeychat.MucRoomSetPropertiesRequest> e : state.groupProperties.entrySet()) {
            if (!e.getKey().equals(g.name) && akeyid.equals(e.getValue().getAkeyid())) {
                return false;
            }
        }
        for (StandInState.Account a : state.accounts()) {
            if (akeyid.equals(a.akeyid)) {
                return false;
            }
        }
        return true;
    }

    private static String refused(String why) {
        return AppIqModule.base64(Akeychat.MucRoomSetPropertiesResponse.newBuilder()
                .setResult(Akeychat.OpBaseResult.newBuilder().setReturnCode(1).setDescription(why)).build());
    }
}
