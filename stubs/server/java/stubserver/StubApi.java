// Stand-in for the app's backend server: the /api/v1 endpoints and web pages, computed from the server's data.
package stubserver;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Random;
import org.json.JSONArray;
import org.json.JSONObject;
import stubserver.StubServer.Fail;
import stubserver.StubServer.Part;
import stubserver.StubServer.Raw;
import stubserver.StubServer.Req;

final class StubApi {
	/** Profile fields a user may set at sign-up or update. */
	private static final List<String> PROFILE = Arrays.asList("email", "name", "name_en", "country", "institution", "institution_en",
		"position", "position_en", "greeting", "greeting_en", "introduction", "introduction_en", "phone", "specialty_id");
	/** Which collection holds the items of a module type (for moduleCount). */
	private static final String[][] ITEMS = {{"notice", "notices"}, {"board", "documents"}, {"schedule", "schedules"}, {"speaker", "speakers"},
		{"exhibitor", "exhibitors"}, {"map", "maps"}, {"video", "links"}, {"attendance", "attendances"}, {"sponsor", "sponsors"}};

	private final StubServer s;
	private final Random random = new Random();

	StubApi(StubServer s) {
		this.s = s;
	}

	/** Answers "/api/v1/" + rest: a JSONObject, a JSONArray or a String. A number in the path stands for {id}. */
	Object handle(Req r, String rest) throws Exception {
		String[] seg = rest.split("/");
		int id = 0;
		StringBuilder k = new StringBuilder(r.method).append(' ');
		for (int i = 0; i < seg.length; i++) {
			if (i > 0) k.append('/');
			if (seg[i].matches("\\d+")) {
				id = Integer.parseInt(seg[i]);
				k.append("{id}");
			} else {
				k.append(seg[i]);
			}
		}
		String key = k.toString();
		switch (key) {
			case "POST auth/login": return login(r);
			case "GET auth/logout":
				if (r.user == null) throw new Fail(401, "not logged in");
				s.logout(r.token);
				return "";
			case "POST user": return createUser(r);
			case "GET user": return findUsers(r);
			case "GET user/{id}": {
				me(r);
				JSONObject u = pub(need("users", id));
				u.put("squelched", has(r.user, "squelched", id) ? 1 : 0);
				u.put("starred", has(r.user, "starred", id) ? 1 : 0);
				return u;
			}
			case "PUT user/{id}": return updateUser(r, id);
			case "DELETE user/{id}":
				if (me(r).optInt("id") != id) throw new Fail(401, "only your own account");
				s.remove("users", id);
				s.dropSessions(id);
				return "";
			case "GET user/{id}/squelch": return flag(r, "squelched", "users", id, true);
			case "GET user/{id}/unsquelch": return flag(r, "squelched", "users", id, false);
			case "GET user/{id}/starred": return flag(r, "starred", "users", id, true);
			case "GET user/{id}/unstarred": return flag(r, "starred", "users", id, false);
			case "GET user/{id}/markSpeaker": return flag(r, "marked_speakers", "speakers", id, true);
			case "GET user/{id}/unmarkSpeaker": return flag(r, "marked_speakers", "speakers", id, false);
			case "GET user/get_specialty_list": return s.all("specialties");
			case "POST user/attach_event_by_code": {
				JSONObject me = me(r);
				String code = r.p("code_number", "").trim();
				if (!code.matches("\\d+")) throw new Fail(411, "invalid code");
				JSONObject e = eventByCode(code);
				if (e == null) throw new Fail(413, "no event with this code");
				if (has(me, "events", e.optInt("id"))) throw new Fail(412, "already attached");
				mark(me, "events", e.optInt("id"), true);
				return eventOut(e, r);
			}
			case "GET user_get_email": return findEmail(r);
			case "GET user_get_change_passw_code": {
				String email = r.p("email", "").trim();
				if (!email.contains("@")) throw new Fail(401, "email required");
				JSONObject u = userByEmail(email);
				if (u == null) throw new Fail(406, "email not registered");
				u.put("passw_code", String.format("%06d", random.nextInt(1000000)));
				return StubServer.json("email", email);
			}
			case "GET user_set_new_passw": {
				JSONObject u = userByEmail(r.p("email", "").trim());
				String token = r.p("token", "").trim(), password = r.p("password", "");
				if (u == null || token.isEmpty() || !token.equals(u.optString("passw_code")) || password.isEmpty()) throw new Fail(401, "email or code wrong");
				u.put("password", password);
				u.remove("passw_code");
				return StubServer.json("email", u.optString("email"));
			}
			case "GET check_event_by_code": {
				JSONObject e = eventByCode(req(r, "code_number"));
				if (e == null) throw new Fail(405, "no event with this code");
				return eventCopy(e);
			}
			case "GET app/{id}": {
				JSONObject app = s.data().getJSONObject("app");
				if (app.optInt("id", 2) != id) throw new Fail(500, "no app " + id);
				JSONObject out = StubServer.copy(app);
				JSONArray events = new JSONArray();
				for (JSONObject e : list(s.all("events"))) events.put(eventCopy(e));
				out.put("events", events);
				return out;
			}
			case "GET event": {
				JSONArray out = new JSONArray();
				for (JSONObject e : myEvents(me(r))) out.put(eventOut(e, r));
				return out;
			}
			case "GET event/all": return allEvents(r);
			case "GET event/get_my": {
				JSONArray out = new JSONArray();
				String today = StubServer.now().substring(0, 10);
				for (JSONObject e : myEvents(me(r))) {
					JSONObject o = eventOut(e, r);
					JSONObject attend = r.user.optJSONObject("event_attend");
					o.put("is_set_attend_today", attend != null && today.equals(attend.optString(e.optString("id"))) ? 1 : 0);
					out.put(o);
				}
				return out;
			}
			case "GET event/get_regions": {
				JSONArray out = new JSONArray();
				for (JSONObject g : list(s.all("regions"))) out.put(StubServer.copy(g).put("event_count", s.where("events", "region_id", g.optInt("id")).size()));
				return out;
			}
			case "GET event/moduleCount": {
				JSONArray out = new JSONArray();
				for (JSONObject e : myEvents(me(r))) {
					for (JSONObject m : s.where("modules", "event_id", e.optInt("id"))) {
						int last = 0;
						for (String[] t : ITEMS) if (t[0].equals(m.optString("type"))) for (JSONObject o : s.where(t[1], "module_id", m.optInt("id"))) last = Math.max(last, o.optInt("id"));
						if (last > 0) out.put(StubServer.json("module_id", m.optInt("id"), "id", last));
					}
				}
				return out;
			}
			case "GET event/get_main_modules": {
				List<JSONObject> mine = myEvents(me(r));
				if (mine.isEmpty()) throw new Fail(401, "no event registered");
				JSONObject main = mine.get(0);
				for (JSONObject e : mine) if ("1".equals(e.optString("is_main_event"))) main = e;
				JSONArray mods = modulesOf(main.optInt("id"));
				if (mods.length() == 0) throw new Fail(407, "no modules");
				return mods;
			}
			case "GET event/{id}/register":
			case "GET event/{id}/unregister": {
				JSONObject e = need("events", id);
				boolean on = key.endsWith("/register");
				if (has(me(r), "events", id) == on) throw new Fail(400, on ? "already registered" : "not registered");
				mark(r.user, "events", id, on);
				return eventOut(e, r);
			}
			case "POST event/{id}/change_attendance_status": {
				need("events", id);
				member(r, id);
				obj(r.user, "event_status").put(String.valueOf(id), req(r, "status"));
				return StubServer.json("event_id", id, "status", r.p("status"));
			}
			case "GET event/{id}/module":
				need("events", id);
				member(r, id);
				return modulesOf(id);
			case "GET event/{id}/banner": {
				need("events", id);
				JSONArray out = new JSONArray();
				for (JSONObject b : sorted(s.where("banners", "event_id", id), "order")) {
					JSONObject o = StubServer.copy(b);
					JSONObject m = s.find("modules", b.optInt("module_id"));
					JSONObject props = m == null ? new JSONObject() : props(m);
					o.put("module", StubServer.json("id", b.optInt("module_id"), "properties", props));
					if (!o.has("time")) o.put("time", props.optInt("delay", 3));
					out.put(o);
				}
				return out;
			}
			case "GET event/{id}/attendance": {
				need("events", id);
				member(r, id);
				obj(r.user, "event_attend").put(String.valueOf(id), StubServer.now().substring(0, 10));
				return StubServer.json("event_id", id, "date", StubServer.now().substring(0, 10));
			}
			case "GET module/{id}": return moduleInfo(r, need("modules", id));
			case "GET basic/{id}/getbasic": {
				JSONObject m = module(id, "basic");
				return StubServer.json("basic_code", props(m).optString("basic_code", ""));
			}
			case "GET question/{id}/getspeaker": {
				JSONObject m = module(id, "question");
				JSONArray out = new JSONArray();
				JSONObject u = s.find("users", props(m).optInt("speaker_id"));
				if (u != null) out.put(StubServer.json("id", u.optInt("id"), "name", u.optString("name"), "name_en", u.optString("name_en")));
				return out;
			}
			case "GET link/{id}": {
				JSONObject l = need("links", id);
				l.put("view", l.optInt("view") + 1);
				return out("links", l, r);
			}
			case "GET sponsor/{id}": return new JSONArray().put(out("sponsors", need("sponsors", id), r));
			case "GET schedule/{id}/register":
			case "GET schedule/{id}/unregister": {
				need("schedules", id);
				boolean on = key.endsWith("/register");
				if (has(me(r), "my_schedules", id) == on) throw new Fail(400, on ? "already in my schedule" : "not in my schedule");
				mark(r.user, "my_schedules", id, on);
				return "";
			}
			case "GET speaker/{id}": {
				JSONObject o = out("speakers", need("speakers", id), r);
				JSONArray sch = new JSONArray();
				for (JSONObject c : list(s.all("schedules"))) if (has(c, "speaker_ids", id)) sch.put(out("schedules", c, r));
				return o.put("schedules", sch);
			}
			case "GET document": {
				JSONArray out = new JSONArray();
				boolean mine = "1".equals(r.p("all_my_posts"));
				int myId = mine ? me(r).optInt("id") : 0;
				// all_my_posts: my posts in every module of the module's event
				JSONObject event = mine ? eventOfModule(reqId(r, "module_id")) : null;
				for (JSONObject d : mine ? list(s.all("documents")) : s.where("documents", "module_id", r.i("module_id"))) {
					JSONObject e = mine ? eventOfModule(d.optInt("module_id")) : null;
					if (!mine || d.optInt("user_id") == myId && e != null && event != null && e.optInt("id") == event.optInt("id")) out.put(out("documents", d, r));
				}
				return out;
			}
			case "POST document": return writeDocument(r);
			case "GET document/{id}": {
				JSONObject d = need("documents", id);
				d.put("view", d.optInt("view") + 1);
				return out("documents", d, r);
			}
			case "PUT document/{id}": {
				JSONObject d = need("documents", id);
				own(r, d);
				if (r.p("contents", "").trim().isEmpty() && r.files.isEmpty()) throw new Fail(400, "contents required");
				d.put("contents", r.p("contents", ""));
				// the app re-sends every photo the post keeps: those not sent are dropped
				for (int i = 1; i <= 5; i++) if (!r.files.containsKey("photo_" + i)) {
					d.remove("photo_" + i);
					d.remove("photo_" + i + "_thumb");
				}
				apply(r, d, new ArrayList<String>());
				d.put("updated_at", StubServer.now());
				return out("documents", d, r);
			}
			case "DELETE document/{id}": {
				own(r, need("documents", id));
				for (JSONObject c : s.where("comments", "component_id", id)) if ("document".equals(c.optString("component_type"))) s.remove("comments", c.optInt("id"));
				s.remove("documents", id);
				return StubServer.json("id", id);
			}
			case "POST comment": return writeComment(r);
			case "DELETE comment/{id}": {
				own(r, need("comments", id));
				for (JSONObject c : s.where("comments", "component_id", id)) if ("comment".equals(c.optString("component_type"))) s.remove("comments", c.optInt("id"));
				s.remove("comments", id);
				return StubServer.json("id", id);
			}
			case "POST notice": {
				staff(r);
				JSONObject m = module(reqId(r, "module_id"), "notice");
				JSONObject n = StubServer.json("module_id", m.optInt("id"), "parent_notice", r.i("parent_notice"), "links", new JSONArray(), "created_at", StubServer.now());
				req(r, "title");
				apply(r, n, Arrays.asList("title", "title_en", "summary", "summary_en", "contents", "contents_en"));
				for (String f : new String[] {"title", "summary", "contents"}) if (!n.has(f + "_en")) n.put(f + "_en", n.optString(f));
				return out("notices", s.insert("notices", n), r);
			}
			case "PUT notice/{id}": {
				staff(r);
				JSONObject n = need("notices", id);
				apply(r, n, Arrays.asList("title", "title_en", "summary", "summary_en", "contents", "contents_en", "video_1"));
				n.put("updated_at", StubServer.now());
				return out("notices", n, r);
			}
			case "DELETE notice/{id}":
				staff(r);
				need("notices", id);
				for (JSONObject c : s.where("notices", "parent_notice", id)) s.remove("notices", c.optInt("id"));
				s.remove("notices", id);
				return StubServer.json("id", id);
			case "GET message": {
				int myId = me(r).optInt("id");
				JSONArray out = new JSONArray();
				for (JSONObject m : list(s.all("messages"))) if (involves(m, myId) && !has(m, "deleted_by", myId)) out.put(out("messages", m, r));
				return out;
			}
			case "POST message": {
				JSONObject me = me(r);
				JSONObject to = need("users", reqId(r, "receiver_id"));
				if (r.p("contents", "").trim().isEmpty() && r.files.isEmpty()) throw new Fail(400, "contents required");
				JSONObject m = StubServer.json("event_id", r.i("event_id"), "sender_id", me.optInt("id"), "receiver_id", to.optInt("id"),
					"contents", r.p("contents", ""), "receiver_read", 0, "created_at", StubServer.now(), "updated_at", StubServer.now());
				apply(r, m, new ArrayList<String>());
				return out("messages", s.insert("messages", m), r);
			}
			case "GET message/{id}": {
				JSONObject m = need("messages", id);
				int myId = me(r).optInt("id");
				if (!involves(m, myId)) throw new Fail(401, "not your message");
				if (m.optInt("receiver_id") == myId) m.put("receiver_read", 1);
				return out("messages", m, r);
			}
			case "DELETE message/{id}": {
				JSONObject m = need("messages", id);
				int myId = me(r).optInt("id");
				if (!involves(m, myId)) throw new Fail(401, "not your message");
				mark(m, "deleted_by", myId, true);
				if (has(m, "deleted_by", m.optInt("sender_id")) && has(m, "deleted_by", m.optInt("receiver_id"))) s.remove("messages", id);
				return StubServer.json("id", id);
			}
			case "GET message/on":
			case "GET message/off":
				me(r).put("push", key.endsWith("/on") ? "1" : "0");
				return StubServer.json("push", r.user.optString("push"));
			case "GET attendance/{id}": {
				JSONObject m = s.find("modules", id);
				List<JSONObject> items = m != null && "attendance".equals(m.optString("type"))
					? s.where("attendances", "module_id", id) : s.where("attendances", "parent_id", need("attendances", id).optInt("id"));
				JSONArray out = new JSONArray();
				for (JSONObject a : items) out.put(out("attendances", a, r));
				return out;
			}
			case "GET attendance/{id}/attendance_set": return setAttendance(r, need("attendances", id));
			case "GET attendance/{id}/attendance_get_time": {
				need("attendances", id);
				return times(attendanceLog(me(r), id, false));
			}
			case "POST attendance/{id}/check_attendance_range": {
				need("attendances", id);
				JSONObject log = attendanceLog(me(r), id, true);
				log.put("latitude", r.p("latitude", "")).put("longitude", r.p("longitude", "")).put("checked_at", StubServer.now());
				return "";
			}
			case "POST poll": {
				JSONObject me = me(r);
				JSONObject m = module(reqId(r, "module_id"), "poll");
				for (JSONObject a : s.where("poll_answers", "module_id", m.optInt("id"))) if (a.optInt("user_id") == me.optInt("id")) throw new Fail(400, "already answered");
				JSONArray answers = new JSONArray(r.all("answers[]"));
				s.insert("poll_answers", StubServer.json("module_id", m.optInt("id"), "user_id", me.optInt("id"), "answers", answers, "created_at", StubServer.now()));
				return "";
			}
			default:
				return generic(r, seg, id, key);
		}
	}

