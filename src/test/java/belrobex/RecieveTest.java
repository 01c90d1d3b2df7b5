/*
 * Integration tests that start one server from a copied working folder and send messages and cost
 * files to it over a socket with Mail_Send and Cost_Send. They then check what lands in the
 * server's recieve and relay folders, along with the _digest.xml written beside each file. Direct
 * sends are expected in recieve and relay sends in relay. One test writes the frames by hand so
 * that packets split across reads, and one checks refusals.
 */
package belrobex;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import message.Tool_SendList_IO;
import socket_server.ServerProcess;
import structure.Struct_Community_Digest;
import structure.Struct_Cost_SendList;
import structure.Struct_SendList;
import tool.Tool_Cost_SendList_IO;

/** Transfers over 000, sent with Mail_Send / Cost_Send to the server running from a copy of the working folder. */
public class RecieveTest {

	/**
	 * Shared by every test. All tests write into the same copied folder, so each uses its own file
	 * names (S0001, C0001, S0002 and so on) to keep results apart.
	 */
	static ServerProcess server;

	@BeforeAll
	static void start() throws Exception {
		ServerProcess.useClientDir();
		server = new ServerProcess(ServerProcess.copyWorkdir());
	}

	@AfterAll
	static void stop() throws Exception {
		server.close();
	}

	/** A send list from user01 of 開発部 in project01. */
	public static Struct_SendList sendList(String file, String project, String community, String sourceCommunity, String sourceUser) {
		Struct_Community_Digest scd = new Struct_Community_Digest();
		scd.setNode("node01");
		scd.setUserid(sourceUser);
		scd.setProject("project01");
		scd.setCommunity(sourceCommunity);
		Struct_SendList sl = new Struct_SendList();
		sl.setSource_node("node01");
		sl.setSource_user(sourceUser);
		sl.setSource_project("project01");
		sl.setSource_community(sourceCommunity);
		sl.setTarget_user("user02");
		sl.setTarget_project(project);
		sl.setTarget_community(community);
		sl.setFilename(file);
		sl.setScd(scd);
		return sl;
	}

	/**
	 * The source side is fixed to project01, 開発部 and user01; only the target and the file name
	 * vary.
	 */
	public static Struct_Cost_SendList costList(String file, String project, String community, String targetUser) {
		Struct_Cost_SendList cs = new Struct_Cost_SendList();
		cs.setFilename(file);
		cs.setSource_project("project01");
		cs.setSource_community("開発部");
		cs.setSource_user("user01");
		cs.setTarget_project(project);
		cs.setTarget_community(community);
		cs.setTarget_user(targetUser);
		return cs;
	}

	/** Writes the file to the client's send folder and sends it over 000 with Mail_Send or Cost_Send. */
	public static boolean send(Object list, String file, boolean direct, String content) throws Exception {
		Path dir = Paths.get(System.getProperty("user.dir"), "send");
		// Written as UTF-8, overwriting any file of the same name left by an earlier test.
		Files.writeString(dir.resolve(file), content);
		// The socket is closed when this block ends, whether or not the steps succeed.
		try (Socket sock = ServerProcess.connect()) {
			if (list instanceof Struct_SendList) {
				Mail_Send ms = new Mail_Send(sock, sock.getInputStream(), sock.getOutputStream(), (Struct_SendList) list, direct, dir.toString());
				return ms.conection_Request((short) 0, ServerProcess.SERVER_ID) && ms.code_Recept((short) 100) && ms.submit();
			}
			Cost_Send cs = new Cost_Send(sock, sock.getInputStream(), sock.getOutputStream(), (Struct_Cost_SendList) list, direct, dir.toString());
			return cs.conection_Request((short) 0, ServerProcess.SERVER_ID) && cs.conection_Recept((short) 100) && cs.submit();
		}
	}

	static Path stored(String folder, String file) {
		return server.dir.resolve(folder).resolve(file);
	}

	@Test
	public void directMessageIsStoredWithItsDigest() throws Exception {
		// Each line is 7 characters of 3 UTF-8 bytes plus a newline, 22 bytes, so 100 lines make
		// 2200 bytes.
		String content = "メッセージ本文\n".repeat(100);	// over one frame
		assertTrue(send(sendList("S0001.txt", "project01", "営業部", "開発部", "user01"), "S0001.txt", true, content));
		assertEquals(content, Files.readString(stored("recieve", "S0001.txt")));
		// The digest name is the file's base name plus the _digest.xml suffix.
		Tool_SendList_IO digest = new Tool_SendList_IO(stored("recieve", "S0001_digest.xml").toString());
		digest.loadXml();
		Struct_SendList sl = digest.getdata(0);
		assertEquals("S0001.txt", sl.getFilename());
		assertEquals("営業部", sl.getTarget_community());
		assertEquals("user01", sl.getSource_user());
		// Reading the community back from the nested digest shows that scd survived the trip.
		assertEquals("開発部", sl.getScd().getCommunity());
	}

	@Test
	public void directCostIsStoredWithItsDigest() throws Exception {
		assertTrue(send(costList("C0001.txt", "project01", "営業部", "user02"), "C0001.txt", true, "原価,1000"));
		assertEquals("原価,1000", Files.readString(stored("recieve", "C0001.txt")));
		Tool_Cost_SendList_IO digest = new Tool_Cost_SendList_IO(stored("recieve", "C0001_digest.xml").toString());
		digest.loadXml();
		assertEquals("user02", digest.getdata().getTarget_user());
		assertEquals("開発部", digest.getdata().getSource_community());
	}

