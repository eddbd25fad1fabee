// Stand-in for the app's HTTP server, written for this project: news, popups, gallery, privileges, feedback, More, notifications.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static stubserver.StubServer.*;

final class ContentApi {
    private ContentApi() { }

    static void register(StubServer s) {
        s.route("GET", "v1/news", r -> {
            List<JsonObject> news = new ArrayList<>();
            for (JsonObject n : s.all("news")) news.add(news(n));
            news.sort((a, b) -> Long.compare(num(b, "updated_at"), num(a, "updated_at")));
            return ok(obj("data", news));
        });
        // Unknown ids get HTTP 404: ReadNewsActivity null-checks the body but never the status.
        s.route("GET", "v1/news/(\\d+)", r -> {
            JsonObject n = s.find("news", "id", r.gi(1));
            return n == null ? new Resp(404, "application/json", GSON.toJson(err("not_found"))) : ok(obj("data", news(n)));
        });
        s.route("GET", "v1/popup", r -> {
            List<JsonObject> out = new ArrayList<>();
            for (JsonObject p : s.all("popups")) out.add(pick(p, "title", "image"));
            return ok(obj("popups", out));
        });

        s.route("GET", "gallery/folder", r -> {
            List<JsonObject> out = new ArrayList<>();
            for (JsonObject f : s.all("gallery")) {
                JsonArray images = arr(f, "images");
                out.add(obj("id", num(f, "id"), "name", sd(f, "name"), "description", sd(f, "description"), "total_image", images.size(),
                        "cover_image", images.size() == 0 ? null : str(images.get(0).getAsJsonObject(), "image")));
            }
            return ok(out);
        });
        s.route("GET", "gallery/folder/(\\d+)", r -> {
            JsonObject f = s.find("gallery", "id", r.gi(1));
            if (f == null) return obj("status", "error", "message", "not_found", "results", new JsonArray());
            return ok(arr(f, "images"));
        });

        s.route("GET", "v2/privilege", r -> {
            JsonObject u = r.user();
            List<JsonObject> out = new ArrayList<>();
            for (JsonObject p : s.all("privileges")) out.add(privilege(s, p, u));
            return ok(obj("data", out));
        });
        s.route("GET", "v2/privilege/(\\d+)", r -> {
            JsonObject p = s.find("privileges", "id", r.gi(1));
            if (p == null) throw new Fail("not_found");
            return ok(privilege(s, p, r.user()));
        });
        s.route("POST", "v2/privilege/(\\d+)/use", r -> use(s, r));

        s.route("GET", "v1/comment", r -> ok(s.db.get("feedback_template")));
        s.route("GET", "v1/branch", r -> ok(s.db.get("branches")));
        s.route("POST", "v2/comment", r -> {
            Map<String, Part> parts = r.parts();
            JsonArray template = jsonArray(parts.get("template")), answer = jsonArray(parts.get("answer"));
            if (template == null || answer == null) throw new Fail("invalid_form");
            Part attach = parts.get("attach");
            JsonObject u = r.user();
            JsonArray list = s.list("feedback");
            int id = nextId(list);
            list.add(obj("id", id, "user_id", u == null ? null : num(u, "id"), "template_id", num(s.db.getAsJsonObject("feedback_template"), "id"),
                    "android", parts.containsKey("android") && parts.get("android").text().equals("true"),
                    "template", template, "answer", answer, "created_at", now(), "attach", attach == null ? null
                            : obj("filename", attach.filename, "content_type", attach.type, "size", attach.data.length)));
            return ok("feedback " + id + " received");
        });

        s.route("GET", "more/more", r -> ok(s.db.get("more")));
        s.route("GET", "v1/notification", r -> {
            JsonObject u = r.user();
            List<JsonObject> out = new ArrayList<>();
            for (JsonObject n : s.all("notifications")) {
                if (!isNull(n, "user_id") && (u == null || num(n, "user_id") != num(u, "id"))) continue;
                JsonObject news = isNull(n, "news_id") ? null : s.find("news", "id", num(n, "news_id"));
                JsonObject link = news == null ? null : pick(news(news), "id", "name", "image", "thumbnail", "detail", "updated_at");
                if (link != null) { link.addProperty("share", num(news, "share")); link.addProperty("like", num(news, "like")); }
                out.add(obj("id", num(n, "id"), "command", news != null ? "news" : sd(n, "command"), "message", sd(n, "message"),
                        "created_at", num(n, "created_at"), "sender", sd(n, "sender"), "sender_image", str(n, "sender_image"), "link", link));
            }
            out.sort((a, b) -> Long.compare(num(b, "created_at"), num(a, "created_at")));
            return ok(out);
        });
    }

    static JsonObject news(JsonObject n) {
        JsonObject o = pick(n, "id", "name", "updated_at", "image", "thumbnail", "detail");
        o.add("gallery", arr(n, "gallery"));
        return o;
    }

