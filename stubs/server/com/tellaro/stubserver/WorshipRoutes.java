package com.tellaro.stubserver;

import com.tellaro.stubserver.StubServer.Result;
import com.tellaro.stubserver.StubServer.Route;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Routes of worship ("礼佛"): the Buddhas and tributes on offer ("tributes": id, title, typeid
 * 1 Buddha 2 incense 3 candle 4 plate 5 oil 6 flowers, coverpath, coverpath_1, coverpath_desc,
 * content, price in coins, seconds it lasts), the Buddhas a user invited ("lifo_logs") with the
 * tributes before them ("lifo_offerings", each until its endtime in epoch seconds), paid from
 * users[].balance; and the Buddhist calendar ("calendar_festivals", a month MM and a day each year).
 */
class WorshipRoutes {

    static void addTo(Map<String, Route> routes) {
        routes.put("gift/mytribute", WorshipRoutes::myTribute);
        routes.put("gift/tributelist", WorshipRoutes::tributeList);
        routes.put("gift/addtribute", WorshipRoutes::addTribute);
        routes.put("acalendar/calendarmonth", WorshipRoutes::calendarMonth);
    }

    static long now() {
        return System.currentTimeMillis() / 1000;
    }

    /** A tribute before a Buddha as the altar reads it. */
    static JSONObject offering(JSONObject tribute, long endtime, int lifologid) throws Exception {
        return new JSONObject().put("id", tribute.optInt("id")).put("title", tribute.optString("title"))
                .put("typeid", tribute.optInt("typeid")).put("coverpath_1", tribute.optString("coverpath_1"))
                .put("coverpath", tribute.optString("coverpath")).put("coverpath_desc", tribute.optString("coverpath_desc"))
                .put("endtime", String.valueOf(endtime)).put("lifoid", lifologid);
    }

    /** The caller's Buddhas, each with the tributes still burning before it. */
    static Result myTribute(StubServer s, JSONObject p) throws Exception {
        JSONArray list = new JSONArray();
        if (DiscoverRoutes.caller(s, p) == null) return Result.ok(list);
        for (JSONObject log : s.getStore().table("lifo_logs")) {
            if (!log.optString("userid").equals(p.optString("userid"))) continue;
            JSONObject buddha = s.getStore().find("tributes", "id", log.optInt("lifoid"));
            JSONArray children = new JSONArray();
            for (JSONObject o : s.getStore().table("lifo_offerings")) {
                if (o.optInt("lifologid") == log.optInt("id") && o.optLong("endtime") > now()) {
                    children.put(offering(s.getStore().find("tributes", "id", o.optInt("lifoid")), o.optLong("endtime"), log.optInt("id")));
                }
            }
            list.put(new JSONObject().put("id", log.optInt("id")).put("title", buddha.optString("title")).put("typeid", 1)
                    .put("coverpath_1", buddha.optString("coverpath_1")).put("endtime", "0")
                    .put("lifoid", buddha.optInt("id")).put("list", children));
        }
        return Result.ok(list);
    }

    /** What is on offer of one kind; ishad 1 for a Buddha the caller already invited. */
    static Result tributeList(StubServer s, JSONObject p) throws Exception {
        JSONArray list = new JSONArray();
        for (JSONObject t : s.getStore().table("tributes")) {
            if (t.optInt("typeid") != p.optInt("typeid")) continue;
            boolean had = false;
            for (JSONObject log : s.getStore().table("lifo_logs")) {
                had |= log.optString("userid").equals(p.optString("userid")) && log.optInt("lifoid") == t.optInt("id");
            }
            list.put(new JSONObject(t.toString()).put("ishad", had ? 1 : 0));
        }
        return Result.ok(list);
    }

    /** lifologid 0 invites the Buddha lifoid; else offers the tribute lifoid before that Buddha, for coins. */
    static Result addTribute(StubServer s, JSONObject p) throws Exception {
        JSONObject user = DiscoverRoutes.caller(s, p);
        if (user == null) return DiscoverRoutes.notLoggedIn();
        JSONObject tribute = s.getStore().find("tributes", "id", p.optInt("lifoid"));
        if (tribute == null) return Result.error(1, "贡品不存在");
        int lifologid = p.optInt("lifologid");
        JSONObject log = null;
        if (lifologid != 0) {
            log = s.getStore().find("lifo_logs", "id", lifologid);
            if (log == null || !log.optString("userid").equals(p.optString("userid"))) return Result.error(1, "请先选择供奉的佛像");
        } else if (tribute.optInt("typeid") != 1) {
            return Result.error(1, "请先选择供奉的佛像");
        } else {
            for (JSONObject l : s.getStore().table("lifo_logs")) {
                if (l.optString("userid").equals(p.optString("userid")) && l.optInt("lifoid") == tribute.optInt("id")) {
                    return Result.error(1, "已供奉" + tribute.optString("title"));
                }
            }
        }
        int price = tribute.optInt("price");
        if (user.optInt("balance") < price) return Result.error(1, "福币余额不足，请先充值");
        user.put("balance", user.optInt("balance") - price);
        if (log == null) {
            int id = s.getStore().nextId("lifo_logs", "id");
            s.getStore().insert("lifo_logs", new JSONObject().put("id", id).put("userid", user.optInt("userid")).put("lifoid", tribute.optInt("id")));
            return new Result(0, "请佛成功", offering(tribute, 0, id).put("id", id).put("lifoid", tribute.optInt("id")));
        }
        long endtime = now() + tribute.optLong("seconds");
        s.getStore().insert("lifo_offerings", new JSONObject().put("lifologid", lifologid).put("userid", user.optInt("userid"))
                .put("lifoid", tribute.optInt("id")).put("endtime", endtime));
        return new Result(0, "供奉成功", offering(tribute, endtime, lifologid));
    }

    /** The festivals of festivalDate's month (yyyyMM; empty for this month). */
    static Result calendarMonth(StubServer s, JSONObject p) throws Exception {
        String date = p.optString("festivalDate");
        if (date.isEmpty()) date = new SimpleDateFormat("yyyyMM").format(new Date());
        JSONArray list = new JSONArray();
        List<JSONObject> festivals = s.getStore().table("calendar_festivals");
        for (JSONObject f : festivals) {
            if (!date.endsWith(f.optString("month"))) continue;
            JSONObject out = new JSONObject(f.toString()).put("festival_date", date);
            out.remove("month");
            list.put(out);
        }
        return Result.ok(list);
    }
}
