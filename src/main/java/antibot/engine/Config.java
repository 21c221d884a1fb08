/*
 * Keeps the captcha generator's settings in static fields shared by all callers, together with a
 * catalog of configurable component types grouped by category, each type listing the parameters it
 * takes. On its first call, refresh builds the catalog and a default engine tree from the
 * catalog's default values. It then reads every row of the Config table and overwrites the
 * matching fields, replacing the engine tree only when the stored XML differs. setEngine and
 * setConfig go the other way, writing values back into the rows that already exist.
 */
package antibot.engine;

import antibot.applet.Node;
import antibot.applet.Param;
import antibot.applet.Type;
import antibot.org.jdom.Document;
import antibot.org.jdom.Element;
import antibot.org.jdom.JDOMException;
import antibot.org.jdom.input.SAXBuilder;
import antibot.org.jdom.output.Format;
import antibot.org.jdom.output.XMLOutputter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.sql.Clob;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;

public class Config {
	/**
	 * Root of the engine description tree; init builds it from catalog defaults and refresh swaps
	 * it for the stored tree when the two differ.
	 */
	public static Node engine;
	/**
	 * Maps a category name such as "ImageFilter" or "Color" to a LinkedList of Type entries, kept
	 * in the order they were registered.
	 */
	public static HashMap types = new HashMap();
	/**
	 * Starting values that stay in effect until refresh reads the matching row; a row whose text
	 * is not a number leaves the current value.
	 */
	public static int size=300, tph=60, refresh=60, log=7;
	public static int overOpenedCount=3;
	public static long overOpenedTime=5000;
	public static int correctCount=3;
	public static String hostname, sender, username, password;
	/**
	 * Address strings; refresh rebuilds this from a comma-separated row, while setConfig replaces
	 * the whole Vector with the caller's.
	 */
	public static Vector emails = new Vector();
	public static String adminId, adminPassword;

	/**
	 * Appends to the category's list, creating it on first use; nothing rejects a repeated class
	 * path, and getType would only ever return the first such entry.
	 */
	private static void add(String typeName, Type type) {
		LinkedList list = (LinkedList)types.get(typeName);
		if(list==null) {
			list = new LinkedList();
			types.put(typeName, list);
		}
		list.add(type);
	}

