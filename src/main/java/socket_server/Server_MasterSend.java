/*
 * Sends one master file from server to client over an already-open socket, using a code-tagged
 * binary protocol with big-endian headers. The caller first settles the file: sendcheck compares
 * its modification time with the client's lastupdate, or entryCommunityMake writes a fresh
 * community list to filepath; either sets masterfile, which submit needs. submit then sends a code
 * 60 request carrying the file name and waits for a 2-byte code 110. It then streams the file as
 * numbered code 11 packets, sends code 12 with the total byte count, and waits for code 112. Any
 * send or receive failure makes submit return false at once.
 */
package socket_server;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.Socket;
import java.util.ArrayList;

import javax.swing.DefaultListModel;
import javax.swing.JList;

import structure.File_and_Directory_Address;
import structure.Struct_Community_Menber;
import structure.Struct_System_Config;

import tool.Tool_Community_Menber_IO;
import tool.Tool_JList_IO;
import tool.Tool_LogOut;
import tool.Tool_System_Config_IO;

/** Server_MasterSend
 * サーバ⇒クライアントのマスタファイル送信処理
 */
public class Server_MasterSend {
  // ソケット通信処理
	private Socket sock;											// ソケット通信処理
	private InputStream in;											// ソケット通信処理
	private OutputStream out;										// ソケット通信処理
	
	private String filepath;										// 送信するファイルのパス
	/**
	 * Client-side modification time in milliseconds, compared directly with File.lastModified().
	 */
	private long lastupdate;										// 送信するファイルの更新時刻
	File masterfile;												// 送信するファイル

	private File_and_Directory_Address addr = new File_and_Directory_Address(); // フォルダ・ファイルアドレス設定
	private Struct_System_Config sysconfig = new Tool_System_Config_IO(addr.getDir_current() + addr.getFile_config()).getStruct_System_Config();
	private Tool_LogOut logout=new Tool_LogOut(addr.getDir_current() + addr.getFile_log());					// ログインスタンス
	
	/**
	 * sysconfig is declared above, so it is already set when these buffer sizes are read.
	 */
	byte[] buf_send=new byte[sysconfig.getBuffsize()];						// 送信バッファ
	byte[] buf_receive=new byte[sysconfig.getBuffsize()];					// 受信バッファ
	/**
	 * Static so the redirect files are opened once and shared by every instance.
	 */
	private static PrintStream stdout,stderr;										// 標準出力・エラー出力のファイル（一度だけ開いて使い回す）

	
	/**
	 * The socket and streams come from the caller; this class never closes them, only reads,
	 * writes and sets the read timeout.
	 */
	public Server_MasterSend(Socket sock,InputStream in,OutputStream out,String filepath,long lastupdate)
	{
		if(sysconfig.isStandardmode())setStandard();		// 標準出力のセットアップ
		this.sock=sock;
		this.in=in; 
		this.out=out;
		this.filepath=filepath;
		this.lastupdate=lastupdate;
		
	}
	
	/** 送信要否の確認
	 */
	public boolean sendcheck()
	{
		this.masterfile=new File(this.filepath);
		// File.lastModified() returns 0 for a missing file, so the exists() check below is what
		// rules a missing file out; a file is sent only when strictly newer than lastupdate.
		logout.out(sysconfig.getLogmode4(), this.getClass().getName(),masterfile.getName()+" file llastupdate="+masterfile.lastModified());
		// ファイルの最終更新日で判断する
		if(masterfile.exists() && masterfile.lastModified()>lastupdate){
			logout.out(sysconfig.getLogmode4(), this.getClass().getName(),masterfile.getName()+" file UPDATE");
			return(true);
		}else{
			logout.out(sysconfig.getLogmode4(), this.getClass().getName(),masterfile.getName()+" file NO UPDATE");
			return(false);
		}
	}


