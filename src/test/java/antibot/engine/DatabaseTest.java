/*
 * Checks Config's loading and saving and CaptchaGenerator's log table against a Derby network
 * server set up by TestDatabase. Helpers read and write Config rows directly through the
 * generator's master connection. That lets a test act as another server sharing the database, then
 * observe what Config.refresh and Config.setConfig do with the rows. The generator and the Config
 * statics it drives are shared by all tests.
 */
package antibot.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import antibot.applet.Node;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Config load and save, the refresh thread and the log store, against a Derby network server
 * created from the shipped schema.
 */
public class DatabaseTest {
	static CaptchaGenerator generator;

	@BeforeClass
	public static void start() throws Exception {
		int port = TestDatabase.start();
		generator = TestDatabase.generator(port);
	}

	/**
	 * Writes the raw string of one Config row, bypassing Config's own parsing.
	 */
	static void update(String name, String value) throws Exception {
		PreparedStatement ps = generator.getMasterConnection().prepareStatement("UPDATE Config SET value=? WHERE name=?");
		ps.setString(1, value);
		ps.setString(2, name);
		ps.executeUpdate();
		ps.close();
	}

	static String stored(String name) throws Exception {
		PreparedStatement ps = generator.getMasterConnection().prepareStatement("SELECT value FROM Config WHERE name=?");
		ps.setString(1, name);
		ResultSet rs = ps.executeQuery();
		// The result of next() is not checked, so the named row must exist for getString to
		// succeed.
		rs.next();
		String value = rs.getString(1);
		ps.close();
		return value;
	}

	/** A copy of the current engine with a single-colour background, as another server would store it. */
	static Node otherEngine(String colour) {
		// Copies the current engine through its XML form, so changing the copy leaves
		// Config.engine as it is. The first child becomes a single-colour background with
		// parameters 200, 100 and the given colour class.
		Node node = new Node(Config.engine.toElement());
		Node background = node.getParams()[0];
		background.setValue("com.octo.captcha.component.image.backgroundgenerator.UniColorBackgroundGenerator");
		background.setParams(new Node[] { new Node("int", "200"), new Node("int", "100"), new Node("Color", colour) });
		return node;
	}

	@Test
	public void refreshLoadsRowsAndReportsOnlyEngineChanges() throws Exception {
		// the first refresh, in the constructor, wrote the default engine into the empty row
		assertEquals(Config.engine, new Node(new antibot.org.jdom.input.SAXBuilder().build(new java.io.StringReader(stored("engine"))).getRootElement()));
		// Rows are changed behind Config's back. refresh returns false because the engine row is
		// unchanged, but it still loads the other settings, including an empty hostname as an
		// empty string.
		update("size", "12");
		update("emails", "a@example.com,b@example.com");
		update("overOpenedTime", "7000");
		update("hostname", "");
		update("correctCount", "many");
		int correctCount = Config.correctCount;
		assertFalse(Config.refresh());
		assertEquals(12, Config.size);
		assertEquals(7000L, Config.overOpenedTime);
		assertEquals(2, Config.emails.size());
		assertEquals("b@example.com", Config.emails.get(1));
		assertEquals("", Config.hostname);
		// a value that is not a number keeps the old one
		assertEquals(correctCount, Config.correctCount);

		// Storing a different engine makes the next refresh return true and load it; a second
		// refresh with nothing new returns false.
		Node other = otherEngine("antibot.engine.color.BlueColor");
		Config.setEngine(other);
		assertTrue(Config.refresh());
		assertEquals(other, Config.engine);
		assertFalse(Config.refresh());
	}

