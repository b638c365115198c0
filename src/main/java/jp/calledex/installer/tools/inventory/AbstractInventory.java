/*
 * Keeps an XML inventory of installed applications and products under a stack root element.
 * execute reads stack.xml, finds the inventory path from the OpenStandia home that stack.xml
 * names, and creates the file from a classpath template on first use. It then records the stack's
 * application and version. stackXmlMap, openStandiaHomeDir and inventory are set by execute and
 * read by the node methods, so execute must run first. Each lookup, write or delete parses the
 * whole file again, edits the DOM and, for changes, rewrites the whole file; nothing is cached
 * between calls.
 */
package jp.calledex.installer.tools.inventory;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import jp.calledex.installer.util.OpenStandiaXmlFile;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.xml.sax.SAXException;

/**
 * Base for the inventory commands. Entries are matched by name after trimming and ignoring case,
 * and the first match wins.
 */
public abstract class AbstractInventory {

	/** OpenStandia未インストール時のバージョン */
	protected static final String NOT_INSTALLED_VALUE = "NOT_INSTALLED";

	/** インベントリファイルテンプレートのパス付きファイル名 */
	protected static final String INVENTORY_TEMPLATE_XML_FILE_PATH_NAME
			= "jp/calledex/installer/tools/inventory/openstandia-inventory-template.xml";

	/**
	 * Keys into the map that OpenStandiaXmlFile builds from stack.xml; execute uses the two
	 * application keys to register the stack's own application.
	 */
	protected static final String STACK_APPLICATION_NAME_KEY = "stack.application.name";
	protected static final String STACK_APPLICATION_VER_KEY = "stack.application.ver";
	/**
	 * The product keys are declared for subclasses; nothing in this class reads them.
	 */
	protected static final String PRODUCT_NAME = "product.name";
	protected static final String PRODUCT_VER = "product.ver";

	/** エラーメッセージ */
	protected static final String ERR_MSG_FAILED_READ_FILE = "ファイル読み込みに失敗しました。 : [%s]";
	/** 情報メッセージ：アプリケーション名がnull */
	protected static final String WARN_MSG_APPLICATION_NAME_IS_NULL = "アプリケーション名がnullです。";
	/** 情報メッセージ：アプリケーションのバージョンがnull */
	protected static final String WARN_MSG_APPLICATION_VERSION_IS_NULL = "アプリケーションのバージョンがnullです。";
	/** 情報メッセージ：プロダクト名がnull */
	protected static final String WARN_MSG_PRODUCT_NAME_IS_NULL = "プロダクト名がnullです。";
	/** 情報メッセージ：プロダクトのバージョンがnull */
	protected static final String WARN_MSG_PRODUCT_VERSION_IS_NULL = "プロダクトのバージョンがnullです。";

	/**
	 * Properties parsed from stack.xml by execute; null until execute has run.
	 */
	protected Map<String, String> stackXmlMap;
	/**
	 * OpenStandia home directory taken from stackXmlMap, from which execute builds the inventory
	 * path.
	 */
	protected String openStandiaHomeDir;
	/**
	 * Absolute path of the inventory file. Every node method reads and writes this file, so
	 * execute must set it first.
	 */
	protected File inventory;

	/**
	 * インベントリファイル作成処理。<br>
	 * 各クラスで共通の処理を呼び出す。
	 *
	 * @param stackXml
	 * @throws IOException
	 * @throws ParserConfigurationException
	 * @throws SAXException
	 * @throws TransformerException
	 */
	public void execute(String no, File stackXml) throws IOException, ParserConfigurationException,
				SAXException, TransformerException {

		// stack.xmlファイルからプロパティ読込
		stackXmlMap = OpenStandiaXmlFile.getStackXmlProperties(stackXml);
		// OpenStandiaHomeディレクトリの読込
		openStandiaHomeDir = OpenStandiaXmlFile.getOpenStandiaHome(stackXmlMap);
		// インベントリファイルの設定
		String inventoryFilePath = OpenStandiaXmlFile.getInventoryFilePath(openStandiaHomeDir);
		// The first argument is not read here. Making the path absolute lets getParentFile return
		// a real folder even for a relative path such as inventory.xml, whose plain parent is
		// null. On first run the template is copied, its application named OpenStandia/Installer
		// and its product named name are deleted, and then the stack's application is written.
		inventory = new File(inventoryFilePath).getAbsoluteFile();

		// インベントリファイルが存在しない場合、テンプレートからファイルを作成し、テンプレートのノードを削除する
		if (!inventory.exists() || !inventory.isFile()) {
			// インベントリファイルの作成
			createInventoryFile();
			// applicationsノード内の"OpenStandia/Installer"のapplication要素を削除
			deleteApplicationNode("OpenStandia/Installer");
			// productsノード内の"name"のproduct要素を削除
			deleteProductNode("name");
		}

		// アプリケーション名の読込
		String applicationName = stackXmlMap.get(STACK_APPLICATION_NAME_KEY);
		// アプリケーションバージョンの読込
		String applicationVer = stackXmlMap.get(STACK_APPLICATION_VER_KEY);
		// アプリケーションノードを追加（存在する場合は更新）する
		writeApplicationNode(applicationName, applicationVer);
	}

