package socket_server;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

public class StatusTest {

	@Test
	public void statusFileEndsOrPausesTheServerOnlyOutsideTestMode() throws Exception {
		ServerProcess.useClientDir();
		// Test mode off, standard mode on: the end request ends it, and its output goes to files.
		Path end = ServerProcess.copyWorkdir();
		// Test mode off, standard mode on.
		ServerProcess.setConfig(end, false, true);
		// The status is written before the start, so the server meets it on its first check.
		Files.writeString(end.resolve("status.txt"), "ended_wait");
		try (ServerProcess server = new ServerProcess(end)) {
			// It must end by itself within 10 seconds, with exit code 0.
			assertTrue(server.process.waitFor(10, SECONDS));
			assertEquals(0, server.process.exitValue());
		}
		assertEquals("ended", Files.readString(end.resolve("status.txt")));
		assertTrue(Files.exists(end.resolve("stdout.txt")) && Files.exists(end.resolve("stderr.txt")));

		// Any other status keeps it running, until the pause request.
		Path pause = ServerProcess.copyWorkdir();
		ServerProcess.setConfig(pause, false, false);
		try (ServerProcess server = new ServerProcess(pause)) {
			// Still running after 3 seconds, with whatever status the copy holds.
			assertFalse(server.process.waitFor(3, SECONDS));
			Files.writeString(pause.resolve("status.txt"), "pause_wait");
			assertTrue(server.process.waitFor(10, SECONDS));
		}
		// The pause request is rewritten to "paused" on the way out.
		assertEquals("paused", Files.readString(pause.resolve("status.txt")));

		// Test mode keeps it running whatever the status, with its output on the console.
		Path test = ServerProcess.copyWorkdir();
		ServerProcess.setConfig(test, true, true);
		Files.writeString(test.resolve("status.txt"), "ended_wait");
		try (ServerProcess server = new ServerProcess(test)) {
			// Still running after 3 seconds despite the end request. Closing the helper stops it.
			assertFalse(server.process.waitFor(3, SECONDS));
		}
		// In test mode the status file is left as written.
		assertEquals("ended_wait", Files.readString(test.resolve("status.txt")));
		assertFalse(Files.exists(test.resolve("stdout.txt")));
	}
}
