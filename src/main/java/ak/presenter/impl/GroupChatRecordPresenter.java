/*
 * Drives the message list for one group conversation. loadMessageFromDatabase shows a first page
 * from the local database, pulls any gap from the server, checks for @-mentions, and can jump to a
 * pending message. loadOneOlderPage and loadOneNewerPage page in either direction, reading the
 * database first and topping up from the server. Three view switches (special attention,
 * blackboard, only-watch-somebody) narrow every database query and filter live messages, and any
 * one of them turns server pulls off. The switches are read when a query runs, so their setters
 * must be called before loading. All methods share the inherited items, messagePool, session,
 * loadingPage and pendingUid state.
 */
package ak.presenter.impl;

import ak.application.AKApplication;
import util.EmptyStrings;
import ak.event.GroupRemoteDestroyEvent;
import ak.event.MessageEvent;
import ak.event.MessageHiddenEvent;
import app.im.module.ChatMessage;
import app.im.module.Group;
import app.im.module.GroupUser;
import app.im.module.User;
import app.im.sdk.manager.AKeyManager;
import app.im.sdk.manager.AppConfigManager;
import app.im.sdk.manager.MessageManager;
import app.im.sdk.manager.UserManager;
import app.im.sdk.manager.SessionManager;
import ak.im.ui.activity.BaseChatActivity;
import ak.im.ui.activity.IBaseActivity;
import ak.im.ui.view.contract.AtMessageView;
import ak.im.ui.view.contract.ChatView;
import app.utils.Logger;
import app.utils.StringUtils2;
import ak.rx.BaseObserver;

import android.text.TextUtils;
import android.util.SparseArray;

import com.alibaba.fastjson.JSONArray;

import de.greenrobot.event.EventBus;

import io.reactivex.Observable;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

/**
 * 群聊内容显示界面
 */
public class GroupChatRecordPresenter extends ChatRecordPresenter {
	/**
	 * Special-attention mode is on only when this equals "spec_attn_on"; any other value,
	 * including null, means off.
	 */
	private String specialAttentionSwitch;
	/**
	 * Sender "from" value to show exclusively; null means off in the display and @-hint filters,
	 * but canPullFromServer also treats an empty string as on.
	 */
	private String onlyWatchSomebody;
	/**
	 * Blackboard mode is on only when this equals "attention"; it keeps only messages whose own
	 * attention flag is "attention".
	 */
	private String blackboardSwitch;
	private AtMessageView atMessageView;
	/**
	 * Holds the current @-mention check; checkAtMessage disposes and replaces it on each call, and
	 * destroy disposes it.
	 */
	protected BaseObserver atCheckSubscriber;
	private Group group;
	private String logTag = "IGroupChatRecordPresenterImpl";

	/**
	 * The group name becomes the conversation id for the base class, and the session is looked up
	 * by the same name; it may be null, and each loader checks for that before pulling from the
	 * server.
	 */
	public GroupChatRecordPresenter(ChatView chatView, AtMessageView atMessageView, IBaseActivity cxt, Group gInfo) {
		super(chatView, cxt, gInfo.getName(), "group");
		group = gInfo;
		session = SessionManager.getInstance().getAKSession(group.getName());
		this.atMessageView = atMessageView;
	}

	public void setmBlackboardSwitch(String blackboardSwitch) {
		this.blackboardSwitch = blackboardSwitch;
	}

	public void setmSpecialAttentionSwitch(String specialAttentionSwitch) {
		this.specialAttentionSwitch = specialAttentionSwitch;
	}

	public void setOnlyWatchSomebody(String onlyWatchSomebody) {
		this.onlyWatchSomebody = onlyWatchSomebody;
	}

