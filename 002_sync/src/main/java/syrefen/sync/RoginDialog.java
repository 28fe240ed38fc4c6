/*
 * Shows a modal sign-in dialog with fixed-position fields. The constructor builds the dialog and
 * also makes it visible, so creating it blocks until it closes. OK, by click or by Enter, posts
 * the mail address and password as a form to the login URL. It then gathers the Set-Cookie
 * headers, extracts the user_session cookie with a pattern and passes it to the main window's
 * setSession. Each handled failure shows a message box and yields null, which leaves the session
 * unset and the dialog open.
 */
package syrefen.sync;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.io.IOException;
import java.io.PrintStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

public class RoginDialog extends JDialog
{
	JButton ok;
	JButton cancel;

	/**
	 * login casts the opened connection to HttpsURLConnection, so this address has to stay https.
	 */
	String LOGIN_URL = "https://secure.nicovideo.jp/secure/login?site=niconico";
	JTextField mailaddr;
	JPasswordField password;


	public RoginDialog(final MainWindow frame){
		super(frame,true);
		final RoginDialog me = this;

		final JLabel mailaddrlabel = new JLabel("Mailaddress");
		mailaddrlabel.setBounds(20, 5, 100, 25);
		mailaddr = new JTextField();
		mailaddr.setBounds(50, 32, 205, 25);
		final JLabel passwordlabel = new JLabel("Password");
		passwordlabel.setBounds(20, 60, 100, 25);
		password = new JPasswordField();
		password.setEchoChar('*');
		password.setBounds(50, 93, 205, 25);

		ok = new JButton("OK");
		ok.setBounds(50, 135, 90, 28);
		ok.addKeyListener(new KeyAdapter(){
			@Override
			public void keyPressed(KeyEvent e) {
				// Enter sets the session but leaves the dialog open, unlike the click handler.
				if(e.getKeyCode() == KeyEvent.VK_ENTER){
					String id = mailaddr.getText();
					String pass = new String(password.getPassword());
					// An empty mail address or password returns before any network call is made.
					if (id == null || pass == null || id.equals("") || pass.equals("")) {
						return;
					}
					String sessionid = login(me, id, pass);
					if (sessionid == null) {
						return;
					}
					frame.setSession(sessionid);
				}
			}

		});

		ok.addActionListener(new ActionListener()  {
			public void actionPerformed(ActionEvent e)  {
				String id = mailaddr.getText();
				String pass = new String(password.getPassword());
				if (id == null || pass == null || id.equals("") || pass.equals("")) {
				    return;
				}
				String sessionid = login(me,id,pass);
				if (sessionid == null) {
					return;
				}
				frame.setSession(sessionid);
				me.dispose();
			}
		});


		cancel = new JButton("CANCEL");
		cancel.setBounds(165, 135, 90, 28);
		cancel.addKeyListener(new KeyAdapter(){
			@Override
			public void keyPressed(KeyEvent e) {
				// Pressing Enter while CANCEL has focus closes the dialog the same way a click
				// does.
				if(e.getKeyCode() == KeyEvent.VK_ENTER){
					me.dispose();
				}
			}
		});

		//cancelボタンのアクション定義
		cancel.addActionListener(new ActionListener()  {
			public void actionPerformed(ActionEvent e)  {
				me.dispose();
			}
		});

		final JPanel panel = new JPanel();
		panel.setPreferredSize(new Dimension(300, 180));
		panel.setBackground(Color.WHITE);
		// With a null layout the absolute bounds set above decide every position, and the 300x180
		// preferred size has to keep enclosing them.
		panel.setLayout(null);

		panel.add(mailaddrlabel);
		panel.add(mailaddr);
		panel.add(passwordlabel);
		panel.add(password);
		panel.add(ok);
		panel.add(cancel);

		this.getContentPane().add(panel);
		this.setTitle("LOGIN");
		this.setResizable(false);

		// Placed 150 px right of and 100 px below the main window's top-left corner, not centered
		// on it.
		this.setLocation((int)frame.getLocation().getX()+150,(int)frame.getLocation().getY()+100);
		this.setAlwaysOnTop(true);
		this.pack();
		// The dialog is modal, so this call blocks the constructor's caller until dispose. All
		// sign-in work happens in the listeners during that time.
		this.setVisible(true);

	}

	//ニコ動へログインしてsession取得
	private String login(JDialog frame,String id,String pass) {

		// sessionid is set only after a pattern match, so every early return and every caught
		// exception gives null. Each of those paths first shows a message on the given parent.
		String sessionid = null;
		HttpsURLConnection con;
		PrintStream out;
		String source = null;
		try {
			URL url = new URL(LOGIN_URL);
			// URLConnectionは抽象クラスなのでHttpsURLConnectionを使用
			con = (HttpsURLConnection) url.openConnection();

			con.setRequestMethod("POST"); //リクエストメソッドをセット
			con.setDoOutput(true); // POSTデータ書き込みのため
			// The sign-in's own response carries the session cookie in Set-Cookie, so a redirect
			// it answers with is not followed.
			con.setInstanceFollowRedirects(false);

			// POSTデータをエンコード
			id = URLEncoder.encode(id,"UTF-8");
			// Encoding keeps any & or = in the values from splitting the form body; for example,
			// "a&b" becomes "a%26b".
			pass = URLEncoder.encode(pass,"UTF-8");
			String cParam = String.format("mail=%s&password=%s",id,pass );

			// HttpsURLConnectionからOutputStreamを取得しPrintStreamインスタンス化
			out = new PrintStream(con.getOutputStream());
			// バイト列を出力
			out.print(cParam);
			// Closing the stream ends the body before the response headers are read.
			out.close();

			// Reading a response header sends the request and waits for the reply. Every Set-Cookie
			// header is read, since the session cookie need not be the last one.
			for (int i = 1; con.getHeaderFieldKey(i) != null; i++) {
				if (con.getHeaderFieldKey(i).equalsIgnoreCase("Set-Cookie")) {
					// Several cookies are joined by newlines, e.g. "a" and "b" give "a\nb", and
					// the pattern below searches the whole joined text.
					source = (source == null ? "" : source + "\n") + con.getHeaderField(i);
				}
			}
			con.disconnect();
			// A reply with no Set-Cookie header at all is treated as a wrong address or password.
			if (source == null) {
				System.out.println("NLiveSync FAILED LOGIN");
				JOptionPane.showMessageDialog(frame,"メアド又はパスが正しくないようです");
				return null;
			}
			//sessionを取得
			Matcher mc = null;
			// The match covers both the name and the value, e.g.
			// "user_session=user_session_12_345", and that whole string is what setSession
			// receives.
			mc = Pattern.compile("user_session=user_session_[0-9]+_[0-9]+").matcher(source);

			if(mc.find()) {
				sessionid = mc.group();

				if(sessionid == null || sessionid.equals("")){
					JOptionPane.showMessageDialog(frame,"セッションが正しく取得できませんでした");
					return null;
				}
			} else {
				JOptionPane.showMessageDialog(frame,"セッションが正しく取得できませんでした");
				return null;
			}

		} catch (NullPointerException e) {
			e.printStackTrace();
			JOptionPane.showMessageDialog(frame,"ネットワークエラー");
		} catch (MalformedURLException e) {
			e.printStackTrace();
			JOptionPane.showMessageDialog(frame,"URLエラー");
		} catch (IOException e) {
			e.printStackTrace();
			JOptionPane.showMessageDialog(frame,"IOエラー");
		}
		return sessionid;
	}

}
