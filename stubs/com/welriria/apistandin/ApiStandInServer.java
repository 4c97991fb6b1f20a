/*
 * Stand-in for the company's account (MIS) and event HTTP API, which cannot be had here.
 * Answers each endpoint from the request's own fields, with accounts, mobile ids, bookings and item
 * codes in memory; signed requests are checked with the SDK's key rule (MD5 of values S ... S secret).
 * Dispatch is on the last path segment, so live and test bases are served alike.
 * Codes: error_code 10002 missing fields, 10003 wrong key, 20003 unknown id, 20004 wrong password,
 * 20008 email not verified, 30001 unknown master id, 30004 mobile id unknown / of another account or
 * a guest's of another service / not a guest's. Result: 11300 registered, 11302 email taken, 11303 not an email; 12000
 * registered, 12001 phone taken, 12002 not a phone number; 14000/14001/14002 email unknown/verified/
 * not verified, 14003 not an email; 13000 phone free, 13001 taken, 13002 not a phone number;
 * 15000 mail sent, 15001 no unverified account; register/verify calls give 10003 for a wrong key.
 * Event Result: 0 open/issued, 1 already done, 2 nothing booked, 3 unknown master, 4 daily stock used
 * up, 10003 wrong key. GET endpoints a user reaches outside the app: Mailbox?email= (the last mail's
 * link), VerifyEmail?email=&token= (that link), Book?...&item= (a choice on the incentive page).
 */
package com.welriria.apistandin;

import static com.welriria.playpasssdkinternal.PlaypassConstant.*;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.LocalDate;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

public class ApiStandInServer {

    private static final String[] ITEMS = {"Gold x1000", "Gem x50", "Energy potion x5"};
    private static final int DAILY_STOCK = 10;
    private static final String[] FB_FIELDS = {FB_PARAMID, FB_PARAMNAME, FB_PARAMFIRSTNAME, FB_PARAMLASTNAME,
            FB_PARAMLINK, FB_PARAMBIRTHDAY, FB_PARAMGENDER, FB_PARAMEMAIL, FB_PARAMTIMEZONE, FB_PARAMLOCAL,
            FB_PARAMVERIFY, FB_PARAMIP, FB_PARAMGAMEID, FB_PARAMMASTERID, APPKEY_PARAMNAME};
    private static final String[] GG_FIELDS = {GG_PARAMID, GG_PARAMEMAIL, GG_PARAMVEREMAIL, GG_PARAMNAME,
            GG_PARAMGIVENNAME, GG_PARAMFAMILYNAME, GG_PARAMLINK, GG_PARAMPICTURE, GG_PARAMGENDER, GG_PARAMLOCALE,
            GG_PARAMMOBILE, GG_PARAMMOBILECOUNTRY, GG_PARAMMOBILESTATUS, GG_PARAMACCESSTOKEN, GG_PARAMIPADDRESS,
            GG_PARAMLOGINDATE, GG_PARAMGAMEID, GG_PARAMMASTERID, APPKEY_PARAMNAME};

    private static class Account {
        String id, password, master, token;
        boolean verified;
        final Map<String, String> inmds = new HashMap<>(); // service id -> mobile id
    }

    private static HttpServer server;
    private static final Random random = new Random();
    private static final Map<String, Account> byId = new HashMap<>();
    private static final Map<String, Account> byMaster = new HashMap<>();
    private static final Map<String, String[]> mobileIds = new HashMap<>(); // inmd -> {master or null, service}
    private static final Map<String, String> guests = new HashMap<>(); // appkey|service -> inmd
    private static final Map<String, String> mails = new HashMap<>(); // email -> link of the last mail
    private static final Map<String, String> bookings = new HashMap<>(); // event slot -> item
    private static final Set<String> issued = new HashSet<>(); // event slots whose code was issued
    private static final Map<String, Integer> dailyLeft = new HashMap<>(); // event id|day -> codes left
    private static final Map<String, JsonObject> history = new HashMap<>(); // master -> item code -> details

    public static synchronized void start() {
        if (server != null)
            return;
        try {
            int port = URI.create(API_URL).getPort();
            server = HttpServer.create(new InetSocketAddress(port < 0 ? 80 : port), 0);
        } catch (IOException e) {
            throw new IllegalStateException("API stand-in cannot bind " + API_URL, e);
        }
        server.createContext("/", ApiStandInServer::serve);
        server.start();
    }

