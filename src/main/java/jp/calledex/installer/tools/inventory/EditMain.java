/*
 * Command-line entry that takes an identifier, a mode and a stack.xml path, and runs Install,
 * UnInstall or Update on that file through AbstractInventory.execute. Mode names must match
 * exactly, including case; anything else throws an IllegalArgumentException.
 */
package jp.calledex.installer.tools.inventory;

import java.io.File;

public class EditMain {

	/** インストールモード */
	private static final String MODE_INSTALL = "install";
	/** アンインストールモード */
	private static final String MODE_UNINSTALL = "uninstall";
	/** アップデートモード */
	private static final String MODE_UPDATE = "update";

	private static final String INFO_MSG_UNKNOWN_MODE = "未知の処理モードです。 : [%s]";

	public static void main(String[] args) throws Throwable {

        try {
    		// Fewer than three arguments throw an ArrayIndexOutOfBoundsException, which the catch
    		// below rethrows unchanged.
    		String no = args[0];
            String mode = args[1];
            String stackXmlPath = args[2];
            File stackXml = new File(stackXmlPath);

            if (mode == null) {
            	throw new IllegalArgumentException(String.format(INFO_MSG_UNKNOWN_MODE, mode));
            } else if(mode.equals(MODE_INSTALL)) {
            	AbstractInventory install = new Install();
            	install.execute(no, stackXml);
            } else
            if(mode.equals(MODE_UNINSTALL)) {
            	AbstractInventory unInstall = new UnInstall();
            	unInstall.execute(no, stackXml);
            } else if(mode.equals(MODE_UPDATE)) {
            	AbstractInventory install = new Update();
            	install.execute(no, stackXml);
            } else {
            	throw new IllegalArgumentException(String.format(INFO_MSG_UNKNOWN_MODE, mode));
            }

        } catch (Throwable t) {
        	// Rethrows the exception as it is, so main exits with the original exception.
        	throw t;
        }

	}

}
