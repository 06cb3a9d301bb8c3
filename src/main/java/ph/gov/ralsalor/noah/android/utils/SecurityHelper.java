package ph.gov.ralsalor.noah.android.utils;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Security helper class that will include different methods/routines for
 * handling of security issues (i.e. encryption).
 * 
 */
public class SecurityHelper {
	/**
	 * Encrypt to MD5 an input string
	 * 
	 * @param s
	 * @return
	 */
	public static String encryptToMD5(String s) {
		String md5 = "";
		
		try {
			MessageDigest digest = java.security.MessageDigest
					.getInstance("MD5");
			byte[] utf8_bytes = s.getBytes();

			digest.update(utf8_bytes, 0, utf8_bytes.length);
			
			BigInteger md5Int = new BigInteger(1, digest.digest());

			md5 = String.format("%032x", md5Int);
		} catch (NoSuchAlgorithmException e) {
			LogHelper.e("MD5 encryption error", e);
		}
		
		return md5;
	}
}
