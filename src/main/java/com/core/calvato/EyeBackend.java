/*
 * Connects a native video and scene engine to a Java player. Native methods configure layout,
 * search parameters and connection mode and run the engine loop. The private snake_case methods
 * forward scene commands (actor creation, geometry, color, stacking, clipping, animation) and
 * video frames to the EyePlayer returned by the listener. Creation methods draw ids from one
 * per-instance counter and return them whether or not a player exists, so the ids follow the
 * creation calls regardless of player state. Player calls are skipped when getPlayer returns null,
 * but lifecycle callbacks go to the listener with no check.
 */
package com.core.calvato;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Date;

public class EyeBackend {

    /**
     * One counter serves every *_new method, so ids are unique across groups, textures, texts, YUV
     * actors, clones, rectangles and polygons. The first creation returns 1 and the next returns
     * 2. Pre-increment on an int wraps to Integer.MIN_VALUE after Integer.MAX_VALUE.
     */
    private int xObjectCounter = 0;

    public native static boolean nativeClassInit();
    public native void nativeInit(int widthObject, int heightObject);
    public native static void ContextIteration();

    /**
     * Runs the native context iteration this many times.
     */
    public static void ContextIteration(int times){
        // A times value of zero or less runs no iteration.
        for(int i=0;i<times;i++)
            ContextIteration();
    }

    public native static void FreeByteBuffer(ByteBuffer data);

    public native static void SetLayout(String layouts);
    public native static void SetSearchParams(String start, String end, float speed, String profile);
    public native static void SetStillframe(boolean status);
    public native static void SetMode(String connection, String address, int port, String username, String password, String mode,
                                      String caps, String osd, String autoplay);


    // Search Status
    private Date status;
    public native static void RequestSearchStatus(int id, String cameraIds, String start, String end, String step);
    public native static void SearchStep(boolean step);

    /**
     * Must be non-null before any callback runs: every forwarding method calls getPlayer on it,
     * and the lifecycle callbacks call it directly.
     */
    private EyeBackendListener backendListener;

    public EyeBackend(EyeBackendListener backendListener) {
        this.backendListener = backendListener;
    }

    /**
     * Redirects later callbacks to the new listener and its player; the id counter is not reset,
     * so ids keep rising across the swap.
     */
    public void setBackendListener(EyeBackendListener backendListener){
        this.backendListener = backendListener;
    }

    /**
     * With a player, the buffer goes to AcceptBuffer and is not freed here. Without one, it is
     * released at once with FreeByteBuffer. Either way, each frame is handed over or freed.
     */
    private void clutter_yuv_on_buffer(int xObject, ByteBuffer buffer, int width, int height, int status) {
        if (backendListener.getPlayer() != null) {
            backendListener.getPlayer().AcceptBuffer(xObject, buffer, width, height);
        } else {
            EyeBackend.FreeByteBuffer(buffer);
        }
    }

    /**
     * Logs data.length, so data must be non-null. It then passes the pixels, size and bpp to
     * LoadTexture when a player exists; otherwise the data is dropped.
     */
    private void clutter_texture_set_from_rgb_data(int xObject, byte[] data, int width, int height, int bpp) {
        System.out.println("Gst clutter_texture_set_from_rgb_data = "+data.length);
        if (backendListener.getPlayer() != null)
            backendListener.getPlayer().LoadTexture(xObject, data, width, height, bpp);
    }
// ***********************************************************************************
// GEOMETRY
// ***********************************************************************************
    private ArrayList<Object> array_list_new() {
        // Returns a new ArrayList<Object>, the list type that clutter_actor_animate and
        // clutter_polygon_set_points take; array_list_add appends one element to such a list.
        return new ArrayList<Object>();
    }

    private void array_list_add(ArrayList<Object> list, Object object) {
        list.add(object);
    }

    /**
     * The player receives id, mode, duration and the params list; sync is not passed on.
     */
    private void clutter_actor_animate(int id, int mode, int duration, ArrayList<Object> params, int sync) {
        if (backendListener.getPlayer() != null)
            backendListener.getPlayer().clutter_actor_animate(id, mode, duration, params);
    }

    private void clutter_actor_add_to_stage(int xObject) {
        if (backendListener.getPlayer() != null)
            backendListener.getPlayer().clutter_actor_add_to_stage(xObject);
    }

    /**
     * The id is allocated before the player check, so it is consumed even when no player exists
     * and nothing is created on the Java side. The native handle and the new id both go to the
     * player. Every *_new method follows this pattern.
     */
    private int clutter_group_new(long pointer1) {
        int xObject = ++xObjectCounter;
        if (backendListener.getPlayer() != null)
            backendListener.getPlayer().clutter_group_new(pointer1,xObject);
        return xObject;
    }

    private void clutter_group_add(int group,int actor) {
        if (backendListener.getPlayer() != null)
            backendListener.getPlayer().clutter_group_add(group,actor);
    }

