/*
 * Bean for one message send. It holds the source and target node, user, project and community, a
 * sent flag with its date text, the message file name and the sender's community digest. getByte
 * turns it into an XMLEncoder document and putByte reads such bytes back into this instance, so a
 * send list crosses the connection as XML and is rebuilt on the other side. The nested
 * Struct_Community_Digest is written inside the same document as a nested bean.
 */
package structure;

import java.beans.XMLDecoder;
import java.beans.XMLEncoder;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import tool.Tool_LogOut;
import tool.Tool_System_Config_IO;

/**
 * メッセージ送信リスト（送信先1件分）
 * getByte()/putByte()でXMLEncoderの文書をバイト列として送受信する
 */
public class Struct_SendList {

	private String source_node;					// 送信元ノード
	private String source_user;					// 送信元利用者
	private String source_project;				// 送信元プロジェクト
	private String source_community;			// 送信元コミュニティ
	private String target_node;					// 送信先ノード
	private String target_user;					// 送信先利用者
	private String target_project;				// 送信先プロジェクト
	private String target_community;			// 送信先コミュニティ
	/**
	 * False by default; XMLEncoder leaves out properties at their default, so an unsent entry
	 * decodes back to false.
	 */
	private boolean sendend;					// 送信済み
	private String send_date;					// 送信日時
	private String filename;					// メッセージファイル名
	/**
	 * Held by reference: setScd does not copy, so later changes to the passed object show here.
	 */
	private Struct_Community_Digest scd;		// 送信元のコミュニティ情報

	public String getSource_node() { return source_node; }
	public void setSource_node(String source_node) { this.source_node = source_node; }
	public String getSource_user() { return source_user; }
	public void setSource_user(String source_user) { this.source_user = source_user; }
	public String getSource_project() { return source_project; }
	public void setSource_project(String source_project) { this.source_project = source_project; }
	public String getSource_community() { return source_community; }
	public void setSource_community(String source_community) { this.source_community = source_community; }
	public String getTarget_node() { return target_node; }
	public void setTarget_node(String target_node) { this.target_node = target_node; }
	public String getTarget_user() { return target_user; }
	public void setTarget_user(String target_user) { this.target_user = target_user; }
	public String getTarget_project() { return target_project; }
	public void setTarget_project(String target_project) { this.target_project = target_project; }
	public String getTarget_community() { return target_community; }
	public void setTarget_community(String target_community) { this.target_community = target_community; }
	public boolean isSendend() { return sendend; }
	public void setSendend(boolean sendend) { this.sendend = sendend; }
	public String getSend_date() { return send_date; }
	public void setSend_date(String send_date) { this.send_date = send_date; }
	public String getFilename() { return filename; }
	public void setFilename(String filename) { this.filename = filename; }
	public Struct_Community_Digest getScd() { return scd; }
	public void setScd(Struct_Community_Digest scd) { this.scd = scd; }

	/**
	 * XMLEncoderの文書をバイト列で返す
	 */
	public byte[] getByte() {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		XMLEncoder xml = new XMLEncoder(bos);
		// Also writes the nested scd; a null scd is simply left out of the document.
		xml.writeObject(this);
		// Closing flushes the buffered document into bos; reading bos before this would give a
		// partial document.
		xml.close();
		return bos.toByteArray();
	}

	/**
	 * XMLEncoderの文書のバイト列を読み込み、このオブジェクトに値をセットする
	 */
	public void putByte(byte[] data) {
		try {
			XMLDecoder xml = new XMLDecoder(new ByteArrayInputStream(data));
			// A document holding any other class fails this cast and goes to the catch block.
			Struct_SendList sl = (Struct_SendList) xml.readObject();
			xml.close();
			// Each field is copied by hand from the decoded object, so a field added to the class
			// must also be added here or it is dropped on receipt.
			source_node = sl.getSource_node();
			source_user = sl.getSource_user();
			source_project = sl.getSource_project();
			source_community = sl.getSource_community();
			target_node = sl.getTarget_node();
			target_user = sl.getTarget_user();
			target_project = sl.getTarget_project();
			target_community = sl.getTarget_community();
			sendend = sl.isSendend();
			send_date = sl.getSend_date();
			filename = sl.getFilename();
			scd = sl.getScd();
		} catch (Exception e) {
			// On failure every field keeps its previous value; the log line is written only when
			// the error log mode is on.
			e.printStackTrace();
			File_and_Directory_Address addr = new File_and_Directory_Address();
			boolean logmode1 = new Tool_System_Config_IO(addr.getDir_current() + addr.getFile_config()).getStruct_System_Config().getLogmode1();
			new Tool_LogOut(addr.getDir_current() + addr.getFile_log()).out(logmode1, getClass().getName(), "putByte Error:" + e);
		}
	}
}
