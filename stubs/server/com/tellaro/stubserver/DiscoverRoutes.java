package com.tellaro.stubserver;

import com.tellaro.stubserver.StubServer.Result;
import com.tellaro.stubserver.StubServer.Route;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Routes of the Discover community: categories, the feed, a post with its comments, praise,
 * delete, report (of a post, or of a master from the live rooms' info dialogs), tips ("随喜", paid from users[].balance), share records, sign-ups, publishing,
 * my posts and the posts I joined. Posts are "dynamics" records shaped as the feed reads them (plus
 * category and type_id); is_praise, praise_num, comment_num and commentList are worked out per
 * request from "dynamic_praises" and "dynamic_comments".
 */
class DiscoverRoutes {

    static void addTo(Map<String, Route> routes) {
        routes.put("faxiandynamic/category", (s, p) -> Result.ok(new JSONArray(s.getStore().table("dynamic_categories"))));
        routes.put("faxiandynamic/getdynamiclist", DiscoverRoutes::dynamicList);
        routes.put("faxiandynamic/getdynamic", DiscoverRoutes::dynamic);
        routes.put("faxiandynamic/getdynamicnewcommentip", DiscoverRoutes::commentTip);
        routes.put("faxiandynamic/getnewcommentlist", DiscoverRoutes::newCommentList);
        routes.put("faxiandynamic/commentdynamic", DiscoverRoutes::comment);
        routes.put("faxiandynamic/deletedynamiccomment", DiscoverRoutes::deleteComment);
        routes.put("faxiandynamic/praisedynamic", DiscoverRoutes::praise);
        routes.put("faxiandynamic/deletedynamic", DiscoverRoutes::deleteDynamic);
        routes.put("faxiandynamic/reportdynamic", DiscoverRoutes::report);
        routes.put("gift/informaction", DiscoverRoutes::reportUser);
        routes.put("faxian/iscangongyang", DiscoverRoutes::canGongyang);
        routes.put("faxiandynamic/suixisubmit", DiscoverRoutes::suixiSubmit);
        routes.put("share/fenxiang", DiscoverRoutes::share);
        routes.put("faxiandynamic/apply", DiscoverRoutes::apply);
        routes.put("faxiandynamic/releasecontent", (s, p) -> Result.ok(first(s.getStore().table("release_hints"))));
        routes.put("faxiandynamic/gettype", (s, p) -> Result.ok(new JSONArray(s.getStore().table("dynamic_types"))));
        routes.put("faxiandynamic/releasedynamic", DiscoverRoutes::release);
        routes.put("faxiandynamic/mydynamic", DiscoverRoutes::joined);
        routes.put("faxiandynamic/relationdynamiclist", DiscoverRoutes::relationList);
        routes.put("faxiandynamic/getmasterdynamiclist", DiscoverRoutes::dynamicList);
        routes.put("faxian/citylist", DiscoverRoutes::cityList);
        routes.put("faxiandynamic/dynamicedit", DiscoverRoutes::stick);
    }

    /** type 1 pins post faxian_dynamic_id of temple_id to the top, 2 unpins it; its author or the temple's manager only. */
    static Result stick(StubServer s, JSONObject p) throws Exception {
        if (caller(s, p) == null) return notLoggedIn();
        JSONObject d = s.getStore().find("dynamics", "faxian_dynamic_id", p.optInt("faxian_dynamic_id"));
        if (d == null) return Result.error(1, "动态不存在");
        JSONObject temple = TempleRoutes.managed(s, p);
        boolean manages = temple != null && temple.optString("tid").equals(d.optString("temple_id"));
        if (!d.optString("uid").equals(p.optString("userid")) && !manages) return Result.error(1, "没有权限");
        d.put("is_stick", p.optInt("type") == 1 ? 1 : 0);
        return new Result(0, p.optInt("type") == 1 ? "已置顶" : "已取消置顶", null);
    }

    /**
     * The cities ("cities": cid, the city code the temple list filters by, name, hot 1 for the hot row) at version "city_versions"; isUpdate 0
     * when the app already holds that version (keyVersion).
     */
    static Result cityList(StubServer s, JSONObject p) throws Exception {
        JSONObject v = s.getStore().find("city_versions", "id", 1);
        String version = v == null ? "" : v.optString("version");
        if (version.equals(p.optString("keyVersion"))) {
            return Result.ok(new JSONObject().put("version", version).put("isUpdate", 0));
        }
        JSONArray hot = new JSONArray();
        JSONArray all = new JSONArray();
        for (JSONObject c : s.getStore().table("cities")) {
            JSONObject city = new JSONObject().put("cid", c.optInt("cid")).put("name", c.optString("name"));
            all.put(city);
            if (c.optInt("hot") == 1) hot.put(city);
        }
        return Result.ok(new JSONObject().put("version", version).put("isUpdate", 1).put("hotCity", hot).put("city", all));
    }

    static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date());
    }

    static JSONObject first(List<JSONObject> table) {
        return table.isEmpty() ? null : table.get(0);
    }

    /** The logged-in caller's user record, or null (the token itself is checked by StubServer). */
    static JSONObject caller(StubServer s, JSONObject p) {
        return p.optString("token").isEmpty() ? null : s.getStore().find("users", "userid", p.optString("userid"));
    }

    static Result notLoggedIn() {
        return Result.error(2, "请先登录");
    }

    /** A post's pic_list with the seed's "files/NAME" entries at the running server's address. */
    static JSONArray pics(StubServer s, JSONObject dynamic) throws Exception {
        JSONArray in = dynamic.optJSONArray("pic_list"), out = new JSONArray();
        for (int i = 0; in != null && i < in.length(); i++) out.put(in.getString(i).startsWith("files/") ? s.fileUrl(in.getString(i)) : in.getString(i));
        return out;
    }

    /** The post with its counts and comments as the caller sees it. */
    static JSONObject shown(StubServer s, JSONObject dynamic, String userid) throws Exception {
        JSONObject out = new JSONObject(dynamic.toString()).put("pic_list", pics(s, dynamic));
        int id = dynamic.optInt("faxian_dynamic_id");
        int praises = 0;
        boolean mine = false;
        for (JSONObject praise : s.getStore().table("dynamic_praises")) {
            if (praise.optInt("faxian_dynamic_id") == id) {
                praises++;
                mine |= praise.optString("userid").equals(userid);
            }
        }
        JSONArray comments = new JSONArray();
        for (JSONObject comment : s.getStore().table("dynamic_comments")) {
            if (comment.optInt("faxian_dynamic_id") == id) comments.put(comment);
        }
        out.put("praise_num", praises).put("is_praise", mine ? 1 : 0)
                .put("comment_num", comments.length()).put("commentList", comments)
                .put("dynamic_manage", String.valueOf(dynamic.optInt("uid")).equals(userid) ? 1 : 0);
        return out;
    }

    /** category (0 all), ancthorid (a poster's id or a word of the text), type 1 = the caller's own; newest first. */
    static Result dynamicList(StubServer s, JSONObject p) throws Exception {
        String userid = p.optString("userid");
        String word = p.optString("ancthorid");
        List<JSONObject> found = new ArrayList<>();
        List<JSONObject> all = s.getStore().table("dynamics");
        for (int i = all.size() - 1; i >= 0; i--) {
            JSONObject d = all.get(i);
            if (p.optInt("category") != 0 && d.optInt("category") != p.optInt("category")) continue;
            if (!word.isEmpty() && !d.optString("uid").equals(word) && !d.optString("content").contains(word)) continue;
            if (p.optInt("type") == 1 && !d.optString("uid").equals(userid)) continue;
            if (p.optInt("temple_id") != 0 && d.optInt("temple_id") != p.optInt("temple_id")) continue;
            found.add(d);
        }
        int size = p.optInt("pageNum", 10);
        JSONArray page = new JSONArray();
        for (int i = (p.optInt("page", 1) - 1) * size; i < found.size() && page.length() < size; i++) {
            page.put(shown(s, found.get(i), userid));
        }
        return Result.ok(page);
    }

    static Result dynamic(StubServer s, JSONObject p) throws Exception {
        JSONObject d = s.getStore().find("dynamics", "faxian_dynamic_id", p.optInt("faxian_dynamic_id"));
        if (d == null) return Result.error(1, "该动态已删除");
        JSONObject out = shown(s, d, p.optString("userid"));
        if (p.optInt("page", 1) > 1) out.put("commentList", new JSONArray());
        return Result.ok(out);
    }

    /** Comments to the caller that the caller has not read yet. */
    static List<JSONObject> unread(StubServer s, String userid) {
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject c : s.getStore().table("dynamic_comments")) {
            if (c.optString("to_uid").equals(userid) && !c.optString("userid").equals(userid) && !c.optBoolean("read")) found.add(c);
        }
        return found;
    }

    static Result commentTip(StubServer s, JSONObject p) throws Exception {
        return Result.ok(new JSONObject().put("tip", caller(s, p) != null && !unread(s, p.optString("userid")).isEmpty() ? 1 : 0));
    }

    static Result newCommentList(StubServer s, JSONObject p) throws Exception {
        if (caller(s, p) == null) return notLoggedIn();
        JSONArray list = new JSONArray();
        for (JSONObject c : unread(s, p.optString("userid"))) {
            JSONObject d = s.getStore().find("dynamics", "faxian_dynamic_id", c.optInt("faxian_dynamic_id"));
            JSONObject from = s.getStore().find("users", "userid", c.optString("userid"));
            list.put(new JSONObject().put("name", c.optString("nickname")).put("picurl", c.optString("picurl"))
                    .put("comment_content", c.optString("content")).put("is_anchor", from == null ? 0 : from.optInt("usertype"))
                    .put("userlevel", from == null ? 0 : from.optInt("userlevel"))
                    .put("grade", from == null ? 0 : from.optInt("grade")).put("gradeicon", from == null ? 0 : from.optInt("gradeicon"))
                    .put("dynamic_content", d == null ? "" : d.optString("content"))
                    .put("dynamic_pic_list", d == null ? "" : pics(s, d).optString(0, ""))
                    .put("faxian_dynamic_id", c.optInt("faxian_dynamic_id")).put("create_time", c.optString("create_time")));
            c.put("read", true);
        }
        return Result.ok(list);
    }

    static Result comment(StubServer s, JSONObject p) throws Exception {
        JSONObject user = caller(s, p);
        if (user == null) return notLoggedIn();
        if (p.optString("content").trim().isEmpty()) return Result.error(1, "评论内容不能为空");
        if (s.getStore().find("dynamics", "faxian_dynamic_id", p.optInt("faxian_dynamic_id")) == null) return Result.error(1, "该动态已删除");
        JSONObject to = s.getStore().find("users", "userid", p.optString("to_uid"));
        s.getStore().insert("dynamic_comments", new JSONObject()
                .put("comment_id", s.getStore().nextId("dynamic_comments", "comment_id"))
                .put("faxian_dynamic_id", p.optInt("faxian_dynamic_id")).put("userid", user.optInt("userid"))
                .put("nickname", user.optString("nickname")).put("picurl", user.optString("picurl"))
                .put("create_time", now()).put("content", p.optString("content"))
                .put("to_uid", p.optInt("to_uid")).put("to_name", p.optString("to_comment_id").isEmpty() || to == null ? "" : to.optString("nickname"))
                .put("user_identification", user.optInt("usertype")).put("avatarLight", 0));
        return new Result(0, "评论成功", null);
    }

    static Result deleteComment(StubServer s, JSONObject p) {
        if (caller(s, p) == null) return notLoggedIn();
        JSONObject c = s.getStore().find("dynamic_comments", "comment_id", p.optInt("comment_id"));
        JSONObject d = s.getStore().find("dynamics", "faxian_dynamic_id", p.optInt("faxian_dynamic_id"));
        String userid = p.optString("userid");
        if (c == null) return Result.error(1, "该评论已删除");
        if (!c.optString("userid").equals(userid) && (d == null || !d.optString("uid").equals(userid))) return Result.error(1, "无权删除该评论");
        s.getStore().delete("dynamic_comments", c);
        return new Result(0, "删除成功", null);
    }

    /** praise 1 adds the caller's praise (once), 0 takes it back; answers the count. */
    static Result praise(StubServer s, JSONObject p) throws Exception {
        if (caller(s, p) == null) return notLoggedIn();
        int id = p.optInt("faxian_dynamic_id");
        if (s.getStore().find("dynamics", "faxian_dynamic_id", id) == null) return Result.error(1, "该动态已删除");
        JSONObject mine = null;
        int num = 0;
        for (JSONObject praise : s.getStore().table("dynamic_praises")) {
            if (praise.optInt("faxian_dynamic_id") != id) continue;
            num++;
            if (praise.optString("userid").equals(p.optString("userid"))) mine = praise;
        }
        if (p.optInt("praise") == 1 && mine == null) {
            s.getStore().insert("dynamic_praises", new JSONObject().put("faxian_dynamic_id", id).put("userid", p.optInt("userid")));
            num++;
        } else if (p.optInt("praise") == 0 && mine != null) {
            s.getStore().delete("dynamic_praises", mine);
            num--;
        }
        return new Result(0, "点赞成功", new JSONObject().put("num", num));
    }

    static Result deleteDynamic(StubServer s, JSONObject p) {
        if (caller(s, p) == null) return notLoggedIn();
        JSONObject d = s.getStore().find("dynamics", "faxian_dynamic_id", p.optInt("faxian_dynamic_id"));
        if (d == null) return Result.error(1, "该动态已删除");
        if (!d.optString("uid").equals(p.optString("userid"))) return Result.error(1, "只能删除自己的动态");
        s.getStore().delete("dynamics", d);
        return new Result(0, "删除成功", null);
    }

    static Result report(StubServer s, JSONObject p) throws Exception {
        if (caller(s, p) == null) return notLoggedIn();
        if (p.optString("content").isEmpty()) return Result.error(1, "请选择举报原因");
        s.getStore().insert("dynamic_reports", new JSONObject().put("userid", p.optInt("userid"))
                .put("faxian_dynamic_id", p.optInt("faxian_dynamic_id")).put("content", p.optString("content")));
        return new Result(0, "举报成功", null);
    }

    /** A report on a master (anchorid), from a live room (liveid) or its replay. */
    static Result reportUser(StubServer s, JSONObject p) throws Exception {
        if (caller(s, p) == null) return notLoggedIn();
        if (p.optString("content").isEmpty()) return Result.error(1, "请选择举报原因");
        if (s.getStore().find("users", "userid", p.optString("anchorid")) == null) return Result.error(1, "用户不存在");
        s.getStore().insert("user_reports", new JSONObject().put("userid", p.optInt("userid")).put("anchorid", p.optInt("anchorid"))
                .put("liveid", p.optInt("liveid")).put("content", p.optString("content")));
        return new Result(0, "举报成功", null);
    }

    /** Offerings go to a temple: a post that names none can't take one. */
    static Result canGongyang(StubServer s, JSONObject p) {
        if (caller(s, p) == null) return notLoggedIn();
        return p.optInt("temple_id") > 0 ? Result.ok(null) : Result.error(1, "该动态暂不支持随喜");
    }

    /** Takes amount coins from the caller's balance; code 3 when the balance is short. */
    static Result suixiSubmit(StubServer s, JSONObject p) throws Exception {
        JSONObject user = caller(s, p);
        if (user == null) return notLoggedIn();
        int amount;
        try {
            amount = Integer.parseInt(p.optString("amount").trim());
        } catch (NumberFormatException e) {
            amount = 0;
        }
        if (amount <= 0) return Result.error(1, "请输入随喜金额");
        if (user.optInt("balance") < amount) return Result.error(3, "余额不足");
        user.put("balance", user.optInt("balance") - amount);
        int id = s.getStore().nextId("suixi_records", "gongyang_id");
        s.getStore().insert("suixi_records", new JSONObject().put("gongyang_id", id).put("userid", user.optInt("userid"))
                .put("temple_id", p.optInt("temple_id")).put("realname", p.optString("realname"))
                .put("amount", amount).put("faxian_dynamic_id", p.optInt("faxian_dynamic_id")).put("create_time", now()));
        return new Result(0, "随喜成功", new JSONObject().put("gongyang_id", id));
    }

    /** is_success 0: what to share (type 16 a post, 24 a recorded clip: file_id, its URL); 1: the share is recorded and counted. */
    static Result share(StubServer s, JSONObject p) throws Exception {
        JSONObject d = p.optInt("type") == 16 ? s.getStore().find("dynamics", "faxian_dynamic_id", p.optInt("dynamic_id")) : null;
        if (p.optInt("is_success") == 1) {
            s.getStore().insert("shares", new JSONObject().put("userid", p.optString("userid")).put("type", p.optInt("type"))
                    .put("dynamic_id", p.optInt("dynamic_id")).put("shareto", p.opt("shareto")));
            int num = 0;
            if (d != null) {
                d.put("share_num", d.optInt("share_num") + 1);
                num = d.optInt("share_num");
            }
            return new Result(0, "分享成功", new JSONObject().put("num", num));
        }
        String text = d == null ? "观禅" : d.optString("content");
        return Result.ok(new JSONObject().put("title", d == null ? "观禅" : d.optString("nickname"))
                .put("description", text).put("icon", d == null ? "" : d.optString("picurl"))
                .put("weburl", "http://127.0.0.1/share?type=" + p.optInt("type") + "&id=" + p.optInt("dynamic_id")
                        + (p.has("file_id") ? "&file_id=" + java.net.URLEncoder.encode(p.optString("file_id"), "UTF-8") : "")));
    }

    static Result apply(StubServer s, JSONObject p) throws Exception {
        JSONObject user = caller(s, p);
        if (user == null) return notLoggedIn();
        if (p.optString("username").isEmpty() || p.optString("phone").isEmpty()) return Result.error(1, "请填写姓名和电话");
        for (JSONObject a : s.getStore().table("event_applies")) {
            if (a.optInt("faxian_dynamic_id") == p.optInt("faxian_dynamic_id") && a.optString("userid").equals(p.optString("userid"))) {
                return Result.error(1, "您已报名");
            }
        }
        // The sign-ups the temple's admin pages read (TempleRoutes: faxiandynamic/applylist)
        s.getStore().insert("event_applies", new JSONObject().put("id", s.getStore().nextId("event_applies", "id"))
                .put("userid", p.optInt("userid")).put("faxian_dynamic_id", p.optInt("faxian_dynamic_id")).put("temple_id", p.optInt("temple_id"))
                .put("nickname", user.optString("nickname")).put("picurl", user.optString("picurl")).put("auth_type", user.optInt("auth_type"))
                .put("apply_name", p.optString("username")).put("apply_phone", p.optString("phone")).put("status", 0));
        return new Result(0, "报名成功", null);
    }

    /** A new post of the caller: pic_list (urls), content, type_id, category, pic_type. */
    static Result release(StubServer s, JSONObject p) throws Exception {
        JSONObject user = caller(s, p);
        if (user == null) return notLoggedIn();
        JSONArray pics = p.optJSONArray("pic_list");
        if (pics == null) pics = new JSONArray(p.optString("pic_list", "[]"));
        if (p.optString("content").trim().isEmpty() && pics.length() == 0) return Result.error(1, "请输入内容");
        JSONObject type = s.getStore().find("dynamic_types", "id", p.optInt("type_id"));
        int id = s.getStore().nextId("dynamics", "faxian_dynamic_id");
        s.getStore().insert("dynamics", new JSONObject().put("faxian_dynamic_id", id).put("content", p.optString("content"))
                .put("uid", user.optInt("userid")).put("avatarLight", 0).put("nickname", user.optString("nickname"))
                .put("picurl", user.optString("picurl")).put("pic_type", p.optInt("pic_type")).put("pic_list", pics)
                .put("functionList", new JSONArray()).put("share_num", 0).put("update_comment_num", 0)
                .put("create_time", now()).put("user_identification", user.optInt("usertype")).put("redirect_type", 3)
                .put("temple_id", 0).put("type_name", type == null ? "" : type.optString("name")).put("is_stick", 0)
                .put("type_string", "").put("category", p.optInt("category")).put("type_id", p.optInt("type_id")));
        return new Result(0, "发布成功", new JSONObject().put("dynamic_id", String.valueOf(id)));
    }

    /** The posts of others that the user joined (commented, praised, tipped or signed up for), newest first. */
    static List<JSONObject> joinedPosts(StubServer s, String userid) {
        List<JSONObject> found = new ArrayList<>();
        List<JSONObject> all = s.getStore().table("dynamics");
        for (int i = all.size() - 1; i >= 0; i--) {
            JSONObject d = all.get(i);
            if (d.optString("uid").equals(userid)) continue;
            boolean joined = false;
            for (String table : new String[]{"dynamic_comments", "dynamic_praises", "suixi_records", "event_applies"}) {
                for (JSONObject r : s.getStore().table(table)) {
                    joined |= r.optInt("faxian_dynamic_id") == d.optInt("faxian_dynamic_id") && r.optString("userid").equals(userid);
                }
            }
            if (joined) found.add(d);
        }
        return found;
    }

    /** The caller's joined posts as My posts' second tab reads them. */
    static Result joined(StubServer s, JSONObject p) throws Exception {
        if (caller(s, p) == null) return notLoggedIn();
        JSONArray list = new JSONArray();
        for (JSONObject d : joinedPosts(s, p.optString("userid"))) {
            list.put(new JSONObject().put("faxian_dynamic_id", d.optInt("faxian_dynamic_id")).put("tname", d.optString("nickname"))
                    .put("cover_url", pics(s, d).optString(d.optInt("pic_type") == 0 ? 0 : 1, ""))
                    .put("content", d.optString("content")).put("create_time", d.optString("create_time"))
                    .put("type_string", d.optString("type_string")).put("uid", d.optInt("uid"))
                    .put("redirect_type", d.optInt("redirect_type")).put("temple_id", d.optInt("temple_id")).put("type", d.optInt("pic_type")));
        }
        return Result.ok(TopicRoutes.page(list, p));
    }

    /** The posts a user (of a home page) joined, shaped as the feed, page by page. */
    static Result relationList(StubServer s, JSONObject p) throws Exception {
        JSONArray list = new JSONArray();
        for (JSONObject d : joinedPosts(s, p.optString("userid"))) list.put(shown(s, d, p.optString("userid")));
        return Result.ok(TopicRoutes.page(list, p));
    }
}
