/*
 * Shows a source image in a fixed-size view and lets the user swap two faces in it. setImage runs
 * face detection and places two oval crop rectangles, which touches then resize or move.
 * confirmCrop or cropAndAddFaces cuts each rectangle's region, masks it, and adds it as a FaceItem
 * at the other rectangle's position. Both then switch to cut mode, where touches select and drag
 * faces, pinches scale them and rotateSelected turns them. Static image, handle and size fields
 * are shared with FaceRect and FaceItem, which read them directly.
 */
package com.cyderel.faceswap;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.media.FaceDetector;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.Toast;

import java.util.ArrayList;

public class FaceSwapView extends View{
    Context context;
    /**
     * These are static so FaceItem and FaceRect can read the image, the handle bitmaps and the
     * measured size without a reference to the view. The last view initialized or measured sets
     * them.
     */
    static Bitmap sourceImage;
    static Bitmap launcherBitmap;
    static Bitmap verticalHandle;
    static Bitmap horizontalHandle;
    static float viewWidth;
    static float viewHeight;
    float touchX;
    float touchY;
    int selectedRect=-1;
    ArrayList<FaceItem> faceItems = new ArrayList<FaceItem>();
    ScaleGestureDetector scaleDetector;
    int placeholderResId = R.mipmap.ic_launcher;

    /**
     * Crop rectangles for the editing step: confirmCrop and cropAndAddFaces read indices 0 and 1,
     * then empty the list.
     */
    ArrayList<FaceRect> cropRects = new ArrayList<>();
    /**
     * Running product of pinch factors, kept within [0.5, 2] and shared by every face item rather
     * than stored per item.
     */
    float scaleFactor = 1;
    /**
     * Variables for Cutmode!
     */
    boolean cutMode;
    /**
     * Index of the face item hit by the last touch down in cut mode, or -1 if none was hit.
     */
    int selectedFace =-1;

    public FaceSwapView(Context context){
        super(context);
        initialize(context);
    }

    /**
     * The mask is stretched to the source size and drawn first. The source is then drawn with
     * SRC_IN, so its pixels survive only where the mask is opaque, and the output is a new
     * ARGB_8888 bitmap of the same size.
     */
    Bitmap applyMask(Bitmap src){
        Bitmap mask = BitmapFactory.decodeResource(this.getResources(),R.drawable.facemask);

        Bitmap result = Bitmap.createBitmap(src.getWidth(), src.getHeight(),Bitmap.Config.ARGB_8888);
        Canvas mCanvas = new Canvas(result);
        mCanvas.drawBitmap(Bitmap.createScaledBitmap(mask,src.getWidth(),src.getHeight(),true), 0, 0, null);
        Paint paint = new Paint();
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        mCanvas.drawBitmap(src, 0, 0, paint);

        return result;
    }

    /**
     * Leaves cutMode unchanged, so in cut mode it deselects the faces and otherwise it hides the
     * crop rectangles.
     */
    void resetSelection(){
        for(int i=0;i<faceItems.size();i++){
            faceItems.get(i).setSelected(false);
        }
        cropRects.clear();

        invalidate();
    }
    /**
     * Sets an absolute angle, not an increment, and only on the face chosen by the last touch
     * down.
     */
    void rotateSelected(float degrees){
        if(cutMode){
            if(selectedFace!=-1){
                faceItems.get(selectedFace).setRotation(degrees);
                invalidate();
            }
        }
    }