	/** GET {res}?module_id= and GET {res}/{id} for the organiser's records (schedule, speaker, exhibitor, map, link, sponsor, notice, banner). */
	private Object generic(Req r, String[] seg, int id, String key) throws Exception {
		String coll = seg[0] + "s";
		List<String> plain = Arrays.asList("schedules", "speakers", "exhibitors", "maps", "links", "sponsors", "notices", "banners");
		if (!plain.contains(coll) || seg.length > 2 || (seg.length == 2 && id == 0)) throw new Fail(404, "no such endpoint: " + key);
		if (!key.startsWith("GET ")) throw new Fail(405, "method not allowed: " + key);
		if (seg.length == 2) return out(coll, need(coll, id), r);
		List<JSONObject> items = s.where(coll, "module_id", reqId(r, "module_id"));
		if (coll.equals("schedules")) {
			Collections.sort(items, new Comparator<JSONObject>() {
				public int compare(JSONObject a, JSONObject b) {
					return (a.optString("date") + a.optString("begin_at")).compareTo(b.optString("date") + b.optString("begin_at"));
				}
			});
		}
		if (coll.equals("banners")) items = sorted(items, "order");
		JSONArray out = new JSONArray();
		for (JSONObject o : items) out.put(out(coll, o, r));
		return out;
	}

