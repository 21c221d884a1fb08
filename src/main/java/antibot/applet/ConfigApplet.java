/*
 * Applet that loads the antibot server's captcha engine, node type map and settings map over HTTP,
 * lets the user edit them in tabs, and posts changes back. init() reads the codeBase and log
 * colour parameters, then calls get() to fetch the three objects. The tabs are built only after
 * that, because the captcha panel reads the engine and types fields. getCodeBase() decides the
 * root that every request URL is appended to. setCaptcha() and setEngine() serialize a field,
 * Base64-encode and URL-encode it, and send it as a single form field; every failure path reports
 * through showErrorMessage().
 */
package antibot.applet;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OptionalDataException;
import java.io.OutputStream;
import java.io.StreamCorruptedException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;

import javax.swing.JApplet;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.ScrollPaneConstants;
import javax.swing.UIManager;

/**
 * antibot 서버를 원격으로 설정할 수 있는 GUI를 제공해주는 애플릿이다.<br>
 * 이 애플릿은 {@link CaptchaConfig} 패널, {@link EngineConfig} 패널, 
 * {@link LogPane} 을 탭형 GUI 로 보여준다.<br>
 * <h3>애플릿 파라미터</h3>
 * <dl>
 *  <dt>codeBase
 *  <dd>antibot 서비스의 url 로 끝이 반드시 '/'로 끝나야 한다.<br>
 *  이 값이 올바른 URL 로 설정되면 {@link #getCodeBase()} 는 항상 이 codeBase 를 반환한다.<br>
 *  만일 애플릿 파라미터에 codeBase가 설정되어 있지 않다면 일반적인 
 *  {@link #getCodeBase()} 와 동일하게 동작한다.</dd>
 *  <dt>logDebugBGColor
 *  <dd>로그 뷰에서 debug 로그 색 배경. 기본값은 WHITE 이다.</dd>
 *  <dt>logDebugFGColor
 *  <dd>로그 뷰에서 debug 로그 색 전경. 기본값은 BLACK 이다.</dd>
 *  <dt>logInfoBGColor
 *  <dd>로그 뷰에서 info 로그 색 배경. 기본값은 WHITE 이다.</dd>
 *  <dt>logInfoFGColor
 *  <dd>로그 뷰에서 info 로그 색 전경. 기본값은 BLACK 이다.</dd>
 *  <dt>logWarnBGColor
 *  <dd>로그 뷰에서 warning 로그 색 배경. 기본값은 WHITE 이다.</dd>
 *  <dt>logWarnFGColor
 *  <dd>로그 뷰에서 warning 로그 색 전경. 기본값은 ORANGE 이다.</dd>
 *  <dt>logErrorBGColor
 *  <dd>로그 뷰에서 error 로그 색 배경. 기본값은 WHITE 이다.</dd>
 *  <dt>logErrorFGColor
 *  <dd>로그 뷰에서 error 로그 색 전경. 기본값은 RED 이다.</dd>
 * </dl>
 * 
 * @see antibot.applet.CaptchaConfig
 * @see antibot.applet.EngineConfig
 * @see antibot.applet.LogPane
 *
 */
public class ConfigApplet extends JApplet {

	private static final long serialVersionUID = -4655591982683208504L;
	/**
	 * Root of the captcha engine tree; get() fills it, and setCaptcha() and
	 * CaptchaConfig.preview() serialize it as it stands.
	 */
	public Node engine;
	/**
	 * Node type map read from the server, handed to the captcha panel together with engine.
	 */
	public HashMap types;
	/**
	 * Starts empty so that init() can tell whether get() managed to read the settings; setEngine()
	 * sends this map back.
	 */
	public HashMap config = new HashMap();
	/**
	 * Raw codeBase parameter, null when the page does not set it.
	 */
	private String codeBase;
	/**
	 * Log view colour names kept as text; init() replaces each one only when its applet parameter
	 * is present.
	 */
	public String logDebugBGColor = "WHITE";
	public String logDebugFGColor = "BLACK";
	public String logInfoBGColor = "WHITE";
	public String logInfoFGColor = "BLACK";
	public String logWarnBGColor = "WHITE";
	public String logWarnFGColor = "ORANGE";
	public String logErrorBGColor = "WHITE";
	public String logErrorFGColor = "RED";
	private CaptchaConfig configCaptcha;
	private EngineConfig configEngine;
	private LogPane logPane;
	private JTabbedPane tabPane;
	
