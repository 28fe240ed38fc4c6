/*
 * Builds a modal dialog where the user enters rows, each pairing a choice from a fixed combo box
 * with a typed path. It starts with one row, and the add button adds more. On OK, every row with
 * non-empty text goes into the paths list as the combo value, a comma and the text, and the dialog
 * is disposed. Cancel or the close box dispose it without touching paths, so getPaths gives null
 * unless OK ran. addAdbCheck puts a checkbox above the rows and returns it; it has to be called
 * before the blocking setVisible(true).
 */
package syrefen.sync;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.ArrayList;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JTextField;

class BatchDialog extends JDialog
{
	/**
	 * Null until OK is pressed; OK always builds a fresh list, so an OK with every path empty
	 * gives an empty list rather than null.
	 */
	private ArrayList<String> paths;

	/**
	 * Modal dialog: the caller's setVisible(true) blocks until it is disposed; getPaths then gives
	 * the rows kept by OK, or null.
	 */
	BatchDialog(final JFrame frame,final Rectangle win_rect){
		super(frame,true);
		final BatchDialog me = this;
		// Half the width and a third of the height of the given rectangle: a 1200x900 rectangle
		// gives 600x300, which pack starts from and resizing cannot go below.
		this.setPreferredSize(new Dimension(win_rect.width/2,win_rect.height/3));
		this.setMinimumSize(new Dimension(win_rect.width/2,win_rect.height/3));

		// Closing from the title bar works like Cancel: the dialog is disposed and paths stays as
		// it was.
		this.setDefaultCloseOperation(DISPOSE_ON_CLOSE);

		final JPanel dMainPanel = new JPanel();
		dMainPanel.setLayout(new BoxLayout(dMainPanel,BoxLayout.Y_AXIS));
		dMainPanel.setBackground(Color.WHITE);

		//初期状態のテキストフィールドをボックスレイアウトで
		final JPanel txPanelParent = new JPanel();
		txPanelParent.setLayout(new BoxLayout(txPanelParent,BoxLayout.Y_AXIS));
		txPanelParent.setBackground(Color.WHITE);

		// One row to begin with; the add button adds more.
		txPanelParent.add(createTextFieldRow(win_rect));

		// Glue above and below the rows shares the spare height, so the rows stay vertically
		// centered.
		dMainPanel.add(Box.createVerticalGlue());
		dMainPanel.add(txPanelParent);
		dMainPanel.add(Box.createVerticalGlue());

		final JButton addBt = new JButton("追加");
		addBt.addActionListener(new ActionListener(){
			@Override
			public void actionPerformed(ActionEvent e) {
				txPanelParent.add(createTextFieldRow(win_rect));
				// Without revalidate the new row would not be laid out and would not appear until
				// something else forced a layout.
				txPanelParent.revalidate();
			}
		});
		final JPanel addBtPanel = new JPanel();
		addBtPanel.setBackground(Color.WHITE);
		addBtPanel.setLayout(new BoxLayout(addBtPanel,BoxLayout.X_AXIS));
		addBtPanel.add(Box.createHorizontalGlue());
		addBtPanel.add(Box.createHorizontalGlue());
		addBtPanel.add(addBt);
		addBtPanel.add(Box.createHorizontalGlue());

		dMainPanel.add(addBtPanel);
		dMainPanel.add(Box.createVerticalGlue());

		final JPanel buttonPanel = new JPanel(new FlowLayout());
		buttonPanel.setBackground(Color.WHITE);
		final JButton ok = new JButton("OK");
		final JButton cancel = new JButton("CANCEL");

		// Each row with a path is kept as "format,path".
		ok.addActionListener(new ActionListener(){
			@Override
			public void actionPerformed(ActionEvent e) {
				paths = new ArrayList<String>();
				// Relies on the shape createTextFieldRow builds: each child is a JPanel with the
				// combo at index 0 and the text field at index 1. Changing that order breaks these
				// casts.
				for (Component row : txPanelParent.getComponents()) {
					String path = ((JTextField)((JPanel)row).getComponent(1)).getText();
					// The text is not trimmed, so a row holding only spaces still counts. With the
					// first combo entry and the text "C:\a", the stored string is "NLR,C:\a".
					if (!path.equals("")) {
						paths.add(((JComboBox<?>)((JPanel)row).getComponent(0)).getSelectedItem() + "," + path);
					}
				}
				me.dispose();
			}
		});

		cancel.addActionListener(new ActionListener(){
			@Override
			public void actionPerformed(ActionEvent e) {
				me.dispose();	
			}
		});

		buttonPanel.add(ok);
		buttonPanel.add(cancel);

		dMainPanel.add(buttonPanel,BorderLayout.PAGE_END);

		this.getContentPane().add(dMainPanel,BorderLayout.CENTER);

		this.pack();
		// pack must come first so the final size is known when the dialog is centered over the
		// frame.
		this.setLocationRelativeTo(frame);
	}

	ArrayList<String> getPaths(){
		return paths;
	}

	private JPanel createTextFieldRow(Rectangle win_rect){
		final JPanel txPanel = new JPanel();
		// Each row gets its own combo, which starts on the first entry.
		final String[] combodata = {"NLR","NCV" ,"ANKO" ,"NWHOIS"};
		final JComboBox<String> combo = new JComboBox<String>(combodata);
		// The height caps of 25 stop BoxLayout from stretching the combo and the field vertically.
		// The field's width ranges from a third of the rectangle's width to its full width, e.g.
		// 400 to 1200 for a 1200-wide rectangle.
		combo.setMaximumSize(new Dimension(100,25));
		combo.setBackground(Color.WHITE);
		txPanel.setLayout(new BoxLayout(txPanel,BoxLayout.X_AXIS));

		final JTextField pathText = new JTextField(); 
		pathText.setMinimumSize(new Dimension(win_rect.width/3,25));
		pathText.setMaximumSize(new Dimension(win_rect.width,25));

		txPanel.add(combo);
		txPanel.add(pathText);

		return txPanel;
	}

	/**
	 * Boolean.parseBoolean selects the box only for "true" in any letter case; null or any other
	 * text leaves it clear. The panel goes in at index 0 with NORTH, which puts it at the top of
	 * the content pane's BorderLayout. The caller keeps the returned box to read its state once
	 * the dialog closes.
	 */
	public JCheckBox addAdbCheck(String isAdbStr){
		final JPanel adbCheckPanel = new JPanel();
		final JCheckBox useAdbCheck = new JCheckBox("adb pull/push(A)");
		useAdbCheck.setMnemonic(KeyEvent.VK_A);
		final boolean isUseAdb = Boolean.parseBoolean(isAdbStr);
		useAdbCheck.setSelected(isUseAdb);
		adbCheckPanel.add(useAdbCheck,BorderLayout.CENTER);
		this.getContentPane().add(adbCheckPanel,BorderLayout.NORTH,0);

		return useAdbCheck;
	}
}
