// Local replacement, written from the app's callers (com.calnetia.zhuoyi screens, util/ApiUrlHelper,
// util/CalneTiaJsonObjectRequest): the app's REST backend under /api/, the images and uploads its
// replies point at, the banner pages, and the phone-number carrier lookup. The state starts from
// seed.json and lives as long as the process.
package localserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;

import javax.imageio.ImageIO;

final class ApiServer {

    /** errorCode of an unknown or expired session (util/SessionUtil). */
    static final int SESSION_INVALID = -10;
    static final int BAD_REQUEST = 1;
    static final int DENIED = 2;
    static final int INSUFFICIENT_BALANCE = 3;
    static final int NOT_FOUND = 4;

    private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("yyyy-MM-dd");
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private static final DateTimeFormatter ORDER_TIME = DateTimeFormatter.ofPattern("yyyyMMddHHmmss");
    private static final String WECHAT_KEY = "local-wechat-key";

    private final Gson gson = new GsonBuilder().serializeNulls().create();
    private final JsonObject seed;
    /** Images are stamped with the start, to the second, as their Last-Modified. */
    private final long startedAt = System.currentTimeMillis() / 1000 * 1000;

    private final Map<String, Account> accounts = new LinkedHashMap<>();
    private final Map<String, String> sessions = new HashMap<>();
    private final Map<String, Product> products = new LinkedHashMap<>();
    private final Map<String, Card> cards = new HashMap<>();
    private final Map<String, byte[]> uploads = new HashMap<>();
    private final Map<String, byte[]> images = new HashMap<>();
    private final Map<String, Endpoint> endpoints = new HashMap<>();
    private final Set<String> publicEndpoints = new HashSet<>();
    private final List<JsonObject> simOrders = new ArrayList<>();
    private final Random random = new Random();
    private int sequence = 1000;

    private interface Endpoint {
        JsonObject handle(Call call) throws Failure;
    }

    /** A refused request: errorCode and msg of the reply. */
    static final class Failure extends Exception {
        final int code;

        Failure(int code, String msg) {
            super(msg);
            this.code = code;
        }
    }

    private static final class Call {
        Map<String, String> params;
        Account account;
        String base;
        String token;

        String param(String name) throws Failure {
            String value = params.get(name);
            if (value == null || value.trim().isEmpty()) {
                throw new Failure(BAD_REQUEST, "缺少参数 " + name);
            }
            return value.trim();
        }

        String optional(String name) {
            String value = params.get(name);
            return value == null ? "" : value.trim();
        }
    }

    static final class Account {
        String phone;
        /** Upper-case hex MD5 of the password. */
        String password;
        BigDecimal balance;
        int sex;
        String firstName, lastName, englishFirstName, englishLastName, avatarUrl;
        Cert[] certs = new Cert[3];
        JsonArray forwarding = new JsonArray();
        final List<Plan> plans = new ArrayList<>();
        final List<Bill> buys = new ArrayList<>();
        final List<RecordBill> bills = new ArrayList<>();
        final List<Charge> charges = new ArrayList<>();
        final List<Transfer> transfers = new ArrayList<>();
        final List<JsonObject> invoices = new ArrayList<>();
        final List<JsonObject> feedback = new ArrayList<>();
        final List<JsonObject> calls = new ArrayList<>();
        final Set<String> callSessions = new HashSet<>();
        final List<JsonObject> orders = new ArrayList<>();
    }

    static final class Cert {
        String certNo, certEndDate, certPicUrl;
    }

    /** An owned plan, as the app's model.calnetia.Plan reads it. */
    static final class Plan {
        String code, icon, iconUrl, name, carrier, price, quantity, startEnd, endDate, startDate, desc, key;
        int status;
        String statusStr;
        int type;
        String apn, callInMinRemain, callOutMinRemain;
    }

    /** A purchase, as model.personal.Bill reads it; total is this server's. */
    static final class Bill {
        String id, name, carrier, iconUrl, price, quantity, startEnd;
        int status;
        String statusStr;
        int invoiced;
        transient BigDecimal total;
    }

    static final class RecordBill {
        String total, time, name;
    }

    static final class Charge {
        String time, typeName, amount, orderNo;
    }

    static final class Transfer {
        String time, type, amount, phone;
    }

    /** A plan on sale (model.market.Product) with this server's carrier, APN, validity and minutes. */
    static final class Product {
        String id, code, name, desc, iconUrl, price, originalPrice, sales;
        int quantity, type;
        transient String carrier, apn;
        transient int validDays, callInMin, callOutMin;
    }

    static final class Card {
        String code;
        BigDecimal amount;
        boolean used;
    }

