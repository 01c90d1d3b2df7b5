/*
 * Bean for the requester's data in a sync request; putByte fills this instance from the bytes of
 * an XMLEncoder document. Decoding first builds a separate object and then copies its four
 * properties across, so the receiving instance keeps its identity.
 */
package structure;

import java.beans.XMLDecoder;
import java.io.ByteArrayInputStream;

import tool.Tool_LogOut;
import tool.Tool_System_Config_IO;

/**
 * 同期要求（コード051）の利用者情報
 * putByte()でXMLEncoderの文書のバイト列から値をセットする
 */
public class Struct_Connect_Digest {

	private String project;						// プロジェクト
	private String sender;						// 要求した利用者
	/**
	 * Defaults to 0 when the decoded document leaves it out.
	 */
	private long lastupdate;					// クライアントの最終更新時刻(ms)
	private boolean firstproject;				// プロジェクトの初回使用

	public String getProject() { return project; }
	public void setProject(String project) { this.project = project; }
	public String getSender() { return sender; }
	public void setSender(String sender) { this.sender = sender; }
	public long getLastupdate() { return lastupdate; }
	public void setLastupdate(long lastupdate) { this.lastupdate = lastupdate; }
	public boolean isFirstproject() { return firstproject; }
	public void setFirstproject(boolean firstproject) { this.firstproject = firstproject; }

	/**
	 * XMLEncoderの文書のバイト列を読み込み、このオブジェクトに値をセットする
	 */
	public void putByte(byte[] data) {
		// Every failure is caught, including a document holding another class (a
		// ClassCastException) or null data; the fields then keep their earlier values.
		try {
			XMLDecoder xml = new XMLDecoder(new ByteArrayInputStream(data));
			Struct_Connect_Digest scd = (Struct_Connect_Digest) xml.readObject();
			xml.close();
			project = scd.getProject();
			sender = scd.getSender();
			lastupdate = scd.getLastupdate();
			firstproject = scd.isFirstproject();
		} catch (Exception e) {
			e.printStackTrace();
			// The config and log path are built only on the failure path, so a successful decode
			// touches no files.
			File_and_Directory_Address addr = new File_and_Directory_Address();
			boolean logmode1 = new Tool_System_Config_IO(addr.getDir_current() + addr.getFile_config()).getStruct_System_Config().getLogmode1();
			new Tool_LogOut(addr.getDir_current() + addr.getFile_log()).out(logmode1, getClass().getName(), "putByte Error:" + e);
		}
	}
}
