/*
 * Starts Jetty on a free localhost port and serves the web app folder at /antibot with JSP
 * support, its database port pointed at a fresh Derby server from TestDatabase. The WebAppContext
 * is kept in a static field so generator() can fetch the CaptchaGenerator that the web app stored
 * as its "generator" attribute. post and read let tests talk to the pages over HTTP.
 */
package antibot.engine;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.Arrays;

import org.apache.tomcat.InstanceManager;
import org.apache.tomcat.SimpleInstanceManager;
import org.eclipse.jetty.annotations.ServletContainerInitializersStarter;
import org.eclipse.jetty.apache.jsp.JettyJasperInitializer;
import org.eclipse.jetty.plus.annotation.ContainerInitializer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;

/**
 * Serves the web app folder with its JSP pages in Jetty, against a Derby server of its own: both
 * on free localhost ports.
 */
public class TestServer {
	public static WebAppContext webapp;

	/** Returns the web app's base URL, ending in '/'. */
	public static String start() throws Exception {
		int dbPort = TestDatabase.start();
		// The override descriptor sets only the port context parameter, replacing the web.xml
		// value so the web app connects to the test database.
		File override = File.createTempFile("override-web", ".xml");
		FileWriter w = new FileWriter(override);
		w.write("<web-app xmlns=\"http://java.sun.com/xml/ns/javaee\" version=\"2.5\"><context-param>"
				+ "<param-name>port</param-name><param-value>" + dbPort + "</param-value></context-param></web-app>");
		w.close();
		Server server = new Server(new InetSocketAddress("localhost", 0));
		// The web app path is relative to the working directory.
		webapp = new WebAppContext("../src/main/webapp", "/antibot");
		webapp.addOverrideDescriptor(override.getPath());
		// These attributes and the bean set up Jasper's container initializer so the JSP pages
		// compile under embedded Jetty.
		webapp.setAttribute("org.eclipse.jetty.containerInitializers",
				Arrays.asList(new ContainerInitializer[] { new ContainerInitializer(new JettyJasperInitializer(), null) }));
		webapp.setAttribute(InstanceManager.class.getName(), new SimpleInstanceManager());
		webapp.addBean(new ServletContainerInitializersStarter(webapp), true);
		// A web app that fails to start makes server.start throw instead of leaving the app
		// unavailable.
		webapp.setThrowUnavailableOnStartupException(true);
		server.setHandler(webapp);
		server.start();
		// Port 0 asked for a free port; the port actually bound is read back from the connector
		// after start.
		return "http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/antibot/";
	}

	public static CaptchaGenerator generator() {
		// Returns null if the web app never set the attribute.
		return (CaptchaGenerator) webapp.getServletContext().getAttribute("generator");
	}

	/** Posts a form body, as the applet does. */
	public static HttpURLConnection post(String url, String body) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		// setDoOutput makes HttpURLConnection send a request body, which switches the default GET
		// to POST.
		conn.setDoOutput(true);
		OutputStream out = conn.getOutputStream();
		out.write(body.getBytes("UTF-8"));
		out.close();
		return conn;
	}

	public static byte[] read(InputStream in) throws IOException {
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		// Stops when read returns -1 at end of stream; with a 4096-byte buffer, a blocking read
		// never returns 0.
		for (int len = in.read(buf); len > 0; len = in.read(buf)) {
			bout.write(buf, 0, len);
		}
		return bout.toByteArray();
	}
}
