// Stands in for: the app's XMPP server's cloud IQs (the folders of the chat with oneself, the
// messages filed in them, capacity management and the file store's capacity).
package stub.server.xmpp;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.asim.protobuf.Akeychat;

import org.apache.vysper.xmpp.stanza.StanzaErrorCondition;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import stub.server.StandInState;

/**
 * A user's cloud is the chat with oneself, kept by the chat relay under the user's name; its messages
 * are numbered by sequence number and each is filed in one folder (StandInState.Cloud). Requests
 * the app refuses by a result code (a folder name used twice, a fixed folder) get a result with a
 * nonzero return code and the reason as its description.
 */
final class CloudFolderIqs {

    static final long DEFAULT = 0;
    static final long COLLECTION = 1;

    private CloudFolderIqs() {
    }

    static void register(AppIqModule m, StandInState state, ChatRelay chats) {
        // MiyunDirectoryQueryIQ: JSON name (empty: all); every folder with its count of messages.
        m.add("miyundirectory", AppIqModule.MSG + "miyundirectory#query", (user, el, req) -> {
            String name = AppIqModule.json(req).getString("name");
            StandInState.Cloud cloud = state.cloud(m.account(user).username);
            List<String> xml = chats.messages(user);
            Akeychat.MiyunDirectoryQueryResponse.Builder b = Akeychat.MiyunDirectoryQueryResponse.newBuilder()
                    .setResult(AppIqModule.ok());
            for (Map.Entry<Long, String> f : folders(cloud).entrySet()) {
                if (name == null || name.isEmpty() || f.getValue().contains(name)) {
                    b.addMiyunDirectory(Akeychat.MiyunDirectory.newBuilder().setDirectoryId(f.getKey())
                            .setParentDirectoryId(DEFAULT).setName(f.getValue())
                            .setCount(filedIn(cloud, xml, f.getKey()).size()));
                }
            }
            return AppIqModule.base64(b.build());
        });
        // MiyunDirectoryCreateIQ: JSON name, parentdirectoryid.
        m.add("miyundirectory", AppIqModule.MSG + "miyundirectory#create", (user, el, req) -> {
            JSONObject r = AppIqModule.json(req);
            StandInState.Cloud cloud = state.cloud(m.account(user).username);
            String refused = badName(cloud, r.getString("name"));
            Akeychat.MiyunDirectoryCreateResponse.Builder b = Akeychat.MiyunDirectoryCreateResponse.newBuilder();
            if (refused != null) {
                return AppIqModule.base64(b.setResult(refusal(refused)).build());
            }
            synchronized (cloud) {
                long id = cloud.nextId++;
                cloud.folders.put(id, r.getString("name"));
                b.setDirectoryId(id);
            }
            return AppIqModule.base64(b.setResult(AppIqModule.ok()).build());
        });
        // MiyunDirectoryModifyIQ: JSON name, directoryid; a folder the user made is renamed.
        m.add("miyundirectory", AppIqModule.MSG + "miyundirectory#modify", (user, el, req) -> {
            JSONObject r = AppIqModule.json(req);
            StandInState.Cloud cloud = state.cloud(m.account(user).username);
            long id = r.getLongValue("directoryid");
            String refused = cloud.folders.containsKey(id) ? badName(cloud, r.getString("name")) : "no such folder: " + id;
            if (refused == null) {
                cloud.folders.put(id, r.getString("name"));
            }
            return AppIqModule.base64(Akeychat.MiyunDirectoryModifyResponse.newBuilder()
                    .setResult(refused == null ? AppIqModule.ok() : refusal(refused)).build());
        });
        // MiyunDirectoryDeleteIQ: JSON directoryid; its messages go back to the default folder.
        m.add("miyundirectory", AppIqModule.MSG + "miyundirectory#delete", (user, el, req) -> {
            long id = AppIqModule.json(req).getLongValue("directoryid");
            StandInState.Cloud cloud = state.cloud(m.account(user).username);
            if (cloud.folders.remove(id) == null) {
                return AppIqModule.base64(Akeychat.MiyunDirectoryDeleteResponse.newBuilder()
                        .setResult(refusal("no such folder: " + id)).build());
            }
            cloud.filed.values().removeIf(f -> f == id);
            return AppIqModule.base64(Akeychat.MiyunDirectoryDeleteResponse.newBuilder()
                    .setResult(AppIqModule.ok()).build());
        });
        // MiyunMessageDirectoryQueryIQ: JSON directoryid, index (1-based), len; the folder's
        // messages newest first, one page.
        m.add("miyunmessagedirectory", AppIqModule.MSG + "miyunmessagedirectory#query", (user, el, req) -> {
            JSONObject r = AppIqModule.json(req);
            List<String> xml = chats.messages(m.account(user).username);
            List<Long> seqs = filedIn(state.cloud(user), xml, r.getLongValue("directoryid"));
            seqs.sort(Comparator.reverseOrder());
            int from = Math.min(seqs.size(), Math.max(0, r.getIntValue("index") - 1));
            int to = r.getIntValue("len") > 0 ? Math.min(seqs.size(), from + r.getIntValue("len")) : seqs.size();
            Akeychat.MiyunMessageDirectoryQueryResponse.Builder b = Akeychat.MiyunMessageDirectoryQueryResponse
                    .newBuilder().setResult(AppIqModule.ok()).setTotalCount(seqs.size());
            for (long seq : seqs.subList(from, to)) {
                b.addMsgContent(xml.get((int) seq - 1));
            }
            return AppIqModule.base64(b.build());
        });
        // MiyunMessageDirectoryResetIQ: JSON directoryid, msgids (sequence numbers of the chat
        // with oneself); the messages are filed in that folder.
        m.add("miyunmessagedirectory", AppIqModule.MSG + "miyunmessagedirectory#reset", (user, el, req) -> {
            JSONObject r = AppIqModule.json(req);
            StandInState.Cloud cloud = state.cloud(m.account(user).username);
            long id = r.getLongValue("directoryid");
            JSONArray ids = r.getJSONArray("msgids");
            int total = chats.messages(user).size();
            if (!folders(cloud).containsKey(id)) {
                throw new AppIqHandler.Refused(StanzaErrorCondition.ITEM_NOT_FOUND, "no such folder: " + id);
            }
            for (int i = 0; ids != null && i < ids.size(); i++) {
                if (ids.getLongValue(i) < 1 || ids.getLongValue(i) > total) {
                    throw new AppIqHandler.Refused(StanzaErrorCondition.ITEM_NOT_FOUND, "no such message: " + ids.get(i));
                }
            }
            for (int i = 0; ids != null && i < ids.size(); i++) {
                cloud.filed.put(ids.getLongValue(i), id);
            }
            return AppIqModule.base64(Akeychat.MiyunMessageDirectoryResetResponse.newBuilder()
                    .setResult(AppIqModule.ok()).build());
        });
        // CapacityManagementGetIQ: JSON with (a user or a group), chattype (session_singlechat or
        // session_groupchat), index (1-based), len, filetype (a text the message holds, or none),
        // sorttype; the attachment messages the user sent in his chats (or those of the group's
        // chat), not those deleted for him, largest or newest first.
        m.add("capacitymanagement", AppIqModule.MSG + "capacitymanagement", (user, el, req) -> {
            JSONObject r = AppIqModule.json(req);
            String with = r.getString("with");
            boolean group = "session_groupchat".equals(r.getString("chattype"));
            String search = r.getString("filetype");
            List<String> found = new ArrayList<>();
            List<Long> sizes = new ArrayList<>();
            for (StandInState.Session s : state.sessions()) {
                if (group ? !s.id.equals(with) : !Arrays.asList(s.id.split("_")).contains(with)) {
                    continue;
                }
                List<String> xml = chats.messages(s.id);
                for (int i = xml.size() - 1; i >= 0; i--) {
                    if (ChatRelay.FILE_TYPES.contains(ChatRelay.property(xml.get(i), "message.prop.ctrl.msgtype"))
                            && (group || Pattern.compile("from=[\"']" + Pattern.quote(with + "@")).matcher(xml.get(i)).find())
                            && !s.deletedBy(user, i + 1L)
                            && (search == null || search.isEmpty() || xml.get(i).contains(search))) {
                        found.add(xml.get(i));
                        sizes.add(stored(state, xml.get(i)));
                    }
                }
            }
            List<Integer> order = new ArrayList<>();
            for (int i = 0; i < found.size(); i++) {
                order.add(i);
            }
            if (Akeychat.ResultSortType.SortBySizeDesc.name().equals(r.getString("sorttype"))) {
                order.sort(Comparator.comparing((Integer i) -> sizes.get(i)).reversed());
            }
            int from = Math.min(found.size(), Math.max(0, r.getIntValue("index") - 1));
            int to = r.getIntValue("len") > 0 ? Math.min(found.size(), from + r.getIntValue("len")) : found.size();
            Akeychat.CapacityManagementGetResponse.Builder b = Akeychat.CapacityManagementGetResponse.newBuilder()
                    .setResult(AppIqModule.ok()).setTotalCount(found.size());
            for (int i : order.subList(from, to)) {
                b.addMsgContent(found.get(i));
            }
            return AppIqModule.base64(b.build());
        });
        // SeaweedCapacityRequest: JSON sessionid (the user's own name for the chat with oneself);
        // the bytes of the stored files that session's messages carry, not those deleted for the
        // user, and the licence's normal cloud capacity (in MB) as the maximum.
        m.add("seaweedfscapacity", AppIqModule.MSG + "seaweedfscapacity", (user, el, req) -> {
            String session = AppIqModule.json(req).getString("sessionid");
            StandInState.Session s = state.existingSession(String.valueOf(session));
            List<String> xml = chats.messages(String.valueOf(session));
            long used = 0;
            for (int i = 0; i < xml.size(); i++) {
                if (!s.deletedBy(user, i + 1L)) {
                    used += stored(state, xml.get(i));
                }
            }
            return AppIqModule.base64(Akeychat.GetSeaweedfsCapacityResponse.newBuilder().setResult(AppIqModule.ok())
                    .setCurrentcapacity(used).setMaxcapacity(state.license().normalMiyunCapacity << 20).build());
        });
    }

