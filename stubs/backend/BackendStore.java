/*
 * Stands for the app's backend: the records and rules of the in-memory replacement server
 * (BackendServer is its HTTP side). Every reply is computed from what earlier requests stored.
 * Wire shapes: shared/gaps/API.md; the points it leaves open are settled here, in step with data.CMData.
 */
package backend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import backend.BackendServer.Reply;
import backend.BackendServer.Req;

class BackendStore {

    private final String base;
    private final SecureRandom random = new SecureRandom();
    private int nextId = 1;

    private final Map<Integer, JSONObject> users = new LinkedHashMap<>();
    private final Map<String, JSONObject> sessions = new HashMap<>();
    private final Map<Integer, JSONObject> emails = new LinkedHashMap<>();
    // Client objects, by guid. Keys starting with "_" are the server's own and never sent.
    final Map<String, JSONObject> persons = new LinkedHashMap<>();
    final Map<String, JSONObject> projects = new LinkedHashMap<>();
    private final Map<String, JSONObject> todos = new LinkedHashMap<>();
    private final Map<String, JSONObject> bosses = new LinkedHashMap<>();
    private final Map<String, JSONObject> files = new LinkedHashMap<>();
    private final Map<String, byte[]> fileBytes = new HashMap<>();
    private final Map<String, JSONObject> comments = new LinkedHashMap<>();
    private final Map<String, JSONObject> history = new LinkedHashMap<>();
    private final Map<String, JSONObject> messages = new LinkedHashMap<>();
    private final List<JSONObject> purchases = new ArrayList<>();

    BackendStore(String base) {
        this.base = base;
    }

    // ---------------------------------------------------------------- helpers

    private static long now() {
        return System.currentTimeMillis();
    }

    private static long nowSec() {
        return now() / 1000;
    }

