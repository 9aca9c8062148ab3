/*
 * Checked exception whose message always states that no HTTP redirection occurred.
 */
package cam.cl.mobile.parksense;

public class NoRedirectException extends Exception {

	private static final long serialVersionUID = -1365573816435771518L;

	public NoRedirectException() {
		super("No http redirection");
	}

}
