package com.tellaro.stubserver;

import com.tellaro.api.encrypt.MD5;
import com.tellaro.stubserver.StubServer.Result;
import com.tellaro.stubserver.StubServer.Route;

import java.security.SecureRandom;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

/**
 * Account routes: log in, SMS code for registering (the code is printed, as no SMS goes out),
 * register. Users are records of the "users" table with the keys the app reads, plus
 * password_md5, token and devicetoken.
 */
class UserRoutes {

    private static final SecureRandom RANDOM = new SecureRandom();

    static void addTo(Map<String, Route> routes) {
        routes.put("user/login", UserRoutes::login);
        routes.put("user/sendregistercode", UserRoutes::sendRegisterCode);
        routes.put("user/register", UserRoutes::register);
    }

    /** phonenumber + password: a new token, and the user's data. */
    static Result login(StubServer server, JSONObject params) throws Exception {
        JSONObject user = server.getStore().find("users", "phone", params.optString("phonenumber"));
        if (user == null) {
            return Result.error(420, "用户不存在");
        }
        if (!MD5.GetMD5Code(params.optString("password")).equals(user.optString("password_md5"))) {
            return Result.error(1, "密码错误");
        }
        return Result.ok(signIn(user, params));
    }

    static Result sendRegisterCode(StubServer server, JSONObject params) throws Exception {
        String phone = params.optString("phonenumber");
        if (!phone.matches("1\\d{10}")) {
            return Result.error(1, "手机号格式不正确");
        }
        if (server.getStore().find("users", "phone", phone) != null) {
            return Result.error(1, "该手机号已注册");
        }
        String code = String.format("%06d", RANDOM.nextInt(1000000));
        JSONObject old = server.getStore().find("sms_codes", "phone", phone);
        if (old != null) {
            server.getStore().delete("sms_codes", old);
        }
        server.getStore().insert("sms_codes", new JSONObject().put("phone", phone).put("code", code));
        System.out.println("stand-in server: SMS code for " + phone + ": " + code);
        return Result.ok(null);
    }

    /** phonenumber, messagecode, password (6-16), guanchan_number (who invited, may be empty). */
    static Result register(StubServer server, JSONObject params) throws Exception {
        Store store = server.getStore();
        String phone = params.optString("phonenumber");
        JSONObject sms = store.find("sms_codes", "phone", phone);
        if (sms == null || !sms.optString("code").equals(params.optString("messagecode"))) {
            return Result.error(1, "验证码错误");
        }
        if (store.find("users", "phone", phone) != null) {
            return Result.error(1, "该手机号已注册");
        }
        String password = params.optString("password");
        if (password.length() < 6 || password.length() > 16) {
            return Result.error(1, "密码是6-16位");
        }
        store.delete("sms_codes", sms);
        int userid = store.nextId("users", "userid");
        JSONObject user = new JSONObject()
                .put("userid", userid).put("username", phone).put("phone", phone)
                .put("password_md5", MD5.GetMD5Code(password)).put("token", "")
                .put("usertype", 0).put("accounttype", 0).put("userlevel", 1).put("grade", 1).put("gradeicon", 1)
                .put("templetype", 0).put("auth_type", 0).put("picurl", "")
                .put("nickname", "观禅" + phone.substring(phone.length() - 4))
                .put("live_cover", "").put("anchor_name", "")
                .put("guanchan_number", String.valueOf(10000000 + userid))
                .put("inviter_number", params.optString("guanchan_number"))
                .put("uuid", params.optString("uuid"));
        store.insert("users", user);
        return Result.ok(signIn(user, params));
    }

    /** Gives the user a new token (older ones stop working) and returns what the app may see. */
    static JSONObject signIn(JSONObject user, JSONObject params) throws Exception {
        user.put("token", UUID.randomUUID().toString().replace("-", ""));
        user.put("devicetoken", params.optString("devicetoken"));
        JSONObject data = new JSONObject(user.toString());
        for (Iterator<String> keys = user.keys(); keys.hasNext(); ) {
            String key = keys.next();
            if (key.equals("password_md5") || key.equals("devicetoken") || key.equals("uuid") || key.equals("inviter_number")) {
                data.remove(key);
            }
        }
        return data;
    }
}
