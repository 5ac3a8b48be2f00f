package com.zenrofen.jl;

import static org.junit.Assert.*;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.RandomAccessFile;

public class AudioRulesTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** Samples past either end are held there, and a chunk other than fmt and data is passed over. */
    @Test
    public void waveHoldsEndsAndSkipsOtherChunks() throws Exception {
        File file = folder.newFile("held.wav");
        Tones.write(file.getPath(), new float[] {1.5f, -1.5f, 0.25f, -0.25f});
        byte[] wave = java.nio.file.Files.readAllBytes(file.toPath());
        try (RandomAccessFile out = new RandomAccessFile(file, "rw")) {
            // fmt chunk, then a 3-byte LIST chunk (padded to 4), then the data chunk.
            out.write(wave, 0, 36);
            out.write(new byte[] {'L', 'I', 'S', 'T', 3, 0, 0, 0, 1, 2, 3, 0});
            out.write(wave, 36, wave.length - 36);
        }
        WaveReader reader = new WaveReader(file.getPath());
        assertEquals(Tones.RATE, reader.getSampleFreq());
        assertEquals(4, reader.getSampleCount());
        float[] samples = new float[8];
        assertEquals(4, reader.readSamples(samples, 2, 8));
        assertArrayEquals(new float[] {0, 0, 32767 / 32768f, -1f, 0.25f, -0.25f, 0, 0}, samples, 0f);
        assertEquals(0, reader.readSamples(samples, 0, 8));
        reader.closeFile();
    }

    private static float peakAfterWarmUp(float[] voice, float[] carrier) {
        float[] out = new float[voice.length];
        new VoCoder().process(voice, carrier, out, out, out.length);
        float peak = 0;
        for (int i = out.length / 2; i < out.length; i++) {
            peak = Math.max(peak, Math.abs(out[i]));
        }
        return peak;
    }

    /** A silent voice lets nothing through; a voiced band lets the carrier through there, and less elsewhere. */
    @Test
    public void vocoderFollowsTheVoiceBands() {
        float[] voice = Tones.tone(800, 4000, 0.5f);
        assertEquals(0f, peakAfterWarmUp(new float[4000], voice), 0f);
        assertTrue(peakAfterWarmUp(voice, voice) > 0.2f);
        assertTrue(peakAfterWarmUp(voice, Tones.tone(4000, 4000, 0.5f)) < 0.1f);

        // Fed block by block, it gives what it gives in one call.
        VoCoder whole = new VoCoder(), blocks = new VoCoder();
        float[] once = new float[4000], inBlocks = new float[4000], part = new float[1000];
        whole.process(voice, voice, once, once, 4000);
        for (int start = 0; start < 4000; start += 1000) {
            float[] block = java.util.Arrays.copyOfRange(voice, start, start + 1000);
            blocks.process(block, block, part, part, 1000);
            System.arraycopy(part, 0, inBlocks, start, 1000);
        }
        assertArrayEquals(once, inBlocks, 0f);
    }
}
