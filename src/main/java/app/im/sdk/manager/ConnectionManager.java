/*
 * Keeps one XMPP connection per process. reconnect checks the configured server and the stored
 * credentials, builds or reuses an XMPPTCPConnection, connects and logs in, records a result code,
 * and then hands the connection to the registered listeners. Every status change is stored in a
 * volatile field and usually broadcast as well; a state listener, attached only after a successful
 * login, turns closures into disconnected or connecting broadcasts. The parsers for the app's own
 * IQs and extensions are registered at class load, request helpers match replies by stanza id, and
 * a non-reference-counted wake lock is released by failed logins, cpuUnlock and destroy.
 */
package app.im.sdk.manager;

import ak.im.listener.AbstractConnectionListener;
import app.im.AppContext;
import app.im.Constants;
import app.im.module.CertTrustManager;
import app.im.module.SecurityOperationIq;
import app.im.module.ServerConfig;
import app.im.module.SessionDeleteExtension;
import app.im.module.SingleChatDeleteExtension;
import app.smack.AKLoginException;
import app.smack.ActivationCodeRequest;
import app.smack.AddFriendIQ;
import app.smack.AllInfoCheckIq;
import app.smack.AsimIdQueryIq;
import app.smack.CancelSecurityPhoneIQ;
import app.smack.CapacityManagementGetIQ;
import app.smack.ChannelArticleHistoryIQ;
import app.smack.ChannelQueryIQ;
import app.smack.ChannelSubscribePresenceExtension;
import app.smack.ChatSessionMessageGetIq;
import app.smack.ChatSessionMessageStatusGetIq;
import app.smack.CleanUnreadExtension;
import app.smack.ClearAllMessageExtension;
import app.smack.ClearAllMsgStanza;
import app.smack.DeleteSessionRequest;
import app.smack.DeleteSingleMsgStanza;
import app.smack.DestroyGroupIq;
import app.smack.EndSessionInfo;
import app.smack.GetChatSessionIQ;
import app.smack.GroupInfoUpdateIq;
import app.smack.GroupsInfoQueryIq;
import app.smack.InviteMemberIq;
import app.smack.JoinRequestListIq;
import app.smack.KeyBundleQueryIq;
import app.smack.KeysBundleQueryIQ;
import app.smack.KickMemberIq;
import app.smack.LicenseActivateRequest;
import app.smack.LicenseOrderIQ;
import app.smack.LoginResult;
import app.smack.McuInviteIq;
import app.smack.MiyunDirectoryCreateIQ;
import app.smack.MiyunDirectoryDeleteIQ;
import app.smack.MiyunDirectoryModifyIQ;
import app.smack.MiyunDirectoryQueryIQ;
import app.smack.MiyunMessageDirectoryQueryIQ;
import app.smack.MiyunMessageDirectoryResetIQ;
import app.smack.MsgManagementStanza;
import app.smack.MucMembersRequestIq;
import app.smack.MucMessageStatusIQ;
import app.smack.MucReviewCloseIq;
import app.smack.MucReviewCreateIq;
import app.smack.MucReviewDeleteIq;
import app.smack.MucReviewInfoQueryIq;
import app.smack.MucReviewIq;
import app.smack.MucReviewListIq;
import app.smack.MucRoomNicknameIQ;
import app.smack.MucRoomOwnerChangeIQ;
import app.smack.MucRoomPublicIdIQ;
import app.smack.MucRoomReplyIQ;
import app.smack.MucRoomSearchSwitchIQ;
import app.smack.MucRoomSubscribeIQ;
import app.smack.MucRoomUpdateExtension;
import app.smack.MucUserItem;
import app.smack.MucVoteCloseIq;
import app.smack.MucVoteCreateIq;
import app.smack.MucVoteDeleteIq;
import app.smack.MucVoteInfoQueryIq;
import app.smack.MucVoteIq;
import app.smack.MucVoteListIq;
import app.smack.MucVoteOptionResultIQ;
import app.smack.MucroomKeyBundleQueryIq;
import app.smack.MultiUserSearchIq;
import app.smack.OnlineSessionsQueryIQ;
import app.smack.PrivateInfoPacket;
import app.smack.PublicMucQueryIQ;
import app.smack.PublicUserQueryIQ;
import app.smack.QueryAskeyIq;
import app.smack.QueryOrderIQ;
import app.smack.QuitGroupIq;
import app.im.module.GroupMemberAliasExtension;
import app.smack.ReceivedReceiptExtension;
import app.smack.RemoveBindingIq;
import app.smack.SearchSwitchIQ;
import app.smack.SeaweedCapacityRequest;
import app.smack.SeaweedfsUploadTokenIQ;
import app.smack.SetPasscodeIQ;
import app.smack.SetPrivacyIQ;
import app.smack.SetSecurityPhoneIQ;
import app.smack.SetSoftShieldIQ;
import app.smack.StrangerQueryIq;
import app.smack.SubscribeChannelIQ;
import app.smack.SubscribedMessageExtension;
import app.smack.SyncInfoRequest;
import app.smack.TopArticleQueryIQ;
import app.smack.UnfollowChannelExtension;
import app.smack.UnfollowChannelIQ;
import app.smack.UploadTokenIQ;
import app.smack.UserExpPropertiesIq;
import app.smack.UserPropertiesIq;
import app.smack.UserPublicInfoIq;
import app.smack.UserQueryIq;
import app.smack.UserQueryResult;
import app.smack.UserSearchIq;
import app.smack.VoipInviteIq;
import app.smack.VoipReadyIq;
import app.utils.EventBusUtils;
import app.utils.Logger;

import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.text.TextUtils;

import io.reactivex.Observable;

import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.SSLHandshakeException;
import javax.security.auth.login.LoginException;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.ReconnectionManager;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.StanzaCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.StanzaIdFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.packet.StreamError;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smack.roster.Roster;
import org.jivesoftware.smack.sasl.SASLErrorException;
import org.jivesoftware.smack.sasl.packet.SaslStreamElements;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jivesoftware.smackx.muc.packet.MUCUser;

