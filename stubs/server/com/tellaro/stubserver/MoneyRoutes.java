package com.tellaro.stubserver;

import com.tellaro.stubserver.StubServer.Result;
import com.tellaro.stubserver.StubServer.Route;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Money routes: the coin and membership shop with its orders (no payment service stands behind
 * them: Alipay and WeChat orders stay unpaid; the coin balance pays for membership, which sets
 * live_vip_end, but not for coins), earnings and withdrawals (a temple's from its settled
 * offerings), the invite balance and its exchange into coins, the shop's login token and points.
 * A user's money is kept on the user's record, as the other routes keep it: balance (coins),
 * rmb_balance (earnings that can be withdrawn), gd_balance (invite rewards, in yuan; 1 yuan = 10
 * coins) and points (the shop's, 1 a coin).
 */
class MoneyRoutes {

    static void addTo(Map<String, Route> routes) {
        routes.put("payordertwo/index", MoneyRoutes::voucherCenter);
        routes.put("payordertwo/paytype", MoneyRoutes::payTypes);
        routes.put("payordertwo/createorder", MoneyRoutes::createOrder);
        routes.put("payordertwo/payaction", MoneyRoutes::payFromBalance);
        routes.put("payordertwo/paylogs", MoneyRoutes::payLogs);
        routes.put("my/myearnings", MoneyRoutes::earnings);
        routes.put("my/myearningslogs", MoneyRoutes::earningsLog);
        routes.put("my/tixianview", MoneyRoutes::withdrawView);
        routes.put("my/tixianbind", MoneyRoutes::bindAccount);
        routes.put("my/tixianapply", MoneyRoutes::withdraw);
        routes.put("my/tixianlist", MoneyRoutes::withdrawals);
        routes.put("invite/index", MoneyRoutes::invite);
        routes.put("invite/gdtoamount", MoneyRoutes::exchange);
        routes.put("invite/invitefriendslog", MoneyRoutes::invitedFriends);
        routes.put("invite/accountlog", MoneyRoutes::inviteAccountLog);
        routes.put("youzan/login", MoneyRoutes::shopLogin);
        routes.put("youzan/getpoints", MoneyRoutes::shopPoints);
        routes.put("youzan/addpoints", MoneyRoutes::coinsToShopPoints);
    }

    private static final Result RELOGIN = Result.error(2, "请重新登录");

    static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ROOT).format(new Date());
    }

    static String yuan(double value) {
        return String.format(Locale.ROOT, "%.2f", value);
    }

    /** Where the user's money is kept: on the user's record. */
    static JSONObject wallet(StubServer server, JSONObject user) {
        return user;
    }

    /** The user's records of a table, newest first. */
    static JSONArray mine(StubServer server, String table, Object userid) {
        JSONArray list = new JSONArray();
        java.util.List<JSONObject> records = server.getStore().table(table);
        for (int i = records.size() - 1; i >= 0; i--) {
            if (String.valueOf(records.get(i).opt("userid")).equals(String.valueOf(userid))) {
                list.put(records.get(i));
            }
        }
        return list;
    }

    /** fromtype 10 membership, 20 donation, any other coins: the packages ("recharge_packages") and the balance. */
    static Result voucherCenter(StubServer server, JSONObject params) throws Exception {
        JSONObject user = AccountRoutes.user(server, params);
        if (user == null) {
            return RELOGIN;
        }
        int fromtype = params.optInt("fromtype");
        JSONArray list = new JSONArray();
        for (JSONObject pack : server.getStore().table("recharge_packages")) {
            if (pack.optInt("fromtype") == (fromtype == 10 || fromtype == 20 ? fromtype : 0)) {
                list.put(pack);
            }
        }
        JSONObject wallet = wallet(server, user);
        String balance = fromtype == 10 ? (user.optString("live_vip_end").isEmpty() ? "未开通" : user.optString("live_vip_end"))
                : fromtype == 20 ? yuan(wallet.optDouble("donated", 0)) : String.valueOf(wallet.optInt("balance"));
        return Result.ok(new JSONObject().put("balance", balance).put("bind_phone", 1).put("list", list)
                .put("linkurl_title", "").put("linkurl", "").put("notice", "福币用于随喜、供奉和礼物"));
    }

    /** The pay types the app offers ("pay_types": typeid, name, isshow). */
    static Result payTypes(StubServer server, JSONObject params) {
        return Result.ok(new JSONArray(server.getStore().table("pay_types")));
    }

    /** An unpaid order; the answer is what the chosen pay type's client needs to start paying. */
    static Result createOrder(StubServer server, JSONObject params) throws Exception {
        Store store = server.getStore();
        JSONObject user = AccountRoutes.user(server, params);
        if (user == null) {
            return RELOGIN;
        }
        int fromtype = params.optInt("fromtype");
        JSONObject pack = store.find("recharge_packages", "id", params.optInt("pay_id"));
        String price = fromtype == 20 ? params.optString("price") : pack == null ? null : pack.optString("price");
        if (price == null || price.isEmpty()) {
            return Result.error(1, "商品不存在");
        }
        String orderNo = "GC" + System.currentTimeMillis() + store.nextId("orders", "id");
        JSONObject order = new JSONObject().put("id", store.nextId("orders", "id")).put("order_no", orderNo)
                .put("userid", user.opt("userid")).put("pay_id", params.optInt("pay_id")).put("fromtype", fromtype)
                .put("paytype", params.optInt("paytype")).put("price", price)
                .put("amount", pack == null ? "" : pack.optString("amount")).put("status", "unpaid").put("date", now());
        store.insert("orders", order);
        switch (params.optInt("paytype")) {
            case 1:
                // This order string carries only the order number, total and subject, with no
                // app_id, method or sign, which the Alipay app SDK needs in a real order string,
                // so an Alipay client handed it cannot complete a payment; the order stays unpaid.
                return Result.ok("out_trade_no=" + orderNo + "&total_amount=" + price + "&subject=观禅");
            case 2:
                // The WeChat payment fields are fixed values: a placeholder app id, a fixed
                // partner id and an empty sign, with the order number reused as prepay id and
                // nonce. WeChat Pay checks the sign against the merchant key, so the WeChat SDK
                // cannot complete a payment with these fields.
                return Result.ok(new JSONObject().put("appid", "YOUR_WECHAT_APP_ID").put("partnerid", "stand-in")
                        .put("prepayid", orderNo).put("package", "Sign=WXPay").put("noncestr", orderNo)
                        .put("timestamp", String.valueOf(System.currentTimeMillis() / 1000)).put("sign", "")
                        .put("pay_no", orderNo));
            default:
                return Result.ok(new JSONObject().put("order_no", orderNo));
        }
    }

    /**
     * Pays an order with coins, 10 a yuan, when the wallet holds enough; coins are not bought with coins. Membership
     * (fromtype 10) runs its package's months on from today or from the end of the running one (live_vip_end).
     */
    static Result payFromBalance(StubServer server, JSONObject params) throws Exception {
        JSONObject user = AccountRoutes.user(server, params);
        if (user == null) {
            return RELOGIN;
        }
        JSONObject order = server.getStore().find("orders", "order_no", params.optString("order_no"));
        if (order == null || !order.optString("userid").equals(user.optString("userid")) || !order.optString("status").equals("unpaid")) {
            return Result.error(1, "订单不存在");
        }
        if (order.optInt("fromtype") != 10 && order.optInt("fromtype") != 20) {
            return Result.error(1, "福币不能用福币购买");
        }
        JSONObject wallet = wallet(server, user);
        double coins = order.optDouble("price", 0) * 10;
        if (wallet.optDouble("balance", 0) < coins) {
            return Result.error(1, "福币余额不足");
        }
        wallet.put("balance", wallet.optDouble("balance", 0) - coins);
        order.put("status", "paid");
        if (order.optInt("fromtype") == 10) {
            SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT);
            String today = day.format(new Date());
            Calendar end = Calendar.getInstance();
            end.setTime(day.parse(user.optString("live_vip_end").compareTo(today) > 0 ? user.optString("live_vip_end") : today));
            end.add(Calendar.MONTH, server.getStore().find("recharge_packages", "id", order.optInt("pay_id")).optInt("months"));
            user.put("live_vip_end", day.format(end.getTime()));
            order.put("valid_date", user.optString("live_vip_end"));
        }
        return new Result(0, "支付成功", null);
    }

    /** The paid orders of a fromtype (id, valid_date, date, amount_txt, amount_fubi_txt). */
    static Result payLogs(StubServer server, JSONObject params) throws Exception {
        JSONObject user = AccountRoutes.user(server, params);
        if (user == null) {
            return RELOGIN;
        }
        JSONArray list = new JSONArray();
        JSONArray orders = mine(server, "orders", user.opt("userid"));
        for (int i = 0; i < orders.length(); i++) {
            JSONObject order = orders.getJSONObject(i);
            if (order.optString("status").equals("paid") && order.optInt("fromtype") == params.optInt("fromtype")) {
                list.put(new JSONObject().put("id", order.opt("id")).put("date", order.opt("date"))
                        .put("valid_date", order.optString("valid_date")).put("amount_txt", order.optString("price") + "元")
                        .put("amount_fubi_txt", order.optInt("fromtype") == 10 ? " " + server.getStore().find("recharge_packages", "id",
                                order.optInt("pay_id")).optString("amount_txt") : order.optInt("fromtype") == 20 ? " 捐赠善款" : order.optString("amount") + "福币"));
            }
        }
        return Result.ok(list);
    }

    /** Withdrawable earnings and their log ("earning_logs": userid, id, date, amount, amount1, content). */
    static Result earnings(StubServer server, JSONObject params) throws Exception {
        JSONObject user = AccountRoutes.user(server, params);
        if (user == null) {
            return RELOGIN;
        }
        return Result.ok(new JSONObject().put("balance", yuan(wallet(server, user).optDouble("rmb_balance", 0)))
                .put("list", mine(server, "earning_logs", user.opt("userid"))));
    }

    /** One earnings entry in detail (its "details": date, chang, amount, jierigift_rmb). */
    static Result earningsLog(StubServer server, JSONObject params) throws Exception {
        JSONObject user = AccountRoutes.user(server, params);
        if (user == null) {
            return RELOGIN;
        }
        JSONObject log = server.getStore().find("earning_logs", "id", params.optInt("id"));
        if (log == null || !log.optString("userid").equals(user.optString("userid"))) {
            return Result.error(1, "记录不存在");
        }
        return Result.ok(new JSONObject().put("balance", log.optString("amount")).put("yuanli", log.optInt("yuanli"))
                .put("yuanli_rmb", log.optString("yuanli_rmb")).put("datetitle", log.optString("date"))
                .put("content", log.optString("content")).put("list", log.optJSONArray("details") == null ? new JSONArray() : log.getJSONArray("details")));
    }

    /** fromtype 1 withdraws the invite balance, 2 the temple's settled offerings, others the earnings. */
    static String balanceKey(JSONObject params) {
        return params.optInt("fromtype") == 1 ? "gd_balance" : params.optInt("fromtype") == 2 ? "settle_balance" : "rmb_balance";
    }

    /** Where a withdrawal's money is kept: fromtype 2 on the temple the user runs (null when none), others the user's wallet. */
    static JSONObject withdrawFrom(StubServer server, JSONObject user, JSONObject params) {
        return params.optInt("fromtype") == 2 ? TempleRoutes.managed(server, params) : wallet(server, user);
    }

    /** The balance and the ways to withdraw it ("withdraw_types": paytype, name, banklist), with the user's accounts. */
    static Result withdrawView(StubServer server, JSONObject params) throws Exception {
        JSONObject user = AccountRoutes.user(server, params);
        if (user == null) {
            return RELOGIN;
        }
        JSONObject wallet = withdrawFrom(server, user, params);
        if (wallet == null) {
            return Result.error(1, "您不是寺院管理员");
        }
        double balance = wallet.optDouble(balanceKey(params), 0);
        JSONArray paylist = new JSONArray();
        String realname = "";
        for (JSONObject type : server.getStore().table("withdraw_types")) {
            JSONObject item = new JSONObject(type.toString());
            for (JSONObject account : server.getStore().table("withdraw_accounts")) {
                if (account.optString("userid").equals(user.optString("userid")) && account.optInt("paytype") == type.optInt("paytype")) {
                    item.put("account_number", account.optString("account_number")).put("bankname", account.optString("bankname"))
                            .put("banknumber", account.optString("account_number"));
                    realname = account.optString("realname");
                }
            }
            paylist.put(item);
        }
        return Result.ok(new JSONObject().put("rmb_balance", yuan(balance)).put("realname", realname)
                .put("iscan", balance > 0 ? 1 : 0).put("iscan_txt", balance > 0 ? "" : "暂无可提现金额").put("paylist", paylist));
    }

    /** isbind 1 sets the account of a paytype (account_number, bankname, realname), 0 removes it. */
    static Result bindAccount(StubServer server, JSONObject params) throws Exception {
        JSONObject user = AccountRoutes.user(server, params);
        if (user == null) {
            return RELOGIN;
        }
        for (JSONObject account : server.getStore().table("withdraw_accounts").toArray(new JSONObject[0])) {
            if (account.optString("userid").equals(user.optString("userid")) && account.optInt("paytype") == params.optInt("paytype")) {
                server.getStore().delete("withdraw_accounts", account);
            }
        }
        if (params.optInt("isbind") == 1) {
            if (params.optString("account_number").isEmpty()) {
                return Result.error(1, "请输入账号");
            }
            server.getStore().insert("withdraw_accounts", new JSONObject().put("userid", user.opt("userid"))
                    .put("paytype", params.optInt("paytype")).put("account_number", params.optString("account_number"))
                    .put("bankname", params.optString("bankname")).put("realname", params.optString("realname")));
        }
        return new Result(0, params.optInt("isbind") == 1 ? "绑定成功" : "已解除绑定", null);
    }

    /** A withdrawal request, waiting for review; the money leaves the balance at once. */
    static Result withdraw(StubServer server, JSONObject params) throws Exception {
        JSONObject user = AccountRoutes.user(server, params);
        if (user == null) {
            return RELOGIN;
        }
        JSONObject wallet = withdrawFrom(server, user, params);
        if (wallet == null) {
            return Result.error(1, "您不是寺院管理员");
        }
        double money = params.optDouble("money", 0);
        String key = balanceKey(params);
        if (money <= 0 || money > wallet.optDouble(key, 0)) {
            return Result.error(1, "超出提现额度");
        }
        if (params.optInt("paytype") == 3 && money < 100) {
            return Result.error(1, "最低提现金额为100元");
        }
        wallet.put(key, wallet.optDouble(key, 0) - money);
        JSONObject type = server.getStore().find("withdraw_types", "paytype", params.optInt("paytype"));
        server.getStore().insert("withdrawals", new JSONObject().put("id", server.getStore().nextId("withdrawals", "id"))
                .put("userid", user.opt("userid")).put("amount", yuan(money)).put("paytype", type == null ? "" : type.optString("name"))
                .put("fromtype", params.optInt("fromtype")).put("addtime", now()).put("status", 0)
                .put("status_format", "审核中").put("audittime", ""));
        return new Result(0, "提现申请已提交", null);
    }

    /** The user's withdrawals in one group per month (title, list). */
    static Result withdrawals(StubServer server, JSONObject params) throws Exception {
        JSONObject user = AccountRoutes.user(server, params);
        if (user == null) {
            return RELOGIN;
        }
        JSONArray groups = new JSONArray();
        JSONArray mine = mine(server, "withdrawals", user.opt("userid"));
        JSONObject group = null;
        for (int i = 0; i < mine.length(); i++) {
            JSONObject w = mine.getJSONObject(i);
            String month = w.optString("addtime").substring(0, 7);
            if (group == null || !group.optString("title").equals(month)) {
                group = new JSONObject().put("title", month).put("list", new JSONArray());
                groups.put(group);
            }
            group.getJSONArray("list").put(w);
        }
        return Result.ok(groups);
    }

    static Result invite(StubServer server, JSONObject params) throws Exception {
        JSONObject user = AccountRoutes.user(server, params);
        if (user == null) {
            return RELOGIN;
        }
        return Result.ok(new JSONObject().put("gd_balance", yuan(wallet(server, user).optDouble("gd_balance", 0)))
                .put("guanchan_number", user.optString("guanchan_number")).put("invite_qrcode", "")
                .put("rules_url", server.getBaseUrl() + "/index.php?m=Home&c=Xieyi&a=inviteRules").put("content", ""));
    }

    /** amount yuan of the invite balance become 10 coins each. */
    static Result exchange(StubServer server, JSONObject params) throws Exception {
        JSONObject user = AccountRoutes.user(server, params);
        if (user == null) {
            return RELOGIN;
        }
        JSONObject wallet = wallet(server, user);
        double amount = params.optDouble("amount", 0);
        if (amount < 0.1 || amount > wallet.optDouble("gd_balance", 0)) {
            return Result.error(1, "可兑换金额不足");
        }
        wallet.put("gd_balance", wallet.optDouble("gd_balance", 0) - amount);
        wallet.put("balance", wallet.optDouble("balance", 0) + amount * 10);
        server.getStore().insert("invite_account_logs", new JSONObject().put("userid", user.opt("userid"))
                .put("date", now()).put("title", "兑换" + yuan(amount) + "元为" + Math.round(amount * 10) + "福币"));
        return new Result(0, "兑换成功", null);
    }

    /** The users this user invited: tabfrom 0 ordinary users, 1 anchors (id, phone, name, date, desc). */
    static Result invitedFriends(StubServer server, JSONObject params) throws Exception {
        JSONObject user = AccountRoutes.user(server, params);
        if (user == null) {
            return RELOGIN;
        }
        JSONArray list = new JSONArray();
        for (JSONObject friend : server.getStore().table("users")) {
            boolean anchor = friend.optInt("usertype") >= 10;
            if (friend.optString("inviter_number").equals(user.optString("guanchan_number")) && anchor == (params.optInt("tabfrom") == 1)) {
                list.put(new JSONObject().put("id", friend.opt("userid")).put("phone", friend.optString("phone"))
                        .put("name", friend.optString("nickname")).put("date", "").put("desc", "已注册"));
            }
        }
        return Result.ok(params.optInt("pageno", 1) > 1 ? new JSONArray() : list);
    }

    /** tabfrom 0: the invite balance's outflow (date, title); 1: its inflow ("invite_earnings": phone, usertype, title, title_tc, date). */
    static Result inviteAccountLog(StubServer server, JSONObject params) throws Exception {
        JSONObject user = AccountRoutes.user(server, params);
        if (user == null) {
            return RELOGIN;
        }
        if (params.optInt("pageno", 1) > 1) {
            return Result.ok(new JSONArray());
        }
        return Result.ok(mine(server, params.optInt("tabfrom") == 1 ? "invite_earnings" : "invite_account_logs", user.opt("userid")));
    }

    /** The shop's login cookie for the user, as YouzanToken reads it. */
    static Result shopLogin(StubServer server, JSONObject params) throws Exception {
        JSONObject user = AccountRoutes.user(server, params);
        if (user == null) {
            return RELOGIN;
        }
        return Result.ok(new JSONObject().put("access_token", user.optString("token")).put("cookie_key", "open_cookie_" + user.opt("userid"))
                .put("cookie_value", user.optString("token")));
    }

    static Result shopPoints(StubServer server, JSONObject params) throws Exception {
        JSONObject user = AccountRoutes.user(server, params);
        if (user == null) {
            return RELOGIN;
        }
        return Result.ok(new JSONObject().put("point", wallet(server, user).optInt("points")));
    }

    /** amount coins become as many shop points. */
    static Result coinsToShopPoints(StubServer server, JSONObject params) throws Exception {
        JSONObject user = AccountRoutes.user(server, params);
        if (user == null) {
            return RELOGIN;
        }
        JSONObject wallet = wallet(server, user);
        int amount = params.optInt("amount");
        if (amount <= 0 || amount > wallet.optDouble("balance", 0)) {
            return Result.error(1, "福币余额不足");
        }
        wallet.put("balance", wallet.optDouble("balance", 0) - amount).put("points", wallet.optInt("points") + amount);
        return new Result(0, "兑换成功", null);
    }
}
