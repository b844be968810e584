// Reward calls of the stand-in backend: offers, rewards, receipt redeem, lucky draw (JSON and the
// HTML game page), frequency programmes, activity (share links, gifts, history) and the inbox.
package stubserver;

import static stubserver.BackendServer.data;
import static stubserver.BackendServer.err;
import static stubserver.State.o;
import static stubserver.State.objects;
import static stubserver.State.put;

import org.json.JSONArray;
import org.json.JSONObject;

import java.time.LocalDate;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

final class Rewards {

    private final State st;

    Rewards(State st) {
        this.st = st;
    }

    void routes(BackendServer s) {
        s.route("GET,POST", "/api/v1/mx1/offer.json", this::offers);
        s.route("GET,POST", "/api/v1/mx1/reward/(\\d+)\\.json", r -> {
            st.auth(r);
            JSONObject reward = st.rewards.get(Long.parseLong(r.id()));
            if (reward == null) throw err(404, "There is no reward " + r.id() + ".");
            return data(st.rewardJson(reward));
        });
        s.route("POST", "/api/v1/mx1/redeem.json", this::redeem);
        s.route("POST", "/api/v1/mx1/lottery.json", this::draw);
        s.route("GET", "/mx1/lottery", this::game);
        s.route("GET,POST", "/api/v1/mx1/frequency.json", this::programmes);
        s.route("GET,PUT,POST", "/api/v1/mx1/frequency/([^/]+)\\.json", this::favourite);
        s.route("GET,POST", "/api/v1/mx1/activity.json", this::activity);
        s.route("GET,POST", "/api/v1/mx1/message.json", this::messages);
    }

    private Object offers(BackendServer.Req r) throws Exception {
        long id = st.auth(r);
        List<JSONObject> list = st.offers(id);
        if (r.num("sort", 2) == 1) list.sort(Comparator.comparingLong(j -> j.optLong("expire")));
        else list.sort(Comparator.comparingLong((JSONObject j) -> j.optLong("create")).reversed());
        return data(new JSONArray(list));
    }

    private void record(long memberId, String type, long brandId, long storeId, JSONObject crm) {
        st.records.computeIfAbsent(memberId, k -> new ArrayList<>())
                .add(0, o("type", type, "create", State.now(), "brandId", brandId, "storeId", storeId, "crm", crm));
    }

    /** A scanned receipt: recorded once as spending, giving draw chances and programme progress. */
    private Object redeem(BackendServer.Req r) throws Exception {
        long id = st.auth(r);
        for (String k : new String[]{"branch", "invoice", "business", "close", "amount"}) {
            if (!r.has(k)) throw err(400, "The receipt code has no " + k + ". Please scan the code on your receipt.");
        }
        JSONObject store = st.stores.get(r.num("branch", -1));
        if (store == null || store.optBoolean("hidden")) throw err(400, "Branch " + r.str("branch") + " is not one of our stores.");
        double amount = r.dbl("amount", 0);
        if (amount <= 0) throw err(400, "The receipt amount is not valid.");
        String biz = r.str("business").trim();
        LocalDate day;
        try {
            day = biz.matches("\\d{8}") ? LocalDate.parse(biz.substring(0, 4) + "-" + biz.substring(4, 6) + "-" + biz.substring(6))
                    : LocalDate.parse(biz.substring(0, 10));
        } catch (DateTimeParseException | StringIndexOutOfBoundsException e) {
            throw err(400, "The receipt date " + biz + " is not valid.");
        }
        long age = ChronoUnit.DAYS.between(day, LocalDate.now(State.HK));
        if (age < 0 || age > 30) throw err(400, "Receipts can be recorded within 30 days of the visit.");
        String key = store.optLong("id") + "/" + r.str("invoice").trim() + "/" + day;
        if (!st.receipts.add(key)) throw err(400, "This receipt has already been recorded.");
        JSONObject m = st.member(id);
        double unit = st.seed.optJSONObject("lottery").optDouble("unit", 200);
        double target = m.optDouble("lotteryTarget", 0) + amount;
        int chances = (int) Math.floor(target / unit);
        put(m, "lotteryTarget", target - chances * unit);
        put(m, "lotteryBalance", m.optInt("lotteryBalance") + chances);
        record(id, "sales", store.optLong("brandId"), store.optLong("id"), o("Remarks", "Receipt " + r.str("invoice"), "Status", "Pending",
                "Total_Spending", amount, "Eligible_Amount", amount));
        for (JSONObject p : objects(st.seed.optJSONArray("frequency"))) {
            if (p.optLong("brandId") != store.optLong("brandId") || p.optInt("from") > 0 || p.optInt("to") < 0) continue;
            JSONObject mine = st.freq.get(id).get(p.optString("guid"));
            boolean spending = "01".equals(p.optString("mode"));
            double add = spending ? amount : 1;
            put(mine, "progress", Math.min(p.optDouble("max", 0), mine.optDouble("progress", 0) + add));
            record(id, "freq", store.optLong("brandId"), store.optLong("id"), o("Remarks", p.optString("title") + (spending ? ": $"
                    + java.math.BigDecimal.valueOf(amount).stripTrailingZeros().toPlainString() : ": 1 stamp"),
                    "Status", "Done", "Total_Spending", amount, "Eligible_Amount", add));
        }
        st.log(id, "Recorded a receipt of $" + java.math.BigDecimal.valueOf(amount).stripTrailingZeros().toPlainString()
                + " at " + store.optString("name"));
        return data(o("branch", store.optLong("id"), "invoice", r.str("invoice"), "amount", amount, "chancesAdded", chances,
                "lotteryBalance", m.optInt("lotteryBalance"), "lotteryTarget", m.optDouble("lotteryTarget", 0)));
    }

