package app.smack;

import app.im.module.Group;
import app.im.sdk.manager.AppConfigManager;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.jivesoftware.smack.packet.IQ;

/**
 * Creates a group on the server from a Group built locally: its simple name, display name, owner,
 * members and settings, with the invitation text sent to the members. The reply is a plain result
 * or an error whose text is JSON with a description.
 */
public class CreateGroupIq extends IQ {
    private Group group;
    private String inviteMsg;

    public CreateGroupIq(Group group, String inviteMsg) {
        super("mucroom", "http://messenger.example/protocol/xmpp/iq/mucroom#create");
        this.setType(Type.set);
        this.setTo(AppConfigManager.getInstance().getServer().getXmppDomain());
        this.group = group;
        this.inviteMsg = inviteMsg;
    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        xml.append(">");
        JSONObject req = new JSONObject();
        req.put("mucroom", group.getSimpleName());
        req.put("subject", group.getNickName());
        req.put("owner", group.getOwner());
        JSONArray members = new JSONArray();
        members.addAll(group.getMemberListName());
        req.put("members", members);
        req.put("security", group.isSecurity());
        req.put("onlyaudio", group.isOnlyAudio());
        req.put("onlyownervoice", group.isOnlyOwnerVoice());
        req.put("avatarurl", group.getAvatarUrl());
        req.put("news", group.getNews());
        req.put("invitemsg", inviteMsg);
        xml.optElement("req", req.toJSONString());
        return xml;
    }
}
