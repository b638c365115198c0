/*
 * Runs the check-installed Ant target for one product through Setup.checkExecute, reads its log
 * stream to the end, and returns the process exit value. Log lines are echoed only when the debug
 * property is "true"; on a nonzero exit the error stream is copied to System.err.
 */
package jp.calledex.installer.gui.command;

import java.io.IOException;

import jp.calledex.installer.gui.Setup;
import jp.calledex.installer.gui.log.LogInputStream;
import jp.calledex.installer.gui.thread.ProcessThread;

public class CheckExecuteCmd {

	private int mode;

	public CheckExecuteCmd(int mode){
		this.mode = mode;
	}
	
	public int execute(int no, String installedNo){
		boolean debug = new Boolean(System.getProperty("debug")).booleanValue();
		ProcessThread procThread = null;
		LogInputStream logInputStream = null;
		LogInputStream errorInputStream = null;
		int exitValue = -1;
		try{

			procThread = Setup.checkExecute(no, mode, installedNo);
			if(procThread != null){
	
				logInputStream = procThread.getLogInputStream();
				String line = null;
				// The log is read to its end before the exit value is taken.
				while((line = logInputStream.readLine())!=null){
					if(debug){			
						System.out.println(line);
					}
				}
				exitValue = procThread.getExitValue();
				if(exitValue != 0){
					errorInputStream = procThread.getErrorInputStream();
					while((line = errorInputStream.readLine())!=null){
						System.err.println(line);
					}
				}
			}
		} catch(IOException ie){
			// Checked failures are rethrown unchecked, so callers get no exit value in those
			// cases.
			throw new RuntimeException(ie);
		} catch (InterruptedException ine){
			throw new RuntimeException(ine);
		} finally{
			// Streams that were never opened are null; the empty catches ignore that and any close
			// failure. If no thread was returned, -1 is the result.
			try{
				logInputStream.close();
			} catch(Exception e){
			}
			try{
				errorInputStream.close();
			} catch(Exception e){
			}
			
		}
		return exitValue;
		
	}
}
