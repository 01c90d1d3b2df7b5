/*
 * Loads a saved table file into a DefaultTableModel. putColum sets the column names, loadXml
 * decodes the stored Vector of row Vectors and pairs it with those names, and
 * getDefaultTableModele hands back the model. Read errors are logged, using the error log mode
 * from the system config, and are not thrown.
 */
package mailcost_main;

import java.beans.XMLDecoder;
import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.util.Arrays;
import java.util.Vector;

import javax.swing.table.DefaultTableModel;

import structure.File_and_Directory_Address;
import structure.Struct_System_Config;

import tool.Tool_LogOut;
import tool.Tool_System_Config_IO;

/**
 * JTableのデータの読み込み
 * ファイルは行（Vector）のVectorをXMLEncoderで保存したもの
 */
public class Tool_JTable_IO {

	private String filename;					// テーブルファイル
	private Vector<String> colum = new Vector<String>();				// 列名
	/**
	 * Starts as an empty model, so a failed load still gives getDefaultTableModele zero rows
	 * rather than null.
	 */
	private DefaultTableModel model = new DefaultTableModel();		// 読み込んだテーブル
	private File_and_Directory_Address addr = new File_and_Directory_Address();
	/**
	 * Each instance reads config.xml when it is constructed, so logging follows the config as it
	 * stands at that moment.
	 */
	private Struct_System_Config sysconfig = new Tool_System_Config_IO(addr.getDir_current() + addr.getFile_config()).getStruct_System_Config();
	private Tool_LogOut logout = new Tool_LogOut(addr.getDir_current() + addr.getFile_log());

	public Tool_JTable_IO(String filename) {
		this.filename = filename;
	}

	/**
	 * 列名をセットする（loadXmlの前に呼ぶ）
	 */
	public void putColum(String[] columnames) {
		// Calling this after loadXml does not change the model already built, because the names
		// are used only when the model is created.
		colum = new Vector<String>(Arrays.asList(columnames));
	}

	/**
	 * XMLロード、テーブルモデルにセット
	 */
	public void loadXml() {
		try (XMLDecoder xml = new XMLDecoder(new BufferedInputStream(new FileInputStream(filename)))) {
			// Column names come from colum as it stands now; if putColum was never called, the
			// model has no named columns.
			model = new DefaultTableModel((Vector) xml.readObject(), colum);
		} catch (Exception e) {
			e.printStackTrace();
			logout.out(sysconfig.getLogmode1(), getClass().getName(), "Table Read Error:" + filename);
		}
	}

	public DefaultTableModel getDefaultTableModele() {
		return model;
	}
}
