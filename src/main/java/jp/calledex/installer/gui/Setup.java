/*
 * Builds a command line that runs Ant scripts for each installer phase (before-install, download,
 * check, install, after-install) and launches it on a background thread with a timeout watcher.
 * The public phase methods all pass into exec(int, ...), which picks a cmd.exe or sh prefix from
 * the OS name, chooses the script and -D properties by type, and appends flags taken from system
 * properties. exec(String[]) then rebuilds the child environment so ANT_HOME, SCRIPTS_DIR,
 * STACK_XML and PATH point under user.dir, and starts a ProcessThread together with a
 * WatchProcessThread. The script path is written as a SCRIPTS_DIR variable reference, matching the
 * entry placed in that environment.
 */
package jp.calledex.installer.gui;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import jp.calledex.installer.gui.thread.ProcessThread;
import jp.calledex.installer.gui.thread.WatchProcessThread;
import jp.calledex.installer.util.SystemUtil;

public class Setup{

	/**
	 * Type codes that choose the script branch in exec; any value not handled by an earlier
	 * branch, including TYPE_INSTALL, falls to the install branch.
	 */
	public static final int TYPE_INSTALL_BEFORE = 0;
	public static final int TYPE_DOWNLOAD       = 1;
	public static final int TYPE_CHECK          = 2;
	public static final int TYPE_INSTALL        = 3;
	public static final int TYPE_INSTALL_AFTER  = 4;
	
	/**
	 * Turned into the -Dmode text by getModeStr, where any unknown value becomes "install"; the
	 * numbers equal the MODE constants of ViewProductCacheImpl.
	 */
	public static final int MODE_INSTALL   = 0;
	public static final int MODE_UNINSTALL = 1;
	public static final int MODE_UPDATE    = 2;
	private static final String ANT_DIR = "lib/apache-ant-1.7.0/";
	private static final String SCRIPTS_DIR = "scripts/";
	private static final String ESC_WINDOWS_START = "%";
	private static final String ESC_WINDOWS_END = "%";
	private static final String ESC_LINUX_START = "${";
	private static final String ESC_LINUX_END = "}";
	private static final String EQUAL = "=";
	private static final String OS_WINDOWS = "windows";
	private static final String ARG_F = "-f";
	private static final String ARG_NO = "-Dno=";
	private static final String ARG_SUB = "-Dsub=";
	private static final String ARG_MODE = "-Dmode=";
	private static final String ARG_STACK_XML = "-DstackXml=";
	private static final String ARG_INSTALLED_NO = "-DinstalledNo=";
	private static final String ARG_DOWNLOAD_ONLY = "-DdownloadOnly=";
	private static final String ARG_CHECK_EXECUTE_IN_BOOT = "-DcheckExecuteInBoot=";

	/**
	 * 1000 * 60 * 5 = 300000 ms, used when the processTimeout system property is missing or not an
	 * integer.
	 */
	private static final int DEFAULT_TIMEOUT_MS = 1000 * 60 * 5; // 5分
	private static final String SYSTEM_PROPERTY_PROCESS_TIMEOUT_KEY= "processTimeout";

	/**
	 * <p>
	 * インストール前処理を起動します。
	 * </p>
	 * 
	 * @param mode モード[MODE_INSTALL : インストール, MODE_UNINSTALL : アンインストール]
	 * @return
	 * @throws IOException
	 * @throws InterruptedException
	 */
	public static ProcessThread execInstallBefore(int mode)
		throws IOException, InterruptedException{
		// no and sub are -1 and installedNo is null, so only the script and -Dmode are passed.
		return exec(Setup.TYPE_INSTALL_BEFORE,-1 , -1, mode, null);
	}
	/**
	 * Runs the check-installed target of install.xml for product index no, with the mode and an
	 * optional installed list.
	 */
	public static ProcessThread checkExecute(int no, int mode, String installedNo)
		throws IOException, InterruptedException{
		return exec(Setup.TYPE_CHECK, no, -1, mode, installedNo);
	}

