/*
 * Runs an installation as a Swing background worker: a pre-install step, then a download pass and
 * an install pass over the packages picked in the checkbox panel, then a post-install step. Each
 * step is a process obtained from Setup, and its output is streamed into the text area.
 * doInBackground stops at the first nonzero exit code; done then reports failure unless the run
 * was cancelled, restores the cursor, retitles the window and turns the right button into a finish
 * button. procThread is shared with cancel, which interrupts the current step before cancelling
 * the worker.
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

public class InstallWorker extends SwingWorker<Object, Object>{

    private static final String LINE_SEPARATOR = System.getProperty("line.separator");
    private static final String doneTitle = "OpenStandiaインストーラ [完了]";
    private static final String FINISH_BUTTON = "完了";
    private static final String ERROR_MSG_UNKNOWN = "処理の途中で異常が発生しました...";
    private static final String WARN_FIRE_STOP = "処理を中断しました...";
    
    /**
     * Most recently started step; cancel reads it from another thread, and it stays null until the
     * first step starts.
     */
    private ProcessThread procThread = null;
    
    /**
     * Passed to the pre-install, install and post-install steps; the download step does not
     * receive it.
     */
    private int mode;
    private JFrame parent;
    private JTextArea jTextArea2;
    private JProgressBar jProgressBar1;
    private JPanel jPanelCheckBox;
    private JPanel jPanelButton;
    private JButton jButtonRight;
    /**
     * Count of selected packages; procAllNum is twice this because each package gets a download
     * step and an install step.
     */
    private int noNum;
    private int procAllNum;
    /**
     * Steps finished across both passes, used as the progress numerator.
     */
    private int procNum;
    
    public InstallWorker(int mode, JFrame parent, JTextArea jTextArea2, JProgressBar jProgressBar1, 
            JPanel jPanelCheckBox, JPanel jPanelButton, JButton jButtonRight) {
        this.mode = mode;
        this.parent = parent;
        this.jTextArea2 = jTextArea2;
        this.jProgressBar1 = jProgressBar1;
        this.jPanelCheckBox = jPanelCheckBox;
        this.jPanelButton = jPanelButton;
        this.jButtonRight = jButtonRight;
    }
    
    /* (非 Javadoc)
     * @see org.jdesktop.swingworker.SwingWorker#doInBackground()
     */
    @Override
    public Object doInBackground() {
        
        int exitValue = 1;
        exitValue = procInstallBefore();
        // The selection is read only after the pre-install step has run.
        Map<Integer,Integer> selectPatterns = getCheckedComponents();
        noNum = selectPatterns.size();
        // For example, 3 selected packages give 6 progress steps, so each finished step adds about
        // 16 percent.
        procAllNum = noNum * 2;
        procNum = 0;
        if (exitValue == 0) {
            // ダウンロード
            exitValue = procDownload(selectPatterns);
        }
        if (exitValue == 0) {
            // インストール
            exitValue = procInstall(selectPatterns);
        }
        
        // The bar is filled whether or not the earlier steps succeeded, and before the
        // post-install step runs.
        jProgressBar1.setValue(jProgressBar1.getMaximum());
        if (exitValue == 0) {
            exitValue = procInstallAfter();
        }
        
        return exitValue;
    }
    
    protected void done() {
        int exitValue = getExitValue();
        // A cancelled run skips the generic error message, since cancel posts its own stop notice.
        if (!(InstallWorker.this.isCancelled()) && exitValue != 0) {
            jTextArea2.append(ERROR_MSG_UNKNOWN);
            jTextArea2.append(LINE_SEPARATOR);
        }
        
        // カーソルサポート
        Cursor cursor = Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR);
        parent.setCursor(cursor);
        
        // button to change 「完了」
        jButtonRight.setText(FINISH_BUTTON);
        // button enabled 
        jButtonRight.setEnabled(true);
        
        // タイトル「完了」
        parent.setTitle(doneTitle);
    }
    
    private int getExitValue() {
        int exitValue = 1;
        try {
            // get rethrows a failure from doInBackground, such as the RuntimeException thrown by
            // procMain, or a cancellation exception; either way the value stays 1.
            exitValue = ((Integer)get()).intValue();
        } catch (Exception e) {
            // 中断以外の異常は原因を出力する
            if (!isCancelled()) {
                e.printStackTrace();
            }
        }
        
        return exitValue;
    }
    
    private Map<Integer,Integer> getCheckedComponents() {
        
        // Each component name must parse as an int, or NumberFormatException fails the worker. A
        // checked box records -1, meaning no variant. A radio panel with the same number then
        // replaces that with the selected radio's number. The TreeMap keeps keys ascending, so
        // steps run in numeric order.
        Component[] components = jPanelCheckBox.getComponents();
        // 選択されたチェックボックス番号
        Map<Integer,Integer> selectPatterns = new TreeMap<Integer,Integer>();
        for(int i = 0; i < components.length; i++ ) {
            if (components[i] instanceof JCheckBox) {
                // 個別処理
                JCheckBox jCheckBox = (JCheckBox)components[i];
                if(jCheckBox.isSelected()) {
                    // 個別処理
                    selectPatterns.put(Integer.parseInt(jCheckBox.getName()),-1);
                }
            } else if (components[i] instanceof JPanel) {
                JPanel jpanel = (JPanel)components[i];
                // 選択処理
                Component[] radios = jpanel.getComponents();
                for(int j = 0; j < radios.length; j++) {
                    if(radios[j] instanceof JRadioButton) {
                        JRadioButton radio = (JRadioButton)radios[j];
                        if(radio.isSelected()) {
                            String parentNo = jpanel.getName();
                            String childNo = radio.getName();
                            
                            int key = Integer.parseInt(parentNo);
                            int value = Integer.parseInt(childNo);
                            
                            // Only a package whose checkbox was already recorded takes a radio
                            // choice, so the checkbox must come before its panel in the component
                            // order. For example, box "2" checked and panel "2" with radio "1"
                            // selected gives {2=1}.
                            if (null != selectPatterns.get(key)) {
                                selectPatterns.put(key, value);
                            }
                        }
                    }
                }
            }
        }
        
        return selectPatterns;
    }
    
    
    private int procInstallBefore() {
        // -----------------------------------------
        // インストール前処理コール
        // -----------------------------------------
        return procMain(Setup.TYPE_INSTALL_BEFORE, -1, -1, null);
    }
    
    private int procDownload(Map<Integer,Integer> selectPatterns) {
        return proc(selectPatterns, Setup.TYPE_DOWNLOAD);
    }
    
    private int procInstall(Map<Integer,Integer> selectPatterns) {
        return proc(selectPatterns, Setup.TYPE_INSTALL);
    }
    
    private int procInstallAfter() {
        // -----------------------------------------
        // インストール後処理コール
        // -----------------------------------------
        return procMain(Setup.TYPE_INSTALL_AFTER, -1, -1, null);
    }
    
    /**
     * Runs one step per selected package in key order and returns at the first nonzero exit
     * without advancing the progress bar. An empty selection returns 1, so the install pass and
     * the post-install step never run.
     */
    private int proc(Map<Integer,Integer> selectPatterns, int type) {

        String installedNo = null;
        int exitValue = 1;

        // Every install step receives the full list of selected package numbers.
        installedNo = getInstalledNo(selectPatterns);
        
        Iterator<Map.Entry<Integer,Integer>> ite = selectPatterns.entrySet().iterator();
        while(ite.hasNext()) {
            Map.Entry<Integer,Integer> entry = ite.next();
            exitValue = procMain(type, entry.getKey(), entry.getValue(), installedNo);
            if (exitValue != 0) {
                return exitValue;
            }
            procNum = procNum + 1;
            // ２分チェックの場合は２段階
            // プログレスにステータス反映
            jProgressBar1.setValue(100 * procNum / procAllNum);
            jPanelButton.validate();
        }
        return exitValue;
    }
    
    /**
     * Returns 1 without starting anything once the worker is cancelled, or when Setup gives no
     * process for the type. Standard output is read to its end before the exit code is taken.
     * Error output is shown only on failure, after the standard output.
     */
    private int procMain(int type, int procNo, int selectNo, String installedNo) {
        
        int exitValue = 1;
        LogInputStream logInputStream = null;
        LogInputStream errorInputStream = null;
        
        // 中断後は次のスクリプトを起動しない
        if (isCancelled()) {
            return exitValue;
        }
        try {
            // 0:前処理 1:ダウンロード 2:インストール 3:後処理
            if (type == Setup.TYPE_INSTALL_BEFORE) {
                procThread = Setup.execInstallBefore(mode);
            } else if (type == Setup.TYPE_INSTALL) {
                procThread = Setup.execInstall(procNo, selectNo, mode, installedNo);
            } else if (type == Setup.TYPE_DOWNLOAD) {
                procThread = Setup.execDownload(procNo);
            } else if (type == Setup.TYPE_INSTALL_AFTER) {
                procThread = Setup.execInstallAfter(mode);
            }
            
            if (procThread == null) {
                return exitValue;
            }
            
            logInputStream = procThread.getLogInputStream();
            String log = null;
            while((log = logInputStream.readLine()) != null) {
                jTextArea2.append(log);
                jTextArea2.append(LINE_SEPARATOR);
                int dlen = jTextArea2.getText().length();   
                // Moving the caret to the end keeps the newest line in view.
                jTextArea2.setCaretPosition(dlen);   
                jTextArea2.validate();
            }
            
            // The process's error output is read only after this call returns.
            exitValue = procThread.getExitValue();
            if (exitValue != 0) {
                // 異常終了時はエラー出力も表示
                errorInputStream = procThread.getErrorInputStream();
                log = null;
                while((log = errorInputStream.readLine()) != null) {
                    jTextArea2.append(log);
                    jTextArea2.append(LINE_SEPARATOR);
                    int dlen = jTextArea2.getText().length();   
                    jTextArea2.setCaretPosition(dlen);   
                    jTextArea2.validate();
                }
            }
        } catch (IOException e) {
            // Wrapping makes doInBackground fail, and getExitValue then yields 1.
            throw new RuntimeException(e);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        } finally {
            // Either stream may still be null here; the broad catch also absorbs the resulting
            // NullPointerException.
            try {
                logInputStream.close();
            } catch (Exception e) {
                // doNothing
            }
            try {
                errorInputStream.close();
            } catch (Exception e) {
                // doNothing
            }
        }
        return exitValue;
    }
    
    
    /**
     * Joins the keys in ascending order with commas, for example {1,3,4} gives "1,3,4". It returns
     * null for an empty selection.
     */
    private String getInstalledNo(Map<Integer,Integer> selectPatterns) {
        
        String installedNo = null;
        Iterator<Map.Entry<Integer,Integer>> ite = selectPatterns.entrySet().iterator();
        while(ite.hasNext()) {
            Map.Entry<Integer,Integer> entry = ite.next();
            int intValue = entry.getKey();
            if (installedNo == null) {
                installedNo = Integer.toString(intValue);
            } else {
                installedNo = installedNo + "," + intValue;
            }
        }
        
        return installedNo;
        
    }
    
    /**
     * Posts a stop notice to the running step's log stream when it is open, then interrupts that
     * step's thread.
     */
    public void cancel() {
        
        // 最初のスクリプトの起動前はプロセスが無い
        if (procThread != null) {
            LogInputStream logInputStream = procThread.getLogInputStream();
            if (logInputStream != null && !(logInputStream.isClosed())) {
                logInputStream.append(WARN_FIRE_STOP);
            }
            
            procThread.interrupt();
        }
        // After this, isCancelled is true, so procMain starts no further steps and done skips the
        // generic error message.
        super.cancel(true);
    }
}
