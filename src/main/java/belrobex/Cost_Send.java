/*
 * Sends one cost file over an already open socket as a fixed series of framed messages, each step
 * waiting on the one before. submit drives the exchange. It streams the request bytes from the
 * send-list entry as code 20 (direct) or code 40 (relay) chunks and reports their total with code
 * 15, then waits for a 2-byte code 110 reply. It then streams the file as code 11 chunks, reports
 * that total with code 12 and waits for code 112. Each chunk starts with a 6-byte big-endian
 * header (code, payload length, running chunk number), so a payload is at most the configured
 * buffer size minus 6. Each helper reports failure by returning false or 0, and submit stops at
 * the first failure.
 */
package belrobex;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.Socket;

import structure.File_and_Directory_Address;
import structure.Struct_Cost_SendList;
import structure.Struct_System_Config;

import tool.Tool_LogOut;
import tool.Tool_System_Config_IO;

public class Cost_Send {

	Socket sock;
	InputStream in;
	OutputStream out;
	Struct_Cost_SendList data;
	boolean direct; // true=direct,false=relay
	String dir; // 送信フォルダ名or中継フォルダ名
	int filesize;

	File_and_Directory_Address addr = new File_and_Directory_Address();
	Struct_System_Config sysconfig = new Tool_System_Config_IO(addr.getDir_current() + addr.getFile_config())
			.getStruct_System_Config();
	Tool_LogOut logout = new Tool_LogOut(addr.getDir_current() + addr.getFile_log());
	/**
	 * Sized from the configuration when the object is built; only buf_receive is read, by
	 * conection_Recept, so a reply longer than this buffer is cut at its size.
	 */
	byte[] buf_send = new byte[sysconfig.getBuffsize()];
	byte[] buf_receive = new byte[sysconfig.getBuffsize()];
	private static PrintStream stdout, stderr; // 標準出力・エラー出力のファイル（一度だけ開いて使い回す）

	/**
	 * The socket and streams are used as given and are never closed here, so the caller keeps
	 * ownership. In standard mode, output is redirected before any field is stored.
	 */
	public Cost_Send(Socket sock, InputStream in, OutputStream out, Struct_Cost_SendList data, boolean direct,
			String dir) {
		if (sysconfig.isStandardmode()) {
			setStandard();
		}
		this.sock = sock;
		this.in = in;
		this.out = out;
		this.data = data;
		this.direct = direct;
		this.dir = dir;
	}

	// =============================================================================
	// 送信 一連の動作
	// =============================================================================
	public boolean submit(){
		logout.out(sysconfig.getLogmode3(), getClass().getName(), "start");
		// データ抽出
		String filename = data.getFilename();
		byte[] pcu_data = data.getByte();
		int filesize;

		// 送信リクエスト
		if (direct) {
			// A return of 0 means a write failed, but an empty request array also sends one
			// header-only chunk and returns 0, which ends the exchange here as well.
			filesize = mailSendPermission_Request((short)20,pcu_data);
			if(filesize==0){
				return false;
			}
			logout.out(sysconfig.getLogmode4(), getClass().getName(), "020 sended cost-send-permission-request OK");
		} else {
			filesize = mailSendPermission_Request((short)40,pcu_data);
			if(filesize==0){
				return false;
			}
			logout.out(sysconfig.getLogmode4(), getClass().getName(), "040 sended cost-send-permission-request OK");
		}

		// 送信要求完了
		if (!send_filesize((short) 15,filesize)) {
			return false;
		}
		logout.out(sysconfig.getLogmode4(), getClass().getName(), "015 sended cost-(send or relay)-permission-request-complete OK");

		// 110 コネクト合わせ
		logout.out(sysconfig.getLogmode4(), getClass().getName(), "110 waiting cost-send-permission-request anser");
		// The file is not sent until the peer answers with exactly the 2-byte code 110.
		if (!conection_Recept((short) 110)) {
			return false;
		}
		logout.out(sysconfig.getLogmode4(), getClass().getName(), "110 recieved cost-send-permission-request anser OK");

		// Waits a fixed second between the peer's reply and the first file chunk, and again after
		// the last chunk.
		sleep();

		// ファイル送信
		filesize = send_file(dir + addr.getFs() + filename);
		if(filesize==0){
			return false;
		}
		sleep();

		// 送信完了
		if (!send_filesize((short) 12,filesize)) {
			return false;
		}
		logout.out(sysconfig.getLogmode4(), getClass().getName(), "012 sended cost-send-complete OK");

		// 112 送信完了　確認
		logout.out(sysconfig.getLogmode4(), getClass().getName(), "112 waiting cost-send-complete anser");
		// submit returns true only after this final code 112 reply has been matched.
		if (!conection_Recept((short) 112)) {
			return false;
		}
		logout.out(sysconfig.getLogmode4(), getClass().getName(), "112 recieved cost-send-complete anser OK");

		logout.out(sysconfig.getLogmode3(), getClass().getName(), "end");
		return true;
	}

