package socket_server;

import java.beans.XMLEncoder;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;

import structure.Struct_System_Config;
import tool.Tool_System_Config_IO;

/** Test helper: a copy of the sample working folder and the server running from it as a child process. */
public class ServerProcess implements AutoCloseable {

	/**
	 * Resolved once when the class loads, so later changes to user.dir by useClientDir do not move
	 * it.
	 */
	public static final Path WORKDIR = Paths.get("workdir").toAbsolutePath();
	public static final int PORT = 50010;
	public static final String SERVER_ID = "relay01";

	public final Path dir;
	public final Process process;

	/** Copies the sample working folder to a new folder under target/. */
	public static Path copyWorkdir() throws IOException {
		// Each call makes a new folder, so tests never share server or client state.
		Path to = Files.createTempDirectory(Paths.get("target").toAbsolutePath(), "workdir");
		try (Stream<Path> files = Files.walk(WORKDIR)) {
			// Files.walk yields a folder before its entries, so each folder exists before anything
			// is copied into it.
			for (Path p : (Iterable<Path>) files::iterator) {
				// The root is skipped because the target folder already exists and copying onto it
				// would fail.
				if (!p.equals(WORKDIR)) Files.copy(p, to.resolve(WORKDIR.relativize(p).toString()));
			}
		}
		return to;
	}

	/** Runs this JVM's client-side classes from a fresh copy of the working folder, and returns it. */
	public static Path useClientDir() throws IOException {
		Path dir = copyWorkdir();
		// Client-side classes in this JVM resolve their relative files through user.dir.
		System.setProperty("user.dir", dir.toString());
		return dir;
	}

	public static void setConfig(Path dir, boolean testmode, boolean standardmode) throws IOException {
		String file = dir.resolve("config.xml").toString();
		Struct_System_Config config = new Tool_System_Config_IO(file).getStruct_System_Config();
		config.setTestmode(testmode);
		config.setStandardmode(standardmode);
		// Rewrites the whole config.xml. Only the two flags change; every other setting is written
		// back as it was read.
		try (XMLEncoder xml = new XMLEncoder(new FileOutputStream(file))) {
			xml.writeObject(config);
		}
	}

	/** Starts socket_server.Server_Main in dir and waits until it has logged its start. */
	public ServerProcess(Path dir) throws Exception {
		this.dir = dir;
		String java = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
		// The child uses this JVM and classpath. The encoding is fixed to UTF-8, so multi-byte
		// text is handled the same whatever the platform default.
		process = new ProcessBuilder(java, "-Dfile.encoding=UTF-8", "-Djava.awt.headless=true",
				"-cp", System.getProperty("java.class.path"), "socket_server.Server_Main")
				.directory(dir.toFile()).redirectErrorStream(true)
				.redirectOutput(new File(dir.toFile(), "console.txt")).start();
		Path log = dir.resolve("log.txt");
		// Polls 100 times at 100 ms, about 10 seconds, for the start line in log.txt.
		for (int i = 0; i < 100; i++) {
			if (Files.exists(log) && Files.readString(log).contains("Server_Main start")) return;
			Thread.sleep(100);
		}
		// The child is stopped before throwing, so a failed start leaves nothing holding the port.
		close();
		throw new IllegalStateException("server did not start");
	}

	public static Socket connect() throws IOException {
		Socket sock = new Socket("127.0.0.1", PORT);
		// A 40-second read timeout makes a silent server fail the test instead of hanging it.
		sock.setSoTimeout(40000);
		return sock;
	}

	@Override
	public void close() throws InterruptedException {
		// Waits for the exit, so the port is free before the next test starts its server.
		process.destroy();
		process.waitFor();
	}
}
