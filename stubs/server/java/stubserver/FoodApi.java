// Stand-in for the app's HTTP server, written for this project: food menus, shipping, billing and food orders.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import static stubserver.StubServer.*;

final class FoodApi {
    private FoodApi() { }

    static final String[] BILLING_KEYS = {"name", "address", "ampher", "province", "tax", "zip"};

    static void register(StubServer s) {
        s.route("GET", "food/menu", r -> {
            List<JsonObject> cats = new ArrayList<>(), rec = new ArrayList<>();
            for (JsonObject c : s.all("food.categories")) cats.add(pick(c, "id", "name"));
            for (JsonObject m : s.all("food.menus")) if (bool(m, "recommend")) rec.add(menu(s, m));
            return ok(obj("category", cats, "recommend", rec));
        });
        s.route("GET", "food/menu/category/(\\d+)", r -> {
            List<JsonObject> out = new ArrayList<>();
            for (JsonObject m : s.all("food.menus")) if (num(m, "category_id") == r.gi(1)) out.add(menu(s, m));
            return ok(out);
        });
        s.route("GET", "food/menu/(\\d+)", r -> {
            JsonObject m = s.find("food.menus", "id", r.gi(1));
            if (m == null) throw new Fail("not_found");
            JsonObject o = menu(s, m);
            o.addProperty("minimum", num(m, "minimum"));
            o.add("additional", j(additionals(s, m)));
            o.add("box", bool(m, "is_large") ? new JsonArray() : s.db.getAsJsonObject("food").get("boxes"));
            return ok(o);
        });

        s.route("GET", "food/shipping", r -> {
            JsonObject u = r.needUser();
            List<JsonObject> out = new ArrayList<>();
            for (JsonObject a : s.all("shipping")) if (num(a, "user_id") == num(u, "id")) out.add(pick(a, "id", "name", "address", "phone_number"));
            return ok(obj("data", out));
        });
        s.route("POST", "food/shipping", r -> {
            JsonObject u = r.needUser(), a = address(r.json());
            a.addProperty("id", nextId(s.list("shipping")));
            a.addProperty("user_id", num(u, "id"));
            s.list("shipping").add(a);
            return ok("address " + num(a, "id") + " added");
        });
        s.route("PATCH", "food/shipping/(\\d+)", r -> {
            JsonObject old = ownAddress(s, r.needUser(), r.gi(1)), a = address(r.json());
            for (String k : new String[]{"name", "address", "phone_number"}) old.add(k, a.get(k));
            return ok("address " + r.g(1) + " updated");
        });
        s.route("DELETE", "food/shipping/(\\d+)", r -> {
            s.list("shipping").remove(ownAddress(s, r.needUser(), r.gi(1)));
            return ok("address " + r.g(1) + " deleted");
        });

        s.route("GET", "food/billing", r -> ok(billing(r.needUser())));
        s.route("PATCH", "food/billing", r -> {
            JsonObject u = r.needUser(), b = r.json(), bill = billing(u);
            for (String k : BILLING_KEYS) if (!isNull(b, k)) bill.addProperty(k, sd(b, k).trim());
            u.add("billing", bill);
            return ok("billing updated");
        });

        s.route("POST", "food/order", r -> {
            JsonObject o = createOrder(s, r.needUser(), r.json(), "new");
            return ok(obj("id", num(o, "id"), "order_id", str(o, "order_id"), "total", num(o, "total")));
        });
        s.route("GET", "food/history", r -> {
            JsonObject u = r.needUser();
            List<JsonObject> out = new ArrayList<>();
            for (JsonObject o : s.all("food_orders")) {
                if (num(o, "user_id") != num(u, "id")) continue;
                JsonObject h = pick(o, "id", "order_id", "quantity", "total", "order_size", "status", "shipping");
                h.addProperty("package", sd(o.getAsJsonObject("package"), "name"));
                h.add("customer", pick(o.getAsJsonObject("customer"), "id", "name", "phone_number"));
                out.add(0, h);
            }
            return ok(out);
        });
        s.route("GET", "food/order/(\\d+)", r -> {
            JsonObject u = r.needUser(), o = s.find("food_orders", "id", r.gi(1));
            if (o == null || num(o, "user_id") != num(u, "id")) throw new Fail("not_found");
            JsonObject order = pick(o, "id", "order_id", "quantity", "note", "total", "order_size", "status", "package", "shipping", "customer");
            return ok(obj("order", order, "items", arr(o, "items")));
        });

        for (JsonObject req : s.all("food_order_requests"))
            createOrder(s, s.find("users", "id", num(req, "user_id")), req, sd(req, "status").isEmpty() ? "new" : sd(req, "status"));
    }

