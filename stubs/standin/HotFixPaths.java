// Stand-in for the hot-fix backend: the OpenAPI "latest SDK fix version" query and the file
// server that hands out patch packages. Patches are published into its state (as an upload to
// the real backend would do) and every answer is computed from that state and the request.
package standin;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public final class HotFixPaths implements StandInServer.Paths {

    /** One published patch package and the metadata its uploader declared. */
    public static final class Patch {
        final int id;
        final String model, sdkVersion, fixVersion, md5;
        final long sdkVersionCode, fixVersionCode;
        final byte[] zip;

        Patch(int id, String model, String sdkVersion, long sdkVersionCode, String fixVersion, long fixVersionCode, byte[] zip, String md5) {
            this.id = id;
            this.model = model;
            this.sdkVersion = sdkVersion;
            this.sdkVersionCode = sdkVersionCode;
            this.fixVersion = fixVersion;
            this.fixVersionCode = fixVersionCode;
            this.zip = zip;
            this.md5 = md5;
        }
    }

    public final List<Patch> patches = new CopyOnWriteArrayList<>();
    public volatile int downloads;
    private StandInServer server;

    @Override
    public void register(StandInServer server) {
        this.server = server;
        server.handle("/openapi/sdk/latestFixVersion", this::latest);
        server.handle("/patch/", this::file);
    }

    /** Publishes a patch package for one SDK model and version with the MD5 its uploader declared. */
    public void publish(String model, String sdkVersion, long sdkVersionCode, String fixVersion, long fixVersionCode, byte[] zip, String md5) {
        patches.add(new Patch(patches.size() + 1, model, sdkVersion, sdkVersionCode, fixVersion, fixVersionCode, zip, md5));
    }

    void latest(HttpExchange exchange) throws IOException {
        try {
            answerLatest(exchange);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private void answerLatest(HttpExchange exchange) throws IOException, JSONException {
        String body = StandInServer.body(exchange);
        Map<String, String> query = StandInServer.form(exchange.getRequestURI().getRawQuery());
        query.putAll(StandInServer.form(body.startsWith("{") ? "" : body));
        JSONObject json = body.startsWith("{") ? new JSONObject(body) : new JSONObject(query);
        String model = json.optString("sdkModelName");
        if (model.isEmpty() || !json.has("sdkVersionCode")) {
            StandInServer.send(exchange, 400, "application/json", "{\"code\":400,\"message\":\"sdkModelName and sdkVersionCode are required\"}".getBytes(StandardCharsets.UTF_8));
            return;
        }
        long versionCode = json.optLong("sdkVersionCode");
        long current = json.optLong("sdkFixVersionCode", 0);
        Patch best = null;
        for (Patch p : patches) {
            if (p.model.equals(model) && p.sdkVersionCode == versionCode && p.fixVersionCode > current
                    && (best == null || p.fixVersionCode > best.fixVersionCode)) {
                best = p;
            }
        }
        JSONObject answer = new JSONObject().put("code", 0).put("message", "success");
        if (best != null) {
            answer.put("data", new JSONObject()
                    .put("fkExtBizFileConfigId", best.id)
                    .put("sdkVersion", best.sdkVersion)
                    .put("sdkVersionCode", best.sdkVersionCode)
                    .put("newSdkFixVersion", best.fixVersion)
                    .put("newSdkFixVersionCode", best.fixVersionCode)
                    .put("packageMd5", best.md5)
                    .put("packageUrl", server.url() + "/patch/" + best.id + ".zip"));
        }
        StandInServer.json(exchange, answer.toString());
    }

    private void file(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring("/patch/".length());
        for (Patch p : patches) {
            if (name.equals(p.id + ".zip")) {
                downloads++;
                StandInServer.send(exchange, 200, "application/zip", p.zip);
                return;
            }
        }
        StandInServer.send(exchange, 404, "text/plain", ("no patch " + name).getBytes(StandardCharsets.UTF_8));
    }
}
