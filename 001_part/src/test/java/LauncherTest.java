/*
 * Runs the launcher end to end, each test in a fresh folder of its own, against a server process
 * started once for the class from stubs/StandIn.java that serves the contents of the served
 * folder. A test first sets the served version with serve and then prepares its folder: empty,
 * holding a cut-down jar from oldJar, or holding a copy of the served jar. launch then starts this
 * class's main in a child JVM, passing the dialog answers as arguments. main answers the dialogs
 * in order, printing a DIALOG line for each one and MAIN WINDOW once the program's window shows,
 * and the test asserts on that printed text. The served folder and the server log are shared by
 * all tests, so each test sets the version itself, and the test that moves the jar away puts it
 * back in a finally block.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Frame;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Start, update and first install: the launcher run in a working folder of each test's own,
 * against the update server's stand-in (stubs/StandIn.java), its dialogs answered in turn.
 */
public class LauncherTest {
	/**
	 * The java executable of the JVM running the tests, so the server and launcher processes run
	 * on the same runtime.
	 */
	static final String JAVA = Path.of(System.getProperty("java.home"), "bin", "java").toString();
	/**
	 * Canonical folder three levels above the working folder; target/run and stubs are resolved
	 * against it.
	 */
	static Path root;
	/**
	 * Folder passed to the server process; it holds NLiveSync.jar and the version file that serve
	 * writes.
	 */
	static Path served;
	/**
	 * Server output with stderr merged in; it is read for "ready" at start, and by the noupdate
	 * test for the requests made during one launch.
	 */
	static Path log;
	static Process standIn;

	@BeforeClass
	public static void startStandIn() throws Exception {
		root = new File("../../..").getCanonicalFile().toPath();
		served = Path.of("served").toAbsolutePath();
		log = Path.of("standin.log").toAbsolutePath();
		Files.createDirectories(served);
		// The served jar is the built one, and assertStartedTheServedJar compares against this
		// copy byte for byte; REPLACE_EXISTING lets a rerun overwrite it.
		Files.copy(root.resolve("target/run/NLiveSync.jar"), served.resolve("NLiveSync.jar"), StandardCopyOption.REPLACE_EXISTING);
		standIn = new ProcessBuilder(JAVA, "stubs/StandIn.java", served.toString()).directory(root.toFile())
				.redirectErrorStream(true).redirectOutput(log.toFile()).start();
		// Polls every 100 ms, at most 600 times (about 60 s), until the log holds "ready"; it
		// returns after that either way.
		for (int i = 0; i < 600 && !Files.readString(log).contains("ready"); i++) Thread.sleep(100);
	}

	@AfterClass
	public static void stopStandIn() throws Exception {
		standIn.destroy();
		// Waits for the process to end, so the server is gone before the next test class starts.
		standIn.waitFor();
	}

	/**
	 * Gives an empty folder holding only img/delete.png, copied from the built program's
	 * target/run, so each launch starts from the same files.
	 */
	static Path folder(String name) throws Exception {
		Path folder = Path.of(name).toAbsolutePath();
		if (Files.exists(folder)) {
			try (var files = Files.walk(folder)) {
				// Reverse path order puts "x/y" before "x", so files and subfolders are deleted
				// before their parent; a failed File.delete is not reported.
				files.sorted(Comparator.reverseOrder()).forEach(f -> f.toFile().delete());
			}
		}
		Files.createDirectories(folder.resolve("img"));
		Files.copy(root.resolve("target/run/img/delete.png"), folder.resolve("img/delete.png"));
		return folder;
	}

	static void serve(String version) throws Exception {
		// With null the server has no version file to give; otherwise the text is written as is,
		// for example "1" or "none".
		if (version == null) Files.deleteIfExists(served.resolve("version"));
		else Files.writeString(served.resolve("version"), version);
	}

