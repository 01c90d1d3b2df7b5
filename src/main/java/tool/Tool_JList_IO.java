/*
 * Keeps a list of elements that can be taken from a JList, saved as one XMLEncoder ArrayList and
 * loaded back. putJList or loadXml fill the list, saveXml writes it, and getdata returns the list
 * object itself rather than a copy. Read and write errors are logged, not thrown.
 */
package tool;

import java.beans.XMLDecoder;
import java.beans.XMLEncoder;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;

import javax.swing.JList;
import javax.swing.ListModel;

import structure.File_and_Directory_Address;
import structure.Struct_System_Config;

/**
 * JListの要素の保存・読み込み（要素のArrayListをXMLEncoderで保存する）
 */
public class Tool_JList_IO {

	private String filename;					// 保存ファイル
	/**
	 * Starts empty, so getdata returns an empty list when nothing has been loaded or the load
	 * failed.
	 */
	private ArrayList<Object> alldata = new ArrayList<Object>();	// リストの要素
	private File_and_Directory_Address addr = new File_and_Directory_Address();
	private Struct_System_Config sysconfig = new Tool_System_Config_IO(addr.getDir_current() + addr.getFile_config()).getStruct_System_Config();
	private Tool_LogOut logout = new Tool_LogOut(addr.getDir_current() + addr.getFile_log());

	public Tool_JList_IO(String filename) {
		this.filename = filename;
	}

	/**
	 * JListの要素を取り込む
	 */
	public void putJList(JList list) {
		ListModel model = list.getModel();
		// Replaced rather than appended to, so the list mirrors the JList model at this moment.
		alldata = new ArrayList<Object>();
		for (int i = 0; i < model.getSize(); i++) {
			alldata.add(model.getElementAt(i));
		}
	}

	/**
	 * XMLセーブ
	 */
	public void saveXml() {
		try (XMLEncoder xml = new XMLEncoder(new BufferedOutputStream(new FileOutputStream(filename)))) {
			// Every element must be a type XMLEncoder can write, such as String.
			xml.writeObject(alldata);
		} catch (Exception e) {
			e.printStackTrace();
			logout.out(sysconfig.getLogmode1(), getClass().getName(), "List Write Error:" + filename);
		}
	}

	/**
	 * XMLロード
	 */
	public void loadXml() {
		try (XMLDecoder xml = new XMLDecoder(new BufferedInputStream(new FileInputStream(filename)))) {
			// An unchecked cast: the file must hold an ArrayList, otherwise the cast fails and the
			// earlier list is kept.
			alldata = (ArrayList<Object>) xml.readObject();
		} catch (Exception e) {
			e.printStackTrace();
			logout.out(sysconfig.getLogmode1(), getClass().getName(), "List Read Error:" + filename);
		}
	}

	public ArrayList<Object> getdata() {
		return alldata;
	}
}