    ApiServer(JsonObject seed) {
        this.seed = seed;
        for (JsonElement e : seed.getAsJsonArray("products")) {
            JsonObject o = e.getAsJsonObject();
            Product p = gson.fromJson(o, Product.class);
            if (p.iconUrl == null) {
                p.iconUrl = "/img/flag-" + p.code.toLowerCase(Locale.ROOT) + ".png";
            }
            p.carrier = text(o, "carrier");
            p.apn = text(o, "apn");
            p.validDays = o.has("validDays") ? o.get("validDays").getAsInt() : 1;
            p.callInMin = o.has("callInMin") ? o.get("callInMin").getAsInt() : 0;
            p.callOutMin = o.has("callOutMin") ? o.get("callOutMin").getAsInt() : 0;
            products.put(p.id, p);
        }
        for (JsonElement e : seed.getAsJsonArray("cards")) {
            Card card = new Card();
            card.code = e.getAsJsonObject().get("code").getAsString();
            card.amount = money(e.getAsJsonObject().get("amount").getAsString());
            cards.put(card.code, card);
        }
        LocalDateTime now = LocalDateTime.now();
        for (JsonElement e : seed.getAsJsonArray("accounts")) {
            JsonObject o = e.getAsJsonObject();
            Account a = new Account();
            a.phone = o.get("phone").getAsString();
            a.password = Http.md5Hex(o.get("password").getAsString()).toUpperCase(Locale.ROOT);
            a.balance = money(o.get("balance").getAsString());
            a.sex = o.get("sex").getAsInt();
            a.firstName = text(o, "firstName");
            a.lastName = text(o, "lastName");
            a.englishFirstName = text(o, "englishFirstName");
            a.englishLastName = text(o, "englishLastName");
            Cert[] certs = gson.fromJson(o.get("certs"), Cert[].class);
            System.arraycopy(certs, 0, a.certs, 0, Math.min(3, certs.length));
            a.forwarding = o.getAsJsonArray("forwarding");
            for (JsonElement c : o.getAsJsonArray("charges")) {
                JsonObject co = c.getAsJsonObject();
                addCharge(a, now.minusDays(co.get("daysAgo").getAsInt()), co.get("typeName").getAsString(),
                        money(co.get("amount").getAsString()));
            }
            for (JsonElement b : o.getAsJsonArray("purchases")) {
                JsonObject bo = b.getAsJsonObject();
                LocalDate start = LocalDate.now().plusDays(bo.get("startOffset").getAsInt());
                purchase(a, products.get(bo.get("product").getAsString()), bo.get("quantity").getAsInt(), start,
                        now.minusDays(Math.max(1, -bo.get("startOffset").getAsInt())));
            }
            accounts.put(a.phone, a);
        }

        publicEndpoint("login", this::login);
        publicEndpoint("getInitInfo", this::initInfo);
        publicEndpoint("getAreaList", this::areaList);
        publicEndpoint("getVoiceAreaList", this::voiceAreaList);
        publicEndpoint("getProductList", this::productList);
        endpoints.put("logout", this::logout);
        endpoints.put("getAccountInfo", this::accountInfo);
        endpoints.put("getInfo", this::info);
        endpoints.put("updateInfo", this::updateInfo);
        endpoints.put("updateAvatar", this::updateAvatar);
        endpoints.put("getCertInfo", this::certInfo);
        endpoints.put("updateCertInfo", this::updateCertInfo);
        endpoints.put("updatePassword", this::updatePassword);
        endpoints.put("recharge", this::recharge);
        endpoints.put("transfer", this::transfer);
        endpoints.put("getBillRecord", c -> list(byTime(c.account.bills, r -> r.time)));
        endpoints.put("getChargeRecord", c -> list(byTime(c.account.charges, r -> r.time)));
        endpoints.put("getTransferRecord", c -> list(byTime(c.account.transfers, r -> r.time)));
        endpoints.put("buy", this::buy);
        endpoints.put("getBuyRecord", this::buyRecord);
        endpoints.put("getInvoiceInfo", this::invoiceInfo);
        endpoints.put("applyInvoice", this::applyInvoice);
        endpoints.put("feedback", this::feedback);
        endpoints.put("postCall", this::postCall);
        endpoints.put("m800CallOutValid", this::callOutValid);
        endpoints.put("getPackageList", this::packageList);
        endpoints.put("buyDH", this::buyTopUp);
        endpoints.put("buyCard", this::buyCard);
    }

    void register(HttpServer server) {
        server.createContext("/api/", this::api);
        server.createContext("/img/", this::image);
        server.createContext("/files/", this::upload);
        server.createContext("/pages/", this::page);
        server.createContext("/apistore/mobilephoneservice/mobilephone", this::carrierLookup);
    }

    private void publicEndpoint(String name, Endpoint endpoint) {
        endpoints.put(name, endpoint);
        publicEndpoints.add(name);
    }

    // ---------------------------------------------------------------------------------- transport

    private void api(HttpExchange exchange) throws IOException {
        try {
            String name = exchange.getRequestURI().getPath().substring("/api/".length());
            Endpoint endpoint = endpoints.get(name);
            if (endpoint == null) {
                Http.sendJson(exchange, 404, reply(NOT_FOUND, "接口不存在").toString());
                return;
            }
            Call call = new Call();
            call.params = Http.params(exchange, Http.body(exchange));
            call.base = Http.baseUrl(exchange);
            call.token = exchange.getRequestHeaders().getFirst("token");
            JsonObject reply;
            synchronized (this) {
                try {
                    try {
                        call.account = sessionAccount(call.token, exchange.getRequestHeaders().getFirst("uid"));
                    } catch (Failure f) {
                        // The open endpoints answer whatever the session.
                        if (!publicEndpoints.contains(name)) {
                            throw f;
                        }
                    }
                    if (call.account == null && !publicEndpoints.contains(name)) {
                        throw new Failure(SESSION_INVALID, "登录已失效，请重新登录");
                    }
                    reply = endpoint.handle(call);
                } catch (Failure f) {
                    reply = reply(f.code, f.getMessage());
                }
            }
            Http.sendJson(exchange, 200, reply.toString());
        } catch (RuntimeException e) {
            e.printStackTrace();
            Http.sendJson(exchange, 500, reply(500, "服务器错误").toString());
        }
    }

