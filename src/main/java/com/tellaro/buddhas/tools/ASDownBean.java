/*
 * Carries one downloadable item's metadata and progress as public fields. It is Serializable so it
 * can travel as an Intent extra to the download service. Identity rests on file_id alone: equals
 * and hashCode ignore every other field, so two beans with the same id match in collections
 * whatever their progress or state. clone makes a field-by-field copy through Object.clone.
 */
package com.tellaro.buddhas.tools;

import java.io.Serializable;

/**
 * 下载数据bean
 */
public class ASDownBean implements Serializable, Cloneable {

    //主键
    public String file_id;
    //文件类型
    public int file_type;
    public String file_name;
    //扩展名
    public String extname;
    //文件大小，字节计算
    public long file_size;
    //文件大小的  M格式
    public String file_format_size;
    //封面
    public String file_cover;
    //URL
    public String file_url;
    //锚点参数
    public String file_anchor;
    //文件生成时间
    public String file_date;

    public String book_encoding;

    public String file_introduction;
    //播放总长度
    public long seconds;
    public String time_str;
    //播放统计数
    public String play_num;
    //本地存放路径
    public String local_path;

    public String read_time;
    //下载状态
    public int downloadState = ASDownState.STATE_NONE;
    //是否为本地数据标识
    public int is_loader = 0;
    //是否为采集 标识
    public int is_collect = 0;

    /**
     * ASDataUtil stores this value in the down_file_size_ing column; a new bean starts at zero.
     */
    public long currentSize = 0;
    public String create_time;
    public String time_int;

    //访问时间
    public long access_time;

    //是否支持断点下载
    public boolean isSupportRange = true;

    //是否选择中
    public boolean isSelected = false;

    public boolean isLoader = false;

    @Override
    public String toString() {
        return "file_id='" + file_id +
                ", file_type=" + file_type +
                ", file_name=" + file_name +
                ", file_url=" + file_url +
                ", file_anchor=" + file_anchor +
                ", isSupportRange=" + isSupportRange +
                ", currentSize=" + currentSize +
                ", downloadState=" + downloadState + "}";
    }

    /**
     * Equality rests only on file_id.
     */
    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof ASDownBean)) {
            return false;
        }
        ASDownBean other = (ASDownBean) obj;
        // Two beans whose file_id is null count as equal.
        return file_id == null ? other.file_id == null : file_id.equals(other.file_id);
    }

    @Override
    public int hashCode() {
        // file_id must be set before a bean goes into a hash-based collection, because a null id
        // makes this call throw NullPointerException.
        return file_id.hashCode();
    }

    @Override
    protected Object clone() throws CloneNotSupportedException {
        return super.clone();
    }
}