    /**
     * Must run before any drawing or touch handling, because FaceRect reads the handle bitmaps
     * loaded here. The source starts as a placeholder until setImage replaces it.
     */
    void initialize(Context context){
        this.context = context;
        sourceImage = BitmapFactory.decodeResource(context.getResources(), placeholderResId);
        launcherBitmap = BitmapFactory.decodeResource(context.getResources(), placeholderResId);
        verticalHandle = BitmapFactory.decodeResource(context.getResources(),R.drawable.vertical_scroll);
        horizontalHandle = BitmapFactory.decodeResource(context.getResources(),R.drawable.horizontal_scroll);
        scaleDetector = new ScaleGestureDetector(context,new ScaleListener());
    }
    /**
     * In cut mode this swaps the pictures of face items 0 and 1. Otherwise it needs exactly the
     * two crop rectangles and builds the first pair of face items from them.
     */
    void confirmCrop(){
        if(cutMode){
            // Item 0's bitmap is kept before it is replaced, because item 1's new bitmap is scaled
            // from it, to item 1's size, which is still unchanged at that point.
            Bitmap bitmap = faceItems.get(0).getBitmap();
            faceItems.get(0).setBitmap(Bitmap.createScaledBitmap(faceItems.get(1).getBitmap(),bitmap.getWidth(),bitmap.getHeight(),true));
            faceItems.get(1).setBitmap(Bitmap.createScaledBitmap(bitmap,faceItems.get(1).getBitmap().getWidth(),faceItems.get(1).getBitmap().getHeight(),true));
        }else {
            // The origin is clamped to at least 0, and the size is cut back so the region ends
            // inside the image. Example: left 900 and width 200 on a 1000-wide image give w1 =
            // 100.
            int X = (int)cropRects.get(1).getLeft() > 0 ? (int)cropRects.get(1).getLeft() :0;
            int Y = (int)cropRects.get(1).getTop() > 0 ? (int)cropRects.get(1).getTop() : 0;
            int w = cropRects.get(1).getWidth();
            int w1 = ((int)cropRects.get(1).getLeft() + w <= sourceImage.getWidth() ? cropRects.get(1).getWidth() : sourceImage.getWidth() - (int)cropRects.get(1).getLeft());
            int h =  (int)cropRects.get(1).getHeight();
            int h1 = ((int)cropRects.get(1).getTop() + h <= sourceImage.getHeight() ? cropRects.get(1).getHeight() : sourceImage.getHeight() - (int)cropRects.get(1).getTop());
            // The region from rectangle 1 is placed at rectangle 0's top-left, and the next item
            // does the reverse, which performs the swap.
            faceItems.add(new FaceItem(applyMask(Bitmap.createBitmap(sourceImage,X,Y,w1,h1)),cropRects.get(0).getLeft(),cropRects.get(0).getTop()));

             X = (int)cropRects.get(0).getLeft() > 0 ? (int)cropRects.get(0).getLeft() :0;
             Y = (int)cropRects.get(0).getTop() > 0 ? (int)cropRects.get(0).getTop() : 0;
             w = cropRects.get(0).getWidth();
             w1 = ((int)cropRects.get(0).getLeft() + w <= sourceImage.getWidth() ? cropRects.get(0).getWidth() : sourceImage.getWidth() - (int)cropRects.get(0).getLeft());
             h =  (int)cropRects.get(0).getHeight();
             h1 = ((int)cropRects.get(0).getTop() + h <= sourceImage.getHeight() ? cropRects.get(0).getHeight() : sourceImage.getHeight() - (int)cropRects.get(0).getTop());
             faceItems.add(new FaceItem(applyMask(Bitmap.createBitmap(sourceImage,X,Y,w1,h1)),cropRects.get(1).getLeft(),cropRects.get(1).getTop()));
          cropRects.clear();
        }
        // Cut mode is entered even when it was already set, so later touches act on face items
        // rather than rectangles.
        cutMode = true;
        invalidate();
    }
    /**
     * Does the same cutting as confirmCrop but also passes each masked face through
     * BitmapUtils.applyFilter. In cut mode it instead filters only the selected face's current
     * picture.
     */
    void cropAndAddFaces(){

        if(!cutMode){
            int X = (int)cropRects.get(1).getLeft() > 0 ? (int)cropRects.get(1).getLeft() :0;
            int Y = (int)cropRects.get(1).getTop() > 0 ? (int)cropRects.get(1).getTop() : 0;
            int w = cropRects.get(1).getWidth();
            int w1 = ((int)cropRects.get(1).getLeft() + w <= sourceImage.getWidth() ? cropRects.get(1).getWidth() : sourceImage.getWidth() - (int)cropRects.get(1).getLeft());
            int h =  (int)cropRects.get(1).getHeight();
            int h1 = ((int)cropRects.get(1).getTop() + h <= sourceImage.getHeight() ? cropRects.get(1).getHeight() : sourceImage.getHeight() - (int)cropRects.get(1).getTop());
            faceItems.add(new FaceItem(BitmapUtils.applyFilter(applyMask(Bitmap.createBitmap(sourceImage,X,Y,w1,h1))),cropRects.get(0).getLeft(),cropRects.get(0).getTop()));
            X = (int)cropRects.get(0).getLeft() > 0 ? (int)cropRects.get(0).getLeft() :0;
            Y = (int)cropRects.get(0).getTop() > 0 ? (int)cropRects.get(0).getTop() : 0;
            w = cropRects.get(0).getWidth();
            w1 = ((int)cropRects.get(0).getLeft() + w <= sourceImage.getWidth() ? cropRects.get(0).getWidth() : sourceImage.getWidth() - (int)cropRects.get(0).getLeft());
            h =  (int)cropRects.get(0).getHeight();
            h1 = ((int)cropRects.get(0).getTop() + h <= sourceImage.getHeight() ? cropRects.get(0).getHeight() : sourceImage.getHeight() - (int)cropRects.get(0).getTop());
            faceItems.add(new FaceItem(BitmapUtils.applyFilter(applyMask(Bitmap.createBitmap(sourceImage,X,Y,w1,h1))),cropRects.get(1).getLeft(),cropRects.get(1).getTop()));
            cropRects.clear();
        }else {
            if(selectedFace!=-1)
            faceItems.get(selectedFace).setBitmap(BitmapUtils.applyFilter(faceItems.get(selectedFace).getBitmap()));
            else{
                // With no face selected, nothing changes except the toast.
                Toast.makeText(context,"Please select face by touching it",Toast.LENGTH_SHORT).show();
            }
        }

        cutMode =true;
        invalidate();
    }
    boolean isCutMode(){
        return cutMode;
    }
    int getSelectedFace(){
        return selectedFace;
    }

