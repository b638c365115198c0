/*
 * Reads a whole text file at construction, decoded as Windows-31J, into a StringBuilder that get
 * returns.
 */
package jp.calledex.installer.gui.file;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

public class InputFile {
	/**
	 * 改行コード。
	 */
	private static final String LINE_SEPARATOR = System.getProperty("line.separator");
	
	/**
	 * デフォルトエンコード。
	 */
	private static final String DEFAULT_ENCODING = "Windows-31J";
	
	/**
	 * インプットファイルパス。
	 */
	private String filePath;
	
	/**
	 * バッファ。
	 */
	private StringBuilder buffer = new StringBuilder();
	
	/**
	 * コンストラクタ。ファイルを読み込む。
	 * 
	 * @param filePath インプットファイルパス
	 */
	public InputFile(String filePath) {
		this.filePath = filePath;
		read();
	}
	
	/**
	 * ファイルを読み込む。
	 */
	protected void read() {
		FileInputStream fis = null;
		InputStreamReader isr = null;
		BufferedReader br = null;
		try {
			fis = new FileInputStream(filePath);
			isr = new InputStreamReader(fis, DEFAULT_ENCODING);
			br = new BufferedReader(isr);
			String line = null;
			while((line = br.readLine()) != null) {
				buffer.append(line);
				// Each line ends with the platform separator whatever the file used, so a last
				// line without a line break also gains one.
				buffer.append(LINE_SEPARATOR);
			}
		} catch (IOException e) {
			// A read failure surfaces as a RuntimeException thrown from the constructor.
			throw new RuntimeException(
					"ファイル読み込みに失敗しました。 : " + filePath, e);
		} finally {
			// A reader left null by a failed open throws NullPointerException here, which the
			// empty catch ignores.
			try{ br.close(); } catch(Exception e) { }
			try{ isr.close(); } catch(Exception e) { }
			try{ fis.close(); } catch(Exception e) { }
		}
	}
	
	/**
	 * 読みこんだ内容を返す。
	 * @return バッファ
	 */
	public StringBuilder get() {
		// The buffer itself is returned, so any change a caller makes shows up in later calls.
		return buffer;
	}
}
