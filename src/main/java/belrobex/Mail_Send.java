/*
 * Sends one file to a server over an already-open socket, using a framed binary protocol. submit
 * drives the exchange in this order: a permission request built from the list data as code 10
 * (direct) or 30 (relay) frames, a code 15 frame with that byte count, a wait for reply 110, a
 * one-second pause, the file as code 11 frames, a code 12 frame with the file size, and a wait for
 * reply 112. Every frame starts with a big-endian two-byte code. Data frames add a two-byte length
 * and a two-byte sequence number, six header bytes in all. If any step fails, submit returns false
 * at once.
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
import structure.Struct_SendList;
import structure.Struct_System_Config;

import tool.Tool_LogOut;
import tool.Tool_System_Config_IO;

public class Mail_Send {

	Socket sock;
	InputStream in;
	OutputStream out;
	Struct_SendList data;
	boolean direct;
	String dir;
	// 共通設定
	File_and_Directory_Address addr = new File_and_Directory_Address();
	/**
	 * Field initializers run in declaration order, so addr must come before this line and
	 * sysconfig before the buffers that read its buffer size.
	 */
	Struct_System_Config sysconfig = new Tool_System_Config_IO(
			addr.getDir_current() + addr.getFile_config())
			.getStruct_System_Config();
	Tool_LogOut logout = new Tool_LogOut(addr.getDir_current()
			+ addr.getFile_log());
	byte[] buf_send = new byte[sysconfig.getBuffsize()];
	/**
	 * code_Recept reads each reply into this buffer, so a single read never takes more than
	 * buffsize bytes.
	 */
	byte[] buf_receive = new byte[sysconfig.getBuffsize()];
	// 標準出力・エラー出力のファイル（一度だけ開いて使い回す）
	private static PrintStream stdout, stderr;

	/** ＜コンストラクタ＞ */
	public Mail_Send(Socket sock, InputStream in, OutputStream out,
			Struct_SendList data, boolean direct, String dir) {
		// setStandard runs before the fields below are assigned; it uses only the configuration
		// and addr, which already exist.
		if (sysconfig.isStandardmode())
			setStandard();
		this.sock = sock;
		this.in = in;
		this.out = out;
		this.data = data;
		this.direct = direct;
		this.dir = dir;
	}

	public boolean submit() {

		String filename = data.getFilename();
		byte[] pcu_data = data.getByte();
		int filesize;

		// 送信パーミッション・リクエストを送る
		if (direct) {
			// A return of 0 means failure, and empty list data also returns 0: one header-only
			// frame is sent, then submit stops.
			filesize = mailSendPermission_Request((short) 10, pcu_data);
			if (filesize == 0)
				return false;
			logout.out(sysconfig.getLogmode4(), this.getClass().getName(),
					"010 sended mail-send-permission-request OK");
		} else {
			filesize = mailSendPermission_Request((short) 30, pcu_data);
			if (filesize == 0)
				return false;
			logout.out(sysconfig.getLogmode4(), this.getClass().getName(),
					"030 sended mail-relay-permission-request OK");
		}

		// 送信パーミッション完成送信
		if (!send_filesize((short) 15, filesize))
			return false;
		logout.out(
				sysconfig.getLogmode4(),
				this.getClass().getName(),
		"015 sended mail-(send or relay)-permission-request-complete OK");

		// 110受信
		logout.out(sysconfig.getLogmode4(), this.getClass().getName(),
				"110 waiting mail-send-permission-request anser");
		// Fails on a read error or timeout, on end of stream, on a reply not read as exactly two
		// bytes, or on a different code.
		if (!code_Recept((short) 110))
			return false;
		logout.out(sysconfig.getLogmode4(), this.getClass().getName(),
				"110 recieved mail-send-permission-request anser OK");

		// スリープ
		sleep();

		// ファイル送信
		filesize = send_file(dir + addr.getFs() + filename);
		// An empty file also yields 0 and is treated as a failure here.
		if (filesize == 0)
			return false;

		// サイズ送信
		if (!send_filesize((short) 12, filesize))
			return false;
		logout.out(sysconfig.getLogmode4(), this.getClass().getName(),
				"012 sended mail-send-complete OK");
		// 112受信
		logout.out(sysconfig.getLogmode4(), this.getClass().getName(),
				"112 waiting mail-send-complete anser");
		if (!code_Recept((short) 112))
			return false;
		logout.out(sysconfig.getLogmode4(), this.getClass().getName(),
				"112 recieved mail-send-complete anser OK");
		return true;
	}

	/**
	 * ＜メール送信パーミションリクエストを行う＞<br>
	 * ＜サーバに対してメール送信のタイミングを周知する＞<br>
	 * <br>
	 * 成功時は、送信したデータサイズ(Integer)<br>
	 * 失敗時は、０を返す。<br>
	 */
	public int mailSendPermission_Request(short code, byte[] indata) {
		// filesize serves as both the read offset into indata and the total that is returned.
		int filesize = 0;
		logout.out(sysconfig.getLogmode4(), this.getClass().getName(),
				"mail Send Permission Request start. code:" + code + " length:"
						+ indata.length);

		int len = 0;
		short edaban = 0;
		boolean EOF = false;
		// Payload per frame is capped at buffsize - 6, so header plus payload never exceeds
		// buffsize. For example, with buffsize 1024 and 2500 bytes of data, frames carry 1018,
		// 1018 and 464 bytes with sequence numbers 1, 2 and 3, and the method returns 2500.
		if (indata.length > sysconfig.getBuffsize() - 6) {
			len = sysconfig.getBuffsize() - 6;
		} else {
			len = indata.length;
			EOF = true;
		}
		while (true) {
			byte[] send = new byte[len + 6];
			send[0] = (byte) (code >>> 8 & 0xff);
			send[1] = (byte) (code >>> 0 & 0xff);
			// The payload length is written as two big-endian bytes, the low 16 bits of len.
			send[2] = (byte) (len >>> 8 & 0xff);
			send[3] = (byte) (len >>> 0 & 0xff);
			// Incremented before it is written, so the first frame carries sequence number 1.
			edaban++;
			send[4] = (byte) (edaban >>> 8 & 0xff);
			send[5] = (byte) (edaban >>> 0 & 0xff);
			for (int i = 0; i < len; i++) {
				send[i + 6] = indata[i + filesize]; // 値
			}
			filesize += len;
			logout.out(sysconfig.getLogmode4(), this.getClass().getName(),
					"15:edaban=" + edaban + " filesize:" + filesize);

			// 送信
			if (!send_Byte(send)) {
				logout.out(sysconfig.getLogmode2(), this.getClass().getName(),
						"mail Send Permission Request send error");
				return 0;
			}

			// EOF was set when the remainder fit in one frame, so the frame just sent was the last
			// one.
			if (EOF) {
				logout.out(sysconfig.getLogmode4(), this.getClass().getName(),
						"mail Send Permission Request end.");
				return filesize;
			}
			if (indata.length - filesize > sysconfig.getBuffsize() - 6) {
				len = sysconfig.getBuffsize() - 6;
			} else {
				len = indata.length - filesize;
				EOF = true;
			}
		}
	}

	/**
	 * ＜ファーストコンタクトを要求する＞<br>
	 * <br>
	 * 成功時は、true<br>
	 * 失敗時は、false<br>
	 */
	public boolean conection_Request(short code, String userid) {

		// 送信パケット作成
		byte[] buff = userid.getBytes();
		// getBytes() uses the platform default charset. The byte count, not the character count,
		// goes into the two-byte length field.
		short i = (short) buff.length;
		byte[] send = new byte[i + 4];
		send[0] = (byte) (code >>> 8 & 0xff);
		send[1] = (byte) (code >>> 0 & 0xff);
		send[2] = (byte) (i >>> 8 & 0xff);
		send[3] = (byte) (i >>> 0 & 0xff);
		for (int j = 0; j < buff.length; j++) {
			send[j + 4] = buff[j]; // 値
		}
		// 送信
		if (!send_Byte(send)) {
			return false;
		}
		logout.out(sysconfig.getLogmode4(), this.getClass().getName(),
				"First Contact Request. code=" + code + " user=" + userid);
		return true;
	}

	/**
	 * ＜コードを受信＞<br>
	 * <br>
	 * 成功時は、true<br>
	 * 失敗時は、false<br>
	 */
	public boolean code_Recept(short code) {

		int k;
		// コード受信
		try {
			// The timeout is set again on each call. When it expires, read throws
			// SocketTimeoutException, an IOException, and the method returns false.
			sock.setSoTimeout(sysconfig.getTimer_out());
			k = in.read(buf_receive);
		} catch (IOException e) {
			e.printStackTrace();
			logout.out(sysconfig.getLogmode1(), this.getClass().getName(),
					"Code Recept:Server Recieve Error");
			logout.out(sysconfig.getLogmode1(), this.getClass().getName(),
					e.getMessage());
			logout.out(sysconfig.getLogmode1(), this.getClass().getName(),
					e.getStackTrace());
			return false;
		} catch (Exception e) {
			e.printStackTrace();
			logout.out(sysconfig.getLogmode1(), this.getClass().getName(),
					"Code Recept:Server Recieve Error");
			logout.out(sysconfig.getLogmode1(), this.getClass().getName(),
					e.getMessage());
			logout.out(sysconfig.getLogmode1(), this.getClass().getName(),
					e.getStackTrace());
			return false;
		}
		// タイムアウトエラーか確認
		if (k < 0) {
			logout.out(sysconfig.getLogmode2(), this.getClass().getName(),
					"Code Recept:Time Out Error ");
			return false;
		}

		// The two reply bytes must arrive in a single read. A reply split across reads, or joined
		// to later data, is rejected.
		if (k != 2) {
			logout.out(sysconfig.getLogmode2(), this.getClass().getName(),
					"Code Recept:Data Length is not 2. length:" + k);
			return false;
		}
		// Decodes big-endian: bytes 0x00 0x6E give 110.
		short cd = (short) ((buf_receive[0] << 8 & 0xFF00) + (buf_receive[1] & 0xff));
		if (code != cd) {
			logout.out(sysconfig.getLogmode2(), this.getClass().getName(),
					"Code Recept:Code unmatch.  wait code=" + code
							+ "  send code=" + cd);
			return false;
		}

		return true;

	}

	/**
	 * ＜ファイルをサーバーへ送信する＞<br>
	 * <br>
	 * 成功時は、送信したデータサイズ<br>
	 * 失敗時は、０を返す。<br>
	 */
	public int send_file(String filename) {

		// ファイルの読込と送信
		int filesize = 0;
		short code = 11;
		logout.out(sysconfig.getLogmode4(), this.getClass().getName(),
				"send_file start");

		FileInputStream fin = null;
		int len = 0;
		short edaban = 0;
		// The chunk size matches the payload cap in mailSendPermission_Request, so each code 11
		// frame is at most buffsize bytes.
		byte[] data = new byte[sysconfig.getBuffsize() - 6];
		try {
			fin = new FileInputStream(filename);
			filesize = 0;
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
			logout.out(sysconfig.getLogmode1(), this.getClass().getName(),
					e1.getMessage());
			logout.out(sysconfig.getLogmode1(), this.getClass().getName(),
					e1.getStackTrace());
			return 0;
		}
		try {
			// read may return fewer bytes than the buffer holds. Each frame carries exactly len
			// bytes, and its header states that count.
			while ((len = fin.read(data)) != -1) {
				byte[] send = new byte[len + 6];
				send[0] = (byte) (code >>> 8 & 0xff);
				send[1] = (byte) (code >>> 0 & 0xff);
				send[2] = (byte) (len >>> 8 & 0xff);
				send[3] = (byte) (len >>> 0 & 0xff);
				edaban++;
				send[4] = (byte) (edaban >>> 8 & 0xff);
				send[5] = (byte) (edaban >>> 0 & 0xff);
				for (int i = 0; i < len; i++) {
					send[i + 6] = data[i]; // 値
				}

				// 送信
				if (!send_Byte(send)) {
					// On a send failure the file is closed here and 0 is returned, so the later
					// close is skipped.
					fin.close();
					return 0;
				}
				filesize = filesize + len;
			}
		} catch (IOException e1) {
			e1.printStackTrace();
			logout.out(sysconfig.getLogmode1(), this.getClass().getName(),
					e1.getMessage());
			logout.out(sysconfig.getLogmode1(), this.getClass().getName(),
					e1.getStackTrace());
			// The loop ends, but execution still reaches the close below before the 0 is returned.
			filesize = 0; // 下でファイルを閉じてから0を返す
		}

		try {
			// An error from flush or close is only logged. The byte count gathered so far is still
			// returned.
			out.flush();
			fin.close();
		} catch (IOException e1) {
			e1.printStackTrace();
			logout.out(sysconfig.getLogmode1(), this.getClass().getName(),
					e1.getMessage());
			logout.out(sysconfig.getLogmode1(), this.getClass().getName(),
					e1.getStackTrace());
		}

		logout.out(sysconfig.getLogmode4(), this.getClass().getName(),
				"send_file end");
		return filesize;
	}

	/**
	 * ＜バイト配列を送信する＞<br>
	 * <br>
	 * 成功時は、true<br>
	 * 失敗時は、false<br>
	 */
	public boolean send_Byte(byte[] byte_send) {

		logout.out(sysconfig.getLogmode4(), this.getClass().getName(),
				"byte_send start");
		// 送信
		int j = byte_send.length;
		try {
			// Each frame is written whole and flushed at once, so frames are not held back in the
			// stream buffer.
			out.write(byte_send, 0, j);
			out.flush();
		} catch (IOException e) {
			e.printStackTrace();
			logout.out(sysconfig.getLogmode1(), this.getClass().getName(),
					e.getMessage());
			logout.out(sysconfig.getLogmode1(), this.getClass().getName(),
					e.getStackTrace());
			return false;
		}
		logout.out(sysconfig.getLogmode4(), this.getClass().getName(),
				"byte_send end");

		return true;
	}

	/**
	 * ＜コードとファイルサイズを送信する＞<br>
	 * <br>
	 * 成功時は、true<br>
	 * 失敗時は、false<br>
	 */
	public boolean send_filesize(short code, int filesize) {

		// 送信パケット作成
		byte[] send = new byte[6];
		send[0] = (byte) (code >>> 8 & 0xff);
		send[1] = (byte) (code >>> 0 & 0xff);
		// The size is written as four big-endian bytes: 2500 becomes 00 00 09 C4.
		send[2] = (byte) (filesize >>> 24 & 0xff);
		send[3] = (byte) (filesize >>> 16 & 0xff);
		send[4] = (byte) (filesize >>> 8 & 0xff);
		send[5] = (byte) (filesize >>> 0 & 0xff);

		// 送信
		if (!send_Byte(send)) {
			return false;
		}
		logout.out(sysconfig.getLogmode4(), this.getClass().getName(),
				"sended filesize  code=" + code + " filesize=" + filesize);
		return true;
	}

	private void sleep() {
		// 1秒スリープ
		try {
			// A fixed one-second pause between reply 110 and the first file frame. If the thread
			// is interrupted, the pause ends early, the exception is logged and the send
			// continues.
			Thread.sleep(1000);
		} catch (InterruptedException e) {
			e.printStackTrace();
			logout.out(sysconfig.getLogmode1(), this.getClass().getName(),
					e.getMessage());
			logout.out(sysconfig.getLogmode1(), this.getClass().getName(),
					e.getStackTrace());
		}
	}

	/** ＜標準入出力・エラー出力のリダイレクト可・不可＞ */
	public void setStandard() {
		// The redirect is skipped entirely in test mode.
		if (!sysconfig.isTestmode()) {
			try {
				// The streams are static and opened in append mode only once, the first time any
				// instance gets here. Later instances reuse them. Only stderr is checked because
				// both are created together.
				if (stderr == null) {
					stdout = new PrintStream(new FileOutputStream(
							addr.getDir_current() + addr.getFile_stdout(), true));
					stderr = new PrintStream(new FileOutputStream(
							addr.getDir_current() + addr.getFile_stderr(), true));
				}
				// The redirect is applied again on every call, even when the streams already
				// exist.
				System.setOut(stdout);
				System.setErr(stderr);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				logout.out(sysconfig.getLogmode1(), this.getClass().getName(),
						e.getMessage());
				logout.out(sysconfig.getLogmode1(), this.getClass().getName(),
						e.getStackTrace());
			}
		}
	}

}