    /**
     * The source is drawn unscaled at the origin, so image and view coordinates coincide. That is
     * why crop rectangles from detection can be cut from sourceImage directly.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if(sourceImage!=null) {
            canvas.drawBitmap(sourceImage, 0, 0, null);
        }
        if(cutMode){
            for(int i=0;i<faceItems.size();i++){
                faceItems.get(i).draw(canvas);
            }
        }else {
            for (int i=0;i<cropRects.size();i++){
                cropRects.get(i).draw(canvas);
            }
        }
    }

    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // Example: two steps of 1.5 give 2.25, which is clamped to 2.
            scaleFactor *= detector.getScaleFactor();

            // Don't let the object get too small or too large.
            scaleFactor = Math.max(0.5f, Math.min(scaleFactor, 2.0f));
            // Only the first selected item is scaled, and the factor is applied absolutely, so a
            // newly selected item jumps to the current shared value.
            if(cutMode){
                for(int i=0;i<faceItems.size();i++){
                    if(faceItems.get(i).isSelected()){
                        faceItems.get(i).setScale(scaleFactor);
                        invalidate();
                        return true;
                    }
                }
            }
            return true;

        }
    }


    /**
     * The measure specs are ignored and the size is always the screen width by 80% of the screen
     * height, read from ScreenEditing. For example, 1080x1920 gives 1080x1536. The same size is
     * published for the clamping in FaceItem and FaceRect.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        Log.d("check", "FaceSwapView onMeasure() " +widthMeasureSpec+","+heightMeasureSpec);

        setMeasuredDimension(ScreenEditing.screenWidth,(int)(ScreenEditing.screenHeight*0.8));
        viewWidth = ScreenEditing.screenWidth;
        viewHeight = (float)(ScreenEditing.screenHeight*0.8);

    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // The scale detector sees every event first, so a pinch both scales the selection and
        // arrives as moves below.
        scaleDetector.onTouchEvent(event);
        switch (event.getAction()){
            case MotionEvent.ACTION_DOWN:
                touchX = event.getX();
                touchY = event.getY();
                if(cutMode){
                    // selectAt sets each item's flag from its own hit test. The first hit wins,
                    // every other item is deselected, and returning true keeps later move events
                    // coming.
                    for(int j=0;j<faceItems.size();j++){
                        faceItems.get(j).selectAt(touchX,touchY);
                        if(faceItems.get(j).isSelected()){
                            selectedFace =j;
                            for(int i=0;i<faceItems.size();i++){
                                if(i!=selectedFace){
                                    faceItems.get(i).setSelected(false);
                                }
                            }
                            return true;
                        }
                    }
                    selectedFace =-1 ;
                    Log.d("faceswap","selected face " +selectedFace);
                    return true;

                }
                // Each rectangle records its own grabbed handle or interior, and the flags remain
                // until touch up.
                for(int i=0;i<cropRects.size();i++){
                    cropRects.get(i).hitTest(touchX,touchY);
                }
                return true;
            case MotionEvent.ACTION_MOVE:
                if(cutMode){
                    // Moves use the distance from the last recorded touch, so each step is
                    // incremental.
                    for(int j=0;j<faceItems.size();j++){
                        if(faceItems.get(j).isSelected()){
                            Log.d("FaceSwap","selected "+j);
                            faceItems.get(j).translate(event.getX() - touchX,event.getY() - touchY);
                        }
                    }

                }else{
                    // Every rectangle is given the delta, but dragBy changes only a rectangle
                    // whose flags were set on touch down.
                    for(int j=0;j<cropRects.size();j++){
                        cropRects.get(j).dragBy(event.getX() - touchX,event.getY() - touchY);
                    }
                    if(selectedRect!=-1){
                        cropRects.get(selectedRect).dragBy(event.getX() - touchX,event.getY() - touchY);
                    }
                }

                // The reference point is updated after each move so the next delta counts only new
                // motion.
                touchX = event.getX();
                touchY = event.getY();
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
                if(!cutMode){
                    for(int j=0;j<cropRects.size();j++){
                        cropRects.get(j).clearFlags();
                    }
                }
                touchX = event.getX();
                touchY = event.getY();
                invalidate();
                break;
        }

        // Down events return true above; move and up events fall through to the base View
        // handling.
        return super.onTouchEvent(event);
    }

    /**
     * Replaces the source image and adds crop rectangles without clearing existing ones. The
     * detector is asked for at most two faces, found on the bitmap that
     * BitmapUtils.prepareForDetection returns.
     */
    void setImage(Bitmap bitmap){
        System.gc();
        sourceImage = bitmap;
       Bitmap detectionBitmap = BitmapUtils.prepareForDetection(bitmap);
        FaceDetector.Face[] faces = new FaceDetector.Face[2];
        FaceDetector faceDetector = new FaceDetector(detectionBitmap.getWidth(), detectionBitmap.getHeight(), 2);
        int facesDetected = faceDetector.findFaces(detectionBitmap, faces);
        System.gc();
        Log.d("FaceSwap", "No. of facedetected "+facesDetected);
        if (facesDetected >= 2) {
            FaceDetector.Face face1 = faces[0];
            PointF midpoint1 = new PointF();
            face1.getMidPoint(midpoint1);
            float eyeDistance1 = face1.eyesDistance();
            Log.d("FaceSwap","eye distance "+eyeDistance1);
            Log.d("FaceSwap", "face confidence  "+face1.confidence());

            float centerX1 = midpoint1.x;
            float centerY1 = midpoint1.y;

            FaceDetector.Face face2 = faces[1];
            PointF midpoint2 = new PointF();
            face2.getMidPoint(midpoint2);
            float eyeDistance2 = face2.eyesDistance();
            Log.d("FaceSwap","eye distance "+eyeDistance2);
            Log.d("FaceSwap", "face confidence  "+face2.confidence());

            float centerX2 = midpoint2.x;
            float centerY2 = midpoint2.y;

            float x = centerX1 < centerX2 ? centerX1-2*eyeDistance1 : centerX2-2*eyeDistance2;
            x = x > 0 ? x : 0;
            float y = centerY1 < centerY2 ? centerY1-2*eyeDistance1 : centerY2-2*eyeDistance2;
            y = y > 0 ? y : 0;
            float mw = centerX1 > centerX2 ? centerX1+2*eyeDistance1 : centerX2+2*eyeDistance2;
            mw = mw> sourceImage.getWidth() ? sourceImage.getWidth() : mw;
            float w = mw - x;
            float h = (viewHeight*w)/viewWidth;
            h = (h + y) < sourceImage.getHeight() ?  h : sourceImage.getHeight() - y;
            Matrix matrix = new Matrix();
            float scaleX = sourceImage.getWidth()/w;
            float scaleY = sourceImage.getHeight()/h;
            matrix.setScale(scaleX,scaleY);
            Log.d("FaceSwap","original image old W "+bitmap.getWidth()+" H "+bitmap.getHeight());
            Log.d("FaceSwap","original image new X "+x+" Y "+y+" W "+w+" H "+h);


            // Each rectangle is ±1 eye distance wide and ±1.7 tall around the face centre, in the
            // image's own coordinates, as the image is drawn and cut unscaled. Example: centre
            // (300, 400) and eye distance 50 give (250, 315, 350, 485).
            cropRects.add(new FaceRect(centerX1-eyeDistance1, centerY1-1.7f*eyeDistance1, centerX1+eyeDistance1, centerY1+1.7f*eyeDistance1));

            cropRects.add(new FaceRect(centerX2-eyeDistance2, centerY2-1.7f*eyeDistance2, centerX2+eyeDistance2, centerY2+1.7f*eyeDistance2));
            invalidate();
        }else if(facesDetected==1){
            FaceDetector.Face face1 = faces[0];
            PointF midpoint1 = new PointF();
            face1.getMidPoint(midpoint1);
            float eyeDistance1 = face1.eyesDistance();
            Log.d("FaceSwap","eye distance "+eyeDistance1);
            Log.d("FaceSwap", "face confidence  "+face1.confidence());

            float centerX1 = midpoint1.x;
            float centerY1 = midpoint1.y;

            // With one face, the first rectangle surrounds it and the second takes the same
            // default left region that is used when no face is found.
            cropRects.add(new FaceRect(centerX1-eyeDistance1, (float) (centerY1-eyeDistance1*1.7), centerX1+eyeDistance1, (float) (centerY1+eyeDistance1*1.7)));
            Log.d("faceswap","view W "+viewWidth+" H "+viewHeight);
            float x = sourceImage.getWidth()*0.1f;
            float y = sourceImage.getHeight()*0.45f;
            float w = viewHeight*0.7f;

            Log.d("faceswap","rectangle "+(viewWidth*0.1f)+" "+x+" "+y+" "+w);
            cropRects.add(new FaceRect(sourceImage.getWidth()*0.1f, sourceImage.getHeight()*0.1f, sourceImage.getWidth()*0.45f, sourceImage.getHeight()*0.7f));
            invalidate();

        }else{
            // Two defaults split the image left and right: on a 1000x800 image they are (100, 80,
            // 450, 560) and (600, 80, 900, 560).
            cropRects.add(new FaceRect(sourceImage.getWidth()*0.1f, sourceImage.getHeight()*0.1f, sourceImage.getWidth()*0.45f, sourceImage.getHeight()*0.7f));
            cropRects.add(new FaceRect(sourceImage.getWidth()*0.6f, sourceImage.getHeight()*0.1f, sourceImage.getWidth()*0.9f, sourceImage.getHeight()*0.7f));
            invalidate();

        }
    }
}
