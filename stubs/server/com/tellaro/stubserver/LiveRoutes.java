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
 * Shares taken out of a bag are "fubao_gets" (fubao_id, userid, amount), paid into the taker's fubao.
 * An anchor's room managers are "live_managers" (anchorid, userid); who is muted in a room is
 * "live_gags" (anchorid, uid, liveid), and the anchor's blacklist, kept across rooms, "live_blacklist"
 * (anchorid, uid). Only the anchor or one of their managers may mute (code 1 otherwise). What the anchor says in the room is
 * kept in "group_messages" as the IM keeps a group's messages, for the replay to show. Link-mic:
 * an anchor takes guests when their user record's linkmic is 1; a guest's request is "link_mics"
 * (liveid: the anchor's room, anchorid, uid, mixtype, sliveid, pushurl, linkmic_status 0 asked, 1 linked).
 * A user's gift package is "gift_packages" (userid, gift_id, nums, endtime, read): gifts sent with
 * gifttype 1 come out of it instead of the balance. The rest are plain lists: "live_robot_sets",
 * "live_banners", "daily_tasks" (userid, nums, text), the quick chat lines "live_hot_messages"
 * (content; version "live_hot_message_versions") and the kept chat of replays "group_messages"
 * (groupid, from_account, msg_seq, msg_time_stamp, msg_body ...).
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
        routes.put("livetwo/userbalance", LiveRoutes::balance);
        routes.put("gift/ggive", LiveRoutes::giveGift);
        routes.put("fubao/givefubao", LiveRoutes::giveFubao);
        routes.put("gift/huifangsuixi", LiveRoutes::balance);
        routes.put("gift/huifangsuixisubmit", LiveRoutes::rejoice);
        routes.put("gift/xsgiftlist", LiveRoutes::packageList);
        routes.put("fubao/getfubaoone", LiveRoutes::fubaoStatus);
        routes.put("fubao/getfubao", LiveRoutes::openFubao);
        routes.put("homepage/userinfo", LiveRoutes::memberCard);
        routes.put("livetwo/shutupmodify", LiveRoutes::shutupModify);
        routes.put("livetwo/shutupset", LiveRoutes::shutupList);
        routes.put("livetwo/managerset", LiveRoutes::managerList);
        routes.put("livetwo/managermodify", LiveRoutes::managerModify);
        routes.put("livetwo/searchperson", LiveRoutes::searchPerson);
        routes.put("timresttwo/groupforbidall", LiveRoutes::forbidAll);
        routes.put("livetwo/checkuserlivestatus", LiveRoutes::memberStatus);
        routes.put("homepage/recommenduserlive", LiveRoutes::recommend);
        routes.put("my/tapedelete", LiveRoutes::deleteTape);
        routes.put("timresttwo/livemsg", LiveRoutes::keepMessage);
        routes.put("livetwo/livetype", (s, p) -> {
            JSONArray types = new JSONArray();
            for (JSONObject tag : s.getStore().table("live_tags")) {
                types.put(new JSONObject().put("typeid", tag.optInt("typeid")).put("name", tag.optString("title")).put("isdefault", tag.optInt("isdefault")));
            }
            return Result.ok(types);
        });
        routes.put("livetwo/livevoice", LiveRoutes::voice);
        routes.put("my/liveshowtape", LiveRoutes::closeRoom);
        routes.put("my/tapemodify", LiveRoutes::modifyTape);
        routes.put("livetwo/server/forbidlive", LiveRoutes::forbidLive);
        routes.put("livetwo/setlinkmicpermission", LiveRoutes::setLinkMic);
        routes.put("livetwo/checklinkmicpermission", LiveRoutes::askLinkMic);
        routes.put("livetwo/server/requestlvbaddrforlinkmic", LiveRoutes::linkMicAddress);
        routes.put("livetwo/server/requestplayurlwithsignforlinkmic", (s, p) -> Result.ok(new JSONObject()
                .put("streamUrlWithSignature", p.optString("originStreamUrl") + "?txSecret=" + Integer.toHexString(p.optString("originStreamUrl").hashCode()))));
        routes.put("livetwo/linkmiclist", LiveRoutes::linkMicList);
        routes.put("livetwo/mixstream", LiveRoutes::mixStream);
        routes.put("livetwo/dellinkmic", LiveRoutes::delLinkMic);
        routes.put("livetwo/topyuanli", LiveRoutes::tipRanking);
        routes.put("livetwo/huixiang", (s, p) -> {
            s.getStore().insert("live_huixiang", new JSONObject().put("userid", p.optInt("userid")).put("liveid", p.optInt("liveid")));
            return Result.ok(null);
        });
        routes.put("share/specialgiftpopup", (s, p) -> {
            JSONObject gift = s.getStore().find("special_gifts", "id", p.optString("specialgift_id"));
            return gift == null ? Result.error(1, "礼物不存在") : Result.ok(gift);
        });
        routes.put("livetwo/topgiftnew", LiveRoutes::giftRanking);
        routes.put("livetwo/liverobotset", LiveRoutes::robotSet);
        routes.put("livetwo/livebanners", LiveRoutes::liveBanners);
        routes.put("livetwo/dailytasknums", LiveRoutes::dailyTask);
        routes.put("timresttwo/sysmsglist", LiveRoutes::hotMessages);
        routes.put("timresttwo/groupgroupmsgtape", LiveRoutes::groupMessages);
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

    /** A room's base data joined with its anchor (play_status 1: the live has ended), its first chat line the greeting (prompt type 4). */
    static Result initInfo(StubServer server, JSONObject params) throws Exception {
        Store store = server.getStore();
        JSONObject room = store.find("live_rooms", "liveid", params.optString("liveid"));
        if (room == null) {
            return Result.error(1, "直播间不存在");
        }
        JSONObject anchor = store.find("users", "userid", room.optInt("uid"));
        JSONObject greeting = store.find("prompt_texts", "type", 4);
        return Result.ok(new JSONObject().put("liveid", room.optInt("liveid")).put("uid", room.optInt("uid"))
                .put("username", anchor.optString("username")).put("nickname", anchor.optString("nickname"))
                .put("picurl", anchor.optString("picurl")).put("usertype", anchor.optInt("usertype"))
                .put("guanchan_number", anchor.optString("guanchan_number")).put("name", room.optString("name"))
                .put("viewer_count", room.optInt("MemberNum")).put("amount_count", amountCount(store, room.optInt("uid")))
                .put("attentionNum", count(store, "attentions", "anchorid", room.optInt("uid")))
                .put("play_status", room.optInt("status") == 1 ? 0 : 1).put("isforbid", room.optInt("isforbid"))
                .put("groupid", room.optString("GroupId")).put("play_url", room.optString("playurl"))
                .put("screen_mode", room.optInt("screen_mode"))
                .put("content_desc", greeting == null ? "" : greeting.optString("text")));
    }

    /** What the room knows of the viewer: following, manager, muted, blocked, balance, levels, a bag waiting for them. */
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
                .put("isLinkmic", room.optInt("linkmic"))
                .put("is_fubao", openableFubao(store, room.optString("liveid"), userid) == null ? 0 : 1));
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
        if (params.optInt("gifttype") == 1) {
            JSONObject owned = findPair(store, "gift_packages", "userid", user.optInt("userid"), "gift_id", gift.optInt("id"));
            if (owned == null || owned.optInt("nums") < nums) {
                return Result.error(1, "该礼物剩余数量不足");
            }
            owned.put("nums", owned.optInt("nums") - nums);
        } else if (cost > user.optInt("balance")) {
            return Result.error(3, "福币余额不足");
        } else {
            user.put("balance", user.optInt("balance") - cost);
        }
        store.insert("live_gifts", new JSONObject().put("userid", user.optInt("userid")).put("tf_userid", params.optInt("tf_userid"))
                .put("room_id", params.optInt("room_id")).put("gift_id", gift.optInt("id")).put("nums", nums).put("price", gift.optInt("price"))
                .put("day", new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).format(new Date())));
        return Result.ok(new JSONObject().put("balance", user.optInt("balance"))
                .put("amount_count", amountCount(store, params.optInt("tf_userid"))).put("desccontent", gift.optString("desccontent")));
    }

    /** The caller's gift package: the catalogue's gift with the count left; noread while new ones are unseen. */
    static Result packageList(StubServer server, JSONObject params) throws Exception {
        Store store = server.getStore();
        JSONArray list = new JSONArray();
        int noread = 0;
        for (JSONObject owned : store.table("gift_packages")) {
            if (!owned.optString("userid").equals(params.optString("userid")) || owned.optInt("nums") < 1) {
                continue;
            }
            for (JSONObject group : store.table("gift_groups")) {
                JSONArray gifts = group.optJSONArray("list");
                for (int i = 0; gifts != null && i < gifts.length(); i++) {
                    if (gifts.getJSONObject(i).optInt("id") == owned.optInt("gift_id")) {
                        list.put(new JSONObject(gifts.getJSONObject(i).toString()).put("nums", owned.optInt("nums"))
                                .put("endtime", owned.optString("endtime")));
                    }
                }
            }
            noread = owned.optInt("read") == 0 ? 1 : noread;
            owned.put("read", 1);
        }
        return Result.ok(new JSONObject().put("noread", noread).put("list", list));
    }

    /** Who gave anchorid the most: type 0 today, else all along; 10 a page. */
    static Result giftRanking(StubServer server, JSONObject params) throws Exception {
        Store store = server.getStore();
        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).format(new Date());
        Map<String, int[]> sums = new java.util.LinkedHashMap<>();
        int total = 0;
        for (JSONObject gift : store.table("live_gifts")) {
            if (gift.optInt("tf_userid") != params.optInt("anchorid")) {
                continue;
            }
            int[] sum = sums.computeIfAbsent(gift.optString("userid"), k -> new int[2]);
            int amount = gift.optInt("price") * gift.optInt("nums");
            sum[1] += amount;
            if (params.optInt("type") != 0 || today.equals(gift.optString("day"))) {
                sum[0] += amount;
                total += amount;
            }
        }
        java.util.List<Map.Entry<String, int[]>> ranked = new java.util.ArrayList<>(sums.entrySet());
        ranked.removeIf(e -> e.getValue()[0] == 0);
        ranked.sort((a, b) -> b.getValue()[0] - a.getValue()[0]);
        JSONArray list = new JSONArray();
        int from = (Math.max(params.optInt("page", 1), 1) - 1) * 10;
        for (int i = from; i < ranked.size() && i < from + 10; i++) {
            JSONObject giver = store.find("users", "userid", ranked.get(i).getKey());
            if (giver != null) {
                list.put(ProfileRoutes.listItem(store, giver).put("uid", giver.optInt("userid"))
                        .put("amount_total", ranked.get(i).getValue()[0]).put("all_amount_total", ranked.get(i).getValue()[1]));
            }
        }
        return Result.ok(new JSONObject().put("total", total).put("list", list));
    }

    static Result robotSet(StubServer server, JSONObject params) {
        return Result.ok(new JSONArray(server.getStore().table("live_robot_sets")));
    }

    static Result liveBanners(StubServer server, JSONObject params) {
        return Result.ok(new JSONArray(server.getStore().table("live_banners")));
    }

    static Result dailyTask(StubServer server, JSONObject params) throws Exception {
        JSONObject task = server.getStore().find("daily_tasks", "userid", params.optString("userid"));
        return Result.ok(task != null ? task : new JSONObject().put("nums", 0).put("text", ""));
    }

    /** The quick chat lines of the live rooms, with their version (the app keeps them while it is unchanged). */
    static Result hotMessages(StubServer server, JSONObject params) throws Exception {
        JSONObject version = server.getStore().find("live_hot_message_versions", "id", 1);
        return Result.ok(new JSONObject().put("msgversion", version == null ? "" : version.optString("version"))
                .put("list", new JSONArray(server.getStore().table("live_hot_messages"))));
    }

    /** The kept chat of a replay's group (group_id), oldest first, 20 a page. */
    static Result groupMessages(StubServer server, JSONObject params) throws Exception {
        return Result.ok(ProfileRoutes.page(HomeRoutes.where(server, "group_messages", "groupid", params.optString("group_id")),
                params.optInt("page", 1)));
    }

    /** The newest bag in room liveid that still has shares and that userid has not opened, or null. */
    static JSONObject openableFubao(Store store, String liveid, String userid) {
        java.util.List<JSONObject> bags = store.table("fubaos");
        for (int i = bags.size() - 1; i >= 0; i--) {
            JSONObject bag = bags.get(i);
            if (bag.optString("liveid").equals(liveid) && count(store, "fubao_gets", "fubao_id", bag.optInt("id")) < bag.optInt("nums")
                    && findPair(store, "fubao_gets", "fubao_id", bag.optInt("id"), "userid", userid) == null) {
                return bag;
            }
        }
        return null;
    }

    /** Whether a bag waits in room liveid for the caller: status 0 yes (the room opens it), 1 no (the room shows the rules). */
    static Result fubaoStatus(StubServer server, JSONObject params) throws Exception {
        JSONObject bag = openableFubao(server.getStore(), params.optString("liveid"), params.optString("userid"));
        JSONObject rules = server.getStore().find("fubao_rules", "id", 1);
        return Result.ok(new JSONObject().put("status", bag == null ? 1 : 0).put("msg", bag == null ? "福包已抢完" : bag.optString("desccontent"))
                .put("type", 0).put("liveid", params.optString("liveid")).put("rule_url", rules == null ? "" : rules.optString("rule_url")));
    }

    /**
     * Opens the waiting bag of room liveid: an even share of what is left goes to the caller's fubao (status 0;
     * msg, the room's line, and notice, the caller's), else status 2 (none left); is_animate 1 while another bag waits.
     */
    static Result openFubao(StubServer server, JSONObject params) throws Exception {
        Store store = server.getStore();
        JSONObject user = store.find("users", "userid", params.optString("userid"));
        if (user == null) {
            return Result.error(2, "请重新登录");
        }
        JSONObject bag = openableFubao(store, params.optString("liveid"), params.optString("userid"));
        if (bag == null) {
            return Result.ok(new JSONObject().put("status", 2).put("msg", "").put("notice", "福包已抢完").put("is_animate", 0));
        }
        double taken = 0;
        for (JSONObject got : store.table("fubao_gets")) {
            taken += got.optInt("fubao_id") == bag.optInt("id") ? got.optDouble("amount", 0) : 0;
        }
        int left = bag.optInt("nums") - count(store, "fubao_gets", "fubao_id", bag.optInt("id"));
        double share = Math.floor((bag.optDouble("amount", 0) - taken) / left * 100) / 100;
        store.insert("fubao_gets", new JSONObject().put("fubao_id", bag.optInt("id")).put("userid", user.optInt("userid")).put("amount", share));
        user.put("fubao", user.optDouble("fubao", 0) + share);
        return Result.ok(new JSONObject().put("status", 0).put("msg", "抢到了" + bag.optString("desccontent")).put("notice", "抢到" + share + "福币")
                .put("is_animate", openableFubao(store, params.optString("liveid"), params.optString("userid")) == null ? 0 : 1));
    }

    /** A user named by userid, else by username (the chat names members by their IM identifier). */
    static JSONObject member(Store store, String id) {
        JSONObject user = store.find("users", "userid", id);
        return user != null ? user : store.find("users", "username", id);
    }

    /** The mute of uid in room liveid of anchorid, else their place on the anchor's blacklist, or null. */
    static JSONObject shutup(Store store, Object anchorid, Object uid, Object liveid) {
        for (JSONObject s : store.table("live_gags")) {
            if (s.optString("anchorid").equals(String.valueOf(anchorid)) && s.optString("uid").equals(String.valueOf(uid))
                    && s.optString("liveid").equals(String.valueOf(liveid))) {
                return s;
            }
        }
        return findPair(store, "live_blacklist", "anchorid", anchorid, "uid", uid);
    }

    static boolean mayMute(Store store, String userid, String anchorid) {
        return userid.equals(anchorid) || findPair(store, "live_managers", "anchorid", anchorid, "userid", userid) != null;
    }

    /** A member's card in a room: touserid is the userid (flag 0) or the username (flag 1). */
    static Result memberCard(StubServer server, JSONObject params) throws Exception {
        Store store = server.getStore();
        JSONObject user = params.optInt("flag") == 0 ? store.find("users", "userid", params.optString("touserid"))
                : store.find("users", "username", params.optString("touserid"));
        if (user == null) {
            return Result.error(1, "用户不存在");
        }
        int uid = user.optInt("userid");
        JSONObject muted = shutup(store, params.opt("anchorid"), uid, params.opt("liveid"));
        return Result.ok(ProfileRoutes.listItem(store, user).put("uid", uid).put("idiograph", user.optString("idiograph"))
                .put("isAttention", findPair(store, "attentions", "userid", params.optString("userid"), "anchorid", uid) == null ? 0 : 1)
                .put("isShutup", muted == null ? 0 : 1)
                .put("isBlack", findPair(store, "live_blacklist", "anchorid", params.opt("anchorid"), "uid", uid) == null ? 0 : 1)
                .put("amount", ProfileRoutes.intimity(store, String.valueOf(uid), params.optInt("anchorid"))));
    }

    /** second 1 mutes uid in room liveid of anchorid (liveid 0: puts them on the blacklist), 0 lifts it. */
    static Result shutupModify(StubServer server, JSONObject params) throws Exception {
        Store store = server.getStore();
        JSONObject target = member(store, params.optString("uid"));
        if (target == null) {
            return Result.error(1, "用户不存在");
        }
        if (!mayMute(store, params.optString("userid"), params.optString("anchorid"))) {
            return Result.error(1, "没有权限");
        }
        int liveid = params.optInt("liveid");
        String table = liveid == 0 ? "live_blacklist" : "live_gags";
        JSONObject old = null;
        for (JSONObject s : store.table(table)) {
            if (s.optString("anchorid").equals(params.optString("anchorid")) && s.optInt("uid") == target.optInt("userid") && s.optInt("liveid") == liveid) {
                old = s;
            }
        }
        if (params.optInt("second") == 1) {
            if (old == null) {
                JSONObject mute = new JSONObject().put("anchorid", params.optInt("anchorid")).put("uid", target.optInt("userid"));
                store.insert(table, liveid == 0 ? mute : mute.put("liveid", liveid));
            }
            return new Result(0, liveid == 0 ? "已加入黑名单" : "禁言成功", null);
        }
        if (old != null) {
            store.delete(table, old);
        }
        return new Result(0, liveid == 0 ? "已解除黑名单" : "已解除禁言", null);
    }

    static JSONObject personRow(Store store, JSONObject user) throws Exception {
        return new JSONObject().put("uid", user.optInt("userid")).put("guanchan_number", user.optString("guanchan_number"))
                .put("nickname", user.optString("nickname")).put("username", user.optString("username")).put("picurl", user.optString("picurl"));
    }

    /** Who is muted in room liveid of anchorid (liveid 0: the blacklist); 20 a page. */
    static Result shutupList(StubServer server, JSONObject params) throws Exception {
        Store store = server.getStore();
        JSONArray list = new JSONArray();
        for (JSONObject s : store.table(params.optInt("liveid") == 0 ? "live_blacklist" : "live_gags")) {
            JSONObject user = s.optString("anchorid").equals(params.optString("anchorid")) && s.optInt("liveid") == params.optInt("liveid")
                    ? store.find("users", "userid", s.optInt("uid")) : null;
            if (user != null) {
                list.put(personRow(store, user));
            }
        }
        return Result.ok(ProfileRoutes.page(list, params.optInt("page", 1)));
    }

    static Result managerList(StubServer server, JSONObject params) throws Exception {
        Store store = server.getStore();
        JSONArray list = new JSONArray();
        for (JSONObject m : store.table("live_managers")) {
            JSONObject user = m.optString("anchorid").equals(params.optString("anchorid")) ? store.find("users", "userid", m.optInt("userid")) : null;
            if (user != null) {
                list.put(personRow(store, user));
            }
        }
        return Result.ok(list);
    }

    /** flag 1 makes uid a manager of the caller's rooms, 0 no longer. */
    static Result managerModify(StubServer server, JSONObject params) throws Exception {
        Store store = server.getStore();
        JSONObject target = member(store, params.optString("uid"));
        if (target == null) {
            return Result.error(1, "用户不存在");
        }
        JSONObject old = findPair(store, "live_managers", "anchorid", params.optString("userid"), "userid", target.optInt("userid"));
        if (params.optInt("flag") == 1) {
            if (old == null) {
                store.insert("live_managers", new JSONObject().put("anchorid", params.optInt("userid")).put("userid", target.optInt("userid")));
            }
            return new Result(0, "设置成功", null);
        }
        if (old != null) {
            store.delete("live_managers", old);
        }
        return new Result(0, "已取消管理员", null);
    }

    /** Users whose nickname, username or guanchan_number holds skey, with their mute and manager state for anchorid. */
    static Result searchPerson(StubServer server, JSONObject params) throws Exception {
        Store store = server.getStore();
        String key = params.optString("skey");
        JSONArray list = new JSONArray();
        for (JSONObject user : store.table("users")) {
            if (!key.isEmpty() && (user.optString("nickname").contains(key) || user.optString("username").contains(key)
                    || user.optString("guanchan_number").contains(key))) {
                list.put(personRow(store, user)
                        .put("isShutup", shutup(store, params.opt("anchorid"), user.optInt("userid"), params.opt("liveid")) == null ? 0 : 1)
                        .put("isManager", findPair(store, "live_managers", "anchorid", params.optString("anchorid"), "userid", user.optInt("userid")) == null ? 0 : 1));
            }
        }
        return Result.ok(ProfileRoutes.page(list, params.optInt("page", 1)));
    }

    /** flag 1 mutes the whole group of room group_id (the GroupId), 0 lifts it; the anchor's own room only. */
    static Result forbidAll(StubServer server, JSONObject params) throws Exception {
        JSONObject room = server.getStore().find("live_rooms", "GroupId", params.optString("group_id"));
        if (room == null) {
            room = server.getStore().find("live_rooms", "liveid", params.optString("group_id"));
        }
        if (room == null || !room.optString("uid").equals(params.optString("userid"))) {
            return Result.error(1, "没有权限");
        }
        room.put("forbid_all", params.optInt("flag"));
        return new Result(0, params.optInt("flag") == 1 ? "已全体禁言" : "已解除全体禁言", null);
    }

    /** Whether uid is muted in any of anchorid's rooms. */
    static Result memberStatus(StubServer server, JSONObject params) throws Exception {
        Store store = server.getStore();
        JSONObject target = member(store, params.optString("uid"));
        int muted = 0;
        for (String table : new String[]{"live_gags", "live_blacklist"}) {
            for (JSONObject s : store.table(table)) {
                muted |= target != null && s.optString("anchorid").equals(params.optString("anchorid")) && s.optInt("uid") == target.optInt("userid") ? 1 : 0;
            }
        }
        return Result.ok(new JSONObject().put("isShutup", muted));
    }

    /** Another anchor's room on air, for when this one (ancthorid) ends; code 1 when there is none. */
    static Result recommend(StubServer server, JSONObject params) throws Exception {
        JSONArray lives = HomeRoutes.livesOf(server, 0, 0, null);
        for (int i = 0; i < lives.length(); i++) {
            JSONObject live = lives.getJSONObject(i);
            if (!live.optString("uid").equals(params.optString("ancthorid"))) {
                return Result.ok(live.put("headpic", live.optString("picurl")));
            }
        }
        return Result.error(1, "暂无推荐直播");
    }

    /** Deletes the caller's own replay fileid. */
    static Result deleteTape(StubServer server, JSONObject params) throws Exception {
        JSONObject tape = findPair(server.getStore(), "live_tapes", "file_id", params.optString("fileid"), "uid", params.optString("userid"));
        if (tape == null) {
            return Result.error(1, "视频不存在");
        }
        server.getStore().delete("live_tapes", tape);
        return new Result(0, "删除成功", null);
    }

    /** Keeps what the anchor (imuserid) said in room liveid's group, as the replay reads it. */
    static Result keepMessage(StubServer server, JSONObject params) throws Exception {
        Store store = server.getStore();
        JSONObject user = store.find("users", "userid", params.optString("userid"));
        if (user == null) {
            return Result.error(2, "请重新登录");
        }
        int seq = store.nextId("group_messages", "msg_seq");
        String text = new JSONObject().put("userAction", 1).put("userId", params.optString("imuserid"))
                .put("nickName", user.optString("nickname")).put("headPic", user.optString("picurl")).put("msg", params.optString("msg")).toString();
        store.insert("group_messages", new JSONObject().put("groupid", params.optString("groupid")).put("from_account", params.optString("imuserid"))
                .put("msg_priority", 0).put("msg_random", String.valueOf(seq)).put("msg_seq", seq)
                .put("msg_time_stamp", String.valueOf(System.currentTimeMillis() / 1000))
                .put("msg_body", new JSONArray().put(new JSONObject().put("MsgType", "TIMCustomElem").put("MsgContent", new JSONObject().put("Text", text)))));
        return Result.ok(null);
    }

    /** flag 1 mutes the sound of the anchor's room liveid, 0 turns it back on. */
    static Result voice(StubServer server, JSONObject params) throws Exception {
        JSONObject room = server.getStore().find("live_rooms", "liveid", params.optString("liveid"));
        if (room == null || !room.optString("uid").equals(params.optString("userid"))) {
            return Result.error(1, "直播间不存在");
        }
        room.put("voice_muted", params.optInt("flag"));
        return new Result(0, params.optInt("flag") == 1 ? "已静音" : "已打开声音", null);
    }

    /** The anchor ends room liveid; with flag 1 the show is kept as a replay (live_tapes). */
    static Result closeRoom(StubServer server, JSONObject params) throws Exception {
        Store store = server.getStore();
        JSONObject room = store.find("live_rooms", "liveid", params.optString("liveid"));
        if (room == null || !room.optString("uid").equals(params.optString("userid"))) {
            return Result.error(1, "直播间不存在");
        }
        room.put("status", 0);
        if (params.optInt("flag") == 1) {
            store.insert("live_tapes", new JSONObject().put("file_id", "tape" + room.optInt("liveid") + "_" + store.table("live_tapes").size())
                    .put("liveid", room.optInt("liveid")).put("uid", room.optInt("uid")).put("title", room.optString("name"))
                    .put("play_url", room.optString("playurl")).put("viewer_count", room.optInt("MemberNum"))
                    .put("screen_mode", room.optInt("screen_mode")).put("create_time", room.optString("addtime"))
                    .put("cover", room.optString("cover_pic")).put("GroupId", room.optString("GroupId")));
        }
        return new Result(0, "直播已结束", null);
    }

    /** The caller's replay fileid gets a new title and cover (frontcover). */
    static Result modifyTape(StubServer server, JSONObject params) throws Exception {
        JSONObject tape = findPair(server.getStore(), "live_tapes", "file_id", params.optString("fileid"), "uid", params.optString("userid"));
        if (tape == null) {
            return Result.error(1, "视频不存在");
        }
        tape.put("title", params.optString("title")).put("cover", params.optString("frontcover"));
        return new Result(0, "保存成功", null);
    }

    /** Who tipped anchorid's replays the most ("tape_rejoices"), with the sum; 10 a page. */
    static Result tipRanking(StubServer server, JSONObject params) throws Exception {
        Store store = server.getStore();
        Map<String, Integer> sums = new java.util.LinkedHashMap<>();
        int total = 0;
        for (JSONObject tip : store.table("tape_rejoices")) {
            if (tip.optString("tf_userid").equals(params.optString("anchorid"))) {
                sums.merge(tip.optString("userid"), tip.optInt("amount"), Integer::sum);
                total += tip.optInt("amount");
            }
        }
        java.util.List<Map.Entry<String, Integer>> ranked = new java.util.ArrayList<>(sums.entrySet());
        ranked.sort((a, b) -> b.getValue() - a.getValue());
        JSONArray list = new JSONArray();
        int from = (Math.max(params.optInt("page", 1), 1) - 1) * 10;
        for (int i = from; i < ranked.size() && i < from + 10; i++) {
            JSONObject giver = store.find("users", "userid", ranked.get(i).getKey());
            if (giver != null) {
                list.put(ProfileRoutes.listItem(store, giver).put("uid", giver.optInt("userid"))
                        .put("amount_total", ranked.get(i).getValue()).put("all_amount_total", ranked.get(i).getValue()));
            }
        }
        return Result.ok(new JSONObject().put("total", total).put("anchor_total", total)
                .put("yuanlizhi_url", server.getBaseUrl() + "/index.php?m=Home&c=Index&a=yuanlizhi").put("list", list));
    }

    /** forbidflag 1 closes room userid (the liveid) to its stream, so it no longer shows as on air; 0 opens it again. */
    static Result forbidLive(StubServer server, JSONObject params) throws Exception {
        JSONObject room = server.getStore().find("live_rooms", "liveid", params.optString("userid"));
        if (room == null) {
            return Result.error(1, "直播间不存在");
        }
        room.put("forbidflag", params.optInt("forbidflag"));
        if (params.optInt("forbidflag") == 1) {
            room.put("status", 0);
        }
        return Result.ok(null);
    }

    /** A viewer asks anchorid (room liveid) to link; code 1 while the anchor takes no guests. */
    static Result askLinkMic(StubServer server, JSONObject params) throws Exception {
        Store store = server.getStore();
        JSONObject anchor = store.find("users", "userid", params.optString("anchorid"));
        JSONObject room = findPair(store, "live_rooms", "uid", params.optString("anchorid"), "status", 1);
        if (anchor == null || room == null || room.optInt("linkmic") != 1) {
            return Result.error(1, "主播未开启连麦");
        }
        JSONObject ask = findPair(store, "link_mics", "liveid", params.optString("liveid"), "uid", params.optString("userid"));
        if (ask == null) {
            ask = new JSONObject().put("liveid", params.optInt("liveid")).put("anchorid", anchor.optInt("userid"))
                    .put("uid", params.optInt("userid")).put("linkmic_status", 0);
            store.insert("link_mics", ask);
        }
        ask.put("mixtype", params.optInt("mixtype"));
        return new Result(0, "已申请连麦", null);
    }

    /** The guest's own stream for linking with anchorid's live room they asked in, and the anchor's stream to play meanwhile. */
    static Result linkMicAddress(StubServer server, JSONObject params) throws Exception {
        Store store = server.getStore();
        JSONObject ask = findPair(store, "link_mics", "anchorid", params.optString("anchorid"), "uid", params.optString("userid"));
        JSONObject room = ask == null ? null : findPair(store, "live_rooms", "liveid", ask.optInt("liveid"), "status", 1);
        if (room == null) {
            return Result.error(1, "请先申请连麦");
        }
        String stream = "link_" + room.optInt("liveid") + "_" + params.optString("userid");
        ask.put("sliveid", stream).put("pushurl", "rtmp://127.0.0.1/live/" + stream);
        return Result.ok(new JSONObject().put("pushurl", ask.getString("pushurl")).put("playurl", ask.getString("pushurl"))
                .put("sliveid", stream).put("ancthor_tmp_play_url", room.optString("playurl")));
    }

    /** The guests who asked to link with room liveid (nickname or guanchan_number holding keyword, when given). */
    static Result linkMicList(StubServer server, JSONObject params) throws Exception {
        Store store = server.getStore();
        String key = params.optString("keyword");
        JSONArray list = new JSONArray();
        for (JSONObject ask : store.table("link_mics")) {
            JSONObject guest = ask.optString("liveid").equals(params.optString("liveid")) ? store.find("users", "userid", ask.optInt("uid")) : null;
            if (guest != null && (key.isEmpty() || guest.optString("nickname").contains(key) || guest.optString("guanchan_number").contains(key))) {
                int given = 0;
                for (JSONObject gift : store.table("live_gifts")) {
                    given += gift.optInt("userid") == guest.optInt("userid") && gift.optInt("tf_userid") == ask.optInt("anchorid")
                            ? gift.optInt("price") * gift.optInt("nums") : 0;
                }
                list.put(personRow(store, guest).put("anchorid", ask.optInt("anchorid")).put("userlevel", guest.optInt("userlevel"))
                        .put("grade", guest.optInt("grade")).put("gradeicon", guest.optInt("gradeicon")).put("amount_total", given)
                        .put("linkmic_status", ask.optInt("linkmic_status")).put("mixtype", ask.optInt("mixtype")));
            }
        }
        return Result.ok(list);
    }

    /** The anchor takes guest suid into room liveid's stream; one guest at a time. */
    static Result mixStream(StubServer server, JSONObject params) throws Exception {
        Store store = server.getStore();
        JSONObject ask = findPair(store, "link_mics", "liveid", params.optString("liveid"), "uid", params.optString("suid"));
        if (ask == null || !ask.optString("anchorid").equals(params.optString("userid"))) {
            return Result.error(1, "连麦申请不存在");
        }
        for (JSONObject other : store.table("link_mics")) {
            if (other != ask && other.optString("liveid").equals(params.optString("liveid")) && other.optInt("linkmic_status") == 1) {
                return Result.error(1, "正在与其他人连麦");
            }
        }
        ask.put("linkmic_status", 1).put("mixtype", params.optInt("mixtype"));
        return new Result(0, "连麦成功", null);
    }

    /** Guest suid leaves the link (its stream sliveid, given as liveid). */
    static Result delLinkMic(StubServer server, JSONObject params) throws Exception {
        JSONObject ask = findPair(server.getStore(), "link_mics", "sliveid", params.optString("liveid"), "uid", params.optString("suid"));
        if (ask != null) {
            server.getStore().delete("link_mics", ask);
        }
        return Result.ok(null);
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
}
