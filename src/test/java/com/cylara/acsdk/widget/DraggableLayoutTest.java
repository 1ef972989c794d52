/*
 * Checks how DraggableLayout tells a tap from a drag by how long the press lasts, moves itself
 * through its layout margins while dragging, stays inside its parent and snaps to the nearer side
 * on release. Each test places a 100x100 layout in a 1000x500 FrameLayout that is measured and
 * laid out by hand, so the margins can be checked against known sizes.
 */
package com.cylara.acsdk.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DraggableLayoutTest {

    private DraggableLayout layoutIn(FrameLayout parent) {
        DraggableLayout drag = new DraggableLayout(parent.getContext());
        parent.addView(drag, new FrameLayout.LayoutParams(100, 100));
        parent.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(500, View.MeasureSpec.EXACTLY));
        parent.layout(0, 0, 1000, 500);
        return drag;
    }

    private static MotionEvent ev(int action, float x, float y) {
        return MotionEvent.obtain(0, 0, action, x, y, 0);
    }

    @Test
    public void dragMovesWithinParentAndSnapsToNearerEdge() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        DraggableLayout drag = layoutIn(new FrameLayout(activity));

        assertFalse(drag.onInterceptTouchEvent(ev(MotionEvent.ACTION_DOWN, 50, 50)));
        drag.pressTime -= 200; // the press has lasted long enough to count as a drag
        // Moving from (50,50) to (650,2000) is a shift of 600 across and 1950 down; the left
        // margin takes the full 600.
        drag.onInterceptTouchEvent(ev(MotionEvent.ACTION_MOVE, 650, 2000));
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) drag.getLayoutParams();
        assertEquals(600, lp.leftMargin);
        assertEquals(400, lp.topMargin); // clamped to the parent's height less its own

        assertTrue(drag.onInterceptTouchEvent(ev(MotionEvent.ACTION_UP, 650, 2000)));
        // The layout's center at 600+50=650 lies past the parent's middle at 500, so the left
        // margin becomes 1000-100=900.
        assertEquals(900, lp.leftMargin); // past the middle: snapped to the right edge
    }

    @Test
    public void shortPressStaysATap() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        DraggableLayout drag = layoutIn(new FrameLayout(activity));

        // Without pressTime set back the press is too short to count as a drag, so the move
        // changes no margin and the up is not intercepted.
        drag.onInterceptTouchEvent(ev(MotionEvent.ACTION_DOWN, 50, 50));
        drag.onInterceptTouchEvent(ev(MotionEvent.ACTION_MOVE, 650, 50));
        assertFalse(drag.onInterceptTouchEvent(ev(MotionEvent.ACTION_UP, 650, 50)));
        assertEquals(0, ((FrameLayout.LayoutParams) drag.getLayoutParams()).leftMargin);
    }
}
