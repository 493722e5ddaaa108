/*
 * Holds the startup settings for a player session as plain fields with defaults, read and written
 * through getters and setters. Most accessors store and return values as given. setOsd instead
 * rebuilds the on-screen display template from a comma-separated list. getSwitchConf reads one
 * flag from a JSON object, and getAutoplay returns its boolean as the text "true" or "false".
 */
package com.core.calvato;

import com.core.calvato.json.JSONArray;
import com.core.calvato.json.JSONObject;
import com.core.calvato.timeline.EyeTimeline;

import java.util.List;

//parametri di avvio
public class EyeBackendParams{



    private String templateLayout = "";
    /**
     * Defaults to the text of an empty JSON array.
     */
    private String layout = "[]";
    /**
     * Defaults pair an "http" connection with port 80.
     */
    private String connection = "http";
    private String address = "";
    private String username = "";
    private String password = "";
    private String time_start = "";
    private String time_end = "99999999999999";
    private boolean search = false;
    private int port = 80;
    private String  name = "";

    /**
     * setTimeLine stores the given list reference without copying it, so later changes to that
     * list show through getTimeLine.
     */
    private List<EyeTimeline.EyeTimelinePointList> timeline;

    /**
     * Default template: one bracketed placeholder per line, with unit suffixes after FPS and
     * BANDWIDTH. setOsd replaces it whole.
     */
    private String osd = "[DATETIME]\n[CAMERANAME]\n[FPS] fps\n[BANDWIDTH] Mbit/s\n[FORMAT]";
    private String language = "en";
    private String cameraId = "";
    private boolean group = false;
    private boolean map = false;
    private boolean allow_search = false;
    private JSONArray resources;
    private JSONObject switch_conf;
    private JSONArray groupcamera;
    private boolean autoplay = false;
    private JSONObject option;

    public JSONObject getOption() {
        return option;
    }

    public void setOption(JSONObject opt) {
        System.out.println("CHANGEQUALITY setOPtion="+opt);

        option = opt;
        System.out.println("CHANGEQUALITY setOPtion2="+option);
    }

    public JSONArray getGroupcamera() {
        return groupcamera;
    }

    public void setGroupcamera(JSONArray groupcamera) {
        this.groupcamera = groupcamera;
    }

    public void setCameraId(String cameraId) {
        this.cameraId = cameraId;
    }
    public String getCameraId() {
        return cameraId;
    }
    public EyeBackendParams(){
    }

    public String getlanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public String getOsd() {
        return osd;
    }

    public void setOsd(String osd) {
        String separator = ",";
        // Uppercases before splitting on commas, with no trimming. So "fps, bandwidth" yields
        // "FPS" and " BANDWIDTH", and the second keeps its space and gets no unit. A null argument
        // throws.
        String[] params = osd.toUpperCase().split(separator);
        this.osd = "";
        for(int i = 0;i<params.length;i++) {
            String p = params[i];
            // Empty entries from ",," or from a leading or trailing comma are skipped; an empty
            // input leaves osd as an empty string.
            if (p.length() > 0) {
                String add = "";
                // Only FPS, BANDWIDTH and LATENCY get a unit suffix; any other name is kept bare
                // in brackets. For example, "fps,cameraname,latency" gives "[FPS]
                // fps\n[CAMERANAME]\n[LATENCY] s".
                if (p.equals("FPS"))
                    add = " fps";
                else if (p.equals("BANDWIDTH"))
                    add = " Mbit/s";
                else if (p.equals("LATENCY"))
                    add = " s";

                // Entries after the first one shown start on a new line.
                this.osd += String.format("%s[%s]%s",this.osd.isEmpty()?"":"\n",p,add);
            }
        }
    }

    public void setTemplateLayout(String values){
        this.templateLayout = values;
    }
    public String getTemplateLayout(){ return this.templateLayout; }
    public String getLayout() {
        return layout;
    }

    public void setLayout(String layout) {
        this.layout = layout;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getConnection() {
        return connection;
    }

    public void setConnection(String connection) {
        this.connection = connection;
    }


    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String passhash) {
        this.password = passhash;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {this.port = port;}


    public String getTime_start() {
        return time_start;
    }

    public void setTime_start(String time_start) {
        this.time_start = time_start;
    }

    public String getTime_end() {
        return time_end;
    }

    public void setTime_end(String time_end) {
        this.time_end = time_end;
    }

    public boolean isSearch() {
        return search;
    }

    public void setSearch(boolean search) {
        this.search = search;
    }

    public void setTimeLine(List<EyeTimeline.EyeTimelinePointList> time){
        this.timeline = time;
    }

    public List<EyeTimeline.EyeTimelinePointList> getTimeLine(){
        return this.timeline;
    }


    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public JSONArray getResources() {
        return resources;
    }

    public void setResources(JSONArray resources) {
        this.resources = resources;
    }

    public boolean isGroup() {
        return group;
    }

    public void setGroup(boolean isGroup) {
        group = isGroup;
    }

    public boolean isMap() {
        return map;
    }

    public void setMap(boolean map) {
        this.map = map;
    }

    public boolean isAllow_search() {
        return allow_search;
    }

    public void setAllow_search(boolean allow_search) {
        this.allow_search = allow_search;
    }

    public void setSwitchConf(JSONObject values) {
        this.switch_conf = values;
    }

    /**
     * Returns false when the key is absent. setSwitchConf must have been called first, and a
     * present value must be a Boolean or the cast throws ClassCastException.
     */
    public boolean getSwitchConf(String name) {
        return switch_conf.has(name)? (Boolean) switch_conf.get(name):false;
    }

    public void setAutoplay(boolean values){ this.autoplay = values; }
    /**
     * Returns text rather than a boolean, matching the String autoplay argument of
     * EyeBackend.SetMode.
     */
    public String getAutoplay(){ return this.autoplay?"true":"false"; }
}
