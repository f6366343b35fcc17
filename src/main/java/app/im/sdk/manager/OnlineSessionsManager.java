/*
 * Fetches and removes the account's desktop login sessions over the XMPP connection held by
 * ConnectionManager, and turns protobuf session records into OnlineSession objects.
 * queryOnlineDesktopSessions and deleteDesktopSessions use the same blocking request/reply
 * pattern. Each builds an IQ and registers a StanzaCollector filtered on its stanza id, then sends
 * it. It then waits up to Smack's default reply timeout and checks for a timeout or an error
 * reply. Every failure path logs a warning and returns null instead of throwing, so callers must
 * treat null as failure.
 */
package app.im.sdk.manager;

import app.im.module.OnlineSession;
import app.im.module.OnlineSessionList;
import app.utils.Logger;
import app.smack.OnlineSessionsQueryIQ;
import app.smack.DeleteSessionRequest;

import com.asim.protobuf.Akeychat;

import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.StanzaCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.StanzaIdFilter;

public class OnlineSessionsManager {
	private static OnlineSessionsManager instance = null;
	
	private OnlineSessionsManager(){
		
	}
	
	/**
	 * Created on the first call; later calls return the same object.
	 */
	public static OnlineSessionsManager getInstance(){
		if (null == instance) {
			instance = new OnlineSessionsManager();
		}
		return instance;
	}
	
	/**
	 * Copies only the fields the protobuf message marks as present, and absent fields keep
	 * whatever default OnlineSession starts with. A null message gives null.
	 */
	public OnlineSession generateOneSession(Akeychat.DesktopDessionInfo info) {
		OnlineSession session = null;

		if (null == info) {
			Logger.w(logTag, "info is null");
			return null;
		}
		session = new OnlineSession();

		if (info.hasSessionid()) {
			session.setSessionid(info.getSessionid());
		}

		if (info.hasUsername()) {
			session.setUsername(info.getUsername());
		}

		if (info.hasDevicename()) {
			session.setDevicename(info.getDevicename());
		}

		if (info.hasPlatform()) {
			session.setPlatform(info.getPlatform());
		}

		if (info.hasAppversion()) {
			session.setAppversion(info.getAppversion());
		}

		if (info.hasResource()) {
			session.setResource(info.getResource());
		}

		if (info.hasIp()) {
			session.setIp(info.getIp());
		}

		if (info.hasLastlogintime()) {
			session.setLastlogintime(info.getLastlogintime());
		}

		return session;
	}

	public OnlineSessionList queryOnlineDesktopSessions() {
		XMPPConnection connection = ConnectionManager.getInstance().getConnection();

		if (null == connection) {
			Logger.w(logTag, "connection is null, query-OnlineSessions failed");
			return null;
		}

		OnlineSessionsQueryIQ iq = new OnlineSessionsQueryIQ(true);
		// The collector is registered before sending so that a reply arriving right after
		// sendStanza is not missed.
		StanzaCollector collector = connection.createStanzaCollector(new StanzaIdFilter(iq.getStanzaId()));

		try {
			connection.sendStanza(iq);
		} catch (Exception e) {
			e.printStackTrace();
			Logger.w(logTag, "encounter excp(fail) when query-OnlineSessions to server.");
			// Cancelled here because this path returns before the finally below; without it the
			// collector would stay registered on the connection.
			collector.cancel();
			return null;
		}

		OnlineSessionsQueryIQ resp = null;
		try {
			// Blocks until the matching reply arrives or the timeout passes; on timeout nextResult
			// returns null, which is handled below. A reply of another class fails the cast and is
			// caught as an exception.
			resp = (OnlineSessionsQueryIQ) collector.nextResult(SmackConfiguration.getDefaultReplyTimeout());
		} catch (Exception e) {
			e.printStackTrace();
			Logger.w(logTag, "encounter excp(fail) when parse query-OnlineSessions result.");
			return null;
		} finally {
			collector.cancel();
		}

		if (resp == null) {
			Logger.w(logTag, "encounter excp (no resp) when send query-OnlineSessions info.");
			return null;
		}

		if (resp.getError() != null) {
			Logger.w(logTag, "encounter excp (err code) when send query-OnlineSessions info." + resp.getError().toString());
			return null;
		}
		
		// The count and the session list are taken straight from the parsed reply.
		OnlineSessionList list=new OnlineSessionList();
		list.setmTotalCount(resp.getmTotalCount());
		list.setmOnlineSessions(resp.getmOnlineSessions());
		return list;
	}
	
	public String deleteDesktopSessions(String sessionId){
		XMPPConnection connection = ConnectionManager.getInstance().getConnection();

		if (null == connection) {
			Logger.w(logTag, "connection is null, delete-DesktopSession failed");
			return null;
		}

		DeleteSessionRequest iq = new DeleteSessionRequest(sessionId);
		StanzaCollector collector = connection.createStanzaCollector(new StanzaIdFilter(iq.getStanzaId()));

		try {
			connection.sendStanza(iq);
		} catch (Exception e) {
			e.printStackTrace();
			Logger.w(logTag, "encounter excp(fail) when delete-DesktopSession to server.");
			collector.cancel();
			return null;
		}

		DeleteSessionRequest resp = null;
		try {
			resp = (DeleteSessionRequest) collector.nextResult(SmackConfiguration.getDefaultReplyTimeout());
		} catch (Exception e) {
			e.printStackTrace();
			Logger.w(logTag, "encounter excp(fail) when parse delete-DesktopSession result.");
			return null;
		} finally {
			collector.cancel();
		}

		if (resp == null) {
			Logger.w(logTag, "encounter excp (no resp) when send delete-DesktopSession info.");
			return null;
		}

		if (resp.getError() != null) {
			Logger.w(logTag, "encounter excp (err code) when send delete-DesktopSession info." + resp.getError().toString());
			return null;
		}

		Akeychat.OpBaseResult result = resp.getmResponse();
		// An IQ without an error can still carry a failed operation. Only a present result with
		// return code 0 counts as deleted, and anything else yields null.
		if ((null == result) || (0 != result.getReturnCode())) {
			Logger.i(logTag, "delete-DesktopSession failed");
			return null;
		}

		Logger.i(logTag, "delete-DesktopSession successful");
		// Callers get the literal text "success" on success and null on every failure.
		return "success";
	}
	
	private String logTag="OnlineSessionsManager";
}
