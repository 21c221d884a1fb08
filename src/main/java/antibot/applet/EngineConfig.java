package antibot.applet;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;

/**
 * 설정 패널 
 */
public class EngineConfig extends JPanel {
	private static final long serialVersionUID = 4039001797847503906L;
	
	ConfigApplet applet;

	/**
	 * 캡차를 저장할 버퍼의 크기<br>
	 * 예를 들어 size가 300인 경우 300개의 캡차 이미지 중 하나가 선택되어 출제됩니다.
	 */
	JTextField txtSize = new JTextField(5);

	/**
	 * 시간당 새로 생성할 캡차의 개수입니다.<br>
	 * 예를들어 tph가 60일 경우 시간당 60개의 이미지가 갱신됩니다.<br>
	 * 이 숫자를 너무 높게 설정하면 CPU에 과부하가 걸릴 수 있으니 주의하시기 바랍니다.
	 */
	JTextField txtTPH = new JTextField(5);

	/**
	 * 새로운 설정을 적용할 시간. 초 단위입니다.<br>
	 * 예를들어 refresh가 60일 경우 60초 이내에 설정이 적용됩니다.<br>
	 * 이 숫자를 너무 높게 설정하면 CPU와 네트워크에 과부하가 걸릴 수 있으니 주의하시기 바랍니다.
	 */
	JTextField txtRefresh = new JTextField(5);

	/**
	 * 로그가 남아있을 기간. 일(day) 단위입니다.<br>
	 * 7이면 로그가 남아있는 기간은 7일입니다.
	 */
	JTextField txtLog = new JTextField(5);
	
	/**
	 * 페이지 오픈 한계 횟수<br>
	 * 페이지 오픈 한계 시간 내에 이 횟수 이상 페이지가 오픈되면 캡차 이미지를 보여줍니다.
	 */
	JTextField txtOverOpenedCount = new JTextField(5); 

	/**
	 * 페이지 오픈 한계 시간. ms 단위입니다.
	 */
	JTextField txtOverOpenedTime = new JTextField(5); 
	
	/**
	 * 캡차 응답 실패 한계 횟수<br>
	 * 이 횟수 이상 응답에 실패하면 새로운 캡차를 보여주거나 관리자에게 메일을 발송합니다.
	 */
	JTextField txtCorrectCount = new JTextField(5); 
	
	/**
	 * 관리자 메일 목록<br>
	 * 쉼표(,)로 구분하여 입력합니다.
	 */
	JTextField txtEmails = new JTextField(5); //관리자의 메일 주소
	
	/**
	 * 보내는 메일<br>
	 * 리포트 메일의 발송 주소입니다.
	 */
	JTextField txtSender = new JTextField(5); //보내는 메일
	
	/**
	 * 발송 메일에 사용할 SMTP 호스트입니다.
	 */
	JTextField txtHostname = new JTextField(5); //SMTP Hostname
	
	/**
	 * 발송 메일의 SMTP 사용자 아이디입니다.
	 */
	JTextField txtUsername = new JTextField(5); //SMTP Username
	
	/**
	 * 발송 메일의 SMTP 사용자 비밀번호입니다.
	 */
	JTextField txtPassword = new JTextField(5); //SMTP Password
	
	/**
	 * 관리자 ID입니다.
	 */
	JTextField txtAdminId = new JTextField(5); //관리자 ID
	
	/**
	 * 관리자의 비밀번호입니다.
	 */
	JTextField txtAdminPassword = new JTextField(5); //관리자의 패스워드