	/** Runs the launcher in the folder, answering its dialogs in turn; gives what it showed. */
	static String launch(Path folder, int... answers) throws Exception {
		// The child gets the test JVM's jdk.net.hosts.file setting and classpath, and runs
		// LauncherTest.main rather than the launcher directly.
		List<String> command = new ArrayList<>(List.of(JAVA, "-Djdk.net.hosts.file=" + System.getProperty("jdk.net.hosts.file"),
				"-cp", System.getProperty("java.class.path"), "LauncherTest"));
		// Answers go as decimal text, for example YES_OPTION and OK_OPTION as "0", in the order
		// the dialogs are expected.
		for (int answer : answers) command.add(String.valueOf(answer));
		Path out = folder.resolve("launch.log");
		Process launcher = new ProcessBuilder(command).directory(folder.toFile()).redirectErrorStream(true)
				.redirectOutput(out.toFile()).start();
		// Fails if the child has not exited within 90 s; its main always ends in System.exit once
		// it has finished looking for the window.
		assertTrue("launcher still running", launcher.waitFor(90, TimeUnit.SECONDS));
		return Files.readString(out);
	}

	static void assertStartedTheServedJar(Path folder, String shown) throws Exception {
		// The folder's jar must match the served jar byte for byte, so a partly written download
		// fails here; shown is the assertion message, so a failure prints the child's output.
		assertArrayEquals(Files.readAllBytes(served.resolve("NLiveSync.jar")), Files.readAllBytes(folder.resolve("NLiveSync.jar")));
		assertTrue(shown, shown.contains("MAIN WINDOW"));
	}

	@Test
	public void firstInstallDownloadsTheJarAndStartsIt() throws Exception {
		serve("1");
		Path folder = folder("install");
		// One answer for the question about the missing jar and one for the question whether to
		// start after the download.
		String shown = launch(folder, JOptionPane.YES_OPTION, JOptionPane.YES_OPTION);
		assertTrue(shown, shown.contains("DIALOG NLiveSync本体がありません。"));
		assertTrue(shown, shown.contains("DIALOG ダウンロードしました起動しますか?"));
		assertStartedTheServedJar(folder, shown);
	}

	/** A folder with a jar of version 0 that holds nothing but the Version class. */
	static Path oldJar(String name) throws Exception {
		Path folder = folder(name);
		try (ZipFile real = new ZipFile(served.resolve("NLiveSync.jar").toFile());
				ZipOutputStream old = new ZipOutputStream(Files.newOutputStream(folder.resolve("NLiveSync.jar")))) {
			// The entry keeps its path in the served jar and its bytes are copied unchanged; no
			// other entry is written.
			old.putNextEntry(new ZipEntry("syrefen/sync/Version.class"));
			real.getInputStream(real.getEntry("syrefen/sync/Version.class")).transferTo(old);
		}
		return folder;
	}

	@Test
	public void aNewerServedVersionReplacesTheJar() throws Exception {
		serve("1");
		Path folder = oldJar("update");
		// YES to the update question, then YES to start.
		String shown = launch(folder, JOptionPane.YES_OPTION, JOptionPane.YES_OPTION);
		assertTrue(shown, shown.contains("DIALOG 新しいバージョンがあります。"));
		assertStartedTheServedJar(folder, shown);
	}

	@Test
	public void noupdateStartsWithoutAskingTheServer() throws Exception {
		serve("1");
		Path folder = folder("noupdate");
		Files.copy(served.resolve("NLiveSync.jar"), folder.resolve("NLiveSync.jar"));
		// The noupdate marker file in the folder; the test then checks that the server logged
		// nothing containing "update".
		Files.createFile(folder.resolve("noupdate"));
		// Log length before the launch, so the substring below holds only what the server wrote
		// during this launch.
		int logStart = Files.readString(log).length();
		String shown = launch(folder);
		assertTrue(shown, shown.contains("MAIN WINDOW"));
		assertFalse(Files.readString(log).substring(logStart).contains("update"));
	}

