/*
 * Shows a list of dom4j elements as a read-only Swing table inside a scroll pane, using one of
 * three column layouts picked by a format number 0, 1 or 2. The element list tabData is the source
 * of every row: openNewFile loads it from a SQLite or XML file, margeData, randomColor and
 * clearData change it, and addTable turns each element into a row. Before building a row, addTable
 * writes into the element a default for each attribute the format needs. rowBgColor holds one
 * colour int per model row in the same order, and the renderer reads it by row index, so each path
 * that empties the model also clears that list before rows are rebuilt. complementData swaps in a
 * new model and table for another format while keeping the data.
 */
package syrefen.sync;

import java.awt.Color;
import java.awt.Component;
import java.awt.Rectangle;
import java.io.File;
import java.util.ArrayList;
import java.util.Random;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JViewport;
import javax.swing.border.LineBorder;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;

import syrefen.sync.parser.SqliteOperator;
import syrefen.sync.parser.XMLParser;

import org.dom4j.tree.DefaultElement;

public class Tab {
	private JTable table;
	private MyTableModel tableModel;
	private int tabID;

	/**
	 * Holds one RGB int per model row, at the same index as the row; MyTableModel.addRow appends
	 * to it, and it is cleared whenever the model's rows are removed.
	 */
	private ArrayList<Integer> rowBgColor;

	/**
	 * Replaced as a whole by openNewFile and changed in place by the other methods; addTable adds
	 * attributes to its elements.
	 */
	private ArrayList<DefaultElement> tabData = new ArrayList<DefaultElement>();
	private JScrollPane tSP;

	/**
	 * tableKind picks one of three column sets, the same ones complementData uses, and the scroll
	 * pane's size is derived from the window rectangle through reSize.
	 */
	protected Tab(int tabID, int tableKind, int table_row_height,
			Rectangle win_rect) {
		this.tabID = tabID;
		rowBgColor = new ArrayList<Integer>();
		String[] columnName = null;

		switch (tableKind) {
		case 0:
			columnName = new String[] { "ID", "COLOR", "NAME" };
			break;
		case 1:
			columnName = new String[] { "ID", "COLOR", "NAME", "TIME",
					"COMMUNITY" };
			break;
		case 2:
			columnName = new String[] { "ID", "COLOR", "PROFILENAME", "NAME",
					"CID", "STATUS", "FORCE", "MEMO1", "MEMO2", "MEMO3",
					"ICON", "BOUYOMI", "COUNT1", "ISMEMBER", "LID",
					"LASTUPDATE" };
			break;
		}

		tableModel = new MyTableModel(columnName, 0);

		table = new JTable(tableModel);
		table.setBackground(Color.WHITE);
		table.setDefaultRenderer(Object.class, new MyCellRenderer());

		// The renderer is set on each column as well as the default, so row colouring holds
		// whatever class getColumnClass reports for a column.
		for (int i = 0; i < table.getColumnCount(); i++) {
			table.getColumnModel().getColumn(i)
					.setCellRenderer(new MyCellRenderer());

			table.getColumnModel().getColumn(i).setMinWidth(10);
		}
		table.setAutoResizeMode(JTable.AUTO_RESIZE_ALL_COLUMNS);
		table.setRowHeight(table_row_height);

		JViewport viewPort = new JViewport();// スクロールペインの表示領域

		viewPort.setView(table);
		viewPort.setViewPosition(new java.awt.Point(0, 1));// 表示位置の設定
		tSP = new JScrollPane();

		tSP.setBackground(Color.WHITE);

		tSP.setViewport(viewPort);

		reSize(win_rect.width, win_rect.height);
	}

	public JScrollPane getTabComponent() {
		return tSP;
	}

	/**
	 * On a failed read tabData is kept, the dialog is shown and the table is left as it was.
	 */
	public void openNewFile(JFrame frame, int nowSelectedFormat, File file,
			boolean isSqlite) {
		ArrayList<DefaultElement> data;
		if (isSqlite) {
			data = SqliteOperator.getUserData(frame, file);
		} else {
			data = XMLParser.getUserData(file);
		}

		if (data == null) {
			JOptionPane.showMessageDialog(frame, "データの読み込みに失敗しました");
			return;
		}
		// On success the rows are appended to whatever the model already holds, because addTable
		// does not clear it first.
		tabData = data;

		addTable(nowSelectedFormat);

	}