	// ---- users -----------------------------------------------------------------------------------------------

	private JSONObject login(Req r) throws Exception {
		String email = r.p("email", "").trim(), password = r.p("password", ""), fb = r.p("fb_id", "").trim();
		JSONObject u;
		if (!fb.isEmpty()) {
			List<JSONObject> hits = s.where("users", "fb_id", fb);
			if (hits.isEmpty()) throw new Fail(500, "facebook id not joined");
			u = hits.get(0);
		} else {
			if (email.isEmpty() || password.isEmpty()) throw new Fail(400, "email and password required");
			u = userByEmail(email);
			if (u == null || !password.equals(u.optString("password"))) throw new Fail(401, "wrong email or password");
		}
		String code = r.p("code_number", "").trim();
		if (!code.isEmpty()) {
			JSONObject e = eventByCode(code);
			if (e == null) throw new Fail(405, "no event with this code");
			mark(u, "events", e.optInt("id"), true);
		}
		if (r.p("device_key") != null) u.put("device_key", r.p("device_key")).put("device_type", r.p("device_type", ""));
		s.login(r, u);
		return pub(u);
	}

	private JSONObject createUser(Req r) throws Exception {
		String email = r.p("email", "").trim(), fb = r.p("fb_id", "").trim(), code = r.p("code_number", "").trim();
		if (fb.isEmpty() && (email.isEmpty() || r.p("password", "").isEmpty())) throw new Fail(400, "email and password required");
		JSONObject event = code.isEmpty() ? null : eventByCode(code);
		if (!code.isEmpty() && event == null) throw new Fail(400, "no event with this code");
		if (!email.isEmpty() && userByEmail(email) != null) throw new Fail(event != null ? 409 : 401, "email already joined");
		if (!fb.isEmpty() && !s.where("users", "fb_id", fb).isEmpty()) throw new Fail(500, "facebook id already joined");
		String licence = r.p("institution", "").trim();
		if (event != null && !licence.isEmpty()) {
			for (JSONObject u : s.where("users", "institution", licence)) if (has(u, "events", event.optInt("id"))) throw new Fail(409, "licence already in this event");
		}
		int level = Math.max(50, r.i("admin_level") == 0 ? 50 : r.i("admin_level"));
		JSONObject u = StubServer.json("password", r.p("password", ""), "fb_id", fb, "admin_level", level, "push", "1", "created_at", StubServer.now());
		apply(r, u, PROFILE);
		JSONArray events = new JSONArray();
		if (event != null) events.put(event.optInt("id"));
		else for (JSONObject e : list(s.all("events"))) events.put(e.optInt("id"));
		u.put("events", events);
		s.insert("users", u);
		s.login(r, u);
		return pub(u);
	}

