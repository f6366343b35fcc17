/*
 * Sets the caller's nickname in a multi-user chat room and reads the reply with the room's version
 * counters. The two-argument constructor builds a set request whose req element holds a JSON
 * object with the room name and nickname. The provider walks the reply and sends the result,
 * versioncode and mucroomlistversioncode start tags to the three parse methods. Each parse method
 * reads its element's text with nextText. Serialization without a room name writes back whichever
 * of those parsed values are set.
 */
package app.smack;

import app.im.sdk.manager.AppConfigManager;
import app.utils.Logger;


import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

public class MucRoomNicknameIQ extends IQ{
	
	private static final String logTag = MucRoomNicknameIQ.class.getSimpleName();
	
	public String requestId;
	
	private String mucRoomName;
	
	private String nickname;
	
	private String mucRoomKey = "mucroom";

	private String nicknameKey = "nickname";
	
	private String result;
	
	/**
	 * -1 means no value was received. Serialization omits the versioncode element while the field
	 * holds -1.
	 */
	private long groupVersionCode = -1;
    
    private long listVersionCode = -1;
	
	private boolean success;

	public long getmGroupVersionCode() {
		return groupVersionCode;
	}
	
	public String getmResult(){
		return result;
	}

	public void setmGroupVersionCode(long groupVersionCode) {
		this.groupVersionCode = groupVersionCode;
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

    public static class MucRoomNicknameProvider extends IQProvider {
        @Override
        public IQ parse(XmlPullParser parser, int initialDepth) throws Exception {
        	MucRoomNicknameIQ iq = new MucRoomNicknameIQ();
            boolean done = false;
            while (!done) {
                int eventType = parser.next();
                // Dispatches on start-tag name. nextText inside the parse methods consumes the
                // element's text and stops on its end tag, so the loop resumes after that element.
                if (eventType == XmlPullParser.START_TAG) {
                    String elementName = parser.getName();
                    if ("result".equals(elementName)) {
                    	iq.parseResult(parser);
                    } else if ("versioncode".equals(elementName)) {
                    	iq.parseGroupVersionCode(parser);
                    }  else if ("mucroomlistversioncode".equals(elementName)) {
                    	iq.parseListVersionCode(parser);
                    }
                } else if (eventType == XmlPullParser.END_TAG) {
                    // Stops at the closing mucroom tag, which is this IQ's own child element.
                    if (parser.getName().equals("mucroom")) {
                        done = true;
                    }
                }
            }
            return iq;
        }
    }

    public MucRoomNicknameIQ() {
        super("mucroom", "http://akey.im/protocol/xmpp/iq/mucroom#nickname");
    }


    public MucRoomNicknameIQ(String mRoomName, String mNickame) {
        super("mucroom", "http://akey.im/protocol/xmpp/iq/mucroom#nickname");
        mucRoomName = mRoomName;
        nickname = mNickame;
        setType(Type.set);
        setTo(AppConfigManager.getInstance().getServer().getXmppDomain());
    }


	@Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
    	// 设置子元素类型
        xml.append(">");
        
        // A non-null room name marks an outgoing request. The parsing instance leaves it null and
        // takes the reply branch.
        if(mucRoomName != null){
        	JSONObject content = new JSONObject();
        	try {
        		content.put(mucRoomKey, mucRoomName);
        		content.put(nicknameKey, nickname);
        	} catch (JSONException e) {
        		e.printStackTrace();
        	}
        	xml.optElement("req", content.toString());
        }else{
        	//whether is got group versionCode
            if (groupVersionCode != -1) {
                // Example: a reply that carried versioncode 12 but no list code writes only
                // versioncode 12, plus result if one was present.
                xml.optElement("versioncode", groupVersionCode);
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
            Logger.w(logTag, "encounter excp in parse results" + e.getMessage());
        }
    }
    
    protected void parseGroupVersionCode(XmlPullParser parser) throws Exception {
        try {
        	// Non-numeric text makes parseLong throw. The warning is logged and groupVersionCode
        	// keeps its previous value, initially -1.
        	groupVersionCode = Long.parseLong(parser.nextText());
        } catch (Exception e) {
            Logger.w(logTag, "encounter excp in parse g-v-c:" + e.getMessage());
        }
    }
    
    protected void parseListVersionCode(XmlPullParser parser) throws Exception {
        try {
        	// The room-list version falls back the same way, keeping -1 when the text is missing
        	// or not numeric.
        	listVersionCode = Long.parseLong(parser.nextText());
        } catch (Exception e) {
            Logger.w(logTag, "encounter excp in parse m-l-v-c:" + e.getMessage());
        }
    }
}
