/*
 * Plays a 20 kHz sine tone for a chosen time. The constructor renders 10 s of 16-bit mono samples
 * into static buffers and loads them into a static-mode AudioTrack. play(long) starts the track
 * and a Handler timer that ticks about every 99 ms, restarts the clip every 2 s and stops once the
 * duration is reached. isPlaying and startTime are shared by play, the timer and stop; dispose
 * releases the track and so must come last.
 */
package com.valrirel.miops.utils;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Handler;

public class MyTone {

    private static final int updateSoundDurationMilis = 2000;

    private final static int sampleRate = 44100;
    private final static double freqOfTone = 20000;
    private final static int numSamples = 10 * sampleRate;
    private final static int duration = 10;
    private final static double[] sample = new double[numSamples];
    /**
     * Two bytes per 16-bit sample. The track is mono, so this buffer holds the 10 s of samples.
     */
    private final static byte[] generatedSnd = new byte[2 * duration * sampleRate];
    private final static long timerUpdateMilis = 99;

    private long lastUpdateMilis;
    /**
     * A Handler built this way binds to the constructing thread's Looper, so MyTone must be
     * created on a thread that has one, and the timer runs on that thread.
     */
    private final Handler timerHandler = new Handler();
    private long startTime;
    private long durationMilisecond;
    private boolean isPlaying = false;
    private final StateListener stateListener;
    private final AudioTrack audioTrack;

    // restarts the tone periodically and stops it once the duration has elapsed
    private final Runnable timerRunnable = new Runnable() {
        @Override
        public void run() {
            long millis = getTime();
            Log("timerUpdate millis: " + millis);

            // lastUpdateMilis is reset to 0 when playback starts, so the first restart happens at
            // the first tick at or after 2000 ms, and later ones roughly every 2000 ms after that.
            if (millis - lastUpdateMilis >= updateSoundDurationMilis) {
                lastUpdateMilis=millis;
                play();
            }
            if (stateListener != null) {
                stateListener.onUpdate(millis);
            }

            // A duration of 0 means no end. With 5000, the clip restarts near 2000 and 4000 ms and
            // stops at the first tick at or past 5000 ms.
            if (durationMilisecond != 0 && millis >= durationMilisecond) {
                stop();
            }
            else timerHandler.postDelayed(this, timerUpdateMilis);
        }
    };

    public MyTone() {
        this(null);
    }

    private MyTone(StateListener stateListener) {
        this.stateListener = stateListener;
        genTone();
        audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate,
                AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT,
                generatedSnd.length, AudioTrack.MODE_STATIC);
        audioTrack.write(generatedSnd, 0, generatedSnd.length);
    }

    private void genTone() {
        // fill out the array
        for (int i = 0; i < numSamples; ++i) {
            // One cycle spans 44100 / 20000 = 2.205 samples.
            sample[i] = Math.sin(2 * Math.PI * i / (sampleRate / freqOfTone));
        }

        // convert to 16 bit pcm sound array
        // assumes the sample buffer is normalised.
        int idx = 0;

        for (double dVal : sample) {
            // scale to maximum amplitude
            final short val = (short) ((dVal * 32767));
            // in 16 bit wav PCM, first byte is the low order byte
            generatedSnd[idx++] = (byte) (val & 0x00ff);
            // Masking the sign-extended short with 0xff00 and then shifting keeps just the high
            // byte, which is stored second for little-endian order.
            generatedSnd[idx++] = (byte) ((val & 0xff00) >>> 8);
        }
    }

    public void play(long durationMilisecond) {
        if (durationMilisecond < 0) return;
        // Negative durations, and calls made while already playing, are ignored.
        if (isPlaying)return;
        isPlaying = true;
        this.durationMilisecond = durationMilisecond;
        play();
        if (stateListener != null) {
            stateListener.onStart();
        }

        lastUpdateMilis=0;
        startTime = System.currentTimeMillis();
        timerHandler.postDelayed(timerRunnable, 0);
    }


    private void play() {
        Log("play()");
        // The play head can only be moved while the track is stopped or paused, so the track is
        // stopped, rewound to the start of the static buffer, then played again.
        audioTrack.stop();
        audioTrack.setPlaybackHeadPosition(0);
        audioTrack.play();
    }

    public void stop() {
        Log("stop()");
        try {
            // Removing the callbacks first keeps the timer from posting itself again; isPlaying is
            // cleared and the listener told even if stopping the track throws.
            timerHandler.removeCallbacks(timerRunnable);
            audioTrack.pause();
            audioTrack.stop();
        } catch (Exception e) {
            e.printStackTrace();
        }
        isPlaying = false;
        if (stateListener != null) {
            stateListener.onStop();
        }
    }

    private long getTime() {
        return System.currentTimeMillis() - startTime;
    }

    public boolean isPlaying() {
        return isPlaying;
    }

    public void dispose() {
        audioTrack.release();
    }

    public interface StateListener {
        void onStart();

        void onStop();

        void onUpdate(long milisecond);
    }

    private void Log(String txt) {
    }
}
