/*
 * Builds the main Swing window that loads handle-name files into tabs, merges each loaded tab into
 * the output tab at index 0, and writes that output tab back out as XML or through SqliteOperator.
 * Settings live in the static SettingList map, which the constructor loads from
 * NLiveSyncSetting.xml (or fills with defaults) before anything else is built. Menu, combo and
 * checkbox handlers then change the map, and it is written back when the window closes. The format
 * index nowSelectedFormat picks the chooser folders, the export layout and which path key is
 * updated. A background thread sets the name of output rows whose name is empty by reading each
 * user's web page with a session cookie.
 */
package syrefen.sync;

import java.awt.Color;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.filechooser.FileFilter;
import javax.swing.filechooser.FileNameExtensionFilter;

import syrefen.sync.parser.SqliteOperator;
import syrefen.sync.parser.XMLParser;
import syrefen.sync.util.Util;

import org.dom4j.tree.DefaultElement;

/**
 * The window is its own frame, since frame is set to this, and every anonymous listener reaches
 * the shared fields through the enclosing instance.
 */
public class MainWindow extends JFrame {

	/**
	 * Constructing the window does all setup and shows it, so no further call is needed.
	 */
	public static void main(String[] arg) {
		new MainWindow();
	}

	/**
	 * Format index shared by every handler: 0 NLR, 1 NCV, 2 ANKO, 3 NWHOIS, matching the order of
	 * the combo entries for the first three. It is restored from format_index.
	 */
	private int nowSelectedFormat = 0;
	/**
	 * When true, export replaces an existing file without asking. It is kept in step with the
	 * isNoConfirm setting.
	 */
	private boolean isNoConfirm;

	private JFrame frame;
	private JPanel mainPanel;
	/**
	 * Index 0 is always the output tab whose data is exported, because clearing removes only
	 * entries from index 1 upward. Each later entry holds one loaded file.
	 */
	private ArrayList<Tab> tabs;
	private MyTabbedPane tabParent;
	private ImageIcon icon;
	private JComboBox combo;

	/**
	 * Window position and size, seeded from window_state. frameMove keeps x and y current, while
	 * width and height are read from the frame at closing.
	 */
	private Rectangle win_rect;
	private int table_row_height;

	/**
	 * Built from the APPDATA environment variable. String.valueOf turns a missing variable into
	 * the text null instead of failing.
	 */
	private final String DEFAULT_NCV_FILE_PATH = new StringBuilder(String.valueOf(System
			.getenv("APPDATA"))).append(File.separator).append("posite-c")
			.append(File.separator).append("NiconamaCommentViewer").append(
					File.separator).append("UserSetting.xml").toString();
	/**
	 * Assembled from a C: drive root and the USERNAME environment variable, so it assumes a
	 * Windows user-folder layout.
	 */
	private final String DEFAULT_NWHOIS_FILE_PATH = new StringBuilder("C:")
			.append(File.separator).append("Users").append(File.separator)
			.append(System.getenv("USERNAME")).append(File.separator).append(
					"AppData").append(File.separator).append("Local").append(
					File.separator).append("nwhois").append(File.separator)
			.append("data").append(File.separator).append("database").append(
					File.separator).append("log3.sqlite").toString();
	/**
	 * Same layout as the path above, ending in a different folder and file name.
	 */
	private final String DEFAULT_ANKO_FILE_PATH =new StringBuilder("C:")
	.append(File.separator).append("Users").append(File.separator)
	.append(System.getenv("USERNAME")).append(File.separator).append(
			"AppData").append(File.separator).append("Local").append(
			File.separator).append("NicoView2").append(File.separator)
	.append("data").append(File.separator).append("database2.sqlite").toString();
	private JPanel padding;
	/**
	 * Static, so it is assigned once by the constructor and then read by the anonymous listeners,
	 * readBatchPath and writeSettingFile.
	 */
	private static HashMap<String, String> SettingList;
	/**
	 * Null when the setting is absent or empty. A non-null list is written as path elements under
	 * batch_path_read.
	 */
	private ArrayList<String> bat_in_path;
	private ArrayList<String> bat_out_path;
	private boolean isUseAdb;
	/**
	 * Sent unchanged as the Cookie header on every user-page request. While it is null or empty,
	 * the user button opens the login dialog instead of starting a lookup.
	 */
	String sessionid;
	private Thread getUserThread;
	/**
	 * The lookup loop checks this before each row, so setting it stops the walk after the current
	 * row.
	 */
	private boolean threadCancel;
	private JLabel waitLabel;

	/**
	 * Mirrors whether a file named noupdate exists in the working directory. It is set by
	 * readSettingFile and toggled by the version menu item.
	 */
	private boolean noupdate;

