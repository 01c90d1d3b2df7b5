/*
 * Loads the user info file and returns its Struct_User, or an empty one when reading fails.
 */
package tool;

import java.beans.XMLDecoder;
import java.io.BufferedInputStream;
import java.io.FileInputStream;

import structure.File_and_Directory_Address;
import structure.Struct_System_Config;
import structure.Struct_User;

/**
 * 利用者情報ファイルの読み込み
 */
public class Tool_User_IO {

	private String filename;					// 利用者情報ファイル
	private File_and_Directory_Address addr = new File_and_Directory_Address();
	private Struct_System_Config sysconfig = new Tool_System_Config_IO(addr.getDir_current() + addr.getFile_config()).getStruct_System_Config();
	private Tool_LogOut logout = new Tool_LogOut(addr.getDir_current() + addr.getFile_log());

	public Tool_User_IO(String filename) {
		this.filename = filename;
	}

	/**
	 * 利用者情報を読み込んで返す。読めない場合は空の利用者情報を返す
	 */
	public Struct_User getStruct_User() {
		try (XMLDecoder xml = new XMLDecoder(new BufferedInputStream(new FileInputStream(filename)))) {
			// The first object in the file must be a Struct_User.
			return (Struct_User) xml.readObject();
		} catch (Exception e) {
			e.printStackTrace();
			logout.out(sysconfig.getLogmode1(), getClass().getName(), "User Info Read Error:" + filename);
			// A new Struct_User whose userid is null, so callers get an object but no ID.
			return new Struct_User();
		}
	}
}