	@Test
	public void relayMessageIsRenamedWhenTheNameIsTaken() throws Exception {
		// A relay does not ask for the target community to be registered here.
		assertTrue(send(sendList("S0002.txt", "project01", "総務部", "開発部", "user01"), "S0002.txt", false, "first"));
		assertTrue(send(sendList("S0002.txt", "project01", "総務部", "開発部", "user01"), "S0002.txt", false, "second"));
		// The first relay send keeps its name; the second, with the same name, must be stored
		// under a new one.
		assertEquals("first", Files.readString(stored("relay", "S0002.txt")));
		// The pattern accepts S0002_ followed by exactly three digits and _relay.txt, and exactly
		// one such file is expected.
		File[] renamed = server.dir.resolve("relay").toFile().listFiles((d, name) -> name.matches("S0002_\\d{3}_relay\\.txt"));
		assertEquals(1, renamed.length);
		assertEquals("second", Files.readString(renamed[0].toPath()));
		// Finds the renamed file's digest by swapping .txt for _digest.xml; the filename inside
		// must match the new name.
		Tool_SendList_IO digest = new Tool_SendList_IO(renamed[0].getPath().replace(".txt", "_digest.xml"));
		digest.loadXml();
		assertEquals(renamed[0].getName(), digest.getdata(0).getFilename());
	}

	@Test
	public void relayCostIsStoredInTheRelayFolder() throws Exception {
		assertTrue(send(costList("C0002.txt", "project01", "総務部", "user01"), "C0002.txt", false, "原価,2000"));
		// Compared as raw bytes, so the relay copy must match exactly what send wrote.
		assertArrayEquals("原価,2000".getBytes(StandardCharsets.UTF_8), Files.readAllBytes(stored("relay", "C0002.txt")));
		assertTrue(Files.exists(stored("relay", "C0002_digest.xml")));
	}

	/** Writes frames of 100 bytes, then end + size: one write a frame, each but the last taking the first 3 bytes of the next packet. */
	static void writeFrames(Socket sock, short code, byte[] data, short end) throws Exception {
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		// Each frame is a 6-byte header (code, length, branch number from 1) followed by up to 100
		// data bytes; empty data writes no frames, only the end mark.
		for (short edaban = 1; (edaban - 1) * 100 < data.length; edaban++) {
			int len = Math.min(100, data.length - (edaban - 1) * 100);
			stream.write(ByteBuffer.allocate(6).putShort(code).putShort((short) len).putShort(edaban).array());
			stream.write(data, (edaban - 1) * 100, len);
		}
		// The end mark is the end code as a short and the total data length as an int, 6 bytes
		// like a frame header.
		stream.write(ByteBuffer.allocate(6).putShort(end).putInt(data.length).array());
		byte[] bytes = stream.toByteArray();
		// The first write takes one full 106-byte frame plus 3 bytes; each later write takes 106
		// bytes, and the last takes whatever remains.
		for (int from = 0, to = 109; from < bytes.length; from = to, to = Math.min(to + 106, bytes.length)) {
			sock.getOutputStream().write(bytes, from, to - from);
			// The pause, together with the TCP_NODELAY the caller sets, makes each write likely to
			// arrive as a separate read.
			Thread.sleep(200);
		}
	}

	@Test
	public void framesReadWithTheHeadOfTheNextAreJoined() throws Exception {
		Struct_SendList sl = sendList("S0005.txt", "project01", "営業部", "開発部", "user01");
		// "本文" is 6 UTF-8 bytes, so 50 copies are 300 bytes: three full frames and the end mark,
		// 324 bytes. They go out as writes of 109, 106, 106 and 3 bytes, the last holding only the
		// tail of the end mark.
		String content = "本文".repeat(50);
		try (Socket sock = ServerProcess.connect()) {
			sock.setTcpNoDelay(true);
			// Empty send folder: this test writes the frames itself and uses Mail_Send only for
			// the handshake and for reading reply codes.
			Mail_Send ms = new Mail_Send(sock, sock.getInputStream(), sock.getOutputStream(), sl, true, "");
			assertTrue(ms.conection_Request((short) 0, ServerProcess.SERVER_ID) && ms.code_Recept((short) 100));
			// Sends the send list in frames coded 10, closed by code 15. The server must answer
			// 110 before the body follows in frames coded 11, closed by 12.
			writeFrames(sock, (short) 10, sl.getByte(), (short) 15);
			assertTrue(ms.code_Recept((short) 110));
			writeFrames(sock, (short) 11, content.getBytes(StandardCharsets.UTF_8), (short) 12);
			assertTrue(ms.code_Recept((short) 112));
		}
		assertEquals(content, Files.readString(stored("recieve", "S0005.txt")));
	}

	@Test
	public void refusesUnknownTargetsAndSources() throws Exception {
		// Target project that does not exist.
		assertFalse(send(sendList("S0009.txt", "project99", "営業部", "開発部", "user01"), "S0009.txt", true, "x"));
		// Direct cost to 総務部, a community the tests above send to only as a relay.
		assertFalse(send(costList("C0009.txt", "project01", "総務部", "user02"), "C0009.txt", true, "x"));
		// Relay with user02 as the source user.
		assertFalse(send(sendList("S0009.txt", "project01", "営業部", "開発部", "user02"), "S0009.txt", false, "x"));
		// No refused file may appear in either folder.
		assertFalse(Files.exists(stored("recieve", "S0009.txt")) || Files.exists(stored("recieve", "C0009.txt"))
				|| Files.exists(stored("relay", "S0009.txt")));
	}
}
