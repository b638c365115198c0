/*
 * Returns the JVM's os.name system property in lower case, or an empty string when it is unset,
 * never null.
 */
package jp.calledex.installer.util;

public class SystemUtil {

    private SystemUtil() {
    }

    /**
     * OS名を小文字で取得する。取得できない場合は空文字を返す。
     * 
     * @return OS名(小文字)
     */
    public static String getOsName() {
        String osName = System.getProperty("os.name");
        if (osName == null) {
            osName = "";
        }
        return osName.toLowerCase();
    }
}
