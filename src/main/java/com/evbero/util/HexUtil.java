/*
 * Static helpers that turn hex and binary text into bytes or hex text, and that convert
 * temperatures, rounded half up, to whole numbers.
 */
package com.evbero.util;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Conversions the control screens use to build and read the controller's frames.
 */
public class HexUtil {

	/** "550b" becomes { 0x55, 0x0b }. */
	public static byte[] HexString2Bytes(String hex) {
		// Two characters make one byte, so the last character of an odd-length string is ignored.
		byte[] bytes = new byte[hex.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = uniteBytes((byte) hex.charAt(2 * i), (byte) hex.charAt(2 * i + 1));
		}
		return bytes;
	}

	/** Joins two hex digit characters into one byte: '1', 'c' give 0x1c. */
	public static byte uniteBytes(byte high, byte low) {
		return (byte) ((Character.digit(high, 16) << 4) | Character.digit(low, 16));
	}

	/** "01001000" becomes "48". */
	public static String binaryString2hexString(String binary) {
		// Leading zeros are dropped: "00001010" gives "a", not "0a".
		return Integer.toHexString(Integer.parseInt(binary, 2));
	}

	public static int StringToInt(String value) {
		return Integer.parseInt(value.trim());
	}

	/** Rounded to scale decimals, half up, then given as a whole number. */
	public static int centigrade2Fahrenheit(double centigrade, int scale) {
		return round(centigrade * 9 / 5 + 32, scale);
	}

	public static int fahrenheit2Centigrade(double fahrenheit, int scale) {
		return round((fahrenheit - 32) * 5 / 9, scale);
	}

	private static int round(double value, int scale) {
		// intValue then drops whatever decimals scale kept: 37.78 at scale 1 becomes 37.8 and then
		// 37, while at scale 0 it becomes 38.
		return new BigDecimal(value).setScale(scale, RoundingMode.HALF_UP).intValue();
	}
}
