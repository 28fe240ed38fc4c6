/*
 * Tests the name fill button against a server process started from stubs/StandIn.java with
 * "target" as its argument, whose log shows which requests arrived. Each test opens a list in
 * which 1001 has an empty name, 1002 has none and 1003 has "Own". signIn fills the login dialog
 * and clicks OK without waiting; the tests then look at the output table's name column and at the
 * log written since a recorded length.
 */
package syrefen.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** ユーザー名補完 against the video site's stand-in (stubs/StandIn.java). */
public class UserNameTest {
	static final Path LOG = Path.of("standin.log").toAbsolutePath();
	static Process standIn;

	@BeforeClass
	public static void startStandIn() throws Exception {
		File root = new File("../../..").getCanonicalFile();
		standIn = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
				"stubs/StandIn.java", "target").directory(root).redirectErrorStream(true).redirectOutput(LOG.toFile()).start();
		// waitUntil gives the server up to 30 s to log "ready" and fails the class setup after
		// that.
		Gui.waitUntil(() -> Files.readString(LOG).contains("ready"));
	}

	@AfterClass
	public static void stopStandIn() throws Exception {
		standIn.destroy();
		standIn.waitFor();
	}

	@After
	public void closeWindows() {
		Gui.disposeAll();
	}

	static MainWindow startWithList() throws Exception {
		new File("NLiveSyncSetting.xml").delete();
		MainWindow window = Gui.start();
		Gui.open(window, Gui.nlr("names.xml", "<user name=\"\">1001</user>\n<user>1002</user>\n<user name=\"Own\">1003</user>\n"));
		return window;
	}

	static JDialog signIn(MainWindow window, String mail, String password) {
		Gui.click(Gui.button(window, "ユーザー名補完"));
		JDialog login = Gui.dialogWith(JPasswordField.class);
		Gui.run(() -> {
			// JPasswordField extends JTextField, so the mail field is the text field that is not a
			// password field.
			Gui.find(login, JTextField.class, t -> !(t instanceof JPasswordField)).setText(mail);
			Gui.find(login, JPasswordField.class, p -> true).setText(password);
		});
		Gui.click(Gui.button(login, "OK"));
		return login;
	}

	@Test
	public void signInFillsTheMissingNamesAndTheTableShowsThem() throws Exception {
		MainWindow window = startWithList();
		// In NCV too the table shows the names that the lookup finds.
		Gui.run(() -> Gui.find(window, JComboBox.class, c -> true).setSelectedIndex(1));
		signIn(window, "user@example.com", "secret");
		// Column 2 holds the names: the two missing ones come from the server and Own is kept.
		Gui.waitUntil(() -> Gui.column(Gui.output(window), 2).equals(List.of("Alice", "ボブ", "Own")));
	}

	@Test
	public void anEmptyFieldOrAWrongPasswordGetsNoSession() throws Exception {
		MainWindow window = startWithList();
		// Log length before sign-in, so only requests made during this test are checked.
		int logStart = Files.readString(LOG).length();
		JDialog login = signIn(window, "user@example.com", "");
		Gui.pause(500);
		// With an empty password the server gets no login request within 500 ms.
		assertFalse(Files.readString(LOG).substring(logStart).contains("login"));

		Gui.run(() -> Gui.find(login, JPasswordField.class, p -> true).setText("wrong"));
		Gui.click(Gui.button(login, "OK"));
		// The wrong password reaches the server and gives the message answered here; CANCEL then
		// closes the dialog.
		assertEquals("メアド又はパスが正しくないようです", Gui.answer(JOptionPane.OK_OPTION));
		Gui.run(() -> Gui.button(login, "CANCEL").doClick());

		// Still no session: the button asks to sign in again, and no name was looked up.
		Gui.click(Gui.button(window, "ユーザー名補完"));
		Gui.run(() -> Gui.button(Gui.dialogWith(JPasswordField.class), "CANCEL").doClick());
		// No user lookup reached the server, and the names stay empty except Own.
		assertFalse(Files.readString(LOG).substring(logStart).contains("user "));
		assertEquals(List.of("", "", "Own"), Gui.column(Gui.output(window), 2));
	}
}
