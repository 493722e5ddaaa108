/*
 * Builds a scene2d table of player controls: a quality slider, back/play/forward buttons, a speed
 * slider, close and menu buttons, and an optional EyeTimeline row. A separate button menu is added
 * straight to the stage. User actions go to the EyePlayerToolbarListener, and the two sliders also
 * call game.execJavaScript. As the timeline's listener, the toolbar pauses or resumes playback and
 * switches between live and search modes. playState drives the play/pause icon, isSearch drives
 * which controls updateLive shows, and toggle/hideMe slide the whole toolbar by its height.
 */
package com.core.calvato;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.math.Interpolation;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.actions.MoveByAction;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.scenes.scene2d.ui.Slider;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.utils.ActorGestureListener;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.Align;
import com.core.calvato.json.JSONException;
import com.core.calvato.timeline.EyeTimeline;
import com.core.calvato.timeline.EyeTimelineListener;

import java.util.List;

public class EyePlayerToolbar extends Table implements EyeTimelineListener {

	/**
	 * True while the toolbar is in its shown position; toggle and hideMe read it to choose the
	 * sign of the vertical move.
	 */
	private boolean opened = true;
	/**
	 * Mirrors the icon on playBtn: true shows "pause" (running), false shows "play"; it starts
	 * true to match the initial pause style.
	 */
	private boolean playState = true; 
	private boolean menuVisible = false;
	private EyePlayerToolbarListener ls;
	private ImageButton backBtn, playBtn, forwardBtn;
	private Skin skin;
	private Table menu;
	private EyeTimeline timeline;
	/**
	 * True in search (recorded) mode, false in live mode; updateLive shows or hides the transport
	 * buttons and speed table from it.
	 */
	private boolean isSearch;
	private Table speedTable;
	/**
	 * Index into qualityData of the quality last sent out; the quality listener compares against
	 * it to drop events that don't change the step.
	 */
	int lastQuality = 1;
	/**
	 * playState saved by onTimelinePausePlayback and restored, and passed as autoplay, by
	 * onTimelineResumePlayback.
	 */
	private boolean wasPlaying = true;

