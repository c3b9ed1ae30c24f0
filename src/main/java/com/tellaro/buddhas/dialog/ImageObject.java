/*
 * Plain holder for one image shown by the viewer: its path, whether it is a local file, a loading
 * flag, and a selection flag the constructor always resets to false.
 */
package com.tellaro.buddhas.dialog;

public class ImageObject {

    //本地图片或者网络图片
    boolean isLocal = false;

    //加载图片
    boolean isLoader = false;

    //加载图片地址
    String imagePath = "";

    //是否选中
    boolean isSelect = false;

    public ImageObject(String path, boolean isloc, boolean isLoader) {
        this.isLocal = isloc;
        this.isLoader = isLoader;
        this.imagePath = path;
        this.isSelect = false;
    }

}
