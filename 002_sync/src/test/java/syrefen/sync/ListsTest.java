/*
 * Drives a started main window through Gui with files in the three formats that the combo box
 * selects: index 0 reads the NLR XML list, 1 the NCV XML list and 2 the ANKO SQLite database. Each
 * test deletes NLiveSyncSetting.xml first, so the window starts with the default settings, and
 * disposes every window afterwards. Files are written to the working folder, opened through the
 * read menu item, and checked through the output tab's table, the files the program writes and the
 * texts of its dialogs.
 */
package syrefen.sync;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JTable;

import org.dom4j.tree.DefaultElement;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import syrefen.sync.parser.XMLParser;

/** Open, merge, write, switch formats, colours and clear. */
public class ListsTest {
	/**
	 * Alice has bgcolor -1 and Bob has 255; the colour tests use Bob's 255 as a colour that must
	 * survive format switches.
	 */
	static final String NLR_USERS = "<user bgcolor=\"-1\" name=\"Alice\">1001</user>\n"
			+ "<user bgcolor=\"255\" name=\"Bob\">1002</user>\n";

	MainWindow window;

	@Before
	public void start() {
		new File("NLiveSyncSetting.xml").delete();
		window = Gui.start();
	}

	@After
	public void closeWindows() {
		Gui.disposeAll();
	}

	/**
	 * Takes the first JComboBox in the window; setting its index on the event thread runs the
	 * format change as a user selection would.
	 */
	void format(int index) {
		JComboBox<?> combo = Gui.find(window, JComboBox.class, c -> true);
		Gui.run(() -> {
			combo.setSelectedIndex(index);
		});
	}

	/** An ANKO database with the user table and the given ids and names. */
	static File anko(String name, String... idAndName) throws Exception {
		File file = new File(name);
		// The old file is deleted so CREATE TABLE does not fail on a rerun.
		file.delete();
		try (Connection db = DriverManager.getConnection("jdbc:sqlite:" + file);
				Statement st = db.createStatement()) {
			// Columns have no declared types, which SQLite accepts; the assertions compare the
			// values as text.
			st.executeUpdate("CREATE TABLE user (id, color, profilename, permhandlename, cid, status, force, memo1, memo2,"
					+ " memo3, icon, bouyomi, count1, isMember, lid, Lastupdate, regdate)");
			for (int i = 0; i < idAndName.length; i += 2) {
				// Values are joined into the SQL text, so ids and names must not contain a quote;
				// each row gets colour -1, cid co1, Lastupdate 1 and regdate 2.
				st.executeUpdate("INSERT INTO user VALUES ('" + idAndName[i] + "', -1, '" + idAndName[i + 1]
						+ "', '" + idAndName[i + 1] + "', 'co1', 4, 1, '', '', '', 'icon', 0, 0, 0, '', 1, 2)");
			}
		}
		return file;
	}

	@Test
	public void eachFormatOpensInItsOwnTabAndMergesEachIdOnce() throws Exception {
		Gui.open(window, Gui.nlr("nlr.xml", NLR_USERS));
		format(1);
		Files.writeString(new File("ncv.xml").toPath(), "<UserSetting xmlns=\"http://posite-c.jp/niconamacommentviewer/usersetting/\">\n"
				+ "<user community=\"co1\" bgcolor=\"-1\" name=\"Bobby\" time=\"1700000000\">1002</user>\n"
				+ "<user community=\"co1\" bgcolor=\"-1\" name=\"Carol\" time=\"1700000000\">1003</user>\n</UserSetting>");
		Gui.open(window, new File("ncv.xml"));
		// 1002 is already in the NLR list and 1003 is also in the ANKO file, so these rows test
		// that an id is merged only once.
		format(2);
		File anko = anko("anko.sqlite", "1003", "Carol", "1004", "Dave");
		Gui.open(window, anko);
		// The file read is a copy in the temp folder.
		assertArrayEquals(Files.readAllBytes(anko.toPath()),
				Files.readAllBytes(Path.of(System.getProperty("java.io.tmpdir"), "kotehan_temp")));

		MyTabbedPane tabs = Gui.find(window, MyTabbedPane.class, t -> true);
		// Tab 0 is the output and each opened file gets the next numbered tab.
		assertEquals(Arrays.asList("出力データ", "データ1", "データ2", "データ3"),
				Gui.onEdt(() -> Arrays.asList(tabs.getTitleAt(0), tabs.getTitleAt(1), tabs.getTitleAt(2), tabs.getTitleAt(3))));
		// Ids come out in first-seen order; for 1002 the NLR name Bob is kept, not NCV's Bobby.
		// Column 3 is read in the ANKO layout selected last.
		assertEquals(Arrays.asList("1001", "1002", "1003", "1004"), Gui.column(Gui.output(window), 0));
		assertEquals(Arrays.asList("Alice", "Bob", "Carol", "Dave"), Gui.column(Gui.output(window), 3));
	}

