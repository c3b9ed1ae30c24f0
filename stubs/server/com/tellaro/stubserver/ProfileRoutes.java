package com.tellaro.stubserver;

import com.tellaro.stubserver.StubServer.Result;
import com.tellaro.stubserver.StubServer.Route;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Profile and people routes: a user's profile is the user record itself (nickname, sex, picurl,
 * province, city, birth_*, guiyi_*, education, profession, famai ...). Who follows whom is
 * "attentions" (userid, anchorid, ispush); closeness offered is "intimities" (userid, anchorid, amount).
 */
class ProfileRoutes {

    static void addTo(Map<String, Route> routes) {
        routes.put("user/infoprofile", ProfileRoutes::infoProfile);
        routes.put("user/modifyprofile", ProfileRoutes::modifyProfile);
        routes.put("homepage/anchorhome", ProfileRoutes::anchorHome);
        routes.put("homepage/userpersonhome", ProfileRoutes::personHome);
        routes.put("my/attention", ProfileRoutes::attention);
        routes.put("homepage/myattentionlist", ProfileRoutes::attentionList);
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
                .put("fubi", LiveRoutes.amountCount(store, anchorid));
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
        data.put("ancthorid", member.optInt("userid"));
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
        JSONArray list = new JSONArray();
        for (JSONObject a : store.table("attentions")) {
            JSONObject followed = a.optString("userid").equals(params.optString("userid"))
                    ? store.find("users", "userid", a.optInt("anchorid")) : null;
            if (followed != null && isAnchor(followed) == (type == 1)) {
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
}
