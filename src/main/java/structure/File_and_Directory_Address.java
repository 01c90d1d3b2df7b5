/*
 * Central place for every folder and file name the program uses, shaped so that paths form by
 * plain concatenation: the working folder, then folder names ending in the separator, then file
 * names starting with it. Each getter returns a new string. The working folder is looked up from
 * user.dir on every call.
 */
package structure;

import java.io.File;

/**
 * フォルダ・ファイルアドレス設定
 * 
 *  ・カレントフォルダ（user.dir）を作業フォルダとする。
 *  ・フォルダ名は末尾に区切り文字を持ち、ファイル名は先頭に区切り文字を持つ（二重の区切り文字は無害）。
 *  ・ダイジェストファイルは接尾辞で指定する。
 */
public class File_and_Directory_Address {

	/**
	 * File.separator is "/" on Unix-like systems and "\" on Windows.
	 */
	private String fs = File.separator;										// 区切り文字

	public String getFs() { return fs; }
	/**
	 * Read on each call, so a change to user.dir at run time moves every path built afterwards.
	 */
	public String getDir_current() { return System.getProperty("user.dir") + fs; }	// 作業フォルダ
	public String getDir_project() { return "project" + fs; }				// 登録プロジェクトフォルダ
	public String getDir_buff_recieve() { return "recieve" + fs; }			// 受信フォルダ
	public String getDir_buff_relay() { return "relay" + fs; }				// 中継フォルダ
	public String getDir_buff_send() { return "send" + fs; }				// 送信フォルダ
	public String getFile_config() { return fs + "config.xml"; }			// システムコンフィグ
	public String getFile_log() { return fs + "log.txt"; }					// ログ
	public String getFile_stdout() { return fs + "stdout.txt"; }			// 標準出力
	public String getFile_stderr() { return fs + "stderr.txt"; }			// 標準エラー出力
	public String getFile_user_info() { return fs + "user_info.xml"; }		// 利用者情報
	public String getFile_status() { return fs + "status.txt"; }			// ステータス
	public String getFile_master() { return fs + "master.xml"; }			// マスターファイル設定
	/**
	 * Has no leading separator because it is appended to a file's base name; for example, S0001
	 * becomes S0001_digest.xml.
	 */
	public String getFile_digest() { return "_digest.xml"; }				// ダイジェスト（接尾辞）
	public String getFile_com_menber() { return fs + "com_menber.xml"; }	// コミュニティメンバー
	public String getFile_com_all() { return fs + "com_all.xml"; }			// 全コミュニティ
	public String getFile_com_select() { return fs + "com_select.xml"; }	// コミュニティセレクト
	public String getFile_eval_rank() { return fs + "eval_rank.xml"; }		// 評価ランク
	public String getFile_position() { return fs + "position.xml"; }		// ポジション
	public String getFile_pos_cost() { return fs + "pos_cost.xml"; }		// ポジション別原価
	public String getFile_business_year_days() { return fs + "business_year_days.xml"; }	// 年間営業日数
	public String getFile_project_info() { return fs + "project_info.xml"; }	// プロジェクト情報
}