    static JsonObject menu(StubServer s, JsonObject m) {
        JsonObject o = pick(m, "id", "name", "price", "image", "is_large");
        o.add("category", pick(s.find("food.categories", "id", num(m, "category_id")), "id", "name"));
        return o;
    }

    static List<JsonObject> additionals(StubServer s, JsonObject m) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement id : arr(m, "additional")) out.add(pick(s.find("food.additionals", "id", id.getAsInt()), "id", "name", "price"));
        return out;
    }

    static JsonObject address(JsonObject b) {
        if (blank(str(b, "name")) || blank(str(b, "address")) || blank(str(b, "phone_number"))) throw new Fail("name_address_and_phone_required");
        return obj("name", sd(b, "name").trim(), "address", sd(b, "address").trim(), "phone_number", sd(b, "phone_number").trim());
    }

    static JsonObject ownAddress(StubServer s, JsonObject u, int id) {
        JsonObject a = s.find("shipping", "id", id);
        if (a == null || num(a, "user_id") != num(u, "id")) throw new Fail("address_not_found");
        return a;
    }

    static JsonObject billing(JsonObject u) {
        JsonObject b = new JsonObject(), stored = u.getAsJsonObject("billing");
        for (String k : BILLING_KEYS) b.addProperty(k, sd(stored, k));
        return b;
    }

    /** Client date "dd/MM/yyyy HH:mm" (the server's zone) to yyyy-MM-dd'T'HH:mm:ssZ. */
    static String shippingDate(String d) {
        try {
            SimpleDateFormat in = new SimpleDateFormat("dd/MM/yyyy HH:mm");
            in.setLenient(false);
            return new SimpleDateFormat(DATE_FORMAT).format(in.parse(d.trim()));
        } catch (Exception e) {
            throw new Fail("invalid_shipping_date");
        }
    }

    /** Prices the posted items from the stored menus, additionals and boxes and stores the order. */
    static JsonObject createOrder(StubServer s, JsonObject u, JsonObject b, String status) {
        JsonArray items = arr(b, "items");
        if (items.size() == 0) throw new Fail("empty_order");
        JsonObject addr = ownAddress(s, u, num(b, "shipping_address"));
        String date = shippingDate(sd(b, "shipping"));
        JsonArray lines = new JsonArray();
        int total = 0, quantity = 0, large = 0;
        JsonObject pack = null;
        for (JsonObject it : objects(items)) {
            JsonObject m = s.find("food.menus", "id", num(it, "menu"));
            if (m == null) throw new Fail("invalid_menu");
            int qty = num(it, "quantity");
            if (qty < Math.max(1, num(m, "minimum"))) throw new Fail("below_minimum");
            JsonObject add = null;
            for (JsonObject a : additionals(s, m)) if (num(a, "id") == num(it, "additional")) add = a;
            if (add == null) throw new Fail("invalid_additional");
            int unit = num(m, "price") + num(add, "price");
            if (bool(m, "is_large")) large++;
            else {
                JsonObject box = s.find("food.boxes", "id", num(it, "box"));
                if (box == null) throw new Fail("invalid_box");
                unit += num(box, "price");
                if (pack == null) pack = pick(box, "id", "name", "price");
            }
            lines.add(obj("id", lines.size() + 1, "no", lines.size() + 1, "price", unit, "quantity", qty, "sum_row", unit * qty,
                    "menu", menu(s, m), "additional", add));
            total += unit * qty;
            quantity += qty;
        }
        JsonArray orders = s.list("food_orders");
        int id = nextId(orders);
        JsonObject order = obj("id", id, "order_id", String.format("FO%05d", id), "user_id", num(u, "id"), "status", status,
                "created_at", iso(now()), "quantity", quantity, "total", total, "note", sd(b, "remark"),
                "order_size", large == 0 ? "normal" : large == items.size() ? "large" : "mixed",
                "package", pack != null ? pack : obj("id", 0, "name", "Size L", "price", 0),
                "shipping", obj("phone_number", str(addr, "phone_number"), "fee", 0, "address", str(addr, "address"), "date", date),
                "customer", obj("id", num(u, "id"), "name", sd(u, "name"), "phone_number", sd(u, "mobile"), "billing", billing(u)),
                "items", lines);
        orders.add(order);
        return order;
    }
}
