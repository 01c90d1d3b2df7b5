/*
 * Writes a send list for a digest addressed to two community members, reads it back from its XML
 * file, and checks every entry. Each entry takes its target user, community and node from one
 * member, and its project, source user, source community and file name from the digest and
 * constructor arguments. The entries are then marked sent one at a time, and isAllSend turns true
 * only after the last one. deleteFile(false) must name the data file, in the same send folder as
 * the route file.
 */
package message;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;

import org.junit.jupiter.api.Test;

import socket_server.ServerProcess;
import structure.Struct_Community_Digest;
import structure.Struct_Community_Menber;
import structure.Struct_SendList;

public class Tool_SendList_IOTest {

	/**
	 * The node is derived from the user ID, so "user02" gets "user02-node", and the node check
	 * below can tell the members apart.
	 */
	static Struct_Community_Menber member(String community, String userid) {
		Struct_Community_Menber scm = new Struct_Community_Menber();
		scm.setCommunity(community);
		scm.setUserid(userid);
		scm.setNode(userid + "-node");
		return scm;
	}

	@Test
	public void routeFileForTwoMembersIsAllSentOnlyWhenBothAre() throws Exception {
		Path dir = ServerProcess.useClientDir();
		Struct_Community_Digest scd = new Struct_Community_Digest();
		scd.setNode("node01");
		scd.setUserid("user01");
		scd.setProject("project01");
		scd.setCommunity("開発部");
		ArrayList<Struct_Community_Menber> members = new ArrayList<Struct_Community_Menber>();
		members.add(member("営業部", "user02"));
		members.add(member("総務部", "user03"));
		String route = dir.resolve("send").resolve("S0004_digest.xml").toString();
		// The writer takes the project, the route file, the data file name, the members and the
		// digest, and saveXml stores one entry per member at the route path.
		new Tool_SendList_IO("project01", route, "S0004.txt", members, scd).saveXml();

		// A second instance built from the route alone, so every check below reads what came back
		// from disk, not the writer's memory.
		Tool_SendList_IO slm = new Tool_SendList_IO(route);
		slm.loadXml();
		assertEquals(2, slm.datacount());
		// Entries come back in member order: index 0 is user02 of 営業部, index 1 is user03 of 総務部.
		for (int i = 0; i < 2; i++) {
			Struct_SendList data = slm.getdata(i);
			assertEquals(members.get(i).getUserid(), data.getTarget_user());
			assertEquals(members.get(i).getCommunity(), data.getTarget_community());
			assertEquals(members.get(i).getNode(), data.getTarget_node());
			assertEquals("project01", data.getTarget_project());
			assertEquals("user01", data.getSource_user());
			assertEquals("開発部", data.getSource_community());
			assertEquals("S0004.txt", data.getFilename());
			assertFalse(data.isSendend());
		}
		// isAllSend is checked before each flag is set: false with none of two sent, still false
		// with one of two.
		for (int i = 0; i < 2; i++) {
			assertFalse(slm.isAllSend());
			Struct_SendList data = slm.getdata(i);
			data.setSendend(true);
			// The changed entry is written back with putdata, so the flag reaches the list whether
			// or not getdata handed out a copy.
			slm.putdata(data, i);
		}
		assertTrue(slm.isAllSend());
		// Canonical paths make the compare ignore how each side spells the same file.
		assertEquals(dir.resolve("send").resolve("S0004.txt").toFile().getCanonicalPath(), new File(slm.deleteFile(false)).getCanonicalPath());
	}
}
