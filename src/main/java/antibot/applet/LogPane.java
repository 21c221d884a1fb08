/*
 * Fetches server log lines for a chosen date range, filters them by level on the client, and shows
 * them as an HTML table with colors per level. The constructor lays out two date choosers
 * (defaulting to seven days ago through now), a level combo box and a button whose listener is
 * this panel. actionPerformed fills in missing dates and widens the range to whole days. It then
 * requests log.jsp under the applet's code base and renders each kept line as one colored table
 * row. Colors and error dialogs both come from the applet.
 */
package antibot.applet;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StreamCorruptedException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * 로그 확인 패널입니다.
 */
public class LogPane extends JPanel implements ActionListener {
	private static final long serialVersionUID = 7062792314465984819L;

	ConfigApplet applet;

	// 기간 선택을 위한 두개의 달력 컴포넌트
	DateChooser dcStart;
	DateChooser dcEnd;
	
	JComboBox cmbLevel;
	
	// 보기 버튼
	JButton btnShow;
	
	JEditorPane txtLog;

	/**
	 * LogPane 생성자<br>
	 * 자식 컴포넌트를 초기화 합니다.
	 * @param applet 설정 애플릿 : 로그를 가져올 서버 주소와 로그 색상 설정, 오류 표시를 위해 필요합니다
	 */
	public LogPane(ConfigApplet applet) {
		this.applet = applet;
		
		setLayout(new BorderLayout());

		JPanel panel = new JPanel();

		dcStart = new DateChooser();
		// 24L * 60 * 60 * 1000 * 7 is 604,800,000 ms, exactly seven days before now.
		dcStart.setDate(new Date(System.currentTimeMillis() - 24L * 60 * 60 * 1000 * 7));
		panel.add(dcStart);
		panel.add(new JLabel("부터"));
		dcEnd = new DateChooser();
		panel.add(dcEnd);
		dcEnd.setDate(new Date(System.currentTimeMillis()));
		panel.add(new JLabel("까지    "));
		
		panel.add(new JLabel("레벨: "));
		cmbLevel = new JComboBox(new Object[] {"ALL", "INFO", "WARN", "ERROR"});
		panel.add(cmbLevel);
		
		btnShow = new JButton("로그 보기");
		btnShow.addActionListener(this);
		panel.add(btnShow);
		
		add(panel, BorderLayout.NORTH);
		
		txtLog = new JEditorPane();
		txtLog.setContentType("text/html");
	
		add(
			new JScrollPane(
				txtLog,
				JScrollPane.VERTICAL_SCROLLBAR_ALWAYS,
				JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS
			),
			BorderLayout.CENTER
		);
	}
	
