// Stand-in for the Umeng share web page (com.umeng.socialize.media.UMWeb): holds what the app gives it.
package com.umeng.socialize.media;

public class UMWeb {
    String url;
    String title;
    String description;
    UMImage thumb;

    public UMWeb(String url) {
        this.url = url;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setThumb(UMImage thumb) {
        this.thumb = thumb;
    }
}
