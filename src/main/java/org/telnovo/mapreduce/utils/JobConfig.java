/*
 * Lazily builds one shared JobConfig from the "job" resource bundle, reading file.offset and
 * location.debug. The lock makes concurrent first calls create a single instance.
 */
package org.telnovo.mapreduce.utils;

import java.util.Locale;
import java.util.ResourceBundle;

public class JobConfig {
	private static byte[] lock = new byte[0];
	private static JobConfig instance = null;
	private static ResourceBundle config = null;
	private boolean isDebug = false;
	/**
	 * The default of 256 is replaced by file.offset in init. A missing key throws
	 * MissingResourceException before instance is set, so it stays null.
	 */
	private int offset = 256;

	private JobConfig() {
	}

	public static JobConfig init() {
		synchronized (JobConfig.lock) {
			if (instance == null) {
				JobConfig jobConfig = new JobConfig();
				config = ResourceBundle.getBundle("job", Locale.getDefault());
				jobConfig.setOffset(Integer.valueOf(config.getString("file.offset")));
				jobConfig.setDebug(Boolean.valueOf(config.getString("location.debug")));
				instance = jobConfig;

			}
			return instance;
		}
	}

	public boolean isDebug() {
		return isDebug;
	}

	public void setDebug(boolean isDebug) {
		this.isDebug = isDebug;
	}

	public int getOffset() {
		return offset;
	}

	public void setOffset(int offset) {
		this.offset = offset;
	}

}
