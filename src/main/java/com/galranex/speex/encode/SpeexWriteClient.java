/*
 * Writes a Speex file. The constructor deletes any existing file, opens a stream and writes a
 * header for 8000 Hz, one channel and mode 0. writePacket and writeTag then append packet bytes
 * through a buffer, and stop or close write what remains and close the stream.
 */
package com.galranex.speex.encode;

import com.ralrero.practice.util.AudioFileUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class SpeexWriteClient {

	private int mode = 0;

	protected int channels = 1;

	protected int sampleRate;

	private OutputStream out;

	private byte[] dataBuffer;

	private int dataBufferPtr;

	public SpeexWriteClient(String fileName) {
		
		init(fileName);
	}

	private void init(String fileName) {

		sampleRate = 8000;
		dataBuffer = new byte[65565];
		dataBufferPtr = 0;

		try {
			open(fileName);
			writeHeader();
		} catch (IOException e) {

			e.printStackTrace();
		}

	}

	public void stop() {

		if (out != null) {
			try {
				close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			out = null;
		}

	}

	public void writeTag(byte[] buf, int size) {
		try {
			writePacket(buf, 0, size);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void writePacket(byte[] data, int offset, int len) throws IOException {
		if (len <= 0)
			return;
		// The buffer is flushed before the copy once it holds 200 bytes or more: with 190 held, a
		// 20-byte packet makes 210, and the next packet writes those 210 first. Under 200 bytes
		// remain after this check, so a packet of up to 65366 bytes always fits.
		if (dataBufferPtr >= 200) { // data size buffered before flush
			out.write(dataBuffer, 0, dataBufferPtr);
			dataBufferPtr = 0;
		}
		System.arraycopy(data, offset, dataBuffer, dataBufferPtr, len);
		dataBufferPtr += len;
	}

	public void close() throws IOException {
		try {
			out.write(dataBuffer, 0, dataBufferPtr);
			dataBufferPtr = 0;
		} finally {
			out.close();
		}
	}

	public void open(File file) throws IOException {
		file.delete();
		out = new FileOutputStream(file);
	}

	public void open(String filename) throws IOException {
		File file = new File(filename);
		open(file);
	}

	public void writeHeader() throws IOException {
		byte[] data = AudioFileUtil.buildSpeexHeader(sampleRate, mode, channels);
		out.write(data);
	}
}
