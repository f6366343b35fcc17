/*
 * Renders a mixed list of search results, where each SearchResultModel's type picks both a row
 * layout and a view-holder class. The holder is built once when a row is inflated and then fetched
 * from the row's tag when Android recycles that row. getView fills each row from its model.
 * Avatars come from user, group or channel managers through loadAvatar. The display name is
 * coloured by highlightText. Up to two matched fields go through the highlightKeyword overload
 * that matches the model's class; it labels the field, shortens the text with cropAroundKeyword
 * and colours the match. The keyword and the click listeners are shared fields read only at bind
 * time, so they must be set before rows are drawn or followed by a refresh. Every clickable row or
 * button carries its model as its view tag, so the listeners can read it back.
 */
package app.im.ui.view;

import util.EmptyStrings;
import app.im.Constants;
import app.im.R;
import app.im.module.ArrayContentBean;
import app.im.module.ArrayContentMessage;
import app.im.module.ArrayContentMessage2;
import app.im.module.ChannelInfo;
import app.im.module.FriendSearchResult;
import app.im.module.Group;
import app.im.module.MessageSearchResult;
import app.im.module.SearchResultContentModel;
import app.im.module.SearchResultModel;
import app.im.module.SearchResultStatusModel;
import app.im.module.SearchResultWithContent;
import app.im.module.User;
import app.im.sdk.manager.AppConfigManager;
import app.im.sdk.manager.AvatarManager;
import app.im.sdk.manager.ChannelManager;
import app.im.sdk.manager.UserManager;
import app.im.sdk.manager.GroupManager;
import app.utils.Logger;
import app.utils.StringUtils2;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;

import java.util.List;

public class SearchResultAdapter extends BaseAdapter {

	private final static String TAG = "SearchResultAdapter";

	/**
	 * The caller's list is kept by reference, not copied; removeAResult removes from that same
	 * list, so the caller sees the change.
	 */
	private List<SearchResultModel> results;
	/**
	 * Taken once from the context's system service and used for every row that getView inflates.
	 */
	private LayoutInflater inflater;
	private Context context;
	
	/**
	 * Each listener is attached only while it is non-null, and only when a row is bound, so
	 * setting one changes rows drawn afterwards, not rows already on screen.
	 */
	private View.OnClickListener addUserListener;
	private View.OnClickListener joinGroupListener;
	private View.OnClickListener followChannelListener;
	// 一个item的点击事件监听
	private View.OnClickListener itemListener;
	/**
	 * Matched with indexOf against lowercased text. Only the text side is lowercased, so a keyword
	 * containing capitals never matches; the caller must pass it in lowercase.
	 */
	private String searchKeyWords = "";

	/**
	 * Handler for the action button on type 13 rows; the button's tag holds the row's model.
	 */
	public void setmAddUserListener(View.OnClickListener addUserListener) {
		this.addUserListener = addUserListener;
	}

	/**
	 * Handler for the action button on type 14 rows; the button's tag holds the row's model.
	 */
	public void setmJoinGroupListener(View.OnClickListener joinGroupListener) {
		this.joinGroupListener = joinGroupListener;
	}
	/**
	 * Handler for the action button on type 20 rows; the button's tag holds the row's model.
	 */
	public void setmFollowChannelListener(View.OnClickListener followChannelListener){
		this.followChannelListener = followChannelListener;
	}
	/**
	 * Shared by the root view of every row type except the section title (type 12); the clicked
	 * root view's tag holds its model.
	 */
	public void setmItemListener(View.OnClickListener itemListener) {
		this.itemListener = itemListener;
	}

	/**
	 * The context is kept to load strings, colours and drawables while rows are bound.
	 */
	public SearchResultAdapter(Context context, List<SearchResultModel> results) {
		this.results = results;
		this.inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.context = context;
	}
	
	/**
	 * 关键字前后保留显示的字符数
	 */
	private int contextLength = 3;
	/**
	 * This does not redraw anything; rows pick up the new keyword at their next bind, so call
	 * refreshList or notifyDataSetChanged after changing it.
	 */
	public void setmSearchKeyWords(String keyWords) {
		this.searchKeyWords = keyWords;
	}

	/**
	 * 使用新的结果刷新list,清空旧的
	 */
	public void refreshList(List<SearchResultModel> results) {
		// A null list is ignored and the current rows stay; any non-null list, even an empty one,
		// replaces them and redraws.
		if (results != null) {
			this.results = results;
			notifyDataSetChanged();
		}
	}

	@Override
	public int getCount() {
		// A null list counts as zero rows, so the list view asks getView for nothing.
		return results==null?0:results.size();
	}

	@Override
	public Object getItem(int arg0) {
		// No bounds check; the position must be below getCount().
		return results.get(arg0);
	}

	@Override
	public long getItemId(int arg0) {
		// The position doubles as the id, so ids are not stable after a refresh or a removal.
		return arg0;
	}

	/**
	 * Removes the first element equal to result under the model's equals and redraws only if
	 * something was removed. A null argument is logged and returns false without touching the
	 * list.
	 */
	public boolean removeAResult(final SearchResultModel result) {
		boolean remove = false;
		if (null == result) {
			Logger.w(TAG, "result is null remove failed");
			return false;
		}

		remove = results.remove(result);
		if (remove) {
			notifyDataSetChanged();
		}

		return remove;
	}

