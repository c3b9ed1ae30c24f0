package com.tellaro.stubserver;

import static com.tellaro.stubserver.TempleRoutes.filter;
import static com.tellaro.stubserver.TempleRoutes.needLogin;
import static com.tellaro.stubserver.TempleRoutes.page;
import static com.tellaro.stubserver.TempleRoutes.user;

import com.tellaro.stubserver.StubServer.Result;
import com.tellaro.stubserver.StubServer.Route;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Study library routes (Xiuxing&a=..., XiuxingAJ&a=...): the library's menu and tab pages, the
 * lists of masters ("people"), videos, audio and scriptures ("jingwen") by category, search, the
 * detail pages, favourites ("collect") and the favourites pages.
 *
 * Kinds (the "attribute" and the collect "type"): 1 master, 2 video, 3 audio, 4 scripture.
 * Tables: lib_categories {cateid, title, attribute, isdefault, content}, people, videos, audios,
 * jingwen (each with cateid and peopleid; a scripture's content is Base64 of its HTML, as the reader decodes it), lib_positions (banners and category posters: id,
 * fileid, picurl, name, attribute, cateid, place big/small/category, views), collects {userid,
 * type, type_id}.
 */
class LibraryRoutes {

    static final String[] TABLES = {"", "people", "videos", "audios", "jingwen"};
    static final String[] IDS = {"", "id", "vid", "audio_id", "jingwen_id"};

    static void addTo(Map<String, Route> routes) {
        routes.put("xiuxing/indexmenu", (s, p) -> Result.ok(new JSONArray(s.getStore().table("lib_categories"))));
        routes.put("xiuxing/indextop", LibraryRoutes::indexTop);
        routes.put("xiuxing/positionview", (s, p) -> {
            JSONObject position = s.getStore().find("lib_positions", "id", p.optString("id"));
            if (position != null) {
                position.put("views", position.optInt("views") + 1);
            }
            return Result.ok(null);
        });
        routes.put("xiuxing/peoplelist", (s, p) -> {
            JSONObject out = kindPage(s, p, 1, p.optString("tagid", p.optString("cateid")));
            out.put("big_banner", new JSONArray(positions(s, 1, p.optString("cateid"), "big")));
            return Result.ok(out);
        });
        routes.put("xiuxing/videolist", (s, p) -> {
            JSONObject out = kindPage(s, p, 2, p.optString("tagid", p.optString("cateid")));
            List<JSONObject> banners = positions(s, 2, p.optString("cateid"), "big");
            if (!banners.isEmpty()) {
                out.put("big_banner", banners.get(0));
            }
            return Result.ok(out);
        });
        routes.put("xiuxingaj/audiolist", (s, p) -> Result.ok(ajList(s, p, 3, "audioList")));
        routes.put("xiuxingaj/jingwenlist", (s, p) -> Result.ok(ajList(s, p, 4, "jingwenList")));
        routes.put("xiuxingaj/getjingwen", (s, p) -> {
            JSONObject book = s.getStore().find("jingwen", "jingwen_id", p.optString("jingwen_id"));
            return book == null ? Result.error(1, "经文不存在")
                    : Result.ok(withCollect(s, p, 4, book).put("jingwen_url", s.fileUrl(book.optString("jingwen_url"))));
        });
        routes.put("xiuxingaj/getaudio", (s, p) -> {
            JSONObject audio = s.getStore().find("audios", "audio_id", p.optString("audio_id"));
            if (audio == null) {
                return Result.error(1, "音频不存在");
            }
            audio.put("play_num", String.valueOf(audio.optInt("play_num") + 1));
            JSONObject person = s.getStore().find("people", "id", audio.optString("peopleid"));
            return Result.ok(withCollect(s, p, 3, audio).put("audio_url", s.fileUrl(audio.optString("mp3_url")))
                    .put("audio_time", audio.optString("time_int")).put("audio_time_str", audio.optString("time_str"))
                    .put("people_name", person == null ? "" : person.optString("name"))
                    .put("people_picurl", person == null ? "" : person.optString("picurl")));
        });
        routes.put("xiuxing/search", LibraryRoutes::search);
        routes.put("xiuxing/videodetail", LibraryRoutes::videoDetail);
        routes.put("xiuxingaj/collect", LibraryRoutes::collect);
        routes.put("xiuxing/peopledetail", LibraryRoutes::peopleDetail);
        routes.put("xiuxing/peopledetaillist", (s, p) -> Result.ok(page(works(s, p.optString("peopleid"),
                p.optInt("attribute"), p.optString("cateid")), p)));
        routes.put("xiuxing/peoplecontent", (s, p) -> {
            JSONObject person = s.getStore().find("people", "id", p.optString("id"));
            return person == null ? Result.error(1, "人物不存在") : Result.ok(person);
        });
        routes.put("xiuxing/myfavoritescolumn", (s, p) -> {
            JSONArray columns = new JSONArray();
            for (JSONObject c : s.getStore().table("lib_categories")) {
                columns.put(TempleRoutes.copy(c, "cateid", "title", "attribute", "isdefault"));
            }
            return Result.ok(columns);
        });
        routes.put("xiuxing/myfavoriteslist", (s, p) -> {
            if (user(s, p) == null) {
                return needLogin();
            }
            int kind = p.optInt("attribute");
            List<JSONObject> out = new ArrayList<>();
            for (JSONObject c : filter(s.getStore().table("collects"), "userid", p.optString("userid"))) {
                JSONObject item = kind >= 1 && kind <= 4 && c.optInt("type") == kind
                        ? s.getStore().find(TABLES[kind], IDS[kind], c.optString("type_id")) : null;
                if (item != null) {
                    out.add(item);
                }
            }
            return Result.ok(page(out, p));
        });
    }

