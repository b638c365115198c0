/*
 * Builds an Ant command line for one of four installer steps (pre-processing, download, install,
 * post-processing) and starts it as a background ProcessThread, with a WatchProcessThread that
 * interrupts it once a timeout passes. The public execXxx wrappers fill unused arguments with -1
 * or null and delegate to exec(int, ...), which picks the shell prefix for the OS and the build
 * file. exec(String[]) then rebuilds the child environment: it copies the current one, drops PATH,
 * ANT_HOME and SCRIPTS_DIR, and adds them back pointing under the working directory. Both threads
 * are already running when the ProcessThread is returned, so callers read output and the exit code
 * through it.
 */
package jp.calledex.installer.gui;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jp.calledex.installer.gui.thread.ProcessThread;
import jp.calledex.installer.gui.thread.WatchProcessThread;

public class Setup {
	/**
	 * 事前処理インストールタイプ番号。
	 */
	public static final int TYPE_INSTALL_BEFORE = 0;
	/**
	 * ダウンロードタイプ番号。
	 */
	public static final int TYPE_DOWNLOAD = 1;
	/**
	 * インストールタイプ番号。
	 */
	public static final int TYPE_INSTALL = 2;
	/**
	 * 事後処理インストールタイプ番号。
	 */
	public static final int TYPE_INSTALL_AFTER = 3;
	
	/**
	 * インストールモード番号。
	 */
	public static final int MODE_INSTALL = 0;
	/**
	 * アンインストールモード番号。
	 */
	public static final int MODE_UNINSTALL = 1;
	/**
	 * アップデートモード番号。
	 */
	public static final int MODE_UPDATE = 2;
	
	/**
	 * ANTモジュールディレクトリ。
	 */
	private static final String ANT_DIR = "lib/apache-ant-1.7.0/";
	
	/**
	 * スクリプトディレクトリ。
	 */
	private static final String SCRIPTS_DIR = "scripts/";
	
	/**
	 * Window環境の環境変数開始エスケープ文字。
	 */
	private static final String ESC_WINDOWS_START = "%";
	/**
	 * Window環境の環境変数終了エスケープ文字。
	 */
	private static final String ESC_WINDOWS_END = "%";
	
	/**
	 * Linux,UNIX環境の環境変数開始エスケープ文字。
	 */
	private static final String ESC_LINUX_START = "${";
	/**
	 * Linux,UNIX環境の環境変数終了エスケープ文字。
	 */
	private static final String ESC_LINUX_END = "}";
	
	/**
	 * 等号。
	 */
	private static final String EQUAL = "=";
	
	/**
	 * Windows環境を示す名称。
	 */
	private static final String OS_WINDOWS = "windows";
	
	/**
	 * ANTパラメータ「-f」。
	 */
	private static final String ARG_F = "-f";
	/**
	 * ANTパラメータ「-Dno=」。
	 */
	private static final String ARG_NO = "-Dno=";
	/**
	 * ANTパラメータ「-Dsub=」。
	 */
	private static final String ARG_SUB = "-Dsub=";
	/**
	 * ANTパラメータ「-Dmode=」。
	 */
	private static final String ARG_MODE = "-Dmode=";
	
	/**
	 * ANTパラメータ「-DstackXml=」。
	 */
	private static final String ARG_STACK_XML = "-DstackXml=";
	
	/**
	 * ANTパラメータ「-DinstalledNo=」。
	 */
	private static final String ARG_INSTALLED_NO = "-DinstalledNo=";
	
	/**
	 * ANTパラメータ「-DdownloadOnly=」。
	 */
	private static final String ARG_DOWNLOAD_ONLY = "-DdownloadOnly=";
	
	/**
	 * ダウンロード、インストール処理の外部プロセスのデフォルトタイムアウトミリ秒。
	 */
	private static final int DEFAULT_TIMEOUT_MS = 300000;
	
	/**
	 * プロセスタイムアウトシステムプロパティのキー。
	 */
	private static final String SYSTEM_PROPERTY_PROCESS_TIMEOUT_KEY = "processTimeout";
	
	/**
	 * 外部スクリプトを呼び出す場合に実行。
	 * 
	 * @param mode モード(0.インストールモード、1.アンインストールモード、2.アップデートモード)
	 * @return 事前処理実行処理バックグランドプロセス
	 * @throws IOException 入出力エラー
	 * @throws InterruptedException 実行中断エラー
	 */
	public static ProcessThread execInstallBefore(int mode)
		throws IOException, InterruptedException {
		// The pre-processing branch of exec reads only mode, so the -1 part and patch numbers and
		// the null list are never used.
		return exec(TYPE_INSTALL_BEFORE, -1, -1, mode, null);
	}
	
