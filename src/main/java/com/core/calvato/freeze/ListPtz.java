/*
 * Shows a camera's PTZ presets as a scrollable column of buttons and moves the camera to a preset
 * when one is tapped. The constructor builds the scroll pane, then requests the camera's preset
 * objects through ay_object_list. The response handed to callback goes to addItems, which adds one
 * button per preset. A click calls sendPtz, which sends ay_camera_command a second later on the
 * application thread.
 */
package com.core.calvato.freeze;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.Align;
import com.core.calvato.json.JSONArray;
import com.core.calvato.json.JSONException;
import com.core.calvato.json.JSONObject;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class ListPtz extends Table {

	Skin skin;
	Table scrollTable;
	ScrollPane scroller;
	/**
	 * Self reference used inside the anonymous listener and callback classes.
	 */
	ListPtz me = this;
	/**
	 * False means the next draw must scroll the pane; addItems sets it back to false.
	 */
	boolean firstdraw = false;
	float scale;

	String url;
	String password;
	String username;

	String cameraId;

	/**
	 * init runs first so that scrollTable and scroller exist before the request is sent and before
	 * any callback adds rows.
	 */
	public ListPtz(Skin skin, String cameraId, String username, String password, String url, float scale) {
		this.scale = scale;
		init(skin, cameraId, username, password, url);
		HttpConnection http = new HttpConnection() {
			@Override
			public void callback(JSONObject status) {
				me.addItems(status);
			}
		};

		JSONArray args = new JSONArray();
		args.put(getUsername());
		args.put(getPassword());
		args.put(new JSONArray().put("preset"));
		args.put("");
		args.put("");
		args.put(new JSONArray().put("objtype").put("name"));
		args.put("asc");
		args.put("");
		args.put("");
		// Limits the list to preset objects whose parent equals this camera id.
		args.put("(($objtype == \"preset\") and ($parent ==\"" + getCameraId() + "\"))");

		try {
			http.sendGet(getUrl(), "ay_object_list", args);
		} catch (Exception e) {
			e.printStackTrace();
		}

		scrollTable.align(Align.right);
		// The height comes from this table at construction time, not from later layout.
		scrollTable.setSize(400 * scale, getHeight());

		// Main Table
		this.setFillParent(true);
		this.add(scroller).fill().expand();

	}

	private void init(Skin skin, String cameraId, String username, String password, String url) {
		scrollTable = new Table();
		scroller = new ScrollPane(scrollTable);
		scroller.setFadeScrollBars(true);

		setSkin(skin);
		setCameraId(cameraId);
		setUsername(username);
		setPassword(password);
		setUrl(url);
	}

	/**
	 * Walks data from last to first, so buttons appear in the reverse of the server order. If a
	 * JSON lookup fails, the remaining entries are skipped and the rows already added stay.
	 */
	public void addItems(JSONObject obj) {

		System.out.println("CALLBACK " + obj.toString());

		try {
			for (int i = obj.getJSONArray("data").length() - 1; i >= 0; i--) {
				final JSONObject tmp = obj.getJSONArray("data").getJSONObject(i);
				Button btn = new Button(me.skin);
				final ItemPtz item = new ItemPtz(tmp);
				Label label = new Label(item, me.skin);

				btn.addListener(new ClickListener() {
					@Override
					public void clicked(InputEvent event, float x, float y) {
						try {
							System.out.println("URL ptz command send " + item.getCamPtz().getString("presetnumber"));
							me.sendPtz(item.getCamPtz());
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});
				btn.add(label);

				// Each preset gets its own row, 90 * scale high and 400 * scale wide, with 5
				// pixels of padding.
				scrollTable.add(btn).height(90 * scale).width(400 * scale).pad(5).row();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		firstdraw = false;
	}

	@Override
	public void draw(Batch batch, float parentAlpha) {
		super.draw(batch, parentAlpha);
		if (!firstdraw) {
			// Runs on the first draw and again on the first draw after the presets are added, with
			// a large value that scrolls the pane to its end.
			scroller.setScrollY(20000);
			firstdraw = true;
		}
	}

	/**
	 * Sends the credentials, the number after the first colon of the camera id ("x:7" sends 7),
	 * "dome", and a pair of 13 and the preset number. An id without a colon or without a numeric
	 * part throws before anything is scheduled.
	 */
	public void sendPtz(JSONObject camPtz) throws JSONException {
		HttpConnection http = new HttpConnection() {
			@Override
			public void callback(JSONObject status) {
			}
		};
		JSONArray args = new JSONArray();
		args.put(getUsername());
		args.put(getPassword());
		args.put(Integer.parseInt(getCameraId().split(":")[1]));
		args.put("dome");
		args.put(new JSONArray().put(13).put(camPtz.getString("presetnumber")));
		// Each call makes its own single-thread executor, which waits one second and then hands
		// sendGet to Gdx.app.postRunnable.
		ScheduledExecutorService ses = Executors.newSingleThreadScheduledExecutor();
		ses.schedule(new Runnable() {
			@Override
			public void run() {
				Gdx.app.postRunnable(new Runnable() {
					@Override
					public void run() {
						try {
							http.sendGet(getUrl(), "ay_camera_command", args);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
			}
		}, 1, TimeUnit.SECONDS);
		// the delayed task still runs; the worker thread ends afterwards
		ses.shutdown();
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public Skin getSkin() {
		return skin;
	}

	public void setSkin(Skin skin) {
		this.skin = skin;
	}

	public void setCameraId(String cameraId) {
		this.cameraId = cameraId;
	}

	public String getCameraId() {
		return cameraId;
	}

	/**
	 * Label text for one preset: it wraps the preset JSON and exposes the cached "Preset
	 * <presetname>" string as a CharSequence.
	 */
	class ItemPtz implements CharSequence {

		JSONObject camPtz;
		String name;

		public ItemPtz(JSONObject camPtz) {
			this.setCamPtz(camPtz);
			// The name is fixed here, so later setCamPtz calls do not change the label text.
			name = toString();
		}

		public void setCamPtz(JSONObject camPtz) {
			this.camPtz = camPtz;
		}

		public JSONObject getCamPtz() {
			return camPtz;
		}

		/**
		 * If presetname is missing, returns an empty string, not a bare prefix, because the
		 * assignment never completes.
		 */
		public String toString() {
			String s = "";
			try {
				s = "Preset " + camPtz.getString("presetname");
			} catch (JSONException e) {
			}
			return s;
		};

		@Override
		public int length() {
			return name.length();
		}

		@Override
		public char charAt(int i) {
			return name.charAt(i);
		}

		@Override
		public CharSequence subSequence(int start, int end) {
			return name.subSequence(start, end);
		}

	}
}
