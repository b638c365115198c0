/*
 * Queues lines of text that one thread hands in and gives them out in arrival order to a reader
 * that polls once a second. readLine returns null when the queue is empty after eos() or once
 * close() has run, and it also returns a queued null the same way, so readers treat that as the
 * end.
 */
package jp.calledex.installer.gui.log;

import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * ログ出力InputStreamクラス。
 */
public class LogInputStream implements Closeable {

	private Object lock = new Object();
	private List<String> list;
	private boolean closed = false;
	private boolean eos = false;


	public LogInputStream() {
		closed = false;
		eos = false;
		list = new ArrayList<String>();
	}

	public void append(final String line) {
		synchronized (lock) {
			list.add(line);
		}
	}

	public void eos() {
		eos = true;
	}

	public String readLine() {
		String line = null;
		while (true) {
			// Queued lines are drained before the end and closed checks, so lines appended before
			// eos() are still delivered.
			if (list.size() > 0) {
				synchronized (lock) {
					line = list.get(0);
					list.remove(0);
				}
				break;
			} else if (list.size() == 0 && isEos()) {
				break;
			} else if (isClosed()) {
				break;
			}
			try {
				Thread.sleep(1000);
			} catch (InterruptedException ie) {
			}
		}
		return line;
	}

	@Override
	public void close() throws IOException {
		if (isClosed()) {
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