    /**
     * The account of the token, or null without one. A token this server does not hold, or a uid
     * (MD5 of the phone, either case) of another account, is an invalid session.
     */
    private Account sessionAccount(String token, String uid) throws Failure {
        if (token == null || token.isEmpty()) {
            return null;
        }
        Account account = accounts.get(sessions.get(token));
        if (account == null || (uid != null && !uid.equalsIgnoreCase(Http.md5Hex(account.phone)))) {
            throw new Failure(SESSION_INVALID, "登录已失效，请重新登录");
        }
        return account;
    }

    private static JsonObject reply(int code, String msg) {
        JsonObject reply = new JsonObject();
        reply.addProperty("errorCode", code);
        reply.addProperty("msg", msg);
        return reply;
    }

    private static JsonObject ok(JsonObject entity) {
        JsonObject reply = reply(0, "success");
        reply.add("entity", entity);
        return reply;
    }

    private JsonObject list(List<?> entities) {
        JsonObject reply = reply(0, "success");
        reply.add("entities", gson.toJsonTree(entities));
        return reply;
    }

    /** Newest first; the times are "yyyy-MM-dd HH:mm:ss", so they sort as text. */
    private static <T> List<T> byTime(List<T> list, Function<T, String> time) {
        List<T> copy = newestFirst(list);
        copy.sort(Comparator.comparing(time).reversed());
        return copy;
    }

    private static <T> List<T> newestFirst(List<T> list) {
        List<T> copy = new ArrayList<>(list);
        Collections.reverse(copy);
        return copy;
    }

    // ---------------------------------------------------------------------------------- endpoints

    private JsonObject login(Call c) throws Failure {
        Account a = accounts.get(c.param("phone"));
        if (a == null) {
            throw new Failure(DENIED, "账号不存在");
        }
        if (!a.password.equalsIgnoreCase(c.param("password"))) {
            throw new Failure(DENIED, "密码错误");
        }
        String token = UUID.randomUUID().toString().replace("-", "");
        sessions.put(token, a.phone);
        JsonObject entity = new JsonObject();
        entity.addProperty("token", token);
        return ok(entity);
    }

    private JsonObject logout(Call c) {
        sessions.remove(c.token);
        return ok(new JsonObject());
    }

    private JsonObject initInfo(Call c) {
        JsonObject init = seed.getAsJsonObject("init");
        JsonObject entity = new JsonObject();
        entity.add("banners", banners(c, seed.getAsJsonArray("banners")));
        entity.add("sub_banners", banners(c, seed.getAsJsonArray("subBanners")));
        for (String url : new String[]{"gsfUrl", "gmsUrl", "vendingUrl", "androidUrl"}) {
            entity.addProperty(url, absolute(c, init.get(url).getAsString()));
        }
        entity.add("voip", init.get("voip"));
        entity.add("androidVer", init.get("androidVer"));
        entity.add("forceUpdate", init.get("forceUpdate"));
        entity.add("simPrice", init.get("simPrice"));
        return ok(entity);
    }

    private JsonArray banners(Call c, JsonArray seeded) {
        JsonArray banners = new JsonArray();
        for (JsonElement e : seeded) {
            JsonObject b = new JsonObject();
            b.addProperty("refUrl", absolute(c, e.getAsJsonObject().get("refUrl").getAsString()));
            b.addProperty("picUrl", absolute(c, e.getAsJsonObject().get("picUrl").getAsString()));
            b.addProperty("lastModifiedDate", startedAt);
            banners.add(b);
        }
        return banners;
    }

    private JsonObject areaList(Call c) {
        String stamp = TIME.format(LocalDateTime.ofInstant(Instant.ofEpochMilli(startedAt), ZoneOffset.systemDefault()));
        JsonArray areas = new JsonArray();
        for (JsonElement e : seed.getAsJsonArray("areas")) {
            JsonObject area = e.getAsJsonObject().deepCopy();
            String code = area.get("code").getAsString().toLowerCase(Locale.ROOT);
            area.addProperty("icon", absolute(c, "/img/flag-" + code + ".png"));
            area.addProperty("background", absolute(c, "/img/area-" + code + ".png"));
            area.addProperty("banner", absolute(c, "/img/area-" + code + "-banner.png"));
            area.addProperty("createTime", stamp);
            area.addProperty("updateTime", stamp);
            areas.add(area);
        }
        JsonObject reply = reply(0, "success");
        reply.add("entities", areas);
        return reply;
    }

    private JsonObject voiceAreaList(Call c) {
        JsonObject reply = reply(0, "success");
        reply.add("entities", seed.getAsJsonArray("voiceAreas"));
        return reply;
    }

    private JsonObject productList(Call c) throws Failure {
        String code = c.param("code");
        JsonArray list = new JsonArray();
        for (Product p : products.values()) {
            if (p.code.equalsIgnoreCase(code)) {
                JsonObject o = gson.toJsonTree(p).getAsJsonObject();
                o.addProperty("iconUrl", absolute(c, p.iconUrl));
                list.add(o);
            }
        }
        JsonObject reply = reply(0, "success");
        reply.add("entities", list);
        return reply;
    }

    private JsonObject accountInfo(Call c) {
        Account a = c.account;
        LocalDate today = LocalDate.now();
        JsonArray plans = new JsonArray();
        for (Plan p : newestFirst(a.plans)) {
            LocalDate start = LocalDate.parse(p.startDate, DAY);
            LocalDate end = LocalDate.parse(p.endDate, DAY);
            if (today.isBefore(start)) {
                p.status = 0;
                p.statusStr = "未生效";
            } else if (today.isAfter(end)) {
                p.status = 2;
                p.statusStr = "已过期";
            } else {
                p.status = 1;
                p.statusStr = "使用中";
            }
            JsonObject o = gson.toJsonTree(p).getAsJsonObject();
            o.addProperty("icon", absolute(c, p.icon));
            o.addProperty("iconUrl", absolute(c, p.iconUrl));
            plans.add(o);
        }
        JsonObject entity = new JsonObject();
        entity.add("plans", plans);
        entity.addProperty("balance", a.balance.toPlainString());
        entity.add("forwarding", a.forwarding);
        return ok(entity);
    }

