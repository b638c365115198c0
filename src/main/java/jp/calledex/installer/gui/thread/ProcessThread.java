/*
 * Runs an external command on its own thread and exposes its standard output and error as
 * LogInputStream queues, which two InputStreamThread copiers fill. Other threads poll the getters.
 * The stream getters wait until run has published the queues, and getExitValue waits until
 * executing is cleared after the process ends. When the "debug" system property is "true", the
 * arguments and environment are also written into the output queue.
 */
package jp.calledex.installer.gui.thread;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import jp.calledex.installer.gui.log.LogInputStream;

/**
 * 外部実行用スレッドクラス。
 */
public class ProcessThread extends Thread {

	private String[] args;
	private String[] envp;
	private LogInputStream logInputStream;
	private LogInputStream errorInputStream;
	/**
	 * Starts at 1, so a run that is interrupted or never starts reports failure.
	 */
	private int exitValue;
	private boolean executing;

	/**
	 * コンストラクタ。
	 *
	 * @param args OSプロセス実行引数配列
	 * @param envp 環境変数
	 */
	public ProcessThread(final String[] args,  final String[] envp) {
		this.args = args;
		this.envp = envp;
		logInputStream = null;
		executing = true;
		exitValue = 1;
	}

	/**
	 * ログ出力InputStreamを戻す。
	 *
	 * @return ログ出力InputStream
	 */
	public LogInputStream getLogInputStream() {
		// Stops waiting once executing is false, for example when the command could not start, and
		// then returns null.
		while (executing && logInputStream == null) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException ie) {
			}
		}
		return logInputStream;
	}

	/**
	 * エラーログ出力InputStreamを戻す。
	 *
	 * @return エラーログ出力InputStream
	 */
	public LogInputStream getErrorInputStream() {
		while (executing && errorInputStream == null) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException ie) {
			}
		}
		return errorInputStream;
	}

	/**
	 * 戻り値を戻す。
	 * @return 戻り値
	 */
	public int getExitValue() {
		// 標準出力の終端後もプロセスの終了を待ってから戻す
		while (executing) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException ie) {
			}
		}
		return exitValue;
	}

	@Override
	public void run() {
		Process proc = null;
		try {
			proc = runtimeExec();
		} catch (RuntimeException re) {
			// 起動できない場合も実行中を解除し、ストリームの待ちを終わらせる
			executing = false;
			throw re;
		}
		InputStream input = proc.getInputStream();
		InputStream error = proc.getErrorStream();
		OutputStream output = proc.getOutputStream();

		InputStreamThread inputThread = new InputStreamThread(input);
		InputStreamThread errorThread = new InputStreamThread(error);
		inputThread.start();
		errorThread.start();

		logInputStream = inputThread.getLogInputStream();
		errorInputStream = errorThread.getLogInputStream();

		// Runs after logInputStream is set, because outputDebugLog skips logging while it is null;
		// these lines can mix with the command's own output.
		outputArgsAndEnvp();

		try {
			proc.waitFor();
			exitValue = proc.exitValue();
		} catch (InterruptedException ine) {
			// An interrupt, from WatchProcessThread or InstallWorker.cancel, kills the process and
			// leaves exitValue at 1.
			proc.destroy();
			inputThread.stopThread();
		} finally {
			// Ends both queues so their readers return null once drained, even when a copier never
			// queued its null marker.
			logInputStream.eos();
			errorInputStream.eos();
			try {
				input.close();
			} catch (Exception e) {
			}
			try {
				error.close();
			} catch (Exception e) {
			}
			try {
				output.close();
			} catch (Exception e) {
			}
			// Cleared last, so getExitValue returns only after exitValue is set and the streams
			// are closed.
			executing = false;
		}
	}

	protected Process runtimeExec() {
		Process proc = null;
		try {
			proc = Runtime.getRuntime().exec(args, envp);
		} catch (IOException ie) {
			throw new RuntimeException(ie);
		}
		return proc;
	}

	protected void outputArgsAndEnvp() {
		String log = null;
		for (int i = 0; i < args.length; i++) {
			log = "args[" + i + "] :" + args[i];
			outputDebugLog(log);
		}
		for (int i = 0; i < envp.length; i++) {
			log = "envp[" + i + "] :" + envp[i];
			outputDebugLog(log);
		}
	}

	protected void outputDebugLog(String log) {
		boolean debug = Boolean.valueOf(System.getProperty("debug")).booleanValue();
		if (logInputStream != null && debug) {
			logInputStream.append(log);
		}
	}
}