	/**
	 * インベントリファイル作成処理。<br>
	 * インベントリファイルが存在しない場合、テンプレートからインベントリファイルを作成する<br>
	 *
	 * @throws IOException 入出力エラーの場合
	 * @throws SAXException
	 * @throws ParserConfigurationException
	 * @throws TransformerException
	 */
	protected void createInventoryFile() throws IOException, SAXException, ParserConfigurationException, TransformerException {

		// Both streams start null. In the finally block each close is wrapped in its own catch, so
		// a failed or never-opened stream does not hide the exception from parsing or writing.
		InputStream stream = null;
		OutputStream output = null;

		try {
			// インベントリファイルテンプレートリソースのインプットストリームを取得
			stream = getResourceInputStream(INVENTORY_TEMPLATE_XML_FILE_PATH_NAME);

			// DocumentBuilderFactoryを生成
			DocumentBuilderFactory dbfactory = DocumentBuilderFactory.newInstance();

			// DocumentBuilderを生成
			DocumentBuilder builder = dbfactory.newDocumentBuilder();

			// インプットストリームからの入力をDocumentインスタンスに設定
			Document xtree = builder.parse(stream);

			//親ディレクトリの作成
			File parentDirFile = inventory.getParentFile();
			// Creates any missing parent folders so the FileOutputStream below can open the file.
			// The return value is ignored, so a failed mkdirs shows up as the
			// FileNotFoundException from that open.
			parentDirFile.mkdirs();

			// インベントリファイルが存在しない場合、作成する。
			// 作成されたファイルはインプットストリームの内容で作成される
			output = new FileOutputStream(inventory);

			StreamResult result = new StreamResult(output);

			DOMSource source = new DOMSource(xtree);

			// TransformerFactoryを生成
			TransformerFactory transFactory = TransformerFactory.newInstance();

			// Transformerを生成
			Transformer transformer = transFactory.newTransformer();

			// An identity Transformer with no output properties writes the parsed template to the
			// new file as it is, without the four-space indentation that writeInventoryFile
			// applies.
			transformer.transform(source, result);
		} finally {
			try {
				output.close();
			} catch (Exception e){}
			try {
				stream.close();
			} catch (Exception e){}

		}

	}

	/**
	 * ファイル削除処理。<br>
	 * インベントリファイルとその親ディレクトリを削除する。
	 * 親ディレクトリ内にインベントリファイル以外のファイルが存在する場合、削除しない。
	 */
	protected void deleteInventoryFile() {

		// Deletes the file first so its parent directory can become empty. The directory is then
		// removed only when nothing else remains in it, so a folder holding another file beside
		// the inventory is kept. Does nothing before execute has set inventory.
		if (inventory != null) {
			deleteFile(inventory);
			File parentDirFile = inventory.getParentFile();
			// If the file could not be deleted and was only scheduled for removal at exit, the
			// directory still lists it and is left in place.
			deleteDirectory(parentDirFile);
		}

	}

