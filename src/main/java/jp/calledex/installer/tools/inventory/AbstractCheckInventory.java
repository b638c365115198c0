/*
 * Reads stack.xml through the shared helper to find the inventory file. If that file is absent it
 * throws a RuntimeException instead of creating the file, as the base execute would. Subclasses
 * call this execute first and rely on the inventory field it sets.
 */
package jp.calledex.installer.tools.inventory;

import java.io.File;
import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import jp.calledex.installer.util.OpenStandiaXmlFile;

import org.xml.sax.SAXException;

public abstract class AbstractCheckInventory extends AbstractInventory {

	/** OpenStandiaが未インストールの場合のエラーメッセージ */
	protected static final String ERR_MSG_NOT_INSTALLED_OPENSTANDIA = "OpenStandia/Installerはインストールされていません。";

	/**
	 * インベントリファイル存在チェック処理。<br>
	 * 各クラスで共通の処理を呼び出す。
	 *
	 * @param stackXml
	 * @throws IOException
	 * @throws ParserConfigurationException
	 * @throws SAXException
	 * @throws TransformerException
	 */
	@Override
	public void execute(String productName, File stackXml) throws IOException, ParserConfigurationException,
			SAXException, TransformerException {

		// stack.xmlファイルからプロパティ読込
		stackXmlMap = OpenStandiaXmlFile.getStackXmlProperties(stackXml);
		// OpenStandiaHomeディレクトリの読込
		openStandiaHomeDir = OpenStandiaXmlFile.getOpenStandiaHome(stackXmlMap);
		// インベントリファイルの設定
		String inventoryFilePath = OpenStandiaXmlFile.getInventoryFilePath(openStandiaHomeDir);
		inventory = new File(inventoryFilePath).getAbsoluteFile();

		// インベントリファイルの存在チェック
		if (!inventory.exists() || !inventory.isFile()) {
			// Subclasses compare a caught exception's message with this constant to tell a missing
			// inventory apart from other runtime failures, so the two texts must stay the same.
			throw new RuntimeException(ERR_MSG_NOT_INSTALLED_OPENSTANDIA);
		}

	}

}
