/*
 * Runs a libGDX application inside a platform DialogFragment. initializeForView must run first,
 * since onResume and onPause use the graphics and input it builds. It publishes this instance's
 * services in the Gdx statics, and onResume publishes them again. A pause forces continuous
 * rendering so the GL thread can process it, then destroys the GL state only when the dialog is
 * removed or the activity is finishing. Other threads reach the GL thread through the runnables
 * queue, whose lock postRunnable shares with the graphics that read it through getRunnables.
 */
package com.badlogic.gdx.backends.android;

import android.app.DialogFragment;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Debug;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.badlogic.gdx.ApplicationListener;
import com.badlogic.gdx.ApplicationLogger;
import com.badlogic.gdx.Audio;
import com.badlogic.gdx.Files;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Graphics;
import com.badlogic.gdx.LifecycleListener;
import com.badlogic.gdx.Net;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.backends.android.surfaceview.FillResolutionStrategy;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.Clipboard;
import com.badlogic.gdx.utils.GdxNativesLoader;
import com.badlogic.gdx.utils.GdxRuntimeException;
import com.badlogic.gdx.utils.SnapshotArray;

/**
 * The libGDX Android application living in an android.app.DialogFragment, as AndroidFragmentApplication
 * does for a support Fragment: initializeForView builds graphics, input, audio, files and net and returns
 * the GL view; onResume, onPause and the dialog's removal are handed to the graphics, whose GL thread runs
 * the listener and the posted runnables.
 */
public class GstDialogFragmentApplication2 extends DialogFragment implements AndroidApplicationBase {

	static {
		// Runs once, when the class loads, so the native libraries are in place before any
		// instance builds its graphics.
		GdxNativesLoader.load();
	}

	protected AndroidGraphics graphics;
	protected AndroidInput input;
	protected AndroidAudio audio;
	protected AndroidFiles files;
	protected AndroidNet net;
	protected AndroidClipboard clipboard;
	protected ApplicationListener listener;
	public Handler handler;
	/**
	 * The first onResume only clears this flag; every later one calls graphics.resume to balance
	 * the graphics.pause made in onPause.
	 */
	protected boolean firstResume = true;
	/**
	 * postRunnable adds to this queue while holding its monitor, and getRunnables hands the same
	 * array to the graphics, so anyone reading it must take that monitor too.
	 */
	protected final Array<Runnable> runnables = new Array<Runnable>();
	protected final Array<Runnable> executedRunnables = new Array<Runnable>();
	/**
	 * Adds and removes are synchronized on the array itself; the snapshot type lets the listeners
	 * be iterated while others are added.
	 */
	protected final SnapshotArray<LifecycleListener> lifecycleListeners = new SnapshotArray<LifecycleListener>(LifecycleListener.class);
	/**
	 * debug, log and error each compare against this level; with the default LOG_INFO, debug
	 * messages are dropped while info and error pass.
	 */
	protected int logLevel = LOG_INFO;
	protected ApplicationLogger applicationLogger;

