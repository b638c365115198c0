/*
 * Takes a numeric mode, the stack definition path and a name from the command line, and dispatches
 * on the mode: 0 runs CheckApplication, 1 runs CheckProduct, and any other value throws
 * IllegalArgumentException.
 */
package jp.calledex.installer.tools.inventory;

import java.io.File;

public class ReadMain {

    /* 初期処理モード定数 */
    /** 処理モード：パッケージ適用確認. */
    private final static int MODE_GET_OPENSTANDIA_VERSION = 0;
    /** 処理モード：パッケージ適用確認. */
    private final static int MODE_GET_PRODUCT_VERSION = 1;
    
    private final static String INFO_MSG_UNKNOWN_MODE = "未知の処理モードです。 : [%d]";

    public static void main(String[] args) throws Throwable {
        
        /*
         * 動作種別による処理分配
         */
        try{
            // Before any check runs, a non-numeric mode throws NumberFormatException, and fewer
            // than three arguments throw ArrayIndexOutOfBoundsException.
            int iMode = Integer.parseInt(args[0]);
            String stackXmlPath = args[1];
            String name = args[2];
            
            File stackXml = new File(stackXmlPath);
            
            if(iMode == MODE_GET_OPENSTANDIA_VERSION){
                CheckApplication checkApplication = new CheckApplication();
                checkApplication.execute(name, stackXml);
                
            }else if(iMode == MODE_GET_PRODUCT_VERSION){
                AbstractInventory checkProduct = new CheckProduct();
                checkProduct.execute(name, stackXml);
                
            }else{
                String msg = String.format(INFO_MSG_UNKNOWN_MODE, iMode);
                throw new IllegalArgumentException(msg);
            }
            
        }catch(Throwable t){
            // Rethrown unchanged, so the process ends with the original exception.
            throw t;
            
        }
    }
}
