package com.tellaro.stubserver;

import com.tellaro.stubserver.StubServer.Result;
import com.tellaro.stubserver.StubServer.Route;

import java.util.Map;

import org.json.JSONObject;

/**
 * Profile and people routes: a user's profile is the user record itself (nickname, sex, picurl,
 * province, city, birth_*, guiyi_*, education, profession, famai ...).
 */
class ProfileRoutes {

    static void addTo(Map<String, Route> routes) {
        routes.put("user/infoprofile", ProfileRoutes::infoProfile);
        routes.put("user/modifyprofile", ProfileRoutes::modifyProfile);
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
}
