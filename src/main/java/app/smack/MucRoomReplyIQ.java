/*
 * Answers one or more pending group invitations in a single IQ and reads the server's reply. The
 * three-array constructor builds a set request. Serialization pairs the arrays by index into a
 * JSON array of objects holding the room name, requester and reply, placed in a req element. The
 * provider sends the result, versioncodelist and mucroomlistversioncode start tags to the parse
 * methods. The version-code list is JSON whose entries are stored per room and read back through
 * getmGroupVersionCode.
 */
package app.smack;

import android.util.SparseArray;

import app.im.sdk.manager.AppConfigManager;
import app.utils.Logger;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

public class MucRoomReplyIQ extends IQ{


	public String roomId;
    
    private String mucRoomNameKey = "mucroomname";
    
    private String roomNameKey = "roomname";
    
    private String requesterKey = "requester";
    
    private String replyKey = "reply";
    
    private String result;
    
    private long listVersionCode = -1;
    
    /**
     * Keyed by roomName.hashCode(), not by the name itself, so two room names with the same hash
     * code share one entry.
     */
    private SparseArray<Long> groupVersionCodes;
    
    /**
     * Raw JSON text of the versioncodelist element, kept so a non-request instance can write it
     * back.
     */
    private String versionCode;
    
    private String[] roomNames;
    
    private String[] requesters;
    
    private String[] replies;
    
    private boolean success;

    
    public MucRoomReplyIQ() {
    	super("mucroom", "http://akey.im/protocol/xmpp/iq/mucroom#reply");
    }
    
    public long getmGroupVersionCode(String mucRoomName) {
    	// Returns -1 when no list was parsed or the room has no entry. The lookup hashes
    	// mucRoomName, so the argument must be non-null.
    	return null != groupVersionCodes ? groupVersionCodes.get(mucRoomName.hashCode(), -1L) : -1;
    }

	public long getmListVersionCode() {
		return listVersionCode;
	}

	public void setmListVersionCode(long listVersionCode) {
		this.listVersionCode = listVersionCode;
	}
    
    public boolean isSuccess() {
    	return success;
    }

    public static class MucRoomReplyProvider extends IQProvider {
        @Override
        public IQ parse(XmlPullParser parser, int initialDepth) throws Exception {
        	MucRoomReplyIQ iq = new MucRoomReplyIQ();
            boolean done = false;
            while (!done) {
                int eventType = parser.next();
                if (eventType == XmlPullParser.START_TAG) {
                    String elementName = parser.getName();
                    if ("result".equals(elementName)) {
                    	iq.parseResult(parser);
                    } else if ("versioncodelist".equals(elementName)) {
                    	iq.parseGroupVersionCodes(parser);
                    }  else if ("mucroomlistversioncode".equals(elementName)) {
                    	iq.parseListVersionCode(parser);
                    }
                } else if (eventType == XmlPullParser.END_TAG) {
                    if (parser.getName().equals("mucroom")) {
                        done = true;
                    }
                }
            }
            return iq;
        }
    }

    /**
     * The arrays must be parallel, because serialization reads requesters and replies at each
     * roomNames index. For example, two room names with one reply throws
     * ArrayIndexOutOfBoundsException at index 1.
     */
    public MucRoomReplyIQ(String[] roomNames, String[] requesters, String[] replies) {
        super("mucroom", "http://akey.im/protocol/xmpp/iq/mucroom#reply");
        this.roomNames = roomNames;
        this.requesters = requesters;
        this.replies = replies;
        setType(Type.set);
        setTo(AppConfigManager.getInstance().getServer().getXmppDomain());
    }


	@Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
    	// 设置子元素类型
        xml.append(">");
        /**
         * 回复一个群邀请
         * 		{"req":[{"mucroomname":"第一个群","requester":"admin","reply":"Y"}, /... /]}
         */
        JSONArray array = new JSONArray();
        // A non-null roomNames marks an outgoing request. The parsing instance leaves it null and
        // writes back the reply fields instead.
        if(roomNames != null){
        	for (int i = 0; i < roomNames.length; i++) {
        		JSONObject content = new JSONObject();
        		try {
        			content.put(mucRoomNameKey, roomNames[i]);
        			content.put(requesterKey, requesters[i]);
        			content.put(replyKey, replies[i]);
				} catch (JSONException e) {
					e.printStackTrace();
				}
        		array.add(content);
			}
        	// The fastjson array is written through its string form, which is the JSON array shown
        	// above.
        	xml.optElement("req", array);
        }else{
        	 // 返回数据
            if (versionCode != null) {
                xml.optElement("versioncode", versionCode.toString());
            }
            
            if (listVersionCode != -1) {
                xml.optElement("mucroomlistversioncode", listVersionCode);
            }
           
            if (result != null) {
                xml.optElement("result", result);
            }
        }
        return xml;
    }
    
    protected void parseResult(XmlPullParser parser) throws Exception {
        try {
        	result = parser.nextText();
        } catch (Exception e) {
            Logger.w("ReplyJoinGroupExtension", "encounter excp in parse results" + e.getMessage());
        }
    }
    
    protected void parseGroupVersionCodes(XmlPullParser parser) throws Exception {
        try {
        	// Each call starts a fresh map with initial capacity 5, so only the most recent
        	// versioncodelist element is kept.
        	groupVersionCodes = new SparseArray<Long>(5);
        	versionCode = parser.nextText();
        	JSONArray array = JSONArray.parseArray(versionCode);
        	for (int i = 0; i < array.size(); i++) {
				JSONObject object = array.getJSONObject(i);
				String roomName = object.getString(roomNameKey);
				// Entries are read with the roomname key, not the mucroomname key used in
				// requests. Example: {"roomname":"g1","versioncode":7} stores 7 under
				// "g1".hashCode().
				Long groupVersionCode = object.getLong("versioncode");
				groupVersionCodes.put(roomName.hashCode(), groupVersionCode);
			}
        } catch (Exception e) {
            Logger.w("ReplyJoinGroupExtension", "encounter excp in parse g-v-c:" + e.getMessage());
        }
    }
    
    protected void parseListVersionCode(XmlPullParser parser) throws Exception {
        try {
        	// listVersionCode keeps -1 when the text is missing or not numeric.
        	listVersionCode = Long.parseLong(parser.nextText());
        } catch (Exception e) {
            Logger.w("ReplyJoinGroupExtension", "encounter excp in parse m-l-v-c:" + e.getMessage());
        }
    }

	public String getmResult() {
		return result;
	}
}
