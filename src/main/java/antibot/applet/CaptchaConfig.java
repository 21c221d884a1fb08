/*
 * Swing panel that shows the captcha engine tree next to a server-rendered preview image of it.
 * The top row holds the preview label and two buttons: one reruns preview(), and the other hands
 * off to the applet's setCaptcha(). The centre holds a NodeComponent built from the applet's
 * engine and types, which is the same engine object that preview() serializes. For that reason the
 * applet must have loaded engine and types before this panel is constructed.
 */
package antibot.applet;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;

/**
 * 캡차 엔진의 노드 구성을 유저에게 보여주고(UI), 수정하기 위한 패널이다.<br>
 * {@link antibot.applet.ConfigApplet} 애플릿의 탭으로 쓰인다.
 * 
 * @see antibot.applet.ConfigApplet
 * 
 */
public class CaptchaConfig extends JPanel {

	private static final long serialVersionUID = 7062792314465984819L;
	ConfigApplet applet = null;
	/**
	 * Shows either the rendered preview image or this placeholder text; preview() switches between
	 * the two.
	 */
	JLabel preview = new JLabel("Preview is not available");
	NodeComponent nc = null;
	
	public CaptchaConfig(ConfigApplet applet) {
		super();
		this.applet = applet;
		setLayout(new BorderLayout());
		JPanel panel = new JPanel();
		panel.add(preview);
		panel.add(new JButton(new AbstractAction("미리 보기") {
			private static final long serialVersionUID = 5682098539906511438L;

			public void actionPerformed(ActionEvent e) {
				preview();
			}
		}));
		panel.add(new JButton(new AbstractAction("설정 적용") {
			private static final long serialVersionUID = -5833718805607404650L;

			public void actionPerformed(ActionEvent e) {
				CaptchaConfig.this.applet.setCaptcha();
			}
		}));
		add(panel, BorderLayout.NORTH);
		nc = new NodeComponent("캡차 엔진", applet.engine, applet.types);
		add(new JScrollPane(nc, ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_ALWAYS), 
			BorderLayout.CENTER);
		// Requests a preview once during construction, so building the panel already makes a
		// network call.
		preview();
	}
	
	/**
	 * antibot 서버에 현재 엔진을 전송하여 실제 캡차 이미지를 만들어 보도록 한다.<br>
	 * 엔진은 {@link ConfigApplet#getCodeBase()} 아래의 'preview.jsp' 로 전송된다.
	 */
	public void preview() {
		HttpURLConnection conn = null;
		try {
			ByteArrayOutputStream bout2 = new ByteArrayOutputStream();
			ObjectOutputStream oout= new ObjectOutputStream(bout2);
			oout.writeObject(applet.engine);
			oout.close();
			char base64[] = Base64.encode(bout2.toByteArray());
			URL url = new URL(new StringBuffer().append(applet.getCodeBase()).append("preview.jsp").toString());
			System.err.println(url);
			conn = (HttpURLConnection) url.openConnection();
			conn.setDoOutput(true);
			OutputStream out = conn.getOutputStream();
			out.write("engine=".getBytes());
			// URL-encodes the Base64 text so that '+', '/' and '=' are not misread by form
			// decoding on the server.
			out.write(URLEncoder.encode(new String(base64)).getBytes());
			oout.flush();
			// Asking for the status sends the request; any status other than 200 takes the error
			// branch.
			int responseCode = conn.getResponseCode();
			if(responseCode == HttpURLConnection.HTTP_OK) {
				InputStream in = conn.getInputStream();
				ByteArrayOutputStream bout = new ByteArrayOutputStream(0);
				int len;
				byte []buf=new byte[1024];
				for(len=in.read(buf);len>0;len=in.read(buf)) {
					bout.write(buf, 0, len); 
				}
				preview.setText(null);
				// The body is taken as encoded image bytes; clearing the text first leaves only
				// the icon visible.
				preview.setIcon(new ImageIcon(bout.toByteArray()));
				return;
			} else {
				int len;
				byte []buf;
				ByteArrayOutputStream bout = new ByteArrayOutputStream(0);
				InputStream in = conn.getErrorStream();
				buf=new byte[1024];
				for(len=in.read(buf);len>0;len=in.read(buf)) {
					bout.write(buf, 0, len); 
				}
				// On an HTTP error the previous icon stays in place, and only the server's error
				// body is shown.
				applet.showErrorMessage("통신 에러", 
					new StringBuffer("서버로부터 HTTP 에러 코드를 전송 받았습니다..\n")
					.append("관련 메세지는 다음과 같습니다.\n")
					.append(new String(bout.toByteArray()))
					.toString(),
				null);
				return;
			}
		} catch (Exception e) {
			// On any exception the label falls back to the placeholder text and drops the stale
			// image.
			preview.setIcon(null);
			preview.setText("Preview is not available");			
			applet.showErrorMessage("통신 에러",
			"서버와 통신 하는데 오류가 발생했습니다.",
			e);
		}
	}
}
