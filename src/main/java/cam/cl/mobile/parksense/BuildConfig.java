package cam.cl.mobile.parksense;

public final class BuildConfig {
	/**
	 * whether the build is debuggable
	 */
	public final static boolean DEBUG = false;
}
