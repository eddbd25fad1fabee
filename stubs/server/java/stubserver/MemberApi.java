// Stand-in for the app's HTTP server, written for this project: sign-in, SSO pages, member, profile, push token.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static stubserver.StubServer.*;

final class MemberApi {
    private MemberApi() { }

    static final String[] PROFILE_KEYS = {"name", "gender", "mobile", "address", "raw_birthday", "postcode"};

    static void register(StubServer s) {
        s.route("POST", "v1/login", r -> {
            JsonObject b = r.json();
            JsonObject u = byEmail(s, str(b, "email"));
            if (u == null || !sd(u, "password").equals(sd(b, "password")))
                return obj("status", "error", "results", obj("access_token", null, "message", "invalid_email_or_password"));
            return ok(obj("access_token", login(s, u), "message", "login_success"));
        });
        s.route("POST", "v1/logout", r -> {
            String t = r.header("Access-Token");
            if (t == null || s.db.getAsJsonObject("tokens").remove(t) == null) return obj("status", "error", "results", "not_logged_in");
            return ok("logged_out");
        });
        s.route("POST", "custom/mitphol_login", r -> {
            JsonObject b = r.json();
            for (JsonObject u : s.all("users")) {
                JsonObject m = u.getAsJsonObject("mitr");
                if (m != null && !blank(str(b, "personal_id")) && sd(m, "personal_id").equals(sd(b, "personal_id").trim())
                        && sd(m, "quota_number").equalsIgnoreCase(sd(b, "quota_number").trim()))
                    return ok(obj("access_token", login(s, u)));
            }
            return obj("status", "error", "message", "invalid_personal_id_or_quota", "results", null);
        });
        s.route("POST", "custom/mitphol_profile", r -> {
            // MitrProfileActivity reads results.outputMessage without a status check, so results is always there.
            JsonObject u = r.user(), m = u == null ? null : u.getAsJsonObject("mitr");
            if (u == null) return obj("status", "error", "results", obj("outputMessage", "Not logged in.", "results", new JsonArray()));
            if (m == null) return ok(obj("outputMessage", "No Records Found.", "results", new JsonArray()));
            String name = sd(u, "name");
            int sp = name.indexOf(' ');
            String[] d = sd(u, "raw_birthday").split("/");
            JsonObject p = obj("bpCode", sd(m, "quota_number"), "bpTitle", sd(m, "title"),
                    "bpFirstName", sp < 0 ? name : name.substring(0, sp), "bpLastName", sp < 0 ? "" : name.substring(sp + 1),
                    "profileMobile", sd(u, "mobile"), "profileTel", sd(m, "tel"), "profileEmail", sd(u, "email"),
                    "profileBirthDate", d.length == 3 ? String.format("%s-%02d-%02d", d[2], Integer.parseInt(d[1]), Integer.parseInt(d[0])) : "",
                    "comCode", sd(m, "com_code"), "profileIdNo", sd(m, "personal_id"));
            for (String k : new String[]{"houseNo", "villageNo", "soiName", "roadName", "tumboneName", "amphurName", "provinceName", "countryName", "placeName"})
                p.addProperty(k, sd(m, k));
            p.addProperty("postCode", sd(u, "postcode"));
            List<JsonObject> found = new ArrayList<>();
            found.add(p);
            return ok(obj("outputMessage", "Records Found.", "results", found));
        });

        s.route("GET", "v1/profile", r -> {
            JsonObject u = r.needUser();
            JsonObject p = new JsonObject();
            for (String k : PROFILE_KEYS) p.addProperty(k, sd(u, k));
            p.addProperty("email", sd(u, "email"));
            return ok(p);
        });
        s.route("POST", "v1/profile", r -> {
            JsonObject u = r.needUser(), b = r.json();
            String bd = str(b, "raw_birthday");
            if (bd != null && !bd.isEmpty() && !validBirthday(bd)) return obj("status", "error", "results", "invalid_birthday");
            for (String k : PROFILE_KEYS) if (!isNull(b, k)) u.addProperty(k, sd(b, k).trim());
            return ok("profile_updated");
        });
        s.route("POST", "v1/profile/change_password", r -> {
            JsonObject u = r.needUser(), b = r.json();
            String np = str(b, "new_password");
            if (!sd(u, "password").equals(sd(b, "current_password"))) return obj("status", "error", "results", "invalid_current_password");
            if (np == null || np.length() < 6 || np.length() > 32) return obj("status", "error", "results", "invalid_new_password");
            u.addProperty("password", np);
            return ok("password_changed");
        });

        s.route("GET", "v2/member/dashboard", r -> dashboard(s, r.needUser()));
        s.route("GET", "v2/member/history", r -> {
            JsonObject u = r.needUser();
            List<JsonObject> out = new ArrayList<>();
            for (JsonObject h : s.all("point_history"))
                if (num(h, "user_id") == num(u, "id")) out.add(pick(h, "point", "reference", "datetime"));
            out.sort((a, b) -> Long.compare(epoch(b, "datetime"), epoch(a, "datetime")));
            return ok(out);
        });
        s.route("GET", "v1/add/card/(.+)", r -> {
            JsonObject u = r.needUser();
            JsonObject card = s.find("cards", "code", r.g(1).trim().toUpperCase());
            if (card == null) throw new Fail("invalid_card_code");
            if (!isNull(card, "user_id")) throw new Fail(num(card, "user_id") == num(u, "id") ? "card_already_bound" : "card_used_by_another_member");
            if (cardOf(s, u) != null) throw new Fail("member_already_has_card");
            card.addProperty("user_id", num(u, "id"));
            card.addProperty("issue", iso(now()));
            card.addProperty("expired", iso(now() + 2L * 365 * 86400));
            return ok("card_activated");
        });

        s.route("POST", "ws/update_token", r -> {
            JsonObject u = r.needUser(), b = r.json();
            if (blank(str(b, "token")) || blank(str(b, "uuid"))) throw new Fail("missing_token_or_uuid");
            JsonArray list = s.list("push_tokens");
            for (int i = list.size() - 1; i >= 0; i--)
                if (sd(list.get(i).getAsJsonObject(), "uuid").equals(str(b, "uuid"))) list.remove(i);
            list.add(obj("user_id", num(u, "id"), "token", str(b, "token"), "uuid", str(b, "uuid"),
                    "platform", sd(b, "platform"), "updated_at", now()));
            return ok("token_updated");
        });

        // SSO: sign-in page -> one-time code -> /grant (login token) -> /bridge/login (access token).
        s.route("GET", "sso/login", r -> loginPage(r.q("redirect_uri"), null));
        s.route("POST", "sso/login", r -> {
            Map<String, String> f = r.form();
            JsonObject u = byEmail(s, f.get("email"));
            String redirect = f.getOrDefault("redirect_uri", "");
            if (u == null || !sd(u, "password").equals(f.getOrDefault("password", ""))) return loginPage(redirect, "Wrong email or password.");
            String code = token(12);
            s.db.getAsJsonObject("sso_codes").addProperty(code, num(u, "id"));
            if (blank(redirect)) return html(200, "Signed in", "<p>Your sign-in code: <code id=\"code\">" + code + "</code></p>");
            return redirect(withParams(redirect, "code=" + code));
        });
        s.route("GET", "grant", r -> {
            JsonElement id = s.db.getAsJsonObject("sso_codes").remove(r.q("code"));
            if (id == null) return new Resp(400, "text/plain; charset=utf-8", "invalid_code");
            String t = token(16);
            s.db.getAsJsonObject("login_tokens").add(t, id);
            return new Resp(200, "text/plain; charset=utf-8", t);
        });
        s.route("POST", "bridge/login", r -> {
            JsonElement id = s.db.getAsJsonObject("login_tokens").remove(sd(r.json(), "login_token"));
            if (id == null) return obj("access_token", null, "error", "invalid_login_token");
            return obj("access_token", login(s, s.find("users", "id", id.getAsInt())));
        });
        s.route("POST", "bridge/request_sso_session", r -> {
            JsonObject u = r.user();
            if (u == null) return obj("session_token", null, "error", "not_logged_in");
            String t = token(16);
            s.db.getAsJsonObject("sso_sessions").add(t, obj("user_id", num(u, "id"), "expires", now() + 1800));
            return obj("session_token", t);
        });
        s.route("GET", "sso/profile", r -> profilePage(s, r.query));
    }

