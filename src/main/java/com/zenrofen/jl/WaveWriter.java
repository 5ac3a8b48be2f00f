package com.zenrofen.jl;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Writes a PCM WAVE file. The header is written at once with empty sizes, and closeFile() puts
 * the real sizes in.
 */
public class WaveWriter {
    private static final int HEADER_SIZE = 44;
    private RandomAccessFile m_File;
    private int m_BitsPerSample;
    private int m_DataSize = 0;

    /**
     * Constructor
     * @param sampleFreq - [in] sample frequency in Hz
     * @param channels - [in] channel count
     * @param bitsPerSample - [in] 8 or 16
     * @param path - [in] file to create; an existing one is replaced
     */
    public WaveWriter(int sampleFreq, int channels, int bitsPerSample, String path) throws FileNotFoundException, IOException {
        m_BitsPerSample = bitsPerSample;
        m_File = new RandomAccessFile(path, "rw");
        m_File.setLength(0);

        int blockAlign = channels * (bitsPerSample / 8);
        byte[] header = new byte[HEADER_SIZE];
        putText(header, 0, "RIFF");
        putText(header, 8, "WAVE");
        putText(header, 12, "fmt ");
        putInt(header, 16, 16, 4);
        putInt(header, 20, 1, 2); // PCM
        putInt(header, 22, channels, 2);
        putInt(header, 24, sampleFreq, 4);
        putInt(header, 28, sampleFreq * blockAlign, 4);
        putInt(header, 32, blockAlign, 2);
        putInt(header, 34, bitsPerSample, 2);
        putText(header, 36, "data");
        m_File.write(header);
    }

    private static void putText(byte[] buffer, int offset, String text) {
        for (int i = 0; i < text.length(); i++) {
            buffer[offset + i] = (byte) text.charAt(i);
        }
    }

    /** Little-endian, as WAVE files store every number. */
    private static void putInt(byte[] buffer, int offset, int value, int size) {
        for (int i = 0; i < size; i++) {
            buffer[offset + i] = (byte) (value >> (8 * i));
        }
    }

    /**
     * Writes count bytes of PCM data as they are, e.g. as AudioRecord read them. A count of 0 or
     * less (AudioRecord's error codes) writes nothing.
     */
    public void writeSamples(byte[] data, int count) throws IOException {
        if (count > 0) {
            m_File.write(data, 0, count);
            m_DataSize += count;
        }
    }

    /**
     * Writes count samples in -1..1. Values past either end are held at the end, not wrapped.
     */
    public void writeSamples(float[] samples, int count) throws IOException {
        int bytesPerSample = m_BitsPerSample / 8;
        byte[] data = new byte[count * bytesPerSample];
        for (int i = 0; i < count; i++) {
            if (bytesPerSample == 2) {
                int value = Math.max(-32768, Math.min(32767, Math.round(samples[i] * 32768.0f)));
                putInt(data, 2 * i, value, 2);
            } else {
                // 8-bit PCM is unsigned, with silence at 128.
                data[i] = (byte) Math.max(0, Math.min(255, Math.round(samples[i] * 128.0f) + 128));
            }
        }
        writeSamples(data, data.length);
    }

    public void closeFile() throws IOException {
        byte[] size = new byte[4];
        putInt(size, 0, 36 + m_DataSize, 4);
        m_File.seek(4);
        m_File.write(size);
        putInt(size, 0, m_DataSize, 4);
        m_File.seek(40);
        m_File.write(size);
        m_File.close();
    }
}