	public void init() {
		try {
			// A failing look-and-feel switch is only printed, and the applet goes on with the
			// current look and feel.
			UIManager.setLookAndFeel("com.sun.java.swing.plaf.windows.WindowsLookAndFeel");
		} catch (Exception e) {
			e.printStackTrace();
		}
		codeBase = getParameter("codeBase");
		if(getParameter("logDebugBGColor") != null) logDebugBGColor = getParameter("logDebugBGColor");
		if(getParameter("logDebugFGColor") != null) logDebugFGColor = getParameter("logDebugFGColor");
		if(getParameter("logInfoBGColor") != null) logInfoBGColor = getParameter("logInfoBGColor");
		if(getParameter("logInfoFGColor") != null) logInfoFGColor = getParameter("logInfoFGColor");
		if(getParameter("logWarnBGColor") != null) logWarnBGColor = getParameter("logWarnBGColor");
		if(getParameter("logWarnFGColor") != null) logWarnFGColor = getParameter("logWarnFGColor");
		if(getParameter("logErrorBGColor") != null) logErrorBGColor = getParameter("logErrorBGColor");
		if(getParameter("logErrorFGColor") != null) logErrorFGColor = getParameter("logErrorFGColor");
		get();
		// 서버에서 설정을 받지 못하면 get() 이 보여준 오류 메세지만 남기고 탭은 만들지 않습니다.
		if(config.isEmpty()) return;
		// CaptchaConfig's constructor reads engine and types and requests a preview, so it has to
		// come after get().
		configCaptcha = new CaptchaConfig(this);
		configEngine = new EngineConfig(this);
		logPane = new LogPane(this);
		tabPane = new JTabbedPane(JTabbedPane.LEFT);
		tabPane.addTab("캡차 설정", configCaptcha);
		tabPane.addTab("엔진 설정", new JScrollPane(configEngine,ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_ALWAYS));
		tabPane.addTab("로그", logPane);
		getContentPane().add(tabPane);
	}
	
	public URL getCodeBase() {
		if(codeBase != null) {
			try {
				return new URL(codeBase);
			} catch (MalformedURLException e) {
				e.printStackTrace();
			}
		}
		return super.getCodeBase();
	}
	
