package com.tellaro.stubserver;

import static com.tellaro.stubserver.TempleRoutes.filter;
import static com.tellaro.stubserver.TempleRoutes.needLogin;
import static com.tellaro.stubserver.TempleRoutes.page;
import static com.tellaro.stubserver.TempleRoutes.user;

import com.tellaro.stubserver.StubServer.Result;
import com.tellaro.stubserver.StubServer.Route;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Practice routes (Xiu&a=...): recitation titles and counts, meditation music, practice records
 * with their dedication ("huixiang"), the practice diary, the records overview, and sutra copying
 * (the sutras, the user's copies and their page pictures, the bookstore).
 *
 * Tables: japa_titles {stid, uid (0: for everyone), name}, practice_records {rid, uid, htype (1
 * recitation, 2 copying, 3 meditation), rtype, rname, total_stat, taskplan, status (1 dedicated),
 * content, addtime, time}, huixiang_texts {htype, content}, diaries {xid, uid, content, addtime},
 * meditation_music, sutras {rtype, rname, ...}, sutra_pages {rid, uid, picurl, page}, books.
 */
class PracticeRoutes {

    static void addTo(Map<String, Route> routes) {
        routes.put("xiu/index", PracticeRoutes::index);
        routes.put("xiu/songtitlelist", (s, p) -> {
            List<JSONObject> titles = new ArrayList<>(filter(s.getStore().table("japa_titles"), "uid", 0));
            titles.addAll(filter(s.getStore().table("japa_titles"), "uid", p.optString("userid")));
            return Result.ok(page(titles, p));
        });
        routes.put("xiu/songtitleadd", (s, p) -> {
            if (user(s, p) == null) {
                return needLogin();
            }
            if (p.optString("name").trim().isEmpty()) {
                return Result.error(1, "请输入持诵名称");
            }
            JSONObject title = new JSONObject().put("stid", s.getStore().nextId("japa_titles", "stid"))
                    .put("uid", p.optInt("userid")).put("name", p.optString("name").trim());
            s.getStore().insert("japa_titles", title);
            return Result.ok(title);
        });
        routes.put("xiu/songtitledel", (s, p) -> {
            JSONObject title = s.getStore().find("japa_titles", "stid", p.optString("stid"));
            if (title == null || !title.optString("uid").equals(p.optString("userid"))) {
                return Result.error(1, "不能删除");
            }
            s.getStore().delete("japa_titles", title);
            return Result.ok(null);
        });
        routes.put("xiu/songlist", (s, p) -> {
            List<JSONObject> rows = new ArrayList<>();
            for (JSONObject r : records(s, p, 1)) {
                rows.add(new JSONObject(r.toString()).put("rstring", rstring(r)));
            }
            return Result.ok(page(rows, p));
        });
        routes.put("xiu/record", PracticeRoutes::record);
        routes.put("xiu/huixiangcontent", (s, p) -> {
            JSONObject text = s.getStore().find("huixiang_texts", "htype", p.optString("htype"));
            return Result.ok(new JSONObject().put("content", text == null ? "" : text.optString("content")));
        });
        routes.put("xiu/huixiangdetail", PracticeRoutes::huixiangDetail);
        routes.put("xiu/dazuobackground", (s, p) -> Result.ok(new JSONArray(s.getStore().table("meditation_music"))));
        routes.put("xiu/xindelist", PracticeRoutes::diaryList);
        routes.put("xiu/xindeadd", (s, p) -> {
            if (user(s, p) == null) {
                return needLogin();
            }
            if (p.optString("content").trim().isEmpty()) {
                return Result.error(1, "请输入心得内容");
            }
            JSONObject diary = new JSONObject().put("xid", s.getStore().nextId("diaries", "xid")).put("uid", p.optInt("userid"))
                    .put("content", p.optString("content")).put("addtime", new SimpleDateFormat("yyyy.MM.dd HH:mm").format(new Date()));
            s.getStore().insert("diaries", diary);
            return Result.ok(diary);
        });
        routes.put("xiu/recordlist", PracticeRoutes::recordList);
        // Sutra copying: the bookstore, the user's copies (records of htype 2) and their written pages
        routes.put("xiu/shukulist", (s, p) -> {
            JSONArray books = new JSONArray();
            for (JSONObject book : s.getStore().table("books")) {
                books.put(new JSONObject(book.toString()).put("durl", s.fileUrl(book.optString("durl"))));
            }
            return Result.ok(books);
        });
        routes.put("xiu/downloadbook", PracticeRoutes::downloadBook);
        routes.put("xiu/chaojinglist", (s, p) -> copies(s, p, 0));
        routes.put("xiu/chaojingdetaillist", (s, p) -> copies(s, p, 1));
        routes.put("xiu/chaojingsave", PracticeRoutes::saveCopiedWord);
        routes.put("xiu/chaojingpiclist", (s, p) -> {
            if (user(s, p) == null) {
                return needLogin();
            }
            return Result.ok(new JSONArray(filter(s.getStore().table("sutra_pages"), "rid", p.optString("rid"))));
        });
    }

    /** rname, rtype (the book's bid): the user starts copying the book (once; a copy in progress is kept). */
    static Result downloadBook(StubServer s, JSONObject p) throws Exception {
        if (user(s, p) == null) {
            return needLogin();
        }
        for (JSONObject r : records(s, new JSONObject().put("userid", p.optString("userid")).put("rtype", p.optInt("rtype")), 2)) {
            if (r.optInt("status") == 0) {
                return new Result(0, "已在抄经列表中", null);
            }
        }
        JSONObject r = new JSONObject().put("rid", s.getStore().nextId("practice_records", "rid")).put("uid", p.optInt("userid"))
                .put("htype", 2).put("rtype", p.optInt("rtype")).put("rname", p.optString("rname")).put("status", 0)
                .put("w_key", -1).put("taskplan", 0).put("total_stat", 0).put("cstring", "已抄写0%")
                .put("addtime", TempleRoutes.now()).put("time", System.currentTimeMillis());
        s.getStore().insert("practice_records", r);
        return new Result(0, "已加入抄经列表", null);
    }

    /** The user's copies: status 0 in progress, 1 dedicated (rtype: one book). */
    static Result copies(StubServer s, JSONObject p, int status) throws Exception {
        if (user(s, p) == null) {
            return needLogin();
        }
        JSONObject query = new JSONObject().put("userid", p.optString("userid")).put("flag", status);
        if (p.has("rtype")) {
            query.put("rtype", p.optInt("rtype"));
        }
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject r : records(s, query, 2)) {
            out.add(new JSONObject(r.toString()).put("sdate", r.optString("addtime").split(" ")[0]));
        }
        return Result.ok(page(out, p));
    }

    /** bookid, rid, w_key (the index of the word written), w_name, w_url (its picture), taskplan (percent); pid above 0 rewrites that page. */
    static Result saveCopiedWord(StubServer s, JSONObject p) throws Exception {
        if (user(s, p) == null) {
            return needLogin();
        }
        JSONObject r = s.getStore().find("practice_records", "rid", p.optString("rid"));
        if (r == null || !r.optString("uid").equals(p.optString("userid")) || r.optInt("htype") != 2) {
            return Result.error(1, "抄经记录不存在");
        }
        if (p.optInt("pid") > 0) {
            JSONObject word = s.getStore().find("sutra_pages", "pid", p.optInt("pid"));
            if (word == null || word.optInt("rid") != r.optInt("rid")) {
                return Result.error(1, "抄写的字不存在");
            }
            word.put("w_name", p.optString("w_name")).put("w_url", p.optString("w_url"));
            return Result.ok(new JSONObject().put("xid", word.optInt("pid")).put("uid", p.optInt("userid"))
                    .put("content", p.optString("w_name")).put("addtime", TempleRoutes.now()));
        }
        JSONObject word = new JSONObject().put("pid", s.getStore().nextId("sutra_pages", "pid")).put("uid", p.optInt("userid"))
                .put("bookid", p.optInt("bookid")).put("rid", r.optInt("rid")).put("w_key", p.optInt("w_key"))
                .put("w_name", p.optString("w_name")).put("w_url", p.optString("w_url")).put("status", 1);
        s.getStore().insert("sutra_pages", word);
        r.put("w_key", Math.max(r.optInt("w_key"), p.optInt("w_key"))).put("taskplan", p.optInt("taskplan"))
                .put("total_stat", filter(s.getStore().table("sutra_pages"), "rid", r.optString("rid")).size());
        r.put("cstring", "已抄写" + p.optInt("taskplan") + "%").put("rstring", rstring(r));
        return Result.ok(new JSONObject().put("xid", word.optInt("pid")).put("uid", p.optInt("userid"))
                .put("content", p.optString("w_name")).put("addtime", TempleRoutes.now()));
    }

    /** The user's records of one htype; rtype when given, flag >= 0 one status. */
    static List<JSONObject> records(StubServer s, JSONObject p, int htype) {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject r : filter(s.getStore().table("practice_records"), "uid", p.optString("userid"))) {
            if (r.optInt("htype") == htype && (!p.has("rtype") || p.optInt("rtype") == r.optInt("rtype"))
                    && (p.optInt("flag", -1) < 0 || p.optInt("flag") == r.optInt("status"))) {
                out.add(r);
            }
        }
        return out;
    }

    static String rstring(JSONObject r) {
        switch (r.optInt("htype")) {
            case 1: return "持诵" + r.optInt("total_stat") + "遍";
            case 2: return "抄写" + r.optInt("total_stat") + "字";
            default:
                // the app sends the sitting's seconds
                int seconds = r.optInt("total_stat");
                return "打坐" + (seconds >= 60 ? seconds / 60 + "分钟" : "") + (seconds % 60 > 0 || seconds == 0 ? seconds % 60 + "秒" : "");
        }
    }

    /** total_day: days with a practice record; huizhi: dedicated records. */
    static Result index(StubServer s, JSONObject p) throws Exception {
        Set<String> days = new HashSet<>();
        int huizhi = 0;
        for (JSONObject r : filter(s.getStore().table("practice_records"), "uid", p.optString("userid"))) {
            days.add(r.optString("addtime").split(" ")[0]);
            huizhi += r.optInt("status") == 1 ? 1 : 0;
        }
        return Result.ok(new JSONObject().put("total_day", days.size()).put("huizhi", huizhi)
                .put("huizhi_url", s.getBaseUrl() + "/index.php?m=Home&c=Xiu&a=huizhi"));
    }

    /**
     * rid (an existing record, else a new one), htype, rtype, rname, total_stat, taskplan, flag (1: the
     * dedication is committed), content: the record's id.
     */
    static Result record(StubServer s, JSONObject p) throws Exception {
        JSONObject u = user(s, p);
        if (u == null) {
            return needLogin();
        }
        JSONObject r = p.has("rid") ? s.getStore().find("practice_records", "rid", p.optString("rid")) : null;
        if (r != null && !r.optString("uid").equals(p.optString("userid"))) {
            return Result.error(1, "记录不存在");
        }
        if (r == null) {
            r = new JSONObject().put("rid", s.getStore().nextId("practice_records", "rid")).put("uid", p.optInt("userid"))
                    .put("status", 0).put("addtime", TempleRoutes.now()).put("time", System.currentTimeMillis());
            s.getStore().insert("practice_records", r);
        }
        for (String key : new String[]{"htype", "rtype", "rname", "total_stat", "taskplan"}) {
            if (p.has(key)) {
                r.put(key, p.opt(key));
            }
        }
        if (p.optInt("flag") == 1) {
            r.put("status", 1).put("content", p.optString("content"));
        }
        r.put("rstring", rstring(r));
        return Result.ok(new JSONObject().put("rid", r.optInt("rid")));
    }

    static Result huixiangDetail(StubServer s, JSONObject p) throws Exception {
        JSONObject r = s.getStore().find("practice_records", "rid", p.optString("rid"));
        if (r == null) {
            return Result.error(1, "记录不存在");
        }
        JSONObject u = s.getStore().find("users", "userid", r.optString("uid"));
        return Result.ok(new JSONObject().put("title1", r.optString("rname")).put("title2", rstring(r))
                .put("content", r.optString("content")).put("picurl", u == null ? "" : u.optString("picurl"))
                .put("backgroudimg", "").put("nickname", u == null ? "" : u.optString("nickname"))
                .put("timestring", r.optString("addtime")));
    }

    /** startTime, endTime (yyyy-MM-dd, may be empty): the user's diary, newest first. */
    static Result diaryList(StubServer s, JSONObject p) throws Exception {
        if (user(s, p) == null) {
            return needLogin();
        }
        String from = p.optString("startTime"), to = p.optString("endTime");
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject d : filter(s.getStore().table("diaries"), "uid", p.optString("userid"))) {
            String day = d.optString("addtime").split(" ")[0].replace('.', '-');
            if ((from.isEmpty() || day.compareTo(from) >= 0) && (to.isEmpty() || day.compareTo(to) <= 0)) {
                out.add(0, d);
            }
        }
        return Result.ok(page(out, p));
    }

    /**
     * htype, ttype (0 all, 1 today, 2 this week, 3 this month): the records (recitation and copying
     * summed per rtype, meditation one by one) and stat {one, two}.
     */
    static Result recordList(StubServer s, JSONObject p) throws Exception {
        if (user(s, p) == null) {
            return needLogin();
        }
        int htype = p.optInt("htype");
        Calendar since = Calendar.getInstance();
        since.set(Calendar.HOUR_OF_DAY, 0);
        since.set(Calendar.MINUTE, 0);
        since.set(Calendar.SECOND, 0);
        if (p.optInt("ttype") == 2) {
            since.set(Calendar.DAY_OF_WEEK, since.getFirstDayOfWeek());
        } else if (p.optInt("ttype") == 3) {
            since.set(Calendar.DAY_OF_MONTH, 1);
        }
        long from = p.optInt("ttype") == 0 ? 0 : since.getTimeInMillis();
        Map<String, JSONObject> rows = new LinkedHashMap<>();
        int total = 0, count = 0;
        for (JSONObject r : records(s, new JSONObject().put("userid", p.optString("userid")), htype)) {
            if (r.optLong("time") < from) {
                continue;
            }
            total += r.optInt("total_stat");
            count++;
            String key = htype == 3 ? r.optString("rid") : r.optString("rtype");
            JSONObject row = rows.get(key);
            if (row == null) {
                rows.put(key, row = new JSONObject().put("rid", r.opt("rid")).put("rtype", r.opt("rtype"))
                        .put("rname", r.optString("rname")).put("htype", htype).put("total_stat", 0));
            }
            row.put("total_stat", row.optInt("total_stat") + r.optInt("total_stat"));
            row.put("rstring", rstring(row));
        }
        String[] titles = {"", "持诵记录", "抄经记录", "打坐记录"};
        return Result.ok(new JSONObject().put("record", page(new ArrayList<>(rows.values()), p))
                .put("title_string", htype >= 1 && htype <= 3 ? titles[htype] : "")
                .put("stat", new JSONObject().put("one", htype == 2 ? count : total).put("two", count)));
    }
}
