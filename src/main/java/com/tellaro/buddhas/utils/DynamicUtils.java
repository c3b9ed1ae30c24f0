/*
 * Converts a dynamic's comment list and counters to JSON and back. setUpdateCommentList packs a
 * DynamicGroupObject into a JSON object and hands its text to App.updateDynamicData, together with
 * the dynamic id and the action. getUpdateCommentList reads the same "commentlist" array back into
 * DynamicChildObject instances. Both methods use the same key names, so a key renamed on one side
 * has to be renamed on the other.
 */
package com.tellaro.buddhas.utils;

import com.tellaro.buddhas.App;
import com.tellaro.buddhas.tools.DynamicChildObject;
import com.tellaro.buddhas.tools.DynamicGroupObject;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class DynamicUtils {

    //更新List<DynamicChildObject> 数据
    public static void setUpdateCommentList(App app, int action, DynamicGroupObject groupObject) {

        JSONObject json = new JSONObject();
        // Only action 0 fills the JSON; for any other action the call below still runs, passing
        // the text of an empty object.
        if (action == 0) {
            JSONArray array;
            try {
                array = new JSONArray();
                JSONObject objet;
                DynamicChildObject object;
                for (int i = 0; i < groupObject.commentList.size(); i++) {
                    object = groupObject.commentList.get(i);
                    objet = new JSONObject();
                    objet.put("comment_id", object.comment_id);
                    objet.put("nickname", object.nickname);
                    objet.put("picurl", object.picurl);
                    objet.put("create_time", object.create_time);
                    objet.put("content", object.content);
                    objet.put("to_uid", object.to_uid);
                    objet.put("to_name", object.to_name);
                    objet.put("userid", object.userid);
                    objet.put("user_identification", object.user_identification);
                    objet.put("avatarLight", object.avatarLight);
                    array.put(objet);
                }
                // The counters are added after the loop, so if reading the comment list throws,
                // none of these keys are set and the empty object is still sent below.
                json.put("shareNums", groupObject.share_num);
                json.put("praiseNums", groupObject.praise_num);
                json.put("praiseState", groupObject.is_praise);
                json.put("commentNums", groupObject.comment_num);
                json.put("commentlist", array);


            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Reached for every action, and also after an exception caught above.
        app.updateDynamicData(groupObject.dynamic_id, action, json.toString());

    }

    //将JSONObject中的commentlist转换成List<DynamicChildObject>
    public static List<DynamicChildObject> getUpdateCommentList(JSONObject object) {
        // Created before the try, so the caller always gets a list: either empty or holding the
        // entries parsed before a failure.
        List<DynamicChildObject> commentList = new ArrayList<>();
        try {
            JSONObject json;
            // The array text from RegHelper is parsed again here; malformed text throws and is
            // caught below.
            JSONArray array = new JSONArray(RegHelper.getJSONArrayText(object, "commentlist"));
            for (int i = 0; i < array.length(); i++) {
                json = array.getJSONObject(i);
                int comment_id = RegHelper.getJSONInt(json, "comment_id");
                String nickname = RegHelper.getJSONString(json, "nickname");
                String picurl = RegHelper.getJSONString(json, "picurl");
                String create_time = RegHelper.getJSONString(json, "create_time");
                String content = RegHelper.getJSONString(json, "content");
                int to_uid = RegHelper.getJSONInt(json, "to_uid");
                String to_name = RegHelper.getJSONString(json, "to_name");
                int userid = RegHelper.getJSONInt(json, "userid");
                int user_identification = RegHelper.getJSONInt(json, "user_identification");
                int avatarLight = RegHelper.getJSONInt(json, "avatarLight");
                DynamicChildObject object1 = new DynamicChildObject(comment_id, nickname, picurl, create_time, content, to_uid, to_name, userid, user_identification, avatarLight);
                commentList.add(object1);
            }


        } catch (Exception e) {
            e.printStackTrace();
        }
        return commentList;

    }
}