	// =============================================================================
	// メール送信パーミッション要求　あるいは　オーダ送信パーミッション要求
	// =============================================================================
	public int mailSendPermission_Request(short code,byte[] indata) {
		// パーミッションリクエスト データ送信
		// buffsizeで分割して送る
		int filesize = 0; // 読み込んだバイト数
		logout.out(sysconfig.getLogmode4(), getClass().getName(),"mail Send Permission Request start. code="+code+" length="+indata.length);

		int len = 0; // 読み込んだデータの長さ
		short edaban = 0; // 枝番
		boolean EOF = false; // End_of_file
		// Picks the first chunk's length. If all the data fits in one chunk, EOF is set now so the
		// loop sends exactly once.
		if (indata.length > sysconfig.getBuffsize() - 6) {
			len = sysconfig.getBuffsize() - 6;
		} else {
			len = indata.length;
			EOF = true; // 1回で足りるときは初回でEOFをたてる
		}

		while (true) {
			// 最大buff-6byteデータを送る
			byte[] send = new byte[len + 6];
			// コード
			send[0] = (byte) ((code >>> 8) & 0xff);
			send[1] = (byte) ((code >>> 0) & 0xff);
			// サイズ
			send[2] = (byte) ((len >>> 8) & 0xff);
			send[3] = (byte) ((len >>> 0) & 0xff);
			// 枝番
			edaban++;
			send[4] = (byte) ((edaban >>> 8) & 0xff);
			send[5] = (byte) ((edaban >>> 0) & 0xff);
			// 内容
			for (int i = 0; i < len; i++) {
				// filesize doubles as the offset of this chunk's first byte within indata.
				send[i + 6] = indata[i + filesize];
			}

			// Advanced before the send, so on the final chunk the returned value equals
			// indata.length.
			filesize += len;

			if (!send_Byte(send)) {
				// 送信NG.
				logout.out(sysconfig.getLogmode2(), getClass().getName(), "mail Send Permission Request send error");
				return 0;
			} else {
				// 送信OK
				if (EOF) {
					logout.out(sysconfig.getLogmode4(), getClass().getName(), "mail Send Permission Request end.");
					return filesize;
				}
			}

			// Sizes the next chunk from the bytes left. Exactly buffsize-6 remaining takes the
			// else branch and becomes the last chunk.
			if ((indata.length - filesize) > sysconfig.getBuffsize() - 6) {
				len = sysconfig.getBuffsize() - 6;
			} else {
				len = indata.length - filesize;
				EOF = true; // このあと処理終わったら終わる
			}
		}

	}

	// =============================================================================
	// 第1コンタクト要求
	// =============================================================================
	public boolean conection_Request(short code, String userid) {

		// code書き込み userid書き込み
		byte[] buff = userid.getBytes();
		short i = (short) buff.length;
		byte[] send = new byte[4 + i];
		send[0] = (byte) ((code >>> 8) & 0xff);
		send[1] = (byte) ((code >>> 0) & 0xff);
		send[2] = (byte) ((i >>> 8) & 0xff);
		send[3] = (byte) ((i >>> 0) & 0xff);
		// user
		for (int j = 0; j < buff.length; j++) {
			send[j + 4] = buff[j];
		}
		if (!send_Byte(send)) {
			// 送信NG.
			// 送信メソッド内でエラー処理してるのでここではなにもしない
			return false;
		}

		logout.out(sysconfig.getLogmode4(), getClass().getName(), "First Contact Request. code=" + code + " user=" + userid);

		return true;

	}

	// =============================================================================
	// Serverから第1コンタクト受信
	// =============================================================================
	public boolean conection_Recept(short code) {

		int k = 0;
		try {
			sock.setSoTimeout(sysconfig.getTimer_out());
			k = in.read(buf_receive);// タイムアウトを設定してリード待ちが終わらなくなるのを防ぐ
		} catch (IOException e) {
			e.printStackTrace();
			logout.out(sysconfig.getLogmode1(), getClass().getName(), "First Contact:Server Recieve Error");
			logout.out(sysconfig.getLogmode1(), getClass().getName(), e.getMessage());
			logout.out(sysconfig.getLogmode1(), getClass().getName(), e.getStackTrace());
			return false;
		}
		// A read of -1 means the peer closed the stream. A timeout arrives as a
		// SocketTimeoutException in the catch above.
		if (k < 0) {
			// -1 end of stream
			logout.out(sysconfig.getLogmode2(), getClass().getName(), "First Contact:Time Out Error ");
			return false;// 受信に失敗したときreturn
		}

		// データ長チェック データ長は2
		if (k != 2) {
			logout.out(sysconfig.getLogmode2(), getClass().getName(), "First Contact:Data Length is not 2. length=" + k);
			return false;
		}

		// Decodes the two bytes as a big-endian number: 0x00 and 0x6E give 110.
		short cd = (short) ((buf_receive[0] << 8 & 0xff00) + (buf_receive[1] & 0xff));
		if (code != cd) {
			logout.out(sysconfig.getLogmode2(), getClass().getName(), "Code Recept:Code unmatch.  wait code=" + code
					+ "  send code=" + cd);
			return false;
		}

		return true;
	}

