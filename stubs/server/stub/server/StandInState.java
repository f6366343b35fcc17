// Stands in for: the data the app's servers keep (accounts, E2E key bundles, friends, groups,
// organisation, chat sessions, stored files), shared by the XMPP, HTTPS and file stand-ins.
package stub.server;

import com.asim.protobuf.Akeychat;
import com.google.protobuf.ByteString;

import org.bouncycastle.math.ec.rfc7748.X25519;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The servers' own state. Every change takes the next value of one version counter, so the
 * version codes the sync IQ compares only grow.
 */
public final class StandInState {

    /** One-time pre-keys per bundle; the client picks them by index 0..99. */
    public static final int ONE_TIME_KEYS = 100;

    private static final SecureRandom RANDOM = new SecureRandom();

    private final String domain;
    private final AtomicLong versions = new AtomicLong(1);
    private final Map<String, Account> accounts = new ConcurrentHashMap<>();
    private final Map<String, Group> groups = new ConcurrentHashMap<>();
    private final Map<String, Channel> channels = new ConcurrentHashMap<>();
    private final Map<String, ThirdApp> thirdApps = new ConcurrentHashMap<>();
    private final Map<Long, Department> departments = new ConcurrentHashMap<>();
    private final Map<String, Session> sessions = new ConcurrentHashMap<>();
    private final Map<String, StoredFile> files = new ConcurrentHashMap<>();
    private final List<JoinRequest> joinRequests = Collections.synchronizedList(new ArrayList<>());
    /** Global setting: a friend request (addfriend IQ) makes friends at once, without consent. */
    public volatile boolean autoAddFriend;

    public StandInState(String domain) {
        this.domain = domain;
        departments.put(1L, new Department(1L, 0L, "Headquarters"));
    }

    public String getDomain() {
        return domain;
    }

    public long nextVersion() {
        return versions.incrementAndGet();
    }

    // ------------------------------------------------------------------ accounts

    public static final class Account {
        public final String username;
        public volatile String password;
        public volatile String nickname;
        public volatile String phone;
        /** The security phone bound through the securityphone IQ, or null. */
        public volatile String securityPhone;
        public volatile String akeyid;
        public volatile Akeychat.Sex sex = Akeychat.Sex.Male;
        public volatile long departmentId = 1L;
        public volatile long publicVersion;
        public volatile long privateVersion;
        public volatile long friendsVersion;
        /** Version of the user's followed-channels list (sync module 7). */
        public volatile long channelsVersion = 1;
        public volatile boolean assurance;
        public final Akeychat.E2EKeysPrivateBundle keys;
        public final Set<String> friends = Collections.synchronizedSet(new LinkedHashSet<>());
        /** Settings the private-info IQs change, keyed by the JSON field the client sends. */
        public final Map<String, Object> privateSettings = new ConcurrentHashMap<>();

        Account(String username, String password, long version) {
            this.username = username;
            this.password = password;
            this.nickname = username;
            this.akeyid = username;
            this.publicVersion = version;
            this.privateVersion = version;
            this.friendsVersion = version;
            this.keys = newKeyBundle();
        }

        public Akeychat.E2EKeysPublicBundle publicKeys() {
            return publicHalf(keys);
        }
    }

    public Account addAccount(String username, String password) {
        Account account = new Account(username, password, nextVersion());
        accounts.put(username, account);
        return account;
    }

    public Account account(String username) {
        return username == null ? null : accounts.get(username);
    }

    public List<Account> accounts() {
        return new ArrayList<>(accounts.values());
    }

    public Account accountByPhone(String phone) {
        for (Account a : accounts.values()) {
            if (phone != null && phone.equals(a.phone)) {
                return a;
            }
        }
        return null;
    }

    /** Makes the two users friends of each other. */
    public void makeFriends(String a, String b) {
        Account x = accounts.get(a);
        Account y = accounts.get(b);
        x.friends.add(b);
        y.friends.add(a);
        long v = nextVersion();
        x.friendsVersion = v;
        y.friendsVersion = v;
    }

