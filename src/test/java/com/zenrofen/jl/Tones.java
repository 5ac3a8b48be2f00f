package com.zenrofen.jl;

import org.robolectric.shadows.ShadowAudioRecord;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

/** Test sounds: tones written through WaveWriter and read back through WaveReader. */
public class Tones {
    public static final int RATE = 16000;

    public static float[] tone(float freq, int count, float amplitude) {
        float[] samples = new float[count];
        for (int i = 0; i < count; i++) {
            // Whole 16-bit steps, so what is written reads back exactly.
            samples[i] = Math.round(amplitude * 32768 * Math.sin(2 * Math.PI * freq * i / RATE)) / 32768f;
        }
        return samples;
    }

    public static void write(String path, float[] samples) throws IOException {
        WaveWriter writer = new WaveWriter(RATE, 1, 16, path);
        writer.writeSamples(samples, samples.length);
        writer.closeFile();
    }

    public static float[] read(String path) throws IOException {
        WaveReader reader = new WaveReader(path);
        float[] samples = new float[reader.getSampleCount()];
        reader.readSamples(samples, 0, samples.length);
        reader.closeFile();
        return samples;
    }

    /** The frequency in Hz from the rising zero crossings after sample from. */
    public static float frequency(float[] samples, int from) {
        int crossings = 0;
        for (int i = from + 1; i < samples.length; i++) {
            if (samples[i - 1] < 0 && samples[i] >= 0) {
                crossings++;
            }
        }
        return crossings * (float) RATE / (samples.length - from);
    }

    /** Gives Robolectric's AudioRecord these samples as 16-bit PCM, then nothing; given counts the bytes given. */
    public static void record(float[] samples, final AtomicInteger given) {
        final byte[] pcm = new byte[samples.length * 2];
        for (int i = 0; i < samples.length; i++) {
            int value = Math.round(samples[i] * 32768);
            pcm[2 * i] = (byte) value;
            pcm[2 * i + 1] = (byte) (value >> 8);
        }
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] buffer, int offset, int size, boolean blocking) {
                int count = Math.min(size, pcm.length - given.get());
                System.arraycopy(pcm, given.get(), buffer, offset, count);
                given.addAndGet(count);
                return count;
            }
        });
    }

    /** Waits up to five seconds for a background task, running the main looper meanwhile. */
    public static void await(java.util.concurrent.Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 500 && !done.call(); i++) {
            org.robolectric.shadows.ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        org.junit.Assert.assertTrue(done.call());
    }
}
