/*
 * Starts a peer-to-peer VoIP call to the given user after requesting camera and then microphone
 * permission in sequence. Only the microphone result decides whether the call activity opens; a
 * camera refusal is reported but does not stop the call.
 */
package app.utils;

import app.im.module.User;
import app.im.sdk.manager.AppConfigManager;
import ak.im.ui.activity.IBaseActivity;

import org.pjsip.pjsua2.app.VoIpManager;

public class VoipCallStarter {
    private IBaseActivity activity;
    private User user;
    int callType;

    public VoipCallStarter(IBaseActivity activity, User user, int callType) {
        this.activity = activity;
        this.user = user;
        this.callType = callType;
    }

    public void makeCall(){
        activity.requestPermission(android.Manifest.permission.CAMERA)
                .flatMap((isCameraPermGet)->{
                    // A camera refusal is only reported here, and the chain still goes on to
                    // request RECORD_AUDIO.
                    if(!isCameraPermGet){
                        AKeyChatUtils.handleCameraDenied(activity);
                    }
                    return activity.requestPermission(android.Manifest.permission.RECORD_AUDIO);
                })
                .subscribe((isRecAudioPermGet)->{
                    if(isRecAudioPermGet){
                        // The caller is the configured local username and the callee is the User
                        // passed to the constructor.
                        String username = AppConfigManager.getInstance().getUsername();
                        VoIpManager.getInstance().startCallActivity(username, user.getName(), "voip_p2p_call", callType);
                    }else{
                        AKeyChatUtils.handleMediaRecordDenied(activity);
                    }
                });
    }
}
