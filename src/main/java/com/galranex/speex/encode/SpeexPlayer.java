/*
 * Keeps one shared player for Speex files: setFile pauses the current decoder if it reports state
 * 3 and builds a new SpeexDecoder, and startPlay then runs that decoder's decode on a new thread.
 */
package com.galranex.speex.encode;

import java.io.File;

public class SpeexPlayer {
	private String fileName = null;
	private SpeexDecoder speexdec = null;
	private static Thread th;
	boolean isPlay = true;
	private static SpeexPlayer sp;
	public static SpeexPlayer getInstance(){
		if (sp==null) {
			sp = new SpeexPlayer();
		}
		return sp;
	}
	public void stopPlay(){
		if (speexdec!=null&&speexdec.getState()==3) {
			speexdec.setPaused(true);
		}
	}
	public void setFile(String name){
		stopPlay();
		fileName = name;
		try {
			// If the decoder cannot be built, the exception is only printed and speexdec keeps the
			// previous decoder.
			speexdec = new SpeexDecoder(new File(fileName));
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	public void startPlay(){
		RecordPlayThread rpt = new RecordPlayThread();
		if (th!=null) {
			th.interrupt();
		}
		th = new Thread(rpt);
		th.start();
		
	}
	class RecordPlayThread extends Thread {
		public void run() {
			try {
				if (speexdec!=null)
				speexdec.decode();
			} catch (Exception t) {
				t.printStackTrace();
			}
		}
	};
}
