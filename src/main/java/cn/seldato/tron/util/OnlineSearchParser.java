/*
 * Parses a search response into a total and a list of item maps. The response is a JSON object, or
 * a JSON string that holds one, and its items array contains strings delimited by "|+|". The
 * constructor does all the parsing, handing each entry to parseStr, and callers then read the
 * results through the getters.
 */
package cn.seldato.tron.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class OnlineSearchParser {
	
	private String mTotal;
	private List<Map<String, String>> mItems = new ArrayList<Map<String, String>>();
	
	/**
	 * The total stays null when parsing failed before it was read, and this getter reports that
	 * case as "".
	 */
	public String getmTotal() {
		return (mTotal == null || mTotal.equals("")) ? "" : mTotal;		
	}

	public void setmTotal(String mTotal) {
		this.mTotal = mTotal;
	}

	public List<Map<String, String>> getmItems() {
		return mItems;
	}

	public void setmItems(List<Map<String, String>> mItems) {
		this.mItems = mItems;
	}

	/**
	 * A JSONException stops parsing but keeps any items already added. An empty str throws from
	 * substring, and that exception is not caught here.
	 */
	public OnlineSearchParser(String str) {
		try {
			String s = str;
			if (!s.substring(0, 1).equals("{"))  //Decode the JSON string wrapping the JSON object, escapes included
				s = new JSONTokener(s).nextValue().toString();
			JSONObject obj = new JSONObject(s);
			mTotal = obj.getString("total");
			JSONArray array = obj.getJSONArray("items");
			for (int i = 0; i < array.length(); i++) {
				// Each entry is turned into its string form before splitting, so entries that are
				// not strings are split as text too.
				String itemStr = array.get(i).toString();
				Map<String,String> itemMap = parseStr(itemStr);
				mItems.add(itemMap);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}	
	}

	private Map<String,String> parseStr(String str) {
		Map<String, String> result = new HashMap<String, String>();
		// Fields are separated by "|+|", empty ones kept. Fewer than three fields throws here, and
		// type, cite and exportUrl default to "".
		String[] subs = str.split("\\|\\+\\|", -1);
		// For example, "T|+|u|+|A|+|pdf" gives title T, url u, author A and type pdf, with cite
		// and exportUrl left empty.
		result.put("title", subs[0]);
		result.put("url", subs[1]);
		result.put("author", subs[2]);
		result.put("abstract", ""); //The abstract is left empty
		if (subs.length > 3)
			result.put("type", subs[3]);
		else
			result.put("type", "");
		if (subs.length > 4)
			result.put("cite", subs[4]);
		else
			result.put("cite", "");
		if (subs.length > 5)
			result.put("exportUrl", subs[5]);
		else
			result.put("exportUrl", "");
		return result;
	}
}
