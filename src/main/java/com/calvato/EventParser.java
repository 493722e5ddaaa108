/*
 * Turns raw event JSON into a localized notification title and text. The constructor loads English
 * and Italian template maps from two streams, keeping only the "background-notification" entries
 * for one device type. ParseEvent picks the Italian map for "it" and English otherwise, and
 * derives a template key from EVTYPE plus event-specific suffixes. It also rewrites some event
 * fields, then fills each {{NAME}} placeholder in the template from the event field of the same
 * name. The filled strings are appended to the caller's builders and the modified event is
 * returned, or null when no template matches or the JSON is bad.
 */
package com.calvato;

import com.core.calvato.json.JSONException;
import com.core.calvato.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class EventParser {
    /**
     * Both maps go from template key to title and text. A map stays empty if its stream was null
     * or its JSON failed to parse.
     */
    private HashMap<String, EventTemplate> en = new HashMap<>();
    private HashMap<String, EventTemplate> it = new HashMap<>();

    public EventParser(InputStream en_stream, InputStream it_stream, String device_type) {
        if (en_stream != null) {
            initLanguageTemplates(en_stream, en, device_type);
        }

        if (it_stream != null) {
            initLanguageTemplates(it_stream, it, device_type);
        }
    }

    /**
     * Reads the whole stream as UTF-8, joining lines with no separator, and expects
     * {"background-notification": {"<device_type>": {"<key>": {"title": ..., "text": ...}}}}. A
     * JSONException on any entry stops the loop, but entries already put into the map stay there.
     */
    private void initLanguageTemplates(InputStream i, HashMap<String, EventParser.EventTemplate> m, String device_type) {
        StringBuilder buf = new StringBuilder();
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(i, "UTF-8"));

            try {
                String str;

                while ((str = in.readLine()) != null) {
                    buf.append(str);
                }

                in.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        try {
            JSONObject main = new JSONObject(buf.toString());

            if (main.has("background-notification")) {
                JSONObject notif = main.getJSONObject("background-notification");

                if (notif.has(device_type)) {
                    JSONObject json = notif.getJSONObject(device_type);

                    Iterator<String> keys = json.keys();

                    while (keys.hasNext()) {
                        String key = keys.next();
                        JSONObject t = json.getJSONObject(key);
                        EventParser.EventTemplate template = new EventParser.EventTemplate();
                        template.title = t.getString("title");
                        template.text = t.getString("text");
                        System.out.println(String.format("%s: %s | %s", key, template.title, template.text));
                        m.put(key, template);
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Each "{{" found yields the text up to the next "}}". The search then restarts one character
     * later. For "{{A}} x {{B}}", b is 0, giving "A"; the search from 1 finds the second "{{",
     * giving "B"; after that indexOf returns -1 and the loop ends. A placeholder used twice is
     * listed twice.
     */
    private ArrayList<String> getTemplateParams(String template) {
        // {{UNAME}} events has ... {{UCODE}}

        ArrayList<String> sl = new ArrayList<>();
        int b = 0;

        while (b != -1) {
            b = template.indexOf("{{", b);

            if (b != -1) {
                int e = template.indexOf("}}", b);
                String param = template.substring(b + 2, e);
                sl.add(param);
                b += 1;
            }
        }

        return sl;
    }

    /**
     * String.replace swaps every occurrence, so repeated names in params do no harm. Placeholders
     * with no same-named key in the event are left as written. For example, "{{UNAME}} logged in"
     * with {"UNAME":"admin"} becomes "admin logged in".
     */
    private String replaceTemplateParams(String template, ArrayList<String> params, JSONObject json) {
        String result = template;

        for (String s : params) {
            System.out.println(String.format("replaceTemplateParams: replacing %s", s));

            if (json.has(s)) {
                try {
                    System.out.println(String.format("replaceTemplateParams: replaceAll %s by %s in %s", s, json.getString(s), result));
                    result = result.replace("{{" + s + "}}", json.getString(s));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        return result;
    }

    /**
     * title and text are appended to, not cleared, so callers should pass empty builders. A
     * missing EVTYPE, or any required field missing in the branches below, throws JSONException
     * and the method returns null.
     */
    public JSONObject ParseEvent(String event_json, String language, StringBuilder title, StringBuilder text) {
        try {
            JSONObject event = new JSONObject(event_json);
            String evtype = event.getString("EVTYPE");
            System.out.println(String.format("ParseEvent: EVTYPE=%s", evtype));

            HashMap<String, EventTemplate> map = en;

            if (language.equals("it")) {
                map = it;
            }

            // text is composed by retraiving strings from local application folder and replacing useful keyd taken from the event
            // 1. detect event
            // 2. detect language
            // 3A. extract keys from event and replace, this step is common to many events
            // 3B. extract keys from event and replace with different cases (access control)

            String key = evtype;

            // DATA holds a nested JSON string. Its "agent" is copied to a top-level AGENT field so
            // templates can use {{AGENT}}.
            if (evtype.equals("USER-LOGIN") || evtype.equals("USER-LOGOUT")) {
                String data = event.getString("DATA");
                JSONObject data_obj = new JSONObject(data);
                event.put("AGENT", data_obj.getString("agent"));
            } else if (evtype.equals("ACCESS_CONTROL")) {
                // An AC_USER_ID of "-1" means no matched user. The key becomes
                // "ACCESS_CONTROL-plate" for plate reads and "ACCESS_CONTROL-user-unknown"
                // otherwise; any other id gives "ACCESS_CONTROL-user-known".
                String user_id = event.getString("AC_USER_ID");

                if (user_id.equals("-1")) {
                    String ac_type = event.getString("AC_TYPE");

                    if (ac_type.equals("plate")) {
                        key += "-plate";
                    } else {
                        key += "-user-unknown";
                    }
                } else {
                    key += "-user-known";
                }
            } else if (evtype.equals("PARTITION-CHANGED-STATUS")) {
                // _CHANGED_FIELDS is comma-separated. The first listed field that is a known
                // status and whose upper-cased event field equals "1" sets the suffix. For
                // example, "name,armed.away" with ARMED.AWAY "1" gives
                // "PARTITION-CHANGED-STATUS-armed.away". With no match the bare EVTYPE is used.
                String[] arr_changed_fields = event.getString("_CHANGED_FIELDS").split(",");
                Set<String> arr_possible_status = new HashSet<>(Arrays.asList("armed.away", "armed.stay", "armed.stay.zd", "disarmed", "alarm.memory"));

                for (String field : arr_changed_fields) {
                    if (arr_possible_status.contains(field) && event.getString(field.toUpperCase()).equals("1")) {
                        key += "-" + field.toLowerCase();
                        break;
                    }
                }
            } else if (evtype.equals("ZONE-CHANGED-STATUS")) {
                // Same rule as for partitions, but with only the two zone statuses. For example,
                // TAMPER.MEMORY "1" gives "ZONE-CHANGED-STATUS-tamper.memory".
                String[] arr_changed_fields = event.getString("_CHANGED_FIELDS").split(",");
                Set<String> arr_possible_status = new HashSet<>(Arrays.asList("tamper.memory", "alarm.memory"));

                for (String field : arr_changed_fields) {
                    if (arr_possible_status.contains(field) && event.getString(field.toUpperCase()).equals("1")) {
                        key += "-" + field.toLowerCase();
                        break;
                    }
                }
            } else if (evtype.equals("PANEL-WARNINGS")) {
                // An empty description selects its own "PANEL-WARNINGS-empty" template.
                String warningDesc = event.getString("WARNING.DESC");

                if (warningDesc.length() == 0) {
                    key += "-empty";
                }
            } else if (evtype.equals("MAIL")) {
                // prevent %20 to mask spaces for mail
                try {
                    // URLDecoder also turns "+" into spaces. If the text is not valid
                    // percent-encoding, TEXT is left as it was.
                    event.put("TEXT", URLDecoder.decode(event.getString("TEXT"), "UTF-8"));
                } catch (UnsupportedEncodingException | IllegalArgumentException e) {
                    e.printStackTrace();
                }
            } else if (evtype.equals("MSG")) {
                // 0. default to "TEXT"
                // 1. if "DDESC" then overload
                // 2. if "DDESC_<LANG>" then overload
                try {
                    // DDESC is checked first, so DDESC_<LANG> is used only when DDESC is absent.
                    // Each %0D is turned into a space before decoding, so "Hi%0Dthere" becomes "Hi
                    // there".
                    String textValue = event.has("TEXT") ? event.getString("TEXT") : "-";

                    if (event.has("DDESC")) {
                        textValue = event.getString("DDESC");
                    } else if (event.has(String.format("DDESC_%s", language.toUpperCase()))) {
                        textValue = event.getString(String.format("DDESC_%s", language.toUpperCase()));
                    }

                    event.put("TEXT", URLDecoder.decode(textValue.replace("%0D", " "), "UTF-8"));
                } catch (UnsupportedEncodingException | IllegalArgumentException e) {
                    e.printStackTrace();
                }
            }

            // The lookup uses the derived key, such as "ACCESS_CONTROL-user-known", and not the
            // raw EVTYPE.
            if (map.containsKey(key)) {
                EventTemplate template = map.get(key);
                ArrayList<String> paramsTitle = getTemplateParams(template.title);
                ArrayList<String> paramsText = getTemplateParams(template.text);
                String title_str = replaceTemplateParams(template.title, paramsTitle, event);
                String text_str = replaceTemplateParams(template.text, paramsText, event);
                System.out.println(String.format("ParseEvent: %s", title_str));
                System.out.println(String.format("ParseEvent: %s", text_str));
                title.append(title_str);
                text.append(text_str);
                return event;
            } else {
                System.out.println(String.format("ParseEvent: key '%s' is not avaiable in the language map", key));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Holds one template's raw title and text, placeholders included. It is an inner class, so
     * instances are tied to an EventParser.
     */
    class EventTemplate {
        String text;
        String title;

    }
}