    private JsonObject info(Call c) {
        Account a = c.account;
        JsonObject entity = new JsonObject();
        entity.addProperty("phone", a.phone);
        entity.addProperty("sex", a.sex);
        entity.addProperty("firstName", a.firstName);
        entity.addProperty("lastName", a.lastName);
        entity.addProperty("englishFirstName", a.englishFirstName);
        entity.addProperty("englishLastName", a.englishLastName);
        entity.addProperty("avatarUrl", a.avatarUrl);
        return ok(entity);
    }

    private JsonObject updateInfo(Call c) throws Failure {
        Account a = c.account;
        ownPhone(c, a);
        int sex;
        try {
            sex = Integer.parseInt(c.param("sex"));
        } catch (NumberFormatException e) {
            throw new Failure(BAD_REQUEST, "性别有误");
        }
        if (sex < 0 || sex > 2) {
            throw new Failure(BAD_REQUEST, "性别有误");
        }
        a.sex = sex;
        a.firstName = c.optional("firstName");
        a.lastName = c.optional("lastName");
        a.englishFirstName = c.optional("englishFirstName");
        a.englishLastName = c.optional("englishLastName");
        return ok(new JsonObject());
    }

    private JsonObject updateAvatar(Call c) throws Failure {
        Account a = c.account;
        a.avatarUrl = c.base + store("avatar-" + a.phone, image(c.param("data")));
        JsonObject entity = new JsonObject();
        entity.addProperty("avatarUrl", a.avatarUrl);
        return ok(entity);
    }

    private JsonObject certInfo(Call c) {
        return list(java.util.Arrays.asList(c.account.certs));
    }

    private JsonObject updateCertInfo(Call c) throws Failure {
        Account a = c.account;
        int type;
        try {
            type = Integer.parseInt(c.param("certType"));
        } catch (NumberFormatException e) {
            type = 0;
        }
        if (type < 1 || type > 3) {
            throw new Failure(BAD_REQUEST, "证件类型有误");
        }
        Cert cert = a.certs[type - 1] == null ? new Cert() : a.certs[type - 1];
        cert.certNo = c.param("certNo");
        cert.certEndDate = c.param("certEndDate");
        if (!c.optional("certPic").isEmpty()) {
            cert.certPicUrl = c.base + store("cert-" + a.phone + "-" + type, image(c.optional("certPic")));
        }
        a.certs[type - 1] = cert;
        return ok(new JsonObject());
    }

    private JsonObject updatePassword(Call c) throws Failure {
        Account a = c.account;
        ownPhone(c, a);
        if (!a.password.equalsIgnoreCase(c.param("oldPassword"))) {
            throw new Failure(DENIED, "原密码错误");
        }
        String next = c.param("newPassword");
        if (!next.matches("[0-9a-fA-F]{32}")) {
            throw new Failure(BAD_REQUEST, "新密码有误");
        }
        a.password = next.toUpperCase(Locale.ROOT);
        return ok(new JsonObject());
    }

    /**
     * type 0 redeems a top-up card. Types 1 (Alipay), 2 (WeChat) and 3 (UnionPay) open an unpaid
     * order and return what the app hands to that payment SDK; the balance changes only on payment.
     */
    private JsonObject recharge(Call c) throws Failure {
        Account a = c.account;
        String type = c.param("type");
        if (type.equals("0")) {
            String code = c.param("code");
            if (!code.matches("[0-9]{16}")) {
                throw new Failure(BAD_REQUEST, "充值卡密码格式错误");
            }
            Card card = cards.get(code);
            if (card == null) {
                throw new Failure(NOT_FOUND, "充值卡密码无效");
            }
            if (card.used) {
                throw new Failure(DENIED, "该充值卡已使用");
            }
            card.used = true;
            a.balance = a.balance.add(card.amount);
            addCharge(a, LocalDateTime.now(), "充值卡", card.amount);
            return ok(new JsonObject());
        }
        BigDecimal amount = positiveAmount(c.optional("amount"), "充值金额有误");
        String orderNo = ORDER_TIME.format(LocalDateTime.now()) + (++sequence);
        JsonObject order = new JsonObject();
        order.addProperty("orderNo", orderNo);
        order.addProperty("type", type);
        order.addProperty("amount", amount.toPlainString());
        order.addProperty("paid", false);
        JsonObject entity = new JsonObject();
        switch (type) {
            case "1": {
                // Carries only out_trade_no, subject and total_fee, and the sign below is an MD5;
                // an order string for Alipay's mobile SDK also needs partner, seller_id, service
                // and notify_url and an RSA sign, so Alipay would refuse this one.
                String info = "out_trade_no=\"" + orderNo + "\"&subject=\"账户充值\"&total_fee=\"" + amount.toPlainString() + "\"";
                entity.addProperty("alipayInfo", info + "&sign=\"" + Http.md5Hex(info) + "\"");
                break;
            }
            case "2": {
                Map<String, String> pay = new LinkedHashMap<>();
                pay.put("appid", "wx-local-app");
                pay.put("noncestr", UUID.randomUUID().toString().replace("-", ""));
                pay.put("package", "Sign=WXPay");
                pay.put("partnerid", "1900000109");
                // The prepay id is made from the order number rather than obtained from WeChat
                // Pay's unified order API, so a real WeChat client could not pay it.
                pay.put("prepayid", "wx" + orderNo);
                pay.put("timestamp", String.valueOf(System.currentTimeMillis() / 1000));
                StringBuilder signed = new StringBuilder();
                for (Map.Entry<String, String> e : pay.entrySet()) {
                    signed.append(e.getKey()).append('=').append(e.getValue()).append('&');
                }
                signed.append("key=").append(WECHAT_KEY);
                entity.addProperty("appId", pay.get("appid"));
                entity.addProperty("partnerId", pay.get("partnerid"));
                entity.addProperty("prepayId", pay.get("prepayid"));
                entity.addProperty("packageValue", pay.get("package"));
                entity.addProperty("nonceStr", pay.get("noncestr"));
                entity.addProperty("timeStamp", pay.get("timestamp"));
                entity.addProperty("sign", Http.md5Hex(signed.toString()).toUpperCase(Locale.ROOT));
                break;
            }
            case "3":
                // The tn handed to the plugin is this order number, not a transaction number
                // issued by UnionPay's server, which the real plugin needs to take a payment.
                entity.addProperty("no", orderNo);
                break;
            default:
                throw new Failure(BAD_REQUEST, "不支持的充值方式");
        }
        a.orders.add(order);
        return ok(entity);
    }