	/**
	 * Only ever adds the keep-screen-on flag to the host activity's window; false leaves the flags
	 * alone rather than clearing them. It needs the fragment attached, because getActivity() must
	 * be non-null.
	 */
	protected void createWakeLock (boolean use) {
		if (use) {
			getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
	}

	@Override
	public void useImmersiveMode (boolean use) {
		// Does nothing for false or below KitKat; otherwise it needs graphics to exist, which is
		// why initializeForView calls it only after building them.
		if (!use || getVersion() < Build.VERSION_CODES.KITKAT) return;

		View view = this.graphics.getView();

		// Lays the content out behind the status and navigation bars, hides both, and keeps them
		// sticky so a swipe shows them only briefly.
		int code = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
			| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
			| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
		view.setSystemUiVisibility(code);
	}

	/** To be called in onCreateView: sets up graphics, input, audio, files and net for the listener.
	 * @return the GL view, to be put in the fragment's view */
	public View initializeForView (ApplicationListener listener, AndroidApplicationConfiguration config) {
		if (this.getVersion() < MINIMUM_SDK) {
			throw new GdxRuntimeException("LibGDX requires Android API Level " + MINIMUM_SDK + " or later.");
		}
		// The logger is installed before anything else is built.
		setApplicationLogger(new AndroidApplicationLogger());
		// A config without a resolution strategy falls back to FillResolutionStrategy.
		graphics = new AndroidGraphics(this, config, config.resolutionStrategy == null ? new FillResolutionStrategy()
			: config.resolutionStrategy);
		// Input must come after graphics because createInput reads graphics.view. It ignores the
		// arguments passed here in favour of this, getActivity() and that view.
		input = createInput(this, getActivity(), graphics.view, config);
		audio = createAudio(getActivity(), config);
		files = new DefaultAndroidFiles(getResources().getAssets(), getActivity(), true);
		net = new AndroidNet(this, config);
		this.listener = listener;
		// The Handler binds to the calling thread's looper, which is the UI thread when this runs
		// from onCreateView; exit posts the dismiss to it.
		this.handler = new Handler();
		this.clipboard = new AndroidClipboard(getActivity());

		// Makes audio follow the application lifecycle by registering it as an ordinary entry in
		// lifecycleListeners.
		addLifecycleListener(new LifecycleListener() {
			@Override
			public void resume () {
				audio.resume();
			}

			@Override
			public void pause () {
				audio.pause();
			}

			@Override
			public void dispose () {
				audio.dispose();
			}
		});

		// Points the global Gdx entry points at this instance so listener code can reach its
		// services; onResume does this again in case another application replaced them.
		Gdx.app = this;
		Gdx.input = this.getInput();
		Gdx.audio = this.getAudio();
		Gdx.files = this.getFiles();
		Gdx.graphics = this.getGraphics();
		Gdx.net = this.getNet();
		createWakeLock(config.useWakelock);
		useImmersiveMode(config.useImmersiveMode);

		// Any hardware keyboard type other than none marks a keyboard as available to input.
		if (getResources().getConfiguration().keyboard != Configuration.KEYBOARD_NOKEYS) input.setKeyboardAvailable(true);
		return graphics.getView();
	}

	@Override
	public void onPause () {
		// Both rendering settings are saved so they can be restored once the pause has been
		// queued.
		boolean isContinuous = graphics.isContinuousRendering();
		boolean isContinuousEnforced = AndroidGraphics.enforceContinuousRendering;

		// the GL thread must keep drawing until it has picked up the pause (and the destroy)
		AndroidGraphics.enforceContinuousRendering = true;
		graphics.setContinuousRendering(true);
		graphics.pause();

		input.onPause();

		// the dialog is being dismissed or the activity is finishing
		if (isRemoving() || getActivity().isFinishing()) {
			// Managed caches are cleared and graphics destroyed only on a real exit. A pause that
			// ends in a later resume keeps them, and graphics.resume runs then.
			graphics.clearManagedCaches();
			graphics.destroy();
		}

		// Restores the caller's rendering mode after the pause and any destroy have been
		// requested.
		AndroidGraphics.enforceContinuousRendering = isContinuousEnforced;
		graphics.setContinuousRendering(isContinuous);

		// The GL surface view itself is paused last, after graphics.pause has been issued.
		graphics.onPauseGLSurfaceView();

		super.onPause();
	}

	@Override
	public void onResume () {
		Gdx.app = this;
		Gdx.input = this.getInput();
		Gdx.audio = this.getAudio();
		Gdx.files = this.getFiles();
		Gdx.graphics = this.getGraphics();
		Gdx.net = this.getNet();

		// Input resumes before the GL surface view does; graphics.resume is then skipped on the
		// very first resume, as firstResume records.
		input.onResume();

		if (graphics != null) {
			graphics.onResumeGLSurfaceView();
		}

		if (!firstResume) {
			graphics.resume();
		} else
			firstResume = false;
		super.onResume();
	}

	@Override
	public ApplicationListener getApplicationListener () {
		return listener;
	}

	@Override
	public Audio getAudio () {
		return audio;
	}

	@Override
	public Files getFiles () {
		return files;
	}

	@Override
	public Graphics getGraphics () {
		return graphics;
	}

	@Override
	public AndroidInput getInput () {
		return input;
	}

	@Override
	public Net getNet () {
		return net;
	}

	@Override
	public ApplicationType getType () {
		return ApplicationType.Android;
	}

	@Override
	public int getVersion () {
		return android.os.Build.VERSION.SDK_INT;
	}

	@Override
	public long getJavaHeap () {
		// The heap in use is the total the runtime holds minus its free part; for example, 64 MB
		// total with 24 MB free gives 40 MB.
		return Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory();
	}

	@Override
	public long getNativeHeap () {
		return Debug.getNativeHeapAllocatedSize();
	}

	@Override
	public Preferences getPreferences (String name) {
		// Each call wraps the platform's private shared preferences of that name in a new
		// AndroidPreferences.
		return new AndroidPreferences(getActivity().getSharedPreferences(name, Context.MODE_PRIVATE));
	}

	@Override
	public Clipboard getClipboard () {
		return clipboard;
	}

	@Override
	public void postRunnable (Runnable runnable) {
		// The request to render is made under the same lock, so even with non-continuous rendering
		// a frame is drawn to run the new runnable.
		synchronized (runnables) {
			runnables.add(runnable);
			Gdx.graphics.requestRendering();
		}
	}

	/** Exiting the application closes the dialog. */
	@Override
	public void exit () {
		// The dismiss goes through the handler so it runs on the thread that handler was made on,
		// whatever thread calls exit; dismissing then leads to onPause with isRemoving true, which
		// destroys the graphics.
		handler.post(new Runnable() {
			@Override
			public void run () {
				dismiss();
			}
		});
	}

	@Override
	public void debug (String tag, String message) {
		if (logLevel >= LOG_DEBUG) Log.d(tag, message);
	}

	@Override
	public void debug (String tag, String message, Throwable exception) {
		if (logLevel >= LOG_DEBUG) Log.d(tag, message, exception);
	}

	@Override
	public void log (String tag, String message) {
		if (logLevel >= LOG_INFO) Log.i(tag, message);
	}

	@Override
	public void log (String tag, String message, Throwable exception) {
		if (logLevel >= LOG_INFO) Log.i(tag, message, exception);
	}

	@Override
	public void error (String tag, String message) {
		if (logLevel >= LOG_ERROR) Log.e(tag, message);
	}

	@Override
	public void error (String tag, String message, Throwable exception) {
		if (logLevel >= LOG_ERROR) Log.e(tag, message, exception);
	}

	@Override
	public void setLogLevel (int logLevel) {
		this.logLevel = logLevel;
	}

	@Override
	public int getLogLevel () {
		return logLevel;
	}

	@Override
	public void setApplicationLogger (ApplicationLogger applicationLogger) {
		this.applicationLogger = applicationLogger;
	}

	@Override
	public ApplicationLogger getApplicationLogger () {
		return applicationLogger;
	}

	@Override
	public void addLifecycleListener (LifecycleListener listener) {
		synchronized (lifecycleListeners) {
			lifecycleListeners.add(listener);
		}
	}

	@Override
	public void removeLifecycleListener (LifecycleListener listener) {
		synchronized (lifecycleListeners) {
			// Removal compares by identity, so only this exact listener object is taken out.
			lifecycleListeners.removeValue(listener, true);
		}
	}

	@Override
	public Context getContext () {
		// Returns the host activity, which is null while the fragment is detached.
		return getActivity();
	}

	@Override
	public Array<Runnable> getRunnables () {
		return runnables;
	}

	@Override
	public Array<Runnable> getExecutedRunnables () {
		return executedRunnables;
	}

	@Override
	public void runOnUiThread (Runnable runnable) {
		getActivity().runOnUiThread(runnable);
	}

	@Override
	public SnapshotArray<LifecycleListener> getLifecycleListeners () {
		return lifecycleListeners;
	}

	@Override
	public Window getApplicationWindow () {
		return this.getActivity().getWindow();
	}

	@Override
	public WindowManager getWindowManager () {
		return (WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE);
	}

	@Override
	public Handler getHandler () {
		return this.handler;
	}

	@Override
	public AndroidAudio createAudio (Context context, AndroidApplicationConfiguration config) {
		return new DefaultAndroidAudio(context, config);
	}

	@Override
	public AndroidInput createInput (com.badlogic.gdx.Application activity, Context context, Object view, AndroidApplicationConfiguration config) {
		// The activity, context and view parameters are not used; the input is always bound to
		// this fragment, its activity and graphics.view.
		return new DefaultAndroidInput(this, getActivity(), graphics.view, config);
	}
}
