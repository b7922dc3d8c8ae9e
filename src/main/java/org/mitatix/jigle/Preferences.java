package org.mitatix.jigle;

import java.util.Properties;

/**
 * The user's settings, read once from jigle.properties on the classpath.
 */
public class Preferences
{
	private static Properties properties;
	
	private Preferences(){}
	
	/**
	 * @return the setting, or null when it is unset
	 */
	public static synchronized String getProperty(String key)
	{
		// Loaded on the first call; a missing file becomes empty properties, so the load is not
		// retried and every key gives null.
		if (properties == null)
		{
			properties = JiGLE.loadPropertiesFile("jigle.properties");
			if (properties == null)
			{
				properties = new Properties();
			}
		}
		return properties.getProperty(key);
	}
}
