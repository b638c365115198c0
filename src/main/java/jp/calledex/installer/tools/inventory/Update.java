/*
 * Uses Install's execute unchanged, so an update records name and version just like an install.
 */
package jp.calledex.installer.tools.inventory;

public class Update extends Install {
    
    
    public Update(){
        super();
        
    }

}
