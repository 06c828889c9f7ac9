/*
 * Captures 16-bit PCM from the microphone on a background thread, scales each sample by a gain,
 * hands a copy to the level listener and, unless paused, encodes it into one file through
 * LameEncoder (MP3) or VorbisEncoder (OGG). The capture and the level listener are static, so
 * every Recorder instance in the process sees the same running capture. startRecording always
 * finishes an earlier capture first, then publishes the path and state in RecorderService's
 * statics before the thread starts. stopRecording clears the static capture before finish joins
 * the thread and flushes the encoder, then broadcasts ACTION_REFRESH_LIST.
 */
package com.android.misoundrecorder;

import android.content.Context;
import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.support.v4.content.LocalBroadcastManager;

import com.elvevik.arduin.voicerecord.util.ActCode;
import com.google.speech.levelmeter.AudioBufferListener;

import de.sciss.jump3r.lowlevel.LameEncoder;

import org.xiph.vorbis.VorbisEncoder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Records the microphone into an MP3 or OGG file of the storage folder. The capture belongs to
 * the process: a Recorder made by a recreated screen finds the running file, stops it and feeds
 * its own level listener.
 */
public class Recorder {
    /**
     * The one running capture of the process, or null; any Recorder instance reads and replaces
     * it, and it is cleared before finish runs so a second stopRecording returns at once.
     */
    private static volatile Capture capture;
    /**
     * Set by the latest Recorder whose context implements AudioBufferListener; the capture thread
     * reads it for every buffer, so a new screen takes over the level display without restarting
     * the capture.
     */
    private static volatile AudioBufferListener levelListener;
    private final Context context;
    private int state;
    private int error;

    public Recorder(Context context) {
        // The application context is kept for the storage path lookup and the broadcasts, which
        // may happen after the screen that made this Recorder is gone.
        this.context = context.getApplicationContext();
        // A context that is not a listener leaves the earlier listener in place.
        if (context instanceof AudioBufferListener) {
            levelListener = (AudioBufferListener) context;
        }
    }

    /** Starts a recording into storage folder + prefix + extension; bitRate in kbit/s. */
    public boolean startRecording(String prefix, String extension, long maxFileSize, int samplingRate,
                                  int channels, int bitRate, int quality, float gain, boolean useOgg) {
        // Any running capture is finished and its file closed first, so two captures never share
        // the static field.
        stopRecording();
        File file = new File(SoundRecorderPreferenceActivity.getStoragePath(context), prefix + extension);
        // Any channel count but 2 records mono.
        int channelMask = channels == 2 ? AudioFormat.CHANNEL_IN_STEREO : AudioFormat.CHANNEL_IN_MONO;
        // Samples per read: the platform minimum or a fifth of a second of samples, whichever is
        // larger; a negative error code from getMinBufferSize loses to the second value. Example:
        // 44100 Hz stereo gives 44100 * 2 / 5 = 17640 samples.
        int bufferSize = Math.max(AudioRecord.getMinBufferSize(samplingRate, channelMask,
                AudioFormat.ENCODING_PCM_16BIT), samplingRate * channels / 5);
        Capture started;
        try {
            // bufferSize * 2 bytes hold exactly one read of bufferSize 16-bit samples.
            AudioRecord record = new AudioRecord(MediaRecorder.AudioSource.MIC, samplingRate, channelMask,
                    AudioFormat.ENCODING_PCM_16BIT, bufferSize * 2);
            // An AudioRecord that failed to initialise is released, and startRecording reports
            // failure without touching the service state.
            if (record.getState() != AudioRecord.STATE_INITIALIZED) {
                record.release();
                return false;
            }
            // Building the Capture opens the output file and the encoder; an IOException there
            // lands in the catch below.
            started = new Capture(record, file, samplingRate, channels, bitRate, quality, gain, useOgg, bufferSize);
            // Recording starts before the thread does, so the first read in run finds an active
            // recorder.
            record.startRecording();
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            return false;
        }
        // Service state is published only after the capture exists, so isRecording never turns
        // true for a failed start; recordSeconds restarts the elapsed count.
        RecorderService.paused = false;
        RecorderService.recordSeconds = 0;
        RecorderService.setFilePath(file.getAbsolutePath());
        RecorderService.recordState = RecorderService.STATE_RECORDING;
        // Set before start so stopRecording from any instance can find and finish this capture.
        capture = started;
        started.start();
        return true;
    }

    /**
     * Returns the running capture's file, or null once stopped; the local copy keeps the check and
     * the read on the same value.
     */
    public File getRecordFile() {
        Capture current = capture;
        return current == null ? null : current.file;
    }

