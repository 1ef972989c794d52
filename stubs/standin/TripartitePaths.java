// Stand-in for the pay backend's order-status check that the attribution module calls (POST
// /api/pay/orderStatus): the game's server pushes each order it delivered (what was bought, for how
// much); checking a pushed order answers that, an unknown order or one of another product or
// amount is refused. Each check is kept, for a run to read back.
package standin;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class TripartitePaths implements StandInServer.Paths {
    private final Gson gson = new Gson();
    private final Map<String, Map<String, Object>> pushed = new HashMap<>();
    private final List<Map<String, String>> checks = new ArrayList<>();

    @Override
    public void register(StandInServer server) {
        server.handle("/api/pay/orderStatus", this::status);
    }

    /** The game delivered a product paid with amount (whole yuan); actionType 1 marks a TikTok key action. */
    public synchronized void push(String order, String productType, String productName, String productId,
                                  String channel, int amount, int actionType) {
        Map<String, Object> item = new LinkedHashMap<>();
        item.put("product_type", productType);
        item.put("product_name", productName);
        item.put("product_id", productId);
        item.put("order", order);
        item.put("payment_channel", channel);
        item.put("amount", String.valueOf(amount));
        item.put("action_type", actionType);
        pushed.put(order, item);
    }

    public synchronized List<Map<String, String>> checks() {
        return new ArrayList<>(checks);
    }

    private synchronized void status(HttpExchange exchange) throws IOException {
        Map<String, String> form = StandInServer.form(StandInServer.body(exchange));
        checks.add(form);
        Map<String, Object> item = pushed.get(form.get("order"));
        Map<String, Object> answer = new LinkedHashMap<>();
        if (item == null) {
            answer.put("code", 404);
            answer.put("msg", "order " + form.get("order") + " was not delivered");
        } else if (!item.get("product_id").equals(form.get("product_id")) || !sameAmount(item.get("amount"), form.get("amount"))) {
            answer.put("code", 409);
            answer.put("msg", "order " + form.get("order") + " was paid for another product or amount");
        } else {
            answer.put("code", 200);
            answer.put("msg", "ok");
            answer.put("data", item);
        }
        StandInServer.json(exchange, gson.toJson(answer));
    }

    private static boolean sameAmount(Object pushed, String asked) {
        try {
            return new BigDecimal(String.valueOf(pushed)).compareTo(new BigDecimal(asked)) == 0;
        } catch (RuntimeException e) {
            return false;
        }
    }
}
