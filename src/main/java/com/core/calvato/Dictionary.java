/*
 * Looks up UI strings in English or Italian. Each language keeps its table as JSON text in a
 * string field. get parses that text into a static JSONObject the first time it needs that
 * language, and every instance reuses the result afterwards. get picks the table by the instance's
 * current language and returns the string stored under the key.
 */
package com.core.calvato;

import com.core.calvato.json.JSONException;
import com.core.calvato.json.JSONObject;

public class Dictionary{
    /**
     * Only "en" and "it" select a table in get; any other value makes get return an empty string.
     */
    private String language = "en";
    // Dizionari
    private static JSONObject itdic=null;
    /**
     * Static caches that stay null until first parsed. The setters replace a cache for every
     * Dictionary instance at once.
     */
    private static JSONObject endic=null;
    // Dizionario Italiano
    private String itdictionary = "{'low':'bassa'," +
            "'medium':'media'," +
            "'high':'alta'," +
            "'max':'massima'," +
            "'save_image':'Salvataggio in corso', " +
            "'image_saved':'Lo screenshot dalla telecamera %s è pronto', " +
            "'storage_permission':'L\\'autorizzazione Archiviazione permette di salvare più immagini. Per concedere l\\'autorizzazione accedere a Impostazioni->App e notifiche'}";
    // Dizionario Inglese
    private String endictionary = "{'low':'low'," +
            "'medium':'medium'," +
            "'high':'high'," +
            "'max':'max'," +
            "'save_image':'Save the screenshot', " +
            "'image_saved':'Screenshot %s is ready.', " +
            "'storage_permission':'Write External Storage permission allows us to do store images. Please allow this permission in App Settings.'}";

    public void setLanguage(String language){ this.language = language; }
    public String getLanguage(){ return this.language; }

    public Dictionary(String language){
        this.language = language;
    }

    /**
     * Returns "" when the language is neither "en" nor "it", or when the lookup throws
     * JSONException, whose stack trace is printed. For example, get("max") with language "it"
     * gives "massima". A null language throws at compareTo.
     */
    public String get(String word){
        String  result = "";
        if(this.language.compareTo("en")==0) {
            try {
                // Lazy parse: only the first lookup per language builds the object, and later
                // calls in any instance skip straight to getString.
                if (getEndic() == null)
                    setEndic(new JSONObject(endictionary));
                result = getEndic().getString(word);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }else if(this.language.compareTo("it")==0) {
            try {
                if (getItdic() == null)
                    setItdic(new JSONObject(itdictionary));
                result = getItdic().getString(word);

            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
        return result;

    }
    public static JSONObject getEndic() {
        return endic;
    }

    public static void setEndic(JSONObject endic) {
        Dictionary.endic = endic;
    }

    public static JSONObject getItdic() {
        return itdic;
    }

    public static void setItdic(JSONObject itdic) {
        Dictionary.itdic = itdic;
    }
}
