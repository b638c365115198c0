/*
 * Checks that Setup.exec with a command that cannot be started returns a thread whose log and
 * error streams are null and whose exit value is 1, with the 20-second timeout failing the test if
 * those getters block.
 */
package jp.calledex.installer.gui.thread;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import jp.calledex.installer.gui.Setup;

import org.junit.Test;

/**
 * Setupが起動する外部実行スレッド。
 */
public class ProcessThreadTest {

    /** 起動できないコマンドでも、ログの取得は待ち続けずに終わる */
    @Test(timeout = 20000)
    public void commandThatCannotStartEndsTheWait() throws Exception {
        ProcessThread procThread = Setup.exec(new String[] {"no-such-command-of-the-installer"});
        assertNull(procThread.getLogInputStream());
        assertNull(procThread.getErrorInputStream());
        assertEquals(1, procThread.getExitValue());
    }
}