    private JsonObject transfer(Call c) throws Failure {
        Account from = c.account;
        Account to = accounts.get(c.param("phone"));
        if (to == null) {
            throw new Failure(NOT_FOUND, "对方账号不存在");
        }
        if (to == from) {
            throw new Failure(BAD_REQUEST, "不能转账给自己");
        }
        BigDecimal amount = positiveAmount(c.param("amount"), "转账金额有误");
        if (!from.password.equalsIgnoreCase(c.param("password"))) {
            throw new Failure(DENIED, "密码错误");
        }
        if (from.balance.compareTo(amount) < 0) {
            throw new Failure(INSUFFICIENT_BALANCE, "余额不足");
        }
        from.balance = from.balance.subtract(amount);
        to.balance = to.balance.add(amount);
        String time = TIME.format(LocalDateTime.now());
        from.transfers.add(transferRecord(time, "1", amount, to.phone));
        to.transfers.add(transferRecord(time, "0", amount, from.phone));
        return ok(new JsonObject());
    }

    private JsonObject buy(Call c) throws Failure {
        Product p = products.get(c.param("id"));
        if (p == null || !p.code.equalsIgnoreCase(c.param("code"))) {
            throw new Failure(NOT_FOUND, "套餐不存在");
        }
        LocalDate start;
        try {
            start = LocalDate.parse(c.param("startTime"), DAY);
        } catch (DateTimeParseException e) {
            throw new Failure(BAD_REQUEST, "生效日期有误");
        }
        if (start.isBefore(LocalDate.now())) {
            throw new Failure(BAD_REQUEST, "生效日期不能早于今天");
        }
        int quantity = count(c.param("quantity"));
        int units = p.type == 101 ? 1 : quantity;
        BigDecimal total = money(p.price).multiply(BigDecimal.valueOf(units));
        if (c.account.balance.compareTo(total) < 0) {
            throw new Failure(INSUFFICIENT_BALANCE, "余额不足");
        }
        c.account.balance = c.account.balance.subtract(total);
        purchase(c.account, p, units, start, LocalDateTime.now());
        return ok(new JsonObject());
    }

    /** page counts from 0. */
    private JsonObject buyRecord(Call c) throws Failure {
        int page;
        int size;
        try {
            page = Integer.parseInt(c.param("page"));
            size = Integer.parseInt(c.param("size"));
        } catch (NumberFormatException e) {
            throw new Failure(BAD_REQUEST, "分页参数有误");
        }
        List<Bill> all = newestFirst(c.account.buys);
        JsonArray list = new JsonArray();
        for (int i = Math.max(0, page) * size; size > 0 && i < all.size() && i < (page + 1) * size; i++) {
            JsonObject o = gson.toJsonTree(all.get(i)).getAsJsonObject();
            o.addProperty("iconUrl", absolute(c, all.get(i).iconUrl));
            list.add(o);
        }
        JsonObject reply = reply(0, "success");
        reply.add("entities", list);
        return reply;
    }

    /** What may still be invoiced: everything spent less what was invoiced. */
    private BigDecimal invoiceRest(Account a) {
        BigDecimal rest = BigDecimal.ZERO.setScale(2);
        for (RecordBill b : a.bills) {
            rest = rest.add(money(b.total));
        }
        for (JsonObject invoice : a.invoices) {
            rest = rest.subtract(money(invoice.get("amount").getAsString()));
        }
        return rest;
    }

    private JsonObject invoiceInfo(Call c) {
        JsonObject entity = new JsonObject();
        entity.addProperty("rest", invoiceRest(c.account).doubleValue());
        return ok(entity);
    }