	/**
	 * Order matters: settings load first because the batch paths, menus, combo and window bounds
	 * all read SettingList. The tabs list is created before the frame is shown, since resize
	 * events walk it.
	 */
	public MainWindow() {

		SettingList = readSettingFile();
		// These calls come after SettingList is assigned because readBatchPath reads the static
		// map.
		bat_in_path = readBatchPath("batch_path_read");
		bat_out_path = readBatchPath("batch_path_write");

		JMenu fileMenu = new JMenu("ファイル(F)");
		fileMenu.setMnemonic(KeyEvent.VK_F);
		JMenuItem itemOpen = new JMenuItem("読み込み(I)");
		itemOpen.setMnemonic(KeyEvent.VK_I);
		JMenuItem itemExport = new JMenuItem("書き込み(O)");
		itemExport.setMnemonic(KeyEvent.VK_O);
		JMenuItem itemExit = new JMenuItem("終了(X)");
		itemExit.setMnemonic(KeyEvent.VK_X);

		fileMenu.add(itemOpen);
		fileMenu.add(itemExport);
		fileMenu.add(itemExit);

		// Put before any chooser is built so that the cancel text applies to every chooser created
		// later.
		UIManager.put("FileChooser.cancelButtonText", "キャンセル");
		// Open flow: pick a file in the folder remembered for the current format and copy it to
		// kotehan_temp in the temp directory. The copy is loaded into a new tab, that tab is
		// merged into the output tab, and the chosen path is remembered.
		itemOpen.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				JFileChooser openFc = null;
				String chooserTitle = "";
				// Each format has its own remembered start path. This relies on nowSelectedFormat
				// being 0 to 3, the only values that assign openFc.
				switch (nowSelectedFormat) {
				case 0:
					chooserTitle = "NLR";
					openFc = new JFileChooser(SettingList.get("NLR_in_path"));
					break;
				case 1:
					chooserTitle = "NCV";
					openFc = new JFileChooser(SettingList.get("NCV_in_path"));
					break;
				case 2:
					chooserTitle = "ANKO";
					openFc = new JFileChooser(SettingList.get("ANKO_in_path"));
					break;
				case 3:
					chooserTitle = "NWHOIS";
					openFc = new JFileChooser(SettingList.get("NWHOIS_in_path"));
					break;
				}
				openFc.setFileSelectionMode(JFileChooser.FILES_ONLY);
				openFc.setDialogTitle("コテハンファイルを開く "+chooserTitle);
				openFc.setApproveButtonText("開く");
				openFc.setApproveButtonToolTipText("開く");
				openFc.setFileHidingEnabled(false);
				openFc.addChoosableFileFilter(new MyFileFilter());
				int selected = openFc.showOpenDialog(frame);
				String defaultFilePath = ".";
				if (selected == openFc.APPROVE_OPTION) {
					File copyHandleNameFile = null;
					boolean isSqlite = false;
					try {
						defaultFilePath = openFc.getSelectedFile().toString();
						// Only a lower-case .sqlite suffix marks the file as SQLite. Any other
						// name is passed to the tab with isSqlite false.
						if(defaultFilePath.endsWith(".sqlite")){
							isSqlite = true;
						}
						File newHandleNameFile = new File(defaultFilePath);
						String tempFilePath = ".";
						// If reading the temp directory property is refused, the user is told and
						// tempFilePath keeps its default of dot, so the copy lands in the working
						// directory.
						try {
							tempFilePath = System.getProperty("java.io.tmpdir");
						} catch (SecurityException e1) {
							JOptionPane
									.showMessageDialog(frame,
											"\n一時フォルダ生成について\nセキュリティ制限があります。");
						}
						// Every load uses the same temp name, kotehan_temp, and the tab is given
						// this copy, not the file the user chose.
						copyHandleNameFile = new File(new StringBuilder(
								String.valueOf(tempFilePath)).append(File.separator)
								.append("kotehan_temp").toString());
						Util.copyFile(newHandleNameFile, copyHandleNameFile);
					} catch (Exception e1) {
						e1.printStackTrace();
						JOptionPane.showMessageDialog(frame, "ファイル読み込みに失敗しました");
						return;
					}
					// The ID is the current list size, which is the index the tab is about to
					// take. With only the output tab present, the first loaded file gets ID 1.
					Tab newTab = new Tab(tabs.size(), nowSelectedFormat,
							table_row_height, win_rect);
					newTab.openNewFile(frame, nowSelectedFormat,copyHandleNameFile,isSqlite);
					tabs.add(newTab);
					// The tab just added, last in the list, is merged into the output tab at index
					// 0 using the current format.
					tabs.get(0).margeData(tabs.get(tabs.size()-1),nowSelectedFormat);
					// The numeric ID serves as the tab title and is used to fetch the component
					// back. This works because the ID equals the new tab's list index.
					tabParent.addTab(newTab.getTabID(),
							(tabs.get(newTab.getTabID())).getTabComponent());
					// Reached only after the copy succeeded, so the next chooser for this format
					// opens at this file.
					switch (nowSelectedFormat) {
					case 0:
						SettingList.put("NLR_in_path", defaultFilePath);
						break;
					case 1:
						SettingList.put("NCV_in_path", defaultFilePath);
						break;
					case 2:
						SettingList.put("ANKO_in_path", defaultFilePath);
						break;
					case 3:
						SettingList.put("NWHOIS_in_path", defaultFilePath);
						break;
					}
				}
			}
		});

		// Export flow: refuse when the output tab is empty, then pick a save target in the folder
		// remembered for the format. For XML formats the file name is normalised, the data is
		// written through exportOutPutData, and the path is remembered.
		itemExport.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (tabs.get(0).getTabData().size() <= 0) {
					JOptionPane.showMessageDialog(frame, "データがありません");
					return;
				}
				// Put before the chooser below is created, so its approve button shows this text.
				UIManager.put("FileChooser.saveButtonText", "保存");
				// Every handled case replaces this chooser. For ANKO the handler returns before
				// using it.
				JFileChooser saveFc = new JFileChooser();
				String chooserTitle = "";
				switch (nowSelectedFormat) {
				case 0:
					chooserTitle = "NLR";
					saveFc = new JFileChooser(SettingList.get("NLR_out_path"));
					break;
				case 1:
					chooserTitle = "NCV";
					saveFc = new JFileChooser(SettingList.get("NCV_out_path"));
					break;
				case 2:
					// ANKO files can be loaded but not exported, so the handler stops after the
					// message.
					JOptionPane.showMessageDialog(frame, "ANKOさん形式は読み取り専用です");
					return;
				case 3:
					chooserTitle = "NWHOIS";
					saveFc = new JFileChooser(SettingList.get("NWHOIS_out_path"));
					break;
				}
				saveFc.setFileSelectionMode(JFileChooser.FILES_ONLY);
				saveFc.setDialogTitle("書き込み "+chooserTitle);
				saveFc.setApproveButtonText("保存");
				saveFc.setApproveButtonToolTipText("保存");
				// With the all-files option turned off, the XML filter is the only choice for
				// formats 0 and 1. For format 3 the filter stays null.
				saveFc.setAcceptAllFileFilterUsed(false);
				FileFilter filter = null;
				if(nowSelectedFormat == 0 || nowSelectedFormat == 1){
					filter = new FileNameExtensionFilter(
					"XMLファイルのみ","xml");
				}
				saveFc.setFileFilter(filter);
				int selected = saveFc.showSaveDialog(frame);
				String defaultFilePath = ".";
				if (selected == saveFc.APPROVE_OPTION) {
					defaultFilePath = saveFc.getSelectedFile().toString();
					if(nowSelectedFormat == 0 || nowSelectedFormat == 1){
						// A bare ".xml" name is replaced with the usual file name for that format, in
						// the chosen folder. Any other name lacking the suffix gets ".xml" appended,
						// so "names" becomes "names.xml".
						if(saveFc.getSelectedFile().getName().equals(".xml")){
							defaultFilePath = new File(saveFc.getSelectedFile().getParentFile(),
									nowSelectedFormat == 0? "handlenames.xml" : "UserSettings.xml").toString();
						}
						if(!defaultFilePath.endsWith(".xml")){
							defaultFilePath = new StringBuilder(defaultFilePath)
								.append(".xml").toString();	
						}
						
					}
					// exportOutPutData reports no data, a declined overwrite and write errors
					// through dialogs, not exceptions. In those cases the path below is still
					// remembered, and only a thrown exception skips that step.
					try {
						File newHandleNameFile = new File(defaultFilePath);
						exportOutPutData(newHandleNameFile, nowSelectedFormat);
					} catch (Exception e1) {
						e1.printStackTrace();
						return;
					}
					switch (nowSelectedFormat) {
					case 0:
						SettingList.put("NLR_out_path", defaultFilePath);
						break;
					case 1:
						SettingList.put("NCV_out_path", defaultFilePath);
						break;
					case 2:
						SettingList.put("ANKO_out_path", defaultFilePath);
						break;
					case 3:
						SettingList.put("NWHOIS_out_path", defaultFilePath);
						break;
					}
				}
			}
		});

		// Settings are written only by the windowClosing handler, and System.exit ends the process
		// without sending that event.
		itemExit.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				System.exit(0);
			}
		});

		JMenu settingMenu = new JMenu("設定(S)");
		settingMenu.setMnemonic(KeyEvent.VK_S);
		final JCheckBoxMenuItem noConfirmCheck = new JCheckBoxMenuItem("確認せずに上書き(C)");
		// Boolean.parseBoolean gives false for a missing or unrecognised value, so an absent
		// setting means the user is asked before overwriting.
		isNoConfirm = Boolean.parseBoolean(SettingList.get("isNoConfirm"));
		noConfirmCheck.setSelected(isNoConfirm);
		noConfirmCheck.setMnemonic(KeyEvent.VK_C);
		noConfirmCheck.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent e) {
				// Flipped here rather than read from the item. It stays in step because the item's
				// initial tick was set from the same value.
				isNoConfirm = !isNoConfirm;
				SettingList.put("isNoConfirm", String.valueOf(isNoConfirm));
			}
		});
		JMenuItem readPathMenu = new JMenuItem("一括読み込みパス(R)");
		readPathMenu.setMnemonic(KeyEvent.VK_R);
		readPathMenu.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent e) {
				// After setVisible returns, getPaths is read. A null result leaves the current
				// batch read list unchanged.
				BatchDialog readPathDialog = new BatchDialog(frame, win_rect);
				readPathDialog.setTitle("一括読み込みパス");
				// A missing isUseAdb setting is passed as false. Ticking the box updates both the
				// field and the setting at once.
				final JCheckBox useAdbCheck = readPathDialog.addAdbCheck((SettingList
						.get("isUseAdb") == null ? "false" : SettingList
						.get("isUseAdb")));
				useAdbCheck.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						isUseAdb = useAdbCheck.isSelected();
						SettingList.put("isUseAdb", String.valueOf(isUseAdb));
					}
				});
				readPathDialog.setVisible(true);
				if (readPathDialog.getPaths() != null) {
					bat_in_path = readPathDialog.getPaths();
				}
			}
		});

		JMenuItem writePathMenu = new JMenuItem("一括書き込みパス(W)");
		writePathMenu.setMnemonic(KeyEvent.VK_W);
		writePathMenu.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent e) {
				BatchDialog writePathDialog = new BatchDialog(frame, win_rect);
				writePathDialog.setTitle("一括書き込みパス");
				writePathDialog.setVisible(true);
				if (writePathDialog.getPaths() != null) {
					bat_out_path = writePathDialog.getPaths();
				}
			}
		});
		settingMenu.add(noConfirmCheck);
		settingMenu.add(readPathMenu);
		settingMenu.add(writePathMenu);

		JMenu helpMenu = new JMenu("ヘルプ(H)");
		helpMenu.setMnemonic(KeyEvent.VK_H);
		JMenuItem openTutorial = new JMenuItem("使い方ページを開く(B)");
		openTutorial.setMnemonic(KeyEvent.VK_B);
		helpMenu.add(openTutorial);
		openTutorial.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// The final catch also covers a platform where the desktop browse action is
				// unavailable, so every failure only prints a trace.
				try {
					Desktop desktop = Desktop.getDesktop();
					desktop
							.browse(new URI(
									"http://tutorial.example/NLiveSync_Tutorial.html"));
				} catch (IOException e1) {
					e1.printStackTrace();
				} catch (URISyntaxException e1) {
					e1.printStackTrace();
				} catch (Exception e1){
					e1.printStackTrace();
				}
			}
		});
		// The initial tick comes from noupdate, which readSettingFile already set from the marker
		// file at the start of the constructor.
		final JCheckBoxMenuItem versionCheck = new JCheckBoxMenuItem("バージョンアップを確認しない(V)");
		versionCheck.setSelected(noupdate);
		versionCheck.setMnemonic(KeyEvent.VK_V);
		helpMenu.add(versionCheck);
		versionCheck.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Relative path, so the marker's location depends on the directory the program was
				// started from.
				File vFile = new File("noupdate");
				// When the flag is set the marker is deleted. Otherwise the marker is created, and
				// the flag becomes true only if creation did not throw.
				if(noupdate){
					vFile.delete();
					noupdate = false;
				}else{
					try {
						vFile.createNewFile();
					} catch (IOException e1) {
						e1.printStackTrace();
						JOptionPane.showMessageDialog(frame, "バージョンアップ確認設定に失敗しました");
						return;
					}
					noupdate = true;
				}
			}
		});

		JMenuBar jMenuBar = new JMenuBar();
		jMenuBar.add(fileMenu);
		jMenuBar.add(settingMenu);
		jMenuBar.add(helpMenu);
		setJMenuBar(jMenuBar);

		// レイアウト場設定ぶ始り
		String[] window_state = SettingList.get("window_state").split(",");
		// window_state holds x, y, width and height as four comma-separated integers. On a
		// 1920x1080 screen the default is 480,270,960,540. A missing or malformed value makes the
		// constructor throw here.
		win_rect = new Rectangle(Integer.parseInt(window_state[0]), Integer
				.parseInt(window_state[1]), Integer.parseInt(window_state[2]),
				Integer.parseInt(window_state[3]));
		JLabel formatLabel = new JLabel(" フォーマット:");

		// Only three entries exist, so the saved format_index must be 0 to 2 for setSelectedIndex
		// to accept it.
		String[] combodata = {"NLR", "NCV", "ANKO" };
		combo = new JComboBox(combodata);
		combo.setBounds(20, 100, win_rect.width / 5, 25);
		// The index is restored before the listener is added. Otherwise the change event would
		// call complementData while tabs is still null.
		nowSelectedFormat = Integer.parseInt(SettingList.get("format_index"));
		combo.setSelectedIndex(nowSelectedFormat);
		combo.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				// Changing the choice also fires DESELECTED for the old entry, which is ignored,
				// so each change is handled once.
				if (e.getStateChange() == ItemEvent.SELECTED) {
					String data = (String) combo.getModel()
							.getSelectedItem();
					if (data.equals("NLR")) {
						nowSelectedFormat = 0;
					} else if (data.equals("NCV")) {
						nowSelectedFormat = 1;
					} else if (data.equals("ANKO")) {
						nowSelectedFormat = 2;
					} else if (data.equals("NWHOIS")) {
						nowSelectedFormat = 3;
					}
					// The output tab is redrawn for the new format before the index is saved to
					// the settings.
					tabs.get(0).complementData(nowSelectedFormat,table_row_height);
					SettingList.put("format_index", String.valueOf(nowSelectedFormat));
				}
			}
		});

		JButton complementColor = new JButton("色の補完");
		complementColor.setToolTipText("白(-1)の行をランダム色にする");
		complementColor.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Acts only on the output tab, not on loaded tabs.
				tabs.get(0).randomColor(nowSelectedFormat);
			}
		});

		JButton complementUser = new JButton("ユーザー名補完");
		complementUser.setToolTipText("名前データの無いIDのユーザー名を取得する");
		complementUser.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Without a session, a login dialog is built around this window. setSession is the
				// public entry that stores a session and starts the lookup. With a session already
				// held, the lookup starts directly.
				if (sessionid == null || sessionid.equals("")) {
					RoginDialog dialog = new RoginDialog((MainWindow) frame);
					dialog.setTitle("アカウント入力");
				} else {
					// Each click starts a new thread and replaces getUserThread, even if an
					// earlier lookup is still running.
					startComplateUserName();
				}
			}
		});
		

		JButton clearBt = new JButton("クリア");
		clearBt.setToolTipText("全てのタブをクリア");
		clearBt.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e){
				// All components leave the pane and the loaded tabs are dropped by repeatedly
				// removing index 1. The output tab is then cleared and added back as the only tab.
				tabParent.removeAll();
				while(tabs.size() > 1){
					tabs.remove(1);
				}
				tabs.get(0).clearData(nowSelectedFormat);
				tabParent.addTab("出力データ", tabs.get(0).getTabComponent());
			}
		});

		waitLabel = new JLabel("ユーザ名取得中...");
		waitLabel.setVisible(false);
		JPanel toolBar = new JPanel();
		toolBar.setBackground(Color.WHITE);
		BoxLayout bl = new BoxLayout(toolBar, BoxLayout.Y_AXIS);
		toolBar.setLayout(bl);
		JPanel toolBarCenter = new JPanel();
		toolBarCenter.setBackground(Color.WHITE);
		// The no-argument GridLayout puts all nine children in one row of equal-width cells, so
		// the glue boxes act as empty cells that spread the controls.
		GridLayout gl = new GridLayout();
		toolBarCenter.setLayout(gl);

		toolBarCenter.add(formatLabel);
		toolBarCenter.add(combo);
		toolBarCenter.add(Box.createHorizontalGlue());
		toolBarCenter.add(complementColor);
		toolBarCenter.add(complementUser);
		toolBarCenter.add(waitLabel);
		toolBarCenter.add(clearBt);
		toolBarCenter.add(Box.createHorizontalGlue());
		toolBarCenter.add(Box.createHorizontalGlue());

		toolBar.add(toolBarCenter);
		toolBar.add(Box.createVerticalGlue());
		toolBar.add(Box.createVerticalGlue());
		// Caps the toolbar height at 100 so the vertical BoxLayout gives the remaining height to
		// the tab pane.
		toolBar.setMaximumSize(new Dimension(2000, 100));

		// Created after the listeners that use it are registered but before the window is shown,
		// so none of them can fire first.
		tabs = new ArrayList<Tab>();
		table_row_height = Integer.parseInt(SettingList.get("table_row_height"));
		tabs.add(new Tab(0, nowSelectedFormat, table_row_height, win_rect));// 出力データテーブルタブ

		// Resolved against the working directory, like the settings file and the noupdate marker.
		icon = new ImageIcon("./img/delete.png");
		 tabParent = new MyTabbedPane(icon);
		tabParent.setBackground(Color.WHITE);
		tabParent.addTab("出力データ", tabs.get(0).getTabComponent());

		mainPanel = new JPanel();
		mainPanel.setBackground(Color.WHITE);
		mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.Y_AXIS));
		mainPanel.add(toolBar);
		mainPanel.add(tabParent);
		padding = new JPanel();
		padding.setBackground(Color.WHITE);
		// The padding height is one ninth of the window height, so a 540-pixel window gets 60
		// pixels. reSize keeps this ratio.
		padding.setPreferredSize(new Dimension(win_rect.width,win_rect.height/9));
		mainPanel.add(padding);

		// frame
		frame = this;
		frame.addComponentListener(new ComponentAdapter() {

			@Override
			public void componentMoved(ComponentEvent e) {
				frameMove(e);
			}
			@Override
			public void componentResized(ComponentEvent e) {
				reSize(e);
			}
		});
		frame.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				// A lookup thread that is still running, or asleep between requests, is told to
				// stop at its next row and woken.
				if (getUserThread != null){
					if(getUserThread.getState()!=Thread.State.TERMINATED){
						threadCancel = true;
						getUserThread.interrupt();
						getUserThread = null;
					}
				}
				// Position comes from win_rect, which move events keep current, while size is read
				// from the frame because resize events do not update win_rect.
				SettingList.put("window_state", new StringBuilder(
						String.valueOf(win_rect.x)).append(",").append(
						win_rect.y).append(",").append(frame.getWidth())
						.append(",").append(frame.getHeight()).toString());
				// Writes only if the settings file already exists.
				writeSettingFile();
			}
		});
		frame.getContentPane().add(mainPanel);
		frame.setMinimumSize(new Dimension(50, 100));
		frame.setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		// pack lays out the components, and setBounds then replaces the packed size with the saved
		// rectangle.
		frame.pack();
		frame.setBounds(win_rect.x, win_rect.y, win_rect.width, win_rect.height);
		mainPanel.setVisible(true);
		frame.setVisible(true);
	}

	/**
	 * Writes the output tab's rows to out in the layout for selectedIndex: format 0 as HandleNames
	 * XML, format 1 as UserSetting XML and format 2 through SqliteOperator. A missing file is
	 * created first. An existing file is replaced only after a yes, unless isNoConfirm is set.
	 * Problems end the method with a warning dialog.
	 */
	private void exportOutPutData(File out, int selectedIndex) {
		ArrayList<DefaultElement> exData = tabs.get(0).getTabData();

		if (exData == null ||  exData.size() == 0) {
			JOptionPane.showConfirmDialog(frame, "データがありません", "",
					JOptionPane.DEFAULT_OPTION, JOptionPane.WARNING_MESSAGE);
			return;
		}
		if (out.exists()) {
			if (!isNoConfirm) {
				int ans = JOptionPane.showConfirmDialog(frame, "差し替えますか?",
						"", JOptionPane.YES_NO_OPTION,
						JOptionPane.WARNING_MESSAGE);
				if (ans != JOptionPane.YES_OPTION) {
					return;
				}
			}
		} else {
			try {
				// Created ahead of building the text, so a path that cannot be created is reported
				// before any work is done.
				out.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
				JOptionPane.showConfirmDialog(frame, "ファイル生成に失敗しました",
						"", JOptionPane.DEFAULT_OPTION,
						JOptionPane.WARNING_MESSAGE);
				return;
			}
		}
		// Stays null when selectedIndex matches no case, and the check after the switch turns that
		// into a failure dialog.
		String resultData = null;
		final String openUserTag = "<user";
		final String equalSign = "=";
		final String nameAttr = " name";
		final String bgcolorAttr = " bgcolor";
		final String communityAttr = " community";
		final String timeAttr = " time";
		final String closeBracket = ">";
		final String closeUserTag = "</user>\n";
		final String quote = "\"";
		StringBuffer buf = null;
		switch (selectedIndex) {
		case 0:
			// A row with bgcolor 5, name A&B and text 123 becomes <user bgcolor="5"
			// name="A&amp;B">123</user> on its own line.
			buf = new StringBuffer("<HandleNames  " +
					"xmlns=\"http://syrefen-tutorial.appspot.com/handlenames/\">\n");
			for (int i = 0; i < exData.size(); i++) {
				buf.append(openUserTag);
				buf.append(bgcolorAttr);
				buf.append(equalSign);
				buf.append(quote);
				// Attribute values and row text are escaped, so a name containing '"' or '<' keeps
				// the XML well formed.
				buf.append(escape(exData.get(i).attributeValue("bgcolor")));
				buf.append(quote);
				buf.append(nameAttr);
				buf.append(equalSign);
				buf.append(quote);
				buf.append(escape(exData.get(i).attributeValue("name")));
				buf.append(quote);
				buf.append(closeBracket);
				buf.append(escape(exData.get(i).getText()));
				buf.append(closeUserTag);
			}
			buf.append("</HandleNames>");
			resultData = buf.toString();
			break;
		case 1:
			// Attributes are written in the order community, bgcolor, name, time, each escaped the
			// same way as in format 0.
			buf = new StringBuffer("<UserSetting xmlns:NCV=\"http://posite-c.jp/niconamacommentviewer/common/\" " +
					"xmlns=\"http://posite-c.jp/niconamacommentviewer/usersetting/\">\n");
			for (int i = 0; i < exData.size(); i++) {
				buf.append(openUserTag);
				buf.append(communityAttr);
				buf.append(equalSign);
				buf.append(quote);
				buf.append(escape(exData.get(i).attributeValue("community")));
				buf.append(quote);
				buf.append(bgcolorAttr);
				buf.append(equalSign);
				buf.append(quote);
				buf.append(escape(exData.get(i).attributeValue("bgcolor")));
				buf.append(quote);
				buf.append(nameAttr);
				buf.append(equalSign);
				buf.append(quote);
				buf.append(escape(exData.get(i).attributeValue("name")));
				buf.append(quote);
				buf.append(timeAttr);
				buf.append(equalSign);
				buf.append(quote);
				buf.append(escape(exData.get(i).attributeValue("time")));
				buf.append(quote);
				buf.append(closeBracket);
				buf.append(escape(exData.get(i).getText()));
				buf.append(closeUserTag);
			}
			buf.append("</UserSetting>");
			resultData = buf.toString();
			break;
		case 2:
			// The SQLite target takes the whole list and does its own writing, so the text write
			// below is skipped.
			SqliteOperator.storeFile(frame, out, exData);
			return;
		}
		if (resultData == null) {
			JOptionPane
					.showConfirmDialog(frame,
							"ファイルの書き込み処理に失敗しました\nデータや手順が確立できれば製作者に報告してください",
							"", JOptionPane.DEFAULT_OPTION,
							JOptionPane.WARNING_MESSAGE);
			return;
		}

		try {
			// FileNotFoundException is raised when the file cannot be opened, for example when it
			// is in use. It needs its own catch before IOException, which it extends.
			FileOutputStream fos = new FileOutputStream(out);
			// The text is encoded in UTF-8, the encoding of XML without a declaration.
			fos.write(resultData.getBytes("UTF-8"));
			fos.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			JOptionPane
					.showConfirmDialog(frame,
							"書き込みに失敗しました\nファイル使用中であれば閉じてください", "",
							JOptionPane.DEFAULT_OPTION,
							JOptionPane.WARNING_MESSAGE);
		} catch (IOException e) {
			e.printStackTrace();
			JOptionPane.showConfirmDialog(frame, "ファイルの書き込みでシステムエラーが発生",
					"", JOptionPane.DEFAULT_OPTION,
					JOptionPane.WARNING_MESSAGE);
		}
		return;
	}

