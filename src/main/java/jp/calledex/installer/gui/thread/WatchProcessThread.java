/*
 * Waits up to a time limit, 600000 ms by default, for another thread to finish, and interrupts
 * that thread if it is still running. For a ProcessThread, a timeout warning is first appended to
 * its output queue, so whoever reads that queue sees why the run stopped.
 */
package jp.calledex.installer.gui.thread;

import jp.calledex.installer.gui.log.LogInputStream;

/**
 * 外部プロセス実行監視用スレッドクラス。
 */
public class WatchProcessThread extends Thread {

	private static final int DEFAULT_TIMEOUT_MS = 600000;

	private static final String WARN_RUNTIME_EXEC_TIMEOUT =
        "外部実行がタイムアウトしました。";

	private Thread thread;
	private int timeoutLimitMS;

	/**
	 * コンストラクタ。
	 *
	 * @param lThread スレッド
	 */
	public WatchProcessThread(final Thread lThread) {
		thread = lThread;
		timeoutLimitMS = DEFAULT_TIMEOUT_MS;
	}

	/**
	 * コンストラクタ。
	 *
	 * @param lThread スレッド
	 * @param lTimeoutLimitMS タイムアウト(ミリ秒)
	 */
	public WatchProcessThread(final Thread lThread, final int lTimeoutLimitMS) {
		thread = lThread;
		timeoutLimitMS = lTimeoutLimitMS;
	}

	@Override
	public void run() {
		try {
			// 監視対象がタイムアウト前に終了した場合は、監視を終える
			thread.join(timeoutLimitMS);
			if (!thread.isAlive()) {
				return;
			}

			if (thread instanceof ProcessThread) {
				ProcessThread procThread = (ProcessThread)thread;
				LogInputStream logInputStream = procThread.getLogInputStream();
				// getLogInputStream may still wait here if the process thread has not yet
				// published its queue.
				if (logInputStream != null && !logInputStream.isClosed()) {
					logInputStream.append(WARN_RUNTIME_EXEC_TIMEOUT);
				}
			}

			thread.interrupt();
		} catch (InterruptedException e) {
		}
	}
}