    static String login(StubServer s, JsonObject u) {
        String t = token(20);
        s.db.getAsJsonObject("tokens").addProperty(t, num(u, "id"));
        return t;
    }

    static JsonObject byEmail(StubServer s, String email) {
        if (blank(email)) return null;
        for (JsonObject u : s.all("users")) if (sd(u, "email").equalsIgnoreCase(email.trim())) return u;
        return null;
    }

    static boolean validBirthday(String s) {
        if (!s.matches("\\d{1,2}/\\d{1,2}/\\d{4}")) return false;
        String[] p = s.split("/");
        int d = Integer.parseInt(p[0]), m = Integer.parseInt(p[1]);
        return d >= 1 && d <= 31 && m >= 1 && m <= 12;
    }

    static JsonObject cardOf(StubServer s, JsonObject u) { return s.find("cards", "user_id", num(u, "id")); }

    static JsonObject step(JsonObject l) { return pick(l, "id", "name", "image", "detail", "card_value"); }

    static JsonObject dashboard(StubServer s, JsonObject u) {
        List<JsonObject> levels = s.all("card_levels");
        levels.sort((a, b) -> num(a, "card_value") - num(b, "card_value"));
        List<JsonObject> steps = new ArrayList<>();
        for (JsonObject l : levels) steps.add(step(l));
        JsonObject card = cardOf(s, u), outCard = null, status = obj("exp", 0, "start_level", 0, "next_level", -1, "total_price", 0);
        if (card != null) {
            int exp = num(card, "exp"), cur = 0;
            for (int i = 0; i < levels.size(); i++) if (num(levels.get(i), "card_value") <= exp) cur = i;
            int start = num(levels.get(cur), "card_value");
            int next = cur + 1 < levels.size() ? num(levels.get(cur + 1), "card_value") : -1;
            status = obj("exp", exp - start, "start_level", start, "next_level", next, "total_price", exp);
            outCard = obj("card_id", str(card, "card_id"), "point", num(card, "point"), "issue", str(card, "issue"),
                    "expired", str(card, "expired"), "card_type", step(levels.get(cur)));
        }
        boolean require = false;
        for (String k : new String[]{"name", "raw_birthday", "gender", "mobile"}) require |= blank(str(u, k));
        return ok(obj("card", outCard, "user", pick(u, "id", "name", "image"), "status", status, "require_data", require, "step", steps));
    }

