/*
 * Round-trips Type, Param and Node trees through XML text. Each object becomes an Element, which
 * is printed, parsed again and rebuilt; the rebuilt object must print the same as the original or
 * compare equal to it.
 */
package antibot.applet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import antibot.org.jdom.Element;
import antibot.org.jdom.input.SAXBuilder;
import antibot.org.jdom.output.XMLOutputter;

import java.io.StringReader;

import org.junit.Test;

/**
 * Node, Type and Param to XML and back.
 */
public class XmlTest {
	/**
	 * Printing and reparsing makes the rebuilt object come from parsed text rather than from the
	 * same Element instance.
	 */
	static Element reparse(Element ele) throws Exception {
		String xml = new XMLOutputter().outputString(ele);
		return new SAXBuilder().build(new StringReader(xml)).getRootElement();
	}

	@Test
	public void typeWithParamsGoesToXmlAndBack() throws Exception {
		Type type = new Type("WaterFilter", "웨이브 필터", "ImageFilter", "com.jhlabs.image.WaterFilter")
			.add(new Param("Amplitude", "double", "1", "amplitude"))
			.add(new Param("배경 필터", "ImageFilter", null));
		Type back = new Type(reparse(type.toElement()));
		XMLOutputter out = new XMLOutputter();
		assertEquals(out.outputString(type.toElement()), out.outputString(back.toElement()));
		assertEquals("웨이브 필터", back.getDescription());
		assertEquals(2, back.getParams().length);
		Param amplitude = back.getParams()[0];
		assertEquals("Amplitude", amplitude.getName());
		assertEquals("double", amplitude.getType());
		assertEquals("1", amplitude.getDefaultValue());
		assertEquals("amplitude", amplitude.getPropertyName());
		// The second Param was built with a null default value and no property name, and both must
		// come back null rather than as empty strings.
		assertNull(back.getParams()[1].getDefaultValue());
		assertNull(back.getParams()[1].getPropertyName());
	}

	@Test
	public void nodeTreeGoesToXmlAndBack() throws Exception {
		Node node = new Node("ImageCaptchaEngine", "antibot.engine.AntibotGimpyEngine")
			.add(new Node("ImageFilter", "com.jhlabs.image.WaterFilter").add(new Node("double", "20", "phase")))
			.add(new Node("ImageFilter", null));
		Node back = new Node(reparse(node.toElement()));
		assertEquals(node, back);
		assertEquals("phase", back.getParams()[0].getParams()[0].getPropertyName());
		// A Node whose value is null keeps it null after the trip.
		assertNull(back.getParams()[1].getValue());
	}
}
