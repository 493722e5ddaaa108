/*
 * Hosts a native video player in a full-screen dialog fragment. The static block loads the
 * GStreamer and calvato native libraries. onCreateView initializes GStreamer, the backend and the
 * libGDX player once each, then inserts the player's surface into the inflated layout. From then
 * on the player's callbacks drive the backend: EyePlayerCreated passes the surface size to it,
 * starts playback and begins a loop that reposts itself on the Gdx thread. Controller buttons,
 * BACK and player exit are forwarded to the player, script calls go out through the VideoLive
 * singleton, and the paused flag makes onPause do its shutdown only after a view has been created.
 */
package com.calvato;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.backends.android.AndroidApplicationConfiguration;
import com.badlogic.gdx.backends.android.GstDialogFragmentApplication2;
import com.core.calvato.Dictionary;
import com.core.calvato.EyeBackend;
import com.core.calvato.EyeBackendListener;
import com.core.calvato.EyePlayer;
import com.core.calvato.EyePlayerController;
import com.core.calvato.EyePlayerControllerListener;
import com.core.calvato.EyePlayerListener;
import com.core.calvato.json.JSONArray;

import org.apache.cordova.VideoLive;
import org.freedesktop.gstreamer.GStreamer;

@SuppressLint("InflateParams")
public class GstGdxFragment extends GstDialogFragmentApplication2 implements EyePlayerListener,EyeBackendListener,EyePlayerControllerListener {

    /**
     * Identifies the WRITE_EXTERNAL_STORAGE request made in requestStoragePermission.
     */
    private final int PERMISSION_REQUEST_CODE = 100;
    /**
     * The player and backend belong to this fragment and outlive its views. Each is built only the
     * first time a view is created.
     */
    private EyePlayer player;
    /**
     * True until onCreateView finishes and again after the managed onPause; while true, onPause
     * only calls through to the superclass.
     */
    private boolean paused = true;
    /**
     * Set by show and cleared by onDismiss, so only the first show call before a dismissal reaches
     * the superclass.
     */
    private boolean shown = false;
    private Dictionary dictionary;
    private EyeBackend backend;
    /**
     * Lets GStreamer.init run only on the first view creation.
     */
    private boolean gstInitialized = false;
    private EyePlayerController playerController;

    static {
        // Both libraries are loaded when the class is first initialized, before any instance
        // exists, and EyeBackend.nativeClassInit runs after them.
        System.loadLibrary("gstreamer_android");
        System.loadLibrary("calvato-android");
        EyeBackend.nativeClassInit();
    }

    @SuppressLint("ValidFragment")
    public GstGdxFragment() {
        super();
        Log.i(this.getClass().getSimpleName(), "Initializing GstGdxFragment.");
		// The field is always null in a fresh instance, so every new fragment gets its own
		// controller, available to callers before any view exists.
		if (playerController == null){
				playerController = new EyePlayerController(this);
		}
    }
    
    public EyePlayerController getPlayerController() { 
    	return this.playerController;
    }
    
	public void show (FragmentManager manager, String tag){
		if (!shown){
			super.show(manager, tag);
			shown = true;
		}
	}
	
	@Override
	public void onDismiss (DialogInterface dialog){
		// Cleared before the superclass handles the dismiss, so show works again afterwards.
		shown = false;
		super.onDismiss(dialog);
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	};

