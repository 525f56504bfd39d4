/*
 * Round-trips audio through the Speex classes under Robolectric. record feeds a synthetic tone
 * into the shadowed AudioRecord while SpeexRecorder writes a file, and the shared listener
 * collects every PCM buffer written to a shadowed AudioTrack. recordedTonePlaysBack checks file
 * size, duration and the decoded spectrum; pauseStopsPlaying pauses the decoder from inside its
 * first write.
 */
package com.galranex.speex.encode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ralrero.practice.util.AudioFileUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

/** A 500 Hz tone recorded by SpeexRecorder plays back through SpeexPlayer. */
@RunWith(RobolectricTestRunner.class)
public class SpeexTest {
	private static final int SAMPLES = 12000; // 1.5 s at 8 kHz
	private final ByteArrayOutputStream played = new ByteArrayOutputStream();
	/**
	 * volatile because the test thread sets it while the audio write callback reads it.
	 */
	private volatile SpeexDecoder pauseOnWrite;
	private int stateWhilePlaying;
	private final ShadowAudioTrack.OnAudioDataWrittenListener listener = (track, data, format) -> {
		synchronized (played) {
			played.write(data, 0, data.length);
		}
		if (pauseOnWrite != null) {
			stateWhilePlaying = pauseOnWrite.getState();
			pauseOnWrite.setPaused(true);
		}
	};

	private static short tone(int i) {
		// Amplitude 8000 at 500 Hz, sampled at 8 kHz, gives a period of 16 samples.
		return (short) (8000 * Math.sin(2 * Math.PI * 500 * i / 8000));
	}

	@Before
	public void setUp() {
		ShadowAudioTrack.addAudioDataListener(listener);
	}

	@After
	public void tearDown() {
		// The listener and source live in static shadow state, so they are cleared to keep them
		// out of other tests.
		ShadowAudioTrack.removeAudioDataListener(listener);
		ShadowAudioRecord.clearSource();
	}

	private File record() throws Exception {
		final int[] fed = { 0 };
		ShadowAudioRecord.AudioRecordSource source = new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInShortArray(short[] buf, int offset, int size, boolean blocking) {
				synchronized (fed) {
					// Hands out at most the samples that are left, then 0 once all 12000 are
					// given. The counter is locked because the recorder reads from its own thread.
					int n = Math.min(size, SAMPLES - fed[0]);
					for (int i = 0; i < n; i++) {
						buf[offset + i] = tone(fed[0]++);
					}
					return n;
				}
			}
		};
		ShadowAudioRecord.setSourceProvider(audioRecord -> source);
		File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "tone.spx");
		SpeexRecorder recorder = new SpeexRecorder(file.getPath());
		new Thread(recorder).start();
		recorder.setRecording(true);
		// Waits up to 500 x 10 ms for the source to be drained before recording is switched off.
		for (int i = 0; i < 500 && fed[0] < SAMPLES; i++) {
			Thread.sleep(10);
		}
		recorder.setRecording(false);
		return file;
	}

	@Test
	public void recordedTonePlaysBack() throws Exception {
		File file = record();
		// 12000 / 160 = 75 blocks of 20 bytes, plus 80, gives the expected 1580 bytes.
		assertEquals(80 + SAMPLES / 160 * 20, file.length());
		assertEquals(2, AudioFileUtil.countSec(file.getPath(), 0)); // 1.5 s, rounded up

		SpeexPlayer.getInstance().setFile(file.getPath());
		SpeexPlayer.getInstance().startPlay();
		for (int i = 0; i < 500 && played.size() < SAMPLES * 2; i++) {
			Thread.sleep(10);
		}
		byte[] pcm;
		synchronized (played) {
			pcm = played.toByteArray();
		}
		// Two bytes per 16-bit sample, so all 12000 samples must come back.
		assertEquals(SAMPLES * 2, pcm.length);
		// The tone's frequency dominates the decoded sound.
		double at500 = power(pcm, 500), at1500 = power(pcm, 1500);
		assertTrue(at500 > 20 * at1500);
		// An ideal tone of amplitude 8000 over 8000 samples would give about (8000 x 8000 / 2)^2,
		// near 1e15, so 1e12 leaves room for codec loss.
		assertTrue(at500 > 1e12);
	}

	@Test
	public void pauseStopsPlaying() throws Exception {
		SpeexDecoder decoder = new SpeexDecoder(record());
		pauseOnWrite = decoder;
		decoder.decode();
		assertEquals(3, stateWhilePlaying);
		// 320 bytes is one 160-sample write, so nothing played after the pause.
		assertEquals(320, played.size());
	}

	/** Goertzel power of one frequency over the middle second. */
	private static double power(byte[] pcm, double freq) {
		// Samples 2000 to 9999 make 8000 samples, one second, skipping the start and end of the
		// recording.
		double k = 2 * Math.cos(2 * Math.PI * freq / 8000), s1 = 0, s2 = 0;
		for (int i = 2000; i < 10000; i++) {
			// Little-endian: the low byte is masked to stay unsigned, while the high byte keeps
			// its sign.
			short v = (short) ((pcm[2 * i] & 0xff) | (pcm[2 * i + 1] << 8));
			double s = v + k * s1 - s2;
			s2 = s1;
			s1 = s;
		}
		return s1 * s1 + s2 * s2 - k * s1 * s2;
	}
}