    private JSONObject pool(String poolId) {
        List<JSONObject> pools = objects(st.seed.optJSONArray("pools"));
        for (JSONObject p : pools) if (p.optString("poolID").equals(poolId)) return p;
        if (poolId == null || poolId.isEmpty()) return pools.get(0);
        throw err(400, "There is no prize pool " + poolId + ".");
    }

    /** count draws from a pool, each spending one chance and issuing an offer. */
    private Object draw(BackendServer.Req r) throws Exception {
        long id = st.auth(r);
        long count = r.num("count", 1);
        if (count < 1 || count > 5) throw err(400, "You can draw 1 to 5 times at once.");
        JSONObject pool = pool(r.str("poolId"));
        if (count > 1 && !"Y".equalsIgnoreCase(pool.optString("draw5"))) {
            throw err(400, pool.optString("poolName") + " allows single draws only.");
        }
        JSONObject m = st.member(id);
        if (m.optInt("lotteryBalance") < count) {
            throw err(400, "You have " + m.optInt("lotteryBalance") + " draw chance(s) left.");
        }
        JSONArray won = new JSONArray();
        JSONArray ids = pool.optJSONArray("rewards");
        for (int i = 0; i < count; i++) {
            JSONObject reward = st.rewards.get(ids.optLong(st.random.nextInt(ids.length())));
            JSONObject off = st.newOffer(id, reward.optLong("id"), "lottery", reward.optInt("days", 30));
            won.put(st.offerJson(off));
            record(id, "rewards", reward.optLong("brandId"), 0, o("Remarks", reward.optString("name"), "Status", "Issued"));
        }
        put(m, "lotteryBalance", m.optInt("lotteryBalance") - (int) count);
        st.log(id, "Lucky draw: " + count + " draw(s) from " + pool.optString("poolName"));
        return o("offers", won, "data", o("balance", m.optInt("lotteryBalance"), "poolID", pool.optString("poolID")));
    }

    /** The lucky draw page of the WebView: shake() draws through lottery.json and hands {offers} to Caller.onDone. */
    private Object game(BackendServer.Req r) throws Exception {
        long id = st.auth(r);
        long count = r.num("count", 1);
        JSONObject pool = pool(r.str("poolId"));
        JSONObject m = st.member(id);
        String form = "count=" + count + "&poolId=" + pool.optString("poolID");
        String script = "<script>var playing=true;"
                + "function callAndroid(s){if(window.Caller){window.Caller.onDone(s);}else{document.getElementById('out').textContent=s;}}"
                + "function shake(){if(!playing)return;var x=new XMLHttpRequest();"
                + "x.open('POST','/api/v1/mx1/lottery.json?sid=" + r.sid() + "&locale=zh');"
                + "x.setRequestHeader('Content-Type','application/x-www-form-urlencoded');"
                + "x.onload=function(){if(x.status==200){playing=false;var o=JSON.parse(x.responseText);"
                + "callAndroid(JSON.stringify({offers:o.offers}));}else{document.getElementById('out').textContent=x.responseText;}};"
                + "x.send('" + form + "');}</script>";
        return new BackendServer.Html(State.html("Lucky draw", "<p>" + State.esc(pool.optString("poolName")) + ": " + count
                + " draw(s). You have " + m.optInt("lotteryBalance") + " chance(s).</p>"
                + "<p>Shake your phone or tap the button.</p><p><button onclick=\"shake()\">Draw</button></p>"
                + "<p id=\"out\"></p>" + script));
    }

