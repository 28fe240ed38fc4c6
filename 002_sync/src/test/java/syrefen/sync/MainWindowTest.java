package syrefen.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Frame;
import java.awt.Rectangle;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import javax.swing.JFrame;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Start with the settings file, and File > 終了. */
public class MainWindowTest {

	@Before
	public void freshFolder() {
		// Without the file, start writes the defaults checked below.
		new File("NLiveSyncSetting.xml").delete();
	}

	@After
	public void closeWindows() {
		Gui.disposeAll();
	}

	@Test
	public void startWritesDefaultsAndClosingSavesTheBounds() throws Exception {
		Path settings = Path.of("NLiveSyncSetting.xml");
		MainWindow window = Gui.start();
		String defaults = Files.readString(settings);
		assertTrue(defaults, defaults.contains("<format_index>0</format_index>"));
		assertTrue(defaults, defaults.contains("<isNoConfirm>false</isNoConfirm>"));

		Gui.run(() -> {
			window.setBounds(40, 50, 700, 500);
		});
		// Gives the new bounds time to settle before closing saves them.
		Gui.pause(1000);
		Gui.close(window);
		// Saved as x,y,width,height.
		assertTrue(Files.readString(settings).contains("<window_state>40,50,700,500</window_state>"));

		// The X server may first report the packed size before the saved bounds it is given.
		MainWindow again = Gui.start();
		Gui.waitUntil(() -> again.getBounds().equals(new Rectangle(40, 50, 700, 500)));

		// A settings file that can't be read is written anew with the defaults.
		Files.writeString(settings, "<NLiveSyncSetting>");
		Gui.start();
		assertEquals(defaults, Files.readString(settings));
	}

	@Test
	public void exitEndsTheProgram() throws Exception {
		// 終了 ends the process, so it runs in its own JVM. It must end within 60 s with exit code
		// 0.
		Process program = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
				"-cp", System.getProperty("java.class.path"), MainWindowTest.class.getName()).inheritIO().start();
		assertTrue("still running", program.waitFor(60, TimeUnit.SECONDS));
		assertEquals(0, program.exitValue());
	}

	/** The program started as a user starts it, then File > 終了 clicked. */
	public static void main(String[] args) {
		MainWindow.main(args);
		// Only one frame is started here, so the first frame is the main window.
		Gui.click(Gui.menu((JFrame) Frame.getFrames()[0], "終了(X)"));
	}
}
