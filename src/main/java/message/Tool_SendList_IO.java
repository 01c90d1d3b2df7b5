/*
 * Reads and writes a send list, an XML file of Struct_SendList records written and read with
 * java.beans XMLEncoder and XMLDecoder. For sending, a constructor takes the project, list path,
 * file name, target member or members and the sender's community digest. saveXml then writes one
 * record per member, joining the digest's source fields with that member's target fields, each
 * marked unsent. For reading, loadXml fills alldata from the file, and the count, check, get, put,
 * all-sent and delete-path methods then work on that in-memory list. saveXml_direct writes only
 * the single record held in sendlist_data.
 */
package message;

import java.beans.XMLDecoder;
import java.beans.XMLEncoder;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;

import structure.File_and_Directory_Address;
import structure.Struct_Community_Digest;
import structure.Struct_Community_Menber;
import structure.Struct_SendList;
import structure.Struct_System_Config;

import tool.Tool_LogOut;
import tool.Tool_System_Config_IO;

public class Tool_SendList_IO {

	String sendlistname;
	String filename; //各オブジェクトへのfilenameは全て同一
	/**
	 * Set only by the two sender-side constructors. saveXml and add_SendList need one of those
	 * constructors to have been used.
	 */
	ArrayList<Struct_Community_Menber> arry_menber;
	Struct_Community_Digest communitydigest;
	String project;
	/**
	 * Holds the records from loadXml in file order.
	 */
	ArrayList alldata = new ArrayList();
	/**
	 * A single reused object. saveXml overwrites and writes it once per member, and loadXml
	 * replaces it with each decoded record, leaving the last one.
	 */
	Struct_SendList sendlist_data = new Struct_SendList();

	File_and_Directory_Address addr = new File_and_Directory_Address();
	Struct_System_Config sysconfig = new Tool_System_Config_IO(addr.getDir_current() + addr.getFile_config())
			.getStruct_System_Config();
	Tool_LogOut logout = new Tool_LogOut(addr.getDir_current() + addr.getFile_log());
	private static PrintStream stdout, stderr; // 標準出力・エラー出力のファイル（一度だけ開いて使い回す）

	// =============================================================================
	// コンストラクタ :送信リストファイル名のみ指定
	// =============================================================================
	public Tool_SendList_IO(String sendlistname) {
		if (sysconfig.isStandardmode()) {
			setStandard();
		}
		this.sendlistname = sendlistname;
	}

	// =============================================================================
	// コンストラクタ :送信リストファイル名と送信リストデータを指定
	// =============================================================================
	public Tool_SendList_IO(String sendlistname, Struct_SendList sendlist_data) {
		if (sysconfig.isStandardmode()) {
			setStandard();
		}
		this.sendlistname = sendlistname;
		this.sendlist_data = sendlist_data;
	}

	// =============================================================================
	// コンスラクタ :送信側 単数送信用
	// =============================================================================
	public Tool_SendList_IO(String project,String sendlistname, String filename, Struct_Community_Menber scm,
			Struct_Community_Digest communitydigest) {
		if (sysconfig.isStandardmode()) {
			setStandard();
		}
		this.project=project;
		this.sendlistname = sendlistname;
		this.filename = filename;
		arry_menber = new ArrayList<Struct_Community_Menber>();
		arry_menber.add(scm);
		this.communitydigest = communitydigest;
	}

	// =============================================================================
	// コンスラクタ :送信側 複数送信リスト用
	// =============================================================================
	public Tool_SendList_IO(String project, String sendlistname, String filename,
			ArrayList arry_menber, Struct_Community_Digest communitydigest) {
		if (sysconfig.isStandardmode()) {
			setStandard();
		}
		this.project=project;
		this.sendlistname = sendlistname;
		this.filename = filename;
		// The caller's list is stored as is, so later add_SendList calls also grow the caller's
		// list.
		this.arry_menber = arry_menber;
		this.communitydigest = communitydigest;
	}

	// =============================================================================
	// 送信先メンバーを追加
	// =============================================================================
	public void add_SendList(ArrayList<Struct_Community_Menber> arry_menber) {
		for (int i = 0; i < arry_menber.size(); i++) {
			this.arry_menber.add(arry_menber.get(i));
		}
	}