    /** The fixed folders and the user's own, by id. */
    private static Map<Long, String> folders(StandInState.Cloud cloud) {
        Map<Long, String> all = new java.util.LinkedHashMap<>();
        all.put(DEFAULT, "Default");
        all.put(COLLECTION, "Collection");
        synchronized (cloud.folders) {
            all.putAll(cloud.folders);
        }
        return all;
    }

    /**
     * The sequence numbers of the chat's messages (text or attachments, not control messages such
     * as read receipts) filed in the folder, oldest first.
     */
    private static List<Long> filedIn(StandInState.Cloud cloud, List<String> xml, long folder) {
        List<Long> seqs = new ArrayList<>();
        for (long seq = 1; seq <= xml.size(); seq++) {
            String type = ChatRelay.property(xml.get((int) seq - 1), "message.prop.ctrl.msgtype");
            boolean kept = type == null || ChatRelay.FILE_TYPES.contains(type);
            if (kept && cloud.filed.getOrDefault(seq, DEFAULT) == folder) {
                seqs.add(seq);
            }
        }
        return seqs;
    }

    /** Why a new folder name is refused (empty, or a folder of that name exists), or null. */
    private static String badName(StandInState.Cloud cloud, String name) {
        if (name == null || name.trim().isEmpty()) {
            return "empty name";
        }
        return folders(cloud).containsValue(name) ? "name used: " + name : null;
    }

    private static Akeychat.OpBaseResult refusal(String why) {
        return Akeychat.OpBaseResult.newBuilder().setReturnCode(1).setDescription(why).build();
    }

    /** The bytes of the stored files whose key the message names. */
    private static long stored(StandInState state, String xml) {
        long bytes = 0;
        for (StandInState.StoredFile f : state.files().values()) {
            if (xml.contains(f.key)) {
                bytes += f.bytes.length;
            }
        }
        return bytes;
    }
}
