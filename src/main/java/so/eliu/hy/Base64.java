package so.eliu.hy;

/**
 * Decodes the Base64 text the map service returns for each coordinate.
 */
public class Base64 {

	/**
	 * @return the decoded text, or null when src is not Base64
	 */
	public static String decode(String src) {
		try {
			return new String(android.util.Base64.decode(src, android.util.Base64.DEFAULT));
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			return null;
		}
	}
}
