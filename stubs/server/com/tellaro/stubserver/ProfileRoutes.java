/*
 * Fills a map of route names to handlers that imitate the profile, following, closeness,
 * messaging, notice and anchor-application calls. Each handler reads its request parameters from a
 * JSONObject, reads or changes JSON rows in the server's Store tables, and returns a Result.
 * Shared helpers build the entries for people in lists and home pages, find an anchor's running
 * room, add up closeness, and cut lists into pages of 20. Some handlers change stored rows in
 * place, so a read can alter later answers: messageDetail and systemMessage mark items as read.
 */
package com.tellaro.stubserver;

import com.tellaro.stubserver.StubServer.Result;
import com.tellaro.stubserver.StubServer.Route;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Profile and people routes: a user's profile is the user record itself (nickname, sex, picurl,
 * province, city, birth_*, guiyi_*, education, profession, famai ...). Who follows whom is
 * "attentions" (userid, anchorid, ispush); closeness offered is "intimities" (userid, anchorid, amount),
 * given out of the user's own points (the user record's qinjinzhi). Certification costs coins out of
 * the user's balance ("auth_costs": real_cost, senglv_cost, the texts shown); a real-name request is
 * "real_auths" and sets auth_type 3 (under review) until someone reviews it. Applications to become an
 * anchor are "anchor_applies" (userid, type, ...); the terms page is "anchor_terms" (content: a URL); the
 * form's agreements and banks are "anchor_form" (xieyi, xieyi_url, zhuboxingwei, zhuboxingwei_url,
 * banklist), the lineages a monk picks from "lineages" (id, title).
 * Private messages are "messages" (mid, messageid: the thread, uid: the sender, touid, content,
 * addtime, read) in "message_threads" (id, uid, touid: the two people); "message_shutups" (userid,
 * shutup_uid) are the people a user no longer takes messages from. System notices are
 * "system_messages" (mid, userid, title, content, guanlianid, topage, addtime, status 1 once read, picurl).
 */
class ProfileRoutes {

    static void addTo(Map<String, Route> routes) {
        routes.put("user/infoprofile", ProfileRoutes::infoProfile);
        routes.put("user/modifyprofile", ProfileRoutes::modifyProfile);
        routes.put("homepage/anchorhome", ProfileRoutes::anchorHome);
        routes.put("homepage/userpersonhome", ProfileRoutes::personHome);
        routes.put("my/attention", ProfileRoutes::attention);
        routes.put("homepage/myattentionlist", ProfileRoutes::attentionList);
        routes.put("faxiandynamic/authcontent", ProfileRoutes::authContent);
        routes.put("my/applyanchor", ProfileRoutes::applyAnchor);
        routes.put("my/applyanchorview", ProfileRoutes::applyAnchorView);
        routes.put("my/applyanchoraction", ProfileRoutes::applyAnchorAction);
        routes.put("faxiandynamic/realauth", ProfileRoutes::realAuth);
        routes.put("homepage/qinjinzhi", ProfileRoutes::intimityBalance);
        routes.put("homepage/qinjinzhiadd", ProfileRoutes::intimityAdd);
        routes.put("my/messagelist", ProfileRoutes::messageList);
        routes.put("my/messagedetail", ProfileRoutes::messageDetail);
        routes.put("my/message", ProfileRoutes::message);
        routes.put("my/index", ProfileRoutes::myIndex);
        routes.put("my/unreadremind", ProfileRoutes::unreadRemind);
        routes.put("my/fanslist", ProfileRoutes::fansList);
        routes.put("homepage/qinjinlist", ProfileRoutes::intimityList);
        routes.put("message/sysmsglist", ProfileRoutes::systemMessages);
        routes.put("message/sysmsgdetail", ProfileRoutes::systemMessage);
        routes.put("message/sysmsgdel", ProfileRoutes::deleteSystemMessage);
        routes.put("message/sysmsgdelall", ProfileRoutes::deleteSystemMessages);
        routes.put("my/messagedelete", ProfileRoutes::deleteThreads);
        routes.put("my/messagedeleteall", ProfileRoutes::deleteThreads);
        routes.put("my/messageshutup", ProfileRoutes::messageShutup);
        routes.put("user/arealist", ProfileRoutes::areaList);
    }

