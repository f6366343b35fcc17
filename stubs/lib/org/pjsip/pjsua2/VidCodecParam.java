/* Stand-in for the PJSIP pjsua2 SWIG binding (native SIP stack, not available here): only the members the app calls. */
package org.pjsip.pjsua2;

public class VidCodecParam {
    private final CodecFmtpVector decFmtp = new CodecFmtpVector();
    private final MediaFormatVideo decFmt = new MediaFormatVideo();
    private final MediaFormatVideo encFmt = new MediaFormatVideo();
    private boolean ignoreFmtp;

    public CodecFmtpVector getDecFmtp() {
        return decFmtp;
    }

    public MediaFormatVideo getDecFmt() {
        return decFmt;
    }

    public MediaFormatVideo getEncFmt() {
        return encFmt;
    }

    public void setIgnoreFmtp(boolean ignoreFmtp) {
        this.ignoreFmtp = ignoreFmtp;
    }
}
