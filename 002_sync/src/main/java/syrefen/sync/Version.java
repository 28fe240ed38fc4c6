/*
 * Reports the program's version number, which is always zero.
 */
package syrefen.sync;

public class Version {
	public static int getVersion() {
		return 0;
	}
}