    /** The fields the profile page shows. */
    static Result infoProfile(StubServer server, JSONObject params) throws Exception {
        JSONObject user = server.getStore().find("users", "userid", params.optString("userid"));
        if (user == null) {
            return Result.error(2, "请重新登录");
        }
        JSONObject data = new JSONObject(user.toString());
        data.remove("password_md5");
        data.remove("token");
        // An unset date part reads as "0" to the page
        for (String part : new String[]{"birth_year", "birth_month", "birth_day", "guiyi_year", "guiyi_month", "guiyi_day"}) {
            data.put(part, data.optString(part).isEmpty() ? "0" : data.get(part));
        }
        return Result.ok(data.put("percent", percent(user)));
    }

    /** Stores each field sent beside userid and token; answers the profile's completion. */
    static Result modifyProfile(StubServer server, JSONObject params) throws Exception {
        JSONObject user = server.getStore().find("users", "userid", params.optString("userid"));
        if (user == null) {
            return Result.error(2, "请重新登录");
        }
        for (java.util.Iterator<String> keys = params.keys(); keys.hasNext(); ) {
            String key = keys.next();
            if (!key.equals("userid") && !key.equals("token")) {
                user.put(key, params.get(key));
            }
        }
        return Result.ok(new JSONObject().put("percent", percent(user)));
    }

    private static final String[] PROFILE_FIELDS = {"picurl", "nickname", "sex", "province", "birth_year", "guiyi_year",
            "education", "profession", "grshuoming", "famai"};

    /** The share of the profile fields filled in, in percent. */
    private static int percent(JSONObject user) {
        int filled = 0;
        for (String key : PROFILE_FIELDS) {
            String value = user.optString(key);
            if (!value.isEmpty() && !value.equals("0")) {
                filled++;
            }
        }
        return filled * 100 / PROFILE_FIELDS.length;
    }

    /** An anchor's home page (ancthorid): the anchor, whether the caller follows, fans, closeness, the running live. */
    static Result anchorHome(StubServer server, JSONObject params) throws Exception {
        Store store = server.getStore();
        JSONObject anchor = store.find("users", "userid", params.optString("ancthorid"));
        if (anchor == null) {
            return Result.error(1, "用户不存在");
        }
        JSONObject data = person(store, anchor, params.optString("userid"));
        int anchorid = anchor.optInt("userid");
        data.put("is_auth", anchor.optInt("auth_type")).put("famai", anchor.optString("famai"))
                .put("abstract", anchor.optString("abstract")).put("cover", anchor.optString("live_cover"))
                .put("fansNum", LiveRoutes.count(store, "attentions", "anchorid", anchorid))
                .put("qinjinzhi", intimity(store, null, anchorid))
                .put("qinjinzhi_my", intimity(store, params.optString("userid"), anchorid))
                .put("qinjinzhi_balance", caller(store, params).optInt("qinjinzhi"))
                .put("fubi", LiveRoutes.amountCount(store, anchorid));
        String pages = server.getBaseUrl() + "/index.php?m=Home&c=Index&a=";
        data.put("fubi_url", pages + "fubi").put("yuanlizhi_url", pages + "yuanlizhi").put("renqi_url", pages + "renqi")
                .put("qinjinzhi_url", pages + "qinjinzhi");
        JSONObject room = liveRoom(store, anchorid);
        data.put("live_status", room == null ? 0 : 1);
        if (room != null) {
            data.put("live_param", new JSONObject().put("liveid", room.optInt("liveid")).put("title", room.optString("name"))
                    .put("uid", anchorid).put("username", anchor.optString("username")).put("nickname", anchor.optString("nickname"))
                    .put("headpic", anchor.optString("picurl")).put("frontcover", room.optString("cover_pic"))
                    .put("viewer_count", room.optInt("MemberNum")).put("groupid", room.optString("GroupId")).put("type", 1)
                    .put("play_url", room.optString("playurl")).put("create_time", room.optString("addtime"))
                    .put("guanchan_number", anchor.optString("guanchan_number")).put("screen_mode", room.optInt("screen_mode")));
        }
        return Result.ok(data);
    }

