/*
 * Bound service that fires the camera through MyTone: openShutter plays the tone for the given
 * number of seconds, and closeShutter or stopShots stop it. Clients reach the instance through
 * AudioCameraBinder. addShot only stores shots in a list, which stopShots empties.
 */
package com.valrirel.miops.services;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.valrirel.miops.services.model.ICameraShot;
import com.valrirel.miops.utils.MyTone;

import java.util.ArrayList;
import java.util.List;

/**
 * Triggers the camera through the audio jack: the shutter is open while MyTone plays.
 */
public class AudioCameraControlService extends Service implements ICameraControl {

    public class AudioCameraBinder extends Binder {
        public AudioCameraControlService getService() {
            return AudioCameraControlService.this;
        }
    }

    private final IBinder binder = new AudioCameraBinder();
    private final List<ICameraShot> shots = new ArrayList<>();
    private MyTone tone;

    @Override
    public void onCreate() {
        super.onCreate();
        tone = new MyTone();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        // The tone made in onCreate is stopped before it is disposed.
        tone.stop();
        tone.dispose();
        super.onDestroy();
    }

    @Override
    public void addShot(ICameraShot shot) {
        shots.add(shot);
    }

    @Override
    public void stopShots() {
        shots.clear();
        closeShutter();
    }

    @Override
    public void openShutter(float aTimeToOpen) {
        // Seconds become whole milliseconds by truncation: 1.5 gives 1500, 0.0004 gives 0.
        tone.play((long) (aTimeToOpen * 1000));
    }

    @Override
    public void closeShutter() {
        tone.stop();
    }
}
