/*
 * Receives one mail or cost transfer from a peer over a socket's streams. submit drives the
 * exchange. second_Contact reads the chunked header describing the transfer and checks the sender
 * against project, community and member lists. An answer code 110 follows, then recieve_file
 * streams the body into a file under the receive or relay directory, a digest XML is written
 * beside it, and answer 112 ends the exchange. Each packet starts with a 6-byte big-endian header,
 * and read_Rest with the shared buf_receive carries partial or merged packets between reads.
 * sendkind, sendlist and cost_sendlist are set by the header phase and read by the file phase, so
 * second_Contact must finish before the file phase.
 */
package belrobex;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Random;

import javax.swing.table.DefaultTableModel;

import mailcost_main.Gui_PanelCommunity;
import mailcost_main.Gui_PanelProject;
import mailcost_main.Tool_JTable_IO;

import message.Tool_SendList_IO;

import structure.File_and_Directory_Address;
import structure.Struct_Cost_SendList;
import structure.Struct_SendList;
import structure.Struct_System_Config;

import tool.RemoveFileExtension;
import tool.Tool_Cost_SendList_IO;
import tool.Tool_LogOut;
import tool.Tool_System_Config_IO;

/**
 * @brief ソケット受信の面倒をみる
 */

public class Recieve{
	/**
	 * メンバー変数
	 */
	Socket sock = null;
	InputStream in = null;
	OutputStream out = null;
	private Struct_SendList sendlist;
	private Struct_Cost_SendList cost_sendlist;
	File_and_Directory_Address addr = new File_and_Directory_Address();
	/**
	 * Field initializers run in declaration order, so addr must precede sysconfig and logout, and
	 * sysconfig must precede the buffers; each instance reloads the config file.
	 */
	Struct_System_Config sysconfig = new Tool_System_Config_IO(addr.getDir_current()  + addr.getFile_config() ).getStruct_System_Config();
	Tool_LogOut logout = new Tool_LogOut(addr.getDir_current() + addr.getFile_log());
	/**
	 * Sized from the configured buffsize; a packet is accepted only if its 6 header bytes plus len
	 * fit in buf_receive, otherwise the length checks in the receive loops fail.
	 */
	private byte[] buf_receive = new byte[sysconfig.getBuffsize()];
	private byte[] buf_send = new byte[sysconfig.getBuffsize()];
	private int j,k;
	/**
	 * Transfer type taken from the first header chunk: 1 for code 10, 2 for 20, 3 for 30, 4 for
	 * 40; it stays 0 until a chunk arrives.
	 */
	private byte sendkind;
	/**
	 * Static, so the redirect files are opened once per JVM and shared by every instance;
	 * setStandard tests only stderr for null.
	 */
	private static PrintStream stdout, stderr;	//標準出力・エラー出力のファイル（一度だけ開いて使い回す）