	@Override
    public View onCreateView(LayoutInflater inflater,
        ViewGroup container, Bundle savedInstanceState) {
		
		System.out.println(String.format("[API26] GstGdxFragment onCreateView"));

		// The language comes from the controller's params at the first view creation, and the
		// dictionary is kept for later views; galleryScanImage reads it.
		if (dictionary == null){
			dictionary = new Dictionary(playerController.getParams().getlanguage());
		}
		
		if(!gstInitialized) {
			try {
				GStreamer.init(this.getActivity());
			} catch (Exception e) {
				Toast.makeText(this.getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
				System.out.println("Initialize GStreamer Failed!!!");
				this.getActivity().finish();
			}	
            gstInitialized = true;
		}
		
        if(backend == null) {
        	backend = new EyeBackend(this);
        }
		// Playback always runs in landscape; onPause chooses the orientation to restore when the
		// player leaves.
		this.getActivity().setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		
        // The wakelock keeps the screen on while the view is shown, and numSamples requests two
        // samples for multisampling.
        AndroidApplicationConfiguration config = new AndroidApplicationConfiguration();
        config.useWakelock = true;
        config.a = 8;
        config.numSamples = 2;

        
        // On first creation Gdx.app must point at this fragment before the player is built. On a
        // later creation the player already exists, so playback is restarted by a runnable posted
        // to the Gdx thread.
        if (player == null){
	        Log.i(this.getClass().getSimpleName(), "Setting Gdx.app (to this GstGdxFragment) before initializing AndroidEyePlayer.");
	        Gdx.app = this;
	        Log.i(this.getClass().getSimpleName(), "Initializing AndroidEyePlayer!");
	        // The anonymous subclass routes the player's script calls to execJavaScriptFromGST.
	        player = new AndroidEyePlayer(this, playerController) {        	
	            @Override
	            public void execJavaScript(String func, String params) {
	                GstGdxFragment.this.execJavaScriptFromGST(func, params);            
	            }
	        };
        } else {
        	Gdx.app.postRunnable(new Runnable() {
    			@Override
    			public void run() {
    			startInitialPlayback();
    			}
    		});
        }


		// Set again on every view creation so the controller's timestamps reach the current
		// player.
		playerController.setTimestampListener(player);

        // Must follow the player setup, because initializeForView builds the surface view around
        // that player.
        View gstView = initializeForView(player, config);

		// The layout and the container are looked up by name in the activity's package at run
		// time, so the layout main must contain a LinearLayout with id _player.
		View view = inflater.inflate(
				getResources().getIdentifier(getActivity().getPackageName()
						+ ":layout/main", null, null), null);

		LinearLayout layout = view.findViewById(
				getResources().getIdentifier(getActivity().getPackageName()
						+ ":id/_player", null, null));
        layout.addView(gstView);
		// The root view needs focus to receive the key events handled by the listener below.
		view.setFocusableInTouchMode(true);
		view.requestFocus();

		view.setOnKeyListener(new View.OnKeyListener() 
		  {
		      @Override
		      public boolean onKey(View v, int keyCode, KeyEvent event) 
		      {
		          boolean handled = false;
		          // BACK is consumed here, once per press on its key up. The player is told first,
		          // then the dismiss is posted to the Gdx thread, as the close button does; the
		          // managed onPause follows from the lifecycle. Other keys fall through.
		          if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
		        	  Gdx.app.log("runable", "Managed KEYCODE_BACK");
		        	  player.beforeDismiss();
		        	  Gdx.app.postRunnable(new Runnable() {
	        			  @Override
	        			  public void run() {
		        		  dismiss();
	        			  }
	        		  });
						handled = true;
		          }
		          return handled;
		      }
		  }); 

		// From here on, onPause performs the managed shutdown.
		paused = false;

		return view;
    }
	
	
    /**
     * Each overload logs the call and then forwards it to the VideoLive singleton. Without that
     * singleton it throws IllegalStateException, which also reaches callers that use it only for
     * debug logging, such as onPause.
     */
    public void execJavaScriptFromGST(String func, String params){
        System.out.println(String.format("execJavaScriptFromGST %s(%s)", func, params));
        if (VideoLive.getInstance() == null)
            throw new IllegalStateException("VideoLive.instance was null, " +
                    "could not execute JavaScript from GStreamer!");
        VideoLive.getInstance().execScript(func, params);
    }

    public void execJavaScriptFromGST(String func){
        System.out.println(String.format("execJavaScriptFromGST %s", func));
        if (VideoLive.getInstance() == null)
            throw new IllegalStateException("VideoLive.instance was null," +
                    " could not execute JavaScript from GStreamer!");
        VideoLive.getInstance().execScript(func);
    }


