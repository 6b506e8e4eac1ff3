/*
 * Robolectric tests that drive the real activities through clicks, touch events and activity
 * results, with native graphics so that bitmaps decode, draw and compress with real pixels. The
 * helpers write a gradient photo to the cache folder, open ScreenEditing on it the way
 * MainActivity does, send one- and two-finger touches, and sample red along a bitmap's middle row.
 * In that photo red rises from left to right, so a red reading tells which part of the photo a
 * face came from and whether it has been mirrored. The asserts read the static fields of
 * ScreenEditing and FaceSwapView that the latest launch left.
 */
package com.cyderel.faceswap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.cyderel.faceswap.Activity.MainActivity;
import com.cyderel.faceswap.Activity.ShareActivity;
import com.cyderel.faceswap.utils.FileConstants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.List;

/** One test for each of the app's jobs, through the activities, their buttons and touch events. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppJobsTest {

    /** A 640x400 photo whose red grows and blue falls from left to right. */
    static File writePhoto(String name, Bitmap.CompressFormat format) throws Exception {
        // With the width 640, red is x*255/639 by integer division, so it is 0 at x=0, 127 at
        // x=320 and 255 at x=639, and blue runs the other way.
        Bitmap photo = Bitmap.createBitmap(640, 400, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < 640; x++) {
            for (int y = 0; y < 400; y++) {
                photo.setPixel(x, y, Color.rgb(x * 255 / 639, 0, 255 - x * 255 / 639));
            }
        }
        // All photos go to one cache folder, so a later call with the same name overwrites the
        // earlier file.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            photo.compress(format, 100, out);
        }
        return file;
    }

    /**
     * setup() takes the activity through create, start and resume, so the photo is decoded and the
     * view laid out before the editor is returned.
     */
    static ScreenEditing openEditor(Uri uri) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ScreenEditing.class);
        intent.putExtra("URI", uri.toString());
        return Robolectric.buildActivity(ScreenEditing.class, intent).setup().get();
    }

    static ScreenEditing openEditor() throws Exception {
        return openEditor(Uri.fromFile(writePhoto("photo.png", Bitmap.CompressFormat.PNG)));
    }

    static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    /**
     * One move carries the whole distance, so the view sees a single jump between the down and the
     * up.
     */
    static void drag(View view, float fromX, float fromY, float toX, float toY) {
        touch(view, MotionEvent.ACTION_DOWN, fromX, fromY);
        touch(view, MotionEvent.ACTION_MOVE, toX, toY);
        touch(view, MotionEvent.ACTION_UP, toX, toY);
    }

    static int red(Bitmap bitmap, float xFraction) {
        // Samples the middle row; a fraction of 0.5 on a 96-wide bitmap reads column 48, and the
        // cast truncates.
        return Color.red(bitmap.getPixel((int) (bitmap.getWidth() * xFraction), bitmap.getHeight() / 2));
    }

    @Test
    public void pickPhotoOpensEditorAndCancelStays() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowActivity shadow = shadowOf(main);

        main.findViewById(R.id.pick).performClick();
        Intent pick = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // receiveResult delivers to onActivityResult with the request code that the pick was
        // started with, so the cancel goes through the activity's real check.
        shadow.receiveResult(pick, Activity.RESULT_CANCELED, null);
        assertNull(shadow.getNextStartedActivity());
        assertTrue(!main.isFinishing());

        main.findViewById(R.id.pick).performClick();
        Uri photo = Uri.parse("content://media/external/images/media/7");
        shadow.receiveResult(shadow.getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(photo));
        Intent editor = shadow.getNextStartedActivity();
        assertEquals(ScreenEditing.class.getName(), editor.getComponent().getClassName());
        assertEquals(photo.toString(), editor.getStringExtra("URI"));
    }

    @Test
    public void editorShowsFittedPhotoWithTwoOvalsAndClosesOnUndecodableUri() throws Exception {
        ScreenEditing editor = openEditor();
        assertSame(editor.faceEditorView.getParent(), editor.findViewById(R.id.fatlayout));
        // The 640x400 photo is fitted to Robolectric's default 320-wide screen, which scales it by
        // 0.5 to 320x200.
        assertEquals(320, FaceSwapView.sourceImage.getWidth());
        assertEquals(200, FaceSwapView.sourceImage.getHeight());
        // No face is found under Robolectric: the two fixed ovals.
        assertEquals(2, editor.faceEditorView.cropRects.size());
        // 32 and 192 are 10% and 60% of the 320 width.
        assertEquals(32, editor.faceEditorView.cropRects.get(0).getLeft(), 0.01);
        assertEquals(192, editor.faceEditorView.cropRects.get(1).getLeft(), 0.01);
        assertTrue(!editor.isFinishing());

        File text = new File(RuntimeEnvironment.getApplication().getCacheDir(), "note.txt");
        try (FileOutputStream out = new FileOutputStream(text)) {
            out.write("not a picture".getBytes());
        }
        // A file that does not decode as a picture makes the editor finish itself instead of
        // showing anything.
        assertTrue(openEditor(Uri.fromFile(text)).isFinishing());

        // Every stream opened to decode the photo is closed again.
        File file = writePhoto("counted.png", Bitmap.CompressFormat.PNG);
        byte[] photo = Files.readAllBytes(file.toPath());
        Uri counted = Uri.fromFile(file);
        // A one-element array is used because a lambda can change captured state only through an
        // object.
        int[] open = {0};
        // Every openInputStream on this URI gets a fresh stream from the supplier, so each open is
        // counted, however many there are.
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStreamSupplier(counted, () -> {
            open[0]++;
            return new ByteArrayInputStream(photo) {
                @Override public void close() { open[0]--; }
            };
        });
        assertTrue(!openEditor(counted).isFinishing());
        assertEquals(0, open[0]);
    }

    @Test
    public void handleDragResizesOvalAboutItsCentreAndInsideDragMovesIt() throws Exception {
        ScreenEditing editor = openEditor();
        FaceRect oval = editor.faceEditorView.cropRects.get(0); // 32,20 - 144,140
        // Grabbing the left edge at mid-height and pulling it 10 px out moves both sides by 10 px,
        // which keeps the centre at 88: 22 and 154.
        drag(editor.faceEditorView, 32, 80, 22, 80);
        assertEquals(22, oval.left, 0.01);
        assertEquals(154, oval.right, 0.01);

        // A press inside the oval moves it by the drag, 10 right and 10 down, so left 22 becomes
        // 32, top 20 becomes 30 and bottom 140 becomes 150.
        drag(editor.faceEditorView, 88, 60, 98, 70);
        assertEquals(32, oval.left, 0.01);
        assertEquals(30, oval.top, 0.01);
        assertEquals(150, oval.bottom, 0.01);
    }

    @Test
    public void swapPlacesEachMaskedFaceAtTheOthersSpotAndAgainTradesThem() throws Exception {
        ScreenEditing editor = openEditor();
        SeekBar seekBar = editor.findViewById(R.id.customseekbar);
        seekBar.setVisibility(View.VISIBLE);

        editor.findViewById(R.id.swap).performClick();
        List<FaceItem> faces = editor.faceEditorView.faceItems;
        assertEquals(2, faces.size());
        assertEquals(View.GONE, seekBar.getVisibility());
        // Face 0 is cut from the right oval (192,20 96x120) and placed at the left one's corner.
        assertEquals(32 + 48, faces.get(0).centerX, 0.01);
        assertEquals(192 + 56, faces.get(1).centerX, 0.01);
        // The middle column of face 0 lies at source x 240, which is x 480 in the original, red
        // about 191; face 1's lies at source x 88, original x 176, red about 70.
        assertTrue(red(faces.get(0).getBitmap(), 0.5f) > 150 && red(faces.get(1).getBitmap(), 0.5f) < 100);
        // The face mask leaves the corners transparent.
        assertEquals(0, Color.alpha(faces.get(0).getBitmap().getPixel(0, 0)));
        assertEquals(255, Color.alpha(faces.get(0).getBitmap().getPixel(48, 60)));

        editor.findViewById(R.id.swap).performClick();
        assertTrue(red(faces.get(0).getBitmap(), 0.5f) < 100 && red(faces.get(1).getBitmap(), 0.5f) > 150);
    }

    @Test
    public void flipMirrorsBothFacesThenOnlyTheSelectedOne() throws Exception {
        ScreenEditing editor = openEditor();
        editor.findViewById(R.id.flip).performClick();
        List<FaceItem> faces = editor.faceEditorView.faceItems;
        // Red that is higher at a quarter than at three quarters means the face now runs right to
        // left, so it is mirrored.
        assertTrue(red(faces.get(0).getBitmap(), 0.25f) > red(faces.get(0).getBitmap(), 0.75f));
        assertTrue(red(faces.get(1).getBitmap(), 0.25f) > red(faces.get(1).getBitmap(), 0.75f));

        // Before any swap the first press left two faces, both mirrored; this second press, with
        // nothing selected, only shows the toast.
        editor.findViewById(R.id.flip).performClick();
        assertEquals("Please select face by touching it", ShadowToast.getTextOfLatestToast());

        // Kept so the test can check later that flipping the selected face does not replace the
        // other face's bitmap object.
        Bitmap other = faces.get(1).getBitmap();
        touch(editor.faceEditorView, MotionEvent.ACTION_DOWN, 80, 80);
        editor.findViewById(R.id.flip).performClick();
        // Flipping again mirrors face 0 back, so red rises from left to right once more.
        assertTrue(red(faces.get(0).getBitmap(), 0.25f) < red(faces.get(0).getBitmap(), 0.75f));
        assertSame(other, faces.get(1).getBitmap());
    }

    @Test
    public void touchSelectsDragMovesAndPinchScalesTheFace() throws Exception {
        ScreenEditing editor = openEditor();
        editor.findViewById(R.id.swap).performClick();
        FaceSwapView view = editor.faceEditorView;
        FaceItem face = view.faceItems.get(0); // centre 80,80

        // The press at 60,80 lands inside face 0 and selects it; the drag adds 10,5 to its centre,
        // which gives 90,85.
        drag(view, 60, 80, 70, 85);
        assertEquals(0, view.getSelectedFace());
        assertEquals(90, face.centerX, 0.01);
        assertEquals(85, face.centerY, 0.01);

        touch(view, MotionEvent.ACTION_DOWN, 300, 190);
        assertEquals(-1, view.getSelectedFace());

        // 70,80 lies inside face 0 around its new centre 90,85, so the press selects it for the
        // pinch.
        touch(view, MotionEvent.ACTION_DOWN, 70, 80);
        // The finger spans are 230 px as the second finger lands, then 290 and 760; the last is
        // more than three times the first, yet the asserted scale is 2.0.
        pinch(view, 70, 300, 40, 330, -200, 560);
        assertEquals(2.0f, face.scale, 0.001);
    }

    /** Fingers at (x0, x1) as the second comes down, then at (x2, x3) and at (x4, x5), all at y 80. */
    static void pinch(View view, float x0, float x1, float x2, float x3, float x4, float x5) {
        long start = SystemClock.uptimeMillis();
        // Shifting 1 by ACTION_POINTER_INDEX_SHIFT marks pointer index 1, the second finger, as
        // the one going down.
        view.dispatchTouchEvent(twoFingers(start, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), x0, x1));
        view.dispatchTouchEvent(twoFingers(start, MotionEvent.ACTION_MOVE, x2, x3));
        view.dispatchTouchEvent(twoFingers(start, MotionEvent.ACTION_MOVE, x4, x5));
    }

    static MotionEvent twoFingers(long downTime, int action, float xa, float xb) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[2];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[2];
        float[] xs = {xa, xb};
        for (int i = 0; i < 2; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            // Ids equal indexes, so the pointer index in the down action names the finger whose id
            // is 1.
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xs[i];
            coords[i].y = 80;
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        // Two pointers, meta and button state 0, precision 1 on both axes, then device, edge
        // flags, source and flags all 0.
        return MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, 2, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void rotationShowsSeekBarThatTurnsTheSelectedFace() throws Exception {
        ScreenEditing editor = openEditor();
        editor.findViewById(R.id.swap).performClick();
        editor.findViewById(R.id.rotation).performClick();
        SeekBar seekBar = editor.findViewById(R.id.customseekbar);
        assertEquals(View.VISIBLE, seekBar.getVisibility());
        // Runs the tasks queued on the main looper before the bar is touched, because the bar's
        // width and height are used to place the touch.
        shadowOf(android.os.Looper.getMainLooper()).idle();

        touch(seekBar, MotionEvent.ACTION_DOWN, seekBar.getWidth() / 2f, seekBar.getHeight() / 2f);
        touch(seekBar, MotionEvent.ACTION_UP, seekBar.getWidth() / 2f, seekBar.getHeight() / 2f);
        // With no face selected, touching the bar only shows this toast.
        assertEquals("Please select face by touching it", ShadowToast.getTextOfLatestToast());

        touch(editor.faceEditorView, MotionEvent.ACTION_DOWN, 248, 80);
        seekBar.setProgress(120);
        // Progress 120 turns only the selected face, to 30; face 0 keeps 0.
        assertEquals(30, editor.faceEditorView.faceItems.get(1).rotation, 0.001);
        assertEquals(0, editor.faceEditorView.faceItems.get(0).rotation, 0.001);
    }

    @Test
    public void saveWritesJpegTellsScannerAndSharesItFromShareActivity() throws Exception {
        ScreenEditing editor = openEditor();
        editor.findViewById(R.id.swap).performClick();
        // A file standing where the folder goes: nothing is written, so no share screen opens.
        File blocker = new File(Environment.getExternalStorageDirectory(), FileConstants.folderName);
        assertTrue(blocker.createNewFile());
        editor.findViewById(R.id.iv_save).performClick();
        assertNull(shadowOf(editor).getNextStartedActivity());
        assertEquals("Could not save the image", ShadowToast.getTextOfLatestToast());
        // Deleted so that the next save can create the folder.
        assertTrue(blocker.delete());

        editor.findViewById(R.id.iv_save).performClick();

        File saved = new File(ScreenEditing.savedImagePath);
        assertEquals(new File(Environment.getExternalStorageDirectory(), FileConstants.folderName), saved.getParentFile());
        byte[] magic = new byte[2];
        try (FileInputStream in = new FileInputStream(saved)) {
            assertEquals(2, in.read(magic));
        }
        // FF D8 is the JPEG start-of-image marker, so the file is a JPEG whatever its name.
        assertEquals((byte) 0xFF, magic[0]);
        assertEquals((byte) 0xD8, magic[1]);

        // The first broadcast is a media scan request for exactly the saved file's URI; the failed
        // save sent none ahead of it.
        Intent scan = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
        assertEquals(Uri.fromFile(saved), scan.getData());

        Intent share = shadowOf(editor).getNextStartedActivity();
        assertEquals(ShareActivity.class.getName(), share.getComponent().getClassName());
        // ShareActivity is built from the intent the editor started, as the system would launch
        // it.
        ShareActivity shareActivity = Robolectric.buildActivity(ShareActivity.class, share).setup().get();
        ImageView shown = shareActivity.findViewById(R.id.savedImage);
        assertTrue(shown.getParent() instanceof RoundCornerFrameLayout);
        assertEquals(320, ((BitmapDrawable) shown.getDrawable()).getBitmap().getWidth());

        shareActivity.findViewById(R.id.share).performClick();
        // createChooser wraps the send intent in EXTRA_INTENT, so it is unwrapped from the chooser
        // intent here.
        Intent send = shadowOf(shareActivity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/jpeg", send.getType());
        assertEquals(Uri.fromFile(saved), send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void backOpensMainActivity() throws Exception {
        ScreenEditing editor = openEditor();
        editor.findViewById(R.id.iv_Back).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(editor).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void roundCornersClipChildrenOnlyWithTheRadiusAttribute() {
        RoundCornerFrameLayout rounded = new RoundCornerFrameLayout(RuntimeEnvironment.getApplication(),
                Robolectric.buildAttributeSet().addAttribute(R.attr.cornerRadius, "30px").build());
        RoundCornerFrameLayout square = new RoundCornerFrameLayout(RuntimeEnvironment.getApplication());
        for (RoundCornerFrameLayout layout : new RoundCornerFrameLayout[]{rounded, square}) {
            View child = new View(RuntimeEnvironment.getApplication());
            child.setBackground(new ColorDrawable(Color.RED));
            layout.addView(child);
            // Measuring and laying out at exactly 100x100 gives the layouts a size; drawn() could
            // not create a bitmap for a zero-sized view.
            layout.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
            layout.layout(0, 0, 100, 100);
        }
        // 2,2 lies outside the 30 px corner arc, whose centre 30,30 is about 39.6 px away, so
        // nothing is drawn there; 50,1 on the top edge is clear of both corners.
        assertEquals(0, Color.alpha(drawn(rounded).getPixel(2, 2)));
        assertEquals(Color.RED, drawn(rounded).getPixel(50, 1));
        // Without the attribute the corner pixel is red, so nothing is clipped.
        assertEquals(Color.RED, drawn(square).getPixel(0, 0));
    }

    static Bitmap drawn(View view) {
        // ARGB_8888 keeps alpha, so clipped pixels read as transparent; the view must already have
        // a non-zero size.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }
}