	/**
	 * Two passes. The first gets a holder for the row's type, either by inflating a new row or by
	 * reading the tag of the recycled one. The second binds the model at this position into that
	 * holder. Both passes switch on the same type, so exactly one holder variable is non-null in
	 * each case.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Only the holder whose type matches this row gets assigned; every other holder stays
		// null. Each bind case must therefore use only its own holder.
		GroupHolder gHolder = null;
		ChannelHolder cHolder= null;
		MessageHolder mHolder = null;

		ContactMoreHolder cmHolder = null;
		GroupMoreHolder gmHolder = null;
		UserMoreHolder umHolder = null;
		ChannelMoreHolder chmHolder = null;
		SectionTitleHolder sHolder = null;
		RemoteUserHolder rUHolder = null;
		GroupRemoteHolder rGHolder = null;
		ChannelRemoteHolder rCHolder = null;
		MessageMoreHolder mmHolder = null;
		GroupChatMoreHolder gcHolder = null;
		SearchMoreHolder smHolder = null;
		CallLogHolder clHolder = null;
		HistoryMoreHolder hHolder = null;
		GroupMoreHolder2 gmHolder2 = null;

		ContactUserHolder cUHolder = null;
		
		// 类型值即 SearchResultModel#getType()
		int type = getItemViewType(position);
		// A null convertView means nothing can be recycled. The layout is inflated without a
		// parent, its child views are looked up once, and the holder is stored as the row's tag
		// for later reuse.
		if (null == convertView) {
			switch (type) {
			// Types 1, 3, 10 and 19 share the avatar, name and two-match layout; only the holder
			// class differs.
			case 1:
				cUHolder = new ContactUserHolder();
				convertView = inflater.inflate(R.layout.search_result_u_g_item, null);
				cUHolder.rootView = convertView.findViewById(R.id.view);
				cUHolder.avatarImg = (ImageView) convertView.findViewById(R.id.avatar_img);
				cUHolder.displayNameTxt = (TextView) convertView.findViewById(R.id.display_name_txt);
				cUHolder.matchText1 = (TextView) convertView.findViewById(R.id.t1);
				cUHolder.matchText2 = (TextView) convertView.findViewById(R.id.t2);
				convertView.setTag(cUHolder);
				break;
			// Types 2, 4, 6, 11, 15, 16, 17, 18 and 21 share the single-title layout used for
			// "more" rows.
			case 2:
				cmHolder = new ContactMoreHolder();
				convertView = inflater.inflate(R.layout.search_result_more_item, null);
				cmHolder.rootView = convertView.findViewById(R.id.view);

				cmHolder.titleTxt = (TextView) convertView
						.findViewById(R.id.title);
				convertView.setTag(cmHolder);
				break;
			case 3:
				gHolder = new GroupHolder();
				convertView = inflater.inflate(R.layout.search_result_u_g_item, null);
				gHolder.rootView = convertView.findViewById(R.id.view);

				gHolder.avatarImg = (ImageView) convertView
						.findViewById(R.id.avatar_img);
				gHolder.displayNameTxt = (TextView) convertView
						.findViewById(R.id.display_name_txt);
				gHolder.matchText1 = (TextView) convertView
						.findViewById(R.id.t1);
				gHolder.matchText2 = (TextView) convertView
						.findViewById(R.id.t2);
				convertView.setTag(gHolder);
				break;
			case 4:
				gmHolder = new GroupMoreHolder();
				convertView = inflater.inflate(R.layout.search_result_more_item, null);
				gmHolder.rootView = convertView.findViewById(R.id.view);

				gmHolder.titleTxt = (TextView) convertView
						.findViewById(R.id.title);
				convertView.setTag(gmHolder);
				break;
			case 5:
				mHolder = new MessageHolder();
				convertView = inflater.inflate(R.layout.search_result_msg_item, null);
				mHolder.rootView = convertView.findViewById(R.id.view);

				mHolder.avatarImg = (ImageView) convertView
						.findViewById(R.id.avatar_img);
				mHolder.displayNameTxt = (TextView) convertView
						.findViewById(R.id.display_name_txt);
				mHolder.contentTxt = (TextView) convertView
						.findViewById(R.id.content);
				convertView.setTag(mHolder);
				break;
			case 6:
				mmHolder = new MessageMoreHolder();
				convertView = inflater.inflate(R.layout.search_result_more_item, null);
				mmHolder.rootView = convertView.findViewById(R.id.view);

				mmHolder.titleTxt = (TextView) convertView
						.findViewById(R.id.title);
				convertView.setTag(mmHolder);
				break;
			case 10:
				clHolder = new CallLogHolder();
				convertView = inflater.inflate(R.layout.search_result_u_g_item, null);
				clHolder.rootView = convertView.findViewById(R.id.view);

				clHolder.avatarImg = (ImageView) convertView
						.findViewById(R.id.avatar_img);
				clHolder.displayNameTxt = (TextView) convertView
						.findViewById(R.id.display_name_txt);
				clHolder.matchText1 = (TextView) convertView
						.findViewById(R.id.t1);
				clHolder.matchText2 = (TextView) convertView
						.findViewById(R.id.t2);
				convertView.setTag(clHolder);
				break;
			case 11:
				hHolder = new HistoryMoreHolder();
				convertView = inflater.inflate(R.layout.search_result_more_item, null);
				hHolder.rootView = convertView.findViewById(R.id.view);

				hHolder.titleTxt = (TextView) convertView
						.findViewById(R.id.title);
				convertView.setTag(hHolder);
				break;
			// A section header has no root click target, so its holder keeps only the title text.
			case 12:
				sHolder = new SectionTitleHolder();
				convertView = inflater.inflate(R.layout.search_result_title_item, null);
				sHolder.categoryTitleTxt = (TextView) convertView
						.findViewById(R.id.search_category_title);
				convertView.setTag(sHolder);
				break;
			// Types 13, 14 and 20 use the layout with an action button. Only type 13 also looks up
			// a third text line.
			case 13:
				rUHolder = new RemoteUserHolder();
				convertView = inflater.inflate(R.layout.search_result_remote_item, null);
				rUHolder.rootView = convertView.findViewById(R.id.view);

				rUHolder.avatarImg = (ImageView) convertView
						.findViewById(R.id.avatar_img);
				rUHolder.displayNameTxt = (TextView) convertView
						.findViewById(R.id.display_name_txt);
				rUHolder.matchText1 = (TextView) convertView
						.findViewById(R.id.t1);
				rUHolder.matchText2 = (TextView) convertView
						.findViewById(R.id.t2);
				rUHolder.matchText3 = (TextView) convertView
						.findViewById(R.id.t3);
				
				rUHolder.opBtn = (Button) convertView
						.findViewById(R.id.op_btn);
				convertView.setTag(rUHolder);
				break;
			case 14:
				rGHolder = new GroupRemoteHolder();
				convertView = inflater.inflate(R.layout.search_result_remote_item, null);
				rGHolder.rootView = convertView.findViewById(R.id.view);

				rGHolder.avatarImg = (ImageView) convertView
						.findViewById(R.id.avatar_img);
				rGHolder.displayNameTxt = (TextView) convertView
						.findViewById(R.id.display_name_txt);
				rGHolder.matchText1 = (TextView) convertView
						.findViewById(R.id.t1);
				rGHolder.matchText2 = (TextView) convertView
						.findViewById(R.id.t2);
				rGHolder.opBtn = (Button) convertView
						.findViewById(R.id.op_btn);
				convertView.setTag(rGHolder);
				break;
			case 15:
				umHolder = new UserMoreHolder();
				convertView = inflater.inflate(R.layout.search_result_more_item, null);
				umHolder.rootView = convertView.findViewById(R.id.view);

				umHolder.titleTxt = (TextView) convertView
						.findViewById(R.id.title);
				convertView.setTag(umHolder);
				break;
			case 16:
				gmHolder2 = new GroupMoreHolder2();
				convertView = inflater.inflate(R.layout.search_result_more_item, null);
				gmHolder2.rootView = convertView.findViewById(R.id.view);

				gmHolder2.titleTxt = (TextView) convertView
						.findViewById(R.id.title);
				convertView.setTag(gmHolder2);
				break;
			case 17:
				smHolder = new SearchMoreHolder();
				convertView = inflater.inflate(R.layout.search_result_more_item, null);
				smHolder.rootView = convertView.findViewById(R.id.view);

				smHolder.titleTxt = (TextView) convertView
						.findViewById(R.id.title);
				convertView.setTag(smHolder);
				break;
			case 18:
				gcHolder = new GroupChatMoreHolder();
				convertView = inflater.inflate(R.layout.search_result_more_item, null);
				gcHolder.rootView = convertView.findViewById(R.id.view);

				gcHolder.titleTxt = (TextView) convertView
						.findViewById(R.id.title);
				convertView.setTag(gcHolder);
				break;
			case 19:
				cHolder = new ChannelHolder();
				convertView = inflater.inflate(R.layout.search_result_u_g_item, null);
				cHolder.rootView = convertView.findViewById(R.id.view);

				cHolder.avatarImg = (ImageView) convertView
						.findViewById(R.id.avatar_img);
				cHolder.displayNameTxt = (TextView) convertView
						.findViewById(R.id.display_name_txt);
				cHolder.matchText1 = (TextView) convertView
						.findViewById(R.id.t1);
				cHolder.matchText2 = (TextView) convertView
						.findViewById(R.id.t2);
				convertView.setTag(cHolder);
				break;
			case 20:
				rCHolder = new ChannelRemoteHolder();
				convertView = inflater.inflate(R.layout.search_result_remote_item, null);
				rCHolder.rootView = convertView.findViewById(R.id.view);

				rCHolder.avatarImg = (ImageView) convertView
						.findViewById(R.id.avatar_img);
				rCHolder.displayNameTxt = (TextView) convertView
						.findViewById(R.id.display_name_txt);
				rCHolder.matchText1 = (TextView) convertView
						.findViewById(R.id.t1);
				rCHolder.matchText2 = (TextView) convertView
						.findViewById(R.id.t2);
				rCHolder.opBtn = (Button) convertView
						.findViewById(R.id.op_btn);
				convertView.setTag(rCHolder);
				break;
			case 21:
				chmHolder = new ChannelMoreHolder();
				convertView = inflater.inflate(R.layout.search_result_more_item, null);
				chmHolder.rootView = convertView.findViewById(R.id.view);

				chmHolder.titleTxt = (TextView) convertView
						.findViewById(R.id.title);
				convertView.setTag(chmHolder);
				break;
			// A type not listed here inflates nothing, so convertView stays as it was passed in.
			default:
				break;
			}
		} else {
			// Android hands back only a row inflated for the same getItemViewType value, so each
			// cast matches the holder that the inflation pass stored for that type.
			switch (type) {
			case 1:
				cUHolder = (ContactUserHolder) convertView.getTag();
				break;
			case 2:
				cmHolder = (ContactMoreHolder) convertView.getTag();
				break;
			case 3:
				gHolder = (GroupHolder) convertView.getTag();
				break;
			case 4:
				gmHolder = (GroupMoreHolder) convertView.getTag();
				break;
			case 5:
				mHolder = (MessageHolder) convertView.getTag();
				break;
			case 6:
				mmHolder = (MessageMoreHolder) convertView.getTag();
				break;
			case 10:
				clHolder = (CallLogHolder) convertView.getTag();
				break;
			case 11:
				hHolder = (HistoryMoreHolder) convertView.getTag();
				break;
			case 12:
				sHolder = (SectionTitleHolder) convertView.getTag();
				break;
			case 13:
				rUHolder = (RemoteUserHolder) convertView.getTag();
				break;
			case 14:
				rGHolder = (GroupRemoteHolder) convertView.getTag();
				break;
			case 15:
				umHolder = (UserMoreHolder) convertView.getTag();
				break;
			case 16:
				gmHolder2 = (GroupMoreHolder2) convertView.getTag();
				break;
			case 17:
				smHolder = (SearchMoreHolder) convertView.getTag();
				break;
			case 18:
				gcHolder = (GroupChatMoreHolder) convertView.getTag();
				break;
			case 19:
				cHolder = (ChannelHolder) convertView.getTag();
				break;
			case 20:
				rCHolder = (ChannelRemoteHolder) convertView.getTag();
				break;
			case 21:
				chmHolder = (ChannelMoreHolder) convertView.getTag();
				break;
			default:
				break;
			}
		}

		// 使用holders填充数据
		SearchResultModel item = results.get(position);
		// Bind pass. Each case casts the model to the subclass its type implies. A model whose
		// class does not match its type throws ClassCastException here.
		switch (type) {
		case 1:
			// Contact row: avatar, highlighted name, then the matched fields shown below it.
			loadAvatar(cUHolder.avatarImg, item);
			
			FriendSearchResult fsrModel = (FriendSearchResult) item;
			SparseArray<String> arrayc = fsrModel.getmContentArray();
			highlightText(cUHolder.displayNameTxt, item.getDisplayName());

			if (fsrModel.getmContentArray().size() <= 0) {
				cUHolder.matchText1.setVisibility(View.GONE);
				cUHolder.matchText2.setVisibility(View.GONE);
			} else if (fsrModel.getmContentArray().size() == 1) {
				cUHolder.matchText1.setVisibility(View.VISIBLE);

				int key = arrayc.keyAt(0);
				highlightKeyword(cUHolder.matchText1, fsrModel, key);

				cUHolder.matchText2.setVisibility(View.GONE);
			} else if (fsrModel.getmContentArray().size() >= 2) {
				cUHolder.matchText1.setVisibility(View.VISIBLE);
				cUHolder.matchText2.setVisibility(View.VISIBLE);

				int k1 = arrayc.keyAt(0);
				highlightKeyword(cUHolder.matchText1, fsrModel, k1);
				int k2 = arrayc.keyAt(1);
				highlightKeyword(cUHolder.matchText2, fsrModel, k2);
			}

			// register listeners
			if (itemListener != null) {
				// The model goes into the root view's tag so the shared item listener can tell
				// which result was tapped.
				cUHolder.rootView.setOnClickListener(itemListener);
				cUHolder.rootView.setTag(item);
			}
			break;
		case 2:
			// "More" title built as check_all, count and x_result joined by spaces; a count of 12
			// gives "<check_all> 12 <x_result>".
			String checkAll = context
					.getString(R.string.check_all); 
			int count = item.getCount();
			String xResult = context.getString(R.string.x_result);
			cmHolder.titleTxt.setText(checkAll + " " + count + " " + xResult);
			// register listener
			if (itemListener != null) {
				cmHolder.rootView.setOnClickListener(itemListener);
				cmHolder.rootView.setTag(item);
			}
			break;
		case 3:
			loadAvatar(gHolder.avatarImg, item);
			// The group row uses the same 0, 1 or 2+ match layout as contacts. The
			// ArrayContentBean overload handles the member-list key specially.
			ArrayContentBean m5 = (ArrayContentBean) item;
			SparseArray<String> array5 = m5.getmContentArray();
			highlightText(gHolder.displayNameTxt, item.getDisplayName());

			if (m5.getmContentArray().size() <= 0) {
				gHolder.matchText1.setVisibility(View.GONE);
				gHolder.matchText2.setVisibility(View.GONE);
			} else if (m5.getmContentArray().size() == 1) {
				gHolder.matchText1.setVisibility(View.VISIBLE);

				int key = array5.keyAt(0);
				highlightKeyword(gHolder.matchText1, m5, key);

				gHolder.matchText2.setVisibility(View.GONE);
			} else if (m5.getmContentArray().size() >= 2) {
				gHolder.matchText1.setVisibility(View.VISIBLE);
				gHolder.matchText2.setVisibility(View.VISIBLE);

				int k1 = array5.keyAt(0);
				highlightKeyword(gHolder.matchText1, m5, k1);
				int k2 = array5.keyAt(1);
				highlightKeyword(gHolder.matchText2, m5, k2);
			}

			// register listeners
			if (itemListener != null) {
				gHolder.rootView.setOnClickListener(itemListener);
				gHolder.rootView.setTag(item);
			}
			break;
		case 4:
			checkAll = context
					.getString(R.string.check_all);
			count = item.getCount();
			xResult = context.getString(R.string.x_result);
			gmHolder.titleTxt.setText(checkAll + " " + count + " " + xResult);
			// register listener for the more
			if (itemListener != null) {
				gmHolder.rootView.setOnClickListener(itemListener);
				gmHolder.rootView.setTag(item);
			}
			break;
		case 5:
			// Message row: the name is plain text, not highlighted, and only one content line
			// exists.
			MessageSearchResult messageSearchResult = (MessageSearchResult) item;
			mHolder.displayNameTxt
					.setText(item.getDisplayName());
			// A result whose name equals the signed-in username gets a fixed drawable instead of a
			// looked-up avatar.
			if (AppConfigManager.getInstance().getUsername()
					.equals(messageSearchResult.getName())) {
				AvatarManager.getInstance().loadImageFromResource(
						mHolder.avatarImg, R.drawable.private_cloud);
			} else {
				loadAvatar(mHolder.avatarImg, item);
			}
			
			SparseArray<String> array = messageSearchResult.getmContentArray();
			// Only the first matched field is shown, because this layout has a single content
			// line.
			if (messageSearchResult.getmContentArray().size() >= 1) {
				int key = array.keyAt(0);
				
				highlightKeyword(mHolder.contentTxt, messageSearchResult, key);
			} else {
				// Cleared explicitly because a recycled row would otherwise keep the previous
				// message's text.
				mHolder.contentTxt.setText("");
			}

			// register listeners
			if (itemListener != null) {
				mHolder.rootView.setOnClickListener(itemListener);
				mHolder.rootView.setTag(item);
			}
			break;
		case 6:
			checkAll = context
					.getString(R.string.check_all);
			count = item.getCount();
			xResult = context.getString(R.string.x_result);
			mmHolder.titleTxt.setText(checkAll + " " + count + " " + xResult);
			// register listener for the more
			if (itemListener != null) {
				mmHolder.rootView.setOnClickListener(itemListener);
				mmHolder.rootView.setTag(item);
			}
			break;
		case 10:
			loadAvatar(clHolder.avatarImg, item);
			ArrayContentMessage2 arrayModel = (ArrayContentMessage2) item;
			SparseArray<String> arrayM = arrayModel.getmContentArray();
			highlightText(clHolder.displayNameTxt, item.getDisplayName());

			if (arrayModel.getmContentArray().size() <= 0) {
				clHolder.matchText1.setVisibility(View.GONE);
				clHolder.matchText2.setVisibility(View.GONE);
			} else if (arrayModel.getmContentArray().size() == 1) {
				clHolder.matchText1.setVisibility(View.VISIBLE);
				clHolder.matchText2.setVisibility(View.GONE);
				int key = arrayM.keyAt(0);
				clHolder.matchText1.setText(arrayM.get(key) + context.getString(R.string.x_call_log));

			} else if (arrayModel.getmContentArray().size() >= 2) {
				clHolder.matchText1.setVisibility(View.VISIBLE);
				clHolder.matchText2.setVisibility(View.VISIBLE);
				int k1 = arrayM.keyAt(0);
				clHolder.matchText2.setText(arrayM.get(k1) + context.getString(R.string.x_call_log));
				int k2 = arrayM.keyAt(1);
				highlightKeyword(clHolder.matchText1, arrayModel, k2);
			}
			
			// register listeners
			if (itemListener != null) {
				clHolder.rootView.setOnClickListener(itemListener);
				clHolder.rootView.setTag(item);
			}
			break;
		case 11:
			checkAll = context
					.getString(R.string.check_all);
			count = item.getCount();
			xResult = context.getString(R.string.x_result);
			hHolder.titleTxt.setText(checkAll + " " + count + " " + xResult);
			// register listener for the more
			if (itemListener != null) {
				hHolder.rootView.setOnClickListener(itemListener);
				hHolder.rootView.setTag(item);
			}
			
			break;
		case 12:
			// A section header shows the model's display name as the category title.
			sHolder.categoryTitleTxt.setText(item.getDisplayName());
			break;
		case 13:
			loadAvatar(rUHolder.avatarImg, item);
			
			// Remote-user row: same 0, 1 or 2+ match layout as contacts, plus a status-driven
			// button.
			SearchResultStatusModel srModel = (SearchResultStatusModel) item;
			SparseArray<String> ar = srModel.getmContentArray();
			highlightText(rUHolder.displayNameTxt, item.getDisplayName());

			if (srModel.getmContentArray().size() <= 0) {
				rUHolder.matchText1.setVisibility(View.GONE);
				rUHolder.matchText2.setVisibility(View.GONE);
			} else if (srModel.getmContentArray().size() == 1) {
				rUHolder.matchText1.setVisibility(View.VISIBLE);
				rUHolder.matchText2.setVisibility(View.GONE);

				int k1 = ar.keyAt(0);
				highlightKeyword(rUHolder.matchText1, srModel, k1);
			} else if (srModel.getmContentArray().size() >= 2) {
				rUHolder.matchText1.setVisibility(View.VISIBLE);

				
				int k1 = ar.keyAt(0);
				highlightKeyword(rUHolder.matchText1, srModel, k1);
				rUHolder.matchText2.setVisibility(View.VISIBLE);

				int k2 = ar.keyAt(1);
				highlightKeyword(rUHolder.matchText2, srModel, k2);
			}

			// When the status equals Constants.requestedAddUserTitleKey, the action button is
			// hidden and the third text line is shown instead. Any other status, null included,
			// shows the button.
			if (Constants.requestedAddUserTitleKey.equals(srModel.getmStatus())) {
				rUHolder.opBtn.setVisibility(View.GONE);
				rUHolder.matchText3.setVisibility(View.VISIBLE);
			} else {
				rUHolder.opBtn.setVisibility(View.VISIBLE);
				rUHolder.matchText3.setVisibility(View.GONE);
			}

			// register listeners
			if (addUserListener != null) {
				// The button's tag holds the model, so addUserListener knows which user to act on.
				rUHolder.opBtn.setOnClickListener(addUserListener);
				rUHolder.opBtn.setTag(item);
			}

			if (itemListener != null) {
				rUHolder.rootView.setOnClickListener(itemListener);
				rUHolder.rootView.setTag(item);
			}
			break;
		case 14:
			loadAvatar(rGHolder.avatarImg, item);
			
			SearchResultContentModel srcModel = (SearchResultContentModel) item;
			SparseArray<String> arr = srcModel.getmContentArray();
			highlightText(rGHolder.displayNameTxt, item.getDisplayName());
			if (srcModel.getmContentArray().size() <= 0) {
				rGHolder.matchText1.setVisibility(View.GONE);
				rGHolder.matchText2.setVisibility(View.GONE);
			} else if (srcModel.getmContentArray().size() >= 1) {
				rGHolder.matchText1.setVisibility(View.VISIBLE);
				rGHolder.matchText2.setVisibility(View.GONE);
				int k1 = arr.keyAt(0);
				highlightKeyword(rGHolder.matchText1, srcModel, k1);
			} //暂时就显示1个字段即可
			// register listeners
			if (joinGroupListener != null) {
				rGHolder.opBtn.setOnClickListener(joinGroupListener);
				rGHolder.opBtn.setTag(item);
			}
			
			// The button label is reset on every bind, because the layout is shared with the type
			// 13 and type 20 rows.
			rGHolder.opBtn.setText(context.getString(R.string.request_join));
			if (itemListener != null) {
				rGHolder.rootView.setOnClickListener(itemListener);
				rGHolder.rootView.setTag(item);
			}
			break;
		case 15:
			checkAll = context
					.getString(R.string.check_all);
			count = item.getCount();
			xResult = context.getString(R.string.x_result);
			umHolder.titleTxt.setText(checkAll + " " + count + " " + xResult);
			// register listener for the more
			if (itemListener != null) {
				umHolder.rootView.setOnClickListener(itemListener);
				umHolder.rootView.setTag(item);
			}
			break;
		case 16:
			checkAll = context
					.getString(R.string.check_all);
			count = item.getCount();
			xResult = context.getString(R.string.x_result);
			gmHolder2.titleTxt.setText(checkAll + " " + count + " " + xResult);
			// register listener for the more
			if (itemListener != null) {
				gmHolder2.rootView.setOnClickListener(itemListener);
				gmHolder2.rootView.setTag(item);
			}
			break;
		case 17:
			// Fixed prompt text; unlike the other "more" rows, no count is shown.
			smHolder.titleTxt.setText(context.getString(R.string.search_more_after_click));
			// register listener for the more
			if (itemListener != null) {
				smHolder.rootView.setOnClickListener(itemListener);
				smHolder.rootView.setTag(item);
			}
			break;
		case 18:
			checkAll = context
					.getString(R.string.check_all); 
			count = item.getCount();
			xResult = context.getString(R.string.x_result);
			gcHolder.titleTxt.setText(checkAll + " " + count + " " + xResult);
			// register listener for the more
			if (itemListener != null) {
				gcHolder.rootView.setOnClickListener(itemListener);
				gcHolder.rootView.setTag(item);
			}
			break;
		case 19:
			loadAvatar(cHolder.avatarImg, item);
			
			ArrayContentMessage arrayModel3 = (ArrayContentMessage) item;
			SparseArray<String> arrayMessage = arrayModel3.getmContentArray();
			highlightText(cHolder.displayNameTxt, item.getDisplayName());
			if (arrayModel3.getmContentArray().size() <= 0) {
				cHolder.matchText1.setVisibility(View.GONE);
				cHolder.matchText2.setVisibility(View.GONE);
			} else if (arrayModel3.getmContentArray().size() == 1) {
				cHolder.matchText1.setVisibility(View.VISIBLE);
				int key = arrayMessage.keyAt(0);
				highlightKeyword(cHolder.matchText1, arrayModel3, key);
				cHolder.matchText2.setVisibility(View.GONE);
			} else if (arrayModel3.getmContentArray().size() >= 2) {
				cHolder.matchText1.setVisibility(View.VISIBLE);
				cHolder.matchText2.setVisibility(View.VISIBLE);
				int k1 = arrayMessage.keyAt(0);
				highlightKeyword(cHolder.matchText1, arrayModel3, k1);
				int k2 = arrayMessage.keyAt(1);
				highlightKeyword(cHolder.matchText2, arrayModel3, k2);
			}
			// register listeners
			if (itemListener != null) {
				cHolder.rootView.setOnClickListener(itemListener);
				cHolder.rootView.setTag(item);
			}
			break;
		case 20:
			loadAvatar(rCHolder.avatarImg, item);
			
			SearchResultWithContent srwModel = (SearchResultWithContent) item;
			SparseArray<String> cr = srwModel.getmContentArray();
			highlightText(rCHolder.displayNameTxt, item.getDisplayName());
			if (srwModel.getmContentArray().size() <= 0) {
				rCHolder.matchText1.setVisibility(View.GONE);
				rCHolder.matchText2.setVisibility(View.GONE);
			} else if (srwModel.getmContentArray().size() >= 1) {
				rCHolder.matchText1.setVisibility(View.VISIBLE);
				rCHolder.matchText2.setVisibility(View.GONE);
				int k1 = cr.keyAt(0);
				highlightKeyword(rCHolder.matchText1, srwModel, k1);
			} else if (srwModel.getmContentArray().size() >= 2) {
				rGHolder.matchText1.setVisibility(View.VISIBLE);
				int k1 = cr.keyAt(0);
				highlightKeyword(rCHolder.matchText1, srwModel, k1);
				rCHolder.matchText2.setVisibility(View.VISIBLE);
				int k2 = cr.keyAt(1);
				highlightKeyword(rCHolder.matchText2, srwModel, k2);
			}
			// register listeners
			if (followChannelListener != null) {
				rCHolder.opBtn.setOnClickListener(followChannelListener);
				rCHolder.opBtn.setTag(item);
			}
			
			// The label is reset on each bind because the remote layout is shared with the type 13
			// and type 14 rows.
			rCHolder.opBtn.setText(context.getString(R.string.follow_channel));
			if (itemListener != null) {
				rCHolder.rootView.setOnClickListener(itemListener);
				rCHolder.rootView.setTag(item);
			}
			break;
		case 21:
			checkAll = context
					.getString(R.string.check_all);
			count = item.getCount();
			xResult = context.getString(R.string.x_result);
			chmHolder.titleTxt.setText(checkAll + " " + count + " " + xResult);
			// register listener for the more
			if (itemListener != null) {
				chmHolder.rootView.setOnClickListener(itemListener);
				chmHolder.rootView.setTag(item);
			}
			break;
		default:
			break;
		}		
		
		// For a type with no case above, this is the convertView passed in, which may be null.
		return convertView;
	}

	/**
	 * Dispatches on the model's type to the matching avatar loader. A type not listed, or a type 5
	 * chat type other than group, single or channel, leaves the ImageView as it was, which on a
	 * recycled row means the previous avatar.
	 */
	protected void loadAvatar(ImageView avatar, final SearchResultModel m) {
		if (null == m) {
			Logger.w(TAG, " m is null some error happened");
			return;
		}

		int type = m.getType();
		switch (type) {
		case 1:
		case 10:
			loadUserAvatar(avatar, m);
			break;
		case 3:
			loadGroupAvatar(avatar, m);
			break;
		case 5:
			MessageSearchResult mM = (MessageSearchResult) m;
			String chatType = mM.getmChatType();
			// Message results carry a chat-type string that decides whether the sender's avatar is
			// looked up as a group, a user or a channel.
			if ("group".equals(chatType)) {
				loadGroupAvatar(avatar, m);
			}else if ("single".equals(chatType)) {
				loadUserAvatar(avatar, m);
			}
			else if ("channel".equals(chatType)) {
				loadChannelAvatar(avatar, m);
			}
			
			break;
		case 13:
			loadTempUserAvatar(avatar, m);
			break;
		case 14:
			loadTempGroupAvatar(avatar, m);
			break;
		case 19:
			loadChannelAvatar(avatar, m);
			break;
		case 20:
			loadTempChannelAvatar(avatar, m);
			break;
		default:
			break;
		}
	}
	
