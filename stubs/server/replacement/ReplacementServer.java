/*
 * Replacement server: a small working stand-in for the two servers the app talks to, which cannot
 * be had here.
 * - The brand offers API (root app_root_url_release, http://api.milan.example/): every URL that
 *   UrlUtil builds, the preset locations, and the POSTs of feedback, ratings, offer shares and
 *   tracking.
 * - The campus news site (www.campusnews.example and www.campus-news.example): the Atom article list
 *   and the RSS image feed under /search/.
 * - The images its data names (PNG files beside the data file).
 * Every answer is computed from the data file and the request: nothing is canned. The data file is
 * stubs/server/data.xml, or the path given on the command line. Dates in it are days from the time
 * it was loaded ("-2.5" is two and a half days before) or yyyy-MM-dd'T'HH:mm:ssZ.
 * By hand (hosts mapped to 127.0.0.1 as in stubs/hosts, port 80):
 *   java stubs/server/replacement/ReplacementServer.java [data.xml]
 * Tests start it in-process: start(), load(xml text or path), posts(path).
 * Runs of "/" in a path count as one; but the JDK server itself refuses a target such as
 * "//ratings.xml", whose one segment it reads as a host: clients must send it as "/ratings.xml"
 * (the Apache client does, HttpURLConnection does not).
 */