    static JsonArray jsonArray(Part p) {
        if (p == null) return null;
        try {
            JsonElement e = new JsonParser().parse(p.text());
            return e.isJsonArray() ? e.getAsJsonArray() : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    // ---------------------------------------------------------------- privileges

    static List<JsonObject> uses(StubServer s, JsonObject p, JsonObject u) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject x : s.all("privilege_uses"))
            if (num(x, "privilege_id") == num(p, "id") && (u == null || num(x, "user_id") == num(u, "id"))) out.add(x);
        return out;
    }

    static boolean expired(JsonObject p) {
        Long t = parseIso(str(p, "expired"));
        return t != null && t < now();
    }

    static String limitError(StubServer s, JsonObject p, JsonObject u) {
        if (expired(p)) return "error.not_available";
        if (!isNull(p, "total_max") && uses(s, p, null).size() >= num(p, "total_max")) return "error.limit_reach";
        if (u != null && !isNull(p, "user_max") && uses(s, p, u).size() >= num(p, "user_max")) return "error.user_limit_reach";
        return null;
    }

    /** The Detail the list and the detail screen read, for the given user (null when logged out). */
    static JsonObject privilege(StubServer s, JsonObject p, JsonObject u) {
        JsonObject code = null;
        if (u != null) for (JsonObject x : uses(s, p, u)) {
            Long exp = parseIso(str(x, "expired_at"));
            if (exp == null || exp > now()) code = pick(x, "code", "expired_at", "mode");
        }
        JsonObject o = pick(p, "id", "name", "detail", "thumbnail", "image", "expired", "public", "is_deliver", "deliver_field");
        o.addProperty("has_code", code != null);
        o.add("code", j(code));
        o.add("condition", obj("five_min", bool(p, "five_min"), "point", num(p, "point"),
                "total_max", isNull(p, "total_max") ? null : String.valueOf(num(p, "total_max")),
                "user_max", isNull(p, "user_max") ? null : String.valueOf(num(p, "user_max"))));
        o.add("condition_message", arr(p, "condition_message"));
        o.addProperty("can_use", limitError(s, p, u) == null);
        if (isNull(o, "deliver_field")) o.add("deliver_field", obj("email", false, "address", false, "phonenumber", false, "receiver", false));
        return o;
    }

    static JsonObject useError(String message, int point) {
        return obj("status", "error", "results", null, "object", obj("message", message, "point", point));
    }

    static Object use(StubServer s, Req r) {
        JsonObject u = r.user(), p = s.find("privileges", "id", r.gi(1));
        if (u == null) return useError("error.only_member_allowed", 0);
        if (p == null) return useError("error.not_available", 0);
        String limit = limitError(s, p, u);
        if (limit != null) return useError(limit, 0);
        int cost = num(p, "point");
        JsonObject card = MemberApi.cardOf(s, u);
        if ((cost > 0 || !bool(p, "public")) && card == null) return useError("error.only_member_allowed", cost);
        if (cost > 0 && num(card, "point") < cost) return useError("error.not_enough_point", cost);
        JsonObject form = r.json(), delivery = null;
        if (bool(p, "is_deliver") || form.size() > 0) {
            delivery = pick(form, "receiver", "address", "zip", "email", "phone_number");
            JsonObject need = p.getAsJsonObject("deliver_field");
            if (bool(p, "is_deliver") && (form.size() == 0
                    || bool(need, "receiver") && blank(str(form, "receiver")) || bool(need, "email") && blank(str(form, "email"))
                    || bool(need, "phonenumber") && blank(str(form, "phone_number"))
                    || bool(need, "address") && blank(str(form, "address")) && blank(str(form, "zip"))))
                return useError("error.invalid_delivery_form", 0);
        }
        if (cost > 0) {
            card.addProperty("point", num(card, "point") - cost);
            MemberApi.addHistory(s, u, -cost, sd(p, "name"));
        }
        boolean fiveMin = bool(p, "five_min") && !bool(p, "is_deliver");
        // Five-minute codes last 300 s, other codes a day (or until the privilege ends), delivery references never expire.
        Long end = parseIso(str(p, "expired"));
        String expiredAt = bool(p, "is_deliver") ? null : iso(fiveMin ? now() + 300 : end == null ? now() + 86400 : Math.min(end, now() + 86400));
        JsonObject use = obj("id", nextId(s.list("privilege_uses")), "privilege_id", num(p, "id"), "user_id", num(u, "id"),
                "code", code(8), "expired_at", expiredAt, "mode", bool(p, "is_deliver") ? "deliver" : fiveMin ? "five_min" : "code",
                "point", cost, "created_at", now(), "delivery", delivery);
        s.list("privilege_uses").add(use);
        return ok(pick(use, "code", "expired_at", "mode"));
    }
}
