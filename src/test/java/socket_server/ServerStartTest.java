/*
 * Starts the server from its own copy of the working folder and opens two connections to it. A
 * connection request carrying the server's own ID gets code 100 back. One carrying a multi-byte ID
 * gets no answer, and its stream is at its end.
 */
package socket_server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.Socket;

import org.junit.jupiter.api.Test;

import belrobex.Mail_Send;

public class ServerStartTest {

	@Test
	public void answersItsOwnUserAndClosesOnAnyOther() throws Exception {
		// The client-side classes get a copy of their own, separate from the server's.
		ServerProcess.useClientDir();
		try (ServerProcess server = new ServerProcess(ServerProcess.copyWorkdir());
				Socket own = ServerProcess.connect(); Socket other = ServerProcess.connect()) {
			Mail_Send ownSend = new Mail_Send(own, own.getInputStream(), own.getOutputStream(), null, true, "");
			assertTrue(ownSend.conection_Request((short) 0, ServerProcess.SERVER_ID));
			assertTrue(ownSend.code_Recept((short) 100));
			// A multi-byte ID is sent whole, and the server closes the connection without an answer.
			Mail_Send otherSend = new Mail_Send(other, other.getInputStream(), other.getOutputStream(), null, true, "");
			assertTrue(otherSend.conection_Request((short) 0, "利用者"));
			assertFalse(otherSend.code_Recept((short) 100));
			// A read of -1 shows the server closed the connection rather than leaving it open.
			assertEquals(-1, other.getInputStream().read());
		}
	}
}
