/*
 * Removes a product from the inventory. After the inherited execute runs, the product's name is
 * read from its definition file and its node is deleted. Once no product nodes remain, the
 * inventory file itself is deleted.
 */
package jp.calledex.installer.tools.inventory;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import jp.calledex.installer.util.OpenStandiaXmlFile;

import org.xml.sax.SAXException;

public class UnInstall extends AbstractInventory {
    
    public UnInstall(){
        super();
    }
    
    @Override
    public void execute(String no, File stackXml) throws IOException, ParserConfigurationException, SAXException, TransformerException{
        
        super.execute(no, stackXml);
        
        File productXml = OpenStandiaXmlFile.getProductFilePath(stackXml, no);
        
        Map<String, String> productXmlMap = OpenStandiaXmlFile.getProductXmlProperties(stackXml, productXml);
        
        // Only the name is needed here; the version plays no part in removal.
        String productName = productXmlMap.get(PRODUCT_NAME);
        
        deleteProductNode(productName);
        
        int installedProductNum = getProductNodeNum();
        if(installedProductNum <= 0){
            deleteInventoryFile();
        }
    }
}
