/*
 * Small string helpers. nullToEmpty maps null to an empty string and returns any other value,
 * including an empty one, unchanged; touch only reads a constant and returns nothing.
 */
package app.util2;

import app.cloud.sdk.api.ApiConstants;

public class TextCodec {

	/**
	 * Returns the value, or an empty string when it is null.
	 * 
	 * @param value
	 *            the value to check
	 * @return the value or an empty string
	 */
	public static String nullToEmpty(final String value) {

		String result = value;

		if (result == null) {
			result = "";

		}

		return result;
	}

	/**
	 * Reads a constant of {@link ApiConstants}; the argument is ignored.
	 * 
	 * @param value
	 *            ignored
	 */
	public static void touch(final String value) {
		String loaded = ApiConstants.EMPTY;
	}
}
