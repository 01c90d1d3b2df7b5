/*
 * Serves one accepted client socket on its own thread, using a binary protocol of big-endian
 * 2-byte codes and lengths. run() reads a first request through first_Contact. Code 0 gets answer
 * 100 and hands the streams to Recieve. Code 50 gets answer 150 and continues with
 * attestation_Answer, which reads a code 51 digest and checks the project and its membership. An
 * authenticated client then receives master files, each announced with 151/2, a code 61 timestamp
 * if any went out, and a 151/255 end mark, followed by queued message and cost files announced
 * with 151/1 and a last 151/255. All steps share one receive buffer and one pair of streams, and
 * each failure path shown closes the socket and ends the session.
 */
package socket_server;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.Socket;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

import javax.swing.table.DefaultTableModel;

import mailcost_main.Gui_PanelProject;
import mailcost_main.Tool_JTable_IO;

import message.Tool_SendList_IO;

import belrobex.Cost_Send;
import belrobex.Mail_Send;
import belrobex.Recieve;

import structure.File_and_Directory_Address;
import structure.Struct_Connect_Digest;
import structure.Struct_Cost_SendList;
import structure.Struct_Entry_Project;
import structure.Struct_MasterFile;
import structure.Struct_SendList;
import structure.Struct_System_Config;
import structure.Struct_User;

import tool.Tool_Cost_SendList_IO;
import tool.Tool_DirDel;
import tool.Tool_Entry_Project_IO;
import tool.Tool_FileFilter;
import tool.Tool_LogOut;
import tool.Tool_MasterFile_IO;
import tool.Tool_System_Config_IO;
import tool.Tool_User_IO;

/**
 * Runs one client session per instance; after construction, start() makes run() drive the whole
 * exchange on the socket passed in.
 */
public class Server_socket extends Thread {
	Socket sock = null;
	InputStream in = null;
	OutputStream out = null;
	private Tool_User_IO user_info;
	private Struct_User su;
	private File_and_Directory_Address addr = new File_and_Directory_Address();
	/**
	 * Config and log are set up per instance during field initialization, so they exist before the
	 * constructor body uses them for setStandard and the connection log; the buffer sizes below
	 * also come from this config.
	 */
	private Struct_System_Config sysconfig = new Tool_System_Config_IO(addr.getDir_current() + addr.getFile_config()).getStruct_System_Config();
	private Tool_LogOut logout = new Tool_LogOut(addr.getDir_current() + addr.getFile_log());
	/**
	 * Each incoming packet, header included, must fit in this buffer; read_Packet stops once it is
	 * full, so a packet larger than buffsize shows up as a length mismatch and is rejected.
	 */
	private byte[] buf_receive = new byte[sysconfig.getBuffsize()];
	private byte[] buf_send = new byte[sysconfig.getBuffsize()];
	/**
	 * Scratch counters: k holds the byte count from the latest read_Packet and j the length of the
	 * latest send; the loops in run() and attestation_Answer declare their own local j, which
	 * hides this field.
	 */
	private int j,k;
	/**
	 * Starts true and turns false once the session ends, through close() or at the end of run();
	 * getblnswitch exposes it so callers can tell whether this session is still active.
	 */
	private boolean blnswitch = true;
	private static PrintStream stdout, stderr;	// 標準出力・エラー出力のファイル（一度だけ開いて使い回す）
	
