/*
 * Launches a desktop application packaged in NLiveSync.jar. If the jar is absent it first offers
 * to download it. Unless a file named noupdate exists, it compares the version the jar reports
 * with one fetched over HTTP and offers to download a newer one. The local version comes from
 * reflectively calling a static getVersion on a class loaded from the jar, and the remote version
 * comes from a response header. Launching loads the jar's main window class in a fresh class
 * loader and invokes its main.
 */
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.zip.ZipInputStream;

import javax.swing.JOptionPane;

public class NLiveSyncLauncher {
	
	public static void main(String[] arg){
		//アップデート版ネットワーク経由で確認
		//かつ、ローカルと比較して最新かどうか
		//最新なら起動、そうでないなら変更して起動
		File nowJar = new File("NLiveSync.jar");
		// Without the jar nothing can be launched, so main returns whichever answer is given;
		// downloadNewVersion itself offers to start the app.
		if(!nowJar.exists()){
			int ans = JOptionPane.showConfirmDialog(null, "NLiveSync本体がありません。\n"
					+ "ダウンロードしますか?",
					"本体がない",
					JOptionPane.YES_NO_OPTION,
					JOptionPane.QUESTION_MESSAGE);
			
			// OK_OPTION and YES_OPTION share the value 0, so this matches the Yes button of the
			// YES_NO dialog.
			if(ans == JOptionPane.OK_OPTION)
				downloadNewVersion();
			
			return;
		}
		
		// The mere existence of this file skips the network check entirely.
		File noupdate = new File("noupdate");
		if(!noupdate.exists()){
			int nowVer = getNowVersion();
			int newVer = getNewVersion();
			System.out.println(nowVer + "  " + newVer);
			
			// Failures feed this comparison: a missing local version (-1) against an unreachable
			// server (0) gives -1 < 0 and prompts a download, while failures on both sides give -1
			// < -1, which is false, and the current jar launches.
			if(nowVer < newVer){
				int ans = JOptionPane.showConfirmDialog(null, "新しいバージョンがあります。\n"
						+ "ダウンロードしますか?",
						"新バージョン",
						JOptionPane.YES_NO_OPTION,
						JOptionPane.QUESTION_MESSAGE);
				
				// Declining falls through to launching the current jar.
				if(ans == JOptionPane.OK_OPTION){
					downloadNewVersion();
					return;
				}
			}
		}
		
		initNLiveSync();
	}
	
	private static void initNLiveSync(){
		try{
		    // A new loader is built on each call, separate from the one getNowVersion creates.
		    URLClassLoader loader = new URLClassLoader(
		    		new URL[]{ new File("./NLiveSync.jar").toURL() });
		    Class clazz = Class.forName("syrefen.sync.MainWindow", true, loader);
		    Method method = clazz.getMethod("main", new Class[]{String[].class});
		    // Setting the context class loader lets the launched code resolve classes and
		    // resources from the jar through this thread.
		    Thread.currentThread().setContextClassLoader(loader);
	    	// main is static, so the receiver is null; the app receives one empty-string argument.
	    	method.invoke(null, new Object[]{new String[]{""}});
    		System.out.println("INVOKED ");
		}catch(IllegalAccessException e){
		}catch(MalformedURLException e){
			e.printStackTrace();
		}catch(ClassNotFoundException e){
			e.printStackTrace();
		}catch(SecurityException e){
			e.printStackTrace();
		}catch(NoSuchMethodException e){
			e.printStackTrace();
		}catch(IllegalArgumentException e){
			e.printStackTrace();
		}catch (InvocationTargetException e){
			e.printStackTrace();
		}
	}
	
	private static int getNowVersion(){
		try{
		    URLClassLoader loader = new URLClassLoader(
		    		new URL[]{ new File("./NLiveSync.jar").toURL() });
		    Class clazz = Class.forName("syrefen.sync.Version", true, loader);
		    Method method = clazz.getMethod("getVersion", (Class[])null);
		    Thread.currentThread().setContextClassLoader(loader);
	    	// getVersion must be static and return an Integer; its unboxed value is the local
	    	// version.
	    	int version = ((Integer)method.invoke(null, (Object[])null)).intValue();
    		System.out.println("LOCAL VERSION " + version);
    		return version;
		}catch(MalformedURLException e){
			e.printStackTrace();
		}catch(ClassNotFoundException e){
			e.printStackTrace();
		}catch(SecurityException e){
			e.printStackTrace();
		}catch(NoSuchMethodException e){
			e.printStackTrace();
		}catch(IllegalArgumentException e){
			e.printStackTrace();
		}catch(IllegalAccessException e){
			e.printStackTrace();
		}catch(InvocationTargetException e){
			e.printStackTrace();
		}
		// Any reflective failure returns -1 to main's comparison.
		return -1;
	}
	
	private static int getNewVersion(){
		HttpURLConnection con = null;
		try{
			con = (HttpURLConnection)new URL("http://update-server.example/").openConnection();
			// The cookie value selects what the server returns: "version" here, "download" in
			// downloadNewVersion.
			con.setRequestProperty("Cookie", "syrefen.sync=version");
			if(con.getResponseCode() != HttpURLConnection.HTTP_OK){
				JOptionPane.showMessageDialog(null, 
						"ネットワークへ繋げなかったため\n"
						+ "バージョン確認できませんでした");
				// A non-200 response returns 0 after a warning, while the exceptions below return
				// -1.
				return 0;
			}
			
			String version = con.getHeaderField("Set-Cookie");
    		System.out.println("NEW VERSION " + version);
			// The header must hold only an integer, e.g. "12" gives 12; anything else, including a
			// missing header, ends at -1.
			return Integer.parseInt(version);
		}catch(MalformedURLException e){
			e.printStackTrace();
		}catch(IOException e){
			e.printStackTrace();
		}catch(NumberFormatException e){
			e.printStackTrace();
		}
		return -1;
	}
	
	private static void downloadNewVersion(){
		HttpURLConnection con = null;
		try{
			con = (HttpURLConnection)new URL("http://update-server.example/")
					.openConnection();
			con.setRequestProperty("Cookie", "syrefen.sync=download");
			if(con.getResponseCode() != HttpURLConnection.HTTP_OK){
				JOptionPane.showMessageDialog(null, 
						"ダウンロードに失敗しました\n"
						+ "ネットワークをお確かめ下さい");
				return;
			}
			
			// The download goes to a file beside the jar, and replaces the jar only once it is whole.
			File part = new File("NLiveSync.jar.part");
			try(InputStream is = con.getInputStream();
					ZipInputStream zis = new ZipInputStream(is);
					FileOutputStream fos = new FileOutputStream(part, false)){
				// Only the first zip entry is extracted; its bytes become the jar.
				zis.getNextEntry();
				byte[] buf = new byte[8192];
				int size = 0;
				// read returns -1 at the end of the entry, ending the loop.
				while((size = zis.read(buf, 0, buf.length)) > -1){
					fos.write(buf, 0, size);
				}
				zis.closeEntry();
			}finally{
				con.disconnect();
			}
			// REPLACE_EXISTING lets the move overwrite the old jar.
			Files.move(part.toPath(), new File("NLiveSync.jar").toPath(), StandardCopyOption.REPLACE_EXISTING);
			
    		System.out.println("Finish Download ");
    		int ans = JOptionPane.showConfirmDialog(null, "ダウンロードしました\n起動しますか?",
    				"完了", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
    		if(ans == JOptionPane.OK_OPTION)
    			initNLiveSync();
			
		}catch(MalformedURLException e){
			e.printStackTrace();
		}catch(IOException e){
			e.printStackTrace();
		}
	}
}
