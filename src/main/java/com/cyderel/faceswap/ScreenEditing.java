/*
 * Runs the face editing screen, starting from the image named by the URI intent extra. It decodes
 * that image at a size fitted to the display, corrects its stored rotation, scales it to the
 * screen width and hands it to a FaceSwapView. Toolbar buttons and a seek bar drive the view's
 * face operations and rotation. Saving draws the view into a bitmap, writes it as a JPEG under
 * external storage and opens the share screen. Two interstitial ads are used: the first is loaded
 * in onCreate and reloaded after each close, the second on every resume, and each is shown only if
 * already loaded.
 */
package com.cyderel.faceswap;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.cyderel.faceswap.Activity.MainActivity;
import com.cyderel.faceswap.Activity.ShareActivity;
import com.cyderel.faceswap.utils.FileConstants;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ScreenEditing extends AppCompatActivity {
    ImageView saveButton, backButton;
    FaceSwapView faceEditorView;
    /**
     * Last bitmap produced by captureEditedBitmap; being static, it outlives this activity
     * instance.
     */
    static Bitmap editedBitmap;
    private LinearLayout flipRotationLayout, swapRotationLayout;
    private InterstitialAd interstitialAd;
    private com.facebook.ads.InterstitialAd facebookInterstitialAd;
    public static String savedImagePath, savedImageUri;

    View.OnClickListener toolbarClickListener = new ToolbarClickListener();
    private int shareRequestCode = 3;
    /**
     * Writes a quality-100 JPEG named by the current second, so two saves within the same second
     * use the same file. The static path fields are set before the write, so they hold the path
     * even if writing fails. Exceptions are logged and give false.
     */
    private boolean saveBitmapToStorage(Bitmap b){
        Log.v("TAG", "saveBitmapToStorage is called");
        File path = Environment.getExternalStorageDirectory();

        File dir = new File(path.getAbsolutePath() + "/" + FileConstants.folderName);
        dir.mkdirs();
        String fileName = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date())+".jpeg";
        File file = new File(dir,fileName);

        String fileUri =  "file://"+path.getAbsolutePath() + "/" + FileConstants.folderName +"/"+fileName;
        savedImagePath = path.getAbsolutePath() + "/" + FileConstants.folderName +"/"+fileName;
        savedImageUri = savedImagePath;

        Log.d("cache uri=", fileUri);

        try (OutputStream fOut = new FileOutputStream(file)) {
            b.compress(Bitmap.CompressFormat.JPEG, 100,fOut);

            fOut.flush();
            fOut.close();
            // Asks the media scanner to add the new file to the media store; this is sent only
            // after the write succeeds.
            sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));
            return true;
        } catch (Exception e){
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Display size in pixels, set in onCreate before the image is loaded, because loadScaledBitmap
     * fits the image to these values.
     */
    static int screenWidth;
    static int screenHeight;
    /**
     * Size of the decoded, rotation-corrected image before it is scaled to the screen width.
     */
    static int imageWidth, imageHeight;

    /**
     * Only the three pure rotation values are recognised, so normal, mirrored and transposed
     * orientations all give 0.
     */
    private float orientationToDegrees(int value){
        float degree = 0;
        if(value == ExifInterface.ORIENTATION_ROTATE_90) degree = 90;
        else if(value == ExifInterface.ORIENTATION_ROTATE_180) degree = 180;
        else if(value == ExifInterface.ORIENTATION_ROTATE_270) degree = 270;
        return degree;
    }


    /**
     * Draws the editor view into a new ARGB bitmap sized to the smaller of the source image and
     * view dimensions. It then crops FaceSwapView.sourceImage to the same top-left region so both
     * keep that size. Example: a 1080x1500 source in a 1080x1920 view gives a 1080x1500 capture.
     */
    private Bitmap captureEditedBitmap(){

        faceEditorView.resetSelection();
        int width = Math.min(FaceSwapView.sourceImage.getWidth(), faceEditorView.getWidth());
        int height = Math.min(FaceSwapView.sourceImage.getHeight(), faceEditorView.getHeight());

        editedBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(editedBitmap);
        faceEditorView.draw(c);

        // store changes to source Image
        FaceSwapView.sourceImage = Bitmap.createBitmap(FaceSwapView.sourceImage, 0, 0, width, height);

        return editedBitmap;
    }

    /**
     * Starts the share screen and, right after, shows the second interstitial if it has finished
     * loading.
     */
    private void startShareActivity(){
        Intent intent = new Intent(getApplicationContext(), ShareActivity.class);
        startActivityForResult(intent, shareRequestCode);

        showFacebookAd();
    }

    /**
     * Builds the first interstitial for the ad unit id in resources; it is not loaded here, so the
     * caller must call loadInterstitialAd.
     */
    private InterstitialAd createInterstitialAd() {
        InterstitialAd interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(getString(R.string.interstitial_full_screen));
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
            }

            @Override
            public void onAdOpened() {
            }

            // Loads another ad each time the shown one is closed, so one can be ready for the next
            // show call.
            @Override
            public void onAdClosed() {
                loadInterstitialAd();
            }
        });
        return interstitialAd;
    }

    /**
     * Needs interstitialAd to be set already, which onCreate does before the first call.
     */
    private void loadInterstitialAd() {
        interstitialAd.loadAd(new AdRequest.Builder().build());
    }

    private void showInterstitialAd() {
        // Shows nothing unless the ad exists and is loaded.
        if (interstitialAd != null && interstitialAd.isLoaded()) {
            interstitialAd.show();
        }
    }

    /**
     * Creates a fresh interstitial object on each call, replacing any earlier one, and starts
     * loading it; load errors are only logged.
     */
    private void loadFacebookAd() {
        facebookInterstitialAd = new com.facebook.ads.InterstitialAd(this, getResources().getString(R.string.fb_interstitial));
        facebookInterstitialAd.setAdListener(new com.facebook.ads.InterstitialAdListener() {
            @Override
            public void onInterstitialDisplayed(com.facebook.ads.Ad ad) {
            }

            @Override
            public void onError(com.facebook.ads.Ad ad, com.facebook.ads.AdError adError) {
                Log.e("FacebookAd", "" + adError.getErrorMessage());
            }

            @Override
            public void onInterstitialDismissed(com.facebook.ads.Ad ad) {
            }

            @Override
            public void onAdLoaded(com.facebook.ads.Ad ad) {
            }

            @Override
            public void onAdClicked(com.facebook.ads.Ad ad) {
            }

            @Override
            public void onLoggingImpression(com.facebook.ads.Ad ad) {
            }
        });

        facebookInterstitialAd.loadAd();
    }

    /**
     * Does nothing until the ad from loadFacebookAd has loaded, so a save made too early shows no
     * ad.
     */
    private void showFacebookAd() {
        if (facebookInterstitialAd != null && facebookInterstitialAd.isAdLoaded()) {
            facebookInterstitialAd.show();
        }
    }

    /**
     * Content URIs read the media store's orientation column from the first row, and file URIs
     * read the file's EXIF orientation tag. Any other scheme gives 0, as does a missing row or an
     * unreadable file.
     */
    public float getExifRotation(Context context, Uri uri) {
        int rotation = 0;
        if (uri.getScheme().equals(ContentResolver.SCHEME_CONTENT)) {
            Cursor cursor = context.getContentResolver()
                    .query(uri, new String[]{MediaStore.Images.ImageColumns.ORIENTATION}, null, null,
                            null);
            if (cursor.moveToFirst()) {
                rotation = cursor.getInt(0);
            }
            cursor.close();

        } else if (uri.getScheme().equals(ContentResolver.SCHEME_FILE)) {
            try {
                ExifInterface ei = new ExifInterface(uri.getPath());
                int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                rotation = (int) orientationToDegrees(orientation);
            } catch (IOException e) {
                Log.e("Image", "Error checking exif", e);
            }
        }
        return rotation;
    }

    /**
     * Rotates about the centre with filtering. When a new bitmap is made, the source is recycled,
     * so callers must use only the returned bitmap. If memory runs out, the unrotated source is
     * returned; null or 0 degrees returns the source unchanged.
     */
    public Bitmap rotateBitmap(Bitmap source, int degree){
        if (source == null || degree == 0)
            return source;

        Matrix matrix = new Matrix();
        matrix.setRotate(degree, source.getWidth() / 2f, source.getHeight() / 2f);

        try {
            Bitmap destination = Bitmap
                    .createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
            if (source != destination) {
                source.recycle();
                source = destination;
            }
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        }

        return source;
    }

    /**
     * Chooses a target size that fits the image to the screen, then decodes through BitmapDecoder,
     * which opens its own streams. The stream opened here serves only the bounds read and is
     * closed at the end.
     */
    Bitmap loadScaledBitmap( Uri data) {

        InputStream input = null;
        try {
            input = getContentResolver().openInputStream(data);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeStream(input, null, options);

        int width = options.outWidth;
        int height = options.outHeight;

        // The raw width and height are from before rotation, so any nonzero rotation below treats
        // them as swapped.
        int rotation = (int)getExifRotation(this, data);

        Log.d("test", "File image without load " + width + " , " + height);

        float scaleFactor =1;

        // Upright case: a portrait image is fitted by width to screenWidth, and a landscape or
        // square one by height to screenHeight. Example: 2000x3000 on a 1000-wide screen gives
        // 0.5, so 1000x1500 is requested.
        if(rotation == 0){

            if(width < height){
                if(width > screenWidth)
                    scaleFactor = (float)screenWidth/width;
            }
            else{
                if(height > screenHeight)
                    scaleFactor = (float)screenHeight/height;
            }

        }else{
            // Rotated case: when width is greater, the stored height becomes horizontal after
            // rotation, so it is compared with screenWidth; otherwise width is compared with
            // screenHeight.
            if( width > height){
                if(height > screenWidth)
                    scaleFactor = (float)screenWidth/height;
            }else{
                if(width > screenHeight)
                    scaleFactor = (float)screenHeight/width;
            }
        }

        Log.d("test", "scale factor " + scaleFactor);

        // The target only guides the sample size, so the decoded bitmap need not match it exactly.
        // Images already within the screen keep factor 1 and are never scaled up here.
        Bitmap b = BitmapDecoder.decodeSampledBitmap(this,data,(int)(width*scaleFactor),(int)(height*scaleFactor));

        if(rotation != 0){
            b = rotateBitmap(b, rotation);
        }

        if (input != null) {
            try {
                input.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return b;
    }

    /**
     * Reads the URI extra as a string, so the activity must be started with it.
     */
    Bitmap loadInputBitmap(){
        String uri = getIntent().getStringExtra("URI");

        return loadScaledBitmap(Uri.parse(uri));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main1);

        interstitialAd = createInterstitialAd();
        loadInterstitialAd();

        saveButton= findViewById(R.id.iv_save);
        backButton = findViewById(R.id.iv_Back);
        Display display = getWindowManager().getDefaultDisplay();

        screenWidth = display.getWidth();
        screenHeight = display.getHeight();

        Bitmap image = loadInputBitmap();
        // A failed decode closes the screen instead of building the editor.
        if(image == null) { finish(); return; }

        imageWidth = image.getWidth();
        imageHeight = image.getHeight();

        Log.d("swapface", "W " + imageWidth + " H " + imageHeight);

        RelativeLayout frameLayout = findViewById(R.id.fatlayout);
        faceEditorView = new FaceSwapView(this);
        faceEditorView.setLayoutParams(new ViewGroup.LayoutParams(screenWidth, screenHeight));

        Matrix matrix = new Matrix();
        // The scale makes the image exactly screen-wide, enlarging or shrinking it as needed. For
        // example, an 800-wide image on a 1080-wide screen scales by 1.35, and the height scales
        // by the same factor.
        float scale = (float)screenWidth / image.getWidth();
        matrix.setScale(scale, scale);
        Log.d("faceswap", "mainactivity scale " + scale);
        faceEditorView.setImage(Bitmap.createBitmap(image, 0, 0, image.getWidth(), image.getHeight(), matrix, true));
        frameLayout.addView(faceEditorView);

        LinearLayout swapButton = findViewById(R.id.swap);
        LinearLayout flipButton = findViewById(R.id.flip);
        LinearLayout rotateButton = findViewById(R.id.rotation);

        swapButton.setOnClickListener(toolbarClickListener);
        flipButton.setOnClickListener(toolbarClickListener);
        rotateButton.setOnClickListener(toolbarClickListener);

        SeekBar customSeekbar = findViewById(R.id.customseekbar);
        customSeekbar.setOnSeekBarChangeListener(new RotationSeekListener());

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Capture comes first, and it also crops the source image; the share screen opens
                // only after a successful write.
                if (saveBitmapToStorage(captureEditedBitmap())) {
                    startShareActivity();
                } else {
                    Toast.makeText(ScreenEditing.this, "Could not save the image", Toast.LENGTH_SHORT).show();
                }
            }
        });
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens MainActivity without finishing this screen, so this screen stays on the
                // back stack.
                Intent intent = new Intent(ScreenEditing.this,MainActivity.class);
                startActivity(intent);
            }
        });
    }

    /**
     * Maps seek bar progress to an angle offset by 90: progress 90 gives 0, and progress 0 gives
     * -90. The angle is sent to the view on every change, programmatic ones included, since
     * fromUser is ignored.
     */
    class RotationSeekListener implements SeekBar.OnSeekBarChangeListener{
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress,boolean fromUser) {
            faceEditorView.rotateSelected(progress - 90);
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            // -1 is treated as no face selected; the hint is only shown, and tracking still
            // proceeds.
            if( faceEditorView.getSelectedFace() == -1){
                Toast.makeText(ScreenEditing.this,"Please select face by touching it", Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {

        }
    }

    /**
     * Dispatches by view id. Flip and swap both set the rotation button clickable, and swap hides
     * the seek bar that the rotation button shows.
     */
    class ToolbarClickListener implements View.OnClickListener{

        @Override
        public void onClick(View v) {
            switch(v.getId()){
                case R.id.flip:
                    faceEditorView.cropAndAddFaces();
                    flipRotationLayout = findViewById(R.id.rotation);
                    flipRotationLayout.setClickable(true);
                    break;
                case R.id.swap:
                    // The interstitial is shown before confirmCrop runs, and only if it is already
                    // loaded.
                    showInterstitialAd();
                    faceEditorView.confirmCrop();
                    SeekBar customSeekBar = findViewById(R.id.customseekbar);
                    customSeekBar.setVisibility(View.GONE);
                    swapRotationLayout = findViewById(R.id.rotation);
                    swapRotationLayout.setClickable(true);
                    break;
                case R.id.rotation:
                    SeekBar seekBar = findViewById(R.id.customseekbar);
                    seekBar.setVisibility(View.VISIBLE);
                    break;
            }
        }
    }

    /**
     * A new second interstitial is requested on every resume, including the return from the share
     * screen, and it replaces any ad loaded earlier.
     */
    @Override
    protected void onResume() {
        super.onResume();
        loadFacebookAd();
    }
}