	/**
	 * Looks up a joined group by the model's name. When the lookup fails, the ImageView is left
	 * unchanged rather than reset to a default.
	 */
	private void loadGroupAvatar(ImageView avatar, final SearchResultModel m){
		Group g = GroupManager.getInstance().getGroupbySimplename(
				m.getName());
		if (null == g) {
			Logger.w(TAG, "group is null some error happened");
			return;
		}
		AvatarManager.getInstance().displayGroupAvatar(g, avatar);
	}
	
	/**
	 * Looks up a joined channel by name and displays it from its avatarKey; a failed lookup leaves
	 * the image untouched.
	 */
	private void loadChannelAvatar(ImageView avatar, final SearchResultModel m){
		ChannelInfo mChannelInfo = ChannelManager.getSingleton().getChannelByName(
				m.getName());
		if (null == mChannelInfo) {
			Logger.w(TAG, "channel is null some error happened");
			return;
		}
		AvatarManager.getInstance().displayChannel(mChannelInfo.avatarKey, avatar);
	}
	
	/**
	 * Looks up the group in the temporary store of search results. A miss falls back to the
	 * default group drawable, so a recycled row never shows a stale avatar.
	 */
	private void loadTempGroupAvatar(ImageView avatar,
			final SearchResultModel m) {
		Group g = GroupManager.getInstance().getOneGroupFromTempGroup(
				m.getName());
		if (null == g) {
			Logger.w(TAG, "stg group is null some error happened");
			avatar.setImageResource(R.drawable.ic_default_group);
			return;
		}

		AvatarManager.getInstance().displayGroupAvatar(g, avatar);
	}
	
