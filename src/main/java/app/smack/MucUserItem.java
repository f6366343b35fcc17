/*
 * Reads muc#user x elements into Smack's MUCUser, keeping two extra version attributes that the
 * server puts on item. For an item, the attributes are read first, and MUCParserUtils.parseItem
 * then builds a plain MUCItem whose fields are copied into a MucUserItem. Invite and decline
 * children are parsed by local helpers. Password, status and destroy go to Smack's setters or
 * parsers. The loop stops at the x element's own end tag.
 */
package app.smack;

import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.jivesoftware.smack.util.ParserUtils;
import org.jivesoftware.smackx.muc.MUCAffiliation;
import org.jivesoftware.smackx.muc.MUCRole;
import org.jivesoftware.smackx.muc.packet.MUCItem;
import org.jivesoftware.smackx.muc.packet.MUCUser;
import org.jivesoftware.smackx.muc.provider.MUCParserUtils;
import org.jxmpp.jid.Jid;
import org.jxmpp.jid.parts.Resourcepart;
import org.xmlpull.v1.XmlPullParser;

/**
 * A muc#user item that also carries the group's version code and the group list's version code,
 * sent by the server as the item's "versioncode" and "mucroomlistversioncode" attributes.
 * Its provider replaces Smack's MUCUserProvider, so every MUCUser item is a MucUserItem.
 */
public class MucUserItem extends MUCItem {
    /**
     * Kept as the raw attribute string; no format is checked here.
     */
    private final String versionCode;
    private final String mucRoomListVersionCode;

    public MucUserItem(MUCAffiliation affiliation, MUCRole role, Jid actor, String reason, Jid jid,
                       Resourcepart nick, Resourcepart actorNick, String versionCode, String mucRoomListVersionCode) {
        super(affiliation, role, actor, reason, jid, nick, actorNick);
        this.versionCode = versionCode;
        this.mucRoomListVersionCode = mucRoomListVersionCode;
    }

    /**
     * Null when the item carried none.
     */
    public String getVersionCode() {
        return versionCode;
    }

    public String getMucRoomListVersionCode() {
        return mucRoomListVersionCode;
    }

    /**
     * Parses x in http://jabber.org/protocol/muc#user like Smack's MUCUserProvider, with the item
     * read as a MucUserItem.
     */
    public static class MucUserProvider extends ExtensionElementProvider<MUCUser> {
        @Override
        public MUCUser parse(XmlPullParser parser, int initialDepth) throws Exception {
            MUCUser mucUser = new MUCUser();
            outerloop: while (true) {
                switch (parser.next()) {
                    case XmlPullParser.START_TAG:
                        String name = parser.getName();
                        if ("item".equals(name)) {
                            // Read before parseItem, which moves the parser past the item's start
                            // tag, after which these attributes can no longer be read.
                            String versionCode = parser.getAttributeValue("", "versioncode");
                            String listVersionCode = parser.getAttributeValue("", "mucroomlistversioncode");
                            MUCItem item = MUCParserUtils.parseItem(parser);
                            // Each field of the parsed MUCItem is copied, so the MucUserItem
                            // matches what Smack would produce, plus the two version codes.
                            mucUser.setItem(new MucUserItem(item.getAffiliation(), item.getRole(), item.getActor(),
                                    item.getReason(), item.getJid(), item.getNick(), item.getActorNick(),
                                    versionCode, listVersionCode));
                        } else if ("invite".equals(name)) {
                            mucUser.setInvite(parseInvite(parser));
                        } else if ("password".equals(name)) {
                            // nextText leaves the parser on password's end tag, which sits deeper
                            // than initialDepth, so the loop does not stop there.
                            mucUser.setPassword(parser.nextText());
                        } else if ("status".equals(name)) {
                            String statusString = parser.getAttributeValue("", "code");
                            // Every status child adds one code, so a presence with codes 110 and
                            // 201 yields two entries.
                            mucUser.addStatusCode(MUCUser.Status.create(statusString));
                        } else if ("decline".equals(name)) {
                            mucUser.setDecline(parseDecline(parser));
                        } else if ("destroy".equals(name)) {
                            mucUser.setDestroy(MUCParserUtils.parseDestroy(parser));
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        // End tags of nested children sit deeper than initialDepth; only the x
                        // element's own end tag ends the loop.
                        if (parser.getDepth() == initialDepth) {
                            break outerloop;
                        }
                        break;
                    default:
                        break;
                }
            }
            return mucUser;
        }

        private static MUCUser.Invite parseInvite(XmlPullParser parser) throws Exception {
            // Stays null when the invite has no reason child; if several appear, the last one
            // wins.
            String reason = null;
            // to and from are read while the parser is still on the invite start tag, before the
            // loop moves it.
            org.jxmpp.jid.EntityBareJid to = ParserUtils.getBareJidAttribute(parser, "to");
            org.jxmpp.jid.EntityJid from = ParserUtils.getEntityJidAttribute(parser, "from");
            while (true) {
                int eventType = parser.next();
                if (eventType == XmlPullParser.START_TAG && "reason".equals(parser.getName())) {
                    reason = parser.nextText();
                } else if (eventType == XmlPullParser.END_TAG && "invite".equals(parser.getName())) {
                    break;
                }
            }
            return new MUCUser.Invite(reason, from, to);
        }

        private static MUCUser.Decline parseDecline(XmlPullParser parser) throws Exception {
            String reason = null;
            org.jxmpp.jid.EntityBareJid to = ParserUtils.getBareJidAttribute(parser, "to");
            // Unlike an invite, whose from may carry a resource, a decline's from is read as a
            // bare JID.
            org.jxmpp.jid.EntityBareJid from = ParserUtils.getBareJidAttribute(parser, "from");
            while (true) {
                int eventType = parser.next();
                if (eventType == XmlPullParser.START_TAG && "reason".equals(parser.getName())) {
                    reason = parser.nextText();
                } else if (eventType == XmlPullParser.END_TAG && "decline".equals(parser.getName())) {
                    break;
                }
            }
            return new MUCUser.Decline(reason, from, to);
        }
    }
}