	/**
	 * c is a scale factor multiplied into every size and pad below; maxWidth fixes the toolbar
	 * width, stage receives the menu table, and allowSearch is passed only to the timeline.
	 */
	public EyePlayerToolbar(final EyePlayer game, final Skin lskin, final EyePlayerToolbarListener lls, float maxWidth, float c, Stage stage, boolean allowSearch) {

		super();
		// Only computed here; updateLive at the end of the constructor applies it to the controls.
		isSearch = !lls.isLive();

		ls = lls;
		skin = lskin;
		
		Table tableBtn = new Table();
		Table tableControllers = new Table();
		Table qualityTable = new Table();
		speedTable = new Table();
		Table tableSlider = new Table();
		Table tableThumbnail = new Table();
		
		tableControllers.setBackground(skin.getDrawable("controllerBackground"));
		tableSlider.setBackground(skin.getDrawable("controllerBackground"));

		// Make the toolbar semi-transparent
		getColor().a = 0.7f;

		// Enable touchable
		setTouchable(Touchable.enabled);

		// Buttons images
		backBtn = new ImageButton(skin, "back");
		playBtn = new ImageButton(skin);
		// Starts with the pause style so the icon agrees with playState = true.
		playBtn.setStyle(new ImageButton.ImageButtonStyle(skin.getDrawable("pause"), skin.getDrawable("pausePress"), null, null, null, null));
		forwardBtn = new ImageButton(skin, "forward");
		ImageButton snapBtn = new ImageButton(skin); 
		Image snapIcon = new Image(skin.getDrawable("snap"));	
		snapBtn.add(snapIcon).size(65*c, 50*c);
		ImageButton mtnBtn = new ImageButton(skin);
		Image nmIcon = new Image(skin.getDrawable("nm"));
		mtnBtn.add(nmIcon).size(50*c, 50*c);
		ImageButton freezeBtn =	new ImageButton(skin);
		Image freezeIcon = new Image(skin.getDrawable("freeze"));
		freezeBtn.add(freezeIcon).size(50*c, 50*c);
		ImageButton gtlBtn =	new ImageButton(skin);
		Image liveIcon = new Image(skin.getDrawable("live"));
		gtlBtn.add(liveIcon).size(45*c, 50*c);
		ImageButton closeIcon = new ImageButton(skin.getDrawable("close"));

		// Localizes the four quality names using the language from the listener's params.
		Dictionary dictionary = new Dictionary(ls.getParams().getlanguage());
		
		//various data
		
		final String[] qualityData = {dictionary.get("low"),dictionary.get("medium"),dictionary.get("high"),dictionary.get("max")};		

		// Order matches the speed slider steps 0..6, so step 2 is "1x", the default set below.
		final String[] speedData = { "0.1x", "0.5x", "1x", "2x", "4x", "8x", "16x" };

		//various Slider
		
		final Slider speedSlider = new Slider(0, speedData.length - 1, 1,false, skin);
		final Slider qualitySlider = new Slider(0, qualityData.length - 1, 1,false, skin);

		//various Label
		
		final Label qualityLabel = new Label(qualityData[1], skin);
		try {
			// Quality comes from the option JSON; on JSONException the label falls back to index
			// 1, the second quality name.
			qualityLabel.setText(qualityData[ls.getParams().getOption().getInt("quality")]);
		} catch (JSONException e) {
			qualityLabel.setText(qualityData[1]);
		}
		final Label speedLabel = new Label(speedData[2], skin);
		Label.LabelStyle lst = new Label.LabelStyle();
		// One font, loaded with flip enabled and scaled to 0.15 + c (c = 0.45 gives 0.6), is
		// shared by both labels through lst.
		lst.font = new BitmapFont(Gdx.files.internal("customFont.fnt"), true);
		lst.font.getData().setScale(0.15f+c);
		
		speedLabel.setStyle(lst);
		qualityLabel.setStyle(lst);
	
		qualityTable.add(qualitySlider).expandX().fillX().colspan(3).row();
		qualityTable.add(new Image(skin.getDrawable("qualityLow"))).size(50*c, 30*c).left();
		qualityTable.add(qualityLabel).center().padTop(10*c);
		qualityTable.add(new Image(skin.getDrawable("qualityHigh"))).size(50*c, 30*c).right();
		
		// Set before the listeners are attached, so these initial values trigger no speed or
		// quality callbacks.
		speedSlider.setValue(2);
		try {
			qualitySlider.setValue(ls.getParams().getOption().getInt("quality"));
		} 
		catch (JSONException e) {
			qualitySlider.setValue(1);
		}
		// Synced to the starting step so the guard in the quality listener fires only on a real
		// move.
		lastQuality = (int) qualitySlider.getValue();

		speedSlider.addListener(new ChangeListener() {
			@Override
			public void changed(ChangeEvent event, Actor actor) {
				speedLabel.setText(speedData[(int) speedSlider.getValue()]);
				// The value is sent as float text, e.g. step 3 becomes "3.0", while the listener
				// gets the int index.
				game.execJavaScript("changeSpeed",""+speedSlider.getValue());
				ls.XonSpeedChange((int) speedSlider.getValue());					
			}
		});

		qualitySlider.addListener(new ChangeListener() {
			@Override
			public void changed(ChangeEvent event, Actor actor) {
			// Guards against repeated change events for the same step. lastQuality starts at the
			// slider's initial value, so only a move to another step fires.
			if (lastQuality!=(int) qualitySlider.getValue()){
					lastQuality=(int) qualitySlider.getValue();
					qualityLabel.setText(qualityData[(int) qualitySlider.getValue()]);
					game.execJavaScript("changeQuality",""+qualitySlider.getValue());
					ls.XonProfileChange((int) qualitySlider.getValue());
					// Re-applies isSearch visibility, then shows the pause icon because playback
					// is treated as running after a profile change.
					updateLive();
					playState=true;
					if (playState)
						playBtn.setStyle(new ImageButton.ImageButtonStyle(skin.getDrawable("pause"), skin.getDrawable("pausePress"), null, null, null, null));
					else
						playBtn.setStyle(new ImageButton.ImageButtonStyle(skin.getDrawable("play"), skin.getDrawable("playPress"), null, null, null, null));
				}
			}
		});

		Image slowImg = new Image(skin.getDrawable("turtle"));
		Image fastImg = new Image(skin.getDrawable("hare"));
		speedTable.add(speedSlider).expandX().fillX().colspan(3).row();
		speedTable.add(slowImg).size(60*c, 30*c).left();
		speedTable.add(speedLabel).center().padTop(10*c);
		speedTable.add(fastImg).size(60*c, 30*c).right();
		
		tableBtn.clear();
		tableBtn.add(gtlBtn).height(90 * c).width(410 * c).pad(5).expandX().fillX().row();
		// The snapshot entry is added only on Android; go-to-live is always present.
		if (Gdx.app.getType() == Application.ApplicationType.Android)
			tableBtn.add(snapBtn).height(90 * c).width(410 * c).pad(5).expandX().fillX().row();
		// Two empty labels add blank rows of height 90*c as spacing under the buttons.
		tableBtn.add(new Label("",skin)).height(90 * c).row();
		tableBtn.add(new Label("",skin)).height(90 * c).row();
	

		menu = new Table(skin);
		menu.setFillParent(true);
		menu.clear();
		// Bottom padding is 30*c only when c is exactly 0.45f (giving 13.5), otherwise 620*c.
		menu.add(tableBtn).width(410 * c).align(Align.right).padBottom(c == 0.45f ? 30*c : 620*c).expandX().fillX();
		menu.setWidth(350 * c);
		menu.setVisible(false);
		// The menu lives on the stage, not in this table, so it doesn't slide with toggle; toggle
		// hides it instead when closing.
		stage.addActor(menu);

		Table controlBtn = new Table(skin);
		controlBtn.add(backBtn).size(60*c, 60*c).pad(20*c, 30*c, 25*c, 30*c);
		controlBtn.add(playBtn).size(60*c, 60*c).pad(20*c, 30*c, 25*c, 30*c);
		controlBtn.add(forwardBtn).size(60*c, 60*c).pad(20*c, 30*c, 25*c, 30*c);
		 
		// Row layout: quality on the left, transport in the middle, speed on the right, then
		// close/menu.
		tableControllers.add(qualityTable).expandX().align(Align.right).fillX().padLeft(125*c).padRight(50*c);
		tableControllers.add(controlBtn).expandX().align(Align.center).fillX().padLeft(50*c).padRight(50*c);
		tableControllers.add(speedTable).expandX().align(Align.left).fillX().padLeft(50*c).padRight(125*c);
		ImageButton btnMenu = new ImageButton(skin, "menu");
		// The menu buttons below also flip menuVisible after acting, so picking an entry closes
		// the open menu.
		btnMenu.addListener(new ClickListener() {

			@Override
			public void clicked(InputEvent event, float x, float y) {
				menuVisible = !menuVisible;
				menu.setVisible(menuVisible);
			}
		});
		
		Table closeExit = new Table(skin);
		closeExit.add(closeIcon).size(80 * c, 80 * c);
		closeExit.add(btnMenu).size(80 * c, 80 * c).padLeft(25*c);
		tableControllers.add(closeExit).width(185*c).padLeft(25*c).padRight(25*c).align(Align.right);

		snapBtn.addListener(new ChangeListener() {
			@Override
			public void changed(ChangeEvent event, Actor actor) {
				ls.XonSnap();
				menuVisible = !menuVisible;
				menu.setVisible(menuVisible);
			}
		});
		
		mtnBtn.addListener(new ChangeListener() {
			@Override
			public void changed(ChangeEvent event, Actor actor) {
				ls.XonMoveResource();
				menuVisible = !menuVisible;
				menu.setVisible(menuVisible);
			}
		});
		freezeBtn.addListener(new ChangeListener() {
			@Override
			public void changed(ChangeEvent event, Actor actor) {
				ls.XonFreeze();
				menuVisible = !menuVisible;
				menu.setVisible(menuVisible);
			}
		});
		
		gtlBtn.addListener(new ChangeListener() {
			@Override
			public void changed(ChangeEvent event, Actor actor) {
				if (timeline!=null)
					timeline.goToLive();
				menuVisible = !menuVisible;
				menu.setVisible(menuVisible);
			}
		});
		closeIcon.addListener(new ChangeListener() {
			@Override
			public void changed(ChangeEvent event, Actor actor) {
				ls.XonClose();
			}
		});

		// XonPlay serves as a toggle for both play and pause, so the icon simply flips on each
		// press.
		playBtn.addListener(new ChangeListener() {

			@Override
			public void changed(ChangeEvent event, Actor actor) {
				ls.XonPlay();
				
				// start and stop the play icon
				playState = !playState;
				
				if (playState) {
					playBtn.setStyle(new ImageButton.ImageButtonStyle(skin.getDrawable("pause"), skin.getDrawable("pausePress"), null, null, null, null));
				}
				else{
					playBtn.setStyle(new ImageButton.ImageButtonStyle(skin.getDrawable("play"), skin.getDrawable("playPress"), null, null, null, null));
				}
			}
		});
		

		backBtn.addListener(new ChangeListener() {

			@Override
			public void changed(ChangeEvent event, Actor actor) {
				// Stepping back or forward leaves playback paused, so the play icon is shown.
				ls.XonBack();
				playState = false;
				playBtn.setStyle(new ImageButton.ImageButtonStyle(skin.getDrawable("play"), skin.getDrawable("playPress"), null, null, null, null));
			}
		});

		forwardBtn.addListener(new ChangeListener() {

			@Override
			public void changed(ChangeEvent event, Actor actor) {
				ls.XonForward();
				playState = false;
				playBtn.setStyle(new ImageButton.ImageButtonStyle(skin.getDrawable("play"), skin.getDrawable("playPress"), null, null, null, null));
			}
		});
		
		// The timeline is built only when the listener supplies points; every later timeline call
		// checks for null.
		List<EyeTimeline.EyeTimelinePointList> points = ls.getTimeLine();
		if(points!=null) {
			Gdx.app.log("contr", String.format("points=%d", points.size()));
			long begin =ls.getTimeLineBegin();
			// Passing this as listener routes the timeline's callbacks to the onTimeline* methods
			// below.
			timeline = new EyeTimeline(points, begin, skin, this, maxWidth, c, allowSearch);
		}

		add(tableControllers).expand().fill().row();

		if(timeline != null)
			add(timeline).expandX().fillX().row();		

		add(tableThumbnail).expandX().right().row();
		
		top().pad(0).padLeft(0);

		setWidth(maxWidth);

		// Height is fixed to the preferred height once all rows exist; toggle and hideMe move by
		// this height.
		setHeight(this.getPrefHeight());

		// Pinch zoom is forwarded to the timeline; touchUp reaches the timeline only after a zoom
		// and only if nothing handled the event first.
		addListener(new ActorGestureListener() {
			private boolean zoom = false;

			@Override
			public void zoom(InputEvent event, float initialDistance, float distance){
				if(timeline != null) {
					zoom = true;
					timeline.zoom(event, initialDistance, distance);
				}
			}

			@Override
			public void touchUp(InputEvent event, float x, float y, int pointer, int button) {
				if(event.isHandled())
					return;
				Gdx.app.log("timeline", String.format("EyeTimeline touchUp from toolbar"));

				if(timeline != null && zoom) {
					timeline.touchUp(event, x, y, pointer, button);
					zoom = false;
				}
					
			}
		});

		updateLive();

	}

