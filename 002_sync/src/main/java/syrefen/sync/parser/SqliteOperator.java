/*
 * Copies user rows between an SQLite file and dom4j elements. getUserData turns each row of the
 * user table into a "user" element whose text is the first column and whose attributes are the
 * remaining columns. storeFile writes such elements back: it updates rows whose id matches the
 * element text and inserts the rest. Both methods open their own connection through the SQLite
 * JDBC driver, report failures in a dialog on the given frame instead of throwing, and close the
 * connection in finally, with literalValue and bindValues deciding how attribute strings are
 * bound.
 */
package syrefen.sync.parser;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

import syrefen.sync.WaitWindow;

import org.dom4j.tree.DefaultElement;

public class SqliteOperator{

	/**
	 * Returns an empty list, never null, if the driver is missing or the query fails; rows read
	 * before a failure stay in the list.
	 */
	public static ArrayList<DefaultElement> getUserData(JFrame frame,File input){
		ArrayList<DefaultElement> result = new ArrayList<DefaultElement>();

		Connection connection = null;
		try{
			Class.forName("org.sqlite.JDBC");
			connection = DriverManager.getConnection("jdbc:sqlite:"+input);
			Statement statement = connection.createStatement();

			String SELECT_ALL  = "SELECT * FROM user";
			String COUNT       = "SELECT COUNT(*) FROM user";


			statement.setQueryTimeout(100); // set timeout to n sec.
			ResultSet rs = statement.executeQuery(SELECT_ALL);
			ResultSetMetaData metaData = rs.getMetaData();
			int columnCount = metaData.getColumnCount();

			String[] columnNames = new String[columnCount + 1];

			// JDBC column indexes are 1-based, so this fills slots 1..columnCount and leaves
			// slot 0 null.
			for(int i=1;i<=columnCount;i++){
				columnNames[i]=metaData.getColumnName(i);
			}

			while (rs.next()){
				DefaultElement def = new DefaultElement("user");
				// The element text is always column 1 and attributes start at column 2. With 5
				// columns, columns 2, 3, 4 and 5 become attributes.
				for(int j=2;j<=columnCount;j++){
					def.setText(rs.getString(1));
					def.addAttribute(columnNames[j], rs.getString(j));
				}
				// A table with only one column gives elements with no text, because the inner loop
				// never runs and setText is never called.
				result.add(def);
			}
			if (rs!=null) rs.close();
			statement.close();
		}catch(SQLException e){
			e.printStackTrace();
			JOptionPane.showMessageDialog(frame, "\nデータベースの操作に失敗しました");
		}catch(ClassNotFoundException e) {
			e.printStackTrace();
			JOptionPane.showMessageDialog(frame, "org.sqlite.JDBC\nデータベース用ライブラリ)がみつかりません");
		}finally{
			close(connection);
		}

		return result;
	}

