/*
 * Robolectric tests of the rules under the editor's jobs: where ovals go for detected faces, how
 * oval edits are bounded, how the decode sample size is picked, and how photos are turned by EXIF
 * or MediaStore orientation. A nested shadow replaces the platform FaceDetector with the faces a
 * test sets, and a nested content provider serves a photo with an orientation column. Photos,
 * editor launches and drags come from AppJobsTest's helpers.
 */
package com.cyderel.faceswap;

import static com.cyderel.faceswap.AppJobsTest.drag;
import static com.cyderel.faceswap.AppJobsTest.openEditor;
import static com.cyderel.faceswap.AppJobsTest.writePhoto;
import static org.junit.Assert.assertEquals;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.media.FaceDetector;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.List;

/** The rules and branches that the editor's jobs rest on. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditorRulesTest {

    /** The platform's face detector, finding the faces a test gives it: {midX, midY, eyesDistance}. */
    @Implements(FaceDetector.class)
    public static class ShadowFaceDetector {
        /**
         * Static so that a test can set it before opening the editor, and it stays set for later
         * launches; found must have room for every entry, or the loop throws
         * ArrayIndexOutOfBoundsException.
         */
        static float[][] faces = {};
        @RealObject FaceDetector detector;

        @Implementation
        protected int findFaces(Bitmap bitmap, FaceDetector.Face[] found) throws Exception {
            for (int i = 0; i < faces.length; i++) {
                // Face's constructor and fields are not public, so reflection builds each face and
                // writes the platform's private fields.
                found[i] = ReflectionHelpers.callConstructor(FaceDetector.Face.class,
                        ReflectionHelpers.ClassParameter.from(FaceDetector.class, detector));
                ReflectionHelpers.setField(found[i], "mMidPointX", faces[i][0]);
                ReflectionHelpers.setField(found[i], "mMidPointY", faces[i][1]);
                ReflectionHelpers.setField(found[i], "mEyesDist", faces[i][2]);
            }
            return faces.length;
        }
    }

    static void assertOval(float left, float top, float right, float bottom, FaceRect oval) {
        assertEquals(left, oval.left, 0.01);
        assertEquals(top, oval.top, 0.01);
        assertEquals(right, oval.right, 0.01);
        assertEquals(bottom, oval.bottom, 0.01);
    }

    @Test
    @Config(shadows = ShadowFaceDetector.class)
    public void ovalsFollowTwoOrOneDetectedFaces() throws Exception {
        // Two faces: each oval on its face, in the coordinates that the image is drawn and cut in.
        ShadowFaceDetector.faces = new float[][]{{80, 100, 20}, {220, 100, 20}};
        List<FaceRect> ovals = openEditor().faceEditorView.cropRects;
        // For an eye distance of 20 the oval here is 40 wide and 68 tall: 80±20 gives 60..100, and
        // 100±34 gives 66..134.
        assertOval(60, 66, 100, 134, ovals.get(0));
        assertOval(200, 66, 240, 134, ovals.get(1));

        // One face: its oval as found, and the fixed left one.
        ShadowFaceDetector.faces = new float[][]{{200, 100, 20}};
        ovals = openEditor().faceEditorView.cropRects;
        // The detected face comes first and the fixed left oval second.
        assertOval(180, 66, 220, 134, ovals.get(0));
        assertOval(32, 20, 144, 140, ovals.get(1));
    }

    @Test
    public void ovalsKeepAMinimumWidthAndStayInsideTheViewAndImage() throws Exception {
        FaceSwapView view = openEditor().faceEditorView;
        FaceRect oval = view.cropRects.get(0); // 32,20 - 144,140 on a 320x200 image
        // The left handle cannot squeeze the oval below one handle width.
        drag(view, 32, 80, 75, 80);
        assertOval(32, 20, 144, 140, oval);
        // A move that would leave the view on the left keeps only its vertical part.
        drag(view, 88, 60, 48, 70);
        assertOval(32, 30, 144, 150, oval);
        // A move past the image's bottom is cut at the image's edge.
        drag(view, 88, 60, 88, 120);
        assertOval(32, 90, 144, 200, oval);
    }

    @Test
    public void sampleSizeIsTheSmallerRoundedRatioAndOneWhenSmallEnough() {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.outWidth = 4000;
        bounds.outHeight = 3000;
        // 4000/1000 is 4 and 3000/1000 is 3, and the smaller ratio, 3, is used.
        assertEquals(3, BitmapDecoder.calculateInSampleSize(bounds, 1000, 1000));
        // Asking for the full size gives ratios of 1, so there is no subsampling.
        assertEquals(1, BitmapDecoder.calculateInSampleSize(bounds, 4000, 3000));
    }

    /** Serves one photo whose MediaStore orientation is 90. */
    public static class PhotoProvider extends ContentProvider {
        /**
         * Static because Robolectric creates the provider itself; it is set before the editor
         * opens.
         */
        static File photo;

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The editor's first requested column must be ORIENTATION; whatever the URI, one row
            // holding 90 comes back.
            assertEquals(MediaStore.Images.ImageColumns.ORIENTATION, projection[0]);
            MatrixCursor cursor = new MatrixCursor(projection);
            cursor.addRow(new Object[]{90});
            return cursor;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
            return ParcelFileDescriptor.open(photo, ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return "image/jpeg"; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Test
    public void photosTurnByExifForFilesAndByMediaStoreForContent() throws Exception {
        File photo = writePhoto("turned.jpeg", Bitmap.CompressFormat.JPEG);
        ExifInterface exif = new ExifInterface(photo.getPath());
        // EXIF orientation 6 means the picture must be turned 90 degrees clockwise to show
        // upright.
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, "6");
        exif.saveAttributes();
        openEditor(Uri.fromFile(photo));
        // 640x400 turned to 400x640, then fitted to the 320 wide screen.
        assertEquals(320, FaceSwapView.sourceImage.getWidth());
        assertEquals(512, FaceSwapView.sourceImage.getHeight());

        // A plain JPEG with no EXIF orientation, so only the provider's 90 can turn it.
        PhotoProvider.photo = writePhoto("plain.jpeg", Bitmap.CompressFormat.JPEG);
        // Registers the provider under the authority photos, which the content URI below names.
        Robolectric.setupContentProvider(PhotoProvider.class, "photos");
        openEditor(Uri.parse("content://photos/1"));
        assertEquals(512, FaceSwapView.sourceImage.getHeight());
    }
}
