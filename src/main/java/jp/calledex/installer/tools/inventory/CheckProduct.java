/*
 * Same check as CheckApplication, but for products. It prints the product and its version, or the
 * product and NOT_INSTALLED when the inventory file is missing. It throws a RuntimeException when
 * either the file or the product entry is absent.
 */
package jp.calledex.installer.tools.inventory;

import java.io.File;
import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import org.xml.sax.SAXException;

public class CheckProduct extends AbstractCheckInventory {

	@Override
	public void execute(String productName, File stackXml) throws IOException, ParserConfigurationException,
					SAXException, TransformerException {

		try {
			super.execute(productName, stackXml);
		} catch (RuntimeException e) {
			if (e.getMessage().equals(ERR_MSG_NOT_INSTALLED_OPENSTANDIA)) {
				System.out.println(productName + " " + NOT_INSTALLED_VALUE);
			}
			throw e;
		}

		// 指定したプロダクトが存在チェック（プロダクトバージョン取得）
		String installedProductVer = getProductVerNode(productName);

		System.out.println(productName + " " + installedProductVer);

		// The version has already been printed, so callers see "product NOT_INSTALLED" before the
		// exception.
		if (installedProductVer.equals(NOT_INSTALLED_VALUE)) {
			throw new RuntimeException("指定されたプロダクトはインストールされていません。");
		}

	}

}
