/*
 * Tests the settings menu, each test starting without NLiveSyncSetting.xml and without the
 * noupdate marker file. Closing the window writes the settings file, and the tests read it as
 * plain text to check what was saved. The batch read test restarts the window to show that saved
 * values are loaded again and written back unchanged.
 */
package syrefen.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JTextField;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The settings menu and the version-check box. */
public class SettingsTest {
	/**
	 * Relative to the working folder, which the program also uses for its settings.
	 */
	static final Path SETTINGS = Path.of("NLiveSyncSetting.xml");

	@Before
	public void freshFolder() {
		SETTINGS.toFile().delete();
		new File("noupdate").delete();
	}

	@After
	public void closeWindows() {
		Gui.disposeAll();
	}

	@Test
	public void noConfirmReplacesAnExistingFileWithoutAsking() throws Exception {
		MainWindow window = Gui.start();
		// With no-confirm on, choose alone completes the write, since no replace question appears.
		Gui.click(Gui.menu(window, "確認せずに上書き(C)"));
		Gui.open(window, Gui.nlr("nlr.xml", ListsTest.NLR_USERS));
		File out = new File("replaced.xml");
		Files.writeString(out.toPath(), "old");
		Gui.click(Gui.menu(window, "書き込み(O)"));
		Gui.choose(out);
		assertTrue(Files.readString(out.toPath()).contains("Alice"));
		Gui.close(window);
		// The flag is saved when the window closes.
		assertTrue(Files.readString(SETTINGS).contains("<isNoConfirm>true</isNoConfirm>"));
	}

	@Test
	public void batchReadPathsAndAdbChoiceOutliveARestart() throws Exception {
		MainWindow window = Gui.start();
		Gui.click(Gui.menu(window, "一括読み込みパス(R)"));
		// The batch path dialog is the one holding a check box.
		JDialog dialog = Gui.dialogWith(JCheckBox.class);
		assertEquals("一括読み込みパス", dialog.getTitle());
		// Adds a second row; the text fields and combo boxes are then listed in row order, so
		// index 1 is the new row and the first row keeps its default NLR.
		Gui.run(() -> Gui.button(dialog, "追加").doClick());
		List<JTextField> paths = Gui.onEdt(() -> Gui.all(dialog, JTextField.class, t -> true));
		List<JComboBox> formats = Gui.onEdt(() -> Gui.all(dialog, JComboBox.class, c -> true));
		Gui.run(() -> {
			paths.get(0).setText("/lists/a.xml");
			formats.get(1).setSelectedItem("NCV");
			paths.get(1).setText("/lists/名簿.xml");
			Gui.button(dialog, "adb pull/push(A)").doClick();
			Gui.button(dialog, "OK").doClick();
		});
		Gui.close(window);
		// A second start and close shows that the saved values are loaded and written back
		// unchanged.
		Gui.close(Gui.start());
		String saved = Files.readString(SETTINGS);
		// Each path is saved as its format and path joined by a comma, one line each, the
		// non-ASCII name included.
		assertTrue(saved, saved.contains("<batch_path_read>\n<path>NLR,/lists/a.xml</path>\n<path>NCV,/lists/名簿.xml</path>\n</batch_path_read>"));
		assertTrue(saved, saved.contains("<isUseAdb>true</isUseAdb>"));

		// Unchecking a saved choice keeps it off; CANCEL keeps no rows.
		window = Gui.start();
		Gui.click(Gui.menu(window, "一括読み込みパス(R)"));
		JDialog again = Gui.dialogWith(JCheckBox.class);
		Gui.run(() -> {
			Gui.button(again, "adb pull/push(A)").doClick();
			Gui.all(again, JTextField.class, t -> true).get(0).setText("/lists/c.xml");
			Gui.button(again, "CANCEL").doClick();
		});
		Gui.close(window);
		saved = Files.readString(SETTINGS);
		assertTrue(saved, saved.contains("<isUseAdb>false</isUseAdb>"));
		assertTrue(saved, saved.contains("<path>NCV,/lists/名簿.xml</path>") && !saved.contains("c.xml"));
	}

	@Test
	public void versionCheckBoxMakesAndDeletesNoupdate() {
		MainWindow window = Gui.start();
		// doClick inside run ends on the event thread, so the file exists as soon as run returns;
		// the second click deletes it.
		Gui.run(() -> Gui.menu(window, "バージョンアップを確認しない(V)").doClick());
		assertTrue(new File("noupdate").exists());
		Gui.run(() -> Gui.menu(window, "バージョンアップを確認しない(V)").doClick());
		assertFalse(new File("noupdate").exists());
	}
}