    /** Ends the friendship of the two users (either one deleting the other), if there is one. */
    public void unfriend(String a, String b) {
        Account x = accounts.get(a);
        Account y = accounts.get(b);
        if (x == null || y == null || !(x.friends.remove(b) | y.friends.remove(a))) {
            return;
        }
        long v = nextVersion();
        x.friendsVersion = v;
        y.friendsVersion = v;
    }

    // ------------------------------------------------------------------ E2E keys

    /** An X25519 identity key, signed key and {@link #ONE_TIME_KEYS} one-time pre-keys. */
    public static Akeychat.E2EKeysPrivateBundle newKeyBundle() {
        Akeychat.E2EKeysPrivateBundle.Builder b = Akeychat.E2EKeysPrivateBundle.newBuilder();
        byte[][] id = keyPair();
        b.setIdentityKey(Akeychat.E2EIDKey.newBuilder()
                .setPublicKey(ByteString.copyFrom(id[1])).setPrivateKey(ByteString.copyFrom(id[0])));
        byte[][] signed = keyPair();
        b.setSignedKey(Akeychat.E2ESignedKey.newBuilder()
                .setPublicKey(ByteString.copyFrom(signed[1])).setPrivateKey(ByteString.copyFrom(signed[0])));
        for (int i = 0; i < ONE_TIME_KEYS; i++) {
            byte[][] otk = keyPair();
            b.addOneTimePreKeys(Akeychat.E2EOneTimeKey.newBuilder()
                    .setPublicKey(ByteString.copyFrom(otk[1])).setPrivateKey(ByteString.copyFrom(otk[0])));
        }
        return b.build();
    }

    public static Akeychat.E2EKeysPublicBundle publicHalf(Akeychat.E2EKeysPrivateBundle keys) {
        Akeychat.E2EKeysPublicBundle.Builder b = Akeychat.E2EKeysPublicBundle.newBuilder();
        b.setIdentityKey(Akeychat.E2EIDKeyPublic.newBuilder().setPublicKey(keys.getIdentityKey().getPublicKey()));
        b.setSignedKey(Akeychat.E2ESignedKeyPublic.newBuilder().setPublicKey(keys.getSignedKey().getPublicKey()));
        for (Akeychat.E2EOneTimeKey k : keys.getOneTimePreKeysList()) {
            b.addOneTimePreKeys(Akeychat.E2EOneTimeKeyPublic.newBuilder().setPublicKey(k.getPublicKey()));
        }
        return b.build();
    }

    /** {private, public}, 32 bytes each. */
    private static byte[][] keyPair() {
        byte[] priv = new byte[X25519.SCALAR_SIZE];
        X25519.generatePrivateKey(RANDOM, priv);
        byte[] pub = new byte[X25519.POINT_SIZE];
        X25519.generatePublicKey(priv, 0, pub, 0);
        return new byte[][]{priv, pub};
    }

    // ------------------------------------------------------------------ groups

    public static final class Group {
        public final String name;
        public volatile String subject;
        public volatile String owner;
        public volatile long version;
        /** An encrypted (E2E) group; a plain one when its creator asked so. */
        public volatile boolean security = true;
        /** Listed in the public group search (MucRoomInfo.isPublic). */
        public volatile boolean isPublic;
        public final Set<String> members = Collections.synchronizedSet(new LinkedHashSet<>());
        public final Set<String> managers = Collections.synchronizedSet(new LinkedHashSet<>());
        public final Akeychat.E2EKeysPrivateBundle keys = newKeyBundle();
        /** The group's votes by id. */
        public final Map<Long, Vote> votes = new ConcurrentHashMap<>();
        /** The group's review items by id. */
        public final Map<Long, Review> reviews = new ConcurrentHashMap<>();
        /** The members who sent a read receipt, by message id. */
        public final Map<String, Set<String>> readBy = new ConcurrentHashMap<>();

        Group(String name, String subject, String owner, long version) {
            this.name = name;
            this.subject = subject;
            this.owner = owner;
            this.version = version;
        }
    }

    // ------------------------------------------------------------------ channels

