/*
 * Collects app analytics events, merges them with a shared set of common properties and hands them
 * to SalmiakkiClient. A 16-character id is kept in persistent values, and its last two characters
 * pick whether this install falls inside the sample for optional events. prepareAnalytics must run
 * first: it sets the super properties, initialises the client and sets SALMIAKKI_ALL. Until then
 * trackOptional drops every event, while trackAlways sends whenever SALMIAKKI_ENABLED is set.
 */
package com.brirevex.agar;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

class Analytics {
    static boolean SALMIAKKI_ENABLED = true;
	static int SALMIAKKI_EXPIRATION = 604800;
	static int SALMIAKKI_SAMPLE_RATE = 100; // sampling rate (out of 100)
	static String SALMIAKKI_URL = "";
	static int SALMIAKKI_MAX_DISPATCH = 40;
	static String SALMIAKKI_ID = "YOUR_SALMIAKKI_PROJECT_ID";
	static int ANALYTICS_DISPATCH_INTERVAL = 100;
    static boolean SALMIAKKI_ALL = false;
    /**
     * Cache for distinctIdAsInteger; 0 doubles as "not computed yet", so an id ending in "00" is
     * recomputed on every call.
     */
    static int distinct_id_as_number = 0;

    private static final String distinct_id_choices = "0123456789abcdefghijklmnopqrstuvwxyz";

    /**
     * Looks in the module's shared prefs first, then the default SharedPreferences. An id found
     * only in the default prefs, or a newly generated one, is written to persistent values. The
     * value is then read back from there, with "strange" as the fallback.
     */
    static String distinctId() {
        HashMap<String, Object> tmp = null;
        String distinct_id = (String) Agar.mBrirevexModule.get_sharedprefs("brirevex.distinct_id", null);
        if (distinct_id == null) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(Agar.mApp);
            distinct_id = prefs.getString("brirevex.distinct_id", null);
            if (distinct_id != null) {
                tmp = new HashMap<String, Object>();
            }
        }

        if (distinct_id == null) {
            char[] id = new char[16];
            SecureRandom random = new SecureRandom();
            byte[] bytes = new byte[16];
            random.nextBytes(bytes);
            // Each byte maps to one of the 36 characters, for example 200 % 36 = 20, giving 'k'.
            for (int i = 0; i < id.length; i++) {
                int byte_ = bytes[i] & 0xff;
                // reject values >= 252 so the modulo below stays unbiased
                while (byte_ >= 252) {
                    random.nextBytes(bytes);
                    byte_ = bytes[i] & 0xff;
                }
                id[i] = distinct_id_choices.charAt(byte_ % distinct_id_choices.length());
            }
            distinct_id = new String(id);
            if (tmp == null)
                tmp = new HashMap<String, Object>();
        }
        if (tmp != null) {
            tmp.put("brirevex.distinct_id", distinct_id);
            Agar.mBrirevexModule.set_persistent_values(tmp);
        }

