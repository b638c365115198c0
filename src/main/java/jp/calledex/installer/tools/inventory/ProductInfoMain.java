/*
 * Takes the stack file path, product placement number and mode as the first three arguments,
 * prints GetProductInfo's result to standard output, and rethrows any failure unchanged.
 */
package jp.calledex.installer.tools.inventory;

public class ProductInfoMain {

    /**
     * @param 0 スタック定義ファイルの絶対パス
     * @param 1 プロダクト配置番号
     * @param 2 インベントリモード(0=名称＋バージョン、1=名称、2=バージョン)
     */
    public static void main(String[] args) throws Throwable {
        
        try{
            String stackXmlPath = args[0];
            String productNo = args[1];
            String mode = args[2];
            
            GetProductInfo productInfo = new GetProductInfo();
            
            String info = productInfo.execute(stackXmlPath, productNo, mode);            
            
            System.out.println(info);
            
        }catch(Throwable t){
            throw t;
        }
    }
}
