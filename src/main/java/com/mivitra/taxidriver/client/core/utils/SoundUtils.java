/*
 * Plays a looping alert sound from the app's assets and a repeating vibration. Both are driven
 * through static methods that share one MediaPlayer reference and one Vibrator reference.
 * soundRequest and vibrate each call the matching stop method before starting, and stopSound and
 * stopVibrate end the alerts.
 */
package com.mivitra.taxidriver.client.core.utils;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Vibrator;

import java.io.IOException;

public class SoundUtils {
    private static MediaPlayer mediaPlayer;
    private static Vibrator vibrator ;

    /**
     * Timings in milliseconds: wait 0, vibrate 500, pause 3000; since vibrate passes repeat index
     * 0, the cycle restarts every 3.5 seconds until cancelled.
     */
    private static final long[] vibratePattern = {
            0,      // start immediately
            500, 3000,
    };

    public static void soundRequest(Context context) {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        int volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        // At zero music volume nothing is started, and any earlier sound is left as it is.
        if (volume > 0) {
            stopSound();
            mediaPlayer = new MediaPlayer();

            try {
                AssetFileDescriptor afd = context.getAssets().openFd("request.mp3");
                mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                afd.close();
                mediaPlayer.prepare();
            } catch (IOException e) {
                e.printStackTrace();
            }
            mediaPlayer.setVolume(1f, 1f);
            mediaPlayer.setLooping(true);
            mediaPlayer.start();
        }
    }

    public static void stopSound() {
        // A player that exists but is not playing is kept here, not released or cleared.
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }

    }

    public static void vibrate(Context context){
        try {
            SoundUtils.stopVibrate();
            vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
            if (vibrator.hasVibrator()) {
                AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
                int ringMode = audioManager.getRingerMode();
                // Only silent mode skips the vibration; vibrate mode and normal mode both vibrate.
                if(ringMode != AudioManager.RINGER_MODE_SILENT) vibrator.vibrate(vibratePattern, 0);
            }
        }catch (Throwable t){
            t.printStackTrace();
        }
    }

    public static void stopVibrate() {
        if (vibrator!= null) {
            vibrator.cancel();
        }
    }
}
