/*
 * Checked exception that only forwards a message, and optionally a cause, to Exception's
 * constructors.
 */
package evremex.Android.Inspections;

public class StopSyncException extends Exception {

	private static final long serialVersionUID = 9209172737563367560L;

	public StopSyncException(String errorMessage) {
		super(errorMessage);
	}

	public StopSyncException(String errorMessage, Throwable pException) {
		super(errorMessage, pException);
	}

}