    /** type 0 invoices an amount; type 1 the purchases in buy_ids ("3,7,"), for what they cost. */
    private JsonObject applyInvoice(Call c) throws Failure {
        Account a = c.account;
        String type = c.param("type");
        JsonObject invoice = new JsonObject();
        for (String field : new String[]{"title", "receiver", "phone", "address"}) {
            invoice.addProperty(field, c.param(field));
        }
        BigDecimal amount;
        List<Bill> invoiced = new ArrayList<>();
        if (type.equals("0")) {
            amount = positiveAmount(c.param("amount"), "开票金额有误");
        } else if (type.equals("1")) {
            amount = BigDecimal.ZERO.setScale(2);
            for (String id : c.param("buy_ids").split(",")) {
                if (id.trim().isEmpty()) {
                    continue;
                }
                Bill bill = null;
                for (Bill b : a.buys) {
                    if (b.id.equals(id.trim())) {
                        bill = b;
                    }
                }
                if (bill == null || bill.invoiced == 1 || invoiced.contains(bill)) {
                    throw new Failure(BAD_REQUEST, "订单不可开票");
                }
                invoiced.add(bill);
                amount = amount.add(bill.total);
            }
            if (invoiced.isEmpty()) {
                throw new Failure(BAD_REQUEST, "请选择订单");
            }
        } else {
            throw new Failure(BAD_REQUEST, "发票类型有误");
        }
        if (amount.compareTo(invoiceRest(a)) > 0) {
            throw new Failure(DENIED, "开票金额超过可开票金额");
        }
        for (Bill bill : invoiced) {
            bill.invoiced = 1;
        }
        invoice.addProperty("type", type);
        invoice.addProperty("amount", amount.toPlainString());
        invoice.addProperty("time", TIME.format(LocalDateTime.now()));
        a.invoices.add(invoice);
        return ok(new JsonObject());
    }

    private JsonObject feedback(Call c) throws Failure {
        String content = c.param("content");
        if (content.length() > 240) {
            throw new Failure(BAD_REQUEST, "反馈内容过长");
        }
        JsonObject entry = new JsonObject();
        entry.addProperty("time", TIME.format(LocalDateTime.now()));
        entry.addProperty("content", content);
        c.account.feedback.add(entry);
        return ok(new JsonObject());
    }

    /**
     * jsonData holds call records (model.phone.CallRecord). Each new one (by sessionId) is kept, and
     * its time, in started minutes, comes off the minutes of the plans in use: outgoing calls
     * ("isCallIn" "0") off the call-out minutes of types 211 and 212, incoming ones off the call-in
     * minutes of types 210 and 212.
     */
    private JsonObject postCall(Call c) throws Failure {
        JsonArray records;
        try {
            records = JsonParser.parseString(c.param("jsonData")).getAsJsonArray();
        } catch (RuntimeException e) {
            throw new Failure(BAD_REQUEST, "通话记录有误");
        }
        Account a = c.account;
        for (JsonElement e : records) {
            JsonObject record = e.getAsJsonObject();
            String session = text(record, "sessionId");
            if (session != null && !a.callSessions.add(session)) {
                continue;
            }
            a.calls.add(record);
            int minutes = minutes(text(record, "callTime"));
            boolean incoming = "1".equals(text(record, "isCallIn"));
            LocalDate today = LocalDate.now();
            for (Plan p : a.plans) {
                if (minutes == 0) {
                    break;
                }
                boolean inUse = !today.isBefore(LocalDate.parse(p.startDate, DAY)) && !today.isAfter(LocalDate.parse(p.endDate, DAY));
                if (!inUse) {
                    continue;
                }
                if (incoming && (p.type == 210 || p.type == 212)) {
                    int left = Integer.parseInt(p.callInMinRemain);
                    int used = Math.min(left, minutes);
                    p.callInMinRemain = String.valueOf(left - used);
                    minutes -= used;
                } else if (!incoming && (p.type == 211 || p.type == 212)) {
                    int left = Integer.parseInt(p.callOutMinRemain);
                    int used = Math.min(left, minutes);
                    p.callOutMinRemain = String.valueOf(left - used);
                    minutes -= used;
                }
            }
        }
        return ok(new JsonObject());
    }

    /** "H:MM:SS" or "MM:SS" as started minutes. */
    private static int minutes(String callTime) {
        if (callTime == null || callTime.isEmpty()) {
            return 0;
        }
        int seconds = 0;
        try {
            for (String part : callTime.trim().split(":")) {
                seconds = seconds * 60 + Integer.parseInt(part.trim());
            }
        } catch (NumberFormatException e) {
            return 0;
        }
        return (seconds + 59) / 60;
    }

    /** Calls out are allowed while there is money or call-out minutes in use. */
    private JsonObject callOutValid(Call c) {
        Account a = c.account;
        boolean valid = a.balance.signum() > 0;
        LocalDate today = LocalDate.now();
        for (Plan p : a.plans) {
            if ((p.type == 211 || p.type == 212) && Integer.parseInt(p.callOutMinRemain) > 0
                    && !today.isBefore(LocalDate.parse(p.startDate, DAY)) && !today.isAfter(LocalDate.parse(p.endDate, DAY))) {
                valid = true;
            }
        }
        JsonObject entity = new JsonObject();
        entity.addProperty("valid", valid);
        return ok(entity);
    }

    /** type 0 credit, 1 data, for the carrier of phone. */
    private JsonObject packageList(Call c) throws Failure {
        String type = c.param("type");
        String carrier = carrierOf(c.param("phone"));
        if (carrier == null) {
            throw new Failure(BAD_REQUEST, "无法识别的手机号");
        }
        JsonArray list = new JsonArray();
        for (JsonElement e : seed.getAsJsonArray("packages")) {
            JsonObject p = e.getAsJsonObject();
            if (p.get("type").getAsString().equals(type)) {
                JsonObject o = new JsonObject();
                o.add("id", p.get("id"));
                o.add("name", p.get("name"));
                o.add("price", p.get("price"));
                o.add("originalPrice", p.get("originalPrice"));
                o.addProperty("carrier", carrier);
                list.add(o);
            }
        }
        JsonObject reply = reply(0, "success");
        reply.add("entities", list);
        return reply;
    }

