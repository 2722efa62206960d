/*
 * Records microphone audio to an AAC file and streams loudness readings while recording. start
 * configures a MediaRecorder, stamps the start time and begins an amplitude poll that reposts
 * itself on the handler. Each poll turns the peak amplitude into decibels and passes it, with the
 * elapsed time, to the listener. stop ends the file and reports its path on success, or deletes
 * the file on failure, and returns the elapsed milliseconds. The recorder field doubles as the
 * running flag: the poll chain ends once it is null.
 */
package com.lanmenix.utility;

import android.media.MediaRecorder;
import android.os.Handler;

import java.io.File;
import java.io.IOException;

public class AudioRecorder {

    private MediaRecorder recorder;
    private String fileName;
    private String dirPath;
    private String outputPath;
    private long startTime;
    private long stopTime;
    /**
     * Built with no Looper argument, so it posts to the looper of the thread that creates this
     * object.
     */
    private final Handler handler = new Handler();
    private RecordListener listener;
    private Runnable amplitudeTask = new Runnable() {
        @Override
        public void run() {
            sampleAmplitude();
        }};
    /**
     * Divisor applied to each peak reading before conversion; at 1 the raw reading is used.
     */
    private int amplitudeScale = 1;
    private int pollIntervalMs = 100;

    public AudioRecorder(String dirPath, String fileName) {
        // Creates the folder up front so the output path set in start has a parent directory.
        File file = new File(dirPath);
        if (!file.exists()) {
            file.mkdirs();
        }
        this.dirPath = dirPath;
        this.fileName = fileName;
    }

    /**
     * Stops reposting once the recorder is null, so after stop or a failed start the chain ends on
     * its next run.
     */
    private void sampleAmplitude() {
        if (recorder == null) {
            return;
        }
        // getMaxAmplitude gives the peak since the previous call. Readings at or below 1 are
        // skipped, so log10 never sees zero. Example: a peak of 1000 gives 20 × 3 = 60.
        double amp = (double)recorder.getMaxAmplitude() / amplitudeScale;
        if (amp > 1) {
            double db = 20 * Math.log10(amp);
            if (listener != null) {
                listener.onAmplitude(db, System.currentTimeMillis() - startTime);
            }
        }
        handler.postDelayed(amplitudeTask, pollIntervalMs);
    }

    public interface RecordListener {
        void onAmplitude(double value, long totalMilliSeconds);
        void onRecordFinished(String filePath);
    }

    public void setListener(RecordListener listener) {
        this.listener = listener;
    }


    /**
     * Returns false, with the recorder released, when recording could not start.
     */
    public boolean start() {
        if (recorder == null) {
            recorder = new MediaRecorder();
        }
        try {
            // reset returns a reused recorder to its initial state; the setters below must run in
            // this order, before prepare and start.
            recorder.reset();
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.AAC_ADTS);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            outputPath = dirPath + "/" + fileName;
            recorder.setOutputFile(outputPath);
            // Caps the recording at 600 000 ms, which is ten minutes.
            recorder.setMaxDuration(600 * 1000);
            recorder.prepare();
            recorder.start();

            startTime = System.currentTimeMillis();
            System.out.println("*************startTime******************" + startTime);
            // Runs the first poll at once; later runs come from the handler.
            sampleAmplitude();
            return true;
        } catch (RuntimeException e) {
        } catch (IOException e) {
        }
        // Either exception means setup failed, so the recorder is dropped and the next start
        // builds a fresh one.
        recorder.release();
        recorder = null;
        return false;
    }

    /**
     * Returns 0 when nothing is recording; otherwise the milliseconds between start and this call.
     */
    public long stop() {
        if (recorder == null) {
            return 0;
        }
        stopTime = System.currentTimeMillis();
        try {
            recorder.stop();
            recorder.reset(); // You can reuse the object by going back to
            // setAudioSource() step
            recorder.release(); // Now the object cannot be reused
            recorder = null;
            if (listener != null) {
                listener.onRecordFinished(outputPath);
            }
            outputPath = "";
        } catch (RuntimeException e) {
            // stop throws when the recording holds no usable data; in that case the partial file
            // is deleted and the listener is not told.
            recorder.reset(); // You can reuse the object by going back to
            // setAudioSource() step
            recorder.release(); // Now the object cannot be reused
            recorder = null;

            File file = new File(outputPath);
            if (file.exists()) {
                file.delete();
            }
            outputPath = "";
        }
        return stopTime - startTime;
    }
}