    /** A member's home page (ancthorid): the member, the anchors they follow and those they are closest to. */
    static Result personHome(StubServer server, JSONObject params) throws Exception {
        Store store = server.getStore();
        JSONObject member = store.find("users", "userid", params.optString("ancthorid"));
        if (member == null) {
            return Result.error(1, "用户不存在");
        }
        JSONObject data = person(store, member, params.optString("userid"));
        String pages = server.getBaseUrl() + "/index.php?m=Home&c=Index&a=";
        data.put("ancthorid", member.optInt("userid")).put("fuzhi_url", pages + "fuzhi").put("huizhi_url", pages + "huizhi")
                .put("yuyuezhi_url", pages + "yuyuezhi");
        JSONArray follows = new JSONArray();
        JSONArray closest = new JSONArray();
        for (JSONObject a : store.table("attentions")) {
            if (a.optString("userid").equals(member.optString("userid"))) {
                JSONObject anchor = store.find("users", "userid", a.optInt("anchorid"));
                if (anchor != null) {
                    follows.put(listItem(store, anchor).put("ispush", a.optInt("ispush")));
                    int amount = intimity(store, member.optString("userid"), anchor.optInt("userid"));
                    if (amount > 0) {
                        closest.put(listItem(store, anchor).put("amount", amount));
                    }
                }
            }
        }
        return Result.ok(data.put("attentionList", follows).put("qinjinList", closest));
    }

    /** flag 0 follows anchorid, 1 stops following. */
    static Result attention(StubServer server, JSONObject params) throws Exception {
        Store store = server.getStore();
        String userid = params.optString("userid");
        int anchorid = params.optInt("anchorid");
        if (store.find("users", "userid", anchorid) == null) {
            return Result.error(1, "用户不存在");
        }
        JSONObject old = LiveRoutes.findPair(store, "attentions", "userid", userid, "anchorid", anchorid);
        if (params.optInt("flag") == 0) {
            if (old == null) {
                store.insert("attentions", new JSONObject().put("userid", userid).put("anchorid", anchorid).put("ispush", 1));
            }
            return new Result(0, "关注成功", null);
        }
        if (old != null) {
            store.delete("attentions", old);
        }
        return new Result(0, "已取消关注", null);
    }

    /** Whom userid follows: type 1 the anchors, 2 the members; 20 a page. */
    static Result attentionList(StubServer server, JSONObject params) throws Exception {
        Store store = server.getStore();
        int type = params.optInt("type");
        // skey: the search, by name or 观禅号, among all the followed
        String skey = params.optString("skey", null);
        JSONArray list = new JSONArray();
        for (JSONObject a : store.table("attentions")) {
            JSONObject followed = a.optString("userid").equals(params.optString("userid"))
                    ? store.find("users", "userid", a.optInt("anchorid")) : null;
            if (followed != null && (skey != null ? followed.optString("nickname").contains(skey) || followed.optString("guanchan_number").equals(skey) : isAnchor(followed) == (type == 1))) {
                list.put(listItem(store, followed));
            }
        }
        return Result.ok(page(list, params.optInt("page", 1)));
    }

    static JSONArray page(JSONArray all, int page) {
        JSONArray out = new JSONArray();
        for (int i = (Math.max(page, 1) - 1) * 20; i < all.length() && out.length() < 20; i++) {
            out.put(all.opt(i));
        }
        return out;
    }

    static boolean isAnchor(JSONObject user) {
        return user.optInt("usertype") == 10 || user.optInt("usertype") == 11;
    }

    /** The fields of a person in lists: who, and where their live runs (liveid 0 when not live). */
    static JSONObject listItem(Store store, JSONObject user) throws Exception {
        JSONObject room = liveRoom(store, user.optInt("userid"));
        return new JSONObject().put("id", user.optInt("userid")).put("username", user.optString("username"))
                .put("nickname", user.optString("nickname")).put("picurl", user.optString("picurl"))
                .put("usertype", user.optInt("usertype")).put("userlevel", user.optInt("userlevel"))
                .put("grade", user.optInt("grade")).put("gradeicon", user.optInt("gradeicon"))
                .put("guanchan_number", user.optString("guanchan_number")).put("description", user.optString("idiograph"))
                .put("type", isAnchor(user) ? 1 : 2).put("avatarLight", room == null ? 0 : 1)
                .put("liveid", room == null ? 0 : room.optInt("liveid")).put("play_status", room == null ? 1 : 0)
                .put("groupid", room == null ? "" : room.optString("GroupId"))
                .put("play_url", room == null ? "" : room.optString("playurl"))
                .put("screen_mode", room == null ? 0 : room.optInt("screen_mode"));
    }

