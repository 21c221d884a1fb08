<%@ page contentType="text/plain; charset=UTF-8" import="java.util.*,antibot.engine.*" %><%
// The log lines between start and end (epoch ms), one a line.
try {
	CaptchaGenerator generator = (CaptchaGenerator) application.getAttribute("generator");
	List logs = generator.getLogs(Long.parseLong(request.getParameter("start")), Long.parseLong(request.getParameter("end")));
	for (Iterator i = logs.iterator(); i.hasNext();) {
		out.println(i.next());
	}
} catch (Exception e) {
	response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
	out.print(e);
}
%>