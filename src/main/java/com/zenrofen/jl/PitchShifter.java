package com.zenrofen.jl;

/**
 * Phase-vocoder pitch shifter that keeps its FIFOs and phase state across calls. Use one instance
 * per continuous stream.
 */
public class PitchShifter {
    private float[] m_InFIFO;
    private float[] m_OutFIFO;
    private float[] m_FFTworksp;
    private float[] m_LastPhase;
    private float[] m_SumPhase;
    private float[] m_OutputAccum;
    private float[] m_AnaFreq;
    private float[] m_AnaMagn;
    private float[] m_SynFreq;
    private float[] m_SynMagn;
    private int m_FFTFrameSize;
    private int m_Rover;

    /**
     * This fixes the output FIFO size regardless of frame length. Only indices below step_size are
     * ever used.
     */
    private static final int MAX_FRAME_LENGTH = 16000; // Max length of blocks of cached audio samples.

    /**
     * Constructor
     * @param frame_length - [in] The length of blocks of cached audio samples
     */
    public PitchShifter(int frame_length) {
        // The frame size must be a power of two for fastFourierTransform. The fftFrameSize
        // passed to process() must not exceed it.
        m_FFTFrameSize = frame_length;
        m_InFIFO = new float[m_FFTFrameSize];
        m_OutFIFO = new float[MAX_FRAME_LENGTH];
        m_FFTworksp = new float[2 * m_FFTFrameSize];
        // Only bins 0..N/2 are tracked, e.g. 513 for N = 1024.
        m_LastPhase = new float[m_FFTFrameSize / 2 + 1];
        m_SumPhase = new float[m_FFTFrameSize / 2 + 1];
        // Twice the frame size, so the shift can read k + step_size for every k < N.
        m_OutputAccum = new float[2 * m_FFTFrameSize];
        m_AnaFreq = new float[m_FFTFrameSize];
        m_AnaMagn = new float[m_FFTFrameSize];
        m_SynFreq = new float[m_FFTFrameSize];
        m_SynMagn = new float[m_FFTFrameSize];
    }

    /**
     * In-place complex FFT on interleaved re,im pairs. sign -1 is forward and +1 inverse. Neither
     * direction divides by N; process() scales afterwards.
     */
    public static void fastFourierTransform(float[] fftBuffer, int fftFrameSize, int sign) {
        int i, j, k, bitm, le, le2, logN;
        float wr, wi, ur, ui, arg, temp;
        float tr, ti;

        // Bit-reversal reordering of the interleaved re/im samples
        for (i = 2; i < 2 * fftFrameSize - 2; i += 2) {
            j = 0;
            for (bitm = 2; bitm < 2 * fftFrameSize; bitm <<= 1) {
                if ((i & bitm) != 0) {
                    j++;
                }
                j <<= 1;
            }
            if (i < j) {
                temp = fftBuffer[i];
                fftBuffer[i] = fftBuffer[j];
                fftBuffer[j] = temp;

                temp = fftBuffer[i + 1];
                fftBuffer[i + 1] = fftBuffer[j + 1];
                fftBuffer[j + 1] = temp;
            }
        }

        // Butterfly passes, one per power of two
        logN = (int)(0.5 + Math.log(fftFrameSize) / Math.log(2.0));
        le = 2;
        for (k = 0; k < logN; k++) {
            le <<= 1;
            le2 = le >> 1;
            // le2 counts floats, so le2 >> 1 is the number of complex points in half a butterfly
            // span.
            arg = (float)Math.PI / (le2 >> 1);
            wr = (float)Math.cos(arg);
            wi = (float)(Math.sin(arg) * sign);
            ur = 1.0f;
            ui = 0.0f;

            for (j = 0; j < le2; j += 2) {
                for (i = j; i < 2 * fftFrameSize; i += le) {
                    tr = fftBuffer[i + le2] * ur - fftBuffer[i + le2 + 1] * ui;
                    ti = fftBuffer[i + le2] * ui + fftBuffer[i + le2 + 1] * ur;

                    fftBuffer[i + le2] = fftBuffer[i] - tr;
                    fftBuffer[i + le2 + 1] = fftBuffer[i + 1] - ti;
                    fftBuffer[i] = tr + fftBuffer[i];
                    fftBuffer[i + 1] = ti + fftBuffer[i + 1];
                }
                tr = ur * wr - ui * wi;
                ui = ur * wi + ui * wr;
                ur = tr;
            }
        }
    }

