/*
 * Keeps a rolling in-memory pool of CAPTCHA images with their answers, and writes, prunes, reads
 * and counts log rows in a Derby database reached through the network client driver. The
 * constructor builds the engine from Config, then starts a generator thread that adds one captcha
 * per interval and a refresh thread that polls Config and, when it changed, clears the pool and
 * swaps the engine. The pool list is the shared state, and every read or write of it synchronizes
 * on the list itself. Most failures go to report(), which mails them only when a mail host is
 * configured.
 */
package antibot.engine;

import antibot.applet.Node;
import antibot.org.jdom.JDOMException;

import com.octo.captcha.CaptchaException;
import com.octo.captcha.engine.image.ImageCaptchaEngine;
import com.octo.captcha.image.gimpy.Gimpy;
import com.sun.image.codec.jpeg.ImageFormatException;
import com.sun.image.codec.jpeg.JPEGCodec;
import com.sun.image.codec.jpeg.JPEGImageDecoder;
import com.sun.image.codec.jpeg.JPEGImageEncoder;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;

import org.apache.commons.mail.EmailException;
import org.apache.commons.mail.SimpleEmail;

public class CaptchaGenerator implements Runnable {

	/**
	 * Points to the most recently constructed generator; it is set as the constructor's first
	 * step, before anything can fail.
	 */
	static CaptchaGenerator instance;

	/**
	 * The generator loop in run() keeps going only while this field still refers to the thread
	 * running it.
	 */
	Thread threadGenerator;

	/**
	 * Same rule as threadGenerator: the refresh loop keeps going only while this field refers to
	 * the running thread.
	 */
	Thread threadRefresh;

	/**
	 * Opened lazily and reused by getMasterConnection(); reopened when null or closed.
	 */
	Connection connMaster;

	/**
	 * Read by generate() on both threads; replaced whenever Config reports a change.
	 */
	ImageCaptchaEngine engine;

	/**
	 * Holds HashMaps with "challenge" (JPEG bytes) and "response" (answer string); new entries go
	 * to the tail, so index 0 is always the oldest.
	 */
	LinkedList captchas = new LinkedList();

	private String server;

	private int port;

	private String dbPath;

	private String dbName;

	private String user;

	private String password;

	public CaptchaGenerator(String server, int port, String dbPath,
			String dbName, String user, String password)
			throws Exception {
		instance = this;

		Class.forName("org.apache.derby.jdbc.ClientDriver");

		this.server = server;
		this.port = port;
		this.dbPath = dbPath;
		this.dbName = dbName;
		this.user = user;
		this.password = password;

		try {
			// refresh configuration information if needed.
			if (Config.refresh()) {
				delete();
				engine = (ImageCaptchaEngine) Config.engine.newInstance();
			}
		} catch (Exception ex) {
			report("[AntiBot] Cannot get configuration information from Master DB.",
					null, ex);
		}

		// Built again whatever the refresh result, so an engine exists even when Config.refresh()
		// threw or returned false.
		engine = (ImageCaptchaEngine) Config.engine.newInstance();

		threadGenerator = new Thread(this);
		// The generator thread may add its first captcha before or after the constructor's own
		// generate() call at the end.
		threadGenerator.start();

		threadRefresh = new Thread(new Runnable() {
			public void run() {
				while (threadRefresh == Thread.currentThread()) {
					try {
						// Config.refresh is in seconds, so a value of 60 waits 60000 ms; an
						// interrupt only cuts the wait short and the check runs early.
						Thread.sleep(Config.refresh * 1000);
					} catch (InterruptedException ex) {
					}

					try {
						// refresh configuration information if needed.
						if (Config.refresh()) {
							// The pool is emptied before the engine is swapped, so stored captchas
							// never mix two configurations. The first new captcha is made under
							// the pool's lock, so getCaptcha() waits for it and never sees an
							// empty list.
							synchronized (captchas) {
								delete();
								engine = (ImageCaptchaEngine) Config.engine.newInstance();
								generate();
							}
						}
					} catch (Exception ex) {
						report("[AntiBot] Cannot get configuration information from Master DB.",
								null, ex);
					}
				}
			}
		});
		// After both threads start, the constructor makes one captcha itself, so the pool normally
		// has an entry on return unless all three attempts fail.
		threadRefresh.start();

		// generate the first captcha
		generate();
	}