	/*
	 * コンストラクタ
	 */
	/**
	 * @brief コンストラクタ。変数をセットする
	 * @param sock　　　　　　　ソケット
	 * @param in　　　　　　　　inputStream
	 * @param out　　　　　　　outputStream
	 */
	public Recieve(Socket sock,InputStream in, OutputStream out){
		// Field initializers have already loaded sysconfig, so the mode check can use it before
		// the streams are stored.
		if(sysconfig.isStandardmode() == true){
			setStandard();
		}
		
		this.sock = sock;
		this.in = in;
		this.out = out;
		return;
	}
	/*
	 * その他のメソッド
	 */
	public boolean submit(){
		//[1]送信許可依頼受信
		logout.out(sysconfig.getLogmode4(),getClass().getName(), "010,020,030,040 waiting mail-send-permission-request");
		// second_Contact both validates the sender and fills sendkind plus sendlist or
		// cost_sendlist, which the branches below read; on false no answer code is sent.
		if(second_Contact() == false){
			logout.out(sysconfig.getLogmode2(),getClass().getName(), "010,020,030,040 connection Error");
			return false;
		}else{
			 logout.out(sysconfig.getLogmode4(),getClass().getName(), "010,020,030,040 recieve mail-send-permission-request OK");		
		}
		
		//[2]送信許可依頼回答送信
		this.conection_Answer((short)110);
		logout.out(sysconfig.getLogmode4(),getClass().getName(), "110 sended mail-send-permission-request anser  OK");
		
		//保存先ファイル名を決定
		if(sendkind == 1){
			// Kind 1 stores the body in the receive directory under the header's filename; the
			// digest uses the name returned by removeFileExtension plus the configured digest
			// suffix.
			String recieve_file = addr.getDir_current() + addr.getDir_buff_recieve() + addr.getFs() + sendlist.getFilename();
			String recieve_digest = addr.getDir_current() + addr.getDir_buff_recieve()+ addr.getFs() + new RemoveFileExtension().removeFileExtension(sendlist.getFilename()) + addr.getFile_digest();           
			// Both paths are checked before any file is opened, so a header filename that resolves
			// outside the directory, such as ../x.txt, ends the exchange with false and no 112
			// answer.
			if(isInsideDir(addr.getDir_current() + addr.getDir_buff_recieve(), recieve_file) == false || isInsideDir(addr.getDir_current() + addr.getDir_buff_recieve(), recieve_digest) == false){
				logout.out(sysconfig.getLogmode2(),getClass().getName(), "011 file name Error");
				return false;
			}
			 // The body is written before the digest, and the digest only after recieve_file
			 // succeeds, so a failed transfer leaves whatever body bytes were written but no
			 // digest.
			 if(recieve_file(recieve_file) == false){
				logout.out(sysconfig.getLogmode2(),getClass().getName(), "011 file recieve Error");
				return false;
			 }else{
				logout.out(sysconfig.getLogmode2(),getClass().getName(), "011 file recieve OK");
			 }
			 this.mail_digest_Make(recieve_digest);
		}else if(sendkind == 2){
			// Same as kind 1 but with names from cost_sendlist and the digest written by
			// cost_digest_Make.
			String recieve_file = addr.getDir_current() + addr.getDir_buff_recieve()+  addr.getFs() + cost_sendlist.getFilename();
			String recieve_digest = addr.getDir_current() + addr.getDir_buff_recieve()+ addr.getFs() + new RemoveFileExtension().removeFileExtension(cost_sendlist.getFilename()) + addr.getFile_digest();
			if(isInsideDir(addr.getDir_current() + addr.getDir_buff_recieve(), recieve_file) == false || isInsideDir(addr.getDir_current() + addr.getDir_buff_recieve(), recieve_digest) == false){
				logout.out(sysconfig.getLogmode2(),getClass().getName(), "011 file name Error");
				return false;
			}
			 if(recieve_file(recieve_file) == false){
				logout.out(sysconfig.getLogmode2(),getClass().getName(), "011 file recieve Error");
				return false;
			 }else{
				logout.out(sysconfig.getLogmode2(),getClass().getName(), "011 file recieve OK");
			 }
			 this.cost_digest_Make(recieve_digest);
		}else if(sendkind == 3){
			// Kinds 3 and 4 are stored in the relay directory instead of the receive directory.
			String recieve_file = addr.getDir_current() + addr.getDir_buff_relay() + addr.getFs() + sendlist.getFilename();
			String recieve_digest = addr.getDir_current() + addr.getDir_buff_relay()+ addr.getFs() + new RemoveFileExtension().removeFileExtension(sendlist.getFilename()) + addr.getFile_digest();
			if(isInsideDir(addr.getDir_current() + addr.getDir_buff_relay(), recieve_file) == false || isInsideDir(addr.getDir_current() + addr.getDir_buff_relay(), recieve_digest) == false){
				logout.out(sysconfig.getLogmode2(),getClass().getName(), "011 file name Error");
				return false;
			}
			//　ファイルが存在しないなら普通に受信する
			if(new File(recieve_file).exists() == false){
				if(recieve_file(recieve_file) == false){
					logout.out(sysconfig.getLogmode2(),getClass().getName(), "011 file recieve Error");
					return false;
				 }else{
					logout.out(sysconfig.getLogmode2(),getClass().getName(), "011 file recieve OK");
				 }
				 this.mail_digest_Make(recieve_digest);
			//　存在するなら、乱数を取得し
			}else{
				String file;
				//乱数ファイル名が採用できるまで続ける
				do{
					Random rnd = new Random();
					DecimalFormat df = new DecimalFormat("000");
					// nextInt(1000) gives 0 to 999, padded by the 000 format: rdnumber 7 yields
					// body name base_007_relay.txt and digest name base_007_relay plus the digest
					// suffix.
					int rdnumber = rnd.nextInt(1000);
					String dir = addr.getDir_current() + addr.getDir_buff_relay() + addr.getFs();
					file =  new RemoveFileExtension().removeFileExtension(sendlist.getFilename()) + "_" + df.format(rdnumber) + "_relay.txt";
					String digest = new RemoveFileExtension().removeFileExtension(sendlist.getFilename()) + "_" + df.format(rdnumber) + "_relay" + addr.getFile_digest();
					recieve_digest = dir + digest;
					recieve_file = dir + file;
				}while(new File(recieve_digest).exists() == true);
				// The generated names are built from the header filename, so they are checked
				// against the relay directory again.
				if(isInsideDir(addr.getDir_current() + addr.getDir_buff_relay(), recieve_file) == false || isInsideDir(addr.getDir_current() + addr.getDir_buff_relay(), recieve_digest) == false){
					logout.out(sysconfig.getLogmode2(),getClass().getName(), "011 file name Error");
					return false;
				}
				// The renamed file is stored in sendlist before the digest is made, so the digest
				// XML refers to the numbered body file.
				sendlist.setFilename(file);
				//ファイル名まで変更された送信リストを生成
				if(recieve_file(recieve_file) == false){
					logout.out(sysconfig.getLogmode2(),getClass().getName(), "011 file recieve Error");
					return false;
				 }else{
					logout.out(sysconfig.getLogmode2(),getClass().getName(), "011 file recieve OK");
				 }
				 this.mail_digest_Make(recieve_digest);
			}
		}else if(sendkind == 4){
			// Kind 4 has no renaming step; FileOutputStream replaces an existing relay file with
			// the same name.
			String recieve_file = addr.getDir_current() + addr.getDir_buff_relay() + addr.getFs()+  cost_sendlist.getFilename();
			String recieve_digest = addr.getDir_current() + addr.getDir_buff_relay() + addr.getFs() + new RemoveFileExtension().removeFileExtension(cost_sendlist.getFilename()) + addr.getFile_digest();
			if(isInsideDir(addr.getDir_current() + addr.getDir_buff_relay(), recieve_file) == false || isInsideDir(addr.getDir_current() + addr.getDir_buff_relay(), recieve_digest) == false){
				logout.out(sysconfig.getLogmode2(),getClass().getName(), "011 file name Error");
				return false;
			}
			if(recieve_file(recieve_file) == false){
				logout.out(sysconfig.getLogmode2(),getClass().getName(), "011 file recieve Error");
				return false;
			}else{
				logout.out(sysconfig.getLogmode2(),getClass().getName(), "011 file recieve OK");
			}
			this.cost_digest_Make(recieve_digest);
		}else{
			// Guard for a sendkind outside 1 to 4, which a true result from second_Contact does
			// not leave behind.
			return false;
		}
		//[5]送信完了受信、回答送信
		this.conection_Answer((short)112);
		logout.out(sysconfig.getLogmode2(),getClass().getName(), "112 sended mail-send-complete OK");
		return true;
	}