	/**
	 * 外部スクリプトを呼び出す場合に実行。
	 * @param no 実行部品番号
	 * @return ダウンロード実行処理バックグランドプロセス
	 * @throws IOException 入出力エラー
	 * @throws InterruptedException 実行中断エラー
	 */
	public static ProcessThread execDownload(int no)
		throws IOException, InterruptedException {
		// The download branch adds only -Dno, so the mode of -1 here is never read.
		return exec(TYPE_DOWNLOAD, no, -1, -1, null);
	}
	
	/**
	 * 外部スクリプトを呼び出す場合に実行。
	 * @param no 実行部品番号
	 * @param mode モード(0.インストールモード、1.アンインストールモード、2.アップデートモード)
	 * @param installedNoCsv インストール済み部品番号リストCSV形式
	 * @return インストール実行処理バックグランドプロセス
	 * @throws IOException 入出力エラー
	 * @throws InterruptedException 実行中断エラー
	 */
	public static ProcessThread execInstall(int no, int mode, String installedNoCsv)
		throws IOException, InterruptedException {
		// A patch number of -1 makes exec leave out -Dsub, because that argument is only added
		// when sub is 0 or more.
		return execInstall(no, -1, mode, installedNoCsv);
	}
	
	/**
	 * 外部スクリプトを呼び出す場合に実行。
	 * @param no 実行部品番号
	 * @param sub 実行部品パッチ番号
	 * @param mode モード(0.インストールモード、1.アンインストールモード、2.アップデートモード)
	 * @param installedNoCsv インストール済み部品番号リストCSV形式
	 * @return インストール実行処理バックグランドプロセス
	 * @throws IOException 入出力エラー
	 * @throws InterruptedException 実行中断エラー
	 */
	public static ProcessThread execInstall(int no, int sub, int mode, String installedNoCsv)
		throws IOException, InterruptedException {
		return exec(TYPE_INSTALL, no, sub, mode, installedNoCsv);
	}
	
	/**
	 * 外部スクリプトを呼び出す場合に実行。
	 * @param mode モード(0.インストールモード、1.アンインストールモード、2.アップデートモード)
	 * @return 事後処理実行処理バックグランドプロセス
	 * @throws IOException 入出力エラー
	 * @throws InterruptedException 実行中断エラー
	 */
	public static ProcessThread execInstallAfter(int mode)
		throws IOException, InterruptedException {
		return exec(TYPE_INSTALL_AFTER, -1, -1, mode, null);
	}
	
