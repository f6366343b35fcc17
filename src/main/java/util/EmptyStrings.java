/*
 * Static helpers for a shared empty string, hex conversion between strings, hex text and byte
 * arrays, and reversing byte arrays. The only state is the mutable empty field.
 */
package util;

public class EmptyStrings {
	/**
	 * Public and non-final, so getEmptyString returns whatever a caller last assigned; EMPTY
	 * cannot change.
	 */
	public static String empty = "";
	public static final String EMPTY = "";
	public static String stringToHex(String str) {

		char[] chars = str.toCharArray();

		StringBuilder hex = new StringBuilder();
		int len = chars.length;
		for (int i = 0; i < len; i++) {
			// No padding is added: 'A' gives "41" but '\n' gives "a". hexToString reads the result
			// back correctly only when every char is in 0x10..0xFF.
			hex.append(Integer.toHexString((int) chars[i]));
		}

		return hex.toString();
	}

	public static String hexToString(String hex) {

		StringBuilder hexStringBuilder = new StringBuilder();
		StringBuilder sb = new StringBuilder();

		// Two digits are read per char, and an odd trailing digit is skipped: "414" gives "A".
		for (int i = 0; i < hex.length() - 1; i += 2) {
			String output = hex.substring(i, (i + 2));
			int decimal = Integer.parseInt(output, 16);
			hexStringBuilder.append((char) decimal);

			sb.append(decimal);
		}

		return hexStringBuilder.toString();
	}

	public static byte[] hexString2Bytes(String hexstr) {
		// Each byte takes two hex chars, so a trailing odd char is dropped.
		byte[] b = new byte[hexstr.length() / 2];
		byte[] bytes = hexstr.getBytes();
		for (int i = 0; i < b.length; i++) {
			b[i] = uniteBytes(bytes[i * 2],
					bytes[i * 2 + 1]);
		}
		return b;
	}

	public static byte uniteBytes(byte src0, byte src1) {
		// Byte.decode turns one hex digit into 0..15, and a non-hex char throws
		// NumberFormatException. For '4' and '1': (4 << 4) ^ 1 = 0x41.
		byte _b0 = Byte.decode("0x" + new String(new byte[] { src0 }))
				.byteValue();
		_b0 = (byte) (_b0 << 4);
		byte _b1 = Byte.decode("0x" + new String(new byte[] { src1 }))
				.byteValue();
		byte ret = (byte) (_b0 ^ _b1);
		return ret;
	}

	public static String getHexString(byte[] b) {
		String result = null;
		if (b == null)
			result = null;
		else {
			result = "";
			// Adding 0x100 forces three digits, and substring(1) keeps two with a leading zero:
			// 0x0A becomes "10a", which gives "0a". A null array gives null, and an empty one
			// gives "".
			for (int i = 0; i < b.length; i++)
				result += Integer.toString((b[i] & 0xff) + 0x100, 16)
						.substring(1);
		}
		return result;
	}
	
	public static byte[] revertByteArray(byte[] b){
		int l = b.length;
		byte[] bb = new byte[l];
		// Fills a new array from the end, so the input is left unchanged.
		for(int i =0;i<l;i++){
			bb[i] = b[l - i - 1];
		}
		return bb;
		
	}
	
	public static String getEmptyString(){
		return empty;
	}
}