	public static void storeFile(JFrame frame,File file,ArrayList<DefaultElement> data){
		// The wait window is disposed after the catch blocks, so handled SQL and driver errors
		// still close it.
		WaitWindow wait = new WaitWindow(frame);
		wait.setVisible(true);
		Connection connection = null;
		try{
			Class.forName("org.sqlite.JDBC");
			connection = DriverManager.getConnection("jdbc:sqlite:" + file);

			String ISEXIST  = "SELECT COUNT(*) FROM user WHERE id = ?";
			String UPDATE   = "UPDATE user SET %REPLACE% WHERE id = ?";
			String INSERT   = "INSERT INTO user VALUES(%REPLACE%)";

			// One prepared lookup is reused for every element, rebinding only the id, to choose
			// between INSERT and UPDATE.
			PreparedStatement statement = connection.prepareStatement(ISEXIST);
			statement.setQueryTimeout(100); // set timeout to n sec.
			ArrayList<Object> values = new ArrayList<Object>();

			ResultSet countRs  = null;

			String replaceStr = "";
			String tempAttr = "";

			// INSERT names no columns, so the table must have an id column followed by exactly
			// these 16 columns in this order.
			String[] columnOrder = {"color","profilename","permhandlename",
									"cid","status","force","memo1",
									"memo2","memo3","icon","bouyomi",
									"count1","isMember","lid","Lastupdate","regdate"};

			for(int i=0;i<data.size();i++){

				// The element text is the id; a count of "0" inserts the element and any count
				// above zero updates it.
				statement.setString(1, data.get(i).getText().toString());
				countRs = statement.executeQuery();

				System.out.println(countRs.getString(1));
				if(countRs.getString(1).equals("0")){

					values = new ArrayList<Object>();
					// The placeholder list starts with "?," for the id, and each column appends
					// "?, " or a literal plus ", ". With two columns this gives "?,?, ?, ", and
					// cutting the last two characters leaves "?,?, ?".
					replaceStr = "?,";
					values.add(data.get(i).getText().toString());
					for(int j=0;j<columnOrder.length;j++){
						System.out.println("ATTR " + columnOrder[j]);

						// These columns are bound as plain strings. Every other column goes
						// through literalValue, so a value such as "12" is stored as a number. An
						// attribute that the element lacks is stored as NULL.
						if(columnOrder[j].equals("profilename") ||
						columnOrder[j].equals("permhandlename") ||
						columnOrder[j].equals("cid") ||
						columnOrder[j].equals("memo1") ||
						columnOrder[j].equals("memo2") ||
						columnOrder[j].equals("memo3") ||
						columnOrder[j].equals("icon") ||
						columnOrder[j].equals("lid")){
							replaceStr = replaceStr+"?, ";
							values.add(data.get(i).attributeValue(columnOrder[j]));
						}else if(columnOrder[j].equals("regdate")){
							// regdate is written into the SQL as a fixed literal, so it adds no
							// entry to values and the placeholders stay aligned with the bound
							// values.
							replaceStr = replaceStr+"-8588604856776776000, ";
						}else{
							replaceStr = replaceStr+"?, ";
							// String.valueOf turns a missing attribute into the text "null", which
							// literalValue maps to a null value and bindValues binds with setNull.
							values.add(literalValue(String.valueOf(data.get(i).attributeValue(columnOrder[j]))));
						}
					}
					replaceStr = replaceStr.substring(0,replaceStr.length()-2);
					System.out.println(i+"INSERT "+replaceStr);
					PreparedStatement insert = connection.prepareStatement(INSERT.replace("%REPLACE%",replaceStr));
					insert.setQueryTimeout(100);
					bindValues(insert, values);
					insert.executeUpdate();
					insert.close();
				}else if(Integer.parseInt(countRs.getString(1))>0){

					replaceStr = "";
					values = new ArrayList<Object>();
					// Only the attributes the element has are set, so columns it lacks keep their
					// stored values; names come from the element, so they are quoted with
					// quoteIdentifier.
					for(int j=0;j<data.get(i).attributeCount();j++){
						tempAttr = data.get(i).attribute(j).getName();

						if(tempAttr.equals("profilename") ||
						tempAttr.equals("permhandlename") ||
						tempAttr.equals("cid") ||
						tempAttr.equals("memo1") ||
						tempAttr.equals("memo2") ||
						tempAttr.equals("memo3") ||
						tempAttr.equals("icon") ||
						tempAttr.equals("lid")){
							replaceStr = replaceStr+quoteIdentifier(data.get(i).attribute(j).getName())+"=?, ";
							values.add(data.get(i).attribute(j).getValue().toString());
						}else{
							replaceStr = replaceStr+quoteIdentifier(data.get(i).attribute(j).getName())+"=?, ";
							values.add(literalValue(data.get(i).attribute(j).getValue().toString()));
						}
					}
					replaceStr = replaceStr.substring(0,replaceStr.length()-2);
					// The id is added last because the WHERE placeholder follows all the SET
					// placeholders.
					values.add(data.get(i).getText().toString());
					System.out.println(i+"UPDATE "+UPDATE.replace("%REPLACE%",replaceStr)+" "+data.get(i).getText().toString());
					PreparedStatement update = connection.prepareStatement(UPDATE.replace("%REPLACE%",replaceStr));
					update.setQueryTimeout(100);
					bindValues(update, values);
					update.executeUpdate();
					update.close();

				}
			}

			if(countRs!=null) countRs.close();
			statement.close();
		}catch(SQLException e){
			e.printStackTrace();
			// The missing-table case is recognised only by the driver's message text; every other
			// SQL error gets the generic dialog.
			if(e.getMessage().contains("no such table: user")){
				JOptionPane.showMessageDialog(frame, "書き込み失敗しました\n更新するデータベースにuserテーブルがありませんでした");
			}else{
				JOptionPane.showMessageDialog(frame, "\nデータベースの操作に失敗しました");
			}
		}catch(ClassNotFoundException e) {
			e.printStackTrace();
			JOptionPane.showMessageDialog(frame, "org.sqlite.JDBC\nデータベース用ライブラリ)がみつかりません");
		}finally{
			close(connection);
		}
		wait.dispose();
	}

	private static String quoteIdentifier(String name){
		// Wraps the name in double quotes and doubles any quote inside it, so a"b becomes "a""b".
		return "\"" + name.replace("\"", "\"\"") + "\"";
	}

	/**
	 * " 12 " trims to "12" and returns Long 12. "1.5" fails as a Long and returns Double 1.5.
	 * "NULL" returns null, and "abc" returns the original untrimmed string. Double.valueOf also
	 * accepts "NaN" and "Infinity", so those become doubles.
	 */
	private static Object literalValue(String value){
		String v = value.trim();
		if(v.equalsIgnoreCase("null")) return null;
		try{ return Long.valueOf(v); }catch(NumberFormatException e){}
		try{ return Double.valueOf(v); }catch(NumberFormatException e){}
		return value;
	}

	/**
	 * Closing the connection closes its statements and result sets too, and frees the file.
	 */
	private static void close(Connection connection){
		try{
			if(connection != null) connection.close();
		}catch(SQLException e){
			e.printStackTrace();
		}
	}

	/**
	 * JDBC parameters are 1-based, so list entry k binds to parameter k+1; setObject keeps Long,
	 * Double and String values as their own types.
	 */
	private static void bindValues(PreparedStatement ps, ArrayList<Object> values) throws SQLException{
		for(int k=0;k<values.size();k++){
			if(values.get(k)==null) ps.setNull(k+1, Types.NULL);
			else ps.setObject(k+1, values.get(k));
		}
	}

}
