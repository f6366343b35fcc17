/*
 * Reads or sets the user's two search switches, by phone and by public id, through one user IQ. A
 * set request sends JSON holding the given value under one key and an empty string under the
 * other, while a query sends an empty child. On the reply, parseResult tells the two kinds apart
 * by whether the text is a JSON object. Plain text means "success" or a version number. JSON means
 * the two current switch values, which land in resultMap with their keys listed in nameList.
 */
package app.smack;

import app.im.sdk.manager.AppConfigManager;
import app.utils.Logger;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

public class SearchSwitchIQ extends IQ {

	private String value;
	private boolean isPhoneSearch;
	// set by the request constructor; a parsed response derives it from the returned text
	private boolean isQuery;

	public List<String> getNamelist() {
		return nameList;
	}

	public Map<String, String> getResult_for_query_map() {
		return resultMap;
	}

	private List<String> nameList;
	private long versionCode;
	private Map<String, String> resultMap;
	private JSONObject jsonResult;

	/**
	 * isQuery selects get over set, and fromJid is used unchanged as the sender.
	 */
	public SearchSwitchIQ(String fromJid, String value, boolean isPhoneSearch, boolean isQuery) {
		super("user", "http://akey.im/protocol/xmpp/iq/user#setsearchswitch");
		if (isQuery)
			setType(IQ.Type.get);
		else
			setType(IQ.Type.set);
		setTo(AppConfigManager.getInstance().getServer().getXmppDomain());
		setFrom(fromJid);
		this.value = value;
		this.isPhoneSearch = isPhoneSearch;
		// Each request keeps its own flag.
		this.isQuery = isQuery;

	}

	public SearchSwitchIQ() {
		super("user", "http://akey.im/protocol/xmpp/iq/user#setsearchswitch");
	}

	@Override
	protected IQ.IQChildElementXmlStringBuilder getIQChildElementBuilder(
			IQ.IQChildElementXmlStringBuilder iqBuilder) {
		iqBuilder.append(">");
		if (!isQuery) {
			JSONObject jso = new JSONObject();
			// With isPhoneSearch true and value "1", phonesearch is "1" and akeyidsearch is the
			// empty string, and false swaps the two.
			if (isPhoneSearch) {
				jso.put("phonesearch", this.value);
				jso.put("akeyidsearch", "");
			} else {
				jso.put("phonesearch", "");
				jso.put("akeyidsearch", this.value);
			}
			iqBuilder.optElement("req", jso.toString());
		} else {
			Logger.i("GetAndSetSearchMeWithAsimIdExtension", "Query");
		}
		return iqBuilder;
	}

	protected void parseResult(XmlPullParser parser) throws Exception {
		try {
			// Replaces the request-side flag with what the reply looks like: text that starts with
			// "{" after trimming is read as a query result.
			isQuery = parser.getText() != null && parser.getText().trim().startsWith("{");
			if (!isQuery) {
				this.result = parser.getText();
				Logger.d("GetAndSetSearchMeWithAsimIdExtension", "mResult:" + result);
				if ("success".equals(result)) {
					this.success = true;
				} else {
					// Text that is neither "success" nor a number throws NumberFormatException,
					// which is caught below and leaves versionCode 0 and success false.
					this.versionCode = Long.parseLong(result);
				}
			} else {
				jsonResult = JSONObject.parseObject(parser.getText());
				resultMap = new HashMap<String, String>();
				nameList = new ArrayList<String>();
				// getString gives null for an absent key, so the map can hold null values.
				String phoneSearchValue = this.jsonResult.getString("phonesearch");

				String idSearchValue = this.jsonResult.getString("akeyidsearch");

				// nameList fixes the order of the keys: phonesearch, then akeyidsearch.
				nameList.add("phonesearch");
				nameList.add("akeyidsearch");

				resultMap.put("phonesearch", phoneSearchValue);
				resultMap.put("akeyidsearch", idSearchValue);

			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public String getResult_t() {
		return result;
	}

	public String getUserNameByJid(String jid) {
		// Returns the text before the first '@', so "bob@host" gives "bob", and a jid without '@'
		// comes back whole.
		return jid.split("@")[0];
	}

	public long getVersionCode() {
		return versionCode;
	}

	public boolean isSuccess() {
		return success;
	}

	private String result;
	private boolean success;

	public static class SearchSwitchIQProvider extends IQProvider {

		@Override
		public IQ parse(XmlPullParser parser, int initialDepth) throws Exception {
			SearchSwitchIQ iq = new SearchSwitchIQ();
			boolean done = false;
			while (!done) {
				int eventType = parser.next();
				if (eventType == XmlPullParser.TEXT && !parser.isWhitespace()) {
					iq.parseResult(parser);
				} else if (eventType == XmlPullParser.END_TAG
						&& parser.getName().equals("user")) {
					done = true;
				}
			}
			return iq;
		}
	}
}
