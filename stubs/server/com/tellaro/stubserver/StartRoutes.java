package com.tellaro.stubserver;

import com.tellaro.stubserver.StubServer.Result;
import com.tellaro.stubserver.StubServer.Route;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Routes of the app's start: the start ad, the home tab's popup ad, the version check and the usage log.
 */
class StartRoutes {

    static void addTo(Map<String, Route> routes) {
        routes.put("index/startad", StartRoutes::startAd);
        routes.put("index/indexpopup", StartRoutes::indexPopup);
        routes.put("appset/versionupdate", StartRoutes::versionUpdate);
        routes.put("appset/adduserlog", StartRoutes::addUserlog);
    }

    /** The newest start ad (type, pic, showtime, title, linkurl, bannerid, isshare, banner_closed). */
    static Result startAd(StubServer server, JSONObject params) {
        List<JSONObject> ads = server.getStore().table("start_ads");
        return Result.ok(ads.isEmpty() ? null : ads.get(ads.size() - 1));
    }

    /** The newest popup ad of the home tab (id, content, banner, linktext, linkurl). */
    static Result indexPopup(StubServer server, JSONObject params) {
        List<JSONObject> popups = server.getStore().table("popups");
        return Result.ok(popups.isEmpty() ? null : popups.get(popups.size() - 1));
    }

    /** The newest version for the caller's phonetype (type, version, downloadaddress, isupdate, content, hidde_dt). */
    static Result versionUpdate(StubServer server, JSONObject params) {
        return Result.ok(server.getStore().find("app_versions", "phonetype", params.optString("phonetype")));
    }

    /** Stores one usage record (type, userid, xiangguanid, liveid, duration). */
    static Result addUserlog(StubServer server, JSONObject params) throws Exception {
        JSONObject log = new JSONObject();
        for (String key : new String[]{"type", "userid", "xiangguanid", "liveid", "duration"}) {
            log.put(key, params.opt(key));
        }
        log.put("time", System.currentTimeMillis());
        server.getStore().insert("user_logs", log);
        return Result.ok(null);
    }
}
