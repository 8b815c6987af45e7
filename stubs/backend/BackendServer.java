/*
 * Stand-in for the app's REST backend, the server behind Constants.BASE_URL (R.string.BASE_URL,
 * http://127.0.0.1:18080). A small working HTTP server on the JDK's com.sun.net.httpserver that
 * keeps users, CyveTix profiles, chats, dates, reviews, purchases and messages in memory and
 * computes every answer from what it was sent and what it holds. Its master data (filters, chat
 * plans, CMS pages, place names, seed profiles) is read from stubs/backend/master_data.json. The
 * mails it would send (codes, passwords, links) and the pushes it would send or is asked to send
 * (/push/send) are recorded, so that tests read them as a user reads a mail or a notification.
 */
package backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.TimeZone;
import java.util.concurrent.Executors;
import java.util.function.Predicate;

import billing.BillingStore;

public class BackendServer {

    private static final String DATA_FILE = "stubs/backend/master_data.json";
    private static final String BASE = "http://127.0.0.1:18080";
    private static final int PORT = 18080;
    /** Chat states as the chat lists show them (status of a my_chats / my_dates row). */
    private static final int PENDING = 1, ACCEPTED = 2, REJECTED = 3, TIMEOUT = 4, EXPIRED = 5, DATE = 6,
            REVIEW = 7, CANCELED = 8, PROPOSED = 9, RESCHEDULE = 10, REVIEWED = 11, CLOSED = 13;
    private static final List<String> PUBLIC = Arrays.asList("signup", "status_update", "resend_code",
            "auth/login", "email", "verify_email", "cms_page", "places/autocomplete", "push/send");
    private static final List<String> CHAT_ACTIONS = Arrays.asList("chat_initiate", "chat_reject", "extend_chat",
            "delete_chat", "block_user", "confirm_date", "date_status", "reschedule_status", "cancel_date",
            "submit_review/rate_for_date");
    private static final List<String> PRIVATE = Arrays.asList("change-password", "create_passcode", "forgot_passcode",
            "firebase_id", "update_device_token", "delete_device", "filter_key_values", "test_filter_key_values",
            "reset_filter", "profile", "edit_media", "mail", "new_filter_search", "view_cyvetix_profile",
            "willing_to_spend", "view_profile", "change_status", "edit_info", "delete_profile", "app_sound",
            "notification", "current_location", "change_location", "chat_request", "chat_plans", "my_account",
            "my_chats", "my_dates", "support_messages", "contact_us", "something_wrong");
    private static BackendServer sInstance;

    private final Gson mGson = new GsonBuilder().disableHtmlEscaping().create();
    private final JsonObject mData;
    private final JsonObject mSettings;
    private final Random mRandom = new Random();
    private final Map<String, User> mUsers = new LinkedHashMap<>();
    private final Map<String, Chat> mChats = new LinkedHashMap<>();
    private final List<JsonObject> mMails = new ArrayList<>();
    private final List<JsonObject> mPushes = new ArrayList<>();
    private long mClockOffset;
    private int mSeq;

    /** An account; a type 4 user also holds a CyveTix profile. */
    static class User {
        String id, email, phone, userName, password, dob, lang = "en", token, code, mailToken, pendingEmail,
                pendingPhone, passcode, firebaseEmail, firebasePassword, firebaseId, deviceToken, deviceId,
                currency = "USD";
        int type, gender, notification = 1, appSound = 1, currentLocation = 2, bannerSeen, activeStatus = 1,
                profileViews, chatLeft;
        boolean verified, emailVerified, mustResetPassword, passcodeReset, deleted, approved;
        long createdAt;
        List<Integer> interestedIn = new ArrayList<>();
        List<Double> location, searchLocation;
        JsonObject profile, filterSearch;
        JsonArray images = new JsonArray(), videos = new JsonArray();
        List<JsonObject> reviews = new ArrayList<>(), support = new ArrayList<>(), purchases = new ArrayList<>(),
                contacts = new ArrayList<>(), reports = new ArrayList<>();
    }

    /** A chat between a client and a CyveTix, from the request to the date and its reviews. */
    static class Chat {
        String id, room, client, cyvetix, date, proposedDate, rejectReason, willingSpend, currency, blockedBy;
        List<Integer> ids = new ArrayList<>(), proposedIds;
        int state = PENDING, contribution, proposedContribution, reschedules;
        long requestedAt, expireAt;
        boolean dateAccepted, reviewedByClient, reviewedByCyvetix, deletedByClient, deletedByCyvetix,
                popupClient = true, popupCyvetix = true;
    }

    /** One request: method, path segments, and every parameter (query, form or JSON body). */
    private static class Req {
        final String method;
        final String[] seg;
        final JsonObject p = new JsonObject();
        final Map<String, String> headers = new HashMap<>();

        Req(HttpExchange ex) throws IOException {
            method = ex.getRequestMethod();
            String path = ex.getRequestURI().getPath().replaceAll("^/+|/+$", "");
            seg = path.isEmpty() ? new String[0] : path.split("/+");
            ex.getRequestHeaders().forEach((k, v) -> headers.put(k.toLowerCase(Locale.US), v.get(0)));
            form(ex.getRequestURI().getRawQuery());
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
            if (body.startsWith("{")) {
                new JsonParser().parse(body).getAsJsonObject().entrySet().forEach(e -> p.add(e.getKey(), e.getValue()));
            } else {
                form(body);
            }
        }

        private void form(String s) {
            if (s == null || s.isEmpty()) return;
            for (String pair : s.split("&")) {
                int i = pair.indexOf('=');
                if (i > 0) p.addProperty(dec(pair.substring(0, i)), dec(pair.substring(i + 1)));
            }
        }

        private static String dec(String s) {
            return URLDecoder.decode(s, StandardCharsets.UTF_8);
        }

        String s(String k) {
            JsonElement e = p.get(k);
            return e == null || e.isJsonNull() ? null : e.isJsonPrimitive() ? e.getAsString() : e.toString();
        }

        int i(String k, int def) {
            return (int) d(k, def);
        }

        double d(String k, double def) {
            try {
                return Double.parseDouble(s(k).replaceAll("[^0-9.\\-]", ""));
            } catch (RuntimeException e) {
                return def;
            }
        }

        JsonArray a(String k) {
            return arr(p.get(k));
        }

        String arg(int i) {
            return seg.length > i ? seg[i] : "";
        }
    }