/**
 * Owns the XMPP connection: builds it from the discovered server (AppConfigManager.getServer),
 * logs in with the stored account, and tells the service about state changes by broadcasting
 * Constants.actionReconnectState with the extra "reconnect_state" set to one of the STATUS_*
 * values. Reconnecting itself is driven by the service: a "xmpp.connecting" broadcast makes it
 * queue a login, which comes back here as reconnect().
 */
public class ConnectionManager {

    private static final String TAG = "ConnectionManager";

    /**
     * These strings are the values carried in the "reconnect_state" extra, so receivers compare
     * against them literally. Renaming one changes what every receiver must match.
     */
    public static final String STATUS_CONNECTING = "xmpp.connecting";
    public static final String STATUS_CONNECTED = "xmpp.connected";
    public static final String STATUS_DISCONNECTED = "xmpp.disconnected";

    /**
     * The result of the last login: 200 after a success, else the code reported to the UI. The
     * service refuses automatic logins while it holds one of the codes that need the user.
     */
    private static volatile int mLoginCode = 200;

    /**
     * Kept across logins and set to null only by resetConnection and destroy. reconnect reuses it
     * whenever the username matches, so anything registered on it during an earlier login stays
     * registered.
     */
    private volatile XMPPTCPConnection connection;
    /**
     * Written by reconnect on the caller's thread and by stateListener callbacks; read by
     * getStatus from any thread. loginFailed, resetConnection and destroy set it without any
     * broadcast, so receivers may not see those changes.
     */
    private volatile String status = STATUS_DISCONNECTED;
    /**
     * Only setIsDoLogin writes it. reconnect clears it at the end of a successful login, and
     * destroy clears it too. A failed reconnect leaves it as the caller set it.
     */
    private final AtomicBoolean doLogin = new AtomicBoolean(false);
    /**
     * Guarded by synchronizing on the list itself. reconnect copies the list under the lock and
     * notifies outside it, so a listener may register or clear listeners during notification
     * without a ConcurrentModificationException.
     */
    private final List<AbstractConnectionListener> connectionChangeListeners = new ArrayList<>();
    /**
     * Created lazily by cpuLock and never set back to null, so every later lock reuses the same
     * object. The synchronized cpuLock and cpuUnlock guard it through the instance monitor.
     */
    private PowerManager.WakeLock wakeLock;

    /**
     * Follows the connection after a successful login. Only the connection it was added to is
     * reported, so a connection that was replaced stays silent.
     */
    private final ConnectionListener stateListener = new ConnectionListener() {
        // reconnect performs the first connect and authentication itself and attaches this
        // listener only afterwards, so the connected and authenticated callbacks are left empty.
        @Override
        public void connected(XMPPConnection conn) {
        }

        @Override
        public void authenticated(XMPPConnection conn, boolean resumed) {
        }

        @Override
        public void connectionClosed() {
            // A clean close only reports disconnected. Unlike the error path, it does not call
            // maybeStartReconnect. disconnect and closeConnection remove this listener before
            // closing, so their deliberate closes do not arrive here.
            Logger.i(TAG, "connection closed");
            changeStatus(STATUS_DISCONNECTED);
        }

        @Override
        public void connectionClosedOnError(Exception e) {
            Logger.w(TAG, "connection closed on error:" + e);
            // Only the stream-error conflict condition is handled specially. Every other error,
            // including any other stream error condition, falls through to the
            // disconnected-then-connecting path below.
            if (e instanceof XMPPException.StreamErrorException) {
                StreamError error = ((XMPPException.StreamErrorException) e).getStreamError();
                if (error != null && error.getCondition() == StreamError.Condition.conflict) {
                    // The account logged in on another device: no automatic login until the user
                    // logs in again.
                    setmLoginCode(901);
                    // Code 901 is stored before the disconnected broadcast goes out, so anything
                    // that reads getLoginCode when that broadcast arrives already sees 901. The
                    // LoginResult event then carries the server's descriptive text.
                    changeStatus(STATUS_DISCONNECTED);
                    EventBusUtils.sendEvent(new LoginResult(901, error.getDescriptiveText()));
                    return;
                }
            }
            // Disconnected first: a login flow running on this connection is given up and started
            // again; then connecting, which makes the service log in again.
            changeStatus(STATUS_DISCONNECTED);
            // Forced, so the connecting broadcast goes out whatever isEffective reports for the
            // connection that just closed.
            maybeStartReconnect(true);
        }

        // Every connection built here has Smack's automatic reconnection turned off, so the
        // reconnection callbacks are left empty.
        @Override
        public void reconnectionSuccessful() {
        }

        @Override
        public void reconnectingIn(int seconds) {
        }

        @Override
        public void reconnectionFailed(Exception e) {
        }
    };

    static {
        // Subscription requests are answered by the app (friend requests), never automatically.
        Roster.setDefaultSubscriptionMode(Roster.SubscriptionMode.manual);
        // Runs once, when the class is first initialized and before any connection exists, so
        // replies to the very first login can already be parsed into the app's classes.
        registerProviders();
    }

    /**
     * Private, so the only instance is the one SingletonHolder creates.
     */
    private ConnectionManager() {
    }