	/**
	 * @brief プロトコル回答を送信する
	 * @param code プロトコル回答コード
	 */
	public void conection_Answer(short code){
		// Sends the code as two big-endian bytes: 110 becomes 0x00 0x6E and 112 becomes 0x00 0x70.
		// The boolean from send_Byte is not used, so a write failure only shows in the log.
		byte [] send = new byte[2]; send[0] = (byte) ((code >>> 8) & 0xff); send[1] = (byte) ((code >>> 0) & 0xff);
		send_Byte(send);
		logout.out(sysconfig.getLogmode4(),getClass().getName(), "Send Answer code:" + code);
		return;
	}
	/**
	 * @brief ポートを取得
	 * @return　ポート
	 */
	public int getport(){
		// Socket.getPort gives the remote peer's port, not the local one.
		return sock.getPort();		
	}
	/**
	 * @brief ２回目の通信を行う。MAILのデータと共にcodeなど、付帯情報も送信される。
	 * @return 真偽　全ての手続きに成功すれば真を返す
	 */
	public boolean second_Contact() {
		logout.out(sysconfig.getLogmode4(),getClass().getName(), "Second Contact start");
		boolean first = false;
		// Collects header payload across chunks; capacity is fixed at 8192 bytes, and put throws
		// BufferOverflowException if the chunks add up to more.
		ByteBuffer buffer=ByteBuffer.allocate(8192);
	    int recvMsgSize = 0;
	    int totalByte = 0;
	    // Expected sequence number of the next chunk; the first must carry 1 and each accepted
	    // chunk raises it by one.
	    short edaban_save = 1;
	    
		try {
			// This read may return part of a packet or several packets; read_Rest at the top of
			// the loop tops the buffer up to one whole packet.
			recvMsgSize = in.read(buf_receive);
		} catch (IOException e) {
			e.printStackTrace();
			logout.out(sysconfig.getLogmode1(),getClass().getName(), e.getMessage());
			logout.out(sysconfig.getLogmode1(),getClass().getName(), e.getStackTrace());
			return false;
		}
		while (true) {
			recvMsgSize = read_Rest(recvMsgSize);
			if(recvMsgSize == -1){
				return false;
			}
			logout.out(sysconfig.getLogmode4(),getClass().getName(), "Second Contact:total file Size:"+ recvMsgSize);
			logout.out(sysconfig.getLogmode4(),getClass().getName(), "Second Contact:      Data Size:" + (recvMsgSize - 6));
			//[1]code取得とエラーチェック
		 	short code = (short) ((buf_receive[0] << 8) & 0xff00);
		 	code +=      (short) ((buf_receive[1]) & 0x00ff);
		 	// Codes 10, 20, 30 and 40 are payload chunks and continue to the length and sequence
		 	// checks below; 15 ends the header; any other code fails.
		 	if(code == 10 || code == 20 || code == 30 || code == 40){
		 		;//MAIL送信準備要求をチェック
		 	}else{
		 		if(code == 15){
		 			//MAIL本文を保存
		 			int size = (buf_receive[2] << 24) & 0xff000000;
					size    += (buf_receive[3] << 16) & 0x00ff0000;
					size    += (buf_receive[4] <<  8) & 0xff00;
					size    += (buf_receive[5]) & 0x00ff;
					logout.out(sysconfig.getLogmode4(),getClass().getName(), "Second Contact:recieved mail. file size:" + size);
					//ファイルサイズのチェック
					if(totalByte != size){
						logout.out(sysconfig.getLogmode2(),getClass().getName(), "Second Contact:File Length Miss Match Error.  real size:" + totalByte + "  vs  info size:" + size);
						return false;
					}
					// flip sets the limit to the bytes put so far and the position to 0, so data
					// receives exactly the gathered payload.
					buffer.flip();
					byte[] data = new byte[buffer.limit()];
					buffer.get(data);
					String target_project;
					String target_community;
					String source_project;
					String source_community;
					String source_user;
					// If 15 arrives before any chunk, sendkind is still 0 and the method fails
					// here.
					if(sendkind == 1 || sendkind == 3){
						sendlist = new Struct_SendList();
				        //バイト列からsendlistへ変換
						sendlist.putByte(data);
				    	//エントリーチェックのための必要な値を取り出す
						target_project = sendlist.getTarget_project();
						target_community = sendlist.getTarget_community();
						source_project = sendlist.getSource_project();
						source_community = sendlist.getSource_community();
				    	source_user = sendlist.getSource_user();
					}else if(sendkind == 2 || sendkind == 4 ){
						cost_sendlist = new Struct_Cost_SendList();
						cost_sendlist.putByte(data);
				    	target_project = cost_sendlist.getTarget_project();
						target_community = cost_sendlist.getTarget_community();
						source_project = cost_sendlist.getSource_project();
						source_community = cost_sendlist.getSource_community();
				    	source_user = cost_sendlist.getSource_user();
					}else{
						return false;
					}
					//プロジェクトのエントリーチェック
			    	//現在のエントリーリストを取り出して
					Gui_PanelProject pp = new Gui_PanelProject("nopanel");
			    	// indexOf compares with equals, so the target project must match an entry
			    	// exactly.
			    	ArrayList ppl = pp.getProject();
			    	//対象のプロジェクトがエントリーされているかチェック
			    	if(ppl.indexOf(target_project) == -1){
						logout.out(sysconfig.getLogmode2(),getClass().getName(), "Second Contact:Target Project is not Entry project:" + target_project);
			    		return false;
			    	}
			    	logout.out(sysconfig.getLogmode4(),getClass().getName(), "Second Contact:Target Project is Entry project:" + target_project);
			    	// Community entry is checked only for direct kinds 1 and 2; relay kinds 3 and
			    	// 4 skip it.
			    	if(sendkind == 1 || sendkind == 2){
				    	//コミュニティのエントリーチェック
				    	//現在のエントリーリストを取り出して
				    	Gui_PanelCommunity pc = new Gui_PanelCommunity("nopanel");
				    	ArrayList pcl = pc.getCommunity(target_project);

				    	//対象のコミュニティリストがエントリーされているかチェック
				    	if(pcl.indexOf(target_community) == -1){
				    		logout.out(sysconfig.getLogmode2(),getClass().getName(), "Second Contact:Target Community is not Entry community:" + target_community);
				    		return false;
				    	}
				    	logout.out(sysconfig.getLogmode4(),getClass().getName(), "Second Contact:Target Community is Entry community:" + target_community);
			    	}
					//ユーザーのエントリーチェック
			    	String filename = addr.getDir_current() + addr.getDir_project() + source_project + addr.getFile_com_menber();
					Tool_JTable_IO tc = new Tool_JTable_IO(filename);
					String[] columnames = {"コミュニティ名","USER","ユーザー","NODE"};
					tc.putColum(columnames);
					tc.loadXml();
					//モデルを取り出して
					DefaultTableModel model = tc.getDefaultTableModele();
					for(int i=0; i < model.getRowCount(); i++){
						if(model.getValueAt(i,0).equals(source_community) && model.getValueAt(i, 1).equals(source_user)){
							System.out.println("PROJECT,COMMUNITY,USER認証成功");
							logout.out(sysconfig.getLogmode4(),getClass().getName(), "Second Contact:Check Target Project and Community and User OK!");
							return true;
						}
					}
					//送信元情報に誤りあり
		   			logout.out(sysconfig.getLogmode2(),getClass().getName(), "Second Contact:Check Target Project and Community and User NG!");
		 	    	// Also reached when the member table has no rows.
		 	    	return false;
		 		}else{
		 			logout.out(sysconfig.getLogmode2(),getClass().getName(), "Second Contact:Code is not 015 Error. code:" + code);
		 			return false;
		 		}
		 	}
		 	//[2]データlengthチェック
		 	short len = (short) ((buf_receive[2] << 8) & 0xff00);
	    	len +=      (short) ((buf_receive[3]) & 0x00ff);
		    //[3]データedebanチェック
	    	short edaban = (short) ((buf_receive[4] << 8) & 0xff00);
		    edaban +=      (short) ((buf_receive[5]) & 0x00ff);
	    	logout.out(sysconfig.getLogmode4(),getClass().getName(), "Second Contact:recieve mail parts edaban_save:" + edaban);
	    	// Only the first chunk decides sendkind; later chunks do not change it. The final else
	    	// can only be code 40 here, because other codes were rejected above.
	    	if(first == false){
	    		if(code == 10){
	    			sendkind =1;
	    		}else if(code == 20){
	    			sendkind = 2;
	    		}else if(code == 30){
	    			sendkind = 3;
	    		}else{
	    			sendkind = 4;
	    		}
	    		first = true;
	    	}
		    // A lost, repeated or reordered chunk breaks the sequence and fails the whole header.
		    if(edaban != edaban_save){
		    	logout.out(sysconfig.getLogmode2(),getClass().getName(), "Second Contact:edaban miss match Error. real edaban:" + edaban + " vs request edaban:" + edaban_save);
		    	return false;
		    }
		    // After read_Rest this fails only when the buffer filled to buffsize before the packet
		    // was complete.
		    if(recvMsgSize-6 < len){
		    	logout.out(sysconfig.getLogmode2(),getClass().getName(), "Second Contact:DADA too short Error.  real size:" + (recvMsgSize-6) + "  vs  info size:" + len);
		    	return false;
		    }
		    //[5] ヘッダーを除いたバッファからlen分のバイト配列に挿入
			byte[] data = new byte[len];
			for(int i=0;i<len;i++){
				data[i] = buf_receive[i+6];
			}
			//[6] 受信完了byteを増やし、受信バッファに追加
			totalByte += len;
			buffer.put(data);
			//[7] サイズ一致判定
			//CASE1 DATA受信サイズが一致していたら、送信要求を読む
			if(recvMsgSize - 6 == len){
				recvMsgSize = 0;
				try {
					recvMsgSize = in.read(buf_receive);
					//[8] 送信停止判定
					if(recvMsgSize == -1){
						return false;
					}
				} catch (IOException e) {
					e.printStackTrace();
					logout.out(sysconfig.getLogmode1(),getClass().getName(), e.getMessage());
					logout.out(sysconfig.getLogmode1(),getClass().getName(), e.getStackTrace());
					return false;
				}
				
			//CASE2 DATA受信サイズが一致していなかったら、受信バッファを先頭に詰める
			}else{
				// Bytes past this packet belong to the next one. Example: recvMsgSize 120 and len
				// 100 leave Arrival 14, copied from offsets 106 to 119 down to 0 to 13.
				int Arrival = recvMsgSize - (len + 6);
				for(int i=0;i< Arrival;i++){
					buf_receive[i] = buf_receive[len + 6 + i];
				}
				// Exactly 6 leftover bytes may already be a whole 15 terminator, so the loop
				// returns to read_Rest instead of a read that would block until the peer sends
				// more.
				if(Arrival == 6){
					recvMsgSize = Arrival;
					continue;
				}
				//受信バッファのArrivalバイト以降から残り受信する
				try {
					recvMsgSize = 0;
					// Reads into the space after the leftover bytes, and the count of the leftover
					// bytes is then added back.
					recvMsgSize = in.read(buf_receive,Arrival,sysconfig.getBuffsize()-Arrival);
					//[8] 送信停止判定
					if(recvMsgSize == -1){
						return false;
					}				
					recvMsgSize += Arrival;
				} catch (IOException e) {
					e.printStackTrace();
					logout.out(sysconfig.getLogmode1(),getClass().getName(), e.getMessage());
					logout.out(sysconfig.getLogmode1(),getClass().getName(), e.getStackTrace());
					return false;
				}
				logout.out(sysconfig.getLogmode4(),getClass().getName(), "Arrival ahead bytes :Size=" + Arrival);
			}
			edaban_save++;
		 }
	}
	/**
	 * @brief 一部分受信要求を受信する
	 * @param str_recieve　保存先ファイル名
	 * @return 真偽　全ての手続きに成功すれば真を返す
	 */
	public boolean recieve_file(String str_recieve){
		logout.out(sysconfig.getLogmode4(),getClass().getName(), "recieve_file start");
		FileOutputStream fout = null;
		int recvMsgSize,totalByte;
		try {
			// Opens the target for writing, truncating any file already at that path.
			fout = new FileOutputStream(str_recieve);
			recvMsgSize = 0;    //サイズ初期化
			totalByte = 0;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			logout.out(sysconfig.getLogmode2(),getClass().getName(), "recieve_file:FileOutputStream error");
			return false;
		}
		
		try {
			// Body chunks have their own sequence, starting again at 1 independent of the header
			// phase.
			short edaban_save = 1;//最初は1から発行する
			recvMsgSize = in.read(buf_receive);
			short code;
			while (true) {
				recvMsgSize = read_Rest(recvMsgSize);
				if(recvMsgSize == -1){
					fout.close();
					return false;
				}
				logout.out(sysconfig.getLogmode4(),getClass().getName(), "recieve_file:Packet Total Size=" + recvMsgSize);
				logout.out(sysconfig.getLogmode4(),getClass().getName(), "recieve_file:Real   Data  Size=" + (recvMsgSize - 6));
				//[3] サイズ一致判定、送信停止判定
				//[4]edaban取得とエラーチェック
				// codeチェック
			 	code = (short) ((buf_receive[0] << 8) & 0xff00);
			 	code +=      (short) ((buf_receive[1]) & 0x00ff);
			 	
			 	// Code 11 is a body chunk; any other code ends the loop and must then be the 12
			 	// terminator.
			 	if(code == 11){
					;//正常なFILEバイナリデータ長の時、処理に進む
		 	    }else{
					break;
				}
			 	//[2]データlengthチェック
			 	short len = (short) ((buf_receive[2] << 8) & 0xff00);
		    	len +=      (short) ((buf_receive[3]) & 0x00ff);
			    //[3]データedebanチェック
		    	short edaban = (short) ((buf_receive[4] << 8) & 0xff00);
			    edaban +=      (short) ((buf_receive[5]) & 0x00ff);
			    logout.out(sysconfig.getLogmode4(),getClass().getName(), "recieve_file:Data Size Info.  =" + len);
			    logout.out(sysconfig.getLogmode4(),getClass().getName(), "recieve_file:recieve mail parts edaban_save=" + edaban);
			    if(edaban != edaban_save){
			    	logout.out(sysconfig.getLogmode2(),getClass().getName(), "recieve_file:edaban miss match Error. real edaban=" + edaban + " vs request edaban=" + edaban_save);
			    	fout.close();
			    	return false;
			    }
			    if(recvMsgSize-6 < len){
			    	logout.out(sysconfig.getLogmode2(),getClass().getName(), "recieve_file:DADA too short Error.  real size=" + (recvMsgSize-6) + "  vs  info size=" + len);
			    	fout.close();
			    	return false;
			    }
			    //[5] ヘッダーを除いたバッファから実データlen分のバイト配列に挿入
				byte[] data = new byte[len];
				for(int i=0;i<len;i++){
					data[i] = buf_receive[i+6];
				}
				//[6] 受信完了byteを増やし、ファイルに書き込む
				totalByte += len;
				// Chunks are written as they arrive, so the file grows before the final size
				// check; a later failure leaves the partial content on disk.
				fout.write(data,0,len);
				//[7] サイズ一致判定
				//CASE1 受信サイズが一致していたら送信要求を受け取る
				if(recvMsgSize - 6 == len){
					recvMsgSize = 0;
					// Each packet that ended exactly at the end of the buffer adds a one-second
					// pause before the next read.
					sleep();		//一応スリープ
					recvMsgSize = in.read(buf_receive);
					//[8] 送信停止判定
					if(recvMsgSize == -1){
						fout.close();
						return false;
					}
				//CASE2 受信サイズが一致していなかったら　受信バッファを先頭に詰める
				}else{
					int Arrival = recvMsgSize - (len + 6);
					for(int i=0;i< Arrival;i++){
						buf_receive[i] = buf_receive[len + 6 + i];
					}
					// Exactly 6 leftover bytes may already be the complete 12 terminator, so no
					// blocking read is made.
					if(Arrival == 6){
						recvMsgSize = Arrival;
						continue;
					}
					//受信バッファのArrivalバイト以降から残り受信する
					recvMsgSize = 0;
					recvMsgSize = in.read(buf_receive,Arrival,sysconfig.getBuffsize()-Arrival);
					//[8] 送信停止判定
					if(recvMsgSize == -1){
						fout.close();
						return false;
					}				
					recvMsgSize += Arrival;
					logout.out(sysconfig.getLogmode4(),getClass().getName(), "Arrival ahead bytes :Size=" + Arrival);
				}
				edaban_save++;
			}
			//[9] サイズ一致判定についてのcode取得とエラーチェック
			if(code == 12){
				int size = (buf_receive[2] << 24) & 0xff000000;
				size    += (buf_receive[3] << 16) & 0x00ff0000;
				size    += (buf_receive[4] <<  8) & 0xff00;
				size    += (buf_receive[5]) & 0x00ff;
				logout.out(sysconfig.getLogmode4(),getClass().getName(), "recieve_file:recieved mail. file size:" + size);
				if(totalByte != size){
					logout.out(sysconfig.getLogmode2(),getClass().getName(), "recieve_file:File Length Miss Match Error.  real size=" + totalByte + "  vs  info size=" + size);
					fout.close();
					return false;
				}
			}else{
				logout.out(sysconfig.getLogmode2(),getClass().getName(), "recieve_file:Code is not 012 Error. code=" + code);
				fout.close();
				return false;
			}
			fout.close();
			logout.out(sysconfig.getLogmode4(),getClass().getName(), "recieve_file end");
			return true;
		} catch (IOException e) {
			// Any I/O failure while reading or writing lands here; the stream is closed and the
			// method falls through to return false.
			e.printStackTrace();
			logout.out(sysconfig.getLogmode1(),getClass().getName(), e.getMessage());
			logout.out(sysconfig.getLogmode1(),getClass().getName(), e.getStackTrace());
			try {
				fout.close();
			} catch (IOException e1) {
				e1.printStackTrace();
				logout.out(sysconfig.getLogmode1(),getClass().getName(), e1.getMessage());
			}
		}
		return false;
	 }
	/**
	 * @brief パケットが分割されて届いた時、ヘッダーとデータ長分がそろうまで受信バッファに読み足す
	 * @param size 受信バッファ内のバイト数
	 * @return 受信バッファ内のバイト数　切断・エラーの時は-1
	 */
	private int read_Rest(int size){
		try {
			// Loops until the buffer holds one whole packet, the buffer is full, or the stream
			// ends. Example: size 4 is under the 6-byte header, so it reads; if that adds 100
			// bytes and len is 98, size 104 gives 104 - 6 >= 98 and the loop stops.
			while(size != -1 && size < sysconfig.getBuffsize()){
				// With fewer than 6 bytes these values come from stale buffer content, but the
				// size >= 6 test keeps them from being used.
				short code = (short) ((buf_receive[0] << 8) & 0xff00);
				code +=      (short) ((buf_receive[1]) & 0x00ff);
				short len = (short) ((buf_receive[2] << 8) & 0xff00);
				len +=      (short) ((buf_receive[3]) & 0x00ff);
				//015・012はサイズを含めて6バイト、ほかはヘッダー6バイトとlen分
				if(size >= 6 && (code == 15 || code == 12 || size - 6 >= len)){
					break;
				}
				int readSize = in.read(buf_receive,size,sysconfig.getBuffsize()-size);
				// End of stream turns the count into -1, which callers treat as a disconnect.
				size = (readSize == -1) ? -1 : size + readSize;
			}
		} catch (IOException e) {
			e.printStackTrace();
			logout.out(sysconfig.getLogmode1(),getClass().getName(), e.getMessage());
			logout.out(sysconfig.getLogmode1(),getClass().getName(), e.getStackTrace());
			return -1;
		}
		return size;
	}
	/**
	 * @brief バイト列を送信する
	 * @param byte_send
	 * @return 真偽　全ての手続きに成功すれば真を返す
	 */
	public boolean send_Byte(byte[] byte_send){
		logout.out(sysconfig.getLogmode4(),getClass().getName(), "send_Byte start");
		// j keeps the length of the last write; flush pushes the bytes out before returning so the
		// peer receives the answer code at once.
		j = byte_send.length;
		try {
			out.write(byte_send, 0, j);
			out.flush();
		} catch (IOException e) {
			e.printStackTrace();
			logout.out(sysconfig.getLogmode1(),getClass().getName(), e.getMessage());
			logout.out(sysconfig.getLogmode1(),getClass().getName(), e.getStackTrace());
			return false;
		}
		logout.out(sysconfig.getLogmode4(),getClass().getName(), "send_Byte end");
		return true;
	}
	/**
	 * @brief メール送信ようダイジェストファイルをある場所に作成する。送信時はファイルをコピーして各送信先に送る
	 * @param filename ファイル名
	 */
	private void mail_digest_Make(String filename){
		//各値を保持
		Tool_SendList_IO slm = new Tool_SendList_IO(filename,sendlist);		
		//PCディレクトリに保存
		slm.saveXml_direct();		
		return ;
	}
	/**
	 * Cost counterpart of mail_digest_Make: writes cost_sendlist to the given path through
	 * saveXml, where mail_digest_Make uses saveXml_direct.
	 */
	private void cost_digest_Make(String filename){
		//各値を保持
		Tool_Cost_SendList_IO slm = new Tool_Cost_SendList_IO(filename,cost_sendlist);		
		//PCディレクトリに保存
		slm.saveXml();
		return ;
	}

