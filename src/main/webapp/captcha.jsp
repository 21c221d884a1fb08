<%@ page import="java.util.*" %><%
// The challenge image of the captcha that this session must solve.
Map captcha = (Map) session.getAttribute("antibot.captcha");
if (captcha == null) {
	response.sendError(HttpServletResponse.SC_NOT_FOUND);
} else {
	response.setContentType("image/jpeg");
	response.getOutputStream().write((byte[]) captcha.get("challenge"));
}
%>