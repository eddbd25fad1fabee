// Stand-in for the app's HTTP server, written for this project: shop items, categories, orders, banks and transfer notices.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static stubserver.StubServer.*;

final class ShopApi {
    private ShopApi() { }

    static void register(StubServer s) {
        s.route("GET", "ecomerce/item", r -> {
            List<JsonObject> rec = new ArrayList<>(), tree = new ArrayList<>();
            for (JsonObject i : s.all("shop.items")) if (bool(i, "recommend")) rec.add(item(s, i));
            for (JsonObject c : s.all("shop.categories")) tree.add(category(s, c, true));
            return ok(obj("recommend", rec, "category", tree));
        });
        s.route("GET", "ecomerce/item/category/(\\d+)", r -> {
            JsonObject c = findCategory(s.all("shop.categories"), r.gi(1));
            List<JsonObject> out = new ArrayList<>();
            if (c != null) for (JsonObject i : s.all("shop.items")) if (ids(c).contains(num(i, "category_id"))) out.add(item(s, i));
            return ok(out);
        });
        s.route("GET", "ecomerce/item/(\\d+)", r -> {
            JsonObject i = s.find("shop.items", "id", r.gi(1));
            if (i == null) throw new Fail("not_found");
            return ok(item(s, i));
        });
        s.route("POST", "ecomerce/item/search", r -> {
            String k = sd(r.json(), "keyword").trim().toLowerCase();
            List<JsonObject> out = new ArrayList<>();
            if (!k.isEmpty()) for (JsonObject i : s.all("shop.items"))
                if (sd(i, "name").toLowerCase().contains(k) || sd(i, "code").toLowerCase().contains(k)) out.add(item(s, i));
            return ok(out);
        });
        s.route("GET", "ecomerce/bank", r -> ok(s.db.getAsJsonObject("shop").get("banks")));

        s.route("POST", "ecomerce/order", r -> {
            JsonObject o = createOrder(s, r.needUser(), r.json());
            return ok(obj("message", "order_created", "order", pick(o, "id", "order_id")));
        });
        s.route("GET", "ecomerce/order/(\\d+)", r -> {
            JsonObject o = ownOrder(s, r.needUser(), r.g(1));
            return ok(obj("order", pick(o, "order_id", "id", "status", "total", "quantity", "note", "customer", "shipping"), "items", arr(o, "items")));
        });
        s.route("GET", "ecomerce/history", r -> {
            JsonObject u = r.needUser();
            List<JsonObject> out = new ArrayList<>();
            for (JsonObject o : s.all("shop_orders")) {
                if (num(o, "user_id") != num(u, "id")) continue;
                JsonObject h = pick(o, "id", "quantity", "order_id", "status", "total", "order_date", "shipping");
                h.add("customer", pick(o.getAsJsonObject("customer"), "id", "name", "phone_number"));
                out.add(0, h);
            }
            return ok(out);
        });
        s.route("POST", "ecomerce/transfer_notice", r -> {
            JsonObject u = r.needUser();
            Map<String, Part> p = r.parts();
            JsonObject o = ownOrder(s, u, p.containsKey("order") ? p.get("order").text().trim() : "");
            if (!sd(o, "status").equals("create") && !sd(o, "status").equals("transfered")) throw new Fail("order_not_awaiting_payment");
            String bank = p.containsKey("bank") ? p.get("bank").text().trim() : "";
            if (bank.isEmpty()) throw new Fail("bank_required");
            double amount;
            try { amount = Double.parseDouble(p.get("amount").text().trim().replace(",", "")); } catch (Exception e) { throw new Fail("invalid_amount"); }
            if (!o.has("transfers")) o.add("transfers", new JsonArray());
            o.getAsJsonArray("transfers").add(obj("bank", bank, "date", p.containsKey("date") ? p.get("date").text().trim() : "", "amount", amount,
                    "created_at", now()));
            o.addProperty("status", "transfered");
            return ok(obj("message", "transfer_received", "order", pick(o, "id", "order_id", "status")));
        });

        for (JsonObject req : s.all("shop_order_requests")) {
            JsonObject o = createOrder(s, s.find("users", "id", num(req, "user_id")), req);
            if (!blank(str(req, "status"))) o.addProperty("status", str(req, "status"));
        }
    }