//	XMLの特殊文字を置き換え
	private static String escape(String value) {
		// String.valueOf writes a missing attribute as the text null instead of failing. The & is
		// replaced first so that the entities added afterwards are not escaped again; for example
		// a<b" becomes a&lt;b&quot;.
		return String.valueOf(value).replace("&", "&amp;").replace("<", "&lt;")
				.replace(">", "&gt;").replace("\"", "&quot;");
	}

//	移動イベントを取得
	private void frameMove(ComponentEvent e) {
		// Only the position is tracked here. The size is read straight from the frame when the
		// window closes.
		win_rect.x = e.getComponent().getX();
		win_rect.y = e.getComponent().getY();
	}

//	リサイズイベントを取得
	private void reSize(ComponentEvent e){
		// Every tab, loaded ones included, gets the new size. The padding stays one ninth of the
		// height, so a 900-pixel window gives 100.
		int width = e.getComponent().getWidth();
		int height = e.getComponent().getHeight();
		for(int i = 0 ; i < tabs.size() ; i++){
			tabs.get(i).reSize(width,height);
		}
		padding.setPreferredSize(new Dimension(width,height/9));
	}
//	設定ファイルから設定を読み込み
	private HashMap<String, String> readSettingFile() {
		// Read here because this method runs first in the constructor, before the version menu
		// item is built. Only the marker's existence matters.
		noupdate = new File("noupdate").exists();

		HashMap<String, String> settingList = null;
		File settingFile = new File("NLiveSyncSetting.xml");
		// When the file is missing, or getSetting returns null or an empty map, the defaults are
		// used and the file is rewritten with them.
		if (settingFile.exists()) {
			settingList = XMLParser
					.getSetting(settingFile);
			if (settingList == null || settingList.isEmpty()) {
				return createNewSettingList();
			} else {
				return settingList;
			}
		} else {
			return createNewSettingList();
		}
	}
