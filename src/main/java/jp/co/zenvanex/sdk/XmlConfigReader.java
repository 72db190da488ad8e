/*
 * Flattens an XML resource into a map from element name to its trimmed text content, suited to
 * flat key/value config files.
 */
package jp.co.zenvanex.sdk;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParserException;

public class XmlConfigReader {
	/**
	 * XMLの内容を読み込みMapに格納する。
	 * @return リソースの内容
	 */
	public static Map<String, String> readXmlConfig(Context context, final int id){
		Map<String, String> ret = new HashMap<String, String>();
		String key = "";
		String value = "";
		XmlResourceParser parser = null;		
		
		try {
			parser = context.getResources().getXml(id);
			int eventType = parser.getEventType();
			while (eventType != XmlResourceParser.END_DOCUMENT) {
				
				switch (eventType) {
				case XmlResourceParser.START_DOCUMENT:
					break;
				case XmlResourceParser.START_TAG:
					// Both start and end tags update the key, so text is stored under the most
					// recently opened or closed element's name, and a repeated name keeps the last
					// value.
					key = parser.getName();
					break;
				case XmlResourceParser.END_TAG:
					key = parser.getName();
					break;
				case XmlResourceParser.TEXT:
					// Removes literal backslash-r and backslash-n sequences, then trims
					// whitespace.
					value = parser.getText().replace("\\r", "").replace("\\n", "").trim();
					ret.put(key, value);
					break;
				default:
					break;
				}
				eventType = parser.next();
			}
		} catch (Resources.NotFoundException | XmlPullParserException | IOException e) {
			Logger.warn("Push Notification: Can not read config: %s", e);
			// Any read or parse error yields an empty map rather than partial results.
			ret.clear();
		} finally {
			if (parser != null) {
				parser.close();
			}
		}
		
		return ret;
	}
	
	
}