	/**
	 * @brief パスがディレクトリの中にあるか判定する
	 * @param dir ディレクトリ
	 * @param path パス
	 * @return 真偽　ディレクトリの中にあれば真を返す
	 */
	private boolean isInsideDir(String dir, String path){
		try {
			// getCanonicalFile resolves . and .. segments and symbolic links, so a name such as
			// ../../x becomes a path outside dir.
			File base = new File(dir).getCanonicalFile();
			File target = new File(path).getCanonicalFile();
			// Path.startsWith compares whole name elements, so /data/buf2/x is not inside
			// /data/buf; a path equal to dir itself is rejected too.
			return !target.equals(base) && target.toPath().startsWith(base.toPath());
		} catch (IOException e) {
			// A path that cannot be resolved counts as outside.
			return false;
		}
	}

	/**
	 * @brief sleep
	 */
	private void sleep(){
		try {
			// Pauses one second; an interrupt ends the pause early and is only logged.
			Thread.sleep(1000);
		} catch (InterruptedException e) {
			e.printStackTrace();
			logout.out(sysconfig.getLogmode1(),getClass().getName(), e.getMessage());
			logout.out(sysconfig.getLogmode1(),getClass().getName(), e.getStackTrace());
		}
	}
	/**
	 * @brief 標準出力をファイルに出力し、エラー出力をファイルに出力する
	 */
	public void setStandard(){
		// In test mode output stays on the console.
		if(sysconfig.isTestmode() == false){
			try {
				// The files open in append mode once per JVM and later instances reuse them;
				// System.setOut and System.setErr redirect output for the whole process, not only
				// this connection.
				if(stderr == null){
					stdout = new PrintStream(new FileOutputStream(addr.getDir_current() + addr.getFile_stdout(), true));
					stderr = new PrintStream(new FileOutputStream(addr.getDir_current() + addr.getFile_stderr(), true));
				}
				System.setOut(stdout);
				System.setErr(stderr);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				logout.out(sysconfig.getLogmode1(),getClass().getName(), e.getMessage());
				logout.out(sysconfig.getLogmode1(),getClass().getName(), e.getStackTrace());
			}
		}			
	}
}
