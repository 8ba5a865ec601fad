/*
 * Static helpers for view diagnostics, stream reading and conversion between org.json values and
 * plain Java collections. javaToJSONFixup and jsonToJavaFixup are rough inverses of each other.
 * Both recurse through nested lists, maps, arrays and objects, and translate between null and
 * JSONObject.NULL.
 */
package com.brirevex.agar;

import android.view.View;
import android.view.ViewGroup;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class Util {
	/**
	 * Lists the view and its ancestors as strings. It stops at null, at 50 entries, or after a
	 * parent that is not a View, which is marked by <terminated>.
	 */
	static List<String> getHierarchy(View v) {
		List<String> result = new ArrayList<String>();
		for(Object o = v;;) {
			if(o == null) break;
			if(result.size() >= 50) { // Seems exceedingly unlikely that we have a legitimate loop
									  // at 50 ancestors, so we'll cap it to avoid overloading the diagnostic info.
				break;
			}
			result.add(o.toString());
			if(o instanceof View) o = ((View)o).getParent();
			else if(o instanceof ViewGroup) o = ((ViewGroup)o).getParent();
			else {
				result.add("<terminated>");
				break;
			}
		}
		return result;
	}
	
    static String inputStreamToString(InputStream in) throws IOException {
    	char[] buf = new char[0x4000];
    	StringBuilder sb = new StringBuilder();
    	int len = 0;
    	InputStreamReader inr = new InputStreamReader(in, "UTF-8");
    	// Reads UTF-8 text 0x4000 chars at a time until read returns no characters.
    	while(0 < (len = inr.read(buf, 0, buf.length))) {
    		sb.append(buf, 0, len);
    	}
    	return sb.toString();
    }

    static Object javaToJSONFixup(Object input) {
    	Object out = input; // Recursively fix up input
    	
    	// JSONArray and JSONObject inputs are rewritten in place and returned as the same
    	// instance. List and Map inputs produce new containers, and other types pass through
    	// unchanged.
    	if(input == null)
    		out = JSONObject.NULL;
    	else if(input instanceof List<?>) {
    		JSONArray jsonarray = new JSONArray();
    		for(Object item: ((List)input).toArray())
    			jsonarray.put(javaToJSONFixup(item));
			out = jsonarray;
    	} else if(input instanceof Map<?, ?>) {
    		JSONObject jsonobject = new JSONObject();
        	for(Map.Entry<?, ?> entry: ((Map<?,?>)input).entrySet()) {
        		try {
					// Keys are cast to String, and an entry the JSONObject rejects is skipped.
					jsonobject.put((String)entry.getKey(), javaToJSONFixup(entry.getValue()));
				} catch (JSONException e) {} // Ignore it then!
        	}
			out = jsonobject;
    	} else if (input instanceof JSONArray) {
    		JSONArray a = (JSONArray) input;
        	for(int i = 0; i < a.length(); i++) {
        		try {
        			a.put(i, javaToJSONFixup(a.get(i)));
        		} catch(JSONException e) {}
        	}
			out = a;
    	} else if (input instanceof JSONObject) {
    		JSONObject o = (JSONObject) input;
    		JSONArray a = o.names();
    		if(a != null) for(int i = 0; i < a.length(); i++) {
    			try {
    				String k = a.getString(i);
    				o.put(k, javaToJSONFixup(o.get(k)));
    			} catch(JSONException e) {}
    		}
			out = o;
    	}
    	return out;
    }

	static Object jsonToJavaFixup(Object input) {
	    Object out = null;
	    // JSON input conversion
    	if(input instanceof JSONArray) {
    		JSONArray a = (JSONArray) input;
    		// Builds mutable ArrayList and HashMap results, which callers add keys to. An element
    		// that cannot be read is reported and kept as null.
    		List jsonarray = new ArrayList(a.length());
    		for(int i = 0; i < a.length(); i++)
				try {
					jsonarray.add(jsonToJavaFixup(a.get(i)));
				} catch (JSONException e1) {
					Agar.reportException(e1);
					jsonarray.add(null);
				}
    		out = jsonarray;
    	} else if(input instanceof JSONObject) {
    		JSONObject o = (JSONObject) input;
    		Map hashmap = new HashMap(o.length());
    		for(Iterator<String> k = o.keys(); k.hasNext(); ) {
    			String key = k.next();
				try {
					hashmap.put(key, jsonToJavaFixup(o.get(key)));
				} catch (JSONException e) {
					hashmap.put(key, null);
					Agar.reportException(e);
				}
    		}
    		out = hashmap;
    	} else {
    		// Scalars pass through and JSONObject.NULL becomes null, so {"a":[1,null]} turns into
    		// a map whose a is a list holding 1 and null.
    		out = (input != JSONObject.NULL) ? input : null;
    	}
    	return out;
	}



}
