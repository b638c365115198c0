/*
 * Builds a one-line description of a product placed in a stack definition. The stack file's
 * properties give the path of the product definition file at the given placement number. That
 * file's properties give the name and version, and the mode string picks which of them to format.
 * ProductInfoMain calls execute and prints the result.
 */
package jp.calledex.installer.tools.inventory;

import java.io.File;
import java.util.Map;

import jp.calledex.installer.util.OpenStandiaXmlFile;

/**
 * IVパッケージのインベントリモード(0=名称＋バージョン、1=名称のみ、2=バージョンのみ)<br>
 * 指定されたモードによって、プロダクト情報を表す文字列を作成する。
 */
public class GetProductInfo{
    
    private static final String PRODUCT_NAME_KEY = "product.name";
    private static final String PRODUCT_VER_KEY = "product.ver";
    /**
     * Modes are compared as exact strings, so "0" matches but " 0" or "00" does not.
     */
    private static final String MODE_NAME_VERSION = "0"; 
    private static final String MODE_NAME = "1"; 
    private static final String MODE_VERSION = "2";
    
    private static final String FORMAT_NAME_VERSION = "%s %s";
    private static final String FORMAT_NAME = "%s";
    private static final String FORMAT_VERSION = "%s";

    private static final String ERR_MSG_UNKNOWN_MODE = "未知のプロダクト情報モードです。 : [%s]";
    
    /**
     * コンストラクタ。<br>
     */
    public GetProductInfo(){
        
    }
    
    /**
     * "インベントリ対象のプロダクト情報"を含んだ文字列を作成して返す。<br>
     * 
     * @param stackXmlPath スタック定義ファイルの絶対パス
     * @param productNo プロダクト配置番号
     * @param mode プロダクト情報モード(0=名称＋バージョン、1=名称のみ、2=バージョンのみ)
     * @return "インベントリ対象のプロダクト情報"を含んだ文字列
     */
    public String execute(String stackXmlPath, String productNo, String mode){
        
        File stackXml = new File(stackXmlPath);
        
        File productXml = OpenStandiaXmlFile.getProductFilePath(stackXml, productNo);
        
        Map<String, String> productXmlMap = OpenStandiaXmlFile.getProductXmlProperties(stackXml, productXml);
        
        String name = productXmlMap.get(PRODUCT_NAME_KEY);
        String version = productXmlMap.get(PRODUCT_VER_KEY);
        
        // Stays null when mode is null, so a null mode returns null instead of throwing.
        String info = null;
        
        if(mode != null){
            if(mode.equals(MODE_NAME_VERSION)){
                // For example, name "Server" and version "2.1" give "Server 2.1". A key missing
                // from the product file is formatted as the text "null".
                info = String.format(FORMAT_NAME_VERSION, name, version);
            }else if(mode.equals(MODE_NAME)){
                info = String.format(FORMAT_NAME, name);
            }else if(mode.equals(MODE_VERSION)){
                info = String.format(FORMAT_VERSION, version);
            }else{
                throw new IllegalArgumentException(String.format(ERR_MSG_UNKNOWN_MODE, mode));
            }
        }
        
        return info;
    }
}
