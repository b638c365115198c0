/*
 * Runs the inventory command-line tools on a stack generated in a temporary folder and checks what
 * they print and which inventory file they leave. setUp writes common.xml with the install
 * directory, a stack of products 10 and 20, and their definitions, then sends System.out to a
 * buffer. output() reads and clears that buffer after each tool call, and tearDown restores the
 * real stream. ReadMain is called with mode 0 for the stack name and mode 1 for product names.
 */
package jp.calledex.installer.tools.inventory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * インベントリツール(EditMain, ReadMain, ProductInfoMain)を一時フォルダのスタックで実行する。
 */
public class InventoryToolsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private String stackXml;
    private File inventory;
    private PrintStream stdout;
    private ByteArrayOutputStream out;

    @Before
    public void setUp() throws IOException {
        File installDir = new File(tmp.getRoot(), "install");
        // The inventory is expected under this installDir, as the inventory field below shows.
        write("common.xml", "<define><linux><openStandia installDir='" + installDir.getAbsolutePath()
                + "'/></linux></define>");
        write("stack.xml", "<stack><application><name>OpenStandia/Test</name><ver>2.0</ver></application>"
                + "<products><product no='10' def='a.xml'/><product no='20' def='b.xml'/></products></stack>");
        writeProduct("a.xml", "ProductA", "1.0");
        writeProduct("b.xml", "ProductB", "3.1");
        // Absolute path passed to each tool.
        stackXml = new File(tmp.getRoot(), "stack.xml").getAbsolutePath();
        inventory = new File(installDir, "Inventory/openstandia-inventory.xml");
        stdout = System.out;
        out = new ByteArrayOutputStream();
        // Autoflush and UTF-8 make sure output() sees all printed text, decoded with the same
        // charset.
        System.setOut(new PrintStream(out, true, "UTF-8"));
    }

    @After
    public void tearDown() {
        System.setOut(stdout);
    }

    private void write(String name, String xml) throws IOException {
        FileOutputStream stream = new FileOutputStream(new File(tmp.getRoot(), name));
        stream.write(("<?xml version='1.0' encoding='UTF-8'?>" + xml).getBytes("UTF-8"));
        stream.close();
    }

    private void writeProduct(String name, String productName, String ver) throws IOException {
        write(name, "<product><name>" + productName + "</name><ver>" + ver + "</ver><os>linux</os></product>");
    }

    private String output() throws IOException {
        // trim drops the trailing line break; reset makes the next call see only newer output.
        String text = out.toString("UTF-8").trim();
        out.reset();
        return text;
    }

    private String read(String mode, String name) throws Throwable {
        ReadMain.main(new String[] {mode, stackXml, name});
        return output();
    }

    private void assertNotInstalled(String mode, String name, String printed) throws Throwable {
        try {
            // ReadMain reports a missing entry by printing "<name> NOT_INSTALLED" and then
            // throwing a RuntimeException; a normal return fails the test.
            ReadMain.main(new String[] {mode, stackXml, name});
            fail(name + " is installed");
        } catch (RuntimeException e) {
            assertEquals(printed + " NOT_INSTALLED", output());
        }
    }

    @Test
    public void editMainRecordsInstallUpdateAndUninstall() throws Throwable {
        // インベントリが無い場合
        assertNotInstalled("0", "OpenStandia/Test", "OpenStandia");
        assertNotInstalled("1", "ProductA", "ProductA");

        // The first call creates the inventory file; the second adds to it.
        EditMain.main(new String[] {"10", "install", stackXml});
        EditMain.main(new String[] {"20", "install", stackXml});
        assertTrue(inventory.isFile());
        assertEquals("OpenStandia/Test 2.0", read("0", "OpenStandia/Test"));
        assertEquals("ProductA 1.0", read("1", "ProductA"));
        assertEquals("ProductB 3.1", read("1", "ProductB"));
        // テンプレートのエントリは削除されている
        assertNotInstalled("0", "OpenStandia/Installer", "OpenStandia/Installer");
        assertNotInstalled("1", "name", "name");

        // Version 1.1 in a.xml shows that update reads the product definition again.
        writeProduct("a.xml", "ProductA", "1.1");
        EditMain.main(new String[] {"10", "update", stackXml});
        assertEquals("ProductA 1.1", read("1", "ProductA"));

        EditMain.main(new String[] {"10", "uninstall", stackXml});
        assertNotInstalled("1", "ProductA", "ProductA");
        assertEquals("ProductB 3.1", read("1", "ProductB"));
        // Removing the last product deletes both the inventory file and its Inventory folder.
        EditMain.main(new String[] {"20", "uninstall", stackXml});
        assertFalse(inventory.exists());
        assertFalse(inventory.getParentFile().exists());
    }

    @Test
    public void editMainRejectsUnknownMode() throws Throwable {
        try {
            // "remove" is not a known mode; the exception must come before any inventory is
            // written.
            EditMain.main(new String[] {"10", "remove", stackXml});
            fail();
        } catch (IllegalArgumentException e) {
            assertFalse(inventory.exists());
        }
    }

    @Test
    public void productInfoMainPrintsNameAndVersionByMode() throws Throwable {
        // The third argument picks the output: 0 name and version, 1 name only, 2 version only.
        ProductInfoMain.main(new String[] {stackXml, "20", "0"});
        assertEquals("ProductB 3.1", output());
        ProductInfoMain.main(new String[] {stackXml, "20", "1"});
        assertEquals("ProductB", output());
        ProductInfoMain.main(new String[] {stackXml, "20", "2"});
        assertEquals("3.1", output());
    }
}