    /**
     * The app's own IQs and extensions, so that their replies are parsed into their classes.
     */
    private static void registerProviders() {
        // ProviderManager keys each provider by element name plus namespace. The many entries that
        // share an element name such as "mucroom" coexist only because their namespaces differ,
        // and registering the same pair twice keeps just the later provider.
        ProviderManager.addIQProvider("activationcode", "http://messenger.example/protocol/xmpp/iq/activationcode#query", new ActivationCodeRequest.ActivationCodeRequestProvider());
        ProviderManager.addIQProvider("addfriend", "http://akey.im/protocol/xmpp/iq/addfriend", new AddFriendIQ.AddFriendProvider());
        ProviderManager.addIQProvider("allinfocheck", "http://akey.im/protocol/xmpp/iq/allinfocheck", new AllInfoCheckIq.AllInfoCheckProvider());
        ProviderManager.addIQProvider("asimidquery", "http://messenger.example/protocol/xmpp/iq/asimidquery", new AsimIdQueryIq.AsimIdQueryIqProvider());
        ProviderManager.addIQProvider("cancelsecurityphone", "http://akey.im/protocol/xmpp/iq/cancelsecurityphone", new CancelSecurityPhoneIQ.CancelSecurityPhoneProvider());
        ProviderManager.addIQProvider("capacitymanagement", "http://messenger.example/protocol/xmpp/iq/capacitymanagement", new CapacityManagementGetIQ.CapacityManagementGetIQProvider());
        ProviderManager.addIQProvider("channelarticlehistory", "http://messenger.example/protocol/xmpp/iq/channelarticlehistory", new ChannelArticleHistoryIQ.ChannelArticleHistoryIQProvider());
        ProviderManager.addIQProvider("channelquery", "http://messenger.example/protocol/xmpp/iq/channelquery", new ChannelQueryIQ.ChannelQueryIQProvider());
        ProviderManager.addIQProvider("sessionmessage", "http://messenger.example/protocol/xmpp/iq/sessionmessage", new ChatSessionMessageGetIq.ChatSessionMessageGetProvider());
        ProviderManager.addIQProvider("sessionmessagestatus", "http://messenger.example/protocol/xmpp/iq/sessionmessagestatus", new ChatSessionMessageStatusGetIq.ChatSessionMessageStatusGetProvider());
        ProviderManager.addIQProvider("clearallmessage", "http://messenger.example/protocol/xmpp/iq/clearallmessage", new ClearAllMsgStanza.ClearAllMsgProvider());
        ProviderManager.addIQProvider("desktopsession", "http://messenger.example/protocol/xmpp/iq/desktopsession#delete", new DeleteSessionRequest.DeleteSessionRequestProvider());
        ProviderManager.addIQProvider("singlechatmessage", "http://messenger.example/protocol/xmpp/iq/singlechatmessage#delete", new DeleteSingleMsgStanza.DeleteSingleMsgStanzaProvider());
        ProviderManager.addIQProvider("mucroom", "http://messenger.example/protocol/xmpp/iq/mucroom#destroy", new DestroyGroupIq.DestroyGroupIqProvider());
        ProviderManager.addIQProvider("getchatsession", "http://akey.im/protocol/xmpp/iq/getchatsession", new GetChatSessionIQ.GetChatSessionIQProvider());
        ProviderManager.addIQProvider("mucroom", "http://akey.im/protocol/xmpp/iq/mucroom#updatenew", new GroupInfoUpdateIq.GroupInfoUpdateProvider());
        ProviderManager.addIQProvider("mucroom", "http://messenger.example/protocol/xmpp/iq/mucroom#query", new GroupsInfoQueryIq.GroupsInfoQueryIqProvider());
        ProviderManager.addIQProvider("mucroom", "http://messenger.example/protocol/xmpp/iq/mucroom#invite", new InviteMemberIq.InviteMemberIqProvider());
        ProviderManager.addIQProvider("mucroom", "http://messenger.example/protocol/xmpp/iq/mucroom#requestlist", new JoinRequestListIq.JoinRequestListIqProvider());
        ProviderManager.addIQProvider("friendkeybundle", "http://messenger.example/protocol/xmpp/iq/friendkeybundle", new KeyBundleQueryIq.KeyBundleQueryIqProvider());
        ProviderManager.addIQProvider("keysbundlequery", "http://messenger.example/protocol/xmpp/iq/keysbundlequery", new KeysBundleQueryIQ.KeysBundleProvider());
        ProviderManager.addIQProvider("mucroom", "http://messenger.example/protocol/xmpp/iq/mucroom#kick", new KickMemberIq.KickMemberIqProvider());
        ProviderManager.addIQProvider("licenseactivate", "http://messenger.example/protocol/xmpp/iq/licenseactivate", new LicenseActivateRequest.LicenseActivateRequestProvider());
        ProviderManager.addIQProvider("licensepay", "http://akey.im/protocol/xmpp/iq/licenseorder", new LicenseOrderIQ.LicenseOrderProvider());
        ProviderManager.addIQProvider("mcuinvite", "http://messenger.example/protocol/xmpp/iq/mcuinvite", new McuInviteIq.McuInviteIqProvider());
        ProviderManager.addIQProvider("miyundirectory", "http://messenger.example/protocol/xmpp/iq/miyundirectory#create", new MiyunDirectoryCreateIQ.MiyunDirectoryCreateIQProvider());
        ProviderManager.addIQProvider("miyundirectory", "http://messenger.example/protocol/xmpp/iq/miyundirectory#delete", new MiyunDirectoryDeleteIQ.MiyunDirectoryDeleteIQProvider());
        ProviderManager.addIQProvider("miyundirectory", "http://messenger.example/protocol/xmpp/iq/miyundirectory#modify", new MiyunDirectoryModifyIQ.MiyunDirectoryModifyIQProvider());
        ProviderManager.addIQProvider("miyundirectory", "http://messenger.example/protocol/xmpp/iq/miyundirectory#query", new MiyunDirectoryQueryIQ.MiyunDirectoryQueryIQProvider());
        ProviderManager.addIQProvider("miyunmessagedirectory", "http://messenger.example/protocol/xmpp/iq/miyunmessagedirectory#query", new MiyunMessageDirectoryQueryIQ.MiyunMessageDirectoryQueryIQProvider());
        ProviderManager.addIQProvider("miyunmessagedirectory", "http://messenger.example/protocol/xmpp/iq/miyunmessagedirectory#reset", new MiyunMessageDirectoryResetIQ.MiyunMessageDirectoryResetIQProvider());
        ProviderManager.addIQProvider("messagemanagement", "http://messenger.example/protocol/xmpp/iq/messagemanagement", new MsgManagementStanza.MsgManagementStanzaProvider());
        ProviderManager.addIQProvider("mcumembers", "http://messenger.example/protocol/xmpp/iq/mcumembers", new MucMembersRequestIq.MucMembersRequestIqProvider());
        ProviderManager.addIQProvider("mucmessagestatus", "http://messenger.example/protocol/xmpp/iq/mucmessagestatus", new MucMessageStatusIQ.MucMessageStatusProvider());
        ProviderManager.addIQProvider("mucreview", "http://messenger.example/protocol/xmpp/iq/mucreview#close", new MucReviewCloseIq.MucReviewCloseIqProvider());
        ProviderManager.addIQProvider("mucreview", "http://messenger.example/protocol/xmpp/iq/mucreview#create", new MucReviewCreateIq.MucReviewCreateProvider());
        ProviderManager.addIQProvider("mucreview", "http://messenger.example/protocol/xmpp/iq/mucreview#delete", new MucReviewDeleteIq.MucReviewDeleteProvider());
        ProviderManager.addIQProvider("mucreview", "http://messenger.example/protocol/xmpp/iq/mucreview#info", new MucReviewInfoQueryIq.MucReviewInfoQueryIqProvider());
        ProviderManager.addIQProvider("mucreview", "http://messenger.example/protocol/xmpp/iq/mucreview#review", new MucReviewIq.MucReviewIqProvider());
        ProviderManager.addIQProvider("mucreview", "http://messenger.example/protocol/xmpp/iq/mucreview#list", new MucReviewListIq.MucReviewListIqProvider());
        ProviderManager.addIQProvider("mucroom", "http://akey.im/protocol/xmpp/iq/mucroom#nickname", new MucRoomNicknameIQ.MucRoomNicknameProvider());
        ProviderManager.addIQProvider("mucroom", "http://akey.im/protocol/xmpp/iq/mucroomownerchange", new MucRoomOwnerChangeIQ.MucRoomOwnerChangeProvider());
        ProviderManager.addIQProvider("mucroom", "http://akey.im/protocol/xmpp/iq/mucroom#akeyid", new MucRoomPublicIdIQ.MucRoomPublicIdIQProvider());
        ProviderManager.addIQProvider("mucroom", "http://akey.im/protocol/xmpp/iq/mucroom#reply", new MucRoomReplyIQ.MucRoomReplyProvider());
        ProviderManager.addIQProvider("mucroom", "http://akey.im/protocol/xmpp/iq/mucroom#akeyidsearchswitch", new MucRoomSearchSwitchIQ.MucRoomSearchSwitchIQProvider());
        ProviderManager.addIQProvider("mucroom", "http://akey.im/protocol/xmpp/iq/mucroom#sub", new MucRoomSubscribeIQ.MucRoomSubscribeProvider());
        ProviderManager.addIQProvider("mucvote", "http://messenger.example/protocol/xmpp/iq/mucvote#close", new MucVoteCloseIq.MucVoteCloseProvider());
        ProviderManager.addIQProvider("mucvote", "http://messenger.example/protocol/xmpp/iq/mucvote#create", new MucVoteCreateIq.MucVoteCreateProvider());
        ProviderManager.addIQProvider("mucvote", "http://messenger.example/protocol/xmpp/iq/mucvote#delete", new MucVoteDeleteIq.MucVoteDeleteProvider());
        ProviderManager.addIQProvider("mucvote", "http://messenger.example/protocol/xmpp/iq/mucvote#info", new MucVoteInfoQueryIq.MucVoteInfoQueryIqProvider());
        ProviderManager.addIQProvider("mucvote", "http://messenger.example/protocol/xmpp/iq/mucvote#vote", new MucVoteIq.MucVoteIqProvider());
        ProviderManager.addIQProvider("mucvote", "http://messenger.example/protocol/xmpp/iq/mucvote#list", new MucVoteListIq.MucVoteListIqProvider());
        ProviderManager.addIQProvider("mucvote", "http://messenger.example/protocol/xmpp/iq/mucvote#optionresult", new MucVoteOptionResultIQ.MucVoteProvider());
        ProviderManager.addIQProvider("mucroomkeybundle", "http://messenger.example/protocol/xmpp/iq/mucroomkeybundle", new MucroomKeyBundleQueryIq.MucroomKeyBundleQueryIqProvider());
        ProviderManager.addIQProvider("multiusersearch", "http://messenger.example/protocol/xmpp/iq/multiusersearch", new MultiUserSearchIq.MultiUserSearchProvider());
        ProviderManager.addIQProvider("desktopsession", "http://messenger.example/protocol/xmpp/iq/onlinedesktopsessions", new OnlineSessionsQueryIQ.OnlineSessionsProvider());
        ProviderManager.addIQProvider("privateinfo", "http://messenger.example/protocol/xmpp/iq/privateinfo#pushstatus", new PrivateInfoPacket.PrivateInfoPacketProvider());
        ProviderManager.addIQProvider("publicmuc", "http://messenger.example/protocol/xmpp/iq/publicmuc", new PublicMucQueryIQ.PublicMucProvider());
        ProviderManager.addIQProvider("publicuser", "http://messenger.example/protocol/xmpp/iq/publicuser", new PublicUserQueryIQ.PublicUserProvider());
        ProviderManager.addIQProvider("askeydata", "http://messenger.example/protocol/xmpp/iq/askeydata#query", new QueryAskeyIq.QueryAskeyIqProvider());
        ProviderManager.addIQProvider("queryorder", "http://messenger.example/protocol/xmpp/iq/queryorder", new QueryOrderIQ.QueryOrderProvider());
        ProviderManager.addIQProvider("mucroom", "http://messenger.example/protocol/xmpp/iq/mucroom#quit", new QuitGroupIq.QuitGroupIqProvider());
        ProviderManager.addIQProvider("askeydata", "http://messenger.example/protocol/xmpp/iq/askeydata#unbind", new RemoveBindingIq.RemoveBindingIqProvider());
        ProviderManager.addIQProvider("user", "http://akey.im/protocol/xmpp/iq/user#setsearchswitch", new SearchSwitchIQ.SearchSwitchIQProvider());
        ProviderManager.addIQProvider("seaweedfscapacity", "http://messenger.example/protocol/xmpp/iq/seaweedfscapacity", new SeaweedCapacityRequest.SeaweedCapacityRequestProvider());
        ProviderManager.addIQProvider("seaweedfsuploadtoken", "http://akey.im/protocol/xmpp/iq/seaweedfsuploadtoken", new SeaweedfsUploadTokenIQ.SeaweedfsUploadTokenIQProvider());
        ProviderManager.addIQProvider("setsecuritypasscode", "http://akey.im/protocol/xmpp/iq/setsecuritypasscode", new SetPasscodeIQ.SetPasscodeProvider());
        ProviderManager.addIQProvider("privateinfo", "http://messenger.example/protocol/xmpp/iq/privateinfo#set", new SetPrivacyIQ.SetPrivacyIQProvider());
        ProviderManager.addIQProvider("securityphone", "http://akey.im/protocol/xmpp/iq/securityphone", new SetSecurityPhoneIQ.SetSecurityPhoneProvider());
        ProviderManager.addIQProvider("setsoftshield", "http://akey.im/protocol/xmpp/iq/setsoftshield", new SetSoftShieldIQ.SetSoftShieldProvider());
        ProviderManager.addIQProvider("strangerquery", "http://messenger.example/protocol/xmpp/iq/strangerquery", new StrangerQueryIq.StrangerQueryIqProvider());
        ProviderManager.addIQProvider("subscribechannel", "http://akey.im/protocol/xmpp/iq/subscribechannel", new SubscribeChannelIQ.SubscribeChannelIQProvider());
        ProviderManager.addIQProvider("syncinfo", "http://messenger.example/protocol/xmpp/iq/syncinfo", new SyncInfoRequest.SyncInfoRequestProvider());
        ProviderManager.addIQProvider("toparticle", "http://messenger.example/protocol/xmpp/iq/toparticle", new TopArticleQueryIQ.TopArticleProvider());
        ProviderManager.addIQProvider("unsubscribechannel", "http://akey.im/protocol/xmpp/iq/unsubscribechannel", new UnfollowChannelIQ.UnfollowChannelProvider());
        ProviderManager.addIQProvider("uploadtoken", "http://akey.im/protocol/xmpp/iq/uploadtoken", new UploadTokenIQ.UploadTokenIQProvider());
        ProviderManager.addIQProvider("userexproperties", "http://akey.im/protocol/xmpp/iq/userexpropertiesset", new UserExpPropertiesIq.UserExpPropertiesProvider());
        ProviderManager.addIQProvider("userproperties", "http://akey.im/protocol/xmpp/iq/userpropertiesset", new UserPropertiesIq.UserPropertiesProvider());
        ProviderManager.addIQProvider("userpublicinfo", "http://akey.im/protocol/xmpp/iq/userpublicinfo", new UserPublicInfoIq.UserPublicInfoProvider());
        ProviderManager.addIQProvider("userquery", "http://messenger.example/protocol/xmpp/iq/userquery", new UserQueryIq.UserQueryIqProvider());
        ProviderManager.addIQProvider("departmentuser", "http://messenger.example/protocol/xmpp/iq/departmentuser", new UserQueryResult.UserQueryResultProvider());
        ProviderManager.addIQProvider("query", "http://akey.im/protocol/xmpp/iq/search", new UserSearchIq.UserSearchProvider());
        ProviderManager.addIQProvider("voipinviterequest", "http://akey.im/protocol/xmpp/iq/voipinviterequest", new VoipInviteIq.VoipInviteProvider());
        ProviderManager.addIQProvider("voipreadyrequest", "http://akey.im/protocol/xmpp/iq/voipreadyrequest", new VoipReadyIq.VoipReadyProvider());
        ProviderManager.addIQProvider("securityoperation", "http://akey.im/protocol/xmpp/iq/securityoperation", new SecurityOperationIq.SecurityOperationIqProvider());
        // Extension providers parse child elements inside messages and presences. Most of these
        // share the element name "x" and are told apart only by namespace.
        ProviderManager.addExtensionProvider("x", "http://akey.im/protocol/xmpp/iq/subscribechannel", new ChannelSubscribePresenceExtension.ChannelSubscribePresenceExtensionProvider());
        ProviderManager.addExtensionProvider("x", "http://messenger.example/protocol/xmpp/presence/session#cleanunread", new CleanUnreadExtension.CleanUnreadProvider());
        ProviderManager.addExtensionProvider("x", "http://messenger.example/protocol/xmpp/presence/message#clearall", new ClearAllMessageExtension.ClearAllMessageProvider());
        ProviderManager.addExtensionProvider("endsessioninfo", "jabber:client", new EndSessionInfo.EndSessionInfoProvider());
        ProviderManager.addExtensionProvider("x", "http://jabber.org/protocol/muc#roomupdate", new MucRoomUpdateExtension.MucRoomUpdateProvider());
        ProviderManager.addExtensionProvider("received", "http://akey.im/protocol/xmpp/extend/server-receipts", new ReceivedReceiptExtension.ReceivedReceiptProvider());
        ProviderManager.addExtensionProvider("x", "http://jabber.org/protocol/newsubscribe", new SubscribedMessageExtension.SubscribedMessageExtensionProvider());
        ProviderManager.addExtensionProvider("x", "http://akey.im/protocol/xmpp/iq/unsubscribechannel", new UnfollowChannelExtension.UnfollowChannelExtensionProvider());
        ProviderManager.addExtensionProvider("x", "http://akey.im/protocol/xmpp/presence/session#delete", new SessionDeleteExtension.SessionDeleteProvider());
        ProviderManager.addExtensionProvider("x", "http://akey.im/protocol/xmpp/presence/singlechatmessage#delete", new SingleChatDeleteExtension.SingleChatDeleteProvider());
        // Registered under Smack's own MUC user element and namespace, so that element is handed
        // to MucUserItem's provider.
        ProviderManager.addExtensionProvider(MUCUser.ELEMENT, MUCUser.NAMESPACE, new MucUserItem.MucUserProvider());
        ProviderManager.addExtensionProvider(GroupMemberAliasExtension.ELEMENT, GroupMemberAliasExtension.NAMESPACE, new GroupMemberAliasExtension.Provider());
    }