	/**
	 * Appends one row per element without clearing the model, so callers that rebuild the table
	 * clear it beforehand; defaults are written into the elements themselves, so they remain after
	 * the call.
	 */
	public void addTable(int nowSelectedFormat) {

		// As an RGB int, -1 has every bit set, which the renderer shows as white (255, 255, 255).
		String WHITE = "-1";

		switch (nowSelectedFormat) {
		case 0:
			for (DefaultElement i : tabData) {
				String id = i.getText();

				String color;

				// The name falls back to nickname, then permhandlename, then profilename, then an
				// empty string.
				if (i.attribute("name") == null
						|| i.attributeValue("name") == null) {
					if (i.attribute("nickname") != null) {
						i.addAttribute("name", i.attributeValue("nickname")
								.toString());
					} else if (i.attribute("permhandlename") != null) {
						i.addAttribute("name", i
								.attributeValue("permhandlename").toString());
					} else if (i.attribute("profilename") != null) {
						i.addAttribute("name", i.attributeValue("profilename")
								.toString());
					} else {
						i.addAttribute("name", "");
					}

				}

				// Formats 0 and 1 take the colour from bgcolor, copying color when only that
				// exists.
				if (i.attribute("bgcolor") == null) {
					if (i.attribute("color") != null) {
						i.addAttribute("bgcolor", i.attributeValue("color"));
					} else {
						i.addAttribute("bgcolor", WHITE);
					}

				}
				color = i.attributeValue("bgcolor").toString();

				System.out.println("NLR " + id + " " + color + " "
						+ i.attributeValue("name").toString());

				// Rows with an empty id are dropped by MyTableModel.addRow, and their colour with
				// them. A colour that is not a decimal int throws there and stops the rest of the
				// rows being added.
				tableModel.addRow(new String[] {
						(id == null ? "" : id), color,
						i.attributeValue("name").toString() });

			}
			break;
		case 1:

			for (DefaultElement i : tabData) {
				String id = i.getText();

				String color;

				if (i.attribute("name") == null
						|| i.attributeValue("name") == null) {
					if (i.attribute("nickname") != null) {
						i.addAttribute("name", i.attributeValue("nickname")
								.toString());
					} else if (i.attribute("permhandlename") != null) {
						i.addAttribute("name", i
								.attributeValue("permhandlename").toString());
					} else if (i.attribute("profilename") != null) {
						i.addAttribute("name", i
								.attributeValue("profilename").toString());
					} else {
						i.addAttribute("name", "");
					}

				}

				if (i.attribute("community") == null) {
					i.addAttribute("community", "");
				}

				if (i.attribute("bgcolor") == null) {

					if (i.attribute("color") != null) {
						i.addAttribute("bgcolor", i.attributeValue("color"));
					} else {
						i.addAttribute("bgcolor", WHITE);
					}
				}

				color = i.attributeValue("bgcolor").toString();

				// Without time or register_time the current epoch second is used; for example 5999
				// ms gives "5".
				if (i.attribute("time") == null) {
					if (i.attribute("register_time") != null) {
						i.addAttribute("time", i
								.attributeValue("register_time").toString());
					} else {
						i.addAttribute("time", String.valueOf(System
								.currentTimeMillis() / 1000));
					}

				}

				tableModel.addRow(new String[] {
						(id == null ? "" : id), color,
						i.attributeValue("name").toString(),
						i.attributeValue("time").toString(),
						i.attributeValue("community").toString() });

			}
			break;
		case 2:

			for (DefaultElement i : tabData) {

				String id = i.getText();

				String color;

				// Format 2 keeps its colour in color and takes bgcolor when only that exists, the
				// reverse of formats 0 and 1.
				if (i.attribute("color") == null) {
					if (i.attribute("bgcolor") != null) {
						i.addAttribute("color", i.attributeValue("bgcolor").toString());
					} else {
						i.addAttribute("color", WHITE );
					}
				}

				// PROFILENAME and NAME both fall back to nickname, then name, then an empty
				// string.
				if (i.attribute("profilename") == null) {
					if (i.attribute("nickname") != null) {
						i.addAttribute("profilename", i
								.attributeValue("nickname").toString());
					} else if (i.attribute("name") != null) {
						i
								.addAttribute("profilename", i
										.attributeValue("name").toString());
					} else {
						i.addAttribute("profilename", "");
					}
				}

				if (i.attribute("permhandlename") == null) {
					if (i.attribute("nickname") != null) {
						i.addAttribute("permhandlename", i
								.attributeValue("nickname").toString());
					} else if (i.attribute("name") != null) {
						i.addAttribute("permhandlename", i
								.attributeValue("name").toString());
					} else {
						i.addAttribute("permhandlename", "");
					}
				}

				// Each remaining missing column gets a fixed default value.
				if (i.attribute("cid") == null) {
					i.addAttribute("cid", "co395273");
				}

				if (i.attribute("status") == null) {
					i.addAttribute("status", "4");
				}

				if (i.attribute("force") == null) {
					i.addAttribute("force", "1");
				}
				if (i.attribute("memo1") == null) {
					i.addAttribute("memo1", "");
				}
				if (i.attribute("memo2") == null) {
					i.addAttribute("memo2", "");
				}
				if (i.attribute("memo3") == null) {
					i.addAttribute("memo3", "");
				}
				// For example, id "12345" gives the directory segment "123" and the file name
				// "12345.jpg".
				if (i.attribute("icon") == null) {
					// An id shorter than three characters is taken whole.
					i.addAttribute("icon", "http://usericon.nimg.jp/usericon/"
							+ id.substring(0, Math.min(id.length(), 3)) + "/" + id + ".jpg");//icon
				}
				if (i.attribute("bouyomi") == null) {
					i.addAttribute("bouyomi", "0");
				}
				if (i.attribute("count1") == null) {
					i.addAttribute("count1", "0");
				}
				if (i.attribute("isMember") == null) {
					i.addAttribute("isMember", "0");
				}
				if (i.attribute("lid") == null) {
					i.addAttribute("lid", "");
				}
				if (i.attribute("Lastupdate") == null) {
					i.addAttribute("Lastupdate", "634767499290000000");
				}

				color = i.attributeValue("color").toString();

				// Sixteen cells in the order of the format-2 column names, with NAME taking
				// permhandlename.
				tableModel.addRow(new String[] {
						(id == null ? "" : id), color,
						i.attributeValue("profilename").toString(),
						i.attributeValue("permhandlename").toString(),
						i.attributeValue("cid").toString(),
						i.attributeValue("status").toString(),
						i.attributeValue("force").toString(),
						i.attributeValue("memo1").toString(),
						i.attributeValue("memo2").toString(),
						i.attributeValue("memo3").toString(),
						i.attributeValue("icon").toString(),
						i.attributeValue("bouyomi").toString(),
						i.attributeValue("count1").toString(),
						i.attributeValue("isMember").toString(),
						i.attributeValue("lid").toString(),
						i.attributeValue("Lastupdate").toString() });
			}
			break;
		}
	}

