/*
 * A contact-card message carrying name, nickname, akeyID, card type and avatar URL. Outgoing cards
 * copy these from the MessageBuilder; restored cards get them from the attachment through
 * parseJson, which the BaseMessage constructor calls. attachToJson writes the same five keys plus
 * the base nst_k, so the two forms round-trip.
 */
package app.im.module;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;

public class CardMessage extends BaseMessage {
    private String name;
    private String nickname;
    private String akeyID;
    private String cardType;
    private String avatarUrl;

    public CardMessage(ArrayList<String> to, MessageBuilder builder) {
        super(to, builder);
        name = builder.getCardName();
        nickname = builder.getCardNickname();
        akeyID = builder.getCardAKeyID();
        cardType = builder.getCardType();
        avatarUrl = builder.getCardAvatarUrl();
    }

    public CardMessage(String type, long time, String dType, String attachment, String to) {
        // The card fields are filled by the parseJson override during this super call, so the
        // constructor body has nothing left to do.
        super(type, time, dType, attachment, to);
    }

    /**
     * Reads the card fields back from the keys written by attachToJson. "nk" is the name, "nnk"
     * the nickname, "aik" the AKey ID, "ctk" the card type and "auk" the avatar URL.
     */
    @Override
    protected JSONObject parseJson(String attachment) {
        JSONObject aJson = super.parseJson(attachment);
        // A key absent from the attachment reads as null and leaves that field null.
        name = aJson.getString("nk");
        nickname = aJson.getString("nnk");
        akeyID = aJson.getString("aik");
        cardType = aJson.getString("ctk");
        avatarUrl = aJson.getString("auk");

        return aJson;
    }

    @Override
    public JSONObject attachToJson() {
        JSONObject jsonObject = super.attachToJson();
        jsonObject.put("nk", name);
        jsonObject.put("nnk", nickname);
        jsonObject.put("aik", akeyID);
        jsonObject.put("ctk", cardType);
        jsonObject.put("auk", avatarUrl);
        return jsonObject;
    }

    public String getName() {
        return name;
    }

    public String getNickname() {
        return nickname;
    }

    /**
     * Nickname and akeyID are the only card fields settable after construction; a change appears
     * in the next attachToJson output.
     */
    public void setNickname(String mnickname) {
        nickname = mnickname;
    }

    public void setAkeyID(String mkeyid) {
        akeyID = mkeyid;
    }

    public String getAkeyID() {
        return akeyID;
    }


    public String getAvatarUrl() {
        return avatarUrl;
    }


    public String getCardType() {
        return cardType;
    }
}
