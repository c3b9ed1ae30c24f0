package com.tellaro.stubserver;

import com.tellaro.stubserver.StubServer.Result;
import com.tellaro.stubserver.StubServer.Route;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Routes of charity ("菩萨行"): the projects ("charities", shaped as the list and the project page
 * read them), the fund's account ("charity_fund": one record with total_amount, rule_url, notice,
 * img, title, content; "charity_accounts": its entries), the donors of a project
 * ("charity_donations": charityid, userid, amount, type 0 masters 1 friends) and applications for
 * help ("charity_applies").
 */
class CharityRoutes {

    static void addTo(Map<String, Route> routes) {
        routes.put("charity/index", CharityRoutes::index);
        routes.put("charity/charityview", CharityRoutes::view);
        routes.put("charity/aixinlist", CharityRoutes::aixinList);
        routes.put("charity/accountdetail", CharityRoutes::accountDetail);
        routes.put("charity/accountdetailmy", CharityRoutes::myDonations);
        routes.put("charity/applycharity", CharityRoutes::apply);
    }

    static JSONObject fund(StubServer s) {
        JSONObject fund = DiscoverRoutes.first(s.getStore().table("charity_fund"));
        return fund == null ? new JSONObject() : fund;
    }

    static Result index(StubServer s, JSONObject p) throws Exception {
        JSONObject fund = fund(s);
        JSONArray list = TopicRoutes.page(s.getStore().table("charities"), p);
        return Result.ok(new JSONObject().put("total_amount", fund.optString("total_amount"))
                .put("rule_url", fund.optString("rule_url")).put("notice", fund.optJSONArray("notice") == null ? new JSONArray() : fund.optJSONArray("notice"))
                .put("list", list));
    }

    static Result view(StubServer s, JSONObject p) {
        JSONObject charity = s.getStore().find("charities", "id", p.optInt("charityid"));
        return charity == null ? Result.error(1, "项目不存在") : Result.ok(charity);
    }

    /** The donors of a project, masters (type 0) or friends (type 1), largest first. */
    static Result aixinList(StubServer s, JSONObject p) throws Exception {
        JSONObject charity = s.getStore().find("charities", "id", p.optInt("charityid"));
        if (charity == null) return Result.error(1, "项目不存在");
        java.util.List<JSONObject> donors = new java.util.ArrayList<>();
        for (JSONObject d : s.getStore().table("charity_donations")) {
            if (d.optInt("charityid") == charity.optInt("id") && d.optInt("type") == p.optInt("type")) donors.add(d);
        }
        donors.sort((a, b) -> Integer.compare(b.optInt("amount"), a.optInt("amount")));
        JSONArray list = new JSONArray();
        for (JSONObject d : donors) {
            JSONObject user = s.getStore().find("users", "userid", d.optInt("userid"));
            if (user == null) continue;
            list.put(new JSONObject().put("left_text", user.optString("nickname")).put("right_text", "爱心值" + d.optInt("amount"))
                    .put("picurl", user.optString("picurl")).put("nickname", user.optString("nickname"))
                    .put("usertype", user.optInt("usertype")).put("userlevel", user.optInt("userlevel"))
                    .put("grade", user.optInt("grade")).put("gradeicon", user.optInt("gradeicon")));
        }
        return Result.ok(new JSONObject().put("title", charity.optString("title")).put("list", TopicRoutes.page(list, p)));
    }

    /** The fund's account, with what the caller gave in all. */
    static Result accountDetail(StubServer s, JSONObject p) throws Exception {
        JSONObject fund = fund(s);
        int mine = 0;
        for (JSONObject d : s.getStore().table("charity_donations")) {
            if (d.optString("userid").equals(p.optString("userid"))) mine += d.optInt("amount");
        }
        return Result.ok(new JSONObject().put("img", fund.optString("img")).put("total_amount", fund.optString("total_amount"))
                .put("person_amount", String.valueOf(mine)).put("title", fund.optString("title"))
                .put("content", fund.optString("content")).put("list", TopicRoutes.page(s.getStore().table("charity_accounts"), p)));
    }

    static Result apply(StubServer s, JSONObject p) throws Exception {
        if (DiscoverRoutes.caller(s, p) == null) return DiscoverRoutes.notLoggedIn();
        if (p.optString("name").trim().isEmpty() || p.optString("phone").trim().isEmpty()) return Result.error(1, "请填写姓名和联系方式");
        s.getStore().insert("charity_applies", new JSONObject().put("userid", p.optInt("userid")).put("name", p.optString("name"))
                .put("phone", p.optString("phone")).put("content", p.optString("content")).put("time", DiscoverRoutes.now()));
        return new Result(0, "申请已提交，我们会尽快与您联系", null);
    }

    /** The caller's own donations to project charityid, as rows of picture, who and how much. */
    static Result myDonations(StubServer s, JSONObject p) throws Exception {
        JSONObject user = DiscoverRoutes.caller(s, p);
        if (user == null) return DiscoverRoutes.notLoggedIn();
        List<JSONObject> rows = new ArrayList<>();
        for (JSONObject d : s.getStore().table("charity_donations")) {
            if (d.optString("userid").equals(p.optString("userid")) && d.optString("charityid").equals(p.optString("charityid"))) {
                rows.add(new JSONObject().put("picurl", user.optString("picurl")).put("left_text", user.optString("nickname"))
                        .put("right_text", d.optInt("amount") + "元"));
            }
        }
        return Result.ok(TopicRoutes.page(rows, p));
    }
}
