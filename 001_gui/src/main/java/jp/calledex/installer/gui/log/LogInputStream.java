/*
 * Buffers log lines appended by producers and hands them to a consumer one at a time. readLine
 * polls once a second and returns null only after eos() has been called or the stream is closed,
 * with no lines left.
 */
package jp.calledex.installer.gui.log;

import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class LogInputStream implements Closeable {
	
	private Object lock = new Object();
	private boolean closed = false;
	private boolean eos = false;
	private List<String> list = null;
	
	/**
	 * コンストラクタ。
	 */
	public LogInputStream() {
		super();
		closed = false;
		eos = false;
		list = new ArrayList<String>();
	}
	
	/**
	 * ログ行を追加する。
	 * 
	 * @param line ログ行
	 */
	public void append(String line) {
		synchronized(lock) {
			list.add(line);
		}
	}
	
	public void eos() {
		eos = true;
	}
	
	public String readLine() {
		String ret = null;
		while(true) {
			// Queued lines are returned before the end and closed flags are checked, so lines
			// appended before close are still read.
			if(list.size() > 0) {
				synchronized(lock) {
					ret = list.get(0);
					list.remove(0);
				}
				break;
			}
			if(list.size() == 0 && isEos()) {
				break;
			}
			if(isClosed()) {
				break;
			}
			try {
				// An interrupt only ends this sleep, and polling continues.
				Thread.sleep(1000);
			} catch (InterruptedException e) {
			}
		}
		return ret;
	}

	public void close() throws IOException {
		if(isClosed()) {
			// A second close throws.
			throw new IOException("ストリームは既に閉じられています。");
		}
		closed = true;
	}
	
	public boolean isClosed() {
		return closed;
	}
	
	protected boolean isEos() {
		return eos;
	}
}
