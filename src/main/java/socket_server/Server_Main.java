/*
 * Runs a TCP server: main opens a ServerSocket on the configured port, then submit starts a Swing
 * Timer and loops forever accepting connections. Each connection is wrapped in a Server_socket
 * thread and held in a synchronized list. The accept thread adds entries to that list, while the
 * timer's actionPerformed, running on the Swing event thread, removes entries whose getblnswitch()
 * is false. When the list is empty and test mode is off, the timer reads the status file and exits
 * the process if an end-wait or pause-wait is set. open must run before submit, since the accept
 * loop uses servsock.
 */
package socket_server;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.Timer;

import structure.File_and_Directory_Address;
import structure.Struct_System_Config;

import tool.Tool_LogOut;
import tool.Tool_Status_IO;
import tool.Tool_System_Config_IO;

/** サーバのメインメソッドを含むクラス
 * 
 *  ・サーバーソケットで接続を受け付ける。
 *  ・Server_socketをArrayListで保持する。
 *  ・終了したServer_socketを定期的に取り除く。
 *  ・Server_socketが一つもない場合、ステータスによってプログラムを終了する。
 **/
public class Server_Main implements ActionListener{
	
	ServerSocket servsock=null;						// サーバーソケット
	/**
	 * Stays null until the first connection is accepted; getSocketSize treats null as zero
	 * entries.
	 */
	List<Server_socket> al_socket=null;				// Server_socketのリスト（受付スレッドとタイマーで共有するので同期リスト）
	File_and_Directory_Address addr = new File_and_Directory_Address(); // フォルダ・ファイルアドレス設定
	
	/**
	 * Field initializers run in textual order, so addr exists before the config and log paths are
	 * built from it.
	 */
	Struct_System_Config sysconfig = new Tool_System_Config_IO(addr.getDir_current() + addr.getFile_config()).getStruct_System_Config();	// サーバーコンフィグの読み込み
	Tool_LogOut logout=new Tool_LogOut(addr.getDir_current() + addr.getFile_log());		// ログインスタンス
	
	/** 
	 *  定時監視タイマー
	 *  Server_socketが一つもない場合にステータスファイルの内容によってサーバープログラムを終了する
	 **/
	Timer t;

	/**
	 *  サーバー処理本体
	 *  タイマーを起動し、接続を受け付け続ける
	 **/
	public void submit()
	{
		// Redirect output before anything else so later stack traces land in the stdout/stderr
		// files.
		if(sysconfig.isStandardmode())setStandard();			// 標準出力のセットアップ
		logout.out(sysconfig.getLogmode3(), this.getClass().getName(), "start");
		
		// タイマーのスタート
		t=new Timer(sysconfig.getTimer_server(),this);
		t.addActionListener(this);
		// The timer fires every getTimer_server() milliseconds on the Swing event thread,
		// separately from the accept loop below.
		t.start();
		
		while(true){
			try {
				// accept blocks with no timeout; an IOException is logged and the loop keeps
				// accepting, so this method never returns.
				Socket socket=servsock.accept();					// socket受け入れ(TIME OUTなし)
				// The list is created lazily here; the synchronized wrapper lets the timer thread
				// call get and remove while this thread calls add.
				if(al_socket==null)al_socket=Collections.synchronizedList(new ArrayList<Server_socket>());
				Server_socket sc=new Server_socket(socket);
				al_socket.add(sc);									// Arreylistに登録する
				sc.start();											// Socket受信スレッド起動
				
			} catch (IOException e) {
				e.printStackTrace();
				logout.out(sysconfig.getLogmode1(), this.getClass().getName(), "Socket Open Error");		// エラーログ
				logout.out(sysconfig.getLogmode1(), this.getClass().getName(), e.getMessage());				// エラーログ
				logout.out(sysconfig.getLogmode1(), this.getClass().getName(), e.getStackTrace());			// エラーログ
			}
		}
	}

	
	/**
     *  ServerSocket Open
	 */
	public void open(){
		// サーバーソケット作成
		try {
			servsock = new ServerSocket(sysconfig.getPort());

		} catch (IOException e) {
			e.printStackTrace();
			logout.out(sysconfig.getLogmode1(), this.getClass().getName(), "Server Socket Open Error");			// エラーログ
			logout.out(sysconfig.getLogmode1(), this.getClass().getName(), e.getMessage());						// エラーログ
			logout.out(sysconfig.getLogmode1(), this.getClass().getName(), e.getStackTrace());					// エラーログ
		}
	}

