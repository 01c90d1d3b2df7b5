/*
 * Saves and loads one cost send list as an XMLEncoder file. The two-argument constructor prepares
 * a save. The one-argument constructor prepares a load, after which getdata returns the decoded
 * list. Errors are logged, not thrown.
 */
package tool;

import java.beans.XMLDecoder;
import java.beans.XMLEncoder;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;

import structure.File_and_Directory_Address;
import structure.Struct_Cost_SendList;
import structure.Struct_System_Config;

/**
 * 原価ファイル送信リスト（ダイジェスト）の保存・読み込み
 */
public class Tool_Cost_SendList_IO {

	private String filename;					// ダイジェストファイル
	private Struct_Cost_SendList data;			// 送信リスト
	private File_and_Directory_Address addr = new File_and_Directory_Address();
	private Struct_System_Config sysconfig = new Tool_System_Config_IO(addr.getDir_current() + addr.getFile_config()).getStruct_System_Config();
	private Tool_LogOut logout = new Tool_LogOut(addr.getDir_current() + addr.getFile_log());

	public Tool_Cost_SendList_IO(String filename) {
		this.filename = filename;
	}

	public Tool_Cost_SendList_IO(String filename, Struct_Cost_SendList data) {
		this.filename = filename;
		this.data = data;
	}

	/**
	 * XMLセーブ
	 */
	public void saveXml() {
		// Creates or overwrites the file; try-with-resources closes the encoder, which flushes the
		// document to disk.
		try (XMLEncoder xml = new XMLEncoder(new BufferedOutputStream(new FileOutputStream(filename)))) {
			xml.writeObject(data);
		} catch (Exception e) {
			e.printStackTrace();
			logout.out(sysconfig.getLogmode1(), getClass().getName(), "Cost SendList Write Error:" + filename);
		}
	}

	/**
	 * XMLロード
	 */
	public void loadXml() {
		try (XMLDecoder xml = new XMLDecoder(new BufferedInputStream(new FileInputStream(filename)))) {
			// The file's first object must be a Struct_Cost_SendList. On failure data keeps its
			// earlier value, which is null after the one-argument constructor.
			data = (Struct_Cost_SendList) xml.readObject();
		} catch (Exception e) {
			e.printStackTrace();
			logout.out(sysconfig.getLogmode1(), getClass().getName(), "Cost SendList Read Error:" + filename);
		}
	}

	public Struct_Cost_SendList getdata() {
		return data;
	}
}