	/**
	 * Fetches three Java-serialized objects from config.jsp in order: engine, then types, then
	 * config. Each GET must succeed before the next one runs, so a failure stops the sequence and
	 * later fields keep their old values. Called once from init(), this leaves config empty if any
	 * step fails. The url variable holds the last URL tried, and the error messages quote it.
	 */
	private void get() {
		URL url = null;
		HttpURLConnection conn = null;
		ObjectInputStream in;
		try {
			url = new URL(new StringBuffer().append(getCodeBase()).append("config.jsp?type=engine&mode=get").toString());
			System.err.println(url);
			conn = (HttpURLConnection) url.openConnection();
			in = new ObjectInputStream(conn.getInputStream());
			// readObject() raises ClassNotFoundException when the stream names a class the applet
			// cannot load; that case is caught below.
			engine = (Node) in.readObject();
			in.close();
			System.err.println(new StringBuffer("engine=").append(engine).toString());
			url = new URL(new StringBuffer().append(getCodeBase()).append("config.jsp?type=types&mode=get").toString());
			System.err.println(url);
			conn = (HttpURLConnection) url.openConnection();
			in = new ObjectInputStream(conn.getInputStream());
			types = (HashMap) in.readObject();
			in.close();
			System.err.println(new StringBuffer("types=").append(types).toString());
			url = new URL(new StringBuffer().append(getCodeBase()).append("config.jsp?type=config&mode=get").toString());
			System.err.println(url);
			conn = (HttpURLConnection) url.openConnection();
			in = new ObjectInputStream(conn.getInputStream());
			config = (HashMap) in.readObject();
			in.close();
			System.err.println(new StringBuffer("config=").append(config).toString());
		} catch (MalformedURLException e) {
			showErrorMessage("애플릿 설정 에러",
			new StringBuffer("애플릿 설정 시 antibotPath 설정이 잘 못 되었습니다.\n")
			.append("URL: ")
			.append(url)
			.toString(),
			e);
		} catch (StreamCorruptedException e) {
			// StreamCorruptedException is an IOException, so it must be caught ahead of the
			// general IOException handler to get its own message.
			showErrorMessage("통신 에러",
			new StringBuffer("서버에서 잘 못 된 정보를 보내고 있습니다.\n")
			.append("URL: ")
			.append(url)
			.toString(),
			e);			
		} catch (IOException e) {
			// getInputStream() throws IOException for HTTP error statuses. When the error reply
			// declares a positive length, exactly that many bytes are read from the error stream
			// and shown; for example, a reply with Content-Length 42 fills a 42-byte buffer.
			if(conn.getContentLength() > 0) {
				try {
					InputStream in1 = conn.getErrorStream();
					byte []buf = new byte[conn.getContentLength()];
					new DataInputStream(in1).readFully(buf);
					in1.close();
					showErrorMessage("서버 에러",
					new StringBuffer("서버로부터 HTTP 에러 코드를 전송 받았습니다.\n")
					.append("URL: ")
					.append(url)
					.append("\n관련 메세지는 다음과 같습니다.\n")
					.append(new String(buf))
					.toString(),
					e);
				} catch (IOException e1) {
					showErrorMessage("통신 에러",
					"서버와 통신 하는데 오류가 발생했습니다.",
					e1);
				}
			} else {
				// With no declared body length, only the generic message and the URL are shown.
				showErrorMessage("통신 에러",
				new StringBuffer("서버와 통신 하는데 오류가 발생했습니다.\n")
				.append("URL: ")
				.append(url)
				.toString(),
				e);
			}
		} catch (ClassNotFoundException e) {
			showErrorMessage("버그",
			new StringBuffer("의도적인 해킹이거나 소프트웨어의 버그입니다.\n")
			.append("URL: ")
			.append(url)
			.toString(),
			e);
		}
	}
	
	/**
	 * Sends the current engine to config.jsp?type=engine&mode=set as the POST body
	 * engine=<URL-encoded Base64 of the serialized engine>. getInputStream() is what actually
	 * sends the request and raises IOException on an HTTP error status, so the success dialog
	 * appears only after the server accepted the request.
	 */
	public void setCaptcha() {
		HttpURLConnection conn = null;
		try {
			ByteArrayOutputStream bout = new ByteArrayOutputStream();
			ObjectOutputStream oout= new ObjectOutputStream(bout);
			oout.writeObject(engine);
			oout.close();
			char base64[] = Base64.encode(bout.toByteArray());
			URL url = new URL(new StringBuffer().append(getCodeBase()).append("config.jsp?type=engine&mode=set").toString());
			System.err.println(url);
			conn = (HttpURLConnection) url.openConnection();
			conn.setDoOutput(true);
			OutputStream out = conn.getOutputStream();
			out.write("engine=".getBytes());
			out.write(URLEncoder.encode(new String(base64)).getBytes());
			oout.flush();
			conn.getInputStream();
			JOptionPane.showConfirmDialog(this, 
					"설정이 정상적으로 적용 되었습니다. \n적용하신 설정은 '설정 적용 시간' 이후에 모든 서버에 적용됩니다.",
					"설정 적용 완료",
					JOptionPane.YES_NO_OPTION);
		} catch (MalformedURLException e) {
			showErrorMessage("애플릿 설정 에러",
			"애플릿 설정 시 antibotPath 설정이 잘 못 되었습니다.",
			e);
		} catch (IOException e) {
			// Error handling mirrors get(): it reads the error body when a length is declared, and
			// otherwise shows a generic message.
			if(conn.getContentLength() > 0) {
				try {
					InputStream in = conn.getErrorStream();
					byte []buf=new byte[conn.getContentLength()];
					new DataInputStream(in).readFully(buf);
					in.close();
					showErrorMessage("서버 에러",
					new StringBuffer("서버로부터 HTTP 에러 코드를 전송 받았습니다..\n")
					.append("관련 메세지는 다음과 같습니다.\n")
					.append(new String(buf))
					.toString(),
					e);
				} catch (IOException e1) {
					showErrorMessage("통신 에러",
					"서버와 통신 하는데 오류가 발생했습니다.",
					e1);
				}
			} else {
				showErrorMessage("통신 에러",
				"서버와 통신 하는데 오류가 발생했습니다.",
				e);
			}
		}
	}
	
