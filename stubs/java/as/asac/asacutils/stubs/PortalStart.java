// Portal stand-in (stubs/): stands in for the portal host: the start.
package as.asac.asacutils.stubs;

import java.io.File;
import java.util.EnumSet;

import javax.servlet.SessionTrackingMode;

import org.apache.catalina.Context;
import org.apache.catalina.Wrapper;
import org.apache.catalina.startup.Tomcat;
import org.apache.tomcat.util.scan.StandardJarScanFilter;
import org.apache.tomcat.util.scan.StandardJarScanner;

/**
 * The start: stands in for the portal that hosts the portlet. It boots the stand-in with a seed and
 * serves the portlet's page from an embedded Tomcat on localhost (port: the setting standin.port).
 * The view's JSPs are the bundle's own, under META-INF/resources.
 */
public class PortalStart {

	public static final int PORT = Integer.getInteger("standin.port", 8080);

	public static void main(String[] args) throws Exception {
		try {
			Tomcat tomcat = start(new File((args.length > 0) ? args[0] : "stubs/seed.json"), PORT);
			System.out.println("Portal stand-in serving http://localhost:" + PORT + "/");
			tomcat.getServer().await();
		}
		catch (Throwable t) {
			t.printStackTrace();
			System.exit(1);
		}
	}

	public static Tomcat start(File seed, int port) throws Exception {
		PortalStandIn.start(seed);

		Tomcat tomcat = new Tomcat();
		tomcat.setBaseDir(java.nio.file.Files.createTempDirectory("tomcat").toString());
		tomcat.setPort(port);
		tomcat.getConnector().setProperty("address", "localhost");
		tomcat.getConnector().setURIEncoding("UTF-8");
		File resources = new File(PortalStart.class.getClassLoader().getResource("META-INF/resources/view.jsp").toURI()).getParentFile();
		Context context = tomcat.addWebapp("", resources.getAbsolutePath());
		StandardJarScanner jarScanner = (StandardJarScanner)context.getJarScanner();
		StandardJarScanFilter jarScanFilter = new StandardJarScanFilter();
		jarScanFilter.setTldSkip("*");
		jarScanFilter.setTldScan("pluto-taglib*.jar");
		jarScanFilter.setPluggabilitySkip("*");
		jarScanner.setJarScanFilter(jarScanFilter);
		context.addServletContainerInitializer((classes, servletContext) -> servletContext.setSessionTrackingModes(EnumSet.of(SessionTrackingMode.COOKIE)), null);
		Wrapper wrapper = Tomcat.addServlet(context, "portal", new PortalServlet());
		wrapper.setLoadOnStartup(1);
		context.addServletMappingDecoded("", "portal");
		context.addServletMappingDecoded("/standin/*", "portal");
		tomcat.start();
		return tomcat;
	}

}
