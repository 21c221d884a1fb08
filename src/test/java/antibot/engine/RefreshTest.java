/*
 * Starts a database whose refresh setting is 1, builds a generator on it, and stores a green
 * single-colour engine as another server would. It then polls up to 5 s for the generator's
 * background refresh to swap in a new engine object. The swapped engine must draw at once, with a
 * green pixel at 0,0.
 */
package antibot.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;

import antibot.applet.Node;

import java.awt.Color;
import java.sql.Connection;
import java.sql.DriverManager;

import org.junit.Test;

import com.octo.captcha.engine.image.ImageCaptchaEngine;
import com.octo.captcha.image.ImageCaptcha;

/**
 * The refresh thread picks up an engine that another server stored.
 */
public class RefreshTest {
	@Test
	public void refreshThreadPicksUpStoredEngine() throws Exception {
		int port = TestDatabase.start();
		Connection conn = DriverManager.getConnection("jdbc:derby://localhost:" + port + "/antibot;user=antibot;password=antibot");
		// The refresh row is changed before the generator is built, so Config reads 1 on its first
		// refresh.
		conn.createStatement().executeUpdate("UPDATE Config SET value='1' WHERE name='refresh'");
		conn.close();
		CaptchaGenerator generator = TestDatabase.generator(port);
		assertEquals(1, Config.refresh);
		ImageCaptchaEngine old = generator.engine;

		Node other = DatabaseTest.otherEngine("antibot.engine.color.GreenColor");
		Config.setEngine(other);
		long until = System.currentTimeMillis() + 5000;
		// Compares references every 50 ms; leaving the loop by timeout makes the assertNotSame
		// fail.
		while (generator.engine == old && System.currentTimeMillis() < until) {
			Thread.sleep(50);
		}
		assertNotSame(old, generator.engine);
		assertEquals(other, Config.engine);
		// the emptied pool gets a captcha of the new engine at once, not at the next generator cycle
		assertNotNull(generator.getCaptcha());
		ImageCaptcha captcha = (ImageCaptcha) generator.engine.getNextCaptcha();
		assertEquals(Color.GREEN.getRGB(), captcha.getImageChallenge().getRGB(0, 0));
	}
}