	/**
	 * Registers the catalog and then expands the default engine, so every category named by a
	 * parameter must be registered before the final init(engine) call. The engine's value matches
	 * the class path of the single ImageCaptchaEngine entry, which starts the expansion. Params
	 * are built from a label, a category, a default value and, for WaterFilter, a property name;
	 * the two filter slots whose default is null get no children.
	 */
	private static void init() {
		engine = new Node("ImageCaptchaEngine", "antibot.engine.AntibotGimpyEngine");
		add("ImageCaptchaEngine",
			new Type("AntibotGimpyEngine", "캡차를 설정 합니다.",
				"GimpyEngine", "antibot.engine.AntibotGimpyEngine")
			.add(new Param("배경 생성기", "BackgroundGenerator", "com.octo.captcha.component.image.backgroundgenerator.EllipseBackgroundGenerator"))
			.add(new Param("텍스트 데코레이터", "TextDecorator", "com.octo.captcha.component.image.textpaster.textdecorator.BaffleTextDecorator"))
			.add(new Param("배경 필터", "ImageFilter", null))
			.add(new Param("텍스트 필터", "ImageFilter", "com.jhlabs.image.WaterFilter"))
			.add(new Param("최종 필터", "ImageFilter", null))
		);
		// Categories such as "int", "string", "double" and "boolean" have no catalog list, so
		// parameters of those kinds become leaf nodes holding their default text.
		add("BackgroundGenerator",
			new Type("UniColorBackgroundGenerator", "단색 배경 생성기", "BackgroundGenerator", "com.octo.captcha.component.image.backgroundgenerator.UniColorBackgroundGenerator")
			.add(new Param("가로 크기", "int", "200"))
			.add(new Param("세로 크기", "int", "100"))
			.add(new Param("배경 색", "Color", "antibot.engine.color.WhiteColor"))
		);
		add("BackgroundGenerator",
			new Type("EllipseBackgroundGenerator", "물결 배경 생성기", "BackgroundGenerator", "com.octo.captcha.component.image.backgroundgenerator.EllipseBackgroundGenerator")
			.add(new Param("가로 크기", "int", "200"))
			.add(new Param("세로 크기", "int", "100"))
		);
		add("BackgroundGenerator",
			new Type("FileReaderRandomBackgroundGenerator", "파일 배경 생성기", "BackgroundGenerator", "com.octo.captcha.component.image.backgroundgenerator.FileReaderRandomBackgroundGenerator")
			.add(new Param("가로 크기", "int", "200"))
			.add(new Param("세로 크기", "int", "100"))
			.add(new Param("이미지 패스", "string", "WEB-INF/gimpybackgrounds/"))
		);
		add("BackgroundGenerator",
			new Type("FunkyBackgroundGenerator", "빨/노/녹색 배경 생성기", "BackgroundGenerator", "com.octo.captcha.component.image.backgroundgenerator.FunkyBackgroundGenerator")
			.add(new Param("가로 크기", "int", "200"))
			.add(new Param("세로 크기", "int", "100"))
		);
		add("BackgroundGenerator",
			new Type("GradientBackgroundGenerator", "그라데이션 배경 생성기", "BackgroundGenerator", "com.octo.captcha.component.image.backgroundgenerator.GradientBackgroundGenerator")
			.add(new Param("가로 크기", "int", "200"))
			.add(new Param("세로 크기", "int", "100"))
			.add(new Param("시작 색", "Color", "antibot.engine.color.WhiteColor"))
			.add(new Param("끝 색", "Color", "antibot.engine.color.RedColor"))
		);
		add("BackgroundGenerator",
			new Type("MultipleShapeBackgroundGenerator", "다각형 배경 생성기", "BackgroundGenerator", "com.octo.captcha.component.image.backgroundgenerator.MultipleShapeBackgroundGenerator")
			.add(new Param("가로 크기", "int", "200"))
			.add(new Param("세로 크기", "int", "100"))
			.add(new Param("첫째 타원 색", "Color", "antibot.engine.color.WhiteColor"))
			.add(new Param("둘째 타원 색", "Color", "antibot.engine.color.RedColor"))
			.add(new Param("선 간격", "int", "10"))
			.add(new Param("원 간 간격", "int", "10"))
			.add(new Param("타원 높이", "int", "8"))
			.add(new Param("타원 폭", "int", "8"))
			.add(new Param("첫째 사각형 색", "Color", "antibot.engine.color.WhiteColor"))
			.add(new Param("둘째 사각형 색", "Color", "antibot.engine.color.RedColor"))
			.add(new Param("사각형 크기", "int", "3"))
		);
		add("TextDecorator",
			new Type("BaffleTextDecorator", "구멍 데코레이터", "TextDecorator", "com.octo.captcha.component.image.textpaster.textdecorator.BaffleTextDecorator")
			.add(new Param("구멍 개수", "int", "1"))
			.add(new Param("배경 색", "Color", "antibot.engine.color.WhiteColor"))
		);
		add("TextDecorator",
			new Type("LineTextDecorator", "선 데코레이터", "TextDecorator", "com.octo.captcha.component.image.textpaster.textdecorator.LineTextDecorator")
			.add(new Param("선 개수", "int", "1"))
			.add(new Param("선 색", "Color", "antibot.engine.color.RedColor"))
		);
		add("ImageFilter",
			new Type("WaterFilter", "웨이브 필터", "ImageFilter", "com.jhlabs.image.WaterFilter")
			.add(new Param("Amplitude", "double", "1", "amplitude"))
			.add(new Param("Antialias", "boolean", "true", "antialias"))
			.add(new Param("Phase", "double", "20", "phase"))
			.add(new Param("Wavelength", "double", "70", "wavelength"))
		);
		// Filters registered with no parameters become leaf nodes when chosen.
		add("ImageFilter",
			new Type("AverageFilter", "뽀샤시 필터", "ImageFilter", "com.jhlabs.image.AverageFilter")
		);
		add("ImageFilter",
			new Type("RippleFilter", "잔물결 필터", "ImageFilter", "com.jhlabs.image.RippleFilter")
		);
		add("ImageFilter",
			new Type("WeaveFilter", "뜨개질 필터", "ImageFilter", "com.jhlabs.image.WeaveFilter")
		);
		add("ImageFilter",
			new Type("BlurFilter", "흐림 필터", "ImageFilter", "com.jhlabs.image.BlurFilter")
		);
		add("ImageFilter",
			new Type("EdgeFilter", "모서리 필터", "ImageFilter", "com.jhlabs.image.EdgeFilter")
		);
		// Color entries take no parameters, so a Color node always ends the recursion in
		// init(Node).
		add("Color",
			new Type("BlackColor", "검정", "Color", "antibot.engine.color.BlackColor")
		);
		add("Color",
			new Type("BlueColor", "파랑", "Color", "antibot.engine.color.BlueColor")
		);
		add("Color",
			new Type("CyanColor", "남색", "Color", "antibot.engine.color.CyanColor")
		);
		add("Color",
			new Type("DarkGrayColor", "어두운 회색", "Color", "antibot.engine.color.DarkGrayColor")
		);
		add("Color",
			new Type("GrayColor", "회색", "Color", "antibot.engine.color.GrayColor")
		);
		add("Color",
			new Type("GreenColor", "녹색", "Color", "antibot.engine.color.GreenColor")
		);
		add("Color",
			new Type("LightGrayColor", "밝은 회색", "Color", "antibot.engine.color.LightGrayColor")
		);
		add("Color",
			new Type("MagentaColor", "자홍색", "Color", "antibot.engine.color.MagentaColor")
		);
		add("Color",
			new Type("OrangeColor", "오렌지색", "Color", "antibot.engine.color.OrangeColor")
		);
		add("Color",
			new Type("PinkColor", "분홍색", "Color", "antibot.engine.color.PinkColor")
		);
		add("Color",
			new Type("RedColor", "빨강색", "Color", "antibot.engine.color.RedColor")
		);
		add("Color",
			new Type("WhiteColor", "흰색", "Color", "antibot.engine.color.WhiteColor")
		);
		add("Color",
			new Type("YellowColor", "노랑색", "Color", "antibot.engine.color.YellowColor")
		);
		init(engine);
	}

