/*
 * Checks that a false flag writes nothing and leaves the log file uncreated. Calls with a true
 * flag write one line for the message and one line per stack frame. The message line starts with a
 * date and time down to milliseconds, followed by the caller and the text.
 */
package tool;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

public class Tool_LogOutTest {

	@Test
	public void writesDatedLinesOnlyForATrueFlag() throws Exception {
		// A fresh temporary folder, so the log file starts absent and the first assert can check
		// it.
		Path log = Files.createTempDirectory("log").resolve("log.txt");
		Tool_LogOut logout = new Tool_LogOut(log.toString());
		logout.out(false, "Caller", "hidden");
		logout.out(false, "Caller", new Exception().getStackTrace());
		assertFalse(Files.exists(log));
		logout.out(true, "Caller", "shown");
		StackTraceElement[] trace = new Exception().getStackTrace();
		logout.out(true, "Caller", trace);
		List<String> lines = Files.readAllLines(log);
		// Thirty frames, for example, give 31 lines: one message line plus one per frame.
		assertEquals(1 + trace.length, lines.size());
		assertTrue(lines.get(0).matches("\\d{4}/\\d\\d/\\d\\d \\d\\d:\\d\\d:\\d\\d\\.\\d{3} Caller shown"), lines.get(0));
		assertTrue(lines.get(1).endsWith("Caller " + trace[0]), lines.get(1));
	}
}
