<%@ page contentType="text/html; charset=UTF-8" import="antibot.engine.*" %><%
// A protected page: a visitor who opens it too fast must solve the session's captcha first.
CaptchaGenerator generator = (CaptchaGenerator) application.getAttribute("generator");
String ip = request.getRemoteAddr();
String answer = request.getParameter("answer");
if (answer != null) {
	if (AntibotUtils.isCorrect(session, generator, answer)) {
		generator.log(1, "Captcha solved: " + ip);
	} else {
		generator.log(2, "Wrong captcha answer: " + ip);
		if (AntibotUtils.isOverCount(session)) {
			generator.log(3, "Too many wrong captcha answers: " + ip);
			generator.report("[AntiBot] Too many wrong captcha answers", "IP address: " + ip, null);
		}
	}
}
if (AntibotUtils.isOverOpened(application, ip)) {
	generator.log(2, "Page opened too often from one address: " + ip);
}
if (AntibotUtils.isOverOpened(session, generator)) {
	generator.log(1, "Captcha shown: " + ip);
%>
<html>
<head><title>AntiBot</title></head>
<body>
<p>페이지를 너무 자주 열었습니다. 그림의 글자를 입력하세요.</p>
<img src="captcha.jsp?<%= System.currentTimeMillis() %>" alt="captcha">
<form method="post" action="index.jsp">
<input type="text" name="answer">
<input type="submit" value="확인">
</form>
</body>
</html>
<% } else { %>
<html>
<head><title>AntiBot</title></head>
<body>
<p>보호된 페이지입니다.</p>
</body>
</html>
<% } %>
