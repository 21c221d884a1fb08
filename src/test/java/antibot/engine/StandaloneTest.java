/*
 * Runs Config.main and CaptchaGenerator.main and checks what each shows in its window, through
 * shownIcon, which polls the newest frame's label.
 */
package antibot.engine;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Frame;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import javax.swing.Icon;
import javax.swing.JFrame;
import javax.swing.JLabel;

import org.junit.Test;

/**
 * The two standalone checks, each in a window of its own.
 */
public class StandaloneTest {
	/** The icon of the label in the newest window, once it shows one. */
	static Icon shownIcon(Icon other) throws Exception {
		// Polls for about 10 s. The last frame is taken as the newest, and its first content
		// component as a JLabel. Passing the previously seen icon waits until a different one
		// shows.
		for (int i = 0; i < 200; i++) {
			Frame[] frames = Frame.getFrames();
			if (frames.length > 0 && frames[frames.length - 1].isShowing()) {
				JLabel label = (JLabel) ((JFrame) frames[frames.length - 1]).getContentPane().getComponent(0);
				if (label.getIcon() != null && label.getIcon() != other) return label.getIcon();
			}
			Thread.sleep(50);
		}
		throw new AssertionError("no captcha shown");
	}

	@Test
	public void configMainShowsOneCaptchaAndPrintsTheTree() throws Exception {
		PrintStream stdout = System.out;
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		// Standard output is captured in UTF-8 while Config.main runs and is restored in finally,
		// even if main throws.
		System.setOut(new PrintStream(bout, true, "UTF-8"));
		try {
			Config.main(new String[0]);
		} finally {
			System.setOut(stdout);
		}
		assertTrue(shownIcon(null).getIconWidth() > 0);
		String tree = bout.toString("UTF-8");
		assertTrue(tree, tree.startsWith("ImageCaptchaEngine antibot.engine.AntibotGimpyEngine\n\tBackgroundGenerator "));
		// The printed tree indents each level by one more tab.
		assertTrue(tree, tree.contains("\t\tdouble 1 (property)\n"));
	}

	@Test
	public void captchaGeneratorMainShowsAPooledCaptchaEvery500ms() throws Exception {
		// main runs on a daemon thread so that, if it keeps running, it cannot keep the JVM alive.
		// Seeing two different icons in turn shows that the window is updated.
		Thread main = new Thread() {
			public void run() {
				try {
					CaptchaGenerator.main(new String[0]);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		main.setDaemon(true);
		main.start();
		Icon first = shownIcon(null);
		assertNotNull(shownIcon(first));
	}
}
