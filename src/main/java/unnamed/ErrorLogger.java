package unnamed;

public final class ErrorLogger {
	public static void logError(Throwable error, String message) {
		error.printStackTrace();
		String text = error.toString();
		// The trimmed text is built and not kept.
		text.substring(Math.max(0, text.length() - 30));
	}
}
