/*
 * Keeps string settings in a map and persists them as a Java Properties file under the relative
 * "config" directory. savePropertise writes a map there, and loadProperties replaces the held map
 * with the file's contents.
 */
package mview.plugin.mod;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class ConfigArchiver {
	private String _strConfigDir = "config";
	private String _strFileName = "configTemporary.properties";
	/**
	 * Shared by reference through getConfigMap and setConfigMap; loadProperties swaps in a new
	 * map, so references taken earlier stop seeing updates.
	 */
	private Map<String, String> _mapConfig = new HashMap<String, String>();

	public ConfigArchiver(String strFileNameWithExt) {
		_strFileName = strFileNameWithExt;
	}

	public void setConfigFileName(String strFileNameWithExt) {
		_strFileName = strFileNameWithExt;
	}

	public String getConfigFileName() {
		return _strFileName;
	}

	public Map<String, String> getConfigMap() {
		return _mapConfig;
	}

	public void setConfigMap(Map<String, String> mapConfig) {
		_mapConfig = mapConfig;
	}

	public void setConfigItem(String strKey, String strValue) {
		_mapConfig.put(strKey, strValue);
	}

	/**
	 * Returns null when the key is absent.
	 */
	public String getConfigValue(String strKey) {
		String strResult = null;
		if (_mapConfig.containsKey(strKey)) {
			strResult = _mapConfig.get(strKey);
		}
		return strResult;
	}

	/**
	 * Relative to the working directory, e.g. "config/configTemporary.properties" with the default
	 * name.
	 */
	public String getConfigDir() {
		return _strConfigDir + "/" + _strFileName;
	}

	public void savePropertise() {
		savePropertise(_mapConfig);
	}

	/**
	 * Creates the directory when needed and overwrites any existing file. A null key or value
	 * makes Properties.setProperty throw NullPointerException, which this catch does not cover.
	 */
	public void savePropertise(Map<String, String> mapConfig) {
		try {
	    	 File folder = new File(_strConfigDir);
	    	 if(!folder.exists()) {
	    		 folder.mkdirs();
	    	 }
			try (OutputStream output = new FileOutputStream(getConfigDir())) {
				Properties prop = new Properties();
				mapConfig.forEach((key, value) -> {
					prop.setProperty(key, value);
				});
				prop.store(output, null);
			}
		} catch (IOException io) {
			io.printStackTrace();
		}
	}

	/**
	 * Reads every entry as a string pair; the previous map contents are discarded even when the
	 * file cannot be opened.
	 */
	public Map<String, String> loadProperties() {
		_mapConfig = new HashMap<String, String>();
		try (InputStream input = new FileInputStream(getConfigDir())) {
			Properties prop = new Properties();
			prop.load(input);
			prop.forEach((key, value) -> {
				String strKey = key.toString();
				String strValue = value.toString();
				_mapConfig.put(strKey, strValue);
			});
		} catch (IOException e) {
			// an unreadable or missing file leaves the map empty
		}
		return _mapConfig;
	}

}
