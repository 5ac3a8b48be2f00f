package com.zenrofen.jl;

/**
 * Channel vocoder: the voice and the carrier are split into the same band-pass bands, the voice's
 * level in each band sets the level of the carrier's band, and the bands are summed. Filter and
 * level state carry over between process() calls, so one stream can be fed block by block.
 */
public class VoCoder {
    private static final int BAND_COUNT = 16;
    // Band centres as fractions of the sample rate, evenly spread on a log scale.
    private static final double LOWEST_BAND = 0.01, HIGHEST_BAND = 0.3;
    private static final double BAND_Q = 4.0;
    // Smoothing of each band's level: about 100 samples to follow a change.
    private static final float LEVEL_SMOOTHING = 0.99f;
    private static final float GAIN = 2.0f;

    private BandPass[] m_VoiceBands = new BandPass[BAND_COUNT];
    private BandPass[] m_CarrierBands = new BandPass[BAND_COUNT];
    private float[] m_Levels = new float[BAND_COUNT];

    /** Two-pole band-pass with a gain of 1 at its centre. */
    private static class BandPass {
        private float m_B0, m_A1, m_A2;
        private float m_X1, m_X2, m_Y1, m_Y2;

        BandPass(double centre) {
            double w0 = 2.0 * Math.PI * centre;
            double alpha = Math.sin(w0) / (2.0 * BAND_Q);
            m_B0 = (float) (alpha / (1.0 + alpha));
            m_A1 = (float) (-2.0 * Math.cos(w0) / (1.0 + alpha));
            m_A2 = (float) ((1.0 - alpha) / (1.0 + alpha));
        }

        float filter(float x) {
            float y = m_B0 * (x - m_X2) - m_A1 * m_Y1 - m_A2 * m_Y2;
            m_X2 = m_X1;
            m_X1 = x;
            m_Y2 = m_Y1;
            m_Y1 = y;
            return y;
        }
    }

    public VoCoder() {
        for (int b = 0; b < BAND_COUNT; b++) {
            double centre = LOWEST_BAND * Math.pow(HIGHEST_BAND / LOWEST_BAND, b / (double) (BAND_COUNT - 1));
            m_VoiceBands[b] = new BandPass(centre);
            m_CarrierBands[b] = new BandPass(centre);
        }
    }

    /**
     * @param voice - [in] the voice that shapes the sound
     * @param carrier - [in] the sound that is shaped
     * @param out1 - [out] the result; may be the same array as out2
     * @param out2 - [out] the result again
     * @param count - [in] the number of samples to process
     */
    public void process(float[] voice, float[] carrier, float[] out1, float[] out2, int count) {
        for (int i = 0; i < count; i++) {
            float sum = 0.0f;
            for (int b = 0; b < BAND_COUNT; b++) {
                float level = Math.abs(m_VoiceBands[b].filter(voice[i]));
                m_Levels[b] = LEVEL_SMOOTHING * m_Levels[b] + (1.0f - LEVEL_SMOOTHING) * level;
                sum += m_CarrierBands[b].filter(carrier[i]) * m_Levels[b];
            }
            out1[i] = GAIN * sum;
            out2[i] = GAIN * sum;
        }
    }
}