    /** A channel users follow, by inner id: its info, followers and published articles (oldest first). */
    public static final class Channel {
        public final String innerId;
        public volatile String name;
        public volatile String description = "";
        public volatile String organization = "";
        public final long createTime = System.currentTimeMillis();
        public volatile long version;
        public final Set<String> followers = Collections.synchronizedSet(new LinkedHashSet<>());
        public final List<Akeychat.Article> articles = Collections.synchronizedList(new ArrayList<>());

        Channel(String innerId, String name, long version) {
            this.innerId = innerId;
            this.name = name;
            this.version = version;
        }
    }

    public Channel addChannel(String innerId, String name) {
        Channel c = new Channel(innerId, name, nextVersion());
        channels.put(innerId, c);
        return c;
    }

    public Channel channel(String innerId) {
        return innerId == null ? null : channels.get(innerId);
    }

    public List<Channel> channels() {
        return new ArrayList<>(channels.values());
    }

    /** The published article with this id, in whichever channel, or null. */
    public Akeychat.Article article(String articleId) {
        for (Channel c : channels.values()) {
            synchronized (c.articles) {
                for (Akeychat.Article a : c.articles) {
                    if (a.getArticleId().equals(articleId)) {
                        return a;
                    }
                }
            }
        }
        return null;
    }

    // ------------------------------------------------------------------ third-party apps

    /** An app registered to share into the messenger, by app id: its name and icons. */
    public static final class ThirdApp {
        public final String appId;
        public volatile String name;
        public volatile String iconUrl = "";
        public volatile String smallIconUrl = "";

        ThirdApp(String appId, String name) {
            this.appId = appId;
            this.name = name;
        }
    }

    public ThirdApp addThirdApp(String appId, String name) {
        ThirdApp app = new ThirdApp(appId, name);
        thirdApps.put(appId, app);
        return app;
    }

    public ThirdApp thirdApp(String appId) {
        return appId == null ? null : thirdApps.get(appId);
    }

    /** A vote launched in a group: what was asked, and each member's ballot by user name. */
    public static final class Vote {
        public final long id;
        public final String originator;
        public final Akeychat.MucVoteCreateRequest request;
        public volatile Akeychat.TaskStatus status = Akeychat.TaskStatus.Running;
        public final Map<String, Akeychat.UserMucVoteResult> ballots = Collections.synchronizedMap(new LinkedHashMap<>());

        public Vote(long id, String originator, Akeychat.MucVoteCreateRequest request) {
            this.id = id;
            this.originator = originator;
            this.request = request;
        }
    }

    /** A review item launched in a group: what was asked, and each member's feedback by user name. */
    public static final class Review {
        public final long id;
        public final String originator;
        public final Akeychat.MucReviewCreateRequest request;
        public volatile Akeychat.TaskStatus status = Akeychat.TaskStatus.Running;
        public final Map<String, Akeychat.UserMucReviewResult> feedback = Collections.synchronizedMap(new LinkedHashMap<>());

        public Review(long id, String originator, Akeychat.MucReviewCreateRequest request) {
            this.id = id;
            this.originator = originator;
            this.request = request;
        }
    }

    public Group addGroup(String name, String subject, String owner) {
        Group g = new Group(name, subject, owner, nextVersion());
        g.members.add(owner);
        groups.put(name, g);
        return g;
    }

    public Group group(String name) {
        return name == null ? null : groups.get(name);
    }

    public List<Group> groups() {
        return new ArrayList<>(groups.values());
    }

    public void removeGroup(String name) {
        groups.remove(name);
    }

    public List<Group> groupsOf(String username) {
        List<Group> list = new ArrayList<>();
        for (Group g : groups.values()) {
            if (g.members.contains(username)) {
                list.add(g);
            }
        }
        return list;
    }

    public static final class JoinRequest {
        public final String group;
        public final String requester;
        public final String reason;

        public JoinRequest(String group, String requester, String reason) {
            this.group = group;
            this.requester = requester;
            this.reason = reason;
        }
    }

    public List<JoinRequest> joinRequests() {
        synchronized (joinRequests) {
            return new ArrayList<>(joinRequests);
        }
    }

    public void addJoinRequest(JoinRequest r) {
        joinRequests.add(r);
    }

