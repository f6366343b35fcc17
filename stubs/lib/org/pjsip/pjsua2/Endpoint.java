/* Stand-in for the PJSIP pjsua2 SWIG binding (native SIP stack, not available here): only the members the app calls. */
package org.pjsip.pjsua2;

/**
 * Lifecycle calls do nothing; libIsThreadRegistered is always false, transportCreate returns 0 and
 * both enumerations stay empty, whereas pjsua2 lists real transports and codecs.
 */
public class Endpoint {
    private final IntVector transportEnum = new IntVector();
    private final CodecInfoVector videoCodecEnum = new CodecInfoVector();
    private final AudDevManager audDevManager = new AudDevManager();
    private final VidDevManager vidDevManager = new VidDevManager();

    public void libCreate() throws Exception {
    }

    public void libInit(EpConfig prm) throws Exception {
    }

    public void libStart() throws Exception {
    }

    public void libDestroy() throws Exception {
    }

    public boolean libIsThreadRegistered() {
        return false;
    }

    public void libRegisterThread(String name) throws Exception {
    }

    public void delete() {
    }

    public int transportCreate(pjsip_transport_type_e type, TransportConfig cfg) throws Exception {
        return 0;
    }

    public IntVector transportEnum() throws Exception {
        return transportEnum;
    }

    public CodecInfoVector videoCodecEnum() throws Exception {
        return videoCodecEnum;
    }

    public VidCodecParam getVideoCodecParam(String codecId) throws Exception {
        return new VidCodecParam();
    }

    public void setVideoCodecParam(String codecId, VidCodecParam param) throws Exception {
    }

    public AudDevManager audDevManager() {
        return audDevManager;
    }

    public VidDevManager vidDevManager() {
        return vidDevManager;
    }
}
