package syrefen.sync.util;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class Util {

	/**
	 * Copies the file, replacing the destination if it is already there.
	 */
	public static void copyFile(File in, File out) throws IOException {
		Files.copy(in.toPath(), out.toPath(), StandardCopyOption.REPLACE_EXISTING);
	}

	/**
	 * The five default table column widths: the window width shared out equally, e.g. 960 gives
	 * 192 each.
	 */
	public static int[] getTableColumnsFromWindowWidth(int width) {
		int[] columns = new int[5];
		for (int i = 0; i < columns.length; i++) {
			// Integer division drops the remainder: 962 gives 192 each, leaving 2 pixels
			// unassigned. Widths under 5 give zeros.
			columns[i] = width / columns.length;
		}
		return columns;
	}
}