    /** The head of a home page: the person and whether the caller follows them. */
    static JSONObject person(Store store, JSONObject user, String caller) throws Exception {
        return listItem(store, user).put("idiograph", user.optString("idiograph"))
                .put("auth_type", user.optInt("auth_type"))
                .put("attention", LiveRoutes.findPair(store, "attentions", "userid", caller, "anchorid", user.optInt("userid")) == null ? 0 : 1)
                .put("messageNum", 0);
    }

    /** The running room of an anchor, or null. */
    static JSONObject liveRoom(Store store, int anchorid) {
        for (JSONObject room : store.table("live_rooms")) {
            if (room.optInt("uid") == anchorid && room.optInt("status") == 1) {
                return room;
            }
        }
        return null;
    }

    /** The closeness offered to anchorid, by userid or (null) by all. */
    static int intimity(Store store, String userid, int anchorid) {
        int sum = 0;
        for (JSONObject i : store.table("intimities")) {
            if (i.optInt("anchorid") == anchorid && (userid == null || i.optString("userid").equals(userid))) {
                sum += i.optInt("amount");
            }
        }
        return sum;
    }

    /** The caller's threads, newest first: the other person, the last message, the unread count. */
    static Result messageList(StubServer server, JSONObject params) throws Exception {
        Store store = server.getStore();
        String userid = params.optString("userid");
        JSONArray list = new JSONArray();
        java.util.List<JSONObject> threads = store.table("message_threads");
        for (int i = threads.size() - 1; i >= 0; i--) {
            JSONObject thread = threads.get(i);
            String other = other(thread, userid);
            JSONObject last = null;
            int unread = 0;
            for (JSONObject m : store.table("messages")) {
                if (m.optInt("messageid") == thread.optInt("id")) {
                    last = m;
                    unread += m.optString("touid").equals(userid) && m.optInt("read") == 0 ? 1 : 0;
                }
            }
            JSONObject person = other == null ? null : store.find("users", "userid", other);
            if (person != null && last != null) {
                list.put(new JSONObject().put("id", thread.optInt("id")).put("uid", last.optInt("uid")).put("touid", last.optInt("touid"))
                        .put("nickname", person.optString("nickname")).put("picurl", person.optString("picurl"))
                        .put("content", last.optString("content")).put("addtime", last.optString("addtime"))
                        .put("reply", last.optString("uid").equals(userid) ? 1 : 0).put("status", unread > 0 ? 0 : 1)
                        .put("no_read_num", unread));
            }
        }
        return Result.ok(page(list, params.optInt("page", 1)));
    }

    /** One thread (messageid) of the caller's, read now: the other person, whether the caller muted them, the messages. */
    static Result messageDetail(StubServer server, JSONObject params) throws Exception {
        Store store = server.getStore();
        String userid = params.optString("userid");
        JSONObject thread = store.find("message_threads", "id", params.optString("messageid"));
        String other = thread == null ? null : other(thread, userid);
        if (other == null) {
            return Result.error(1, "消息不存在");
        }
        JSONArray list = new JSONArray();
        for (JSONObject m : store.table("messages")) {
            if (m.optInt("messageid") == thread.optInt("id")) {
                if (m.optString("touid").equals(userid)) {
                    m.put("read", 1);
                }
                JSONObject from = store.find("users", "userid", m.optInt("uid"));
                list.put(new JSONObject().put("mid", m.optInt("mid")).put("replyid", m.optInt("replyid")).put("uid", m.optInt("uid"))
                        .put("fromNickname", from == null ? "" : from.optString("nickname")).put("picurl", from == null ? "" : from.optString("picurl"))
                        .put("content", m.optString("content")).put("addtime", m.optString("addtime")));
            }
        }
        return Result.ok(new JSONObject().put("touid", Integer.parseInt(other))
                .put("isShutup", LiveRoutes.findPair(store, "message_shutups", "userid", userid, "shutup_uid", other) == null ? 0 : 1)
                .put("messageList", list));
    }