	/**
	 * Linear scan of the category's list for the entry whose class path equals value; returns null
	 * for a null value, an unregistered category or no match.
	 */
	private static Type getType(String type, String value) {
		if(value==null) return null;
		LinkedList list = (LinkedList)types.get(type);
		if(list==null) return null;
		for(Iterator i=list.iterator(); i.hasNext();) {
			Type t = (Type)i.next();
			if(value.equals(t.getClassPath())) return t;
		}
		return null;
	}

	/**
	 * Depth-first expansion: for each parameter of the node's matching type, a child is added with
	 * the parameter's category, default value and property name, and is then expanded in turn.
	 * Trace from the default engine: its BackgroundGenerator child holds the Ellipse class path,
	 * which matches a catalog entry and gains two "int" children, "200" and "100"; those match
	 * nothing, so the recursion stops there.
	 */
	private static void init(Node node) {
		Type type = getType(node.getType(), node.getValue());
		if(type==null) return;
		for(int i=0; i<type.getParams().length; i++) {
			Param param = type.getParams()[i];
			Node child = new Node(param.getType(), param.getDefaultValue(), param.getPropertyName());
			node.add(child);
			init(child);
		}
	}

	/**
	 * Returns true only when the engine tree was replaced by a different one; changes to the other
	 * fields never affect the result. Rows with unrecognised names are ignored.
	 */
	public static boolean refresh() throws SQLException, JDOMException, IOException {
		// Lazy setup, so the default tree exists before it is compared with or used in place of
		// the stored one.
		if(engine==null) init();
		boolean result = false;
		PreparedStatement ps = CaptchaGenerator.instance.getMasterConnection().prepareStatement("SELECT * FROM Config");
		ResultSet rs=null;
		try {
			rs = ps.executeQuery();
			while(rs.next()) {
				String name = rs.getString("name");
				Clob clob = rs.getClob("value");
				if("engine".equals(name)) {
					// A null engine value makes the default tree the stored one; the field is kept
					// and the result stays false.
					if(clob==null) setEngine(engine);
					else {
						SAXBuilder builder = new SAXBuilder();
						// the stored engine XML never needs external entities
						builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
						builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
						Document doc = builder.build(clob.getCharacterStream());
						Node node = new Node(doc.getRootElement());
						// Relies on Node.equals; when the trees match, the existing tree object
						// stays in place.
						if(!engine.equals(node)) {
							engine = node;
							result=true;
						}
					}
				} else if("size".equals(name)) {
					// Clob positions are 1-based, so getSubString(1, length) reads the whole text.
					// On a parse failure the message is printed and the previous value is kept.
					try {size=Integer.parseInt(clob.getSubString(1, (int)clob.length()));} catch(NumberFormatException e) {System.out.println("[AntiBot] "+e.getMessage());}
				} else if("tph".equals(name)) {
					try {tph=Integer.parseInt(clob.getSubString(1, (int)clob.length()));} catch(NumberFormatException e) {System.out.println("[AntiBot] "+e.getMessage());}
				} else if("refresh".equals(name)) {
					try {refresh=Integer.parseInt(clob.getSubString(1, (int)clob.length()));} catch(NumberFormatException e) {System.out.println("[AntiBot] "+e.getMessage());}
				} else if("log".equals(name)) {
					try {log=Integer.parseInt(clob.getSubString(1, (int)clob.length()));} catch(NumberFormatException e) {System.out.println("[AntiBot] "+e.getMessage());}
				} else if("emails".equals(name)) {
					// Cleared first so that addresses dropped from the row do not linger. The row
					// is split on commas only, and each address trimmed of the space that
					// setConfig stores after each comma.
					emails.clear();
					StringTokenizer st = new StringTokenizer(clob.getSubString(1, (int)clob.length()), ",");
					while(st.hasMoreTokens()) {
						emails.add(st.nextToken().trim());
					}
				} else if("hostname".equals(name)) {
					// Text rows are stored exactly as read, with no trimming, unlike the email
					// addresses.
					hostname = clob.getSubString(1, (int)clob.length());
				} else if("sender".equals(name)) {
					sender = clob.getSubString(1, (int)clob.length());
				} else if("username".equals(name)) {
					username = clob.getSubString(1, (int)clob.length());
				} else if("password".equals(name)) {
					password = clob.getSubString(1, (int)clob.length());
				} else if("adminId".equals(name)) {
					adminId = clob.getSubString(1, (int)clob.length());
				} else if("adminPassword".equals(name)) {
					adminPassword = clob.getSubString(1, (int)clob.length());
				} else if("overOpenedCount".equals(name)) {
					try {overOpenedCount=Integer.parseInt(clob.getSubString(1, (int)clob.length()));} catch(NumberFormatException e) {System.out.println("[AntiBot] "+e.getMessage());}
				} else if("overOpenedTime".equals(name)) {
					// Parsed as a long to match the field's type.
					try {overOpenedTime=Long.parseLong(clob.getSubString(1, (int)clob.length()));} catch(NumberFormatException e) {System.out.println("[AntiBot] "+e.getMessage());}
				} else if("correctCount".equals(name)) {
					try {correctCount=Integer.parseInt(clob.getSubString(1, (int)clob.length()));} catch(NumberFormatException e) {System.out.println("[AntiBot] "+e.getMessage());}
				}
			}
			// The finally block still runs after this return; each close has its own try, so a
			// failing close of the result set does not stop the statement from closing.
			return result;
		} finally {
			try {rs.close();} catch(Throwable e){}
			try {ps.close();} catch(Throwable e){}
		}
	}