    private BackendServer() throws IOException {
        mData = new JsonParser().parse(new String(Files.readAllBytes(Paths.get(DATA_FILE)), StandardCharsets.UTF_8))
                .getAsJsonObject();
        mSettings = mData.getAsJsonObject("settings");
        reset();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        server.createContext("/", this::serve);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "backend-server");
            t.setDaemon(true);
            return t;
        }));
        // The server's own dispatcher thread takes the daemon flag of the thread that starts it.
        Thread starter = new Thread(server::start);
        starter.setDaemon(true);
        starter.start();
        try {
            starter.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Starts the server once per JVM on 127.0.0.1:18080 and returns it. */
    public static synchronized BackendServer start() {
        if (sInstance == null) {
            try {
                sInstance = new BackendServer();
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return sInstance;
    }

    /** Forgets everything but the master data and the seed profiles, and sets the clock back. */
    public synchronized void reset() {
        mUsers.clear();
        mChats.clear();
        mMails.clear();
        mPushes.clear();
        mClockOffset = 0;
        mSeq = 0;
        for (JsonElement e : mData.getAsJsonArray("seed_cyvetix")) {
            JsonObject s = e.getAsJsonObject();
            User u = newUser(str(s, "email"), str(s, "phone"), str(s, "user_name"), str(s, "password"));
            u.type = 4;
            u.verified = u.emailVerified = u.approved = true;
            u.passcode = str(s, "passcode");
            u.gender = s.get("gender").getAsInt();
            u.dob = str(s, "date_of_birth");
            arr(s.get("interested_in")).forEach(i -> u.interestedIn.add(i.getAsInt()));
            u.profile = s.getAsJsonObject("profile").deepCopy();
            JsonArray dates = new JsonArray();
            for (int d = 0; d < 7; d++) {
                dates.add(o("date", day(today().plusDays(d)), "dateID", s.get("free_slots")));
            }
            u.profile.add("dates", dates);
        }
    }

    /** The last verification code sent by mail or SMS to this email or phone, or null. */
    public synchronized String lastCodeFor(String emailOrPhone) {
        for (int i = mMails.size() - 1; i >= 0; i--) {
            JsonObject m = mMails.get(i);
            if (m.has("code") && (emailOrPhone.equalsIgnoreCase(str(m, "to")) || emailOrPhone.equals(str(m, "phone")))) {
                return str(m, "code");
            }
        }
        return null;
    }

    /** The last mail sent to this address (subject, body and its code, password or link), or null. */
    public synchronized JsonObject lastMailTo(String email) {
        for (int i = mMails.size() - 1; i >= 0; i--) {
            if (email.equalsIgnoreCase(str(mMails.get(i), "to"))) return mMails.get(i).deepCopy();
        }
        return null;
    }

    /** Every push recorded so far: the app's /push/send bodies and the server's own event pushes. */
    public synchronized List<JsonObject> pushes() {
        List<JsonObject> copy = new ArrayList<>();
        mPushes.forEach(p -> copy.add(p.deepCopy()));
        return copy;
    }

    /** What the server holds about a user (by email or user name), or null. */
    public synchronized JsonObject user(String emailOrName) {
        User u = byLogin(emailOrName);
        return u == null ? null : mGson.toJsonTree(u).getAsJsonObject();
    }

    /** The chats of a user (by email or user name), each as the server holds it. */
    public synchronized List<JsonObject> chatsOf(String emailOrName) {
        User u = byLogin(emailOrName);
        List<JsonObject> list = new ArrayList<>();
        mChats.values().stream().filter(c -> u != null && (u.id.equals(c.client) || u.id.equals(c.cyvetix)))
                .forEach(c -> list.add(mGson.toJsonTree(c).getAsJsonObject()));
        return list;
    }

    /** Lets time pass for the server (chat expiry, request timeout, dates that are over). */
    public synchronized void advanceClock(long millis) {
        mClockOffset += millis;
    }

    private void serve(HttpExchange ex) throws IOException {
        JsonElement out;
        int code = 200;
        try {
            Req r = new Req(ex);
            synchronized (this) {
                out = route(r);
            }
            if (out == null) {
                code = 404;
                out = o("status", 0, "message", "Not found: " + ex.getRequestURI().getPath());
            }
        } catch (RuntimeException e) {
            code = 500;
            out = o("status", 0, "message", String.valueOf(e));
        }
        byte[] bytes = mGson.toJson(out).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }

    private JsonElement route(Req r) {
        String k = r.arg(0);
        if (r.seg.length > 1 && Arrays.asList("auth", "submit_review", "places", "push").contains(k)) k += "/" + r.seg[1];
        if (PUBLIC.contains(k)) {
            switch (k) {
                case "signup": return signup(r);
                case "status_update": return statusUpdate(r);
                case "resend_code": return resendCode(r);
                case "auth/login": return login(r);
                case "email": return forgotPassword(r);
                case "verify_email": return verifyEmail(r);
                case "cms_page": return cmsPage(r);
                case "places/autocomplete": return places(r);
                default: return pushSend(r);
            }
        }
        if (!PRIVATE.contains(k) && !CHAT_ACTIONS.contains(k)) return null;
        User u = me(r);
        if (u == null) return fail(r, null, "unauthorized");
        switch (k) {
            case "change-password": return changePassword(r, u);
            case "create_passcode": return createPasscode(r, u);
            case "forgot_passcode":
                u.passcodeReset = true;
                mail(u, "passcode", msg(r, u, "mail_passcode"));
                return ok(r);
            case "firebase_id":
                u.firebaseEmail = or(r.s("firebase_email"), u.firebaseEmail);
                u.firebasePassword = or(r.s("firebase_password"), u.firebasePassword);
                u.firebaseId = r.s("firebase_id");
                return ok(r);
            case "update_device_token":
                u.deviceToken = r.s("device_token");
                u.deviceId = or(r.s("device_id"), u.deviceId);
                return ok(r);
            case "delete_device":
                u.deviceToken = null;
                return ok(r);
            case "filter_key_values": return ok(r, "data", filters(lang(r, u), selections(u.profile, "filter")));
            case "test_filter_key_values": return testFilters(r, u);
            case "reset_filter":
                u.filterSearch = null;
                return ok(r);
            case "profile": return saveProfile(r, u);
            case "edit_media": return editMedia(r, u);
            case "mail":
                mail(u, "profile", String.format(msg(r, u, "mail_profile"), u.userName));
                return ok(r);
            case "new_filter_search": return search(r, u);
            case "view_cyvetix_profile": return viewCyvetix(r, u);
            case "willing_to_spend": return willingToSpend(r, u);
            case "view_profile": return viewProfile(r, u);
            case "change_status":
                if (!u.approved) return fail(r, u, "pending_approval");
                u.activeStatus = 1 - u.activeStatus;
                return ok(r, "active_status", u.activeStatus);
            case "edit_info": return "GET".equals(r.method) ? ok(r, "data", info(u)) : editInfo(r, u);
            case "delete_profile":
                u.deleted = true;
                u.token = null;
                return ok(r);
            case "app_sound":
                u.appSound = 1 - u.appSound;
                return ok(r, "is_app_sound", u.appSound);
            case "notification":
                if ("2".equals(r.arg(1))) u.notification = 1 - u.notification;
                else u.deviceToken = null;
                return ok(r, "notofication", u.notification);
            case "current_location":
                if (r.s("is_current_location") != null) u.currentLocation = "1".equals(r.s("is_current_location")) ? 0 : 1;
                u.location = or(coords(r.p), u.location);
                return ok(r, "is_current_location", u.currentLocation);
            case "change_location":
                u.location = or(coords(r.p), u.location);
                u.currentLocation = r.i("is_current_location", 0);
                return ok(r, "is_current_location", u.currentLocation);
            case "chat_request": return chatRequest(r, u);
            case "chat_plans": return "GET".equals(r.method) ? ok(r, "data", plans(or(r.arg(1), lang(r, u)))) : buyChats(r, u);
            case "my_account": return ok(r, "chat_left", u.chatLeft, "data", u.purchases);
            case "my_chats": return myChats(r, u, false);
            case "my_dates": return myChats(r, u, true);
            case "support_messages": return support(r, u);
            case "contact_us":
                if (blank(r.s("message"))) return fail(r, u, "empty_message");
                u.contacts.add(o("message", r.s("message"), "created_at", now()));
                return ok(r, "message", msg(r, u, "sent"));
            case "something_wrong":
                u.reports.add(o("about", r.s("email"), "comment", r.s("comment"), "chat_id", r.s("chat_id"), "created_at", now()));
                return ok(r, "message", msg(r, u, "sent"));
            default: return chatAction(k, r, u);
        }
    }

    // ---- accounts ----

    private JsonObject signup(Req r) {
        String email = r.s("email"), phone = r.s("phone"), name = r.s("user_name");
        if (blank(email) || blank(name) || blank(r.s("password"))) return fail(r, null, "missing");
        if (byLogin(email) != null) return fail(r, null, "email_taken");
        if (phone != null && find(x -> phone.equals(x.phone)) != null) return fail(r, null, "phone_taken");
        if (byLogin(name) != null) {
            return o("status", 2, "message", msg(r, null, "username_taken"), "user_name", suggestions(name));
        }
        User u = newUser(email, phone, name, r.s("password"));
        u.type = r.i("type", 3);
        u.gender = r.i("gender", 0);
        u.dob = r.s("date_of_birth");
        u.lang = or(r.s("preferred_lang"), "en");
        u.deviceToken = r.s("device_token");
        r.a("interested_in").forEach(e -> u.interestedIn.add(e.getAsInt()));
        u.chatLeft = mSettings.get("free_chats").getAsInt();
        u.code = newCode();
        u.mailToken = Long.toHexString(mRandom.nextLong());
        String link = BASE + "/verify_email/" + u.id + "/" + u.mailToken;
        mail(u, "verification", String.format(msg(r, u, "mail_code"), u.code) + "\n"
                + String.format(msg(r, u, "mail_verify"), link), "code", u.code, "phone", u.phone, "link", link);
        return ok(r, "token", u.token, "verification_code", u.code);
    }

    private JsonObject statusUpdate(Req r) {
        String email = or(r.s("email"), "");
        User u = find(x -> email.equalsIgnoreCase(x.email) || email.equalsIgnoreCase(x.pendingEmail));
        if (u == null || u.code == null || !u.code.equals(r.s("otp"))) return fail(r, u, "wrong_code");
        u.verified = true;
        u.code = null;
        u.email = or(u.pendingEmail, u.email);
        u.phone = or(u.pendingPhone, u.phone);
        u.pendingEmail = u.pendingPhone = null;
        return ok(r, "token", u.token);
    }

    private JsonObject resendCode(Req r) {
        String email = or(r.s("email"), ""), phone = or(r.s("phone"), "");
        User u = find(x -> email.equalsIgnoreCase(x.email) || email.equalsIgnoreCase(x.pendingEmail)
                || phone.equals(x.phone) || phone.equals(x.pendingPhone));
        if (u == null) return fail(r, null, "no_account");
        u.code = newCode();
        mail(u, "verification", String.format(msg(r, u, "mail_code"), u.code), "code", u.code,
                "phone", or(u.pendingPhone, u.phone));
        return ok(r, "verificationCode", u.code);
    }

    private JsonObject login(Req r) {
        User u = byLogin(r.s("email"));
        if (u == null) return fail(r, null, "no_account");
        if (!u.password.equals(r.s("password"))) return fail(r, u, "bad_login");
        u.deviceToken = or(r.s("device_token"), u.deviceToken);
        u.deviceId = or(r.s("device_id"), u.deviceId);
        u.lang = or(r.s("language"), u.lang);
        return loginAnswer(r, u);
    }

    /** The sign-in answer; its status tells the app which step the account still needs. */
    private JsonObject loginAnswer(Req r, User u) {
        int status = u.mustResetPassword ? 2 : !u.verified ? 6 : u.passcode == null ? 3 : u.passcodeReset ? 7
                : u.type == 4 && u.profile == null ? 4 : u.type == 4 && !u.approved ? 5 : 1;
        JsonObject data = o("firebase_email", u.firebaseEmail, "firebase_password", u.firebasePassword,
                "passcode", u.passcode, "type", u.type, "user_name", u.userName, "gender", u.gender,
                "phone", u.phone, "age", age(u), "email", u.email, "is_banner_seen", u.bannerSeen,
                "is_current_location", u.currentLocation, "user_default_loc", u.location,
                "notification", u.notification, "is_app_sound", u.appSound);
        return o("status", status, "message", "success", "token", u.token, "data", data, "gender", u.gender,
                "phone", u.phone, "age", age(u), "email", u.email);
    }

    private JsonObject forgotPassword(Req r) {
        User u = byLogin(r.s("email"));
        if (u == null) return fail(r, null, "no_account");
        u.password = "Cx" + (100000 + mRandom.nextInt(900000));
        u.mustResetPassword = true;
        mail(u, "password", String.format(msg(r, u, "mail_password"), u.password), "password", u.password);
        return ok(r);
    }

    private JsonObject verifyEmail(Req r) {
        User u = mUsers.get(r.arg(1));
        if (u == null || u.deleted || !r.arg(2).equals(u.mailToken)) return fail(r, u, "not_found");
        u.emailVerified = true;
        return ok(r);
    }

    private JsonObject changePassword(Req r, User u) {
        if ("1".equals(r.s("is_old"))) {
            return u.password.equals(r.s("password")) ? ok(r) : fail(r, u, "wrong_password");
        }
        if (blank(r.s("password"))) return fail(r, u, "missing");
        u.password = r.s("password");
        u.mustResetPassword = false;
        return ok(r);
    }

    private JsonObject createPasscode(Req r, User u) {
        if ("1".equals(r.s("is_old"))) {
            return r.s("passcode") != null && r.s("passcode").equals(u.passcode) ? ok(r)
                    : o("status", 2, "message", msg(r, u, "wrong_passcode"));
        }
        if (blank(r.s("passcode"))) return fail(r, u, "missing");
        u.passcode = r.s("passcode");
        u.passcodeReset = false;
        return loginAnswer(r, u);
    }

    private JsonObject info(User u) {
        return o("email", u.email, "phone", u.phone, "user_name", u.userName, "date_of_birth", u.dob,
                "gender", u.gender, "interested_in", u.interestedIn);
    }

    private JsonObject editInfo(Req r, User u) {
        String email = or(r.s("email"), u.email), phone = or(r.s("phone"), u.phone), name = or(r.s("user_name"), u.userName);
        User other = byLogin(name);
        if (other != null && other != u) {
            return o("status", 3, "message", msg(r, u, "username_taken"), "user_name", suggestions(name));
        }
        other = byLogin(email);
        if (other != null && other != u) return fail(r, u, "email_taken");
        if (find(x -> x != u && phone.equals(x.phone)) != null) return fail(r, u, "phone_taken");
        u.userName = name;
        u.dob = or(r.s("date_of_birth"), u.dob);
        u.gender = r.i("gender", u.gender);
        if (r.p.has("interested_in")) {
            u.interestedIn.clear();
            r.a("interested_in").forEach(e -> u.interestedIn.add(e.getAsInt()));
        }
        if (email.equalsIgnoreCase(u.email) && phone.equals(u.phone)) return ok(r);
        u.pendingEmail = email.equalsIgnoreCase(u.email) ? null : email;
        u.pendingPhone = phone.equals(u.phone) ? null : phone;
        u.code = newCode();
        JsonObject m = mail(u, "verification", String.format(msg(r, u, "mail_code"), u.code), "code", u.code,
                "phone", phone);
        m.addProperty("to", email);
        return o("status", 2, "message", "success", "verification_code", u.code);
    }

    // ---- CyveTix profiles and search ----

    private JsonObject saveProfile(Req r, User u) {
        if (coords(r.p) == null) return fail(r, u, "missing");
        u.profile = r.p.deepCopy();
        u.type = 4;
        return ok(r);
    }

    private JsonObject editMedia(Req r, User u) {
        if ("GET".equals(r.method)) return ok(r, "images", u.images, "videos", u.videos);
        u.images = sorted(r.a("images"), "image_order");
        u.videos = sorted(r.a("videos"), "video_order");
        for (JsonElement m : u.images) ids(m.getAsJsonObject());
        for (JsonElement m : u.videos) ids(m.getAsJsonObject());
        u.approved = u.images.size() > 0;
        return ok(r);
    }

    private JsonObject viewProfile(Req r, User u) {
        if (u.profile == null) return fail(r, u, "no_profile");
        JsonArray images = urls(u.images, "image");
        long confirmed = mChats.values().stream().filter(c -> u.id.equals(c.cyvetix) && c.dateAccepted).count();
        JsonObject data = o("user_name", u.userName, "email", u.email, "phone", u.phone, "age", age(u),
                "gender", u.gender, "height", num(u.profile, "height"), "smoking", num(u.profile, "smoking"),
                "drinking", num(u.profile, "drinking"), "min_spend_ph", num(u.profile, "min_spend_ph", "min_spend"),
                "language", languages(u.profile), "my_ideal_date", text(u.profile, "my_ideal_date", "myIdealDate"),
                "about_me", text(u.profile, "about_me", "aboutMe"), "coordinates", coords(u.profile),
                "created_at", new SimpleDateFormat("dd/MM/yyyy", Locale.US).format(new Date(u.createdAt)),
                "profile_view", u.profileViews, "date_confirmed", confirmed,
                "images", images.size() > 0 ? images.get(0).getAsString() : null,
                "is_cyvetix_approved", u.approved ? 1 : 0, "active_status", u.activeStatus);
        return ok(r, "data", data, "dates", dates(u), "datum", filters(lang(r, u), selections(u.profile, "filter")),
                "chat_room_id", rooms(u));
    }

    private JsonObject testFilters(Req r, User u) {
        JsonObject res = ok(r, "data", filters(lang(r, u), selections(u.filterSearch, "filter")));
        if (u.filterSearch != null) res.add("selected_filter", u.filterSearch);
        return res;
    }

    private JsonObject search(Req r, User u) {
        JsonObject f = r.p.has("filter_search") ? r.p.getAsJsonObject("filter_search") : null;
        if (f != null) u.filterSearch = f.deepCopy();
        List<Double> at = or(coords(r.p), u.location);
        u.searchLocation = at;
        double radius = f != null && f.has("distance") ? f.get("distance").getAsDouble()
                : mSettings.get("search_radius_km").getAsDouble();
        List<User> found = new ArrayList<>();
        for (User c : mUsers.values()) {
            if (c == u || c.deleted || c.profile == null || !c.approved || c.activeStatus != 1 || blocked(u, c)) continue;
            if (km(at, coords(c.profile)) <= radius && (f == null || matches(c, f))) found.add(c);
        }
        found.sort((a, b) -> Double.compare(km(at, coords(a.profile)), km(at, coords(b.profile))));
        int size = mSettings.get("page_size").getAsInt(), page = Math.max(1, r.i("page", 1));
        if (found.isEmpty() && page == 1) {
            return f == null ? o("status", 2, "message", msg(r, u, "no_results_place"))
                    : o("status", 3, "message", msg(r, u, "no_results_filter"));
        }
        JsonArray data = new JsonArray();
        for (User c : found.subList(Math.min(found.size(), (page - 1) * size), Math.min(found.size(), page * size))) {
            data.add(o("user_name", c.userName, "email", c.email, "distance", Math.round(km(at, coords(c.profile))) + " km",
                    "free", free(u, c), "media", media(c)));
        }
        if (data.size() > 0) u.bannerSeen = 1;
        return ok(r, "data", data, "advertisement", page == 1 ? mData.get("advertisements") : new JsonArray(),
                "chat_room_id", rooms(u));
    }

    /** Whether a CyveTix profile fits every filter of a search. */
    private boolean matches(User c, JsonObject f) {
        JsonObject p = c.profile;
        if (!within(f, "age", age(c)) || !within(f, "height", num(p, "height"))
                || !within(f, "min_spend_ph", num(p, "min_spend_ph", "min_spend"))) return false;
        for (String k : new String[]{"smoking", "drinking"}) {
            if (f.has(k) && f.get(k).getAsInt() != num(p, k)) return false;
        }
        if (f.has("language")) {
            boolean any = false;
            for (JsonElement l : arr(f.get("language"))) {
                for (JsonElement m : languages(p)) any |= l.getAsString().equalsIgnoreCase(m.getAsString());
            }
            if (!any) return false;
        }
        Map<String, List<String>> mine = selections(p, "filter");
        for (Map.Entry<String, List<String>> e : selections(f, "filter").entrySet()) {
            List<String> have = mine.getOrDefault(e.getKey(), new ArrayList<>());
            if (!e.getValue().isEmpty() && e.getValue().stream().noneMatch(have::contains)) return false;
        }
        JsonArray when = arr(f.get("availibility_date"));
        if (when.size() > 0) {
            LocalDate from = parseDay(when.get(0).getAsString()), to = when.size() > 1 ? parseDay(when.get(1).getAsString()) : from;
            boolean free = false;
            for (JsonElement d : arr(pick(p, "dates", "availability"))) {
                LocalDate day = parseDay(str(d.getAsJsonObject(), "date"));
                free |= day != null && from != null && !day.isBefore(from) && !day.isAfter(to) && freeOn(d.getAsJsonObject());
            }
            return free;
        }
        return true;
    }

    private JsonObject viewCyvetix(Req r, User u) {
        User c = find(x -> x.profile != null && x.email.equalsIgnoreCase(or(r.s("email"), "")));
        if (c == null) return fail(r, u, "no_profile");
        if ("1".equals(r.s("is_view")) && c != u) c.profileViews++;
        Chat last = lastChat(u, c);
        long asked = mChats.values().stream().filter(x -> c.id.equals(x.cyvetix)).count();
        long answered = mChats.values().stream().filter(x -> c.id.equals(x.cyvetix) && x.state != PENDING).count();
        JsonObject data = o("user_name", c.userName, "email", c.email, "age", age(c), "gender", c.gender,
                "height", num(c.profile, "height"), "smoking", num(c.profile, "smoking"),
                "drinking", num(c.profile, "drinking"), "min_spend_ph", num(c.profile, "min_spend_ph", "min_spend"),
                "language", languages(c.profile), "my_ideal_date", text(c.profile, "my_ideal_date", "myIdealDate"),
                "about_me", text(c.profile, "about_me", "aboutMe"),
                "created_at", new SimpleDateFormat("dd/MM/yyyy", Locale.US).format(new Date(c.createdAt)),
                "profile_view", c.profileViews, "number_of_review", c.reviews.size(),
                "punctuality", average(c, "punctuality"), "accurate_profile", average(c, "accuracy"),
                "satisfaction", average(c, "satisfaction"), "responce_rate", asked == 0 ? 100 : 100 * answered / asked,
                "chat_count", u.chatLeft, "distance", Math.round(km(location(u), coords(c.profile))),
                "free", free(u, c), "media", media(c));
        return ok(r, "data", data, "dates", dates(c), "filter", filters(lang(r, u), selections(c.profile, "filter")),
                "selected_dates", last == null ? new JsonObject() : o("date", last.date, "dateID", last.ids));
    }

    private JsonObject willingToSpend(Req r, User u) {
        User c = find(x -> x.profile != null && x.email.equalsIgnoreCase(or(r.s("email"), "")));
        if (c == null) return fail(r, u, "no_profile");
        int slots = r.a("dateID").size();
        if (slots == 0) return fail(r, u, "select_time");
        u.currency = or(r.s("user_currency"), u.currency);
        double base = Math.max(1, num(c.profile, "min_spend_ph", "min_spend")) * slots / 2.0;
        JsonArray spend = new JsonArray();
        for (double k : new double[]{1, 1.25, 1.5, 2, 3}) spend.add(Math.round(base * k));
        return ok(r, "willing_spend", spend);
    }

    // ---- chats and dates ----

    private JsonObject chatRequest(Req r, User u) {
        User c = find(x -> x.profile != null && x.email.equalsIgnoreCase(or(r.s("email"), "")));
        if (c == null) return fail(r, u, "no_profile");
        if (c == u) return fail(r, u, "own_profile");
        if (blocked(u, c)) return fail(r, u, "blocked");
        Chat last = lastChat(u, c);
        if (last != null && status(last, true) == PENDING) return fail(r, u, "request_pending");
        if (u.chatLeft <= 0) return fail(r, u, "no_chats");
        JsonObject dates = r.p.has("dates") ? r.p.getAsJsonObject("dates") : new JsonObject();
        Chat ch = new Chat();
        ch.id = "c" + (++mSeq);
        ch.room = "room_" + ch.id;
        ch.client = u.id;
        ch.cyvetix = c.id;
        ch.requestedAt = clock();
        ch.willingSpend = r.s("willing_spend");
        ch.currency = u.currency;
        ch.date = str(dates, "date");
        arr(dates.get("dateID")).forEach(e -> ch.ids.add(e.getAsInt()));
        mChats.put(ch.id, ch);
        u.chatLeft--;
        push(c, ch, 8, "chat_request", 4, "push_chat_request", u.userName);
        return ok(r);
    }

    /** The actions on one chat: /chat_initiate, /chat_reject, /extend_chat/, /delete_chat/, ... */
    private JsonObject chatAction(String k, Req r, User u) {
        Chat c = mChats.get(or(r.s("chat_id"), r.arg(1)));
        if (c == null || !(u.id.equals(c.client) || u.id.equals(c.cyvetix))) return fail(r, u, "not_found");
        boolean client = u.id.equals(c.client);
        User other = mUsers.get(client ? c.cyvetix : c.client);
        int st = status(c, client);
        switch (k) {
            case "chat_initiate":
                if (!client && st == PENDING) {
                    c.state = ACCEPTED;
                    c.expireAt = clock() + chatMillis();
                    push(other, c, 7, "chat_request", 3, "push_chat_accepted", u.userName, "cyvetix_name", u.userName);
                }
                if (client) c.popupClient = false;
                else c.popupCyvetix = false;
                return ok(r);
            case "chat_reject":
                if (client || st != PENDING) return fail(r, u, "not_allowed");
                if (blank(r.s("reject_reason"))) return fail(r, u, "select_reason");
                c.state = REJECTED;
                c.rejectReason = r.s("reject_reason");
                push(other, c, 3, "chat_request", 3, "push_chat_rejected", u.userName);
                return ok(r);
            case "extend_chat":
                if (Arrays.asList(PENDING, REJECTED, TIMEOUT, CANCELED, CLOSED).contains(st)) return fail(r, u, "not_allowed");
                if (u.chatLeft <= 0) return fail(r, u, "no_chats");
                u.chatLeft--;
                c.expireAt = Math.max(clock(), c.expireAt) + chatMillis();
                return ok(r);
            case "delete_chat":
                if (client) c.deletedByClient = true;
                else c.deletedByCyvetix = true;
                return ok(r);
            case "block_user":
                c.state = CLOSED;
                c.blockedBy = u.id;
                // The blocked side closes the chat when user_name is its own name (ChattingFragment.onAction).
                push(other, c, 19, "chat_message", client ? 4 : 3, "push_blocked", u.userName, "user_name", other.userName);
                return ok(r);
            case "confirm_date": return confirmDate(r, u, c, other, st);
            case "date_status": return dateStatus(r, u, c, other, client);
            case "reschedule_status":
                boolean allowed = !reschedulePaid(c) || u.chatLeft > 0;
                return o("status", allowed ? 1 : 0, "message", allowed ? "success" : msg(r, u, "no_chats"),
                        "reschedule_status", c.reschedules + 1);
            case "cancel_date":
                if (!Arrays.asList(DATE, PROPOSED, RESCHEDULE).contains(st)) return fail(r, u, "not_allowed");
                c.state = CANCELED;
                push(other, c, 17, "date_message", client ? 4 : 3, "push_date_canceled", u.userName);
                return ok(r);
            default:
                if (st != REVIEW) return fail(r, u, "review_not_yet");
                other.reviews.add(o("from", u.id, "chat_id", c.id, "punctuality", r.i("punctuality", 0),
                        "accuracy", r.i("accuracy", 0), "satisfaction", r.i("satisfaction", 0), "comment", r.s("comment")));
                if (client) c.reviewedByClient = true;
                else c.reviewedByCyvetix = true;
                return ok(r);
        }
    }

    /** The first max_reschedules reschedules of a date are free; each later one uses one of the client's chats. */
    private boolean reschedulePaid(Chat c) {
        return c.reschedules >= mSettings.get("max_reschedules").getAsInt();
    }

    private JsonObject confirmDate(Req r, User u, Chat c, User cyvetix, int st) {
        boolean reschedule = r.i("type", 1) == 2;
        if (!u.id.equals(c.client) || (reschedule ? st != DATE : st != ACCEPTED)) return fail(r, u, "not_allowed");
        boolean paid = reschedule && reschedulePaid(c);
        if (paid && u.chatLeft <= 0) return fail(r, u, "no_chats");
        if (r.a("dateID").size() == 0) return fail(r, u, "select_time");
        if (paid) u.chatLeft--;
        c.proposedDate = r.s("date");
        c.proposedIds = new ArrayList<>();
        r.a("dateID").forEach(e -> c.proposedIds.add(e.getAsInt()));
        c.proposedContribution = r.i("date_contribution", 0);
        c.state = reschedule ? RESCHEDULE : PROPOSED;
        if (reschedule) c.reschedules++;
        long start = start(c.proposedDate, c.proposedIds);
        JsonObject info = o("chat_id", c.id, "start_date", format(start, "dd/MM/yyyy"), "start_time", format(start, "hh:mm a"),
                "duration", String.valueOf(c.proposedIds.size() / 2.0), "estimated_price", String.valueOf(c.proposedContribution),
                "currency", or(c.currency, u.currency));
        push(cyvetix, c, reschedule ? 11 : 5, "date_request", 4, reschedule ? "push_reschedule_request" : "push_date_request",
                u.userName, "date_info", info.toString());
        return ok(r);
    }

    private JsonObject dateStatus(Req r, User u, Chat c, User client, boolean isClient) {
        boolean reschedule = r.i("type", 1) == 2, accept = r.i("status", 0) == 1;
        if (isClient || c.state != (reschedule ? RESCHEDULE : PROPOSED)) return fail(r, u, "not_allowed");
        if (accept) {
            c.date = c.proposedDate;
            c.ids = c.proposedIds;
            c.contribution = c.proposedContribution;
            c.dateAccepted = true;
        }
        c.state = accept || reschedule ? DATE : ACCEPTED;
        c.proposedDate = null;
        c.proposedIds = null;
        int event = reschedule ? (accept ? 9 : 4) : (accept ? 1 : 2);
        String text = reschedule ? (accept ? "push_reschedule_accepted" : "push_reschedule_rejected")
                : (accept ? "push_date_accepted" : "push_date_rejected");
        push(client, c, event, "date_request", 3, text, u.userName, "cyvetix_name", u.userName);
        return ok(r);
    }

    /** A chat's state as one side sees it, with the clock applied (timeouts, expiry, past dates). */
    private int status(Chat c, boolean asClient) {
        long now = clock(), hour = 3600_000L;
        if (c.state == PENDING && now > c.requestedAt + mSettings.get("request_timeout_hours").getAsLong() * hour) return TIMEOUT;
        if (c.state == ACCEPTED && now > c.expireAt) return EXPIRED;
        if (c.state == DATE && now > start(c.date, c.ids) + c.ids.size() * 1800_000L) {
            return (asClient ? c.reviewedByClient : c.reviewedByCyvetix) ? REVIEWED : REVIEW;
        }
        return c.state;
    }

    private JsonObject myChats(Req r, User u, boolean dates) {
        boolean asClient = "3".equals(r.arg(1));
        JsonArray rows = new JsonArray();
        List<Chat> list = new ArrayList<>(mChats.values());
        for (int i = list.size() - 1; i >= 0; i--) {
            Chat c = list.get(i);
            if (!u.id.equals(asClient ? c.client : c.cyvetix) || (asClient ? c.deletedByClient : c.deletedByCyvetix)
                    || c.dateAccepted != dates) continue;
            User other = mUsers.get(asClient ? c.cyvetix : c.client);
            boolean pending = c.proposedDate != null;
            String date = pending ? c.proposedDate : c.date;
            List<Integer> ids = pending ? c.proposedIds : c.ids;
            long start = start(date, ids), minutes = ids.size() * 30L;
            int st = status(c, asClient), price = pending ? c.proposedContribution : c.contribution;
            JsonArray images = urls(other.images, "image");
            rows.add(o("_id", c.id, "chat_id", c.id, "chatroom_id", c.room, "user_name", other.userName,
                    "email", other.email, "image", images.size() > 0 ? images.get(0).getAsString() : null,
                    "firebase_id", other.firebaseId, "user_gender", other.gender,
                    "distance", Math.round(km(location(u), location(other))), "rating", rating(other),
                    "review", other.reviews.size(), "status", st, "reject_reason", c.rejectReason,
                    "expire_time", st == ACCEPTED ? c.expireAt - clock() : st == PENDING ? chatMillis() : 0,
                    "is_popup", (asClient ? c.popupClient : c.popupCyvetix) ? 1 : 0,
                    "date", format(start, "dd/MM/yyyy"), "time", format(start, "hh:mm a"),
                    "duration", minutes / 60 + ":" + String.format("%02d", minutes % 60),
                    "start_date", format(start, "dd/MM/yyyy"), "start_time", format(start, "hh:mm a"),
                    "date_contribution", price, "estimated_price", String.valueOf(price),
                    "willing_spend", c.willingSpend, "currency", or(c.currency, "USD")));
        }
        if (rows.size() == 0) return o("status", 0, "message", msg(r, u, "no_chat_list"), "data", rows);
        return ok(r, "data", rows);
    }

    private JsonObject support(Req r, User u) {
        if (!"GET".equals(r.method)) {
            if (blank(r.s("message"))) return fail(r, u, "empty_message");
            SimpleDateFormat utc = new SimpleDateFormat("dd-MM-yyyy hh:mm a", Locale.US);
            utc.setTimeZone(TimeZone.getTimeZone("UTC"));
            u.support.add(o("message", r.s("message"), "user_name", "me", "created_at", utc.format(new Date(clock()))));
        }
        return ok(r, "data", u.support);
    }

    private JsonObject buyChats(Req r, User u) {
        JsonObject plan = null;
        for (JsonElement e : mData.getAsJsonArray("chat_plans")) {
            if (str(e.getAsJsonObject(), "id").equals(r.s("chatplan_id"))) plan = e.getAsJsonObject();
        }
        if (plan == null) return fail(r, u, "not_found");
        // Chats only for a purchase of the plan's product (e.g. "20chats") that the store completed.
        if (r.i("transaction_status", 0) != 1 || !BillingStore.consume(plan.get("chats_count").getAsInt() + "chats")) {
            return fail(r, u, "payment_failed");
        }
        u.chatLeft += plan.get("chats_count").getAsInt();
        u.purchases.add(o("title", str(plan, lang(r, u)), "price", plan.get("price"), "currency", "USD",
                "chats_count", plan.get("chats_count"), "transaction_id", r.s("transaction_id"), "date", now()));
        return ok(r, "chat_left", u.chatLeft);
    }

    // ---- public pages ----

    private JsonObject cmsPage(Req r) {
        JsonObject page = mData.getAsJsonObject("cms").getAsJsonObject(or(r.s("type"), "1"));
        if (page == null) return fail(r, null, "not_found");
        JsonObject l = page.getAsJsonObject(or(r.s("language"), "en"));
        return ok(r, "data", l != null ? l : page.getAsJsonObject("en"));
    }

    /**
     * Predictions come from a case-insensitive substring match against the fixed list of place
     * names, and each holds only a description; empty input gives ZERO_RESULTS. The Google Places
     * Autocomplete answer, whose status and predictions shape this follows, also gives each
     * prediction a place_id and further fields, which this stub never returns.
     */
    private JsonObject places(Req r) {
        String input = or(r.s("input"), "").trim().toLowerCase(Locale.ROOT);
        JsonArray out = new JsonArray();
        for (JsonElement e : mData.getAsJsonArray("places")) {
            if (!input.isEmpty() && e.getAsString().toLowerCase(Locale.ROOT).contains(input)) out.add(o("description", e.getAsString()));
        }
        return o("status", out.size() > 0 ? "OK" : "ZERO_RESULTS", "predictions", out);
    }

    private JsonObject pushSend(Req r) {
        JsonObject p = r.p.deepCopy();
        String to = r.s("to");
        User target = to == null ? null : find(x -> to.equals(x.deviceToken));
        if (target != null) p.addProperty("to_email", target.email);
        User from = me(r);
        if (from != null) p.addProperty("from_email", from.email);
        mPushes.add(p);
        return o("success", 1, "failure", 0, "status", 1);
    }

    // ---- helpers ----

    private User newUser(String email, String phone, String name, String password) {
        User u = new User();
        u.id = "u" + (++mSeq);
        u.email = email;
        u.phone = phone;
        u.userName = name;
        u.password = password;
        u.firebaseEmail = email;
        u.firebasePassword = password;
        u.token = Long.toHexString(mRandom.nextLong()) + Long.toHexString(mRandom.nextLong());
        u.createdAt = clock();
        mUsers.put(u.id, u);
        return u;
    }

    /** The user that the request's token names: "Authorization: Bearer", a "token" header or parameter. */
    private User me(Req r) {
        String t = or(r.headers.get("authorization"), r.s("Authorization"));
        t = t != null && t.startsWith("Bearer ") ? t.substring(7).trim() : or(r.headers.get("token"), r.s("token"));
        String token = t;
        return token == null || token.isEmpty() ? null : find(u -> token.equals(u.token));
    }

    private User find(Predicate<User> p) {
        return mUsers.values().stream().filter(u -> !u.deleted && p.test(u)).findFirst().orElse(null);
    }

    private User byLogin(String s) {
        return s == null ? null : find(u -> s.equalsIgnoreCase(u.email) || s.equalsIgnoreCase(u.userName));
    }

    private Chat lastChat(User client, User cyvetix) {
        Chat last = null;
        for (Chat c : mChats.values()) if (client.id.equals(c.client) && cyvetix.id.equals(c.cyvetix)) last = c;
        return last;
    }

    private boolean blocked(User a, User b) {
        return mChats.values().stream().anyMatch(c -> c.blockedBy != null
                && (a.id.equals(c.client) && b.id.equals(c.cyvetix) || b.id.equals(c.client) && a.id.equals(c.cyvetix)));
    }

    /** What a search row says about a CyveTix for this client: 0 check it out, 1 free today, 2-6 the chat's state. */
    private int free(User client, User c) {
        Chat last = lastChat(client, c);
        int st = last == null || last.deletedByClient ? 0 : status(last, true);
        int i = Arrays.asList(PENDING, ACCEPTED, DATE, PROPOSED, RESCHEDULE).indexOf(st);
        if (i >= 0) return i + 2;
        for (JsonElement d : arr(pick(c.profile, "dates", "availability"))) {
            if (today().equals(parseDay(str(d.getAsJsonObject(), "date"))) && freeOn(d.getAsJsonObject())) return 1;
        }
        return 0;
    }

    private boolean freeOn(JsonObject day) {
        JsonArray ids = arr(pick(day, "dateID", "date_id"));
        return ids.size() > 0 && ids.get(0).getAsInt() != -1;
    }

    /** The availability of a CyveTix from today on, as [{date, dateID}]. */
    private JsonArray dates(User c) {
        JsonArray out = new JsonArray();
        for (JsonElement e : arr(pick(c.profile, "dates", "availability"))) {
            JsonObject d = e.getAsJsonObject();
            LocalDate day = parseDay(str(d, "date"));
            if (day != null && !day.isBefore(today())) out.add(o("date", day(day), "dateID", arr(pick(d, "dateID", "date_id"))));
        }
        return out;
    }

    private JsonArray rooms(User u) {
        JsonArray out = new JsonArray();
        for (Chat c : mChats.values()) {
            boolean client = u.id.equals(c.client);
            if ((client || u.id.equals(c.cyvetix)) && status(c, client) == ACCEPTED) {
                out.add(o("receiver_firebase_id", mUsers.get(client ? c.cyvetix : c.client).firebaseId, "chat_room_id", c.room));
            }
        }
        return out;
    }

    private JsonObject media(User c) {
        return o("images", urls(c.images, "image"), "videos", urls(c.videos, "video"));
    }

    /** The filter keys and values in a language, each with the ids that are selected for it. */
    private JsonArray filters(String lang, Map<String, List<String>> selected) {
        JsonArray out = new JsonArray();
        for (JsonElement e : mData.getAsJsonArray("filters")) {
            JsonObject k = e.getAsJsonObject();
            JsonArray values = new JsonArray();
            for (JsonElement v : k.getAsJsonArray("values")) {
                values.add(o("_id", str(v.getAsJsonObject(), "id"), "val", local(v.getAsJsonObject(), lang)));
            }
            List<String> sel = selected.getOrDefault(str(k, "id"), new ArrayList<>());
            out.add(o("key", o("_id", str(k, "id"), "val", local(k, lang)), "value", values, "selected_val_ids", sel,
                    "selected_value", sel.isEmpty() ? null : sel.get(0)));
        }
        return out;
    }

    /** key id -> value ids, from a list of {key_id, val_ids | val_id} (a profile's or a search's). */
    private Map<String, List<String>> selections(JsonObject holder, String field) {
        Map<String, List<String>> out = new HashMap<>();
        for (JsonElement e : arr(holder == null ? null : pick(holder, field, "filters"))) {
            JsonObject f = e.getAsJsonObject();
            JsonElement v = pick(f, "val_ids", "val_id", "value_id");
            List<String> ids = out.computeIfAbsent(str(f, f.has("key_id") ? "key_id" : "keyId"), x -> new ArrayList<>());
            if (v != null && v.isJsonArray()) v.getAsJsonArray().forEach(x -> ids.add(x.getAsString()));
            else if (v != null && v.isJsonPrimitive()) ids.add(v.getAsString());
        }
        return out;
    }

    private JsonArray plans(String lang) {
        JsonArray out = new JsonArray();
        for (JsonElement e : mData.getAsJsonArray("chat_plans")) {
            JsonObject p = e.getAsJsonObject();
            out.add(o("_id", str(p, "id"), "title", local(p, lang), "chats_count", p.get("chats_count"), "price", p.get("price")));
        }
        return out;
    }

    private void push(User to, Chat c, int status, String reqType, int type, String text, String name, Object... extra) {
        if (to == null || to.notification != 1) return;
        JsonObject data = o("title", "CyveTix", "message", String.format(msg(null, to, text), name), "req_type", reqType,
                "chat_id", c.id, "type", String.valueOf(type), "status", String.valueOf(status), "user_name", name);
        for (int i = 0; i < extra.length; i += 2) data.addProperty((String) extra[i], String.valueOf(extra[i + 1]));
        mPushes.add(o("to", to.deviceToken, "to_email", to.email, "data", data));
    }

    private JsonObject mail(User u, String subject, String body, Object... extra) {
        JsonObject m = merge(o("to", u.email, "subject", subject, "body", body, "sent_at", clock()), o(extra));
        mMails.add(m);
        return m;
    }

    private JsonArray suggestions(String name) {
        JsonArray out = new JsonArray();
        for (int n = 1; out.size() < 2; n++) {
            String s = name + (n * 7 + mRandom.nextInt(7));
            if (byLogin(s) == null && !out.contains(new JsonPrimitive(s))) out.add(s);
        }
        return out;
    }

    private String newCode() {
        return String.valueOf(100000 + mRandom.nextInt(900000));
    }

    private int age(User u) {
        try {
            String[] d = u.dob.split("/");
            LocalDate born = LocalDate.of(Integer.parseInt(d[2]), Integer.parseInt(d[1]), Integer.parseInt(d[0]));
            return java.time.Period.between(born, today()).getYears();
        } catch (RuntimeException e) {
            return 0;
        }
    }

    private float average(User u, String field) {
        return Math.round(u.reviews.stream().mapToInt(x -> x.get(field).getAsInt()).average().orElse(0) * 10) / 10f;
    }

    private float rating(User u) {
        double all = u.reviews.stream().mapToDouble(x -> (x.get("punctuality").getAsInt() + x.get("accuracy").getAsInt()
                + x.get("satisfaction").getAsInt()) / 3.0).average().orElse(0);
        return Math.round(all * 10) / 10f;
    }

    private boolean within(JsonObject f, String k, int value) {
        JsonArray range = arr(f.get(k));
        return range.size() < 2 || value >= range.get(0).getAsDouble() && value <= range.get(1).getAsDouble();
    }

    private List<Double> location(User u) {
        return u.profile != null ? coords(u.profile) : or(u.location, u.searchLocation);
    }

    /** [longitude, latitude] from "coordinates", or from lat/long fields; null if there are none. */
    private List<Double> coords(JsonObject o) {
        try {
            JsonArray a = arr(pick(o, "coordinates", "location"));
            if (a.size() == 2) return Arrays.asList(a.get(0).getAsDouble(), a.get(1).getAsDouble());
            JsonElement lat = pick(o, "lat", "latitude"), lng = pick(o, "long", "lng", "longitude");
            return lat == null || lng == null ? null : Arrays.asList(lng.getAsDouble(), lat.getAsDouble());
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static double km(List<Double> a, List<Double> b) {
        if (a == null || b == null) return 0;
        double dLat = Math.toRadians(b.get(1) - a.get(1)), dLng = Math.toRadians(b.get(0) - a.get(0));
        double h = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(a.get(1))) * Math.cos(Math.toRadians(b.get(1))) * Math.pow(Math.sin(dLng / 2), 2);
        return 6371 * 2 * Math.asin(Math.sqrt(h));
    }

    private long chatMillis() {
        return mSettings.get("chat_hours").getAsLong() * 3600_000L;
    }

    private long clock() {
        return System.currentTimeMillis() + mClockOffset;
    }

    private LocalDate today() {
        return LocalDate.ofEpochDay(Math.floorDiv(clock() + TimeZone.getDefault().getOffset(clock()), 86400_000L));
    }

    private String now() {
        return format(clock(), "dd/MM/yyyy hh:mm a");
    }

    private static String day(LocalDate d) {
        return d.format(DateTimeFormatter.ofPattern("MM-dd-yyyy"));
    }

    /** A day as the app writes it: MM-dd-yyyy, yyyy-MM-dd or dd/MM/yyyy. */
    private static LocalDate parseDay(String s) {
        for (String f : new String[]{"M-d-yyyy", "yyyy-M-d", "d/M/yyyy", "yyyy/M/d"}) {
            try {
                return LocalDate.parse(s.trim(), DateTimeFormatter.ofPattern(f));
            } catch (RuntimeException ignored) {
                // try the next pattern
            }
        }
        return null;
    }

    /** When the slots start: half hours from midnight, slot 0 at 00:00 and slot 47 at 23:30. */
    private long start(String date, List<Integer> ids) {
        LocalDate day = date == null ? null : parseDay(date);
        if (day == null) day = today();
        int first = ids == null || ids.isEmpty() ? 0 : ids.stream().min(Integer::compare).get();
        return LocalDateTime.of(day, java.time.LocalTime.MIN).plusMinutes(first * 30L)
                .atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
    }

    private static String format(long millis, String pattern) {
        return new SimpleDateFormat(pattern, Locale.US).format(new Date(millis));
    }

    private String lang(Req r, User u) {
        return or(r.s("language"), u == null ? "en" : u.lang);
    }

    private String msg(Req r, User u, String key) {
        JsonObject m = mData.getAsJsonObject("messages").getAsJsonObject(key);
        return local(m, r == null ? u.lang : lang(r, u));
    }

    private static String local(JsonObject o, String lang) {
        return str(o, o.has(lang) ? lang : "en");
    }

    private JsonObject ok(Req r, Object... kv) {
        return merge(o("status", 1, "message", "success"), o(kv));
    }

    private JsonObject fail(Req r, User u, String key) {
        return o("status", 0, "message", msg(r, u, key));
    }

    private JsonObject o(Object... kv) {
        JsonObject j = new JsonObject();
        for (int i = 0; i + 1 < kv.length; i += 2) {
            if (kv[i + 1] != null) {
                j.add((String) kv[i], kv[i + 1] instanceof JsonElement ? (JsonElement) kv[i + 1] : mGson.toJsonTree(kv[i + 1]));
            }
        }
        return j;
    }

    private static JsonObject merge(JsonObject into, JsonObject from) {
        from.entrySet().forEach(e -> into.add(e.getKey(), e.getValue()));
        return into;
    }

    private static JsonElement pick(JsonObject o, String... names) {
        for (String n : names) if (o != null && o.has(n) && !o.get(n).isJsonNull()) return o.get(n);
        return null;
    }

    private static JsonArray arr(JsonElement e) {
        return e != null && e.isJsonArray() ? e.getAsJsonArray() : new JsonArray();
    }

    private static String str(JsonObject o, String k) {
        JsonElement e = o == null ? null : o.get(k);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    private static int num(JsonObject o, String... names) {
        try {
            return (int) Double.parseDouble(pick(o, names).getAsString().replaceAll("[^0-9.\\-]", ""));
        } catch (RuntimeException e) {
            return 0;
        }
    }

    private static String text(JsonObject o, String... names) {
        JsonElement e = pick(o, names);
        return e == null ? null : e.getAsString();
    }

    private static JsonArray languages(JsonObject o) {
        return arr(pick(o, "language", "languages"));
    }

    private static JsonArray sorted(JsonArray a, String order) {
        List<JsonElement> list = new ArrayList<>();
        a.forEach(list::add);
        list.sort((x, y) -> Integer.compare(num(x.getAsJsonObject(), order), num(y.getAsJsonObject(), order)));
        JsonArray out = new JsonArray();
        list.forEach(out::add);
        return out;
    }

    private void ids(JsonObject media) {
        if (blank(str(media, "_id"))) media.addProperty("_id", "m" + (++mSeq));
    }

    private static JsonArray urls(JsonArray media, String field) {
        JsonArray out = new JsonArray();
        media.forEach(m -> out.add(m.getAsJsonObject().get(field)));
        return out;
    }

    private static boolean blank(String s) {
        return s == null || s.trim().isEmpty();
    }

    private static <T> T or(T a, T b) {
        return a != null && !"".equals(a) ? a : b;
    }
}