    /** Stops answering, as a server out of reach; start() serves again with the same memory. */
    public static synchronized void stop() {
        if (server != null)
            server.stop(0);
        server = null;
    }

    private static synchronized void serve(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath(), name = path.substring(path.lastIndexOf('/') + 1);
        Map<String, String> f = parse(ex.getRequestURI().getRawQuery());
        if ("POST".equals(ex.getRequestMethod()))
            f.putAll(parse(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
        JsonObject r = new JsonObject();
        String html = null;
        int status = 200;
        try {
            switch (name) {
                case "GetIP": r.addProperty("IP", ex.getRemoteAddress().getAddress().getHostAddress()); break;
                case MIS_API_LOGIN_API: login(f, r); break;
                case MIS_API_AUTOLOGIN_API: autoLogin(f, r); break;
                case MIS_API_BIND_ACCOUNT_API: bind(f, r); break;
                case MIS_API_FACEBOOK_LOGIN_API: social(f, r, FB_PARAMMASTERID, FB_PARAMGAMEID, FB_FIELDS); break;
                case MIS_API_GOOGLE_LOGIN_API: social(f, r, GG_PARAMMASTERID, GG_PARAMGAMEID, GG_FIELDS); break;
                case MIS_API_REGISTERBYEMAIL_API: register(f, r, EMAIL_PARAMNAME); break;
                case MIS_API_REGISTERBYPHONE_API: register(f, r, PHONE_PARAMNAME); break;
                case MIS_API_CHECKDUPLICATE_MAIL_API: checkMail(f.get(EMAIL_PARAMNAME), r); break;
                case MIS_API_CHECKDUPLICATE_PHONE_API: checkPhone(f.get(PHONE_PARAMNAME), r); break;
                case MIS_API_RESEND_VERIFY_EMAIL_API: resend(f.get(EMAIL_PARAMNAME), r); break;
                case "Mailbox": r.addProperty("link", mails.get(f.get(EMAIL_PARAMNAME))); break;
                case "VerifyEmail": html = verify(f); break;
                case EVENT_NEW_GAME_CHECK_MISSION_TEST: r.addProperty("Result", 0); break; // the event is running
                case EVENT_NEW_PLAYID_CHECK_MISSION_TEST:
                case EVENT_GET_ITEM_CODE_TEST:
                case EVENT_SHOW_HISTORY_TEST:
                case EVENT_NEW_GAME_CHECK_MOBILE_ID_TEST:
                case EVENT_GET_ITEM_CODE_NEW_GAME_TEST:
                case EVENT_DAILY_LUCKY_CHECK_MISSION_TEST:
                case EVENT_GET_ITEM_CODE_DAILY_LUCKY_TEST: r.addProperty("Result", event(name, f, r)); break;
                case EVENT_NEW_PLAYID_TEST: html = incentivePage(f, ex.getRequestURI().getRawQuery()); break;
                case "Book": html = book(f); break;
                default: status = 404; r.addProperty("error", "no such endpoint " + path);
            }
        } catch (RuntimeException e) {
            status = 500;
            html = null;
            r.addProperty("error", e.toString());
        }
        byte[] body = (html != null ? html : r.toString()).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", html != null ? "text/html; charset=utf-8" : "application/json");
        ex.sendResponseHeaders(status, body.length);
        ex.getResponseBody().write(body);
        ex.close();
    }

    // Accounts

    private static void login(Map<String, String> f, JsonObject r) {
        String id = f.get(ID_PARAMNAME), token = f.get(TOKEN_PARAMNAME), service = f.get(SERVICEID_PARAMNAME);
        if (!signed(f, KEY_PARAMNAME, ID_PARAMNAME, TOKEN_PARAMNAME, APPKEY_PARAMNAME, PARTNERCODE_PARAMNAME,
                SERVICEID_PARAMNAME, DATE_PARAMNAME, f.containsKey(IP_PARAMNAME) ? IP_PARAMNAME : null)) {
            r.addProperty("error_code", 10003);
        } else if (empty(id) && empty(token)) {
            String guest = guests.computeIfAbsent(f.get(APPKEY_PARAMNAME) + "|" + service, k -> newMobileId(null, service));
            r.addProperty("error_code", 0);
            r.addProperty("inmd", guest);
        } else {
            Account a = byId.get(id);
            int code = a == null ? 20003 : !a.password.equals(token) ? 20004 : !a.verified ? 20008 : 0;
            r.addProperty("error_code", code);
            if (code == 0) {
                r.addProperty("master_id", a.master);
                r.addProperty("inmd", inmd(a, service));
            }
        }
    }

    private static void autoLogin(Map<String, String> f, JsonObject r) {
        String master = f.get(MASTERID_PARAMNAME), inmd = f.get(INMD_PARAMNAME);
        String[] owner = mobileIds.get(inmd);
        Account a = byMaster.get(master);
        // An account's mobile id of any service, or a guest's of this service only.
        boolean own = owner != null && (a != null ? a.master.equals(owner[0])
                : owner[0] == null && Objects.equals(owner[1], f.get(SERVICEID_PARAMNAME)));
        int code = !signed(f, KEY_PARAMNAME, MASTERID_PARAMNAME, INMD_PARAMNAME, APPKEY_PARAMNAME,
                PARTNERCODE_PARAMNAME, SERVICEID_PARAMNAME, DATE_PARAMNAME) ? 10003
                : !empty(master) && a == null ? 30001 : own ? 0 : 30004;
        r.addProperty("error_code", code);
        if (code == 0)
            r.addProperty("inmd", a != null ? inmd(a, f.get(SERVICEID_PARAMNAME)) : inmd);
    }

    private static void bind(Map<String, String> f, JsonObject r) {
        Account a = byMaster.get(f.get(MASTERID_PARAMNAME));
        String inmd = f.get(INMD_PARAMNAME);
        String[] owner = mobileIds.get(inmd);
        int code = !signed(f, KEY_PARAMNAME, MASTERID_PARAMNAME, INMD_PARAMNAME, SERVICEID_PARAMNAME) ? 10003
                : a == null ? 30001 : owner == null || owner[0] != null ? 30004 : 0;
        if (code == 0) {
            owner[0] = a.master;
            a.inmds.put(f.get(SERVICEID_PARAMNAME), inmd);
            guests.values().remove(inmd);
        }
        r.addProperty("error_code", code);
    }

    private static void social(Map<String, String> f, JsonObject r, String masterField, String serviceField, String[] fields) {
        String master = f.get(masterField);
        if (empty(master)) {
            r.addProperty("error_code", 10002);
        } else if (!signed(f, KEY_PARAMNAME, fields)) {
            r.addProperty("error_code", 10003);
        } else {
            Account a = byMaster.get(master);
            if (a == null) {
                a = new Account();
                a.master = master;
                a.verified = true;
                byMaster.put(master, a);
            }
            r.addProperty("error_code", 0);
            r.addProperty("master_id", master);
            r.addProperty("inmd", inmd(a, f.get(serviceField)));
        }
    }

    private static void register(Map<String, String> f, JsonObject r, String idField) {
        String id = f.get(idField);
        boolean email = idField.equals(EMAIL_PARAMNAME);
        String result;
        if (!MIS_API_SIGNATURE.equals(f.get(SIGNATURE_PARAMNAME)) || !signed(f, KEY_PARAMNAME, idField,
                COUNTYCODE_PARAMNAME, PASSWORD_PARAMNAME, APPKEY_PARAMNAME, PARTNERCODE_PARAMNAME, DATE_PARAMNAME,
                SERVICEID_PARAMNAME, SIGNATURE_PARAMNAME))
            result = "10003";
        else if (email ? !isEmail(id) : !isPhone(id))
            result = email ? "11303" : "12002";
        else if (byId.containsKey(id))
            result = email ? "11302" : "12001";
        else {
            Account a = new Account();
            a.id = id;
            a.password = f.get(PASSWORD_PARAMNAME);
            a.master = "PP." + hex(10);
            a.verified = !email;
            byId.put(id, a);
            byMaster.put(a.master, a);
            if (email)
                mail(a);
            result = email ? "11300" : "12000";
        }
        r.addProperty("Result", result);
    }

    private static void checkMail(String email, JsonObject r) {
        Account a = byId.get(email);
        r.addProperty("Result", !isEmail(email) ? "14003" : a == null ? "14000" : a.verified ? "14001" : "14002");
    }

    private static void checkPhone(String phone, JsonObject r) {
        r.addProperty("Result", !isPhone(phone) ? "13002" : byId.containsKey(phone) ? "13001" : "13000");
    }

    private static void resend(String email, JsonObject r) {
        Account a = byId.get(email);
        boolean send = a != null && !a.verified;
        if (send)
            mail(a);
        r.addProperty("Result", send ? "15000" : "15001");
    }

    private static void mail(Account a) {
        a.token = hex(16);
        String link = API_URL + "/mis/verify/VerifyEmail?" + EMAIL_PARAMNAME + "="
                + URLEncoder.encode(a.id, StandardCharsets.UTF_8) + "&token=" + a.token;
        mails.put(a.id, link);
        System.out.println("API stand-in: mail to " + a.id + ": open " + link);
    }

    private static String verify(Map<String, String> f) {
        Account a = byId.get(f.get(EMAIL_PARAMNAME));
        boolean ok = a != null && a.token != null && a.token.equals(f.get("token"));
        if (ok)
            a.verified = true;
        return page(ok ? "Your email " + a.id + " is verified." : "This link is not valid.");
    }

    private static String inmd(Account a, String service) {
        return a.inmds.computeIfAbsent(service, s -> newMobileId(a.master, s));
    }

    private static String newMobileId(String master, String service) {
        String id = "MD" + hex(12);
        mobileIds.put(id, new String[] {master, service});
        return id;
    }

    // Events. Slots: "1|uuid" new PlayID, "2|master|gsid" new game, "D|event|day|master" daily lucky.

    private static int event(String name, Map<String, String> f, JsonObject r) {
        String uuid = f.get(EVENT_NEW_PLAYID_UUID), master = f.get(EVENT_NEW_PLAYID_MASTER_ID);
        String gsid = f.get(EVENT_NEW_PLAYID_GAME_SERVICE_ID), eventId = f.get(EVENT_NEW_PLAYID_EVENT_ID);
        String day = eventId + "|" + LocalDate.now();
        int left = dailyLeft.getOrDefault(day, DAILY_STOCK);
        String k = EVENT_NEW_PLAYID_KEY, u = EVENT_NEW_PLAYID_UUID, m = EVENT_NEW_PLAYID_MASTER_ID,
                ip = EVENT_NEW_PLAYID_IPADDRESS, g = EVENT_NEW_PLAYID_GAME_SERVICE_ID;
        switch (name) {
            case EVENT_NEW_PLAYID_CHECK_MISSION_TEST:
                return !signed(f, k, u, ip) ? 10003 : issued.contains("1|" + uuid) ? 1 : 0;
            case EVENT_GET_ITEM_CODE_TEST:
                return !signed(f, k, u, m, ip, g) ? 10003 : issue(r, "1|" + uuid, master, "New PlayID", "Game " + gsid, null);
            case EVENT_NEW_GAME_CHECK_MOBILE_ID_TEST:
                return !signed(f, k, m, g, u, EVENT_NEW_PLAYID_DATE) ? 10003 : !byMaster.containsKey(master) ? 3
                        : issued.contains("2|" + master + "|" + gsid) ? 1 : 0;
            case EVENT_GET_ITEM_CODE_NEW_GAME_TEST:
                return !signed(f, k, u, m, ip, g) ? 10003
                        : issue(r, "2|" + master + "|" + gsid, master, "New Game", "Game " + gsid, null);
            case EVENT_DAILY_LUCKY_CHECK_MISSION_TEST:
                return !signed(f, k, EVENT_NEW_PLAYID_EVENT_ID) ? 10003 : empty(eventId) ? 2 : left > 0 ? 0 : 4;
            case EVENT_GET_ITEM_CODE_DAILY_LUCKY_TEST:
                if (!signed(f, k, u, m, ip, EVENT_NEW_PLAYID_EVENT_ID))
                    return 10003;
                if (empty(eventId) || left <= 0)
                    return empty(eventId) ? 2 : 4;
                int result = issue(r, "D|" + day + "|" + master, master, "Daily Lucky " + eventId, "PlayPass",
                        ITEMS[random.nextInt(ITEMS.length)]);
                if (result == 0)
                    dailyLeft.put(day, left - 1);
                return result;
            default: // ShowHistory
                if (!signed(f, k, u, m))
                    return 10003;
                if (history.containsKey(master))
                    r.add("ListShowHistory", history.get(master));
                else
                    r.addProperty("ListShowHistory", "null");
                return 0;
        }
    }

    /** Issues the item code of a slot once: the booked item, or the given one when nothing needs booking. */
    private static int issue(JsonObject r, String slot, String master, String event, String game, String item) {
        if (item == null)
            item = bookings.get(slot);
        if (!byMaster.containsKey(master))
            return 3;
        if (issued.contains(slot))
            return 1;
        if (item == null)
            return 2;
        issued.add(slot);
        JsonObject code = new JsonObject();
        code.addProperty("EventName", event);
        code.addProperty("GameName", game);
        code.addProperty("ItemName", item);
        String itemCode = hex(12).toUpperCase();
        history.computeIfAbsent(master, x -> new JsonObject()).add(itemCode, code);
        r.addProperty("Itemcode", itemCode);
        for (String field : code.keySet())
            r.add(field, code.get(field));
        return 0;
    }

    // The incentive page (WebView) and its choices

    private static String slot(Map<String, String> f) {
        return String.valueOf(EVENT_TYPE_NEW_GAME).equals(f.get(EVENT_NEW_PLAYID_TYPE))
                ? "2|" + f.get(EVENT_NEW_PLAYID_MASTER_ID) + "|" + f.get(EVENT_NEW_PLAYID_GAME_SERVICE_ID)
                : "1|" + f.get(EVENT_NEW_PLAYID_UUID);
    }

    private static boolean pageSigned(Map<String, String> f) {
        return signed(f, EVENT_NEW_PLAYID_KEY, EVENT_NEW_PLAYID_UUID, EVENT_NEW_PLAYID_IPADDRESS, EVENT_NEW_PLAYID_TYPE,
                EVENT_NEW_PLAYID_GAME_SERVICE_ID, slot(f).startsWith("2") ? EVENT_NEW_PLAYID_MASTER_ID : null);
    }

    private static String incentivePage(Map<String, String> f, String query) {
        if (!pageSigned(f))
            return page("This page cannot be opened (wrong key)." + CLOSE);
        if (issued.contains(slot(f)))
            return page("You have already received this reward." + CLOSE);
        StringBuilder list = new StringBuilder("<h3>Choose your reward</h3><ul>");
        for (int i = 0; i < ITEMS.length; i++)
            list.append("<li><a href=\"Book?").append(query).append("&item=").append(i).append("\">")
                    .append(ITEMS[i]).append("</a></li>");
        return page(list.append("</ul>").append(CLOSE).toString());
    }

    private static String book(Map<String, String> f) {
        String slot = slot(f), item = f.get("item");
        int result = !pageSigned(f) || item == null || !item.matches("\\d+") || Integer.parseInt(item) >= ITEMS.length
                ? 10003 : issued.contains(slot) ? 1 : 0;
        if (result == 0)
            bookings.put(slot, ITEMS[Integer.parseInt(item)]);
        return page((result == 0 ? "You chose " + ITEMS[Integer.parseInt(item)] + "." : "Booking failed.")
                + "<script>window." + JS_INTERFACE_NAME + ".bookingItemcodeNewPlayID('{\"result\":" + result
                + "}');</script>");
    }

    private static final String CLOSE = "<p><a href=\"javascript:window." + JS_INTERFACE_NAME
            + ".closeWebView()\">Close</a></p>";

    private static String page(String body) {
        return "<!DOCTYPE html><html><head><meta name=\"viewport\" content=\"width=device-width\"></head><body>"
                + body + "</body></html>";
    }

    // Helpers

    /** Checks the key field: MD5 of the named fields' values (null as "null"), each followed by S, then the secret. */
    private static boolean signed(Map<String, String> f, String keyField, String... names) {
        StringBuilder plain = new StringBuilder();
        for (String n : names)
            if (n != null)
                plain.append(f.get(n)).append(MIS_API_CHARACTER_SEPARATE_KEY);
        return md5(plain + MIS_API_SECRETKEY).equals(f.get(keyField));
    }

    private static String md5(String text) {
        try {
            byte[] d = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, d));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static Map<String, String> parse(String text) {
        Map<String, String> f = new LinkedHashMap<>();
        if (text != null && !text.isEmpty())
            for (String pair : text.split("&")) {
                int i = pair.indexOf('=');
                f.put(URLDecoder.decode(i < 0 ? pair : pair.substring(0, i), StandardCharsets.UTF_8),
                        i < 0 ? null : URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
            }
        return f;
    }

    private static String hex(int length) {
        return UUID.randomUUID().toString().replace("-", "").substring(0, length);
    }

    private static boolean empty(String s) {
        return s == null || s.isEmpty();
    }

    private static boolean isEmail(String s) {
        return s != null && s.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
    }

    private static boolean isPhone(String s) {
        return s != null && s.matches("\\d{6,15}");
    }
}
