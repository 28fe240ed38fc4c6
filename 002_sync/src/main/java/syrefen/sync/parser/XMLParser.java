/*
 * Reads XML files with dom4j into simple structures. getUserData collects the root's direct "user"
 * elements in the same element form SqliteOperator reads and writes. getSetting flattens the
 * root's direct children into a name-to-text map. Both set up the SAXReader the same way, print
 * and swallow parse errors, and return what was collected, which is empty if the file could not be
 * read.
 */
package syrefen.sync.parser;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.dom4j.tree.DefaultElement;
import org.xml.sax.SAXException;

public class XMLParser {

	public static ArrayList<DefaultElement> getUserData(File input){
		ArrayList<DefaultElement> users = new ArrayList<DefaultElement>();
		try{
			SAXReader saxReader = new SAXReader();
			// external entities and DTDs are not loaded
			try{
				saxReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
				saxReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				saxReader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			}catch(SAXException e){
				e.printStackTrace();
			}
			Document document = saxReader.read(input);
			Element root = document.getRootElement();

			// content() also holds text and comment nodes, so each entry is checked by exact class
			// name. Only DefaultElement instances named user pass, and user elements nested deeper
			// are not searched.
			List contents = root.content();
			System.out.println(contents.size());
			for ( int i = 0;i<contents.size();i++){
				if(contents.get(i).getClass().getName().equals("org.dom4j.tree.DefaultElement")){
					if(((DefaultElement)contents.get(i)).getName().equals("user")){
						users.add((DefaultElement) contents.get(i));
					}
				}
			}
			return users;
		}catch(DocumentException e){
			e.printStackTrace();
		}
		return users;
	}

	/**
	 * Maps each direct child element's name to its text. A repeated name keeps the last value. The
	 * batch_path_read and batch_path_write elements are stored as their path elements' texts, one a
	 * line.
	 */
	public static HashMap<String,String> getSetting(File settingFile){
		HashMap<String,String> settinglist = new HashMap<String,String>();
		try{
			SAXReader saxReader = new SAXReader();
			// external entities and DTDs are not loaded
			try{
				saxReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
				saxReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				saxReader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			}catch(SAXException e){
				e.printStackTrace();
			}
			Document document = saxReader.read(settingFile);
			Element root = document.getRootElement();

			List contents = root.content();
			for ( int i = 0;i<contents.size();i++){
				if(contents.get(i).getClass().getName().equals("org.dom4j.tree.DefaultElement")){
					if(((DefaultElement)contents.get(i)).getName().equals("batch_path_read")){
						// getStringValue joins the text of all descendant nodes, and trim removes
						// only leading and trailing whitespace, so whitespace between the child
						// elements stays.
						settinglist.put("batch_path_read",((DefaultElement)contents.get(i)).getStringValue().trim());
					}else if(((DefaultElement)contents.get(i)).getName().equals("batch_path_write")){
						settinglist.put("batch_path_write",((DefaultElement)contents.get(i)).getStringValue().trim());
					}else{
						// getText returns only this element's own text, so text inside its child
						// elements is left out.
						settinglist.put(((DefaultElement)contents.get(i)).getName(),((DefaultElement)contents.get(i)).getText().toString());
					}

				}

			}
			return settinglist;
		}catch(DocumentException e){
			e.printStackTrace();
		}
		return settinglist;

	}

}
