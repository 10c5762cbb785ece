/*
 * Callbacks a sticker fires on change or select, each with a parameter map, and on delete and
 * clip.
 */
package com.talletec.stickerview;

import java.util.Map;

public interface IStickerOperation {
    void onChangeEvent(Map<String,Object> params);
    void onDelete();
    void onClip();
    void onSelect(Map<String,Object> params);
}
