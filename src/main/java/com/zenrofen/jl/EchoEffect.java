package com.zenrofen.jl;

/**
 * Echo with feedback: each output sample adds the sample one delay earlier, scaled by the decay
 * factor. The delay history is kept between process() calls.
 */
public class EchoEffect {
    private int m_SampleFreq;
    private float[] m_DelayBuffer;
    private int m_DelaySampleCount;
    private int ECHO_DELAY_MS;
    private float ECHO_DECAY;

    /**
     * Constructor
     * @param source_sample_freq - [in] source sample frequency
     */
    public EchoEffect(int source_sample_freq) {
        m_SampleFreq = source_sample_freq;
        ECHO_DELAY_MS = 250;
        ECHO_DECAY = 0.5f;
        init(m_SampleFreq);
    }

    /**
     * Constructor
     * @param delay_ms - [in] echo delay
     * @param decay - [in] echo decay factor
     * @param source_sample_freq - [in] source sample frequency
     */
    public EchoEffect(int delay_ms, float decay, int source_sample_freq) {
        m_SampleFreq = source_sample_freq;
        ECHO_DELAY_MS = delay_ms;
        ECHO_DECAY = decay;
        init(m_SampleFreq);
    }

    private void init(int sampleFreq) {
        // The delay is converted from milliseconds to samples, e.g. 250 ms at 44100 Hz gives 11025
        // samples.
        m_DelaySampleCount = (int)((float)(ECHO_DELAY_MS * sampleFreq) / 1000.0f);
        m_DelayBuffer = new float[m_DelaySampleCount];

        for(int i=0; i<m_DelaySampleCount; i++) {
            m_DelayBuffer[i] = 0.0f;
        }
    }

    /**
     * Uses the same formula as init(). Blocks at least this long let process() carry the delay
     * history forward.
     */
    public int getMinimumSampleCount() {
        return (int)((float)(ECHO_DELAY_MS * m_SampleFreq) / 1000.0f);
    }

    /**
     * Applies echo effect
     * @param in_samples - [in] samples to process
     * @param out_processed - [out] processed sample
     * @param count - [in] The number of samples to process
     */
    public void process(float[] in_samples, float[] out_processed, int count) {
        // Holds the previous history followed by the new block, so index i is exactly one delay
        // before index m_DelaySampleCount + i.
        float[] samplesBuffer= new float[m_DelaySampleCount + count];
        int i;

        for (i = 0; i < m_DelaySampleCount; i++) {
            samplesBuffer[i] = m_DelayBuffer[i];
        }
        for (i = m_DelaySampleCount; i < m_DelaySampleCount + count; i++) {
            samplesBuffer[i] = in_samples[i-m_DelaySampleCount];
        }
        for (i = 0; i < count; i++) {
            // Once i reaches the delay, samplesBuffer[i] already has echo added, so echoes repeat
            // at decay^n. With 0.5 that is 0.5, 0.25, and so on.
            samplesBuffer[m_DelaySampleCount + i] += samplesBuffer[i] * ECHO_DECAY;
            // Values at or above 1.0 are held to 0.999, and those at or below -1.0 to -0.999.
            if (samplesBuffer[m_DelaySampleCount + i] >= 1.0f)
                samplesBuffer[m_DelaySampleCount + i] = 0.999f;
            else if (samplesBuffer[m_DelaySampleCount + i] <= -1.0f)
                samplesBuffer[m_DelaySampleCount + i] = -0.999f;
        }
        for (i = 0; i < count; i++) {
            out_processed[i] = samplesBuffer[m_DelaySampleCount +i];
        }
        // The delay buffer is only refreshed when the block covers the whole delay
        if (count >= m_DelaySampleCount) {
            for (i = 0; i < m_DelaySampleCount; i++) {
                // The last m_DelaySampleCount samples of this block become the history for the
                // next call.
                m_DelayBuffer[i] = samplesBuffer[count + i];
            }
        }
    }
}
