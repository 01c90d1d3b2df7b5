/*
 * Reads the list of communities a project has selected from that project's community-select file,
 * without building any screen.
 */
package mailcost_main;

import java.util.ArrayList;

import structure.File_and_Directory_Address;

import tool.Tool_JList_IO;

/**
 * プロジェクトに登録したコミュニティの一覧
 * プロジェクトのコミュニティセレクトファイルから読む。ここでは"nopanel"の使い方（画面を作らない）だけを持つ
 */
public class Gui_PanelCommunity {

	private File_and_Directory_Address addr = new File_and_Directory_Address();

	public Gui_PanelCommunity(String mode) {
		// mode "nopanel":画面を作らない
	}

	/**
	 * プロジェクトに登録したコミュニティ名の一覧を返す
	 */
	public ArrayList getCommunity(String project) {
		// Path is the working folder, then project/, the project name and /com_select.xml, e.g.
		// project01 gives <user.dir>/project/project01/com_select.xml.
		Tool_JList_IO tl = new Tool_JList_IO(addr.getDir_current() + addr.getDir_project() + project + addr.getFile_com_select());
		tl.loadXml();
		// If the file cannot be read, Tool_JList_IO keeps its initial empty list, so the caller
		// gets an empty list rather than null.
		return tl.getdata();
	}
}
