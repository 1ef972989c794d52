// Stand-in for the pay backend's order-status check that the attribution module calls (POST
// /api/pay/orderStatus): the operator records the orders players paid; checking a paid order
// answers what was bought, an unknown order or one of another product or amount is refused. Each
// check is kept, for a run to read back.
package standin;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class TripartitePaths implements StandInServer.Paths {
    private final Gson gson = new Gson();
    private final Map<String, Map<String, Object>> paid = new HashMap<>();
    private final List<Map<String, String>> checks = new ArrayList<>();

    @Override
    public void register(StandInServer server) {
        server.handle("/api/pay/orderStatus", this::status);
    }

    /** A player paid amount (whole yuan) for a product; actionType 1 marks a TikTok key action. */
    public synchronized void paid(String order, String productType, String productName, String productId,
                                  String channel, int amount, int actionType) {
        Map<String, Object> item = new LinkedHashMap<>();
        item.put("product_type", productType);
        item.put("product_name", productName);
        item.put("product_id", productId);
        item.put("order", order);
        item.put("payment_channel", channel);
        item.put("amount", String.valueOf(amount));
        item.put("action_type", actionType);
        paid.put(order, item);
    }

    public synchronized List<Map<String, String>> checks() {
        return new ArrayList<>(checks);
    }

    private synchronized void status(HttpExchange exchange) throws IOException {
        Map<String, String> form = StandInServer.form(StandInServer.body(exchange));
        checks.add(form);
        Map<String, Object> item = paid.get(form.get("order"));
        Map<String, Object> answer = new LinkedHashMap<>();
        if (item == null) {
            answer.put("code", 404);
            answer.put("msg", "order " + form.get("order") + " is not paid");
        } else if (!item.get("product_id").equals(form.get("product_id")) || !item.get("amount").equals(form.get("amount"))) {
            answer.put("code", 409);
            answer.put("msg", "order " + form.get("order") + " was paid for another product or amount");
        } else {
            answer.put("code", 200);
            answer.put("msg", "ok");
            answer.put("data", item);
        }
        StandInServer.json(exchange, gson.toJson(answer));
    }
}