    /** Takes the user's pending request to join the group off the list; null when there is none. */
    public JoinRequest removeJoinRequest(String group, String requester) {
        synchronized (joinRequests) {
            for (JoinRequest r : joinRequests) {
                if (r.group.equals(group) && r.requester.equals(requester)) {
                    joinRequests.remove(r);
                    return r;
                }
            }
        }
        return null;
    }

    // ------------------------------------------------------------------ organisation

    public static final class Department {
        public final long id;
        public final long parentId;
        public final String name;

        public Department(long id, long parentId, String name) {
            this.id = id;
            this.parentId = parentId;
            this.name = name;
        }
    }

    public void addDepartment(long id, long parentId, String name) {
        departments.put(id, new Department(id, parentId, name));
    }

    public List<Department> departments() {
        return new ArrayList<>(departments.values());
    }

    /** Members of the department and of all departments under it (the client's Organization.count). */
    public int memberCount(long departmentId) {
        int n = 0;
        for (Account a : accounts.values()) {
            if (a.departmentId == departmentId) {
                n++;
            }
        }
        for (Department d : departments.values()) {
            if (d.parentId == departmentId && d.id != departmentId) {
                n += memberCount(d.id);
            }
        }
        return n;
    }

    // ------------------------------------------------------------------ chat sessions

    /** A chat session as the server tracks it: the last message's sequence number and id. */
    public static final class Session {
        public final String id;
        public volatile long lastSeqNo;
        public volatile String lastMessageId;
        public volatile long lastTimestamp;
        public final Map<String, Long> readSeqNo = new ConcurrentHashMap<>();
        /** Per user, the last sequence number of the history the user cleared (not served again). */
        public final Map<String, Long> clearedSeqNo = new ConcurrentHashMap<>();
        /** Per user, the sequence numbers of the messages the user deleted or that were taken back (not served again). */
        public final Map<String, Set<Long>> deletedSeqNos = new ConcurrentHashMap<>();

        Session(String id) {
            this.id = id;
        }

        /** The messages of these sequence numbers are no longer served to the user. */
        public void delete(String user, Collection<Long> seqNos) {
            deletedSeqNos.computeIfAbsent(user, k -> ConcurrentHashMap.newKeySet()).addAll(seqNos);
        }

        /** Whether the user deleted the message of this sequence number. */
        public boolean deletedBy(String user, long seqNo) {
            Set<Long> deleted = deletedSeqNos.get(user);
            return deleted != null && deleted.contains(seqNo);
        }
    }

    public Session session(String id) {
        return sessions.computeIfAbsent(id, Session::new);
    }

    public Session existingSession(String id) {
        return sessions.get(id);
    }

    public List<Session> sessions() {
        return new ArrayList<>(sessions.values());
    }

    // ------------------------------------------------------------------ files

    public static final class StoredFile {
        public final String key;
        public final byte[] bytes;
        public final String contentType;

        public StoredFile(String key, byte[] bytes, String contentType) {
            this.key = key;
            this.bytes = bytes;
            this.contentType = contentType;
        }
    }

    public void putFile(StoredFile f) {
        files.put(f.key, f);
    }

    public StoredFile file(String key) {
        return key == null ? null : files.get(key);
    }

    public Map<String, StoredFile> files() {
        return new LinkedHashMap<>(files);
    }

    // ------------------------------------------------------------------ log collection

    /** A collect result a client reported (GET /app/log/collect_result): its collect id, status and log url. */
    public static final class LogCollectResult {
        public final String collectId;
        public final String status;
        public final String logUrl;

        public LogCollectResult(String collectId, String status, String logUrl) {
            this.collectId = collectId;
            this.status = status;
            this.logUrl = logUrl;
        }
    }

    private final List<LogCollectResult> logCollectResults = Collections.synchronizedList(new ArrayList<>());

    public void addLogCollectResult(LogCollectResult r) {
        logCollectResults.add(r);
    }

    public List<LogCollectResult> logCollectResults() {
        synchronized (logCollectResults) {
            return new ArrayList<>(logCollectResults);
        }
    }