	public Connection getMasterConnection() throws SQLException {
		try {
			if (connMaster == null || connMaster.isClosed())
				connMaster = DriverManager
						.getConnection(new StringBuffer("jdbc:derby://")
								.append(server).append(":").append(port)
								.append("/antibot;user=").append(user)
								.append(";password=").append(password)
								.toString());
		} catch (SQLException ex) {
			// Second and last attempt; an SQLException here reaches the caller.
			connMaster = DriverManager
					.getConnection(new StringBuffer("jdbc:derby://").append(
							server).append(":").append(port).append(
							"/antibot;user=").append(user).append(";password=")
							.append(password).toString());
		}

		return connMaster;
	}

	/**
	 * Takes the pool lock itself, so callers holding it (the refresh thread) re-enter without
	 * blocking.
	 */
	private void delete() throws SQLException {
		synchronized (captchas) {
			captchas.clear();
		}
	}

	/**
	 * Makes up to three attempts to get a captcha, keeping the last Throwable for the report. If
	 * all fail, nothing is added. Otherwise it JPEG-encodes the image, reads the answer from
	 * Gimpy's private "response" field by reflection, and appends both to the pool. Encoding
	 * errors propagate; reflection errors are reported.
	 */
	private void generate() 
		throws SQLException, ImageFormatException, IOException,
				JDOMException {
		int retry = 0;
		Gimpy captcha = null;
		Throwable t = null;
		// The post-increment tests 0, 1 and 2 as true and 3 as false, giving exactly three
		// attempts.
		while (retry++ < 3) {
			try {
				captcha = (Gimpy) engine.getNextCaptcha();
				break;
			} catch (Throwable th) {
				t = th;
			}
		}
		if(captcha == null) {
			report("[AntiBot] Cannot generate CAPTCHA", null, t);
			return;
		}

		// The buffer starts empty and grows to hold the whole encoded JPEG.
		ByteArrayOutputStream out = new ByteArrayOutputStream(0);
		BufferedImage challenge = (BufferedImage) captcha.getChallenge();
		JPEGImageEncoder encoder = JPEGCodec.createJPEGEncoder(out);
		encoder.encode(challenge);
		out.close();

		try {
			Field field = Gimpy.class.getDeclaredField("response");
			field.setAccessible(true);
			String response = (String) field.get(captcha);

			// Add and trim happen under one lock so readers never see the pool above its cap. With
			// Config.size 50, the 51st add drops the entry at index 0.
			synchronized (captchas) {
				HashMap map = new HashMap();
				map.put("challenge", out.toByteArray());
				map.put("response", response);
				captchas.add(map);
				if (captchas.size() > Config.size)
					captchas.remove(0);
			}
		} catch (Exception ex) {
			report("[AntiBot] Cannot get response value from CAPTCHA object.",
					null, ex);
		}
	}

	/**
	 * Sleeps 3600 / Config.tph seconds with integer division: tph 120 gives 30 s (30000 ms), tph 7
	 * gives 514 s, and any tph above 3600 gives no pause.
	 */
	public void run() {
		while (threadGenerator == Thread.currentThread()) {
			try {
				generate();
			} catch (Exception ex) {
				report("[AntiBot] Cannot generate CAPTCHA image.", null, ex);
			}

			try {
				Thread.sleep(3600 / Config.tph * 1000L);
			} catch (InterruptedException ex) {
			}
		}
	}

	/**
	 * Randomly return a captcha stored in the system.
	 * @return a Map with key "challenge" associates with a byte array of the
	 *         image, and "response" associates with response string.
	 */
	public Map getCaptcha() throws SQLException {
		// Math.random() lies in [0, 1), so the index ranges over 0..size-1; with 4 entries and 0.8
		// it picks index 3. An empty pool makes get(0) throw IndexOutOfBoundsException.
		synchronized (captchas) {
			return (Map) captchas
					.get((int) (Math.random() * captchas.size()));
		}
	}