	/**
	 * <p>
	 * ダウンロード処理を起動します。
	 * </p>
	 * 
	 * @param no インストール対象の配列番号
	 * @return
	 * @throws IOException
	 * @throws InterruptedException
	 */public static ProcessThread execDownload(int no)
		throws IOException, InterruptedException{
		// The mode of -1 has no effect here, because the download branch adds no -Dmode.
		return exec(Setup.TYPE_DOWNLOAD,no , -1, -1, null);
	}

	/**
	 * <p>
	 * インストールを起動します。
	 * </p>
	 * 
	 * @param no インストール対象の配列番号
	 * @param mode モード[MODE_INSTALL : インストール, MODE_UNINSTALL : アンインストール, MODE_UPDATE : アップデート]
	 * @return
	 * @throws IOException
	 * @throws InterruptedException
	 */
	public static ProcessThread execInstall(int no, int mode, String installedNo)
		throws IOException, InterruptedException{
		// A sub of -1 means no -Dsub argument is added.
		return execInstall(no, -1, mode, installedNo);
	}

	/**
	 * <p>
	 * インストールを起動します。
	 * </p>
	 * 
	 * @param no インストール対象の配列番号
	 * @param sub インストール対象のサブの配列番号。サブが無い場合は-1。
	 * @param mode モード[MODE_INSTALL : インストール, MODE_UNINSTALL : アンインストール, MODE_UPDATE : アップデート]
	 * @return
	 * @throws IOException
	 * @throws InterruptedException
	 */
	public static ProcessThread execInstall(int no, int sub, int mode, String installedNo)
		throws IOException, InterruptedException{
		return exec(Setup.TYPE_INSTALL,no,sub,mode, installedNo);
	}

	/**
	 * <p>
	 * インストール後処理を起動します。
	 * </p>
	 * 
	 * @param mode モード[MODE_INSTALL : インストール, MODE_UNINSTALL : アンインストール]
	 * @return
	 * @throws IOException
	 * @throws InterruptedException
	 */
	public static ProcessThread execInstallAfter(int mode)
		throws IOException, InterruptedException{
		return exec(Setup.TYPE_INSTALL_AFTER, -1, -1, mode, null);
	}

