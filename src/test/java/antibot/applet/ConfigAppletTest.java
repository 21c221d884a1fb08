/*
 * Runs ConfigApplet inside the AppletHost window against a web app served by TestServer. The tests
 * then drive each of its three tabs through the Swing components and check the effect on Config,
 * on the stored settings and on the server's generator. The class-wide setup leaves the applet and
 * its tab pane in static fields that every test uses. The find, click, closeDialog and type
 * helpers let the tests act as a user would, including through the modal dialogs that some actions
 * open.
 */
package antibot.applet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import antibot.engine.CaptchaGenerator;
import antibot.engine.Config;
import antibot.engine.TestServer;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.KeyEvent;

import javax.swing.AbstractButton;
import javax.swing.Icon;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.Test;

import plugin.AppletHost;

/**
 * ConfigApplet in the plug-in stand-in, against the web app; each tab's job.
 */
public class ConfigAppletTest {
	static ConfigApplet applet;
	static JTabbedPane tabs;

	@BeforeClass
	public static void start() throws Exception {
		final String base = TestServer.start();
		// AppletHost.main runs on its own thread so a modal dialog during startup cannot block the
		// setup forever. The join waits up to 60 s, and a thread still alive after it means init
		// is stuck on such a dialog.
		Thread host = new Thread() {
			public void run() {
				try {
					// The arguments name the applet class, its code base and a logWarnFGColor of
					// BLUE, which the log test later expects as the colour of WARN lines.
					AppletHost.main(new String[] { "antibot.applet.ConfigApplet", "codeBase=" + base, "logWarnFGColor=BLUE" });
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		host.start();
		host.join(60000);
		assertFalse("the applet is waiting on a dialog", host.isAlive());
		// The applet is the first component in the content pane of a showing JFrame; if several
		// frames show, the last one found is kept.
		Frame[] frames = Frame.getFrames();
		for (int i = 0; i < frames.length; i++) {
			if (frames[i] instanceof JFrame && frames[i].isShowing()) {
				applet = (ConfigApplet) ((JFrame) frames[i]).getContentPane().getComponent(0);
			}
		}
		tabs = (JTabbedPane) applet.getContentPane().getComponent(0);
	}

	/** The first component of the given class, and with the given text for a button, under c. */
	static Component find(Component c, Class type, String text) {
		// Depth-first search. The cast to AbstractButton happens only when text is non-null, so a
		// null text matches any component of the type, buttons or not.
		if (type.isInstance(c) && (text == null || text.equals(((AbstractButton) c).getText()))) {
			return c;
		}
		if (c instanceof Container) {
			Component[] children = ((Container) c).getComponents();
			for (int i = 0; i < children.length; i++) {
				Component found = find(children[i], type, text);
				if (found != null) return found;
			}
		}
		return null;
	}

	/** Clicks on the event thread and returns when the action has ended or shows a dialog. */
	static void click(Component c, String text) throws Exception {
		final AbstractButton button = (AbstractButton) find(c, AbstractButton.class, text);
		// doClick is posted with invokeLater, not invokeAndWait, because an action that opens a
		// modal dialog would not return. The empty invokeAndWait then waits until the click has
		// run: either the action ended, or a modal dialog's own event loop took over and ran this
		// empty task.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				button.doClick();
			}
		});
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
			}
		});
	}

	/** Closes the dialog that is showing and returns its title and message. */
	static String closeDialog() throws Exception {
		// Polls up to 200 times at 50 ms, about 10 s, for a showing JDialog. Its title and
		// JOptionPane message are joined with ": ". Disposing it on the event thread lets the
		// modal call inside the clicked action return.
		for (int i = 0; i < 200; i++) {
			Window[] windows = Window.getWindows();
			for (int w = 0; w < windows.length; w++) {
				if (windows[w] instanceof JDialog && windows[w].isShowing()) {
					final JDialog dialog = (JDialog) windows[w];
					String text = dialog.getTitle() + ": " + ((JOptionPane) find(dialog, JOptionPane.class, null)).getMessage();
					SwingUtilities.invokeAndWait(new Runnable() {
						public void run() {
							dialog.dispose();
						}
					});
					return text;
				}
			}
			Thread.sleep(50);
		}
		throw new AssertionError("no dialog");
	}

	/** Types into a field as a user does: the text, then the key release that NodeComponent listens to. */
	static void type(JTextField field, String text) {
		field.setText(text);
		// setText alone fires no key event, so a listener on key releases only sees the new text
		// through this dispatched KEY_RELEASED.
		field.dispatchEvent(new KeyEvent(field, KeyEvent.KEY_RELEASED, System.currentTimeMillis(), 0, KeyEvent.VK_0, '0'));
	}

	@Test
	public void initLoadsEngineTypesAndSettingsIntoThreeTabs() throws Exception {
		// init must have copied the engine tree, the type categories and the settings from Config;
		// size sits in the settings map as an Integer.
		assertEquals(Config.engine, applet.engine);
		assertEquals(Config.types.keySet(), applet.types.keySet());
		assertEquals(new Integer(Config.size), applet.config.get("size"));
		assertEquals(3, tabs.getTabCount());
		assertEquals("캡차 설정", tabs.getTitleAt(0));
		assertEquals("엔진 설정", tabs.getTitleAt(1));
		assertEquals("로그", tabs.getTitleAt(2));
	}

	@Test
	public void captchaTabEditsPreviewsAndStoresTheEngine() throws Exception {
		CaptchaConfig captcha = (CaptchaConfig) tabs.getComponentAt(0);
		assertNotNull(captcha.preview.getIcon());
		// the background generator's node: the engine's first child
		Container background = (Container) captcha.nc.getComponent(2);
		((JComboBox) find(((Container) background).getComponent(0), JComboBox.class, null)).setSelectedItem("UniColorBackgroundGenerator");
		Node node = applet.engine.getParams()[0];
		assertEquals("com.octo.captcha.component.image.backgroundgenerator.UniColorBackgroundGenerator", node.getValue());
		assertEquals(3, node.getParams().length);
		// Typing 150 into the first text field of the background panel sets the first parameter,
		// and the preview after it is 150 pixels wide.
		type((JTextField) find(((Container) background).getComponent(2), JTextField.class, null), "150");
		assertEquals("150", node.getParams()[0].getValue());

		Icon before = captcha.preview.getIcon();
		click(captcha, "미리 보기");
		// Identity compare: the preview must install a new Icon object.
		assertTrue(before != captcha.preview.getIcon());
		assertEquals(150, captcha.preview.getIcon().getIconWidth());

		// Applying must store the engine, so that a refresh reports a change, Config.engine equals
		// the applet's tree, and the server's generator can draw with it.
		click(captcha, "설정 적용");
		assertTrue(closeDialog().startsWith("설정 적용 완료"));
		assertTrue(Config.refresh());
		assertEquals(applet.engine, Config.engine);
		CaptchaGenerator generator = TestServer.generator();
		assertNotNull(generator.getCaptcha(Config.engine));

		// a stored class that the type list does not hold shows under its class name
		Node unknown = new Node("BackgroundGenerator", "example.OtherBackgroundGenerator").add(new Node("int", "200"));
		NodeComponent nc = new NodeComponent("배경 생성기", unknown, applet.types);
		assertEquals("example.OtherBackgroundGenerator", ((JComboBox) find(nc, JComboBox.class, null)).getSelectedItem());
	}

	@Test
	public void engineTabResetsAndStoresTheSettings() throws Exception {
		EngineConfig engine = (EngineConfig) ((JScrollPane) tabs.getComponentAt(1)).getViewport().getView();
		assertEquals(String.valueOf(Config.size), engine.txtSize.getText());
		engine.txtSize.setText("77");
		// 재설정 reloads the field from Config and discards the typed 77.
		click(engine, "재설정");
		assertEquals(String.valueOf(Config.size), engine.txtSize.getText());

		// A non-numeric size is refused with a data type error dialog, and Config.size keeps 300.
		engine.txtSize.setText("many");
		click(engine, "설정 적용");
		assertTrue(closeDialog().startsWith("데이터 타입 오류"));
		assertEquals(300, Config.size);

		engine.txtSize.setText("120");
		engine.txtCorrectCount.setText("5");
		engine.txtEmails.setText("a@example.com, b@example.com");
		click(engine, "설정 적용");
		assertTrue(closeDialog().startsWith("설정 적용 완료"));
		assertEquals(120, Config.size);
		assertEquals(5, Config.correctCount);
		assertEquals("b@example.com", Config.emails.get(1));
		// Changing correctCount only in memory and refreshing shows that 5 was written to the
		// database, not just to Config.
		Config.correctCount = 3;
		Config.refresh();
		assertEquals(5, Config.correctCount);
		assertEquals("b@example.com", Config.emails.get(1));
		// reset shows what was applied, and applying it again stores the same addresses
		click(engine, "재설정");
		assertEquals("5", engine.txtCorrectCount.getText());
		assertEquals("a@example.com, b@example.com", engine.txtEmails.getText());
	}

	@Test
	public void logTabShowsTheChosenLevelsInTheirColours() throws Exception {
		CaptchaGenerator generator = TestServer.generator();
		// Levels 1, 2 and 3 show in the log text as INFO, WARN and ERROR.
		generator.log(1, "an info line");
		generator.log(2, "a warn line");
		generator.log(3, "an error line");
		LogPane log = (LogPane) tabs.getComponentAt(2);
		// With WARN chosen the INFO line is hidden. WARN lines take the colour from the
		// logWarnFGColor parameter, and ERROR lines are red.
		log.cmbLevel.setSelectedItem("WARN");
		click(log, "로그 보기");
		String html = log.txtLog.getText();
		assertFalse(html, html.contains("an info line"));
		assertTrue(html, html.matches("(?s).*<font color=\"BLUE\">\\s*\\d{4}\\.\\d\\d\\.\\d\\d \\d\\d:\\d\\d:\\d\\d WARN a warn line.*"));
		assertTrue(html, html.matches("(?s).*<font color=\"RED\">\\s*[0-9. :]+ERROR an error line.*"));
	}
}
