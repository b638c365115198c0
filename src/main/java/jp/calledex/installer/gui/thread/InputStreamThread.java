/*
 * Copies a byte stream line by line into a LogInputStream on its own thread, using the platform
 * default charset. Readers take the queue from getLogInputStream and consume it while run keeps
 * appending.
 */
package jp.calledex.installer.gui.thread;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

import jp.calledex.installer.gui.log.LogInputStream;

/**
 * InputStreamスレッドクラス。ログ出力用InputStreamクラスを提供する。
 *
 */
public class InputStreamThread extends Thread {

	private boolean watched;
	private InputStream inputStream;
	private LogInputStream logInputStream;

	/**
	 * コンストラクタ。
	 *
	 * @param lInputStream InputStream
	 */
	public InputStreamThread(final InputStream lInputStream) {
		inputStream = lInputStream;
		logInputStream = new LogInputStream();
		watched = false;
	}

	/**
	 * ログ出力InputStreamを戻す。
	 *
	 * @return ログ出力InputStream
	 */
	public LogInputStream getLogInputStream() {
		return logInputStream;
	}

	/**
	 * 本スレッドが動作中か否かを戻す。
	 *
	 * @return true:動作中, false:動作中以外
	 */
	public boolean isWatched() {
		return watched;
	}

	/**
	 * 本スレッドの動作を停止させる。
	 */
	public void stopThread() {
		// The flag is checked only between reads, so a thread blocked in readLine keeps waiting
		// until a line arrives or the stream is closed.
		watched = false;
	}

	@Override
	public void run() {
		watched = true;
		BufferedReader br = new BufferedReader(new InputStreamReader(inputStream));
		// A read error ends the copy without queuing the null marker, so the reader then stops
		// only through the owner's eos() or close().
		try {
			String line = null;
			while (watched) {
				line = br.readLine();
				// ストリーム終端のnullも追加し、読み出し側の終了とする
				logInputStream.append(line);
				if (line == null) {
					break;
				}
			}
		} catch(Exception e) {
		} finally {
			try {
				br.close();
			} catch (Exception e) {
			}
		}
	}
}