	/**
	 * アプリケーションノード作成→更新処理。<br>
	 * ・指定したアプリケーション名が存在しない場合、ノードを新規に作成する。<br>
	 * ・存在する場合、アプリケーションノードの値を更新する
	 *
	 * @param name アプリケーション名
	 * @param version アプリケーションバージョン
	 * @throws ParserConfigurationException
	 * @throws SAXException
	 * @throws IOException
	 * @throws TransformerException
	 */
	protected void writeApplicationNode(String name, String version) throws ParserConfigurationException, SAXException, IOException, TransformerException {

		// A null name or version writes nothing and only prints a warning to standard output. With
		// both present, the file is read, the matching entry is updated or a new one appended, and
		// the file is written back.
		if (name == null) {

			// 引数nullの場合は、以降の処理を行わない
			System.out.println(WARN_MSG_APPLICATION_NAME_IS_NULL);

		} else if (version != null) {

			// インベントリファイル読み込み
			Document xtree = readInventoryFile(inventory);

			// stack段取得
			NodeList stackList = xtree.getElementsByTagName("stack");

			// applications段取得
			NodeList applicationsList = ((Element)stackList.item(0)).getElementsByTagName("applications");

			// applications配下段要素から、application要素を取得
			NodeList applicationList = ((Element)applicationsList.item(0)).getElementsByTagName("application");

			// Set once a matching entry is updated, so the append step below is skipped and no
			// duplicate entry is created.
			boolean updateFlag = false;

			// applications配下段のapplication配下段から、nameノード値を取得し、引数nameと一致しているか比較
			int applicationLength = applicationList.getLength();
			for (int i = 0; i < applicationLength; i++) {

				// application
				Node applicationName = ((Element)applicationList.item(i)).getElementsByTagName("name").item(0);
				// Requires each application's name element to hold its text as the first child.
				String applicationValue = applicationName.getFirstChild().getNodeValue();

				// 指定したアプリケーション名が存在しない場合、次ループへ。
				if (!applicationValue.trim().equalsIgnoreCase(name.trim())) {
					// Matching trims both sides and ignores case: a stored " App1 " matches the
					// argument "app1".
					continue;
				}

				// ノード内の要素値を更新する
				applicationName.getFirstChild().setNodeValue(name);

				// ver取得
				Node applicationVer = ((Element)applicationList.item(i)).getElementsByTagName("ver").item(0);
				// The stored name has already been overwritten with the argument, so in the
				// example " App1 " becomes "app1". The version text is then replaced in place.
				applicationVer.getFirstChild().setNodeValue(version);

				updateFlag = true;
				// Stops at the first match; later entries with an equal name stay as they are.
				break;

			}

			// ノードを追加
			if (!updateFlag) {

				//新しいapplication要素を作成
				Element applicationElement = xtree.createElement("application");

				// name要素を作成
				Element nameElement = xtree.createElement("name");
				// The new entry is built as an application holding name and then ver, the same
				// shape the lookup loops read back.
				Text nameText = xtree.createTextNode(name);
				nameElement.appendChild(nameText);

				// ver要素を作成
				Element verElement = xtree.createElement("ver");
				Text verText = xtree.createTextNode(version);
				verElement.appendChild(verText);

				//作成したname要素をapplication要素に追加
				applicationElement.appendChild(nameElement);

				//作成したver要素をapplication要素に追加
				applicationElement.appendChild(verElement);

				//applications要素にapplication要素を追加
				applicationsList.item(0).appendChild(applicationElement);

			}

			//更新内容をファイルに書き込む
			writeInventoryFile(xtree, inventory);

		} else {

			// 引数nullの場合は、以降の処理を行わない
			System.out.println(WARN_MSG_APPLICATION_VERSION_IS_NULL);

		}

	}

