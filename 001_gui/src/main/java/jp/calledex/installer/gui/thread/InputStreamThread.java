/*
 * Reads one process stream line by line on its own thread and appends each line to a
 * LogInputStream, which other threads obtain through getLogInputStream.
 */
package jp.calledex.installer.gui.thread;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

import jp.calledex.installer.gui.log.LogInputStream;

public class InputStreamThread extends Thread {
	
	private InputStream inputStream;
	
	private LogInputStream logInputStream;
	
	private boolean watched;
	
	public InputStreamThread(InputStream is) {
		inputStream = is;
		logInputStream = new LogInputStream();
		watched = false;
	}
	
	public LogInputStream getLogInputStream() {
		return logInputStream;
	}
	
	public boolean isWatched() {
		return watched;
	}
	
	public void stopThread() {
		watched = false;
	}
	
	public void run() {
		// run sets the flag to true, so a stopThread call made before the thread starts has no
		// effect; afterwards the flag is only checked between reads, not while readLine blocks.
		watched = true;
		BufferedReader br = new BufferedReader(new InputStreamReader(inputStream));
		try{
			String temp = null;
			// 終端のnullも追加する
			do {
				if(!watched) {
					break;
				}
				temp = br.readLine();
				logInputStream.append(temp);
			} while(temp != null);
		}catch(Exception e){
			;
		} finally {
			try{ br.close(); }catch(Exception e){ }
		}
	}
}
