package antibot.applet;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.JFormattedTextField;

/**
 * 날짜 하나를 yyyy.MM.dd 형식으로 입력받는 필드입니다.
 */
public class DateChooser extends JFormattedTextField {
	private static final long serialVersionUID = -3279263517442390114L;

	public DateChooser() {
		super(new SimpleDateFormat("yyyy.MM.dd"));
		setColumns(8);
	}

	public void setDate(Date date) {
		setValue(date);
	}

	/**
	 * 올바른 날짜가 입력되어 있지 않으면 null 을 반환합니다.
	 */
	public Date getDate() {
		try {
			commitEdit();
		} catch (ParseException e) {
			return null;
		}
		return (Date) getValue();
	}
}