	/**
     *  ServerSocket Close
	 */
	public void close(){
		
		// Socketの残がある場合にはすべて閉じる
		int total=this.getSocketSize();
		// A total of 0 also covers a list that was never created, so the loop below never touches
		// a null list.
		if(total!=0){
			for(int i=0; i<total; i++){
				// Always take index 0: each remove shifts the rest down, so total iterations empty
				// the list.
				Server_socket sock=al_socket.get(0);
				sock.close();							// Socketを閉じる
				sock=null;
				al_socket.remove(0);					// ArrayListから追い出す
			}
		}
		
		try {
			servsock.close();
		} catch (IOException e) {
			e.printStackTrace();
			logout.out(sysconfig.getLogmode1(), this.getClass().getName(), "Server Socket Close Error");		// エラーログ
			logout.out(sysconfig.getLogmode1(), this.getClass().getName(), e.getMessage());						// エラーログ
			logout.out(sysconfig.getLogmode1(), this.getClass().getName(), e.getStackTrace());					// エラーログ
		}

	}
	
	
	/**
	 * Returns the entry count, or 0 when the list has not been created yet.
	 */
	public int getSocketSize(){
		if(al_socket==null) return(0);
		else if(al_socket.isEmpty())return(0);
		return(al_socket.size());

	}
	
	/**
	 * Socketを閉じた場合に実行する
	 * ArrayListからSocketを追い出す。
	 */
	public void delete_socket(int i){
		// i must be a valid index; removal shifts every later entry down by one.
		Server_socket sock=al_socket.get(i);
		sock.close();							// Socketを閉じる
		al_socket.remove(i);					// ArrayListから追い出す
	}

	
	/**
	 * open() must come before submit(), because the accept loop uses servsock.
	 */
	public static void main(String[] args) {
		Server_Main submit=new Server_Main();
		submit.open();
		// open logs and swallows its exception, leaving servsock null, so null here means the port
		// could not be bound and the process exits with status 1.
		if(submit.servsock==null)System.exit(1);	// サーバーソケットが開けなければ終了する
		submit.submit();						// 実行開始
	}

	/**
	 * 定時実行 指定したミリ秒でTimeOutする
	 * Socketが一つも無くなったらServerを終了する
	 */
	@Override
	public void actionPerformed(ActionEvent e) {
		
		// Runs on every timer tick; the size is read once, and the removal loop below adjusts it
		// as entries go.
		int total=this.getSocketSize();
		if(total==0){
			
			// In test mode the server keeps running with no connections; otherwise the end-wait
			// check comes first, so if both flags are set the end path wins.
			if(!sysconfig.isTestmode()){

				// ステータスファイルの読み込み
				Tool_Status_IO st=new Tool_Status_IO(addr.getDir_current() + addr.getFile_status());

				// ended_wait
				if(st.getEndWait()){
					st.setEnd();
					logout.out(sysconfig.getLogmode3(), this.getClass().getName(), "end  ");
					System.exit(0);

				// pause_wait
				}else if(st.getPauseWait()){
					st.setPause();
					logout.out(sysconfig.getLogmode3(), this.getClass().getName(), "end(Pause)  ");
					System.exit(0);
				}
				
			}
			
		}else{
			for(int i=0; i<total; i++){
				Server_socket sock=al_socket.get(i);
				// An entry whose getblnswitch() is false is removed; lowering total and i keeps
				// the bound and index in step with the shifted list, e.g. removing index 1 of 3
				// leaves total 2 and re-checks index 1.
				if(!sock.getblnswitch()){
					sock.close();
					this.delete_socket(i);
					if(i<total)total--;
					i--;									// 詰められた次の要素を同じ位置で見る
				}
			}		
		}

	}
	
	
	
	/**
	 * 標準出力処理、エラー出力処理のセットアップ
	 * 標準出力・エラー出力をファイルへ切り替える
	 */
	public void setStandard(){

		// Files are opened in append mode so earlier output is kept; in test mode output stays on
		// the console.
		if(!sysconfig.isTestmode()){
			try {
				// 標準出力処理とエラー出力処理
				System.setOut(new PrintStream(new FileOutputStream(addr.getDir_current() + addr.getFile_stdout(),true)));
				System.setErr(new PrintStream(new FileOutputStream(addr.getDir_current() + addr.getFile_stderr(),true)));
			} catch (Exception e) {
				e.printStackTrace();
				logout.out(sysconfig.getLogmode1(), this.getClass().getName(), e.getMessage());
				logout.out(sysconfig.getLogmode1(), this.getClass().getName(), e.getStackTrace());
			}
		}

	}	
	
}