	/**
	 * <p>
	 * 実行タイプに応じたスクリプトを起動します。
	 * </p>
	 * 
	 * @param type 実行タイプ[TYPE_INSTALL_BEFORE :インストール前処理,TYPE_INSTALL : インストール, TYPE_CHECK : チェック,TYPE_DOWNLOAD : ダウンロード, TYPE_INSTALL_AFTER : インストール後処理]
	 * @param no 実行タイプが「チェック」の場合はチェックするインストール対象の配列番号、「インストール」の場合はインストール対象の配列番号
	 * @param sub インストール対象のサブの配列番号。サブが無い場合は-1。
	 * @param mode モード[MODE_INSTALL : インストール, MODE_UNINSTALL : アンインストール, MODE_UPDATE : アップデート]
	 * @return
	 * @throws IOException
	 * @throws InterruptedException
	 */
	public static ProcessThread exec(int type, int no, int sub, int mode, String installedNo)
		throws IOException, InterruptedException{
		// Example on Linux: type TYPE_INSTALL, no 2, sub -1, mode MODE_UPDATE, installedNo "1,3,"
		// gives sh ant -f "${SCRIPTS_DIR}/install.xml" -Dno=2 -Dmode=update -DinstalledNo="1,3,",
		// followed by any optional flags.
		List<String> argList = new ArrayList<String>();
		String osName = SystemUtil.getOsName();
		if(osName.contains(OS_WINDOWS)){
			argList.add("cmd.exe");
			argList.add("/c");
			argList.add("call");
		} else {
			argList.add("sh");
		}
		// デバッグ
		boolean debug = new Boolean(System.getProperty("debug")).booleanValue();
		// In debug mode on Windows, "start" is placed before ant; new Boolean accepts only "true"
		// (any case), so a missing property means false.
		if(debug && osName.contains(OS_WINDOWS)){
			argList.add("start");
		}
		argList.add("ant");
		argList.add(ARG_F);
		// The script directory is passed as a variable reference (%SCRIPTS_DIR% or
		// ${SCRIPTS_DIR}), not as a literal path.
		String envScriptsDir = escEnvStr("SCRIPTS_DIR");
		if(type == TYPE_INSTALL_BEFORE){
			// The quotes keep a directory containing spaces together as one argument.
			argList.add("\"" + envScriptsDir + "/install-before.xml\"");
			argList.add(ARG_MODE + getModeStr(mode));
		} else if(type == TYPE_INSTALL_AFTER){
			argList.add("\"" + envScriptsDir + "/install-after.xml\"");
			argList.add(ARG_MODE + getModeStr(mode));
		} else if(type == TYPE_CHECK){
			argList.add("\"" + envScriptsDir + "/install.xml\"");
			argList.add("check-installed");
			argList.add(ARG_NO + no);
			argList.add(ARG_MODE + getModeStr(mode));
			if(installedNo != null){
				argList.add(ARG_INSTALLED_NO + "\"" + installedNo + "\"");
			}
		} else if(type == TYPE_DOWNLOAD){
			argList.add("\"" + envScriptsDir + "/download.xml\"");
			argList.add(ARG_NO + no);
		} else {
			argList.add("\"" + envScriptsDir + "/install.xml\"");
			argList.add(ARG_NO + no);
			
			// Sub indexes start at 0, so -1 leaves -Dsub out.
			if(sub >= 0){
				argList.add(ARG_SUB + sub );
			}
			argList.add(ARG_MODE + getModeStr(mode));
			if(installedNo != null){
				argList.add(ARG_INSTALLED_NO + "\"" + installedNo + "\"");
			}
		}
		// The same property is also exported as STACK_XML by exec(String[]).
		String stackXmlFileName = System.getProperty("user.stackxmlfile.name");
		if(stackXmlFileName != null ){
			argList.add(ARG_STACK_XML + stackXmlFileName);
		
		}

		// downloadOnly and checkExecuteInBoot are passed on only when their system property is
		// "true", ignoring case.
		boolean downloadOnly = new Boolean(System.getProperty("downloadOnly")).booleanValue();
		if(downloadOnly){
			argList.add(ARG_DOWNLOAD_ONLY + "true");
		}

		boolean checkExecuteInBoot = new Boolean(System.getProperty("checkExecuteInBoot")).booleanValue();
		if(checkExecuteInBoot){
			argList.add(ARG_CHECK_EXECUTE_IN_BOOT + "true");
		}

		String[] args = argList.toArray(new String[0]);
		return exec(args);
	}

	/**
	 * 処理を開始します。
	 * 
	 * @param args
	 * @return
	 * @throws IOException
	 * @throws InterruptedException
	 */
	public static ProcessThread exec(String[] args)
		throws IOException, InterruptedException{
		// 環境変数を取得
		List<String> envList = getEnvAll();
		// pathの値を変数に待避
		int pathIndex = getIndexFromEnvList(envList, "PATH");
		// PATH must be present: a missing PATH gives an index of -1 and get throws. The saved
		// entry keeps its original key spelling, and it and the three variables below are removed
		// so each appears only once after being re-added.
		String path = envList.get(pathIndex);
		// pathの値を削除
		removeFromEnvList(envList, "PATH");
		// antのhome値を削除
		removeFromEnvList(envList, "ANT_HOME");
		// scriptsのディレクトリ値を削除
		removeFromEnvList(envList, "SCRIPTS_DIR");
		// stackxml値を削除
		removeFromEnvList(envList, "STACK_XML");
		
		// Every directory below is resolved against the JVM's working directory.
		String userDir = System.getProperty("user.dir") + "/";
		String osName = SystemUtil.getOsName();

		String stackXmlFileName = System.getProperty("user.stackxmlfile.name");

		envList.add("ANT_HOME=" + userDir + ANT_DIR);
		envList.add("SCRIPTS_DIR=" + userDir + SCRIPTS_DIR);
		// An unset user.stackxmlfile.name produces the literal text "STACK_XML=null".
		envList.add("STACK_XML=" + stackXmlFileName);
		if(osName.contains(OS_WINDOWS)){
			// Appends Ant's bin and user.dir/bin after the existing PATH, using the platform
			// separator and leaving a trailing one.
			envList.add(path + ";" + userDir + ANT_DIR + "bin;" + userDir + "bin;");
		} else {
			envList.add(path + ":" + userDir + ANT_DIR + "bin:" + userDir + "bin:");
		}
		String[] envp = envList.toArray(new String[0]);

		// プロセスタイムアウト時間
		int processTimeout = getProcessTimeout();
		
		// The watcher receives the process thread and the timeout; only the process thread is
		// returned to the caller.
		ProcessThread processThread = new ProcessThread(args,envp);
		WatchProcessThread watchThread = new WatchProcessThread(processThread, processTimeout);
		processThread.start();
		watchThread.start();
		return processThread;
	}

