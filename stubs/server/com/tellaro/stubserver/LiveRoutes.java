package com.tellaro.stubserver;

import com.tellaro.stubserver.StubServer.Result;
import com.tellaro.stubserver.StubServer.Route;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Live-streaming routes. A room is a record of "live_rooms" (liveid, uid, name, GroupId, status
 * 1 while the stream runs, other_device, screen_mode, addtime, definition, newlive, MemberNum,
 * pushurl, playurl, cover_pic); who may go live is the anchor's user record: usertype 10 or 11,
 * else the contact notice of "live_contact" (code 10); a live_vip_end date before today asks for
 * membership (code 11). Who sits in a room's group is "live_members" (liveid, userid); gifts sent
 * are "live_gifts"; replays are "live_tapes" and their tips "tape_rejoices".
 */
class LiveRoutes {

    static void addTo(Map<String, Route> routes) {
        routes.put("livetwo/server/usersig", LiveRoutes::userSig);
        routes.put("livetwo/oldlive", LiveRoutes::oldLive);
        routes.put("livetwo/create", LiveRoutes::create);
        routes.put("livetwo/server/requestlvbaddr", LiveRoutes::requestPushAddress);
        routes.put("livetwo/server/changestatus", LiveRoutes::changeStatus);
        routes.put("livetwo/server/entergroup", LiveRoutes::enterGroup);
        routes.put("livetwo/server/quitgroup", LiveRoutes::quitGroup);
    }

    /** The IM UserSig of the logged-in user (the token check has passed when this runs). */
    static Result userSig(StubServer server, JSONObject params) throws Exception {
        JSONObject user = server.getStore().find("users", "userid", params.optString("userid"));
        if (user == null) {
            return Result.error(2, "请重新登录");
        }
        return Result.ok(new JSONObject().put("usersig", "sig-" + user.optString("userid") + "-" + user.optString("token")));
    }

    /** The gate before going live, and the anchor's last room. */
    static Result oldLive(StubServer server, JSONObject params) throws Exception {
        JSONObject user = server.getStore().find("users", "userid", params.optString("userid"));
        if (user == null) {
            return new Result(2, "请重新登录", new JSONObject());
        }
        Result gate = gate(server, user);
        if (gate != null) {
            return gate;
        }
        JSONObject room = server.getStore().find("live_rooms", "uid", user.optInt("userid"));
        if (room == null) {
            return Result.ok(new JSONObject().put("name", "").put("liveid", 0).put("uid", user.optInt("userid"))
                    .put("newlive", 1).put("status", 0).put("other_device", 0));
        }
        return Result.ok(room);
    }

    /** null when the user may go live; else code 10 (not an anchor: whom to contact) or 11 (membership). */
    private static Result gate(StubServer server, JSONObject user) throws Exception {
        int usertype = user.optInt("usertype");
        if (usertype != 10 && usertype != 11) {
            JSONObject contact = server.getStore().find("live_contact", "id", 1);
            return new Result(10, "请联系客服开通直播", contact == null ? new JSONObject() : contact);
        }
        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).format(new Date());
        if (user.optString("live_vip_end").compareTo(today) < 0) {
            return new Result(11, "开通会员后才能直播", new JSONObject());
        }
        return null;
    }

    /**
     * Opens the anchor's room (a new one unless flag 1 resumes liveid): name, screen_mode,
     * other_device, duration. The IM group of a room is "live" + liveid.
     */
    static Result create(StubServer server, JSONObject params) throws Exception {
        Store store = server.getStore();
        JSONObject user = store.find("users", "userid", params.optString("userid"));
        if (user == null) {
            return new Result(2, "请重新登录", new JSONObject());
        }
        Result gate = gate(server, user);
        if (gate != null) {
            return gate;
        }
        JSONObject room = params.optInt("flag") == 1 ? store.find("live_rooms", "liveid", params.optString("liveid")) : null;
        if (room == null) {
            int liveid = store.nextId("live_rooms", "liveid");
            room = new JSONObject().put("liveid", liveid).put("uid", user.optInt("userid")).put("GroupId", "live" + liveid)
                    .put("addtime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT).format(new Date()))
                    .put("definition", 1).put("newlive", 1).put("MemberNum", 0).put("status", 0)
                    .put("nickname", user.optString("nickname")).put("headpic", user.optString("picurl"))
                    .put("cover_pic", user.optString("live_cover"));
            store.insert("live_rooms", room);
        }
        room.put("name", params.optString("name")).put("screen_mode", params.optInt("screen_mode"))
                .put("other_device", params.optInt("other_device")).put("duration", params.optLong("duration"));
        return Result.ok(room);
    }

    /** The push address of room userid (the liveid); viewers play the same stream name. */
    static Result requestPushAddress(StubServer server, JSONObject params) throws Exception {
        JSONObject room = server.getStore().find("live_rooms", "liveid", params.optString("userid"));
        if (room == null) {
            return Result.error(1, "直播间不存在");
        }
        String stream = "live_" + room.optInt("liveid");
        room.put("pushurl", "rtmp://127.0.0.1/live/" + stream).put("playurl", "rtmp://127.0.0.1/live/" + stream)
                .put("location", params.optString("location"));
        return Result.ok(new JSONObject().put("pushurl", room.getString("pushurl"))
                .put("timestamp", String.valueOf(System.currentTimeMillis() / 1000)));
    }

    /** The stream of room userid (the liveid) began (status 0) or stopped (1). */
    static Result changeStatus(StubServer server, JSONObject params) throws Exception {
        JSONObject room = server.getStore().find("live_rooms", "liveid", params.optString("userid"));
        if (room == null) {
            return Result.error(1, "直播间不存在");
        }
        room.put("status", params.optInt("status") == 0 ? 1 : 0);
        return Result.ok(null);
    }

    /** userid joins the group of room liveid. */
    static Result enterGroup(StubServer server, JSONObject params) throws Exception {
        Store store = server.getStore();
        JSONObject room = store.find("live_rooms", "liveid", params.optString("liveid"));
        if (room == null) {
            return Result.error(1, "直播间不存在");
        }
        if (member(store, params) == null) {
            store.insert("live_members", new JSONObject().put("liveid", room.optInt("liveid")).put("userid", params.optString("userid"))
                    .put("nickname", params.optString("nickname")).put("headpic", params.optString("headpic")));
            room.put("MemberNum", room.optInt("MemberNum") + 1);
        }
        return Result.ok(null);
    }

    static Result quitGroup(StubServer server, JSONObject params) throws Exception {
        Store store = server.getStore();
        JSONObject member = member(store, params);
        if (member != null) {
            store.delete("live_members", member);
            JSONObject room = store.find("live_rooms", "liveid", params.optString("liveid"));
            if (room != null) {
                room.put("MemberNum", Math.max(0, room.optInt("MemberNum") - 1));
            }
        }
        return Result.ok(null);
    }

    private static JSONObject member(Store store, JSONObject params) {
        for (JSONObject m : store.table("live_members")) {
            if (m.optString("liveid").equals(params.optString("liveid")) && m.optString("userid").equals(params.optString("userid"))) {
                return m;
            }
        }
        return null;
    }
}
