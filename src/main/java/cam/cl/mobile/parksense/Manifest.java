package cam.cl.mobile.parksense;

/** 
 * Simple class to build a Manifest interface similar to that created by Android on project
 * build.
 */
public final class Manifest {

	/**
	 * Permission name strings; the value is the package name plus the permission suffix.
	 */
	public static final class permission {
		public static final String C2D_MESSAGE = "cam.cl.mobile.parksense.permission.C2D_MESSAGE";

	}

}