	/**
	 * Temporary-channel counterpart: a miss falls back to the default channel drawable.
	 */
	private void loadTempChannelAvatar(ImageView avatar,
			final SearchResultModel m) {
		ChannelInfo mChannelInfo = ChannelManager.getSingleton().getTempChannelByName(
				m.getName());
		if (null == mChannelInfo) {
			Logger.w(TAG, "stg group is null some error happened");
			avatar.setImageResource(R.drawable.ic_default_channel);
			return;
		}

		AvatarManager.getInstance().displayChannel(mChannelInfo.avatarKey, avatar);
	}
	
	/**
	 * The signed-in user is read through getUserMe; anyone else goes through a lookup by name. A
	 * null result falls back to the default male drawable.
	 */
	private void loadUserAvatar(ImageView avatar, final SearchResultModel m){
		User u = null;
		if (AppConfigManager.getInstance().getUsername().equals(m.getName())) {
			u = UserManager.getInstance().getUserMe();
		} else {
			u = UserManager.getInstance()
					.getUserInfoByName(m.getName(), false, false);
		}
		if (null == u) {
			Logger.w(TAG, "user is null some error happened");
			avatar.setImageResource(R.drawable.ic_default_male);
			return;
		}
		AvatarManager.getInstance().displayUserAvatar(u, avatar);
	}
	
