/*
 * Adds two action codes, 101 and 102, to those inherited from JCUserAction.
 */
package com.zallemex.videoplayer;

public interface JCUserActionStandard extends JCUserAction {

    public int ON_CLICK_START_THUMB = 101;
    public int ON_CLICK_BLANK = 102;


}
