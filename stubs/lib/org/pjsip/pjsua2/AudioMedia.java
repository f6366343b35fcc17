/* Stand-in for the PJSIP pjsua2 SWIG binding (native SIP stack, not available here): only the members the app calls. */
package org.pjsip.pjsua2;

public class AudioMedia extends Media {
    public void startTransmit(AudioMedia sink) throws Exception {
    }

    public void stopTransmit(AudioMedia sink) throws Exception {
    }

    public static AudioMedia typecastFromMedia(Media media) {
        return new AudioMedia();
    }
}