        return (String) Agar.mBrirevexModule.get_persistent_value("brirevex.distinct_id", "strange");
    }
    
    // Interprets the last two characters of the distinct id as a base-36 number (cached)
    static int distinctIdAsInteger() {
        int id_val=0;
        if (distinct_id_as_number!=0) id_val = distinct_id_as_number;
        else {
            String distinct_id = distinctId();
            // Ids of four characters or fewer leave the value at 0.
            if (distinct_id.length()>4) {
                // Builds a base-36 number from the last two characters, most significant first, so
                // the result is 0..1295: for "...k3" it is 20 * 36 + 3 = 723.
                for (int i=-2;i<0;i++) {
                    id_val *= distinct_id_choices.length();
                    id_val += distinct_id_choices.indexOf(distinct_id.codePointAt(i+distinct_id.length()));
                }
                distinct_id_as_number = id_val;
            }
        	id_val = distinct_id_as_number;
        }
        return id_val;
    }

	static void event(String name, Map<String, ?> params) {
		event(name, params, false);
	}

	static void eventAlways(String name, Map<String, ?> params) {
		event(name, params, true);
	}

	/**
	 * Caller params are put after the common properties, so a key such as "time" in params
	 * replaces the common value.
	 */
	private static void event(String name, Map<String, ?> params, boolean always) {
		JSONObject ev_params = getCommonEventProperties();
		if (params != null) {
			for (Map.Entry<String, ?> param : params.entrySet()) {
				try {
					ev_params.put(param.getKey(), param.getValue());
				} catch (JSONException e) {
					Agar.reportException(e);
				}
			}
		}
        if (always)
            trackAlways(name, ev_params);
        else
            trackOptional(name, ev_params);
	}

	/**
	 * additional holds alternating key and value entries and must have an even length; a value
	 * JSON rejects is stored as its toString().
	 */
	static JSONObject getCommonEventProperties(Object... additional) {
		JSONObject parameters = new JSONObject();
		try {
			// Seconds since the epoch, as a fractional double.
			parameters.put("time", System.currentTimeMillis() / 1e3);
			parameters.put("sessiontime", Agar.sessionLength());
			if (Agar.mAudioManager != null) {
				parameters.put("volume", Agar.getVolume());
				parameters.put("headset", Agar.mBCHandler.AM_isWiredHeadsetOn(Agar.mAudioManager));
			}
			parameters.put("campaign", Agar.mCurrentCampaign);
			for (int i = 0; i < additional.length; i = i + 2) {
				try {
					parameters.put((String) additional[i], additional[i + 1]);
				} catch (JSONException e) {
					parameters.put((String) additional[i], additional[i + 1].toString());
				}
			}
		} catch (JSONException e) {
			Agar.LogDebug("bad analytics json", e);
		}
		return parameters;
	}

	static void logDownloadError(String url, Throwable e) {
		trackOptional("downloaderror", getCommonEventProperties(
				"url", url,
				"class", e.getClass().toString(),
				"reason", e.toString()
				));
	}

	static void prepareAnalytics() {
        if(SALMIAKKI_ENABLED){
        	JSONObject superproperties = new JSONObject();
        	try {
				superproperties.put("distinct_id", distinctId());
				superproperties.put("project_id", SALMIAKKI_ID);
				superproperties.put("package", Agar.mPackageName);
			} catch (JSONException e) {}
            // Super properties are set before init, so the client has them in place when it
            // starts.
            SalmiakkiClient.setSuperProperties(superproperties);
            try {
                SalmiakkiClient.init();
            } catch (Exception e) {
                Agar.reportException(e);
            }
            // Scales the percentage onto the id range 0..1295 with integer division: a rate of 50
            // gives 647, so ids 0..647 (about half) get optional events, and 100 gives 1295, which
            // covers every id.
            if ((SALMIAKKI_SAMPLE_RATE * 1295 / 100)>=distinctIdAsInteger())
            	SALMIAKKI_ALL = true;
        }
		Map<String, Object> evparams = new HashMap<String, Object>();
		evparams.put("pid", android.os.Process.myPid());
		// Sent through trackOptional, so this session event is only recorded for sampled installs.
		event("session", evparams);
	}

	static void reportAudioAbort(String error) {
		trackOptional("audioabort", getCommonEventProperties("reason", error));
	}

	static void reportAudioStart(int position, String name, long prepareTime) {
		trackOptional("play", getCommonEventProperties(
				"duration", position, "name", name,
				"prepare_time_ms", prepareTime
				));
	}

	static void reportException(Throwable e) {
		String summary;
		if (e instanceof MiniPython.ExecutionError)
			summary = ((MiniPython.ExecutionError)e).toDetailedString();
		else
			summary = e.toString();
		// Only one level of cause is unwrapped; the summary adds it unless already included, and
		// the stack below then comes from the cause.
		if (e.getCause() != null) {
			e = e.getCause();
			if (!summary.contains(e.toString()))
				summary += " caused by " + e.toString();
		}
		List<String> stack = new ArrayList<String>();
		for (StackTraceElement elem : e.getStackTrace())
			stack.add(String.format("%s:%s(%s)", elem.getClassName(),
					elem.getMethodName(), Integer.toString(elem.getLineNumber())));
		// Exceptions bypass sampling and are sent whenever Salmiakki is enabled.
		trackAlways("exception", getCommonEventProperties(
				"exception", summary, "stack", stack, "state", Agar.getInternalState()
				));
	}

	static void reportLargestShake(int force) {
		trackOptional("largestshake", getCommonEventProperties("force", force));
	}

	static void reportMediaError(String name, String what, String extra) {
		trackOptional("mediaerror", getCommonEventProperties(
				"name", name, "what", what, "extra", extra
				));
	}

	static void reportVolumeChange(int volume) {
		trackOptional("volumechange", getCommonEventProperties("change", volume));
	}

	private static void trackAlways(String title, JSONObject data) {
        data = (JSONObject) Util.javaToJSONFixup(data);
        if(SALMIAKKI_ENABLED)
			SalmiakkiClient.addEntry(title, data);
	}

	private static void trackOptional(String title, JSONObject data) {
		data = (JSONObject) Util.javaToJSONFixup(data);
		if(SALMIAKKI_ALL)
			SalmiakkiClient.addEntry(title, data);
	}

}
