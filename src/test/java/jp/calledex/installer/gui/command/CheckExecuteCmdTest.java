/*
 * Runs CheckExecuteCmd's check against the products of the working directory's stack.xml in
 * install, update and uninstall modes: execute returns 0 when the check passes and a positive
 * value when it fails. The inventory is deleted before and after the test, so each run starts with
 * nothing installed, and EditMain marks product 1 installed for the last check.
 */
package jp.calledex.installer.gui.command;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import jp.calledex.installer.gui.Setup;
import jp.calledex.installer.tools.inventory.EditMain;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * スタンドインのスタック(作業ディレクトリ)の check-installed を CheckExecuteCmd で実行する。
 */
public class CheckExecuteCmdTest {

    // 作業ディレクトリ(ウィザードがuser.dirを書き換えても変わらない)
    private static final String STACK_DIR = new File("").getAbsolutePath();

    @Before
    public void setUp() {
        clearInstall();
        System.setProperty("user.dir", STACK_DIR);
        System.setProperty("user.stackxmlfile.name", "stack.xml");
    }

    @After
    public void tearDown() {
        clearInstall();
    }

    private static void clearInstall() {
        File inventory = new File(STACK_DIR, "install/Inventory/openstandia-inventory.xml");
        inventory.delete();
        // The Inventory and install folders are removed too; deleting a folder that still has
        // content fails, so other files stay.
        inventory.getParentFile().delete();
        inventory.getParentFile().getParentFile().delete();
    }

    @Test
    public void checkInstalledRequiresDependsInstalledOrSelected() throws Throwable {
        CheckExecuteCmd install = new CheckExecuteCmd(Setup.MODE_INSTALL);
        // SampleAP(2)はSampleWeb(1)に依存する
        assertEquals(0, install.execute(1, ""));
        // Without SampleWeb installed or selected, installing SampleAP on its own fails.
        assertTrue(install.execute(2, "") > 0);
        // The second argument lists selected product numbers, each followed by a comma; selecting
        // only product 3 does not satisfy the dependency on 1.
        assertTrue(new CheckExecuteCmd(Setup.MODE_UPDATE).execute(2, "3,") > 0);
        assertEquals(0, install.execute(2, "3,1,"));
        // Uninstalling SampleAP does not check its dependency.
        assertEquals(0, new CheckExecuteCmd(Setup.MODE_UNINSTALL).execute(2, ""));

        // Records product 1 as installed, after which SampleAP passes with nothing selected.
        EditMain.main(new String[] {"1", "install", new File(STACK_DIR, "stack.xml").getAbsolutePath()});
        assertEquals(0, install.execute(2, ""));
    }
}