    private JsonObject buyTopUp(Call c) throws Failure {
        String type = c.param("type");
        String phone = c.param("phone");
        String carrier = carrierOf(phone);
        if (carrier == null || !carrier.equals(c.param("carrier"))) {
            throw new Failure(BAD_REQUEST, "号码与运营商不符");
        }
        JsonObject pack = null;
        for (JsonElement e : seed.getAsJsonArray("packages")) {
            JsonObject p = e.getAsJsonObject();
            if (p.get("id").getAsString().equals(c.param("productId")) && p.get("type").getAsString().equals(type)) {
                pack = p;
            }
        }
        if (pack == null) {
            throw new Failure(NOT_FOUND, "充值套餐不存在");
        }
        BigDecimal price = money(pack.get("price").getAsString());
        if (c.account.balance.compareTo(price) < 0) {
            throw new Failure(INSUFFICIENT_BALANCE, "余额不足");
        }
        c.account.balance = c.account.balance.subtract(price);
        addBill(c.account, LocalDateTime.now(), (type.equals("0") ? "话费充值 " : "流量充值 ") + pack.get("name").getAsString() + " " + phone, price);
        return ok(new JsonObject());
    }

    /** A SIM card order (SIMPaymentActivity); the price comes from the first simPrice tier. */
    private JsonObject buyCard(Call c) throws Failure {
        Account a = c.account;
        JsonObject order = new JsonObject();
        for (String field : new String[]{"type", "name", "phone", "province", "address"}) {
            order.addProperty(field, c.param(field));
        }
        int quantity = count(c.param("quantity"));
        String[] tier = seed.getAsJsonObject("init").getAsJsonArray("simPrice").get(0).getAsString().split(",");
        BigDecimal total = money(tier[1]).subtract(money(tier[3])).multiply(BigDecimal.valueOf(quantity)).add(money(tier[2]));
        BigDecimal amount = positiveAmount(c.param("amount"), "金额有误");
        if (amount.compareTo(total) != 0) {
            throw new Failure(BAD_REQUEST, "金额有误，应付" + total.toPlainString());
        }
        if (a.balance.compareTo(total) < 0) {
            throw new Failure(INSUFFICIENT_BALANCE, "余额不足");
        }
        a.balance = a.balance.subtract(total);
        order.addProperty("quantity", quantity);
        order.addProperty("amount", total.toPlainString());
        order.addProperty("account", a.phone);
        simOrders.add(order);
        addBill(a, LocalDateTime.now(), c.param("type") + " ×" + quantity, total);
        return ok(new JsonObject());
    }

    // ---------------------------------------------------------------------------------- state

    /** Adds the plan, the purchase and the spending record of units of p from start on. */
    private void purchase(Account a, Product p, int units, LocalDate start, LocalDateTime when) {
        int days = p.type == 101 ? p.validDays : p.validDays * units;
        LocalDate end = start.plusDays(days - 1);
        Plan plan = new Plan();
        plan.code = p.code;
        plan.icon = p.iconUrl;
        plan.iconUrl = p.iconUrl;
        plan.name = p.name;
        plan.carrier = p.carrier;
        plan.price = p.price;
        plan.quantity = String.valueOf(units);
        plan.startDate = DAY.format(start);
        plan.endDate = DAY.format(end);
        plan.startEnd = plan.startDate + " 至 " + plan.endDate;
        plan.desc = p.desc;
        plan.key = String.format("8986%08d%08d", random.nextInt(100_000_000), random.nextInt(100_000_000));
        plan.type = p.type;
        plan.apn = p.apn;
        plan.callInMinRemain = String.valueOf(p.callInMin * units);
        plan.callOutMinRemain = String.valueOf(p.callOutMin * units);
        a.plans.add(plan);

        BigDecimal total = money(p.price).multiply(BigDecimal.valueOf(units));
        Bill bill = new Bill();
        bill.id = String.valueOf(++sequence);
        bill.name = p.name;
        bill.carrier = p.carrier;
        bill.iconUrl = p.iconUrl;
        bill.price = p.price;
        bill.quantity = plan.quantity;
        bill.startEnd = plan.startEnd;
        bill.status = 1;
        bill.statusStr = "购买成功";
        bill.total = total;
        a.buys.add(bill);
        p.sales = String.valueOf(Long.parseLong(p.sales) + 1);
        addBill(a, when, p.name, total);
    }

    private static void addBill(Account a, LocalDateTime when, String name, BigDecimal total) {
        RecordBill record = new RecordBill();
        record.total = total.toPlainString();
        record.time = TIME.format(when);
        record.name = name;
        a.bills.add(record);
    }

    private void addCharge(Account a, LocalDateTime when, String typeName, BigDecimal amount) {
        Charge charge = new Charge();
        charge.time = TIME.format(when);
        charge.typeName = typeName;
        charge.amount = amount.toPlainString();
        charge.orderNo = ORDER_TIME.format(when) + (++sequence);
        a.charges.add(charge);
    }

    private static Transfer transferRecord(String time, String type, BigDecimal amount, String phone) {
        Transfer t = new Transfer();
        t.time = time;
        t.type = type;
        t.amount = amount.toPlainString();
        t.phone = phone;
        return t;
    }

    private static void ownPhone(Call c, Account a) throws Failure {
        if (!a.phone.equals(c.param("phone"))) {
            throw new Failure(DENIED, "手机号与登录账号不符");
        }
    }

    private static BigDecimal money(String text) {
        return new BigDecimal(text.trim()).setScale(2, RoundingMode.HALF_UP);
    }

