/*
 * Runs one external command with a given environment on its own thread and exposes its standard
 * output and error as LogInputStreams, each fed by an InputStreamThread. Getters poll every 100 ms
 * while executing is true, so callers block until the streams exist or the run ends. The executing
 * flag is cleared whether the launch fails, the process exits or waitFor is interrupted, which is
 * what WatchProcessThread does on timeout.
 */
package jp.calledex.installer.gui.thread;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import jp.calledex.installer.gui.log.LogInputStream;

public class ProcessThread extends Thread {
	
	private String[] args;
	
	private String[] envp;
	
	private LogInputStream logInputStream;
	
	private LogInputStream errorInputStream;
	
	private int exitValue;
	
	private boolean executing;
	
	public ProcessThread(String[] args, String[] envp) {
		this.args = args;
		this.envp = envp;
		logInputStream = null;
		executing = true;
		// Stays 1 unless waitFor completes, so an interrupted or failed run reports a nonzero exit
		// value.
		exitValue = 1;
	}
	
	public LogInputStream getLogInputStream() {
		while(executing && logInputStream == null) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
			}
		}
		// If the launch failed, executing is cleared before this field is set, so null is
		// returned.
		return logInputStream;
	}
	
	public LogInputStream getErrorInputStream() {
		while(executing && errorInputStream == null) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
			}
		}
		return errorInputStream;
	}
	
	public int getExitValue() {
		// 標準出力の終端後もプロセスの終了を待ってから戻す
		while(executing) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
			}
		}
		return exitValue;
	}
	
	public void run() {
		Process p = null;
		try {
			p = runtimeExec();
		} catch (RuntimeException e) {
			// 起動できない場合も実行中を解除し、ストリームの待ちを終わらせる
			executing = false;
			// The IOException from runtimeExec arrives here wrapped in a RuntimeException.
			throw e;
		}
		InputStream pis = p.getInputStream();
		InputStream pes = p.getErrorStream();
		OutputStream pos = p.getOutputStream();
		InputStreamThread inputThread = new InputStreamThread(pis);
		InputStreamThread errorThread = new InputStreamThread(pes);
		inputThread.start();
		errorThread.start();
		// The reader threads are started before their logs are published, so a getter that sees a
		// non-null log is already being fed.
		logInputStream = inputThread.getLogInputStream();
		errorInputStream = errorThread.getLogInputStream();
		
		// 処理パラメータは処理開始時に一度だけ出力
		outputArgsAndEnvp();
		
		try {
			p.waitFor();
			exitValue = p.exitValue();
		} catch (InterruptedException e) {
			// The interrupt comes from the watcher on timeout; the process is destroyed and the
			// finally block still ends both logs and clears executing.
			p.destroy();
			inputThread.stopThread();
			return;
		} finally {
			// Both logs are ended before executing is cleared, so a caller released by
			// getExitValue finds the output already closed.
			logInputStream.eos();
			errorInputStream.eos();
			try{ pis.close(); }catch(Exception e){ }
			try{ pes.close(); }catch(Exception e){ }
			try{ pos.close(); }catch(Exception e){ }
			executing = false;
		}
	}

	protected Process runtimeExec() {
		Process p = null;
		try {
			Runtime r = Runtime.getRuntime();
			p = r.exec(args, envp);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		return p;
	}
	
	/**
	 * アーギュメントと環境変数をログに出力する。
	 */
	protected void outputArgsAndEnvp(){
		// 全てのargs[]配列を一行ごとに出力
		for(int i = 0; i < args.length; i++) {
			outputDebugLog("args[" + i + "] :" + args[i]);
		}
		// 全てのenvp[]配列を一行ごとに出力
		for(int i = 0; i < envp.length; i++) {
			outputDebugLog("envp[" + i + "] :" + envp[i]);
		}
	}

	/**
	 * デバッグモード時にログにデバッグメッセージを出力する。
	 * @param msg メッセージ。
	 */
	protected void outputDebugLog(String msg) {
		boolean isDebug = Boolean.valueOf(System.getProperty("debug"));
		if(logInputStream != null && isDebug) {
			logInputStream.append(msg);
		}
	}
}