    /**
     * Holder idiom: the JVM initializes SingletonHolder only on the first getInstance call, and
     * class initialization makes that creation happen exactly once, even when several threads call
     * at the same time.
     */
    private static class SingletonHolder {
        private static final ConnectionManager INSTANCE = new ConnectionManager();
    }

    public static ConnectionManager getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * Static, and neither resetConnection nor destroy resets it. The last code therefore survives
     * a logout until another login attempt writes a new one; 200 is written only on success.
     */
    public static void setmLoginCode(int code) {
        mLoginCode = code;
    }

    public static int getLoginCode() {
        return mLoginCode;
    }

    /**
     * Null before the first login and after resetConnection or destroy. It can also be a closed
     * connection kept for reuse; isEffective is the check for a live, logged-in one.
     */
    public XMPPTCPConnection getConnection() {
        return connection;
    }

    /**
     * True while the connection is up and logged in.
     */
    public boolean isEffective() {
        // The field is read once into a local, so all three checks test the same object even if
        // another thread replaces the field meanwhile.
        XMPPTCPConnection conn = connection;
        return conn != null && conn.isConnected() && conn.isAuthenticated();
    }

    public boolean isDoLogin() {
        return doLogin.get();
    }

    public void setIsDoLogin(boolean isDoLogin) {
        doLogin.set(isDoLogin);
    }

