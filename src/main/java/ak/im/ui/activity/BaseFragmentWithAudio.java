/*
 * Fragment base that plays audio files through one MediaPlayer and reroutes the output as
 * proximity and headset state change. onCreate registers a headset-plug receiver and a
 * proximity-sensor listener. onDestroy unregisters both, drops any pending delayed restarts and
 * releases the player. Subclasses call playAudioFile and stopAudio and may attach a completion
 * listener. The audioPlaying flag these calls set gates every route switch, and each switch pauses
 * the player, changes the audio manager's speaker or mode setting, and resumes after a short
 * delay.
 */
package ak.im.ui.activity;

import app.im.AppContext;
import app.utils.AKeyChatUtils;
import app.utils.Logger;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;

/**
 * 带语音播放功能的 Fragment 基类
 */
public class BaseFragmentWithAudio extends BaseFragment implements SensorEventListener {

    /**
     * One player for the fragment's lifetime; after onDestroy releases it, no further playback is
     * possible.
     */
    private MediaPlayer mediaPlayer = new MediaPlayer();
    private SensorManager sensorManager;
    private Sensor proximitySensor;
    private AudioManager audioManager;
    /**
     * Bound to the looper of the thread that constructs the fragment; it runs the delayed
     * restarts, which onDestroy cancels.
     */
    private Handler handler = new Handler();
    private boolean audioPlaying = false;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //注册广播，识别耳机
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_HEADSET_PLUG);
        getActivity().registerReceiver(headsetReceiver, intentFilter);
        // create sensor
        audioManager = (AudioManager) AppContext.get().getSystemService(Context.AUDIO_SERVICE);
        sensorManager = (SensorManager) AppContext.get().getSystemService(Context.SENSOR_SERVICE);
        proximitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
        // The listener stays registered from onCreate until onDestroy, including while the
        // fragment is paused.
        sensorManager.registerListener(this, proximitySensor, SensorManager.SENSOR_DELAY_NORMAL);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        getActivity().unregisterReceiver(headsetReceiver);
        if (sensorManager != null) {
            sensorManager.unregisterListener(this);
        }
        handler.removeCallbacksAndMessages(null);
        mediaPlayer.release();
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // While a wired headset is plugged in, sensor readings are ignored and routing is left to
        // the headset receiver.
        if (!audioManager.isWiredHeadsetOn()) {
            // The choice comes from AKeyChatUtils.needSpeakerMode, given the event and the
            // sensor's maximum range.
            if (AKeyChatUtils.needSpeakerMode(event, proximitySensor.getMaximumRange())) {
                switchToSpeaker();
            } else {
                switchToEarpiece();
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    protected void playAudioFile(String audioPath) {
        Logger.d("BaseFragmentWithAudio", "play audio file: " + audioPath);
        try {

            // The flag is cleared by stopAudio or on a failed start, not on completion.
            audioPlaying = true;
            // Audio focus is muted for playback with true, and restored with false on failure here
            // or in stopAudio.
            AKeyChatUtils.muteAudioFocus(getActivity(), true);
            // reset returns the player to idle so a new source can be set; prepare is synchronous
            // and blocks until the file is ready.
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            mediaPlayer.reset();
            mediaPlayer.setDataSource(audioPath);
            mediaPlayer.prepare();
            mediaPlayer.start();
        } catch (Exception e) {
            e.printStackTrace();
            audioPlaying = false;
            AKeyChatUtils.muteAudioFocus(getActivity(), false);
        }
    }

    /**
     * Returns the player so the caller can configure it further.
     */
    protected MediaPlayer setCompletionListener(MediaPlayer.OnCompletionListener completionListener) {
        mediaPlayer.setOnCompletionListener(completionListener);
        return mediaPlayer;
    }

    protected void stopAudio() {
        if (mediaPlayer.isPlaying()) {
            mediaPlayer.stop();
        }
        audioPlaying = false;
        AKeyChatUtils.muteAudioFocus(getActivity(), false);
    }

    private void switchToSpeaker() {
        // Does nothing unless audio was started; playback resumes 500 ms later from the paused
        // position.
        if (audioPlaying) {
            mediaPlayer.pause();
            audioManager.setSpeakerphoneOn(true);
            audioManager.setMode(AudioManager.MODE_NORMAL);
            handler.postDelayed(new Runnable() {
                public void run() {
                    mediaPlayer.start();
                }
            }, 500);
        }
    }

    private void switchToEarpiece() {
        if (audioPlaying) {
            mediaPlayer.pause();
            audioManager.setSpeakerphoneOn(false);
            // Communication mode is used from API 11 on, and in-call mode before that; playback
            // resumes after 100 ms, sooner than on the speaker path.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
            } else audioManager.setMode(AudioManager.MODE_IN_CALL);
            handler.postDelayed(new Runnable() {
                public void run() {
                    mediaPlayer.start();
                }
            }, 100);
        }
    }

    /**
     * Turns the speakerphone off without changing the audio mode, then resumes after 500 ms.
     */
    public void audioPlayChangeToHeadset() {
        if (audioPlaying) {
            mediaPlayer.pause();
            audioManager.setSpeakerphoneOn(false);
            handler.postDelayed(new Runnable() {
                public void run() {
                    mediaPlayer.start();
                }
            }, 500);
        }
    }

    private BroadcastReceiver headsetReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();

            if (Intent.ACTION_HEADSET_PLUG.equals(action)) {

                // A state other than 0 or 1, or a missing extra, changes nothing; unplugging
                // routes to the speaker, even if the earpiece was in use before.
                if (intent.hasExtra("state")) {
                    int state = intent.getIntExtra("state", 0);//0 拔出，1 插入
                    if (state == 1) {
                        audioPlayChangeToHeadset();
                        //音频输出已更改为耳机;
                    } else if (state == 0) {
                        switchToSpeaker();
                    }

                }
            }
        }
    };
}
