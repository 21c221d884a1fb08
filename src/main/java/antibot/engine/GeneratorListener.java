package antibot.engine;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

/**
 * Creates the web app's one CaptchaGenerator from the context parameters of web.xml and hands it
 * to the pages as the application attribute "generator".
 */
public class GeneratorListener implements ServletContextListener {
	public void contextInitialized(ServletContextEvent event) {
		ServletContext context = event.getServletContext();
		try {
			context.setAttribute("generator", new CaptchaGenerator(
					context.getInitParameter("server"),
					Integer.parseInt(context.getInitParameter("port")),
					context.getInitParameter("dbPath"),
					context.getInitParameter("dbName"),
					context.getInitParameter("user"),
					context.getInitParameter("password")));
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		}
	}

	public void contextDestroyed(ServletContextEvent event) {
	}
}
