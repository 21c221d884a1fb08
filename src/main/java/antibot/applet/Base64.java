package antibot.applet;

/**
 * 직렬화한 객체를 폼 필드로 주고받기 위한 Base64 인코딩과 디코딩이다.<br>
 * 애플릿이 인코딩하여 보내고, 서버의 JSP 페이지가 디코딩한다.
 */
public class Base64 {
	public static char[] encode(byte[] data) {
		return java.util.Base64.getEncoder().encodeToString(data).toCharArray();
	}

	public static byte[] decode(String data) {
		return java.util.Base64.getDecoder().decode(data);
	}
}
