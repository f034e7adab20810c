/*
 * Boots an Equinox framework once for the whole class. It first writes a temporary friends file,
 * names it in a system property, and adds a handler that captures the Activator logger's messages.
 * The tests then check the bundle through OSGi service lookups and HTTP POSTs to the friendsconfig
 * endpoint. The tests share the running framework and the property, so each test restores whatever
 * it changes.
 */
package net.galbenia.web.war.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.eclipse.core.runtime.adaptor.EclipseStarter;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

public class ActivatorTest {

	private static final String PROP = "net.galbenia.ajax.proxy.friendsCfgFile";
	private static final Logger LOG = Logger.getLogger(Activator.class.getName());
	/**
	 * Thread-safe list, because the handler appends to it while tests read it.
	 */
	private static final List<String> MESSAGES = new CopyOnWriteArrayList<>();
	private static List<String> startMessages;
	private static String friends;
	private static BundleContext context;

	@BeforeClass
	public static void startFramework() throws Exception {
		// Goes under target rather than the default temp directory, which the POST test uses for a
		// file that must be refused.
		File file = File.createTempFile("friends", ".properties", new File("target"));
		Files.writeString(file.toPath(), "friend=http://localhost:9443/jts\n");
		friends = file.getPath();
		// Set before startup, because the start test expects the activator to log this path while
		// starting.
		System.setProperty(PROP, friends);
		System.setProperty("osgi.syspath", new File("target/bundles").getAbsolutePath());
		// FINE, so that lower-level messages are also published to the capturing handler.
		LOG.setLevel(Level.FINE);
		LOG.addHandler(new Handler() {
			public void publish(LogRecord record) { MESSAGES.add(record.getMessage()); }
			public void flush() {}
			public void close() {}
		});
		context = EclipseStarter.startup(new String[] {"-configuration", "configuration"}, null);
		// Taken right after startup, so that the stop and restart in a later test cannot add to
		// what the start test checks.
		startMessages = List.copyOf(MESSAGES);
	}

	@AfterClass
	public static void stopFramework() throws Exception {
		EclipseStarter.shutdown();
		System.clearProperty(PROP);
	}

	private static int post(String query) throws Exception {
		// No body is written; only the method and the optional query string vary.
		HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost:8080/friendsconfig" + query).openConnection();
		connection.setRequestMethod("POST");
		return connection.getResponseCode();
	}

	@Test
	public void startLoadsFriendsFileAndRegistersConfigLocation() throws Exception {
		assertTrue(startMessages.contains("Friends config file updated: " + friends));
		// refs[0] assumes a registration exists; a null result would throw before any assertion.
		ServiceReference<?>[] refs = context.getAllServiceReferences("com.ibm.team.jfs.app.config.IDefaultConfigurationLocation", null);
		Object location = context.getService(refs[0]);
		URL url = (URL) location.getClass().getMethod("getLocation").invoke(location);
		assertTrue(url.toString().endsWith("teamserver.properties"));
	}

	@Test
	public void postReloadsFileFromPropertyOrParameter() throws Exception {
		try {
			assertEquals(200, post(""));
			// With the property naming a missing file, even a valid file parameter is expected to
			// fail.
			System.setProperty(PROP, friends + ".missing");
			assertEquals(500, post("?file=" + friends));
			System.clearProperty(PROP);
			// With no property and no parameter there is no file to load.
			assertEquals(500, post(""));
			// A readable file outside target is expected to be refused.
			assertEquals(500, post("?file=" + File.createTempFile("outside", ".properties")));
			// Once the property is cleared, the parameter alone is enough to succeed.
			assertEquals(200, post("?file=" + friends));
		} finally {
			// Restored in finally so that the shared property holds for other tests, whatever
			// their order.
			System.setProperty(PROP, friends);
		}
	}

	@Test
	public void stopUnregistersServlet() throws Exception {
		Bundle bundle = null;
		for (Bundle b : context.getBundles()) {
			// If no bundle matches, bundle stays null and the stop call below throws.
			if ("net.galbenia.web.war.config".equals(b.getSymbolicName())) {
				bundle = b;
			}
		}
		bundle.stop();
		try {
			// Stopping must unregister the servlet without logging this failure message.
			assertFalse(MESSAGES.contains("Exception unregister servlet"));
			assertEquals(404, post(""));
		} finally {
			// Restarted in finally so that later tests still reach the servlet.
			bundle.start();
		}
		// Confirms that the restart registers the servlet again.
		assertEquals(200, post(""));
	}

}
