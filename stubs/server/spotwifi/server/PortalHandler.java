package spotwifi.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.net.URLDecoder;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stands in for a hotspot's captive portal and for the internet probe behind it (the app's
 * probe URL). PATH + "probe" answers PROBE_BODY to a client that has signed in, or to everyone
 * while portal is false (an open network); before that, it redirects (302) to the sign-in form
 * at PATH + "signin". The form asks for the fields held here (name -> {type, value}; types text,
 * password, email, checkbox) and posts to PATH + "login", which signs the client in only when
 * every field came with its configured value (a checkbox: ticked). Clients are told apart by
 * their address. Register it with register(server); runs and tests then point the app at
 * server.getUrl() + "portal/probe" through -Dspotwifi.probe (or the ProbeUrl preference).
 */
public class PortalHandler implements HttpHandler
{
	public static final String PATH = "/portal/";
	public static final String PROBE_BODY = "Success";

	public final LinkedHashMap fields = new LinkedHashMap(); // name -> String[] {type, value}
	public final HashSet signedIn = new HashSet();           // client addresses
	public volatile boolean portal = true;
	public volatile int logins = 0;                          // sign-in forms posted

	public PortalHandler()
	{
		addField("username", "text", "guest");
		addField("password", "password", "welcome");
		addField("terms", "checkbox", "accept");
	}

	/** Adds a new handler to the stand-in at PATH and returns it, so a test can set its fields. */
	public static PortalHandler register(StandInServer server)
	{
		PortalHandler handler = new PortalHandler();
		server.register(PATH, handler);
		return handler;
	}

	public synchronized void addField(String name, String type, String value)
	{
		fields.put(name, new String[] { type, value });
	}

	public void handle(HttpExchange exchange)
	{
		try
		{
			String path = exchange.getRequestURI().getPath();
			String client = exchange.getRemoteAddress().getAddress().getHostAddress();
			String base = "http://" + exchange.getRequestHeaders().getFirst("Host") + PATH;

			if (path.equals(PATH + "login") && exchange.getRequestMethod().equalsIgnoreCase("POST"))
			{
				logins++;
				if (check(StandInServer.read(exchange.getRequestBody())))
				{
					synchronized (this)
					{
						signedIn.add(client);
					}
					send(exchange, 200, "text/html", "<html><body>You are signed in.</body></html>");
				}
				else
					send(exchange, 200, "text/html", form("Wrong sign-in details."));
			}
			else if (path.equals(PATH + "signin"))
				send(exchange, 200, "text/html", form(""));
			else if (!portal || isSignedIn(client))
				send(exchange, 200, "text/plain", PROBE_BODY);
			else
			{
				exchange.getResponseHeaders().set("Location", base + "signin");
				send(exchange, 302, "text/html", "");
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			exchange.close();
		}
	}

	public synchronized boolean isSignedIn(String client)
	{
		return signedIn.contains(client);
	}

	private synchronized String form(String error)
	{
		StringBuilder html = new StringBuilder("<html><body><p>" + error + "</p><form method=\"post\" action=\"login\">");

		for (Iterator it = fields.entrySet().iterator(); it.hasNext();)
		{
			Map.Entry field = (Map.Entry) it.next();
			String[] spec = (String[]) field.getValue();

			if (spec[0].equals("checkbox"))
				html.append("<input type=\"checkbox\" name=\"").append(field.getKey()).append("\" value=\"").append(spec[1]).append("\">");
			else
				html.append("<input type=\"").append(spec[0]).append("\" name=\"").append(field.getKey()).append("\" placeholder=\"").append(field.getKey()).append("\">");
		}

		return html.append("<input type=\"submit\" name=\"go\" value=\"Sign in\"></form></body></html>").toString();
	}

	/** Whether the posted form holds every field with its configured value. */
	private synchronized boolean check(String post) throws Exception
	{
		HashMap posted = new HashMap();

		for (String pair : post.split("&"))
			if (pair.indexOf("=") > 0)
				posted.put(URLDecoder.decode(pair.substring(0, pair.indexOf("=")), "UTF-8"), URLDecoder.decode(pair.substring(pair.indexOf("=") + 1), "UTF-8"));

		for (Iterator it = fields.entrySet().iterator(); it.hasNext();)
		{
			Map.Entry field = (Map.Entry) it.next();

			if (!((String[]) field.getValue())[1].equals(posted.get(field.getKey())))
				return false;
		}

		return true;
	}

	private static void send(HttpExchange exchange, int status, String type, String text) throws Exception
	{
		StandInServer.send(exchange, status, type + "; charset=utf-8", text.getBytes("UTF-8"));
	}
}
