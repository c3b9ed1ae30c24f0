package com.tellaro.stubserver;

import com.tellaro.stubserver.StubServer.Result;
import com.tellaro.stubserver.StubServer.Route;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Home tab routes: banners, hot lives by tag, the video square, the followed feed, and bookings of
 * announced live sessions ("bespeaks"). Tables: the live routes' "live_rooms" and "live_tapes"
 * (with typeid, a "live_tags" tag, where given), "banners" (fromtype: 0 hot, 1 square),
 * "events", "bespeaks" (liveid, uid, start_time, introduction, video_url,
 * video_img), "bookings" (userid, liveid, booking_time) and "attentions" (userid, anchorid).
 */
class HomeRoutes {

    static void addTo(Map<String, Route> routes) {
        routes.put("index/bannerdata", HomeRoutes::bannerData);
        routes.put("index/live", HomeRoutes::hotLives);
        routes.put("index/tape", HomeRoutes::square);
        routes.put("index/bannerlist", HomeRoutes::bannerList);
        routes.put("faxiandynamic/indexattention", HomeRoutes::followFeed);
        routes.put("index/yuyuelist", HomeRoutes::bespeakList);
        routes.put("index/yuyuedetail", HomeRoutes::bespeakDetail);
        routes.put("my/booking", HomeRoutes::booking);
        routes.put("my/bookinglist", HomeRoutes::myBookings);
        routes.put("my/checkbookinglivestatus", HomeRoutes::bookingLiveStatus);
        routes.put("yuyue/fabulist", HomeRoutes::anchorBespeaks);
        routes.put("yuyue/fabudetail", HomeRoutes::anchorBespeakDetail);
        routes.put("homepage/tapelist", HomeRoutes::anchorTapes);
    }

    static final int PAGE_SIZE = 10;

    /** Page (from 1) of a list. */
    static JSONArray page(JSONArray all, int page) {
        JSONArray part = new JSONArray();
        for (int i = (Math.max(page, 1) - 1) * PAGE_SIZE; i < all.length() && part.length() < PAGE_SIZE; i++) {
            part.put(all.opt(i));
        }
        return part;
    }

    static JSONArray where(StubServer server, String table, String key, Object value) {
        JSONArray found = new JSONArray();
        for (JSONObject record : server.getStore().table(table)) {
            if (value == null || String.valueOf(record.opt(key)).equals(String.valueOf(value))) {
                found.put(record);
            }
        }
        return found;
    }

    static boolean booked(StubServer server, Object userid, Object liveid) {
        for (JSONObject b : server.getStore().table("bookings")) {
            if (b.optString("userid").equals(String.valueOf(userid)) && b.optString("liveid").equals(String.valueOf(liveid))) {
                return true;
            }
        }
        return false;
    }

    /** A bespeak with its anchor's name and picture, its booking count and whether the asker booked it. */
    static JSONObject bespeakRow(StubServer server, JSONObject bespeak, String userid) throws Exception {
        JSONObject anchor = server.getStore().find("users", "userid", bespeak.opt("uid"));
        JSONObject row = new JSONObject(bespeak.toString());
        row.put("username", anchor == null ? "" : anchor.optString("username"))
                .put("nickname", anchor == null ? "" : anchor.optString("nickname"))
                .put("picurl", anchor == null ? "" : anchor.optString("picurl"))
                .put("idiograph", anchor == null ? "" : anchor.optString("brief"))
                .put("booking", booked(server, userid, bespeak.opt("liveid")) ? 1 : 0)
                .put("booking_nums", where(server, "bookings", "liveid", bespeak.opt("liveid")).length())
                .put("isshare", 1);
        return row;
    }

    static JSONArray bespeakRows(StubServer server, JSONArray bespeaks, String userid) throws Exception {
        JSONArray rows = new JSONArray();
        for (int i = 0; i < bespeaks.length(); i++) {
            rows.put(bespeakRow(server, bespeaks.getJSONObject(i), userid));
        }
        return rows;
    }

    /** type 0 the hot tab, 1 the square: banners, announced sessions (hot only) and the live tags. */
    static Result bannerData(StubServer server, JSONObject params) throws Exception {
        int type = params.optInt("type");
        return Result.ok(new JSONObject().put("talkMsg", "").put("banners_carousel", 1)
                .put("banners", where(server, "banners", "fromtype", type))
                .put("yuyue_list", type == 0 ? bespeakRows(server, where(server, "bespeaks", null, null), params.optString("userid")) : new JSONArray())
                .put("tag_live", new JSONArray(server.getStore().table("live_tags"))));
    }