	private JSONObject updateUser(Req r, int id) throws Exception {
		JSONObject me = me(r);
		if (me.optInt("id") != id) throw new Fail(401, "only your own profile");
		String email = r.p("email", "").trim();
		JSONObject other = email.isEmpty() ? null : userByEmail(email);
		if (other != null && other != me) throw new Fail(500, "email already used");
		List<String> fields = new ArrayList<String>(PROFILE);
		if (!r.p("password", "").isEmpty()) fields.add("password");
		if (email.isEmpty()) fields.remove("email");
		apply(r, me, fields);
		me.put("updated_at", StubServer.now());
		return pub(me);
	}

	private JSONObject findEmail(Req r) throws Exception {
		String name = r.p("name", "").trim(), inst = r.p("institution", "").trim();
		if (name.matches(".*%[0-9A-Fa-f]{2}.*")) name = URLDecoder.decode(name, "UTF-8");
		if (name.isEmpty() || inst.isEmpty()) throw new Fail(401, "name and institution required");
		for (JSONObject u : s.where("users", "name", name)) if (inst.equals(u.optString("institution"))) return StubServer.json("email", u.optString("email"));
		throw new Fail(405, "user not found");
	}

	/** The users registered to event_id whose name, name_en or institution holds the keyword (all of them for none). */
	private JSONArray findUsers(Req r) throws Exception {
		me(r);
		int eventId = reqId(r, "event_id");
		need("events", eventId);
		String key = r.p("keyword", "").trim().toLowerCase();
		JSONArray out = new JSONArray();
		for (JSONObject u : list(s.all("users"))) {
			if (!has(u, "events", eventId)) continue;
			String hay = (u.optString("name") + "\n" + u.optString("name_en") + "\n" + u.optString("institution")).toLowerCase();
			if (!key.isEmpty() && !hay.contains(key)) continue;
			out.put(StubServer.json("id", u.optInt("id"), "name", u.optString("name"), "name_en", u.optString("name_en"),
				"institution", u.optString("institution"), "position", u.optString("position"),
				"photo_1", u.optString("photo_1"), "photo_1_thumb", u.optString("photo_1_thumb", u.optString("photo_1"))));
		}
		return out;
	}

