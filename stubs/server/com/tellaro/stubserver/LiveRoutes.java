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
 * membership (code 11). Who sits in a room's group is "live_members" (liveid, userid); the gift
 * catalogue is "gift_groups" (cateid, name, list of gifts: id, name, face, price ...) at version
 * "gift_versions"; gifts sent are "live_gifts" (userid, tf_userid, room_id, gift_id, nums, price),
 * paid from the sender's balance; replays are "live_tapes" (file_id, liveid, uid, title, play_url, viewer_count,
 * screen_mode, create_time, cover) and their tips "tape_rejoices", paid from the user record's
 * balance (coins). Lucky bags are "fubaos" (id, uid, liveid, nums, amount, icon, desccontent), paid
 * from the sender's lucky-bag coins (fubao), then balance, then support money (rmb_balance); the
 * limits are "fubao_rules" (nums_max, amount_min, notice, notice_button, rule_url, tuihui_url).
 */
class LiveRoutes {

    static void addTo(Map<String, Route> routes) {
        routes.put("livetwo/server/usersig", LiveRoutes::userSig);
        routes.put("livetwo/server/getcossign", LiveRoutes::cosSign);
        routes.put("livetwo/oldlive", LiveRoutes::oldLive);
        routes.put("livetwo/create", LiveRoutes::create);
        routes.put("livetwo/server/requestlvbaddr", LiveRoutes::requestPushAddress);
        routes.put("livetwo/server/changestatus", LiveRoutes::changeStatus);
        routes.put("livetwo/server/entergroup", LiveRoutes::enterGroup);
        routes.put("livetwo/server/quitgroup", LiveRoutes::quitGroup);
        routes.put("livetwo/initinfo", LiveRoutes::initInfo);
        routes.put("livetwo/liveroominfo", LiveRoutes::liveRoomInfo);
        routes.put("livetwo/tapeinfo", LiveRoutes::tapeInfo);
        routes.put("timresttwo/groupgetgroupinfo", LiveRoutes::groupInfo);
        routes.put("fubao/fubaoview", LiveRoutes::fubaoView);
        routes.put("gift/glistnew", LiveRoutes::giftList);
        routes.put("livetwo/setlivenotice", LiveRoutes::setNotice);
        routes.put("livetwo/shutupmodify", LiveRoutes::shutup);
        routes.put("timresttwo/groupforbidall", LiveRoutes::forbidAll);
        routes.put("livetwo/setlinkmicpermission", LiveRoutes::setLinkMic);
        routes.put("livetwo/userbalance", LiveRoutes::balance);
        routes.put("gift/ggive", LiveRoutes::giveGift);
        routes.put("fubao/givefubao", LiveRoutes::giveFubao);
        routes.put("gift/huifangsuixi", LiveRoutes::balance);
        routes.put("gift/huifangsuixisubmit", LiveRoutes::rejoice);
    }

    /** The IM UserSig of the logged-in user (the token check has passed when this runs). */
    static Result userSig(StubServer server, JSONObject params) throws Exception {
        JSONObject user = server.getStore().find("users", "userid", params.optString("userid"));
        if (user == null) {
            return Result.error(2, "请重新登录");
        }
        return Result.ok(new JSONObject().put("usersig", "sig-" + user.optString("userid") + "-" + user.optString("token")));
    }

