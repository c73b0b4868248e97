package xjava.environment;

/**
 * Access to the environment of the process.
 */
public class xEnv {

	/**
	 * The value of the environment variable name, with '/' as separator and a trailing '/',
	 * so callers can append a relative path directly; null when the variable is not set.
	 */
	public static String getEnv(String name) {
		String val = System.getenv(name);
		if (val == null) return null;
		// For example, C:\data becomes C:/data/.
		val = val.replace('\\', '/');
		return val.endsWith("/") ? val : val + "/";
	}
}