	private JSONObject flag(Req r, String field, String coll, int id, boolean on) throws Exception {
		need(coll, id);
		mark(me(r), field, id, on);
		return StubServer.json("id", id, field, on ? 1 : 0);
	}

	// ---- events and modules ------------------------------------------------------------------------------

	private JSONArray allEvents(Req r) throws Exception {
		int type = r.i("type"), page = Math.max(1, r.i("page"));
		String now = StubServer.now();
		List<JSONObject> hits = new ArrayList<JSONObject>();
		for (JSONObject e : list(s.all("events"))) {
			String b = e.optString("begin_at"), f = e.optString("end_at");
			if (type == 1 && b.compareTo(now) <= 0 || type == 2 && (b.compareTo(now) > 0 || f.compareTo(now) < 0) || type == 3 && f.compareTo(now) >= 0) continue;
			hits.add(e);
		}
		JSONArray out = new JSONArray();
		for (int i = (page - 1) * 30; i < Math.min(hits.size(), page * 30); i++) {
			JSONObject e = hits.get(i), o = eventOut(e, r);
			boolean mine = r.user != null && has(r.user, "events", e.optInt("id"));
			o.put("isMy", mine ? 1 : 0).put("is_favorite", mine ? 1 : 0).put("is_top", "1".equals(e.optString("is_main_event")) ? 1 : 0)
				.put("region_id", e.optInt("region_id")).put("address", e.optString("location")).put("title", e.optString("name"));
			out.put(o);
		}
		return out;
	}

	private JSONObject moduleInfo(Req r, JSONObject m) throws Exception {
		JSONObject mod = moduleOut(m);
		JSONObject event = s.find("events", m.optInt("event_id"));
		JSONObject ev = event == null ? new JSONObject() : eventCopy(event);
		mod.put("event", ev);
		JSONObject entities = StubServer.json("event", ev, "link", !s.where("links", "module_id", m.optInt("id")).isEmpty());
		if ("user_schedule".equals(m.optString("type"))) {
			JSONArray mine = new JSONArray();
			JSONObject me = me(r);
			for (JSONObject c : list(s.all("schedules"))) {
				JSONObject cm = s.find("modules", c.optInt("module_id"));
				if (has(me, "my_schedules", c.optInt("id")) && cm != null && cm.optInt("event_id") == m.optInt("event_id")) mine.put(out("schedules", c, r).put("is_my_schedule", 1).put("bookmark", 1));
			}
			entities.put("schedule", mine);
		}
		JSONObject out = StubServer.json("module", mod, "entities", entities);
		for (String f : new String[] {"file_1", "file_2", "file_3"}) out.put(f, mod.optString(f));
		return out;
	}

	private JSONArray modulesOf(int eventId) {
		JSONArray out = new JSONArray();
		for (JSONObject m : sorted(s.where("modules", "event_id", eventId), "order")) out.put(moduleOut(m));
		return out;
	}

