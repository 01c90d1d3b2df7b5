/*
 * Deletes a folder and everything under it, depth first, logging each entry it cannot remove and
 * carrying on.
 */
package tool;

import java.io.File;

import structure.File_and_Directory_Address;
import structure.Struct_System_Config;

/**
 * フォルダを中身ごと削除する
 */
public class Tool_DirDel {

	private String dir;							// 削除するフォルダ
	private File_and_Directory_Address addr = new File_and_Directory_Address();
	private Struct_System_Config sysconfig = new Tool_System_Config_IO(addr.getDir_current() + addr.getFile_config()).getStruct_System_Config();
	private Tool_LogOut logout = new Tool_LogOut(addr.getDir_current() + addr.getFile_log());

	public Tool_DirDel(String dir) {
		this.dir = dir;
	}

	public void delete() {
		delete(new File(dir));
	}

	private void delete(File file) {
		// listFiles returns null for a plain file or an unreadable folder, which ends the
		// recursion at that point.
		File[] files = file.listFiles();
		if (files != null) {
			for (int i = 0; i < files.length; i++) {
				delete(files[i]);
			}
		}
		// Runs after the children are gone, because File.delete removes a folder only when it is
		// empty; a missing folder also fails here and is logged.
		if (!file.delete()) {
			logout.out(sysconfig.getLogmode1(), getClass().getName(), "File delete failed:" + file.getAbsolutePath());
		}
	}
}
