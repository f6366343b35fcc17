/*
 * Holds a conference member's User, whether they launched the conference, and whether their video
 * and audio are being sent. The constructor starts both output flags as true.
 */
package org.pjsip.pjsua2.app;

import app.im.module.User;

public class SipConferenceMemberState {
    private User user;
    private boolean isOutVideo;
    private boolean isOutAudio;
    public boolean isLauncher;

    public SipConferenceMemberState(User user, boolean isLauncher) {
        this.user = user;
        this.isOutAudio = true;
        this.isOutVideo = true;
        this.isLauncher = isLauncher;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public boolean isOutVideo() {
        return isOutVideo;
    }

    public void setOutVideo(boolean outVideo) {
        isOutVideo = outVideo;
    }

    public boolean isOutAudio() {
        return isOutAudio;
    }

    public void setOutAudio(boolean outAudio) {
        isOutAudio = outAudio;
    }
}
