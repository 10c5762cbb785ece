/*
 * Adapts this package's IStickerOperation to the one the shared sticker base expects, so callers
 * only deal with the local interface; the constructors pass straight through.
 */
package com.talletec.stickerview;

import android.content.Context;
import android.util.AttributeSet;

import java.util.Map;

/**
 * The matting stickers' base: the shared sticker (com.evlalor.stickerview.StickerView), reporting
 * to this package's IStickerOperation.
 */
public abstract class StickerView extends com.evlalor.stickerview.StickerView {

    public StickerView(Context context) {
        super(context);
    }

    public StickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public StickerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setStickerOperation(final IStickerOperation operation) {
        // Each callback is forwarded unchanged to the given operation; null clears the base's
        // listener instead of wrapping null.
        super.setStickerOperation(operation == null ? null : new com.evlalor.stickerview.IStickerOperation() {
            @Override
            public void onDelete() {
                operation.onDelete();
            }

            @Override
            public void onClip() {
                operation.onClip();
            }

            @Override
            public void onSelect(Map<String, Object> params) {
                operation.onSelect(params);
            }

            @Override
            public void onChangeEvent(Map<String, Object> params) {
                operation.onChangeEvent(params);
            }
        });
    }
}
