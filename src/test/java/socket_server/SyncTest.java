/*
 * Plays the client over raw sockets. sync writes a 050 packet holding the server ID, expects 150,
 * then sends the 051 digest encoded with XMLEncoder. receiveMaster and receiveRelay then read, in
 * that order, the two runs of items the server sends back, each run ending at 151 followed by 255.
 * sync sets the shared sock and in, and receiveMaster fills files and timestamp. So sync must come
 * before either receive method, and each test's asserts read these fields afterwards.
 */
package socket_server;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.beans.XMLDecoder;
import java.beans.XMLEncoder;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import belrobex.Recieve;
import belrobex.RecieveTest;
import structure.Struct_Connect_Digest;

/** Sync over 050/051: the test plays the client against the server running from a copy of the working folder. */
public class SyncTest {

	/**
	 * The client's working-folder copy, where Recieve stores delivered files under recieve.
	 */
	Path client;
	ServerProcess server;
	Socket sock;
	DataInputStream in;
	/**
	 * A LinkedHashMap keeps arrival order, which the tests compare against an expected list.
	 */
	Map<String, byte[]> files = new LinkedHashMap<String, byte[]>();	// master files received, by name
	long timestamp;													// the 061 time, 0 when none came

	@BeforeEach
	void start() throws Exception {
		client = ServerProcess.useClientDir();
		server = new ServerProcess(ServerProcess.copyWorkdir());
	}

	@AfterEach
	void stop() throws Exception {
		server.close();
	}

	/**
	 * Sends the whole backing array, which holds exactly the packet because every buffer is
	 * allocated at its exact size and filled.
	 */
	void write(ByteBuffer packet) throws Exception {
		sock.getOutputStream().write(packet.array());
	}

	/** Sends 050, checks the 150 answer, then sends the 051 digest. */
	void sync(String project, String sender, long lastupdate, boolean firstproject) throws Exception {
		sock = ServerProcess.connect();
		in = new DataInputStream(sock.getInputStream());
		byte[] id = ServerProcess.SERVER_ID.getBytes();
		// Each packet is a 2-byte code, a 2-byte payload length and the payload; ByteBuffer writes
		// big-endian, as DataInputStream reads.
		write(ByteBuffer.allocate(4 + id.length).putShort((short) 50).putShort((short) id.length).put(id));
		assertEquals(150, in.readShort());
		Struct_Connect_Digest scd = new Struct_Connect_Digest();
		scd.setProject(project);
		scd.setSender(sender);
		scd.setLastupdate(lastupdate);
		scd.setFirstproject(firstproject);
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try (XMLEncoder xml = new XMLEncoder(bos)) {
			xml.writeObject(scd);
		}
		write(ByteBuffer.allocate(4 + bos.size()).putShort((short) 51).putShort((short) bos.size()).put(bos.toByteArray()));
	}

	/** Takes the master files and the 061 time up to 151+255. */
	void receiveMaster() throws Exception {
		while (true) {
			assertEquals(151, in.readShort());
			// The short after each 151 is only checked for 255 to end the run; any other value is
			// passed over, and the next short is the item code.
			if (in.readShort() == 255) return;
			short code = in.readShort();
			if (code == 61) {
				// An 061 item carries an 8-byte time and needs no answer.
				timestamp = in.readLong();
				continue;
			}
			assertEquals(60, code);
			byte[] name = new byte[in.readShort()];
			in.readFully(name);
			// The 110 answer to the file name is sent before the frames are read.
			write(ByteBuffer.allocate(2).putShort((short) 110));
			ByteArrayOutputStream data = new ByteArrayOutputStream();
			// Frames are code 11 with a length, a running number and data; edaban counts from 1,
			// so a second frame must carry 2. Any other code ends the file.
			for (short edaban = 1; (code = in.readShort()) == 11; edaban++) {
				byte[] frame = new byte[in.readShort()];
				assertEquals(edaban, in.readShort());
				in.readFully(frame);
				data.write(frame);
			}
			assertEquals(12, code);
			// After code 12, the int must equal the bytes joined from all frames.
			assertEquals(data.size(), in.readInt());
			write(ByteBuffer.allocate(2).putShort((short) 112));
			files.put(new String(name), data.toByteArray());
		}
	}