	// =============================================================================
	// XMLセーブ
	// =============================================================================
	public void saveXml() {

		FileOutputStream os = null;
		BufferedOutputStream bos = null;
		XMLEncoder xml = null;

		try {
			os = new FileOutputStream(this.sendlistname);
			bos = new BufferedOutputStream(os);
			xml = new XMLEncoder(bos);

			for (int i = 0; i < arry_menber.size(); i++) {

				// The source fields are the same on every pass; they are set inside the loop
				// because the same object is refilled for each member.
				sendlist_data.setSource_node(communitydigest.getNode());
				sendlist_data.setSource_user(communitydigest.getUserid());
				sendlist_data.setSource_project(communitydigest.getProject());
				sendlist_data.setSource_community(communitydigest.getCommunity());

				Struct_Community_Menber scm = arry_menber.get(i);
				sendlist_data.setTarget_node(scm.getNode());
				sendlist_data.setTarget_user(scm.getUserid());
				// The target project comes from the sender's digest, not from the member.
				sendlist_data.setTarget_project(communitydigest.getProject());
				sendlist_data.setTarget_community(scm.getCommunity());
				sendlist_data.setSendend(false); // 必ず未送信
				sendlist_data.setSend_date(null);
				sendlist_data.setFilename(filename); //必ず指定したもの
				sendlist_data.setScd(communitydigest);
				xml.writeObject(sendlist_data);
				xml.flush();

			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			logout.out(sysconfig.getLogmode1(), getClass().getName(), e.getMessage());
			logout.out(sysconfig.getLogmode1(), getClass().getName(), e.getStackTrace());

		} finally {
			try {
				xml.close();
			} catch (Exception e2) {
				e2.printStackTrace();
				logout.out(sysconfig.getLogmode1(), getClass().getName(), e2.getMessage());
				logout.out(sysconfig.getLogmode1(), getClass().getName(), e2.getStackTrace());
			}
		}

	};

	// =============================================================================
	// XMLセーブ 直接指定(送信リスト用)
	// =============================================================================
	public void saveXml_direct() {

		FileOutputStream os = null;
		BufferedOutputStream bos = null;
		XMLEncoder xml = null;

		try {
			os = new FileOutputStream(this.sendlistname);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			logout.out(sysconfig.getLogmode1(), getClass().getName(), e.getMessage());
			logout.out(sysconfig.getLogmode1(), getClass().getName(), e.getStackTrace());
			return;
		}
		bos = new BufferedOutputStream(os);
		xml = new XMLEncoder(bos);
		xml.writeObject(sendlist_data);
		xml.close();

	}

	// =============================================================================
	// XMLロード、ArrayListにセット
	// =============================================================================
	public void loadXml() {

		FileInputStream is = null;
		BufferedInputStream bis = null;
		XMLDecoder xml = null;

		try {
			is = new FileInputStream(this.sendlistname);
			bis = new BufferedInputStream(is);
			xml = new XMLDecoder(bis);
			// XMLDecoder signals the end of its objects by throwing
			// ArrayIndexOutOfBoundsException, which the first catch treats as a normal end.
			while (true) {
				// A record of another type throws ClassCastException here, which the general catch
				// logs.
				sendlist_data = (Struct_SendList) xml.readObject();
				alldata.add(sendlist_data);
			}

		} catch (ArrayIndexOutOfBoundsException e) {// 読み込むオブジェクトが無くなったときここ
		} catch (Exception e) {
			e.printStackTrace();
			logout.out(sysconfig.getLogmode1(), getClass().getName(), e.getMessage());
			logout.out(sysconfig.getLogmode1(), getClass().getName(), e.getStackTrace());
		} finally {
			try {
				xml.close();

			} catch (Exception e2) {
				e2.printStackTrace();
				logout.out(sysconfig.getLogmode1(), getClass().getName(), e2.getMessage());
				logout.out(sysconfig.getLogmode1(), getClass().getName(), e2.getStackTrace());
			}

		}
	}

	// =============================================================================
	// データ数カウント
	// =============================================================================
	public int datacount() {
		return alldata.size();
	}

	// =============================================================================
	// データチェック
	// =============================================================================
	public boolean dataCheck() {
		if (alldata == null) {
			return false;
		}
		if (alldata.size() == 0) {
			return false;
		}
		if (alldata.get(0) instanceof Struct_SendList) {

			return true;
		} else {
			return false;
		}
	}

	// =============================================================================
	// データ読み取り
	// =============================================================================
	public Struct_SendList getdata(int i) {
		return (Struct_SendList) alldata.get(i);
	}

	// =============================================================================
	// データ書き込み
	// =============================================================================
	public void putdata(Struct_SendList data, int i) {
		alldata.remove(i);
		alldata.add(i, data); //ただのaddは追加するだけ(追加位置を指定する必要がある)
	}

	// =============================================================================
	// すべて送信されたかチェック
	// =============================================================================
	public boolean isAllSend() {
		for (int i = 0; i < alldata.size(); i++) {
			Struct_SendList data = getdata(i);
			if (data.isSendend() == false) {
				return false;
			}
		}
		// すべて送信済
		return true;
	}
	
	// =============================================================================
	// 削除対象ファイル名を取得
	// =============================================================================
	public String  deleteFile(boolean relay){
		Struct_SendList data = getdata(0); //先頭データを使用
		String filename;
		//送信の場合送信フォルダ　中継の場合中継フォルダ
		if(!relay){
			filename = addr.getDir_current() + addr.getDir_buff_send()+data.getFilename();
		}else{
			filename = addr.getDir_current() + addr.getDir_buff_relay()+data.getFilename();
		}

		return filename;
	}


	// 標準出力・標準エラーをファイルへ切り替え
	public void setStandard() {
		if (sysconfig.isTestmode() == false) {// テストモードじゃない
			try {
				if (stderr == null) {
					stdout = new PrintStream(new FileOutputStream(addr.getDir_current() + addr.getFile_stdout(), true));
					stderr = new PrintStream(new FileOutputStream(addr.getDir_current() + addr.getFile_stderr(), true));
				}
				System.setOut(stdout);
				System.setErr(stderr);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				logout.out(sysconfig.getLogmode1(), getClass().getName(), e.getMessage());
				logout.out(sysconfig.getLogmode1(), getClass().getName(), e.getStackTrace());
			}
		}
	}

}
