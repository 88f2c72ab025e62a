package spotwifi.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stands in for the app's own server: the one endpoint that ServerClient posts {"msg": {"typ": ...}}
 * to, answering {"msg": {"mid", "mes", ..., "acs": [actions]}} from the request and the state held
 * here. It runs on 127.0.0.1 on a free port; getUrl() is the base URL to give the app (the
 * "ServerUrl" preference or -Dspotwifi.server). Other outside hosts the app reaches (captive
 * portal, speed-test file, geocoder, internet probe) are added with register(path, handler).
 */
public class StandInServer implements HttpHandler
{
	public final HashMap accounts = new HashMap();     // email -> {nam, ema, pas, pro, dvc}
	public final HashMap tokens = new HashMap();       // session token -> email
	public final HashMap backups = new HashMap();      // email -> {dvc, ntf, sgn, ext}
	public final ArrayList hotspots = new ArrayList(); // {sid, nam, bid, add, lat, lng, ran, mod}
	public final ArrayList messages = new ArrayList(); // feedback and contact messages
	public final ArrayList resets = new ArrayList();   // emails that asked for a new password
	public final HashMap uploads = new HashMap();      // typ -> list of the messages uploaded
	public final HashMap queues = new HashMap();       // device -> actions not yet handed over
	public final ArrayList acked = new ArrayList();    // oids of acknowledged actions
	public final HashMap pushIds = new HashMap();      // device -> push registration id
	public final HashMap sessions = new HashMap();     // name -> {nam, mes, dat, ext}
	public final HashMap assets = new HashMap();       // name -> base64 data
	public final ArrayList traders = new ArrayList();   // {tid, nam, typ, tag, col, mes, ovr, mod}
	public final JSONObject settings;                   // the server's settings: {wel}

	private static final String UPLOADS = ",Scans,Frequents,Captives,DataUsage,Speeds,Analytics,Finals,Diagnostics,Status,Tracking,";

	private HttpServer http = null;
	private Long serial = 0L;

	public StandInServer() throws Exception
	{
		File seed = new File(System.getProperty("basedir", System.getProperty("user.dir")), "stubs/server/spotwifi/server/hotspots.json");
		JSONObject data = new JSONObject(new String(Files.readAllBytes(seed.toPath()), "UTF-8"));
		JSONArray records = data.getJSONArray("hotspots");

		for (int i = 0; i < records.length(); i++)
			hotspots.add(records.getJSONObject(i).put("mod", 0L));
		JSONArray listed = data.getJSONArray("traders");

		for (int i = 0; i < listed.length(); i++)
			traders.add(listed.getJSONObject(i).put("mod", 0L));
		settings = data.getJSONObject("settings");

		http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		http.createContext("/", this);
		http.start();
	}

	public String getUrl()
	{
		return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
	}

	/** The handler registry for the other hosts the app reaches. */
	public void register(String path, HttpHandler handler)
	{
		http.createContext(path, handler);
	}

	public void stop()
	{
		http.stop(0);
	}

	/** Queues an action for a device; the next reply to it hands the action over. */
	public synchronized Long addAction(String device, String act, JSONObject fields) throws Exception
	{
		serial++;
		JSONObject action = new JSONObject(fields.toString()).put("act", act).put("oid", serial);
		queue(device).add(action);
		return serial;
	}

	private ArrayList queue(String device)
	{
		if (!queues.containsKey(device))
			queues.put(device, new ArrayList());
		return (ArrayList) queues.get(device);
	}

	public void handle(HttpExchange exchange)
	{
		try
		{
			String body = read(exchange.getRequestBody());
			JSONObject msg = body.length() > 0 ? new JSONObject(body).getJSONObject("msg") : new JSONObject();

			send(exchange, 200, "application/json", new JSONObject().put("msg", answer(msg)).toString().getBytes("UTF-8"));
		}
		catch (Exception e)
		{
			e.printStackTrace();
			exchange.close();
		}
	}

