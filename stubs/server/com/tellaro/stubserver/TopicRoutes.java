package com.tellaro.stubserver;

import com.tellaro.stubserver.StubServer.Result;
import com.tellaro.stubserver.StubServer.Route;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Routes of topics ("专题") and news ("资讯"): topics ("zhuanti": id, template_id 1 videos or
 * 2 reports, title, content, picurl, linkurl), a topic's videos ("zhuanti_videos") and reports
 * ("zhuanti_baodao"), the news ("zixun"), and the comments under a video, report or news item
 * ("zhuanti_comments", keyed by zhuanti_id and the item's id; zhuanti_id 0 is the news).
 */
class TopicRoutes {

    static final int PAGE_SIZE = 10;

    static void addTo(Map<String, Route> routes) {
        routes.put("zhuanti/indexnew", TopicRoutes::index);
        routes.put("zhuanti/templatevideolist", TopicRoutes::videoList);
        routes.put("zhuanti/templatevideodetail", TopicRoutes::videoDetail);
        routes.put("zhuanti/templatebaodaolist", (s, p) -> Result.ok(page(of(s, "zhuanti_baodao", p.optInt("zhuanti_id")), p)));
        routes.put("zhuanti/zixunlist", (s, p) -> Result.ok(page(s.getStore().table("zixun"), p)));
        routes.put("zhuanti/zixundetail", TopicRoutes::newsDetail);
        routes.put("zhuanti/addcomment", TopicRoutes::addComment);
        routes.put("zhuanti/delcomment", TopicRoutes::delComment);
        routes.put("zhuanti/ztsearch", TopicRoutes::search);
    }

    /** The topics' masters ("zhuanti_anchors": anchorid, son_cateid, anchor_name, content, picurl) whose name or text holds the keywords. */
    static Result search(StubServer s, JSONObject p) throws Exception {
        JSONArray found = new JSONArray();
        for (JSONObject r : s.getStore().table("zhuanti_anchors")) {
            if (r.optString("anchor_name").contains(p.optString("keywords")) || r.optString("content").contains(p.optString("keywords"))) found.put(r);
        }
        return Result.ok(page(found, p));
    }

    static JSONArray of(StubServer s, String table, int zhuantiId) {
        JSONArray found = new JSONArray();
        for (JSONObject r : s.getStore().table(table)) {
            if (r.optInt("zhuanti_id") == zhuantiId) found.put(r);
        }
        return found;
    }

    /** Page p.page (from 1) of the records, PAGE_SIZE each. */
    static JSONArray page(Object records, JSONObject p) {
        JSONArray all = records instanceof JSONArray ? (JSONArray) records : new JSONArray((List<?>) records);
        JSONArray out = new JSONArray();
        for (int i = (Math.max(1, p.optInt("page", 1)) - 1) * PAGE_SIZE; i < all.length() && out.length() < PAGE_SIZE; i++) {
            out.put(all.opt(i));
        }
        return out;
    }

    static JSONArray comments(StubServer s, int zhuantiId, int id) {
        JSONArray found = new JSONArray();
        for (JSONObject c : s.getStore().table("zhuanti_comments")) {
            if (c.optInt("zhuanti_id") == zhuantiId && c.optInt("item_id") == id) found.put(c);
        }
        return found;
    }

    /** The newest three news items and all topics. */
    static Result index(StubServer s, JSONObject p) throws Exception {
        List<JSONObject> news = s.getStore().table("zixun");
        JSONArray latest = new JSONArray();
        for (int i = 0; i < news.size() && i < 3; i++) latest.put(news.get(i));
        return Result.ok(new JSONObject().put("zixun", latest).put("zhuanti", new JSONArray(s.getStore().table("zhuanti"))));
    }

    static Result videoList(StubServer s, JSONObject p) throws Exception {
        JSONObject topic = s.getStore().find("zhuanti", "id", p.optInt("zhuanti_id"));
        if (topic == null) return Result.error(1, "专题不存在");
        return Result.ok(new JSONObject().put("content", topic.optString("content"))
                .put("videos", page(of(s, "zhuanti_videos", topic.optInt("id")), p)));
    }

    /** A video with its master and comments; each first page counts a view. */
    static Result videoDetail(StubServer s, JSONObject p) throws Exception {
        JSONObject video = null;
        for (JSONObject v : s.getStore().table("zhuanti_videos")) {
            if (v.optInt("id") == p.optInt("id") && v.optInt("zhuanti_id") == p.optInt("zhuanti_id")) video = v;
        }
        if (video == null) return Result.error(1, "视频不存在");
        if (p.optInt("page", 1) <= 1) video.put("views", String.valueOf(video.optInt("views") + 1));
        JSONArray comments = comments(s, video.optInt("zhuanti_id"), video.optInt("id"));
        JSONObject anchor = s.getStore().find("users", "userid", video.optInt("anchorid"));
        JSONObject info = new JSONObject(video.toString()).put("commentNum", comments.length())
                .put("comments", "评论(" + comments.length() + ")").put("attention", 0)
                .put("guanchan_number", anchor == null ? "" : anchor.optString("guanchan_number"))
                .put("nickname", anchor == null ? "" : anchor.optString("nickname"))
                .put("picurl", anchor == null ? "" : anchor.optString("picurl"));
        return Result.ok(new JSONObject().put("info", info).put("comments", page(comments, p)));
    }

    /** A news item (zhuanti_id 0) or a topic's report, with its comments; each first page counts a view. */
    static Result newsDetail(StubServer s, JSONObject p) throws Exception {
        int zhuantiId = p.optInt("zhuanti_id");
        JSONObject item = null;
        for (JSONObject r : s.getStore().table(zhuantiId == 0 ? "zixun" : "zhuanti_baodao")) {
            if (r.optInt("id") == p.optInt("id") && r.optInt("zhuanti_id") == zhuantiId) item = r;
        }
        if (item == null) return Result.error(1, "内容不存在");
        if (p.optInt("page", 1) <= 1) item.put("views", String.valueOf(item.optInt("views") + 1));
        JSONArray comments = comments(s, zhuantiId, item.optInt("id"));
        return Result.ok(new JSONObject(item.toString()).put("zhuanti_id", zhuantiId).put("commentNum", comments.length())
                .put("comments", "评论(" + comments.length() + ")").put("commentlist", page(comments, p)));
    }

    static Result addComment(StubServer s, JSONObject p) throws Exception {
        JSONObject user = DiscoverRoutes.caller(s, p);
        if (user == null) return DiscoverRoutes.notLoggedIn();
        if (p.optString("content").trim().isEmpty()) return Result.error(1, "评论内容不能为空");
        JSONObject comment = new JSONObject().put("id", s.getStore().nextId("zhuanti_comments", "id"))
                .put("zhuanti_id", p.optInt("zhuanti_id")).put("item_id", p.optInt("id")).put("userid", user.optInt("userid"))
                .put("content", p.optString("content")).put("addtime", DiscoverRoutes.now())
                .put("nickname", user.optString("nickname")).put("picurl", user.optString("picurl"));
        s.getStore().insert("zhuanti_comments", comment);
        return new Result(0, "评论成功", comment);
    }

    static Result delComment(StubServer s, JSONObject p) {
        if (DiscoverRoutes.caller(s, p) == null) return DiscoverRoutes.notLoggedIn();
        JSONObject c = s.getStore().find("zhuanti_comments", "id", p.optInt("id"));
        if (c == null) return Result.error(1, "该评论已删除");
        if (!c.optString("userid").equals(p.optString("userid"))) return Result.error(1, "只能删除自己的评论");
        s.getStore().delete("zhuanti_comments", c);
        return new Result(0, "删除成功", null);
    }
}
