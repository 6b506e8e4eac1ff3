/*
 * Holds one movable face picture and draws it rotated and scaled about its centre, with a white
 * border while it is selected. The owning view calls selectAt on touch down, translate while
 * dragging, setScale and setRotation from gestures, and draw on every frame. translate clamps the
 * centre to the view size held in FaceSwapView's static fields, so that view must have been
 * measured first.
 */
package com.cyderel.faceswap;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.Log;

public class FaceItem {
    Bitmap bitmap;
    float scale=1;
    boolean selected;
    float rotation;
    float centerX;
    float centerY;
    float offsetX;
    float offsetY;

    Matrix matrix;
    Paint bitmapPaint;
    public Bitmap getBitmap() {
        return bitmap;
    }

    Paint borderPaint;
    /**
     * The centre starts at the offset plus half the bitmap size, so the unscaled top-left corner
     * sits at the offset. For example, a 100x80 bitmap at offset (20, 30) gets its centre at (70,
     * 70).
     */
    FaceItem(Bitmap bitmap , float offsetX, float offsetY){
        this.bitmap = bitmap;
        this.offsetX = offsetX;
        this.offsetY=offsetY;
        centerX = bitmap.getWidth()*0.5f + offsetX;
        centerY = bitmap.getHeight()*0.5f + offsetY;
        matrix = new Matrix();
        borderPaint = new Paint();
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setColor(Color.WHITE);
        borderPaint.setAntiAlias(true);
    }
    public void setScale(float scaleFactor) {
        scale = scaleFactor;
        Log.d("FaceSwap","scaleFactor "+scaleFactor);
    }

    void selectAt(float touchX,float touchY){
        selected =containsPoint(touchX, touchY);
        Log.d("FaceSwap","selected "+selected);
    }
    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }


    /**
     * Rotation and scale are both applied about the centre inside save/restore. The border drawn
     * after the bitmap therefore gets the same transform, and items drawn later are unaffected.
     */
    void draw(Canvas canvas){
        canvas.save();
        canvas.rotate(rotation, centerX, centerY);
        canvas.scale(scale, scale, centerX, centerY);
        canvas.drawBitmap(bitmap, (float) (centerX - bitmap.getWidth() * 0.5),(float) ( centerY - bitmap.getHeight() * 0.5), bitmapPaint);
        if(selected) {
            canvas.drawRect((float) (centerX - bitmap.getWidth() * 0.5),(float) ( centerY - bitmap.getHeight() * 0.5), (float) (centerX + bitmap.getWidth() * 0.5), (float) (centerY + bitmap.getHeight() * 0.5), borderPaint);
        }
        canvas.restore();
    }
    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public void setRotation(float rotation) {
        this.rotation = rotation;
    }
    void translate(float dX,float dY){
        Log.d("FaceSwap","dx " + dX+" dy "+dY);
        centerX +=dX;
        centerY +=dY;
        // Only the centre is clamped, not the edges, so up to half the picture can lie outside the
        // view.
        centerX =  centerX <0 ? 0:centerX>FaceSwapView.viewWidth ? FaceSwapView.viewWidth : centerX;
        centerY = centerY<0 ? 0 : centerY>FaceSwapView.viewHeight ? FaceSwapView.viewHeight : centerY;
    }

    public boolean isSelected() {
        return selected;
    }

    /**
     * Tests the box scaled about the centre without its rotation, and points on an edge count as
     * outside. With width 100, scale 2 and centreX 200, only x in (100, 300) passes.
     */
    boolean containsPoint(float touchX,float touchY){

        if(touchX <= (centerX-(bitmap.getWidth()*scale)*0.5) || touchX >= (centerX+(bitmap.getWidth()*scale)*0.5)){
            return false;
        }if(touchY <= (centerY-(bitmap.getHeight()*scale)*0.5) || touchY >= (centerY+(bitmap.getHeight()*scale)*0.5))
            return false;
        return true;
    }
}
