/* Stand-in for EasyWindow (com.hjq.window, not served): a small working replacement over the app's WindowManager, written from its callers here. */
package com.hjq.window;

import android.app.Application;
import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

import com.hjq.window.draggable.SpringDraggable;

import java.util.ArrayList;
import java.util.List;

/** A floating window: its content view added to the app's WindowManager above other apps. */
public class EasyWindow<X extends EasyWindow<?>> {

    public interface OnClickListener<V extends View> {
        void onClick(EasyWindow<?> easyWindow, V view);
    }

    private static final List<EasyWindow<?>> WINDOWS = new ArrayList<>();

    private final WindowManager windowManager;
    private final WindowManager.LayoutParams params = new WindowManager.LayoutParams();
    private View contentView;
    private SpringDraggable draggable;
    private OnClickListener<View> clickListener;
    private boolean showing;

    private EasyWindow(Application application) {
        windowManager = (WindowManager) application.getSystemService(Context.WINDOW_SERVICE);
        params.type = Build.VERSION.SDK_INT >= 26 ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                : WindowManager.LayoutParams.TYPE_PHONE;
        params.format = PixelFormat.TRANSLUCENT;
        params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
        params.width = WindowManager.LayoutParams.WRAP_CONTENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        params.gravity = Gravity.CENTER;
    }

    public static EasyWindow<?> with(Application application) {
        return new EasyWindow<>(application);
    }

    @SuppressWarnings("unchecked")
    private X self() {
        return (X) this;
    }

    public X setWidth(int width) {
        params.width = width;
        return self();
    }

    public X setHeight(int height) {
        params.height = height;
        return self();
    }

    public X setGravity(int gravity) {
        params.gravity = gravity;
        return self();
    }

    public X setYOffset(int y) {
        params.y = y;
        return self();
    }

    public X setContentView(View view) {
        contentView = view;
        return self();
    }

    public X setDraggable(SpringDraggable draggable) {
        this.draggable = draggable;
        return self();
    }

    public X setOnClickListener(OnClickListener<View> listener) {
        clickListener = listener;
        return self();
    }

    public View getContentView() {
        return contentView;
    }

    public WindowManager.LayoutParams getWindowParams() {
        return params;
    }

    /** Adds the content view as a window (or updates the shown one). */
    public X show() {
        if (clickListener != null) {
            contentView.setOnClickListener(v -> clickListener.onClick(this, v));
        }
        if (draggable != null) {
            draggable.start(this);
        }
        if (showing) {
            update();
        } else {
            windowManager.addView(contentView, params);
            showing = true;
            WINDOWS.add(this);
        }
        return self();
    }

    public void update() {
        windowManager.updateViewLayout(contentView, params);
    }

    /** Removes the window. */
    public void recycle() {
        if (showing) {
            windowManager.removeView(contentView);
            showing = false;
        }
        WINDOWS.remove(this);
    }

    /** Removes every window shown. */
    public static void recycleAll() {
        for (EasyWindow<?> window : new ArrayList<>(WINDOWS)) {
            window.recycle();
        }
    }
}
