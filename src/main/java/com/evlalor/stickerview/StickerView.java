package com.evlalor.stickerview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.evlalor.sticker_plugin_view.R;

import java.util.HashMap;
import java.util.Map;

/**
 * A sticker the user can select, drag, scale and rotate, delete and mirror. The content comes from
 * getMainView(); delete, mirror and a scale/rotate handle sit on its corners. Gestures are reported
 * to the IStickerOperation: onSelect on touch, onChangeEvent at the end of a drag or of a handle
 * gesture (maps keyed by the KEY_ names), onDelete and onClip from the items.
 */
public abstract class StickerView extends FrameLayout {

    public static final String KEY_X = "x";
    public static final String KEY_Y = "y";
    public static final String KEY_WIDTH = "width";
    public static final String KEY_HEIGHT = "height";
    public static final String KEY_SCALE = "scale";
    public static final String KEY_ROTATION = "rotation";

    /**
     * Size of the corner items in dp. The main view is inset by half of it, so each item overlaps
     * a corner by half.
     */
    private static final int BUTTON_SIZE_DP = 24;

    private ImageView iv_delete;
    private ImageView iv_flip;
    private ImageView iv_scale;
    private IStickerOperation stickerOperation;
    private boolean isRotation = true;

    private float lastRawX, lastRawY, downRawX, downRawY;
    private boolean dragging;
    private float centerX, centerY, startDistance, startAngle, startScale, startRotation, lastScale;

    public StickerView(Context context) {
        super(context);
        init(context);
    }

    public StickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public StickerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /** The content the sticker wraps; called once, while the sticker is built. */
    public abstract View getMainView();

    private void init(Context context) {
        // For example, density 2 gives 48 px items and a 24 px inset.
        int size = (int) (BUTTON_SIZE_DP * context.getResources().getDisplayMetrics().density);
        LayoutParams mainParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        mainParams.setMargins(size / 2, size / 2, size / 2, size / 2);
        // getMainView runs inside the constructor, before a subclass's own fields are initialised,
        // so it must not rely on them. The main view is added first so the items draw over it.
        addView(getMainView(), mainParams);
        iv_delete = addItem(context, R.drawable.sticker_delete, "delete", size, Gravity.TOP | Gravity.START);
        iv_flip = addItem(context, R.drawable.sticker_flip, "flip", size, Gravity.TOP | Gravity.END);
        iv_scale = addItem(context, R.drawable.sticker_scale, "scale", size, Gravity.BOTTOM | Gravity.END);
        iv_delete.setOnClickListener(v -> {
            if (stickerOperation != null) {
                stickerOperation.onDelete();
            }
        });
        iv_flip.setOnClickListener(v -> {
            if (stickerOperation != null) {
                stickerOperation.onClip();
            }
        });
        // The handle consumes its own touches, so the sticker's drag never sees them.
        iv_scale.setOnTouchListener((v, event) -> onHandleTouch(event));
    }

    private ImageView addItem(Context context, int drawable, String description, int size, int gravity) {
        ImageView item = new ImageView(context);
        item.setImageResource(drawable);
        item.setContentDescription(description);
        addView(item, new LayoutParams(size, size, gravity));
        return item;
    }

    public void setStickerOperation(IStickerOperation stickerOperation) {
        this.stickerOperation = stickerOperation;
    }

    /** Whether the handle may rotate the sticker (it always scales it). */
    public void setIsRotation(boolean isRotation) {
        this.isRotation = isRotation;
    }

    /**
     * Shows (isShow true) or hides delete and the handle; the mirror item shows only when both
     * isShow and isShowFlip are true.
     */
    public void setControlItemsHidden(boolean isShow, boolean isShowFlip) {
        int visibility = isShow ? View.VISIBLE : View.GONE;
        iv_delete.setVisibility(visibility);
        iv_scale.setVisibility(visibility);
        iv_flip.setVisibility(isShow && isShowFlip ? View.VISIBLE : View.GONE);
    }

    /** Called while the handle scales the sticker; scaleUp tells the direction of the last step. */
    protected void onScaling(boolean scaleUp) {
    }

