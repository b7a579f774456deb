/*
 * Merges the listed XML property files from the classpath folder /properties into one static
 * Properties set, built on the first lookup and shared by all later ones. A key in a later file
 * replaces the same key from an earlier one, since putAll overwrites.
 */
package com.priralio.ltelcs.pcviewer.common.config;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PropertiesHelper {

	protected final Logger logger = LoggerFactory.getLogger(this.getClass());

	private static String[] propFiles = {
		"recording.props.xml",
		"digitalzoom.props.xml",
		"playlocalfile.props.xml",
		"platform.props.xml",
		"warning.props.xml",
		"player.props.xml",
		"facedetect.props.xml"
	};
	
	private static Properties props = null;
	
	public static String getProperty(String key) {
		
		if (props==null) {
			try {
				props = new Properties();
				
				for (String propsFile : propFiles) {
					props.putAll(loadFromXml(propsFile));
				}
				
			} catch (Exception e) {
			}
		}
		
		return props.getProperty(key);
	}

	public static String getProperty(String key, String defVal) {
		String v = getProperty(key);
		// Only an absent key falls back to defVal.
		if (v == null)
			return defVal;
		else
			return v;
	}
	
	protected static Properties loadFromXml(String fileName) throws IOException {
		// The leading slash resolves from the classpath root.
		String srcFile = "/properties/"+fileName;
		
		InputStream in = PropertiesHelper.class.getResourceAsStream(srcFile);
		
		Properties props = new Properties();
		props.loadFromXML(in);
		in.close();
		return props;
	}
	
}