	public void updatePoints() {
		// Re-reads the point list from the listener and passes it to the timeline.
		if(timeline != null)
			timeline.updatePoints(ls.getTimeLine());
	}
	
	private void updateLive(){
		// Live mode hides back, play, forward and the speed controls; quality and the menu stay.
		backBtn.setVisible(isSearch);
		playBtn.setVisible(isSearch);
		forwardBtn.setVisible(isSearch);
		speedTable.setVisible(isSearch);
	}
	
	/**
	 * Slides up by height plus the timeline tipOffset when opened, down when closed; with height
	 * 200 and tipOffset 20 an open toolbar moves +220 over 0.3 s if speed is null.
	 */
	public void toggle(Float speed) {
		
		MoveByAction moveAction = new MoveByAction();
		float height = this.getHeight();
		if(timeline != null)
			height += timeline.tipOffset;

		float dy = (opened ? 1 : -1) * height;
		moveAction.setAmount(0, dy);
		moveAction.setDuration(speed == null ? 0.3f : speed);
		moveAction.setInterpolation(Interpolation.pow5In);
		this.addAction(moveAction);

		// Flipped when the animation starts, not when it ends; a second quick call queues the
		// opposite move.
		opened = !opened;
		if (!opened) {
			menuVisible = false;
			menu.setVisible(false);
		}
	}
	
