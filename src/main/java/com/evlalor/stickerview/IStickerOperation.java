/*
 * Callbacks a sticker raises for delete, clip, select and change; select and change carry
 * parameter maps.
 */
package com.evlalor.stickerview;

import java.util.Map;

public interface IStickerOperation {

    //删除
    void onDelete();

    //裁剪
    void onClip();

    //选择
    void onSelect(Map<String, Object> params);

    void onChangeEvent(Map<String, Object> params);

}