    static void addHistory(StubServer s, JsonObject u, int point, String reference) {
        s.list("point_history").add(obj("user_id", num(u, "id"), "point", point, "reference", reference, "datetime", iso(now())));
    }

    // ---------------------------------------------------------------- plain HTML pages

    static Resp loginPage(String redirect, String error) {
        return html(200, "Sign in", (error == null ? "" : "<p id=\"error\" style=\"color:red\">" + esc(error) + "</p>")
                + "<form method=\"post\" action=\"/sso/login\">"
                + "<input type=\"hidden\" name=\"redirect_uri\" value=\"" + esc(redirect) + "\">"
                + "<p><label>Email <input type=\"email\" name=\"email\" id=\"email\"></label></p>"
                + "<p><label>Password <input type=\"password\" name=\"password\" id=\"password\"></label></p>"
                + "<p><button type=\"submit\" id=\"submit\">Sign in</button></p></form>");
    }

    static JsonObject sessionUser(StubServer s, String token) {
        JsonElement e = token == null ? null : s.db.getAsJsonObject("sso_sessions").get(token);
        if (e == null || num(e.getAsJsonObject(), "expires") < now()) return null;
        return s.find("users", "id", num(e.getAsJsonObject(), "user_id"));
    }

    static Resp profilePage(StubServer s, Map<String, String> q) {
        JsonObject u = sessionUser(s, q.get("session_token"));
        if (u == null) return html(403, "Session expired", "<p>The session token is missing or expired.</p>");
        String mode = q.getOrDefault("mode", ""), title;
        StringBuilder f = new StringBuilder();
        if (mode.equals("edit_profile")) {
            title = "Edit profile";
            for (String k : PROFILE_KEYS) {
                if (k.equals("gender")) {
                    f.append("<p><label>gender <select name=\"gender\" id=\"gender\">");
                    for (String g : new String[]{"male", "female"})
                        f.append("<option").append(g.equals(sd(u, "gender")) ? " selected" : "").append(">").append(g).append("</option>");
                    f.append("</select></label></p>");
                } else field(f, k, sd(u, k));
            }
        } else if (mode.equals("link")) {
            title = "Link account";
            f.append("<p>Signed in as ").append(esc(sd(u, "email"))).append(".</p>");
            field(f, "account", "");
        } else if (mode.equals("link_phone")) {
            title = "Link phone number";
            field(f, "mobile", sd(u, "mobile"));
        } else return html(400, "Unknown mode", "<p>Unknown mode: " + esc(mode) + "</p>");
        return html(200, title, f.toString());
    }

    static void field(StringBuilder f, String k, String v) {
        f.append("<p><label>").append(k).append(" <input name=\"").append(k).append("\" id=\"").append(k)
                .append("\" value=\"").append(esc(v)).append("\"></label></p>");
    }

    static Object forgotPage(Req r) {
        return html(200, "Forgot password", "<p>The password reset page of the " + esc(r.g(1)) + " app.</p>");
    }
}
