package antibot.engine;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;

import org.apache.derby.drda.NetworkServerControl;
import org.apache.derby.tools.ij;

/**
 * Starts an in-process Derby network server on a free localhost port and creates the antibot
 * database from the shipped schema, as the user that the web app connects with.
 */
public class TestDatabase {
	public static int start() throws Exception {
		File home = Files.createTempDirectory("derby").toFile();
		System.setProperty("derby.system.home", home.getPath());
		int port;
		ServerSocket socket = new ServerSocket(0);
		port = socket.getLocalPort();
		socket.close();
		NetworkServerControl server = new NetworkServerControl(InetAddress.getByName("localhost"), port);
		server.start(null);
		for (int i = 0; ; i++) {
			try {
				server.ping();
				break;
			} catch (Exception e) {
				if (i > 100) throw e;
				Thread.sleep(100);
			}
		}
		Connection conn = DriverManager.getConnection("jdbc:derby://localhost:" + port + "/antibot;create=true;user=antibot;password=antibot");
		int errors = ij.runScript(conn, TestDatabase.class.getResourceAsStream("schema.sql"), "UTF-8", System.out, "UTF-8");
		conn.close();
		if (errors != 0) throw new IllegalStateException(errors + " errors in schema.sql");
		return port;
	}

	public static CaptchaGenerator generator(int port) throws Exception {
		return new CaptchaGenerator("localhost", port, "", "antibot", "antibot", "antibot");
	}
}