	@Test
	public void serverErrorsShowTheirMessages() throws Exception {
		// No version file: the launcher shows its network message, answered with OK, and still
		// starts the jar that is there.
		serve(null);
		Path folder = folder("version-error");
		Files.copy(served.resolve("NLiveSync.jar"), folder.resolve("NLiveSync.jar"));
		String shown = launch(folder, JOptionPane.OK_OPTION);
		assertTrue(shown, shown.contains("DIALOG ネットワークへ繋げなかったためバージョン確認できませんでした"));
		assertTrue(shown, shown.contains("MAIN WINDOW"));
		// A version that is not a number starts the program all the same.
		serve("none");
		assertTrue(launch(folder).contains("MAIN WINDOW"));

		serve("1");
		Path update = oldJar("update-error");
		byte[] old = Files.readAllBytes(update.resolve("NLiveSync.jar"));
		// The version still reads "1" but the jar can no longer be fetched, so both the first
		// install and the update fail to download.
		Files.move(served.resolve("NLiveSync.jar"), served.resolve("away.jar"));
		try {
			// A folder with no jar: YES to download, OK to the failure message; only this run's
			// output is kept in shown.
			shown = launch(folder("download-error"), JOptionPane.YES_OPTION, JOptionPane.OK_OPTION);
			// The output of this run is not checked, only the jar it leaves behind.
			launch(update, JOptionPane.YES_OPTION, JOptionPane.OK_OPTION);
		} finally {
			Files.move(served.resolve("away.jar"), served.resolve("NLiveSync.jar"));
		}
		assertTrue(shown, shown.contains("DIALOG ダウンロードに失敗しましたネットワークをお確かめ下さい"));
		assertFalse(shown, shown.contains("MAIN WINDOW"));
		// A failed update keeps the jar that was there.
		assertArrayEquals(old, Files.readAllBytes(update.resolve("NLiveSync.jar")));
	}

	/** In the launcher's own process: answers each dialog in turn, then tells whether the main window opened. */
	public static void main(String[] answers) throws Exception {
		// Answers run on a daemon thread because NLiveSyncLauncher.main runs on the main thread
		// and can block on a modal dialog.
		Thread answering = new Thread(() -> {
			for (String answer : answers) {
				JOptionPane pane = null;
				// Polls every 100 ms for a showing JDialog whose first content-pane child is a
				// JOptionPane; when several match, the last one in the window list is taken.
				while (pane == null) {
					for (Window w : Window.getWindows()) {
						if (w instanceof JDialog && w.isShowing() && ((JDialog) w).getContentPane().getComponent(0) instanceof JOptionPane) {
							pane = (JOptionPane) ((JDialog) w).getContentPane().getComponent(0);
						}
					}
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						return;
					}
				}
				// Newlines are removed so a multi-line message matches the one-line text the tests
				// look for.
				System.out.println("DIALOG " + String.valueOf(pane.getMessage()).replace("\n", ""));
				final JOptionPane shown = pane;
				try {
					// setValue on the event thread closes the pane with that answer; a failure
					// here, such as an answer that is not a number, ends the thread.
					SwingUtilities.invokeAndWait(() -> shown.setValue(Integer.valueOf(answer)));
				} catch (Exception e) {
					return;
				}
			}
		});
		// As a daemon, the thread cannot keep the process alive if fewer dialogs appear than there
		// are answers.
		answering.setDaemon(true);
		answering.start();
		NLiveSyncLauncher.main(new String[0]);
		// After the launcher's main returns, checks up to 100 times every 100 ms (about 10 s) for
		// a showing frame whose class name is syrefen.sync.MainWindow.
		for (int i = 0; i < 100; i++) {
			for (Frame f : Frame.getFrames()) {
				if (f.getClass().getName().equals("syrefen.sync.MainWindow") && f.isShowing()) {
					System.out.println("MAIN WINDOW");
					System.exit(0);
				}
			}
			Thread.sleep(100);
		}
		// Exits with 0 without printing MAIN WINDOW, so the test sees the missing text instead of
		// a timeout.
		System.exit(0);
	}
}
