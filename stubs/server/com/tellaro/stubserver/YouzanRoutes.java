package com.tellaro.stubserver;

import com.tellaro.stubserver.StubServer.Result;
import com.tellaro.stubserver.StubServer.Route;

import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

/**
 * Stand-in for Youzan's shop sign-in (uic.youzan.com/sso/open/login, which
 * AppConstants.getYouzanLoginUrl() points here), not rebuilt: the posted user (open_user_id,
 * nick_name, telephone, avatar) is kept in "youzan_users" and gets a new login cookie each time, as
 * YouzanToken reads it.
 */
class YouzanRoutes {

    static void addTo(Map<String, Route> routes) {
        routes.put("sso/open/login", YouzanRoutes::login);
    }

    static Result login(StubServer server, JSONObject params) throws Exception {
        String openUserId = params.optString("open_user_id");
        if (openUserId.isEmpty()) {
            return Result.error(1, "open_user_id 不能为空");
        }
        JSONObject user = server.getStore().find("youzan_users", "open_user_id", openUserId);
        if (user == null) {
            user = new JSONObject().put("open_user_id", openUserId);
            server.getStore().insert("youzan_users", user);
        }
        user.put("nick_name", params.optString("nick_name")).put("telephone", params.optString("telephone"))
                .put("avatar", params.optString("avatar")).put("cookie_value", UUID.randomUUID().toString());
        return Result.ok(new JSONObject().put("access_token", user.getString("cookie_value"))
                .put("cookie_key", "open_cookie_" + params.optString("client_id")).put("cookie_value", user.getString("cookie_value")));
    }
}
