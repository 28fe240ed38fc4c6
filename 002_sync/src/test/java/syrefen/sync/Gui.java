/*
 * Test helpers that drive the program's Swing windows from the test thread. onEdt runs a job on
 * the event dispatch thread and waits for its result, and most helpers go through it, so component
 * trees are read and changed on that thread. click is the exception: it posts without waiting, so
 * a modal dialog that the click opens does not block the test. dialogWith and waitUntil poll every
 * 100 ms until a deadline, and answer and choose then act on the dialog that was found. open,
 * output and column build on these and on the program's MyTabbedPane, whose tab 0 holds the output
 * table.
 */
package syrefen.sync;

import static org.junit.Assert.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

/** Drives the program's windows from a test, as a user would. */
class Gui {

	/** Starts the main window in the working folder, as MainWindow.main does. */
	static MainWindow start() {
		// The window is built on the event thread and returned once its constructor has finished.
		return onEdt(() -> new MainWindow());
	}

	static void close(JFrame frame) {
		// A WINDOW_CLOSING event runs the frame's close handling just as the title-bar close
		// button would, which dispose alone would not.
		run(() -> frame.dispatchEvent(new WindowEvent(frame, WindowEvent.WINDOW_CLOSING)));
	}

	static void disposeAll() {
		run(() -> {
			// Every window still known, dialogs included, so nothing left open by one test is
			// found by the next.
			for (Window w : Window.getWindows()) w.dispose();
		});
	}

	/**
	 * Called on the event thread, the job runs directly, since invokeAndWait throws an Error when
	 * called from that thread; any exception from the job reaches the caller wrapped in a
	 * RuntimeException.
	 */
	static <T> T onEdt(Callable<T> job) {
		// Carries the job's result from the event thread back to the waiting caller.
		AtomicReference<T> result = new AtomicReference<>();
		try {
			if (SwingUtilities.isEventDispatchThread()) return job.call();
			SwingUtilities.invokeAndWait(() -> {
				try {
					result.set(job.call());
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			});
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		return result.get();
	}

	static void run(Runnable job) {
		onEdt(() -> {
			job.run();
			return null;
		});
	}

	/** Clicks without waiting, since the click may open a modal dialog. */
	static void click(AbstractButton button) {
		SwingUtilities.invokeLater(button::doClick);
	}

	/**
	 * Matches the whole item text, mnemonic suffix included, for example "読み込み(I)"; the first
	 * match across all menus wins, and AssertionError is thrown if none matches.
	 */
	static JMenuItem menu(JFrame frame, String text) {
		for (int i = 0; i < frame.getJMenuBar().getMenuCount(); i++) {
			JMenu menu = frame.getJMenuBar().getMenu(i);
			for (Component item : menu.getMenuComponents()) {
				if (item instanceof JMenuItem && ((JMenuItem) item).getText().equals(text)) return (JMenuItem) item;
			}
		}
		throw new AssertionError("no menu item " + text);
	}

	/**
	 * Depth-first, with each match listed before the matches inside it; the root itself is not
	 * tested. Swing components are read here, so callers wrap it in onEdt.
	 */
	static <T extends Component> List<T> all(Container root, Class<T> type, Predicate<T> test) {
		List<T> found = new ArrayList<>();
		for (Component c : root.getComponents()) {
			if (type.isInstance(c) && test.test(type.cast(c))) found.add(type.cast(c));
			if (c instanceof Container) found.addAll(all((Container) c, type, test));
		}
		return found;
	}

	/**
	 * Gives the first match in the order that all produces.
	 */
	static <T extends Component> T find(Container root, Class<T> type, Predicate<T> test) {
		List<T> found = onEdt(() -> all(root, type, test));
		if (found.isEmpty()) throw new AssertionError("no " + type.getSimpleName());
		return found.get(0);
	}

	static AbstractButton button(Container root, String text) {
		return find(root, AbstractButton.class, b -> text.equals(b.getText()));
	}

	/** Waits for a showing dialog that holds a component of the given type. */
	static JDialog dialogWith(Class<? extends Component> type) {
		// 20 s deadline with 100 ms polls; fail throws, so the null return is never reached.
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end) {
			JDialog found = onEdt(() -> {
				for (Window w : Window.getWindows()) {
					if (w instanceof JDialog && w.isShowing() && !all((JDialog) w, type, c -> true).isEmpty()) return (JDialog) w;
				}
				return null;
			});
			if (found != null) return found;
			pause(100);
		}
		fail("no dialog with " + type);
		return null;
	}

	/** Answers the message or question on screen and gives its text. */
	static String answer(int option) {
		JOptionPane pane = find(dialogWith(JOptionPane.class), JOptionPane.class, p -> true);
		String message = String.valueOf(pane.getMessage());
		// Closing the pane lets the code that showed it go on; the message is returned without
		// waiting for that code.
		run(() -> pane.setValue(option));
		return message;
	}

	static void choose(File file) {
		JFileChooser chooser = find(dialogWith(JFileChooser.class), JFileChooser.class, c -> true);
		run(() -> {
			// setSelectedFile and then approveSelection closes the chooser as if the user had
			// picked the file and confirmed.
			chooser.setSelectedFile(file);
			chooser.approveSelection();
		});
		// Lets the rest of the menu action run.
		run(() -> {});
	}

	static void waitUntil(Callable<Boolean> condition) {
		// 30 s deadline; the condition runs on the event thread each time.
		long end = System.currentTimeMillis() + 30000;
		while (System.currentTimeMillis() < end) {
			if (onEdt(condition)) return;
			pause(100);
		}
		fail("timed out");
	}

	/** Writes an NLR list of the given user elements into the working folder. */
	static File nlr(String name, String users) throws IOException {
		File file = new File(name);
		// The users text goes in unescaped, so it must already be valid XML, with entities such as
		// &amp; written out.
		Files.writeString(file.toPath(), "<HandleNames xmlns=\"http://syrefen-tutorial.appspot.com/handlenames/\">\n"
				+ users + "</HandleNames>");
		return file;
	}

	/** File > 読み込み with the given file, waiting for its tab. */
	static void open(JFrame frame, File file) {
		MyTabbedPane tabs = find(frame, MyTabbedPane.class, t -> true);
		// Tab count before the read; the open is done when one more tab exists.
		int before = onEdt(tabs::getTabCount);
		click(menu(frame, "読み込み(I)"));
		choose(file);
		waitUntil(() -> tabs.getTabCount() == before + 1);
	}

	/** The output tab's table as it is shown now. */
	static JTable output(JFrame frame) {
		MyTabbedPane tabs = find(frame, MyTabbedPane.class, t -> true);
		// Tab 0 must be a JScrollPane whose view is a JTable, otherwise this throws
		// ClassCastException.
		return onEdt(() -> (JTable) ((JScrollPane) tabs.getComponentAt(0)).getViewport().getView());
	}

	static List<String> column(JTable table, int column) {
		return onEdt(() -> {
			List<String> values = new ArrayList<>();
			// String.valueOf turns an empty cell into "null" rather than failing.
			for (int row = 0; row < table.getRowCount(); row++) values.add(String.valueOf(table.getValueAt(row, column)));
			return values;
		});
	}

	static void pause(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			// An interrupt is rethrown unchecked, so callers need no throws clause.
			throw new RuntimeException(e);
		}
	}
}
