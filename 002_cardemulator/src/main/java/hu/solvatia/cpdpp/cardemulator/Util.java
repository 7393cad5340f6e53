package hu.solvatia.cpdpp.cardemulator;

public final class Util {

	// Hex string of the value, left-padded with zeros to at least two digits
	public static String intToHexStr(int i) {
		return String.format("%2s", Integer.toHexString(i)).replace(' ', '0');
	}
}
