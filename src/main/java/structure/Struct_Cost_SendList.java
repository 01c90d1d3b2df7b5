/*
 * Bean for one cost file to send: its name plus the source and target project, community and user.
 * getByte encodes the bean as an XMLEncoder document and putByte decodes such bytes back into this
 * instance, so together they make the round trip over the connection. XMLEncoder relies on the
 * public no-argument constructor and on the getter/setter pairs. It leaves out properties still at
 * their default, and those decode back to null.
 */
package structure;

import java.beans.XMLDecoder;
import java.beans.XMLEncoder;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import tool.Tool_LogOut;
import tool.Tool_System_Config_IO;

/**
 * 原価ファイル送信リスト
 * getByte()/putByte()でXMLEncoderの文書をバイト列として送受信する
 */
public class Struct_Cost_SendList {

	private String filename;					// 原価ファイル名
	private String source_project;				// 送信元プロジェクト
	private String source_community;			// 送信元コミュニティ
	private String source_user;					// 送信元利用者
	private String target_project;				// 送信先プロジェクト
	private String target_community;			// 送信先コミュニティ
	private String target_user;					// 送信先利用者

	public String getFilename() { return filename; }
	public void setFilename(String filename) { this.filename = filename; }
	public String getSource_project() { return source_project; }
	public void setSource_project(String source_project) { this.source_project = source_project; }
	public String getSource_community() { return source_community; }
	public void setSource_community(String source_community) { this.source_community = source_community; }
	public String getSource_user() { return source_user; }
	public void setSource_user(String source_user) { this.source_user = source_user; }
	public String getTarget_project() { return target_project; }
	public void setTarget_project(String target_project) { this.target_project = target_project; }
	public String getTarget_community() { return target_community; }
	public void setTarget_community(String target_community) { this.target_community = target_community; }
	public String getTarget_user() { return target_user; }
	public void setTarget_user(String target_user) { this.target_user = target_user; }

	/**
	 * XMLEncoderの文書をバイト列で返す
	 */
	public byte[] getByte() {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		XMLEncoder xml = new XMLEncoder(bos);
		// Encodes each property through its getter; a field added without a matching getter and
		// setter would not travel.
		xml.writeObject(this);
		// XMLEncoder buffers the document until it is closed, so the bytes must be taken only
		// after this call or they would be incomplete.
		xml.close();
		return bos.toByteArray();
	}

	/**
	 * XMLEncoderの文書のバイト列を読み込み、このオブジェクトに値をセットする
	 */
	public void putByte(byte[] data) {
		try {
			XMLDecoder xml = new XMLDecoder(new ByteArrayInputStream(data));
			// The document must hold a Struct_Cost_SendList; any other class fails the cast and
			// lands in the catch block.
			Struct_Cost_SendList csl = (Struct_Cost_SendList) xml.readObject();
			xml.close();
			// Copies field by field from the decoded object; a new field must be added here too,
			// or it is lost on receipt.
			filename = csl.getFilename();
			source_project = csl.getSource_project();
			source_community = csl.getSource_community();
			source_user = csl.getSource_user();
			target_project = csl.getTarget_project();
			target_community = csl.getTarget_community();
			target_user = csl.getTarget_user();
		} catch (Exception e) {
			// On failure the fields keep what they held before, and the error reaches the log only
			// when the config's error log mode is on.
			e.printStackTrace();
			File_and_Directory_Address addr = new File_and_Directory_Address();
			boolean logmode1 = new Tool_System_Config_IO(addr.getDir_current() + addr.getFile_config()).getStruct_System_Config().getLogmode1();
			new Tool_LogOut(addr.getDir_current() + addr.getFile_log()).out(logmode1, getClass().getName(), "putByte Error:" + e);
		}
	}
}