	/**
	 * 外部スクリプトを呼び出す場合に実行。
	 * @param type インストールタイプ(0.事前処理、1.ダウンロード、2.インストール、3.事後処理)
	 * @param no 部品番号
	 * @param sub パッチ番号
	 * @param mode モード(0.インストールモード、1.アンインストールモード、2.アップデートモード)
	 * @param installedNoCsv インストール済み部品番号リストCSV形式
	 * @return 外部実行処理バックグランドプロセス
	 * @throws IOException 入出力エラー
	 * @throws InterruptedException 実行中断エラー
	 */
	public static ProcessThread exec(int type, int no, int sub, int mode, String installedNoCsv)
		throws IOException, InterruptedException {
		
		List<String> cmdList = new ArrayList<String>();
		
		String osName = getOsName();
		
		// The OS name is already lowercased by getOsName, so "Windows 10" matches; any other name,
		// including an empty one, runs through sh.
		if(osName.contains(OS_WINDOWS)) {
			cmdList.add("cmd.exe");
			cmdList.add("/c");
			cmdList.add("call");
		} else {
			cmdList.add("sh");
		}
		
		// The debug property must be exactly "true" (case ignored), and only on Windows; "start"
		// follows "call", giving "cmd.exe /c call start ant ...", so that start launches ant in a
		// separate console.
		if(Boolean.valueOf(System.getProperty("debug")) && osName.contains(OS_WINDOWS)) {
			cmdList.add("start");
		}
		
		cmdList.add("ant");
		cmdList.add(ARG_F);
		
		// スクリプトディレクトリ
		String escScriptsDir = escEnvStr("SCRIPTS_DIR");
		
		// Any type other than 0, 1 or 3 falls to the install branch; for example type 2, no 3, sub
		// -1, mode 2, list "1,2" on Linux gives sh ant -f ${SCRIPTS_DIR}/install.xml -Dno=3
		// -Dmode=update -DinstalledNo="1,2".
		if(type == TYPE_INSTALL_BEFORE) {
			cmdList.add(escScriptsDir + "/install-before.xml");
			cmdList.add(ARG_MODE + getModeStr(mode));
		} else if(type == TYPE_INSTALL_AFTER) {
			cmdList.add(escScriptsDir + "/install-after.xml");
			cmdList.add(ARG_MODE + getModeStr(mode));
		} else if(type == TYPE_DOWNLOAD) {
			cmdList.add(escScriptsDir + "/download.xml");
			cmdList.add(ARG_NO + no);
		} else {
			cmdList.add(escScriptsDir + "/install.xml");
			cmdList.add(ARG_NO + no);
			if(sub >= 0) {
				cmdList.add(ARG_SUB + sub);
			}
			cmdList.add(ARG_MODE + getModeStr(mode));
			if(installedNoCsv != null) {
				// The quotes become part of this single argument, around the whole CSV.
				cmdList.add(ARG_INSTALLED_NO + "\"" + installedNoCsv + "\"");
			}
		}
		
		// The stack XML and download-only switches are added for every type, after the
		// type-specific arguments.
		String stackXmlFileName = System.getProperty("user.stackxmlfile.name");
		if(stackXmlFileName != null) {
			cmdList.add(ARG_STACK_XML + stackXmlFileName);
		}
		
		// ダウンロードのみモードスイッチ設定
		boolean downloadOnly = Boolean.valueOf(System.getProperty("downloadOnly"));
		if(downloadOnly) {
			cmdList.add(ARG_DOWNLOAD_ONLY + "true");
		}
		
		String[] cmds = cmdList.toArray(new String[0]);

		return exec(cmds);
	}
	
	
	/**
	 * 外部コマンドを実行する。
	 * @param cmds コマンド配列。
	 * @return 実行処理バックグランドプロセス
	 * @throws IOException 入出力エラー
	 * @throws InterruptedException 実行中断エラー
	 */
	public static ProcessThread exec(String[] cmds)
		throws IOException, InterruptedException {
		
		// 環境変数取得
		List<String> envpList = getEnvAll();
		// パス全取得
		int pathIndex = getIndexFromEnvList(envpList, "PATH");
		// The whole "name=value" entry is kept so new directories can be appended to it; because
		// the lookup ignores case, a Windows "Path=..." entry is found and its spelling is kept.
		String envPath = envpList.get(pathIndex);
		// PATH環境変数は外し別途設定
		removeFromEnvList(envpList, "PATH");
		// ANT_HOME環境変数の定義があれば外す
		removeFromEnvList(envpList, "ANT_HOME");
		// SCRIPTS_DIR環境変数の定義があれば外す
		removeFromEnvList(envpList, "SCRIPTS_DIR");
		// 上記以外の環境変数は変更しない
		// パス取得
		String path = System.getProperty("user.dir") + "/";
		
		String osName = getOsName();
		
		// ANT_HOME環境変数設定
		String envAntHome = "ANT_HOME" + EQUAL + path + ANT_DIR;
		// The earlier removals make sure ANT_HOME and SCRIPTS_DIR appear only once, holding these
		// values.
		envpList.add(envAntHome);
		
		// SCRIPTS_DIR環境変数設定
		String envScriptsDir = "SCRIPTS_DIR" + EQUAL + path + SCRIPTS_DIR;
		envpList.add(envScriptsDir);
		
		// PATH(antディレクトリ、スクリプトディレクトリ)指定
		if(osName.contains(OS_WINDOWS)) {
			// With user.dir C:\inst the entry becomes the old value plus
			// ";C:\inst/lib/apache-ant-1.7.0/bin;C:\inst/bin;", so the bundled ant is searched
			// after the existing PATH.
			envPath = envPath 
				+ ";" + path + ANT_DIR + "bin" 
				+ ";" + path + "bin" 
				+ ";";
		} else {
			envPath = envPath 
				+ ":" + path + ANT_DIR + "bin" 
				+ ":" + path + "bin"
				+ ":";
		}
		envpList.add(envPath);
		String[] envps = envpList.toArray(new String[0]);

		int processTimeout = getProcessTimeout();
		// The watcher is built around the process thread and started right after it, so the
		// timeout counts from launch; the method returns without waiting for the command to
		// finish.
		ProcessThread t = new ProcessThread(cmds, envps);
		WatchProcessThread terminator = new WatchProcessThread(t, processTimeout);
		t.start();
		terminator.start();
		return t;
	}
	
