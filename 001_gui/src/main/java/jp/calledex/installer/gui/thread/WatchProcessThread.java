/*
 * Waits up to a time limit for another thread to end and, if it is still alive, writes a timeout
 * warning to a ProcessThread's output log and interrupts it. Without a limit in the constructor,
 * ten minutes is used.
 */
package jp.calledex.installer.gui.thread;

import jp.calledex.installer.gui.log.LogInputStream;

public class WatchProcessThread extends Thread {
	
	/**
	 * デフォルトタイムアウトミリ秒。
	 */
	private static final int DEFAULT_TIMEOUT_MS = 10 * 60 * 1000;
	
	/**
	 * 外部実行がタイムアウトした場合のログ。
	 */
	private static final String WARN_RUNTIME_EXEC_TIMEOUT = "外部実行がタイムアウトしました。";
	
	private Thread t;
	
	private int timeoutLimitMS;
	
	public WatchProcessThread(Thread t) {
		this.t = t;
		timeoutLimitMS = DEFAULT_TIMEOUT_MS;
	}
	
	public WatchProcessThread(Thread t, int timeoutLimitMS) {
		this.t = t;
		this.timeoutLimitMS = timeoutLimitMS;
	}
	
	public void run() {
		try {
			// 監視対象がタイムアウト前に終了した場合は、監視を終える
			t.join(timeoutLimitMS);
			if(!t.isAlive()) {
				return;
			}
			if(t instanceof ProcessThread) {
				// This getter can poll until the target's log is set or its run ends.
				LogInputStream lis = ((ProcessThread)t).getLogInputStream();
				if(lis != null && !lis.isClosed()) {
					lis.append(WARN_RUNTIME_EXEC_TIMEOUT);
				}
			}
			t.interrupt();
		} catch (InterruptedException e) {
		}
	}

}
