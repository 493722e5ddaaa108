/*
 * Turns a JSON configuration string into an EyeBackendParams object and builds the timeline point
 * lists it carries. ParseConfig first calls init, which fills the shared static type-name table
 * and date format. parseTimeline and updateTimelinePoints read those statics, so ParseConfig must
 * have run at least once before updateTimelinePoints is called. Timeline entries are JSON objects
 * holding "date" text and a "type" name; each becomes a point with a time in seconds and an
 * integer type code.
 */
package com.core.calvato.cordova.plugin;

import com.core.calvato.EyeBackendParams;
import com.core.calvato.json.JSONArray;
import com.core.calvato.json.JSONException;
import com.core.calvato.json.JSONObject;
import com.core.calvato.timeline.EyeTimeline.EyeTimelinePoint;
import com.core.calvato.timeline.EyeTimeline.EyeTimelinePointList;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ConfigParser {
	/**
	 * Maps timeline type names to the integer codes stored in points, from VISUAL 0 to CACHE 4. It
	 * is created once and shared by every call.
	 */
	private static JSONObject enumType = null;
	private static DateFormat dateFormat = null;

	/**
	 * Builds each static only while it is still null, so repeated calls keep the first instances.
	 */
	private static void init() {
		if (enumType == null) {
			enumType = new JSONObject();
			try {
				enumType.put("VISUAL", 0);
				enumType.put("REC", 1);
				enumType.put("MOTION", 2);
				enumType.put("ALARM", 3);
				enumType.put("CACHE", 4);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		if (dateFormat == null) {
			dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		}
	}

	/**
	 * Converts each entry into a point. An entry whose JSON lookup fails is dropped, while one
	 * whose date cannot be parsed is still added with its timestamp unset. A result of exactly one
	 * point gets a second VISUAL point stamped with the current time, so one entry in gives two
	 * points out.
	 */
	private static List<EyeTimelinePoint> parseTimeline(JSONArray time) {
		List<EyeTimelinePoint> points = new ArrayList<EyeTimelinePoint>();
		for (int i = 0; i < time.length(); i++) {
			try {
				JSONObject item = (JSONObject) time.get(i);
				EyeTimelinePoint pt = new EyeTimelinePoint();
				try {
					// Reads the yyyy-MM-dd HH:mm:ss text in the local time zone and divides
					// milliseconds down to whole seconds.
					pt.timestamp = dateFormat.parse(item.get("date").toString()).getTime() / 1000;
				} catch (ParseException e) {
					e.printStackTrace();
				}
				pt.type = (Integer) enumType.get((String) item.get("type"));
				points.add(pt);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		if (points.size() == 1) {
			EyeTimelinePoint pt = new EyeTimelinePoint();
			pt.timestamp = new Date().getTime() / 1000;
			pt.type = (Integer) enumType.get("VISUAL");
			points.add(pt);
		}
		return points;
	}

	/**
	 * Returns null, after printing the exception, if the text is not valid JSON or if any required
	 * key is missing or has the wrong type. Required keys include https, address, option and its
	 * qualityLayout, and time_start when search is true. Only autoplay and switch_conf are
	 * optional.
	 */
	public static EyeBackendParams ParseConfig(String args) {
		init();
		try {
			JSONObject config = new JSONObject(args);

			String layout = config.getJSONArray("layout").toString();

			String connection;
			if (config.getBoolean("https")) {
				connection = "https";
			} else {
				connection = "http";
			}
			String address = config.getString("address");
			String username = config.getString("username");
			String password = config.getString("password");
			String osd = config.getString("osd");
			String cameraId = config.getString("id");
			String language = config.getString("language");
			String resourceName = config.getString("name");
			boolean search = config.getBoolean("search");
			boolean group = config.getBoolean("groupTap");
			JSONObject option = config.getJSONObject("option");
			JSONArray groupcamera = config.getJSONArray("groupcamera");
			boolean allow_search = config.getBoolean("allow_search");
			boolean autoplay = false;
			if (config.has("autoplay"))
				autoplay = config.getBoolean("autoplay");
			JSONObject switch_conf = new JSONObject();

			// Without switch_conf, prev and next both default to false.
			if (config.has("switch_conf")) {
				switch_conf = config.getJSONObject("switch_conf");
			} else {
				switch_conf.put("prev", false);
				switch_conf.put("next", false);
			}
			System.out.println(layout);
			System.out.println(address);
			System.out.println(username);

			String time_start = "";
			String time_end = "99999999999999";

			System.out.println((search ? "YES" : "NO"));
			if (search) {
				time_start = config.getString("time_start");
				time_end = "99999999999999";
				System.out.println(time_start);
				System.out.println(time_end);
			}

			// get port from url
			int port = connection.equals("http") ? 80 : 443;

			// An explicit port overrides the scheme default: "host:8080" gives address "host" and
			// port 8080, while "host" alone keeps 80 for http or 443 for https.
			if (address.contains(":")) {
				String[] s = address.split(":");
				address = s[0];
				port = Integer.parseInt(s[1]);
			}
			EyeBackendParams p = new EyeBackendParams();
			p.setSearch(search);
			p.setConnection(connection);
			p.setAddress(address);
			p.setPort(port);
			p.setUsername(username);
			p.setPassword(password);

			// The layout is kept twice: unchanged as the template, and with every ":quality:"
			// replaced by option.qualityLayout.
			p.setTemplateLayout(layout);

			p.setLayout(layout.replaceAll(":quality:", option.getString("qualityLayout")));
			p.setTime_start(time_start);
			p.setTime_end(time_end);
			p.setName(resourceName);
			p.setGroup(group);
			p.setOsd(osd);
			p.setLanguage(language);
			p.setOption(option);
			p.setCameraId(cameraId);
			p.setGroupcamera(groupcamera);
			// Layout text that contains map_id marks a map, and a map skips the timeline below.
			p.setMap(layout.contains("map_id"));
			p.setAllow_search(allow_search);
			p.setSwitchConf(switch_conf);
			p.setAutoplay(autoplay);
			JSONArray groupCameras = config.getJSONArray("groupcamera");
			p.setResources(groupCameras);

			// Seeds a timeline with one entry, which parseTimeline pads with a current-time VISUAL
			// point, giving two points under the resource name.
			if (!p.isMap()) {
				JSONArray initialTimeline = new JSONArray("[{\"date\":\"1971-01-01 01:01:01\",\"type\":\"VISUAL\"}]");
				List<EyeTimelinePointList> pointList = new ArrayList<EyeTimelinePointList>();
				List<EyeTimelinePoint> points = parseTimeline(initialTimeline);
				pointList.add(new EyeTimelinePointList(resourceName, points));
				p.setTimeLine(pointList);
			}
			return p;
		} catch (Exception e) {
			System.out.println(e);
		}
		return null;
	}

	/**
	 * Replaces the whole timeline with one list built from status under the params' name. Needs
	 * init to have run through ParseConfig.
	 */
	public static void updateTimelinePoints(EyeBackendParams params, JSONArray status) {
		List<EyeTimelinePointList> pointList = new ArrayList<EyeTimelinePointList>();
		List<EyeTimelinePoint> points = parseTimeline(status);
		pointList.add(new EyeTimelinePointList(params.getName(), points));
		params.setTimeLine(pointList);
	}
}