	@Test
	public void writesNlrAndNcvAndKeepsAnkoReadOnly() throws Exception {
		// A name in Japanese and with the characters that XML marks up is written as it is.
		String name = "ボブ & \"<B>\"";
		// The entities are decoded on reading, so the third user's name equals name in plain
		// characters.
		Gui.open(window, Gui.nlr("nlr.xml", NLR_USERS + "<user name=\"ボブ &amp; &quot;&lt;B&gt;&quot;\">1003</user>\n"));
		new File("out.xml").delete();
		Gui.click(Gui.menu(window, "書き込み(O)"));
		// The chooser gets "out" and the test reads out.xml, so an .xml extension is expected to
		// be added.
		Gui.choose(new File("out"));
		List<DefaultElement> nlr = XMLParser.getUserData(new File("out.xml"));
		assertEquals("Bob", nlr.get(1).attributeValue("name"));
		assertEquals("255", nlr.get(1).attributeValue("bgcolor"));
		assertEquals(name, nlr.get(2).attributeValue("name"));

		format(2);
		// The ANKO rows merge into the same output, so the NCV file written next holds four users,
		// with Dave fourth.
		Gui.open(window, anko("anko.sqlite", "33333", "Dave"));
		format(1);
		new File("ncv.xml").delete();
		Gui.click(Gui.menu(window, "書き込み(O)"));
		Gui.choose(new File("ncv.xml"));
		List<DefaultElement> ncv = XMLParser.getUserData(new File("ncv.xml"));
		assertEquals("1001", ncv.get(0).getText());
		assertEquals("Alice", ncv.get(0).attributeValue("name"));
		// Users read from NLR have no community, so it is written as an empty attribute, and time
		// is filled with digits.
		assertEquals("", ncv.get(0).attributeValue("community"));
		assertTrue(ncv.get(0).attributeValue("time").matches("[0-9]+"));
		assertEquals(name, ncv.get(2).attributeValue("name"));
		assertEquals("Dave", ncv.get(3).attributeValue("name"));

		format(2);
		// In format 2 the write shows only the read-only message, with no chooser.
		Gui.click(Gui.menu(window, "書き込み(O)"));
		assertEquals("ANKOさん形式は読み取り専用です", Gui.answer(JOptionPane.OK_OPTION));
	}

	@Test
	public void writeNeedsDataAndAsksBeforeReplacing() throws Exception {
		// With nothing opened yet, the write stops at the no-data message.
		Gui.click(Gui.menu(window, "書き込み(O)"));
		assertEquals("データがありません", Gui.answer(JOptionPane.OK_OPTION));

		Gui.open(window, Gui.nlr("nlr.xml", NLR_USERS));
		File existing = new File("existing.xml");
		Files.writeString(existing.toPath(), "kept");
		Gui.click(Gui.menu(window, "書き込み(O)"));
		Gui.choose(existing);
		// The replace question appears because the default settings ask before replacing; NO
		// leaves the file as it was.
		assertEquals("差し替えますか?", Gui.answer(JOptionPane.NO_OPTION));
		assertEquals("kept", Files.readString(existing.toPath()));
	}

	@Test
	public void formatSwitchColoursCloseButtonAndClear() throws Exception {
		Gui.open(window, Gui.nlr("nlr.xml", NLR_USERS));
		format(1);
		// The table is taken after the switch, since the column names checked below are those of
		// format 1.
		JTable output = Gui.output(window);
		assertEquals(Arrays.asList("ID", "COLOR", "NAME", "TIME", "COMMUNITY"),
				Gui.onEdt(() -> { List<String> names = new ArrayList<>();
					for (int i = 0; i < output.getColumnCount(); i++) names.add(output.getColumnName(i));
					return names; }));
		// Column 3 is TIME, filled with digits for NLR rows that had none.
		assertTrue(Gui.column(output, 3).get(0).matches("[0-9]+"));

		// In ANKO too, and the colour stays when the format is switched back.
		format(2);
		// The click is posted without waiting, so the test polls until no -1 colour is left; Bob's
		// row keeps 255.
		Gui.click(Gui.button(window, "色の補完"));
		Gui.waitUntil(() -> !Gui.column(Gui.output(window), 1).contains("-1"));
		assertEquals("255", Gui.column(Gui.output(window), 1).get(1));
		format(1);
		assertFalse(Gui.column(Gui.output(window), 1).contains("-1"));

		MyTabbedPane tabs = Gui.find(window, MyTabbedPane.class, t -> true);
		// Tab 1's tab component holds a button; clicking it closes that file's tab and leaves only
		// the output tab.
		Gui.click(Gui.find(Gui.onEdt(() -> (JComponent) tabs.getTabComponentAt(1)), JButton.class, b -> true));
		Gui.waitUntil(() -> tabs.getTabCount() == 1);

		Gui.open(window, Gui.nlr("more.xml", "<user name=\"Eve\">1005</user>\n"));
		// The new tab's number goes on from the closed one instead of reusing 1.
		assertEquals("データ2", Gui.onEdt(() -> tabs.getTitleAt(1)));
		Gui.click(Gui.button(window, "クリア"));
		// Clear removes the file tabs and empties the output table.
		Gui.waitUntil(() -> tabs.getTabCount() == 1 && Gui.output(window).getRowCount() == 0);
		assertEquals("出力データ", Gui.onEdt(() -> tabs.getTitleAt(0)));
		assertFalse(Gui.column(Gui.output(window), 0).contains("1005"));
	}
}