    // ------------------------------------------------------------------ app releases

    /** The newest app build the server offers: its version, its package's key in the file store, the md5 announced. */
    public static final class AppRelease {
        public final String version;
        public final String fileKey;
        public final String md5;
        public volatile String releaseNotes;
        public volatile boolean forceUpgrade;
        public volatile boolean cancelable = true;

        public AppRelease(String version, String fileKey, String md5) {
            this.version = version;
            this.fileKey = fileKey;
            this.md5 = md5;
        }
    }

    private volatile AppRelease appRelease;

    public AppRelease appRelease() {
        return appRelease;
    }

    public void setAppRelease(AppRelease release) {
        appRelease = release;
    }

    // ------------------------------------------------------------------ licence and orders

    /** The licence terms the server announces (prices in hundredths, limits). */
    public static final class License {
        public volatile long version = 1;
        public volatile long oneYearVipPrice = 19900;
        public volatile long oneYearVipCodePrice = 19900;
        public volatile long maxCodeBuyCount = 10;
        public volatile long codeExpiredTime = 365L * 24 * 3600 * 1000;
        public volatile long normalMiyunCapacity = 100;
        public volatile long vipMiyunCapacity = 1000;
        public volatile long maxNoshotCount = 3;
        public volatile long maxRemoteDestroyCount = 3;
        public volatile long maxUnstableSessionCount = 3;
        public volatile long maxSipCount = 3;
    }

    /** An order a user created; finishTime stays 0 until the payment is confirmed to the server. */
    public static final class Order {
        public final String id;
        public final String username;
        public final Akeychat.OrderType type;
        public final Akeychat.PayType payType;
        public final long count;
        public final long totalAmount;
        public volatile long finishTime;

        public Order(String id, String username, Akeychat.OrderType type, Akeychat.PayType payType, long count,
                long totalAmount) {
            this.id = id;
            this.username = username;
            this.type = type;
            this.payType = payType;
            this.count = count;
            this.totalAmount = totalAmount;
        }
    }

    private final License license = new License();
    private final List<Order> orders = Collections.synchronizedList(new ArrayList<>());

    public License license() {
        return license;
    }

    public void addOrder(Order o) {
        orders.add(o);
    }

    public List<Order> ordersOf(String username) {
        List<Order> out = new ArrayList<>();
        synchronized (orders) {
            for (Order o : orders) {
                if (o.username.equals(username)) {
                    out.add(o);
                }
            }
        }
        return out;
    }

    // ------------------------------------------------------------------ account applications

    /** An account application (/app/applyuser): the form as sent, its pictures and its status. */
    public static final class AccountApplication {
        public final String phone;
        public final String name;
        public final String sex;
        public final String idCard;
        public final String group;
        public final String remark;
        public final String password;
        public final List<byte[]> pictures;
        public final long requestTimestamp = System.currentTimeMillis();
        public volatile String status = "applying";
        public volatile String suggest = "";

        public AccountApplication(String phone, String name, String sex, String idCard, String group,
                String remark, String password, List<byte[]> pictures) {
            this.phone = phone;
            this.name = name;
            this.sex = sex;
            this.idCard = idCard;
            this.group = group;
            this.remark = remark;
            this.password = password;
            this.pictures = pictures;
        }
    }

    private final List<AccountApplication> applications = Collections.synchronizedList(new ArrayList<>());

    public void addApplication(AccountApplication a) {
        applications.add(a);
    }

    public List<AccountApplication> applications() {
        synchronized (applications) {
            return new ArrayList<>(applications);
        }
    }

    // ------------------------------------------------------------------ security keys

    /** A user's bound security key as the server keeps it (setsoftshield, setsecuritypasscode). */
    public static final class KeyBinding {
        public volatile String sn;
        public volatile String keyType;
        /** The passcode's MD5 digest, as the app compares it. */
        public volatile String passcode;
        /** "on" while the user's passcode switch is on. */
        public volatile String securitySwitch;
        public volatile String publicKey;
    }

    /** The bound key of each user, by user name. */
    public final Map<String, KeyBinding> keyBindings = new ConcurrentHashMap<>();

