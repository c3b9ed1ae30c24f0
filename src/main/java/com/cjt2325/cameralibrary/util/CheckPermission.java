package com.cjt2325.cameralibrary.util;

import android.hardware.Camera;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

/**
 * Checks that the camera and the microphone can really be opened: some systems report a
 * permission as granted and still refuse the device.
 */
public class CheckPermission {
    private static final int STATE_RECORDING = -1;
    private static final int STATE_NO_PERMISSION = -2;
    private static final int STATE_SUCCESS = 1;

    private static final int SAMPLE_RATE = 44100;

    /**
     * STATE_SUCCESS when a short recording could be started and read; STATE_RECORDING when the
     * microphone is busy with another recording; STATE_NO_PERMISSION when it cannot be opened or
     * read.
     */
    public static synchronized int getRecordState() {
        int minBuffer = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        if (minBuffer <= 0) {
            return STATE_NO_PERMISSION;
        }
        AudioRecord audioRecord;
        try {
            audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, minBuffer * 4);
        } catch (RuntimeException e) {
            return STATE_NO_PERMISSION;
        }
        try {
            if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
                return STATE_NO_PERMISSION;
            }
            audioRecord.startRecording();
            if (audioRecord.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
                return STATE_RECORDING;
            }
            short[] point = new short[minBuffer];
            int readSize = audioRecord.read(point, 0, point.length);
            if (readSize < 0) {
                return STATE_NO_PERMISSION;
            }
            audioRecord.stop();
            return STATE_SUCCESS;
        } catch (RuntimeException e) {
            return STATE_NO_PERMISSION;
        } finally {
            audioRecord.release();
        }
    }

    /**
     * Whether the camera opens; it is released again at once.
     */
    public static synchronized boolean isCameraUseable() {
        Camera camera = null;
        try {
            camera = Camera.open();
            if (camera == null) {
                return false;
            }
            // Some systems open the camera and fail only when it is used.
            camera.setParameters(camera.getParameters());
            return true;
        } catch (RuntimeException e) {
            return false;
        } finally {
            if (camera != null) {
                camera.release();
            }
        }
    }
}
