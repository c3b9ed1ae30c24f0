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
 * Temple routes (Faxian&a=...): the temple list and search, follows, the temple page, listing
 * requests, donations to a temple ("siyuan"), offerings to the Three Jewels ("gongyang": a tribute
 * size bought with the user's "balance" of coins, code 3 when it is too low), the user's offerings,
 * and the temple administrator's side: receiving and dedicating offerings, tribute prices and
 * special days, the temple's info, masters and pictures, settlement, and event sign-ups.
 *
 * Tables: temples (the keys the list and the detail page read, plus manager_uid, the user who runs
 * it, and settle_balance), temple_attentions {userid, tid}, temple_joins, gongpin (tributes with
 * their sizes), gongyang (offerings: status 0 to receive, 1 to dedicate, 2 dedicated), siyuan
 * (donations), temple_applies (event posts and their sign-ups). Settlement days and their income
 * come from the temple's completed offerings and donations.
 */
class TempleRoutes {

    static final int PAGE_SIZE = 10;

    static void addTo(Map<String, Route> routes) {
        routes.put("faxian/templelist", TempleRoutes::templeList);
        routes.put("faxian/searchkeylist", (s, p) -> Result.ok(new JSONObject().put("version", "1").put("isUpdate", 0)
                .put("hotKey", new JSONArray(names(s.getStore().table("temples"), "name")))));
        routes.put("faxian/templeattentionlist", TempleRoutes::attentionList);
        routes.put("faxian/templeattention", TempleRoutes::attention);
        routes.put("faxian/templedetail", TempleRoutes::templeDetail);
        routes.put("faxian/templejoin", (s, p) -> {
            if (p.optString("temple_name").isEmpty() || p.optString("tel").isEmpty()) {
                return Result.error(1, "请填写完整");
            }
            s.getStore().insert("temple_joins", copy(p, "userid", "username", "tel", "temple_name", "temple_address", "introduce"));
            return Result.ok(null);
        });
        // Donations to a temple
        routes.put("faxian/gongyangsiyuan", TempleRoutes::siyuan);
        routes.put("faxian/gongyangsiyuansubmit", TempleRoutes::siyuanSubmit);
        routes.put("faxian/gongyanglistsiyuan", TempleRoutes::siyuanList);
        // Offerings
        routes.put("faxian/gongyangone", TempleRoutes::gongyangOne);
        routes.put("faxian/gongyangtwo", (s, p) -> {
            List<JSONObject> rows = new ArrayList<>();
            for (JSONObject t : s.getStore().table("temples")) {
                rows.add(new JSONObject(t.toString()).put("id", t.opt("tid")));
            }
            return Result.ok(page(rows, p));
        });
        routes.put("faxian/gongyangthree", TempleRoutes::gongyangThree);
        routes.put("faxian/gongyangsubmit", TempleRoutes::gongyangSubmit);
        routes.put("faxian/mygongyang", TempleRoutes::myGongyang);
        routes.put("faxian/mygongyangdel", (s, p) -> {
            JSONObject g = s.getStore().find("gongyang", "id", p.optString("id"));
            if (g == null || g.optInt("status") != 2) {
                return Result.error(1, "供养未完成，不能删除");
            }
            s.getStore().delete("gongyang", g);
            return Result.ok(null);
        });
        routes.put("faxian/mygongyangdetail", (s, p) -> {
            JSONObject g = s.getStore().find("gongyang", "id", p.optString("id"));
            return g == null ? Result.error(1, "供养不存在") : Result.ok(withTemple(s, g));
        });
        // Temple admin: offerings
        routes.put("faxian/jieshounums", (s, p) -> {
            JSONObject t = managed(s, p);
            return Result.ok(new JSONObject().put("gongyang_jieshou_nums", t == null ? 0 : offerings(s, t, 0, 0).size())
                    .put("gongyang_huixiang_nums", t == null ? 0 : offerings(s, t, 1, 0).size()));
        });
        routes.put("faxian/gongpincategory", (s, p) -> {
            JSONArray cats = new JSONArray();
            for (JSONObject g : s.getStore().table("gongpin")) {
                cats.put(copy(g, "gongpin_id", "name"));
            }
            return Result.ok(cats);
        });
        routes.put("faxian/gongyanglist", TempleRoutes::gongyangList);
        routes.put("faxian/gongyangjieshou", (s, p) -> setStatus(s, p, 0, 1, "已接收"));
        routes.put("faxian/gongyanghuixiang", (s, p) -> {
            JSONObject g = s.getStore().find("gongyang", "id", p.optString("id"));
            return g == null ? Result.error(1, "供养不存在") : Result.ok(withTemple(s, g));
        });
        routes.put("faxian/gongyanghuixiangsubmit", TempleRoutes::huixiangSubmit);
        // Temple admin: tribute prices and special days
        routes.put("faxian/gongpinlist", TempleRoutes::gongpinList);
        routes.put("faxian/gongpinprice", (s, p) -> p.optString("price").matches("\\d+") ? setSize(s, p, "price", p.optInt("price"))
                : Result.error(1, "价格请设置为整数"));
        routes.put("faxian/gongpinusing", (s, p) -> setSize(s, p, "isuseing", p.optInt("isuseing")));
        routes.put("faxian/gongpindayset", TempleRoutes::daySet);
        routes.put("faxian/gongpinset", TempleRoutes::gongpinSet);
        routes.put("faxian/gongpinsetsubmit", (s, p) -> {
            JSONObject t = managed(s, p);
            if (t == null) {
                return Result.error(1, "您不是寺院管理员");
            }
            String day = p.optString("daydate");
            for (JSONObject d : filter(s.getStore().table("gongpin_days"), "daydate", day)) {
                if (d.optString("tid").equals(t.optString("tid"))) {
                    s.getStore().delete("gongpin_days", d);
                }
            }
            s.getStore().insert("gongpin_days", new JSONObject().put("id", s.getStore().nextId("gongpin_days", "id"))
                    .put("tid", t.opt("tid")).put("daydate", day).put("gongpin_ids", p.optString("gongpin_ids")));
            return new Result(0, "保存成功", null);
        });
        // Temple admin: info, masters, pictures
        routes.put("faxian/templemodifydetail", (s, p) -> {
            JSONObject t = managed(s, p);
            return t == null ? Result.error(1, "您不是寺院管理员") : Result.ok(t);
        });
        routes.put("faxian/templemasterupdate", TempleRoutes::masterUpdate);
        routes.put("faxian/templeupdate", (s, p) -> {
            JSONObject t = managed(s, p);
            if (t == null) {
                return Result.error(1, "您不是寺院管理员");
            }
            t.put("introduction", p.optString("introduction", t.optString("introduction")));
            return Result.ok(null);
        });
        routes.put("faxian/templepiclist", (s, p) -> {
            JSONObject t = managed(s, p);
            return t == null ? Result.error(1, "您不是寺院管理员") : Result.ok(t.optJSONArray("templeImgSet"));
        });
        routes.put("faxian/templepicupdate", TempleRoutes::picUpdate);
        // Temple admin: event sign-ups (the temple's event posts, table temple_events, and their sign-ups, event_applies)
        routes.put("faxiandynamic/applymanage", (s, p) -> {
            JSONObject t = managed(s, p);
            List<JSONObject> rows = new ArrayList<>();
            List<JSONObject> events = t == null ? new ArrayList<JSONObject>() : filter(s.getStore().table("temple_events"), "temple_id", t.optString("tid"));
            // and the temple's own posts that take sign-ups
            for (JSONObject d : t == null ? new ArrayList<JSONObject>() : filter(s.getStore().table("dynamics"), "temple_id", t.optString("tid"))) {
                if (d.optString("functionList").contains("applyAction")) {
                    events.add(new JSONObject().put("faxian_dynamic_id", d.opt("faxian_dynamic_id")).put("content", d.optString("content"))
                            .put("cover_url", "").put("create_time_string", d.optString("create_time")));
                }
            }
            for (JSONObject e : events) {
                rows.add(new JSONObject(e.toString()).put("tname", t.optString("name"))
                        .put("apply_num", filter(s.getStore().table("event_applies"), "faxian_dynamic_id", e.optString("faxian_dynamic_id")).size()));
            }
            return Result.ok(page(rows, p));
        });
        routes.put("faxiandynamic/applylist", (s, p) ->
                Result.ok(page(filter(s.getStore().table("event_applies"), "faxian_dynamic_id", p.optString("faxian_dynamic_id")), p)));
        routes.put("faxiandynamic/editapply", (s, p) -> {
            JSONObject a = s.getStore().find("event_applies", "id", p.optString("apply_id"));
            if (managed(s, p) == null || a == null || !a.optString("faxian_dynamic_id").equals(p.optString("faxian_dynamic_id"))) {
                return Result.error(1, "报名不存在");
            }
            // type 0: handled, 1: deleted
            if (p.optInt("type") == 1) {
                s.getStore().delete("event_applies", a);
                return new Result(0, "已删除", null);
            }
            a.put("status", 1);
            return new Result(0, "已处理", null);
        });
        // Temple admin: settlement
        routes.put("faxian/jiesuanindex", (s, p) -> {
            JSONObject t = managed(s, p);
            if (t == null) {
                return Result.error(1, "您不是寺院管理员");
            }
            java.util.TreeMap<String, Integer> totals = new java.util.TreeMap<>(java.util.Collections.reverseOrder());
            for (JSONObject g : income(s, t)) {
                totals.merge(g.optString("addtime").substring(0, 10), g.optInt("price"), Integer::sum);
            }
            List<JSONObject> days = new ArrayList<>();
            for (Map.Entry<String, Integer> day : totals.entrySet()) {
                days.add(new JSONObject().put("daydate", day.getKey()).put("total", String.valueOf(day.getValue())));
            }
            return Result.ok(new JSONObject().put("balance", MoneyRoutes.yuan(t.optDouble("settle_balance", 0))).put("list", page(days, p)));
        });
        routes.put("faxian/jiesuanlogs", (s, p) -> {
            JSONObject t = managed(s, p);
            List<JSONObject> rows = new ArrayList<>();
            if (t != null) {
                for (JSONObject g : income(s, t)) {
                    if (g.optString("addtime").startsWith(p.optString("daydate"))) {
                        rows.add(g);
                    }
                }
            }
            return Result.ok(page(rows, p));
        });
    }

    // --- plain store helpers (other route classes use them too) ---

    /** The records of one page (the params' "page", from 1; page 0 is the first too). */
    static JSONArray page(List<JSONObject> records, JSONObject params) {
        int pageSize = params.optInt("pageNum", params.optInt("pagesize", PAGE_SIZE));
        int from = (Math.max(params.optInt("page", 1), 1) - 1) * pageSize;
        JSONArray out = new JSONArray();
        for (int i = from; i < records.size() && i < from + pageSize; i++) {
            out.put(records.get(i));
        }
        return out;
    }

    /** The records whose key equals the value (as text). */
    static List<JSONObject> filter(List<JSONObject> records, String key, Object value) {
        List<JSONObject> out = new ArrayList<>();
        synchronized (records) {
            for (JSONObject r : records) {
                if (String.valueOf(r.opt(key)).equals(String.valueOf(value))) {
                    out.add(r);
                }
            }
        }
        return out;
    }

    /** A record of the given keys of source. */
    static JSONObject copy(JSONObject source, String... keys) throws Exception {
        JSONObject out = new JSONObject();
        for (String key : keys) {
            out.put(key, source.opt(key));
        }
        return out;
    }

    static List<String> names(List<JSONObject> records, String key) {
        List<String> out = new ArrayList<>();
        for (JSONObject r : records) {
            out.add(r.optString(key));
        }
        return out;
    }

    static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date());
    }

    /** The user of the params' userid (null when none). */
    static JSONObject user(StubServer s, JSONObject p) {
        return p.optString("userid").isEmpty() ? null : s.getStore().find("users", "userid", p.optString("userid"));
    }

    /** Code 2 (log in again) for a request without a user. */
    static Result needLogin() {
        return Result.error(2, "请先登录");
    }

    // --- temples ---

    static Result templeList(StubServer s, JSONObject p) throws Exception {
        String city = p.optString("city", "0");
        String keywords = p.optString("keywords");
        int joinHands = p.optInt("join_hands", -1);
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject t : s.getStore().table("temples")) {
            if ((city.isEmpty() || city.equals("0") || city.equals(t.optString("city_code")))
                    && t.optString("name").contains(keywords)
                    && (joinHands < 0 || joinHands == t.optInt("join_hands"))) {
                found.add(t);
            }
        }
        return Result.ok(page(found, p));
    }

    static boolean follows(StubServer s, String userid, String tid) {
        for (JSONObject a : filter(s.getStore().table("temple_attentions"), "userid", userid)) {
            if (a.optString("tid").equals(tid)) {
                return true;
            }
        }
        return false;
    }

    static Result attentionList(StubServer s, JSONObject p) throws Exception {
        if (user(s, p) == null) {
            return needLogin();
        }
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject a : filter(s.getStore().table("temple_attentions"), "userid", p.optString("userid"))) {
            JSONObject t = s.getStore().find("temples", "tid", a.optString("tid"));
            if (t != null) {
                found.add(t);
            }
        }
        return Result.ok(page(found, p));
    }

    /** tid, flag: the state the user sees (1 followed: unfollow; else follow). */
    static Result attention(StubServer s, JSONObject p) throws Exception {
        if (user(s, p) == null) {
            return needLogin();
        }
        JSONObject t = s.getStore().find("temples", "tid", p.optString("tid"));
        if (t == null) {
            return Result.error(1, "寺院不存在");
        }
        String userid = p.optString("userid");
        for (JSONObject a : filter(s.getStore().table("temple_attentions"), "userid", userid)) {
            if (a.optString("tid").equals(t.optString("tid"))) {
                s.getStore().delete("temple_attentions", a);
            }
        }
        boolean follow = p.optInt("flag") != 1;
        if (follow) {
            s.getStore().insert("temple_attentions", new JSONObject().put("userid", userid).put("tid", t.optString("tid")));
        }
        t.put("followers", Math.max(0, t.optInt("followers") + (follow ? 1 : -1)));
        return new Result(0, follow ? "关注成功" : "已取消关注", null);
    }

    static Result templeDetail(StubServer s, JSONObject p) throws Exception {
        JSONObject t = s.getStore().find("temples", "tid", p.optString("tid"));
        if (t == null) {
            return Result.error(1, "寺院不存在");
        }
        JSONObject out = new JSONObject(t.toString());
        out.put("isAttention", follows(s, p.optString("userid"), t.optString("tid")) ? 1 : 0);
        out.put("isManager", p.optString("userid").equals(t.optString("manager_uid")) ? 1 : 0);
        return Result.ok(out);
    }

    /** The temple that the params' user runs, or null. */
    static JSONObject managed(StubServer s, JSONObject p) {
        return p.optString("userid").isEmpty() ? null : s.getStore().find("temples", "manager_uid", p.optString("userid"));
    }

    // --- donations to a temple ---

    static Result siyuan(StubServer s, JSONObject p) throws Exception {
        JSONObject u = user(s, p);
        if (u == null) {
            return needLogin();
        }
        JSONObject t = s.getStore().find("temples", "tid", p.optString("temple_id"));
        if (t == null) {
            return Result.error(1, "寺院不存在");
        }
        List<JSONObject> gifts = filter(s.getStore().table("siyuan"), "temple_id", t.optString("tid"));
        int total = 0;
        for (JSONObject g : gifts) {
            total += g.optInt("price");
        }
        return Result.ok(new JSONObject().put("realname", u.optString("realname", u.optString("nickname")))
                .put("min_amount", t.optInt("min_amount", 1)).put("total", total)
                .put("gongyanglist", gifts.isEmpty() && filter(s.getStore().table("gongyang"), "temple_id", t.optString("tid")).isEmpty() ? 0 : 1));
    }

    /** realname, amount (coins, at least the temple's min_amount): code 3 when the balance is short. */
    static Result siyuanSubmit(StubServer s, JSONObject p) throws Exception {
        JSONObject u = user(s, p);
        if (u == null) {
            return needLogin();
        }
        JSONObject t = s.getStore().find("temples", "tid", p.optString("temple_id"));
        int amount = p.optInt("amount");
        if (t == null || amount < t.optInt("min_amount", 1)) {
            return Result.error(1, "供养金额不能少于" + (t == null ? 1 : t.optInt("min_amount", 1)) + "福币");
        }
        if (u.optInt("balance") < amount) {
            return Result.error(3, "余额不足");
        }
        u.put("balance", u.optInt("balance") - amount);
        int id = s.getStore().nextId("siyuan", "id");
        s.getStore().insert("siyuan", new JSONObject().put("id", id).put("userid", u.opt("userid"))
                .put("temple_id", t.optString("tid")).put("price", amount).put("title", "随喜供养" + t.optString("name"))
                .put("realname", p.optString("realname")).put("addtime", now())
                .put("nickname", u.optString("nickname")).put("picurl", u.optString("picurl")));
        t.put("settle_balance", t.optDouble("settle_balance", 0) + amount);
        return Result.ok(new JSONObject().put("gongyang_id", id));
    }

    /** pagetab 0: donations to the temple; 1: its offerings to the Three Jewels. */
    static Result siyuanList(StubServer s, JSONObject p) throws Exception {
        String tid = p.optString("temple_id");
        List<JSONObject> rows = new ArrayList<>();
        if (p.optInt("pagetab") == 0) {
            rows = filter(s.getStore().table("siyuan"), "temple_id", tid);
        } else {
            for (JSONObject g : filter(s.getStore().table("gongyang"), "temple_id", tid)) {
                JSONObject u = s.getStore().find("users", "userid", g.optString("userid"));
                rows.add(new JSONObject(g.toString()).put("nickname", u == null ? "" : u.optString("nickname"))
                        .put("picurl", u == null ? "" : u.optString("picurl")));
            }
        }
        return Result.ok(new JSONObject().put("totalpeolpes", rows.size()).put("list", page(rows, p)));
    }

    // --- offerings ---

    static Result gongyangOne(StubServer s, JSONObject p) throws Exception {
        JSONObject info = s.getStore().find("gongyang_info", "id", 1);
        return Result.ok(new JSONObject().put("content", info == null ? "" : info.optString("content"))
                .put("warning", info == null ? "" : info.optString("warning"))
                .put("is_temple_attention", follows(s, p.optString("userid"), p.optString("temple_id")) ? 1 : 0)
                .put("gongpin", new JSONArray(s.getStore().table("gongpin"))));
    }

    /** The tribute of a size: its gongpin record with the size's size_id, numsdays and price. */
    static JSONObject size(StubServer s, String sizeId) throws Exception {
        for (JSONObject g : s.getStore().table("gongpin")) {
            JSONArray sizes = g.optJSONArray("sizes");
            for (int i = 0; sizes != null && i < sizes.length(); i++) {
                JSONObject size = sizes.getJSONObject(i);
                if (size.optString("size_id").equals(sizeId)) {
                    return new JSONObject().put("gongpin_id", g.opt("gongpin_id")).put("name", g.optString("name"))
                            .put("linkurl", g.optString("linkurl")).put("size_id", size.opt("size_id"))
                            .put("numsdays", size.optString("numsdays")).put("price", size.optInt("price"))
                            .put("size", size);
                }
            }
        }
        return null;
    }

    static Result gongyangThree(StubServer s, JSONObject p) throws Exception {
        JSONObject u = user(s, p);
        if (u == null) {
            return needLogin();
        }
        if (s.getStore().find("temples", "tid", p.optString("temple_id")) == null) {
            return Result.error(1, "请选择寺院");
        }
        JSONObject out = new JSONObject().put("realname", u.optString("realname")).put("balance", u.optInt("balance"))
                .put("is_huixiang", 1);
        JSONObject gongpin = size(s, p.optString("size_id"));
        if (gongpin != null) {
            gongpin.remove("size");
            out.put("gongpin", gongpin);
        }
        return Result.ok(out);
    }

    /** temple_id, size_id, realname, qiyan, is_huixiang: pays the size's price from the balance (code 3 when short). */
    static Result gongyangSubmit(StubServer s, JSONObject p) throws Exception {
        JSONObject u = user(s, p);
        if (u == null) {
            return needLogin();
        }
        JSONObject t = s.getStore().find("temples", "tid", p.optString("temple_id"));
        JSONObject gongpin = size(s, p.optString("size_id"));
        if (t == null || gongpin == null) {
            return Result.error(1, "请选择寺院和供品");
        }
        if (p.optString("realname").isEmpty()) {
            return Result.error(4, "请填写姓名");
        }
        int price = gongpin.optInt("price");
        if (u.optInt("balance") < price) {
            return Result.error(3, "余额不足");
        }
        u.put("balance", u.optInt("balance") - price);
        int id = s.getStore().nextId("gongyang", "id");
        s.getStore().insert("gongyang", new JSONObject().put("id", id).put("gid", String.valueOf(id))
                .put("userid", u.opt("userid")).put("temple_id", t.optInt("tid")).put("gongpin_id", gongpin.opt("gongpin_id"))
                .put("size_id", gongpin.opt("size_id")).put("price", price).put("title", gongpin.optString("name"))
                .put("danwei", gongpin.optString("numsdays")).put("qiyan", p.optString("qiyan"))
                .put("realname", p.optString("realname")).put("is_huixiang", p.optInt("is_huixiang"))
                .put("status", 0).put("status_format", "待接收").put("addtime", now()).put("linkurl", gongpin.optString("linkurl")));
        return Result.ok(new JSONObject().put("gid", String.valueOf(id)));
    }

    /** The offering with its temple's name, cover and address (keys the lists read). */
    static JSONObject withTemple(StubServer s, JSONObject g) throws Exception {
        JSONObject out = new JSONObject(g.toString());
        JSONObject t = s.getStore().find("temples", "tid", g.optString("temple_id"));
        if (t != null) {
            for (String key : new String[]{"name", "cover_url", "province", "city", "district"}) {
                out.put(key, t.optString(key));
            }
            out.put("address", t.optString("address_detail"));
        }
        return out;
    }

    /** The user's offerings: pagetab 0 not yet dedicated, 1 dedicated. */
    static Result myGongyang(StubServer s, JSONObject p) throws Exception {
        if (user(s, p) == null) {
            return needLogin();
        }
        List<JSONObject> rows = new ArrayList<>();
        if (p.optInt("pagetab") == 3) {
            // the temple admin's dedicated offerings
            JSONObject t = managed(s, p);
            if (t != null) {
                for (JSONObject g : offerings(s, t, 2, 0)) {
                    rows.add(withTemple(s, g));
                }
            }
            return Result.ok(page(rows, p));
        }
        for (JSONObject g : filter(s.getStore().table("gongyang"), "userid", p.optString("userid"))) {
            if ((g.optInt("status") == 2) == (p.optInt("pagetab") == 1)) {
                rows.add(withTemple(s, g));
            }
        }
        return Result.ok(page(rows, p));
    }

    // --- temple admin ---

    /** The temple's offerings of a status (-1: all), of one tribute (0: all). */
    static List<JSONObject> offerings(StubServer s, JSONObject t, int status, int gongpinId) {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject g : filter(s.getStore().table("gongyang"), "temple_id", t.optString("tid"))) {
            if ((status < 0 || g.optInt("status") == status) && (gongpinId == 0 || g.optInt("gongpin_id") == gongpinId)) {
                out.add(g);
            }
        }
        return out;
    }

    /** The offering with its giver's nickname and picture. */
    static JSONObject withUser(StubServer s, JSONObject g) throws Exception {
        JSONObject u = s.getStore().find("users", "userid", g.optString("userid"));
        return new JSONObject(g.toString()).put("nickname", u == null ? "" : u.optString("nickname"))
                .put("picurl", u == null ? "" : u.optString("picurl"));
    }

    /** pagetab 0: to receive, 1: to dedicate; gongpin_id: one tribute. */
    static Result gongyangList(StubServer s, JSONObject p) throws Exception {
        JSONObject t = managed(s, p);
        if (t == null) {
            return Result.error(1, "您不是寺院管理员");
        }
        List<JSONObject> rows = new ArrayList<>();
        for (JSONObject g : offerings(s, t, p.optInt("pagetab"), p.optInt("gongpin_id"))) {
            rows.add(withUser(s, g));
        }
        return Result.ok(page(rows, p));
    }

    /** The temple's settled income: its completed offerings (status 2) and the donations to it. */
    static List<JSONObject> income(StubServer s, JSONObject t) throws Exception {
        List<JSONObject> rows = new ArrayList<>();
        for (JSONObject g : offerings(s, t, 2, 0)) {
            rows.add(withUser(s, g));
        }
        rows.addAll(filter(s.getStore().table("siyuan"), "temple_id", t.optString("tid")));
        return rows;
    }

    static Result setStatus(StubServer s, JSONObject p, int from, int to, String format) throws Exception {
        JSONObject t = managed(s, p);
        JSONObject g = s.getStore().find("gongyang", "id", p.optString("id"));
        if (t == null || g == null || !g.optString("temple_id").equals(t.optString("tid"))) {
            return Result.error(1, "供养不存在");
        }
        if (g.optInt("status") != from) {
            return Result.error(1, "供养状态已变更");
        }
        g.put("status", to).put("status_format", format);
        return new Result(0, format, null);
    }

    /** id, videourl: the dedication proof; the offering is then dedicated and counted in settlement. */
    static Result huixiangSubmit(StubServer s, JSONObject p) throws Exception {
        Result result = setStatus(s, p, 1, 2, "已回向");
        if (result.code == 0) {
            JSONObject g = s.getStore().find("gongyang", "id", p.optString("id"));
            for (String key : new String[]{"videourl"}) {
                if (p.has(key)) {
                    g.put(key, p.opt(key));
                }
            }
            JSONObject t = managed(s, p);
            t.put("settle_balance", t.optDouble("settle_balance", 0) + g.optInt("price"));
        }
        return result;
    }

    static Result gongpinList(StubServer s, JSONObject p) throws Exception {
        JSONArray sizes = new JSONArray();
        for (JSONObject g : s.getStore().table("gongpin")) {
            if (p.optInt("gongpin_id") == 0 || g.optInt("gongpin_id") == p.optInt("gongpin_id")) {
                JSONArray own = g.optJSONArray("sizes");
                for (int i = 0; own != null && i < own.length(); i++) {
                    sizes.put(new JSONObject(own.getJSONObject(i).toString()).put("gongpin_id", g.opt("gongpin_id"))
                            .put("name", g.optString("name") + own.getJSONObject(i).optString("numsdays")));
                }
            }
        }
        return Result.ok(sizes);
    }

    /** festivalDate (yyyyMM, empty: this month): the tributes (gongpin) and its special days (dayset, each with its tributes). */
    static Result daySet(StubServer s, JSONObject p) throws Exception {
        JSONObject t = managed(s, p);
        if (t == null) {
            return Result.error(1, "您不是寺院管理员");
        }
        JSONArray all = (JSONArray) gongpinList(s, new JSONObject()).data;
        JSONArray days = new JSONArray();
        String month = p.optString("festivalDate");
        if (month.isEmpty()) {
            month = new SimpleDateFormat("yyyyMM").format(new Date());
        }
        for (JSONObject d : filter(s.getStore().table("gongpin_days"), "tid", t.optString("tid"))) {
            String day = d.optString("daydate");
            if (!day.replace("-", "").startsWith(month)) {
                continue;
            }
            JSONArray chosen = new JSONArray();
            for (int i = 0; i < all.length(); i++) {
                if (("," + d.optString("gongpin_ids") + ",").contains("," + all.getJSONObject(i).optString("gongpin_id") + ",")) {
                    chosen.put(all.getJSONObject(i));
                }
            }
            days.put(new JSONObject().put("id", d.opt("id")).put("daydate", day.replace("-", ""))
                    .put("festival_day", day.length() >= 2 ? Integer.parseInt(day.substring(day.length() - 2)) : 0)
                    .put("gongpin", chosen));
        }
        return Result.ok(new JSONObject().put("gongpin", all).put("dayset", days));
    }

    /** daydate: each tribute, isuseing 1 when it is chosen for that day. */
    static Result gongpinSet(StubServer s, JSONObject p) throws Exception {
        JSONObject t = managed(s, p);
        if (t == null) {
            return Result.error(1, "您不是寺院管理员");
        }
        String chosen = "";
        for (JSONObject d : filter(s.getStore().table("gongpin_days"), "daydate", p.optString("daydate"))) {
            if (d.optString("tid").equals(t.optString("tid"))) {
                chosen = "," + d.optString("gongpin_ids") + ",";
            }
        }
        JSONArray out = new JSONArray();
        for (JSONObject g : s.getStore().table("gongpin")) {
            out.put(copy(g, "gongpin_id", "name").put("isuseing", chosen.contains("," + g.optString("gongpin_id") + ",") ? 1 : 0));
        }
        return Result.ok(out);
    }

    /** Sets a size's key (price, isuseing), by the params' size_id or id. */
    static Result setSize(StubServer s, JSONObject p, String key, Object value) throws Exception {
        if (managed(s, p) == null) {
            return Result.error(1, "您不是寺院管理员");
        }
        JSONObject found = size(s, p.optString("size_id", p.optString("id")));
        if (found == null) {
            return Result.error(1, "供品不存在");
        }
        found.getJSONObject("size").put(key, value);
        return new Result(0, "设置成功", null);
    }

    static Result masterUpdate(StubServer s, JSONObject p) throws Exception {
        JSONObject t = managed(s, p);
        if (t == null) {
            return Result.error(1, "您不是寺院管理员");
        }
        JSONArray masters = t.optJSONArray("templeBossSet");
        if (masters == null) {
            t.put("templeBossSet", masters = new JSONArray());
        }
        int bid = p.optInt("bid");
        JSONObject master = null;
        for (int i = 0; i < masters.length(); i++) {
            if (masters.getJSONObject(i).optInt("bid") == bid) {
                master = masters.getJSONObject(i);
                if (p.optInt("flag") == 1) {
                    masters.remove(i);
                    return Result.ok(null);
                }
            }
        }
        if (master == null) {
            masters.put(master = new JSONObject().put("bid", masters.length() + 1).put("tid", t.opt("tid")));
        }
        for (String key : new String[]{"username", "picture", "position", "introduce"}) {
            if (p.has(key)) {
                master.put(key, p.opt(key));
            }
        }
        return Result.ok(null);
    }

    static Result picUpdate(StubServer s, JSONObject p) throws Exception {
        JSONObject t = managed(s, p);
        if (t == null) {
            return Result.error(1, "您不是寺院管理员");
        }
        JSONArray pics = t.optJSONArray("templeImgSet");
        if (pics == null) {
            t.put("templeImgSet", pics = new JSONArray());
        }
        int pid = p.optInt("pid");
        JSONObject pic = null;
        for (int i = 0; i < pics.length(); i++) {
            if (pics.getJSONObject(i).optInt("pid") == pid) {
                pic = pics.getJSONObject(i);
                if (p.optInt("flag") == 1) {
                    pics.remove(i);
                    return Result.ok(null);
                }
            }
        }
        if (pic == null) {
            pics.put(pic = new JSONObject().put("pid", pics.length() + 1).put("tid", t.opt("tid")));
        }
        for (String key : new String[]{"title", "url", "description"}) {
            if (p.has(key)) {
                pic.put(key, p.opt(key));
            }
        }
        pic.put("introduce", pic.optString("description"));
        return Result.ok(null);
    }
}