    /**
     * Same id allocation as clutter_group_new, here for a texture.
     */
    private int clutter_texture_new(long pointer1) {
        int xObject = ++xObjectCounter;
        if (backendListener.getPlayer() != null)
            backendListener.getPlayer().clutter_texture_new(pointer1,xObject);
        return xObject;
    }

    private void clutter_texture_set_filename(int xObject1,String filename) {
        if (backendListener.getPlayer() != null)
            backendListener.getPlayer().clutter_texture_set_filename(xObject1, filename);
    }

    private int clutter_text_new(long pointer1) {
        int xObject = ++xObjectCounter;
        if (backendListener.getPlayer() != null)
            backendListener.getPlayer().clutter_text_new(pointer1,xObject);
        return xObject;
    }

    private static void clutter_text_set_fx1(int xObject, long pointer1, int dummy, long dummy2) {
        System.out.println("void clutter_text_set_text step x1");
        return;
    }

    /**
     * The player receives the arguments in a different order: the text comes before the font.
     */
    private void clutter_text_set_text(int xObject, long pointer1, int font, String text, int flag) {
        System.out.println("void clutter_text_set_text step x1");
        if (backendListener.getPlayer() != null)
            backendListener.getPlayer().clutter_text_set_text(xObject, pointer1,text,font);
        System.out.println("void clutter_text_set_text step x2");
    }

    private void clutter_text_set_font(int xObject, long pointer1, int font) {
        if (backendListener.getPlayer() != null)
            backendListener.getPlayer().clutter_text_set_font(xObject, pointer1, font);
    }

    private void clutter_text_set_line_alignment(int xObject, long pointer1, int alignment) {
        if (backendListener.getPlayer() != null)
            backendListener.getPlayer().clutter_text_set_line_alignment(xObject,pointer1,alignment);
    }

    private int clutter_yuv_new(long pointer1) {
        int xObject = ++xObjectCounter;
        if (backendListener.getPlayer() != null)
            backendListener.getPlayer().clutter_yuv_new(pointer1,xObject);
        return xObject;
    }

    private int clutter_clone_new(long pointer1) {
        int xObject = ++xObjectCounter;
        if (backendListener.getPlayer() != null)
            backendListener.getPlayer().clutter_clone_new(pointer1,xObject);
        return xObject;
    }

    private void clutter_clone_set_source(int clone,int source) {
        if (backendListener.getPlayer() != null)
            backendListener.getPlayer().clutter_clone_set_source(clone,source);
    }

    private int clutter_rectangle_new(long pointer1) {
        int xObject = ++xObjectCounter;
        if (backendListener.getPlayer() != null)
            backendListener.getPlayer().clutter_rectangle_new(pointer1,xObject);
        return xObject;
    }

    private void clutter_rectangle_set_border_width(int rectangle, float value) {
        if (backendListener.getPlayer() != null)
            backendListener.getPlayer().clutter_rectangle_set_border_width(rectangle,value);
    }

    private void clutter_rectangle_set_border_color(int actor, float r, float g, float b, float a) {
        if (backendListener.getPlayer() != null)
            backendListener.getPlayer().clutter_rectangle_set_border_color(actor,r,g,b,a);
    }

    private void clutter_actor_set_color(int actor, float r, float g, float b, float a) {
        if (backendListener.getPlayer() != null)
            backendListener.getPlayer().clutter_actor_set_color(actor,r,g,b,a);
    }

    private void clutter_actor_set_opacity(int actor, float value) {
        if (backendListener.getPlayer() != null)
            backendListener.getPlayer().clutter_actor_set_opacity(actor, value);
    }

    private void clutter_actor_set_name(int actor, String value) {
        if (backendListener.getPlayer() != null)
            backendListener.getPlayer().clutter_actor_set_name(actor, value);
    }

    private void clutter_actor_set_x(int actor, float value) {
        if (backendListener.getPlayer() != null)
            backendListener.getPlayer().clutter_actor_set_x(actor, value);
    }

    private void clutter_actor_set_y(int actor, float value) {
        if (backendListener.getPlayer() != null)
            backendListener.getPlayer().clutter_actor_set_y(actor, value);
    }

    private void clutter_actor_set_scale_x(int actor, float value) {
        if (backendListener.getPlayer() != null)
            backendListener.getPlayer().clutter_actor_set_scale_x(actor, value);
    }

    private void clutter_actor_set_scale_y(int actor, float value) {
        if (backendListener.getPlayer() != null)
            backendListener.getPlayer().clutter_actor_set_scale_y(actor, value);
    }

    private void clutter_actor_set_scale_center_x(int actor, float value) {
        if (backendListener.getPlayer() != null)
            backendListener.getPlayer().clutter_actor_set_scale_center_x(actor, value);
    }

    private void clutter_actor_set_scale_center_y(int actor, float value) {
        if (backendListener.getPlayer() != null)
            backendListener.getPlayer().clutter_actor_set_scale_center_y(actor, value);
    }

    private void clutter_actor_set_width(int actor, float value) {
        if (backendListener.getPlayer() != null)
            backendListener.getPlayer().clutter_actor_set_width(actor, value);
    }

