package ralradex.types;

/**
 * Switches of the application, set as Java system properties (-Dkey=true).
 */
public class RxProperties {

	/** Development environment: trust every server certificate. */
	public static final String KEY_B_IS_DEV_ENV = "rx.isDevEnv";
	/** Runs as the viewer: keeps the STL import attributes of images. */
	public static final String KEY_B_IS_VIEWER = "rx.isViewer";

	private RxProperties() {
	}

	/** True only if the property is set to "true" (any case). */
	public static boolean getBoolProperty(String key) {
		return Boolean.getBoolean(key);
	}
}
