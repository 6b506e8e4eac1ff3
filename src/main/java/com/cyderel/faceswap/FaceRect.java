/*
 * Represents an editable oval crop region in source-image coordinates, with a handle on each edge.
 * hitTest on touch down records in boolean flags which handle, or the interior, was grabbed.
 * dragBy on each move acts on those flags, either resizing symmetrically about the centre or
 * shifting the whole rectangle. clearFlags on touch up resets the flags. FaceSwapView's static
 * handle bitmaps, view size and sourceImage must all be set before draw, hitTest or dragBy run.
 */
package com.cyderel.faceswap;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

public class FaceRect {
    boolean touched;
    float left;
    float top;
    float bottom;
    float right;
    boolean leftDrag;
    boolean rightDrag;
    boolean topDrag;
    boolean bottomDrag;
    boolean moving;

    public FaceRect(float left,float top,float right,float bottom){
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }
    int getWidth(){

        // Sizes are truncated to int because callers use them as pixel counts for cropping.
        return (int) (right - left);
    }
    int getHeight(){
        return (int) (bottom -top);
    }
    /**
     * The oval is inscribed in the rectangle, and each handle bitmap is centred on an edge
     * midpoint, the same points hitTest measures against.
     */
    void draw(Canvas canvas){
        Paint p = new Paint();
        p.setColor(Color.RED);
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(3f);
        canvas.drawOval(new RectF(left,top,right,bottom),p);
        canvas.drawBitmap(FaceSwapView.horizontalHandle,left - FaceSwapView.horizontalHandle.getWidth()/2,((top+bottom)/2) - FaceSwapView.horizontalHandle.getHeight()/2,null);
        canvas.drawBitmap(FaceSwapView.horizontalHandle,right - FaceSwapView.horizontalHandle.getWidth()/2,((top+bottom)/2) - FaceSwapView.horizontalHandle.getHeight()/2,null);
        canvas.drawBitmap(FaceSwapView.verticalHandle,((right+ left)/2) - FaceSwapView.verticalHandle.getWidth()/2,top - FaceSwapView.verticalHandle.getHeight()/2,null);
        canvas.drawBitmap(FaceSwapView.verticalHandle,((right+ left)/2) - FaceSwapView.verticalHandle.getWidth()/2,bottom - FaceSwapView.verticalHandle.getHeight()/2,null);

    }
    /**
     * Handles are tried in the order left, top, right, bottom. Each counts as hit when the touch
     * lies within the horizontal handle's height of that edge midpoint. The first hit sets its
     * flag and touched, then returns true. A touch strictly inside the rectangle but off every
     * handle sets moving, yet still returns false.
     */
    boolean hitTest(float touchX,float touchY){

        if(Math.sqrt(Math.pow(left-touchX,2) + Math.pow(((top+bottom)/2)-touchY,2)) <= FaceSwapView.horizontalHandle.getHeight()){
            leftDrag=true;
            touched = true;
        }else if(Math.sqrt(Math.pow(((left+right)/2)-touchX,2) + Math.pow(top-touchY,2)) <= FaceSwapView.horizontalHandle.getHeight()){
            topDrag =true;
            touched = true;
        }else if(Math.sqrt(Math.pow(right-touchX,2) + Math.pow(((top+bottom)/2)-touchY,2)) <= FaceSwapView.horizontalHandle.getHeight()){
            rightDrag = true;
            touched = true;
        }else if(Math.sqrt(Math.pow(((left+right)/2)-touchX,2) + Math.pow(bottom-touchY,2)) <= FaceSwapView.horizontalHandle.getHeight()){
            bottomDrag = true;
            touched = true;
        }else {
            if(touchX > left && touchX < right && touchY < bottom && touchY > top ){
                moving= true;
            }
            return false;
        }
        return true;

    }
    void dragBy(float dX,float dY){
        // Each handle drag moves the opposite edge by the same amount the other way, so the centre
        // stays fixed and the size changes by twice the delta. The guard keeps the width above the
        // handle width. Example: left 100, right 200, handle 20 and dX 30 give 160 < 180, so the
        // edges become 130 and 170; dX 45 is refused.
        if (leftDrag  && left + 2*dX< right-FaceSwapView.horizontalHandle.getWidth()){
            left+=dX;
            right-=dX;
        }else if(rightDrag  && right + 2*dX> left+FaceSwapView.horizontalHandle.getWidth()){
            right+=dX;
            left-=dX;
        }else if(bottomDrag  && bottom + 2*dY> top+FaceSwapView.horizontalHandle.getHeight()){
            top-=dY;
            bottom+=dY;
        }else if(topDrag  && top+FaceSwapView.horizontalHandle.getHeight()< bottom-2*dY){
            top+=dY;
            bottom-=dY;
        }

        // A move that would leave the view on one axis is applied only on the other axis; if both
        // axes would leave, nothing moves.
        if(moving){
            boolean restrictedX = false;
            boolean restrictedY = false;
            if(left+dX <0 || right+dX >= FaceSwapView.viewWidth)
                restrictedX = true;
            if(top+dY <=0 ||  bottom+dY >= FaceSwapView.viewHeight)
                restrictedY = true;
            if(!restrictedX && !restrictedY){
                left+=dX;
                right+=dX;
                top+=dY;
                bottom+=dY;
            }else if(!(restrictedX && restrictedY)){
                if(restrictedY){
                    left+=dX;
                    right+=dX;
                }else if(restrictedX){
                    top+=dY;
                    bottom+=dY;
                }
            }
        }
        /**
         * Error check
         */
        if(left < 0) {
            // Whichever branch ran, the edges are then clamped to the source image's bounds, since
            // confirmCrop cuts from that image.
            left = 0;
        }
        if(right > FaceSwapView.sourceImage.getWidth()) {
            right = FaceSwapView.sourceImage.getWidth();
        }
        if(top <= 0) {
            top = 0;
        }
        if(bottom > FaceSwapView.sourceImage.getHeight()){
            bottom = FaceSwapView.sourceImage.getHeight();
        }
    }
    /**
     * Called on touch up, so the next drag acts only on what the next hitTest grabs.
     */
    void clearFlags(){
        leftDrag = false;
        topDrag = false;
        rightDrag = false;
        bottomDrag = false;
        moving = false;
        touched = false;
    }

    public float getLeft() {
        return left;
    }

    public float getTop() {
        return top;
    }
}
