/*
 * Registers account handlers that work on the Store held by StubServer. addTo puts route keys into
 * the router's map. Each handler reads the params, finds or changes rows in "users", "sms_codes",
 * "prompt_texts" or "feedbacks", and returns a Result. A user is changed by put on the row that
 * find returns; nothing is written back. A code must exist in sms_codes (sendCode writes one)
 * before resetPasswordOne, resetPassword or bindPhone accept it, and only the last two delete it.
 * Error 2 means no user was found for the request, and error 1 means any other refused input.
 */
package com.tellaro.stubserver;

import com.tellaro.api.encrypt.MD5;
import com.tellaro.stubserver.StubServer.Result;
import com.tellaro.stubserver.StubServer.Route;

import java.security.SecureRandom;
import java.util.Map;

import org.json.JSONObject;

/**
 * Account routes beside UserRoutes: prompt texts, third-party login, resetting a forgotten
 * password (SMS code printed, as no SMS goes out), binding a phone, the nickname, changing the
 * password, the invite code, feedback, logging out and closing the account. Routes that act for a
 * user read "userid"; StubServer has checked its token already.
 */
class AccountRoutes {

    private static final SecureRandom RANDOM = new SecureRandom();
    /** My&a=updateInfo's fieldtype to the user's key (1 nickname, 3 brief). */
    private static final Map<Integer, String> FIELDS = Map.of(1, "nickname", 3, "brief");

    /**
     * Keys are lower-case "module/action". A key already in the map is replaced, since put
     * overwrites it.
     */
    static void addTo(Map<String, Route> routes) {
        routes.put("charity/tishitext", AccountRoutes::promptText);
        routes.put("user/otherlogin", AccountRoutes::otherLogin);
        routes.put("user/sendresetpasswordcode", AccountRoutes::sendResetCode);
        routes.put("user/resetpasswordone", AccountRoutes::resetPasswordOne);
        routes.put("user/resetpassword", AccountRoutes::resetPassword);
        routes.put("user/bindphoneaction", AccountRoutes::bindPhone);
        routes.put("user/loginout", AccountRoutes::loginOut);
        routes.put("my/updateinfo", AccountRoutes::updateInfo);
        routes.put("my/changepassword", AccountRoutes::changePassword);
        routes.put("my/bindinvitecode", AccountRoutes::bindInviteCode);
        routes.put("my/addfeedback", AccountRoutes::addFeedback);
        routes.put("my/closeaccount", AccountRoutes::closeAccount);
    }

    /** The hint text of a screen ("prompt_texts": type, text). */
    static Result promptText(StubServer server, JSONObject params) throws Exception {
        // A type with no row gives empty text, not an error.
        JSONObject prompt = server.getStore().find("prompt_texts", "type", params.optString("type"));
        return Result.ok(new JSONObject().put("text", prompt == null ? "" : prompt.optString("text")));
    }

    /** QQ or WeChat: the user of that openid, or a new one without a phone (isnew 1). */
    static Result otherLogin(StubServer server, JSONObject params) throws Exception {
        Store store = server.getStore();
        // The key joins login type and openid: "qq" with "abc" gives "qq:abc". The same openid
        // from another platform is therefore a different user.
        String key = params.optString("logintype") + ":" + params.optString("oppenid");
        if (params.optString("oppenid").isEmpty()) {
            return Result.error(1, "授权信息不全");
        }
        JSONObject user = store.find("users", "openid", key);
        boolean isnew = user == null;
        if (isnew) {
            // The new user's guanchan_number is 10000000 plus its id, so id 42 gives "10000042".
            // bindInviteCode takes this as an invite code.
            int userid = store.nextId("users", "userid");
            user = new JSONObject().put("userid", userid).put("username", "").put("phone", "").put("openid", key)
                    .put("password_md5", "").put("token", "").put("usertype", 0).put("accounttype", 0)
                    .put("userlevel", 1).put("grade", 1).put("gradeicon", 1).put("templetype", 0).put("auth_type", 0)
                    .put("picurl", params.optString("picurl")).put("nickname", params.optString("nickname"))
                    .put("live_cover", "").put("anchor_name", "").put("guanchan_number", String.valueOf(10000000 + userid));
            store.insert("users", user);
        }
        JSONObject data = UserRoutes.signIn(user, params);
        // openid holds the stored login key and is dropped from the reply data.
        data.remove("openid");
        // The ternary takes the whole OR. isnew is 1 for a new user and for an existing one still
        // without a phone, and 0 only once a phone is bound.
        return Result.ok(data.put("isnew", isnew || user.optString("phone").isEmpty() ? 1 : 0));
    }

