/*
 * Turns card ids into hex and builds or checks the attendance code that binds a card to an
 * employee, so a record counts only on the card it was written for.
 */
package crystal.nfcattendance.util;

import java.nio.charset.Charset;

/**
 * Card helpers. An enrolled card holds the record "attendance:" + createCode(cardId,
 * employeeCode), where the code is the card ID in hex, a ':' and the employee code, e.g.
 * "04A1B2C3:EMP001". Hex has no ':', so the first ':' ends the card ID.
 */
public class Util {

	public static final char SEPARATOR = ':';

	private static final char[] HEX = "0123456789ABCDEF".toCharArray();

	/**
	 * Two upper-case hex digits per byte, no separators: {0x04, (byte) 0xA1} gives "04A1".
	 */
	public static String bytesToHex(byte[] bytes) {
		char[] chars = new char[bytes.length * 2];
		for (int i = 0; i < bytes.length; i++) {
			// The shift sign-extends a negative byte, and & 0x0F keeps only the high nibble. For
			// example, (byte) 0xA1 >> 4 is -6, which masks to 0xA and gives 'A'.
			chars[i * 2] = HEX[(bytes[i] >> 4) & 0x0F];
			chars[i * 2 + 1] = HEX[bytes[i] & 0x0F];
		}
		return new String(chars);
	}

	/**
	 * The code written to a card: the card ID in hex, ':' and the employee code.
	 */
	public static String createCode(byte[] tagId, String employeeCode) {
		return bytesToHex(tagId) + SEPARATOR + employeeCode;
	}

	/**
	 * Reads back a code made by createCode: the employee code when the code was made for the card
	 * with tagId, else null (another card's code, or no card ID part).
	 */
	public static String getEmployeeCode(byte[] tagId, String code) {
		String prefix = bytesToHex(tagId) + SEPARATOR;
		// A null code, or one that starts with another card's hex id, gives null. An empty tagId
		// makes the prefix just ':', so only codes beginning with ':' pass.
		if (code == null || !code.startsWith(prefix))
			return null;
		// Everything after the prefix is the employee code, which may itself contain ':'.
		// "04A1:EMP:1" read on card 04A1 gives "EMP:1".
		return code.substring(prefix.length());
	}

	/**
	 * The text's UTF-8 bytes.
	 */
	public static byte[] getBytes(String text) {
		return text.getBytes(Charset.forName("UTF-8"));
	}
}
