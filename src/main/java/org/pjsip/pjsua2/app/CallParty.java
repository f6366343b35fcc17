package org.pjsip.pjsua2.app;

/**
 * One member of a call or conference: user name, nick, whether it started the call, whether it is
 * in the room, and whether it sends audio and video.
 */
public class CallParty {

    public String name;
    public String nick;
    private boolean caller;
    private boolean inRoom;
    private boolean outAudio;
    private boolean outVideo;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNick() {
        return nick;
    }

    public void setNick(String nick) {
        this.nick = nick;
    }

    public boolean isCaller() {
        return caller;
    }

    public void setCaller(boolean caller) {
        this.caller = caller;
    }

    public boolean isInRoom() {
        return inRoom;
    }

    public void setInRoom(boolean inRoom) {
        this.inRoom = inRoom;
    }

    public boolean isOutAudio() {
        return outAudio;
    }

    public void setOutAudio(boolean outAudio) {
        this.outAudio = outAudio;
    }

    public boolean isOutVideo() {
        return outVideo;
    }

    public void setOutVideo(boolean outVideo) {
        this.outVideo = outVideo;
    }
}