	/** Takes the relayed files with Recieve up to 151+255; returns how many came. */
	int receiveRelay() throws Exception {
		int count = 0;
		while (true) {
			assertEquals(151, in.readShort());
			if (in.readShort() == 255) return count;
			// DataInputStream reads no further ahead than each call, so Recieve starts on the same
			// stream exactly where the loop stopped.
			assertTrue(new Recieve(sock, sock.getInputStream(), sock.getOutputStream()).submit());
			count++;
		}
	}

	/**
	 * The server copy's master folder, the source the received bytes must match.
	 */
	byte[] master(String name) throws Exception {
		return Files.readAllBytes(server.dir.resolve("master").resolve(name));
	}

	Object decode(byte[] xml) {
		try (XMLDecoder decoder = new XMLDecoder(new ByteArrayInputStream(xml))) {
			return decoder.readObject();
		}
	}

	@Test
	public void firstUseSendsEveryMasterFileAndTheSendersCommunities() throws Exception {
		sync("project01", "user01", 0L, true);
		receiveMaster();
		assertEquals(List.of("config.xml", "eval_rank.xml", "position.xml", "pos_cost.xml", "business_year_days.xml",
				"com_all.xml", "com_menber.xml", "com_select.xml"), new ArrayList<String>(files.keySet()));
		// Only the first seven are compared byte for byte; com_select.xml is decoded instead.
		for (String name : new ArrayList<String>(files.keySet()).subList(0, 7)) {
			assertArrayEquals(master(name), files.get(name), name);
		}
		// com_select.xml decodes to a list of the sender's communities.
		assertEquals(List.of("開発部", "営業部"), decode(files.get("com_select.xml")));
		assertEquals(1785456000000L, timestamp);
		assertEquals(0, receiveRelay());
		// No file whose name starts with temp is left in the server's folder after the sync.
		assertEquals(0, server.dir.toFile().listFiles((d, name) -> name.startsWith("temp")).length);
	}

	/**
	 * With the last update set to now, the master run holds neither files nor an 061 time, so
	 * timestamp stays 0.
	 */
	@Test
	public void recentLastUpdateGetsNothing() throws Exception {
		sync("project01", "user01", System.currentTimeMillis(), true);
		receiveMaster();
		assertEquals(0, receiveRelay());
		assertTrue(files.isEmpty());
		assertEquals(0L, timestamp);
	}

	@Test
	public void relayedFilesGoToTheirTargetAndLeaveTheRelayFolder() throws Exception {
		// Two files are first relayed through the server with the RecieveTest helpers, then
		// fetched by syncing as user02.
		assertTrue(RecieveTest.send(RecieveTest.sendList("S0003.txt", "project01", "営業部", "開発部", "user01"), "S0003.txt", false, "relayed message"));
		assertTrue(RecieveTest.send(RecieveTest.costList("C0003.txt", "project01", "営業部", "user02"), "C0003.txt", false, "relayed cost"));
		// Not the first use: only the community files and the member-made community-select file come.
		sync("project01", "user02", 0L, false);
		receiveMaster();
		assertEquals(List.of("com_all.xml", "com_menber.xml", "com_select.xml"), new ArrayList<String>(files.keySet()));
		assertEquals(List.of("営業部"), decode(files.get("com_select.xml")));
		assertEquals(2, receiveRelay());
		assertEquals("relayed message", Files.readString(client.resolve("recieve").resolve("S0003.txt")));
		assertEquals("relayed cost", Files.readString(client.resolve("recieve").resolve("C0003.txt")));
		// Only .gitkeep remains, so both relayed files left the relay folder once delivered.
		assertEquals(List.of(".gitkeep"), List.of(server.dir.resolve("relay").toFile().list()));
	}

	/**
	 * 150 is still asserted inside sync, so the closing comes only after the 051 digest names an
	 * unknown project or sender.
	 */
	@Test
	public void unknownProjectOrSenderIsClosed() throws Exception {
		sync("project99", "user01", 0L, true);
		assertEquals(-1, in.read());
		sync("project01", "user99", 0L, true);
		assertEquals(-1, in.read());
	}
}
