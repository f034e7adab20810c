/*
 * Supplies the default configuration location as the teamserver.properties resource, found through
 * the Activator's class loader.
 */
package net.galbenia.web.war.config;

import com.ibm.team.jfs.app.config.IDefaultConfigurationLocation;

import java.net.URL;

public class DefaultJazzUIConfigLocation implements IDefaultConfigurationLocation {

	public URL getLocation() {
		return Activator.class.getClassLoader().getResource("/teamserver.properties");
	}

}
