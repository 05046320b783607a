/*
 * A single shared instance drives one MediaRecorder through init, start and stop, and reads or
 * sets the music stream volume through the system AudioManager. setCurrentActivity must run first,
 * because the permission check in init and every volume call go through that activity. init
 * prepares a fresh recorder, start begins capture, and stop ends it. Every failure path, and stop
 * itself, end in release, which drops the recorder and clears the flag so the next init starts
 * from nothing.
 */
package com.game.core;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.MediaRecorder;
import android.util.Log;

import java.io.IOException;

/**
 * Records the microphone into a file for the game's voice messages, and sets the volume of the
 * game's sound.
 */
public class AudioRecorder {
    private static final String TAG = "AudioRecorder";
    private static final int RECORD_REQUEST_PERMISSION = 120;
    private static AudioRecorder instance;

    private Activity currentActivity;
    private MediaRecorder recorder;
    /**
     * True only between a successful start and the next release; stop uses it to decide whether
     * recorder.stop may be called at all.
     */
    private boolean recording = false;

    public static AudioRecorder getInstance() {
        if (instance == null) {
            instance = new AudioRecorder();
        }
        return instance;
    }

    public void setCurrentActivity(Activity activity) {
        currentActivity = activity;
    }

    /**
     * Prepares a recording into path at sampleRate. Without the microphone permission it asks for
     * it and answers false; the game calls init again once it is granted.
     */
    public boolean init(int sampleRate, String path) {
        if (currentActivity.checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            currentActivity.requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, RECORD_REQUEST_PERMISSION);
            return false;
        }
        // Drops any recorder left from an earlier init, so calling init twice does not leave the
        // first one holding the microphone.
        release();
        recorder = new MediaRecorder();
        try {
            // MediaRecorder needs this order: source, then output format, then encoder and its
            // settings, then prepare. Out of order it throws IllegalStateException, which the
            // catch turns into false.
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            recorder.setAudioSamplingRate(sampleRate);
            recorder.setOutputFile(path);
            recorder.prepare();
            return true;
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "init: " + e.getMessage());
            release();
            return false;
        }
    }

    public boolean start() {
        // Refuses when init has not prepared a recorder or a recording is already running.
        if (recorder == null || recording) {
            return false;
        }
        try {
            recorder.start();
            recording = true;
        } catch (RuntimeException e) {
            Log.e(TAG, "start: " + e.getMessage());
        }
        // Stays false when start threw, so the caller learns recording did not begin; the prepared
        // recorder is kept until stop or the next init.
        return recording;
    }

    /**
     * Ends the recording; the file stays at the path given to init.
     */
    public void stop() {
        // recorder.stop is called only after a successful start, since stopping a recorder that
        // never started throws.
        if (recording) {
            try {
                recorder.stop();
            } catch (RuntimeException e) {
                Log.e(TAG, "stop: " + e.getMessage());
            }
        }
        release();
    }

    public boolean isRecording() {
        return recording;
    }

    public void setVolume(int volume) {
        // Flags 0 change the volume without showing the system volume panel; the value is in the
        // stream's own steps, from 0 to AudioManager.getStreamMaxVolume.
        getAudioManager().setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
    }

    public int getVolume() {
        return getAudioManager().getStreamVolume(AudioManager.STREAM_MUSIC);
    }

    private AudioManager getAudioManager() {
        return (AudioManager) currentActivity.getSystemService(Context.AUDIO_SERVICE);
    }

    private void release() {
        if (recorder != null) {
            recorder.release();
            recorder = null;
        }
        recording = false;
    }
}
