/*
 * Reads stack and product definition XML files into flat property maps through an Ant Project and
 * ExtendsXmlProperty, and both public readers load the common.xml beside the stack file first.
 * getProductFilePath matches a placement number among the stack's numbered product entries and
 * resolves the stored path against the stack's directory. Files are re-read on every call, and the
 * inventory paths are built from an OS-specific home define.
 */
package jp.calledex.installer.util;

import java.io.File;
import java.util.Map;

import jp.calledex.tools.ant.taskdefs.ExtendsXmlProperty;

import org.apache.tools.ant.Project;

public class OpenStandiaXmlFile {

    /* OpenStandiaインストールディレクトリ名取得用define定数 */
    private static final String DEFINE_WINDOWS_OPENSTANDIA_INSTALLDIR_KEY = "define.windows.openStandia.installDir";
    private static final String DEFINE_LINUX_OPENSTANDIA_INSTALLDIR_KEY = "define.linux.openStandia.installDir";

    /* プロダクトXMLファイルパス取得用define定数 */
    private static final String STACK_PRODUCTS_PRODUCT_NUM_KEY = "stack.products.product.num";
    /**
     * Filled with a 1-based position; for example, 2 gives stack.products.product.2.no, and the
     * def key below uses the same position.
     */
    private static final String STACK_PRODUCTS_PRODUCT_NO_KEY = "stack.products.product.%d.no";
    private static final String STACK_PRODUCTS_PRODUCT_DEF_KEY = "stack.products.product.%d.def";

    /* インベントリ管理ファイル関連 */
    private static final String INVENTORY_XML_FILE_NAME = "openstandia-inventory.xml";
    private static final String INVENTORY_XML_DIR_NAME = "Inventory";

    private static final String WARN_FAILED_GET_PRODUCT_XML_PATH = "スタック定義ファイル[%s]よりプロダクト番号[%s]のプロダクト定義ファイルへのパスが取得ができません。";

    private OpenStandiaXmlFile() {
    }

    /**
     * スタックXMLファイルのプロパティを取得して返す。
     * 
     * @param stackXml スタックファイルのファイルオブジェクト
     * @return プロパティMap
     */
    public static Map<String, String> getStackXmlProperties(File stackXml) {
        String stackXmlDir = stackXml.getParent();

        // common.xml must sit beside the stack file, and it is loaded before the stack file into
        // the same map.
        File commonXml = new File(stackXmlDir + "/common.xml");

        // Mapに格納したいタイプを指定
        String moreTypes = "install-before, product, install-after, depend";

        return getXmlProperties(stackXml, commonXml, moreTypes);
    }

    /**
     * プロダクトXMLファイルのプロパティを取得して返す。
     * 
     * @param stackXml スタックファイルのファイルオブジェクト
     * @param productXml プロダクトファイルのファイルオブジェクト
     * @return プロパティMap
     */
    public static Map<String, String> getProductXmlProperties(File stackXml,
            File productXml) {
        // common.xml comes from the stack file's directory, not the product file's, so products
        // share the stack's common definitions.
        String stackXmlDir = stackXml.getParent();

        File commonXml = new File(stackXmlDir + "/common.xml");

        // Mapに格納したいタイプを指定
        String moreTypes = "pattern, file, exec, arg";

        return getXmlProperties(productXml, commonXml, moreTypes);
    }

    /**
     * スタックXMLファイルのプロパティMapからOpenStandiaのホームディレクトリを取得して返す。<br>
     * 取得値がnullの場合は、ファイルからの読み込みに失敗したことを意味する。
     * 
     * @param stackXmlMap スタックXMLファイルのプロパティマップ
     * @return OpenStandiaのホームディレクトリ(スラッシュ区切り表記)
     */
    public static String getOpenStandiaHome(Map<String, String> stackXmlMap) {

        // Case-sensitive match on "windows"; every other OS name selects the Linux key.
        String osName = SystemUtil.getOsName();

        String defineName = null;

        if (osName.contains("windows")) {
            defineName = DEFINE_WINDOWS_OPENSTANDIA_INSTALLDIR_KEY;
        } else {
            defineName = DEFINE_LINUX_OPENSTANDIA_INSTALLDIR_KEY;
        }

        // Null when the define is absent from the map.
        return stackXmlMap.get(defineName);
    }

    /**
     * インベントリ管理ファイルを含むディレクトリのパス取得
     * 
     * @param openStandiaHomeDir OpenStandiaのホームディレクトリ
     * @return インベントリ管理ディレクトリの絶対パス
     */
    public static String getInventoryDirPath(String openStandiaHomeDir) {

        // Plain concatenation, so home /opt/os gives /opt/os/Inventory and a null home gives
        // null/Inventory.
        return openStandiaHomeDir + "/" + INVENTORY_XML_DIR_NAME;
    }

    /**
     * インベントリ管理ファイルパス取得
     * 
     * @param openStandiaHomeDir OpenStandiaのホームディレクトリ
     * @return インベントリ管理ファイルの絶対パス
     */
    public static String getInventoryFilePath(String openStandiaHomeDir) {

        String inventoryFilePath = getInventoryDirPath(openStandiaHomeDir) + "/"
                + INVENTORY_XML_FILE_NAME;

        return inventoryFilePath;
    }

