/*
 * Turns touches that land outside a dialog's content into outside touches for that dialog. The
 * listener stores the top-left corner of a rectangle given at construction and the window touch
 * slop. For each event, onTouch offsets the content view's bounds by that corner. An event outside
 * those bounds is copied, rewritten and handed to Dialog.onTouchEvent, whose result is returned;
 * an event inside returns false so normal view handling continues.
 */
package app.touch;

import android.app.Dialog;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * {@link View.OnTouchListener} for dialogs which forwards touches outside
 * the dialog content to the dialog as outside touches
 */
public class DialogOutsideTouchListener implements
        View.OnTouchListener {

    //reference to the dialog
    private final Dialog dialog;

    //x coordinates of top left corner
    private final int left;

    //y coordinate of top left corner
    private final int top;

    //system configured slop for touches
    private final int touchSlop;

    //instantiate
    public DialogOutsideTouchListener(final Dialog dialog, final Rect rectangle) {
        this.dialog = dialog;
        this.left = rectangle.left;
        this.top = rectangle.top;
        // Scaled window touch slop from the dialog's context; onTouch uses it to push rewritten
        // events past the window edge on older platforms.
        this.touchSlop = ViewConfiguration.get(dialog.getContext()).getScaledWindowTouchSlop();
    }

    @Override
    public boolean onTouch(final View view, final MotionEvent motionEvent) {
        //get the visible content of the dialog
        final View content = view.findViewById(android.R.id.content);
        //calculate the content bounds using the given location
        final int leftSide = this.left + content.getLeft();
        // Bounds are the content's position in its parent plus the stored corner. For example,
        // corner (100, 40) with content at (0, 0) sized 400x300 gives 100..500 by 40..340.
        // getX/getY are compared directly, so the rectangle must use the same coordinates as the
        // events.
        final int rightSide = leftSide + content.getWidth();
        final int topSide = this.top + content.getTop();
        final int bottomSide = topSide + content.getHeight();
        //check if touch happened outside of the content bounds
        final RectF bounds = new RectF(leftSide, topSide, rightSide, bottomSide);
        if(!bounds.contains(motionEvent.getX(), motionEvent.getY())) {
            //copy the event so it can be changed
            final MotionEvent outsideEvent = MotionEvent.obtain(motionEvent);
            //mark a released touch as an outside touch
            if(motionEvent.getAction() == MotionEvent.ACTION_UP) {
                outsideEvent.setAction(MotionEvent.ACTION_OUTSIDE);
            }
            //on older android versions
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                // Before Android P every outside event becomes ACTION_DOWN, replacing the
                // ACTION_OUTSIDE set above. It is then moved to (-slop-1, -slop-1), one pixel past
                // the slop from the window's corner.
                outsideEvent.setAction(MotionEvent.ACTION_DOWN);
                //move the location just beyond the touch slop, outside the window
                outsideEvent.setLocation(-this.touchSlop - 1, -this.touchSlop - 1);
            }
            //forward the event to the dialog
            view.performClick();
            // performClick runs first, so click listeners fire for every outside touch whether or
            // not the dialog consumes it.
            return this.dialog.onTouchEvent(outsideEvent);
        }
        //touch inside the dialog content is not handled here
        return false;
    }
}
