/*
 * Integration tests that drive the web app over HTTP against a server that TestServer starts once,
 * and that also call AntibotUtils directly. The helpers get, form and set talk to config.jsp with
 * Java-serialized objects, which are Base64- and URL-encoded as form fields when posted. The
 * helpers page and image fetch index.jsp and captcha.jsp. A process-wide CookieManager sends back
 * the cookies the server sets, so state tied to them carries from one request to the next. All
 * tests share the server's static Config and the generator's pool, so settings one test changes
 * stay for the tests that run after it.
 */
package antibot.engine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import antibot.applet.Base64;
import antibot.applet.Node;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;

import javax.imageio.ImageIO;
import javax.mail.internet.MimeMessage;
import javax.servlet.ServletContext;

import org.junit.BeforeClass;
import org.junit.Test;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

/**
 * The web app in Jetty: its start, the pages that the applet calls and the protected page.
 */
public class WebAppTest {
	/**
	 * Set once before any test runs; every helper appends a page name and query to it.
	 */
	static String base;

	@BeforeClass
	public static void start() throws Exception {
		base = TestServer.start();
		// Installed as the JVM default, so every HttpURLConnection below stores and resends
		// cookies without any per-request code.
		CookieHandler.setDefault(new CookieManager());
	}

	static Object get(String query) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(base + "config.jsp?" + query).openConnection();
		// Reads the whole response as one serialized object; an error status makes getInputStream
		// throw instead of returning a body.
		return new ObjectInputStream(conn.getInputStream()).readObject();
	}

	/** A form field holding the Base64 of a serialized object, as the applet posts it. */
	static String form(String field, Object value) throws Exception {
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		ObjectOutputStream oout = new ObjectOutputStream(bout);
		oout.writeObject(value);
		oout.close();
		// Base64 output can hold '+', '/' and '=', which URLEncoder escapes so that the form
		// decoder does not turn '+' into a space; test 108 shows '=' sent as %3D.
		return field + "=" + URLEncoder.encode(new String(Base64.encode(bout.toByteArray())), "UTF-8");
	}

	static HttpURLConnection set(String type, Object value) throws Exception {
		// The posted field is named after the type, so config.jsp finds the value under the same
		// name as the type parameter.
		return TestServer.post(base + "config.jsp?type=" + type + "&mode=set", form(type, value));
	}

	static String text(HttpURLConnection conn) throws Exception {
		// For status 400 and above getInputStream throws, so the body is read from the error
		// stream instead.
		return new String(TestServer.read(conn.getResponseCode() < 400 ? conn.getInputStream() : conn.getErrorStream()), "UTF-8");
	}

	@Test
	public void startCreatesOneGeneratorThatFillsItsPool() throws Exception {
		assertNotNull(TestServer.generator());
		assertTrue(CaptchaGenerator.instance == TestServer.generator());
		assertFalse(TestServer.generator().captchas.isEmpty());
	}

	@Test
	public void configGetsAndSetsEngineTypesAndSettings() throws Exception {
		Node engine = (Node) get("type=engine&mode=get");
		assertEquals(Config.engine, engine);
		Map types = (Map) get("type=types&mode=get");
		assertEquals(13, ((List) types.get("Color")).size());
		HashMap config = (HashMap) get("type=config&mode=get");
		assertEquals(14, config.size());
		assertEquals(new Integer(3), config.get("correctCount"));
		assertEquals(new Long(5000), config.get("overOpenedTime"));
		assertEquals(Config.emails, config.get("emails"));

		// Only size is changed; the rest of the posted map is what the server just returned, so
		// every other setting is written back unchanged.
		config.put("size", new Integer(100));
		assertEquals(200, set("config", config).getResponseCode());
		assertEquals(100, Config.size);
		assertEquals(new Integer(100), ((Map) get("type=config&mode=get")).get("size"));

		// Changes the value of the first child of the engine's fourth parameter, so the posted
		// tree differs from the server's.
		engine.getParams()[3].getParams()[0].setValue("2");
		assertEquals(200, set("engine", engine).getResponseCode());
		// stored for the refresh thread; the server's tree changes with the next refresh
		assertTrue(Config.refresh());
		assertEquals(engine, get("type=engine&mode=get"));
	}

	@Test
	public void configAnswersAnErrorWithItsMessage() throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(base + "config.jsp?type=nothing&mode=get").openConnection();
		assertEquals(500, conn.getResponseCode());
		assertTrue(text(conn).contains("Unknown type: nothing"));
		// Sends valid Base64 that is not a serialized object, so reading it fails inside the page
		// and the 500 body carries the exception name.
		conn = TestServer.post(base + "config.jsp?type=engine&mode=set", "engine=bm90IGFuIG9iamVjdA%3D%3D");
		assertEquals(500, conn.getResponseCode());
		assertTrue(text(conn).contains("StreamCorruptedException"));
	}

	@Test
	public void previewDrawsThePostedEngine() throws Exception {
		HttpURLConnection conn = TestServer.post(base + "preview.jsp", form("engine", Config.engine));
		assertEquals(200, conn.getResponseCode());
		assertEquals("image/jpeg", conn.getContentType());
		assertNotNull(ImageIO.read(conn.getInputStream()));
	}

	static String page(String answer) throws Exception {
		// A null answer loads the page with GET; any other answer is posted raw, so it must
		// already be form-safe.
		HttpURLConnection conn = answer == null ? (HttpURLConnection) new URL(base + "index.jsp").openConnection()
				: TestServer.post(base + "index.jsp", "answer=" + answer);
		return text(conn);
	}

	static byte[] image() throws Exception {
		return TestServer.read(new URL(base + "captcha.jsp").openConnection().getInputStream());
	}

	/** Puts one new captcha alone in the pool, so that the next one handed out is known. */
	static Map only() throws Exception {
		// Built from the current engine before the lock is taken, so generating the image does not
		// hold the pool's monitor.
		Map captcha = TestServer.generator().getCaptcha(Config.engine);
		// Clears and refills while holding the list's monitor, so code that synchronizes on the
		// same list never sees the pool empty.
		synchronized (TestServer.generator().captchas) {
			TestServer.generator().captchas.clear();
			TestServer.generator().captchas.add(captcha);
		}
		return captcha;
	}

	@Test
	public void protectedPageAsksForCaptchaAndMailsTheAdmin() throws Exception {
		// Port 25 must be free on this machine; the mail settings below point the app at this
		// local server.
		GreenMail mail = new GreenMail(new ServerSetup(25, "localhost", "smtp"));
		mail.start();
		try {
			HashMap config = new HashMap();
			config.put("hostname", "localhost");
			config.put("sender", "antibot@example.com");
			Vector emails = new Vector();
			emails.add("admin@example.com");
			config.put("emails", emails);
			Config.setConfig(config);
			long start = System.currentTimeMillis();

			Map shown = only();
			// The first overOpenedCount loads show the page; the next load must switch to the
			// captcha, which is the one only() left in the pool.
			for (int i = 0; i < Config.overOpenedCount; i++) {
				assertTrue(page(null).contains("보호된 페이지"));
			}
			assertTrue(page(null).contains("captcha.jsp"));
			assertArrayEquals((byte[]) shown.get("challenge"), image());

			// a new captcha with the first wrong answer, then every correctCount wrong answers
			for (int wrong = 1; wrong <= Config.correctCount + 1; wrong++) {
				Map next = only();
				assertTrue(page("wrong").contains("captcha.jsp"));
				if (wrong % Config.correctCount == 1) {
					shown = next;
				}
				assertArrayEquals("wrong answer " + wrong, (byte[]) shown.get("challenge"), image());
			}
			// Waits at most ten seconds for exactly one message.
			mail.waitForIncomingEmail(10000, 1);
			MimeMessage[] messages = mail.getReceivedMessages();
			assertEquals(1, messages.length);
			assertEquals("[AntiBot] Too many wrong captcha answers", messages[0].getSubject());
			assertTrue(messages[0].getAllRecipients()[0].toString().endsWith("<admin@example.com>"));

			// Answering with the response of the captcha last shown unlocks the page.
			assertTrue(page((String) shown.get("response")).contains("보호된 페이지"));

			// The end is one millisecond past now, so entries written in the current millisecond
			// are still inside the range.
			HttpURLConnection conn = (HttpURLConnection) new URL(base + "log.jsp?start=" + start + "&end=" + (System.currentTimeMillis() + 1)).openConnection();
			assertEquals("text/plain;charset=utf-8", conn.getContentType().replace(" ", "").toLowerCase());
			String log = text(conn);
			// The log must begin with a yyyy.MM.dd HH:mm:ss timestamp; (?s) lets the match run
			// across lines.
			assertTrue(log, log.matches("(?s)\\d{4}\\.\\d\\d\\.\\d\\d \\d\\d:\\d\\d:\\d\\d .*"));
			assertTrue(log, log.contains(" INFO Captcha shown: 127.0.0.1\n"));
			assertTrue(log, log.contains(" WARN Page opened too often from one address: 127.0.0.1\n"));
			assertTrue(log, log.contains(" WARN Wrong captcha answer: 127.0.0.1\n"));
			assertTrue(log, log.contains(" ERROR Too many wrong captcha answers: 127.0.0.1\n"));
			assertTrue(log, log.contains(" INFO Captcha solved: 127.0.0.1\n"));
		} finally {
			mail.stop();
		}
	}

	@Test
	public void perAddressCheckKeepsEveryAddressOfConcurrentRequests() throws Exception {
		// Calls isOverOpened directly from 50 threads with distinct addresses; removing the
		// attribute each round makes the threads race to create the shared map.
		final ServletContext context = TestServer.webapp.getServletContext();
		for (int round = 0; round < 50; round++) {
			context.removeAttribute("antibot.openlist");
			final CountDownLatch start = new CountDownLatch(1);
			Thread[] threads = new Thread[50];
			for (int i = 0; i < threads.length; i++) {
				final String ip = "10.0.0." + i;
				threads[i] = new Thread() {
					public void run() {
						try {
							// The latch holds every thread back until all have started, so the
							// calls overlap as much as possible.
							start.await();
							AntibotUtils.isOverOpened(context, ip);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				};
				threads[i].start();
			}
			start.countDown();
			for (int i = 0; i < threads.length; i++) {
				threads[i].join();
			}
			// If any address were lost in the race, the map would hold fewer than 50 entries; 50
			// rounds make such a loss more likely to show up.
			assertEquals("round " + round, threads.length, ((Map) context.getAttribute("antibot.openlist")).size());
		}
	}
}