	/**
	 * Reads the user from the temporary store of remote search results, with the same
	 * default-drawable fallback.
	 */
	private void loadTempUserAvatar(ImageView avatar,
			final SearchResultModel m){
		User u = UserManager.getInstance().getOneTempUser(m.getName());
		if (null == u) {
			Logger.w(TAG, " stg user is null some error happened");
			avatar.setImageResource(R.drawable.ic_default_male);
			return;
		}
		AvatarManager.getInstance().displayUserAvatar(u, avatar);
	}

	/**
	 * 以"字段名:内容"的形式显示联系人的匹配字段，并以绿色高亮关键字
	 */
	private void highlightKeyword(TextView t, FriendSearchResult m, int key) {
		// A null model is logged and the TextView keeps its old text.
		if (null == m) {
			Logger.w(TAG, "m is null set nickname is failed");
			return;
		}
		
		String keyM = "";
		
		// Maps the content key to a field label. An unknown key leaves the label empty, so the
		// line starts with a bare ":".
		switch (key) {
			case 4099:
				keyM = context.getString(R.string.nickname);
				break;
			case 4097:
				keyM = context.getString(R.string.asimid);
				break;
			case 4098:
				keyM = context.getString(R.string.mobile_no);
				break;
			case 4100:
				keyM = context.getString(R.string.signature);
				break;
			case 4101:
				keyM = context.getString(R.string.region);
				break;
			default:
				break;
		}
		
		// The keyword is located, the text is cropped around it, and the keyword is located again
		// inside the cropped text. The span start then adds the label length plus one for the
		// colon. Label "Nick", value "abcdefghij" and keyword "g" give "Nick:...defghij" with the
		// span covering 11 to 12.
		String v = m.getmContentArray().get(key);
		int index = v.toLowerCase().indexOf(searchKeyWords);
		v = cropAroundKeyword(index, index + searchKeyWords.length(), v);
		index = v.toLowerCase().indexOf(searchKeyWords);
		int start =  keyM.length() + index + 1;
		int end = start + searchKeyWords.length();

		SpannableStringBuilder style = new SpannableStringBuilder(keyM + ":" + v);
		int color = context.getResources().getColor(R.color.main_green);
		style.setSpan(new ForegroundColorSpan(color), start, end,
				Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
		t.setText(style);

	}
	
	/**
	 * Channel result lines: same crop-and-highlight flow, with channel field labels.
	 */
	private void highlightKeyword(TextView t, ArrayContentMessage m, int key) {
		if (null == m) {
			Logger.w(TAG, "m is null set nickname is failed");
			return;
		}
		
		String keyM = "";
		
		// Keys outside the four channel fields get EmptyStrings.getEmptyString() as their label.
		switch (key) {
			case 5380:
				keyM = context.getString(R.string.channel_name);
				break;
			case 5377:
				keyM = context.getString(R.string.channel_id);
				break;
			case 5379:
				keyM = context.getString(R.string.channel_intro);
				break;
			case 5378:
				keyM = context.getString(R.string.channel_org);
				break;
			default:
				keyM = EmptyStrings.getEmptyString();
				break;
		}
		
		// The key comes from this model's own content array, so get(key) finds a value. A keyword
		// absent from it makes indexOf return -1, which the crop and span arithmetic below take as
		// is.
		String v = m.getmContentArray().get(key);
		int index = v.toLowerCase().indexOf(searchKeyWords);
		v = cropAroundKeyword(index, index + searchKeyWords.length(), v);
		index = v.toLowerCase().indexOf(searchKeyWords);
		int start =  keyM.length() + index + 1;
		int end = start + searchKeyWords.length();

		SpannableStringBuilder style = new SpannableStringBuilder(keyM + ":" + v);
		int color = context.getResources().getColor(R.color.main_green);
		style.setSpan(new ForegroundColorSpan(color), start, end,
				Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
		t.setText(style);
		
	}
	
	
	/**
	 * Same labels and flow as the ArrayContentMessage overload, for channels found by remote
	 * search.
	 */
	private void highlightKeyword(TextView t, SearchResultWithContent m, int key) {
		if (null == m) {
			Logger.w(TAG, "m is null set nickname is failed");
			return;
		}
		
		String keyM = "";
		
		switch (key) {
			case 5380:
				keyM = context.getString(R.string.channel_name);
				break;
			case 5377:
				keyM = context.getString(R.string.channel_id);
				break;
			case 5379:
				keyM = context.getString(R.string.channel_intro);
				break;
			case 5378:
				keyM = context.getString(R.string.channel_org);
				break;
			default:
				keyM = EmptyStrings.getEmptyString();
				break;
		}
		
		String v = m.getmContentArray().get(key);
		int index = v.toLowerCase().indexOf(searchKeyWords);
		v = cropAroundKeyword(index, index + searchKeyWords.length(), v);
		index = v.toLowerCase().indexOf(searchKeyWords);
		int start =  keyM.length() + index + 1;
		int end = start + searchKeyWords.length();

		SpannableStringBuilder style = new SpannableStringBuilder(keyM + ":" + v);
		int color = context.getResources().getColor(R.color.main_green);
		style.setSpan(new ForegroundColorSpan(color), start, end,
				Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
		t.setText(style);
		
	}

	/**
	 * Call-log result lines, with three user-field labels.
	 */
	private void highlightKeyword(TextView t, ArrayContentMessage2 m, int key) {
		if (null == m) {
			Logger.w(TAG, "m is null set nickname is failed");
			return;
		}
		
		String keyM = "";
		
		switch (key) {
		
		case 5124:
			keyM = context.getString(R.string.nickname);
			break;
		case 5122:
			keyM = context.getString(R.string.asimid);
			break;
		case 5123:
			keyM = context.getString(R.string.mobile_no);
			break;
		default:
			keyM = EmptyStrings.getEmptyString();
			break;
	}
		
		String v = m.getmContentArray().get(key);
		int index = v.toLowerCase().indexOf(searchKeyWords);
		v = cropAroundKeyword(index, index + searchKeyWords.length(), v);
		index = v.toLowerCase().indexOf(searchKeyWords);
		int start =  keyM.length() + index + 1;
		int end = start + searchKeyWords.length();

		SpannableStringBuilder style = new SpannableStringBuilder(keyM + ":" + v);
		int color = context.getResources().getColor(R.color.main_green);
		style.setSpan(new ForegroundColorSpan(color), start, end,
				Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
		t.setText(style);
		
	}
	/**
	 * User results from remote search. This adds a rule that hides a phone number unless the
	 * keyword covers all of it.
	 */
	private void highlightKeyword(TextView t, SearchResultStatusModel m, int key) {
		if (null == m) {
			Logger.w(TAG, "m is null set nickname is failed");
			return;
		}

		m.getName();

		String keyM = "";
		
		// Same key-to-label mapping as the FriendSearchResult overload, but unknown keys get
		// EmptyStrings.getEmptyString().
		switch (key) {
			case 4099:
				keyM = context.getString(R.string.nickname);
				break;
			case 4097:
				keyM = context.getString(R.string.asimid);
				break;
			case 4098:
				keyM = context.getString(R.string.mobile_no);
				break;
			case 4100:
				keyM = context.getString(R.string.signature);
				break;
			case 4101:
				keyM = context.getString(R.string.region);
				break;
			default:
				keyM = EmptyStrings.getEmptyString();
				break;
		}

		// The label and colon are built first, so both the hidden-phone path and the highlight
		// path share the same prefix.
		StringBuilder sb = new StringBuilder();
		sb.append(keyM).append(":");

		int index = 0;
		String v = m.getmContentArray().get(key);
		// 手机号未完整匹配时隐藏号码
		if (key == 4098
				&& m.getmContentArray().get(4098).length() > searchKeyWords.length()) {
			t.setText(sb.append(StringUtils2.getStrByResId(R.string.hide_phone)).toString());
			return;
		}
		// The keyword is found again after cropping because a head crop shifts its position.
		index = v.toLowerCase().indexOf(searchKeyWords);
		v = cropAroundKeyword(index, index + searchKeyWords.length(), v);

		index = v.toLowerCase().indexOf(searchKeyWords);
		int start = keyM.length() + index + 1;// "display key" :
		int end = start + searchKeyWords.length();

		SpannableStringBuilder style = new SpannableStringBuilder(sb.append(v).toString());
		int color = context.getResources().getColor(R.color.main_green);
		style.setSpan(new ForegroundColorSpan(color), start, end,
				Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
		t.setText(style);
	}
	
	/**
	 * Colours only the first occurrence of the keyword and does no cropping. Text without the
	 * keyword is set plain.
	 */
	private void highlightText(TextView t, String v) {
		SpannableStringBuilder style = new SpannableStringBuilder(v);

		int index = v.toLowerCase().indexOf(searchKeyWords);
		if (-1 != index) {
			int color = context.getResources().getColor(R.color.main_green);
			style.setSpan(new ForegroundColorSpan(color), index, index + searchKeyWords.length(),
					Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
		}
		t.setText(style);
	}
	
	/**
	 * Group result lines. Key 4354 holds a JSON array of member names and is rendered as a joined
	 * list, with every member that contains the keyword highlighted.
	 */
	private void highlightKeyword(TextView t, ArrayContentBean m, int key) {
		if (null == m) {
			Logger.w(TAG, "m is null set nickname is failed");
			return;
		}
		String keyM = "";
		
		// An unknown key leaves the label empty, so the text begins with ":".
		switch (key) {
			case 4353:
				keyM = context.getString(R.string.asimid);
				break;
			case 4354:
				// 成员列表为JSON数组，逐个拼接并高亮其中的关键字
				String tem = context.getString(R.string.include_mem);
				
				StringBuilder sb = new StringBuilder();
				sb.append(tem);
				sb.append(":");
				String v = m.getmContentArray().get(key);
				int color = context.getResources().getColor(R.color.main_green);	
				JSONArray mm = JSONArray.parseArray(v);
				// One span start per member (-1 when it lacks the keyword), in positions of the final text: builder length before
				// the member plus the keyword's offset inside it. With label "M", separator ","
				// and members ["bo","ab"], keyword "b" gives "M:bo,ab" with spans starting at 2
				// and 6.
				int[] indexM = new int[mm.size()];
				for (int i = 0; i < mm.size(); i++) {
					 // A separator goes before every member except the first; the second half of
					 // the condition always holds inside the loop.
					 if (i > 0 && i < mm.size()) {
						 sb.append(context.getString(R.string.splitflag));
					 }
					v = mm.getString(i);
					
					int found = v.toLowerCase().indexOf(searchKeyWords);
					// Only the first match within each member is marked.
					indexM[i] = found < 0 ? -1 : sb.length() + found;
					sb.append(v);
				}
				SpannableStringBuilder style = new SpannableStringBuilder(sb.toString());
				for (int i : indexM) {
					if (i < 0) {
						continue;
					}
					
					style.setSpan(new ForegroundColorSpan(color), i,
							i + searchKeyWords.length(),
							Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
				}
				t.setText(style);
				
				// Returns early so the member list skips the single-field crop and highlight path
				// below.
				return ;
			case 4355:
				keyM = context.getString(R.string.group_description);
				break;
			default:
				break;
		}
		
		// The group ID and description fields take the standard crop-and-highlight path; the span
		// start is offset by the label length plus one for the colon.
		String v = m.getmContentArray().get(key);
		int index = v.toLowerCase().indexOf(searchKeyWords);
		v = cropAroundKeyword(index, index + searchKeyWords.length(), v);
		index = v.toLowerCase().indexOf(searchKeyWords);
		int start =  keyM.length() + index + 1;
		int end = start + searchKeyWords.length();

		SpannableStringBuilder style = new SpannableStringBuilder(keyM + ":" + v);
		int color = context.getResources().getColor(R.color.main_green);
		style.setSpan(new ForegroundColorSpan(color), start, end,
				Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
		t.setText(style);
		
	}
	
	
	/**
	 * Remote-group counterpart of the ArrayContentBean overload, with the same member-list
	 * handling for key 4354.
	 */
	private void highlightKeyword(TextView t, SearchResultContentModel m, int key) {
		if (null == m) {
			Logger.w(TAG, "m is null set nickname is failed");
			return;
		}
		String keyM = "";
		
		// Unlike the ArrayContentBean overload, unknown keys get EmptyStrings.getEmptyString() as
		// their label.
		switch (key) {
			case 4353:
				keyM = context.getString(R.string.asimid);
				break;
			case 4354:
				String tem = context.getString(R.string.include_mem);
				
				StringBuilder sb = new StringBuilder();
				sb.append(tem);
				sb.append(":");
				String v = m.getmContentArray().get(key);
				int color = context.getResources().getColor(R.color.main_green);	
				JSONArray mm = JSONArray.parseArray(v);
				int[] indexM = new int[mm.size()];
				// Same span bookkeeping as above: each member's match start is recorded in
				// final-text positions before the member is appended.
				for (int i = 0; i < mm.size(); i++) {
					 if (i > 0 && i < mm.size()) {
						 sb.append(context.getString(R.string.splitflag));
					 }
					v = mm.getString(i);
					
					int found = v.toLowerCase().indexOf(searchKeyWords);
					indexM[i] = found < 0 ? -1 : sb.length() + found;
					sb.append(v);
				}
				SpannableStringBuilder style = new SpannableStringBuilder(sb.toString());
				for (int i : indexM) {
					if (i < 0) {
						continue;
					}
					style.setSpan(new ForegroundColorSpan(color), i,
							i + searchKeyWords.length(),
							Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
				}
				t.setText(style);
				
				return ;
			case 4355:
				keyM = context.getString(R.string.group_description);
				break;
			default:
				keyM = EmptyStrings.getEmptyString();
				break;
		}
		
		// Non-member fields go through the standard crop and highlight, as in the other overloads.
		String v = m.getmContentArray().get(key);
		int index = v.toLowerCase().indexOf(searchKeyWords);
		v = cropAroundKeyword(index, index + searchKeyWords.length(), v);
		index = v.toLowerCase().indexOf(searchKeyWords);
		int start =  keyM.length() + index + 1;
		int end = start + searchKeyWords.length();

		SpannableStringBuilder style = new SpannableStringBuilder(keyM + ":" + v);
		int color = context.getResources().getColor(R.color.main_green);
		style.setSpan(new ForegroundColorSpan(color), start, end,
				Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
		t.setText(style);
		
	}
	
	/**
	 * 只保留关键字前后各 contextLength 个字符，被截掉的部分以"..."代替
	 */
	private String cropAroundKeyword(int start, int end, String s) {
		// The head is cut only when more than contextLength characters precede the keyword. Then
		// end is rebased to contextLength + 3 for the dots + keyword length. With
		// "abcdefghijklmno" and keyword "g" (start 6, end 7), s becomes "...defghijklmno" and end
		// becomes 7.
		if (start > contextLength) {
			s = "..." + s.substring(start - contextLength);
			end = end - start + contextLength + 3;
		}

		// The tail is cut when more than contextLength characters follow the keyword. Continuing
		// the example, 7 + 3 = 10 < 15, so the result is "...defghij...", keeping three characters
		// on each side.
		if (end + contextLength < s.length()) {
			s = s.substring(0, end + contextLength) + "...";
		}

		return s;
	}

	/**
	 * 消息内容的显示：发送者:内容
	 */
	private void highlightKeyword(TextView t, MessageSearchResult m, int key) {
		// A null model is logged and the view keeps its previous text.
		if (null == m) {
			Logger.w(TAG, "m is null set nickname is failed");
			return;
		}

		String fromName;
		
		// Only key 4609 resolves a sender. The signed-in user shows as the "you" string, known
		// users show their display name, and unknown users get no prefix.
		switch (key) {
			case 4609:
				fromName = m.getmSrc();
				if (AppConfigManager.getInstance().getUsername().equals(fromName)) {
					// 本地用户
					fromName = context.getString(R.string.you);
				} else {
					User u = UserManager.getInstance().
							getUserInfoByName(fromName, false, false);
					if (null != u) {
						fromName = u.getDisplayName();
					} else {
						// nothing to display
						fromName = "";
					}
				}
				break;
			default:
				fromName = EmptyStrings.getEmptyString();
				break;
		}
		
		StringBuilder sb = new StringBuilder();
		int index = 0;
		// When a sender name was resolved, index counts the colon so the span offset below
		// includes it.
		if (!EmptyStrings.getEmptyString().equals(fromName)) {
			sb.append(fromName).append(":");
			index = 1;
		}
		
		// Several matching messages in one chat collapse into a single summary with the count; the
		// sender prefix and content are not shown.
		if (m.getmMsgCount() > 1) {
			t.setText(context.getString(R.string.x_relate_chat_record, m.getmMsgCount()));
		} else if ("never_burn".equals(m.getmDestroy())) {
			String r = m.getmContentArray().get(key);
			int start, end;
			// No head crop here, only a tail trim. Sender "Ann" plus colon and content "hello
			// world" with keyword "wor" give start 3 + 1 + 6 = 10 and end 13, which is "wor" in
			// "Ann:hello world".
			start = fromName.length() + index + r.toLowerCase().indexOf(searchKeyWords);
			end = start + searchKeyWords.length();
			
			if (end + contextLength < r.length()) {
				// The trim keeps contextLength characters after the keyword, in content positions.
				// "hello world again" becomes "hello world ", cut at 12.
				r = r.substring(0, end + contextLength - fromName.length() - index) ;
			}
			sb.append(r);
			SpannableStringBuilder style = new SpannableStringBuilder( sb.toString());
			int color = context.getResources().getColor(R.color.main_green);
			style.setSpan(new ForegroundColorSpan(color), start, end,
					Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
			t.setText(style);

		} else if ("burn_after_read".equals(m.getmDestroy())) {
			// Messages marked burn_after_read show a placeholder after the sender prefix. Any
			// other destroy value leaves the previous text in place.
			t.setText(sb.append(context.getString(R.string.this_is_should_burn_msg)).toString());
		}				
	}
	

	/**
	 * 获取有限的type
	 */
	@Override
	public int getViewTypeCount() {
		// Android requires every getItemViewType result to lie in [0, this count); the types
		// handled here go up to 21.
		return 31;
	}

	@Override
	public int getItemViewType(int position) {
		// The model's type is used directly as the view type, so a recycled row always carries the
		// holder class that the matching getView case expects.
		return results.get(position).getType();
	}
	
	/**
	 * Cached child views for a type 1 row, filled once at inflation; rootView is the click target
	 * whose tag holds the model.
	 */
	class ContactUserHolder {
		private View rootView;
		private ImageView avatarImg;
		private TextView displayNameTxt;
		private TextView matchText1;
		private TextView matchText2;
	}

	class GroupHolder {
		private View rootView;
		private ImageView avatarImg;
		private TextView displayNameTxt;
		private TextView matchText1;
		private TextView matchText2;

	}
	class ChannelHolder {
		private View rootView;
		private ImageView avatarImg;
		private TextView displayNameTxt;
		private TextView matchText1;
		private TextView matchText2;

	}

	/**
	 * Type 5 rows have a single content line instead of two match lines.
	 */
	class MessageHolder {
		private View rootView;
		private ImageView avatarImg;
		private TextView displayNameTxt;
		private TextView contentTxt;
	}

	/**
	 * "More" rows only need the click target and the title that shows the count.
	 */
	class ContactMoreHolder {
		private View rootView;
		private TextView titleTxt;
	}
	
	class GroupMoreHolder2 {
		private View rootView;
		private TextView titleTxt;
	}

	class GroupMoreHolder {
		private View rootView;
		private TextView titleTxt;
	}

	class UserMoreHolder {
		private View rootView;
		private TextView titleTxt;
	}
	class ChannelMoreHolder {
		private View rootView;
		private TextView titleTxt;
	}

	/**
	 * A section header has no click target, so only the title is cached.
	 */
	class SectionTitleHolder {
		private TextView categoryTitleTxt;
	}

	/**
	 * Type 13 rows add a third text line, shown in place of the button when the status is
	 * Constants.requestedAddUserTitleKey, and the action button wired to addUserListener.
	 */
	class RemoteUserHolder {
		private View rootView;
		private ImageView avatarImg;
		private TextView displayNameTxt;
		private TextView matchText1;
		private TextView matchText2;
		private TextView matchText3;
		private Button opBtn;
	}

	/**
	 * Type 14 rows: the button is relabelled request_join and wired to joinGroupListener on every
	 * bind.
	 */
	class GroupRemoteHolder {
		private View rootView;
		private ImageView avatarImg;
		private TextView displayNameTxt;
		private TextView matchText1;
		private TextView matchText2;
		private Button opBtn;
	}
	/**
	 * Type 20 rows: the button is relabelled follow_channel and wired to followChannelListener on
	 * every bind.
	 */
	class ChannelRemoteHolder {
		private View rootView;
		private ImageView avatarImg;
		private TextView displayNameTxt;
		private TextView matchText1;
		private TextView matchText2;
		private Button opBtn;
	}

	class MessageMoreHolder {
		private View rootView;
		private TextView titleTxt;
	}

	class GroupChatMoreHolder {
		private View rootView;
		private TextView titleTxt;
	}

	class SearchMoreHolder {
		private View rootView;
		private TextView titleTxt;
	}

	class CallLogHolder {
		private View rootView;
		private ImageView avatarImg;
		private TextView displayNameTxt;
		private TextView matchText1;
		private TextView matchText2;
	}
	
	class HistoryMoreHolder {
		private View rootView;
		private TextView titleTxt;
	}
}
