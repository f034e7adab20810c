// Stand-in for the host server's API, which no registry serves: the members this bundle calls.
package com.ibm.team.jfs.app.config;

import java.net.URL;

public interface IDefaultConfigurationLocation {

	URL getLocation();

}