    static JsonObject findCategory(List<JsonObject> list, int id) {
        for (JsonObject c : list) {
            if (num(c, "id") == id) return c;
            JsonObject sub = findCategory(objects(arr(c, "sub_category")), id);
            if (sub != null) return sub;
        }
        return null;
    }

    /** The ids of a category and all its descendants. */
    static List<Integer> ids(JsonObject c) {
        List<Integer> out = new ArrayList<>();
        out.add(num(c, "id"));
        for (JsonObject sub : objects(arr(c, "sub_category"))) out.addAll(ids(sub));
        return out;
    }

    static JsonObject category(StubServer s, JsonObject c, boolean deep) {
        JsonObject o = pick(c, "id", "name", "image", "display_item_count");
        int count = 0;
        for (JsonObject i : s.all("shop.items")) if (ids(c).contains(num(i, "category_id"))) count++;
        o.addProperty("item_count", count);
        List<JsonObject> subs = new ArrayList<>();
        if (deep) for (JsonObject sub : objects(arr(c, "sub_category"))) subs.add(category(s, sub, true));
        o.add("sub_category", j(subs));
        return o;
    }

    static JsonObject item(StubServer s, JsonObject i) {
        JsonObject o = pick(i, "id", "price", "name", "code", "image", "is_soldout", "minimum");
        JsonObject c = findCategory(s.all("shop.categories"), num(i, "category_id"));
        o.add("category", c == null ? null : category(s, c, false));
        return o;
    }

    static JsonObject ownOrder(StubServer s, JsonObject u, String id) {
        for (JsonObject o : s.all("shop_orders"))
            if (num(o, "user_id") == num(u, "id") && String.valueOf(num(o, "id")).equals(id)) return o;
        throw new Fail("order_not_found");
    }

    /** Checks the items against the stored ones, prices them and stores an order in status "create". */
    static JsonObject createOrder(StubServer s, JsonObject u, JsonObject b) {
        JsonArray items = arr(b, "items");
        if (items.size() == 0) throw new Fail("empty_order");
        JsonObject addr = FoodApi.ownAddress(s, u, num(b, "shipping_address"));
        JsonArray lines = new JsonArray();
        int total = 0, quantity = 0;
        for (JsonObject it : objects(items)) {
            JsonObject i = s.find("shop.items", "id", num(it, "item"));
            if (i == null) throw new Fail("invalid_item");
            if (bool(i, "is_soldout")) throw new Fail("item_soldout");
            int qty = num(it, "quantity"), price = Math.round(i.get("price").getAsFloat());
            if (qty < Math.max(1, num(i, "minimum"))) throw new Fail("below_minimum");
            JsonObject out = item(s, i);
            lines.add(obj("id", lines.size() + 1, "no", lines.size() + 1, "price", price, "quantity", qty, "sum_row", price * qty,
                    "category", out.get("category"), "item", out));
            total += price * qty;
            quantity += qty;
        }
        JsonArray orders = s.list("shop_orders");
        int id = nextId(orders);
        JsonObject order = obj("id", id, "order_id", String.format("EC%05d", id), "user_id", num(u, "id"), "status", "create",
                "order_date", iso(now()), "total", total, "quantity", quantity, "note", sd(b, "remark"),
                "customer", obj("id", num(u, "id"), "name", sd(u, "name"), "phone_number", sd(u, "mobile"), "billing", FoodApi.billing(u)),
                "shipping", obj("address", str(addr, "address"), "fee", 0, "phone_number", str(addr, "phone_number")),
                "items", lines, "transfers", new JsonArray());
        orders.add(order);
        return order;
    }
}
