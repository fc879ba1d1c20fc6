package test.com.filter;

/**
 * Power-line filter applied to live ECG: none, or the 50 Hz notch. The code is what settings
 * store.
 */
public enum FilterMode {
	NO(0), _50HZ(1);

	public final int code;

	FilterMode(int code) {
		this.code = code;
	}

	/**
	 * An unknown code gives NO.
	 */
	public static FilterMode fromCode(int code) {
		for (FilterMode mode : values()) {
			if (mode.code == code) {
				return mode;
			}
		}
		return NO;
	}
}