	/**
	 * Builds a fresh engine from the given config node and leaves the pool and the shared engine
	 * untouched. It tries three times and returns null if all fail. Reflection and encoding
	 * exceptions propagate, and the result map uses the same two keys as the pool entries.
	 */
	public Map getCaptcha(Node config) 
		throws SQLException, ImageFormatException, IOException,
				SecurityException, NoSuchFieldException,
				IllegalArgumentException, IllegalAccessException {
		ImageCaptchaEngine engine = (ImageCaptchaEngine) config
				.newInstance();

		Gimpy captcha = null;
		int retry = 0;
		while (retry++ < 3) {
			try {
				captcha = (Gimpy) engine.getNextCaptcha();
				break;
			} catch (Throwable t) {
			}
		}
		if(captcha == null) {
			return null;
		}

		ByteArrayOutputStream out = new ByteArrayOutputStream(0);
		BufferedImage challenge = (BufferedImage) captcha.getChallenge();
		JPEGImageEncoder encoder = JPEGCodec.createJPEGEncoder(out);
		encoder.encode(challenge);
		out.close();

		Field field = Gimpy.class.getDeclaredField("response");
		field.setAccessible(true);
		String response = (String) field.get(captcha);

		HashMap map = new HashMap();
		map.put("challenge", out.toByteArray());
		map.put("response", response);

		return map;
	}

	/**
	 * Does nothing when no mail host is configured. A null msg falls back to the subject. The body
	 * is prefixed with this machine's host name and address and gets the error message and full
	 * stack trace. Authentication is set only when both username and password are non-empty.
	 */
	public void report(String subject, String msg, Throwable t) {
		if (Config.hostname == null || "".equals(Config.hostname))
			return;

		if (msg == null)
			msg = subject;

		try {
			msg = new StringBuffer("Host name: ").append(
					InetAddress.getLocalHost().getHostName()).append("\n")
					.append("Host address: ").append(
							InetAddress.getLocalHost().getHostAddress())
					.append("\n").append(msg).toString();
		} catch (UnknownHostException ex) {
			// If the local host lookup fails, the message goes out without the host lines.
			System.out.println(new StringBuffer(
					"[AntiBot] ").append(ex.getMessage())
					.toString());
		}

		if (t != null) {
			msg += "\nError message: " + t.getMessage();

			// Closing the writer flushes the trace into bout before its bytes are read; otherwise
			// the trace could be cut short.
			ByteArrayOutputStream bout = new ByteArrayOutputStream(0);
			PrintWriter writer = new PrintWriter(bout);
			t.printStackTrace(writer);
			writer.close();

			msg += "\nStack trace: " + new String(bout.toByteArray());
		}

		try {
			SimpleEmail mail = new SimpleEmail();
			mail.setHostName(Config.hostname);
			mail.setFrom(Config.sender, "AntiBot");
			// One recipient per Config.emails entry; an empty list adds none.
			for (int i = 0; i < Config.emails.size(); ++i)
				mail.addTo((String) Config.emails.get(i), "AntiBot Manager");
			mail.setSubject(subject);
			mail.setMsg(msg);
			if (Config.username != null && !"".equals(Config.username)
					&& Config.password != null && !"".equals(Config.password))
				mail.setAuthentication(Config.username, Config.password);
			mail.send();
		} catch (EmailException ex) {
			// A send failure is only printed with its subject, so report() never throws
			// EmailException to its callers.
			System.out.println(new StringBuffer("[AntiBot] Cannot send mail: ")
					.append(subject).toString());
		}
	}

	/**
	 * Counts log() calls since the last prune.
	 */
	private int logCounter = 0;