    public String getStatus() {
        return status;
    }

    /**
     * Null before any connection exists. Otherwise this is Smack's roster for that connection
     * object, so after resetConnection the next login's new connection has a different roster.
     */
    public Roster getRoster() {
        XMPPTCPConnection conn = connection;
        if (conn == null) {
            return null;
        }
        return Roster.getInstanceFor(conn);
    }

    /**
     * Null listeners and duplicates (by equals) are ignored, so a listener registered twice still
     * gets one newConnection call per login.
     */
    public void registerConnectionChangeListener(AbstractConnectionListener listener) {
        synchronized (connectionChangeListeners) {
            if (listener != null && !connectionChangeListeners.contains(listener)) {
                connectionChangeListeners.add(listener);
            }
        }
    }

    /**
     * Removes every listener. Later logins notify no one until listeners register again.
     */
    public void unregisterConnectionChangeListeners() {
        synchronized (connectionChangeListeners) {
            connectionChangeListeners.clear();
        }
    }

    /**
     * Connects to the current server and logs in with the stored account: the connection is made
     * once and connected again on later logins (the service adds its stanza listeners to it once),
     * until resetConnection or destroy drops it. Runs on
     * the caller's thread and blocks until the login flow of the registered listeners is done.
     * Failures are thrown as the service maps them: LoginException when there is no server,
     * CertificateException, SSLHandshakeException, SocketTimeoutException, Smack's exceptions, and
     * AKLoginException once a LoginResult has already been posted here.
     *
     * @param manual true for a login the user started (login type 2)
     */
    public void reconnect(boolean manual) throws Exception {
        Logger.i(TAG, "reconnect,manual:" + manual);
        // The server needs both an address and a domain: the address is resolved and dialled
        // directly, and the domain names the XMPP service. If either is missing, this throws
        // before anything is closed or broadcast, so the current connection and status stay as
        // they were.
        ServerConfig server = AppConfigManager.getInstance().getServer();
        if (server == null || TextUtils.isEmpty(server.getXmppIP()) || TextUtils.isEmpty(server.getXmppDomain())) {
            throw new LoginException("no xmpp server");
        }
        String username = AppConfigManager.getInstance().getUsername();
        String password = AppConfigManager.getInstance().getPassword();
        // Code 13 is stored and posted before throwing. Nothing is closed or broadcast here, and
        // AKLoginException tells the caller that the result has already been reported.
        if (TextUtils.isEmpty(username) || TextUtils.isEmpty(password)) {
            Logger.w(TAG, "username or password is empty");
            setmLoginCode(13);
            EventBusUtils.sendEvent(new LoginResult(13, null));
            throw new AKLoginException("empty username or password");
        }

        // The old session is closed before the connecting broadcast, with stateListener removed
        // first, so that close emits no broadcast of its own.
        closeConnection();
        changeStatus(STATUS_CONNECTING);

        // Example: a previous login as user A left its connection in the field. Logging in as A
        // again reconnects that same object with its stored configuration, including the server it
        // was built for. Logging in as B builds a new connection and replaces the field. Only
        // resetConnection forces a rebuild for the same user.
        XMPPTCPConnection conn = connection;
        // a login under another account (after a refused one) gets a connection of its own
        if (conn == null || !username.equals(String.valueOf(conn.getConfiguration().getUsername()))) {
            try {
                // Construction can fail, for example when the server address does not resolve. In
                // that case the field is left untouched, loginFailed releases the wake lock
                // silently, and the exception is rethrown unchanged.
                conn = new XMPPTCPConnection(buildConfiguration(server, username, password));
            } catch (Exception e) {
                loginFailed();
                throw e;
            }
            // With automatic reconnection off, the only way back after a drop is a new reconnect
            // call. That call repeats the login-code, state-listener and newConnection steps
            // below.
            ReconnectionManager.getInstanceFor(conn).disableAutomaticReconnection();
            connection = conn;
        }
        try {
            // Smack needs a connected stream before SASL authentication, so connect must come
            // first. Both calls block the caller's thread.
            conn.connect();
            conn.login(username, password);
        } catch (SASLErrorException e) {
            // Closed before reporting, so a refused login leaves no open stream. The object stays
            // in the field and is reused by the next login under the same name.
            closeQuietly(conn);
            SaslStreamElements.SASLFailure failure = e.getSASLFailure();
            int code = 401;
            String description = null;
            if (failure != null) {
                description = failure.getDescriptiveText();
                if (failure.getSASLError() == org.jivesoftware.smack.sasl.SASLError.account_disabled) {
                    code = 403;
                } else if (failure.getSASLError() == org.jivesoftware.smack.sasl.SASLError.credentials_expired) {
                    code = 441;
                }
            }
            Logger.w(TAG, "login refused:" + code + "," + description);
            loginFailed();
            // Stored before the event is posted, so anything reacting to the event can already
            // read the code through getLoginCode.
            setmLoginCode(code);
            EventBusUtils.sendEvent(new LoginResult(code, description));
            throw new AKLoginException("login refused:" + code);
        } catch (Exception e) {
            // Every other failure is closed and finished silently through loginFailed. It is then
            // rethrown after unwrap picks the most specific cause.
            closeQuietly(conn);
            loginFailed();
            throw unwrap(e);
        }

        Logger.i(TAG, "login success:" + conn.getUser());
        // 200 is written only after both connect and login succeed. The state listener is attached
        // only now, so failures before this point never reach it.
        setmLoginCode(200);
        // closeConnection removed this listener before the attempt, so a reused connection carries
        // it just once.
        conn.addConnectionListener(stateListener);
        // The connected broadcast goes out before the listeners' newConnection calls, so its
        // receivers may act while the listeners' login work is still running.
        changeStatus(STATUS_CONNECTED);

        List<AbstractConnectionListener> listeners;
        synchronized (connectionChangeListeners) {
            listeners = new ArrayList<>(connectionChangeListeners);
        }
        // Each newConnection call runs on this thread in registration order. An exception from one
        // skips the rest, leaves doLogin set and propagates out of reconnect.
        for (AbstractConnectionListener listener : listeners) {
            listener.newConnection(conn);
        }
        setIsDoLogin(false);
    }