	public void actionPerformed(ActionEvent e ) {
		Date startDate = dcStart.getDate();
		Date endDate = dcEnd.getDate();
		// When a chooser gives no date, the constructor's defaults are used and written back so
		// the chooser shows what was queried.
		if (startDate == null) {
			startDate = new Date(System.currentTimeMillis() - 24L * 60 * 60 * 1000 * 7);
			dcStart.setDate(startDate);
		}
		if (endDate == null) {
			endDate = new Date(System.currentTimeMillis());
			dcEnd.setDate(endDate);
		}
		
		// Start is moved to 00:00:00 and end to 23:59:59 of their local days, so picking the same
		// day twice covers that whole day; milliseconds are left as they were.
		startDate.setHours(0);
		startDate.setMinutes(0);
		startDate.setSeconds(0);
		endDate.setHours(23);
		endDate.setMinutes(59);
		endDate.setSeconds(59);

		// This placeholder stays visible if the request fails before the table is set.
		txtLog.setText("There's nothing to display.");
		
		HttpURLConnection conn = null;
		try {
			// Only start and end are sent, as epoch milliseconds; the level is never sent, so
			// filtering happens in the loop below.
			URL url = new URL(
				applet.getCodeBase() 
					+ "log.jsp?start=" + startDate.getTime() 
					+ "&end=" + endDate.getTime()
			);
			System.err.println(url);
			conn = (HttpURLConnection)url.openConnection();
	
			BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
	
			StringBuffer buf = new StringBuffer();
			
			buf.append("<table border='0'>");
	
			String s = reader.readLine();

			// 선택한 레벨에 맞는 줄만 레벨별 색상으로 표시합니다.
			while(s != null) {
				String bgcolor = applet.logInfoBGColor;
				String fgcolor = applet.logInfoFGColor;
				// A line counts as DEBUG, WARN or ERROR by the first of these tags found past
				// index 0. DEBUG lines show only for ALL, WARN lines hide only for ERROR, and
				// ERROR lines always show. Untagged lines take the INFO colors and show for ALL or
				// INFO. For example, choosing WARN shows WARN and ERROR lines only. Each skip
				// reads the next line before continue, or the loop would repeat the same line.
				if (s.indexOf(" DEBUG ") > 0) {
					if (!"ALL".equals(cmbLevel.getSelectedItem())) {
						s = reader.readLine();
						continue;
					}
					bgcolor = applet.logDebugBGColor;
					fgcolor = applet.logDebugFGColor;
				} else if (s.indexOf(" WARN ") > 0) {
					if ("ERROR".equals(cmbLevel.getSelectedItem())) {
						s = reader.readLine();
						continue;
					}
					bgcolor = applet.logWarnBGColor;
					fgcolor = applet.logWarnFGColor;
				} else if (s.indexOf(" ERROR ") > 0) {
					bgcolor = applet.logErrorBGColor;
					fgcolor = applet.logErrorFGColor;
				} else if (!("ALL".equals(cmbLevel.getSelectedItem()) || "INFO".equals(cmbLevel.getSelectedItem()))){
					s = reader.readLine();
					continue;
				}
				buf.append("<tr>");
				buf.append("<td bgColor='");
				buf.append(bgcolor);
				buf.append("'>");
				buf.append("<font color='");
				buf.append(fgcolor);
				buf.append("'>");
				// The ampersand is replaced first so the &lt; and &gt; added next are not escaped
				// a second time.
				buf.append(s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"));
				buf.append("</font>");
				buf.append("</td>");
				buf.append("</tr>");
				s = reader.readLine();
			}
			reader.close();
			
			buf.append("</table>");
			
			txtLog.setText(buf.toString());
		} catch(MalformedURLException e1) {
			applet.showErrorMessage(
				"애플릿 설정 에러", 
				"애플릿 설정 시 antibotPath 설정이 잘 못 되었습니다.", 
				e1
			);
		} catch(StreamCorruptedException e2) {
			applet.showErrorMessage(
				"통신 에러", 
				"서버에서 잘 못 된 정보를 보내고 있습니다.", 
				e2
			);
		} catch(IOException e3) {
			// If the failed response declared a positive length, the error body is read fully into
			// a buffer of that size and shown. An unknown length (-1) or zero falls to the generic
			// message.
			if(conn.getContentLength() > 0) {
				try {
					InputStream in = conn.getErrorStream();
					byte[] buf = new byte[conn.getContentLength()];
					new DataInputStream(in).readFully(buf);
					in.close();
					applet.showErrorMessage(
						"서버 에러", 
						"서버로부터 HTTP 에러 코드를 전송 받았습니다..\n관련 메세지는 다음과 같습니다.\n" + new String(buf), 
						e3
					);
				} catch(IOException e4) {
					applet.showErrorMessage(
						"통신 에러", 
						"서버와 통신 하는데 오류가 발생했습니다.", 
						e4
					);
				}
			} else {
				applet.showErrorMessage(
					"통신 에러", 
					"서버와 통신 하는데 오류가 발생했습니다.", 
					e3
				);
			}
		}
	}
}