    /**
     * Reset codes go only to phones some user already has. Other phones get error 1 and no code is
     * stored.
     */
    static Result sendResetCode(StubServer server, JSONObject params) throws Exception {
        String phone = params.optString("phonenumber");
        if (server.getStore().find("users", "phone", phone) == null) {
            return Result.error(1, "该手机号未注册");
        }
        return sendCode(server, phone);
    }

    /** A new six-digit code for the phone in "sms_codes", printed instead of sent. */
    static Result sendCode(StubServer server, String phone) throws Exception {
        Store store = server.getStore();
        // One code per phone: the old row is deleted first, so later lookups meet only the newest
        // code.
        JSONObject old = store.find("sms_codes", "phone", phone);
        if (old != null) {
            store.delete("sms_codes", old);
        }
        // %06d keeps leading zeros, so 4821 becomes "004821".
        String code = String.format("%06d", RANDOM.nextInt(1000000));
        store.insert("sms_codes", new JSONObject().put("phone", phone).put("code", code));
        System.out.println("stand-in server: SMS code for " + phone + ": " + code);
        return Result.ok(null);
    }

    /**
     * Gives the phone's sms_codes row when messagecode matches it exactly, else null. It never
     * deletes the row.
     */
    private static JSONObject checkedCode(StubServer server, JSONObject params) throws Exception {
        JSONObject sms = server.getStore().find("sms_codes", "phone", params.optString("phonenumber"));
        return sms != null && sms.optString("code").equals(params.optString("messagecode")) ? sms : null;
    }

    static Result resetPasswordOne(StubServer server, JSONObject params) throws Exception {
        // Only checks the code and leaves it stored, so resetPassword can check the same code
        // again.
        return checkedCode(server, params) == null ? Result.error(1, "验证码错误") : Result.ok(null);
    }

    static Result resetPassword(StubServer server, JSONObject params) throws Exception {
        JSONObject sms = checkedCode(server, params);
        JSONObject user = server.getStore().find("users", "phone", params.optString("phonenumber"));
        if (sms == null || user == null) {
            // A wrong code and an unknown phone get the same message.
            return Result.error(1, "验证码错误");
        }
        String password = params.optString("password");
        // The length is checked after the code, and the code is deleted only once the length
        // passes. So "abc" (3 characters) fails and keeps the code for another try.
        if (password.length() < 6 || password.length() > 16) {
            return Result.error(1, "密码是6-16位");
        }
        server.getStore().delete("sms_codes", sms);
        user.put("password_md5", MD5.GetMD5Code(password));
        return new Result(0, "密码重置成功", null);
    }

    static Result bindPhone(StubServer server, JSONObject params) throws Exception {
        Store store = server.getStore();
        JSONObject user = user(server, params);
        if (user == null) {
            return Result.error(2, "请重新登录");
        }
        String phone = params.optString("phonenumber");
        JSONObject sms = checkedCode(server, params);
        if (sms == null) {
            return Result.error(1, "验证码错误");
        }
        JSONObject holder = store.find("users", "phone", phone);
        // Rows are compared by reference. A phone this user already holds can be bound again; one
        // held by another row is refused.
        if (holder != null && holder != user) {
            return Result.error(1, "该手机号已绑定其他账号");
        }
        store.delete("sms_codes", sms);
        // The phone also becomes the username. password_md5 takes the hash of the password param
        // as given, with no length check here.
        user.put("phone", phone).put("username", phone).put("password_md5", MD5.GetMD5Code(params.optString("password")));
        // A non-empty guanchan_number replaces any inviter_number already set, unlike
        // bindInviteCode, which sets it only once.
        if (!params.optString("guanchan_number").isEmpty()) {
            user.put("inviter_number", params.optString("guanchan_number"));
        }
        return Result.ok(null);
    }

