/*
 * Holds a category id, a title and an isdefault int, with no fragment attached.
 */
package com.tellaro.buddhas.tools;

public class TabPagesMenu {
    public int cateid;
    public String title;
    public int isdefault;

    public TabPagesMenu(int cateid, String title,int isdefault) {
        this.cateid = cateid;
        this.title = title;
        this.isdefault = isdefault;
    }
}
