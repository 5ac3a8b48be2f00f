/*
 * Wraps AudioRecord to capture microphone PCM into a WAV file through WaveWriter, tracked by a
 * small state enum. The constructor checks the rate, channel count and bit depth, and leaves the
 * recorder READY. startRecording works only from READY or STOPPED: it opens the file and starts
 * capture. Each readSamples call moves one buffer of audio into the file. stopRecording flushes
 * what the recorder still holds, closes the file and releases the AudioRecord, which
 * startRecording builds again on the next call.
 */
package com.zenrofen.jl;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder.AudioSource;

import java.io.FileNotFoundException;
import java.io.IOException;

public class AudioRecorder {
	private enum State {
		UNINITIALIZED,
		READY,
		RECORDING,
		STOPPED,
		ERROR
	};
	
	public class AudioRecorderException extends RuntimeException {

		public AudioRecorderException(String detailMessage) {
			super(detailMessage);
		}
		
	}
	
	public class InvalidParam extends AudioRecorderException {

		public InvalidParam(String detailMessage) {
			super(detailMessage);
		}
		
	}

	private AudioRecord m_Recorder;
	private int m_SampleFreq, m_ChannelCount, m_BitsPerSample;
	// Kept so that startRecording can make a new AudioRecord after stopRecording released one.
	private int channelConfig, audioFormat;
	private State m_State = State.UNINITIALIZED;
	private int m_BufferSize;
	private byte[] m_AudioBuffer;
	private WaveWriter m_WaveWriter;
	/**
	 * Reads one buffer and appends it to the file, printing write errors rather than throwing;
	 * stopRecording calls it directly for the final flush.
	 */
	private AudioRecord.OnRecordPositionUpdateListener m_UpdateListener = new AudioRecord.OnRecordPositionUpdateListener() {
		
		@Override
		public void onPeriodicNotification(AudioRecord recorder) {
			int nbRead = m_Recorder.read(m_AudioBuffer, 0, m_AudioBuffer.length);
			
			try {
				m_WaveWriter.writeSamples(m_AudioBuffer, nbRead);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		@Override
		public void onMarkerReached(AudioRecord recorder) {
		}
	};
	
	public AudioRecorder(int sampleFreq, int channels, int bitsPerSample) throws AudioRecorderException {
		m_SampleFreq = sampleFreq;
		m_ChannelCount = channels;
		m_BitsPerSample = bitsPerSample;
		
		switch (m_SampleFreq) {
		case 8000:
		case 16000:
		case 22050:
		case 44100:
			break;
			
		default:
			throw new InvalidParam("sampleFreq parameter must be 8000, 16000, 22050 or 44100!");
		}
		
		switch (m_ChannelCount) {
		case 1:
			channelConfig = AudioFormat.CHANNEL_CONFIGURATION_MONO;
			break;
			
		case 2:
			channelConfig = AudioFormat.CHANNEL_CONFIGURATION_STEREO;
			break;
			
		default:
			throw new InvalidParam("channels parameter must be 1 (mono) or 2 (stereo)!");
		}
		
		switch (m_BitsPerSample) {
		case 8:
			audioFormat = AudioFormat.ENCODING_PCM_8BIT;
			break;
			
		case 16:
			audioFormat = AudioFormat.ENCODING_PCM_16BIT;
			break;
			
		default:
			throw new InvalidParam("bitsPerSample parameter must be 8 or 16 bit!");
		}
		
		int minBufferSize = AudioRecord.getMinBufferSize(m_SampleFreq, channelConfig, audioFormat);
		
		if (minBufferSize <= 0) {
			throw new AudioRecorderException("An error occured while trying to get the minimum bufferSize!");
		}
		
		// At least one second of audio; for example 44100 Hz mono 16-bit gives 88200 bytes, unless
		// the platform minimum is larger.
		m_BufferSize = Math.max(m_SampleFreq * m_ChannelCount * (m_BitsPerSample / 8), minBufferSize);
		m_Recorder = new AudioRecord(AudioSource.MIC, m_SampleFreq, channelConfig, audioFormat, m_BufferSize);
		m_State = State.READY;
	}
	
	/**
	 * Needs startRecording to have run, since that creates the buffer and the writer. The byte
	 * count read goes to the writer, and an IOException becomes an unchecked
	 * AudioRecorderException.
	 */
	public int readSamples() {
		int nbRead = m_Recorder.read(m_AudioBuffer, 0, m_AudioBuffer.length);
		
		try {
			m_WaveWriter.writeSamples(m_AudioBuffer, nbRead);
		} catch (IOException e) {
			throw new AudioRecorderException(e.getMessage());
		}
		
		return nbRead;
	}
	
	public boolean startRecording(String fileName) throws FileNotFoundException, IOException, AudioRecorderException {
		boolean result = true;
		
		// Returns false without changing anything while RECORDING, UNINITIALIZED or in ERROR.
		if (m_State != State.READY && m_State != State.STOPPED) {
			result = false;
		}
		else {
			// Each read moves a fifth of the buffer, for example 88200 / 5 = 17640 bytes, about
			// 0.2 s at 44100 Hz mono 16-bit.
			m_AudioBuffer = new byte[m_BufferSize / 5];
			if (m_Recorder == null) {
				m_Recorder = new AudioRecord(AudioSource.MIC, m_SampleFreq, channelConfig, audioFormat, m_BufferSize);
			}
			
			// On failure the state becomes ERROR, after which startRecording only returns false.
			if (m_Recorder.getState() != AudioRecord.STATE_INITIALIZED) {
				m_State = State.ERROR;
				m_AudioBuffer = null;
				if (m_WaveWriter != null) {
					m_WaveWriter.closeFile();
				}
				throw new AudioRecorderException("incorrect m_Recorder state: " + m_Recorder.getState());
			}
			
			m_WaveWriter = new WaveWriter(m_SampleFreq, m_ChannelCount, m_BitsPerSample, fileName);
			m_Recorder.startRecording();
			m_State = State.RECORDING;
		}
		
		return result;
	}
	
	public boolean stopRecording() throws IOException {
		boolean result = true;

		if (m_State != State.RECORDING) {
			result = false;
		}
		else {
			// Capture is stopped before the final read, so that read takes only what the recorder
			// already holds.
			m_Recorder.stop();
			// Flush the audio still buffered by the recorder into the file
			m_UpdateListener.onPeriodicNotification(m_Recorder);
			m_WaveWriter.closeFile();
			m_State = State.STOPPED;
			
			// Released and set to null so the next startRecording creates a fresh AudioRecord with
			// the saved settings.
			m_Recorder.release();
			m_Recorder = null;
		}
		
		return result;
	}
	
}