	@Test
	public void setConfigAppliesAndStoresEachSetting() throws Exception {
		// The unknown key must be skipped without error while every known key is applied in memory
		// and stored.
		HashMap config = new HashMap();
		config.put("tph", new Integer(120));
		config.put("overOpenedTime", new Long(9000));
		config.put("correctCount", new Integer(5));
		Vector emails = new Vector();
		emails.add("admin@example.com");
		emails.add("ops@example.com");
		config.put("emails", emails);
		config.put("sender", "antibot@example.com");
		config.put("unknown", "skipped");
		Config.setConfig(config);
		assertEquals(120, Config.tph);
		assertEquals(5, Config.correctCount);
		assertEquals("120", stored("tph"));
		assertEquals("9000", stored("overOpenedTime"));
		assertEquals("5", stored("correctCount"));
		assertEquals("antibot@example.com", stored("sender"));
		// The email list is stored joined with a comma and a space.
		assertEquals("admin@example.com, ops@example.com", stored("emails"));

		// Resetting the value in memory and refreshing shows it comes back from the table.
		Config.correctCount = 3;
		Config.refresh();
		assertEquals(5, Config.correctCount);
	}

	/**
	 * Formats a log line as getLogText returns it: local date and time to the second, the level
	 * name, then the message.
	 */
	static String line(long time, String level, String message) {
		return new SimpleDateFormat("yyyy.MM.dd HH:mm:ss").format(new Date(time)) + " " + level + " " + message;
	}

	@Test
	public void logRowsAreReadByPeriodLevelAndKey() throws Exception {
		// The period is widened by 1 ms on each side, so the three rows fall inside it whether the
		// bounds are inclusive or exclusive.
		long start = System.currentTimeMillis() - 1;
		generator.log(1, "captcha shown: 10.0.0.1");
		generator.log(2, "wrong answer: 10.0.0.1");
		generator.log(3, "over count: 10.0.0.2");
		long end = System.currentTimeMillis() + 1;

		LinkedList logs = generator.getLogs(start, end);
		assertEquals(3, logs.size());
		String first = (String) logs.get(0);
		assertTrue(first, first.matches("\\d{4}\\.\\d\\d\\.\\d\\d \\d\\d:\\d\\d:\\d\\d INFO captcha shown: 10.0.0.1"));
		// getLogs and getLogText give the same list for the same period.
		assertEquals(logs, generator.getLogText(start, end));
		assertEquals(3, generator.getLogCount(start, end));

		LinkedList warn = generator.getLogText(start, end, "warn", "");
		assertEquals(1, warn.size());
		assertTrue(((String) warn.get(0)).endsWith(" WARN wrong answer: 10.0.0.1"));
		assertEquals(2, generator.getLogText(start, end, "all", "10.0.0.1").size());
		assertEquals(1, generator.getLogCount(start, end, "ERROR", "10.0.0.2"));
		assertEquals(0, generator.getLogCount(start, end, "info", "10.0.0.2"));
		// A period after all rows gives an empty list.
		assertEquals(0, generator.getLogs(end, end + 1000).size());
	}

	@Test
	public void logPrunesRowsOlderThanTheLogDays() throws Exception {
		Config.log = 30; // 30 days of milliseconds is past the int range
		long now = System.currentTimeMillis();
		long day = 24L * 60 * 60 * 1000;
		Connection conn = generator.getMasterConnection();
		PreparedStatement ps = conn.prepareStatement("INSERT INTO Log VALUES(?, ?, ?)");
		// One row just past the 30-day limit and one just inside it, inserted directly at level 0.
		long[] times = { now - 31 * day, now - 29 * day };
		for (int i = 0; i < times.length; i++) {
			ps.setLong(1, times[i]);
			ps.setInt(2, 0);
			ps.setString(3, "old " + i);
			ps.executeUpdate();
		}
		ps.close();
		// 103 log calls, after which only the 29-day row of the two old ones may remain, while
		// every new row must be kept.
		for (int i = 0; i < 103; i++) {
			generator.log(0, "prune " + i);
		}
		// The 40-day window would cover both old rows, so finding exactly one shows that the
		// 31-day row was deleted.
		LinkedList logs = generator.getLogText(now - 40 * day, System.currentTimeMillis() + 1, "debug", "old");
		assertEquals(1, logs.size());
		assertEquals(line(times[1], "DEBUG", "old 1"), logs.get(0));
		assertEquals(103, generator.getLogCount(now - 1, System.currentTimeMillis() + 1, "debug", "prune"));
	}
}