	/**
	 * masterfile must already be set by sendcheck or entryCommunityMake, since the first step
	 * calls masterfile.getName().
	 */
	public boolean submit()
	{
		// 最初の連絡
		if(!masterfile_Request((short)60,masterfile.getName()))return(false);
		logout.out(sysconfig.getLogmode4(), this.getClass().getName(),"010 sended master-send-permission-request OK");

		// 110番号受信(タイムアウトあり）
		logout.out(sysconfig.getLogmode4(), this.getClass().getName(),"110 waitingmaster-send-permission-request anser");
		if(!code_Recept((short)110))return false;
		logout.out(sysconfig.getLogmode4(), this.getClass().getName(),"110 recieved master-send-permission-request anser OK");

		// 送信
		this.sleep();
		// A one-second pause precedes streaming; send_file returns 0 on any failure, and an empty
		// file also gives 0, so both end the exchange.
		int filesize=send_file(filepath);
		if(filesize==0)return false;
		
		// 012 (送信完了通知）
		if(!send_filesize((short)12,filesize))return(false);
		logout.out(sysconfig.getLogmode4(), this.getClass().getName(),"012 sended mail-send-complete OK");

		// 112 (送信完了通知返事）を受信する
		logout.out(sysconfig.getLogmode4(), this.getClass().getName(),"112 waiting mail-send-complete anser");
		if(!code_Recept((short)112))return false;
		logout.out(sysconfig.getLogmode4(), this.getClass().getName(),"112 recieved mail-send-complete anser OK");

		return(true);
	}

	
	
	/**
	 * ユーザーが所属するコミュニティの一覧をJListとして保存し、送信ファイルとする
	 * 
	 * @return 常にtrue
	 */
	public boolean entryCommunityMake(String masterDir,String project,String userid){
		
		// Reads the membership XML from masterDir and collects the communities userid belongs to.
		Tool_Community_Menber_IO tcm=new Tool_Community_Menber_IO(masterDir+addr.getFile_com_menber());		// コミュニティ・メンバー
		tcm.loadXml();																							// XMLのロード
		ArrayList<Struct_Community_Menber> commenData=   tcm.getCommunity(userid);								// 該当ユーザーが所属しているコミュニティを取得
		
		DefaultListModel listmodel =new DefaultListModel();
		// A null or empty result still produces a saved, empty list.
		if(commenData!=null && commenData.size()>0){
			for(int i=0; i<commenData.size(); i++){
				listmodel.addElement(commenData.get(i).getCommunity());
			}
		}
		JList list=new JList(listmodel);
		
		
		// ファイルの削除
		File file = new File(this.filepath);
		// The old file is deleted first so the saved XML holds only the new list.
		if(file.exists())file.delete();
		
		// Jlistデータの保存（上記で削除しているので新規作成データだけが出力される）
		Tool_JList_IO tls=new Tool_JList_IO(this.filepath);
		tls.putJList(list);
		// After saving, masterfile is re-pointed at the new file so a following submit sends it.
		tls.saveXml();
				
		// 保存したXMLを再度Fileにロードしなおす
		masterfile=new File(this.filepath);

		return(true);
		
		
	}
	
	
	/** マスタファイル送信要求（コードとファイル名）を送信する
	 */
	
	private boolean masterfile_Request(short code,String filename){
		
		// getBytes() uses the platform default charset, so the length field is a byte count, not a
		// character count.
		byte buff[]=filename.getBytes();
		short i=(short) buff.length;/** filenameのbyte数		 */
		
		// Layout: 2-byte code, 2-byte name length, then the name bytes, big-endian; e.g. code 60
		// with a 5-byte name gives 9 bytes starting 0x00 0x3C 0x00 0x05.
		byte[] send=new byte[i+4];

		// データグラム作成
		// short / int をバイト単位に分割して格納する
		send[0]=(byte) ((code>>>8) & 0xff);
		send[1]=(byte) ((code>>>0) & 0xff);
		send[2]=(byte) ((i>>>8) & 0xff);
		send[3]=(byte) ((i>>>0) & 0xff);
		for(int j=0; j<buff.length; j++)send[j+4]=buff[j];
		

		// パケット送信
		if(!this.send_Byte(send))return(false);
		logout.out(sysconfig.getLogmode4(), this.getClass().getName(),
    	"First Contact Request. code="+code+" masterfile="+filename);				// ファイル初回送信のログを保存
		return(true);

	}
	
