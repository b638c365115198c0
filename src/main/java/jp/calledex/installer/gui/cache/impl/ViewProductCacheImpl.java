/*
 * Keeps one TreeMap per mode and sends every operation to the map that selectMap returns. Each
 * call locks only that map, so modes do not block each other, and clear locks the three maps one
 * after another rather than together. Because the maps are TreeMaps, keys are iterated in string
 * order.
 */
package jp.calledex.installer.gui.cache.impl;

import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import jp.calledex.installer.gui.cache.ViewProductCache;

/**
 * プロダクトの状態を保持するCacheクラス
 *
 */
public class ViewProductCacheImpl implements ViewProductCache {
	/**
	 * Same numbers as Setup's modes; any other value makes selectMap return null, and locking on
	 * null throws NullPointerException.
	 */
	public static final int MODE_INSTALL   = 0;
	public static final int MODE_UNINSTALL = 1;
	public static final int MODE_UPDATE    = 2;
	private Map<String, Boolean> installMap = new TreeMap<String, Boolean>();
	private Map<String, Boolean> uninstallMap = new TreeMap<String, Boolean>();
	private Map<String, Boolean> updateMap = new TreeMap<String, Boolean>();
	
	@Override
	public Boolean get(int mode, String key) {
		// The initial false is always overwritten, so a missing key returns null.
		Boolean flag = false;
		Map<String, Boolean> map = selectMap(mode);
		
		synchronized(map){
			flag = map.get(key);
		}
		return flag;
	}

	@Override
	public Boolean put(int mode, String key, Boolean value) {
		Boolean flag = null;
		Map<String, Boolean> map = selectMap(mode);
		
		synchronized(map){
			flag = map.put(key,value);
		}
		return flag;
	}

	@Override
	public boolean containsKey(int mode, String key) {
		Boolean flag = null;
		Map<String, Boolean> map = selectMap(mode);
		
		synchronized(map){
			flag = map.containsKey(key);
		}
		return flag;
	}
	@Override
	public void clear() {
		// 各Mapは、それぞれのMap自身で同期する
		synchronized(installMap){
			installMap.clear();
		}
		synchronized(uninstallMap){
			uninstallMap.clear();
		}
		synchronized(updateMap){
			updateMap.clear();
		}
	}
	
	@Override
	public int getProductNum(int mode) {
		int num = 0;
		Map<String, Boolean> map = selectMap(mode);
		
		synchronized(map){
			// Counts only entries whose value is true; false and null values are skipped.
			for (Iterator it = map.entrySet().iterator();it.hasNext();) {
				@SuppressWarnings("unchecked")
				Map.Entry<?, ?> entry = (Map.Entry)it.next();
				Object value = entry.getValue();
				if(value instanceof Boolean){
					boolean flag = ((Boolean)value).booleanValue();
					if(flag){
						num++;
					}
				}
			}
		}
		return num;
	}
	
	@Override
	public String getAllProductNo(int mode) {
		String allProductNo = "";
		Map<String, Boolean> map = selectMap(mode);

		synchronized(map){
			for (Iterator it = map.entrySet().iterator();it.hasNext();) {
				@SuppressWarnings("unchecked")
				Map.Entry<?, ?> entry = (Map.Entry)it.next();
				Object key = entry.getKey();
				Object value = entry.getValue();
				if(value instanceof Boolean){
					boolean flag = ((Boolean)value).booleanValue();
					if(flag){
						// Example: "1"→true, "10"→false, "2"→true gives "1,2," with a trailing
						// comma, in string order; no true entries gives "".
						allProductNo += key + ",";
					}
				}
			}
		}
		return allProductNo;
	}

	protected Map<String, Boolean> selectMap(int mode){
		if(mode == MODE_INSTALL){
			return installMap;
		} else if(mode == MODE_UNINSTALL){
			return uninstallMap;
		} else if(mode == MODE_UPDATE){
			return updateMap;
		} else {
			return null;
		}
	}
	
}
