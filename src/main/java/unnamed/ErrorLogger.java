/*
 * Logs a failure by printing the throwable's stack trace to standard error.
 */
package unnamed;

public final class ErrorLogger {
	public static void logError(Throwable error, String message) {
		error.printStackTrace();
	}
}
