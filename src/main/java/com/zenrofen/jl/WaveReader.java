package com.zenrofen.jl;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Reads the samples of a PCM WAVE file (8 or 16 bit) as floats in -1..1.
 */
public class WaveReader {
    private RandomAccessFile m_File;
    private int m_SampleFreq;
    private int m_ChannelCount;
    private int m_BytesPerSample;
    private long m_DataOffset;
    private int m_DataSize;
    // Bytes of the data chunk already read.
    private int m_Position = 0;

    /**
     * Reads the header: the format chunk and the data chunk, skipping any other chunk.
     * @param path - [in] the WAVE file
     * @throws IOException if the file is not a PCM WAVE file
     */
    public WaveReader(String path) throws FileNotFoundException, IOException {
        m_File = new RandomAccessFile(path, "r");
        try {
            byte[] header = new byte[12];
            m_File.readFully(header);
            if (!"RIFF".equals(text(header, 0)) || !"WAVE".equals(text(header, 8))) {
                throw new IOException(path + " is not a WAVE file");
            }
            boolean hasFormat = false;
            byte[] chunk = new byte[8];
            while (true) {
                m_File.readFully(chunk);
                String id = text(chunk, 0);
                long size = number(chunk, 4, 4) & 0xffffffffL;
                long next = m_File.getFilePointer() + size + (size & 1);
                if (id.equals("fmt ")) {
                    byte[] format = new byte[16];
                    m_File.readFully(format);
                    int bits = number(format, 14, 2);
                    if (number(format, 0, 2) != 1 || (bits != 8 && bits != 16)) {
                        throw new IOException(path + " is not 8 or 16 bit PCM");
                    }
                    m_ChannelCount = number(format, 2, 2);
                    m_SampleFreq = number(format, 4, 4);
                    m_BytesPerSample = bits / 8;
                    hasFormat = true;
                } else if (id.equals("data")) {
                    if (!hasFormat) {
                        throw new IOException(path + " has no format before its data");
                    }
                    m_DataOffset = m_File.getFilePointer();
                    // A file cut short holds less data than its header says.
                    m_DataSize = (int) Math.min(size, m_File.length() - m_DataOffset);
                    break;
                }
                m_File.seek(next);
            }
        } catch (IOException e) {
            m_File.close();
            throw e;
        }
    }

    private static String text(byte[] buffer, int offset) {
        return new String(buffer, offset, 4, java.nio.charset.StandardCharsets.US_ASCII);
    }

    /** Little-endian; 2-byte numbers are unsigned. */
    private static int number(byte[] buffer, int offset, int size) {
        int value = 0;
        for (int i = size - 1; i >= 0; i--) {
            value = (value << 8) | (buffer[offset + i] & 0xff);
        }
        return value;
    }

    public int getSampleFreq() {
        return m_SampleFreq;
    }

    /** The number of frames: one sample for each channel. */
    public int getSampleCount() {
        return m_DataSize / (m_BytesPerSample * m_ChannelCount);
    }

    /** The length in milliseconds. */
    public int getDuration() {
        return (int) (getSampleCount() * 1000L / m_SampleFreq);
    }

    /**
     * Reads up to count samples into buffer from offset on.
     * @return the number read, 0 at the end of the data
     */
    public int readSamples(float[] buffer, int offset, int count) throws IOException {
        int bytes = Math.min(count * m_BytesPerSample, m_DataSize - m_Position);
        byte[] data = new byte[bytes];
        m_File.seek(m_DataOffset + m_Position);
        m_File.readFully(data);
        m_Position += bytes;
        int read = bytes / m_BytesPerSample;
        for (int i = 0; i < read; i++) {
            if (m_BytesPerSample == 2) {
                buffer[offset + i] = (short) number(data, 2 * i, 2) / 32768.0f;
            } else {
                buffer[offset + i] = ((data[i] & 0xff) - 128) / 128.0f;
            }
        }
        return read;
    }

    /** Fills count samples, starting again at the first sample whenever the data ends. */
    public void readSamplesLoop(float[] buffer, int count) throws IOException {
        int done = 0;
        while (done < count && m_DataSize >= m_BytesPerSample) {
            int read = readSamples(buffer, done, count - done);
            if (read == 0) {
                m_Position = 0;
            }
            done += read;
        }
    }

    /** Moves to the frame at index, where the next read starts. */
    public void seekSample(int index) {
        m_Position = Math.min(index * m_BytesPerSample * m_ChannelCount, m_DataSize);
    }

    public void closeFile() throws IOException {
        m_File.close();
    }
}