	private JSONObject moduleOut(JSONObject m) {
		JSONObject o = StubServer.copy(m);
		try {
			o.put("properties", props(m));
			for (String f : new String[] {"file_1", "file_2", "file_3", "icon"}) if (!o.has(f)) o.put(f, "");
			if (!o.has("order")) o.put("order", 0);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		return o;
	}

	private static JSONObject props(JSONObject m) {
		Object p = m.opt("properties");
		if (p instanceof JSONObject) return (JSONObject) p;
		try {
			return p instanceof String && ((String) p).trim().startsWith("{") ? new JSONObject((String) p) : new JSONObject();
		} catch (Exception e) {
			return new JSONObject();
		}
	}

	/** The event as the organiser entered it, with the names the app reads (descTT, photo thumbs). */
	private JSONObject eventCopy(JSONObject e) throws Exception {
		JSONObject o = StubServer.copy(e);
		o.put("descTT", e.optString("desc")).put("descTT_en", e.optString("desc_en", e.optString("desc")));
		for (int i = 0; i <= 4; i++) if (o.has("photo_" + i) && !o.has("photo_" + i + "_thumb")) o.put("photo_" + i + "_thumb", o.optString("photo_" + i));
		return o;
	}

	/** The event with its modules and banners (what GET /event gives). */
	private JSONObject eventOut(JSONObject e, Req r) throws Exception {
		JSONObject o = eventCopy(e);
		o.put("modules", modulesOf(e.optInt("id")));
		JSONArray banners = new JSONArray();
		for (JSONObject b : sorted(s.where("banners", "event_id", e.optInt("id")), "order")) banners.put(StubServer.copy(b));
		o.put("banners", banners);
		int users = 0;
		for (JSONObject u : list(s.all("users"))) if (has(u, "events", e.optInt("id"))) users++;
		o.put("num_user", users);
		return o;
	}

	private List<JSONObject> myEvents(JSONObject me) {
		List<JSONObject> out = new ArrayList<JSONObject>();
		for (JSONObject e : list(s.all("events"))) if (has(me, "events", e.optInt("id"))) out.add(e);
		return out;
	}

	private JSONObject eventByCode(String code) {
		List<JSONObject> hits = s.where("events", "code_number", code);
		return hits.isEmpty() ? null : hits.get(0);
	}

	private JSONObject module(int id, String type) {
		JSONObject m = need("modules", id);
		if (!type.equals(m.optString("type"))) throw new Fail(500, "module " + id + " is not a " + type + " module");
		return m;
	}

	// ---- documents, comments, attendance -------------------------------------------------------------------

	private JSONObject writeDocument(Req r) throws Exception {
		JSONObject me = me(r);
		String component = r.p("component_type", "").trim();
		// a session or exhibitor thread lives in the schedule or exhibitor module; other posts on a board
		JSONObject m = component.isEmpty() ? module(reqId(r, "module_id"), "board") : need("modules", reqId(r, "module_id"));
		if (!component.isEmpty()) need(component + "s", reqId(r, "component_id"));
		if ("1".equals(props(m).optString("authority")) && me.optInt("admin_level") > 20) throw new Fail(401, "only staff may write here");
		if (r.p("contents", "").trim().isEmpty() && r.files.isEmpty()) throw new Fail(400, "contents required");
		JSONObject d = StubServer.json("module_id", m.optInt("id"), "user_id", me.optInt("id"), "component_id", r.i("component_id"),
			"component_type", r.p("component_type", ""), "contents", r.p("contents", ""), "view", 0, "created_at", StubServer.now());
		apply(r, d, new ArrayList<String>());
		return out("documents", s.insert("documents", d), r);
	}

	private JSONObject writeComment(Req r) throws Exception {
		JSONObject me = me(r);
		String type = req(r, "component_type"), contents = req(r, "contents");
		int target = reqId(r, "component_id");
		if (!type.equals("document") && !type.equals("comment")) throw new Fail(400, "component_type must be document or comment");
		need(type + "s", target);
		JSONObject c = StubServer.json("module_id", r.i("module_id"), "user_id", me.optInt("id"), "component_type", type,
			"component_id", target, "contents", contents, "created_at", StubServer.now());
		return out("comments", s.insert("comments", c), r);
	}

	private JSONObject setAttendance(Req r, JSONObject a) throws Exception {
		JSONObject me = me(r);
		String device = r.p("device_id", "").trim(), status = r.p("status", "").trim();
		if (device.isEmpty() || device.equals("null")) throw new Fail(406, "device_id missing");
		if (me.has("device_id") && !device.equals(me.optString("device_id"))) throw new Fail(407, "device_id differs");
		me.put("device_id", device);
		JSONObject event = eventOfModule(a.optInt("module_id"));
		if ("1".equals(a.optString("gps")) && event != null && r.p("latitude") != null) {
			double d = meters(Double.parseDouble(r.p("latitude")), Double.parseDouble(r.p("longitude", "0")), event.optDouble("latitude", 0), event.optDouble("longitude", 0));
			if (d > 500) throw new Fail(505, "farther than 500 m from the event");
		}
		JSONObject log = attendanceLog(me, a.optInt("id"), true);
		if (status.equals("in")) {
			if (!log.optString("set_attendance_time_in").isEmpty()) throw new Fail(501, "already checked in");
			log.put("set_attendance_time_in", StubServer.now());
		} else if (status.equals("out")) {
			if (log.optString("set_attendance_time_in").isEmpty()) throw new Fail(400, "not checked in");
			if (!log.optString("set_attendance_time_out").isEmpty()) throw new Fail(501, "already checked out");
			log.put("set_attendance_time_out", StubServer.now());
		} else {
			throw new Fail(400, "status must be in or out");
		}
		return times(log);
	}

	/** The user's log for an attendance session (made when asked to). */
	private JSONObject attendanceLog(JSONObject me, int attendanceId, boolean create) throws Exception {
		for (JSONObject l : s.where("attendance_logs", "attendance_id", attendanceId)) if (l.optInt("user_id") == me.optInt("id")) return l;
		JSONObject l = StubServer.json("attendance_id", attendanceId, "user_id", me.optInt("id"), "set_attendance_time_in", "", "set_attendance_time_out", "");
		return create ? s.insert("attendance_logs", l) : l;
	}

	private static JSONObject times(JSONObject log) throws Exception {
		String in = log.optString("set_attendance_time_in"), out = log.optString("set_attendance_time_out");
		int state = in.isEmpty() ? 0 : out.isEmpty() ? 1 : 2;
		return StubServer.json("state", state, "set_attendance_time_in", in, "set_attendance_time_out", out, "in_time", in, "duration_time", duration(in, out));
	}

	private static String duration(String in, String out) throws Exception {
		if (in.isEmpty()) return "";
		java.text.SimpleDateFormat f = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		long ms = (out.isEmpty() ? System.currentTimeMillis() : f.parse(out).getTime()) - f.parse(in).getTime();
		long sec = Math.max(0, ms / 1000);
		return (sec / 3600) + "시간 " + (sec % 3600 / 60) + "분 " + (sec % 60) + "초";
	}

	private static double meters(double lat1, double lon1, double lat2, double lon2) {
		double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
		double h = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
		return 6371000 * 2 * Math.atan2(Math.sqrt(h), Math.sqrt(1 - h));
	}

	private JSONObject eventOfModule(int moduleId) {
		JSONObject m = s.find("modules", moduleId);
		return m == null ? null : s.find("events", m.optInt("event_id"));
	}

	// ---- output of records ------------------------------------------------------------------------------------

	/** A record as the screens read it: the stored fields plus what is computed for the current user. */
	private JSONObject out(String coll, JSONObject rec, Req r) throws Exception {
		JSONObject o = StubServer.copy(rec);
		if (o.has("photo_1") && !o.has("photo_1_thumb")) o.put("photo_1_thumb", o.optString("photo_1"));
		if (Arrays.asList("speakers", "exhibitors", "notices", "sponsors", "schedules", "attendances").contains(coll) && !o.has("links")) o.put("links", new JSONArray());
		if (coll.equals("schedules")) {
			JSONArray sp = new JSONArray(), ids = rec.optJSONArray("speaker_ids");
			for (int i = 0; ids != null && i < ids.length(); i++) {
				JSONObject x = s.find("speakers", ids.optInt(i));
				if (x != null) sp.put(out("speakers", x, r));
			}
			o.put("speakers", sp);
			int mine = r.user != null && has(r.user, "my_schedules", rec.optInt("id")) ? 1 : 0;
			o.put("is_my_schedule", mine).put("bookmark", mine);
			if (!o.has("enabled")) o.put("enabled", "1");
			if (!o.has("parent_schedule")) o.put("parent_schedule", 0);
			if (!o.has("documents")) o.put("documents", new JSONArray());
		} else if (coll.equals("speakers")) {
			o.put("bookmark", r.user != null && has(r.user, "marked_speakers", rec.optInt("id")) ? 1 : 0);
		} else if (coll.equals("documents")) {
			o.put("user", userSummary(rec.optInt("user_id")));
			o.put("comments", comments("document", rec.optInt("id"), r));
		} else if (coll.equals("comments")) {
			o.put("user", userSummary(rec.optInt("user_id")));
			o.put("comments", comments("comment", rec.optInt("id"), r));
		} else if (coll.equals("messages")) {
			o.put("sender", userSummary(rec.optInt("sender_id"))).put("receiver", userSummary(rec.optInt("receiver_id")));
			o.remove("deleted_by");
		} else if (coll.equals("attendances")) {
			if (!o.has("parent_id")) o.put("parent_id", 0);
			JSONObject log = r.user == null ? null : attendanceLog(r.user, rec.optInt("id"), false);
			o.put("user_attendance", log == null || log.optString("set_attendance_time_in").isEmpty() ? new JSONObject() : times(log));
		} else if (coll.equals("notices")) {
			if (!o.has("parent_notice")) o.put("parent_notice", 0);
		}
		return o;
	}

	private JSONArray comments(String type, int id, Req r) throws Exception {
		JSONArray out = new JSONArray();
		for (JSONObject c : s.where("comments", "component_id", id)) if (type.equals(c.optString("component_type"))) out.put(out("comments", c, r));
		return out;
	}

	private JSONObject userSummary(int id) {
		JSONObject u = s.find("users", id);
		if (u == null) return StubServer.json("id", id, "name", "", "email", "");
		return StubServer.json("id", id, "email", u.optString("email"), "name", u.optString("name"), "name_en", u.optString("name_en"),
			"photo_1", u.optString("photo_1"), "photo_1_thumb", u.optString("photo_1_thumb", u.optString("photo_1")));
	}

	/** The user as the app may see it (no password or reset code). */
	private static JSONObject pub(JSONObject u) {
		JSONObject o = StubServer.copy(u);
		o.remove("password");
		o.remove("passw_code");
		return o;
	}

	// ---- small helpers ------------------------------------------------------------------------------------------

	/** Sets the given text fields that the request carries, and stores its photo_N/video_N/file_N uploads. */
	private void apply(Req r, JSONObject rec, List<String> fields) throws Exception {
		for (String f : fields) if (r.p(f) != null) rec.put(f, f.equals("specialty_id") ? (Object) r.i(f) : r.p(f));
		for (String name : r.files.keySet()) {
			if (!name.matches("(photo|video|file)_\\d+")) continue;
			String path = s.store(r.files.get(name));
			rec.put(name, path);
			if (name.startsWith("photo")) rec.put(name + "_thumb", path);
		}
	}

	private static JSONObject me(Req r) {
		if (r.user == null) throw new Fail(401, "login required");
		return r.user;
	}

	private static void staff(Req r) {
		if (me(r).optInt("admin_level", 99) > 20) throw new Fail(401, "staff only");
	}

	private static void own(Req r, JSONObject rec) {
		if (rec.optInt("user_id") != me(r).optInt("id") && r.user.optInt("admin_level", 99) > 20) throw new Fail(401, "not yours");
	}

	private static void member(Req r, int eventId) {
		if (!has(me(r), "events", eventId)) throw new Fail(401, "not registered to event " + eventId);
	}

	private JSONObject need(String coll, int id) {
		JSONObject o = s.find(coll, id);
		if (o == null) throw new Fail(500, coll + " " + id + " does not exist");
		return o;
	}

	private static String req(Req r, String name) {
		String v = r.p(name);
		if (v == null || v.trim().isEmpty()) throw new Fail(400, name + " is required");
		return v.trim();
	}

	private static int reqId(Req r, String name) {
		String v = req(r, name);
		if (!v.matches("\\d+")) throw new Fail(400, name + " must be a number");
		return Integer.parseInt(v);
	}

	private JSONObject userByEmail(String email) {
		for (JSONObject u : list(s.all("users"))) if (u.optString("email").equalsIgnoreCase(email)) return u;
		return null;
	}

	private static boolean involves(JSONObject m, int userId) {
		return m.optInt("sender_id") == userId || m.optInt("receiver_id") == userId;
	}

	private static boolean has(JSONObject o, String field, int id) {
		JSONArray a = o.optJSONArray(field);
		for (int i = 0; a != null && i < a.length(); i++) if (a.optInt(i) == id) return true;
		return false;
	}

	private static void mark(JSONObject o, String field, int id, boolean on) {
		try {
			JSONArray a = o.optJSONArray(field), b = new JSONArray();
			for (int i = 0; a != null && i < a.length(); i++) if (a.optInt(i) != id) b.put(a.optInt(i));
			if (on) b.put(id);
			o.put(field, b);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static JSONObject obj(JSONObject o, String field) throws Exception {
		if (o.optJSONObject(field) == null) o.put(field, new JSONObject());
		return o.getJSONObject(field);
	}

	private static List<JSONObject> list(JSONArray a) {
		List<JSONObject> out = new ArrayList<JSONObject>();
		for (int i = 0; a != null && i < a.length(); i++) out.add(a.optJSONObject(i));
		return out;
	}

	private static List<JSONObject> sorted(List<JSONObject> items, final String field) {
		List<JSONObject> out = new ArrayList<JSONObject>(items);
		Collections.sort(out, new Comparator<JSONObject>() {
			public int compare(JSONObject a, JSONObject b) {
				return Integer.compare(a.optInt(field), b.optInt(field));
			}
		});
		return out;
	}

	// ---- web pages ------------------------------------------------------------------------------------------------

	/** The server's web pages (password reminder, PDF viewers, scratch book, my history); null for other paths. */
	Raw page(Req r, String path) {
		if (path.equals("/auth/reminder")) {
			return StubServer.html("Password reminder", "<form action=\"/api/v1/user_get_change_passw_code\" method=\"get\">"
				+ "<input type=\"hidden\" name=\"app_id\" value=\"" + StubServer.esc(r.p("app_id", "2")) + "\">"
				+ "<input type=\"email\" name=\"email\"><button type=\"submit\">Send code</button></form>");
		}
		if (path.equals("/api/v1/speaker/show_pdf") || path.equals("/pdfViewer")) {
			String file = StubServer.esc(r.p("file", ""));
			return StubServer.html(file.replaceAll(".*/", ""), "<iframe src=\"" + file + "\" width=\"100%\" height=\"600\"></iframe><p><a href=\"" + file + "\">" + file + "</a></p>");
		}
		if (path.equals("/scratchbok_start")) {
			JSONObject u = s.find("users", r.i("user_id")), m = s.find("modules", r.i("module_id"));
			if (u == null || m == null) throw new Fail(500, "unknown user or module");
			return StubServer.html(m.optString("name"), "<p>" + StubServer.esc(u.optString("name")) + "</p>");
		}
		if (path.equals("/my_history")) {
			JSONObject u = s.find("users", r.i("user_id"));
			if (u == null) throw new Fail(500, "unknown user");
			StringBuilder rows = new StringBuilder("<ul>");
			for (JSONObject l : s.where("attendance_logs", "user_id", u.optInt("id"))) {
				JSONObject a = s.find("attendances", l.optInt("attendance_id"));
				rows.append("<li>").append(StubServer.esc(a == null ? "" : a.optString("title"))).append(": ")
					.append(StubServer.esc(l.optString("set_attendance_time_in"))).append(" - ").append(StubServer.esc(l.optString("set_attendance_time_out"))).append("</li>");
			}
			return StubServer.html(u.optString("name"), rows.append("</ul>").toString());
		}
		return null;
	}
}