    private Object programmes(BackendServer.Req r) throws Exception {
        long id = st.auth(r);
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject p : objects(st.seed.optJSONArray("frequency"))) list.add(st.frequencyJson(id, p));
        long sort = r.num("sort", 1);
        if (sort == 2) list.sort(Comparator.comparing(j -> j.optString("EndDate")));
        else if (sort == 3) list.sort(Comparator.comparing(j -> "Y".equals(j.optString("FavStatus")) ? 0 : 1));
        else list.sort(Comparator.comparing((JSONObject j) -> j.optString("StartDate")).reversed());
        return data(new JSONArray(list));
    }

    private Object favourite(BackendServer.Req r) throws Exception {
        long id = st.auth(r);
        JSONObject programme = null;
        for (JSONObject p : objects(st.seed.optJSONArray("frequency"))) if (p.optString("guid").equals(r.id())) programme = p;
        if (programme == null) throw err(404, "There is no programme " + r.id() + ".");
        if (r.has("favorite")) {
            String v = r.str("favorite").trim().toLowerCase();
            if (!v.matches("true|false|y|n")) throw err(400, "The field \"favorite\" must be true or false.");
            put(st.freq.get(id).get(r.id()), "fav", v.equals("true") || v.equals("y"));
        } else if (!"GET".equals(r.method)) {
            throw err(400, "The field \"favorite\" is missing.");
        }
        return data(st.frequencyJson(id, programme));
    }

    private Object activity(BackendServer.Req r) throws Exception {
        long id = st.auth(r);
        String action = r.str("action", "");
        switch (action) {
            case "":
                return history(id, r.str("type", ""));
            case "gift": {
                JSONObject off = st.offers.get(r.need("offerId"));
                if (off == null || off.optLong("memberId") != id || off.optBoolean("used") || off.optLong("expire") < State.now()) {
                    throw err(404, "This reward is no longer in your account.");
                }
                if (!st.rewards.get(off.optLong("rewardId")).optBoolean("transferable")) throw err(400, "This reward cannot be given away.");
                String key = st.token(16);
                st.shares.put(key, o("type", "gift", "id", off.optString("id"), "memberId", id, "title", r.str("title")));
                return data(o("link", st.base + "/mx1/offer/gift?key=" + key, "key", key));
            }
            case "referral": {
                String code = st.member(id).optString("referralCode");
                return data(o("link", st.base + "/mx1/referral?code=" + code, "code", code));
            }
            case "store": {
                JSONObject store = st.store(r.num("storeId", 0));
                String key = st.token(16);
                st.shares.put(key, o("type", "store", "id", store.optLong("id"), "memberId", id, "title", r.str("title")));
                return data(o("link", st.base + "/mx1/store?storeId=" + store.optLong("id") + "&key=" + key, "storeId", store.optLong("id"), "key", key));
            }
            case "gifted":
                return receiveGift(id, r.need("key"));
            default:
                throw err(400, "The action \"" + action + "\" is not known.");
        }
    }

    private Object receiveGift(long id, String key) throws Exception {
        JSONObject share = st.shares.get(key);
        if (share == null || !"gift".equals(share.optString("type"))) throw err(404, "This gift link is not valid.");
        long sender = share.optLong("memberId");
        if (sender == id) throw err(400, "You cannot accept your own gift.");
        JSONObject off = st.offers.get(share.optString("id"));
        if (share.has("receiver") || off.optLong("memberId") != sender || off.optBoolean("used")) {
            throw err(404, "This gift has already been received or used.");
        }
        put(off, "memberId", id);
        put(off, "type", "gift");
        put(off, "update", State.now());
        put(share, "receiver", id);
        String name = st.rewards.get(off.optLong("rewardId")).optString("name");
        st.log(id, "Received a gift: " + name);
        st.log(sender, "Gave away a reward: " + name);
        return o("data", o("sender", st.memberBrief(sender)), "offer", st.offerJson(off));
    }

    private Object history(long id, String type) throws Exception {
        JSONArray list = new JSONArray();
        if (type.isEmpty()) {
            for (JSONObject e : st.log.getOrDefault(id, List.of())) list.put(e);
            return data(list);
        }
        if (!type.matches("rewards|freq|sales")) throw err(400, "The type \"" + type + "\" is not known.");
        for (JSONObject rec : st.records.getOrDefault(id, List.of())) {
            if (!type.equals(rec.optString("type"))) continue;
            JSONObject store = st.stores.get(rec.optLong("storeId"));
            list.put(o("type", type, "create", rec.optLong("create"), "brand", st.brandBrief(rec.optLong("brandId")),
                    "store", store == null ? null : st.storeJson(store, false), "location", store == null ? null : st.location(store),
                    "crm", rec.optJSONObject("crm")));
        }
        return data(list);
    }

    private Object messages(BackendServer.Req r) throws Exception {
        long id = st.auth(r);
        List<JSONObject> inbox = st.messages.computeIfAbsent(id, k -> new ArrayList<>());
        if ("delete".equalsIgnoreCase(r.str("method", ""))) {
            List<String> ids = List.of(r.need("ids").split("\\s*,\\s*"));
            int before = inbox.size();
            inbox.removeIf(msg -> ids.contains(msg.optString("id")));
            return data(o("deleted", before - inbox.size(), "remaining", inbox.size()));
        }
        JSONArray list = new JSONArray();
        for (JSONObject msg : inbox) list.put(st.messageJson(msg));
        return data(list);
    }
}
