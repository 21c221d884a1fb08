/*
 * Stand-in for the browser's Java plug-in, which no longer runs: it creates the applet class it is
 * given, hands it an AppletStub, puts it in a window and calls init() and start().
 * Usage: AppletHost <applet class> [name=value ...]; the pairs are the applet parameters, and
 * codeBase is also the applet's code base and document base.
 */
package plugin;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.net.URL;
import java.util.Properties;

import javax.swing.JFrame;

public class AppletHost {
	public static void main(String[] args) throws Exception {
		Applet applet = (Applet) Class.forName(args[0]).newInstance();
		final Properties params = new Properties();
		for (int i = 1; i < args.length; i++) {
			int eq = args[i].indexOf('=');
			params.setProperty(args[i].substring(0, eq), args[i].substring(eq + 1));
		}
		final URL base = params.getProperty("codeBase") == null ? null : new URL(params.getProperty("codeBase"));
		applet.setStub(new AppletStub() {
			public boolean isActive() {
				return true;
			}

			public URL getDocumentBase() {
				return base;
			}

			public URL getCodeBase() {
				return base;
			}

			public String getParameter(String name) {
				return params.getProperty(name);
			}

			public AppletContext getAppletContext() {
				return null;
			}

			public void appletResize(int width, int height) {
			}
		});
		JFrame frame = new JFrame(args[0]);
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		frame.getContentPane().add(applet);
		frame.setSize(1000, 700);
		applet.init();
		applet.start();
		frame.setVisible(true);
	}
}