	/**
	 * Rows are kept only when the first cell is non-empty, each with its colour from the second
	 * cell, and no cell can be edited.
	 */
	class MyTableModel extends DefaultTableModel {

		// JTableのデータ型を取得する、これをしないと全ての型が文字列になる
		MyTableModel(String[] columnName, int rowNum) {
			super(columnName, rowNum);
		}

		/**
		 * The class is that of row 0's value; every row comes from addRow(String[]), so each
		 * column reports String.
		 */
		public Class<?> getColumnClass(int col) {
			return super.getValueAt(0, col).getClass();
		}

		public void addRow(String[] strs) {
			if (!strs[0].equals("")) {
				// The colour is parsed before the row is added, so if parsing throws, neither list
				// changes and the indexes stay matched.
				rowBgColor.add(Integer.parseInt(strs[1]));
				super.addRow(strs);
			}

		}

		// セルを編集不能にする
		public boolean isCellEditable(int row, int column) {
			return false;
		}
	}

	/**
	 * Colours each cell from rowBgColor at the cell's row index and shows the cell's text as its
	 * tooltip.
	 */
	public class MyCellRenderer extends DefaultTableCellRenderer {

		/**
		 * 背景色付きのセルを表示させるクラス
		 *
		 *
		 */
		public Component getTableCellRendererComponent(JTable table,
				Object value, boolean isSelected, boolean hasFocus, int row,
				int column) {

			super.getTableCellRendererComponent(table, value, isSelected,
					hasFocus, row, column);
			// A zero-thickness border replaces the focus border set by the superclass call.
			setBorder(new LineBorder(Color.white, 0, false));
			setBackground(Color.WHITE);
			// new Color(int) reads the low 24 bits with full alpha, so -1 gives white and
			// -16116706 gives (10, 20, 30).
			setBackground(new Color(rowBgColor.get(row)));

			// 選択行の背景色
			if (row == table.getSelectedRow()) {

				setBackground(Color.decode("#f0fff5"));
			}

			// ToolTipTextをセットする

			if (value != null) {
				setToolTipText(value.toString());
			}

			return this;

		}

	}

	/**
	 * Leaves a third of the height plus 30 pixels below the table; for example, height 600 gives
	 * 600 - 200 - 30 = 370.
	 */
	public void reSize(int width, int height) {
		tSP.setPreferredSize(new java.awt.Dimension(width, height - height / 3
				- 30));
	}

	public ArrayList<DefaultElement> getTabData() {
		return tabData;
	}