    /** Ends the capture and closes a complete file; the recordings list is told to refresh. */
    public void stopRecording() {
        Capture current = capture;
        if (current == null) {
            return;
        }
        // Cleared before finish, which waits for the thread, so a call made meanwhile finds
        // nothing to stop.
        capture = null;
        current.finish();
        // Sent only when a capture was actually stopped, and after finish has closed the file.
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(ActCode.ACTION_REFRESH_LIST));
    }

    public void setState(int state) {
        this.state = state;
    }

    public void setError(int error) {
        this.error = error;
    }

    /**
     * One recording: owns the AudioRecord, the output stream and exactly one of the two encoders
     * (the other is null), and runs the read, gain and write loop on its own thread until finish
     * clears running.
     */
    private class Capture extends Thread {
        final File file;
        private final AudioRecord record;
        private final OutputStream out;
        private final LameEncoder mp3;
        private final VorbisEncoder ogg;
        private final float gain;
        /**
         * Raw samples of one read, reused for every read.
         */
        private final short[] buffer;
        /**
         * Little-endian PCM bytes waiting to fill one LameEncoder input block; null for OGG.
         */
        private final byte[] pcm;
        /**
         * Output area for LameEncoder, sized by the encoder; null for OGG.
         */
        private final byte[] encoded;
        /**
         * Bytes already filled in pcm; the capture thread changes it, and finish reads it only
         * after joining that thread.
         */
        private int pcmLength;
        /**
         * Volatile so the loop sees the write made by finish on another thread.
         */
        private volatile boolean running = true;

        Capture(AudioRecord record, File file, int samplingRate, int channels, int bitRate, int quality,
                float gain, boolean useOgg, int bufferSize) throws IOException {
            this.record = record;
            this.file = file;
            this.gain = gain;
            buffer = new short[bufferSize];
            out = new FileOutputStream(file);
            if (useOgg) {
                mp3 = null;
                ogg = new VorbisEncoder(out, samplingRate, channels, quality);
                pcm = null;
                encoded = null;
            } else {
                ogg = null;
                // Signed 16-bit little-endian, the byte order write produces; bitRate is passed on
                // in kbit/s.
                mp3 = new LameEncoder(new javax.sound.sampled.AudioFormat(samplingRate, 16, channels, true, false),
                        bitRate, channels == 2 ? LameEncoder.CHANNEL_MODE_STEREO : LameEncoder.CHANNEL_MODE_MONO,
                        quality, false);
                // The PCM block size comes from the encoder, so write encodes only whole blocks
                // and finish encodes the rest.
                pcm = new byte[mp3.getPCMBufferSize()];
                encoded = new byte[mp3.getMP3BufferSize()];
            }
        }

        @Override
        public void run() {
            try {
                while (running) {
                    // Blocks until up to buffer.length samples arrive; a negative count is an
                    // AudioRecord error code and ends the loop through the catch.
                    int read = record.read(buffer, 0, buffer.length);
                    if (read < 0) {
                        throw new IOException("AudioRecord.read returned " + read);
                    }
                    // A new array of exactly read samples; the listener gets its own copy instead
                    // of the reused buffer.
                    short[] data = new short[read];
                    for (int i = 0; i < read; i++) {
                        // Gain is applied in float and clamped to the 16-bit range, so loud input
                        // saturates instead of wrapping. Example: 20000 with gain 2.0 gives 40000,
                        // clamped to 32767.
                        data[i] = (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, buffer[i] * gain));
                    }
                    AudioBufferListener listener = levelListener;
                    // Empty reads are not passed to the listener.
                    if (listener != null && read > 0) {
                        listener.onAudioBuffer(data);
                    }
                    // While paused the level meter still gets every buffer, but nothing reaches
                    // the encoder or the file.
                    if (!RecorderService.paused) {
                        write(data);
                    }
                }
            } catch (IOException | RuntimeException e) {
                e.printStackTrace();
                // Only a failure while still running is reported, as error_code 1 on
                // ACTION_BROADCAST; after finish has cleared running it is only logged.
                if (running) {
                    Intent intent = new Intent(RecorderService.ACTION_BROADCAST);
                    intent.putExtra("error_code", 1);
                    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                }
            }
        }

        private void write(short[] data) throws IOException {
            // For OGG the whole scaled buffer goes to VorbisEncoder at once.
            if (ogg != null) {
                ogg.encode(data, data.length);
                return;
            }
            // Each sample is split low byte first, matching the little-endian format given to
            // LameEncoder. Example: 0x1234 becomes 0x34, then 0x12.
            for (short sample : data) {
                pcm[pcmLength++] = (byte) sample;
                pcm[pcmLength++] = (byte) (sample >> 8);
                // A full block is encoded and written and filling starts over; bytes left over
                // wait for the next read or for finish.
                if (pcmLength == pcm.length) {
                    out.write(encoded, 0, mp3.encodeBuffer(pcm, 0, pcmLength, encoded));
                    pcmLength = 0;
                }
            }
        }

        void finish() {
            // The loop stops after its current read, and join waits for it before the recorder and
            // the stream are closed below.
            running = false;
            try {
                join();
            } catch (InterruptedException e) {
                // The interrupt is restored on the calling thread rather than lost; the recorder
                // is still stopped and the file closed.
                Thread.currentThread().interrupt();
            }
            record.stop();
            record.release();
            try {
                if (mp3 != null) {
                    // A partial last block is encoded so the tail of the recording is kept, then
                    // encodeFinish flushes the frames the encoder still holds.
                    if (pcmLength > 0) {
                        out.write(encoded, 0, mp3.encodeBuffer(pcm, 0, pcmLength, encoded));
                    }
                    out.write(encoded, 0, mp3.encodeFinish(encoded));
                    mp3.close();
                } else {
                    ogg.close();
                }
                // Closed last, after the encoder's final bytes; an IOException here is only
                // logged.
                out.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
