/*
 * Pairs a category id, a title and an isdefault int with a fragment. Which fragment is set depends
 * on the constructor called: the plain Fragment, the ScrollAbleFragment, or neither.
 */
package com.tellaro.buddhas.tools;

import androidx.fragment.app.Fragment;

import com.tellaro.buddhas.ScrollAbleFragment;

public class TabMenu {
    public int cateid;
    public String menuTitle;
    public int isdefault;
    public Fragment menuFragment;
    public ScrollAbleFragment scrollFragment;
    /**
     * Leaves scrollFragment null. The second constructor leaves menuFragment null, and the third
     * leaves both null.
     */
    public TabMenu(int cateid, String menuTitle, int isdefault, Fragment menuFragment) {
        this.cateid = cateid;
        this.menuTitle = menuTitle;
        this.isdefault = isdefault;
        this.menuFragment = menuFragment;
    }
    public TabMenu(int cateid, String menuTitle, int isdefault, ScrollAbleFragment scrollFragment) {
        this.cateid = cateid;
        this.menuTitle = menuTitle;
        this.isdefault = isdefault;
        this.scrollFragment = scrollFragment;
    }
    public TabMenu(int cateid, String menuTitle, int isdefault) {
        this.cateid = cateid;
        this.menuTitle = menuTitle;
        this.isdefault = isdefault;
    }
}
