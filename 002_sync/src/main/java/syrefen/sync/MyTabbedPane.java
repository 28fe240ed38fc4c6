/*
 * Tabbed pane whose tab headers hold a label and a close button showing the pane's icon, with the
 * button sized exactly to that icon. The close button removes its tab by looking up the tab's
 * content component instead of using a stored position, so it still finds the right tab after
 * other tabs have been removed.
 */
package syrefen.sync;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

public class MyTabbedPane extends JTabbedPane{

	private final ImageIcon icon;
	private final Dimension buttonSize;

	public MyTabbedPane(ImageIcon icon) {
		super();
		this.icon = icon;
		buttonSize = new Dimension(icon.getIconWidth(),icon.getIconHeight());
	}
	
	/**
	 * index only numbers the title, so two calls with the same index give two tabs with the same
	 * title. The tab is always appended at the end, which is why its header is set at
	 * getTabCount()-1.
	 */
	public void addTab(int index,final JComponent content) {
		final JPanel tab = new JPanel(new BorderLayout());
		tab.setOpaque(false);
		
		final JLabel label = new JLabel("データ"+index);
		label.setBorder(BorderFactory.createEmptyBorder(0, 0,0,4));
		
		final JButton button = new JButton(icon);
		button.setPreferredSize(buttonSize);
		button.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent e) {
				MyTabbedPane.this.removeTabAt(MyTabbedPane.this.indexOfComponent(content));
			}
		});

		tab.add(label,BorderLayout.WEST);
		tab.add(button,BorderLayout.EAST);
		tab.setBorder(BorderFactory.createEmptyBorder(2, 1, 1, 1));

		super.addTab("データ"+index, content);
		this.setTabComponentAt(this.getTabCount()-1, tab);
	}


}