	/**
	 * Redirects standard output when standardmode is set, logs both endpoints, and opens the
	 * socket streams; if getting a stream fails the error is only logged, and in or out stays null
	 * for run().
	 */
	public Server_socket(Socket sock) {
		if(sysconfig.isStandardmode()){
			setStandard();
		}
		logout.out(sysconfig.getLogmode4(), getClass().getName(), "socket open");
		this.sock = sock;
		logout.out(sysconfig.getLogmode2(), getClass().getName(), "+++ Conected Information+++");
		logout.out(sysconfig.getLogmode2(), getClass().getName(), new StringBuilder("source      Address")
				.append(sock.getLocalAddress()).append(" on Port").append(sock.getLocalPort()).toString());
		logout.out(sysconfig.getLogmode2(), getClass().getName(), new StringBuilder("destination Address")
				.append(sock.getInetAddress()).append(" on Port").append(sock.getPort()).toString());
		try {
			in = sock.getInputStream();
			out = sock.getOutputStream();
		} catch (IOException e) {
			e.printStackTrace();
			logout.out(sysconfig.getLogmode1(), getClass().getName(), e.getMessage());
			logout.out(sysconfig.getLogmode1(), getClass().getName(), e.getStackTrace());
		}
		
	}
	/**
	 * Branches on the code from first_Contact: a negative value closes at once, 0 hands the
	 * exchange to Recieve, and 50 runs the authenticated download session; no other value reaches
	 * here because first_Contact returns -1 for it.
	 */
	public void run(){

		logout.out(sysconfig.getLogmode3(), getClass().getName(), "start");

		// ファーストコンタクト（クライアントからの接続要求受信）
		short code = first_Contact();
		if(code < 0){
			close();
			logout.out(sysconfig.getLogmode2(), getClass().getName(), "000 or 050 connection Error");
			return;
		}

		// コード000の処理
		if(code == 0){
			logout.out(sysconfig.getLogmode4(), getClass().getName(), "000 connection OK");
			// Answer 100 is written before Recieve reads from the same streams, so the
			// acknowledgement comes before any data exchange.
			conection_Answer((short)100);
			logout.out(sysconfig.getLogmode4(), getClass().getName(), "000->100 sended client-connection request anser OK ");
			// 受信処理
			Recieve rcv = new Recieve(sock, in, out);
			if(!rcv.submit()){
				logout.out(sysconfig.getLogmode2(), getClass().getName(), "Recieve Error");
				close();
			}
			
		}else
		
		// コード050の処理
		if(code == 50) {
			logout.out(sysconfig.getLogmode4(), getClass().getName(), "050 connection OK");
			// Answer 150 must go out before attestation_Answer blocks waiting for the code 51
			// packet.
			conection_Answer((short)150);
			logout.out(sysconfig.getLogmode4(), getClass().getName(), "050->150 sended client-connection request anser OK ");
			// 利用者の認証をする
			Struct_Connect_Digest scnd = attestation_Answer();
			// A null digest covers read errors, a wrong code or length, an unregistered project
			// and an unknown member; each of these closes the session here.
			if(scnd == null){
				close();
				blnswitch = false;
				return;
			}
			logout.out(sysconfig.getLogmode4(), getClass().getName(), 
					new StringBuilder("client request user=")
			.append(scnd.getSender()).append("project=").append(scnd.getProject()).append("lastupdate=").append(scnd.getLastupdate()).toString());
			
// *** マスターファイルの転送
			// 変数の設定
			boolean masterupdate = false;
			// マスターファイルを読み込む
			Tool_MasterFile_IO tmf = new Tool_MasterFile_IO(addr.getDir_current() + addr.getFile_master());
			if(!tmf.loadXml()){
				logout.out(sysconfig.getLogmode2(), getClass().getName(), "Master File Access Error");
				close();
				return;
			}
			Struct_MasterFile smf = tmf.getSmf();
			// A null result or an empty master directory is rejected; with an empty one, every
			// master path below would be just the bare file name.
			if(smf == null || smf.getMasterdir() == null || smf.getMasterdir().length() == 0){
				logout.out(sysconfig.getLogmode2(), getClass().getName(), "Master Dir Error");
				close();
				return;
			}
			String masterdir = smf.getMasterdir();
			// 初回使用の場合のみプロジェクト固定ファイルを送信する
			Server_MasterSend sms;
			// The project-fixed files are offered only when the digest marks this as the first
			// project use; each follows the same pattern of sendcheck, a 151/2 header, submit,
			// then a one-second pause.
			if(scnd.isFirstproject()) {
				// システムコンフィグファイル
				sms = new Server_MasterSend(sock, in, out, masterdir + addr.getFile_config(), scnd.getLastupdate());
				// The client's lastupdate is passed to Server_MasterSend, and sendcheck decides
				// whether this file is sent; when it returns false nothing is written for the
				// file.
				if(sms.sendcheck()){
					// Kind 2 marks a master file transfer, as opposed to kind 1 for queued
					// messages and 255 for an end mark, so this header must be written before
					// submit streams the file.
					conection_Answer((short) 151, (short) 2);
					if(!sms.submit()){
						logout.out(sysconfig.getLogmode2(), getClass().getName(), "Master Update Error");
						close();
						return;
					}else{
						// Any successful master transfer sets masterupdate, which later triggers
						// the project timestamp send.
						masterupdate = true;
					}
				}
				// A one-second pause separates consecutive transfers on the stream.
				sleep();
				// 評価ランクファイル
				sms = new Server_MasterSend(sock, in, out, masterdir + addr.getFile_eval_rank(), scnd.getLastupdate());
				if(sms.sendcheck()){
					conection_Answer((short) 151, (short) 2);
					if(!sms.submit()){
						logout.out(sysconfig.getLogmode2(), getClass().getName(), "Master Update Error");
						close();
						return;
					}else{
						masterupdate = true;
					}
				}
				sleep();
				// ポジションファイル
				sms = new Server_MasterSend(sock, in, out, masterdir + addr.getFile_position(), scnd.getLastupdate());
				if(sms.sendcheck()){
					conection_Answer((short) 151, (short)2);
					if(!sms.submit()){
						logout.out(sysconfig.getLogmode2(), getClass().getName(), "Master Update Error");
						close();
						return;
					}else{
						masterupdate = true;
					}
				}
				sleep();
				// ポジション別原価ファイル
				sms = new Server_MasterSend(sock, in, out, masterdir + addr.getFile_pos_cost(), scnd.getLastupdate());
				if(sms.sendcheck()){
					conection_Answer((short) 151, (short)2);
					if(!sms.submit()){
						logout.out(sysconfig.getLogmode2(), getClass().getName(), "Master Update Error");
						close();
						return;
					}else{
						masterupdate = true;
					}
				}
				sleep();
				// 年間営業日数ファイル
				sms = new Server_MasterSend(sock, in, out, masterdir + addr.getFile_business_year_days(), scnd.getLastupdate());
				if(sms.sendcheck()){
					conection_Answer((short) 151, (short)2);
					if(!sms.submit()){
						logout.out(sysconfig.getLogmode2(), getClass().getName(), "Master Update Error");
						close();
						return;
					}else{
						masterupdate = true;
					}
				}
				sleep();
			}
			// 全コミュニティファイルの転送
			sms = new Server_MasterSend(sock, in, out, masterdir + addr.getFile_com_all(), scnd.getLastupdate());
			if(sms.sendcheck()){
				conection_Answer((short)151, (short)2);
				if(!sms.submit()){
					logout.out(sysconfig.getLogmode2(), getClass().getName(), "Master Update Error");
					close();
					return;
				}else{
					masterupdate = true;
				}
			}
			sleep();
			// コミュニティメンバファイルの転送
			boolean com_menber = false;
			sms = new Server_MasterSend(sock, in, out, masterdir + addr.getFile_com_menber(), scnd.getLastupdate());
			if(sms.sendcheck()){
				com_menber = true;
				conection_Answer((short)151, (short)2);
				if(!sms.submit()){
					logout.out(sysconfig.getLogmode2(), getClass().getName(), "Master Update Error");
					close();
					return;
				}else{
					masterupdate = true;
				}
			}
			sleep();
			// コミュニティセレクトファイルの作成および転送
			if(com_menber) {
				// 一時使用ディレクトリ名作成
				long nowtime = System.currentTimeMillis();	// システム日付を取得
				DateFormat dfm = new SimpleDateFormat("yyyyMMdd_HHmmss");
				// The name is temp followed by the current time as yyyyMMdd_HHmmss; two sessions
				// starting in the same second get the same name, so the later mkdir fails and ends
				// that session.
				String tempDir = new StringBuilder().append("temp").append(dfm.format(nowtime)).toString();
				if(!new File(new StringBuilder(addr.getDir_current()).append(tempDir).toString()).mkdir()){
					logout.out(sysconfig.getLogmode2(), getClass().getName(), "Community_select Temporary Directry Make Error");
					close();
					return;
				}
				String filepath = new StringBuilder(addr.getDir_current()).append(tempDir)
						.append(addr.getFs()).append(addr.getFile_com_select()).toString();
				// コミュニティファイル作成
				sms = new Server_MasterSend(sock, in, out, filepath, 0L);
				// entryCommunityMake builds the file from the master directory for this project
				// and sender; the temporary directory is removed after a build failure, after a
				// failed send and after success.
				if(!sms.entryCommunityMake(masterdir, scnd.getProject(), scnd.getSender())) {
					logout.out(sysconfig.getLogmode2(), getClass().getName(), "Community_select Make Error");
					Tool_DirDel delfolder = new Tool_DirDel(new StringBuilder(addr.getDir_current()).append(tempDir).toString());
					delfolder.delete();
					close();
					return;
				}
				// コミュニティファイルの送信
				conection_Answer((short)151, (short)2);
				if(!sms.submit()){
					logout.out(sysconfig.getLogmode2(), getClass().getName(), "Master Update Error");
					Tool_DirDel delfolder = new Tool_DirDel(new StringBuilder(addr.getDir_current()).append(tempDir).toString());
					delfolder.delete();
					close();
					return;
				}
				// 一時使用フォルダ削除＆終了
				Tool_DirDel delfolder = new Tool_DirDel(new StringBuilder(addr.getDir_current()).append(tempDir).toString());
				delfolder.delete();
			}
			// マスタファイルが送信されたらプロジェクト情報のタイムスタンプも送信
			if(masterupdate){
				// プロジェクト情報ファイルの入力&送信
				Tool_Entry_Project_IO tep = new Tool_Entry_Project_IO(masterdir + addr.getFile_project_info());
				tep.loadXml();
				ArrayList<Struct_Entry_Project> array_project = tep.getdata();
				conection_Answer((short) 151, (short) 2);
				// A failed timestamp send closes the connection, like the other failures.
				if (!send_timestamp((short) 61, array_project.get(0).getLastupdate())) {
					close();
					return;
				}
			}
			// 1秒待機
			sleep();

			// マスターファイル転送の終了連絡
			conection_Answer((short)151, (short)255);
			logout.out(sysconfig.getLogmode4(), getClass().getName(), "051->151 sended NO Data");

			sleep();

// *** 送信ルートファイルの中からこのユーザ向けのメッセージを転送
			
			
			String dir = addr.getDir_current() + addr.getDir_buff_relay();
			File fl = new File(dir);
			Tool_FileFilter ff = new Tool_FileFilter();
			ff.setSuffix(addr.getFile_digest());
			File[] files = fl.listFiles(ff);
			for(int i=0;i<files.length;i++){
				// ファイルは送信先情報を含んだファイルなのでそれをロードして取り出す
				if (sendkind(files[i].getName()) == 1) {	// メッセージ（S）ファイルの場合
					Tool_SendList_IO slm = new Tool_SendList_IO(files[i].getPath());
					slm.loadXml();
					// このユーザ向けのメッセージが有れば転送する
					for(int j=0;j<slm.datacount();j++){
						Struct_SendList data = slm.getdata(j);
						// Only entries not yet sent and addressed to both the sender and the
						// project from the digest are forwarded.
						if(!data.isSendend() && data.getTarget_user().equals(scnd.getSender()) && data.getTarget_project().equals(scnd.getProject())){
							conection_Answer((short)151, (short)1);
							logout.out(sysconfig.getLogmode4(), getClass().getName(), "051->151 sended attestation anser OK ");
							Mail_Send ms = new Mail_Send(sock, in, out, data, true, dir);
							if(!ms.submit()) {
								logout.out(sysconfig.getLogmode2(), getClass().getName(), "Send Error");
								close();
								blnswitch = false;
								return;
							}else{
								// Each entry is marked sent with a date and the list is saved at
								// once, so if a later entry fails and the session closes, entries
								// already delivered are skipped next time by the isSendend check.
								data.setSendend(true);
								long nowtime = System.currentTimeMillis();	// システム日付を取得
								data.setSend_date(DateFormat.getDateTimeInstance().format(nowtime));
								slm.putdata(data, j);
								slm.saveXml_direct();
							}
						}
					}
					// A list is removed, together with its route file, only when every entry is
					// sent; a failed delete is logged and the loop continues.
					if(slm.isAllSend()) {
						// ファイルがすべて送信された場合は削除する
						// メッセージファイル
						File delfile = new File(slm.deleteFile(true));
						if(!delfile.delete()) {
							logout.out(sysconfig.getLogmode1(), getClass().getName(), new StringBuilder("File delete failed:").append(delfile.getAbsolutePath()).toString());
						}
						// ルートファイル
						if(!files[i].delete()) {
							logout.out(sysconfig.getLogmode1(), getClass().getName(), new StringBuilder("File delete failed:").append(files[i].getAbsolutePath()).toString());
						}
					}
				}else if (sendkind(files[i].getName()) == 2) {
					// 原価ファイルの場合
					Tool_Cost_SendList_IO cslm = new Tool_Cost_SendList_IO(files[i].getPath());
					cslm.loadXml();
					Struct_Cost_SendList data = cslm.getdata();
					// Cost files match on target user only, with no project check, and are deleted
					// with their route file right after a successful send instead of being marked
					// as sent.
					if(data.getTarget_user().equals(scnd.getSender())){
						conection_Answer((short)151, (short)1);
						logout.out(sysconfig.getLogmode4(), getClass().getName(), "051->151 sended attestation anser OK ");
						Cost_Send cs = new Cost_Send(sock, in, out, data, true, dir);
						if(!cs.submit()) {
							logout.out(sysconfig.getLogmode2(), getClass().getName(), "Send Error");
							close();
							blnswitch = false;
							return;
						}else{
							// 原価ファイル削除
							File delfile = new File(new StringBuilder(dir).append(addr.getFs()).append(data.getFilename()).toString());
							if(!delfile.delete()) {
								logout.out(sysconfig.getLogmode1(), getClass().getName(), new StringBuilder("File delete failed:").append(delfile.getAbsolutePath()).toString());
							}
							// ルートファイル削除
							if(!files[i].delete()) {
								logout.out(sysconfig.getLogmode1(), getClass().getName(), new StringBuilder("File delete failed:").append(files[i].getAbsolutePath()).toString());
							}
						}
					}
				}
			}
			// The end mark is written even when nothing was queued for this user, so the message
			// phase always closes with 151/255 once the loop completes.
			conection_Answer((short)151, (short)255);
			logout.out(sysconfig.getLogmode4(), getClass().getName(), "051->151 sended NO Data");
		}
		// Reached after either branch finishes normally; getblnswitch then reports the session as
		// ended.
		blnswitch = false;
	}

// コネクション要求パケットの受信
	public short first_Contact(){
		// 受信バッファに読み込む
		try {
			// Returns -1 for a read error, a packet shorter than 5 bytes (4-byte header plus at
			// least one id byte), a code other than 0 or 50, a length mismatch or an unknown user.
			k = read_Packet();
		} catch (IOException e) {
			blnswitch = false;
			e.printStackTrace();
			logout.out(sysconfig.getLogmode1(), getClass().getName(), "First Contact:Server Recieve Error");
			logout.out(sysconfig.getLogmode1(), getClass().getName(), e.getMessage());
			logout.out(sysconfig.getLogmode1(), getClass().getName(), e.getStackTrace());
			return -1;
		}
		if(k < 5){
			logout.out(sysconfig.getLogmode1(), getClass().getName(), "First Contact:Nothing Data Error");
			return -1;
		}
// Code 読み込み
		short code = (short) ((buf_receive[0] << 8 & 0xff00) + (buf_receive[1] & 0xff));
		if(code != 0 && code != 50){
			logout.out(sysconfig.getLogmode1(), getClass().getName(), new StringBuilder("First Contact:Code is Not 000 Error. code=").append(code).toString());
			return -1;
		}
// 情報長さ読み込み
		short len = (short) ((buf_receive[2] << 8 & 0xff00) + (buf_receive[3] & 0xff));
// 情報本体読み込み
		if(k-4 != len){
			logout.out(sysconfig.getLogmode1(), getClass().getName(), new StringBuilder("First Contact:Data Length Unmatch Error. info Length=")
					.append(len).append(" Real Length=").append(k-4).toString());
			return -1;
		}
		// The id bytes are decoded with the platform default charset.
		String userid = new String(buf_receive,4,len);
// 利用者照合
		// 登録利用者データファイルを入力する
		user_info = new Tool_User_IO(addr.getDir_current() + addr.getFile_user_info());
		su = user_info.getStruct_User();
		String userown = su.getUserid();
		// The request is accepted only when the ID equals the single local user ID from the user
		// info file. In that case the original code, 0 or 50, is returned to run().
		if(userown.equals(userid)) {
			logout.out(sysconfig.getLogmode1(), getClass().getName(), "First Contact:User Check OK");
			return code;
		}else{
			logout.out(sysconfig.getLogmode1(), getClass().getName(), "First Contact:Confermation User Check NG");
			logout.out(sysconfig.getLogmode1(), getClass().getName(), new StringBuilder("First Contact: My  UserID=").append(userown).toString());
			logout.out(sysconfig.getLogmode1(), getClass().getName(), new StringBuilder("First Contact: Req UserID=").append(userid).toString());
			return -1;
		}
	}

// パケットの受信（分割されて届いた時は、ヘッダーと情報長さ分がそろうまで読み足す）
	private int read_Packet() throws IOException {
		// in.read may return part of a packet, so reading continues until the 4-byte header is in
		// and size-4 reaches the declared length; a first read of 6 bytes with length 10 reads
		// again for 8 more. It stops on end of stream or a full buffer, and returns -1 if the
		// first read hits end of stream, which callers reject as too short.
		int size = in.read(buf_receive);
		while(size != -1 && size < buf_receive.length && (size < 4 || size-4 < (short) ((buf_receive[2] << 8 & 0xff00) + (buf_receive[3] & 0xff)))){
			int add = in.read(buf_receive, size, buf_receive.length - size);
			if(add == -1) break;
			size += add;
		}
		return size;
	}
// コネクション要求パケットの返答
	public void conection_Answer(short code) {
		// Two-byte big-endian code, so 100 becomes 0x00 0x64; the send result is not checked here,
		// so a write failure is only logged by send_Byte.
		byte[] send = new byte[2];
		send[0] = (byte) ((code >>> 8) & 0xff);
		send[1] = (byte) ((code >>> 0) & 0xff);
		send_Byte(send);
		logout.out(sysconfig.getLogmode4(), getClass().getName(), new StringBuilder("Send Answer code:").append(code).toString());
	}
// コネクション要求パケットの返答
	public void conection_Answer(short code,short kind) {
		// Four bytes, code then kind, both big-endian: 151 with kind 255 goes out as 0x00 0x97
		// 0x00 0xFF.
		byte[] send = new byte[4];
		send[0] = (byte) ((code >>> 8) & 0xff);
		send[1] = (byte) ((code >>> 0) & 0xff);
		send[2] = (byte) ((kind >>> 8) & 0xff);
		send[3] = (byte) ((kind >>> 0) & 0xff);
		send_Byte(send);
		logout.out(sysconfig.getLogmode4(), getClass().getName(), new StringBuilder("Send Answer code:").append(code)
				.append(" kind:").append(kind).toString());
	}
// ソケットのクローズ
	public void close() {
		// blnswitch is cleared before closing, so the session reads as ended even if close throws.
		blnswitch = false;
		try {
			sock.close();
			logout.out(sysconfig.getLogmode4(), getClass().getName(), "socket close OK");
		} catch (IOException e) {
			logout.out(sysconfig.getLogmode1(), getClass().getName(), "socket close NG");
			logout.out(sysconfig.getLogmode1(), getClass().getName(), e.getMessage());
			logout.out(sysconfig.getLogmode1(), getClass().getName(), e.getStackTrace());
			e.printStackTrace();
		}
	}
	public boolean getblnswitch() {
		return blnswitch;
	}

// 送信制御
	public boolean send_Byte(byte[] byte_send) {
		logout.out(sysconfig.getLogmode4(), getClass().getName(), "send_Byte start");
		// Writes the whole array and flushes at once so each small answer leaves immediately;
		// returns false after logging an IOException.
		j = byte_send.length;
		try {
			out.write(byte_send, 0, j);
			out.flush();
		} catch (IOException e) {
			e.printStackTrace();
			logout.out(sysconfig.getLogmode1(), getClass().getName(), e.getMessage());
			logout.out(sysconfig.getLogmode1(), getClass().getName(), e.getStackTrace());
			return false;
		}
		logout.out(sysconfig.getLogmode4(), getClass().getName(), "send_Byte end");
		return true;
	}
// 認証受信処理（コード051）
   	public Struct_Connect_Digest attestation_Answer() {
		// 受信バッファに読み込む
		try {
			// Same framing and length checks as first_Contact, but the code must be 51 and the
			// body is a digest instead of a user id.
			k = read_Packet();
		} catch (IOException e) {
			e.printStackTrace();
			logout.out(sysconfig.getLogmode1(), getClass().getName(), "Second Contact:Server Recieve Error");
			logout.out(sysconfig.getLogmode1(), getClass().getName(), e.getMessage());
			logout.out(sysconfig.getLogmode1(), getClass().getName(), e.getStackTrace());
			return null;
		}
		if(k < 5){
			logout.out(sysconfig.getLogmode1(), getClass().getName(), "Second Contact:Nothing Data Error");
			return null;
		}
// Code 読み込み
		short code = (short) ((buf_receive[0] << 8 & 0xff00) + (buf_receive[1] & 0xff));
		if(code != 51){
			logout.out(sysconfig.getLogmode1(), getClass().getName(), new StringBuilder("attestation Contact:Code is Not 051 Error. code=").append(code).toString());
			return null;
		}
// 情報長さ読み込み
		short len = (short) ((buf_receive[2] << 8 & 0xff00) + (buf_receive[3] & 0xff));
// 情報本体読み込み
		if(k-4 != len){
			logout.out(sysconfig.getLogmode1(), getClass().getName(), new StringBuilder("attestation Contact:Data Length Unmatch Error. info Length=")
			.append(len).append(" Real Length=").append(k-4).toString());
			return null;
		}
		// Copies only the body, skipping the 4 header bytes, for Struct_Connect_Digest to parse
		// into the sender, project and lastupdate read later.
		byte[] data = new byte[len];
		for(int j = 0; j < len; j++){
			data[j] = buf_receive[j+4];
		}
		Struct_Connect_Digest scnd = new Struct_Connect_Digest();
		scnd.putByte(data);
		String project = scnd.getProject();
		String userid = scnd.getSender();
// 登録プロジェクトの一覧から取り込み先のプロジェクトを確認する
		Gui_PanelProject pp = new Gui_PanelProject("nopanel");
		ArrayList ppl = pp.getProject();
		if(ppl.indexOf(project) == -1){
			logout.out(sysconfig.getLogmode2(), getClass().getName(), new StringBuilder("attestation Contact:Target Project is not Entry project:").append(project).toString());
			return null;
		} else {
			logout.out(sysconfig.getLogmode4(), getClass().getName(), new StringBuilder("attestation Contact:Target Project is Entry project:").append(project).toString());
		}
// その取り込み先プロジェクトのメンバリストから登録利用者を確認する
		String filename = new StringBuilder().append(addr.getDir_current()).append(addr.getDir_project()).append(project).append(addr.getFile_com_menber()).toString();
		Tool_JTable_IO tc = new Tool_JTable_IO(filename);
		String[] columnames = {"コミュニティ名","USER","ユーザー","NODE"};
		tc.putColum(columnames);
		tc.loadXml();
		DefaultTableModel model = tc.getDefaultTableModele();
		for(int i=0; i<model.getRowCount();i++){
			// Column 1, USER, is compared with the sender; the first matching row accepts the
			// digest, and no match returns null.
			if(model.getValueAt(i, 1).equals(userid)){
				logout.out(sysconfig.getLogmode4(), getClass().getName(), "attestation Contact:Check Target Project and User OK!");
				return scnd;
			}
		}
		logout.out(sysconfig.getLogmode2(), getClass().getName(), "attestation Contact:Check Target Project and User NG!");
		return null;
	}
    // ファイル名の先頭が"C"なら原価ファイル(2)、それ以外はメッセージファイル(1)
    private byte sendkind(String filename){
    	// Only the first character is checked, so any name starting with an uppercase C counts as
    	// a cost route file.
    	if(filename.substring(0, 1).equals("C")){
    		return 2;
    	}else{
    		return 1;
    	}
    }
    private boolean send_timestamp(short code, long timestamp) {
		// Ten bytes: the 2-byte code, then the 64-bit timestamp in big-endian order, most
		// significant byte first.
		byte[] send = new byte[10];
		send[0] = (byte) ((code >>> 8) & 0xff);
		send[1] = (byte) ((code >>> 0) & 0xff);
		send[2] = (byte) ((timestamp >>> 56) & 0xff);
		send[3] = (byte) ((timestamp >>> 48) & 0xff);
		send[4] = (byte) ((timestamp >>> 40) & 0xff);
		send[5] = (byte) ((timestamp >>> 32) & 0xff);
		send[6] = (byte) ((timestamp >>> 24) & 0xff);
		send[7] = (byte) ((timestamp >>> 16) & 0xff);
		send[8] = (byte) ((timestamp >>>  8) & 0xff);
		send[9] = (byte) ((timestamp >>>  0) & 0xff);
		// Returns false when the write fails, which makes run() close the session.
		if(send_Byte(send)== false) return false;
		logout.out(sysconfig.getLogmode4(), getClass().getName(), new StringBuilder("sended timestamp")
				.append("  code=").append(code)
				.append(" timestamp=").append(timestamp).toString());
		return true;
	}
//スリープ関数
	private void sleep() {
		try {
			// Pauses the session thread for one second; an interrupt is logged and the pause just
			// ends early.
			Thread.sleep(1000);
		} catch (InterruptedException e) {
			e.printStackTrace();
			logout.out(sysconfig.getLogmode1(), getClass().getName(), e.getMessage());
			logout.out(sysconfig.getLogmode1(), getClass().getName(), e.getStackTrace());
		}
	}
	public void setStandard(){
		// テストモードでなければ標準出力・標準エラー出力をファイルへ切り替える
		if(!sysconfig.isTestmode()){
			try {
				if(stderr == null){
					stdout = new PrintStream(new FileOutputStream(new StringBuilder(addr.getDir_current()).append(addr.getFile_stdout()).toString(), true));
					stderr = new PrintStream(new FileOutputStream(new StringBuilder(addr.getDir_current()).append(addr.getFile_stderr()).toString(), true));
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