	/**
	 * プロダクトノード作成→更新処理。<br>
	 * ・指定したプロダクト名が存在しない場合、ノードを新規に作成する。<br>
	 * ・存在する場合、プロダクトノードの値を更新する
	 *
	 * @param productName プロダクト名
	 * @param productVer プロダクトバージョン
	 * @throws ParserConfigurationException
	 * @throws SAXException
	 * @throws IOException
	 * @throws TransformerException
	 */
	protected void writeProductNode(String productName, String productVer) throws ParserConfigurationException, SAXException, IOException, TransformerException {

		// Same flow as writeApplicationNode, but under products/product. A null argument prints a
		// warning and leaves the file untouched. Otherwise the first matching product is updated
		// or a new one appended, and the file is rewritten.
		if (productName == null) {

			// 引数nullの場合は、以降の処理を行わない
			System.out.println(WARN_MSG_PRODUCT_NAME_IS_NULL);

		} else if (productVer != null) {

			// インベントリファイル読み込み
			Document xtree = readInventoryFile(inventory);

			// stack段取得
			NodeList stackList = xtree.getElementsByTagName("stack");

			// products段取得
			NodeList productsList = ((Element)stackList.item(0)).getElementsByTagName("products");

			// products配下段要素から、product要素を取得
			NodeList productList = ((Element)productsList.item(0)).getElementsByTagName("product");

			boolean updateFlag = false;

			// products配下段のproduct配下段から、nameノード値を取得し、引数productNameと一致しているか比較
			int productLength = productList.getLength();
			for (int i = 0; i < productLength; i++) {

				// product
				Node productNameNode = ((Element)productList.item(i)).getElementsByTagName("name").item(0);
				// Requires each product's name element to hold its text as the first child.
				String productValue = productNameNode.getFirstChild().getNodeValue();

				// 指定したプロダクト名が存在しない場合、次ループへ。
				if (!productValue.trim().equalsIgnoreCase(productName.trim())) {
					// Same trimmed, case-insensitive match as the application methods. After an
					// update the stored name is the argument exactly as given.
					continue;
				}

				// ノード内の要素値を更新する
				productNameNode.getFirstChild().setNodeValue(productName);

				// ver取得
				Node productVerNode = ((Element)productList.item(i)).getElementsByTagName("ver").item(0);
				productVerNode.getFirstChild().setNodeValue(productVer);
				updateFlag =true;
				// Only the first matching product is changed.
				break;
			}

			//ノードを追加
			if (!updateFlag) {

				//新しいproduct要素を作成
				Element productElement = xtree.createElement("product");

				// name要素を作成
				Element nameElement = xtree.createElement("name");
				// The appended product holds name and then ver, matching what getProductVerNode
				// reads.
				Text nameText = xtree.createTextNode(productName);
				nameElement.appendChild(nameText);

				// ver要素を作成
				Element verElement = xtree.createElement("ver");
				Text verText = xtree.createTextNode(productVer);
				verElement.appendChild(verText);

				//作成したname要素をproduct要素に追加
				productElement.appendChild(nameElement);

				//作成したver要素をproduct要素に追加
				productElement.appendChild(verElement);

				//products要素にproduct要素を追加
				productsList.item(0).appendChild(productElement);

			}

			//更新内容をファイルに書き込む
			writeInventoryFile(xtree, inventory);

		} else {

			// 引数nullの場合は、以降の処理を行わない
			System.out.println(WARN_MSG_PRODUCT_VERSION_IS_NULL);

		}

	}

	/**
	 * アプリケーションノード削除処理。<br>
	 * 指定したアプリケーション名が存在する場合、ノードを削除する。
	 *
	 * @param applicationName アプリケーション名
	 * @throws ParserConfigurationException
	 * @throws SAXException
	 * @throws IOException
	 * @throws TransformerException
	 */
	protected void deleteApplicationNode(String applicationName) throws ParserConfigurationException, SAXException, IOException, TransformerException {

		// Removes the first application whose trimmed name equals the argument, ignoring case.
		// When none matches, the file is still rewritten, which applies writeInventoryFile's
		// indentation without changing any entries.
		if (applicationName != null) {

			// インベントリファイル読み込み
			Document xtree = readInventoryFile(inventory);

			// stack段取得
			NodeList stackList = xtree.getElementsByTagName("stack");

			// applications段取得
			NodeList applicationsList = ((Element)stackList.item(0)).getElementsByTagName("applications");

			// applications配下段要素から、application要素を取得
			NodeList applicationList = ((Element)applicationsList.item(0)).getElementsByTagName("application");

			// applications配下段のapplication配下段から、nameノード値を取得し、引数applicationNameと一致しているか比較
			int applicationLength = applicationList.getLength();
			for (int i = 0; i < applicationLength; i++) {

				// application
				Node applicationNameNode = ((Element)applicationList.item(i)).getElementsByTagName("name").item(0);
				String applicationValue = applicationNameNode.getFirstChild().getNodeValue();
				if (!applicationValue.trim().equalsIgnoreCase(applicationName.trim())) {
					continue;
				}

				// ノードを削除する
				Node parentNode = applicationList.item(i).getParentNode();
				// The loop breaks at once because getElementsByTagName returns a live list, so
				// after the removal index i would point at the next entry.
				parentNode.removeChild(applicationList.item(i));
				break;
			}

			//更新内容をファイルに書き込む
			writeInventoryFile(xtree, inventory);

		} else {

			// 引数nullの場合は、以降の処理を行わない
			System.out.println(WARN_MSG_APPLICATION_NAME_IS_NULL);

		}

	}

