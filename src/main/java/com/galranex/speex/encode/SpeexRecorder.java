/*
 * Captures microphone audio on a worker thread and writes it as Speex packets through
 * SpeexWriteClient. run() blocks on the shared lock until setRecording changes the state.
 * RECORDING starts record(), which reads PCM, encodes each complete frame and writes it until the
 * state leaves RECORDING. However run() ends, it sets done and wakes waiters, so
 * setRecording(false) can return once the writer is stopped.
 */
package com.galranex.speex.encode;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import org.xiph.speex.SpeexEncoder;

/**
 * Records 8 kHz mono speech from the microphone into a Speex file: each 160-sample frame is
 * encoded at quality 4 into the 20-byte packet the header declares. Run it on its own thread;
 * recording starts with setRecording(true) and ends with setRecording(false).
 */
public class SpeexRecorder implements Runnable {
	private static final int RATE = 8000;
	private static final int FRAME = 160;
	private static final int WAITING = 0, RECORDING = 1, STOPPED = 2;
	private final Object lock = new Object();
	private volatile int state = WAITING;
	/**
	 * Guarded by lock; set only after record() has released the recorder and stopped the writer,
	 * or when run() ends without recording.
	 */
	private boolean done = false;
	private String fileName;

	public SpeexRecorder(String fileName) {
		this.fileName = fileName;
	}

	/**
	 * false waits (up to a second) until the file is closed, because the caller sends it right
	 * after.
	 */
	public void setRecording(boolean isRecording) {
		synchronized (lock) {
			if (isRecording) {
				// true only moves WAITING to RECORDING, so it cannot restart a recorder that was
				// stopped.
				if (state == WAITING) {
					state = RECORDING;
				}
			} else {
				state = STOPPED;
			}
			lock.notifyAll();
			long end = System.currentTimeMillis() + 1000;
			// Only a stop waits: it returns when run() sets done, after one second, or on
			// interrupt, whichever comes first.
			while (!isRecording && !done && System.currentTimeMillis() < end) {
				try {
					lock.wait(end - System.currentTimeMillis());
				} catch (InterruptedException e) {
					break;
				}
			}
		}
	}

	public void run() {
		synchronized (lock) {
			while (state == WAITING) {
				try {
					lock.wait();
				} catch (InterruptedException e) {
					// An interrupt while waiting counts as a stop, which also ends this loop.
					state = STOPPED;
				}
			}
		}
		try {
			if (state == RECORDING) {
				record();
			}
		} finally {
			synchronized (lock) {
				done = true;
				lock.notifyAll();
			}
		}
	}

	private void record() {
		int minSize = AudioRecord.getMinBufferSize(RATE, AudioFormat.CHANNEL_IN_MONO,
				AudioFormat.ENCODING_PCM_16BIT);
		// The buffer holds at least ten frames of 16-bit samples: 160 × 2 × 10 = 3200 bytes.
		AudioRecord recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, RATE,
				AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
				Math.max(minSize, FRAME * 2 * 10));
		SpeexEncoder encoder = new SpeexEncoder();
		encoder.init(0, 4, RATE, 1);
		SpeexWriteClient writer = new SpeexWriteClient(fileName);
		short[] frame = new short[FRAME];
		byte[] packet = new byte[FRAME * 2];
		int filled = 0;
		try {
			recorder.startRecording();
			while (state == RECORDING) {
				// A read may return fewer samples than asked for; filled records how much of the
				// frame is already captured, and the next read continues at that offset.
				int n = recorder.read(frame, filled, FRAME - filled);
				if (n < 0) {
					break;
				}
				filled += n;
				// The encoder takes whole frames only.
				if (filled == FRAME) {
					encoder.processData(frame, 0, FRAME);
					writer.writeTag(packet, encoder.getProcessedData(packet, 0));
					filled = 0;
				}
			}
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} finally {
			if (recorder.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
				recorder.stop();
			}
			recorder.release();
			writer.stop();
		}
	}
}
