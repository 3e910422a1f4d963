/*
 * Null-tolerant string checks, where null and "" are both treated as empty.
 */
package app.util;

public class StringUtils {
	
	public static boolean isNumeric(String value){
	  if (isEmpty(value)) return false;
	    // Digits with an optional fractional part: "12.5" matches, "-1" and ".5" do not.
	    return value.matches("\\d+(?:\\.\\d+)?");
	}
	
	public static boolean isEmpty(String s) {
		return s == null || s.length() == 0;
	}
	
	public static String nullToEmpty(String s) {
		return s != null ? s : "";
	}
}
