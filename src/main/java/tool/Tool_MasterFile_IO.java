/*
 * Loads the master file settings and reports success as a boolean; getSmf returns the decoded
 * settings.
 */
package tool;

import java.beans.XMLDecoder;
import java.io.BufferedInputStream;
import java.io.FileInputStream;

import structure.File_and_Directory_Address;
import structure.Struct_MasterFile;
import structure.Struct_System_Config;

/**
 * マスターファイル設定の読み込み
 */
public class Tool_MasterFile_IO {

	private String filename;					// マスターファイル設定
	private Struct_MasterFile smf;				// 読み込んだ設定
	private File_and_Directory_Address addr = new File_and_Directory_Address();
	private Struct_System_Config sysconfig = new Tool_System_Config_IO(addr.getDir_current() + addr.getFile_config()).getStruct_System_Config();
	private Tool_LogOut logout = new Tool_LogOut(addr.getDir_current() + addr.getFile_log());

	public Tool_MasterFile_IO(String filename) {
		this.filename = filename;
	}

	/**
	 * XMLロード 読めればtrue
	 */
	public boolean loadXml() {
		// The first object in the file must be a Struct_MasterFile.
		try (XMLDecoder xml = new XMLDecoder(new BufferedInputStream(new FileInputStream(filename)))) {
			smf = (Struct_MasterFile) xml.readObject();
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			logout.out(sysconfig.getLogmode1(), getClass().getName(), "Master File Read Error:" + filename);
			// smf keeps its earlier value, which is null if no load has succeeded, so getSmf can
			// return null after a false result.
			return false;
		}
	}

	public Struct_MasterFile getSmf() {
		return smf;
	}
}
