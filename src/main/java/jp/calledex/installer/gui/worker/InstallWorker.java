/*
 * Runs the install sequence off the Swing event thread: a pre-install script, then a download and
 * an install script for each selected component, then a post-install script, stopping at the first
 * nonzero exit value. Each script runs as a ProcessThread whose output is copied into the text
 * area; its error output is shown only when it fails. done() restores the frame so it can be
 * closed, and cancel() interrupts the current script.
 */
package jp.calledex.installer.gui.worker;

import java.awt.Component;
import java.awt.Cursor;
import java.io.IOException;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JRadioButton;
import javax.swing.JTextArea;

import jp.calledex.installer.gui.Setup;
import jp.calledex.installer.gui.log.LogInputStream;
import jp.calledex.installer.gui.thread.ProcessThread;

import org.jdesktop.swingworker.SwingWorker;

/**
 * インストール処理用スレッドクラス。
 */
public class InstallWorker extends SwingWorker<Object, Object> {

	private static final String LINE_SEPARATOR = System.getProperty("line.separator");

	private static final String doneTitle = "OpenStandiaインストーラ [完了]";
	private static final String FINISH_BUTTON = "完了";
	private static final String ERROR_MSG_UNKNOWN = "処理の途中で異常が発生しました...";
	private static final String WARN_FIRE_STOP = "処理を中断しました...";

	private ProcessThread procThread = null;
	private int mode;
	private JFrame parent;
	private JTextArea jTextArea2;
	private JProgressBar jProgressBar1;
	private JPanel jPanelCheckBox;
	private JPanel jPanelButton;
	private JButton jButtonRight;

	/**
	 * noNum is the number of selected components, procAllNum counts two steps (download and
	 * install) for each, and procNum counts the steps finished.
	 */
	private int noNum;
	private int procAllNum;
	private int procNum;

	public InstallWorker(
		final int mode,
		final JFrame parent,
		final JTextArea jTextArea2,
		final JProgressBar jProgressBar1,
		final JPanel jPanelCheckBox,
		final JPanel jPanelButton,
		final JButton jButtonRight) {

		this.mode = mode;
		this.parent = parent;
		this.jTextArea2 = jTextArea2;
		this.jProgressBar1 = jProgressBar1;
		this.jPanelCheckBox = jPanelCheckBox;
		this.jPanelButton = jPanelButton;
		this.jButtonRight = jButtonRight;
	}

	@Override
	public Object doInBackground() {
		int exitValue = 1;
		exitValue = procInstallBefore();

		Map<Integer, Integer> noMap = getCheckedComponents();
		noNum = noMap.size();
		procAllNum = noNum * 2;
		procNum = 0;

		if (exitValue ==0) {
			exitValue = procDownload(noMap);
		}

		if (exitValue ==0) {
			exitValue = procInstall(noMap);
		}
		// The bar is set to full even when a step failed, before the post-install step runs.
		jProgressBar1.setValue(jProgressBar1.getMaximum());
		if (exitValue ==0) {
			exitValue = procInstallAfter();
		}

		return exitValue;
	}