	/**
	 * モード文字列取得
	 * @param mode
	 * @return
	 */
	protected static String getModeStr(int mode){
		// Example: MODE_UPDATE gives "update", while MODE_INSTALL, -1 or any other value gives
		// "install".
		String modeStr = null;
		if(mode == MODE_UNINSTALL){
			modeStr = "uninstall";
		} else if(mode == MODE_UPDATE){
			modeStr = "update";
		} else {
			modeStr = "install";
		}
		return modeStr;
	}
	/**
	 * 環境変数を全て取得します。
	 * 
	 * @return 環境変数を[=]区切り文字列としたLIST配列
	 */
	protected static List<String> getEnvAll(){
	    // Each entry is written as "KEY=VALUE", the form that getIndexFromEnvList searches.
	    Map<String, String> envMap = System.getenv();
	    List<String> envList = new ArrayList<String>();
	    for (Iterator it = envMap.entrySet().iterator(); it.hasNext();) {
	      Map.Entry entry = (Map.Entry) it.next();
	      String key = (String) entry.getKey();
	      String value = (String) entry.getValue();
	      envList.add(key + EQUAL + value);
	    }
	    return envList;
	}

	/**
	 * 環境変数リストから環境変数のインデックスを取得します。見つからない場合は-1。
	 * 
	 * @param envList
	 * @param envName
	 * @return
	 */ 
	protected static int getIndexFromEnvList(List<String> envList, String envName){
		// Matches the prefix "NAME=" without regard to case, so "Path=..." is found for "PATH";
		// the first match wins, and a null list or name returns -1.
		int returnIndex = -1;
		if(envList == null || envName == null){
			returnIndex = -1;
		} else {
			int num = envList.size(); 
			for(int i = 0; i < num ; i++){
				String env = envList.get(i).toUpperCase();
				String lEnvName = envName.toUpperCase();
				if(env.startsWith(lEnvName + EQUAL)){
					returnIndex = i;
					break;
				}
			}
		}
		return returnIndex;
	}
	
	/**
	 * 環境変数リストから環境変数元を削除します。
	 * 
	 * @param envList
	 * @param envName
	 */ 
	protected static void removeFromEnvList(List<String> envList, String envName){
		// Only the first matching entry is removed.
		int index = getIndexFromEnvList(envList, envName);
		if(index > -1){
			envList.remove(index);
		}
	}

	/**
	 * 環境変数を参照する文字列をOSに合わせて生成します。
	 * @param envStr
	 * @return
	 */
	protected static String escEnvStr(String envStr){
		// Example: "SCRIPTS_DIR" becomes "%SCRIPTS_DIR%" on Windows and "${SCRIPTS_DIR}"
		// elsewhere; null stays null.
		String escEnvStr = null;
		if(envStr == null){
			escEnvStr = null;
		} else {
			String osName = SystemUtil.getOsName();
			if(osName.contains(OS_WINDOWS)){
				escEnvStr = ESC_WINDOWS_START + envStr + ESC_WINDOWS_END;
			} else {
				escEnvStr = ESC_LINUX_START + envStr + ESC_LINUX_END;
			}
		}
		return escEnvStr;
	}

	/**
	 * プロセスのタイムアウト時間を取得します。
	 * @return
	 */
	protected static int getProcessTimeout(){
		// parseInt throws for null or text such as "5m", and the catch turns that into 300000; "0"
		// or a negative number is returned unchanged.
		String processTimeoutStr = System.getProperty(SYSTEM_PROPERTY_PROCESS_TIMEOUT_KEY);
		int processTimeout = 0;
		try{
			processTimeout = Integer.parseInt(processTimeoutStr);
		} catch(Exception e) {
			processTimeout = DEFAULT_TIMEOUT_MS;
		}
		return processTimeout;
	}
}