    /** Position, size, scale and rotation of the sticker, in its parent's pixels and degrees. */
    protected Map<String, Object> getStickerParams() {
        // The values are boxed: Float for position, scale and rotation, and Integer for width and
        // height. Width and height are the unscaled layout size. Only scaleX is reported, because
        // the handle keeps scaleY equal to it.
        Map<String, Object> params = new HashMap<>();
        params.put(KEY_X, getX());
        params.put(KEY_Y, getY());
        params.put(KEY_WIDTH, getWidth());
        params.put(KEY_HEIGHT, getHeight());
        params.put(KEY_SCALE, getScaleX());
        params.put(KEY_ROTATION, getRotation());
        return params;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // This runs before children and interception see the event, so the drag origin is recorded
        // and onSelect fires even when a child takes the tap.
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downRawX = lastRawX = event.getRawX();
            downRawY = lastRawY = event.getRawY();
            dragging = false;
            if (stickerOperation != null) {
                stickerOperation.onSelect(getStickerParams());
            }
        }
        return super.dispatchTouchEvent(event);
    }

    /** A child (such as an editable text) keeps taps; a move past the touch slop drags the sticker. */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Distance is measured in raw screen coordinates from the down point, so the sticker
        // moving does not change it. Once dragging is true, interception stays on until the next
        // down.
        if (event.getActionMasked() == MotionEvent.ACTION_MOVE && !dragging
                && Math.hypot(event.getRawX() - downRawX, event.getRawY() - downRawY)
                > ViewConfiguration.get(getContext()).getScaledTouchSlop()) {
            dragging = true;
        }
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                // Raw deltas are used because view-local coordinates shift as the view moves under
                // the finger.
                setX(getX() + event.getRawX() - lastRawX);
                setY(getY() + event.getRawY() - lastRawY);
                lastRawX = event.getRawX();
                lastRawY = event.getRawY();
                // Moves that reach here directly count as a drag even inside the touch slop.
                dragging = true;
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // A tap with no movement sends no onChangeEvent.
                if (dragging && stickerOperation != null) {
                    stickerOperation.onChangeEvent(getStickerParams());
                }
                dragging = false;
                break;
            default:
                break;
        }
        return true;
    }

    /** The handle scales the sticker about its centre by the finger's distance, and turns it by its angle. */
    private boolean onHandleTouch(MotionEvent event) {
        // Uses the centre stored at the last down, so these values are only meaningful after one.
        float dx = event.getRawX() - centerX;
        float dy = event.getRawY() - centerY;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Stops this view and its parents from intercepting, so the handle gesture is not
                // taken as a drag.
                requestDisallowInterceptTouchEvent(true);
                int[] location = new int[2];
                ((View) getParent()).getLocationOnScreen(location);
                // Screen coordinates, to match getRawX and getRawY. With the default pivot at the
                // centre, scaling and rotation do not move this point.
                centerX = location[0] + getX() + getWidth() / 2f;
                centerY = location[1] + getY() + getHeight() / 2f;
                // Recomputed here because the values above used the previous gesture's centre.
                dx = event.getRawX() - centerX;
                dy = event.getRawY() - centerY;
                startDistance = (float) Math.hypot(dx, dy);
                startAngle = (float) Math.toDegrees(Math.atan2(dy, dx));
                startScale = lastScale = getScaleX();
                startRotation = getRotation();
                break;
            case MotionEvent.ACTION_MOVE:
                // A down exactly on the centre gives distance 0, and scaling is then skipped to
                // avoid dividing by zero.
                if (startDistance > 0) {
                    // For example, startScale 1 with a start distance of 100 and a current
                    // distance of 150 gives 1.5.
                    float scale = startScale * (float) Math.hypot(dx, dy) / startDistance;
                    setScaleX(scale);
                    setScaleY(scale);
                    for (View item : new View[]{iv_delete, iv_flip, iv_scale}) {
                        // Counter-scaled so the items keep their on-screen size. Scale 1.5 gives
                        // them about 0.667.
                        item.setScaleX(1 / scale);
                        item.setScaleY(1 / scale);
                    }
                    onScaling(scale > lastScale);
                    lastScale = scale;
                }
                if (isRotation) {
                    // For example, startRotation 10 with a start angle of 0 and a finger at 90
                    // gives 100. atan2 wraps at ±180, so the value can jump by 360 with no visible
                    // change.
                    setRotation(startRotation + (float) Math.toDegrees(Math.atan2(dy, dx)) - startAngle);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (stickerOperation != null) {
                    // Sent on every handle release, even one without movement, unlike the drag.
                    stickerOperation.onChangeEvent(getStickerParams());
                }
                break;
            default:
                break;
        }
        return true;
    }
}
