/*
 * Sends a set IQ that changes properties of a group chat room, named by its short name, by packing
 * parallel key and value arrays into a MucRoomSetPropertiesRequest encoded as Base64 protobuf. The
 * public constructor checks both arrays and addresses the stanza from the current user to the
 * server domain. The request is built only when Smack serializes the stanza. For the group_manager
 * key, the code reads the room's current managers through GroupManager and sends the complete
 * resulting list, not just the change. Replies go through the nested provider, which passes each
 * text node to parseResult to fill updateResult.
 */
package app.smack;

import ak.codec.Base64Codec;
import app.im.module.Group;
import app.im.sdk.manager.AppConfigManager;
import app.im.sdk.manager.UserManager;
import app.im.sdk.manager.GroupManager;
import app.utils.Logger;

import com.asim.protobuf.Akeychat;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

public class GroupInfoUpdateIq extends IQ {

    /**
     * Package-private. It is false on parsed instances, which have no keys, values or groupName.
     */
    boolean isRequest;
    private String[] keys;
    private String[] values;
    private final String extensionName = "UpdateGroupInfoExtension";
    private final String groupName;

    /**
     * Null until a reply text decodes successfully.
     */
    private Akeychat.MucRoomSetPropertiesResponse updateResult;

    public Akeychat.MucRoomSetPropertiesResponse getmUpdateResult() {
        return updateResult;
    }

    /**
     * 解析对象
     */
    private GroupInfoUpdateIq() {
        super("mucroom", "http://akey.im/protocol/xmpp/iq/mucroom#updatenew");
        groupName = null;
    }

