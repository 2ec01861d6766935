/*
 * Prints a string or an int to standard output, but only while debugEnabled, which starts true, is
 * set.
 */
package unnamed;

public final class Log {
	public static boolean debugEnabled = true;

	public static void log(String s) {
		if (debugEnabled) {
			System.out.println(s);
		}
	}

	public static void log(int i) {
		if (debugEnabled) {
			System.out.println(i);
		}
	}
}