	/**
	 * EngineConfig 생성자<br>
	 * 자식 컴포넌트를 초기화 합니다.
	 * @param applet 설정 애플릿 : 설정 변경 이벤트가 발생했을 때 엔진에 설정 값을 반영하기 때문에 필요합니다
	 */
	public EngineConfig(ConfigApplet applet) {
		this.applet = applet;

		setLayout(new GridBagLayout());
		
		// Fills every field from applet.config through get(...).toString(), so all keys must
		// already be present; a missing key throws NullPointerException here.
		reset();
		
		addProperty(
				"버퍼 크기", 
				"캡차를 저장할 버퍼의 크기를 설정합니다.\n예를 들어 버퍼의 크기가 300일 경우 사용자에게 300개 중 하나의 이미지를 선택해 보여줍니다.",
				txtSize);

		addProperty(
				"TPH", 
				"1 시간 당 새로 생성할 캡차 개수를 설정합니다.\n예를 들어 TPH가 60일 경우 1시간에 60개의 이미지를 갱신합니다.\n이 숫자를 너무 높게 설정하면 CPU에 과부하가 걸릴 수 있으니 주의하시기 바랍니다.",
				txtTPH);
		
		addProperty(
				"설정 적용 시간", 
				"새로운 설정을 적용할 시간을 초 단위로 설정합니다.\n예를 들어  설정 적용 시간이 60일 경우 60초 이내에 설정이 적용됩니다.\n이 숫자를 너무 높에 설정하면 CPU와 네트워크에 과부하가 걸릴 수 있으니 주의하시기 바랍니다.",
				txtRefresh);

		addProperty(
				"로그 유지 기간", 
				"로그 정보를 유지할 기간을 일 단위로 설정합니다.\n예를 들어 로그 유지 기간이 7일 경우 7일간의 로그 정보를 유지합니다.",
				txtLog);
		
		addProperty(
				"페이지 오픈 한계치", 
				"페이지 오픈 한계치의 회수를 설정합니다.\n예를 들어 페이지 페이지 오픈 한계치가 3이고, \n페이지 오픈 한계 시간이 5000일 경우 5초 내에 3회 이상 페이지가 오픈되면 사용자에게 캡차 이미지를 보여줍니다.",
				txtOverOpenedCount);

		addProperty(
				"페이지 오픈 한계 시간", 
				"페이지 오픈 한계 시간을 ms 단위로 설정합니다.\n예를 들어 페이지 페이지 오픈 한계치가 3이고, \n페이지 오픈 한계 시간이 5000일 경우 5초 내에 3회 이상 페이지가 오픈되면 사용자에게 캡차 이미지를 보여줍니다.",
				txtOverOpenedTime);

		addProperty(
				"응답 실패 한계치", 
				"캡차 응답 실패 한계치의 회수를 설정합니다 .\n예를 들어 응답 실패 한계치가 3일 경우 3회 이상 \n응답에 실패할 경우 새로운 캡차를 보여주거나 관리자에게 메일을 발송합니다.",
				txtCorrectCount);

		addProperty(
				"관리자 메일 목록", 
				"관리자 메일 주소를 쉼표(,)로 구분하여 설정합니다.\n예를 들어 \"admin@aaa.com, admin@bbb.com\"과 같이 설정하면 리포트 메일이 두 주소로 발송됩니다.",
				txtEmails);

		addProperty(
				"발송 메일", 
				"발송 메일 주소를 설정합니다.\n예를 들어 antibot@aaa.com으로 설정하면 antibot@aaa.com으로부터 리포트 메일을 받을 수 있습니다.",
				txtSender);
		
		addProperty(
				"SMTP 호스트", 
				"발송 메일의 SMTP 주소를 설정합니다.",
				txtHostname);
		
		addProperty(
				"SMTP Username", 
				"발송 메일의 SMTP Username을 설정합니다.",
				txtUsername);
		
		addProperty(
				"SMTP Password", 
				"발송 메일의 SMTP Password를 설정합니다.",
				txtPassword);
		
		addProperty(
				"관리자 ID", 
				"관리자 ID를 설정합니다.",
				txtAdminId);
		
		addProperty(
				"관리자 패스워드", 
				"관리자의 패스워드를 설정합니다.",
				txtAdminPassword);

		JPanel panel = new JPanel();
		
		// The buttons go in column 1 on the row after the last description. The 14 properties take
		// two rows each (rows 0 to 27), so the buttons land on row 28.
		GridBagConstraints c = new GridBagConstraints();
		c.gridx = 1;
		c.gridy = gridy;
		c.weightx = 0d;
		c.weighty = 0d;
		c.anchor = GridBagConstraints.WEST;
		add(panel, c);
		
		panel.add(new JButton(new AbstractAction("재설정") {
			private static final long serialVersionUID = -956693625733403342L;

			public void actionPerformed(ActionEvent e) {
				reset();
			}
		}));

		//'설정 적용' 버튼을 누를 경우를 처리합니다.
		panel.add(new JButton(new AbstractAction("설정 적용") {
			private static final long serialVersionUID = 8449285363698130009L;

			public void actionPerformed(ActionEvent e) {
				// Each put runs as soon as its value parses. A bad number partway through leaves
				// the earlier keys already changed in applet.config, and setEngine is skipped.
				try {
					applet.config.put("size", new Integer(txtSize.getText()));
					applet.config.put("tph", new Integer(txtTPH.getText()));
					applet.config.put("refresh", new Integer(txtRefresh.getText()));
					Vector<String> v = new Vector<String>();
					// Addresses are split on commas only and trimmed, so the ", " that reset shows
					// does not pile up. An empty field gives an empty Vector.
					StringTokenizer st = new StringTokenizer(txtEmails.getText(), ",");
					while(st.hasMoreTokens()) {
						v.add(st.nextToken().trim());
					}
					
					applet.config.put("log", new Integer(txtLog.getText()));
					applet.config.put("overOpenedCount", new Integer(txtOverOpenedCount.getText()));
					// overOpenedTime is stored as Long and the other counts as Integer, so readers
					// of config must cast each key to its own type.
					applet.config.put("overOpenedTime", new Long(txtOverOpenedTime.getText()));
					applet.config.put("correctCount", new Integer(txtCorrectCount.getText()));
					applet.config.put("emails", v);
					applet.config.put("sender", txtSender.getText());
					applet.config.put("hostname", txtHostname.getText());
					applet.config.put("username", txtUsername.getText());
					applet.config.put("password", txtPassword.getText());
					applet.config.put("adminId", txtAdminId.getText());
					applet.config.put("adminPassword", txtAdminPassword.getText());
					
					applet.setEngine();
				} catch(NumberFormatException ex) {
					applet.showErrorMessage(
						"데이터 타입 오류", 
						"숫자를 입력해야 할 곳에 문자를 입력 하였습니다.", 
						null
					);
					ex.printStackTrace();
				}
			}
		}));
	}