	public void log(int level, String msg) {
		// Roughly every 101 calls, rows older than Config.log days are pruned. For example, 7 days
		// is 604800000 ms, computed in long so that long periods do not overflow. logCounter is not
		// synchronized.
		if (logCounter++ > 100) {
			PreparedStatement ps = null;
			try {
				ps = getMasterConnection()
						.prepareStatement("DELETE FROM Log WHERE time < ?");
				ps.setLong(1, System.currentTimeMillis() - Config.log * 24L * 60
						* 60 * 1000);
				ps.executeUpdate();
			} catch (SQLException ex) {
				report(
						new StringBuffer("[AntiBot] Cannot log to DB: ").append(
								msg).toString(), null, ex);
			} finally {
				try {
					ps.close();
				} catch (Throwable t) {
				}
			}

			// Reset whether or not the prune succeeded, so a failing prune is retried about 101
			// calls later.
			logCounter = 0;
		}

		PreparedStatement ps = null;
		try {
			// Values are bound in the order time (ms), level, message, so the Log table's column
			// order must match.
			ps = getMasterConnection().prepareStatement(
					"INSERT INTO Log VALUES(?, ?, ?)");
			ps.setLong(1, System.currentTimeMillis());
			ps.setInt(2, level);
			ps.setString(3, msg);
			ps.executeUpdate();
		} catch (SQLException ex) {
			report(new StringBuffer("[AntiBot] Cannot log to DB: ")
					.append(msg).toString(), null, ex);
		} finally {
			try {
				ps.close();
			} catch (Throwable t) {
			}
		}
	}

	/**
	 * Get a list of log string between the given time period.
	 * @param start
	 *            start time
	 * @param end
	 *            end time
	 * @return a list of strings
	 */
	public LinkedList getLogs(long start, long end) {
		// Both time bounds are exclusive here, unlike getLogText, which includes start. Each row
		// becomes "yyyy.MM.dd HH:mm:ss LEVEL message" in the default time zone, with two-digit
		// fields zero-padded, so month 3 prints as "03". Levels 0 to 3 map to DEBUG, INFO, WARN
		// and ERROR; any other level gets no label.
		LinkedList logs = new LinkedList();

		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = getMasterConnection().prepareStatement(
					"SELECT * FROM Log WHERE time > ? AND time < ?");
			ps.setLong(1, start);
			ps.setLong(2, end);

			rs = ps.executeQuery();

			StringBuffer buf = new StringBuffer();
			Calendar c = Calendar.getInstance();
			while (rs.next()) {
				buf.setLength(0);

				c.setTime(new Date(rs.getLong("time")));
				buf.append(c.get(Calendar.YEAR)).append(".");
				int month = c.get(Calendar.MONTH) + 1;
				buf.append(month < 10 ? "0" : "").append(month).append(".");
				int date = c.get(Calendar.DAY_OF_MONTH);
				buf.append(date < 10 ? "0" : "").append(date).append(" ");
				int hour = c.get(Calendar.HOUR_OF_DAY);
				buf.append(hour < 10 ? "0" : "").append(hour).append(":");
				int minute = c.get(Calendar.MINUTE);
				buf.append(minute < 10 ? "0" : "").append(minute).append(":");
				int second = c.get(Calendar.SECOND);
				buf.append(second < 10 ? "0" : "").append(second).append(" ");

				switch (rs.getInt("level")) {
					case 0:
						buf.append("DEBUG ");
						break;
					case 1:
						buf.append("INFO ");
						break;
					case 2:
						buf.append("WARN ");
						break;
					case 3:
						buf.append("ERROR ");
						break;
				}
				buf.append(rs.getString("message"));

				logs.add(buf.toString());
			}

			// On SQLException the error is reported and the lines built so far are returned below.
			return logs;
		} catch (SQLException ex) {
			report("[AntiBot] Cannot get log from DB.", null, ex);
		} finally {
			try {
				rs.close();
			} catch (Throwable ignored) {
			}
			try {
				ps.close();
			} catch (Throwable ignored) {
			}
		}