    private String newToken() {
        byte[] b = new byte[20];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b)
            sb.append(String.format("%02x", x & 0xff));
        return sb.toString();
    }

    private static String hash(String salt, String password) {
        try {
            byte[] d = MessageDigest.getInstance("SHA-256").digest((salt + password).getBytes(BackendServer.UTF8));
            StringBuilder sb = new StringBuilder();
            for (byte x : d)
                sb.append(String.format("%02x", x & 0xff));
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String norm(String email) {
        return email == null ? "" : email.trim().toLowerCase(Locale.US);
    }

    private static boolean validEmail(String email) {
        return email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
    }

    private static boolean isNum(String key) {
        return key != null && key.matches("-?\\d{1,9}");
    }

    private static boolean noGuid(String guid) {
        return guid == null || guid.isEmpty() || "-1".equals(guid);
    }

    /** By server id when the key is all digits, else by guid. */
    private static JSONObject find(Map<String, JSONObject> map, String key) {
        if (key == null)
            return null;
        if (isNum(key)) {
            int id = Integer.parseInt(key);
            for (JSONObject o : map.values())
                if (o.optInt("id") == id)
                    return o;
            return null;
        }
        return map.get(key);
    }

    private static int idOf(Map<String, JSONObject> map, String guid) {
        JSONObject o = guid == null ? null : map.get(guid);
        return o == null ? -1 : o.optInt("id", -1);
    }

    private static JSONObject copy(JSONObject o) throws JSONException {
        return new JSONObject(o.toString());
    }

    /** A copy without the server's own keys. */
    private static JSONObject view(JSONObject o) throws JSONException {
        JSONObject v = copy(o);
        List<String> hidden = new ArrayList<>();
        Iterator<String> keys = v.keys();
        while (keys.hasNext()) {
            String k = keys.next();
            if (k.startsWith("_"))
                hidden.add(k);
        }
        for (String k : hidden)
            v.remove(k);
        return v;
    }

    private static int flag(JSONObject in, String key) {
        String s = String.valueOf(in.opt(key));
        return "1".equals(s) || "true".equalsIgnoreCase(s) ? 1 : 0;
    }

    private static long updatedAt(JSONObject in) {
        return in.has("updated_at") ? in.optLong("updated_at", now()) : now();
    }

    private static void bump(JSONObject o) throws JSONException {
        o.put("updated_at", Math.max(o.optLong("updated_at") + 1, now()));
    }

    private static boolean deleted(JSONObject o) {
        return o.optLong("deleted_at", -1) != -1;
    }

    private static List<JSONObject> items(Req r, String key) throws JSONException {
        List<JSONObject> list = new ArrayList<>();
        String text = r.s(key, "");
        if (text.trim().length() == 0)
            return list;
        JSONArray a = new JSONArray(text);
        for (int i = 0; i < a.length(); i++)
            if (a.optJSONObject(i) != null)
                list.add(a.optJSONObject(i));
        return list;
    }

    // ---------------------------------------------------------------- accounts

    JSONObject session(String token) {
        return token == null ? null : sessions.get(token);
    }

    private JSONObject account(JSONObject user) throws JSONException {
        JSONObject a = new JSONObject();
        a.put("type", 0);
        a.put("type_name", "Free");
        a.put("until_date", user.getLong("created_at"));
        return a;
    }

    private JSONObject userView(JSONObject user, String token) throws JSONException {
        JSONObject v = new JSONObject();
        v.put("id", user.getInt("id"));
        if (token != null)
            v.put("token", token);
        v.put("email", user.getString("email"));
        v.put("first_name", user.opt("first_name"));
        v.put("account", account(user));
        return v;
    }

    private static String displayName(JSONObject user) {
        if (user == null)
            return "";
        String name = user.isNull("first_name") ? "" : user.optString("first_name");
        return name.isEmpty() ? user.optString("email") : name;
    }

    private String newSession(int uid, Req r) throws JSONException {
        String token = newToken();
        JSONObject s = new JSONObject();
        s.put("token", token);
        s.put("user_id", uid);
        s.put("device_id", r.s("device_id", r.clientGuid == null ? "" : r.clientGuid));
        s.put("device_type", r.s("device_type", "android"));
        s.put("push_token", "");
        s.put("lang", r.s("lang", ""));
        s.put("created_at", nowSec());
        sessions.put(token, s);
        return token;
    }

    Reply register(Req r) throws JSONException {
        String email = norm(r.s("email", ""));
        String password = r.s("password", "");
        if (!validEmail(email) || password.length() < 5)
            return Reply.fail(409, 400);
        if (activatedOwner(email) != -1)
            return Reply.fail(409, 303);
        int id = nextId++;
        String salt = newToken();
        JSONObject u = new JSONObject();
        u.put("id", id);
        u.put("email", email);
        u.put("salt", salt);
        u.put("password", hash(salt, password));
        u.put("first_name", JSONObject.NULL);
        u.put("created_at", nowSec());
        users.put(id, u);
        addRow(id, email, 1, true);
        System.out.println("REGISTER " + email + " id=" + id);
        return Reply.json(200, "user", userView(u, newSession(id, r)));
    }

    Reply login(Req r) throws JSONException {
        String email = norm(r.s("email", ""));
        for (JSONObject u : users.values())
            if (u.getString("email").equals(email)
                    && u.getString("password").equals(hash(u.getString("salt"), r.s("password", ""))))
                return Reply.json(200, "user", userView(u, newSession(u.getInt("id"), r)));
        return Reply.fail(409, 409);
    }

    Reply logout(String token) throws JSONException {
        sessions.remove(token);
        return Reply.ok(200);
    }

    Reply changeName(int uid, String id, Req r) throws JSONException {
        if (!String.valueOf(uid).equals(id))
            return Reply.error(403);
        if (!r.has("first_name"))
            return Reply.error(400);
        JSONObject u = users.get(uid);
        u.put("first_name", r.s("first_name", ""));
        return Reply.json(200, "user", userView(u, null));
    }

    Reply changePassword(int uid, Req r) throws JSONException {
        JSONObject u = users.get(uid);
        if (!u.getString("password").equals(hash(u.getString("salt"), r.s("password", ""))))
            return Reply.error(403);
        String fresh = r.s("new_password", "");
        if (fresh.isEmpty())
            return Reply.error(400);
        u.put("password", hash(u.getString("salt"), fresh));
        return Reply.ok(200);
    }

    Reply pushToken(JSONObject session, Req r) throws JSONException {
        session.put("push_token", r.s("push_token", ""));
        return Reply.ok(200);
    }

    /** Purchase verification: always refused, nothing changes. */
    Reply account(int uid, Req r) throws JSONException {
        JSONObject a = new JSONObject();
        a.put("user_id", uid);
        a.put("type", r.s("type", ""));
        a.put("guid", r.s("guid", ""));
        a.put("created_at", r.s("created_at", ""));
        a.put("at", nowSec());
        purchases.add(a);
        System.out.println("PURCHASE REFUSED " + a);
        return Reply.error(402);
    }

    // ---------------------------------------------------------------- e-mail addresses

    private JSONObject addRow(int uid, String email, int activated, boolean login) throws JSONException {
        JSONObject e = new JSONObject();
        e.put("id", nextId++);
        e.put("user_id", uid);
        e.put("email", email);
        e.put("activated", activated);
        e.put("login", login ? 1 : 0);
        e.put("token", activated == 1 ? "" : newToken());
        emails.put(e.getInt("id"), e);
        if (activated == 0)
            printLink(e);
        return e;
    }

    private void printLink(JSONObject e) throws JSONException {
        System.out.println("ACTIVATE " + e.getString("email") + ": " + base + "activate?token=" + e.getString("token"));
    }

    private List<JSONObject> rowsOf(int uid) {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject e : emails.values())
            if (e.optInt("user_id") == uid)
                list.add(e);
        return list;
    }

    /** The account holding this address activated (login addresses count), or -1. */
    private int activatedOwner(String email) {
        for (JSONObject e : emails.values())
            if (e.optInt("activated") == 1 && e.optString("email").equals(email))
                return e.optInt("user_id");
        return -1;
    }

    private JSONObject ownRow(int uid, String id) {
        JSONObject e = isNum(id) ? emails.get(Integer.parseInt(id)) : null;
        return e != null && e.optInt("user_id") == uid ? e : null;
    }

    private static JSONObject emailView(JSONObject e) throws JSONException {
        JSONObject v = new JSONObject();
        v.put("id", e.getInt("id"));
        v.put("email", e.getString("email"));
        v.put("activated", e.getInt("activated"));
        return v;
    }

    Reply addEmail(int uid, Req r) throws JSONException {
        String email = norm(r.s("email", ""));
        if (!validEmail(email))
            return Reply.error(400);
        List<JSONObject> mine = rowsOf(uid);
        if (mine.size() >= 5)
            return Reply.error(409);
        for (JSONObject e : mine)
            if (e.getString("email").equals(email))
                return Reply.error(409);
        if (activatedOwner(email) != -1)
            return Reply.error(409);
        return Reply.json(201, "email", emailView(addRow(uid, email, 0, false)));
    }

    Reply resendEmail(int uid, String id) throws JSONException {
        JSONObject e = ownRow(uid, id);
        if (e == null)
            return Reply.error(404);
        if (e.getInt("activated") == 1)
            return Reply.error(409);
        printLink(e);
        return Reply.json(200, "email", emailView(e));
    }

    Reply editEmail(int uid, String id, Req r) throws JSONException {
        JSONObject e = ownRow(uid, id);
        if (e == null)
            return Reply.error(404);
        if (e.getInt("login") == 1)
            return Reply.error(409);
        String email = norm(r.s("email", ""));
        if (!validEmail(email))
            return Reply.error(400);
        if (!email.equals(e.getString("email"))) {
            for (JSONObject other : rowsOf(uid))
                if (other.getString("email").equals(email))
                    return Reply.error(409);
            if (activatedOwner(email) != -1)
                return Reply.error(409);
            e.put("email", email);
            e.put("activated", 0);
            e.put("token", newToken());
        }
        if (e.getInt("activated") == 0)
            printLink(e);
        return Reply.json(200, "email", emailView(e));
    }

    Reply deleteEmail(int uid, String id) throws JSONException {
        JSONObject e = ownRow(uid, id);
        if (e == null)
            return Reply.error(404);
        if (e.getInt("login") == 1)
            return Reply.error(409);
        emails.remove(e.getInt("id"));
        return Reply.ok(202);
    }

    Reply activate(String token) throws JSONException {
        for (JSONObject e : emails.values()) {
            if (token.isEmpty() || !token.equals(e.optString("token")) || e.getInt("activated") == 1)
                continue;
            if (activatedOwner(e.getString("email")) != -1)
                return Reply.page(409, "Address in use", "The address " + e.getString("email") + " is already activated by another account.");
            e.put("activated", 1);
            e.put("token", "");
            System.out.println("ACTIVATED " + e.getString("email"));
            return Reply.page(200, "E-mail activated", "The address " + e.getString("email") + " is activated.");
        }
        return Reply.page(404, "Unknown link", "This activation link is not valid.");
    }

    // ---------------------------------------------------------------- persons and projects

    private static String primary(JSONObject person) {
        if (person == null)
            return "";
        try {
            JSONArray a = new JSONArray(person.optString("contacts", "[]"));
            for (int i = 0; i < a.length(); i++) {
                JSONObject c = a.optJSONObject(i);
                if (c != null && "email".equals(c.optString("type")) && c.optInt("primary") == 1)
                    return norm(c.optString("contact"));
            }
        } catch (JSONException e) {
            // no primary address
        }
        return "";
    }

    private JSONObject newSimple(Map<String, JSONObject> map, int uid, String guid) throws JSONException {
        JSONObject o = new JSONObject();
        o.put("id", nextId++);
        o.put("guid", guid);
        o.put("user_id", uid);
        o.put("name", "");
        o.put("priority", 0);
        if (map == persons)
            o.put("contacts", "[]");
        o.put("created_at", now());
        o.put("updated_at", 0);
        o.put("deleted_at", -1);
        map.put(guid, o);
        return o;
    }

    private JSONObject simpleView(Map<String, JSONObject> map, JSONObject o) throws JSONException {
        JSONObject v = view(o);
        if (map == persons) {
            int a = activatedOwner(primary(o));
            v.put("chatable", a != -1 && a != o.getInt("user_id") ? 1 : 0);
        }
        return v;
    }

    /** Person or project create/edit (POST, PUT, sync items); an older updated_at than the stored one is ignored. */
    Reply writeSimple(Map<String, JSONObject> map, int uid, String key, JSONObject in) throws JSONException {
        boolean person = map == persons;
        JSONObject o = find(map, key != null ? key : in.optString("guid", ""));
        if (o != null && o.getInt("user_id") != uid)
            return Reply.error(403);
        boolean created = o == null;
        if (created) {
            String guid = key != null && !isNum(key) ? key : in.optString("guid", "");
            if (noGuid(guid))
                return Reply.error(key != null ? 404 : 400);
            o = newSimple(map, uid, guid);
        }
        long updated = updatedAt(in);
        if (created || updated >= o.optLong("updated_at")) {
            boolean wasDeleted = deleted(o);
            if (in.has("name"))
                o.put("name", in.optString("name"));
            if (in.has("priority"))
                o.put("priority", in.optDouble("priority", 0));
            if (in.has("created_at"))
                o.put("created_at", in.optLong("created_at", now()));
            if (in.has("deleted_at"))
                o.put("deleted_at", in.optLong("deleted_at", -1));
            if (person && in.has("contacts"))
                o.put("contacts", String.valueOf(in.opt("contacts")));
            o.put("updated_at", updated);
            if (!wasDeleted && deleted(o))
                clearRefs(map, o);
        }
        return Reply.json(created ? 201 : 200, person ? "person" : "project", simpleView(map, o));
    }

    Reply deleteSimple(Map<String, JSONObject> map, int uid, String key) throws JSONException {
        JSONObject o = find(map, key);
        if (o == null)
            return Reply.error(404);
        if (o.getInt("user_id") != uid)
            return Reply.error(403);
        if (!deleted(o)) {
            o.put("deleted_at", now());
            bump(o);
            clearRefs(map, o);
        }
        return Reply.ok(200);
    }

    /** A deleted person or project leaves the owner's tasks; a task without a person is no longer assigned. */
    private void clearRefs(Map<String, JSONObject> map, JSONObject o) throws JSONException {
        boolean person = map == persons;
        String field = person ? "person_guid" : "project_guid";
        for (JSONObject t : todos.values()) {
            if (t.getInt("user_id") != o.getInt("user_id") || deleted(t) || !o.getString("guid").equals(t.optString(field)))
                continue;
            JSONObject before = copy(t);
            t.put(field, "-1");
            if (person) {
                t.put("status", 0);
                t.put("state", 0);
            }
            bump(t);
            todoPoints(o.getInt("user_id"), before, t);
        }
    }

    // ---------------------------------------------------------------- tasks

    private static final String[] TODO_LONGS = {"created_at", "deleted_at", "deadline", "gmt", "finish_date",
            "pinout_date", "alarm_pre_interval", "done_date", "parent_time"};

    private JSONObject personOf(JSONObject t) {
        JSONObject p = persons.get(t.optString("person_guid"));
        return p != null && p.optInt("user_id") == t.optInt("user_id") ? p : null;
    }

    /** The other account owning an activated address equal to the task person's primary e-mail, or -1. */
    private int assignee(JSONObject t) {
        JSONObject p = personOf(t);
        if (p == null || deleted(p))
            return -1;
        int a = activatedOwner(primary(p));
        return a == t.optInt("user_id") ? -1 : a;
    }

    /** The account the task is delivered to: its assignee once it has been sent. */
    private int receiver(JSONObject t) {
        return deleted(t) || t.optInt("status") < 2 ? -1 : assignee(t);
    }

    private boolean canSee(JSONObject t, int uid) {
        return t.optInt("user_id") == uid || receiver(t) == uid;
    }

    private JSONObject newTodo(int owner, String guid) throws JSONException {
        JSONObject t = new JSONObject();
        t.put("id", nextId++);
        t.put("guid", guid);
        t.put("user_id", owner);
        t.put("name", "");
        t.put("updated_at", 0);
        for (String f : TODO_LONGS)
            t.put(f, -1);
        t.put("created_at", now());
        t.put("gmt", 0);
        t.put("with_time", 0);
        t.put("cron", "-1");
        t.put("status", 0);
        t.put("state", 0);
        t.put("person_guid", "-1");
        t.put("project_guid", "-1");
        t.put("parent_guid", "-1");
        t.put("_got", new JSONObject());
        todos.put(guid, t);
        return t;
    }

    private void copyTodoFields(JSONObject t, JSONObject in) throws JSONException {
        for (String f : TODO_LONGS)
            if (in.has(f))
                t.put(f, in.optLong(f, -1));
        if (in.has("name"))
            t.put("name", in.optString("name"));
        if (in.has("cron"))
            t.put("cron", in.optString("cron", "-1"));
        if (in.has("with_time"))
            t.put("with_time", flag(in, "with_time"));
        ref(t, in, "person", persons);
        ref(t, in, "project", projects);
        ref(t, in, "parent", todos);
    }

    /** Keeps the guid of a reference; an id is used only when the guid is absent. */
    private static void ref(JSONObject t, JSONObject in, String name, Map<String, JSONObject> map) throws JSONException {
        String guid = null;
        if (in.has(name + "_guid")) {
            guid = in.optString(name + "_guid", "-1");
        } else if (in.has(name + "_id")) {
            JSONObject o = find(map, String.valueOf(in.optInt(name + "_id", -1)));
            guid = o == null ? "-1" : o.getString("guid");
        }
        if (guid != null)
            t.put(name + "_guid", noGuid(guid) ? "-1" : guid);
    }

    /** POST/PUT path_task and sync `todos`: the owner's write, or the assignee's on an incoming task. */
    Reply writeTodo(int uid, String key, JSONObject in) throws JSONException {
        JSONObject t = find(todos, key != null ? key : in.optString("guid", ""));
        if (t == null) {
            String guid = key != null && !isNum(key) ? key : in.optString("guid", "");
            if (noGuid(guid))
                return Reply.error(key != null ? 404 : 400);
            t = newTodo(uid, guid);
            ownerWrite(uid, t, in, true);
            return Reply.json(201, "todo", todoView(t));
        }
        if (t.getInt("user_id") == uid) {
            ownerWrite(uid, t, in, false);
            return Reply.json(key == null ? 201 : 200, "todo", todoView(t));
        }
        if (receiver(t) == uid) {
            assigneeWrite(uid, t, in);
            return Reply.json(200, "todo", incomingView(t, uid));
        }
        return Reply.error(403);
    }

    private void ownerWrite(int uid, JSONObject t, JSONObject in, boolean created) throws JSONException {
        long updated = updatedAt(in);
        if (!created && updated < t.optLong("updated_at"))
            return;
        JSONObject before = created ? null : copy(t);
        copyTodoFields(t, in);
        String personGuid = t.getString("person_guid");
        if (!"-1".equals(personGuid) && !persons.containsKey(personGuid) && in.has("person_name")) {
            // The person's own request may still be on its way.
            JSONObject p = newSimple(persons, uid, personGuid);
            p.put("name", in.optString("person_name"));
            if (in.has("person_contacts"))
                p.put("contacts", String.valueOf(in.opt("person_contacts")));
            p.put("updated_at", updated);
        }
        t.put("updated_at", Math.max(updated, t.optLong("updated_at")));
        int status = in.has("status") ? in.optInt("status", -1) : -1;
        boolean send = false;
        if ("-1".equals(personGuid)) {
            t.put("status", 0);
            t.put("state", 0);
        } else if (status == 1) {
            t.put("status", 1);
            t.put("state", in.has("state") ? in.optInt("state", 1) : 1);
            send = true;
        } else if (status == 5 && t.optLong("done_date", -1) != -1) {
            t.put("status", 5);
        }
        todoPoints(uid, before, t);
        if (send)
            deliver(uid, t);
    }

    /** Send: 3 when the person's address belongs to an account (activated), else 2 (no mail is sent). */
    private void deliver(int uid, JSONObject t) throws JSONException {
        JSONObject before = copy(t);
        t.put("status", assignee(t) != -1 ? 3 : 2);
        String address = primary(personOf(t));
        for (JSONObject e : emails.values())
            if (address.equals(e.getString("email")) && e.getInt("user_id") != t.getInt("user_id"))
                ensureBoss(e.getInt("user_id"), t.getInt("user_id"), t.getString("person_guid"), true);
        todoPoints(uid, before, t);
    }

    /** The assignee may set status 5/6/7, state and finish_date; a write older than the record is ignored. */
    private void assigneeWrite(int uid, JSONObject t, JSONObject in) throws JSONException {
        if (updatedAt(in) < t.optLong("updated_at"))
            return;
        JSONObject before = copy(t);
        int status = in.optInt("status", -1);
        if (in.has("status") && (status == 5 || status == 6 || status == 7))
            t.put("status", status);
        if (in.has("state")) {
            t.put("state", in.optInt("state", 0));
            int current = t.getInt("status");
            if (t.getInt("state") == 0 && current >= 2 && current <= 4)
                t.put("status", 5);
        }
        if (in.has("finish_date"))
            t.put("finish_date", in.optLong("finish_date", -1));
        if (before.getInt("status") != t.getInt("status") || before.getInt("state") != t.getInt("state")
                || before.getLong("finish_date") != t.getLong("finish_date")) {
            bump(t);
            todoPoints(uid, before, t);
        }
    }

    Reply deleteTodo(int uid, String key) throws JSONException {
        JSONObject t = find(todos, key);
        if (t == null)
            return Reply.error(404);
        if (t.getInt("user_id") != uid)
            return Reply.error(403);
        if (!deleted(t)) {
            t.put("deleted_at", now());
            bump(t);
        }
        return Reply.ok(200);
    }

    /** POST path_create_boss_todo: the assignee makes a task owned by the boss account, for the boss's person. */
    Reply bossTodo(int uid, JSONObject in) throws JSONException {
        JSONObject b = bosses.get(in.optString("boss_guid", ""));
        if (b == null || b.getInt("user_id") != uid)
            return Reply.error(404);
        String guid = in.optString("guid", "");
        if (noGuid(guid))
            return Reply.error(400);
        JSONObject t = todos.get(guid);
        if (t != null) {
            if (receiver(t) != uid)
                return Reply.error(403);
            assigneeWrite(uid, t, in);
            return Reply.json(201, "todo", incomingView(t, uid));
        }
        int owner = b.getInt("owner_id");
        t = newTodo(owner, guid);
        copyTodoFields(t, in);
        t.put("person_guid", b.optString("person_guid", "-1"));
        t.put("project_guid", "-1");
        JSONObject series = todos.get(t.getString("parent_guid"));
        if (series != null && series.getInt("user_id") == owner) {
            t.put("name", series.optString("name"));
            t.put("project_guid", series.optString("project_guid", "-1"));
        }
        int status = in.optInt("status", 4);
        t.put("status", status == 5 || status == 6 || status == 7 ? status : 4);
        t.put("state", 0);
        t.put("updated_at", updatedAt(in));
        t.getJSONObject("_got").put(String.valueOf(uid), 1);
        todoPoints(uid, null, t);
        return Reply.json(201, "todo", incomingView(t, uid));
    }

    private JSONObject todoView(JSONObject t) throws JSONException {
        JSONObject v = view(t);
        v.put("person_id", idOf(persons, t.optString("person_guid")));
        v.put("project_id", idOf(projects, t.optString("project_guid")));
        v.put("parent_id", idOf(todos, t.optString("parent_guid")));
        v.put("boss_id", -1);
        v.put("boss_guid", "-1");
        v.put("is_inc", 0);
        return v;
    }

    /** The assignee's copy: same id and guid, the boss instead of the person, the project as {"title": name}. */
    private JSONObject incomingView(JSONObject t, int uid) throws JSONException {
        JSONObject v = todoView(t);
        JSONObject project = projects.get(t.optString("project_guid"));
        JSONObject title = new JSONObject();
        title.put("title", project == null || deleted(project) ? "" : project.optString("name"));
        v.put("project", title);
        v.put("person_id", -1);
        v.put("person_guid", "-1");
        v.put("project_id", -1);
        v.put("project_guid", "-1");
        JSONObject b = bossOf(uid, t.getInt("user_id"));
        v.put("boss_id", b == null ? -1 : b.getInt("id"));
        v.put("boss_guid", b == null ? "-1" : b.getString("guid"));
        v.put("is_inc", 1);
        return v;
    }

    // ---------------------------------------------------------------- bosses

    private JSONObject bossOf(int uid, int owner) {
        for (JSONObject b : bosses.values())
            if (b.optInt("user_id") == uid && b.optInt("owner_id") == owner)
                return b;
        return null;
    }

    private JSONObject ensureBoss(int uid, int owner, String personGuid, boolean restore) throws JSONException {
        JSONObject b = bossOf(uid, owner);
        if (b == null) {
            b = new JSONObject();
            b.put("id", nextId++);
            b.put("guid", UUID.randomUUID().toString());
            b.put("title", displayName(users.get(owner)));
            b.put("user_id", uid);
            b.put("owner_id", owner);
            b.put("person_guid", personGuid);
            b.put("priority", 0);
            b.put("created_at", now());
            b.put("updated_at", now());
            b.put("is_deleted", 0);
            bosses.put(b.getString("guid"), b);
        } else if (restore) {
            b.put("person_guid", personGuid);
            if (b.getInt("is_deleted") == 1) {
                b.put("is_deleted", 0);
                bump(b);
            }
        }
        return b;
    }

    private JSONObject bossView(JSONObject b) throws JSONException {
        JSONObject v = view(b);
        v.remove("person_guid");
        v.put("person_id", idOf(persons, b.optString("person_guid")));
        int owner = b.getInt("owner_id");
        JSONArray incoming = new JSONArray();
        for (JSONObject e : rowsOf(b.getInt("user_id"))) {
            int count = 0;
            for (JSONObject t : todos.values())
                if (t.getInt("user_id") == owner && !deleted(t) && t.getInt("status") >= 2
                        && primary(personOf(t)).equals(e.getString("email")))
                    count++;
            if (count > 0) {
                JSONObject i = new JSONObject();
                i.put("email", e.getString("email"));
                i.put("count", count);
                i.put("activated", e.getInt("activated"));
                incoming.put(i);
            }
        }
        v.put("incoming", incoming.toString());
        JSONArray contacts = new JSONArray();
        for (JSONObject e : rowsOf(owner)) {
            if (e.getInt("activated") != 1)
                continue;
            JSONObject c = new JSONObject();
            c.put("user_id", owner);
            c.put("type", "email");
            c.put("contact", e.getString("email"));
            c.put("primary", e.getInt("login"));
            contacts.put(c);
        }
        v.put("contacts", contacts.toString());
        return v;
    }

    private void applyBoss(JSONObject b, JSONObject in) throws JSONException {
        String before = b.toString();
        if (in.has("title"))
            b.put("title", in.optString("title"));
        if (in.has("priority"))
            b.put("priority", in.optDouble("priority", 0));
        if (in.has("is_deleted"))
            b.put("is_deleted", flag(in, "is_deleted"));
        if (!before.equals(b.toString()))
            bump(b);
    }

    Reply editBoss(int uid, String key, JSONObject in) throws JSONException {
        JSONObject b = find(bosses, key);
        if (b == null || b.getInt("user_id") != uid)
            return Reply.error(404);
        applyBoss(b, in);
        return Reply.json(200, "boss", bossView(b));
    }

    Reply deleteBoss(int uid, String key) throws JSONException {
        JSONObject b = find(bosses, key);
        if (b == null || b.getInt("user_id") != uid)
            return Reply.error(404);
        b.put("is_deleted", 1);
        bump(b);
        return Reply.ok(200);
    }

    // ---------------------------------------------------------------- sync

    Reply sync(int uid, Req r) throws JSONException {
        JSONObject user = users.get(uid);
        if (r.has("first_name"))
            user.put("first_name", r.s("first_name", ""));
        for (JSONObject in : items(r, "persons"))
            writeSimple(persons, uid, null, in);
        for (JSONObject in : items(r, "projects"))
            writeSimple(projects, uid, null, in);
        for (JSONObject in : items(r, "todos"))
            writeTodo(uid, null, in);
        for (JSONObject in : items(r, "incoming")) {
            JSONObject t = todos.get(in.optString("guid", ""));
            if (t != null && receiver(t) == uid)
                assigneeWrite(uid, t, in);
        }
        for (JSONObject in : items(r, "bosses")) {
            JSONObject b = bosses.get(in.optString("guid", ""));
            if (b != null && b.getInt("user_id") == uid && updatedAt(in) >= b.optLong("updated_at"))
                applyBoss(b, in);
        }

        // Boss records for tasks sent to this account's addresses before they existed here.
        Set<String> addresses = new HashSet<>();
        for (JSONObject e : rowsOf(uid))
            addresses.add(e.getString("email"));
        for (JSONObject t : new ArrayList<>(todos.values()))
            if (t.getInt("user_id") != uid && !deleted(t) && t.getInt("status") >= 2
                    && addresses.contains(primary(personOf(t))))
                ensureBoss(uid, t.getInt("user_id"), t.getString("person_guid"), false);

        JSONObject data = new JSONObject();
        data.put("server_time", now());
        JSONObject u = userView(user, null);
        JSONArray emailList = new JSONArray();
        for (JSONObject e : rowsOf(uid))
            emailList.put(emailView(e));
        u.put("emails", emailList);
        data.put("user", u);

        Set<String> visible = new HashSet<>();
        JSONArray own = new JSONArray();
        JSONArray incoming = new JSONArray();
        for (JSONObject t : todos.values()) {
            String uidKey = String.valueOf(uid);
            if (t.getInt("user_id") == uid) {
                own.put(todoView(t));
                visible.add(t.getString("guid"));
            } else if (receiver(t) == uid) {
                int status = t.getInt("status");
                if (status == 2 || status == 3) {
                    JSONObject before = copy(t);
                    t.put("status", 4);
                    bump(t);
                    todoPoints(uid, before, t);
                }
                t.getJSONObject("_got").put(uidKey, 1);
                incoming.put(incomingView(t, uid));
                visible.add(t.getString("guid"));
            } else if (t.getJSONObject("_got").has(uidKey)) {
                // No longer delivered here (deleted, unassigned or sent elsewhere): a tombstone.
                JSONObject v = incomingView(t, uid);
                if (!deleted(v))
                    v.put("deleted_at", t.getLong("updated_at"));
                incoming.put(v);
            }
        }
        data.put("todos", own);
        data.put("incoming", incoming);

        JSONArray personList = new JSONArray();
        for (JSONObject p : persons.values())
            if (p.getInt("user_id") == uid)
                personList.put(simpleView(persons, p));
        data.put("persons", personList);
        JSONArray projectList = new JSONArray();
        for (JSONObject p : projects.values())
            if (p.getInt("user_id") == uid)
                projectList.put(simpleView(projects, p));
        data.put("projects", projectList);
        JSONArray bossList = new JSONArray();
        for (JSONObject b : bosses.values())
            if (b.getInt("user_id") == uid)
                bossList.put(bossView(b));
        data.put("bosses", bossList);

        JSONArray fileList = new JSONArray();
        for (JSONObject f : files.values()) {
            String todoGuid = f.getString("todo_guid");
            if (visible.contains(todoGuid) || f.getInt("user_id") == uid && !todos.containsKey(todoGuid))
                fileList.put(fileView(f));
        }
        data.put("files", fileList);
        JSONArray messageList = new JSONArray();
        for (JSONObject m : messages.values())
            if (visible.contains(m.getString("todo_guid")))
                messageList.put(messageView(m, uid));
        data.put("messages", messageList);
        return Reply.json(200, data);
    }

    // ---------------------------------------------------------------- files

    /** The MIME type from the bytes; only values the app's file adapters accept. */
    private static String sniff(byte[] b, int type) {
        if (b.length > 2 && (b[0] & 0xff) == 0xFF && (b[1] & 0xff) == 0xD8)
            return "image/jpeg";
        if (b.length > 3 && (b[0] & 0xff) == 0x89 && b[1] == 'P' && b[2] == 'N' && b[3] == 'G')
            return "image/png";
        if (b.length > 7 && b[4] == 'f' && b[5] == 't' && b[6] == 'y' && b[7] == 'p')
            return "audio/aac";
        if (b.length > 1 && (b[0] & 0xff) == 0xFF && (b[1] & 0xF6) == 0xF0)
            return "audio/aac";
        if (b.length > 2 && b[0] == 'I' && b[1] == 'D' && b[2] == '3'
                || b.length > 1 && (b[0] & 0xff) == 0xFF && (b[1] & 0xE0) == 0xE0)
            return "audio/mpeg";
        return type == 1 ? "audio/aac" : "image/jpeg";
    }

    private JSONObject fileView(JSONObject f) throws JSONException {
        JSONObject v = view(f);
        v.put("todo_id", idOf(todos, f.getString("todo_guid")));
        return v;
    }

    Reply uploadFile(int uid, Req r) throws JSONException {
        if (r.file == null)
            return Reply.error(400);
        JSONObject in = r.fields();
        String guid = in.optString("guid", r.fileName == null ? "" : r.fileName);
        if (noGuid(guid))
            return Reply.error(400);
        JSONObject f = files.get(guid);
        if (f != null)
            return f.getInt("user_id") == uid ? Reply.json(201, "file", fileView(f)) : Reply.error(403);
        String todoGuid = in.optString("todo_guid", "-1");
        if (noGuid(todoGuid)) {
            JSONObject t = find(todos, in.optString("todo_id", ""));
            todoGuid = t == null ? "-1" : t.getString("guid");
        }
        JSONObject t = todos.get(todoGuid);
        if (t != null && !canSee(t, uid))
            return Reply.error(403);
        int type = in.optInt("type", 0);
        f = new JSONObject();
        f.put("id", nextId++);
        f.put("guid", guid);
        f.put("name", in.optString("name", ""));
        f.put("file_name", guid);
        f.put("path", base + "download/");
        f.put("todo_guid", todoGuid);
        f.put("type", type);
        f.put("parent_id", -1);
        f.put("parent_guid", in.optString("parent_guid", "-1"));
        f.put("created_at", in.optLong("created_at", now()));
        f.put("updated_at", now());
        f.put("deleted_at", -1);
        f.put("user_id", uid);
        f.put("_mime", sniff(r.file, type));
        files.put(guid, f);
        fileBytes.put(guid, r.file);
        return Reply.json(201, "file", fileView(f));
    }

    Reply deleteFile(int uid, String key) throws JSONException {
        JSONObject f = find(files, key);
        if (f == null)
            return Reply.error(404);
        JSONObject t = todos.get(f.getString("todo_guid"));
        if (f.getInt("user_id") != uid && (t == null || t.getInt("user_id") != uid))
            return Reply.error(403);
        if (!deleted(f)) {
            f.put("deleted_at", now());
            bump(f);
        }
        return Reply.ok(200);
    }

    /** GET download/<guid>: public by its unguessable name, no token. */
    Reply download(String guid) throws JSONException {
        JSONObject f = files.get(guid);
        if (f == null || deleted(f))
            return Reply.page(404, "Not found", "No such file.");
        return new Reply(200, f.getString("_mime"), fileBytes.get(guid));
    }

    // ---------------------------------------------------------------- comments and history

    Reply addComment(int uid, Req r) throws JSONException {
        JSONObject in = r.fields();
        String guid = in.optString("guid", "");
        if (noGuid(guid))
            return Reply.error(400);
        JSONObject c = comments.get(guid);
        if (c != null)
            return Reply.json(201, "comment", view(c));
        JSONObject t = find(todos, in.optString("resource_id", ""));
        if (t == null)
            t = todos.get(in.optString("resource_guid", ""));
        if (t == null)
            return Reply.error(404);
        if (!canSee(t, uid))
            return Reply.error(403);
        c = new JSONObject();
        c.put("id", nextId++);
        c.put("guid", guid);
        c.put("text", in.optString("text", ""));
        c.put("created_at", in.optLong("created_at", nowSec()));
        c.put("gmt", 0);
        c.put("resource_id", t.getInt("id"));
        c.put("resource_guid", t.getString("guid"));
        c.put("user_id", uid);
        comments.put(guid, c);
        return Reply.json(201, "comment", view(c));
    }

    Reply comments(int uid, String id) throws JSONException {
        JSONObject t = find(todos, id);
        if (t == null)
            return Reply.error(404);
        if (!canSee(t, uid))
            return Reply.error(403);
        JSONArray list = new JSONArray();
        for (JSONObject c : comments.values())
            if (t.getString("guid").equals(c.getString("resource_guid")))
                list.put(view(c));
        return Reply.json(200, "comments", list);
    }

    /** POST path_history: the client's points, by guid; the reply names every accepted guid. */
    Reply addHistory(int uid, Req r) throws JSONException {
        JSONObject success = new JSONObject();
        for (JSONObject p : items(r, "points")) {
            String guid = p.optString("guid", "");
            if (noGuid(guid))
                continue;
            JSONObject h = history.get(guid);
            if (h == null) {
                String resource = p.optString("resource", "todo");
                JSONObject t = null;
                if ("todo".equals(resource)) {
                    t = todos.get(p.optString("resource_guid", ""));
                    if (t == null)
                        t = find(todos, p.optString("resource_id", ""));
                }
                if (t != null && !canSee(t, uid)) {
                    success.put(guid, -1);
                    continue;
                }
                h = new JSONObject();
                h.put("id", nextId++);
                h.put("guid", guid);
                h.put("created_at", p.optLong("created_at", nowSec()));
                h.put("gmt", p.optLong("gmt", 0));
                h.put("resource_guid", t != null ? t.getString("guid") : p.optString("resource_guid", "-1"));
                h.put("resource_id", t != null ? t.getInt("id") : p.optInt("resource_id", -1));
                h.put("resource", resource);
                h.put("field", p.optString("field", ""));
                h.put("action", p.optString("action", "update"));
                for (String k : new String[] {"old_value", "new_value", "service1"})
                    if (!p.isNull(k))
                        h.put(k, p.optString(k));
                h.put("user_id", uid);
                history.put(guid, h);
            }
            success.put(guid, h.getInt("id"));
        }
        JSONObject data = new JSONObject();
        data.put("success", success);
        return Reply.json(201, "history", data);
    }

    Reply history(int uid, String id) throws JSONException {
        JSONObject t = find(todos, id);
        if (t == null)
            return Reply.error(404);
        if (!canSee(t, uid))
            return Reply.error(403);
        JSONArray list = new JSONArray();
        for (JSONObject h : history.values()) {
            if (!"todo".equals(h.getString("resource")))
                continue;
            if (t.getString("guid").equals(h.optString("resource_guid")) || t.getInt("id") == h.optInt("resource_id")) {
                JSONObject v = view(h);
                v.put("resource_id", t.getInt("id"));
                list.put(v);
            }
        }
        return Reply.json(200, "history", list);
    }

    private Map<String, String> pointValues(JSONObject t) {
        Map<String, String> v = new LinkedHashMap<>();
        v.put("uid", t.optString("guid"));
        v.put("name", t.optString("name"));
        v.put("status", String.valueOf(t.optInt("status")));
        JSONObject person = persons.get(t.optString("person_guid"));
        v.put("personname", person == null ? "" : person.optString("name"));
        JSONObject project = projects.get(t.optString("project_guid"));
        v.put("projectname", project == null ? "" : project.optString("name"));
        v.put("deadline", String.valueOf(t.optLong("deadline", -1) / 1000));
        v.put("done", t.optLong("done_date", -1) == -1 ? "0" : "1");
        return v;
    }

    /** The server's own history points for a task change it applied (all fields on create). */
    private void todoPoints(int actor, JSONObject before, JSONObject t) throws JSONException {
        Map<String, String> values = pointValues(t);
        Map<String, String> old = before == null ? null : pointValues(before);
        String service1 = t.optInt("status") > 0 ? values.get("personname") : null;
        for (Map.Entry<String, String> e : values.entrySet()) {
            String field = e.getKey();
            if (old != null && ("uid".equals(field) || old.get(field).equals(e.getValue())))
                continue;
            JSONObject h = new JSONObject();
            String guid = UUID.randomUUID().toString();
            h.put("id", nextId++);
            h.put("guid", guid);
            h.put("created_at", nowSec());
            h.put("gmt", t.optLong("gmt", 0) / 1000);
            h.put("resource_guid", t.getString("guid"));
            h.put("resource_id", t.getInt("id"));
            h.put("resource", "todo");
            h.put("field", field);
            h.put("action", old == null ? "create" : "update");
            if (old != null && !old.get(field).isEmpty())
                h.put("old_value", old.get(field));
            if (!e.getValue().isEmpty())
                h.put("new_value", e.getValue());
            if (service1 != null && !service1.isEmpty())
                h.put("service1", service1);
            h.put("user_id", actor);
            history.put(guid, h);
        }
    }

    // ---------------------------------------------------------------- chat

    /** The message as the caller sees it; returning it to its recipient counts as received. */
    private JSONObject messageView(JSONObject m, int uid) throws JSONException {
        boolean out = m.getInt("sender_id") == uid;
        if (!out)
            m.put("_seen", 1);
        int unread = !out && m.getInt("_read") == 0 ? 1 : 0;
        JSONObject t = todos.get(m.getString("todo_guid"));
        String senderGuid = "-1";
        String senderName;
        String senderType;
        if (out) {
            senderName = displayName(users.get(uid));
            senderType = "user";
        } else if (t.getInt("user_id") == uid) {
            JSONObject p = personOf(t);
            senderGuid = p == null ? "-1" : p.getString("guid");
            senderName = p == null ? displayName(users.get(m.getInt("sender_id"))) : p.optString("name");
            senderType = "person";
        } else {
            JSONObject b = bossOf(uid, t.getInt("user_id"));
            senderGuid = b == null ? "-1" : b.getString("guid");
            senderName = b == null ? displayName(users.get(m.getInt("sender_id"))) : b.optString("title");
            senderType = "boss";
        }
        JSONObject v = new JSONObject();
        v.put("id", m.getInt("id"));
        v.put("guid", m.getString("guid"));
        v.put("created_at", m.getLong("created_at"));
        v.put("is_out", out ? 1 : 0);
        v.put("unread", unread);
        v.put("is_read", 1 - unread);
        v.put("sender_guid", senderGuid);
        v.put("sender_name", senderName);
        v.put("sender_type", senderType);
        v.put("text", m.getString("text"));
        v.put("todo_guid", m.getString("todo_guid"));
        v.put("todo_id", t.getInt("id"));
        v.put("sender_id", m.getInt("sender_id"));
        return v;
    }

    Reply messages(int uid, Req r) throws JSONException {
        JSONObject in = r.fields();
        JSONObject t = find(todos, in.optString("todo_id", ""));
        if (t == null)
            return Reply.error(404);
        if (!canSee(t, uid))
            return Reply.error(403);
        long from = in.optLong("from_id", 0);
        JSONArray list = new JSONArray();
        for (JSONObject m : messages.values())
            if (t.getString("guid").equals(m.getString("todo_guid")) && m.getInt("id") > from)
                list.put(messageView(m, uid));
        return Reply.json(200, "messages", list);
    }

    Reply sendMessage(int uid, Req r) throws JSONException {
        JSONObject in = r.fields();
        String guid = in.optString("guid", "");
        if (noGuid(guid))
            return Reply.error(400);
        JSONObject m = messages.get(guid);
        if (m != null)
            return m.getInt("sender_id") == uid ? Reply.json(200, "message", messageView(m, uid)) : Reply.error(403);
        JSONObject t = find(todos, in.optString("todo_id", ""));
        if (t == null)
            return Reply.error(404);
        int to = -1;
        if (t.getInt("user_id") == uid)
            to = receiver(t);
        else if (receiver(t) == uid)
            to = t.getInt("user_id");
        if (to == -1)
            return Reply.error(403);
        m = new JSONObject();
        m.put("id", nextId++);
        m.put("guid", guid);
        m.put("created_at", nowSec());
        m.put("sender_id", uid);
        m.put("recipient_id", to);
        m.put("text", in.optString("text", ""));
        m.put("todo_guid", t.getString("guid"));
        m.put("_read", 0);
        m.put("_seen", 0);
        messages.put(guid, m);
        return Reply.json(201, "message", messageView(m, uid));
    }

    /** PUT path_message names the message by its guid: read, if it was sent to the caller and returned to it. */
    Reply markRead(int uid, Req r) throws JSONException {
        JSONObject m = messages.get(r.fields().optString("guid", ""));
        if (m != null && m.getInt("recipient_id") == uid && m.getInt("_seen") == 1)
            m.put("_read", 1);
        return Reply.ok(200);
    }
}