	/**
	 * code(short)受信。タイムアウトあり。
	 * 
	 * @param code 待ち受けるコード
	 * @return 受信したコードが一致すればtrue
	 */
	private boolean code_Recept(short code){
		
		int i;
		try {
			// The timeout is set before every read, so read throws SocketTimeoutException (an
			// IOException) if the client stays silent that long.
			sock.setSoTimeout(sysconfig.getTimer_out());													// タイムアウトを再設定する(クライアントプログラムとのタイムアウト)
			i=in.read(buf_receive);																	// 読み取り（生存チェックなどでレスがない場合にこの行で終了）
		} catch (IOException e) {
			e.printStackTrace();
			logout.out(sysconfig.getLogmode1(), this.getClass().getName(),"Code Recept:Server Recieve Error");// エラーログ
			logout.out(sysconfig.getLogmode1(), this.getClass().getName(),e.getMessage());					// エラーログ
			logout.out(sysconfig.getLogmode1(), this.getClass().getName(),e.getStackTrace());				// エラーログ
			return(false);
		} catch (Exception e) {
			e.printStackTrace();
			logout.out(sysconfig.getLogmode1(), this.getClass().getName(),"Code Recept:Server Recieve Error");// エラーログ
			logout.out(sysconfig.getLogmode1(), this.getClass().getName(),e.getMessage());					// エラーログ
			logout.out(sysconfig.getLogmode1(), this.getClass().getName(),e.getStackTrace());				// エラーログ
			return(false);
		}
		// read returns -1 when the client has closed its side of the stream.
		if(i<0){
			logout.out(sysconfig.getLogmode2(), this.getClass().getName(),"Code Recept:Time Out Error ");	// 異常ログ
			return(false);
		}
		// The reply must arrive as exactly 2 bytes in a single read; a shorter or longer read is
		// rejected.
		if(i!=2){
			logout.out(sysconfig.getLogmode2(), this.getClass().getName(),
					"Code Recept:Data Length is not 2. length:"+i);						
			return(false);
		}
		
		// Rebuilds the big-endian short; masking each byte avoids sign extension, e.g. bytes 0x00
		// 0x6E give 110.
		short cd= (short) ((buf_receive[0]<<8&0xff00)+(buf_receive[1]&0xff));				// short code
		if(code!=cd){
			logout.out(sysconfig.getLogmode2(), this.getClass().getName(),
					"Code Recept:Code unmatch.  wait code="+code+"  send code="+cd);						
			return(false);
		}
		
		
		
		return(true);
	}
	private int send_file(String filename){
		int filesize=0;
		
		logout.out(sysconfig.getLogmode4(), this.getClass().getName(), "send_file start");


		// ファイルオープン
		FileInputStream fin = null; 
		short code=11;
		int len=0,i;
		short edaban=0;
		// The chunk is 6 bytes smaller than the configured buffer so header plus data fit it; e.g.
		// buffsize 1024 gives up to 1018 data bytes per 1024-byte packet.
		byte[] data=new byte[sysconfig.getBuffsize()-6];
		byte[] send;

		// 送信ファイルを開く
		try {
			fin = new FileInputStream(filename);
			filesize=0;
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
    		logout.out(sysconfig.getLogmode1(), this.getClass().getName(),e1.getMessage());										// ログ情報出力
    		logout.out(sysconfig.getLogmode1(), this.getClass().getName(),e1.getStackTrace());									// ログ情報出力
    		return(0);
		}

		// ファイル送信（バッファサイズ毎にヘッダ（コード・長さ・枝番）を付けて繰り返し送信する）
		try {
			while(((len=fin.read(data))!=-1)){
				// Each packet holds code 11, a 2-byte chunk length, a 2-byte sequence number, then
				// the chunk; e.g. a 1018-byte chunk gives length bytes 0x03 0xFA.
				send=new byte[len+6];

				// 送信バッファ作成
				send[0]=(byte) ((code>>>8) & 0xff);
				send[1]=(byte) ((code>>>0) & 0xff);
				send[2]=(byte) ((len>>>8) & 0xff);
				send[3]=(byte) ((len>>>0) & 0xff);
				// Sequence numbers start at 1 and rise by one per packet.
				edaban++;
				send[4]=(byte) ((edaban>>>8) & 0xff);
				send[5]=(byte) ((edaban>>>0) & 0xff);
				for(i=0; i<len; i++)send[i+6]=data[i];

				// パケット送信
				if(!this.send_Byte(send)){
					// On a send failure the file is closed and 0 returned so submit stops.
					fin.close();
					return(0);
				}
				filesize+=len;
				// A one-second pause follows every packet, so sending takes at least one second
				// per chunk.
				this.sleep();
			}
		} catch (IOException e1) {
			e1.printStackTrace();
			logout.out(sysconfig.getLogmode1(), this.getClass().getName(),e1.getMessage());							// エラーログ
			logout.out(sysconfig.getLogmode1(), this.getClass().getName(),e1.getStackTrace());							// エラーログ
			filesize=0;																	// 下でファイルを閉じてから0を返す
		}

		
		// ファイルを閉じる
		try {
			// Flushed and closed even after a read error; a failure here is logged but does not
			// change the returned size.
			out.flush();
			fin.close();
		} catch (IOException e1) {
			e1.printStackTrace();
			logout.out(sysconfig.getLogmode1(), this.getClass().getName(),e1.getMessage());								// エラーログ
			logout.out(sysconfig.getLogmode1(), this.getClass().getName(),e1.getStackTrace());								// エラーログ
		}


		logout.out(sysconfig.getLogmode4(), this.getClass().getName(), "send_file end");
		return(filesize);

	}
	
