// Stand-in for the host server's API, which no registry serves: the members this bundle calls.
// A friends configuration maps each friend server's name to its URL.
package com.ibm.team.jfs.app.friendsconfig;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class FriendsConfig {

	private static FriendsConfig current;

	private final Properties friends = new Properties();

	public static FriendsConfig getFriendsConfig(InputStream in) throws IOException {
		FriendsConfig config = new FriendsConfig();
		config.friends.load(in);
		current = config;
		return config;
	}

}
