/*
 * Bean holding the server settings, decoded from config.xml by Tool_System_Config_IO. When that
 * file cannot be read, callers get a bean from the no-argument constructor, so every int is 0 and
 * every flag is false.
 */
package structure;

/**
 * サーバーコンフィグ（XMLEncoder/XMLDecoderで保存・読み込み）
 */
public class Struct_System_Config {

	private int port;						// 待ち受けポート
	private int buffsize;					// 送受信バッファサイズ
	private int timer_out;					// 受信タイムアウト(ms)
	private int timer_server;				// サーバー監視タイマー(ms)
	/**
	 * The I/O tools here pass this as the mode of Tool_LogOut.out, so it decides whether their
	 * error lines reach the log.
	 */
	private boolean logmode1;				// エラーログ
	private boolean logmode2;				// 警告ログ
	private boolean logmode3;				// 開始・終了ログ
	private boolean logmode4;				// 詳細ログ
	private boolean standardmode;			// 標準出力・エラー出力をファイルへ
	private boolean testmode;				// テストモード

	public int getPort() { return port; }
	public void setPort(int port) { this.port = port; }
	public int getBuffsize() { return buffsize; }
	public void setBuffsize(int buffsize) { this.buffsize = buffsize; }
	public int getTimer_out() { return timer_out; }
	public void setTimer_out(int timer_out) { this.timer_out = timer_out; }
	public int getTimer_server() { return timer_server; }
	public void setTimer_server(int timer_server) { this.timer_server = timer_server; }
	/**
	 * A boolean getter named with get rather than is; java.beans introspection accepts both forms,
	 * so the property is still encoded.
	 */
	public boolean getLogmode1() { return logmode1; }
	public void setLogmode1(boolean logmode1) { this.logmode1 = logmode1; }
	public boolean getLogmode2() { return logmode2; }
	public void setLogmode2(boolean logmode2) { this.logmode2 = logmode2; }
	public boolean getLogmode3() { return logmode3; }
	public void setLogmode3(boolean logmode3) { this.logmode3 = logmode3; }
	public boolean getLogmode4() { return logmode4; }
	public void setLogmode4(boolean logmode4) { this.logmode4 = logmode4; }
	public boolean isStandardmode() { return standardmode; }
	public void setStandardmode(boolean standardmode) { this.standardmode = standardmode; }
	public boolean isTestmode() { return testmode; }
	public void setTestmode(boolean testmode) { this.testmode = testmode; }
}
