/*
 * Appends timestamped log lines to one file and drops any call whose mode is false.
 */
package tool;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * ログ出力
 * modeがtrueの時だけ、日時とクラス名を付けた行をログファイルに追記する
 * 複数のスレッドから書き込まれるので、クラス単位で排他する
 */
public class Tool_LogOut {

	private String file;						// ログファイル

	public Tool_LogOut(String file) {
		this.file = file;
	}

	/**
	 * メッセージを1行出力する
	 */
	public void out(boolean mode, String classname, String message) {
		if (!mode) return;
		write(new String[] { message }, classname);
	}

	/**
	 * スタックトレースを1要素1行で出力する
	 */
	public void out(boolean mode, String classname, StackTraceElement[] trace) {
		if (!mode) return;
		String[] lines = new String[trace.length];
		for (int i = 0; i < trace.length; i++) {
			lines[i] = trace[i].toString();
		}
		write(lines, classname);
	}

	private void write(String[] lines, String classname) {
		// Computed once per call and before taking the lock, so every line of one stack trace
		// shares one timestamp.
		String date = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS").format(new Date());
		// Locks on the class object rather than the instance, so separate Tool_LogOut objects in
		// one JVM still take turns on the file.
		synchronized (Tool_LogOut.class) {
			// The true flag opens the file for appending and creates it when absent; the writer is
			// closed after each call.
			try (PrintWriter pw = new PrintWriter(new FileWriter(file, true))) {
				for (int i = 0; i < lines.length; i++) {
					pw.println(date + " " + classname + " " + lines[i]);
				}
			} catch (IOException e) {
				// A failure to write the log is only printed to stderr.
				e.printStackTrace();
			}
		}
	}
}
