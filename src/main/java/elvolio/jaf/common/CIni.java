package elvolio.jaf.common;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

/**
 * Settings read once from the classpath file jaf.ini (KEY=value lines).
 */
public class CIni
{
	static final Properties ini = new Properties();

	static {
		try (InputStream in = CIni.class.getResourceAsStream("/jaf.ini")) {
			ini.load(new InputStreamReader(in, StandardCharsets.UTF_8));
		} catch (Exception e) {
			ILogger.log.error("jaf.ini not read: " + e);
		}
	}

	/** The value of key, or "" when it is absent. */
	public static String getString(String key) {
		return ini.getProperty(key, "");
	}

	public static CParam getParam(String key) {
		return new CParam(ini.getProperty(key));
	}
}