    // ------------------------------------------------------------------ cloud folders

    /**
     * A user's cloud (the chat with oneself): the folders the user made by id (from 100; 0, the
     * default, and 1, the collection, are always there), and the folder of each message of that
     * chat by sequence number (absent: the default).
     */
    public static final class Cloud {
        public final Map<Long, String> folders = Collections.synchronizedMap(new LinkedHashMap<>());
        public final Map<Long, Long> filed = new ConcurrentHashMap<>();
        public long nextId = 100;
    }

    private final Map<String, Cloud> clouds = new ConcurrentHashMap<>();

    public Cloud cloud(String username) {
        return clouds.computeIfAbsent(username, k -> new Cloud());
    }

    // ------------------------------------------------------------------ group info

    /**
     * What a group's info screen set besides its name, owner, managers and the public and
     * security switches (those live in Group): the fields of the MucRoomSetPropertiesRequests
     * merged, by group name.
     */
    public final Map<String, Akeychat.MucRoomSetPropertiesRequest> groupProperties = new ConcurrentHashMap<>();
    /** Members' aliases (group nicknames): group name to member to alias. */
    public final Map<String, Map<String, String>> groupAliases = new ConcurrentHashMap<>();

    // ------------------------------------------------------------------ public info the app sets

    /** Per user, the public fields the app set (userpublicinfo): region, labels, duty, switches, app version... */
    private final Map<String, Akeychat.UserPublicSetRequest> publicFields = new ConcurrentHashMap<>();

    public Akeychat.UserPublicSetRequest publicFields(String username) {
        return publicFields.getOrDefault(username, Akeychat.UserPublicSetRequest.getDefaultInstance());
    }

    /** Keeps the fields the request carries over those kept before. */
    public void setPublicFields(String username, Akeychat.UserPublicSetRequest fields) {
        publicFields.merge(username, fields, (kept, set) -> kept.toBuilder().mergeFrom(set).build());
    }

    // ------------------------------------------------------------------ calls and activation codes

    /** A call invite a user sent (voip, or an MCU conference): its id, caller, type and callees. */
    public static final class CallInvite {
        public final String id;
        public final String caller;
        public final String type;
        public final List<String> callees;
        public final long time = System.currentTimeMillis();

        public CallInvite(String id, String caller, String type, List<String> callees) {
            this.id = id;
            this.caller = caller;
            this.type = type;
            this.callees = callees;
        }
    }

    private final Map<String, CallInvite> callInvites = new ConcurrentHashMap<>();
    /** What the push service carried to each user (the JSON the app reads from a push), oldest first. */
    private final Map<String, List<String>> pushes = new ConcurrentHashMap<>();

    public void addCallInvite(CallInvite invite) {
        callInvites.put(invite.id, invite);
    }

    public CallInvite callInvite(String id) {
        return id == null ? null : callInvites.get(id);
    }

    public void addPush(String username, String json) {
        pushes.computeIfAbsent(username, k -> Collections.synchronizedList(new ArrayList<>())).add(json);
    }

    public List<String> pushesTo(String username) {
        List<String> list = pushes.getOrDefault(username, Collections.emptyList());
        synchronized (list) {
            return new ArrayList<>(list);
        }
    }

    /** An activation code issued for a paid activation-code order, and who activated with it. */
    public static final class ActivationCode {
        public final String code;
        public final String orderId;
        public final long endTime;
        public volatile String activatedBy;

        public ActivationCode(String code, String orderId, long endTime) {
            this.code = code;
            this.orderId = orderId;
            this.endTime = endTime;
        }
    }

    /** The codes issued, by code: none while no payment is confirmed to the server. */
    private final Map<String, ActivationCode> activationCodes = new ConcurrentHashMap<>();

    public ActivationCode activationCode(String code) {
        return code == null ? null : activationCodes.get(code);
    }

    public List<ActivationCode> activationCodesOf(String orderId) {
        List<ActivationCode> out = new ArrayList<>();
        for (ActivationCode c : activationCodes.values()) {
            if (c.orderId.equals(orderId)) {
                out.add(c);
            }
        }
        return out;
    }
}
