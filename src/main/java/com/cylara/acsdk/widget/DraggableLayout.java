/*
 * Lets a FrameLayout be dragged by finger inside its parent by rewriting its layout margins, and
 * snaps it to the left or right edge on release. Touch handling lives in onInterceptTouchEvent. A
 * down records the raw finger point and the time. A move that passes a time and distance threshold
 * turns on dragging and reads the allowed margin range from the parent's size, and each later move
 * shifts the margins by the finger delta. The layout params must be MarginLayoutParams, since
 * every margin step casts to them.
 */
package com.cylara.acsdk.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * 用于实现可拖动的 FrameLayout
 */
public class DraggableLayout extends FrameLayout {
    /**
     * Set only once a press has lasted over 100 ms and moved over 5 px; it decides whether the up
     * event is consumed.
     */
    public boolean dragging = false;

    public long pressTime = 0L;
    /**
     * These hold the last raw finger position rather than an offset, so each move can compute an
     * incremental delta from them.
     */
    public int fingerOffsetX = 0;
    public int fingerOffsetY = 0;
    public int offsetMaxX = 0; //X轴最大偏移
    public int offsetMaxY = 0; //Y轴最大偏移

    private void onActionDown(MotionEvent ev) {
        fingerOffsetX = (int) ev.getRawX();
        fingerOffsetY = (int) ev.getRawY();
        dragging = false;
        pressTime = System.currentTimeMillis();
    }

    private boolean onActionUp(MotionEvent ev) {
        if (dragging) {
            MarginLayoutParams mlp = (MarginLayoutParams) getLayoutParams();
            // 松手时吸附到较近的左边或右边
            mlp.leftMargin = mlp.leftMargin <= (offsetMaxX >> 1) ? 0 : offsetMaxX;
            setLayoutParams(mlp);
            // 强制重绘用于外观上的必要更新
            invalidate();
        }
        return dragging;
    }

    private void onActionMove(MotionEvent ev) {
        int x = (int) ev.getRawX();
        int y = (int) ev.getRawY();
        final long timeLast = System.currentTimeMillis() - pressTime; // 触屏多少时间// 首次滑动,更新边缘参数
        // Both the time and distance checks must pass, so a quick tap or a small jitter never
        // starts a drag and still reaches the children as a click.
        if (!dragging && timeLast > 100 && (Math.abs(x - fingerOffsetX) > 5 || Math.abs(y - fingerOffsetY) > 5)) {
            dragging = true;
            // Bounds are read once per drag, at its start, so the parent and the view must already
            // be laid out by then.
            updateBounds();
        }
        if (dragging) {
            // 移动到实际偏移位置
            moveBy(x - fingerOffsetX, y - fingerOffsetY);
            // 更新起始点, 相对位移增量
            fingerOffsetX = x;
            fingerOffsetY = y;
        }
    }

    private void moveBy(int offsetX, int offsetY) {
        MarginLayoutParams mlp = (MarginLayoutParams) getLayoutParams();
        mlp.leftMargin += offsetX;
        mlp.topMargin += offsetY; // 防出界
        // The zero floor is applied before the maximum. If the view is wider than its parent the
        // maximum is negative, so the min call wins and the margin goes negative.
        mlp.leftMargin = Math.max(mlp.leftMargin, 0);
        mlp.topMargin = Math.max(mlp.topMargin, 0);
        mlp.leftMargin = Math.min(mlp.leftMargin, offsetMaxX);
        mlp.topMargin = Math.min(mlp.topMargin, offsetMaxY);
        setLayoutParams(mlp);
        // 重绘
        invalidate();
    }

    private void updateBounds() {
        ViewGroup vg = (ViewGroup) getParent();
        // The maximum margin is the parent's free space; a 1080 px parent and a 200 px view give
        // 880.
        offsetMaxX = vg.getWidth() - getWidth();
        offsetMaxY = vg.getHeight() - getHeight();
    }

    // 拖动结束时拦截触摸事件，避免传递给子控件
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        boolean ret = false;
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                onActionDown(ev);
                break;
            case MotionEvent.ACTION_MOVE:
                onActionMove(ev);
                break;
            case MotionEvent.ACTION_UP:
                ret = onActionUp(ev);
                break;
        }
        // A true result comes only from an up that ends a drag. Down and move always fall through
        // to the default ViewGroup decision, so children keep receiving events during the drag.
        return ret ? ret : super.onInterceptTouchEvent(ev);
    }

    public DraggableLayout(Context ctx) {
        super(ctx);
    }

    public DraggableLayout(Context ctx, AttributeSet attrs) {
        super(ctx, attrs);
    }

    public DraggableLayout(Context ctx, AttributeSet attrs, int defStyle) {
        super(ctx, attrs, defStyle);
    }
}