	/**
	 * Serialises the tree as pretty-printed XML into the existing 'engine' row; the engine field
	 * itself is not assigned here. If no such row exists, the UPDATE changes nothing.
	 */
	public static void setEngine(Node node) throws IOException, SQLException {
		ByteArrayOutputStream out = new ByteArrayOutputStream(0);
		Element ele = node.toElement();
		XMLOutputter outputter = new XMLOutputter(Format.getPrettyFormat());
		outputter.output(ele, out);
		PreparedStatement ps = CaptchaGenerator.instance.getMasterConnection().prepareStatement("UPDATE Config SET value=? WHERE name='engine'");
		try {
			ps.setString(1, new String(out.toByteArray()));
			ps.executeUpdate();
		} finally {
			ps.close();
		}
	}

	/**
	 * Each recognised key's value is cast to the type its field needs: Integer for most counts,
	 * Long for overOpenedTime, String for the text settings and Vector for emails. The field is
	 * set first and then its text form is written to the row with the same name. A value of the
	 * wrong type throws ClassCastException, and any entries already processed stay written.
	 */
	public static void setConfig(Map config) throws SQLException {
		PreparedStatement ps = CaptchaGenerator.instance.getMasterConnection().prepareStatement("UPDATE Config SET value=? WHERE name=?");
		try {
			String temp;
			for(Iterator i=config.entrySet().iterator(); i.hasNext();) {
				Map.Entry entry=(Map.Entry)i.next();
				String name=(String)entry.getKey();
				Object value=entry.getValue();
				String strValue=null;
				if("size".equals(name)) {
					size=((Integer)value).intValue();
					strValue=Integer.toString(size);
				} else if("tph".equals(name)) {
					tph=((Integer)value).intValue();
					strValue=Integer.toString(tph);
				} else if("refresh".equals(name)) {
					refresh=((Integer)value).intValue();
					strValue=Integer.toString(refresh);
				} else if("log".equals(name)) {
					log=((Integer)value).intValue();
					strValue=Integer.toString(log);
				} else if("emails".equals(name)) {
					// Vector.toString gives "[a@x, b@y]"; dropping the brackets stores "a@x, b@y",
					// which refresh splits on the commas and trims back into two addresses.
					emails=(Vector)value;
					temp=emails.toString();
					strValue=temp.substring(1,temp.length()-1);
				} else if("hostname".equals(name)) {
					strValue=hostname=(String)value;
				} else if("sender".equals(name)) {
					strValue=sender=(String)value;
				} else if("username".equals(name)) {
					strValue=username=(String)value;
				} else if("password".equals(name)) {
					strValue=password=(String)value;
				} else if("adminId".equals(name)) {
					strValue=adminId=(String)value;
				} else if("adminPassword".equals(name)) {
					strValue=adminPassword=(String)value;
				} else if("overOpenedCount".equals(name)) {
					overOpenedCount=((Integer)value).intValue();
					strValue=Integer.toString(overOpenedCount);
				} else if("overOpenedTime".equals(name)) {
					overOpenedTime=((Long)value).longValue();
					strValue=Long.toString(overOpenedTime);
				} else if("correctCount".equals(name)) {
					correctCount=((Integer)value).intValue();
					strValue=Integer.toString(correctCount);
				} else {
					// Unknown keys skip the update, so only known rows are touched.
					continue;
				}
				ps.setString(1, strValue);
				ps.setString(2, name);
				ps.executeUpdate();
			}
		} finally {
			ps.close();
		}
	}

	/**
	 * Manual check: builds a generator against a local database, shows one captcha's "challenge"
	 * bytes as an image in a window, then prints the engine tree with dump(0).
	 */
	public static void main(String[] args) throws Exception {
		CaptchaGenerator generator = new CaptchaGenerator("localhost", 1527, "/Documents and Settings/Administrator/My Documents/workspace/AntiBot2", "antibotdb", "antibot", "PASSWORD");
		byte[] image = (byte[])generator.getCaptcha().get("challenge");
		JFrame frame = new JFrame();
		frame.getContentPane().add(new JLabel(new ImageIcon(image)));
		frame.pack();
		frame.setVisible(true);
		Config.engine.dump(0);
	}
}