	/**
	 * プロダクトノード削除処理。<br>
	 * 指定したプロダクト名が存在する場合、ノードを削除する。
	 *
	 * @param productName プロダクト名
	 * @throws ParserConfigurationException
	 * @throws SAXException
	 * @throws IOException
	 * @throws TransformerException
	 */
	protected void deleteProductNode(String productName) throws ParserConfigurationException, SAXException, IOException, TransformerException {

		// Mirrors deleteApplicationNode for products; a null name prints a warning and leaves the
		// file untouched.
		if (productName != null) {

			// インベントリファイル読み込み
			Document xtree = readInventoryFile(inventory);

			// stack段取得
			NodeList stackList = xtree.getElementsByTagName("stack");

			// products段取得
			NodeList productsList = ((Element)stackList.item(0)).getElementsByTagName("products");

			// products配下段要素から、product要素を取得
			NodeList productList = ((Element)productsList.item(0)).getElementsByTagName("product");

			// products配下段のproduct配下段から、nameノード値を取得し、引数productNameと一致しているか比較
			int productLength = productList.getLength();
			for (int i = 0; i < productLength; i++) {

				// product
				Node productNameNode = ((Element)productList.item(i)).getElementsByTagName("name").item(0);
				String productValue = productNameNode.getFirstChild().getNodeValue();
				if (!productValue.trim().equalsIgnoreCase(productName.trim())) {
					continue;
				}

				// ノードを削除する
				Node parentNode = productList.item(i).getParentNode();
				// Breaks right after the removal, since the live productList has shifted down by
				// one.
				parentNode.removeChild(productList.item(i));
				break;
			}

			//更新内容をファイルに書き込む
			writeInventoryFile(xtree, inventory);

		} else {

			// 引数nullの場合は、以降の処理を行わない
			System.out.println(WARN_MSG_PRODUCT_NAME_IS_NULL);

		}

	}

	/**
	 * 指定したプロダクト名が存在するか判定する。<br>
	 *
	 * @param productName プロダクト名
	 * @return true：存在する false：存在しない
	 * @throws ParserConfigurationException
	 * @throws SAXException
	 * @throws IOException
	 * @throws TransformerException
	 */
	protected boolean existsProductNode(String productName) throws ParserConfigurationException, SAXException, IOException, TransformerException {

		// A product counts as present whenever its recorded version differs from
		// NOT_INSTALLED_VALUE. A product with no entry and one whose ver text equals that constant
		// both give false.
		String ver = getProductVerNode(productName);
		if (ver.equals(NOT_INSTALLED_VALUE)) {
			return false;
		} else {
			return true;
		}

	}

	/**
	 * アプリケーションノード存在チェック処理。<br>
	 * 指定したアプリケーション名のバージョン値を返す
	 *
	 * @param applicationName アプリケーション名
	 * @throws ParserConfigurationException
	 * @throws SAXException
	 * @throws IOException
	 */
	protected String getApplicationVerNode(String applicationName) throws ParserConfigurationException, SAXException, IOException {

		// Starts as the not-installed marker and stays so when inventory is unset, the name is
		// null or no entry matches. Callers compare the result with NOT_INSTALLED_VALUE, not with
		// null.
		String ver = NOT_INSTALLED_VALUE;

		// インベントリファイルが設定、及び、引数がNULLではない事を確認
		if (inventory != null && applicationName != null) {

			// インベントリファイル読み込み
			Document xtree = readInventoryFile(inventory);

			// stack段取得
			NodeList stackList = xtree.getElementsByTagName("stack");

			// applications段取得
			NodeList applicationsList = ((Element)stackList.item(0)).getElementsByTagName("applications");

			// applications配下段要素から、application要素を取得
			NodeList applicationList = ((Element)applicationsList.item(0)).getElementsByTagName("application");

			// applications配下段のapplication配下段から、nameノード値を取得し、引数applicationNameと一致しているか比較
			int applicationLength = applicationList.getLength();
			for (int i = 0; i < applicationLength; i++) {

				// application
				Node applicationNameNode = ((Element)applicationList.item(i)).getElementsByTagName("name").item(0);
				String applicationValue = applicationNameNode.getFirstChild().getNodeValue();
				if (!applicationValue.trim().equalsIgnoreCase(applicationName.trim())) {
					continue;
				}

				// ver取得
				Node applicationVer = ((Element)applicationList.item(i)).getElementsByTagName("ver").item(0);
				// Returns the stored version text as written, without trimming.
				ver = applicationVer.getFirstChild().getNodeValue();
				break;

			}

		}

		return ver;

	}