    /** The records of one kind in a category (all when cateid is empty or 0). */
    static List<JSONObject> ofCategory(StubServer s, int kind, String cateid) {
        if (cateid.isEmpty() || cateid.equals("0")) {
            return new ArrayList<>(s.getStore().table(TABLES[kind]));
        }
        return filter(s.getStore().table(TABLES[kind]), "cateid", cateid);
    }

    static List<JSONObject> positions(StubServer s, int kind, String cateid, String place) {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject position : filter(s.getStore().table("lib_positions"), "place", place)) {
            if (position.optInt("attribute") == kind && (cateid.isEmpty() || cateid.equals("0")
                    || position.optString("cateid").equals(cateid))) {
                out.add(position);
            }
        }
        return out;
    }

    /** The categories of a kind as tags {cateid, title, isdefault}. */
    static JSONArray tags(StubServer s, int kind) throws Exception {
        JSONArray tags = new JSONArray();
        for (JSONObject c : filter(s.getStore().table("lib_categories"), "attribute", kind)) {
            tags.put(TempleRoutes.copy(c, "cateid", "title", "isdefault").put("id", c.opt("cateid")));
        }
        return tags;
    }

    /** Sort orders: 1 newest first, 2 most played first. */
    static JSONArray orders(String idKey, String nameKey) throws Exception {
        return new JSONArray().put(new JSONObject().put(idKey, 1).put(nameKey, "最新"))
                .put(new JSONObject().put(idKey, 2).put(nameKey, "最热"));
    }

    static List<JSONObject> sorted(List<JSONObject> records, int order) {
        if (order == 2) {
            records.sort((a, b) -> Integer.compare(b.optInt("play_num", b.optInt("views")), a.optInt("play_num", a.optInt("views"))));
        } else if (order == 1) {
            records.sort((a, b) -> b.optString("create_time").compareTo(a.optString("create_time")));
        }
        return records;
    }

    /** peopleList / videoList: tags, order and one page of list. */
    static JSONObject kindPage(StubServer s, JSONObject p, int kind, String cateid) throws Exception {
        return new JSONObject().put("tags", tags(s, kind)).put("order", orders("oid", "title"))
                .put("list", page(sorted(ofCategory(s, kind, cateid), p.optInt("order")), p));
    }

    /** audioList / jingwenList: type 2 the list page (with orders, posters and categories), type 3 one tab of it. */
    static JSONObject ajList(StubServer s, JSONObject p, int kind, String listKey) throws Exception {
        String cateid = p.optInt("type") == 3 && p.optInt("type_id") != 0 ? p.optString("type_id") : p.optString("gid_two");
        JSONObject out = new JSONObject().put(listKey, page(sorted(ofCategory(s, kind, cateid), p.optInt("order")), p));
        if (p.optInt("type") == 2) {
            JSONArray categories = new JSONArray();
            for (JSONObject c : filter(s.getStore().table("lib_categories"), "attribute", kind)) {
                categories.put(new JSONObject().put("id", c.opt("cateid")).put("title", c.optString("title")));
            }
            JSONArray posters = new JSONArray();
            for (JSONObject position : positions(s, kind, p.optString("gid_two"), "big")) {
                JSONObject item = s.getStore().find(TABLES[kind], IDS[kind], position.optString("fileid"));
                if (item != null) {
                    posters.put(new JSONObject(item.toString()).put("pid", position.opt("id"))
                            .put("pcontent", position.optString("name")).put("picurl", position.optString("picurl")));
                }
            }
            out.put("orderList", orders("order_id", "name")).put("positionList", posters).put("categoryList", categories);
        }
        return out;
    }

    /** The library tab page of a kind: its big and small banners and its categories, each with a poster. */
    static Result indexTop(StubServer s, JSONObject p) throws Exception {
        int kind = p.optInt("attribute");
        List<JSONObject> big = positions(s, kind, "", "big");
        JSONArray categories = new JSONArray();
        for (JSONObject c : filter(s.getStore().table("lib_categories"), "attribute", kind)) {
            List<JSONObject> poster = positions(s, kind, c.optString("cateid"), "category");
            categories.put(new JSONObject().put("cateid", c.opt("cateid")).put("title", c.optString("title"))
                    .put("content", c.optString("content")).put("postion", poster.isEmpty() ? new JSONObject() : poster.get(0)));
        }
        JSONObject out = new JSONObject().put("small_banner", new JSONArray(positions(s, kind, "", "small")))
                .put("category", categories);
        // the masters tab reads one big banner, the others a list
        out.put("big_banner", kind != 1 ? new JSONArray(big) : big.isEmpty() ? new JSONObject() : big.get(0));
        return Result.ok(out);
    }

    static boolean collected(StubServer s, String userid, int type, String typeId) {
        for (JSONObject c : filter(s.getStore().table("collects"), "userid", userid)) {
            if (c.optInt("type") == type && c.optString("type_id").equals(typeId)) {
                return true;
            }
        }
        return false;
    }

    static JSONObject withCollect(StubServer s, JSONObject p, int kind, JSONObject item) throws Exception {
        return new JSONObject(item.toString()).put("is_collect", collected(s, p.optString("userid"), kind, item.optString(IDS[kind])) ? 1 : 0);
    }

    /** type_id, type (the kind), status (1 collect, 0 drop). */
    static Result collect(StubServer s, JSONObject p) throws Exception {
        if (user(s, p) == null) {
            return needLogin();
        }
        int kind = p.optInt("type");
        if (kind < 1 || kind > 4 || s.getStore().find(TABLES[kind], IDS[kind], p.optString("type_id")) == null) {
            return Result.error(1, "内容不存在");
        }
        for (JSONObject c : filter(s.getStore().table("collects"), "userid", p.optString("userid"))) {
            if (c.optInt("type") == kind && c.optString("type_id").equals(p.optString("type_id"))) {
                s.getStore().delete("collects", c);
            }
        }
        if (p.optInt("status") == 1) {
            s.getStore().insert("collects", new JSONObject().put("userid", p.optString("userid")).put("type", kind)
                    .put("type_id", p.optString("type_id")));
            return new Result(0, "收藏成功", null);
        }
        return new Result(0, "已取消收藏", null);
    }

    static Result search(StubServer s, JSONObject p) throws Exception {
        String keyword = p.optString("keyword");
        String[] keys = {"", "peopleList", "videoList", "audioList", "jingwenList"};
        String[] names = {"", "name", "title", "audio_name", "jingwen_name"};
        JSONObject out = new JSONObject();
        for (int kind = 1; kind <= 4; kind++) {
            JSONArray found = new JSONArray();
            for (JSONObject item : s.getStore().table(TABLES[kind])) {
                if (!keyword.isEmpty() && (item.optString(names[kind]).contains(keyword) || item.optString("author").contains(keyword))) {
                    found.put(item);
                }
            }
            out.put(keys[kind], found);
        }
        return Result.ok(out);
    }

    static Result videoDetail(StubServer s, JSONObject p) throws Exception {
        JSONObject video = s.getStore().find("videos", "vid", p.optString("vid"));
        if (video == null) {
            return Result.error(1, "视频不存在");
        }
        video.put("views", video.optInt("views") + 1);
        JSONObject out = new JSONObject(video.toString()).put("video_url", s.fileUrl(video.optString("video_url")))
                .put("views_desc", video.optInt("views") + "次播放")
                .put("isFavorites", collected(s, p.optString("userid"), 2, video.optString("vid")) ? 1 : 0)
                .put("favorites", filter(s.getStore().table("collects"), "type_id", video.optString("vid")).size());
        // the other videos of the same master, in order
        List<JSONObject> set = video.has("peopleid") ? filter(s.getStore().table("videos"), "peopleid", video.optString("peopleid"))
                : new ArrayList<>();
        JSONArray playSet = new JSONArray();
        int prev = 0, next = 0;
        for (int i = 0; i < set.size(); i++) {
            playSet.put(new JSONObject().put("vid", set.get(i).optInt("vid")).put("set_sort", String.valueOf(i + 1)));
            if (set.get(i).optInt("vid") == video.optInt("vid")) {
                prev = i > 0 ? set.get(i - 1).optInt("vid") : 0;
                next = i + 1 < set.size() ? set.get(i + 1).optInt("vid") : 0;
            }
        }
        return Result.ok(out.put("isSet", set.size() > 1 ? 1 : 0).put("palySet", playSet).put("prevVid", prev).put("nextVid", next));
    }

    /** A master's works of one kind (2 video, 3 audio, 4 scripture) as the master's page lists them. */
    static List<JSONObject> works(StubServer s, String peopleid, int kind, String cateid) throws Exception {
        List<JSONObject> out = new ArrayList<>();
        if (kind < 2 || kind > 4) {
            return out;
        }
        for (JSONObject item : filter(s.getStore().table(TABLES[kind]), "peopleid", peopleid)) {
            if (!cateid.isEmpty() && !cateid.equals("0") && !item.optString("cateid").equals(cateid)) {
                continue;
            }
            String views = item.optString("views", item.optString("play_num"));
            JSONObject work = new JSONObject().put("id", item.opt(IDS[kind])).put("picurl", item.optString(kind == 2 ? "cover_url" : "picurl"))
                    .put("title", item.optString(kind == 2 ? "title" : kind == 3 ? "audio_name" : "jingwen_name"))
                    .put("views", views).put("views_txt", views + "次");
            if (kind == 3) {
                work.put("audio_time", item.optString("time_int")).put("audio_time_txt", item.optString("time_str"));
            }
            if (kind == 4) {
                work.put("jingwen_tag", item.optInt("jingwen_tag")).put("introduction", item.optString("introduction"))
                        .put("author", item.optString("author"));
            }
            out.add(work);
        }
        return out;
    }

    /** info (with is_collect) and category: per kind of work, its categories as tags with the first page of works. */
    static Result peopleDetail(StubServer s, JSONObject p) throws Exception {
        JSONObject person = s.getStore().find("people", "id", p.optString("id"));
        if (person == null) {
            return Result.error(1, "人物不存在");
        }
        String[] titles = {"", "", "视频", "音频", "经文"};
        JSONArray category = new JSONArray();
        for (int kind = 2; kind <= 4; kind++) {
            JSONArray tags = new JSONArray();
            for (JSONObject c : filter(s.getStore().table("lib_categories"), "attribute", kind)) {
                List<JSONObject> list = works(s, person.optString("id"), kind, c.optString("cateid"));
                if (!list.isEmpty()) {
                    tags.put(new JSONObject().put("cateid", c.opt("cateid")).put("title", c.optString("title"))
                            .put("list", page(list, new JSONObject())));
                }
            }
            if (tags.length() > 0) {
                category.put(new JSONObject().put("cateid", kind).put("title", titles[kind]).put("attribute", kind).put("tags", tags));
            }
        }
        return Result.ok(new JSONObject().put("info", withCollect(s, p, 1, person)).put("category", category));
    }
}