    /**
     * A failed attempt is not broadcast: the service handles it from the exception, and a
     * "disconnected" broadcast while the login is flagged would make it start another login.
     */
    private void loginFailed() {
        // The status was "connecting" since the broadcast above; it silently becomes disconnected.
        // The wake lock is released even if it was never taken.
        status = STATUS_DISCONNECTED;
        cpuUnlock();
    }

    private XMPPTCPConnectionConfiguration buildConfiguration(ServerConfig server, String username, String password) throws Exception {
        String url = "https://" + server.getXmppIP() + ":" + server.getXmppPort();
        XMPPTCPConnectionConfiguration.Builder builder = XMPPTCPConnectionConfiguration.builder();
        builder.setXmppDomain(server.getXmppDomain());
        // The address comes from discovery: connecting to it directly keeps Smack from looking up
        // the domain's SRV records.
        builder.setHostAddress(InetAddress.getByName(server.getXmppIP()));
        builder.setPort(server.getXmppPort());
        builder.setSocketFactory(SslSocketFactory.getInstance(url));
        // With security mode required, the login fails instead of continuing in plaintext when TLS
        // cannot be set up.
        builder.setSecurityMode(ConnectionConfiguration.SecurityMode.required);
        builder.setCustomX509TrustManager(new CertTrustManager(new URL(url)));
        builder.setUsernameAndPassword(username, password);
        builder.setResource(AppConfigManager.getInstance().getResource());
        // The service sends the available presence once the login flow has synced local data.
        builder.setSendPresence(false);
        // The 30 000 ms timeout applies to opening the socket.
        builder.setCompressionEnabled(false);
        builder.setConnectTimeout(30 * 1000);
        return builder.build();
    }