	/**
	 * 要求モードに対応する文字列を返す。
	 * 
	 * @param mode モード
	 * @return モード文字列
	 */
	protected static String getModeStr(int mode) {
		String modeStr = null;
		// Any value other than 1 or 2, including -1, maps to "install".
		if(mode == MODE_UNINSTALL) {
			modeStr = "uninstall";
		} else if(mode == MODE_UPDATE) {
			modeStr = "update";
		} else {
			modeStr = "install";
		}
		return modeStr;
	}
	
	/**
	 * 実行環境の環境変数を全て返す。
	 * @return 環境変数(名=値)リスト
	 */
	protected static List<String> getEnvAll() {
		List<String> envpList = new ArrayList<String>();
		// Each entry is turned into the "name=value" form that Runtime.exec takes for envp; the
		// list order follows the map's iteration order.
		final Map<String, String> envp = System.getenv();
		final Set<Map.Entry<String, String>> entrySet = envp.entrySet();
		final Iterator<Map.Entry<String, String>> ite = entrySet.iterator();

    	while(ite.hasNext()) {
    		final Map.Entry<String, String> next = ite.next();
    		String key = next.getKey();
    		String value = next.getValue();
    		String temp = key + EQUAL + value;
    		envpList.add(temp);
    	}
		return envpList;
	}
	
	/**
	 * 環境変数リストから要求名称に一致する環境変数のインデックスを返す。
	 * 
	 * @param envList 環境変数リスト
	 * @param name 要求環境変数名
	 * @return 環境変数リストインデックス(取得できなければ「-1」)
	 */
	protected static int getIndexFromEnvList(List<String> envList, String name) {
		int index = -1;
		if(envList == null || name == null) {
			return index;
		}
		
		int envSize = envList.size();
		for(int i = 0; i < envSize; i++) {
			String temp = envList.get(i);
			// Both sides are uppercased so "Path" matches "PATH", and the "=" appended to the name
			// stops "PATHEXT=..." from matching "PATH".
			temp = temp.toUpperCase();
			String upperName = name.toUpperCase();
			if(temp.startsWith(upperName + EQUAL)) {
				// Only the first matching entry is reported.
				return i;
			}
		}
		
		return index;
	}
	
	/**
	 * 環境変数リストから要求名称に一致する環境変数を削除する。
	 * 
	 * @param envList 環境変数リスト
	 * @param name 要求環境変数名
	 */
	protected static void removeFromEnvList(List<String> envList, String name) {
		int index = getIndexFromEnvList(envList, name);
		if(index > -1) {
			// Only the first match is removed, since the index comes from getIndexFromEnvList.
			envList.remove(index);
		}
	}
	
	/**
	 * OS種別名を取得する。
	 * @return OS種別名
	 */
	protected static String getOsName() {
		String osName = System.getProperty("os.name");
		if(osName == null) {
			// A missing os.name becomes an empty string, which takes the non-Windows branches
			// everywhere.
			osName = "";
		}
		osName = osName.toLowerCase();
		return osName;
	}
	
	/**
	 * 環境変数のエスケープ文字をOS種別毎にセットする。
	 * 
	 * @param targetStr　操作対象文字列(環境変数を保持)
	 * @return エスケープ文字を設定した文字列
	 */
	protected static String escEnvStr(final String targetStr) {
		String retStr = null;
		if(targetStr == null) {
			return retStr;
		}
		
		String osName = getOsName();
		// For example "SCRIPTS_DIR" becomes "%SCRIPTS_DIR%" on Windows and "${SCRIPTS_DIR}"
		// elsewhere; the variable itself is set in the child environment by exec(String[]).
		if(osName.contains(OS_WINDOWS)) {
			retStr = ESC_WINDOWS_START + targetStr + ESC_WINDOWS_END;
		} else {
			retStr = ESC_LINUX_START + targetStr + ESC_LINUX_END;
		}
		
		return retStr;
	}
	
	/**
	 * インストール、ダウンロード、ANT実行処理のタイムアウトlimitを返す。
	 * @return 実行処理タイムアウトlimit(msec)
	 */
	protected static int getProcessTimeout() {
		String timeoutStr = System.getProperty(SYSTEM_PROPERTY_PROCESS_TIMEOUT_KEY);
		int timeoutLimit = 0;
		try{
			// An absent property gives null and a non-numeric one a bad string; parseInt throws
			// for both and the catch falls back to 300000 ms (five minutes), while any parsable
			// int, for example "600000", is returned unchanged.
			timeoutLimit = Integer.parseInt(timeoutStr);
		}catch(Exception e) {
			timeoutLimit = DEFAULT_TIMEOUT_MS;
		}
		return timeoutLimit;
	}
}