	public int getTabID() {
		return tabID;
	}

	/**
	 * Appends the other tab's elements, then drops each appended one whose text equals an earlier
	 * entry's text, stepping j back after a removal. Old [a,b] with new [b,c,b] becomes [a,b,c],
	 * while new [c,c] would keep both c entries. The kept elements are the same objects as in the
	 * other tab.
	 */
	public void margeData(Tab tab, int nowSelectedIndex) {
		ArrayList<DefaultElement> newData = tab.getTabData();
		int beforeSize = tabData.size();
		tabData.addAll(newData);
		for (int i = 0; i < beforeSize; i++) {
			for (int j = beforeSize; j < tabData.size(); j++) {
				if (tabData.get(i).getText().equals(tabData.get(j).getText())) {
					tabData.remove(j);
					j--;
				}
			}
		}
		repaintTable(nowSelectedIndex);
	}

	/**
	 * Only elements whose bgcolor string is exactly "-1" get a new colour, with each channel in 0
	 * to 254; bgcolor is first copied from color when only color exists. getRGB includes alpha
	 * 255, so the stored string is negative, for example "-16116706" for (10, 20, 30).
	 */
	public void randomColor(int nowSelectedIndex) {
		Random rand = new Random();
		for (int i = 0; i < tabData.size(); i++) {
			if (tabData.get(i).attribute("bgcolor") == null
					&& tabData.get(i).attribute("color") != null) {
				tabData.get(i).addAttribute("bgcolor",
						tabData.get(i).attributeValue("color").toString());
			}
			if (tabData.get(i).attributeValue("bgcolor").toString().equals("-1")) {//白なら
				tabData.get(i).addAttribute(
						"bgcolor",
						String.valueOf(new Color(rand
								.nextInt(255), rand.nextInt(255), rand
								.nextInt(255)).getRGB()));
				// ANKO shows color, so it takes the same colour.
				if (tabData.get(i).attribute("color") != null) {
					tabData.get(i).addAttribute("color", tabData.get(i).attributeValue("bgcolor"));
				}

			}
		}
		repaintTable(nowSelectedIndex);
	}

	/**
	 * Removes rows from the front until none remain and clears their colours, then rebuilds every
	 * row from tabData in the given format.
	 */
	public void repaintTable(int nowSelectedIndex) {
		rowBgColor.clear();
		while (tableModel.getRowCount() > 0) {
			tableModel.removeRow(0);
		}
		addTable(nowSelectedIndex);
	}

	/**
	 * Rebuilds the model, table and viewport for another column set, then fills rows from the
	 * unchanged tabData, which adds any attributes the new format needs.
	 */
	public void complementData(int nowSelectedFormat, int table_row_height) {
		String[] columnName = null;

		switch (nowSelectedFormat) {
		case 0:
			columnName = new String[] { "ID", "COLOR", "NAME" };
			break;
		case 1:
			columnName = new String[] { "ID", "COLOR", "NAME", "TIME",
					"COMMUNITY" };
			break;
		case 2:
			columnName = new String[] { "ID", "COLOR", "PROFILENAME", "NAME",
					"CID", "STATUS", "FORCE", "MEMO1", "MEMO2", "MEMO3",
					"ICON", "BOUYOMI", "COUNT1", "ISMEMBER", "LID",
					"LASTUPDATE" };
			break;
		}
		// The old model's rows and colours are cleared before it is replaced, and the scroll pane
		// then shows only the new table.
		rowBgColor.clear();
		while (tableModel.getRowCount() > 0) {
			tableModel.removeRow(0);
		}

		tableModel = new MyTableModel(columnName, 0);

		table = new JTable(tableModel);
		table.setBackground(Color.WHITE);
		table.setDefaultRenderer(Object.class, new MyCellRenderer());

		for (int i = 0; i < table.getColumnCount(); i++) {
			table.getColumnModel().getColumn(i)
					.setCellRenderer(new MyCellRenderer());

			table.getColumnModel().getColumn(i).setMinWidth(10);
		}
		table.setAutoResizeMode(JTable.AUTO_RESIZE_ALL_COLUMNS);
		table.setRowHeight(table_row_height);

		JViewport viewPort = new JViewport();// スクロールペインの表示領域

		viewPort.setView(table);
		viewPort.setViewPosition(new java.awt.Point(0, 1));// 表示位置の設定

		tSP.remove(tSP.getViewport());

		tSP.setViewport(viewPort);

		addTable(nowSelectedFormat);
	}

	/**
	 * Empties the shared element list, then the table.
	 */
	public void clearData(int nowSelectedFormat) {
		tabData.clear();
		repaintTable(nowSelectedFormat);
	}
}
