package ph.gov.ralsalor.noah.android.utils;

/**
 * String routines shared by the parsers
 */
public class StringHelper {

	/**
	 * Text of the buffer with line breaks and tabs removed and the ends trimmed
	 */
	public static String removeNewlines(StringBuffer sb) {
		return sb == null ? null : sb.toString().replace("\r", "").replace("\n", "").replace("\t", "").trim();
	}
}