    static Result loginOut(StubServer server, JSONObject params) throws Exception {
        // Reads userid directly rather than through user(). An unknown or empty userid still
        // answers ok, and logging out only empties the token.
        JSONObject user = server.getStore().find("users", "userid", params.optString("userid"));
        if (user != null) {
            user.put("token", "");
        }
        return Result.ok(null);
    }

    static Result updateInfo(StubServer server, JSONObject params) throws Exception {
        JSONObject user = user(server, params);
        String key = FIELDS.get(params.optInt("fieldtype"));
        // The user is checked before the field, so a request with no valid user gets code 2 even
        // when fieldtype is bad.
        if (user == null) {
            return Result.error(2, "请重新登录");
        }
        if (key == null) {
            return Result.error(1, "无此资料项");
        }
        user.put(key, params.optString("content"));
        return Result.ok(new JSONObject().put("percent", 0));
    }

    static Result changePassword(StubServer server, JSONObject params) throws Exception {
        JSONObject user = user(server, params);
        if (user == null) {
            return Result.error(2, "请重新登录");
        }
        // The hash of old_password must equal the stored hash. Only then is the new password held
        // to 6 to 16 characters.
        if (!MD5.GetMD5Code(params.optString("old_password")).equals(user.optString("password_md5"))) {
            return Result.error(1, "旧密码错误");
        }
        String password = params.optString("new_password");
        if (password.length() < 6 || password.length() > 16) {
            return Result.error(1, "密码是6-16位");
        }
        user.put("password_md5", MD5.GetMD5Code(password));
        return new Result(0, "密码修改成功", null);
    }

    /** The invite code is the inviter's guanchan_number; it is set once. */
    static Result bindInviteCode(StubServer server, JSONObject params) throws Exception {
        JSONObject user = user(server, params);
        if (user == null) {
            return Result.error(2, "请重新登录");
        }
        // A code matching the user's own guanchan_number counts as not found, so no one binds
        // their own code.
        JSONObject inviter = server.getStore().find("users", "guanchan_number", params.optString("invite_code"));
        if (inviter == null || inviter == user) {
            return Result.error(1, "邀请码不存在");
        }
        if (!user.optString("inviter_number").isEmpty()) {
            return Result.error(1, "已绑定过邀请码");
        }
        user.put("inviter_number", params.optString("invite_code"));
        return new Result(0, "绑定成功", null);
    }

    static Result addFeedback(StubServer server, JSONObject params) throws Exception {
        JSONObject user = user(server, params);
        if (user == null) {
            return Result.error(2, "请重新登录");
        }
        server.getStore().insert("feedbacks", new JSONObject().put("userid", user.opt("userid"))
                .put("content", params.optString("content")).put("time", System.currentTimeMillis()));
        return new Result(0, "感谢您的反馈", null);
    }

    static Result closeAccount(StubServer server, JSONObject params) throws Exception {
        JSONObject user = user(server, params);
        if (user == null) {
            return Result.error(2, "请重新登录");
        }
        // Only the users row goes. Its feedback rows and any sms_codes row for its phone stay.
        server.getStore().delete("users", user);
        return new Result(0, "账号已注销", null);
    }

    /** The user the request acts for (its token was checked by StubServer), or null. */
    static JSONObject user(StubServer server, JSONObject params) throws Exception {
        String userid = params.optString("userid");
        // An empty userid gives null without a lookup, and callers turn null into error 2.
        return userid.isEmpty() ? null : server.getStore().find("users", "userid", userid);
    }
}