    /**
     * Smack reports TLS and socket failures wrapped in its own exceptions; the service tells them
     * apart by the cause.
     */
    private static Exception unwrap(Exception e) {
        // Makes two passes over the cause chain. A CertificateException anywhere wins over an
        // SSLHandshakeException or SocketTimeoutException nearer the top. For example, a
        // SmackException wrapping an SSLHandshakeException that wraps a CertificateException
        // returns the CertificateException; without that innermost cause, it returns the
        // SSLHandshakeException. If nothing matches, the original exception is returned.
        Throwable t = e;
        while (t != null) {
            if (t instanceof CertificateException) {
                return (CertificateException) t;
            }
            t = t.getCause();
        }
        t = e;
        while (t != null) {
            if (t instanceof SSLHandshakeException) {
                return (SSLHandshakeException) t;
            }
            if (t instanceof SocketTimeoutException) {
                return (SocketTimeoutException) t;
            }
            t = t.getCause();
        }
        return e;
    }

    /**
     * Announces that the connection is to be made again (the service then queues a login), when
     * forced or when the connection is not effective.
     */
    public void maybeStartReconnect(boolean force) {
        // Only broadcasts; no connection is opened or closed here. Without force, a live and
        // logged-in connection suppresses the broadcast.
        if (force || !isEffective()) {
            Logger.i(TAG, "start reconnect,force:" + force);
            changeStatus(STATUS_CONNECTING);
        }
    }