	@Override
	protected void done() {
		int exitValue = getExitValue();
		// A cancelled run gets no error message, since cancel() already queued its own notice.
		if (!isCancelled() && exitValue != 0) {
			jTextArea2.append(ERROR_MSG_UNKNOWN);
			jTextArea2.append(LINE_SEPARATOR);
		}
		Cursor defaultCursor = Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR);
		parent.setCursor(defaultCursor);
		parent.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		jButtonRight.setText(FINISH_BUTTON);
		jButtonRight.setEnabled(true);
		parent.setTitle(doneTitle);
	}

	private int getExitValue() {
		int exitValue = 1;
		try {
			// After a cancel, get() throws CancellationException, which leaves the value at 1.
			exitValue = (Integer) get();
		} catch (Exception e) {
			// 中断以外の異常は原因を出力する
			if (!isCancelled()) {
				e.printStackTrace();
			}
		}
		return exitValue;
	}

	/**
	 * Builds a map sorted by component number, each entry holding the chosen variant. Each
	 * selected check box, named with a number, adds an entry with -1. A panel with the same number
	 * replaces that value with the number in its selected radio button's name. For example, box
	 * "2" checked and radio "1" chosen in panel "2" give {2=1}. A name that is not an integer
	 * throws NumberFormatException.
	 */
	private Map<Integer, Integer> getCheckedComponents() {
		Component[] components = jPanelCheckBox.getComponents();
		Map<Integer, Integer> noMap = new TreeMap<Integer, Integer>();
		for (int i=0; i< components.length; i++) {
			if (components[i] instanceof JCheckBox) {
				if (((JCheckBox)components[i]).isSelected()) {
					String noStr = ((JCheckBox)components[i]).getName();
					int no = Integer.parseInt(noStr);
					noMap.put(no, -1);
				}
			} else if (components[i] instanceof JPanel) {
				JPanel panel = (JPanel)components[i];
				Component[] childComponents = panel.getComponents();
				for (int j=0; j< childComponents.length; j++) {
					if (childComponents[j] instanceof JRadioButton
							&& ((JRadioButton)childComponents[j]).isSelected()) {
						String noStr = panel.getName();
						String subStr = ((JRadioButton)childComponents[j]).getName();
						int no = Integer.parseInt(noStr);
						int sub = Integer.parseInt(subStr);
						Integer value = noMap.get(no);
						// A variant is recorded only when the matching check box is selected and
						// comes earlier in the panel's components.
						if (value != null) {
							noMap.put(no, sub);
						}
					}
				}
			}
		}
		return noMap;
	}

	// 処理種別: 0=インストール前処理, 1=ダウンロード, 3=インストール, 4=インストール後処理
	private int procInstallBefore() {
		// The pre-install and post-install steps concern no single component, so they pass -1 and
		// null.
		return procMain(Setup.TYPE_INSTALL_BEFORE, -1, -1, null);
	}

	private int procDownload(final Map<Integer, Integer> noMap) {
		return proc(noMap, Setup.TYPE_DOWNLOAD);
	}

	private int procInstall(final Map<Integer, Integer> noMap) {
		return proc(noMap, Setup.TYPE_INSTALL);
	}

	private int procInstallAfter() {
		return procMain(Setup.TYPE_INSTALL_AFTER, -1, -1, null);
	}

	private int proc(final Map<Integer, Integer> noMap, final int type) {
		int exitValue = 1;
		// Every script receives the list of all selected numbers, for example "1,3,5".
		String installedNo = getInstalledNo(noMap);
		Iterator it = noMap.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry entry = (Map.Entry)it.next();
			int no = (Integer)entry.getKey();
			int sub = (Integer)entry.getValue();

			exitValue = procMain(type, no, sub, installedNo);
			if (exitValue != 0) {
				break;
			}
			procNum++;
			// Multiplying before dividing keeps the percentage exact enough. With 3 components,
			// after 4 steps the value is 100*4/6 = 66.
			jProgressBar1.setValue(100*procNum/procAllNum);
			jPanelButton.validate();
		}
		return exitValue;
	}

	private int procMain(
		final int type,
		final int no,
		final int sub,
		final String installedNo) {
		LogInputStream logInputStream = null;
		LogInputStream errorInputStream = null;
		int exitValue = 1;
		// 中断後は次のスクリプトを起動しない
		if (isCancelled()) {
			return exitValue;
		}
		try {
			if (type == Setup.TYPE_INSTALL_BEFORE) {
				procThread = Setup.execInstallBefore(mode);
			} else if (type == Setup.TYPE_INSTALL) {
				procThread = Setup.execInstall(no, sub, mode, installedNo);
			} else if (type == Setup.TYPE_DOWNLOAD) {
				procThread = Setup.execDownload(no);
			} else if (type == Setup.TYPE_INSTALL_AFTER) {
				procThread = Setup.execInstallAfter(mode);
			}
			if (procThread != null) {
				logInputStream = procThread.getLogInputStream();
				String line = null;
				// Blocks until the output queue yields null: from the copier's end marker, from
				// eos() after the process ends, or from closing.
				while((line = logInputStream.readLine()) != null) {
					jTextArea2.append(line);
					jTextArea2.append(LINE_SEPARATOR);
					int length = jTextArea2.getText().length();
					jTextArea2.setCaretPosition(length);
					jTextArea2.validate();
				}

				// Waits for the process to end, because the output can end before the process
				// does.
				exitValue = procThread.getExitValue();
				if (exitValue != 0) {
					// Error output is queued during the whole run but is shown only for a failed
					// step.
					errorInputStream = procThread.getErrorInputStream();
					while ((line = errorInputStream.readLine()) != null) {
						jTextArea2.append(line);
						jTextArea2.append(LINE_SEPARATOR);
						int length = jTextArea2.getText().length();
						jTextArea2.setCaretPosition(length);
						jTextArea2.validate();
					}
				}
			}
		} catch (IOException ie) {
			throw new RuntimeException(ie);
		} catch (InterruptedException ine) {
			throw new RuntimeException(ine);
		} finally {
			try {
				logInputStream.close();
			} catch (Exception e) {
			}
			try {
				errorInputStream.close();
			} catch (Exception e) {
			}
		}
		return exitValue;
	}

	/**
	 * Joins the keys in ascending order with commas, for example "1,3,5"; returns null when the
	 * map is empty.
	 */
	private String getInstalledNo(final Map<Integer, Integer> noMap) {
		String installedNo = null;
		Iterator it = noMap.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry entry = (Map.Entry)it.next();
			int no = (Integer)entry.getKey();
			if (installedNo == null) {
				installedNo = Integer.toString(no);
			} else {
				installedNo = installedNo + "," + no;
			}
		}
		return installedNo;
	}

	public void cancel() {
		// 最初のスクリプトの起動前はプロセスが無い
		if (procThread != null) {
			// Putting the notice in the running script's output queue lets procMain copy it into
			// the text area before that queue ends.
			LogInputStream logInputStream = procThread.getLogInputStream();
			if (logInputStream != null && !logInputStream.isClosed()) {
				logInputStream.append(WARN_FIRE_STOP);
			}
			procThread.interrupt();
		}
		// Passing true also interrupts the worker thread, and procMain starts no further script
		// after the cancel.
		super.cancel(true);
	}
}
