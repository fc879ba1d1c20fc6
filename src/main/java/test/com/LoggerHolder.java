package test.com;

/**
 * Holds the shared FileLogger; fileLogger stays null until a log file is opened.
 */
public final class LoggerHolder {
	private static final LoggerHolder INSTANCE = new LoggerHolder();
	public FileLogger fileLogger;

	public static LoggerHolder instance() {
		return INSTANCE;
	}
}