    /** Sends content to touid, in their common thread (a new one the first time); refused when touid muted the caller. */
    static Result message(StubServer server, JSONObject params) throws Exception {
        Store store = server.getStore();
        String userid = params.optString("userid");
        String touid = params.optString("touid");
        if (store.find("users", "userid", touid) == null) {
            return Result.error(1, "用户不存在");
        }
        if (params.optString("content").trim().isEmpty()) {
            return Result.error(1, "请输入内容");
        }
        if (LiveRoutes.findPair(store, "message_shutups", "userid", touid, "shutup_uid", userid) != null) {
            return Result.error(1, "对方已设置不接收你的私信");
        }
        JSONObject thread = null;
        for (JSONObject t : store.table("message_threads")) {
            if (touid.equals(other(t, userid))) {
                thread = t;
            }
        }
        if (thread == null) {
            thread = new JSONObject().put("id", store.nextId("message_threads", "id")).put("uid", userid).put("touid", touid);
            store.insert("message_threads", thread);
        }
        store.insert("messages", new JSONObject().put("mid", store.nextId("messages", "mid")).put("messageid", thread.optInt("id"))
                .put("uid", userid).put("touid", touid).put("content", params.optString("content"))
                .put("addtime", new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm", java.util.Locale.ROOT).format(new java.util.Date()))
                .put("read", 0));
        return new Result(0, "发送成功", null);
    }

    /** The other person of a thread that userid is in, else null. */
    static String other(JSONObject thread, String userid) {
        if (thread.optString("uid").equals(userid)) {
            return thread.optString("touid");
        }
        return thread.optString("touid").equals(userid) ? thread.optString("uid") : null;
    }

    static JSONObject caller(Store store, JSONObject params) {
        JSONObject user = store.find("users", "userid", params.optString("userid"));
        return user == null ? new JSONObject() : user;
    }

    /** The closeness points the caller has to give. */
    static Result intimityBalance(StubServer server, JSONObject params) throws Exception {
        return Result.ok(new JSONObject().put("qinjinzhi", caller(server.getStore(), params).optInt("qinjinzhi")));
    }

    /** Gives amount of the caller's points to anchorid; answers the anchor's new total. */
    static Result intimityAdd(StubServer server, JSONObject params) throws Exception {
        Store store = server.getStore();
        JSONObject user = caller(store, params);
        int amount = params.optInt("amount");
        int anchorid = params.optInt("anchorid");
        if (store.find("users", "userid", anchorid) == null) {
            return Result.error(1, "用户不存在");
        }
        if (amount < 1 || amount > user.optInt("qinjinzhi")) {
            return Result.error(1, "可用亲近值不足");
        }
        user.put("qinjinzhi", user.optInt("qinjinzhi") - amount);
        store.insert("intimities", new JSONObject().put("userid", user.optString("userid")).put("anchorid", anchorid).put("amount", amount));
        return new Result(0, "亲近成功", new JSONObject().put("amount", intimity(store, null, anchorid)));
    }

    /** The certification terms: fees, the caller's balance, type 1 while the caller may still apply (0 and why not). */
    static Result authContent(StubServer server, JSONObject params) throws Exception {
        Store store = server.getStore();
        JSONObject user = caller(store, params);
        JSONObject terms = store.find("auth_costs", "id", 1);
        if (terms == null) {
            terms = new JSONObject();
        }
        int auth = user.optInt("auth_type");
        return Result.ok(new JSONObject().put("text1", terms.optString("text1")).put("text2", terms.optString("text2"))
                .put("type", auth == 0 ? 1 : 0).put("real_cost", terms.optString("real_cost"))
                .put("senglv_cost", terms.optString("senglv_cost")).put("balance", String.valueOf(user.optInt("balance")))
                .put("content", auth == 1 ? "您已通过认证" : auth == 3 ? "认证审核中" : terms.optString("content"))
                .put("famai", new JSONArray()));
    }

    /** A real-name request (real_name, idcard): pays the fee and waits for review. */
    static Result realAuth(StubServer server, JSONObject params) throws Exception {
        Store store = server.getStore();
        JSONObject user = store.find("users", "userid", params.optString("userid"));
        JSONObject terms = store.find("auth_costs", "id", 1);
        int cost = terms == null ? 0 : terms.optInt("real_cost");
        if (user == null) {
            return Result.error(2, "请重新登录");
        }
        if (user.optInt("auth_type") != 0) {
            return Result.error(1, "您已提交过认证");
        }
        if (params.optString("real_name").isEmpty() || !params.optString("idcard").matches("\\d{17}[\\dXx]")) {
            return Result.error(1, "身份证号格式不正确");
        }
        if (user.optInt("balance") < cost) {
            return Result.error(1, "福币余额不足");
        }
        user.put("balance", user.optInt("balance") - cost).put("auth_type", 3);
        store.insert("real_auths", new JSONObject().put("userid", user.optInt("userid")).put("real_name", params.optString("real_name"))
                .put("idcard", params.optString("idcard")).put("type", params.optInt("type")).put("cost", cost));
        return new Result(0, "提交成功，请等待审核", new JSONObject().put("auth_type", 3));
    }

    /**
     * The Me tab: the user record as it reads it, with the unread message count, the profile's completion and the
     * guide and sign-in pages; a guest (no userid) gets only the guide.
     */
    static Result myIndex(StubServer server, JSONObject params) throws Exception {
        String guide = server.getBaseUrl() + "/index.php?m=Home&c=Index&a=shiyongzhinan";
        if (params.optString("userid").isEmpty()) {
            return Result.ok(new JSONObject().put("shiyongzhinan", guide));
        }
        JSONObject user = server.getStore().find("users", "userid", params.optString("userid"));
        if (user == null) {
            return Result.error(2, "请重新登录");
        }
        JSONObject data = new JSONObject(user.toString());
        data.remove("password_md5");
        data.remove("token");
        return Result.ok(data.put("id", user.optInt("userid")).put("msgnums", unreadMessages(server.getStore(), user.optString("userid")))
                .put("info_percent", percent(user)).put("is_myearnings", user.optInt("is_myearnings", isAnchor(user) ? 1 : 0))
                .put("is_apply", server.getStore().find("anchor_applies", "userid", user.optInt("userid")) != null ? 2 : isAnchor(user) ? 0 : 1)
                .put("shiyongzhinan", guide).put("qiandao_url", server.getBaseUrl() + "/index.php?m=Home&c=Index&a=qiandao"));
    }

    static int unreadMessages(Store store, String userid) {
        int n = 0;
        for (JSONObject m : store.table("messages")) {
            n += m.optString("touid").equals(userid) && m.optInt("read") == 0 ? 1 : 0;
        }
        return n;
    }

    static JSONArray systemMessagesOf(Store store, String userid, boolean unreadOnly) {
        JSONArray found = new JSONArray();
        for (JSONObject m : store.table("system_messages")) {
            if (m.optString("userid").equals(userid) && (!unreadOnly || m.optInt("status") == 0)) {
                found.put(m);
            }
        }
        return found;
    }

    /** The unread counts the Me tab marks: private messages and system notices. */
    static Result unreadRemind(StubServer server, JSONObject params) throws Exception {
        Store store = server.getStore();
        String userid = params.optString("userid");
        int messages = unreadMessages(store, userid);
        int notices = systemMessagesOf(store, userid, true).length();
        return Result.ok(new JSONObject().put("dynamic", 0).put("leaveMessage", 0).put("systemMessage", notices)
                .put("message", messages + notices));
    }

    /** Who follows anchorid; 20 a page. */
    static Result fansList(StubServer server, JSONObject params) throws Exception {
        Store store = server.getStore();
        JSONArray list = new JSONArray();
        for (JSONObject a : store.table("attentions")) {
            JSONObject fan = a.optString("anchorid").equals(params.optString("anchorid"))
                    ? store.find("users", "userid", a.optString("userid")) : null;
            if (fan != null) {
                list.put(listItem(store, fan).put("uid", fan.optInt("userid")));
            }
        }
        return Result.ok(page(list, params.optInt("page", 1)));
    }

    /**
     * Closeness of userid: type 2 the disciples closest to the anchor userid, else the anchors the
     * member userid is closest to; most first, 20 a page, with the total.
     */
    static Result intimityList(StubServer server, JSONObject params) throws Exception {
        Store store = server.getStore();
        String userid = params.optString("userid");
        boolean disciples = params.optInt("type") == 2;
        Map<String, Integer> sums = new java.util.LinkedHashMap<>();
        int total = 0;
        for (JSONObject i : store.table("intimities")) {
            if ((disciples ? i.optString("anchorid") : i.optString("userid")).equals(userid)) {
                sums.merge(disciples ? i.optString("userid") : i.optString("anchorid"), i.optInt("amount"), Integer::sum);
                total += i.optInt("amount");
            }
        }
        java.util.List<Map.Entry<String, Integer>> ranked = new java.util.ArrayList<>(sums.entrySet());
        ranked.sort((a, b) -> b.getValue() - a.getValue());
        JSONArray list = new JSONArray();
        for (Map.Entry<String, Integer> e : ranked) {
            JSONObject person = store.find("users", "userid", e.getKey());
            if (person != null) {
                list.put(listItem(store, person).put("amount", e.getValue()));
            }
        }
        return Result.ok(new JSONObject().put("qinjinzhi", total).put("qinjinList", page(list, params.optInt("page", 1))));
    }

    /** The caller's system notices, newest first; 20 a page. */
    static Result systemMessages(StubServer server, JSONObject params) throws Exception {
        if (server.getStore().find("users", "userid", params.optString("userid")) == null) {
            return Result.error(2, "请重新登录");
        }
        JSONArray mine = systemMessagesOf(server.getStore(), params.optString("userid"), false);
        JSONArray newest = new JSONArray();
        for (int i = mine.length() - 1; i >= 0; i--) {
            newest.put(mine.get(i));
        }
        return Result.ok(page(newest, params.optInt("page", 1)));
    }

    /** One notice of the caller's (mid), read now. */
    static Result systemMessage(StubServer server, JSONObject params) throws Exception {
        JSONObject m = LiveRoutes.findPair(server.getStore(), "system_messages", "mid", params.optString("mid"), "userid", params.optString("userid"));
        if (m == null) {
            return Result.error(1, "消息不存在");
        }
        return Result.ok(m.put("status", 1));
    }

    /** Deletes the caller's notices mid: one id, or several joined by commas ("12,30,"). */
    static Result deleteSystemMessage(StubServer server, JSONObject params) throws Exception {
        boolean found = false;
        for (String mid : params.optString("mid").split(",")) {
            JSONObject m = LiveRoutes.findPair(server.getStore(), "system_messages", "mid", mid.trim(), "userid", params.optString("userid"));
            if (m != null) {
                found = server.getStore().delete("system_messages", m);
            }
        }
        return found ? new Result(0, "删除成功", null) : Result.error(1, "消息不存在");
    }

    static Result deleteSystemMessages(StubServer server, JSONObject params) throws Exception {
        if (server.getStore().find("users", "userid", params.optString("userid")) == null) {
            return Result.error(2, "请重新登录");
        }
        JSONArray mine = systemMessagesOf(server.getStore(), params.optString("userid"), false);
        for (int i = 0; i < mine.length(); i++) {
            server.getStore().delete("system_messages", mine.getJSONObject(i));
        }
        return new Result(0, "已清空", null);
    }

    /** Deletes the caller's threads messageid (one id, or several joined by commas), or all of them when none is named. */
    static Result deleteThreads(StubServer server, JSONObject params) throws Exception {
        Store store = server.getStore();
        String userid = params.optString("userid");
        if (store.find("users", "userid", userid) == null) {
            return Result.error(2, "请重新登录");
        }
        java.util.List<String> ids = java.util.Arrays.asList(params.optString("messageid").split(","));
        for (JSONObject thread : new java.util.ArrayList<>(store.table("message_threads"))) {
            if (other(thread, userid) != null && (!params.has("messageid") || ids.contains(thread.optString("id")))) {
                store.delete("message_threads", thread);
                store.table("messages").removeIf(m -> m.optInt("messageid") == thread.optInt("id"));
            }
        }
        return new Result(0, "删除成功", null);
    }

    /** flag 0: the caller takes no more messages from shutup_uid; 1: takes them again. */
    static Result messageShutup(StubServer server, JSONObject params) throws Exception {
        Store store = server.getStore();
        String userid = params.optString("userid");
        if (store.find("users", "userid", userid) == null) {
            return Result.error(2, "请重新登录");
        }
        JSONObject old = LiveRoutes.findPair(store, "message_shutups", "userid", userid, "shutup_uid", params.optString("shutup_uid"));
        if (params.optInt("flag") == 1) {
            if (old != null) {
                store.delete("message_shutups", old);
            }
            return new Result(0, "已取消禁言", null);
        }
        if (old == null) {
            store.insert("message_shutups", new JSONObject().put("userid", params.optInt("userid")).put("shutup_uid", params.optInt("shutup_uid")));
        }
        return new Result(0, "禁言成功", null);
    }

    /** The provinces with their cities ("areas": cid, name, level, son) at version "area_versions"; isUpdate 0 when the app holds it (areav). */
    static Result areaList(StubServer server, JSONObject params) throws Exception {
        JSONObject v = server.getStore().find("area_versions", "id", 1);
        String version = v == null ? "" : v.optString("version");
        JSONObject data = new JSONObject().put("areav", version);
        if (version.equals(params.optString("areav"))) {
            return Result.ok(data.put("isUpdate", 0));
        }
        return Result.ok(data.put("isUpdate", 1).put("city", new JSONArray(server.getStore().table("areas"))));
    }

    /** The terms of becoming an anchor, and whether the caller may apply (is_apply 1: not an anchor, nothing pending). */
    static Result applyAnchor(StubServer server, JSONObject params) throws Exception {
        Store store = server.getStore();
        JSONObject user = store.find("users", "userid", params.optString("userid"));
        if (user == null) {
            return Result.error(2, "请重新登录");
        }
        JSONObject terms = store.find("anchor_terms", "id", 1);
        boolean may = !isAnchor(user) && store.find("anchor_applies", "userid", user.optInt("userid")) == null;
        return Result.ok(new JSONObject().put("content", terms == null ? "" : terms.optString("content")).put("is_apply", may ? 1 : 0));
    }

    /** What the application form needs: the caller's phone, the agreements, the banks and the lineages (selected: the caller's own). */
    static Result applyAnchorView(StubServer server, JSONObject params) throws Exception {
        Store store = server.getStore();
        JSONObject user = store.find("users", "userid", params.optString("userid"));
        if (user == null) {
            return Result.error(2, "请重新登录");
        }
        JSONObject form = store.find("anchor_form", "id", 1);
        JSONObject data = new JSONObject(form == null ? "{}" : form.toString());
        data.remove("id");
        JSONArray famai = new JSONArray();
        String mine = "," + user.optString("famai");
        for (JSONObject lineage : store.table("lineages")) {
            famai.put(new JSONObject().put("id", lineage.optInt("id")).put("title", lineage.optString("title"))
                    .put("selected", mine.contains("," + lineage.optInt("id") + ",") ? 1 : 0));
        }
        return Result.ok(data.put("contact_phone", user.optString("phone")).put("famai", famai));
    }

    /**
     * An application (type 0 ordinary, 1 monk) with the uploaded photos; stored for review. Refused
     * when the caller is an anchor or has one pending, or a field the type needs is missing.
     */
    static Result applyAnchorAction(StubServer server, JSONObject params) throws Exception {
        Store store = server.getStore();
        JSONObject user = store.find("users", "userid", params.optString("userid"));
        if (user == null) {
            return Result.error(2, "请重新登录");
        }
        if (isAnchor(user) || store.find("anchor_applies", "userid", user.optInt("userid")) != null) {
            return Result.error(1, "您已申请,正在审核中");
        }
        int type = params.optInt("type");
        java.util.List<String> needed = new java.util.ArrayList<>(java.util.Arrays.asList("name", "contact_phone", "nickname",
                "idcard_img", "credential_img", "cover_img", "my_introduce"));
        if (type == 1) {
            needed.addAll(java.util.Arrays.asList("fahao", "teaching_img", "famai"));
        }
        for (String key : needed) {
            if (params.optString(key).trim().isEmpty()) {
                return Result.error(1, "请填写完整的申请资料");
            }
        }
        if (!params.optString("idcardnumber").matches("\\d{17}[\\dXx]")) {
            return Result.error(1, "身份证号格式不正确");
        }
        JSONObject apply = new JSONObject().put("userid", user.optInt("userid")).put("type", type).put("status", 0);
        for (String key : new String[]{"name", "idcardnumber", "contact_phone", "nickname", "fahao", "bank", "banknumber",
                "idcard_img", "credential_img", "teaching_img", "cover_img", "famai", "my_introduce"}) {
            apply.put(key, params.optString(key));
        }
        store.insert("anchor_applies", apply);
        return new Result(0, "提交成功，请等待审核", null);
    }
}
