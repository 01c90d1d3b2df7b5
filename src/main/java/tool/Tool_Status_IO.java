/*
 * Uses a one-word status file as a control channel. getEndWait and getPauseWait read a request
 * word, and setEnd and setPause write the answer word, replacing the whole file.
 */
package tool;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

import structure.File_and_Directory_Address;
import structure.Struct_System_Config;

/**
 * ステータスファイルの読み書き
 * 
 *  ・ステータスファイルは状態を表す1語のテキストファイル。
 *  ・ended_wait : 終了要求、pause_wait : 一時停止要求
 *  ・サーバーは終了時に ended、一時停止時に paused を書き込む。
 */
public class Tool_Status_IO {

	private static final String END_WAIT = "ended_wait";
	private static final String PAUSE_WAIT = "pause_wait";
	private static final String END = "ended";
	private static final String PAUSE = "paused";

	private String filename;					// ステータスファイル
	private File_and_Directory_Address addr = new File_and_Directory_Address();
	private Struct_System_Config sysconfig = new Tool_System_Config_IO(addr.getDir_current() + addr.getFile_config()).getStruct_System_Config();
	private Tool_LogOut logout = new Tool_LogOut(addr.getDir_current() + addr.getFile_log());

	public Tool_Status_IO(String filename) {
		this.filename = filename;
	}

	/** 終了要求があればtrue */
	public boolean getEndWait() {
		return END_WAIT.equals(read());
	}

	/** 一時停止要求があればtrue */
	public boolean getPauseWait() {
		return PAUSE_WAIT.equals(read());
	}

	/** 終了したことを書き込む */
	public void setEnd() {
		write(END);
	}

	/** 一時停止したことを書き込む */
	public void setPause() {
		write(PAUSE);
	}

	private String read() {
		try {
			// trim drops surrounding whitespace, so ended_wait followed by a newline still
			// matches; decoding uses the platform charset.
			return new String(Files.readAllBytes(Paths.get(filename))).trim();
		} catch (IOException e) {
			e.printStackTrace();
			logout.out(sysconfig.getLogmode1(), getClass().getName(), "Status Read Error:" + filename);
			// An empty string matches neither request, so a missing or unreadable file reads as no
			// request.
			return "";
		}
	}

	private void write(String status) {
		try {
			// Files.write with no options creates the file or truncates it, so the new word fully
			// replaces the old one.
			Files.write(Paths.get(filename), status.getBytes());
		} catch (IOException e) {
			e.printStackTrace();
			logout.out(sysconfig.getLogmode1(), getClass().getName(), "Status Write Error:" + filename);
		}
	}
}
