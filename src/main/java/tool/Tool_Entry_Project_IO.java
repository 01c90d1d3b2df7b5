/*
 * Reads every object in a project info file, in file order, into a list of Struct_Entry_Project
 * that getdata returns.
 */
package tool;

import java.beans.XMLDecoder;
import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.util.ArrayList;

import structure.File_and_Directory_Address;
import structure.Struct_Entry_Project;
import structure.Struct_System_Config;

/**
 * プロジェクト情報ファイルの読み込み
 */
public class Tool_Entry_Project_IO {

	private String filename;					// プロジェクト情報ファイル
	/**
	 * Never cleared, so a second call to loadXml appends the file's objects again.
	 */
	private ArrayList<Struct_Entry_Project> alldata = new ArrayList<Struct_Entry_Project>();
	private File_and_Directory_Address addr = new File_and_Directory_Address();
	private Struct_System_Config sysconfig = new Tool_System_Config_IO(addr.getDir_current() + addr.getFile_config()).getStruct_System_Config();
	private Tool_LogOut logout = new Tool_LogOut(addr.getDir_current() + addr.getFile_log());

	public Tool_Entry_Project_IO(String filename) {
		this.filename = filename;
	}

	/**
	 * XMLロード、ArrayListにセット
	 */
	public void loadXml() {
		try (XMLDecoder xml = new XMLDecoder(new BufferedInputStream(new FileInputStream(filename)))) {
			// Reads until the file runs out; XMLDecoder.readObject signals the end with
			// ArrayIndexOutOfBoundsException, which ends the loop without logging.
			while (true) {
				alldata.add((Struct_Entry_Project) xml.readObject());
			}
		} catch (ArrayIndexOutOfBoundsException e) {// 読み込むオブジェクトが無くなったときここ
		} catch (Exception e) {
			// Any other error, such as a missing file or an object of another class, is logged;
			// objects read before it stay in the list.
			e.printStackTrace();
			logout.out(sysconfig.getLogmode1(), getClass().getName(), "Project Info Read Error:" + filename);
		}
	}

	public ArrayList<Struct_Entry_Project> getdata() {
		return alldata;
	}
}
