package com.zallemex.videoplayer;

/**
 * What the user did with a player, reported to the listener set with
 * JCVideoPlayer.setJcUserAction together with the video's url, its screen and its setUp objects
 * (objects[0] is the title).
 */
public interface JCUserAction {

    public int ON_CLICK_START_ICON = 0;
    public int ON_CLICK_START_ERROR = 1;
    public int ON_CLICK_START_AUTO_COMPLETE = 2;
    public int ON_CLICK_PAUSE = 3;
    public int ON_CLICK_RESUME = 4;
    public int ON_SEEK_POSITION = 5;
    public int ON_AUTO_COMPLETE = 6;
    public int ON_ENTER_FULLSCREEN = 7;
    public int ON_QUIT_FULLSCREEN = 8;

    void onEvent(int type, String url, int screen, Object... objects);
}
