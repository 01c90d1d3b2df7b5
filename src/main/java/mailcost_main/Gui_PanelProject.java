/*
 * Lists registered projects as the names of the subfolders of the working folder's project folder.
 */
package mailcost_main;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import structure.File_and_Directory_Address;

/**
 * 登録プロジェクトの一覧
 * 登録プロジェクトはプロジェクトフォルダのサブフォルダ。ここでは"nopanel"の使い方（画面を作らない）だけを持つ
 */
public class Gui_PanelProject {

	private File_and_Directory_Address addr = new File_and_Directory_Address();

	public Gui_PanelProject(String mode) {
		// mode "nopanel":画面を作らない
	}

	/**
	 * 登録プロジェクト名の一覧を返す
	 */
	public ArrayList getProject() {
		ArrayList<String> list = new ArrayList<String>();
		// listFiles returns null when the folder is missing or unreadable, and the null check then
		// leaves the list empty.
		File[] files = new File(addr.getDir_current() + addr.getDir_project()).listFiles();
		if (files != null) {
			// Sorting File objects orders them by path name, so the names come back in that order.
			Arrays.sort(files);
			for (int i = 0; i < files.length; i++) {
				// Plain files in the project folder are skipped; only folder names count as
				// projects.
				if (files[i].isDirectory()) list.add(files[i].getName());
			}
		}
		return list;
	}
}
