/*
 * Builds an 80-byte header that begins with the text "Speex   ", and estimates a recording's
 * length in seconds from its file size. Integers go through writeInt, readInt and readLong, which
 * store the lowest byte first. As a result, a header written by writeSpeexHeader is read back with
 * the same layout by countSec.
 */
package com.ralrero.practice.util;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

public class AudioFileUtil {

	/**
	 * Fills buf[offset..offset+79] and returns 80, the number of bytes written, so buf needs that
	 * much room past offset; the word at offset+56 is 160 << mode, e.g. 320 for mode 1.
	 */
	public static int writeSpeexHeader(byte[] buf, int offset, int rate,
			int mode, int nchannels) {
		writeString(buf, offset, "Speex   ");
		writeString(buf, offset + 8, "1.2rc1");

		byte[] data = new byte[11];
		// Copies eleven zero bytes over offset+17..27, clearing whatever the array held there.
		System.arraycopy(data, 0, buf, offset + 17, data.length);

		writeInt(buf, offset + 28, 1);
		writeInt(buf, offset + 32, 80);
		writeInt(buf, offset + 36, rate);
		writeInt(buf, offset + 40, mode);
		writeInt(buf, offset + 44, 4);
		writeInt(buf, offset + 48, nchannels);
		writeInt(buf, offset + 52, -1);
		writeInt(buf, offset + 56, 160 << mode);
		writeInt(buf, offset + 60, 0);

		writeInt(buf, offset + 64, 0);
		writeInt(buf, offset + 68, 0);
		writeInt(buf, offset + 72, 20);
		writeInt(buf, offset + 76, 0);
		return 80;
	}

	public static byte[] buildSpeexHeader(int rate, int mode, int nchannels) {
		byte[] all = new byte[80];
		writeSpeexHeader(all, 0, rate, mode, nchannels);
		return all;
	}

	/**
	 * Reads the first 80 bytes and, if the text at offset is "Speex   ", divides the size in bits
	 * by a rate chosen from the int at offset+0x2c; any unlisted value keeps 8000. A header built
	 * here holds 4 there, so an 8000-byte file gives 8 seconds. A file that cannot be opened
	 * leaves the buffer zeroed and returns 0.
	 */
	public static int countSec(String path, int offset) {
		byte[] headerdata = new byte[1024];
		long filesize = 0;

		RandomAccessFile rf = null;
		try {
			rf = new RandomAccessFile(path, "r");
			filesize = rf.length();
			rf.readFully(headerdata, 0, 80);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (rf != null) {
				try {
					rf.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		String magic = new String(headerdata, offset, 8);
		int sec = 0;
		if ("Speex   ".equals(magic)) {
			int bitstream_version = readInt(headerdata, offset + 0x2c);
			int packetSize = readInt(headerdata, offset + 0x48);
			// A value of 10 at offset+0x48 doubles the size before the division.
			if (packetSize == 10) {
				filesize *= 2;
			}
			int bitRate = 8000;
			switch (bitstream_version) {
			case 1:
				bitRate = 4000;
				break;
			case 2:
				bitRate = 6000;
				break;
			case 4:
				bitRate = 8000;
				break;
			case 6:
				bitRate = 11000;
				break;

			case 8:
				bitRate = 15000;
				break;
			}
			// Rounds up: 10001 bytes with bitRate 8000 gives ceil(10.001) = 11.
			sec = (int) Math.ceil(filesize * 8.0 / bitRate);
		}
		return sec;
	}

	public static void writeInt(byte[] buf, int offset, int value) {
		buf[offset++] = (byte) (value & 0xFF);
		buf[offset++] = (byte) (value >>> 8 & 0xFF);
		buf[offset++] = (byte) (value >>> 16 & 0xFF);
		buf[offset++] = (byte) (value >>> 24 & 0xFF);
	}

	public static void writeString(byte[] buf, int offset, String string) {
		byte[] data = string.getBytes();
		System.arraycopy(data, 0, buf, offset, data.length);
	}

	public static int readInt(byte[] buf, int offset) {
		int v0 = buf[offset + 0] & 0xFF;
		int v1 = (buf[offset + 1] & 0xFF) << 8;
		int v2 = (buf[offset + 2] & 0xFF) << 16;
		// The top byte needs no mask: its sign-extended bits shift out of the int, giving the same
		// result.
		int v3 = buf[offset + 3] << 24;
		return v0 | v1 | v2 | v3;
	}

	public static long readLong(byte[] buf, int offset) {
		long v0 = buf[offset + 0] & 0xFF;
		long v1 = (buf[offset + 1] & 0xFF) << 8;
		long v2 = (buf[offset + 2] & 0xFF) << 16;
		long v3 = (long) (buf[offset + 3] & 0xFF) << 24;

		long v4 = (long) (buf[offset + 4] & 0xFF) << 32;
		long v5 = (long) (buf[offset + 5] & 0xFF) << 40;
		long v6 = (long) (buf[offset + 6] & 0xFF) << 48;
		long v7 = (long) buf[offset + 7] << 56;

		return (v0 | v1 | v2 | v3 | v4 | v5 | v6 | v7);
	}

}