	// =============================================================================
	// ファイルを送るメソッド 引き渡すのはファイル名
	// =============================================================================
	public int send_file(String filename) {

		// buffsize-6byteごとにデータを送信 コード11
		int filesize = 0;
		logout.out(sysconfig.getLogmode4(), getClass().getName(), "send_file start");
		// データ読み込み
		FileInputStream fin = null;
		short code = 11;
		int len = 0; // 読み込んだデータの長さ
		short edaban = 0; // 枝番

		byte[] data = new byte[sysconfig.getBuffsize() - 6];
		try {
			fin = new FileInputStream(filename);
			filesize = 0;
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
			logout.out(sysconfig.getLogmode1(), getClass().getName(), e1.getMessage());
			logout.out(sysconfig.getLogmode1(), getClass().getName(), e1.getStackTrace());
			return 0;
		}
		try {
			while ((len = fin.read(data)) != -1) {
				// 最大buff-6byteデータを送る
				byte[] send = new byte[len + 6];
				// コード(11)
				send[0] = (byte) ((code >>> 8) & 0xff);
				send[1] = (byte) ((code >>> 0) & 0xff);
				// サイズ
				send[2] = (byte) ((len >>> 8) & 0xff);
				send[3] = (byte) ((len >>> 0) & 0xff);
				// 枝番
				edaban++;
				send[4] = (byte) ((edaban >>> 8) & 0xff);
				send[5] = (byte) ((edaban >>> 0) & 0xff);
				// 内容
				for (int i = 0; i < len; i++) {
					send[i + 6] = data[i];
				}

				// 送信
				if (!send_Byte(send)) {
					fin.close();
					return 0;
				}
				// Counted only after a successful write, so the total covers delivered chunks
				// only.
				filesize += len;

			}

		} catch (IOException e1) {
			e1.printStackTrace();
			logout.out(sysconfig.getLogmode1(), getClass().getName(), e1.getMessage());
			logout.out(sysconfig.getLogmode1(), getClass().getName(), e1.getStackTrace());
			filesize = 0; // 下でファイルを閉じてから0を返す
		}
		try {
			out.flush();
			fin.close();
		} catch (IOException e1) {
			e1.printStackTrace();
			logout.out(sysconfig.getLogmode1(), getClass().getName(), e1.getMessage());
			logout.out(sysconfig.getLogmode1(), getClass().getName(), e1.getStackTrace());
		}

		logout.out(sysconfig.getLogmode4(), getClass().getName(), "send_file end");
		return filesize;

	}

	// =============================================================================
	// byteデータ送信 データは作成済みを想定
	// =============================================================================
	public boolean send_Byte(byte[] byte_send) {

		logout.out(sysconfig.getLogmode4(), getClass().getName(), "byte_send start");
		// バイト数読み取り
		int j = byte_send.length;
		try {
			out.write(byte_send, 0, j);
			out.flush();

		} catch (IOException e) {
			e.printStackTrace();
			logout.out(sysconfig.getLogmode1(), getClass().getName(), e.getMessage());
			logout.out(sysconfig.getLogmode1(), getClass().getName(), e.getStackTrace());
			return false;
		}

		logout.out(sysconfig.getLogmode4(), getClass().getName(), "byte_send end");

		return true;

	}

	// =============================================================================
	// ファイルサイズを知らせる byteデータ送信
	// =============================================================================
	public boolean send_filesize(short code,int filesize) {

		// データ書き込み
		byte[] send = new byte[6];
		send[0] = (byte) ((code >>> 8) & 0xff);
		send[1] = (byte) ((code >>> 0) & 0xff);
		send[2] = (byte) ((filesize >>> 24) & 0xff);
		send[3] = (byte) ((filesize >>> 16) & 0xff);
		send[4] = (byte) ((filesize >>> 8) & 0xff);
		send[5] = (byte) ((filesize >>> 0) & 0xff);

		// データ送信
		if (!send_Byte(send)) {
			// 送信NG.
			return false;
		}

		logout.out(sysconfig.getLogmode4(), getClass().getName(), "sended filesize  code=" + code + " filesize=" + filesize);

		return true;
	}

	// =============================================================================
	// スリープ 1000ミリ秒指定
	// =============================================================================
	private void sleep() {

		try {
			Thread.sleep(1000);
		} catch (InterruptedException e) {
			e.printStackTrace();
			logout.out(sysconfig.getLogmode1(), getClass().getName(), e.getMessage());
			logout.out(sysconfig.getLogmode1(), getClass().getName(), e.getStackTrace());
		}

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