    private static BigDecimal positiveAmount(String text, String error) throws Failure {
        try {
            BigDecimal amount = new BigDecimal(text.trim());
            if (amount.signum() <= 0 || amount.scale() > 2) {
                throw new Failure(BAD_REQUEST, error);
            }
            return amount.setScale(2, RoundingMode.UNNECESSARY);
        } catch (NumberFormatException e) {
            throw new Failure(BAD_REQUEST, error);
        }
    }

    private static int count(String text) throws Failure {
        try {
            int n = Integer.parseInt(text.trim());
            if (n >= 1) {
                return n;
            }
        } catch (NumberFormatException e) {
            // falls through to the failure
        }
        throw new Failure(BAD_REQUEST, "数量有误");
    }

    private static String text(JsonObject o, String name) {
        JsonElement e = o.get(name);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    private static String absolute(Call c, String path) {
        return path != null && path.startsWith("/") ? c.base + path : path;
    }

    /** The decoded Base64 of a JPEG or PNG upload. */
    private static byte[] image(String base64) throws Failure {
        byte[] bytes;
        try {
            bytes = Base64.getMimeDecoder().decode(base64);
        } catch (IllegalArgumentException e) {
            throw new Failure(BAD_REQUEST, "图片数据有误");
        }
        boolean jpeg = bytes.length > 2 && (bytes[0] & 0xff) == 0xff && (bytes[1] & 0xff) == 0xd8;
        boolean png = bytes.length > 4 && bytes[0] == (byte) 0x89 && bytes[1] == 'P' && bytes[2] == 'N' && bytes[3] == 'G';
        if (!jpeg && !png) {
            throw new Failure(BAD_REQUEST, "图片格式有误");
        }
        return bytes;
    }

    /** Keeps an upload and returns its path; each upload gets a new name. */
    private String store(String name, byte[] bytes) {
        String path = "/files/" + name + "-" + (++sequence) + ".jpg";
        uploads.put(path, bytes);
        return path;
    }

    /** The carrier name (移动, 联通, 电信) of a mainland mobile number, by its prefix. */
    private String carrierOf(String phone) {
        String digits = phone.replaceAll("[^0-9]", "");
        if (digits.startsWith("86") && digits.length() == 13) {
            digits = digits.substring(2);
        }
        if (digits.length() != 11) {
            return null;
        }
        for (Map.Entry<String, JsonElement> e : seed.getAsJsonObject("carrierPrefixes").entrySet()) {
            for (JsonElement prefix : e.getValue().getAsJsonArray()) {
                if (digits.startsWith(prefix.getAsString())) {
                    return e.getKey();
                }
            }
        }
        return null;
    }

    // ---------------------------------------------------------------------------------- other HTTP

    /** The lookup of the top-up and call-forwarding screens: errNum, retMsg, retData.carrier. */
    private void carrierLookup(HttpExchange exchange) throws IOException {
        String tel = Http.params(exchange, new byte[0]).getOrDefault("tel", "");
        String carrier = carrierOf(tel);
        JsonObject reply = new JsonObject();
        JsonObject data = new JsonObject();
        if (carrier == null) {
            reply.addProperty("errNum", -1);
            reply.addProperty("retMsg", "号码有误");
        } else {
            reply.addProperty("errNum", 0);
            reply.addProperty("retMsg", "success");
            data.addProperty("phone", tel);
            data.addProperty("carrier", carrier);
        }
        reply.add("retData", data);
        Http.sendJson(exchange, 200, reply.toString());
    }

    /** Any /img/NAME.png: a small PNG of a colour of its own, stamped with the server's start. */
    private void image(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath();
        if (!name.endsWith(".png")) {
            Http.send(exchange, 404, "text/plain", new byte[0]);
            return;
        }
        byte[] png;
        synchronized (images) {
            png = images.get(name);
            if (png == null) {
                BufferedImage picture = new BufferedImage(64, 32, BufferedImage.TYPE_INT_RGB);
                int rgb = Color.HSBtoRGB((name.hashCode() & 0xff) / 255f, 0.5f, 0.9f);
                for (int y = 0; y < 32; y++) {
                    for (int x = 0; x < 64; x++) {
                        picture.setRGB(x, y, rgb);
                    }
                }
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                ImageIO.write(picture, "png", bytes);
                png = bytes.toByteArray();
                images.put(name, png);
            }
        }
        exchange.getResponseHeaders().set("Last-Modified",
                DateTimeFormatter.RFC_1123_DATE_TIME.format(Instant.ofEpochMilli(startedAt).atOffset(ZoneOffset.UTC)));
        Http.send(exchange, 200, "image/png", png);
    }

    private void upload(HttpExchange exchange) throws IOException {
        byte[] bytes;
        synchronized (this) {
            bytes = uploads.get(exchange.getRequestURI().getPath());
        }
        if (bytes == null) {
            Http.send(exchange, 404, "text/plain", new byte[0]);
        } else {
            Http.send(exchange, 200, bytes[0] == (byte) 0x89 ? "image/png" : "image/jpeg", bytes);
        }
    }

    /** /pages/NAME.html, the pages the banners link to. */
    private void page(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String name = path.substring("/pages/".length()).replaceFirst("\\.html$", "");
        JsonElement text = seed.getAsJsonObject("pages").get(name);
        if (text == null) {
            Http.send(exchange, 404, "text/plain", new byte[0]);
            return;
        }
        String html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + name + "</title></head><body><p>"
                + text.getAsString() + "</p></body></html>";
        Http.send(exchange, 200, "text/html; charset=UTF-8", html.getBytes(StandardCharsets.UTF_8));
    }
}
