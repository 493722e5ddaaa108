/*
 * Opens a landscape player session on camera:1 and taps menu, then snap, twice. The first time
 * there is no WRITE_EXTERNAL_STORAGE, so the test expects one permission request and no file in
 * Pictures. After the permission is granted it expects a "Gate - <14 digits>.png" file, a media
 * scan of that path, a toast naming it, and a PNG header whose width and height match the player
 * view's. It then checks that frame buffers and pixmaps are released, and that a snapshot taken
 * while searching still saves. The session is stored in a field so that close() in @After can shut
 * it down even when an assertion fails.
 */
package com.calvato;

import android.Manifest;
import android.content.Intent;
import android.os.Environment;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.glutils.GLFrameBuffer;
import com.badlogic.gdx.utils.Array;
import com.core.calvato.EyePlayerController;
import com.core.calvato.cordova.plugin.ConfigParser;
import com.core.calvato.wrapper.GroupActor;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 12: the menu's snapshot asks for storage, then saves the next frame as a PNG in Pictures for the media scan. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = PlayerSession.LANDSCAPE)
public class SnapshotTest {
    private PlayerSession session;

    @After
    public void close() {
        session.close();
    }

    @Test
    public void snapshotAsksForStorageThenSavesPng() throws Exception {
        session = new PlayerSession().open(false, "camera:1");
        // Resolved before any snapshot, so the folder may not exist yet; the first check accepts
        // either a missing folder or an empty one.
        File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        // Discards the intents the session started while opening, so the list read after snap()
        // holds only the snapshot's own request.
        session.host.startedActivities();
        snap();
        List<Intent> asked = session.host.startedActivities();
        assertEquals(1, asked.size());
        assertArrayEquals(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                asked.get(0).getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES"));
        // Gives a denied snapshot half a second in which it could still write a file, so an empty
        // folder afterwards means nothing was saved.
        session.host.waitMs(500);
        assertTrue(!pictures.exists() || pictures.list().length == 0);

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        snap();
        // The save finishes asynchronously; this polls for up to 5 s until the media scanner
        // shadow has recorded a path, and only then are the folder and name checked.
        assertTrue("scanned", session.host.waitUntil(() -> !ShadowMediaScannerConnection.getSavedPaths().isEmpty(), 5000));
        String[] files = pictures.list();
        assertEquals(1, files.length);
        assertTrue(files[0], files[0].matches("Gate - \\d{14}\\.png"));
        File png = new File(pictures, files[0]);
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(png.getPath()));
        assertTrue("toast", session.host.waitUntil(() -> ("Screenshot " + files[0] + " is ready.").equals(ShadowToast.getTextOfLatestToast()), 3000));
        ByteBuffer bytes = ByteBuffer.wrap(Files.readAllBytes(png.toPath()));
        byte[] head = new byte[16];
        bytes.get(head);
        // The 8-byte PNG signature is followed by the first chunk's length (13) and its type IHDR,
        // so the buffer now sits at the IHDR data.
        assertArrayEquals(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n', 0, 0, 0, 13, 'I', 'H', 'D', 'R'}, head);
        // ByteBuffer reads big-endian by default, as PNG stores its values, so the next two ints
        // are the image width and height.
        assertEquals(session.host.playerView().getWidth(), bytes.getInt());
        assertEquals(session.host.playerView().getHeight(), bytes.getInt());

        // The snapshot released its screen-sized frame buffer, and a pixmap is released once encoded.
        assertEquals(0, ((Map<?, Array<?>>) ReflectionHelpers.getStaticField(GLFrameBuffer.class, "buffers")).get(Gdx.app).size);
        Pixmap pixmap = new Pixmap(2, 2, Pixmap.Format.RGBA8888);
        boolean[] saved = {false};
        // The one-element array lets the anonymous callback set a flag that the polling lambda
        // below can read; GroupActor(0) serves only as the receiver of afterScreenSave.
        GroupActor.SavePixmapToFile(pixmap, new File(pictures, "p.png").getPath(), "p.png", new GroupActor(0) {
            @Override
            public void afterScreenSave(String filePath, String fileName, byte[] bytes) {
                saved[0] = true;
            }
        });
        assertTrue("saved", session.host.waitUntil(() -> saved[0], 3000));
        // Checked only after the save callback has run, because the pixmap is disposed once
        // encoding is done.
        assertTrue(pixmap.isDisposed());

        // In search before the first frame the timestamp is still the short placeholder; the snapshot is taken all the same.
        EyePlayerController early = new EyePlayerController(session.host.dialog());
        // The true flag builds a search-mode configuration, and the controller gets the session's
        // player as its timestamp listener before any frame has arrived.
        early.setParams(ConfigParser.ParseConfig(session.config(true, "camera:1")));
        early.setTimestampListener(session.player());
        early.XonSnap();
        // With the placeholder timestamp the name carries "1970" instead of fourteen digits, so
        // this waits for that exact file rather than matching the pattern used above.
        assertTrue(session.host.waitUntil(() -> new File(pictures, "Gate - 1970.png").exists(), 5000));
    }

    /** Opens the toolbar's menu (the button drawn with "menu") and taps its snapshot entry. */
    private void snap() {
        session.tap(session.find("menu"));
        session.tap(session.find("snap"));
    }
}