	private boolean send_Byte(byte[] byte_send){
		
		logout.out(sysconfig.getLogmode4(), this.getClass().getName(), "byte_send start");
		int j=byte_send.length;
		try {
			// Writes the whole array and flushes at once, so each packet leaves before the next
			// step; any IOException is logged and reported as false.
			out.write(byte_send,0,j);
			out.flush();
		} catch (IOException e) {
			e.printStackTrace();
			logout.out(sysconfig.getLogmode1(), this.getClass().getName(),e.getMessage());	// エラーログ
			logout.out(sysconfig.getLogmode1(), this.getClass().getName(),e.getStackTrace());	// エラーログ
			return false;
		}
		
		logout.out(sysconfig.getLogmode4(), this.getClass().getName(), "byte_send end");
		return(true);
		
	}
    
    // short code + int filesize を送信
    private boolean send_filesize(short code,int filesize){
    	
		// Layout: 2-byte code then the 4-byte size, both big-endian; e.g. code 12 and 2500 bytes
		// give 00 0C 00 00 09 C4.
		byte[] send=new byte[6];

    	send[0]=(byte) ((code>>>8) & 0xff);
    	send[1]=(byte) ((code>>>0) & 0xff);
    	send[2]=(byte) ((filesize>>>24) & 0xff);
    	send[3]=(byte) ((filesize>>>16) & 0xff);
    	send[4]=(byte) ((filesize>>>8) & 0xff);
    	send[5]=(byte) ((filesize>>>0) & 0xff);

    	// パケット送信
    	if(!this.send_Byte(send))return(false);
    	logout.out(sysconfig.getLogmode4(), this.getClass().getName(), "sended filesize "+" code="+code+" filesize="+filesize);		// ログ内容表示


    	return(true);

    	
    }
	

	private void sleep(){
		try {
			// An interrupt is logged and simply ends the pause early.
			Thread.sleep(1000);
		} catch (InterruptedException e) {
			e.printStackTrace();
			logout.out(sysconfig.getLogmode1(), this.getClass().getName(),e.getMessage());							// ログ内にコメントを保存
			logout.out(sysconfig.getLogmode1(), this.getClass().getName(),e.getStackTrace());						// ログ内にコメントを保存
		}

	}

	/**
	 * 標準出力処理、エラー出力処理のセットアップ
	 * 標準出力・エラー出力をファイルへ切り替える
	 */
	private void setStandard(){

		if(!sysconfig.isTestmode()){
			try {
				// 標準出力処理とエラー出力処理
				if(stderr==null){
					// Both files are opened together in append mode on the first call only; stderr
					// being null marks that they are not yet open.
					stdout=new PrintStream(new FileOutputStream(addr.getDir_current() + addr.getFile_stdout(),true));
					stderr=new PrintStream(new FileOutputStream(addr.getDir_current() + addr.getFile_stderr(),true));
				}
				// Every later instance just re-points System.out and System.err at the shared
				// streams.
				System.setOut(stdout);
				System.setErr(stderr);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				logout.out(sysconfig.getLogmode1(), this.getClass().getName(),e.getMessage());									// ログ内にコメントを保存
				logout.out(sysconfig.getLogmode1(), this.getClass().getName(),e.getStackTrace());								// ログ内にコメントを保存
			}
		}

	}
}