//	一括パスを設定から取り出す
	private ArrayList<String> readBatchPath(String key) {
		// Paths are stored as one string split on newlines, so "a\nb" gives [a, b]. A missing or
		// empty value yields null, and then no batch element is saved.
		String paths = SettingList.get(key);
		if (paths == null || paths.equals("")) {
			return null;
		}
		return new ArrayList<String>(Arrays.asList(paths.split("\n")));
	}
//	新規生成
	private HashMap<String, String> createNewSettingList() {
		// Defaults come from the screen size: the window starts at a quarter of the width and
		// height and covers half of each, which centres it. The defaults are written at once so
		// that writeSettingFile, which only replaces an existing file, has a file to write.
		HashMap<String, String> settingList = new HashMap<String, String>();
		Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
		int screenW = screen.width;
		int screenH = screen.height;

//			設定初期値
		settingList.put("format_index", "0");
//			ウィンドウ0位置 XY & size WH
		settingList.put("window_state", new StringBuilder(String.valueOf(screenW/4)).append(",")
				.append(String.valueOf(screenH/4)).append(",")
				.append(String.valueOf(screenW/2)).append(",")
				.append(String.valueOf(screenH/2)).toString());
		// The five widths returned for the default window width are joined by commas.
		int[] table_column_width = Util.getTableColumnsFromWindowWidth(screenW/2);
		settingList.put("table_column_width", new StringBuilder( String
				.valueOf(table_column_width[0])).append(",").append(
						table_column_width[1]).append(",").append(
						table_column_width[2]).append(",").append(
								table_column_width[3]).append(",").append(
										table_column_width[4]).toString());
		settingList.put("table_row_height", "15");
		settingList.put("isNoConfirm", "false");
		settingList.put("isUseAdb", "false");
		settingList.put("NLR_in_path", ".");
		settingList.put("NCV_in_path", DEFAULT_NCV_FILE_PATH);
		settingList.put("ANKO_in_path", DEFAULT_ANKO_FILE_PATH);
		settingList.put("NWHOIS_in_path",DEFAULT_NWHOIS_FILE_PATH);
		settingList.put("NLR_out_path", ".");
		settingList.put("NCV_out_path", DEFAULT_NCV_FILE_PATH);
		settingList.put("ANKO_out_path", DEFAULT_ANKO_FILE_PATH);
		settingList.put("NWHOIS_out_path",DEFAULT_NWHOIS_FILE_PATH);
		// Write failures are only printed. The defaults are still returned and used for this
		// session.
		try {
			FileOutputStream fos = new FileOutputStream(new File(
					"NLiveSyncSetting.xml"));
			// Uses the same element layout as writeSettingFile but without batch lists, which
			// start empty.
			String xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n")
			.append("<NLiveSyncSetting xmlns=\"http://syrefen-tutorial.appspot.com/handlenames/\">\n")
			.append("<format_index>").append(settingList.get("format_index")).append("</format_index>\n")
			.append("<window_state>").append(settingList.get("window_state")).append("</window_state>\n")
			.append("<table_column_width>").append(settingList.get("table_column_width")).append("</table_column_width>\n")
			.append("<table_row_height>").append(settingList.get("table_row_height")).append("</table_row_height>\n")
			.append("<isNoConfirm>").append( settingList.get("isNoConfirm")).append("</isNoConfirm>\n")
			.append("<isUseAdb>").append(settingList.get("isUseAdb")).append("</isUseAdb>\n")
			.append("<NLR_in_path>").append(settingList.get("NLR_in_path")).append("</NLR_in_path>\n")
			.append("<NLR_out_path>").append(settingList.get("NLR_out_path")).append("</NLR_out_path>\n")
			.append("<NCV_in_path>").append(settingList.get("NCV_in_path")).append("</NCV_in_path>\n")
			.append("<NCV_out_path>").append(settingList.get("NCV_out_path")).append("</NCV_out_path>\n")
			.append("<ANKO_in_path>").append(settingList.get("ANKO_in_path")).append("</ANKO_in_path>\n")
			.append("<ANKO_out_path>").append(settingList.get("ANKO_out_path")).append("</ANKO_out_path>\n")
			.append("<NWHOIS_in_path>")	.append(settingList.get("NWHOIS_in_path")).append("</NWHOIS_in_path>\n")
			.append("<NWHOIS_out_path>").append(settingList.get("NWHOIS_out_path")).append("</NWHOIS_out_path>\n")
			.append("</NLiveSyncSetting>").toString();
			fos.write(xml.getBytes("UTF-8"));
			fos.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return settingList;
	}
//	設定内容を設定ファイルに書き込み
	private void writeSettingFile() {
		// Nothing is saved when the file is absent. createNewSettingList or an earlier run
		// normally leaves one in place.
		File settingFile = new File("NLiveSyncSetting.xml");
		if (settingFile.exists()) {
			try {
				FileOutputStream fos = new FileOutputStream(settingFile);
				String bat_in_pathStr = "";
				// A null list produces no batch element. A list produces one path element per
				// entry, in list order.
				if (bat_in_path != null) {
					bat_in_pathStr = "<batch_path_read>\n";
					for (int i = 0; i < bat_in_path.size(); i++) {
						bat_in_pathStr = new StringBuilder(bat_in_pathStr)
								.append("<path>").append(bat_in_path.get(i))
								.append("</path>\n").toString();
					}
					bat_in_pathStr = new StringBuilder(bat_in_pathStr).append(
							"</batch_path_read>\n").toString();
				}
				String bat_out_pathStr = "";
				if (bat_out_path != null) {
					bat_out_pathStr = "<batch_path_write>\n";
					for (int i = 0; i < bat_out_path.size(); i++) {
						bat_out_pathStr = new StringBuilder(bat_out_pathStr)
								.append("<path>").append(bat_out_path.get(i))
								.append("</path>\n").toString();
					}
					bat_out_pathStr = new StringBuilder(bat_out_pathStr)
							.append("</batch_path_write>\n").toString();
				}
				
				String xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n")
				.append("<NLiveSyncSetting xmlns=\"http://syrefen-tutorial.appspot.com/handlenames/\">\n")
				.append("<format_index>").append(SettingList.get("format_index")).append("</format_index>\n")
				.append("<window_state>").append(SettingList.get("window_state")).append("</window_state>\n")
				.append("<table_column_width>").append(SettingList.get("table_column_width")).append("</table_column_width>\n")
				.append("<table_row_height>").append(SettingList.get("table_row_height")).append("</table_row_height>\n")
				.append("<isNoConfirm>").append( SettingList.get("isNoConfirm")).append("</isNoConfirm>\n")
				.append("<isUseAdb>").append(SettingList.get("isUseAdb")).append("</isUseAdb>\n")
				.append("<NLR_in_path>").append(SettingList.get("NLR_in_path")).append("</NLR_in_path>\n")
				.append("<NLR_out_path>").append(SettingList.get("NLR_out_path")).append("</NLR_out_path>\n")
				.append("<NCV_in_path>").append(SettingList.get("NCV_in_path")).append("</NCV_in_path>\n")
				.append("<NCV_out_path>").append(SettingList.get("NCV_out_path")).append("</NCV_out_path>\n")
				.append("<ANKO_in_path>").append(SettingList.get("ANKO_in_path")).append("</ANKO_in_path>\n")
				.append("<ANKO_out_path>").append(SettingList.get("ANKO_out_path")).append("</ANKO_out_path>\n")
				.append("<NWHOIS_in_path>")	.append(SettingList.get("NWHOIS_in_path")).append("</NWHOIS_in_path>\n")
				.append("<NWHOIS_out_path>").append(SettingList.get("NWHOIS_out_path")).append("</NWHOIS_out_path>\n")
				.append(bat_in_pathStr).append(bat_out_pathStr)
				.append("</NLiveSyncSetting>").toString();

				fos.write(xml.getBytes("UTF-8"));
				fos.close();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

	}


	/**
	 * Directories always pass so the user can move between folders. Files pass only with an xml or
	 * sqlite extension, compared in lower case.
	 */
	public class MyFileFilter extends FileFilter {

		public boolean accept(File f) {

			if (f.isDirectory()) {
				return true; // ディレクトリの場合はtrueを返す
			}
			String ext = getExtension(f);
			if(ext != null){
				if (ext.equals("xml")  || ext.equals("sqlite") ){
					return true; // 拡張子がxmlかsqliteの場合はtrueを返す
				}else{
					return false;
				}
			}
			return false;
		}

		public String getDescription() {
			return "xml叉はsqlite";
		}

		// 拡張子を取得する
		private String getExtension(File f) {
			String ext = null;
			String filename = f.getName();
			int dotIndex = filename.lastIndexOf('.');

			// A dot at the first or last position gives no extension, so .xml and name. both yield
			// null, while a.b.XML yields xml.
			if ((dotIndex > 0) && (dotIndex < (filename.length() - 1))) {
				ext = filename.substring(dotIndex + 1).toLowerCase();
			}
			return ext;
		}
	}

// SESSION接続済みなら
	public void setSession(String s){
		// The session is stored before the lookup starts, since every request sends it.
		sessionid = s;
		this.startComplateUserName();
	}
//	ユーザ名補完メソッド
	private void startComplateUserName(){
		// Runs off the event thread and walks the output tab's rows in order. A row with no name
		// attribute takes its nickname, or else its permhandlename, and rows with neither are
		// skipped. A row whose name is then empty has its text used as the user ID for a page
		// fetch.
		getUserThread = new Thread(new Runnable() {
			public void run() {
				waitLabel.setVisible(true);
				// Reset at the start so that a cancel left from an earlier run does not stop this
				// one.
				threadCancel = false;
				ArrayList<DefaultElement> output = tabs.get(0).getTabData();
				for (int i = 0;i < output.size() && !threadCancel;i++ ) {
					if (output.get(i).attribute("name") == null) {
						if(output.get(i).attribute("nickname") != null){
							output.get(i).addAttribute("name", output
									.get(i).attributeValue("nickname")
									.toString());
						}else if(output.get(i).attribute("permhandlename") != null){
							output.get(i).addAttribute("name", output
									.get(i).attributeValue("permhandlename")
									.toString());
						}else{
							continue;
						}
					}
					String name = output.get(i).attribute("name").getValue();
					// String.contains compares the literal characters ^[0-9]+, so for an empty
					// name that test is true, and the row is fetched exactly when its name is
					// empty.
					if(!name.contains("^[0-9]+") && (name == null ||name.equals(""))){
						String id = output.get(i).getText().toString();
						String result = "";
						try {
							HttpURLConnection con = (HttpURLConnection) new URL(
									new StringBuilder(
											"https://www.nicovideo.jp/user/")
											.append(id.trim()).toString())
									.openConnection();
							// The session value is sent as the whole Cookie header, exactly as it
							// was stored.
							con.setRequestProperty("Cookie",sessionid);
							InputStream is = con.getInputStream();
							ByteArrayOutputStream bos = new ByteArrayOutputStream();
							int size = 0;
							byte[] byteArray = new byte[1024];
							// The page is read in 1024-byte chunks until end of stream, then
							// decoded as UTF-8 for matching.
							while ((size = is.read(byteArray)) != -1) {
								bos.write(byteArray, 0, size);
							}
							is.close();
							byteArray = bos.toByteArray();
							// For <h2><strong>NAME</strong>さん</h2>, cutting 12 leading characters
							// (<h2><strong>) and 16 trailing ones (</strong>さん</h2>) leaves NAME.
							// The dot does not cross line breaks, so the match stays on one line.
							Matcher mc = Pattern
									.compile("<h2><strong>.+</strong>さん</h2>")
									.matcher(new String(byteArray, "UTF-8"));
							if (mc.find()) {
								result = mc.group();
								result = result.substring(12, result.length() - 16);
							} else {
								mc = Pattern.compile("<h2>.+<small>さん</small></h2>")
										.matcher(new String(byteArray, "UTF-8"));
								if (mc.find()) {
									result = mc.group();
									// For <h2>NAME<small>さん</small></h2>, 4 leading characters and
									// 22 trailing ones are cut, again leaving NAME.
									result = result.substring(4, result.length() - 22);
								}
							}
							System.out.println(new StringBuilder("ID ").append(id)
									.append("USER NAME ").append(result)
									.toString());
							// A three-second pause follows each fetch that completed. An exception
							// earlier in the block skips it, and an interrupt from the close
							// handler cuts it short.
							Thread.sleep(3000);
						} catch (FileNotFoundException e) {
							e.printStackTrace();
						} catch (MalformedURLException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						// result starts as empty text, so when neither pattern matched, the name
						// is set to empty text and the row stays empty.
						if(result != null || !result.equals("")){
							output.get(i).addAttribute("name", result);
						}
						// The table is rebuilt on the event thread, which also paints it.
						SwingUtilities.invokeLater(new Runnable() {
							public void run() {
								tabs.get(0).complementData(nowSelectedFormat,table_row_height);
							}
						});
					}
				}
				// Reached when every row has been visited or threadCancel ended the loop early.
				waitLabel.setVisible(false);
			}
		});
		// Starting the thread returns at once, and the event thread stays free while requests run.
		getUserThread.start();
	}


}