    /**
     * Closes the connection, sending the given presence (or a plain unavailable one) first.
     */
    public void disconnect(Presence presence) {
        XMPPTCPConnection conn = connection;
        // With no connection at all, it still broadcasts disconnected so that receivers settle on
        // that state.
        if (conn == null) {
            changeStatus(STATUS_DISCONNECTED);
            return;
        }
        // Removed before closing, so this deliberate close is not also reported by
        // connectionClosed. The broadcast below is then the only one.
        conn.removeConnectionListener(stateListener);
        try {
            // The presence form is used only on a live stream; otherwise the plain disconnect lets
            // Smack shut the connection down.
            if (presence != null && conn.isConnected()) {
                conn.disconnect(presence);
            } else {
                conn.disconnect();
            }
        } catch (Exception e) {
            Logger.w(TAG, "disconnect failed:" + e);
        }
        // Runs even if the close threw. The field keeps the closed connection, so the next
        // reconnect can reuse it.
        AppConfigManager.getInstance().setOnline(false);
        changeStatus(STATUS_DISCONNECTED);
    }

    /**
     * Drops the connection so that the next login builds one to the server then current (after
     * the user chose another server).
     */
    public void resetConnection() {
        // Unlike disconnect, this sets the status without broadcasting. Listeners and the login
        // flag stay as they are.
        closeConnection();
        connection = null;
        status = STATUS_DISCONNECTED;
    }

    /**
     * Ends the connection for good (logout, exit): nothing is announced and the listeners go.
     */
    public void destroy() {
        // Also silent. Unlike resetConnection, it also clears the listeners, the login flag and
        // the wake lock. mLoginCode keeps its value.
        closeConnection();
        connection = null;
        status = STATUS_DISCONNECTED;
        unregisterConnectionChangeListeners();
        setIsDoLogin(false);
        cpuUnlock();
    }

    private void closeConnection() {
        // The field keeps pointing at the closed connection; each caller decides whether to drop
        // it.
        XMPPTCPConnection old = connection;
        if (old != null) {
            old.removeConnectionListener(stateListener);
            closeQuietly(old);
        }
    }

    private static void closeQuietly(XMPPTCPConnection conn) {
        try {
            // A connected stream gets a graceful disconnect. Otherwise instantShutdown tears down
            // whatever socket state remains without sending anything.
            if (conn.isConnected()) {
                conn.disconnect();
            } else {
                conn.instantShutdown();
            }
        } catch (Exception e) {
            Logger.w(TAG, "close connection failed:" + e);
        }
    }

    private void changeStatus(String newStatus) {
        // The field is updated even when no application context exists, so getStatus stays correct
        // even if the broadcast cannot be sent.
        status = newStatus;
        Context context = AppContext.get();
        if (context == null) {
            return;
        }
        Intent intent = new Intent(Constants.actionReconnectState);
        intent.putExtra("reconnect_state", newStatus);
        context.sendBroadcast(intent);
    }

    private XMPPTCPConnection requireConnection() throws SmackException.NotConnectedException {
        XMPPTCPConnection conn = connection;
        // Requires a connected stream but, unlike isEffective, not authentication.
        if (conn == null || !conn.isConnected()) {
            throw new SmackException.NotConnectedException("xmpp connection is not ready");
        }
        return conn;
    }

    public void sendPresence(Presence presence) {
        try {
            // Every failure, including having no connection, is only logged. The caller gets no
            // sign that the presence was not sent.
            requireConnection().sendStanza(presence);
        } catch (Exception e) {
            Logger.w(TAG, "send presence failed:" + e);
        }
    }

    /**
     * Sends the stanza and waits for the stanza with the same id. Error replies are returned like
     * any other reply; no reply within the reply timeout throws NoResponseException.
     */
    public Stanza sendStanzaForResult(Stanza stanza) throws Exception {
        XMPPTCPConnection conn = requireConnection();
        // The collector is registered before the stanza goes out, so a fast reply cannot slip past
        // it.
        StanzaCollector collector = conn.createStanzaCollectorAndSend(new StanzaIdFilter(stanza), stanza);
        Stanza reply;
        try {
            // nextResult waits up to the connection's reply timeout and returns null if it
            // expires.
            reply = collector.nextResult();
        } finally {
            // Cancelled on every path so the collector stops gathering stanzas for this id and is
            // removed from the connection.
            collector.cancel();
        }
        if (reply == null) {
            // Built from the collector, so the exception describes the filter that went
            // unanswered.
            throw SmackException.NoResponseException.newWith(conn, collector);
        }
        return reply;
    }

    /**
     * Same behaviour as sendStanzaForResult under another name; sendIQAndWait below is the same.
     */
    public Stanza syncSendIQ(IQ iq) throws Exception {
        return sendStanzaForResult(iq);
    }

    public Stanza sendIQAndWait(IQ iq) throws Exception {
        return sendStanzaForResult(iq);
    }

    /**
     * Sends the IQ when subscribed and emits its reply (error replies included).
     */
    public Observable<Stanza> sendIQWithRx(IQ iq) {
        // Nothing is sent until subscription, and each subscription sends the IQ again. An
        // exception thrown inside reaches the subscriber as onError. The wait blocks whichever
        // scheduler the subscription runs on.
        return Observable.create(emitter -> {
            Stanza reply = sendStanzaForResult(iq);
            emitter.onNext(reply);
            emitter.onComplete();
        });
    }

    /**
     * Keeps the CPU awake while the connection is being made again; cpuUnlock releases it. One
     * unlock releases however many locks were taken.
     */
    public synchronized void cpuLock() {
        // The lock is created once; a missing context or power service simply skips locking.
        if (wakeLock == null) {
            Context context = AppContext.get();
            if (context == null) {
                return;
            }
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            if (pm == null) {
                return;
            }
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "akey:xmpp-connection");
            // With reference counting off, any number of acquire calls is undone by a single
            // release.
            wakeLock.setReferenceCounted(false);
        }
        // Bounded, so a connecting state that never reaches connected does not drain the battery.
        wakeLock.acquire(60 * 1000L);
    }

    public synchronized void cpuUnlock() {
        // Does nothing if the lock was never created, or was already released or timed out.
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
    }
}