    /**
     * @param groupName 群简名
     * @param p         要修改的属性名
     * @param v         与属性名对应的值
     */
    public GroupInfoUpdateIq(String groupName, String[] p, String[] v) {
        super("mucroom", "http://akey.im/protocol/xmpp/iq/mucroom#updatenew");

        setType(IQ.Type.set);
        isRequest = true;
        setTo(AppConfigManager.getInstance().getServer().getXmppDomain());
        setFrom(UserManager.getInstance().getUserMe().getJID());

        this.groupName = groupName;
        // Both arrays must be non-null. values is indexed by the same counter as keys, so it needs
        // an entry at every position that is read.
        if (p != null && v != null) {
            this.keys = p;
            this.values = v;
        } else {
            throw new RuntimeException("akeychat-illegal arguments,p:" + p +
                    ",v:" + v);
        }
    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        // Closes the opening child-element tag so the req or result element becomes its content.
        xml.append(">");
        if (isRequest) {

            Akeychat.MucRoomSetPropertiesRequest.Builder builder = Akeychat.MucRoomSetPropertiesRequest.newBuilder();
            builder.setMucroommname(groupName);
            // i is the position of the current key and indexes its value. It advances once per key
            // at the bottom of the loop body.
            int i = 0;
            for (String k : keys) {
                if ("subject".equals(k)) {
                    builder.setSubject(values[i]);
                } else if ("news".equals(k)) {
                    builder.setNews(values[i]);
                } else if ("security".equals(k)) {
                    // Boolean keys use Boolean.parseBoolean, so any text other than a
                    // case-insensitive "true", including null, gives false.
                    builder.setSecurity(Boolean.parseBoolean(values[i]));
                } else if ("avatarUrl".equals(k)) {
                    builder.setAvatarUrl(values[i]);
                } else if ("only_owner_voice".equals(k)) {
                    builder.setOnlyOwnerVoice(Boolean.parseBoolean(values[i]));
                } else if ("only_audio".equals(k)) {
                    builder.setOnlyAudio(Boolean.parseBoolean(values[i]));
                } else if ("akeyid".equals(k)) {
                    builder.setAkeyid(values[i]);
                } else if ("akeyidsearchswitch".equals(k)) {
                    builder.setAkeyidsearch(Boolean.parseBoolean(values[i]));
                } else if ("screenshot_punish".equals(k)) {
                    builder.setScreenshotPunish(Boolean.parseBoolean(values[i]));
                } else if ("public_group".equals(k)) {
                    builder.setIsPublic(Boolean.parseBoolean(values[i]));
                } else if ("black_board".equals(k)) {
                    builder.setMemberSendTopMessage(Boolean.parseBoolean(values[i]));
                } else if ("group_manager".equals(k)) {
                    // values[i] 为管理员 jid，values[i + 1] 表示添加(true)还是移除(false)
                    Group groupbySimplename = GroupManager.getInstance().getGroupbySimplename(groupName);
                    // If the room is not known locally, the key is skipped. i is advanced here
                    // because continue bypasses the increment at the bottom.
                    if (groupbySimplename == null) {
                        i++;
                        continue;
                    }
                    List<String> dest = new ArrayList<>();
                    // Rebuilds the complete manager list: every current manager is copied except
                    // the target jid when the flag at values[i + 1] is false. For example,
                    // managers {a, b} with values "a", "false" give [b], and with "c", "true" give
                    // [a, b, c].
                    for (String jid : groupbySimplename.getmGroupManagerMap().keySet()) {
                        if (!Boolean.parseBoolean(values[i + 1]) && jid.equals(values[i])) {
                            continue;
                        }
                        dest.add(jid);
                    }
                    if (Boolean.parseBoolean(values[i + 1])) {
                        dest.add(values[i]);
                    }


                    // An empty repeated protobuf field cannot be told apart from an unset one, so
                    // this flag marks the case where the rebuilt list is empty, such as after
                    // removing the last manager.
                    if (dest.size() < 1) {
                        builder.setEmptyMucroomManagers(true);
                    } else {
                        builder.setEmptyMucroomManagers(false);
                    }


                    for (String jid : dest) {
                        builder.addMucroomManagers(jid);
                    }

                } else if ("join_direct".equals(k)) {
                    builder.setAutoRequestAgree(Boolean.parseBoolean(values[i]));
                } else if ("remoteDestroyAllowed".equals(k)) {
                    // A key matched by no branch adds nothing to the request but still advances i.
                    builder.setRemoteDestroyAllowed(Boolean.parseBoolean(values[i]));
                }
                i++;
            }

            // The builder is created and filled on each serialization, so sending the same
            // instance twice reruns the manager lookup.
            String encodedRequest = Base64Codec.encodeBytes(builder.build().toByteArray());
            xml.optElement("req", encodedRequest);

        } else {
            // Writes the response object's text form, and omits the element while updateResult is
            // null.
            xml.optElement("result", updateResult);
        }
        return xml;
    }

    protected void parseResult(XmlPullParser parser) throws Exception {
        try {
            String text = parser.getText();
            // A Base64 or protobuf decoding failure is logged, and updateResult keeps its earlier
            // value.
            updateResult = Akeychat.MucRoomSetPropertiesResponse.parseFrom(Base64Codec.decode(text));

            Logger.i(extensionName, "update reuslt:" + updateResult.getListversioncode() +
                    ",txt:" + text + ",return code:" + updateResult.getResult().getReturnCode());
        } catch (Exception e) {
            Logger.w(extensionName, "encounter excp in parse results" + e.getMessage());
        }
    }

    /**
     * 解析类
     */
    public static class GroupInfoUpdateProvider extends IQProvider {

        public GroupInfoUpdateProvider() {
            super();
        }

        /**
         * Reads until the closing mucroom tag. Each text node goes to parseResult, so with several
         * text nodes the last one wins.
         */
        @Override
        public IQ parse(XmlPullParser parser, int initialDepth) throws Exception {
            // The private constructor is reachable only because the provider is nested. It gives a
            // parse-only instance with groupName null.
            GroupInfoUpdateIq iq = new GroupInfoUpdateIq();
            boolean done = false;
            while (!done) {
                int eventType = parser.next();
                if (eventType == XmlPullParser.TEXT) {
                    iq.parseResult(parser);
                } else if (eventType == XmlPullParser.END_TAG && parser.getName().equals("mucroom")) {
                    done = true;
                }
            }

            return iq;
        }
    }
}
