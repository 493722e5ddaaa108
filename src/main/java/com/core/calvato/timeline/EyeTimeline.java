/*
 * A scene2d widget that draws recorded segments as coloured bars across a scrolling time window,
 * with a tip marking a selected cursor time. Its shared state is begin, timespan and cursor, all
 * in epoch seconds. Every drawing and gesture path turns these into pixels with width / timespan.
 * Pan, fling and the public zoom() change that state and pause playback through the listener. A
 * release then resumes either live or at the cursor time, and asks the listener for search status
 * over a window around the cursor. Scrolls run as TimelineFlingAction actions; the one tracked in
 * fling blocks timestamp updates while it exists.
 */
package com.core.calvato.timeline;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.math.Interpolation;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.scenes.scene2d.ui.WidgetGroup;
import com.badlogic.gdx.scenes.scene2d.utils.ActorGestureListener;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;
import com.badlogic.gdx.utils.Align;
import com.core.calvato.wrapper.EyeGraphicsManager;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class EyeTimeline extends WidgetGroup {

    /**
     * Time units in seconds; timestamps here are seconds since the epoch and are multiplied by
     * 1000 only when handed to Date or SimpleDateFormat.
     */
    private final static double tsMinute = 60;
    private final static double tsHour = tsMinute * 60;
    private final static double tsDay = tsHour * 24;

    /**
     * Bounds that zoom clamps timespan to; defTimespan is the starting width of the visible
     * window.
     */
    private final static double minTimespan = tsMinute * 60;       // 1 hour
    private final static double defTimespan = tsMinute * 60 * 8;   // 8 hours
    private final static double maxTimespan = tsMinute * 60 * 24 * 30; // 30 days

    /**
     * Segment kinds; getTimeDrawable maps each to a skin drawable and any other value, NONE
     * included, to the no-video drawable.
     */
    static class EyeTimelinePointType {
        public final static int NONE = 0;
        public final static int IMAGES = 1;
        public final static int IMAGES_MOTION = 2;
        public final static int IMAGES_ALARM = 3;
        public final static int IMAGES_FROZEN = 4;
    }

    /**
     * One horizontal row of the timeline; back splits the widget height evenly between the rows in
     * list order, first row at the bottom.
     */
    public static class EyeTimelinePointList {
        public String name;
        public List<EyeTimelinePoint> points;

        public EyeTimelinePointList(String name, List<EyeTimelinePoint> points) {
            this.name = name;
            this.points = points;
        }
    }

    /**
     * A change point: type applies from timestamp up to the next point's timestamp, so a list's
     * last point only closes the previous segment. Lists are read as sorted by ascending
     * timestamp.
     */
    public static class EyeTimelinePoint {
        public long timestamp;
        public int type;
    }

    /**
     * Non-null while a pan is in progress; set on the first pan callback and cleared by fling or
     * touchUp. It blocks onTimestampEvent and hides the LIVE label.
     */
    private InputEvent panEvent = null;

    // User fling in timeline
    private boolean userFling = false;

    /**
     * Non-null during a pinch; pan and fling are ignored until touchUp has seen two releases,
     * counted by zoomDoubleTouchUp.
     */
    private InputEvent zoomEvent = null;
    private boolean zoomDoubleTouchUp = false;
    /**
     * Timespan when the pinch started; zoom scales from it rather than from the current value, so
     * repeated callbacks do not compound.
     */
    private double initialTimespan = 0;

    private Actor back;
    private Actor tip;

    private List<EyeTimelinePointList> points;
    /**
     * Left edge of the view, its width, and the selected time, in seconds. minTs and maxTs bound
     * cursor movement and come only from the first list.
     */
    private double begin;
    private double timespan;
    private double cursor;
    private double minTs;
    private double maxTs;

    private Skin skin;
    private EyeTimelineListener listener;
    private BitmapFont labelsFont;
    private Drawable cursorDrawable;
    private ShapeRenderer shapeRen;

    /**
     * The currently running fling or auto-scroll action, or null.
     */
    private TimelineFlingAction fling;

    private boolean allowSearch = false;
    private boolean paused = false;
    /**
     * Set when following the newest data; while true, onTimestampEvent and pausePlayback do
     * nothing and the tip shows LIVE.
     */
    private boolean live = false;

    /**
     * Vertical overhang of the tip above and below the bar, in pixels scaled by scaleK.
     */
    public float tipOffset;
    private float tipWidth;

    private Texture tipTexture;

    /**
     * A beginx of 0 starts in live mode centred on the last point of the first list; any other
     * value centres on that timestamp. points and its first list must be non-empty, or the get(0)
     * calls throw.
     */
    public EyeTimeline(List<EyeTimelinePointList> points, long beginx, Skin skin, EyeTimelineListener listener, float maxWidth, float scaleK, boolean allowSearch) {

        tipOffset = 20 * scaleK;
        tipWidth = 200 * scaleK;

        this.allowSearch = allowSearch;

        // With scaleK 1.5: tipOffset is 30, the bar part 60, and the height 120.
        float height = 40 * scaleK + 2 * tipOffset;

        Gdx.app.log("EyeTimeline", String.format("EyeTimeline created with height=%f scaleK=%f tipOffset=%f tipWidth=%f", height, scaleK, tipOffset, tipWidth));

        setSize(maxWidth, height);

        shapeRen = new ShapeRenderer();
        EyeGraphicsManager.Add(shapeRen);

        this.points = points;

        begin = beginx;
        timespan = defTimespan;
        // Provisional; onTimestampEvent below re-centres the view.
        cursor = begin + timespan / 2;

        this.skin = skin;
        this.listener = listener;

        labelsFont = skin.getFont("timeline-font");

        EyeTimelinePoint firstPoint = points.get(0).points.get(0);
        EyeTimelinePoint lastPoint = points.get(0).points.get(points.get(0).points.size() - 1);

        // Runs while live is still false, so it always centres: begin = t - timespan / 2 and
        // cursor = t.
        onTimestampEvent(beginx != 0 ? beginx : lastPoint.timestamp);
        live = beginx == 0;

        cursorDrawable = skin.getDrawable("tmCursor");

        minTs = firstPoint.timestamp;
        maxTs = lastPoint.timestamp;

        Gdx.app.log("limits", String.format("last point: %d %d", lastPoint.timestamp, lastPoint.type));

        tipTexture = new Texture(Gdx.files.internal("cursor4.png"));
        EyeGraphicsManager.AddTexture(tipTexture);

        final EyeTimeline timeline = this;
        // Gesture handling; pan and fling return at once when searching is disabled.
        addListener(new ActorGestureListener() {

            @Override
            public void pan(InputEvent event, float x, float y, float deltaX, float deltaY) {
                if (!allowSearch) return;
                Gdx.app.log("timeline", String.format("EyeTimeline pan: %f %f %f %f", x, y, deltaX, deltaY));
                Actor target = event.getTarget();
                if (zoomEvent != null) {
                    Gdx.app.log("timeline", String.format("EyeTimeline pan canceled because of zoom"));
                    return;
                }
                // Drags that start on the tip are ignored.
                if (target != tip) {
                    if (panEvent == null) {
                        panEvent = event;
                        timeline.pausePlayback();
                    }
                    // wk is pixels per second, so a drag of deltaX pixels is deltaX / wk seconds.
                    // With width 800 and an 8-hour span, wk is about 0.0278 and 100 px is 3600 s.
                    double wk = timeline.getWidth() / timespan;
                    double dt = deltaX / wk;
                    if (target == tip) {
                        if (cursor + dt >= maxTs || cursor + dt < minTs) return;
                        setCursor(cursor + dt);
                    } else {
                        // Dragging right moves begin and cursor back in time by dt; the move is
                        // dropped when it would put the cursor at or past maxTs or before minTs.
                        if (cursor - dt >= maxTs || cursor - dt < minTs) return;
                        deltaBeginAndCursor(dt);
                    }
                }
            }

            @Override
            public void fling(InputEvent event, float velocityX, float velocityY, int button) {
                if (!allowSearch) return;
                Gdx.app.log("timeline", String.format("EyeTimeline fling: %f %f %d", velocityX, velocityY, button));
                if (zoomEvent != null) {
                    Gdx.app.log("timeline", String.format("EyeTimeline fling canceled because of zoom"));
                    return;
                }
                // Flings slower than 50 px/s count as a plain release.
                if (Math.abs(velocityX) < 50)
                    velocityX = 0;
                Actor target = event.getTarget();
                if (target == tip) return;
                boolean wasPanning = panEvent != null;
                if (!wasPanning)
                    timeline.pausePlayback();
                // The pan ends here. touchUp also clears it and calls resumePlayback, but only
                // when no zoom or fling is active; a fling resumes in flingEnd.
                panEvent = null;
                double dx = velocityX;
                double wk = timeline.getWidth() / timespan;
                // A flick of velocityX px/s travels velocityX / wk seconds in the opposite
                // direction, clamped so the cursor ends within minTs..maxTs. At wk 0.0278, 400
                // px/s moves 4 hours back.
                double dt = -dx/wk;
                if (cursor + dt > maxTs) {
                    dt = maxTs - cursor;
                } else if (cursor + dt < minTs) {
                    dt = minTs - cursor;
                }

                // The animation targets begin + dt over 1 s, and userFling makes flingEnd resume
                // playback afterwards. A zero-distance fling resumes at once only if it ended a
                // pan.
                if (dt != 0) {
                    userFling = true;
                    fling = new TimelineFlingAction();
                    fling.setEnd(begin + dt);
                    fling.setDuration(1f);
                    fling.setInterpolation(Interpolation.pow3Out);
                    timeline.addAction(fling);
                } else if (wasPanning) {
                    timeline.resumePlayback();
                }
            }

            @Override
            public void touchDown(InputEvent event, float x, float y, int pointer, int button) {
                // A new touch stops any running fling or auto-scroll where it is.
                if (fling != null) {
                    timeline.removeAction(fling);
                    fling = null;
                }
            }

            @Override
            public void touchUp(InputEvent event, float x, float y, int pointer, int button) {
                Gdx.app.log("timeline", String.format("EyeTimeline touchUp from timeline"));

                timeline.touchUp(event, x, y, pointer, button);
            }
        });

        // Background layer: segment rows, black frame, tick marks and time labels. It is drawn
        // first because it is added before tip.
        back = new Actor() {
            @Override
            public void draw(Batch batch, float parentAlpha) {
                double wk = timeline.getWidth() / timespan;
                // Row height; rows stack upward from y = 0.
                float height = timeline.getHeight() / timeline.points.size();
                float y = 0;
                double d = timeline.begin;
                for (EyeTimelinePointList ptlc : timeline.points) {
                    boolean end = false;
                    double bg = timeline.begin;
                    float x = 0;
                    // Drawing starts at the segment containing begin. The first width is measured
                    // from begin, so that segment is clipped at the left edge; the last one is
                    // clipped at the right edge. A row whose points do not cover begin stays
                    // empty.
                    int index = timeline.getFirstIndex(ptlc);
                    if (index != -1) {
                        while (!end) {
                            EyeTimelinePoint pt = ptlc.points.get(index);
                            EyeTimelinePoint ptNext = ptlc.points.get(index + 1);
                            float width = (float)((ptNext.timestamp - bg) * wk);
                            if (x + width > timeline.getWidth()) {
                                width = timeline.getWidth() - x;
                                end = true;
                            }
                            Drawable drawable = timeline.getTimeDrawable(pt.type, width);
                            drawable.draw(batch, x, y, width, height);
                            x += width;
                            bg = ptNext.timestamp;
                            index++;
                            // Stops once the last pair has been drawn, since each step reads index
                            // + 1.
                            if (index + 1 >= ptlc.points.size())
                                end = true;
                        }
                    }
                    y += height;
                }

                // Flushes the batched sprites so the shapes below are drawn over them.
                batch.end();
                batch.begin();

                float width = timeline.getWidth();
                float height1 = timeline.getHeight();

                // draw frame
                float border = 2;
                shapeRen.setProjectionMatrix(batch.getProjectionMatrix());
                shapeRen.setTransformMatrix(batch.getTransformMatrix());
                shapeRen.translate(getX(), getY(), 0);
                shapeRen.begin(ShapeRenderer.ShapeType.Filled);

                shapeRen.setColor(Color.BLACK);
                shapeRen.rect(0, 0, width, border);
                shapeRen.rect(0, height1 - border, width, border);
                shapeRen.rect(0, border, border, height1 - 2 * border);
                shapeRen.rect(width - border, border, border, height1 - 2 * border);

                // One label step for about every quarter of the window; with the default 8-hour
                // span this is 2 hours.
                double textTimespan = roundUpTextTimespan(timeline.timespan / 4);

                // Floors begin to a multiple of the step counted from the epoch; the branches
                // below then align that start to local clock hours.
                double bgn = begin - begin % textTimespan;
                boolean showDate = false;
                // Hour steps move to the next local hour divisible by the step in hours. With a
                // 3-hour step and hour 7, toAdd is 2 and the first tick lands at 9:00. 30-minute
                // steps keep the epoch alignment.
                if (textTimespan >= tsHour && textTimespan <= tsHour * 8 ) {
                    Calendar cal = Calendar.getInstance();
                    cal.setTime(new Date((long)bgn * 1000));
                    int hour = cal.get(Calendar.HOUR_OF_DAY);
                    if (hour != 0) {
                        int cntHoursInTs = (int) (textTimespan / tsHour);
                        int toAdd = cntHoursInTs - (hour % cntHoursInTs);
                        bgn += toAdd * tsHour;
                    }
                } else if (textTimespan > tsHour * 8) {
                    // Day steps label every tick with its date.
                    showDate = true;
                    // round up to the next day
                    Calendar cal = Calendar.getInstance();
                    cal.setTime(new Date((long)bgn * 1000));
                    int cnt = cal.get(Calendar.HOUR_OF_DAY);
                    if (cnt != 0) {
                        bgn += (24 - cnt) * tsHour;
                    }
                }

                double beginText = bgn;
                boolean end;

                // draw strokes
                end = false;
                // Ticks are 2 px wide and a fifth of the height tall, and run from bgn until the
                // time passes one step beyond the right edge.
                while (!end) {
                    float x = (float)((beginText - timeline.begin) * wk);
                    drawRect(x, 0 + border, 2, 0.2f * timeline.getHeight(), Color.BLACK);
                    beginText += textTimespan;
                    if (beginText > begin + timespan + textTimespan)
                        end = true;
                }

                shapeRen.end();

                // Shapes end before text; the font needs the batch, so the batch is ended here and
                // begun again for each label.
                batch.end();
                Color bkp = batch.getColor();
                labelsFont.setColor(1f, 1f, 1f, 1f);
                // Colour and scale are set on the skin's font object itself, so they stay in
                // effect for anything else that draws with it.
                labelsFont.getData().setScale(0.9f * scaleK);

                // draw time labels
                beginText = bgn;
                end = false;
                while (!end) {
                    float x = (float)((beginText - timeline.begin) * wk);
                    boolean sd = showDate;
                    // In hour mode, a tick at exact local midnight shows the date instead of the
                    // time.
                    if (!sd) {
                        // get special hours case
                        Calendar cal = Calendar.getInstance();
                        cal.setTime(new Date((long) beginText * 1000));
                        if (cal.get(Calendar.HOUR_OF_DAY) == 0 && cal.get(Calendar.MINUTE) == 0)
                            sd = true;
                        else
                            sd = false;
                    }
                    // Labels use the default time zone, matching the Calendar alignment above.
                    String s = new SimpleDateFormat(sd ? "dd.MM.yyyy" : "HH:mm").format(beginText * 1000.);
                    batch.begin();
                    labelsFont.draw(batch, s, x, 0.2f * timeline.getHeight() + 5, 0, Align.center, true);
                    batch.end();

                    beginText += textTimespan;
                    if (beginText > begin + timespan + textTimespan)
                        end = true;
                }

                batch.setColor(bkp);

                // Leaves the batch begun, as the caller expects after draw.
                batch.begin();
            }
        };
        addActor(back);

        // Cursor marker drawn on top of back. It repositions and resizes itself each frame, which
        // keeps its hit area on the cursor so the gesture code can tell touches on it by target.
        tip = new Actor() {

            @Override
            public void draw(Batch batch, float parentAlpha) {
                Gdx.gl.glEnable(GL20.GL_BLEND);
                Gdx.gl.glBlendFunc(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);

                double wk = timeline.getWidth() / timespan;
                // Cursor offset from the left edge in pixels, moved left by half the tip width so
                // the tip is centred on it.
                float x = (float)((cursor - begin) * wk);
                x -= tipWidth / 2;
                setWidth(tipWidth);
                setHeight(timeline.getHeight() + 2 * tipOffset);
                setX(x);
                setY(0 - tipOffset);

                batch.end();
                batch.begin();

                Color bkpBatch = batch.getColor().cpy();
                // The tip is drawn at 80% of the parent alpha, and the batch colour is restored
                // from a copy afterwards.
                Color col = new Color(1f, 1f, 1f, 0.8f * parentAlpha);
                batch.setColor(col);
                cursorDrawable.draw(batch, x, 0 - tipOffset, tipWidth, getHeight());
                batch.setColor(bkpBatch);

                BitmapFont tipFont = timeline.skin.getFont("impact-font");
                tipFont.setColor(1f, 1f, 1f, 1f);
                tipFont.getData().setScale(1f * scaleK);
                float capHeight = tipFont.getCapHeight();
                // LIVE shows only while live with no fling or pan underway; otherwise the cursor
                // time is shown, with its date above it in smaller type.
                if (live && fling == null && panEvent == null) {
                    String s = "L I V E";
                    tipFont.draw(batch, s, x + tipWidth / 2, timeline.getHeight() / 2 - capHeight / 2, 0, Align.center, true);
                } else {
                    String s = new SimpleDateFormat("HH:mm:ss").format(cursor * 1000.);
                    String s1 = new SimpleDateFormat("dd.MM.yyyy").format(cursor * 1000.);
                    tipFont.draw(batch, s, x + tipWidth / 2, timeline.getHeight() / 2 - capHeight / 2, 0, Align.center, true);
                    tipFont.getData().setScale(0.6f * scaleK);
                    tipFont.draw(batch, s1, x + tipWidth / 2, timeline.getHeight() / 2 - capHeight / 2 + capHeight + 10 * scaleK, 0, Align.center, true);
                }
                batch.end();

                batch.begin();

                shapeRen.setProjectionMatrix(batch.getProjectionMatrix());
                shapeRen.setTransformMatrix(batch.getTransformMatrix());
                shapeRen.translate(getX(), getY(), 0);
                shapeRen.begin(ShapeRenderer.ShapeType.Filled);
                // Short black notch at the tip centre marking the exact cursor position;
                // coordinates are local because of the translate above.
                drawRect(tipWidth / 2 - 1, 4, 2, getHeight() / 4, Color.BLACK);
                shapeRen.end();
                batch.end();
                batch.begin();
            }
        };
        addActor(tip);

        // Requests search status for the initial window.
        requestSearchStatus();
    }

    @Override
    public float getPrefHeight() {
        return getHeight();
    }

    /**
     * Replaces the rows; the call is ignored when the first row is missing or empty. Only the
     * first row sets minTs and maxTs.
     */
    public void updatePoints(List<EyeTimelinePointList> points) {
        if (points.size() <= 0 || points.get(0).points.size() <= 0) return;
        this.points = points;

        EyeTimelinePoint firstPoint = points.get(0).points.get(0);
        EyeTimelinePoint lastPoint = points.get(0).points.get(points.get(0).points.size() - 1);

        minTs = firstPoint.timestamp;
        maxTs = lastPoint.timestamp;
    }

    /**
     * Picks a label step from a fixed ladder: under 45 min gives 30 min, 45 min to 2 h gives 1 h,
     * then 2, 3, 4, 6 and 8 h, and from 12 h a whole day.
     */
    private double roundUpTextTimespan(double textTimespan) {
        double ts = 30 * tsMinute;
        if (textTimespan >= 12 * tsHour) {
            if (textTimespan < tsDay)
                ts = tsDay;
            else {
                // From one day up, the step is the whole days plus one: 1.5 days gives 2, and
                // exactly 1 day also gives 2.
                ts = (int) (textTimespan / tsDay) + 1;
                ts *= tsDay;
            }
        } else if (textTimespan >= 8 * tsHour)
            ts = 8 * tsHour;
        else if (textTimespan >= 6 * tsHour)
            ts = 6 * tsHour;
        else if (textTimespan >= 4 * tsHour)
            ts = 4 * tsHour;
        else if (textTimespan >= 3 * tsHour)
            ts = 3 * tsHour;
        else if (textTimespan >= 2 * tsHour)
            ts = 2 * tsHour;
        else if (textTimespan >= 45 * tsMinute)
            ts = 1 * tsHour;
        return ts;
    }

    private void drawRect(float x, float y, float width, float height, Color color) {
        shapeRen.setColor(color);
        shapeRen.rect(x, y, width, height);
    }

    /**
     * Returns i with points[i] <= begin < points[i+1], or -1 when begin is before the first point,
     * at or after the last, or the list has fewer than two points.
     */
    private int getFirstIndex(EyeTimelinePointList ptlc) {
        int i = 0;
        for (i = 0; i < ptlc.points.size() - 1; i++) {
            if (begin >= ptlc.points.get(i).timestamp && begin < ptlc.points.get(i+1).timestamp)
                return i;
        }
        return -1;
    }

    private Drawable getTimeDrawable(int type, float w) {
        Drawable drawable;
        switch (type) {
            case EyeTimelinePointType.IMAGES_ALARM:
                drawable = skin.getDrawable("alarmPix");
                break;
            case EyeTimelinePointType.IMAGES_FROZEN:
                drawable = skin.getDrawable("viewPix");
                break;
            case EyeTimelinePointType.IMAGES:
                drawable = skin.getDrawable("recPix");
                break;
            case EyeTimelinePointType.IMAGES_MOTION:
                drawable = skin.getDrawable("motionPix");
                break;
            default:
                drawable = skin.getDrawable("novideoPix");
                break;
        }
        return drawable;
    }

    @Override
    public void draw(Batch batch, float parentAlpha) {
        super.draw(batch, parentAlpha);
    }

    public double getBegin() {
        return begin;
    }

    /**
     * Clears the tracked fling. Only user flings resume playback, so auto-scrolls from setCursor
     * and goToLive leave the playback state alone. Search status is refreshed for the new window
     * every time.
     */
    public void flingEnd() {
        if (fling != null) {
            removeAction(fling);
            fling = null;
        }
        if (userFling) {
            userFling = false;
            resumePlayback();
        }
        requestSearchStatus();
    }

    public void setBegin(double begin) {
        this.begin = begin;
    }

    /**
     * Sets the cursor. If it lies within the outer 10% on either side and no fling is active,
     * starts a 0.3 s scroll of half a span that leaves the cursor where it is. With begin 0 and
     * span 3600, cursor 3300 is past 3240, so begin moves toward 1800.
     */
    public void setCursor(double cursor) {
        this.cursor = cursor;
        if (cursor >= begin + timespan * 0.9f) {
            if (fling == null) {
                fling = new TimelineFlingAction();
                fling.setEnd(begin + timespan * 0.50f);
                fling.setDuration(0.3f);
                fling.setUpdateCursor(false);
                fling.setInterpolation(Interpolation.pow3Out);
                addAction(fling);
            }
        } else if (cursor <= begin + timespan * 0.1f) {
            if (fling == null) {
                fling = new TimelineFlingAction();
                fling.setEnd(begin - timespan * 0.50f);
                fling.setDuration(0.3f);
                fling.setUpdateCursor(false);
                fling.setInterpolation(Interpolation.pow3Out);
                addAction(fling);
            }
        }
    }

    /**
     * Shifts the window and the cursor together, keeping the cursor's screen position.
     */
    private void deltaBeginAndCursor(double dt) {
        begin -= dt;
        cursor -= dt;
    }

    /**
     * Takes an absolute new begin, and the cursor moves by the same difference.
     */
    public void setBeginAndCursor(double begin) {
        double dt = begin - this.begin;
        this.begin = begin;
        this.cursor += dt;
    }

    /**
     * Playback position update: re-centres the view on timestamp unless a pan or fling is in
     * progress or the timeline is live.
     */
    public void onTimestampEvent(long timestamp) {
        Gdx.app.log("EyeTimeline", String.format("TimelineTimestamp: %d", timestamp));
        if (panEvent != null)
           Gdx.app.log("EyeTimeline", "onTimestampEvent: panEvent is not null");
        if (fling != null)
            Gdx.app.log("EyeTimeline", "onTimestampEvent: fling is not null");
        if (panEvent == null && fling == null && !live) {
            begin = timestamp - timespan / 2;
            cursor = timestamp;

            if (Math.abs((long)cursor - (long)maxTs) <= 5) {
            }
        }
    }

    /**
     * Notifies the listener once per pause; the paused flag suppresses repeats, and live mode
     * never pauses.
     */
    private void pausePlayback() {
        if (!paused && !live) {
            listener.onTimelinePausePlayback();
            paused = true;
        }
    }

    /**
     * Being within 2 seconds of the newest point counts as live.
     */
    private boolean shouldGoToLive() {
        return Math.abs(cursor - maxTs) <= 2;
    }

    /**
     * Either switches to live, snapping the cursor to maxTs, or passes the cursor to the listener
     * as local time text in yyyyMMddHHmmss form.
     */
    private void resumePlayback() {
        paused = false;
        if (shouldGoToLive()) {
            live = true;
            cursor = maxTs;
            listener.onTimelineResumeLive();
        } else {
            live = false;
            long lcursor = (long)cursor;
            String cursor = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date(lcursor * 1000));
            listener.onTimelineResumePlayback(cursor);
        }
    }

    /**
     * Jumps the cursor to maxTs and scrolls the view over 1.5 s so the cursor ends centred. It
     * then resumes, which enters live mode because the cursor equals maxTs.
     */
    public void goToLive() {
        if (!live) {
            cursor = maxTs;
            fling = new TimelineFlingAction();
            fling.setEnd(cursor - 0.50f * timespan);
            fling.setDuration(1.5f);
            fling.setUpdateCursor(false);
            fling.setInterpolation(Interpolation.pow3Out);
            addAction(fling);

            resumePlayback();
        }
    }

    /**
     * Pinch handler: the change in the distance ratio is halved, so a ratio of 2 becomes 1.5 and
     * 0.5 becomes 0.75. A larger p narrows the span.
     */
    public void zoom(InputEvent event, float initialDistance, float distance) {
        double p = distance / initialDistance;
        if (p > 1)
            p = 1 + (p - 1) * 0.5;
        else
            p = 1 - (1 - p) * 0.5;

        if (zoomEvent == null) {
            zoomEvent = event;
            initialTimespan = timespan;
        }

        // Clamped to between one hour and 30 days.
        double newTimespan = initialTimespan / p;
        if (newTimespan > maxTimespan)
            newTimespan = maxTimespan;
        else if (newTimespan < minTimespan)
            newTimespan = minTimespan;

        // Keeps the cursor at the same fraction across the view. With begin 0, span 28800 and
        // cursor 7200, kcb is 0.25. A p of 1.5 gives a span of 19200 and begin 7200 - 4800 = 2400.
        double kcb = (cursor - begin) / timespan;
        double nb = cursor - kcb * newTimespan;

        setBegin(nb);

        timespan = newTimespan;
    }

    /**
     * Ends gestures. A pinch ends on the second release, and neither of its releases resumes
     * playback. Otherwise, when searching is allowed, playback resumes unless a fling is running;
     * a running fling resumes through flingEnd.
     */
    public void touchUp(InputEvent event, float x, float y, int pointer, int button) {
        Gdx.app.log("EyeTimeline", "EyeTimeline touchUp");
        if (zoomEvent != null) { // zoom in timeline ?
            // checking for 2 touchUp events
            if (!zoomDoubleTouchUp) {
                zoomDoubleTouchUp = true;
            } else {
                // both fingers are raised
                zoomDoubleTouchUp = false;
                zoomEvent = null;
            }
        } else if (allowSearch && fling == null)
            resumePlayback();
        if (panEvent != null) {
            panEvent = null;
        }
        // Runs on every release, then marks the event handled.
        requestSearchStatus();
        event.handle();
    }

    /**
     * Requests status for a window from three spans before the cursor to two spans after it, in
     * steps of 6 * timespan / width seconds, truncated. With a span of 28800 and width 800, the
     * step is 216 and the window runs from cursor - 86400 to cursor + 57600. Times are sent as
     * local yyyyMMddHHmmss text.
     */
    private void requestSearchStatus() {
        Gdx.app.log("timeline", String.format("zoomend begin=%.0f cursor=%.0f timespan=%.0f", begin, cursor, timespan));
        long start_time = (long)(cursor - timespan * 3);
        long end_time = (long)(cursor + timespan * 2);
        int step = (int)(6 * timespan / getWidth());

        Gdx.app.log("timeline", String.format("zoomend start_time=%d end_time=%d step=%d", start_time, end_time, step));

        String startTime = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date(start_time * 1000));
        String endTime = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date(end_time * 1000));
        String stepStr = String.format("%d", step);

        Gdx.app.log("timeline", String.format("zoomend startTime=%s endTime=%s stepStr=%s", startTime, endTime, stepStr));

        listener.onTimelineRequestSearchStatus(startTime, endTime, stepStr);
    }

}
