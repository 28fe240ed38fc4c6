/*
 * Builds a small undecorated window with a "Wait.." label, placed a quarter of the frame's width
 * in and halfway down. Constructing it disables the given frame, and every setVisible call enables
 * that frame again, whether showing or hiding.
 */
package syrefen.sync;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JWindow;

public class WaitWindow extends JWindow {

	private JFrame frame;

	public WaitWindow(JFrame frame) {
		this.frame = frame;
		JPanel waitPanel = new JPanel();
		waitPanel.setBackground(Color.WHITE);
		JLabel waitLabel = new JLabel("Wait..");
		waitPanel.add(waitLabel, BorderLayout.CENTER);
		this.setPreferredSize(new Dimension(100, 60));
		this.getContentPane().add(waitPanel);
		this.pack();
		this.setLocation(frame.getLocation().x + frame.getWidth() / 4,
				frame.getLocation().y + frame.getHeight() / 2);
		frame.setEnabled(false);
	}

	public void setVisible(boolean isvisible) {
		frame.setEnabled(true);
		super.setVisible(isvisible);
	}
}