	public void hideMe() {
		float height = this.getHeight();
		if(timeline != null)
			height += timeline.tipOffset;

		float dy = (opened ? 1 : -1) * height;
		// Same offset as toggle, applied at once with no animation.
		setY(getY() + dy);
		opened = false;
	}

	public void setOpened(boolean opened) {
		// Changes only the flag; the toolbar is not moved.
		this.opened = opened;
			
	}
	
	public boolean getOpened(){
		return opened;
	}

	public void onTimestampEvent(long timestamp) {
		if(timeline != null)
			timeline.onTimestampEvent(timestamp);
		else
			Gdx.app.log("EyePlayerToolbar", String.format("onTimestampEvent: timeline is null (timestamp: %s)", timestamp));
    }

	/**
	 * XonPlay is sent only when playing, because it toggles; the saved state lets resume restore
	 * it.
	 */
	public void onTimelinePausePlayback() {
		Gdx.app.log("EyePlayerToolbar", String.format("onTimelinePausePlayback: playState = %b", playState));
		wasPlaying = playState;
		if (playState)
			ls.XonPlay();
		playState=false;
		
		playBtn.setStyle(new ImageButton.ImageButtonStyle(skin.getDrawable("play"), skin.getDrawable("playPress"), null, null, null, null));
    }