    /**
     * A COS upload signature (sign) and how many seconds it holds (expired); the COS stand-in copies
     * files locally and asks for no signature, so this one only names its bucket, times and a nonce.
     */
    static Result cosSign(StubServer server, JSONObject params) throws Exception {
        long now = System.currentTimeMillis() / 1000;
        int expired = 3600;
        String text = "a=buddhas&b=qcloudphoto&e=" + (now + expired) + "&t=" + now + "&r=" + new java.util.Random().nextInt(Integer.MAX_VALUE);
        return Result.ok(new JSONObject().put("sign", java.util.Base64.getEncoder().encodeToString(text.getBytes("UTF-8")))
                .put("expired", expired));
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

    /**
     * The push address of room userid (the liveid); viewers play the same stream name. For outside
     * equipment also how to set it up (live_equipment_notice); no QR image is drawn (rtmp_qrcode empty).
     */
    static Result requestPushAddress(StubServer server, JSONObject params) throws Exception {
        JSONObject room = server.getStore().find("live_rooms", "liveid", params.optString("userid"));
        if (room == null) {
            return Result.error(1, "直播间不存在");
        }
        String stream = "live_" + room.optInt("liveid");
        room.put("pushurl", "rtmp://127.0.0.1/live/" + stream).put("playurl", "rtmp://127.0.0.1/live/" + stream)
                .put("location", params.optString("location"));
        JSONObject notice = server.getStore().find("live_equipment_notice", "id", 1);
        return Result.ok(new JSONObject().put("pushurl", room.getString("pushurl"))
                .put("timestamp", String.valueOf(System.currentTimeMillis() / 1000))
                .put("rtmp_qrcode", "").put("know", notice == null ? "" : notice.optString("know"))
                .put("know_ext", notice == null ? "" : notice.optString("know_ext")));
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

    /** A room's base data joined with its anchor (play_status 1: the live has ended). */
    static Result initInfo(StubServer server, JSONObject params) throws Exception {
        Store store = server.getStore();
        JSONObject room = store.find("live_rooms", "liveid", params.optString("liveid"));
        if (room == null) {
            return Result.error(1, "直播间不存在");
        }
        JSONObject anchor = store.find("users", "userid", room.optInt("uid"));
        return Result.ok(new JSONObject().put("liveid", room.optInt("liveid")).put("uid", room.optInt("uid"))
                .put("username", anchor.optString("username")).put("nickname", anchor.optString("nickname"))
                .put("picurl", anchor.optString("picurl")).put("usertype", anchor.optInt("usertype"))
                .put("guanchan_number", anchor.optString("guanchan_number")).put("name", room.optString("name"))
                .put("viewer_count", room.optInt("MemberNum")).put("amount_count", amountCount(store, room.optInt("uid")))
                .put("attentionNum", count(store, "attentions", "anchorid", room.optInt("uid")))
                .put("play_status", room.optInt("status") == 1 ? 0 : 1).put("isforbid", room.optInt("isforbid"))
                .put("groupid", room.optString("GroupId")).put("play_url", room.optString("playurl"))
                .put("screen_mode", room.optInt("screen_mode")));
    }

    /** What the room knows of the viewer: following, manager, muted, blocked, balance, levels. */
    static Result liveRoomInfo(StubServer server, JSONObject params) throws Exception {
        Store store = server.getStore();
        JSONObject room = store.find("live_rooms", "liveid", params.optString("liveid"));
        JSONObject user = store.find("users", "userid", params.optString("userid"));
        if (room == null || user == null) {
            return Result.error(1, "直播间不存在");
        }
        int anchorid = room.optInt("uid");
        String userid = user.optString("userid");
        return Result.ok(new JSONObject()
                .put("isAttention", findPair(store, "attentions", "userid", userid, "anchorid", anchorid) == null ? 0 : 1)
                .put("isManager", findPair(store, "live_managers", "userid", userid, "anchorid", anchorid) == null ? 0 : 1)
                .put("isShutup", findPair(store, "live_gags", "uid", userid, "anchorid", anchorid) == null ? 0 : 1)
                .put("isBlack", findPair(store, "live_blacklist", "uid", userid, "anchorid", anchorid) == null ? 0 : 1)
                .put("balance", user.optInt("balance")).put("userlevel", user.optInt("userlevel"))
                .put("grade", user.optInt("grade")).put("gradeicon", user.optInt("gradeicon"))
                .put("attentionNum", count(store, "attentions", "anchorid", anchorid))
                .put("viewer_count", room.optInt("MemberNum")).put("amount_count", amountCount(store, anchorid))
                .put("isLinkmic", room.optInt("linkmic")));
    }

    /** The coins the anchor received in gifts. */
    static int amountCount(Store store, int anchorid) {
        int sum = 0;
        for (JSONObject gift : store.table("live_gifts")) {
            if (gift.optInt("tf_userid") == anchorid) {
                sum += gift.optInt("price") * gift.optInt("nums");
            }
        }
        return sum;
    }

    static int count(Store store, String table, String key, Object value) {
        int n = 0;
        for (JSONObject record : store.table(table)) {
            if (String.valueOf(record.opt(key)).equals(String.valueOf(value))) {
                n++;
            }
        }
        return n;
    }

    /** The last record whose two keys have the given values (compared as text), or null. */
    static JSONObject findPair(Store store, String table, String key1, Object value1, String key2, Object value2) {
        java.util.List<JSONObject> records = store.table(table);
        for (int i = records.size() - 1; i >= 0; i--) {
            JSONObject r = records.get(i);
            if (String.valueOf(r.opt(key1)).equals(String.valueOf(value1)) && String.valueOf(r.opt(key2)).equals(String.valueOf(value2))) {
                return r;
            }
        }
        return null;
    }

    /** A replay (file_id) with its anchor, as the replay room shows it. */
    static Result tapeInfo(StubServer server, JSONObject params) throws Exception {
        Store store = server.getStore();
        JSONObject tape = store.find("live_tapes", "file_id", params.optString("file_id"));
        JSONObject anchor = tape == null ? null : store.find("users", "userid", tape.optInt("uid"));
        if (anchor == null) {
            return Result.error(1, "回放不存在");
        }
        int anchorid = anchor.optInt("userid");
        tape.put("viewer_count", tape.optInt("viewer_count") + 1);
        return Result.ok(new JSONObject().put("uid", anchorid).put("username", anchor.optString("username"))
                .put("nickname", anchor.optString("nickname")).put("picurl", anchor.optString("picurl"))
                .put("usertype", anchor.optInt("usertype")).put("famai", anchor.optString("famai"))
                .put("content", tape.optString("title")).put("guanchan_number", anchor.optString("guanchan_number"))
                .put("isAttention", findPair(store, "attentions", "userid", params.optString("userid"), "anchorid", anchorid) == null ? 0 : 1)
                .put("attentionNum", count(store, "attentions", "anchorid", anchorid))
                .put("viewer_count", tape.optInt("viewer_count")).put("amount_count", amountCount(store, anchorid))
                .put("isShare", 1).put("true_start_time", tape.optString("create_time"))
                .put("play_url", tape.optString("play_url")));
    }

    /** The caller's coins. */
    static Result balance(StubServer server, JSONObject params) throws Exception {
        JSONObject user = server.getStore().find("users", "userid", params.optString("userid"));
        if (user == null) {
            return Result.error(2, "请重新登录");
        }
        return Result.ok(new JSONObject().put("balance", user.optInt("balance")));
    }

    /** Tips amount coins to tf_userid for a replay of room_id; code 3 when the balance is short. */
    static Result rejoice(StubServer server, JSONObject params) throws Exception {
        Store store = server.getStore();
        JSONObject user = store.find("users", "userid", params.optString("userid"));
        if (user == null) {
            return Result.error(2, "请重新登录");
        }
        int amount = params.optInt("amount");
        if (amount < 1 || store.find("users", "userid", params.optString("tf_userid")) == null) {
            return Result.error(1, "随喜失败");
        }
        if (amount > user.optInt("balance")) {
            return Result.error(3, "福币余额不足");
        }
        user.put("balance", user.optInt("balance") - amount);
        store.insert("tape_rejoices", new JSONObject().put("userid", user.optInt("userid")).put("tf_userid", params.optInt("tf_userid"))
                .put("room_id", params.optInt("room_id")).put("amount", amount));
        return new Result(0, "随喜成功", null);
    }

    /** The IM group of room liveid. */
    static Result groupInfo(StubServer server, JSONObject params) throws Exception {
        JSONObject room = server.getStore().find("live_rooms", "liveid", params.optString("liveid"));
        if (room == null) {
            return Result.error(1, "直播间不存在");
        }
        return Result.ok(new JSONObject().put("GroupId", room.optString("GroupId")).put("MemberNum", room.optInt("MemberNum")));
    }

    /** What the sender can put in a lucky bag, and the limits. */
    static Result fubaoView(StubServer server, JSONObject params) throws Exception {
        Store store = server.getStore();
        JSONObject user = store.find("users", "userid", params.optString("userid"));
        if (user == null) {
            return Result.error(2, "请重新登录");
        }
        JSONObject rules = store.find("fubao_rules", "id", 1);
        JSONObject data = new JSONObject(rules == null ? "{}" : rules.toString());
        data.remove("id");
        return Result.ok(data.put("fubao", user.optDouble("fubao", 0)).put("balance", user.optDouble("balance", 0))
                .put("rmb_balance", user.optDouble("rmb_balance", 0)));
    }

    /** Sends a lucky bag of amount coins in nums parts into room liveid; code 3 when the sender can't pay it. */
    static Result giveFubao(StubServer server, JSONObject params) throws Exception {
        Store store = server.getStore();
        JSONObject user = store.find("users", "userid", params.optString("userid"));
        if (user == null) {
            return Result.error(2, "请重新登录");
        }
        JSONObject rules = store.find("fubao_rules", "id", 1);
        int nums = params.optInt("nums");
        double amount = params.optDouble("amount", 0);
        if (rules != null && (nums < 1 || nums > rules.optInt("nums_max") || amount < rules.optDouble("amount_min", 0))) {
            return Result.error(1, "福包个数或金额不符合规则");
        }
        String[] purses = {"fubao", "balance", "rmb_balance"};
        double total = 0;
        for (String purse : purses) {
            total += user.optDouble(purse, 0);
        }
        if (amount > total) {
            return Result.error(3, "账户余额不足");
        }
        double left = amount;
        for (String purse : purses) {
            double take = Math.min(left, user.optDouble(purse, 0));
            user.put(purse, user.optDouble(purse, 0) - take);
            left -= take;
        }
        JSONObject bag = new JSONObject().put("id", store.nextId("fubaos", "id")).put("uid", user.optInt("userid"))
                .put("liveid", params.optInt("liveid")).put("nums", nums).put("amount", amount)
                .put("icon", "").put("desccontent", user.optString("nickname") + "的福包");
        store.insert("fubaos", bag);
        return new Result(0, "发送成功", bag);
    }

    /** The gift catalogue, when the caller's giftVersion is not the current one. */
    static Result giftList(StubServer server, JSONObject params) throws Exception {
        Store store = server.getStore();
        JSONObject version = store.find("gift_versions", "id", 1);
        String current = version == null ? "" : version.optString("version");
        if (current.equals(params.optString("giftVersion"))) {
            return Result.ok(new JSONObject().put("version", current).put("isUpdate", 0));
        }
        return Result.ok(new JSONObject().put("version", current).put("isUpdate", 1)
                .put("giftList", new JSONArray(store.table("gift_groups").toString())));
    }

    /** Sends nums of gift gift_id to tf_userid in room room_id; code 3 when the balance can't pay it. */
    static Result giveGift(StubServer server, JSONObject params) throws Exception {
        Store store = server.getStore();
        JSONObject user = store.find("users", "userid", params.optString("userid"));
        if (user == null) {
            return Result.error(2, "请重新登录");
        }
        JSONObject gift = null;
        for (JSONObject group : store.table("gift_groups")) {
            JSONArray list = group.optJSONArray("list");
            for (int i = 0; list != null && i < list.length(); i++) {
                if (list.getJSONObject(i).optInt("id") == params.optInt("gift_id")) {
                    gift = list.getJSONObject(i);
                }
            }
        }
        int nums = params.optInt("nums");
        if (gift == null || nums < 1 || store.find("users", "userid", params.optString("tf_userid")) == null) {
            return Result.error(1, "礼物不存在");
        }
        int cost = gift.optInt("price") * nums;
        if (cost > user.optInt("balance")) {
            return Result.error(3, "福币余额不足");
        }
        user.put("balance", user.optInt("balance") - cost);
        store.insert("live_gifts", new JSONObject().put("userid", user.optInt("userid")).put("tf_userid", params.optInt("tf_userid"))
                .put("room_id", params.optInt("room_id")).put("gift_id", gift.optInt("id")).put("nums", nums).put("price", gift.optInt("price")));
        return Result.ok(new JSONObject().put("balance", user.optInt("balance"))
                .put("amount_count", amountCount(store, params.optInt("tf_userid"))).put("desccontent", gift.optString("desccontent")));
    }

    /** The anchor sets (or, empty, clears) the notice of their room liveid; the reply's message is the notice as stored. */
    static Result setNotice(StubServer server, JSONObject params) throws Exception {
        JSONObject room = server.getStore().find("live_rooms", "liveid", params.optString("liveid"));
        if (room == null || !room.optString("uid").equals(params.optString("userid"))) {
            return Result.error(1, "只有主播可以发布公告");
        }
        String notice = params.optString("message").trim();
        room.put("notice", notice);
        return new Result(0, notice, null);
    }

    /** The anchor opens (linkmic 1) or closes (0) their running room to viewers joining the mic. */
    static Result setLinkMic(StubServer server, JSONObject params) throws Exception {
        JSONObject room = null;
        for (JSONObject r : server.getStore().table("live_rooms")) {
            if (r.optString("uid").equals(params.optString("userid")) && r.optInt("status") == 1) {
                room = r;
            }
        }
        if (room == null) {
            return Result.error(1, "直播间未开播");
        }
        room.put("linkmic", params.optInt("linkmic") == 1 ? 1 : 0);
        return new Result(0, room.optInt("linkmic") == 1 ? "已开启连麦" : "已关闭连麦", null);
    }

    /** The anchor (or one of their managers) mutes (second 1) or frees (0) viewer uid: "live_gags" (uid, anchorid, liveid). */
    static Result shutup(StubServer server, JSONObject params) throws Exception {
        Store store = server.getStore();
        String userid = params.optString("userid");
        int anchorid = params.optInt("anchorid");
        if (!userid.equals(String.valueOf(anchorid)) && findPair(store, "live_managers", "userid", userid, "anchorid", anchorid) == null) {
            return Result.error(1, "您没有禁言的权限");
        }
        JSONObject gag = findPair(store, "live_gags", "uid", params.optString("uid"), "anchorid", anchorid);
        boolean mute = params.optInt("second") == 1;
        if (mute && gag == null) {
            store.insert("live_gags", new JSONObject().put("uid", params.optString("uid")).put("anchorid", anchorid).put("liveid", params.optInt("liveid")));
        } else if (!mute && gag != null) {
            store.delete("live_gags", gag);
        }
        return new Result(0, mute ? "禁言成功" : "已解除禁言", null);
    }

    /** The anchor mutes (flag 1) or opens (0) the chat of their room's whole group group_id (the room's isforbid). */
    static Result forbidAll(StubServer server, JSONObject params) throws Exception {
        JSONObject room = server.getStore().find("live_rooms", "GroupId", params.optString("group_id"));
        if (room == null || !room.optString("uid").equals(params.optString("userid"))) {
            return Result.error(1, "只有主播可以全员禁言");
        }
        room.put("isforbid", params.optInt("flag") == 1 ? 1 : 0);
        return new Result(0, room.optInt("isforbid") == 1 ? "已开启全员禁言" : "已关闭全员禁言", null);
    }
}