	@Override
	public void loadMessageFromDatabase(boolean onlyLoadFromDB) {
		AKApplication.clearAllNotices();
		// The list is reset before the security check, so outside security mode the screen is left
		// empty rather than showing stale items.
		resetItemList();
		if (!AKeyManager.isSecurity()) {
			Logger.w(logTag, "not security mode");
			return;
		}
		messagePool.clear();
		// The switch values are copied once so the whole query uses one consistent set even if a
		// setter runs meanwhile.
		String only = onlyWatchSomebody;
		String blackboard = blackboardSwitch;
		JSONArray attentionArray = null;
		if ("spec_attn_on".equals(specialAttentionSwitch))
			attentionArray = group.getmAttentionList();
		// Without a topic, group messages are queried with arguments 0 and 100 plus the three
		// filters. A topic conversation is queried by topic name with no filters.
		Observable<List<ChatMessage>> chatListObservable = topic == null ? MessageManager.getInstance().
				queryGroupMessageListWithRx(withId, 0, 100, blackboard, only, attentionArray)
				: MessageManager.getInstance().
				queryTopicListWithRx(withId, topic.name);
		chatListObservable.subscribeOn(Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread())
				.map(value -> {
					Logger.i(logTag, "check thread-msg-from-db-map:" + Thread.currentThread().getName());
					insertNewerPage(value);
					view.notifyDataChanged();
					// Jumps to the newest message only when no specific message is waiting to be
					// shown; a pending uid is handled at the end of the chain instead.
					if (pendingUid == null) {
						jumpToMessage(messagePool.getNewestMessage(), true);
					}
					return value;
				}).observeOn(Schedulers.io()).
				map(value -> {
					if (topic == null) {
						Logger.i(logTag, "check thread-pull-msg-status-map:" + Thread.currentThread().getName());
						if (value != null && value.size() > 0) {
							// -1 marks "not set yet", so the first message seeds both bounds. For
							// seqs 5, 9, 7 the range ends as min 5, max 9, and
							// pullMessageStatus(5, 9) is called.
							long min = -1, max = -1;
							long compareSeq;
							for (ChatMessage c : value) {
								if (min == -1) {
									min = c.getmSeqNO();
									max = c.getmSeqNO();
								} else {
									compareSeq = c.getmSeqNO();
									if (compareSeq < min)
										min = compareSeq;
									//因为compareSeq可能会比max还要小
									if (compareSeq > max)
										max = compareSeq;
								}
							}
							pullMessageStatus(min, max);
						}
					}
					return value;
				}).flatMap(value -> Observable.<List<ChatMessage>>create(e -> {
			Logger.i(logTag, "check thread-msg-pull-msg-from-server:" + Thread.currentThread().getName());
			if (topic == null) {
				int size = value == null ? 0 : value.size();
				ChatMessage msg = null;
				long msgSeq = -1;
				long max = 0;
				int index = 0;
				// Walks backward from the last message and stops at the first one with a normal
				// seq number, keeping the largest positive seq seen. For [.., 40, x] where x has
				// no normal seq, x is skipped and max ends at 40. With an empty list the loop runs
				// once on a null message and max stays 0.
				do {
					if (size > 0)
						msg = value.get(size - index - 1);
					msgSeq = msg == null ? -1 : msg.getmSeqNO();
					if (msgSeq > 0 && msgSeq > max) {
						max = msgSeq;
					}
					index++;
				} while (msg != null && !msg.hasNormalSeqNO() && index < size);

				if (session == null) {
					Logger.w(logTag, "session is null can not load more message");
					e.onNext(new ArrayList<>());
					e.onComplete();
					return;
				}
				long localLastSeq = session.getLocalLastMessageSeq();
				Logger.i(logTag, "session info-last-local-seqNO:" + localLastSeq + ",original seqNO:" + max);
				if (!canPullFromServer()) {
					Logger.w(logTag, "do not pull more message from server for some reason");
					e.onNext(new ArrayList<>());
					e.onComplete();
					return;
				}
				String sessionId = session.getSessionId();
				long lastSeqNO = session.getLastMessageSeqNo();
				List<ChatMessage> sL = null;
				Logger.i(logTag, "load message from db,last-local-seq:" + max + ",last-server-seq:" + lastSeqNO);
				// The local newest seq already equals the server's last seq, so there is no gap;
				// the session is marked synced.
				if (max == lastSeqNO) {
					Logger.w(logTag, "local message is new enough do not need load newer message from server");
					session.setMsgSyc(true);
					e.onNext(new ArrayList<>());
					e.onComplete();
					return;
				}
				// The local newest seq is below the server's last seq plus 20. If this session is
				// being preloaded, that preload is left to fill the gap. Otherwise any queued
				// preload is removed and the gap is pulled here.
				if (max < lastSeqNO + 20L) {
					if (max == -1)
						max = 0;
					if (MessageManager.isPreloadSessionMessage(sessionId)) {
						session.setMsgSyc(true);
						e.onNext(new ArrayList<>());
						e.onComplete();
						return;
					}
					MessageManager.removePreloadTask(sessionId);
					if (max < 1) {
						// With no usable local seq, a count of -40 from lastSeqNO + 20 is passed,
						// the same negative-count form that loadOneOlderPage uses for older pulls.
						sL = MessageManager.pullGroupChatMessage(sessionId, lastSeqNO + 20L, -2 * 20L);
					} else {
						// Pulls from just after the local newest, covering the gap plus 20. For
						// local 90 and server 100 that is start 91, count 30.
						sL = MessageManager.pullGroupChatMessage(sessionId, max + 1, (lastSeqNO - max) + 20L);
					}
				} else {
					// Reached only when the local seq is at least 20 above the server's last one.
					// For local 130 and server 100, 20 messages are pulled from 131.
					if (lastSeqNO < max)
						sL = MessageManager.pullGroupChatMessage(session.getSessionId(), max + 1, 20L);
					else
						Logger.w(logTag, "should not be here");
				}
				session.setMsgSyc(true);
				if (sL == null) {
					Logger.w(logTag, "nothing message will add into message pool");
					e.onNext(new ArrayList<>());
					e.onComplete();
					return;
				}
				// At most 20 server messages are passed on, whatever the pull returned.
				e.onNext(sL.size() > 20 ? sL.subList(0, 20) : sL);
				e.onComplete();
			} else {
				e.onNext(new ArrayList<>());
				e.onComplete();
			}
		})).observeOn(AndroidSchedulers.mainThread())
				.map(value -> {
					// An empty or missing server page becomes an empty-string value instead of a
					// list, so later steps have a non-null item to pass along.
					Object result = value;
					if (topic == null) {
						Logger.i(logTag, "check thread-msg-pull-over:" + Thread.currentThread().getName());
						if (value == null || value.size() == 0) {
							Logger.w(logTag, "list is null");
							result = EmptyStrings.getEmptyString();
						} else {
							int beforeCount = items.size();
							int insertCount = value.size();
							Logger.i(logTag, "we load message count:" + insertCount + "original count:" + beforeCount);
							int count = insertNewerPage(value);
							// When messages were already shown and new ones were merged, a history
							// hint is inserted at the old end of the list, marking where server
							// messages begin.
							if (beforeCount > 0 && count > 0) {
								items.add(beforeCount, createHistoryMessageHint());
								view.notifyDataChanged();
							}
							// A first-time list scrolls to its end; otherwise it scrolls to the
							// boundary where the server page starts.
							if (beforeCount == 0) {
								view.positioningMessageListView(items.size() - 1, false, 0);
							} else {
								if (beforeCount > 0) {
									view.positioningMessageListView(beforeCount, false, 0);
								}
							}
							// Reports status for the range from the first to the last server
							// message, taking the list as ordered by seq.
							pullMessageStatus(value.get(0).getmSeqNO(), value.get(value.size() - 1).getmSeqNO());
							Logger.i(logTag, "original message count is :" + beforeCount);
						}
					}
					return result;
				}).map(value -> {
			// enabled makes the activity's maybeTransformMessage run once per presenter, since the
			// flag is cleared after the call. context must be a BaseChatActivity here or the cast
			// throws.
			Logger.i(logTag, "check thread-transmit-msg:" + Thread.currentThread().getName() + enabled);
			if (enabled) {
				((BaseChatActivity) context).maybeTransformMessage();
				enabled = false;
			}
			return value;
		}).observeOn(Schedulers.io())
				.flatMap(value -> {
					checkAtMessage();
					// The pending uid is taken and cleared together, so a later load cannot jump
					// to it a second time.
					String pUid = pendingUid;
					pendingUid = null;
					try {
						// Holds the io thread for 1200 ms before emitting, which delays the jump
						// to the pending message.
						Thread.sleep(1200);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					// Emits the uid only when one was pending; otherwise it just completes, so
					// onNext and the jump are skipped.
					return Observable.<String>create(e -> {
						if (pUid != null)
							e.onNext(pUid);
						e.onComplete();
					});
				}).observeOn(AndroidSchedulers.mainThread())
				.subscribe(new BaseObserver<String>() {
					@Override
					public void onComplete() {
						Logger.i(logTag, "load msg observable completed");
					}

					@Override
					public void onError(Throwable e) {
						loadingPage = false;
						e.printStackTrace();
					}

					@Override
					public void onNext(String pendingUid) {
						loadingPage = false;
						Logger.i(logTag, "check thread-jump-to-msg:" + Thread.currentThread().getName() + ",pUid:" + pendingUid);
						jumpToMessage(pendingUid);
					}
				});
	}

	/**
	 * Filtered views come only from the local database: each of the three switches returns false,
	 * and only when all are off may server pulls run.
	 */
	private boolean canPullFromServer() {
		//特别关注、黑板消息和只看某人时不从服务器拉取消息
		if ("spec_attn_on".equals(specialAttentionSwitch)) {
			Logger.w(logTag, "special attention do not need pull message from server");
			return false;
		}
		if ("attention".equals(blackboardSwitch)) {
			Logger.w(logTag, "blackboard message do not need pull message from server");
			return false;
		}
		if (!TextUtils.isEmpty(onlyWatchSomebody)) {
			Logger.w(logTag, "only watch some guys");
			return false;
		}
		return true;
	}

	@Override
	public void removeMessage(ChatMessage chatMessage) {
		// Runs the @-mention check again, since the removed message may have been the mention
		// shown in the hint.
		super.removeMessage(chatMessage);
		checkAtMessage();
	}

	/**
	 * Disposing the previous check first keeps its late result from overwriting the hint for the
	 * newest state. The database lookup runs on io, and the result is delivered on main.
	 */
	public void checkAtMessage() {
		if (atCheckSubscriber != null) {
			atCheckSubscriber.dispose();
		}
		atCheckSubscriber = new BaseObserver<ChatMessage>() {
			@Override
			public void onComplete() {
				Logger.i(logTag, "check at message complete");
			}

			@Override
			public void onError(Throwable e) {
				//clear all at message
				Logger.w(logTag, "check at message error");
				// Every error clears the hint, including "no mention found", a mention older than
				// the cutoff, and a timestamp that cannot be parsed as a long.
				atMessageView.clearAtMessageHint();
			}

			@Override
			public void onNext(ChatMessage newestAtMessage) {
				Logger.i(logTag, "there is at_msg or ref_msg:" + onlyWatchSomebody);
				// In only-watch mode the hint is shown only when the mention's sender equals the
				// watched value exactly; otherwise the hint is cleared.
				if (onlyWatchSomebody == null) {
					atMessageView.generateAtTextView(newestAtMessage);
				} else {
					Logger.i(logTag, "there is at_msg-clear:" + newestAtMessage.getFrom());
					if (onlyWatchSomebody.equals(newestAtMessage.getFrom()))
						atMessageView.generateAtTextView(newestAtMessage);
					else
						atMessageView.clearAtMessageHint();
				}
			}
		};
		Observable.create(e -> {
			ChatMessage newestAtMsg = MessageManager.getInstance().getLatestAtMessage(withId, AKeyManager.isSecurity());
			if (newestAtMsg != null) {
				// Mentions with timestamps below the fixed cutoff are not shown. The onComplete
				// after onError is dropped by the emitter.
				if (Long.parseLong(newestAtMsg.getTimestamp()) >= 1510055263000L) {
					e.onNext(newestAtMsg);
				} else {
					e.onError(new IllegalStateException("ignore old at msg"));
				}
			} else {
				e.onError(new IllegalStateException("nothing at msg"));
			}
			e.onComplete();
		}).observeOn(AndroidSchedulers.mainThread()).
				subscribeOn(Schedulers.io()).subscribe(atCheckSubscriber);
	}

	@Override
	public boolean needShowEncryption() {
		// Encryption is shown only when a group is set and the app is in security mode.
		return group != null ? AKeyManager.isSecurity() : false;
	}

	@Override
	public boolean isDoNotDisplayMessage(ChatMessage chatMessage) {
		// A null message is always hidden. Otherwise the base result is combined with three group
		// filters, and any one of them hides the message.
		if (chatMessage == null) return true;
		boolean doNotDisplayMessage = super.isDoNotDisplayMessage(chatMessage);
		//特别关注：过滤自己和非关注成员的消息
		if ("spec_attn_on".equals(specialAttentionSwitch)) {
			// Senders are compared by the part before "@", so "alice@host" becomes "alice". Own
			// messages are hidden, and so are those from anyone not on the attention list.
			if (AppConfigManager.getInstance().getUsername().equals(chatMessage.getFrom().split("@")[0])) {
				doNotDisplayMessage = true;
			} else {
				if (!group.getmAttentionList().contains(chatMessage.getFrom().split("@")[0]))
					doNotDisplayMessage = true;
			}
		}
		//只看某人过滤
		boolean onlySomeFilter = onlyWatchSomebody != null && !onlyWatchSomebody.equals(chatMessage.getFrom());
		//黑板消息过滤
		boolean attentionFilter = "attention".equals(blackboardSwitch) && !"attention".equals(chatMessage.getmAttention());
		return doNotDisplayMessage || onlySomeFilter || attentionFilter;
	}

	/**
	 * Returns null when the pool is null or empty. Each name is keyed by its hashCode, so repeated
	 * senders collapse into one entry, and two names with the same hash keep only the last one
	 * put.
	 */
	private SparseArray<String> collectSenderNames() {
		SparseArray<String> senders = null;
		if (messagePool != null && messagePool.size() > 0) {
			senders = new SparseArray<>(messagePool.size());
			for (String key : messagePool.keySet()) {
				if (key == null) continue;
				String from = messagePool.getOneMessage(key).getFrom();
				if (from == null) {
					Logger.w(logTag, "from is null remove msg excp");
					continue;
				}
				String name = from.split("@")[0];
				senders.put(name.hashCode(), name);
			}
		}
		return senders;
	}

	@Override
	public void handleSyncAllFinishEvent() {
		if (group == null) {
			Logger.w(logTag, "mgroup is null handle what? just stop");
			return;
		}
		SparseArray<String> senders = collectSenderNames();
		if (senders != null) {
			for (int i = 0; i < senders.size(); i++) {
				String aSender = senders.get(senders.keyAt(i));
				// Senders who are still members are kept; each other name is turned into a jid,
				// and its messages are removed.
				if (group.isMemberInGroup(aSender)) continue;
				Logger.w(logTag, "member:" + aSender + " does not exist in group:" + group.getName());
				removeMessageBySrc(StringUtils2.getJidByName(aSender));
			}
		} else {
			Logger.w(logTag, "no body say any words");
		}
		view.refreshTitle();
		displayAllMessageInPool();
	}

	@Override
	public void handleSessionRemoteDestroy(Object obj) {
		// The object must be a GroupRemoteDestroyEvent, or the cast throws.
		GroupRemoteDestroyEvent destroyEvent = (GroupRemoteDestroyEvent) obj;
		Logger.i(logTag, "group remote destroy:" + destroyEvent.groupSimpleName + ",src:" + destroyEvent.src);
		if (group == null) {
			Logger.w(logTag, "group is null group remote destroy excp");
		} else {
			// Acts only when the event names this group; matching messages are removed, the list
			// is rebuilt and then pushed up.
			if (group.getSimpleName().equals(destroyEvent.groupSimpleName)) {
				Logger.i(logTag, "before remove src ,size:" + items.size());
				removeMessageBySrc(destroyEvent.src);
				displayAllMessageInPool();
				Logger.i(logTag, "after remove src ,size:" + items.size());
				pushUpChatRecord();
			}
		}
	}

	@Override
	public List<ChatMessage> readOlderPageMessageFromDB(String startId, String timestamp) {
		String only = onlyWatchSomebody;
		String blackboard = blackboardSwitch;
		JSONArray attentionArray = null;
		if ("spec_attn_on".equals(specialAttentionSwitch))
			attentionArray = group.getmAttentionList();
		List<ChatMessage> list = MessageManager.getInstance().queryGroupMessageList(startId, timestamp,
				-20, blackboard, only, attentionArray);
		if (list == null || list.size() == 0) {
			Logger.w(logTag, "has no more message-in-read-old");
		}
		return list;
	}

	@Override
	public List<ChatMessage> readNewerPageMessageFromDB(String withId, String timestamp) {
		String only = onlyWatchSomebody;
		String blackboard = blackboardSwitch;
		JSONArray attentionArray = null;
		if ("spec_attn_on".equals(specialAttentionSwitch))
			attentionArray = group.getmAttentionList();
		List<ChatMessage> newerPageList = MessageManager.getInstance().
				queryGroupMessageList(withId, timestamp, 20, blackboard, only, attentionArray);
		if (newerPageList == null || newerPageList.size() == 0) {
			Logger.w(logTag, "has no more message-in-read-new");
		}
		return newerPageList;
	}

	@Override
	public void loadOneOlderPage(ChatMessage oldestMsg, ChatMessage tMessage, boolean needLoadMore) {
		if (!AKeyManager.isSecurity()) {
			Logger.w(logTag, "not sec mode forbidden load msg");
			return;
		}
		if (topic != null)
			return;
		if (loadObserver != null)
			loadObserver.dispose();
		loadObserver = new BaseObserver<List<ChatMessage>>() {
			@Override
			public void onComplete() {
				Logger.w(logTag, "load older page message complete");
				loadingPage = false;
			}

			@Override
			public void onError(Throwable e) {
				e.printStackTrace();
				loadingPage = false;
				Logger.w(logTag, "load older page message error");
			}

			@Override
			public void onNext(List<ChatMessage> dbList) {
				if (dbList != null && dbList.size() > 0) {
					// Saves the first visible position and its offset before changing the list.
					// After newer items are trimmed and older ones put in front, the position
					// moves down by the inserted count, capped at the list size, so the visible
					// message stays put.
					int itemPosition = view.getFirstVisibleItemPosition();
					int scrollY = view.firstMessageItemFromTop();
					removeNewestItems();
					int count = insertOlderPage(dbList);
					if (count > 0) {
						itemPosition = Math.min(items.size(), itemPosition + count);
						view.positioningForAfterLoadOnePage(itemPosition, scrollY);
					}
					pullMessageStatus(dbList.get(0).getmSeqNO(), dbList.get(dbList.size() - 1).getmSeqNO());
				} else {
					Logger.w(logTag, "no more message in db for loading older");
				}
				if (tMessage != null) {
					Logger.i(logTag, "start jump to target message:" + tMessage.getUniqueId());
					jumpToMessage(tMessage, false);
				}
			}
		};
		Observable.create((ObservableOnSubscribe<List<ChatMessage>>) e -> {
			// Set on the io thread; it is cleared in onComplete or onError.
			loadingPage = true;
			List<ChatMessage> dList = null;
			if (oldestMsg != null) {
				dList = readOlderPageMessageFromDB(withId, oldestMsg.getTimestamp());
			}
			int size = dList == null ? 0 : dList.size();
			//至少一次把本地的消息加载到界面
			if (size > 0) {
				e.onNext(dList);
			}
			if (session == null) {
				Logger.w(logTag, "session info is null do not pull more older message");
				e.onComplete();
				return;
			}
			if (!needLoadMore) {
				Logger.w(logTag, "do not need load from sever");
				e.onComplete();
				return;
			}
			if (!canPullFromServer()) {
				Logger.w(logTag, "do not pull older message from server for some reason");
				e.onComplete();
				return;
			}
			// Starts from the smallest seq in the pool and scans the database page from its front,
			// going on while messages lack a normal seq. It keeps the smallest positive seq found.
			long serverFirstSeq = session.getFirstMessageSeqNo();
			ChatMessage smallestMsg = messagePool.getSmallestSeqNOMessage();
			long msgSeq = -1;
			long seqNO = smallestMsg != null ? smallestMsg.getmSeqNO() : -1;
			int index = 0;
			do {
				if (size > 0)
					smallestMsg = dList.get(index);
				if (smallestMsg != null)
					msgSeq = smallestMsg.getmSeqNO();
				if (msgSeq > 0 && msgSeq < seqNO)
					seqNO = msgSeq;
				index++;
			} while (smallestMsg != null && !smallestMsg.hasNormalSeqNO() && index < size);

			Logger.i(logTag, "load from db count:" + size + ",first seq NO:" + serverFirstSeq + ",seqNO:" + seqNO);
			List<ChatMessage> serverList = null;
			// Pulls only when a seq is known, the server holds older messages, and the database
			// gave fewer than 20. For 5 local messages and seq 300 it asks for -15 messages
			// starting at 299.
			if (seqNO > 0 && seqNO > serverFirstSeq && size < 20) {
				serverList = MessageManager.pullGroupChatMessage(session.getSessionId(), seqNO - 1, -(20 - size));
			}
			if (serverList != null) {
				e.onNext(serverList);
			} else {
				Logger.w(logTag, "load from server nothing-older page");
			}
			e.onComplete();
		}).observeOn(AndroidSchedulers.mainThread())
				.subscribeOn(Schedulers.io())
				.subscribe(loadObserver);
	}

	@Override
	public void loadOneNewerPage(ChatMessage newestMsg, ChatMessage tMessage) {
		if (!AKeyManager.isSecurity()) {
			Logger.w(logTag, "not sec mode forbidden load msg");
			return;
		}
		if (topic != null)
			return;
		if (jumpObserver != null)
			jumpObserver.dispose();
		jumpObserver = new BaseObserver<List<ChatMessage>>() {
			@Override
			public void onComplete() {
				Logger.w(logTag, "load newer page message complete");
				loadingPage = false;
			}

			@Override
			public void onError(Throwable e) {
				e.printStackTrace();
				loadingPage = false;
				Logger.w(logTag, "load newer page message error");
			}

			@Override
			public void onNext(List<ChatMessage> dbList) {
				if (dbList != null && dbList.size() > 0) {
					int beforeRemovePosition = view.getFirstVisibleItemPosition();
					int scrollY = view.firstMessageItemFromTop();
					// Keeps the first visible item object itself as an anchor. After the oldest
					// items are removed, its new index is found with indexOf so the view can go
					// back to the same message.
					Object mItemAtPosition = items.get(beforeRemovePosition);
					int count = removeOldestItems();
					insertNewerPage(dbList);
					view.notifyDataChanged();
					if (count > 0) {
						//恢复到之前可见的条目位置
						beforeRemovePosition = items.indexOf(mItemAtPosition);
						view.positioningForAfterLoadOnePage(beforeRemovePosition, scrollY);
					}
					pullMessageStatus(dbList.get(0).getmSeqNO(), dbList.get(dbList.size() - 1).getmSeqNO());
				} else {
					Logger.w(logTag, "no more message in db for loading newer");
				}
				if (tMessage != null)
					jumpToMessage(tMessage, false);
			}
		};
		Observable.create((ObservableOnSubscribe<List<ChatMessage>>) e -> {
			long msgSeq = -1;
			loadingPage = true;
			List<ChatMessage> dList = null;
			if (newestMsg != null) {
				dList = readNewerPageMessageFromDB(withId, newestMsg.getTimestamp());
			}
			int size = dList == null ? 0 : dList.size();
			//至少一次把本地的消息加载到界面
			if (size > 0) {
				e.onNext(dList);
			}
			if (session == null) {
				Logger.w(logTag, "session info is null do not pull more message");
				e.onComplete();
				return;
			}
			if (!canPullFromServer()) {
				Logger.w(logTag, "do not pull newer message from server for some reason");
				e.onComplete();
				return;
			}
			// Starts from the largest seq in the pool and scans the database page from its end
			// while messages lack a normal seq, keeping the largest positive seq.
			ChatMessage biggestMsg = messagePool.getBiggestSeqNOMessage();
			long seqNO = biggestMsg != null ? biggestMsg.getmSeqNO() : -1;
			int index = 0;
			do {
				if (size > 0) {
					biggestMsg = dList.get(size - 1 - index);
				}
				if (biggestMsg != null)
					msgSeq = biggestMsg.getmSeqNO();
				if (msgSeq > seqNO && msgSeq > 0) {
					seqNO = msgSeq;
				}
				index++;
			} while (biggestMsg != null && !biggestMsg.hasNormalSeqNO() && index < size);

			long last = session.getLocalLastMessageSeq();
			if (last > seqNO) {
			}
			last = session.getLastMessageSeqNo();
			Logger.i(logTag, "load from db:" + size + ",last seq NO:" + last + ",seqNO:" + seqNO + ",before modify:" + seqNO);
			// Asks for 20 minus the database count, from the seq after the largest known. For 12
			// local messages and seq 500 that is start 501, count 8. With an empty pool and an
			// empty page, seqNO stays -1, and the pull starts at 0.
			if (size < 20) {
				List<ChatMessage> newerPageList = MessageManager.
						pullGroupChatMessage(session.getSessionId(), seqNO + 1, 20L - size);
				if (newerPageList == null || newerPageList.size() == 0) {
					Logger.w(logTag, "load from sever nothing-newer page");
				} else {
					e.onNext(newerPageList.size() > 20 ? newerPageList.subList(0, 20) : newerPageList);
				}
			}
			e.onComplete();
		}).observeOn(AndroidSchedulers.mainThread())
				.subscribeOn(Schedulers.io())
				.subscribe(jumpObserver);
	}

	@Override
	public void handleRefreshEvent(MessageEvent event) {
		ChatMessage msg = event.message;
		boolean newMessage = false;
		if (topic != null)
			return;
		if (msg == null) {
			new Exception("global refresh").printStackTrace();
			loadMessageFromDatabase(true);
		} else {
			Logger.i(logTag, "recv one message in g-chat," + msg);
			if (!msg.getWith().equals(withId)) {
				Logger.w(logTag, "not cur user ignore");
				return;
			} else {
				if ("hide".equals(msg.getStatus())) {//如果是hide消息的话，删除界面上的对应的消息，不进行下面的显示
					event.needHide = true;
				}
				boolean needFilter = isDoNotDisplayMessage(msg);
				if (!passesWatchFilter(msg)) {
					return;
				}
				// Because && binds tighter than ||, the message is dropped when it is non-plain
				// outside security mode, or when the display filter rejects it.
				if (!AKeyManager.isSecurity() && !msg.getSecurity().equals("plain") || needFilter) {
					Logger.w(logTag, "return ,needreturn:" + needFilter);
					return;
				}
			}
			// A group message marked "replyMe" always raises the @-hint.
			if ("group".equals(msg.getChatType()) && "replyMe".equals(msg.getReplyInfo())) {
				atMessageView.generateAtTextView(msg);
			}
			JSONArray beAtJidsList = msg.getmBeAtJidsList();
			// For an unread message, each entry in its be-at list that equals the current user's
			// name raises the hint; every branch makes the same call.
			if ("unread".equals(msg.getReadStatus()) && beAtJidsList != null && beAtJidsList.size() > 0) {
				User me = UserManager.getInstance().getUserMe();
				for (int j = 0; j < beAtJidsList.size(); j++) {
					if (me.getName().equals(beAtJidsList.get(j))) {
						if ("attention".equals(msg.getmAttention()))
							atMessageView.generateAtTextView(msg);
						else if ("image".equals(msg.getType()) && msg.getAttachment().getOriginTextLen() != 0) {
							atMessageView.generateAtTextView(msg);
						} else {
							atMessageView.generateAtTextView(msg);
						}
					}
				}
			}

			// A message already in the list is replaced in place, or removed and reported with
			// MessageHiddenEvent when it is hidden. A new message is appended only when
			// event.needAdd is set.
			int itemPosition = getMessagePosition(msg);
			if (itemPosition != -1) {
				if (event.needHide) {//如果是hide消息，则直接删除，不进显示界面
					removeMessage(msg);
					EventBus.getDefault().post(new MessageHiddenEvent(msg));
					return;
				}
				messagePool.addOneMessage(msg);
				items.remove(itemPosition);
				items.add(itemPosition, createMessageItem(msg));
			} else {
				if (event.needAdd) {
					messagePool.addOneMessage(msg);
					items.add(createMessageItem(msg));
					newMessage = true;
				} else {
					Logger.w(logTag, "did not need add into msg pool.");
				}
			}
			int count = view.getAllChildViewsCount();
			int position = view.getLastVisibleItemPosition();
			// Auto-scrolls only for appended messages, and only when the user is within two items
			// of the end. For 50 items with the last visible at 48, the list is pushed up.
			if (count - position <= 2 && newMessage) {
				Logger.i(logTag, "push list total count:" + count + ",last p:" + position);
				pushUpChatRecord();
			}
			view.notifyDataChanged();
		}
	}

	@Override
	public void destroy() {
		super.destroy();
		// Also disposes the @-check so its callback cannot touch the view after teardown.
		if (atCheckSubscriber != null) {
			atCheckSubscriber.dispose();
			atCheckSubscriber = null;
		}
	}

	@Override
	public String getDisplayNameIgnoreRemark(String participantName) {
		if (TextUtils.isEmpty(participantName)) return null;
		GroupUser mUserMember = group.getMemberByName(participantName);
		if (mUserMember != null) {//群成员，取群内成员名称
			return mUserMember.getDisplayNameIgnorRemark();
		} else {//非群成员，取用户缓存中的昵称
			User user = UserManager.getInstance().getUserInfoByName(participantName);
			if (user != null) {
				return user.getDisplayNickName();
			}
		}
		return null;
	}
}
