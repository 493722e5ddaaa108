/*
 * Takes player snapshots only when storage access allows it. Below API 23 the file name and the
 * gallery images directory go straight to playerGroup.Snap. From API 23 on, the snapshot is taken
 * only if the listener reports storage permission; otherwise permission is requested and no
 * snapshot is taken.
 */
package com.calvato;

import android.os.Build;

import com.core.calvato.EyePlayer;
import com.core.calvato.EyePlayerListener;
import com.core.calvato.EyePlayerToolbarListener;

public class AndroidEyePlayer extends EyePlayer  {
	public AndroidEyePlayer(EyePlayerListener listener, EyePlayerToolbarListener toolbarCallback) {
		super(listener, toolbarCallback);
	}

	@Override
	public void onSnapshotEvent(String fileName) {
		if(android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			playerGroup.Snap(fileName, listener.galleryGetImagesDir());
			return;
		}

		if(listener.checkStoragePermission()) {
			playerGroup.Snap(fileName, listener.galleryGetImagesDir());
		} else {
			listener.requestStoragePermission();
		}
	}
}
