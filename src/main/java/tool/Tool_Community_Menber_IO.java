/*
 * Reads the community member table through Tool_JTable_IO and picks out the rows for one user.
 * loadXml must run before getCommunity, which scans the loaded model.
 */
package tool;

import java.util.ArrayList;

import javax.swing.table.DefaultTableModel;

import mailcost_main.Tool_JTable_IO;

import structure.Struct_Community_Menber;

/**
 * コミュニティメンバーファイルの読み込み
 * メンバーテーブル（Tool_JTable_IOと同じファイル形式）を行ごとにStruct_Community_Menberとして取り出す
 */
public class Tool_Community_Menber_IO {

	private String filename;					// コミュニティメンバーファイル
	private DefaultTableModel model;			// メンバーテーブル

	public Tool_Community_Menber_IO(String filename) {
		this.filename = filename;
	}

	/**
	 * XMLロード
	 */
	public void loadXml() {
		Tool_JTable_IO tc = new Tool_JTable_IO(filename);
		// Four columns in file order: getCommunity uses index 0 for the community, 1 for the
		// matched user ID and 3 for the node, and never reads index 2.
		String[] columnames = {"コミュニティ名","USER","ユーザー","NODE"};
		tc.putColum(columnames);
		tc.loadXml();
		model = tc.getDefaultTableModele();
	}

	/**
	 * 利用者が所属するコミュニティ（メンバーテーブルの該当行）を返す
	 */
	public ArrayList<Struct_Community_Menber> getCommunity(String userid) {
		ArrayList<Struct_Community_Menber> list = new ArrayList<Struct_Community_Menber>();
		for (int i = 0; i < model.getRowCount(); i++) {
			// An exact, case-sensitive match on column 1. Each matching row adds one entry,
			// duplicates included, and with no match the list comes back empty.
			if (model.getValueAt(i, 1).equals(userid)) {
				Struct_Community_Menber scm = new Struct_Community_Menber();
				scm.setCommunity((String) model.getValueAt(i, 0));
				scm.setUserid((String) model.getValueAt(i, 1));
				scm.setNode((String) model.getValueAt(i, 3));
				list.add(scm);
			}
		}
		return list;
	}
}