	/** The request's body as text; the handlers here share it. */
	static String read(InputStream in) throws Exception
	{
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int n = in.read(buffer); n >= 0; n = in.read(buffer))
			body.write(buffer, 0, n);
		return body.toString("UTF-8");
	}

	/** Answers a request with the body, or with none when it is empty. */
	static void send(HttpExchange exchange, int status, String type, byte[] body) throws Exception
	{
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	private JSONObject reply(Integer mid, String mes) throws Exception
	{
		return new JSONObject().put("mid", mid).put("mes", mes);
	}

	private JSONObject account(JSONObject msg)
	{
		String email = (String) tokens.get(msg.optString("tok", ""));
		return email == null ? null : (JSONObject) accounts.get(email);
	}

	private String newToken(String email)
	{
		String token = UUID.randomUUID().toString();
		tokens.put(token, email);
		return token;
	}

	synchronized JSONObject answer(JSONObject msg) throws Exception
	{
		String typ = msg.optString("typ", "");
		String device = msg.optString("dev", "");
		JSONObject account = account(msg);
		JSONObject r = reply(1000, "");

		if (typ.equals("Register"))
		{
			String email = msg.optString("usr", "").toLowerCase();
			JSONObject known = (JSONObject) accounts.get(email);

			if (email.length() == 0 || msg.optString("pas", "").length() == 0)
				r = reply(2001, "Email and password are required.");
			else if (known != null && !known.getString("pas").equals(msg.getString("pas")))
				r = reply(2002, "This email is already registered.");
			else
			{
				if (known == null)
					accounts.put(email, new JSONObject().put("ema", email).put("pas", msg.getString("pas")).put("pro", false));
				JSONObject a = ((JSONObject) accounts.get(email)).put("nam", msg.optString("nam", ""));
				r.put("tok", newToken(email)).put("pro", new JSONObject().put("val", a.getBoolean("pro")).put("new", known == null ? 1 : 0));
			}
		}
		else if (typ.equals("Login") || typ.equals("Check"))
		{
			JSONObject a = (JSONObject) accounts.get(msg.optString("usr", "").toLowerCase());

			if (a == null || !a.getString("pas").equals(msg.optString("pas", "")))
				r = reply(2003, "Wrong email or password.");
			else if (typ.equals("Login"))
				r.put("tok", newToken(a.getString("ema"))).put("pro", new JSONObject().put("nam", a.optString("nam", "")).put("val", a.getBoolean("pro")));
		}
		else if (typ.equals("Forgot"))
		{
			if (accounts.containsKey(msg.optString("ema", "").toLowerCase()))
			{
				resets.add(msg.getString("ema").toLowerCase());
				r = reply(1000, "A new password has been sent to " + msg.getString("ema") + ".");
			}
			else
				r = reply(2004, "There is no account with this email.");
		}
		else if (typ.equals("Password") || typ.equals("Provision") || typ.equals("Backup") || typ.equals("Restore") || typ.equals("Logout"))
		{
			if (account == null)
				r = reply(2006, "You are not signed in.");
			else if (typ.equals("Password"))
			{
				if (account.getString("pas").equals(msg.optString("old", "")))
					account.put("pas", msg.getString("pas"));
				else
					r = reply(2005, "The current password is wrong.");
			}
			else if (typ.equals("Provision"))
				account.put("dvc", msg.optJSONObject("dvc"));
			else if (typ.equals("Backup"))
				backups.put(account.getString("ema"), new JSONObject().put("dvc", msg.opt("dvc")).put("ntf", msg.opt("ntf")).put("sgn", msg.opt("sgn")).put("ext", msg.optJSONObject("ext")));
			else if (typ.equals("Restore"))
			{
				if (backups.containsKey(account.getString("ema")))
					r.put("ext", ((JSONObject) backups.get(account.getString("ema"))).optJSONObject("ext"));
				else
					r = reply(2008, "There is no backup for this account.");
			}
			else
				tokens.remove(msg.getString("tok"));
		}
		else if (typ.equals("Hotspots"))
		{
			JSONArray found = new JSONArray();
			Double lat = msg.optDouble("lat", 0.0);
			Double lng = msg.optDouble("lng", 0.0);
			Integer ran = msg.optInt("ran", 0) > 0 ? msg.optInt("ran", 0) : 16;

			for (Object o : hotspots)
			{
				JSONObject h = (JSONObject) o;
				if (h.getLong("mod") >= msg.optLong("snc", 0L) && ((lat == 0.0 && lng == 0.0) || km(lat, lng, h.getDouble("lat"), h.getDouble("lng")) <= ran))
					found.put(h);
			}
			r.put("hss", found).put("tot", found.length()).put("pag", 1).put("pgs", 1);
		}
		else if (typ.equals("Location"))
		{
			// The mean position of the known hotspots one of whose BSSIDs ("bid", a comma list) was
			// scanned.
			JSONArray wif = msg.optJSONArray("wif");
			Double lat = 0.0, lng = 0.0;
			Integer n = 0;

			for (int i = 0; wif != null && i < wif.length(); i++)
				for (Object o : hotspots)
				{
					JSONObject h = (JSONObject) o;
					if (Arrays.asList(h.optString("bid").toLowerCase().split(",")).contains(wif.getJSONObject(i).optString("bid").toLowerCase()))
					{
						lat += h.getDouble("lat");
						lng += h.getDouble("lng");
						n++;
					}
				}
			if (n > 0)
				r.put("lat", lat / n).put("lng", lng / n);
			else
				r = reply(2009, "Location not found.");
		}
		else if (typ.equals("Sync"))
		{
			pushIds.put(device, msg.optString("pid", ""));
			JSONArray shared = msg.optJSONArray("shs");

			for (int i = 0; shared != null && i < shared.length(); i++)
			{
				JSONObject h = shared.getJSONObject(i).put("mod", System.currentTimeMillis());
				for (Iterator it = hotspots.iterator(); it.hasNext(); )
				{
					JSONObject old = (JSONObject) it.next();
					if (old.optString("sid").equals(h.optString("sid")) && old.optString("bid").equals(h.optString("bid")))
						it.remove();
				}
				hotspots.add(h);
			}
		}
		else if (typ.equals("Feedback") || typ.equals("Contact"))
		{
			messages.add(msg);
			r = reply(1000, "Thank you for your message.");
		}
		else if (UPLOADS.contains("," + typ + ","))
		{
			if (!uploads.containsKey(typ))
				uploads.put(typ, new ArrayList());
			((ArrayList) uploads.get(typ)).add(msg);
		}
		else if (typ.equals("Dashboard"))
		{
			Integer sent = 0;
			for (Object list : uploads.values())
				sent += ((ArrayList) list).size();
			Integer waiting = 0;
			for (Object list : queues.values())
				waiting += ((ArrayList) list).size();

			r.put("dsh", new JSONArray().put(count("Accounts", accounts.size())).put(count("Sessions", tokens.size())).put(count("Backups", backups.size()))
				.put(count("Hotspots", hotspots.size())).put(count("Messages", messages.size())).put(count("Uploads", sent)).put(count("Actions", waiting)));
		}
		else if (typ.equals("Settings"))
		{
			r.put("ses", new JSONArray(sessions.values()));
			// The server's settings go to the device as its "settings" action, in this reply.
			addAction(device, "settings", settings);
		}
		else if (typ.equals("Assets"))
		{
			JSONArray list = new JSONArray();
			for (Object name : assets.keySet())
				list.put(new JSONObject().put("nam", name).put("dat", assets.get(name)));
			r.put("ast", list);
		}
		else if (typ.equals("Traders"))
		{
			JSONArray found = new JSONArray();
			for (Object o : traders)
				if (((JSONObject) o).getLong("mod") >= msg.optLong("snc", 0L))
					found.put(o);
			r.put("trs", found);
		}
		else if (typ.equals("Ack"))
		{
			JSONArray acts = msg.optJSONArray("acts");
			for (int i = 0; acts != null && i < acts.length(); i++)
				acked.add(acts.getLong(i));
		}
		else if (typ.equals("Certificate"))
		{
			// Served over plain HTTP, the stand-in presents no certificate: any fingerprint is another's.
			if (msg.optString("fpr", "").length() > 0)
				r = reply(2010, "The certificate is not the server's.");
		}
		else if (!typ.equals("Ping") && !typ.equals("Update") && !typ.equals("Version"))
			r = reply(2009, "Unknown request.");

		// Every reply hands over the actions waiting for the device.
		r.put("acs", new JSONArray(queue(device)));
		queue(device).clear();
		return r;
	}

	private JSONObject count(String name, Integer count) throws Exception
	{
		return new JSONObject().put("nam", name).put("cnt", count.toString());
	}

	private static Double km(Double lat1, Double lng1, Double lat2, Double lng2)
	{
		Double dLat = Math.toRadians(lat2 - lat1);
		Double dLng = Math.toRadians(lng2 - lng1);
		Double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
		return 6371.0 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}
}
