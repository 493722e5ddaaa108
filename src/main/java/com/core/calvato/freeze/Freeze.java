/*
 * A libGDX screen that lets the user pick a camera and a from/to date-time range, then submits an
 * export job over HTTP. The constructor parses a 14-digit yyyyMMddHHmmss string into the start
 * time and sets the end 15 minutes later, then builds a stage with a form column, a calendar slot
 * and a close button. Clicking From or To places a DateCalendar window in the calendar slot. Its
 * onSelect override writes each picked date back into fromDate or toDate and relabels the button.
 * The Freeze button checks that from is not later than to, then sends the credentials, the job
 * name and a JSON object with the start, end and camera id on a background thread.
 */
package com.core.calvato.freeze;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.SelectBox;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.Window;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.viewport.StretchViewport;
import com.core.calvato.json.JSONArray;
import com.core.calvato.json.JSONException;
import com.core.calvato.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class Freeze implements Screen {

    /**
     * Skin shared by every widget here; it must hold the button styles btn_btn, btn_active,
     * btn_closer, btn_prev, btn_next, btn_enable and btn_disable and the label style normal.
     */
    private Skin skin;
    /**
     * from and to are the date buttons whose child label shows the chosen time; closer hides the
     * open calendar and is visible only while one is shown.
     */
    private Button from, to, closer;
    /**
     * main lays out three columns: form on the left, then calendar, then the close button.
     */
    private Table main, calendar, form;

    /**
     * Outer-instance reference so the Cancel listener can call closer() on this screen rather than
     * on an anonymous class.
     */
    @SuppressWarnings("FieldCanBeLocal")
    private Freeze freezeForm = this;
    /**
     * Built by getSelectBoxCamera; the Freeze listener reads its current selection for CAMERA_ID.
     */
    private SelectBox<FreezeStoreCamera> cameraSelect;

    /**
     * current select date from
     */
    Calendar fromDate = new GregorianCalendar();

    /**
     * current select date to
     */
    Calendar toDate = new GregorianCalendar();

    /**
     * component width and height
     */
    float dimension=Gdx.graphics.getHeight() / 10;


    /**
     * Start-time parts parsed once in the constructor; month is zero-based as Calendar expects,
     * and initForm uses them to build the initial button labels.
     */
    private int fromYear, fromMonth, fromDay, fromHour, fromMinute, fromSecods;
    /**
     * username and password become the first two request arguments; url is the endpoint given to
     * HttpConnection.sendGet.
     */
    private String username, password, url;
    /**
     * Source entries for the camera drop-down, each expected to be a JSONObject with string fields
     * name and id.
     */
    private JSONArray listCamera;

    /**
     * Replaced in the constructor by a stage bound to the stretch viewport; render and dispose act
     * on that second instance.
     */
    private Stage stage;
    OrthographicCamera camera;
    StretchViewport viewport;

    /**
     * date needs at least 14 digit characters, or substring or parseInt throws before anything is
     * built.
     */
    public Freeze(String title, Skin skin, float cf, String username, String password, String url, JSONArray listCamera, String date) {
        this.fromYear = Integer.parseInt(date.substring(0, 4));
        // Calendar months count from 0, so "03" becomes 2.
        this.fromMonth = Integer.parseInt(date.substring(4, 6)) - 1;
        this.fromDay = Integer.parseInt(date.substring(6, 8));
        this.fromHour = Integer.parseInt(date.substring(8, 10));
        this.fromMinute = Integer.parseInt(date.substring(10, 12));
        this.fromSecods = Integer.parseInt(date.substring(12, 14));
        fromDate = new GregorianCalendar(fromYear, fromMonth, fromDay, fromHour, fromMinute, fromSecods);
        // GregorianCalendar is lenient, so the extra 15 minutes carry over: a start of 10:50 gives
        // an end of 11:05, and 23:50 rolls into the next day.
        toDate = new GregorianCalendar(fromYear, fromMonth, fromDay, fromHour, fromMinute + 15, fromSecods);
        this.username = username;
        this.password = password;
        this.url = url;
        this.listCamera = listCamera;

        setSkin(skin);
        stage = new Stage();

        camera = new OrthographicCamera(Gdx.graphics.getWidth(), Gdx.graphics.getHeight());
        camera.setToOrtho(false);

        viewport = new StretchViewport(Gdx.graphics.getWidth(), Gdx.graphics.getHeight(), camera);
        // Releases the default stage before replacing it with one that uses the stretch viewport
        // built above.
        stage.dispose();
        stage = new Stage(viewport);
        // Routes input to the new stage so the buttons and select boxes receive clicks.
        Gdx.input.setInputProcessor(stage);

        init();
    }

    public void setSkin(Skin skin) {
        this.skin = skin;
    }

    /**
     * init layout of main layout
     */
    private void init() {
        // The three tables are rebuilt from scratch, so init is meant to be called once per screen
        // instance.
        main = new Table(skin);
        form = new Table(skin);
        calendar = new Table(skin);

        main.reset();
        form.reset();
        calendar.reset();

        initForm();
        // Form width is 40% of the stage width; the calendar cell is fixed at 7x9 dimension units.
        main.add(form).width(stage.getWidth() * .4f).fill().expand();
        main.add(calendar).width(dimension * 7).height(dimension * 9).align(Align.center).expand();
        // The top padding equals the blank space above a vertically centred 9-unit calendar, so
        // the 40-pixel closer lines up with the calendar's top edge.
        main.add(getCloser()).width(40).height(40).padTop((stage.getHeight() - dimension * 9) / 2).expand().fill().align(Align.top).padLeft(0);
        main.setFillParent(true);
        stage.addActor(main);
    }

    private String getStringFormatWithDate(Calendar date) {
        // The pattern uses h (a 12-hour clock with no am/pm marker) and unpadded month, minute and
        // second, so this display text differs from the 24-hour, zero-padded getFullDate output.
        return (new SimpleDateFormat("yyyy/M/dd h:m:s")).format(date.getTime());
    }

    private Button getCloser() {
        // Stored in the closer field because the From and To listeners toggle its visibility.
        closer = new Button(skin);
        closer.setStyle(skin.get("btn_closer", Button.ButtonStyle.class));
        closer.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                // Removes the DateCalendar window and restores both date buttons to their normal
                // style, whichever of them was active.
                calendar.clearChildren();
                closer.setVisible(false);
                from.setStyle(skin.get("btn_btn", Button.ButtonStyle.class));
                to.setStyle(skin.get("btn_btn", Button.ButtonStyle.class));
            }
        });
        // Hidden until a From or To click opens a calendar.
        closer.setVisible(false);
        return closer;
    }

    /**
     * init form layout
     */
    @SuppressWarnings("unchecked")
    private void initForm() {
        to = new Button(skin);
        from = new Button(skin);

        // Each row holds a right-aligned label and its control; the .row() calls end the rows, so
        // the order of the add calls fixes the layout.
        Label labelCamera = new Label("Camera :", skin);
        labelCamera.setStyle(skin.get("normal", Label.LabelStyle.class));
        form.add(labelCamera).align(Align.right).expandX();
        form.add(getSelectBoxCamera()).width(dimension * 3).align(Align.right).height(dimension).fill().expandX().row();

        Label labelFrom = new Label("From :", skin);
        labelFrom.setStyle(skin.get("normal", Label.LabelStyle.class));
        form.add(labelFrom).align(Align.right).expandX().padTop(20);

        from.setStyle(skin.get("btn_btn", Button.ButtonStyle.class));
        Label labelDateFrom = new Label(getStringFormatWithDate(new GregorianCalendar(fromYear, fromMonth, fromDay, fromHour, fromMinute, fromSecods)), skin);
        labelDateFrom.setStyle(skin.get("normal", Label.LabelStyle.class));
        from.add(labelDateFrom);

        from.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                // Clearing first keeps at most one calendar in the slot, even if the other date
                // button opened the current one.
                calendar.clearChildren();
                closer.setVisible(true);
                from.setStyle(skin.get("btn_active", Button.ButtonStyle.class));

                // The calendar starts from fromDate, so reopening it shows the last picked date
                // rather than the constructor value.
                DateCalendar dat = new DateCalendar(fromDate) {
                    @Override
                    public void onSelect(Calendar date) {
                        // super.onSelect rebuilds the day grid and header. Hour, minute, second
                        // and day changes inside DateCalendar all reach this override through
                        // dynamic dispatch, so any of them updates fromDate and the label.
                        super.onSelect(date);
                        fromDate = date;
                        // The old label is removed before the new one is added, so the button
                        // always holds one label.
                        from.clearChildren();

                        Label format = new Label(getStringFormatWithDate(date), skin);
                        format.setStyle(skin.get("normal", Label.LabelStyle.class));

                        from.add(format);
                    }
                };
                calendar.add(dat).fill().expand();
            }
        });
        form.add(from).width(dimension * 4).height(dimension).fill().align(Align.right).expandX().padTop(20).row();

        Label labelTo = new Label("To :", skin);
        labelTo.setStyle(skin.get("normal", Label.LabelStyle.class));
        form.add(labelTo).align(Align.right).expandX().padTop(20);

        to.setStyle(skin.get("btn_btn", Button.ButtonStyle.class));
        // Same 15-minute offset as toDate, so the initial To label matches toDate.
        Label labelDateTo = new Label(getStringFormatWithDate(new GregorianCalendar(fromYear, fromMonth, fromDay, fromHour, fromMinute + 15, fromSecods)), skin);
        labelDateTo.setStyle(skin.get("normal", Label.LabelStyle.class));
        to.add(labelDateTo);

        to.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                // Same flow as the From listener but reads and writes toDate.
                calendar.clearChildren();
                closer.setVisible(true);
                to.setStyle(skin.get("btn_active", Button.ButtonStyle.class));

                DateCalendar dat = new DateCalendar(toDate) {
                    @Override
                    public void onSelect(Calendar date) {
                        super.onSelect(date);
                        toDate = date;
                        to.clearChildren();

                        Label format = new Label(getStringFormatWithDate(date), skin);
                        format.setStyle(skin.get("normal", Label.LabelStyle.class));

                        to.add(format);
                    }
                };
                calendar.add(dat).fill().expand();
            }
        });
        form.add(to).width(dimension * 4).height(dimension).align(Align.right).fill().expandX().padTop(20).row();

        Button freez = new Button(skin);
        freez.setStyle(skin.get("btn_btn", Button.ButtonStyle.class));
        freez.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                // Calendar.compareTo returns 1 only when fromDate is later, so equal start and end
                // times are still submitted.
                if (fromDate.compareTo(toDate) == 1) {
                    // A modal, fixed 300x140 window centred horizontally and placed 300 pixels up
                    // from the bottom of the stage, shown on top of the form until its Close
                    // button removes it.
                    final Window win = new Window("", skin);
                    win.setModal(true);
                    win.setMovable(false);
                    win.setWidth(300);
                    win.setHeight(140);
                    win.setPosition((stage.getWidth() - win.getWidth()) / 2, 300);

                    Button close = new Button(skin);

                    Label infoBtn = new Label("From date is bigger from To", skin);
                    infoBtn.setStyle(skin.get("normal", Label.LabelStyle.class));

                    Label closeBtn = new Label("Close", skin);
                    closeBtn.setStyle(skin.get("normal", Label.LabelStyle.class));

                    close.add(closeBtn);

                    close.addListener(new ClickListener() {
                        @Override
                        public void clicked(InputEvent event, float x, float y) {
                            win.remove();
                        }
                    });

                    win.add(infoBtn).row();
                    win.add(close).expand().width(160).height(50);
                    win.align(Align.center);
                    stage.addActor(win);
                } else {
                    // Both bounds are sent as 14-digit yyyyMMddHHmmss strings, the same shape the
                    // constructor parses.
                    String dateFrom = getFullDate(fromDate);

                    String dateTo = getFullDate(toDate);

                    String cameraId = cameraSelect.getSelected().getId();
                    final HttpConnection http = new HttpConnection();
                    // Positional arguments: username, password, the literal EXPORTDOWNLOAD, then
                    // the JSON object with the time range and camera id.
                    JSONArray args = new JSONArray();
                    args.put(username);
                    args.put(password);
                    args.put("EXPORTDOWNLOAD");

                    JSONObject info = new JSONObject();
                    try {
                        info.put("TIME_START", dateFrom);
                        info.put("TIME_END", dateTo);
                        info.put("CAMERA_ID", cameraId);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    args.put(info);

                    // A new single-thread executor runs the request once with no delay, keeping
                    // the network call off the render thread.
                    ScheduledExecutorService ses = Executors.newSingleThreadScheduledExecutor();
                    ses.schedule(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                http.sendGet(url, "ay_add_job", args);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }, 0, TimeUnit.SECONDS);
                    // shutdown lets the already-scheduled task finish and then lets the thread
                    // end, so a new executor is created for each click.
                    ses.shutdown();
                }
            }
        });

        Label labelFreeze = new Label("Freeze", skin);
        labelFreeze.setStyle(skin.get("normal", Label.LabelStyle.class));
        freez.add(labelFreeze);

        // colspan(2) makes the Freeze and Cancel buttons span both the label and control columns.
        form.add(freez).width(dimension * 3).height(dimension).align(Align.right).colspan(2).fill().expandX().padTop(20).row();

        Button cancel = new Button(skin);

        Label labelCancel = new Label("Cancel", skin);
        labelCancel.setStyle(skin.get("normal", Label.LabelStyle.class));

        cancel.add(labelCancel);

        cancel.setStyle(skin.get("btn_btn", Button.ButtonStyle.class));

        cancel.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                // Delegates to closer(), whose body here is empty, so Cancel has an effect only
                // when a subclass overrides it.
                freezeForm.closer();
            }
        });
        form.add(cancel).width(dimension * 3).height(dimension).colspan(2).fill().expandX().align(Align.right).padTop(20).row();
    }

    public void closer() {
    }

    public String getFullDate(Calendar c) {
        // Builds a zero-padded 24-hour string: January (month field 0) becomes 01, hour 9 becomes
        // 09. The year is appended unpadded.
        return c.get(Calendar.YEAR) + formateIntegerWithZero(c.get(Calendar.MONTH) + 1) + formateIntegerWithZero(c.get(Calendar.DAY_OF_MONTH)) + formateIntegerWithZero(c.get(Calendar.HOUR_OF_DAY)) + formateIntegerWithZero(c.get(Calendar.MINUTE)) + formateIntegerWithZero(c.get(Calendar.SECOND));
    }

    private String formateIntegerWithZero(int v) {
        // Pads only 0 through 9 with one leading zero: 7 gives "07" and 12 gives "12". Negative
        // values are returned unchanged.
        return (v < 10 && v >= 0) ? ("0" + v) : "" + v;
    }

    public SelectBox getSelectBoxCamera() {
        Array<FreezeStoreCamera> store = new Array<>();
        // Entries whose get call throws JSONException are printed and skipped, so the drop-down
        // lists only the readable cameras.
        for (int i = 0; i < listCamera.length(); i++) {
            try {
                JSONObject item = (JSONObject) listCamera.get(i);

                store.add(new FreezeStoreCamera((String) item.get("name"), (String) item.get("id")));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        cameraSelect = new SelectBox<FreezeStoreCamera>(skin) {
            @Override
            public void setSelected(FreezeStoreCamera item) {
                super.setSelected(item);
            }
        };

        cameraSelect.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, Actor actor) {
                @SuppressWarnings("unchecked") SelectBox<FreezeStoreCamera> slected = (SelectBox) actor;
                FreezeStoreCamera selected = slected.getSelected();
            }
        });

        cameraSelect.setItems(store);
        // Preselects the first camera, so the Freeze listener finds a selection without any user
        // action.
        cameraSelect.setSelectedIndex(0);
        cameraSelect.setWidth(200);

        return cameraSelect;
    }

    @Override
    public void show() {
    }

    @Override
    public void render(float delta) {
        // Clears to dark grey each frame before the stage is advanced and drawn.
        Gdx.gl.glClearColor(0.164f, 0.164f, 0.164f, 0.5f);
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);

        stage.act(delta);
        stage.draw();
    }

    @Override
    public void resize(int width, int height) {
    }

    @Override
    public void pause() {
    }

    @Override
    public void resume() {
    }

    @Override
    public void hide() {
    }

    @Override
    public void dispose() {
        // Disposes the stage, which releases the batch it created; the skin is passed in and is
        // not disposed here.
        stage.dispose();
    }

    /**
     * create calendar for day
     */
    class DateCalendar extends Window implements CalendarInterface {
        /**
         * Columns run Monday first; initDays converts Calendar's Sunday-first DAY_OF_WEEK to this
         * order.
         */
        private String[] dayOfWeeks = {"Mon", "Tue", "Wed", "Thu", "Fri", "Sat", "Sun"};
        Table header, weeks, days, timer;
        /**
         * Lets the nested listeners call the callbacks on the window itself, so an anonymous
         * subclass's overrides take effect.
         */
        public DateCalendar selectCalendar = this;

        /**
         * The current* fields hold the displayed month and the chosen time; the prev and next
         * buttons, the day buttons and the time boxes all read and change them.
         */
        int currentYear;
        int currentMonth;
        int currentDay;
        int currentHour;
        int currentMinutes;
        int currentSeconds;

        private Calendar startDate;
        /**
         * The day that gets the active style; compared by year, month and day against each cell
         * the grid builds.
         */
        private Calendar selectedDate;

        public DateCalendar(Calendar date) {
            super("", skin);

            this.pad(5);
            this.setModal(true);

            // reset clears the window's default table content before the calendar rows are added.
            this.reset();

            currentYear = date.get(Calendar.YEAR);
            currentMonth = date.get(Calendar.MONTH);
            currentDay = date.get(Calendar.DAY_OF_MONTH);
            currentHour = date.get(Calendar.HOUR_OF_DAY);
            currentMinutes = date.get(Calendar.MINUTE);
            currentSeconds = date.get(Calendar.SECOND);

            // A fresh copy, so month navigation never changes the Calendar the caller passed in.
            startDate = new GregorianCalendar(currentYear, currentMonth, currentDay, currentHour, currentMinutes, currentSeconds);
            selectedDate = startDate;

            initCalendar();
        }

        private void initCalendar() {
            header = new Table(skin);
            weeks = new Table(skin);
            days = new Table(skin);
            timer = new Table(skin);

            // Four stacked rows: the navigation header, the weekday names, a 6x7 day grid and the
            // time selectors. Each sits in a field so reload can clear and refill it in place.
            this.add(initControll()).width(dimension * 7).height(dimension).fill().expand().row();
            this.add(initWeeks()).width(dimension * 7).height(dimension).fill().expand().row();
            this.add(initDays()).width(dimension * 7).height(dimension * 7).fill().expand().row();
            this.add(initTime()).width(dimension * 7).fill().expandX();
        }

        private Table initControll() {
            Button prev = new Button(skin);
            prev.setStyle(skin.get("btn_prev", Button.ButtonStyle.class));
            prev.addListener(new ClickListener() {
                @Override
                public void clicked(InputEvent event, float x, float y) {
                    // Going back from January wraps to December of the previous year; the other
                    // months just decrease.
                    if (currentMonth == Calendar.JANUARY) {
                        currentMonth = Calendar.DECEMBER;
                        currentYear--;
                    } else currentMonth--;
                    // The lenient constructor rolls an out-of-range currentDay, such as 31 in a
                    // 30-day month, into the following month.
                    startDate = new GregorianCalendar(currentYear, currentMonth, currentDay, currentHour, currentMinutes, currentSeconds);
                    onNextMonth(startDate);
                }
            });

            Button next = new Button(skin);
            next.setStyle(skin.get("btn_next", Button.ButtonStyle.class));
            next.addListener(new ClickListener() {
                @Override
                public void clicked(InputEvent event, float x, float y) {
                    // Going forward from December wraps to January of the next year.
                    if (currentMonth == Calendar.DECEMBER) {
                        currentMonth = Calendar.JANUARY;
                        currentYear++;
                    } else currentMonth++;

                    startDate = new GregorianCalendar(currentYear, currentMonth, currentDay, currentHour, currentMinutes, currentSeconds);
                    onPrevMonth(startDate);
                }
            });

            // The header shows the selected time unpadded, such as 2/5  9:3:7.
            String dateInfo = currentYear + "/" + (currentMonth + 1) + "/" + currentDay + "  " + currentHour + ":" + currentMinutes + ":" + currentSeconds;
            Label info = new Label(dateInfo, skin);
            info.setStyle(skin.get("normal", Label.LabelStyle.class));

            header.add(prev).width(dimension).height(dimension).align(Align.left).expandX();
            header.add(info).height(dimension).align(Align.center).expandX();
            header.add(next).width(dimension).height(dimension).align(Align.right).expandX();

            return header;
        }

        private Table initWeeks() {
            for (int i = 0; i < dayOfWeeks.length; i++) {
                Label weekDay = new Label(dayOfWeeks[i], skin);
                weekDay.setStyle(skin.get("normal", Label.LabelStyle.class));
                weeks.add(weekDay).width(dimension).height(dimension / 2);
            }
            return weeks;
        }

        private Table initDays() {
            // Clears old cells and layout defaults so a rebuilt grid does not add to the previous
            // one.
            days.reset();
            Calendar tmpCalendar = new GregorianCalendar(currentYear, currentMonth, 1);
            int totalDaysInMounth = tmpCalendar.getActualMaximum(Calendar.DAY_OF_MONTH);
            int dayValue = 1;
            int dayOfWeek;

            // DAY_OF_WEEK runs Sunday=1 to Saturday=7, so subtracting 2 gives the Monday-first
            // column (Monday 0, Saturday 5), and Sunday is mapped to column 6. A month starting on
            // Wednesday (4) therefore leaves two blank cells before day 1.
            if (tmpCalendar.get(Calendar.DAY_OF_WEEK) != Calendar.SUNDAY && tmpCalendar.get(Calendar.DAY_OF_WEEK) != 0)
                dayOfWeek = tmpCalendar.get(Calendar.DAY_OF_WEEK) - 2;
            else {
                if (tmpCalendar.get(Calendar.DAY_OF_WEEK) == 0) dayOfWeek = 0;
                else dayOfWeek = 6;
            }

            System.out.println("Day of week=" + dimension + " dayValue=" + dayValue + " dayofwekkraw=" + tmpCalendar.get(Calendar.DAY_OF_WEEK));

            // Six rows cover the worst case of 6 leading blanks plus 31 days, which is 37 of the
            // 42 cells. A 31-day month starting on Sunday puts day 1 alone in row 0, days 2 to 29
            // in rows 1 to 4, and 30 and 31 at the start of row 5.
            for (int i = 0; i < 6; i++) {
                for (int j = 0; j < 7; j++) {
                    if (i == 0) {
                        // In the first row, cells from the offset column onward are days; earlier
                        // ones are blank.
                        if (dayOfWeek <= j) {
                            days.add(addDayIntoCalendar(dayValue, DateType.Active)).expand().fill();
                            dayValue++;
                        } else days.add(addDayIntoCalendar(0, DateType.Disabled)).expand().fill();
                    } else {
                        // Later rows keep numbering until the month's length is reached and pad
                        // the rest with blank cells.
                        if (totalDaysInMounth >= dayValue) {
                            days.add(addDayIntoCalendar(dayValue, DateType.Active)).expand().fill();
                            dayValue++;
                        } else days.add(addDayIntoCalendar(0, DateType.Disabled)).expand().fill();
                    }
                }
                days.row();
            }
            return days;
        }

        private Table initTime() {

            Label hourLabel = new Label("hour :", skin);
            hourLabel.setStyle(skin.get("normal", Label.LabelStyle.class));

            timer.add(hourLabel).fill().expand();
            // The upper bounds 23, 59 and 59 give the valid range for each field.
            timer.add(getSelectTimer(23, SelectBoxType.Hours)).fill().expandX();

            Label minutesLabel = new Label("minutes :", skin);
            minutesLabel.setStyle(skin.get("normal", Label.LabelStyle.class));

            timer.add(minutesLabel).fill().expand().padLeft(3);
            timer.add(getSelectTimer(59, SelectBoxType.Minutes)).fill().expandX();


            Label secondsLabel = new Label("second :", skin);
            secondsLabel.setStyle(skin.get("normal", Label.LabelStyle.class));

            timer.add(secondsLabel).fill().expand().padLeft(3);
            timer.add(getSelectTimer(59, SelectBoxType.Seconds)).fill().expandX();

            return timer;
        }

        private SelectBox getSelectTimer(int max, final SelectBoxType type) {
            Array<String> store = new Array<>();
            // Items are "0" to "max" in order, so an item's index equals its value;
            // setSelectedIndex can take the time field directly, and parseInt recovers the number.
            for (int i = 0; i <= max; i++) {
                store.add(String.format("%d", i));
            }

            SelectBox<String> select = new SelectBox<String>(skin);

            select.setItems(store);
            select.setWidth(200);

            switch (type) {
                case Hours:
                    // The listener is attached after the initial selection, so setting that
                    // selection cannot reach it.
                    select.setSelectedIndex(currentHour);
                    select.addListener(new ChangeListener() {
                        @Override
                        public void changed(ChangeEvent event, Actor actor) {
                            @SuppressWarnings("unchecked") SelectBox<String> slected = (SelectBox) actor;
                            int hour = Integer.parseInt(slected.getSelected());
                            currentHour = hour;
                            Calendar date = new GregorianCalendar(currentYear, currentMonth, currentDay, currentHour, currentMinutes, currentSeconds);
                            // Rebuilds the full date from the current* fields with the new hour
                            // and passes it to the hour callback, which ends in onSelect.
                            selectCalendar.onHourChange(date);
                        }
                    });
                    break;
                case Minutes:
                    select.setSelectedIndex(currentMinutes);
                    select.addListener(new ChangeListener() {
                        @Override
                        public void changed(ChangeEvent event, Actor actor) {
                            @SuppressWarnings("unchecked") SelectBox<String> slected = (SelectBox) actor;
                            int minutes = Integer.parseInt(slected.getSelected());
                            currentMinutes = minutes;
                            Calendar date = new GregorianCalendar(currentYear, currentMonth, currentDay, currentHour, currentMinutes, currentSeconds);
                            selectCalendar.onMinutesChange(date);
                        }
                    });
                    break;
                case Seconds:
                    select.setSelectedIndex(currentSeconds);
                    select.addListener(new ChangeListener() {
                        @Override
                        public void changed(ChangeEvent event, Actor actor) {
                            @SuppressWarnings("unchecked") SelectBox<String> slected = (SelectBox) actor;
                            int seconds = Integer.parseInt(slected.getSelected());
                            currentSeconds = seconds;
                            Calendar date = new GregorianCalendar(currentYear, currentMonth, currentDay, currentHour, currentMinutes, currentSeconds);
                            selectCalendar.onSecondsChange(date);
                        }
                    });
                    break;
            }
            return select;
        }

        private Button addDayIntoCalendar(final int val, DateType type) {
            Button day = new Button(skin);

            Label label = new Label(String.format("%d", val), skin);
            label.setStyle(skin.get("normal", Label.LabelStyle.class));

            // The selected day is styled active and gets no click listener, so clicking it again
            // does nothing. Blank cells pass 0, which never matches a day of the month.
            if (selectedDate.get(Calendar.YEAR) == currentYear && selectedDate.get(Calendar.MONTH) == currentMonth && selectedDate.get(Calendar.DAY_OF_MONTH) == val) {
                day.setStyle(skin.get("btn_active", Button.ButtonStyle.class));
                day.add(label);
            } else {
                switch (type) {
                    case Active:
                        day.setStyle(skin.get("btn_enable", Button.ButtonStyle.class));
                        day.add(label);
                        day.addListener(new ClickListener() {
                            @Override
                            public void clicked(InputEvent event, float x, float y) {
                                // Stores the day so that later time changes keep it, then builds
                                // the selected date from the displayed month and the current time.
                                currentDay = val;
                                selectedDate = new GregorianCalendar(currentYear, currentMonth, val, currentHour, currentMinutes, currentSeconds);
                                selectCalendar.onSelect(selectedDate);
                            }
                        });
                        break;
                    case Disabled:
                        day.setStyle(skin.get("btn_disable", Button.ButtonStyle.class));
                        // Blank cells get an empty label so they keep their place in the grid.
                        day.add(String.format(""));
                        break;
                }
            }
            return day;
        }

        private void reload() {
            System.out.println("reload all ");
            // Clears and refills the day grid and the header within the same tables already in the
            // window, so they reappear in their original rows.
            days.clearChildren();
            initDays();
            header.clearChildren();
            initControll();
        }

        public void setDate(Calendar date) {
            // Only stores the value; nothing is redrawn, and the grid is built from currentYear
            // and currentMonth rather than from startDate.
            this.startDate = date;
        }

        @Override
        public void onSelect(Calendar date) {
            // The base implementation only redraws; saving the picked date is left to overrides
            // such as those in Freeze.
            reload();
        }

        @Override
        public void onNextMonth(Calendar date) {
            // The button listener has already updated currentMonth and currentYear, so reload
            // redraws from those fields and does not read the argument.
            reload();
        }

        @Override
        public void onPrevMonth(Calendar date) {
            reload();
        }

        @Override
        public void onHourChange(Calendar date) {
            // Rebuilds the header so its label shows the new hour before onSelect redraws
            // everything.
            header.clear();
            initControll();
            onSelect(date);
        }

        @Override
        public void onMinutesChange(Calendar date) {
            onSelect(date);
        }

        @Override
        public void onSecondsChange(Calendar date) {
            onSelect(date);
        }
    }

    interface CalendarInterface {
        /**
         * Callbacks that DateCalendar raises on itself; overriding onSelect is how Freeze receives
         * picked dates.
         */
        void onSelect(Calendar current);

        void onNextMonth(Calendar next);

        void onPrevMonth(Calendar prev);

        void onHourChange(Calendar date);

        void onMinutesChange(Calendar date);

        void onSecondsChange(Calendar date);
    }

    /**
     * calendar day type
     */
    public enum DateType {
        /**
         * addDayIntoCalendar styles only Active and Disabled; Next, Prev and Current match no case
         * there.
         */
        Active, Disabled, Next, Prev, Current
    }

    /**
     * select box types
     */
    public enum SelectBoxType {
        /**
         * Selects which time field getSelectTimer's listener updates and which callback it raises.
         */
        Hours, Minutes, Seconds
    }
}