package replacement;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.StringWriter;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ReplacementServer implements HttpHandler {
	static final String DATA = "stubs/server/data.xml";
	static final String DATE = "yyyy-MM-dd'T'HH:mm:ssZ";
	static final String[] STORE = {"id", "name", "description", "formatted_phone_number", "lat", "lng", "url", "address1", "address2",
			"city", "state", "country", "zip", "click_price", "icon_url", "photo_url", "payment_types", "hours_of_operation", "group"};
	static final String[] GUIDE = {"id", "name", "description", "formatted_phone_number", "icon_url", "lat", "lng", "url", "address1",
			"address2", "city", "state", "zip", "country"};
	static final String[] PLACE = {"address1", "address2", "city", "state", "zip", "country", "formatted_phone_number"};

	/** Kept in the JVM's properties, so every class loader (Robolectric loads test classes per sandbox) sees one server. */
	@SuppressWarnings("unchecked")
	static final Map<String, Object> STATE = (Map<String, Object>) System.getProperties()
			.computeIfAbsent("replacement.server", k -> new ConcurrentHashMap<String, Object>());

	public static void main(String[] args) throws Exception {
		load(args.length > 0 ? args[0] : DATA);
		start();
		System.out.println("Replacement server on http://127.0.0.1:80/");
	}

	/** Starts the server once per JVM, with the default data unless some was loaded. */
	public static void start() throws Exception {
		synchronized (STATE) {
			if (STATE.containsKey("server")) return;
			if (!STATE.containsKey("data")) load(DATA);
			HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
			server.createContext("/", new ReplacementServer());
			server.start();
			STATE.put("server", server);
		}
	}

	/** Replaces the data with a document given as text (starting with "<") or as a path; forgets the POSTs. */
	public static void load(String source) throws Exception {
		boolean text = source.trim().startsWith("<");
		String xml = text ? source : new String(Files.readAllBytes(new File(source).toPath()), StandardCharsets.UTF_8);
		parse(xml);
		if (!text) STATE.put("base", new File(source).getAbsoluteFile().getParent());
		STATE.put("posts", new ConcurrentHashMap<String, List<String>>());
		STATE.put("loaded", System.currentTimeMillis());
		STATE.put("data", xml);
	}

	/** The bodies POSTed to a path such as "/feedbacks.xml", oldest first. */
	@SuppressWarnings("unchecked")
	public static List<String> posts(String path) {
		return ((Map<String, List<String>>) STATE.get("posts")).computeIfAbsent(path, k -> Collections.synchronizedList(new ArrayList<String>()));
	}

	static Document parse(String xml) throws Exception {
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
	}

	private String text;
	private Document doc;

	private synchronized Document doc() throws Exception {
		String t = (String) STATE.get("data");
		if (t != text) { doc = parse(t); text = t; }
		return doc;
	}

	public void handle(HttpExchange x) {
		try {
			// the raw request target: parsed as a URI, a leading "//" would be taken for a host
			String uri = x.getRequestURI().toString();
			int q = uri.indexOf('?');
			String path = (q < 0 ? uri : uri.substring(0, q)).replaceAll("/+", "/");
			String base = "http://" + x.getRequestHeaders().getFirst("Host") + "/";
			String type = "application/xml; charset=utf-8";
			int status = 200;
			byte[] body;
			if (x.getRequestMethod().equals("POST")) {
				String xml = new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
				String root;
				try { root = parse(xml).getDocumentElement().getTagName(); } catch (Exception e) { root = null; }
				if (root == null) { status = 400; body = "not well-formed XML\n".getBytes(); }
				else {
					posts(path).add(xml);
					int id = ((AtomicInteger) STATE.computeIfAbsent("ids", k -> new AtomicInteger())).incrementAndGet();
					status = 201;
					body = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + (path.endsWith("/tracks.xml") ? "<track/>" : "<" + root + "><id>" + id + "</id>"
							+ (path.endsWith("/offer_shares.xml") ? "<mini_offer_url>" + base + "s/" + id + "</mini_offer_url>" : "") + "</" + root + ">"))
							.getBytes(StandardCharsets.UTF_8);
				}
			} else if (path.matches("[\\w/-]+\\.png")) {
				File f = new File((String) STATE.getOrDefault("base", new File(DATA).getAbsoluteFile().getParent()), path);
				type = "image/png";
				body = f.isFile() ? Files.readAllBytes(f.toPath()) : null;
			} else {
				Request r = new Request(doc(), query(q < 0 ? "" : uri.substring(q + 1)), base);
				String answer = r.answer(path);
				if (path.endsWith("/search/")) type = "rss".equals(r.p.get("f")) ? "application/rss+xml; charset=utf-8" : "application/atom+xml; charset=utf-8";
				body = answer == null ? null : answer.getBytes(StandardCharsets.UTF_8);
			}
			if (body == null) { status = 404; body = "not found\n".getBytes(); type = "text/plain"; }
			x.getResponseHeaders().set("Content-Type", type);
			x.sendResponseHeaders(status, body.length);
			x.getResponseBody().write(body);
		} catch (Exception e) {
			e.printStackTrace();
			try { x.sendResponseHeaders(500, -1); } catch (Exception ignored) { }
		}
		x.close();
	}

	/** Query values form-decoded, except cities: its names are each encoded and joined with a raw comma. */
	static Map<String, String> query(String q) {
		Map<String, String> p = new HashMap<String, String>();
		for (String kv : q.split("&")) {
			int i = kv.indexOf('=');
			if (i < 0) continue;
			String k = URLDecoder.decode(kv.substring(0, i), StandardCharsets.UTF_8);
			p.put(k, k.equals("cities") ? kv.substring(i + 1) : URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
		}
		return p;
	}

	static String a(Element e, String name) {
		return e.getAttribute(name);
	}

	static double num(String s) {
		try { return Double.parseDouble(s); } catch (Exception e) { return Double.NaN; }
	}

	static long date(String v) {
		try {
			return v.contains("T") ? new SimpleDateFormat(DATE, Locale.US).parse(v).getTime() : (Long) STATE.get("loaded") + (long) (num(v) * 86400000L);
		} catch (java.text.ParseException e) {
			throw new IllegalArgumentException(v, e);
		}
	}

	static String fmt(long t) {
		return new SimpleDateFormat(DATE, Locale.US).format(new Date(t));
	}

	static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	/** One request's answer, from the data and the parameters. */
	static class Request {
		final Document d;
		final Map<String, String> p;
		final String base;
		final long now = System.currentTimeMillis();
		final StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");

		Request(Document d, Map<String, String> p, String base) {
			this.d = d;
			this.p = p;
			this.base = base;
		}

		List<Element> all(String tag) {
			NodeList l = d.getElementsByTagName(tag);
			List<Element> r = new ArrayList<Element>();
			for (int i = 0; i < l.getLength(); i++) r.add((Element) l.item(i));
			return r;
		}

		Element byId(String tag, String id) {
			for (Element e : all(tag)) if (a(e, "id").equals(id)) return e;
			return null;
		}

		void t(String name, String value) {
			sb.append('<').append(name).append('>').append(esc(value)).append("</").append(name).append(">\n");
		}

		/** Image names in the data are made absolute on the host that was asked. */
		String img(String v) {
			return v.isEmpty() || v.startsWith("http") ? v : base + v;
		}

		/** Great-circle distance from the request's lat/lng, in its units (km unless mi). */
		double dist(Element e) {
			double la1 = Math.toRadians(num(p.get("lat"))), la2 = Math.toRadians(num(a(e, "lat")));
			double dl = Math.toRadians(num(a(e, "lng")) - num(p.get("lng")));
			double h = Math.pow(Math.sin((la2 - la1) / 2), 2) + Math.cos(la1) * Math.cos(la2) * Math.pow(Math.sin(dl / 2), 2);
			return 2 * ("mi".equals(p.get("units")) ? 3958.8 : 6371.0) * Math.asin(Math.sqrt(h));
		}

		String distance(Element e) {
			double v = dist(e);
			return String.format(Locale.US, "%.2f", Double.isNaN(v) ? 0 : v);
		}

		/** In the cities listed, else within the radius, else anywhere. */
		boolean inArea(Element place) {
			String cities = p.getOrDefault("cities", "");
			if (!cities.isEmpty()) {
				for (String c : cities.split(",")) if (URLDecoder.decode(c, StandardCharsets.UTF_8).trim().equalsIgnoreCase(a(place, "city").trim())) return true;
				return false;
			}
			return !p.containsKey("radius") || dist(place) <= num(p.get("radius"));
		}

		/** The places in the area, nearest first. */
		List<Element> near(List<Element> places) {
			List<Element> r = new ArrayList<Element>();
			for (Element e : places) if (inArea(e)) r.add(e);
			r.sort(Comparator.comparingDouble(this::dist));
			return r;
		}

		/** The slice of page/per_page (pages from 1; no per_page: all). */
		<T> List<T> page(List<T> l) {
			int per = p.containsKey("per_page") ? (int) num(p.get("per_page")) : l.size();
			int from = Math.min(l.size(), Math.max(0, (int) num(p.getOrDefault("page", "1")) - 1) * Math.max(0, per));
			return l.subList(from, Math.min(l.size(), from + Math.max(0, per)));
		}

		/** True when category id, or one of its ancestors, is want. */
		boolean under(String id, String want) {
			for (Element c = byId("category", id); c != null; c = byId("category", a(c, "parent")))
				if (a(c, "id").equals(want)) return true;
			return false;
		}

		boolean inCategory(Element store, String cat) {
			for (String c : a(store, "cats").split(" ")) if (under(c, cat)) return true;
			return false;
		}

		boolean active(Element o) {
			return date(a(o, "start")) <= now && now < date(a(o, "end"));
		}

		Element store(Element offer) {
			return (Element) offer.getParentNode();
		}

		/** The active offers that keep accepts, of the stores in the area, nearest store first. */
		List<Element> offers(Predicate<Element> keep) {
			List<Element> r = new ArrayList<Element>();
			for (Element s : near(all("store")))
				for (Element o : children(s, "offer")) if (active(o) && keep.test(o)) r.add(o);
			return r;
		}

		List<Element> children(Element e, String tag) {
			List<Element> r = new ArrayList<Element>();
			for (org.w3c.dom.Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
				if (n instanceof Element && ((Element) n).getTagName().equals(tag)) r.add((Element) n);
			return r;
		}

		void offer(Element o) {
			Element s = store(o);
			long end = date(a(o, "end")), left = Math.max(0, end - now) / 1000;
			boolean timed = "true".equals(a(o, "timed"));
			sb.append("<offer>\n");
			for (String f : new String[] {"id", "headline", "details", "subheading", "offercode"}) t(f, a(o, f));
			t("time_left", timed ? String.format("%d:%02d:%02d", left / 3600, left / 60 % 60, left % 60) : "0");
			t("tz_value", new SimpleDateFormat("Z").format(new Date(now)));
			t("timed", String.valueOf(timed));
			t("active_start_date", fmt(date(a(o, "start"))));
			t("active_end_date", fmt(end));
			t("image_url", img(a(o, "image_url")));
			t("updated_at", fmt(date(a(o, o.hasAttribute("updated") ? "updated" : "start"))));
			t("location_id", a(s, "id"));
			t("location_name", a(s, "name"));
			t("lat", a(s, "lat"));
			t("lng", a(s, "lng"));
			t("click_price", a(s, "click_price"));
			sb.append("</offer>\n");
		}

		void offers(List<Element> l) {
			sb.append("<offers>\n");
			for (Element o : page(l)) offer(o);
			sb.append("</offers>\n");
		}

		void location(Element s, boolean details) {
			sb.append("<location>\n");
			for (String f : STORE) t(f, f.endsWith("_url") ? img(a(s, f)) : a(s, f));
			t("distance", distance(s));
			if (details) {
				sb.append("<offers>\n");
				for (Element o : children(s, "offer")) if (active(o)) offer(o);
				sb.append("</offers>\n");
			}
			pictures(s);
			sb.append("</location>\n");
		}

		void pictures(Element e) {
			sb.append("<location_pictures>\n");
			for (Element pic : children(e, "picture"))
				sb.append("<location_picture><location_photo_url>").append(esc(img(pic.getTextContent().trim()))).append("</location_photo_url></location_picture>\n");
			sb.append("</location_pictures>\n");
		}

		void locations(List<Element> stores) {
			sb.append("<locations>\n");
			for (Element s : page(stores)) location(s, !"false".equals(p.get("includedetails")));
			sb.append("</locations>\n");
		}

		/** Slides and banners name a store when they belong to one; the others are campaign-wide. */
		List<Element> placed(String tag) {
			List<Element> r = new ArrayList<Element>();
			for (Element e : all(tag)) if (!e.hasAttribute("store") || inArea(byId("store", a(e, "store")))) r.add(e);
			return r;
		}

		String answer(String path) throws Exception {
			String api = path.replaceFirst("^.*?/api/brand/", "");
			Matcher one = Pattern.compile("(location_stores|offer_coupons)/(\\d+)\\.xml").matcher(api);
			if (path.endsWith("/search/")) return "rss".equals(p.get("f")) ? rss() : atom();
			if (path.endsWith("/preset_locations.xml")) {
				StringWriter w = new StringWriter();
				Transformer tr = TransformerFactory.newInstance().newTransformer();
				tr.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
				tr.transform(new DOMSource(all("states").get(0)), new StreamResult(w));
				return sb.append(w) + "\n";
			}
			if (path.endsWith("/offer_banners/loadup.xml")) {
				for (Element b : placed("banner"))
					if ((b.hasAttribute("cat") ? a(b, "cat") : "0").equals(p.getOrDefault("cat", "0"))) {
						sb.append("<banner>");
						t("htmltext", "<a href=\"" + a(b, "url") + "\"><img src=\"" + img(a(b, "image_url")) + "\" alt=\"" + a(b, "headline") + "\"/></a>");
						return sb.append("</banner>\n").toString();
					}
				return sb.append("<banner/>\n").toString();
			}
			if (one.matches()) {
				Element e = byId(one.group(1).equals("location_stores") ? "store" : "offer", one.group(2));
				if (e == null) return null;
				if (e.getTagName().equals("store")) location(e, true);
				else offers(Collections.singletonList(e));
				return sb.toString();
			}
			switch (api) {
			case "categories.xml": {
				List<Element> stores = near(all("store"));
				sb.append("<categories>\n");
				for (Element c : all("category")) {
					boolean used = false;
					for (Element s : stores) used |= inCategory(s, a(c, "id"));
					if (!used) continue;
					sb.append("<category>\n");
					t("id", a(c, "id"));
					t("name", a(c, "name"));
					t("parent_id", c.hasAttribute("parent") ? a(c, "parent") : "0");
					t("category_icon_url", img(a(c, "icon_url")));
					t("display_order", a(c, "order"));
					sb.append("</category>\n");
				}
				return sb.append("</categories>\n").toString();
			}
			case "location_stores.xml": {
				List<Element> stores = near(all("store"));
				stores.removeIf(s -> !inCategory(s, p.getOrDefault("cat", "")));
				locations(stores);
				return sb.toString();
			}
			case "location_stores/local_buzz.xml": {
				String k = p.getOrDefault("keyword", "").toLowerCase(Locale.US);
				List<Element> stores = near(all("store"));
				stores.removeIf(s -> !s.hasAttribute("buzz") || !(a(s, "name") + " " + a(s, "description") + " " + a(s, "group") + " " + a(s, "buzz")).toLowerCase(Locale.US).contains(k));
				locations(stores);
				return sb.toString();
			}
			case "offer_coupons.xml": {
				List<Element> l = offers(o -> true);
				l.sort(Comparator.comparingDouble(o -> -num(a(o, "rank"))));
				offers(l);
				return sb.toString();
			}
			case "offer_coupons/time_limited.xml": {
				List<Element> l = offers(o -> "true".equals(a(o, "timed")));
				l.sort(Comparator.comparingLong(o -> date(a(o, "end"))));
				offers(l);
				return sb.toString();
			}
			case "offer_coupons/favorites.xml": {
				List<Element> l = new ArrayList<Element>();
				for (String id : p.getOrDefault("ids", "").split("_")) {
					Element o = byId("offer", id);
					if (o != null && date(a(o, "end")) > now) l.add(o);
				}
				offers(l);
				return sb.toString();
			}
			case "offer_slides.xml": {
				List<Element> l = placed("slide");
				l.sort(Comparator.comparingDouble(s -> num(a(s, "position"))));
				sb.append("<offers>\n");
				for (Element s : l) {
					sb.append("<offer>\n");
					for (String f : new String[] {"id", "position", "url", "image_url", "click_price"}) t(f, f.equals("image_url") ? img(a(s, f)) : a(s, f));
					sb.append("</offer>\n");
				}
				return sb.append("</offers>\n").toString();
			}
			case "offer_banners.xml": {
				sb.append("<offers>\n");
				for (Element b : placed("banner")) {
					sb.append("<offer>\n");
					for (String f : new String[] {"id", "headline", "details", "url", "image_url", "click_price"}) t(f, f.equals("image_url") ? img(a(b, f)) : a(b, f));
					sb.append("</offer>\n");
				}
				return sb.append("</offers>\n").toString();
			}
			case "offer_activities.xml": {
				List<Element> l = new ArrayList<Element>();
				for (Element e : all("event")) {
					boolean in = false;
					for (String id : a(e, "stores").split(" ")) in |= byId("store", id) != null && inArea(byId("store", id));
					if (in && date(a(e, "end")) > now) l.add(e);
				}
				l.sort(Comparator.comparingLong(e -> date(a(e, "start"))));
				sb.append("<offers>\n");
				for (Element e : l) {
					sb.append("<offer>\n");
					for (String f : new String[] {"id", "headline", "subheading", "details", "url"}) t(f, a(e, f));
					t("active_start_date", fmt(date(a(e, "start"))));
					t("active_end_date", fmt(date(a(e, "end"))));
					t("image_url", img(a(e, "image_url")));
					t("click_price", a(e, "click_price"));
					t("offer_code", a(e, "offer_code"));
					t("updated_at", fmt(date(a(e, e.hasAttribute("updated") ? "updated" : "start"))));
					sb.append("<locations>\n");
					for (String id : a(e, "stores").split(" ")) {
						Element s = byId("store", id);
						if (s == null) continue;
						sb.append("<location>\n");
						t("location_id", id);
						t("name", a(s, "name"));
						for (String f : PLACE) t(f, a(s, f));
						t("tz_value", new SimpleDateFormat("Z").format(new Date(now)));
						t("lat", a(s, "lat"));
						t("lng", a(s, "lng"));
						t("distance", distance(s));
						sb.append("</location>\n");
					}
					sb.append("</locations>\n</offer>\n");
				}
				return sb.append("</offers>\n").toString();
			}
			case "location_guides.xml": {
				sb.append("<locations>\n");
				for (Element g : page(near(all("guide")))) {
					sb.append("<location>\n");
					for (String f : GUIDE) t(f, f.endsWith("_url") ? img(a(g, f)) : a(g, f));
					t("updated_at", fmt(date(a(g, "updated"))));
					t("distance", distance(g));
					pictures(g);
					sb.append("</location>\n");
				}
				return sb.append("</locations>\n").toString();
			}
			default:
				return null;
			}
		}

		/** The articles of the sections that c[] names ("news*", "news,news/*"), in the d1..d2 window, sorted by s/sd, l of them. */
		List<Element> articles() {
			long from = ago(p.getOrDefault("d1", "")), to = p.getOrDefault("d2", "").isEmpty() ? Long.MAX_VALUE : ago(p.get("d2"));
			List<Element> r = new ArrayList<Element>();
			for (Element e : all("article")) {
				boolean match = false;
				for (String c : p.getOrDefault("c[]", "").split(","))
					match |= c.endsWith("*") ? a(e, "section").startsWith(c.substring(0, c.length() - 1)) : a(e, "section").equals(c);
				long t = date(a(e, "date"));
				if (match && t >= from && t <= to) r.add(e);
			}
			r.sort(Comparator.comparingLong(e -> date(a(e, "date"))));
			if (!"asc".equals(p.get("sd"))) Collections.reverse(r);
			return r.subList(0, Math.min(r.size(), p.containsKey("l") ? (int) num(p.get("l")) : 10));
		}

		/** "1 year ago", "3 days ago": the time that long before now; anything else: no bound. */
		long ago(String v) {
			Matcher m = Pattern.compile("(\\d+) (year|month|week|day|hour)s? ago").matcher(v.trim());
			if (!m.matches()) return 0;
			return now - Long.parseLong(m.group(1)) * Map.of("year", 31536000000L, "month", 2592000000L, "week", 604800000L, "day", 86400000L, "hour", 3600000L).get(m.group(2));
		}

		String link(Element e) {
			return base + a(e, "section") + "/article_" + a(e, "id") + ".html";
		}

		/** The Atom list, in the shape DTRssXmlPullParser reads by string matching: one line per field, dates in RFC 3339. */
		String atom() {
			SimpleDateFormat rfc3339 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US);
			sb.append("<feed xmlns=\"http://www.w3.org/2005/Atom\" xmlns:apxh=\"http://www.w3.org/1999/xhtml\">\n");
			t("title", "Campus News search");
			t("updated", rfc3339.format(new Date(now)));
			for (Element e : articles()) {
				sb.append("<entry>\n");
				t("id", "urn:campus-news:article:" + a(e, "id"));
				t("title", a(e, "title"));
				sb.append("<link href=\"").append(esc(link(e))).append("\" rel=\"alternate\"/>\n");
				if (e.hasAttribute("image")) sb.append("<enclosure href=\"").append(esc(img(a(e, "image")))).append("\" type=\"image/png\"/>\n");
				t("updated", rfc3339.format(new Date(date(a(e, "date")))));
				sb.append("<summary type=\"xhtml\"><apxh:div><apxh:p>").append(esc(a(e, "summary"))).append("</apxh:p></apxh:div> </summary>\n");
				sb.append("<content type=\"xhtml\"><apxh:div>");
				for (Element para : children(e, "p")) sb.append("<apxh:p>").append(esc(para.getTextContent().trim())).append("</apxh:p>");
				sb.append("</apxh:div></content>\n");
				sb.append("</entry>\n");
			}
			return sb.append("</feed>\n").toString();
		}

		/** The RSS listing of the same articles, in the same order, with their images. */
		String rss() {
			sb.append("<rss version=\"2.0\">\n<channel>\n");
			t("title", "Campus News search");
			t("link", base);
			t("description", "Campus News articles");
			for (Element e : articles()) {
				sb.append("<item>\n");
				t("title", a(e, "title"));
				t("link", link(e));
				t("pubDate", new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US).format(new Date(date(a(e, "date")))));
				if (e.hasAttribute("image")) sb.append("<enclosure url=\"").append(esc(img(a(e, "image")))).append("\" type=\"image/png\"/>\n");
				sb.append("</item>\n");
			}
			return sb.append("</channel>\n</rss>\n").toString();
		}
	}
}