	/**
	 * プロダクトノード存在チェック処理<br>
	 * 指定したプロダクト名が存在する場合、ノードのバージョン値を返す
	 *
	 * @param productName プロダクト名
	 * @throws ParserConfigurationException
	 * @throws SAXException
	 * @throws IOException
	 * @throws TransformerException
	 */
	protected String getProductVerNode(String productName) throws ParserConfigurationException, SAXException, IOException, TransformerException {

		// Unlike getApplicationVerNode, this does not test inventory for null, so execute must
		// have run. A null name returns the marker without reading the file.
		String ver = NOT_INSTALLED_VALUE;

		if (productName != null) {

			// インベントリファイル読み込み
			Document xtree = readInventoryFile(inventory);

			// stack段取得
			NodeList stackList = xtree.getElementsByTagName("stack");

			// products段取得
			NodeList productsList = ((Element)stackList.item(0)).getElementsByTagName("products");

			// products配下段要素から、product要素を取得
			NodeList productList = ((Element)productsList.item(0)).getElementsByTagName("product");

			// products配下段のproduct配下段から、nameノード値を取得し、引数productNameと一致しているか比較
			int productLength = productList.getLength();
			for (int i = 0; i < productLength; i++) {

				// product
				Node productNameNode = ((Element)productList.item(i)).getElementsByTagName("name").item(0);
				String productValue = productNameNode.getFirstChild().getNodeValue();
				if (!productValue.trim().equalsIgnoreCase(productName.trim())) {
					continue;
				}

				// ver取得
				Node productVerNode = ((Element)productList.item(i)).getElementsByTagName("ver").item(0);
				// The first matching product's version text is returned untrimmed.
				ver = productVerNode.getFirstChild().getNodeValue();
				break;

			}

		}

		return ver;
	}

	/**
	 * プロダクト名の登録数を返す
	 *
	 * @return プロダクトの登録数
	 * @throws ParserConfigurationException
	 * @throws SAXException
	 * @throws IOException
	 */
	protected int getProductNodeNum() throws ParserConfigurationException, SAXException, IOException {

		// インベントリファイル読み込み
		Document xtree = readInventoryFile(inventory);

		// stack段取得
		NodeList stackList = xtree.getElementsByTagName("stack");

		// products段取得
		NodeList productsList = ((Element)stackList.item(0)).getElementsByTagName("products");

		// products配下段要素から、product要素を取得
		NodeList productList = ((Element)productsList.item(0)).getElementsByTagName("product");

		// Counts every product element below the first products element, since
		// getElementsByTagName searches all descendants.
		return productList.getLength();

	}

	/**
	 *  XMLファイルを読み込み、Documentインスタンスを取得する。
	 *
	 * @param inventory ファイルオブジェクト
	 * @return Documentインスタンス
	 * @throws ParserConfigurationException
	 * @throws SAXException
	 * @throws IOException
	 */
	protected Document readInventoryFile(File inventory) throws ParserConfigurationException, SAXException, IOException {

		// Builds a fresh parser on each call. The two SAX features below stop external general and
		// parameter entities from being resolved while parsing.
		DocumentBuilderFactory dbfactory = DocumentBuilderFactory.newInstance();
		// 外部エンティティは読み込まない
		dbfactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		dbfactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		DocumentBuilder builder = dbfactory.newDocumentBuilder();
		// Parses straight from the file; a missing or malformed inventory reaches the caller as an
		// IOException or SAXException.
		return builder.parse(inventory);
	}

	/**
	 * 指定したDocumentインスタンスをXMLファイルに書き込む<br>
	 *
	 * @param xtree Documentインスタンス
	 * @param outputFile ファイルオブジェクト
	 * @throws FileNotFoundException
	 * @throws TransformerException
	 */
	protected void writeInventoryFile(Document xtree, File outputFile) throws FileNotFoundException, TransformerException {

		// Writes the whole DOM over outputFile. The previous contents are truncated, because
		// FileOutputStream opens without append.
		DOMSource source = new DOMSource(xtree);

		OutputStream output = null;

		try {
			output = new FileOutputStream(outputFile);

			Result result = new StreamResult(output);

			// TransformerFactoryクラスのインスタンスを生成
			TransformerFactory transFactory = TransformerFactory.newInstance();

			// Transformerオブジェクトを生成
			Transformer transformer = transFactory.newTransformer();
			// Turns on indentation; the indent-amount property below sets four spaces per level.
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");
			transformer.setOutputProperty(OutputKeys.METHOD, "xml");
			transformer.setOutputProperty("{http://xml.apache.org/xalan}indent-amount", "4");

			transformer.transform(source, result);
		} finally {
			try {
				// Close errors, including the null stream left by a failed open, are ignored so
				// that a FileNotFoundException or TransformerException from above reaches the
				// caller.
				output.close();
			} catch (Exception e){}
		}

	}