	/**
	 * Same exchange as setCaptcha(), but it serializes the config map and posts it in the config
	 * field to type=config&mode=set.
	 */
	public void setEngine() {
		HttpURLConnection conn = null;
		try {
			ByteArrayOutputStream bout = new ByteArrayOutputStream();
			ObjectOutputStream oout= new ObjectOutputStream(bout);
			oout.writeObject(config);
			oout.close();
			char base64[] = Base64.encode(bout.toByteArray());
			URL url = new URL(new StringBuffer().append(getCodeBase()).append("config.jsp?type=config&mode=set").toString());
			System.err.println(url);
			conn = (HttpURLConnection) url.openConnection();
			conn.setDoOutput(true);
			OutputStream out = conn.getOutputStream();
			out.write("config=".getBytes());
			out.write(URLEncoder.encode(new String(base64)).getBytes());
			oout.flush();
			conn.getInputStream();
			JOptionPane.showConfirmDialog(this, 
					"설정이 정상적으로 적용 되었습니다. \n적용하신 설정은 '설정 적용 시간' 이후에 모든 서버에 적용됩니다.",
					"설정 적용 완료",
					JOptionPane.YES_NO_OPTION);
		} catch (MalformedURLException e) {
			showErrorMessage("애플릿 설정 에러",
			"애플릿 설정 시 antibotPath 설정이 잘 못 되었습니다.",
			e);
		} catch (IOException e) {
			if(conn.getContentLength() > 0) {
				try {
					InputStream in = conn.getErrorStream();
					byte []buf=new byte[conn.getContentLength()];
					new DataInputStream(in).readFully(buf);
					in.close();
					showErrorMessage("서버 에러",
					new StringBuffer("서버로부터 HTTP 에러 코드를 전송 받았습니다..\n")
					.append("관련 메세지는 다음과 같습니다.\n")
					.append(new String(buf))
					.toString(),
					e);
				} catch (IOException e1) {
					showErrorMessage("통신 에러",
					"서버와 통신 하는데 오류가 발생했습니다.",
					e1);
				}
			} else {
				showErrorMessage("통신 에러",
				"서버와 통신 하는데 오류가 발생했습니다.",
				e);
			}
		}
	}
	/**
	 * When a throwable is given, appends its toString() and message to the text and prints its
	 * stack trace; a null message becomes the word null through String.valueOf. The dialog is
	 * modal, so the caller waits until the user closes it.
	 */
	public void showErrorMessage(String title, String message, Throwable t) {
		if(t != null) {
			message = new StringBuffer(String.valueOf(message))
			.append("\nException:\n")
			.append(t)
			.append("\nMessage: ")
			.append(t.getMessage())
			.toString();
			t.printStackTrace();
			// For OptionalDataException, also prints how many bytes of primitive data were waiting
			// (length) and whether the end of block data was reached (eof). This helps when the
			// server's stream does not hold the expected object.
			if(t instanceof OptionalDataException) {
				OptionalDataException ode = (OptionalDataException) t;
				System.err.println(new StringBuffer("length=").append(ode.length).toString());
				System.err.println(new StringBuffer("eof=").append(ode.eof).toString());
			}
		}	
		JOptionPane.showMessageDialog(this, message, title, JOptionPane.ERROR_MESSAGE);
    }
}
