/*
 * Picks the animation to play for a gift shown in chat, and links downloaded .svga animation files
 * on external storage to the gift catalog. getGiftSvgaName tries three sources in order: a
 * downloaded file found by getGiftFileFromPath, then an .svga file at the root of the app assets,
 * then a fixed name per gift id from getGiftFlashName. A downloaded file is matched by a key built
 * from an entry's animate_type followed by RegHelper.md5_string of its file field.
 * getGiftNameFromPath reads that key from the file name with ".svga" removed. getCheckLocalFiles
 * uses the same key to write local paths into the catalog entries it is given.
 */
package com.tellaro.buddhas.utils;

import android.content.Context;
import android.content.res.AssetManager;
import android.text.TextUtils;

import com.tellaro.buddhas.App;
import com.tellaro.buddhas.tencent.GiftAnimObject;
import com.tellaro.buddhas.tencent.logic.TCChatEntity;
import com.tellaro.buddhas.tools.ConvertUtil;
import com.tellaro.buddhas.tools.GiftChildData;
import com.tellaro.buddhas.tools.GiftGroupData;
import com.tellaro.buddhas.tools.GiftThirdData;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Holds no state: every method is static, and the two lookup methods list the gift directory again
 * on each call.
 */
public class GiftUtils {

    /**
     * Looks only at the top level of the assets folder (the listing of ""), so an asset inside a
     * subfolder is never found. Each entry is compared with the trimmed name plus ".svga". Any
     * exception while listing or comparing is printed, and the result is then false.
     */
    private static boolean isFileExists(Context context, String filename) {
        AssetManager am = context.getAssets();
        String[] names;
        try {
            names = am.list("");
            for (int i = 0; i < names.length; i++) {
                if (names[i].equals(filename.trim()+".svga"))
                    return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Returns null only when the flow reaches getGiftFlashName and the gift id has no case there.
     * gift_type is passed unchanged to every lookup, so it decides both which downloaded file is
     * matched and whether the "hp" form of a name is used.
     */
    public static GiftAnimObject getGiftSvgaName(Context mContext, TCChatEntity entity, int gift_type, App app) {
        GiftAnimObject obj = null;
        // The version string is parsed with default 0. A missing, non-numeric or zero version
        // therefore skips both local lookups and goes straight to the mapping by id.
        if (ConvertUtil.convertToInt(entity.getGiftVersion(), 0) >= 1) {
            // getGiftFileFromPath calls equals on entity.getAnimateType(), so it is reached only
            // after this check shows the type is not empty.
            if (!TextUtils.isEmpty(entity.getAnimateType())) {
                //如果动画已下载
                if (getGiftFileFromPath(gift_type, entity, app, mContext) != null) {
                    // The lookup runs a second time here to get the value. Each call lists the
                    // gift directory and walks both gift lists again.
                    GiftFileData file_data = getGiftFileFromPath(gift_type, entity, app, mContext);
                    obj = new GiftAnimObject(entity.getIdentifier(), entity.getGiftId(), file_data.filePath);
                    // animType is set to 1 only on this downloaded-file path. The assets and
                    // id-based branches leave it as the constructor set it.
                    obj.animType = 1;
                }else {
                    //如果动画已在本地assets中
                    if (isFileExists(mContext, entity.getAnimateType())){
                        // The assets check above always tests animateType + ".svga", but the name
                        // stored here gets "hp" appended when gift_type is not 0. For example,
                        // type "abc" with gift_type 1 passes if "abc.svga" exists and stores the
                        // name "abchp".
                        obj = new GiftAnimObject(entity.getIdentifier(), entity.getGiftId(), gift_type == 0 ? entity.getAnimateType() : entity.getAnimateType()+"hp");
                    }else {
                        //否则按礼物id使用内置动画
                        obj = getGiftFlashName(entity, gift_type);
                    }
                }
            } else {
                // An empty animate type means no downloaded or asset file is tried, only the
                // mapping by id.
                obj = getGiftFlashName(entity, gift_type);
            }
        } else {
            obj = getGiftFlashName(entity, gift_type);
        }
        return obj;
    }

    /**
     * Maps a gift id to a fixed animation name. gift_type 0 gives the base name, and any other
     * value gives the base name plus "hp"; for example, id 7 with gift_type 1 gives "muyuhp". Ids
     * without a case, such as 25 or 61, leave obj null, and the caller gets null.
     */
    public static GiftAnimObject getGiftFlashName(TCChatEntity entity, int gift_type) {
        GiftAnimObject obj = null;

        switch (entity.getGiftId()) {
            case 5:
                obj = new GiftAnimObject(entity.getIdentifier(), entity.getGiftId(), gift_type == 0 ? "fopai" : "fopaihp");
                break;
            case 6:
                obj = new GiftAnimObject(entity.getIdentifier(), entity.getGiftId(), gift_type == 0 ? "fozhu" : "fozhuhp");
                break;
            case 7:
                obj = new GiftAnimObject(entity.getIdentifier(), entity.getGiftId(), gift_type == 0 ? "muyu" : "muyuhp");
                break;
            case 8:
                obj = new GiftAnimObject(entity.getIdentifier(), entity.getGiftId(), gift_type == 0 ? "feiniao" : "feiniaohp");
                break;
            case 9:
                obj = new GiftAnimObject(entity.getIdentifier(), entity.getGiftId(), gift_type == 0 ? "jinli" : "jinlihp");
                break;
            case 10:
                obj = new GiftAnimObject(entity.getIdentifier(), entity.getGiftId(), gift_type == 0 ? "shougui" : "shouguihp");
                break;
            case 11:
                obj = new GiftAnimObject(entity.getIdentifier(), entity.getGiftId(), gift_type == 0 ? "jiuhuanxizhang" : "jiuhuanxizhanghp");
                break;
            case 12:
                obj = new GiftAnimObject(entity.getIdentifier(), entity.getGiftId(), gift_type == 0 ? "jiasha" : "jiashahp");
                break;
            case 13:
                obj = new GiftAnimObject(entity.getIdentifier(), entity.getGiftId(), gift_type == 0 ? "fojing" : "fojinghp");
                break;
            case 14:
                obj = new GiftAnimObject(entity.getIdentifier(), entity.getGiftId(), gift_type == 0 ? "fobiao" : "fobiaohp");
                break;
            case 15:
                obj = new GiftAnimObject(entity.getIdentifier(), entity.getGiftId(), gift_type == 0 ? "foxiangjinshen" : "foxiangjinshenhp");
                break;
            case 16:
                obj = new GiftAnimObject(entity.getIdentifier(), entity.getGiftId(), gift_type == 0 ? "siyuandaochang" : "siyuandaochanghp");
                break;
            case 17:
                obj = new GiftAnimObject(entity.getIdentifier(), entity.getGiftId(), gift_type == 0 ? "qiuyinyuan" : "qiuyinyuanhp");
                break;
            case 18:
                obj = new GiftAnimObject(entity.getIdentifier(), entity.getGiftId(), gift_type == 0 ? "qiuxueye" : "qiuxueyehp");
                break;
            case 19:
                obj = new GiftAnimObject(entity.getIdentifier(), entity.getGiftId(), gift_type == 0 ? "qiushiye" : "qiushiyehp");
                break;
            case 20:
                obj = new GiftAnimObject(entity.getIdentifier(), entity.getGiftId(), gift_type == 0 ? "qiumeiman" : "qiumeimanhp");
                break;
            case 21:
                obj = new GiftAnimObject(entity.getIdentifier(), entity.getGiftId(), gift_type == 0 ? "qiuzisun" : "qiuzisunhp");
                break;
            case 22:
                obj = new GiftAnimObject(entity.getIdentifier(), entity.getGiftId(), gift_type == 0 ? "songpingan" : "songpinganhp");
                break;
            case 23:
                obj = new GiftAnimObject(entity.getIdentifier(), entity.getGiftId(), gift_type == 0 ? "qiufacai" : "qiufacaihp");
                break;
            case 24:
                obj = new GiftAnimObject(entity.getIdentifier(), entity.getGiftId(), gift_type == 0 ? "qiujiankang" : "qiujiankanghp");
                break;
            case 44:
                obj = new GiftAnimObject(entity.getIdentifier(), entity.getGiftId(), gift_type == 0 ? "dizangwang" : "dizangwanghp");
                break;
            case 45:
                obj = new GiftAnimObject(entity.getIdentifier(), entity.getGiftId(), gift_type == 0 ? "guanyin" : "guanyinhp");
                break;
            case 46:
                obj = new GiftAnimObject(entity.getIdentifier(), entity.getGiftId(), gift_type == 0 ? "liyutiaolongmen" : "liyutiaolongmenhp");
                break;
            case 47:
                obj = new GiftAnimObject(entity.getIdentifier(), entity.getGiftId(), gift_type == 0 ? "puxianpusa" : "puxianpusahp");
                break;
            case 48:
                obj = new GiftAnimObject(entity.getIdentifier(), entity.getGiftId(), gift_type == 0 ? "wenshupusa" : "wenshupusahp");
                break;
            case 58:
                obj = new GiftAnimObject(entity.getIdentifier(), entity.getGiftId(), gift_type == 0 ? "baogai" : "baogaihp");
                break;
            case 59:
                obj = new GiftAnimObject(entity.getIdentifier(), entity.getGiftId(), gift_type == 0 ? "fofan" : "fofanhp");
                break;
            case 60:
                obj = new GiftAnimObject(entity.getIdentifier(), entity.getGiftId(), gift_type == 0 ? "jixiangbabao" : "jixiangbabaohp");
                break;
            case 62:
                obj = new GiftAnimObject(entity.getIdentifier(), entity.getGiftId(), gift_type == 0 ? "pilumao" : "pilumaohp");
                break;
            case 65:
                obj = new GiftAnimObject(entity.getIdentifier(), entity.getGiftId(), gift_type == 0 ? "yilimi" : "yilimihp");
                break;
            case 66:
                obj = new GiftAnimObject(entity.getIdentifier(), entity.getGiftId(), gift_type == 0 ? "zhuanjintong" : "zhuanjintonghp");
                break;
            case 67:
                obj = new GiftAnimObject(entity.getIdentifier(), entity.getGiftId(), gift_type == 0 ? "zijinboyu" : "zijinboyuhp");
                break;
            case 70:
                obj = new GiftAnimObject(entity.getIdentifier(), entity.getGiftId(), gift_type == 0 ? "yin" : "yinhp");
                break;
            case 71:
                obj = new GiftAnimObject(entity.getIdentifier(), entity.getGiftId(), gift_type == 0 ? "jin" : "jinhp");
                break;
            case 72:
                obj = new GiftAnimObject(entity.getIdentifier(), entity.getGiftId(), gift_type == 0 ? "zhenzhu" : "zhenzhuhp");
                break;
            case 77:
                obj = new GiftAnimObject(entity.getIdentifier(), entity.getGiftId(), gift_type == 0 ? "nianyefan" : "nianyefanhp");
                break;
            case 78:
                obj = new GiftAnimObject(entity.getIdentifier(), entity.getGiftId(), gift_type == 0 ? "2018" : "2018hp");
                break;
            case 79:
                obj = new GiftAnimObject(entity.getIdentifier(), entity.getGiftId(), gift_type == 0 ? "qielandeng" : "qielandenghp");
                break;
            case 80:
                obj = new GiftAnimObject(entity.getIdentifier(), entity.getGiftId(), gift_type == 0 ? "liududeng" : "liududenghp");
                break;
            case 81:
                obj = new GiftAnimObject(entity.getIdentifier(), entity.getGiftId(), gift_type == 0 ? "yanhua" : "yanhuahp");
                break;
            case 85:
                obj = new GiftAnimObject(entity.getIdentifier(), entity.getGiftId(), gift_type == 0 ? "chequ" : "chequhp");
                break;
            case 86:
                obj = new GiftAnimObject(entity.getIdentifier(), entity.getGiftId(), gift_type == 0 ? "gucang" : "gucanghp");
                break;
            case 87:
                obj = new GiftAnimObject(entity.getIdentifier(), entity.getGiftId(), gift_type == 0 ? "liuli" : "liulihp");
                break;
            case 88:
                obj = new GiftAnimObject(entity.getIdentifier(), entity.getGiftId(), gift_type == 0 ? "manao" : "manaohp");
                break;
            // Ids 88 and 89 both map to the same pair of names.
            case 89:
                obj = new GiftAnimObject(entity.getIdentifier(), entity.getGiftId(), gift_type == 0 ? "manao" : "manaohp");
                break;
            case 10025:
                obj = new GiftAnimObject(entity.getIdentifier(), entity.getGiftId(), gift_type == 0 ? "shanhu" : "shanhuhp");
                break;
        }
        return obj;
    }
    /**
     * 读取某路径下文件列表
     *
     * @param path
     * @return
     */
    public static List<String> getFilenameFromPath(String path) {
        // Returns the names of plain files directly inside path, without going into subfolders. A
        // path that does not exist, or a directory with no entries, gives an empty list.
        List<String> list = new ArrayList<>();
        //获取指定目录下的所有文件
        File file = new File(path);
        if (!file.exists()) {
            return  list;
        }
        File[] files = file.listFiles();
        if (files.length <= 0) {
            return  list;
        }
        for (File f : files){
            if (!f.isDirectory()) {
                list.add(f.getName());
            }
        }
        return list;
    }


    /**
     * 读取某路径下的svga文件列表
     *
     * @param path
     * @return
     */
    public static List<GiftFileData> getGiftNameFromPath(String path) {
        // Builds the list of candidate animation files that both lookup methods compare against,
        // with the same early empty-list returns as getFilenameFromPath.
        List<GiftFileData> list = new ArrayList<>();
        //获取指定目录下的所有文件
        File file = new File(path);
        if (!file.exists()) {
            return  list;
        }
        File[] files = file.listFiles();
        if (files.length <= 0) {
            return  list;
        }
        for (File f : files){
            // Only the presence of ".svga" anywhere in the name is checked, not that the name ends
            // with it.
            if (!f.isDirectory() && f.getName().contains(".svga")) {
                // The first field is the name with every ".svga" removed; for example, "abc.svga"
                // gives "abc". The lookups compare this field with animate_type + md5 of the file
                // field. So a file only matches if it is named exactly that concatenation followed
                // by ".svga".
                GiftFileData data = new GiftFileData(f.getName().replace(".svga",""), f.getName(), f.getAbsolutePath());
                list.add(data);
            }
        }
        return list;
    }

    /**
     * 遍历本地文件
     * @param mContext
     * @param list
     * @return
     */
    public static List<GiftGroupData> getCheckLocalFiles(Context mContext, List<GiftGroupData> list) {
        //获取本地文件文件名列表
        List<GiftFileData> localfilelist = getGiftNameFromPath(PictureUtil.getExternalFilesDir(mContext, "gift"));
        // Fills the local path fields of the given catalog in place and returns the same list
        // object. When an entry has corner_mark 2, only the items in its liansonglist are checked,
        // not the entry itself; other entries are checked directly. Only items with is_online 2
        // are changed.
        Iterator<GiftGroupData> it1 = list.iterator();
        while (it1.hasNext()) {
            GiftGroupData group_data = it1.next();
            Iterator<GiftChildData> it2 = group_data.childlist.iterator();
            while (it2.hasNext()) {
                GiftChildData child_data = it2.next();
                //corner_mark == 2 时遍历连送列表
                if (child_data.corner_mark == 2){
                    Iterator<GiftThirdData> it3 = child_data.liansonglist.iterator();
                    while (it3.hasNext()) {
                        GiftThirdData third_data = it3.next();
                        //在线动画
                        if (third_data.is_online == 2) {
                            // Every local file is compared, with no early exit, so if two files
                            // match, the path of the last one in listing order is kept. A field
                            // with no match keeps whatever value it already had. animate_file and
                            // animate_file_h are matched separately, each into its own path field.
                            for (GiftFileData file: localfilelist) {
                                if ((third_data.animate_type + RegHelper.md5_string(third_data.animate_file)).equals(file.fileMd5)){
                                    third_data.animate_file_path = file.filePath;
                                }
                                if ((third_data.animate_type + RegHelper.md5_string(third_data.animate_file_h)).equals(file.fileMd5)){
                                    third_data.animate_file_h_path = file.filePath;
                                }
                            }
                        }
                    }
                }else {
                    //在线动画
                    if (child_data.is_online == 2) {
                        // Same matching as the liansonglist branch, applied to the entry itself.
                        for (GiftFileData file: localfilelist) {
                            if ((child_data.animate_type + RegHelper.md5_string(child_data.animate_file)).equals(file.fileMd5)){
                                child_data.animate_file_path = file.filePath;
                            }
                            if ((child_data.animate_type + RegHelper.md5_string(child_data.animate_file_h)).equals(file.fileMd5)){
                                child_data.animate_file_h_path = file.filePath;
                            }
                        }
                    }
                }
            }
        }
        return list;
    }

    //匹配本地已下载的动画文件
    public static GiftFileData getGiftFileFromPath(int gift_type, TCChatEntity entity, App app, Context mContext) {
        // Finds the downloaded file for the entity's animate type. The app's gift list is searched
        // first, and the package list only if that finds nothing. Only entries with is_online 2
        // and an animate_type equal to the entity's are considered. Returns a new GiftFileData
        // with the matched file's key, name and path, or null when nothing matches.
        GiftFileData file_data = null;
        //先从礼物列表里的礼物匹配
        List<GiftGroupData> group_list = app.getGiftListData();
        // Both lists are fetched up front, but the package list is only walked when the gift list
        // gives no match.
        List<GiftGroupData> package_list = app.getPackageListData();
        //本地文件文件列表[animate_type+RegHelper.md5_string(animate_file)]
        List<GiftFileData> localfilelist = getGiftNameFromPath(PictureUtil.getExternalFilesDir(mContext, "gift"));
        // The directory listing above is made once per call and reused for both searches.
        Iterator<GiftGroupData> it1 = group_list.iterator();
        while (it1.hasNext()) {
            GiftGroupData group_data = it1.next();
            Iterator<GiftChildData> it2 = group_data.childlist.iterator();
            while (it2.hasNext()) {
                GiftChildData child_data = it2.next();
                // As in getCheckLocalFiles, corner_mark 2 means the liansonglist items are
                // searched instead of the entry itself.
                if (child_data.corner_mark == 2){
                    Iterator<GiftThirdData> it3 = child_data.liansonglist.iterator();
                    while (it3.hasNext()) {
                        GiftThirdData third_data = it3.next();
                        //在线动画
                        if (third_data.is_online == 2 && entity.getAnimateType().equals(third_data.animate_type)) {
                            for (GiftFileData file: localfilelist) {
                                // gift_type 1 compares the key built from animate_file_h, and any
                                // other value compares the key built from animate_file.
                                if (gift_type == 1){
                                    if ((third_data.animate_type + RegHelper.md5_string(third_data.animate_file_h)).equals(file.fileMd5)){
                                        // No loop stops at a match, so a later matching item or
                                        // file replaces an earlier one. The result is the last
                                        // match in list and listing order.
                                        file_data = new GiftFileData(file.fileMd5,file.fileName, file.filePath);
                                    }
                                }else {
                                    if ((third_data.animate_type + RegHelper.md5_string(third_data.animate_file)).equals(file.fileMd5)){
                                        file_data = new GiftFileData(file.fileMd5,file.fileName, file.filePath);
                                    }
                                }
                            }
                        }
                    }
                }else {
                    //在线动画
                    if (child_data.is_online == 2 && entity.getAnimateType().equals(child_data.animate_type)) {
                        for (GiftFileData file: localfilelist) {
                            if (gift_type == 1){
                                if ((child_data.animate_type + RegHelper.md5_string(child_data.animate_file_h)).equals(file.fileMd5)){
                                    file_data = new GiftFileData(file.fileMd5,file.fileName, file.filePath);
                                }
                            }else {
                                if ((child_data.animate_type + RegHelper.md5_string(child_data.animate_file)).equals(file.fileMd5)){
                                    file_data = new GiftFileData(file.fileMd5,file.fileName, file.filePath);
                                }
                            }
                        }
                    }
                }
            }
        }
        // Because of this check, a match in the gift list always wins, even when the package list
        // would also match.
        if (file_data == null) {
            //如果在礼物列表匹配不到，再从背包礼物列表里的礼物匹配
            Iterator<GiftGroupData> it4 = package_list.iterator();
            while (it4.hasNext()) {
                GiftGroupData group_data = it4.next();
                Iterator<GiftChildData> it5 = group_data.childlist.iterator();
                while (it5.hasNext()) {
                    GiftChildData child_data = it5.next();
                    if (child_data.corner_mark == 2){
                        Iterator<GiftThirdData> it6 = child_data.liansonglist.iterator();
                        while (it6.hasNext()) {
                            GiftThirdData third_data = it6.next();
                            //在线动画
                            if (third_data.is_online == 2 && entity.getAnimateType().equals(third_data.animate_type)) {
                                for (GiftFileData file: localfilelist) {
                                    if (gift_type == 1){
                                        if ((third_data.animate_type + RegHelper.md5_string(third_data.animate_file_h)).equals(file.fileMd5)){
                                            file_data = new GiftFileData(file.fileMd5,file.fileName, file.filePath);
                                        }
                                    }else {
                                        if ((third_data.animate_type + RegHelper.md5_string(third_data.animate_file)).equals(file.fileMd5)){
                                            file_data = new GiftFileData(file.fileMd5,file.fileName, file.filePath);
                                        }
                                    }
                                }
                            }
                        }
                    }else {
                        //在线动画
                        if (child_data.is_online == 2 && entity.getAnimateType().equals(child_data.animate_type)) {
                            for (GiftFileData file: localfilelist) {
                                if (gift_type == 1){
                                    if ((child_data.animate_type + RegHelper.md5_string(child_data.animate_file_h)).equals(file.fileMd5)){
                                        file_data = new GiftFileData(file.fileMd5,file.fileName, file.filePath);
                                    }
                                }else {
                                    if ((child_data.animate_type + RegHelper.md5_string(child_data.animate_file)).equals(file.fileMd5)){
                                        file_data = new GiftFileData(file.fileMd5,file.fileName, file.filePath);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        return file_data;
    }
}