	/**
	 * リソースファイルパスを返す。
	 *
	 * @param filePath リソースファイルパス
	 * @return リソースファイルパス
	 * @throws IOException 入出力エラーが発生した場合
	 */
	protected String getResourcePath(String filePath) throws IOException {

		// Looks up the resource through the thread's context class loader, falling back to the
		// loader of the runtime class. If neither exists, or there is no resource at that path, it
		// throws an IOException naming the path.
		ClassLoader cl = Thread.currentThread().getContextClassLoader();

		if (cl == null) {
			cl = getClass().getClassLoader();
		}

		if (cl == null) {
			throw new IOException(String.format(ERR_MSG_FAILED_READ_FILE, filePath));
		}

		URL url = cl.getResource(filePath);
		if (url == null) {
			throw new IOException(String.format(ERR_MSG_FAILED_READ_FILE, filePath));
		}

		// Returns only the path part of the resource URL, so a resource inside a jar gives a
		// string of the form file:/x.jar!/path rather than a filesystem path.
		return url.getPath();

	}

	/**
	 * リソースファイルのインプットストリームを取得する
	 *
	 * @param filePath リソースファイルパス
	 * @return リソースファイルのインプットストリーム
	 * @throws IOException 入出力エラーが発生した場合
	 */
	protected InputStream getResourceInputStream(String filePath) throws IOException {

		// Same loader order and error reporting as getResourcePath, but opens the resource. The
		// caller owns the returned stream and must close it, as createInventoryFile does in its
		// finally block.
		ClassLoader cl = Thread.currentThread().getContextClassLoader();
		if (cl == null) {
			cl = getClass().getClassLoader();
		}

		if (cl == null) {
			throw new IOException(String.format(ERR_MSG_FAILED_READ_FILE, filePath));
		}

		InputStream stream = cl.getResourceAsStream(filePath);
		if (stream == null) {
			throw new IOException(String.format(ERR_MSG_FAILED_READ_FILE, filePath));
		}

		return stream;
	}

	/**
	 * ファイルの削除処理。<br>
	 *
	 * @param target ファイルオブジェクト
	 */
	private void deleteFile(File target) {

		// flag stays false when delete throws, so a file that could not be removed now is
		// scheduled with deleteOnExit. Directories are skipped because isFile is checked first.
		boolean flag = false;

		// ファイルオブジェクトが存在し、
		if (target != null && target.isFile()) {

			// ファイルの削除を行う
			try {
				flag = target.delete();
			} catch (Exception e) {}

			if(!flag) {
				// 削除失敗の場合、VM終了時に削除する。
				try {
					target.deleteOnExit();
				} catch (Exception e) {}
			}
		}

	}

	/**
	 * ディレクトリの削除処理。<br>
	 * 指定したディレクトリは、空の場合のみ削除
	 *
	 * @param target ファイルオブジェクト
	 */
	private void deleteDirectory(File target) {

		// Removes the directory only when it is empty. Any failure is swallowed, and a failed
		// delete falls back to deleteOnExit.
		boolean flag = false;

		// ディレクトリオブジェクトが存在し、
		if (target != null && target.isDirectory()) {

			// list returns null when the directory cannot be read; that case is treated like an
			// empty directory, and deletion is attempted.
			String[] filesInTargetDir = target.list();

			// 指定したディレクトリが空の場合のみ、ディレクトリを削除する
			if (filesInTargetDir == null || filesInTargetDir.length == 0) {
				// ディレクトリの削除を行う
				try {
					flag = target.delete();
				} catch (Exception e) {}

				if(!flag) {
					// 削除失敗の場合、VM終了時に削除する。
					try {
						target.deleteOnExit();
					} catch (Exception e) {}
				}
			}
		}

	}

}