    private void clutter_actor_set_height(int actor, float value) {
        if (backendListener.getPlayer() != null)
            backendListener.getPlayer().clutter_actor_set_height(actor, value);
    }

    private void clutter_actor_set_visible(int actor, boolean value) {
        if (backendListener.getPlayer() != null)
            backendListener.getPlayer().clutter_actor_set_visible(actor, value);
    }

    private void clutter_group_set_reactive(int actor, boolean value) {
        if (backendListener.getPlayer() != null)
            backendListener.getPlayer().clutter_group_set_reactive(actor, value);
    }

    /**
     * Double taps go to the player, while long presses go to the listener instead.
     */
    private void on_display_double_tap(int camera_id) {
        if (backendListener.getPlayer() != null)
            backendListener.getPlayer().on_display_double_tap(camera_id);
    }

    private void clutter_actor_lower_bottom(int actor) {
        if (backendListener.getPlayer() != null)
            backendListener.getPlayer().clutter_actor_lower_bottom(actor);
    }

    private void clutter_actor_raise_top(int actor) {
        if (backendListener.getPlayer() != null)
            backendListener.getPlayer().clutter_actor_raise_top(actor);
    }

    private void clutter_actor_lower(int actor, int above) {
        if (backendListener.getPlayer() != null)
            backendListener.getPlayer().clutter_actor_lower(actor, above);
    }

    private void clutter_actor_raise(int actor, int below) {
        if (backendListener.getPlayer() != null)
            backendListener.getPlayer().clutter_actor_raise(actor, below);
    }

    private void clutter_actor_set_clip(int actor, float x, float y, float width, float height) {
        if (backendListener.getPlayer() != null)
            backendListener.getPlayer().clutter_actor_set_clip(actor,x,y,width,height);
    }

    private void clutter_actor_remove_clip(int actor) {
        if (backendListener.getPlayer() != null)
            backendListener.getPlayer().clutter_actor_remove_clip(actor);
    }

    /**
     * Destroying an actor does not give its id back; the counter only increases until it wraps, so
     * later creations get fresh numbers.
     */
    private void clutter_actor_destroy(int xObject) {
        if (backendListener.getPlayer() != null)
            backendListener.getPlayer().clutter_actor_destroy(xObject);
    }

    private void clutter_actor_set_rotation(int xObject,float xValue) {
        if (backendListener.getPlayer() != null)
            backendListener.getPlayer().clutter_actor_set_rotation(xObject, xValue);

    }

    /**
     * Same id allocation as the other *_new methods, here for a polygon.
     */
    private int clutter_polygon_new(long pointer1) {
        int xObject = ++xObjectCounter;
        if (backendListener.getPlayer() != null)
            backendListener.getPlayer().clutter_polygon_new(pointer1,xObject);
        return xObject;
    }

    private void clutter_polygon_set_border_width(int actor, float value) {
        if (backendListener.getPlayer() != null)
            backendListener.getPlayer().clutter_polygon_set_border_width(actor,value);
    }

    private void clutter_polygon_set_border_color(int actor, float r, float g, float b, float a) {
        if (backendListener.getPlayer() != null)
            backendListener.getPlayer().clutter_polygon_set_border_color(actor,r,g,b,a);
    }

    /**
     * Both point lists are passed on as the same list objects, not copies.
     */
    private void clutter_polygon_set_points(int actor, ArrayList<Object> inner_points, ArrayList<Object> outer_points) {
        if (backendListener.getPlayer() != null)
            backendListener.getPlayer().clutter_polygon_set_points(actor, inner_points, outer_points);
    }

// ***********************************************************************************
// EVENTS
// ***********************************************************************************
    public native static void TextureSizeChange(long pointer,float width,float height,boolean instant);

    public native static void ActorSignal(long pointer,String signal,int param1,int param2);
    public native static void PrintStack();


    /**
     * Lifecycle callbacks such as this one call the listener directly, with no player check.
     */
    private void on_gstreamer_initialized() {
        backendListener.onGstreamerInitialized();
    }

    private void on_timestamp_event(String json) {
        backendListener.onTimestampEvent(json);
    }

    private void on_search_status(int id, String status) {
        System.out.println(String.format("zoomend on_search_status %d %s",id,status));

        if (backendListener.getPlayer() != null)
            backendListener.getPlayer().UpdateSearchStatus(id, status);
    }

    /**
     * Notifies the listener before logging, so an exception thrown by onLongPress skips the log
     * line.
     */
    private void on_long_press(int camera_id) {
        backendListener.onLongPress(camera_id);
        System.out.println("on_long_press cameraId=" + camera_id);
    }

    private void on_exit() {
        backendListener.onPlayerExit();
    }

    /**
     * Only logs the five values; nothing is forwarded to the listener or player.
     */
    private void on_ping_time(int live_ms, int average_ms, int octets, int seconds, int bps){
        System.out.println(String.format("on_ping_time %d %d %d %d %d => %s",live_ms,average_ms,octets,seconds,bps,"lilea"));
    }
}
