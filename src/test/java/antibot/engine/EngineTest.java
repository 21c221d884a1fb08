package antibot.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import antibot.applet.NodeComponent;
import antibot.applet.Type;

import java.awt.Component;
import java.awt.Container;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.swing.JComboBox;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The engine with no database: Config's default tree and every registered choice draw captchas.
 */
public class EngineTest {
	static CaptchaGenerator generator;

	@BeforeClass
	public static void startWithoutDatabase() throws Exception {
		ServerSocket socket = new ServerSocket(0);
		int port = socket.getLocalPort();
		socket.close();
		// nothing listens there: the refresh fails and the default engine is used
		generator = TestDatabase.generator(port);
	}

	/** Checks that a drawn captcha is a JPEG and that its answer is made of dictionary words. */
	static void assertDraws(Map captcha) throws Exception {
		assertNotNull(captcha);
		assertNotNull(ImageIO.read(new ByteArrayInputStream((byte[]) captcha.get("challenge"))));
		String answer = (String) captcha.get("response");
		assertTrue(answer, answer.length() == 6 || answer.length() == 7);
		int half = answer.length() / 2;
		boolean head = false, tail = false;
		BufferedReader r = new BufferedReader(new InputStreamReader(EngineTest.class.getResourceAsStream("dictionary.txt")));
		for (String word = r.readLine(); word != null; word = r.readLine()) {
			head |= word.startsWith(answer.substring(0, half));
			tail |= word.endsWith(answer.substring(half));
		}
		assertTrue(answer, head && tail);
	}

	@Test
	public void defaultEngineDrawsDictionaryWords() throws Exception {
		assertEquals("antibot.engine.AntibotGimpyEngine", Config.engine.getValue());
		assertEquals(5, Config.engine.getParams().length);
		assertDraws(generator.getCaptcha());
		assertDraws(generator.getCaptcha(Config.engine));
	}

	/** The combo box of a node's panel in the applet's tree. */
	static JComboBox combo(Component nodeComponent) {
		Component[] panel = ((Container) ((Container) nodeComponent).getComponent(0)).getComponents();
		for (int i = 0; i < panel.length; i++) {
			if (panel[i] instanceof JComboBox) return (JComboBox) panel[i];
		}
		throw new AssertionError("no combo box");
	}

	static List names(String category) {
		List names = new ArrayList();
		for (Iterator i = ((List) Config.types.get(category)).iterator(); i.hasNext();) {
			names.add(((Type) i.next()).getName());
		}
		return names;
	}

	@Test
	public void everyRegisteredChoiceDraws() throws Exception {
		NodeComponent tree = new NodeComponent("캡차 엔진", Config.engine, Config.types);
		// children of the engine: 배경 생성기, 텍스트 데코레이터, 배경 필터, 텍스트 필터, 최종 필터
		String[][] slots = { { "BackgroundGenerator", "2" }, { "TextDecorator", "3" }, { "ImageFilter", "6" } };
		int drawn = 0;
		for (int s = 0; s < slots.length; s++) {
			List names = names(slots[s][0]);
			for (int n = 0; n < names.size(); n++) {
				combo(tree.getComponent(Integer.parseInt(slots[s][1]))).setSelectedItem(names.get(n));
				assertDraws(generator.getCaptcha(Config.engine));
				drawn++;
			}
		}
		assertEquals(6 + 2 + 6, drawn);

		// every colour, as the colour of a single-colour background
		combo(tree.getComponent(2)).setSelectedItem("UniColorBackgroundGenerator");
		Component background = tree.getComponent(2);
		List colours = names("Color");
		assertEquals(13, colours.size());
		for (int n = 0; n < colours.size(); n++) {
			combo(((Container) background).getComponent(4)).setSelectedItem(colours.get(n));
			assertEquals(((Type) ((List) Config.types.get("Color")).get(n)).getClassPath(), Config.engine.getParams()[0].getParams()[2].getValue());
			assertDraws(generator.getCaptcha(Config.engine));
		}
	}
}
