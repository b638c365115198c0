/*
 * Declares a cache that holds a Boolean flag per product key in each mode, and can count or list
 * the keys flagged true.
 */
package jp.calledex.installer.gui.cache;

/**
 * プロダクトの状態保持Cacheインタフェース
 *
 */
public interface ViewProductCache {
	public Boolean get(int mode , String key);
	public Boolean put(int mode , String key, Boolean value);
	public boolean containsKey(int mode , String key);
	public void clear();
	public int getProductNum(int mode);
	public String getAllProductNo(int mode);
	
}