    /**
     * The rooms on air (type 0; "live_rooms" with status 1) or the replays (type 1; "live_tapes") as
     * the feeds read them, of one tag (typeid 0, or a room without one: any tag) and of one anchor
     * (uid, or null: all).
     */
    static JSONArray livesOf(StubServer server, int typeid, int type, Object uid) throws Exception {
        JSONArray found = new JSONArray();
        for (JSONObject live : server.getStore().table(type == 0 ? "live_rooms" : "live_tapes")) {
            if ((type == 0 && live.optInt("status") != 1) || (uid != null && !live.optString("uid").equals(String.valueOf(uid)))
                    || (typeid != 0 && live.has("typeid") && live.optInt("typeid") != typeid)) {
                continue;
            }
            JSONObject anchor = server.getStore().find("users", "userid", live.opt("uid"));
            String name = type == 0 ? live.optString("name") : live.optString("title");
            found.put(new JSONObject().put("liveid", live.opt("liveid")).put("uid", live.opt("uid")).put("name", name).put("title", name)
                    .put("username", anchor == null ? "" : anchor.optString("username"))
                    .put("nickname", anchor == null ? "" : anchor.optString("nickname"))
                    .put("picurl", anchor == null ? "" : anchor.optString("picurl"))
                    .put("guanchan_number", anchor == null ? "" : anchor.optString("guanchan_number"))
                    .put("file_id", live.optString("file_id")).put("groupid", live.optString("GroupId"))
                    .put("play_url", type == 0 ? live.optString("playurl") : live.optString("play_url"))
                    .put("frontcover", type == 0 ? live.optString("cover_pic") : live.optString("cover")).put("location", "")
                    .put("create_time", type == 0 ? live.optString("addtime") : live.optString("create_time"))
                    .put("viewer_count", type == 0 ? live.optInt("MemberNum") : live.optInt("viewer_count"))
                    .put("type", type).put("screen_mode", live.optInt("screen_mode")));
        }
        return found;
    }

    static Result hotLives(StubServer server, JSONObject params) throws Exception {
        JSONArray all = livesOf(server, params.optInt("typeid"), 0, null);
        JSONArray replays = livesOf(server, params.optInt("typeid"), 1, null);
        for (int i = 0; i < replays.length(); i++) {
            all.put(replays.opt(i));
        }
        return Result.ok(page(all, params.optInt("page", 1)));
    }

    /** The replays of one anchor (ancthorid), as their home page lists them. */
    static Result anchorTapes(StubServer server, JSONObject params) throws Exception {
        JSONArray tapes = page(livesOf(server, 0, 1, params.optString("ancthorid")), params.optInt("page", 1));
        for (int i = 0; i < tapes.length(); i++) {
            tapes.getJSONObject(i).put("headpic", tapes.getJSONObject(i).optString("picurl"));
        }
        return Result.ok(tapes);
    }

    /** The square: replays of one tag. */
    static Result square(StubServer server, JSONObject params) throws Exception {
        return Result.ok(page(livesOf(server, params.optInt("typeid"), 1, null), params.optInt("page", 1)));
    }

    /** The event list that a banner with id 0 opens ("events": id, pic, url, title, isneedlogin, isshare, banner_closed). */
    static Result bannerList(StubServer server, JSONObject params) {
        return Result.ok(page(new JSONArray(server.getStore().table("events")), params.optInt("page", 1)));
    }

    /** The lives of the anchors the user follows, and their posts (bigtype 1) and replays (bigtype 2), a page of them. */
    static Result followFeed(StubServer server, JSONObject params) throws Exception {
        JSONObject user = AccountRoutes.user(server, params);
        JSONArray live = new JSONArray();
        JSONArray dongtai = new JSONArray();
        if (user != null) {
            for (JSONObject follow : server.getStore().table("attentions")) {
                if (follow.optString("userid").equals(user.optString("userid"))) {
                    JSONArray lives = livesOf(server, 0, 0, follow.opt("anchorid"));
                    for (int i = 0; i < lives.length(); i++) {
                        live.put(lives.get(i));
                    }
                    JSONArray posts = where(server, "dynamics", "uid", follow.opt("anchorid"));
                    for (int i = 0; i < posts.length(); i++) {
                        dongtai.put(DiscoverRoutes.shown(server, posts.getJSONObject(i), user.optString("userid")).put("bigtype", 1));
                    }
                    JSONArray replays = livesOf(server, 0, 1, follow.opt("anchorid"));
                    for (int i = 0; i < replays.length(); i++) {
                        dongtai.put(replays.getJSONObject(i).put("bigtype", 2));
                    }
                }
            }
        }
        return Result.ok(new JSONObject().put("live", params.optInt("page", 1) > 1 ? new JSONArray() : live)
                .put("dongtai", page(dongtai, params.optInt("page", 1))));
    }

    /** The announced sessions of the anchor of liveid (all when none is given). */
    static Result bespeakList(StubServer server, JSONObject params) throws Exception {
        JSONObject of = server.getStore().find("bespeaks", "liveid", params.optString("liveid"));
        JSONArray bespeaks = of == null ? where(server, "bespeaks", null, null) : where(server, "bespeaks", "uid", of.opt("uid"));
        return Result.ok(bespeakRows(server, bespeaks, params.optString("userid")));
    }