		return logs;
	}

	/**
	 * Passes "all" and an empty key, so neither level nor text filtering applies.
	 */
	public LinkedList getLogText(long start, long end) {
		return getLogText(start, end, "all", "");
	}

	/**
	 * Get a list of log string between the given time period.
	 * @param start
	 *            start time
	 * @param end
	 *            end time
	 * @return a list of strings
	 */
	public LinkedList getLogText(long start, long end, String loglevel,
			String searchkey) {
		// Matching ignores case. Any other string, including "all", leaves -1, which selects every
		// level of 0 or higher.
		int iloglevel = -1;
		if (loglevel.equalsIgnoreCase("debug")) {
			iloglevel = 0;
		} else if (loglevel.equalsIgnoreCase("info")) {
			iloglevel = 1;
		} else if (loglevel.equalsIgnoreCase("warn")) {
			iloglevel = 2;
		} else if (loglevel.equalsIgnoreCase("error")) {
			iloglevel = 3;
		} else {
			iloglevel = -1;
		}

		LinkedList logs = new LinkedList();

		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			// Four query variants cover key or no key crossed with one level or all. The key is
			// wrapped in % for a substring LIKE match, so % or _ inside the key also act as
			// wildcards.
			if (searchkey != null && !searchkey.equals("")) {
				if (iloglevel == -1) {
					ps = getMasterConnection()
							.prepareStatement(
									"SELECT * FROM Log WHERE time >= ? AND time < ? AND level >= 0 AND message like ?");
					ps.setLong(1, start);
					ps.setLong(2, end);
					ps
							.setString(3, new StringBuffer("%").append(
									searchkey).append("%").toString());
				} else {
					ps = getMasterConnection()
							.prepareStatement(
									"SELECT * FROM Log WHERE time >= ? AND time < ? AND level = ? AND message like ?");
					ps.setLong(1, start);
					ps.setLong(2, end);
					ps.setInt(3, iloglevel);
					ps
							.setString(4, new StringBuffer("%").append(
									searchkey).append("%").toString());
				}
			} else {
				if (iloglevel == -1) {
					ps = getMasterConnection()
							.prepareStatement(
									"SELECT * FROM Log WHERE time >= ? AND time < ? AND level >= 0");
					ps.setLong(1, start);
					ps.setLong(2, end);
				} else {
					ps = getMasterConnection()
							.prepareStatement(
									"SELECT * FROM Log WHERE time >= ? AND time < ? AND level = ?");
					ps.setLong(1, start);
					ps.setLong(2, end);
					ps.setInt(3, iloglevel);
				}
			}

			rs = ps.executeQuery();

			StringBuffer buf = new StringBuffer();
			Calendar c = Calendar.getInstance();
			while (rs.next()) {
				buf.setLength(0);

				c.setTime(new Date(rs.getLong("time")));
				buf.append(c.get(Calendar.YEAR)).append(".");
				int month = c.get(Calendar.MONTH) + 1;
				buf.append(month < 10 ? "0" : "").append(month).append(".");
				int date = c.get(Calendar.DAY_OF_MONTH);
				buf.append(date < 10 ? "0" : "").append(date).append(" ");
				int hour = c.get(Calendar.HOUR_OF_DAY);
				buf.append(hour < 10 ? "0" : "").append(hour).append(":");
				int minute = c.get(Calendar.MINUTE);
				buf.append(minute < 10 ? "0" : "").append(minute).append(":");
				int second = c.get(Calendar.SECOND);
				buf.append(second < 10 ? "0" : "").append(second).append(" ");

				switch (rs.getInt("level")) {
					case 0:
						buf.append("DEBUG ");
						break;
					case 1:
						buf.append("INFO ");
						break;
					case 2:
						buf.append("WARN ");
						break;
					case 3:
						buf.append("ERROR ");
						break;
				}
				buf.append(rs.getString("message"));

				logs.add(buf.toString());
			}

			// Formatting matches getLogs; on SQLException the partial list is returned after the
			// report.
			return logs;
		} catch (SQLException ex) {
			report("[AntiBot] Cannot get log from DB.", null, ex);
		} finally {
			try {
				rs.close();
			} catch (Throwable ignored) {
			}
			try {
				ps.close();
			} catch (Throwable ignored) {
			}
		}

		return logs;
	}

	/**
	 * Demo loop: connects to a local Derby server, opens a window and, every 500 ms, decodes a
	 * random pooled JPEG and shows it in the label.
	 */
	public static void main(String[] args) throws Exception {
		CaptchaGenerator generator = new CaptchaGenerator("localhost",
				1527,
				"/Documents and Settings/Administrator/My Documents/workspace/AntiBot2",
				"antibotdb", "antibot", "<db-password>");

		JFrame frame = new JFrame();
		frame.getContentPane().add(new JLabel());
		frame.pack();
		frame.setVisible(true);

		try {
			while (true) {
				Map map = generator.getCaptcha();
				JPEGImageDecoder decoder = JPEGCodec
						.createJPEGDecoder(new ByteArrayInputStream(
								(byte[]) map.get("challenge")));
				BufferedImage challenge = decoder.decodeAsBufferedImage();

				((JLabel) frame.getContentPane().getComponent(0))
						.setIcon(new ImageIcon(challenge));
				frame.pack();

				try {
					Thread.sleep(500);
				} catch (InterruptedException ex) {
				}
			}
		} catch (CaptchaException ex) {
			ex.printStackTrace();
			// Only a CaptchaException ends the loop; both it and its cause are printed.
			ex.getCause().printStackTrace();
		}
	}

	/**
	 * Counts every row with level 0 or higher in [start, end), with no text filter.
	 */
	public int getLogCount(long start, long end) {
		return getLogCount(start, end, "all", "");
	}

	// Get counts between the given time period.
	public int getLogCount(long start, long end, String loglevel,
			String searchkey) {

		// Same level mapping as getLogText, so counts and listed lines agree for the same
		// arguments.
		int iloglevel = -1;
		if (loglevel.equalsIgnoreCase("debug")) {
			iloglevel = 0;
		} else if (loglevel.equalsIgnoreCase("info")) {
			iloglevel = 1;
		} else if (loglevel.equalsIgnoreCase("warn")) {
			iloglevel = 2;
		} else if (loglevel.equalsIgnoreCase("error")) {
			iloglevel = 3;
		} else {
			iloglevel = -1;
		}

		int totalcount = 0;

		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			if (searchkey != null && !searchkey.equals("")) {
				if (iloglevel == -1) {
					ps = getMasterConnection()
							.prepareStatement(
									"SELECT count(*) FROM Log WHERE time >= ? AND time < ? AND level >= 0 AND message like ?");
					ps.setLong(1, start);
					ps.setLong(2, end);
					ps
							.setString(3, new StringBuffer("%").append(
									searchkey).append("%").toString());
				} else {
					ps = getMasterConnection()
							.prepareStatement(
									"SELECT count(*) FROM Log WHERE time >= ? AND time < ? AND level = ? AND message like ?");
					ps.setLong(1, start);
					ps.setLong(2, end);
					ps.setInt(3, iloglevel);
					ps
							.setString(4, new StringBuffer("%").append(
									searchkey).append("%").toString());
				}
			} else {
				if (iloglevel == -1) {
					ps = getMasterConnection()
							.prepareStatement(
									"SELECT count(*) FROM Log WHERE time >= ? AND time < ? AND level >= 0");
					ps.setLong(1, start);
					ps.setLong(2, end);
				} else {
					ps = getMasterConnection()
							.prepareStatement(
									"SELECT count(*) FROM Log WHERE time >= ? AND time < ? AND level = ?");
					ps.setLong(1, start);
					ps.setLong(2, end);
					ps.setInt(3, iloglevel);
				}
			}

			rs = ps.executeQuery();

			// count(*) always yields exactly one row, so a single next() positions on it.
			if (rs != null) {
				rs.next();
				totalcount = rs.getInt(1);
			}

			// Returns 0 when the query fails, after reporting and printing the error.
			return totalcount;
		} catch (SQLException ex) {
			report(new StringBuffer("[AntiBot] Cannot get log from DB. ").append(
					ex.toString()).toString(), null, ex);
			ex.printStackTrace();
		} finally {
			try {
				rs.close();
			} catch (Throwable ignored) {
			}
			try {
				ps.close();
			} catch (Throwable ignored) {
			}
		}

		return totalcount;
	}
}
