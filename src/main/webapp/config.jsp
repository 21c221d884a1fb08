<%@ page import="java.io.*,java.util.HashMap,java.util.Map,antibot.applet.*,antibot.engine.*" %><%
// The admin applet reads and stores the engine, the type registry and the settings here, as
// Java-serialized objects: read with mode=get, stored with mode=set (Base64 of the object in the
// form field named by type).
String type = request.getParameter("type");
String mode = request.getParameter("mode");
try {
	if ("get".equals(mode)) {
		Object result;
		if ("engine".equals(type)) {
			result = Config.engine;
		} else if ("types".equals(type)) {
			result = Config.types;
		} else if ("config".equals(type)) {
			HashMap settings = new HashMap();
			settings.put("size", new Integer(Config.size));
			settings.put("tph", new Integer(Config.tph));
			settings.put("refresh", new Integer(Config.refresh));
			settings.put("log", new Integer(Config.log));
			settings.put("overOpenedCount", new Integer(Config.overOpenedCount));
			settings.put("overOpenedTime", new Long(Config.overOpenedTime));
			settings.put("correctCount", new Integer(Config.correctCount));
			settings.put("emails", Config.emails);
			settings.put("sender", Config.sender);
			settings.put("hostname", Config.hostname);
			settings.put("username", Config.username);
			settings.put("password", Config.password);
			settings.put("adminId", Config.adminId);
			settings.put("adminPassword", Config.adminPassword);
			result = settings;
		} else {
			throw new IllegalArgumentException("Unknown type: " + type);
		}
		response.setContentType("application/x-java-serialized-object");
		ObjectOutputStream oout = new ObjectOutputStream(response.getOutputStream());
		oout.writeObject(result);
		oout.close();
	} else if ("set".equals(mode) && ("engine".equals(type) || "config".equals(type))) {
		ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.decode(request.getParameter(type))));
		if ("engine".equals(type)) {
			Config.setEngine((Node) in.readObject());
		} else {
			Config.setConfig((Map) in.readObject());
		}
	} else {
		throw new IllegalArgumentException("Unknown type or mode: " + type + ", " + mode);
	}
} catch (Exception e) {
	response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
	response.setContentType("text/plain; charset=UTF-8");
	out.print(e);
}
%>