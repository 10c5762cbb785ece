/* Stand-in for EasyWindow (com.hjq.window, not served): a small working replacement over the app's WindowManager, written from its callers here. */
package com.hjq.window.draggable;

import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;

import com.hjq.window.EasyWindow;

/**
 * Lets the finger drag a window; on release it springs back to the nearer side edge
 * (ORIENTATION_HORIZONTAL) or top/bottom edge (ORIENTATION_VERTICAL). A touch that does not move is a click.
 */
public class SpringDraggable {
    public static final int ORIENTATION_HORIZONTAL = 0;
    public static final int ORIENTATION_VERTICAL = 1;

    private final int orientation;
    private float downX, downY;
    private int startX, startY;
    private boolean moved;

    public SpringDraggable(int orientation) {
        this.orientation = orientation;
    }

    @SuppressLint("ClickableViewAccessibility")
    public void start(EasyWindow<?> window) {
        View view = window.getContentView();
        WindowManager.LayoutParams params = window.getWindowParams();
        int slop = ViewConfiguration.get(view.getContext()).getScaledTouchSlop();
        view.setOnTouchListener((v, event) -> {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN: {
                    // From here on the window is placed from the top left corner of the screen.
                    int[] location = new int[2];
                    v.getLocationOnScreen(location);
                    params.gravity = Gravity.TOP | Gravity.START;
                    startX = params.x = location[0];
                    startY = params.y = location[1];
                    downX = event.getRawX();
                    downY = event.getRawY();
                    moved = false;
                    break;
                }
                case MotionEvent.ACTION_MOVE: {
                    float dx = event.getRawX() - downX;
                    float dy = event.getRawY() - downY;
                    moved |= Math.abs(dx) > slop || Math.abs(dy) > slop;
                    if (moved) {
                        params.x = startX + (int) dx;
                        params.y = startY + (int) dy;
                        window.update();
                    }
                    break;
                }
                case MotionEvent.ACTION_UP:
                    if (moved) {
                        springBack(window, v);
                    } else {
                        v.performClick();
                    }
                    break;
                default:
                    break;
            }
            return true;
        });
    }

    private void springBack(EasyWindow<?> window, View view) {
        WindowManager.LayoutParams params = window.getWindowParams();
        boolean horizontal = orientation == ORIENTATION_HORIZONTAL;
        int screen = horizontal ? view.getResources().getDisplayMetrics().widthPixels
                : view.getResources().getDisplayMetrics().heightPixels;
        int size = horizontal ? view.getWidth() : view.getHeight();
        int from = horizontal ? params.x : params.y;
        int to = from + size / 2 < screen / 2 ? 0 : screen - size;
        ValueAnimator animator = ValueAnimator.ofInt(from, to);
        animator.addUpdateListener(a -> {
            if (horizontal) {
                params.x = (int) a.getAnimatedValue();
            } else {
                params.y = (int) a.getAnimatedValue();
            }
            if (view.isAttachedToWindow()) {
                window.update();
            }
        });
        animator.start();
    }
}