	/**
	 * It is final because the constructor calls it, and an override would run before subclass
	 * fields are set.
	 */
	final void reset() {
		txtSize.setText(applet.config.get("size").toString());
		txtTPH.setText(applet.config.get("tph").toString());
		txtRefresh.setText(applet.config.get("refresh").toString());
		txtLog.setText(applet.config.get("log").toString());
		txtOverOpenedCount.setText(applet.config.get("overOpenedCount").toString());
		txtOverOpenedTime.setText(applet.config.get("overOpenedTime").toString());
		txtCorrectCount.setText(applet.config.get("correctCount").toString());
		String emails = applet.config.get("emails").toString();
		// Vector.toString yields "[a, b]", so dropping the first and last character leaves "a, b".
		// An empty list "[]" leaves "".
		emails = emails.substring(1, (emails.length()-1));
		txtEmails.setText(emails);
		txtSender.setText(applet.config.get("sender").toString());
		txtHostname.setText(applet.config.get("hostname").toString());
		txtUsername.setText(applet.config.get("username").toString());
		txtPassword.setText(applet.config.get("password").toString());
		txtAdminId.setText(applet.config.get("adminId").toString());
		txtAdminPassword.setText(applet.config.get("adminPassword").toString());
	}

	// 다음 컴포넌트를 배치할 행 번호
	private int gridy;

	/**
	 * 설정 하나를 구성하는 GUI 컴포넌트를 추가합니다.
	 * @param name 변수 이름
	 * @param description 설명
	 * @param input 값을 입력받는 컴포넌트
	 */
	private void addProperty(String name, String description, JComponent input) {
		// Each property takes two rows: the name in column 0 and the input in column 1, then the
		// description under the input. Only the input and description stretch, with weightx 1.
		GridBagConstraints c;

		c = new GridBagConstraints();
		c.gridx = 0;
		c.gridy = gridy;
		c.weightx = 0d;
		c.weighty = 0d;
		add(new JLabel(name), c);
		
		c = new GridBagConstraints();
		c.gridx = 1;
		c.gridy = gridy;
		c.weightx = 1d;
		c.weighty = 0d;
		c.fill = GridBagConstraints.HORIZONTAL;
		add(input, c);
		
		gridy++;

		c = new GridBagConstraints();
		c.gridx = 1;
		c.gridy = gridy;
		c.weightx = 1d;
		c.weighty = 0d;
		c.fill = GridBagConstraints.HORIZONTAL;
		JTextArea txtDescription = new JTextArea(3, 80);
		txtDescription.setText(description);
		txtDescription.setWrapStyleWord(true);
		txtDescription.setEditable(false);
		// The area is read-only and uses the panel's background, so the description reads like a
		// label.
		txtDescription.setBackground(getBackground());
		add(txtDescription, c);
		
		gridy++;
	}
}