    /**
     * インベントリファイルが存在するかの判定をして結果を返す。
     * 
     * @param stackXmlMap スタックXMLファイルのプロパティマップ
     * @return true：インベントリファイルが存在する, false：該当ファイルが存在しない
     */
    public static boolean existsInventoryFile(Map<String, String> stackXmlMap) {
        String openStandiaHomeDir = getOpenStandiaHome(stackXmlMap);

        String inventoryFilePath = getInventoryFilePath(openStandiaHomeDir);

        // A relative path resolves against the working directory, and a directory at that path
        // does not count as the file.
        File inventory = new File(inventoryFilePath).getAbsoluteFile();

        /* ファイルが存在する場合 */
        if (inventory.exists() && inventory.isFile()) {
            return true;
        }

        return false;
    }

    /**
     * プロダクトXMLファイルのファイルオブジェクトを取得して返す。
     * 
     * @param stackXml スタックXMLのファイルオブジェクト
     * @param no プロダクト配置番号
     * @return プロダクトXMLのファイルオブジェクト
     */
    public static File getProductFilePath(File stackXml, String no) {

        // スタック定義ファイルのpropertyを取得
        Map<String, String> stackXmlMap = getStackXmlProperties(stackXml);

        // リストのうち、プロダクト番号に該当するものは何番目か取得
        int listNo = getListNo(stackXmlMap, no);

        // プロダクトxmlファイルパスを取得
        String stackProductsProductDefkey = String.format(
                STACK_PRODUCTS_PRODUCT_DEF_KEY, listNo);

        // When no entry matched, listNo is -1, so the key stack.products.product.-1.def is looked
        // up; unless the map holds it, this leads to the null branch below.
        String productPath = stackXmlMap.get(stackProductsProductDefkey);

        if (productPath == null) {
            String msg = String.format(WARN_FAILED_GET_PRODUCT_XML_PATH,
                    stackXml.getAbsolutePath(), no);
            System.out.println(msg);
            throw new IllegalArgumentException(msg);
        }

        // スタック定義XMLが存在するディレクトリ取得
        String stackXmlDir = stackXml.getParent();

        // The def value is taken as relative to the stack file's directory; for example,
        // products/app.xml beside /stacks/s.xml gives /stacks/products/app.xml.
        File productFile = new File(stackXmlDir + "/" + productPath);

        return productFile;
    }

    /**
     * スタック定義ファイルの要素集合の中で、指定のプロダクト番号を持つ要素が何番目かを取得する。<br>
     * 該当しない場合は-1を返す。
     * 
     * @param stackXmlMap プロパティMap
     * @param no プロダクト配置番号
     * @return 要素がn番目かを示す数値(0スタートではなく1スタート)
     */
    public static int getListNo(Map<String, String> stackXmlMap, String no) {

        String numStr = stackXmlMap.get(STACK_PRODUCTS_PRODUCT_NUM_KEY);

        // A missing or non-numeric count throws NumberFormatException, and a count of 0 or less
        // skips the loop and returns -1.
        int num = Integer.parseInt(numStr);

        int listNo = -1;

        // Entries are numbered 1 to num, so i+1 builds each key; with num 3, the keys .1.no to
        // .3.no are checked.
        for (int i = 0; i < num; i++) {
            String stackProductsProductNoKey = String.format(
                    STACK_PRODUCTS_PRODUCT_NO_KEY, i + 1);

            String listNoStr = stackXmlMap.get(stackProductsProductNoKey);

            // Compared as exact strings, and the first matching entry wins, so a duplicate number
            // later in the list is never reached. Entries without a no key are skipped.
            if (listNoStr != null && listNoStr.equals(no)) {
                listNo = i + 1;
                break;
            }
        }

        return listNo;
    }

    /**
     * xmlファイルのプロパティを取得して返す。
     * 
     * @param targetXml 対象xmlファイル
     * @param commonXml common.xmlファイル
     * @param moreTypes Mapに格納したいタイプ
     * @return プロパティMap
     */
    protected static Map<String, String> getXmlProperties(File targetXml,
            File commonXml, String moreTypes) {

        // A fresh Project per call collects the properties of both files, so nothing carries over
        // between calls.
        Project project = new Project();
        project.setName("OpenStandia");
        // プロジェクトの BaseDir を Ant のプロパティ名 "basedir" に設定.
        project.setBasedir("..");

        // common.xmlを処理
        ExtendsXmlProperty commonXmlProperty = new ExtendsXmlProperty();
        commonXmlProperty.setProject(project);
        commonXmlProperty.setFile(commonXml);
        commonXmlProperty.setSemanticAttributes(true);
        commonXmlProperty.setKeeproot(true);
        commonXmlProperty.setMoreTypes(moreTypes);
        // common.xml is executed first, so its properties are already in the project when the
        // target file is read.
        commonXmlProperty.execute();

        // 指定のXMLファイルを処理
        ExtendsXmlProperty xmlProperty = new ExtendsXmlProperty();
        xmlProperty.setProject(project);
        xmlProperty.setFile(targetXml);
        xmlProperty.setSemanticAttributes(true);
        xmlProperty.setKeeproot(true);
        xmlProperty.setMoreTypes(moreTypes);
        xmlProperty.execute();

        // The map also carries the basedir property set above, alongside the entries from both
        // files.
        Map<String, String> properties = project.getProperties();

        return properties;
    }
}