	public void onTimelineResumePlayback(String cursor) {
		Gdx.app.log("EyePlayerToolbar", String.format("onTimelineResumePlayback: wasPlaying = %b", wasPlaying));
		// Resumes at the cursor with autoplay equal to the saved state, restores the icon, then
		// switches to search mode so the transport controls appear.
		ls.XonResumeFromCursor(cursor, wasPlaying);
		playState = wasPlaying;
		if (playState) {
			playBtn.setStyle(new ImageButton.ImageButtonStyle(skin.getDrawable("pause"), skin.getDrawable("pausePress"), null, null, null, null));
		}
		else{
			playBtn.setStyle(new ImageButton.ImageButtonStyle(skin.getDrawable("play"), skin.getDrawable("playPress"), null, null, null, null));
		}
		
		isSearch=true;
		updateLive();
	}

	public void onTimelineResumeLive() {
		Gdx.app.log("EyePlayerToolbar", "onTimelineResumeLive");
		// Live always resumes as playing; search controls are hidden afterwards.
		playState = true;
		if (playState) {
			playBtn.setStyle(new ImageButton.ImageButtonStyle(skin.getDrawable("pause"), skin.getDrawable("pausePress"), null, null, null, null));
		}
		else{
			playBtn.setStyle(new ImageButton.ImageButtonStyle(skin.getDrawable("play"), skin.getDrawable("playPress"), null, null, null, null));
		}
		ls.XonResumeLive();
		isSearch=false;
		updateLive();
	}

	public void onTimelineRequestSearchStatus(String start, String end, String step) {
		// Passes the search range and step straight to the listener.
		ls.XonRequestSearchStatus(start, end, step);
	}

}
