/*
 * Drives the installer wizard that TopFrame.main opens, using the stack.xml and sample products in
 * the working directory, and checks the log, inventory and files each run leaves behind. Every
 * interaction goes through helpers that find Swing components by type, button text or
 * titled-border caption and run clicks and reads on the event dispatch thread through onEdt. Waits
 * poll every 200 ms up to a three-minute limit. setUp and tearDown delete the install and download
 * folders and reset system properties, so each test starts with nothing installed; the slow-script
 * tests instead build their own stack in a temporary folder.
 */
package jp.calledex.installer.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * TopFrameのmainが作るウィザードを、スタンドインのスタック(作業ディレクトリ)で操作する。
 */
public class TopFrameTest {

    // 作業ディレクトリ(ウィザードがuser.dirを書き換えても変わらない)
    private static final String STACK_DIR = new File("").getAbsolutePath();
    /**
     * Exact caption of the next button, full-width '＞' included; button lookup compares the whole
     * text with equals.
     */
    private static final String NEXT = "次へ ＞";
    /**
     * Limit for each polling wait: 180000 ms, three minutes.
     */
    private static final long TIMEOUT_MS = 180000;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Inventory under the stack's install folder; its <name> entries show which products are
     * installed.
     */
    private final File inventory = new File(STACK_DIR, "install/Inventory/openstandia-inventory.xml");

    @Before
    public void setUp() throws IOException {
        // Leftovers from an earlier run would make the wizard find installed products and start in
        // a different mode.
        clearStack();
        // startSlowStack points user.dir at the temporary folder, so it is set back here.
        System.setProperty("user.dir", STACK_DIR);
        System.setProperty("defaultStackXml", "stack.xml");
    }

    @After
    public void tearDown() throws Exception {
        // Properties set by single tests are removed so they do not carry over into the next test.
        for (String key : new String[] {"downloadOnly", "processTimeout", "debug"}) {
            System.clearProperty(key);
        }
        // Every frame is disposed on the EDT, including one left open when an assertion failed
        // partway.
        for (final Frame frame : Frame.getFrames()) {
            onEdt(new Callable<Object>() {
                public Object call() {
                    frame.dispose();
                    return null;
                }
            });
        }
        clearStack();
    }

    static void clearStack() throws IOException {
        delete(new File(STACK_DIR, "install"));
        delete(new File(STACK_DIR, "download"));
    }

