/*
 * Tests the parsers and Tab directly, without a main window: XMLParser and SqliteOperator read
 * files into DefaultElement lists, and tab builds a Tab and opens a file in a given format, after
 * which getTabData gives the elements with that format's attributes filled. Only the SQLite
 * failure dialog is answered through Gui, because that read blocks on it.
 */
package syrefen.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Rectangle;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JTable;

import org.dom4j.tree.DefaultElement;
import org.junit.After;
import org.junit.Test;

import syrefen.sync.parser.SqliteOperator;
import syrefen.sync.parser.XMLParser;

/** The rules that reading and merging rest on: the parsers, Tab's fill rules and margeData. */
public class RulesTest {

	@After
	public void closeWindows() {
		Gui.disposeAll();
	}

	/**
	 * The element texts, which hold the user ids, in list order.
	 */
	static List<String> ids(List<DefaultElement> users) {
		List<String> ids = new ArrayList<>();
		for (DefaultElement user : users) ids.add(user.getText());
		return ids;
	}

	static Tab tab(int format, File file) {
		// Fixed constructor arguments; openNewFile gets null first and true last only for file
		// names ending in .sqlite.
		Tab tab = new Tab(1, format, 15, new Rectangle(0, 0, 600, 400));
		tab.openNewFile(null, format, file, file.getName().endsWith(".sqlite"));
		return tab;
	}

	@Test
	public void xmlReadKeepsTopLevelUsersOnlyAndNothingOfABrokenFile() throws Exception {
		File file = new File("nested.xml");
		// Only user elements directly under the root count: the user nested in group, the other
		// element and the text between are all skipped, leaving 1001 and 1004.
		Files.writeString(file.toPath(), "<HandleNames><user>1001</user><group><user>1002</user></group>"
				+ "<other>1003</other>text<user>1004</user></HandleNames>");
		assertEquals(List.of("1001", "1004"), ids(XMLParser.getUserData(file)));

		// The root is never closed, so parsing fails and the result is an empty list, with no
		// exception reaching the caller.
		Files.writeString(file.toPath(), "<HandleNames><user>1001</user>");
		assertTrue(XMLParser.getUserData(file).isEmpty());
	}

	@Test
	public void sqliteReadTakesIdAsTextAndColumnsAsAttributesAndReportsAMissingTable() throws Exception {
		List<DefaultElement> users = SqliteOperator.getUserData(null, ListsTest.anko("read.sqlite", "1001", "Alice"));
		assertEquals(List.of("1001"), ids(users));
		assertEquals("-1", users.get(0).attributeValue("color"));
		assertEquals("Alice", users.get(0).attributeValue("permhandlename"));
		// Every column comes back as an attribute with its text value, here the 1 and 2 that
		// ListsTest.anko inserts.
		assertEquals("1", users.get(0).attributeValue("Lastupdate"));
		assertEquals("2", users.get(0).attributeValue("regdate"));

		// A new id is stored with the attributes it has, and the window is usable again after.
		DefaultElement user = new DefaultElement("user");
		user.setText("1002");
		user.addAttribute("color", "255");
		JFrame frame = new JFrame();
		SqliteOperator.storeFile(frame, new File("read.sqlite"), new ArrayList<>(List.of(user)));
		// The frame is enabled again after the store returns.
		assertTrue(frame.isEnabled());
		users = SqliteOperator.getUserData(null, new File("read.sqlite"));
		assertEquals(List.of("1001", "1002"), ids(users));
		assertEquals("255", users.get(1).attributeValue("color"));

		File empty = new File("empty.sqlite");
		empty.delete();
		// The file has no user table, so the read shows a modal error; it runs on another thread
		// so that this one can answer it, and it then gives an empty list.
		CompletableFuture<List<DefaultElement>> read = CompletableFuture.supplyAsync(() -> SqliteOperator.getUserData(null, empty));
		assertTrue(Gui.answer(JOptionPane.OK_OPTION).contains("データベースの操作に失敗しました"));
		assertTrue(read.get().isEmpty());
	}

	@Test
	public void eachFormatFillsTheAttributesItNeeds() throws Exception {
		// Five users, each with different source attributes: 1001 with nickname and color, 1002
		// with permhandlename and register_time, 1003 with bgcolor and name, one with no id, and
		// 7.
		File file = Gui.nlr("fill.xml", "<user nickname=\"Nick\" color=\"255\">1001</user>\n"
				+ "<user permhandlename=\"Perm\" register_time=\"1700000000\">1002</user>\n"
				+ "<user bgcolor=\"16\" name=\"Name\">1003</user>\n<user bgcolor=\"65280\"></user>\n<user>7</user>\n");

		Tab nlrTab = tab(0, file);
		List<DefaultElement> nlr = nlrTab.getTabData();
		// In NLR, name is taken from nickname and bgcolor from color; 1002 has no colour and gets
		// -1.
		assertEquals("Nick", nlr.get(0).attributeValue("name"));
		assertEquals("255", nlr.get(0).attributeValue("bgcolor"));
		assertEquals("Perm", nlr.get(1).attributeValue("name"));
		assertEquals("-1", nlr.get(1).attributeValue("bgcolor"));
		// The row without an id is not shown, and takes its colour with it.
		JTable table = (JTable) nlrTab.getTabComponent().getViewport().getView();
		// Table row 3 is user 7, since the user without an id is not shown; it renders white, so
		// the dropped row's 65280 colour has not moved onto it.
		assertEquals(Color.WHITE, Gui.onEdt(() -> table.prepareRenderer(table.getCellRenderer(3, 0), 3, 0).getBackground()));

		List<DefaultElement> ncv = tab(1, file).getTabData();
		assertEquals("Perm", ncv.get(1).attributeValue("name"));
		// In NCV, time comes from register_time and community is empty when missing.
		assertEquals("1700000000", ncv.get(1).attributeValue("time"));
		assertEquals("", ncv.get(1).attributeValue("community"));
		assertEquals("Name", ncv.get(2).attributeValue("name"));

		List<DefaultElement> anko = tab(2, file).getTabData();
		// In ANKO, color comes from bgcolor, profilename from name and permhandlename from
		// nickname; cid and icon are filled, icon built from the id, as the one-digit id 7 shows.
		assertEquals("16", anko.get(2).attributeValue("color"));
		assertEquals("Name", anko.get(2).attributeValue("profilename"));
		assertEquals("Nick", anko.get(0).attributeValue("permhandlename"));
		assertEquals("co395273", anko.get(2).attributeValue("cid"));
		assertEquals("http://usericon.nimg.jp/usericon/100/1003.jpg", anko.get(2).attributeValue("icon"));
		assertEquals("http://usericon.nimg.jp/usericon/7/7.jpg", anko.get(4).attributeValue("icon"));
	}

	@Test
	public void mergeDropsEveryRowWhoseIdIsAlreadyThere() throws Exception {
		Tab output = tab(0, Gui.nlr("first.xml", "<user>1001</user><user>1002</user>"));
		// The second list's 1002 is already in the output and its repeated 1002 is dropped too, so
		// only 1003 is added.
		output.margeData(tab(0, Gui.nlr("second.xml", "<user>1002</user><user>1002</user><user>1003</user>")), 0);
		assertEquals(List.of("1001", "1002", "1003"), ids(output.getTabData()));
	}
}
