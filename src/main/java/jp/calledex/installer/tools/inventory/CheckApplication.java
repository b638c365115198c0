/*
 * Reports whether a named application is in the inventory. It prints the name and version, and
 * throws a RuntimeException when the entry is absent. When the inventory itself is missing, it
 * prints "OpenStandia NOT_INSTALLED" and rethrows the base class's exception.
 */
package jp.calledex.installer.tools.inventory;

import java.io.File;
import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import org.xml.sax.SAXException;

public class CheckApplication extends AbstractCheckInventory {

	@Override
	public void execute(String applicationName, File stackXml) throws IOException, ParserConfigurationException,
					SAXException, TransformerException {

		try {
			super.execute(applicationName, stackXml);
		} catch (RuntimeException e) {
			// Matched on the message text, so other runtime failures pass through without
			// printing.
			if (e.getMessage().equals(ERR_MSG_NOT_INSTALLED_OPENSTANDIA)) {
				System.out.println("OpenStandia " + NOT_INSTALLED_VALUE);
			}
			throw e;
		}

		// アプリケーション存在チェック（アプリケーションバージョン取得）
		String installedApplicationVer = getApplicationVerNode(applicationName);

		System.out.println(applicationName + " " + installedApplicationVer);

		if (installedApplicationVer.equals(NOT_INSTALLED_VALUE)) {
			throw new RuntimeException(applicationName + "はインストールされていません。");
		}

	}

}