    /**
     * listFiles returns null for a plain file or a missing path, so those go straight to delete; a
     * failed delete is ignored.
     */
    private static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }

    @Test
    public void installUpdateAndUninstallThroughTheWizard() throws Exception {
        // インストール: ライセンス同意、OSと依存関係で絞ったプロダクト、確認、実行
        TopFrame frame = start();
        assertEquals("OpenStandiaインストーラ [ライセンス許諾]", frame.getTitle());
        assertTrue(textArea(frame, "ライセンス").startsWith("スタンドイン"));
        assertFalse(button(frame, NEXT).isEnabled());
        click(button(frame, "同意する"));
        assertTrue(button(frame, NEXT).isEnabled());
        click(button(frame, NEXT));
        assertTrue(button(frame, "インストール").isSelected());
        // The expected lists are compared in component order, so the order of the check boxes
        // matters too.
        assertEquals(Arrays.asList("SampleWeb Ver.2.2.8", "SampleAP Ver.6.0.16"), products(frame));
        // Picking this pattern is checked after the install as sub=2 in pattern.properties.
        click(button(frame, "SSL構成"));
        click(button(frame, NEXT));
        assertTrue(textArea(frame, "プロダクトの確認").endsWith("SampleWeb Ver.2.2.8\nSampleAP Ver.6.0.16\n"));
        click(button(frame, NEXT));
        // Returns the execution log once the run has ended.
        String log = waitForFinish(frame);
        assertTrue(log, log.contains("install-before:") && log.contains("install-after:"));
        // The log must not contain the installer's generic failure message.
        assertFalse(log, log.contains("処理の途中で異常が発生しました"));
        assertInventory("SampleWeb", "SampleAP");
        assertEquals("sub=2", read(new File(STACK_DIR, "install/SampleWeb/pattern.properties")));
        frame.dispose();

        // インストール済みのためアップデートで始まる。アンインストールに切り替え、SampleWebのみアンインストール
        frame = start();
        click(button(frame, "同意する"));
        click(button(frame, NEXT));
        assertTrue(button(frame, "アップデート").isSelected());
        assertEquals(Arrays.asList("SampleWeb Ver.2.2.8", "SampleAP Ver.6.0.16"), products(frame));
        click(button(frame, "アンインストール"));
        // Switching to uninstall keeps both installed products listed.
        assertEquals(Arrays.asList("SampleWeb Ver.2.2.8", "SampleAP Ver.6.0.16"), products(frame));
        // This click clears SampleAP's box, so only SampleWeb is confirmed and removed.
        click(button(frame, "SampleAP Ver.6.0.16"));
        click(button(frame, NEXT));
        assertFalse(textArea(frame, "プロダクトの確認").contains("SampleAP"));
        click(button(frame, NEXT));
        waitForFinish(frame);
        assertInventory("SampleAP");
        assertFalse(new File(STACK_DIR, "install/SampleWeb").exists());
        frame.dispose();

        // SampleAPは依存するSampleWebが無いためアップデートに出ない。選択なしの次へはメッセージ
        frame = start();
        click(button(frame, "同意する"));
        click(button(frame, NEXT));
        assertEquals(new ArrayList<String>(), products(frame));
        // With nothing listed the next button shows a warning instead of moving on.
        assertEquals("アップデートするプロダクトを1つ以上選択してください。", clickForMessage(button(frame, NEXT)));
        click(button(frame, "アンインストール"));
        assertEquals(Arrays.asList("SampleAP Ver.6.0.16"), products(frame));
        // Two clicks: to the confirmation page, then to execution.
        click(button(frame, NEXT));
        click(button(frame, NEXT));
        waitForFinish(frame);
        // Uninstalling the last product also removes the inventory file.
        assertFalse(inventory.exists());
    }

    @Test
    public void stopEndsTheRunningScript() throws Exception {
        // Set so the argument lines checked below appear in the log.
        System.setProperty("debug", "true");
        TopFrame frame = startSlowStack();
        // Waiting for the target's log line makes sure the stop hits a running script.
        waitForLog(frame, "slow:");
        click(button(frame, "中断"));
        waitForLog(frame, "処理を中断しました...");
        String log = waitForFinish(frame);
        assertTrue(log, log.contains("args[1] :ant"));
        assertTrue(log, log.contains("downloadOnly=true"));
        assertFalse(log, log.contains("処理の途中で異常が発生しました"));
        // Waits past the script's 5-second sleep; had the script kept running, it would have
        // created the marker by now.
        Thread.sleep(6000);
        assertFalse(new File(tmp.getRoot(), "slept").exists());
    }

    @Test
    public void timeoutEndsTheScriptWithAnError() throws Exception {
        // A 1000 ms limit against a script that sleeps 5 seconds, so the run ends by timeout.
        System.setProperty("processTimeout", "1000");
        TopFrame frame = startSlowStack();
        String log = waitForFinish(frame);
        assertTrue(log, log.contains("外部実行がタイムアウトしました。"));
        assertTrue(log, log.contains("処理の途中で異常が発生しました..."));
    }

    /** install-beforeが終わらないスタックを一時フォルダに作り、ダウンロードのみで実行を始める */
    private TopFrame startSlowStack() throws Exception {
        write("stack.xml", "<stack><application><name>Slow</name><ver>1</ver></application>"
                + "<products><product no='1' def='slow.xml'/></products></stack>");
        // The product is declared only for solaris; the assertion below shows it is still listed,
        // with the OS in parentheses.
        write("slow.xml", "<product><name>SlowProduct</name><ver>1</ver><os>solaris</os></product>");
        // The target echoes downloadOnly, sleeps 5 seconds and only then touches the "slept"
        // marker, so the marker shows whether the script ran to its end.
        write("scripts/install-before.xml", "<project default='slow'><target name='slow'>"
                + "<echo message='downloadOnly=${downloadOnly}'/><sleep seconds='5'/>"
                + "<touch file='" + new File(tmp.getRoot(), "slept") + "'/></target></project>");
        // Points the wizard at the temporary stack instead of the working directory.
        System.setProperty("user.dir", tmp.getRoot().getAbsolutePath());
        System.setProperty("downloadOnly", "true");
        TopFrame frame = start();
        // No license is agreed to here; this stack has no license element.
        click(button(frame, NEXT));
        assertEquals(Arrays.asList("SlowProduct Ver.1 (solaris)"), products(frame));
        // Confirm, then start execution.
        click(button(frame, NEXT));
        click(button(frame, NEXT));
        return frame;
    }

    private void write(String name, String xml) throws IOException {
        File file = new File(tmp.getRoot(), name);
        // Creates parent folders such as "scripts" before writing.
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        out.write(("<?xml version='1.0' encoding='UTF-8'?>" + xml).getBytes("UTF-8"));
        out.close();
    }

    private static String read(File file) throws IOException {
        // trim drops trailing line breaks so a whole file can be compared with equals.
        return new String(Files.readAllBytes(file.toPath()), "UTF-8").trim();
    }

    private void assertInventory(String... names) throws IOException {
        String xml = read(inventory);
        // Both sample names are checked each time: listed names must appear as <name> entries and
        // the other must not, so assertInventory("SampleAP") also requires SampleWeb to be absent.
        for (String name : new String[] {"SampleWeb", "SampleAP"}) {
            assertEquals(xml, Arrays.asList(names).contains(name), xml.contains("<name>" + name + "</name>"));
        }
    }

    private static TopFrame start() throws Exception {
        // Frames that existed before main, including disposed ones, are remembered so an older
        // TopFrame is never returned as the new one.
        final List<Frame> before = Arrays.asList(Frame.getFrames());
        // main returns nothing, so the new frame is found by polling for a showing TopFrame.
        TopFrame.main(new String[0]);
        long end = System.currentTimeMillis() + TIMEOUT_MS;
        while (System.currentTimeMillis() < end) {
            for (Frame frame : Frame.getFrames()) {
                if (frame instanceof TopFrame && !before.contains(frame) && frame.isShowing()) {
                    return (TopFrame) frame;
                }
            }
            Thread.sleep(200);
        }
        throw new AssertionError("TopFrame is not shown");
    }

    private static String waitForFinish(TopFrame frame) throws Exception {
        long end = System.currentTimeMillis() + TIMEOUT_MS;
        while (System.currentTimeMillis() < end) {
            // The appearance of the 完了 button is taken as the end of execution.
            if (hasButton(frame, "完了")) {
                return textArea(frame, "実行ログ");
            }
            Thread.sleep(200);
        }
        // The failure message carries the log so far, which shows where the run stopped.
        throw new AssertionError("not finished: " + textArea(frame, "実行ログ"));
    }

    private static void waitForLog(TopFrame frame, String text) throws Exception {
        long end = System.currentTimeMillis() + TIMEOUT_MS;
        while (!textArea(frame, "実行ログ").contains(text)) {
            // Fails once the time limit passes without the text appearing.
            assertTrue(System.currentTimeMillis() < end);
            Thread.sleep(200);
        }
    }

    /**
     * Runs the callable on the event dispatch thread and waits; task.get rethrows anything the
     * callable threw, wrapped in an ExecutionException.
     */
    private static <T> T onEdt(Callable<T> callable) throws Exception {
        FutureTask<T> task = new FutureTask<T>(callable);
        SwingUtilities.invokeAndWait(task);
        return task.get();
    }

    private static void click(final AbstractButton button) throws Exception {
        onEdt(new Callable<Object>() {
            public Object call() {
                button.doClick();
                return null;
            }
        });
    }

    /** クリックで出るメッセージダイアログの文言を返し、ダイアログを閉じる */
    private static String clickForMessage(final AbstractButton button) throws Exception {
        // The click is queued with invokeLater because, if it opens a modal dialog, invokeAndWait
        // would not return until that dialog closes.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                button.doClick();
            }
        });
        long end = System.currentTimeMillis() + TIMEOUT_MS;
        while (System.currentTimeMillis() < end) {
            for (final Window window : Window.getWindows()) {
                if (window instanceof JDialog && window.isShowing()) {
                    // Any showing JDialog is taken as the message; the cast requires the first
                    // JOptionPane's message to be a String.
                    String message = (String) find(window, JOptionPane.class, null).get(0).getMessage();
                    onEdt(new Callable<Object>() {
                        public Object call() {
                            // Disposing the dialog ends its modal wait, so the queued click can
                            // return.
                            window.dispose();
                            return null;
                        }
                    });
                    return message;
                }
            }
            Thread.sleep(200);
        }
        throw new AssertionError("no message");
    }

    private static List<String> products(final TopFrame frame) throws Exception {
        return onEdt(new Callable<List<String>>() {
            public List<String> call() {
                List<String> texts = new ArrayList<String>();
                for (JCheckBox box : find(frame, JCheckBox.class, null)) {
                    texts.add(box.getText());
                }
                return texts;
            }
        });
    }

    /**
     * Searched on the EDT so the component tree is read while Swing is not changing it.
     */
    private static List<AbstractButton> buttons(final TopFrame frame, final String text) throws Exception {
        return onEdt(new Callable<List<AbstractButton>>() {
            public List<AbstractButton> call() {
                return find(frame, AbstractButton.class, text);
            }
        });
    }

    private static boolean hasButton(TopFrame frame, String text) throws Exception {
        return !buttons(frame, text).isEmpty();
    }

    /**
     * When several buttons share the text, the first in depth-first component order is used.
     */
    private static AbstractButton button(TopFrame frame, String text) throws Exception {
        assertTrue("no button " + text, hasButton(frame, text));
        return buttons(frame, text).get(0);
    }

    /** タイトル枠の中のテキストエリアの文字列 */
    private static String textArea(final TopFrame frame, final String title) throws Exception {
        return onEdt(new Callable<String>() {
            public String call() {
                // The first component whose TitledBorder caption equals the title wins, and the
                // text of the first JTextArea inside it is returned.
                for (JComponent panel : find(frame, JComponent.class, null)) {
                    if (panel.getBorder() instanceof TitledBorder
                            && ((TitledBorder) panel.getBorder()).getTitle().equals(title)) {
                        return find(panel, JTextArea.class, null).get(0).getText();
                    }
                }
                // Thrown inside the callable, so the caller receives it wrapped by FutureTask.get.
                throw new AssertionError("no panel " + title);
            }
        });
    }

    /** 型(とボタンの文字列)が一致するコンポーネントを探す */
    private static <T extends Component> List<T> find(final Container root, final Class<T> type, final String text) {
        List<T> found = new ArrayList<T>();
        for (Component component : root.getComponents()) {
            // When text is given, each component of the requested type is cast to AbstractButton,
            // so text works only with button types.
            if (type.isInstance(component) && (text == null || text.equals(((AbstractButton) component).getText()))) {
                found.add(type.cast(component));
            }
            // Matches are searched too, so nested matches are found as well, in depth-first order.
            if (component instanceof Container) {
                found.addAll(find((Container) component, type, text));
            }
        }
        return found;
    }
}
