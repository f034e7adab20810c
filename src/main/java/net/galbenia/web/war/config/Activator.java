/*
 * Prepares the server configuration when the plugin bundle starts. It registers a default
 * configuration location if none is available, turns on direct proxy mode, registers a servlet at
 * /friendsconfig and loads the friends configuration from the file named by a bundle property. The
 * servlet lets a running server reload that configuration on POST. Stop unregisters the servlet
 * before the plugin stops. Errors in these steps are logged instead of thrown, except ThreadDeath,
 * which is always rethrown.
 */
package net.galbenia.web.war.config;

import com.ibm.team.jfs.app.config.IDefaultConfigurationLocation;
import com.ibm.team.jfs.app.friendsconfig.FriendsConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.galbenia.ajax.service.internal.http.ProxyHandler;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.core.runtime.Plugin;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.service.http.HttpService;

public class Activator extends Plugin {
	
	private static final String FILE_PARAM = "file"; //$NON-NLS-1$
	private static final String FRIENDSCFG_SERVLET = "/friendsconfig"; //$NON-NLS-1$
	private static final String  PROP_FRIENDS_CFG_FILE = "net.galbenia.ajax.proxy.friendsCfgFile"; //$NON-NLS-1$   	
	private static final Log LOG = LogFactory.getLog(Activator.class);
    

	public void start(final BundleContext context) throws Exception {
		super.start(context);	
		
        ServiceReference ref = context.getServiceReference(IDefaultConfigurationLocation.class.getName());
		// A default location is registered only when no service reference exists or its service
		// can't be obtained, so an existing provider is kept.
		if (ref == null || context.getService(ref) == null) {
			context.registerService(
					IDefaultConfigurationLocation.class.getName(),
					new DefaultJazzUIConfigLocation(), null);
		}		

		// Enable direct proxy mode
		ProxyHandler.setDirectProxyMode(true);

		// Register FriendsConfig updater servlet
		try {
			ServiceReference serviceReference = context.getServiceReference(HttpService.class.getName());
			HttpService service = (HttpService) context.getService(serviceReference);
			service.registerServlet(FRIENDSCFG_SERVLET, new FriendsConfigServlet(), null, null);
		} catch (ThreadDeath t) {
			// ThreadDeath is rethrown so the catch-all below does not swallow the ending of a
			// thread.
			throw t;
		} catch (Throwable t) {
			LOG.error("Exception registering servlet", t); //$NON-NLS-1$
		}
		
		// Load the friendsCfgFile named by the bundle property, if set
		try {
			String filename = getBundle().getBundleContext().getProperty(PROP_FRIENDS_CFG_FILE);
			// When the property is unset, nothing is loaded at startup, and the configuration can
			// only come from a POST to the servlet.
			if (filename != null) {
				FriendsConfig.getFriendsConfig(new FileInputStream(filename));
				LOG.debug("Friends config file updated: " + filename); //$NON-NLS-1$
			}
		} catch (ThreadDeath t) {
			throw t;
		} catch (Throwable t) {
			LOG.error("Exception initializing FriendsConfig", t); //$NON-NLS-1$
		}

	}

	public void stop(BundleContext context) throws Exception {
		// Unregister FriendsConfig updater servlet
		try {
			ServiceReference serviceReference = context.getServiceReference(HttpService.class.getName());
			// If no HTTP service is present at stop, there is nothing to unregister.
			if (serviceReference != null) {
				HttpService service = (HttpService) context.getService(serviceReference);
				service.unregister(FRIENDSCFG_SERVLET);
			}
		} catch (ThreadDeath t) {
			throw t;
		} catch (Throwable t) {
			LOG.error("Exception unregister servlet", t); //$NON-NLS-1$
		}
		super.stop(context);
	}
	
	/**
	 *  Allow a running server to update its config (friendsCfgFile).
	 */
	private class FriendsConfigServlet extends HttpServlet {

		protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
			try {
				String filename = null;
				String paramFilename = req.getParameter(FILE_PARAM);
				String propFilename = getBundle().getBundleContext().getProperty(PROP_FRIENDS_CFG_FILE);
				// The bundle property always wins. A file parameter sent alongside it only
				// triggers a warning and is ignored.
				if (propFilename != null) {
					filename = propFilename;
					if (paramFilename != null) {
						LOG.warn("Filename specified in both bundle properies and in the URL"); //$NON-NLS-1$
					}
				} else if (paramFilename != null) {
					filename = paramFilename;
					// Only a path taken from the request is checked. Its canonical form must start
					// with the canonical working folder plus a separator. With working folder
					// /srv, "cfg/f.xml" resolves to /srv/cfg/f.xml and is accepted. "../etc/f.xml"
					// resolves to /etc/f.xml and is rejected, and the catch below turns that into
					// a 500. The separator stops a sibling folder such as /srv2 from matching.
					if (!new File(filename).getCanonicalPath().startsWith(new File("").getCanonicalPath() + File.separator)) {
						throw new IOException("File outside the working folder: " + filename); //$NON-NLS-1$
					}
				} else {
					LOG.error("Expected parameter: file not found in in URL"); //$NON-NLS-1$
					// With neither source giving a filename, the request ends with a 500 and no
					// reload.
					resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
					return;
				}

				FriendsConfig.getFriendsConfig(new FileInputStream(filename));
				LOG.debug("Friends config file updated: " + filename);  //$NON-NLS-1$
			} catch (ThreadDeath t) {
				throw t;
			} catch (Throwable t) {
				LOG.error("Exception initializing FriendsConfig: ", t); //$NON-NLS-1$
				resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			}
			resp.setStatus(HttpServletResponse.SC_OK);
		}
	}

}