	public boolean getShown(){ return shown;}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Applied in onCreate so the dialog is built with a black, title-less, full-screen theme.
		setStyle(android.app.DialogFragment.STYLE_NORMAL, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
	}

	@Override
	public void onPause(){
		// Without a view created since the last managed pause, only the superclass runs.
		if (paused){
			super.onPause();
		} else {
			Log.i("onPause", "Managed onPause");

            execJavaScriptFromGST(String.format("writeGstDebugLog(\"%s\")",
                    "[GstGdxFragment] onPause, StopPlayback"));

            // Playback stops before the orientation changes and the dialog is dismissed.
            playerController.StopPlayback();

            // Tablets go back to landscape, and other devices go to portrait.
            if (Calvato.isTablet(getContext())){
                execJavaScriptFromGST(String.format("writeGstDebugLog(\"%s\")",
                        "[GstGdxFragment] setRequestedOrientation: SCREEN_ORIENTATION_LANDSCAPE"));
                this.getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            } else {
                execJavaScriptFromGST(String.format("writeGstDebugLog(\"%s\")",
                        "[GstGdxFragment] setRequestedOrientation: SCREEN_ORIENTATION_PORTRAIT"));
                this.getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }


			super.onPause();
			// dismiss leads to onDismiss, which clears shown. paused is set last, so a repeated
			// onPause before a new view only calls the superclass.
			this.dismiss();
			paused = true;
		}
	}


		@Override
    	public void onGstreamerInitialized() {
            Log.i("GStreamer", "Gst initialized.");

            execJavaScriptFromGST(String.format("writeGstDebugLog(\"%s\")", "[GstGdxFragment] onGstreamerInitialized"));

            // Playback starts as soon as GStreamer reports that it is initialized.
            startInitialPlayback();
    	}
    	
    	@Override
    	public void EyePlayerCreated(float x, float y){
    			Log.i("GstFragment", "GstGdxTestCreated "+x+"x"+y);

            execJavaScriptFromGST(String.format("writeGstDebugLog(\"%s\")",
                    "[GstGdxFragment] EyePlayerCreated: "+x+" x "+y));

            // The surface size is truncated to ints before the backend is initialized; for
            // example, 1919.6 x 1080.0 becomes 1919 x 1080.
            backend.nativeInit((
    				int)x,
                    (int)y
            );

    			startInitialPlayback();
    			queueIteration();
    	}
    	
    	/**
    	 * Each run calls ContextIteration and then posts itself again, so the backend is iterated
    	 * once per pass of the Gdx runnable queue.
    	 */
    	private void queueIteration(){
			Gdx.app.postRunnable(new Runnable() {
				@Override
				public void run() {
    				EyeBackend.ContextIteration();
    				queueIteration();
				}
			});
    	}

    	   	
	  	/**
	  	 * Checks for VideoLive before any script runs, closes the player on the script side, then
	  	 * resets the controller and starts playback with a null argument.
	  	 */
	  	public void startInitialPlayback() {
	  		System.out.println("startInitialPlayback");
	  		if (VideoLive.getInstance() == null)
	  			throw new IllegalStateException("VideoLive.instance was null, " +
	  					"could not execute script closePlayer!");

            execJavaScriptFromGST(String.format("writeGstDebugLog(\"%s\")", "[GstGdxFragment] startInitialPlayback"));

            VideoLive.getInstance().execScript("closePlayer", "");
					Gdx.app.log("STARTPLAY startInitialPlayback", String.format("is search:  -- "));
	  		playerController.Reset();
	  		playerController.StartPlayback(null);
	  		Log.i("VideoLive", String.format("Player CLosed!"));
	  	}



		@Override
		public void EyePlayerTextureSizeChange(long GObject, float width, float height, boolean instant) {
			Log.d("GstGdxFragment", "EyePlayerTextureSizeChange() called, GObject="+GObject);
			// Both player callbacks hand the GObject handle and their arguments straight to static
			// EyeBackend methods.
			EyeBackend.TextureSizeChange(GObject, width, height, instant);
		}

