/*
 * Writes a string to a new timestamp-named text file under a given directory, creating the
 * directory when needed.
 */
package jp.calledex.installer.util;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

public class LogUtil {

    /**
     * S is milliseconds without padding, so 5 ms adds one digit to the name and 500 ms adds three.
     */
    private static final String LOG_PREFIX_FORMAT = "yyyyMMddHHmmssS";

    private static final String LOG_FILE_FORMAT = "log-%s.txt";

    private LogUtil() {
    }

    /**
     * 指定した文字列を引数で指定したディレクトリにログとして出力する。
     * 
     * @param dir ログ出力先ディレクトリ
     * @param log 出力するログ文字列
     */
    public static void outputLog(String dir, String log)
            throws IOException {

        // A null or empty directory or log returns without creating anything.
        if (dir == null || dir.equals("") || log == null || log.equals("")) {
            return;
        }

        Date now = new Date();
        SimpleDateFormat format = new SimpleDateFormat(LOG_PREFIX_FORMAT);
        String postfix = format.format(now);

        String logFileName = String.format(LOG_FILE_FORMAT, postfix);

        File logFile = new File(dir + "/" + logFileName).getAbsoluteFile();

        File logDir = logFile.getParentFile();

        logDir.mkdirs();

        if (!logFile.exists()) {
            logFile.createNewFile();
        }

        FileWriter fw = null;
        BufferedWriter bw = null;
        PrintWriter pw = null;

        try {

            // FileWriter without append mode truncates, so a file with the same timestamp name is
            // overwritten.
            fw = new FileWriter(logFile);
            bw = new BufferedWriter(fw);
            pw = new PrintWriter(bw);

            pw.print(log);

        } finally {
            // Each close is guarded separately. If a writer was never created, its null reference
            // throws, the catch swallows that, and the remaining closes still run.
            try {
                pw.close();
            } catch (Exception e) {
            }
            try {
                bw.close();
            } catch (Exception e) {
            }
            try {
                fw.close();
            } catch (Exception e) {
            }
        }
    }
}
