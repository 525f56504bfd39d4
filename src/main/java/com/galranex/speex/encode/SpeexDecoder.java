/*
 * Plays a Speex file on the voice-call audio stream. The constructor only checks that the file
 * exists; one blocking decode() call then reads the 80-byte header, sets up the Speex decoder and
 * an AudioTrack from its fields, and feeds each fixed-size packet through decoding into the track.
 * getState() and setPaused() are meant for other threads, which is why both fields are volatile.
 */
package com.galranex.speex.encode;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import com.ralrero.practice.util.AudioFileUtil;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Plays a Speex file written by SpeexRecorder: the 80-byte header, then packets of the size the
 * header gives at offset 72. State 3 while playing; setPaused(true) stops it. An instance plays
 * once.
 */
public class SpeexDecoder {
	private File file;
	private volatile boolean paused = false;
	/**
	 * Goes 0, then 1 from the constructor, 3 once the track plays, and 4 when decode() ends by any
	 * path, a bad header included.
	 */
	private volatile int state = 0;

	public SpeexDecoder(File file) throws Exception {
		if (!file.isFile()) {
			throw new FileNotFoundException(file.getPath());
		}
		this.file = file;
		state = 1;
	}

	public int getState() {
		return state;
	}

	public void setPaused(boolean paused) {
		this.paused = paused;
	}

	public void decode() throws Exception {
		// Any state but 1 returns at once, so a second call, or one after a finished run, plays
		// nothing.
		if (state != 1) {
			return;
		}
		DataInputStream in = new DataInputStream(new FileInputStream(file));
		AudioTrack track = null;
		try {
			byte[] header = new byte[80];
			in.readFully(header);
			if (!"Speex   ".equals(new String(header, 0, 8))) {
				throw new IOException("not a Speex file: " + file);
			}
			int rate = AudioFileUtil.readInt(header, 36);
			int mode = AudioFileUtil.readInt(header, 40);
			int channels = AudioFileUtil.readInt(header, 48);
			int packetSize = AudioFileUtil.readInt(header, 72);
			// Header values outside 1..1000 fall back to 20-byte packets.
			if (packetSize <= 0 || packetSize > 1000) {
				packetSize = 20;
			}
			org.xiph.speex.SpeexDecoder decoder = new org.xiph.speex.SpeexDecoder();
			decoder.init(mode, rate, channels, true);
			int config = channels == 2 ? AudioFormat.CHANNEL_OUT_STEREO : AudioFormat.CHANNEL_OUT_MONO;
			int minSize = AudioTrack.getMinBufferSize(rate, config, AudioFormat.ENCODING_PCM_16BIT);
			track = new AudioTrack(AudioManager.STREAM_VOICE_CALL, rate, config,
					AudioFormat.ENCODING_PCM_16BIT, Math.max(minSize, 320 * 10), AudioTrack.MODE_STREAM);
			track.play();
			state = 3;
			byte[] packet = new byte[packetSize];
			byte[] pcm = new byte[2048 * channels];
			while (!paused && !Thread.currentThread().isInterrupted()) {
				try {
					// readFully needs a whole packet, so a short trailing packet raises
					// EOFException and ends playback undecoded.
					in.readFully(packet);
				} catch (EOFException e) {
					break;
				}
				decoder.processData(packet, 0, packetSize);
				int n = decoder.getProcessedData(pcm, 0);
				track.write(pcm, 0, n);
			}
		} finally {
			state = 4;
			in.close();
			if (track != null) {
				track.stop();
				track.release();
			}
		}
	}
}