		@Override
		public void EyePlayerActorSignal(long GObject, String signal, int arg1,int arg2) {
			EyeBackend.ActorSignal(GObject, signal, arg1,arg2);
		}

	   	@Override
		public void onTimestampEvent(String timestamp) {
	  		// Each timestamp goes to the controller first and is then logged.
	  		playerController.onTimestamp(timestamp);
			Gdx.app.log("GstGdxFragment", "timestamp: " + timestamp);
		}

		@Override
		public EyePlayer getPlayer(){
	  		return player;
		}	  		
	  
	  	@Override
	  	public void ControllerOnCloseButton(){
	  		// Also reached through onPlayerExit. The player is told first, the script log line
	  		// follows, and the dismiss runs later on the Gdx thread.
	  		player.beforeDismiss();
            execJavaScriptFromGST(String.format("writeGstDebugLog(\"%s\")", "[GstGdxFragment] ControllerOnCloseButton"));
		  	Gdx.app.postRunnable(new Runnable() {
			  @Override
			  public void run() {
				  dismiss();
				  }
			  });

	  	}  	
	  		
	  	@Override
	  	public void ControllerOnGoToLiveButton(){
	  		// The player may not exist yet, so button actions are ignored
	  		// until it does.
	  		if(player != null){
	  			player.ResetToolbar();
	  		}
	  	}  	
	  	
	  	@Override
	  	public void ControllerOnFreezeButton(String username, String hash, String address, String port, JSONArray resources, String timestamp){
	  		if(player != null){
	  			// The freeze arguments are passed to the player unchanged.
	  			player.Freeze(username, hash, address, port, resources, timestamp);
	  		}
	  	}  	
	  	
	  	@Override
	  	public void ControllerOnMoveToNmButton(boolean freezed){
	  		if(player != null){
	  			player.MoveToNm(freezed);
	  		}
	  	}
	  	
	  	@Override
	  	public void onLongPress(int type){
	  		if(player != null){
	  			// The long-press type is passed as is to OnPtzStart.
	  			player.OnPtzStart(type);
	  		}	  		
	  	  }


	public void galleryScanImage(final String savedImagePath, final String savedImageName, final byte[] data){
		// Asks the media scanner to index the saved file. When scanning completes, a toast built
		// from the dictionary's image_saved template and the file name is shown on the UI thread.
		MediaScannerConnection.scanFile(
				getActivity(),
				new String[]{savedImagePath},
				null,
				new MediaScannerConnection.OnScanCompletedListener() {
					@Override
					public void onScanCompleted(String path, Uri uri) {
						Log.i("ExternalStorage", "snap Scanned " + path + ":");
						Log.i("ExternalStorage", "snap -> uri=" + uri);
						getActivity().runOnUiThread(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(getActivity(), String.format(dictionary.get("image_saved"),
										savedImageName), Toast.LENGTH_LONG).show();
							}
						});
					}
				});
	}

	@SuppressLint("WrongConstant")
	public String galleryGetImagesDir(){
		// Returns the path of the public Pictures directory on external storage.
		return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).toString();
	}

	@SuppressLint("NewApi")
	public Boolean checkStoragePermission() {
		// From API 23 on, the result is whether WRITE_EXTERNAL_STORAGE has been granted at run
		// time.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return getContext().checkSelfPermission(
					Manifest.permission.WRITE_EXTERNAL_STORAGE
			) != PackageManager.PERMISSION_GRANTED ? false : true;

		}else{
			//Always true pre-M
			return true;
		}
	}

	@SuppressLint("NewApi")
	public void requestStoragePermission() {
		// Marshmallow+
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			// The result comes back to this fragment under PERMISSION_REQUEST_CODE. On older
			// versions nothing is requested, since checkStoragePermission already returns true
			// there.
			this.requestPermissions(
					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
					PERMISSION_REQUEST_CODE
			);
		}
	}


	@Override
	public void onPlayerExit() {
		// Player exit takes the same path as the close button.
		ControllerOnCloseButton();
	}
}
