<%@ page import="java.io.*,java.util.Map,antibot.applet.*,antibot.engine.*" %><%
// Draws one captcha from the engine tree that the applet posts (Base64 of a serialized Node in
// the field engine), without touching the pool.
try {
	Node node = (Node) new ObjectInputStream(new ByteArrayInputStream(Base64.decode(request.getParameter("engine")))).readObject();
	CaptchaGenerator generator = (CaptchaGenerator) application.getAttribute("generator");
	Map captcha = generator.getCaptcha(node);
	if (captcha == null) {
		throw new IllegalStateException("This engine cannot draw a captcha.");
	}
	response.setContentType("image/jpeg");
	response.getOutputStream().write((byte[]) captcha.get("challenge"));
} catch (Exception e) {
	response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
	response.setContentType("text/plain; charset=UTF-8");
	out.print(e);
}
%>