    /** One session (info) and its anchor's replays (list). */
    static Result bespeakDetail(StubServer server, JSONObject params) throws Exception {
        JSONObject bespeak = server.getStore().find("bespeaks", "liveid", params.optString("liveid"));
        if (bespeak == null) {
            return Result.error(1, "预约不存在");
        }
        JSONArray replays = livesOf(server, 0, 1, bespeak.opt("uid"));
        return Result.ok(new JSONObject().put("info", bespeakRow(server, bespeak, params.optString("userid")))
                .put("list", page(replays, params.optInt("page", 1))));
    }

    /** flag 0 books the session, 1 cancels the booking. */
    static Result booking(StubServer server, JSONObject params) throws Exception {
        JSONObject user = AccountRoutes.user(server, params);
        if (user == null) {
            return Result.error(2, "请重新登录");
        }
        if (server.getStore().find("bespeaks", "liveid", params.optString("liveid")) == null) {
            return Result.error(1, "预约不存在");
        }
        boolean booked = booked(server, user.opt("userid"), params.opt("liveid"));
        if (params.optInt("flag") == 1) {
            for (JSONObject b : server.getStore().table("bookings").toArray(new JSONObject[0])) {
                if (b.optString("userid").equals(user.optString("userid")) && b.optString("liveid").equals(params.optString("liveid"))) {
                    server.getStore().delete("bookings", b);
                }
            }
            return new Result(0, "已取消预约", null);
        }
        if (!booked) {
            server.getStore().insert("bookings", new JSONObject().put("userid", user.opt("userid"))
                    .put("liveid", params.optInt("liveid")).put("booking_time", MoneyRoutes.now()));
        }
        return new Result(0, "预约成功", null);
    }

    /** The sessions the user booked (status 0 announced, 1 live now). */
    static Result myBookings(StubServer server, JSONObject params) throws Exception {
        JSONObject user = AccountRoutes.user(server, params);
        if (user == null) {
            return Result.error(2, "请重新登录");
        }
        JSONArray rows = new JSONArray();
        JSONArray mine = where(server, "bookings", "userid", user.opt("userid"));
        for (int i = 0; i < mine.length(); i++) {
            JSONObject bespeak = server.getStore().find("bespeaks", "liveid", mine.getJSONObject(i).opt("liveid"));
            if (bespeak != null) {
                rows.put(bespeakRow(server, bespeak, user.optString("userid")).put("status", bespeak.optInt("status"))
                        .put("booking_time", mine.getJSONObject(i).optString("booking_time")));
            }
        }
        return Result.ok(page(rows, params.optInt("page", 1)));
    }

    static Result bookingLiveStatus(StubServer server, JSONObject params) throws Exception {
        JSONObject bespeak = server.getStore().find("bespeaks", "liveid", params.optString("liveid"));
        if (bespeak == null) {
            return Result.error(1, "预约不存在");
        }
        return Result.ok(new JSONObject().put("status", bespeak.optInt("status")).put("liveid", bespeak.opt("liveid"))
                .put("screen_mode", bespeak.optInt("screen_mode")));
    }

    /** The anchor's own announced sessions. */
    static Result anchorBespeaks(StubServer server, JSONObject params) throws Exception {
        JSONObject user = AccountRoutes.user(server, params);
        if (user == null) {
            return Result.error(2, "请重新登录");
        }
        return Result.ok(page(bespeakRows(server, where(server, "bespeaks", "uid", user.opt("userid")), user.optString("userid")),
                params.optInt("page", 1)));
    }

    /** One of the anchor's sessions and who booked it. */
    static Result anchorBespeakDetail(StubServer server, JSONObject params) throws Exception {
        JSONObject bespeak = server.getStore().find("bespeaks", "liveid", params.optString("liveid"));
        if (bespeak == null) {
            return Result.error(1, "预约不存在");
        }
        JSONArray people = new JSONArray();
        JSONArray bookings = where(server, "bookings", "liveid", bespeak.opt("liveid"));
        for (int i = 0; i < bookings.length(); i++) {
            JSONObject u = server.getStore().find("users", "userid", bookings.getJSONObject(i).opt("userid"));
            if (u != null) {
                people.put(new JSONObject().put("userid", u.opt("userid")).put("nickname", u.optString("nickname"))
                        .put("picurl", u.optString("picurl")).put("userlevel", u.optInt("userlevel"))
                        .put("usertype", u.optInt("usertype")).put("grade", u.optInt("grade")).put("gradeicon", u.optInt("gradeicon")));
            }
        }
        JSONObject row = bespeakRow(server, bespeak, params.optString("userid"));
        return Result.ok(row.put("list", page(people, params.optInt("page", 1))));
    }
}
