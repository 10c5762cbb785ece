/*
 * Callbacks a matting video view uses to report playback start, playback end and errors.
 */
package com.calbetor.mattingviews;

public interface VideoMatingEvent {

    void startPlay();

    void endPlay();

    void error(String msg);
}
