// Stand-in for the SDK's pay server (POST /api/pay/payTypes, /api/pay/orderCreate on the pay
// domain and on the union-pay domain (UNION below the server's URL), /api/pay/postback), and for
// the H5 cashier page a WeChat H5 order links to. The operator configures each game's pay ways;
// orders are made from the request (the user, price and pay way checked) and stay unpaid until the
// pay provider's notice (markPaid) arrives; the QR codes of code-pay orders are real QR images.
package standin;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.sun.net.httpserver.HttpExchange;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

public final class PayPaths implements StandInServer.Paths {
    /** The path of the union-pay domain below the server's URL. */
    public static final String UNION = "/union";
    private static final List<Integer> DEFAULT_WAYS = Arrays.asList(1, 2, 12, 5, 6, 22, 24);
    private static final Map<Integer, String> NAMES = new HashMap<>();

    static {
        NAMES.put(1, "支付宝");
        NAMES.put(2, "微信");
        NAMES.put(5, "现在支付");
        NAMES.put(6, "现在支付小程序");
        NAMES.put(12, "花呗");
        NAMES.put(22, "银联支付宝");
        NAMES.put(24, "银联微信");
    }

    /** One order as the server keeps it. */
    public static final class Order {
        public final String orderNo;
        public final Map<String, String> request;
        /** Made through the union-pay domain. */
        public final boolean union;
        boolean paid;

        Order(String orderNo, Map<String, String> request, boolean union) {
            this.orderNo = orderNo;
            this.request = request;
            this.union = union;
        }
    }

    private final Map<String, List<Integer>> ways = new HashMap<>();
    private final Map<String, Order> orders = new LinkedHashMap<>();
    private int codeSeconds = 300;
    private int seq;
    private String url;

    @Override
    public void register(StandInServer server) {
        url = server.url();
        server.handle("/api/pay/payTypes", this::payTypes);
        server.handle("/api/pay/orderCreate", e -> create(e, false));
        server.handle(UNION + "/api/pay/orderCreate", e -> create(e, true));
        server.handle("/api/pay/postback", this::postback);
        server.handle("/pay/h5", this::page);
    }

    /** The operator opens these pay ways for the game (by default 1, 2, 12, 5, 6, 22 and 24). */
    public synchronized void setPayWays(String gameId, Integer... payWays) {
        ways.put(gameId, Arrays.asList(payWays));
    }

    /** How long the QR code of a code-pay order is valid. */
    public synchronized void setCodeSeconds(int seconds) {
        codeSeconds = seconds;
    }

    /** The pay provider's notice that the order was paid; false for an unknown order. */
    public synchronized boolean markPaid(String orderNo) {
        Order o = orders.get(orderNo);
        if (o != null) {
            o.paid = true;
        }
        return o != null;
    }

    public synchronized Order order(String orderNo) {
        return orders.get(orderNo);
    }

    private List<Integer> ways(String gameId) {
        return ways.getOrDefault(String.valueOf(gameId), DEFAULT_WAYS);
    }

    private static boolean validPrice(String price) {
        try {
            return new BigDecimal(price).signum() > 0;
        } catch (RuntimeException e) {
            return false;
        }
    }

    private synchronized void payTypes(HttpExchange exchange) throws IOException {
        Map<String, String> form = StandInServer.form(StandInServer.body(exchange));
        if (!validPrice(form.get("price"))) {
            StandInServer.answer(exchange, 400, "invalid price", null);
            return;
        }
        List<Map<String, Object>> list = new ArrayList<>();
        for (int way : ways(form.get("game_id"))) {
            Map<String, Object> item = new LinkedHashMap<>();
            item.put("pay_type", way);
            item.put("name", NAMES.get(way));
            list.add(item);
        }
        StandInServer.answer(exchange, 200, "ok", list);
    }

    private synchronized void create(HttpExchange exchange, boolean union) throws IOException {
        Map<String, String> form = StandInServer.form(StandInServer.body(exchange));
        boolean code = "1".equals(form.get("is_code_img"));
        int way;
        try {
            way = Integer.parseInt(form.get("pay_way"));
        } catch (RuntimeException e) {
            way = 0;
        }
        // code pay: 3 is Alipay's code, 4 WeChat's; each needs its app way open
        int needed = code ? (way == 3 ? 1 : way == 4 ? 2 : 0) : way;
        if (isEmpty(form.get("uid"))) {
            StandInServer.answer(exchange, 401, "not logged in", null);
        } else if (!validPrice(form.get("price"))) {
            StandInServer.answer(exchange, 400, "invalid price", null);
        } else if (!ways(form.get("game_id")).contains(needed)) {
            StandInServer.answer(exchange, 400, "pay way " + way + " is not open", null);
        } else if (union != (way == 22 || way == 24)) {
            StandInServer.answer(exchange, 400, "pay way " + way + " is not served on this domain", null);
        } else {
            String no = String.format("GM%d%04d", System.currentTimeMillis(), ++seq);
            orders.put(no, new Order(no, form, union));
            String page = url + "/pay/h5?order_no=" + no;
            Map<String, Object> data = new LinkedHashMap<>();
            data.put("order_no", no);
            data.put("ext", String.valueOf(form.getOrDefault("trade_no", "")));
            if (code) {
                data.put("qr_img", "data:image/png;base64," + qrPng(page));
                data.put("expire_time", codeSeconds);
            } else if (way == 2) {
                data.put("MWeb_url", page);
                data.put("referer", url);
            } else if (way == 24) {
                data.put("order", page);
            } else {
                data.put("order", "order_no=" + no + "&amount=" + form.get("price") + "&subject="
                        + URLEncoder.encode(String.valueOf(form.get("props_name")), StandardCharsets.UTF_8));
            }
            StandInServer.answer(exchange, 200, "ok", data);
        }
    }

    private synchronized void postback(HttpExchange exchange) throws IOException {
        Order o = orders.get(StandInServer.form(StandInServer.body(exchange)).get("order_no"));
        if (o == null) {
            StandInServer.answer(exchange, 404, "order not found", null);
            return;
        }
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("order_no", o.orderNo);
        data.put("status", o.paid ? "success" : "fail");
        StandInServer.answer(exchange, 200, "ok", data);
    }

    /** The H5 cashier: a link into the paying app, which pays nothing here. */
    private synchronized void page(HttpExchange exchange) throws IOException {
        String no = StandInServer.form(exchange.getRequestURI().getRawQuery()).get("order_no");
        Order o = orders.get(no);
        if (o == null) {
            StandInServer.send(exchange, 404, "text/plain", new byte[0]);
            return;
        }
        String html = "<html><body><a href=\"weixin://wap/pay?order_no=" + no + "\">" + o.request.get("price")
                + "</a></body></html>";
        StandInServer.send(exchange, 200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
    }

    private static boolean isEmpty(String s) {
        return s == null || s.isEmpty() || "null".equals(s);
    }

    private static String qrPng(String text) throws IOException {
        try {
            BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 180, 180);
            BufferedImage img = new BufferedImage(m.getWidth(), m.getHeight(), BufferedImage.TYPE_INT_RGB);
            for (int y = 0; y < m.getHeight(); y++) {
                for (int x = 0; x < m.getWidth(); x++) {
                    img.setRGB(x, y, m.get(x, y) ? 0x000000 : 0xFFFFFF);
                }
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(img, "png", out);
            return Base64.getEncoder().encodeToString(out.toByteArray());
        } catch (WriterException e) {
            throw new IOException(e);
        }
    }

}