    /**
     * pitchShift scales every frequency, e.g. 2.0 doubles it. indata[i] is read before outdata[i]
     * is written, so the same array may be passed for both.
     */
    public void process(float pitchShift, int numSampsToProcess, int fftFrameSize, int osamp, int sampleRate, float[] indata, float[] outdata) {
        float magn, phase, tmp, window, real, imag;
        float freqPerBin, expct;
        int i, k, qpd, index, in_fifo_latency, step_size, fftFrameSize2;

        fftFrameSize2 = fftFrameSize / 2;
        step_size = fftFrameSize / osamp;
        freqPerBin = sampleRate / (float)fftFrameSize;
        // For N = 1024, osamp = 4 and 44100 Hz: step 256, about 43.07 Hz per bin, and an expected
        // phase advance of pi/2 per bin index.
        expct = (float)(2.0 * Math.PI * (float)step_size / (float)fftFrameSize);

        in_fifo_latency = fftFrameSize - step_size;
        // m_Rover stays between the latency and the frame size after the first call, so zero marks
        // only the first call.
        if (m_Rover == 0) m_Rover = in_fifo_latency;

        for (i = 0; i < numSampsToProcess; i++) {
            // As long as we have not yet collected enough data just read in
            m_InFIFO[m_Rover] = indata[i];
            // Output lags input by in_fifo_latency samples. The first ones are zeros.
            outdata[i] = m_OutFIFO[m_Rover - in_fifo_latency];
            m_Rover++;
            // Now we have enough data for processing
            if (m_Rover >= fftFrameSize) {
                m_Rover = in_fifo_latency;

                // Do windowing and re,im interleave
                for (k = 0; k < fftFrameSize; k++) {
                    // Hann window.
                    window = (float)(-0.5 * Math.cos(2.0 * Math.PI * (float)k / (float)fftFrameSize) + 0.5);
                    m_FFTworksp[2 * k] = m_InFIFO[k] * window;
                    m_FFTworksp[2 * k + 1] = 0.0f;
                }

                // ***************** ANALYSIS *******************
                // Do transform
                fastFourierTransform(m_FFTworksp, fftFrameSize, -1);

                // This is the analysis step
                for (k = 0; k <= fftFrameSize2; k++) {

                    // De-interlace FFT buffer
                    real = m_FFTworksp[2 * k];
                    imag = m_FFTworksp[2 * k + 1];

                    // Compute magnitude and phase
                    magn = (float)(2.0f * Math.sqrt(real * real + imag * imag));
                    phase = (float)Math.atan2(imag, real);

                    // Compute bins phase difference
                    tmp = phase - m_LastPhase[k];
                    m_LastPhase[k] = phase;

                    // subtract expected phase difference
                    tmp -= k*expct;

                    // map delta phase into +/- Pi interval 
                    qpd = (int)(tmp / Math.PI);
                    // Bumping odd quotients away from zero to even ones brings the phase
                    // difference into +/- pi.
                    if (qpd >=0) {
                        qpd += qpd & 1;
                    }
                    else {
                        qpd -= qpd & 1;
                    }
                    tmp = (float)(tmp - Math.PI * qpd);

                    tmp = (float)(tmp * osamp / (2.0 * Math.PI));
                    tmp = k * freqPerBin + tmp * freqPerBin;

                    // Store magnitude and true frequency in analysis arrays
                    m_AnaMagn[k] = magn;
                    m_AnaFreq[k] = tmp;
                }

                // ***************** PROCESSING ******************* 
                // This does the actual pitch shifting

                for (k = 0; k < fftFrameSize; k++) {
                    m_SynMagn[k] = 0.0f;
                    m_SynFreq[k] = 0.0f;
                }

                for (k = 0; k <= fftFrameSize2; k++) {
                    // Bin k moves to bin k * pitchShift, e.g. bin 10 to bin 20 at 2.0. Targets
                    // above N/2 are dropped. Magnitudes landing on one bin add up, and the last
                    // frequency wins.
                    index = (int)(k * pitchShift);
                    if (index <= fftFrameSize2) {
                        m_SynMagn[index] += m_AnaMagn[k];
                        m_SynFreq[index] = m_AnaFreq[k] * pitchShift;
                    }
                }

                // ***************** SYNTHESIS *******************
                // This is the synthesis step

                for (k = 0; k <= fftFrameSize2; k++) {
                    // Get magnitude and true frequency from synthesis arrays
                    magn = m_SynMagn[k];
                    tmp = m_SynFreq[k];

                    // Subtract bin mid frequency
                    tmp -= k * freqPerBin;

                    // Get bin deviation from frequency deviation
                    tmp /= freqPerBin;

                    // Take osamp into account 
                    tmp = (float)(2.0 * Math.PI * tmp / osamp);

                    // Add the overlap phase advance back in
                    tmp += k * expct;

                    // Accumulate delta phase to get bin phase
                    m_SumPhase[k] += tmp;
                    // m_SumPhase persists across frames, which keeps the phase continuous from
                    // frame to frame.
                    phase = m_SumPhase[k];

                    // Get real and im part and re-interleave
                    m_FFTworksp[2 * k] = (float)(magn * Math.cos(phase));
                    m_FFTworksp[2 * k + 1] = (float)(magn * Math.sin(phase));
                }

                // Zero negative frequencies
                for (k = fftFrameSize + 2; k < 2 * fftFrameSize; k++) {
                    m_FFTworksp[k] = 0.0f;
                }

                // Do inverse transform
                fastFourierTransform(m_FFTworksp, fftFrameSize, 1);

                // Do windowing and add to output accumulator 
                for (k = 0; k < fftFrameSize; k++) {
                    window = (float)(-0.5 * Math.cos(2.0 * Math.PI * (float)k / (float)fftFrameSize) + 0.5);
                    // Scales the unnormalised inverse transform and the osamp overlapping windows.
                    m_OutputAccum[k] += (float)(2.0 * window * m_FFTworksp[2 * k] / (fftFrameSize2 * osamp));
                }
                // Each frame finishes only step_size output samples.
                for (k = 0; k < step_size; k++) m_OutFIFO[k] = m_OutputAccum[k];

                // Shift accumulator 
                for (k = 0; k < fftFrameSize; k++) {
                    // Indices N and above are never written, so zeros shift in at the end.
                    m_OutputAccum[k] = m_OutputAccum[k + step_size];
                }

                // Move input FIFO
                for (k = 0; k < in_fifo_latency; k++) m_InFIFO[k] = m_InFIFO[k + step_size];
            }
        }
    }

    public void process(float pitchShift, int numSampsToProcess, int sampleRate, float[] indata, float[] outdata) {
        // Default: 4x overlap and the frame size given to the constructor.
        process(pitchShift, numSampsToProcess, m_FFTFrameSize, 4, sampleRate, indata, outdata);
    }
}
