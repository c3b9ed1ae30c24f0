/*
 * Holds one banner's id, file id and picture URL, all set by the constructor.
 */
package com.tellaro.buddhas.tools;

public class BannerData {
    public int id;
    public int fileid;
    public String picurl;

    public BannerData(int id,int fileid,String picurl){
        this.id = id;
        this.fileid = fileid;
        this.picurl = picurl;
    }
}
