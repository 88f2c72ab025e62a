package com.rallerix.spotwifi.mobipcs2;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

/**
 * The HTTP side of captive portals: the probe fetch, posting a portal's sign-in form, the
 * periodic check and the end-to-end certificate check. Each fetch leaves its status, redirect
 * target, body and final URL in the fields below; only the captive check thread fetches.
 */
class PortalClient
{
	// What the probe URL answers when the internet is reached
	static final String PROBE_BODY = "Success";

	final AppContext app;

	Integer status = 0;
	String location = "";
	String body = "";
	String pageUrl = "";

	private Integer timeout = 10000;

	PortalClient(AppContext app)
	{
		this.app = app;
	}

	// ---- probe URL: one preference, overridden by the system property for runs and tests

	String getProbeUrl()
	{
		String url = System.getProperty("spotwifi.probe", "");

		if (url.length() > 0)
			return url;

		return app.prefs().getString("ProbeUrl", "http://probe.spotservice.example/probe.txt");
	}

	/**
	 * One request, a GET or a POST of a form. Returns whether an answer came; redirects are
	 * followed only when asked, so that the probe sees them.
	 */
	synchronized Boolean fetch(String url, String post, Boolean follow)
	{
		status = 0;
		location = "";
		body = "";
		pageUrl = url;
		HttpURLConnection connection = null;

		try
		{
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(timeout);
			connection.setReadTimeout(timeout);
			connection.setInstanceFollowRedirects(follow);
			connection.setUseCaches(false);

			if (post != null)
			{
				connection.setDoOutput(true);
				connection.setRequestMethod("POST");
				connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

				OutputStream out = connection.getOutputStream();
				out.write(post.getBytes("UTF-8"));
				out.close();
			}

			status = connection.getResponseCode();
			pageUrl = connection.getURL().toString();

			if (connection.getHeaderField("Location") != null)
				location = new URL(connection.getURL(), connection.getHeaderField("Location")).toString();

			InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();

			if (in != null)
				body = new String(AppContext.readAll(in), "UTF-8");
		}
		catch (Exception e)
		{
			AppContext.log("CAP Request failed: " + (url.contains("?") ? url.substring(0, url.indexOf("?")) : url) + " " + e.toString());
		}
		finally
		{
			if (connection != null)
				connection.disconnect();
		}

		return status > 0;
	}

	/** Whether the last fetch was the probe's expected answer. */
	Boolean isOpen()
	{
		return status == 200 && body.trim().equals(PROBE_BODY);
	}

	/**
	 * True when the probe does not reach the internet, so that the caller looks for a portal
	 * again; false when it does.
	 */
	Boolean periodicCheck()
	{
		return !(fetch(getProbeUrl(), null, false) && isOpen());
	}

	void showPortal()
	{
		app.controller().setStatus(2);

		if (app.getCaptivePortalManager().getAllowCaptiveNotification())
			app.getCaptivePortalManager().showCaptiveInfoNotification();
	}

	// ---- signing in

	/**
	 * Fills the first form of the sign-in page and sends it. A field takes its value from the
	 * credential (name=value pairs), else from the form fields saved for the SSID (fieldId in
	 * form order); a field with neither is saved empty for the sign-in page's dialog. The form is
	 * sent only when every text field has a value. Returns whether it was sent.
	 */
	Boolean signIn(String url, String ssid, String credential)
	{
		try
		{
			if (!fetch(url, null, true))
				return false;

			Matcher form = Pattern.compile("(?is)<form\\b([^>]*)>(.*?)</form>").matcher(body);

			if (!form.find())
			{
				AppContext.log("CAP No sign in form on " + pageUrl);
				return false;
			}

			String action = new URL(new URL(pageUrl), attr(form.group(1), "action")).toString();
			String method = attr(form.group(1), "method");

			HashMap given = new HashMap();
			for (String pair : credential.split("&"))
				if (pair.indexOf("=") > 0)
					given.put(URLDecoder.decode(pair.substring(0, pair.indexOf("=")), "UTF-8"), URLDecoder.decode(pair.substring(pair.indexOf("=") + 1), "UTF-8"));

			HashMap saved = new HashMap();
			for (DeviceRecord dr : app.getDatabase().getCaptiveInputs())
				if (dr.network.equalsIgnoreCase(ssid))
					saved.put(dr.fieldId, app.getDatabase().decodeValue(dr.value));

			ArrayList<StringPair> fields = new ArrayList<StringPair>();
			Boolean complete = true;
			Boolean submit = false;
			Integer fieldId = 0;

			Matcher input = Pattern.compile("(?is)<input\\b([^>]*)>|<select\\b([^>]*)>(.*?)</select>").matcher(form.group(2));

			while (input.find())
			{
				String tag = input.group(1) != null ? input.group(1) : input.group(2);
				String name = attr(tag, "name");
				String type = input.group(1) != null ? attr(tag, "type").toLowerCase() : "select";

				if (name.length() == 0 || type.equals("button") || type.equals("reset") || type.equals("image") || type.equals("file"))
					continue;

				// A browser sends only the button that was pressed: here the first one.
				if (type.equals("submit") && submit)
					continue;

				if (type.equals("hidden") || type.equals("submit"))
				{
					submit = submit || type.equals("submit");
					fields.add(new StringPair(app.getCaptivePortalManager(), name, attr(tag, "value")));
					continue;
				}

				fieldId++;

				// The types and labels of the captive inputs: T text, P password, E email,
				// C checkbox "caption=value", L list "caption|text=value|..."
				String code = "T";
				String first = "";
				String label = attr(tag, "placeholder").length() > 0 ? attr(tag, "placeholder") : name;

				if (type.equals("password"))
					code = "P";
				else if (type.equals("email"))
					code = "E";
				else if (type.equals("checkbox"))
				{
					code = "C";
					label = name + "=" + (attr(tag, "value").length() > 0 ? attr(tag, "value") : "on");
				}
				else if (type.equals("select"))
				{
					code = "L";
					label = name;

					Matcher option = Pattern.compile("(?is)<option\\b([^>]*)>([^<]*)").matcher(input.group(3));
					while (option.find())
					{
						label += "|" + option.group(2).trim() + "=" + attr(option.group(1), "value");
						if (first.length() == 0)
							first = attr(option.group(1), "value");
					}
				}

				String value = "";

				if (given.containsKey(name))
					value = (String) given.get(name);
				else if (saved.containsKey(fieldId))
					value = (String) saved.get(fieldId);
				else
					app.getDatabase().saveCaptiveInput(ssid, fieldId, code, label, "", true);

				// A list without a value sends its first option, as a browser does.
				if (value.length() == 0 && code.equals("L"))
					value = first;

				if (value.length() > 0)
					fields.add(new StringPair(app.getCaptivePortalManager(), name, value));
				else if (!code.equals("C"))
					complete = false;
			}

			if (!complete)
			{
				AppContext.log("CAP Sign in form needs input: " + action);
				return false;
			}

			String post = "";
			for (StringPair field : fields)
				post += (post.length() > 0 ? "&" : "") + URLEncoder.encode(field.name, "UTF-8") + "=" + URLEncoder.encode(field.value, "UTF-8");

			AppContext.log("CAP Send sign in form: " + action + " " + AppContext.mask(post));

			if (method.equalsIgnoreCase("post"))
				return fetch(action, post, true);

			return fetch(action + (action.contains("?") ? "&" : "?") + post, null, true);
		}
		catch (Exception e)
		{
			AppContext.logException(e);
		}

		return false;
	}

	/** An attribute of a tag's text, unquoted; empty when absent. */
	private String attr(String tag, String name)
	{
		Matcher m = Pattern.compile("(?is)\\b" + name + "\\s*=\\s*(\"([^\"]*)\"|'([^']*)'|([^\\s\"'>]+))").matcher(tag);

		if (!m.find())
			return "";

		return m.group(2) != null ? m.group(2) : m.group(3) != null ? m.group(3) : m.group(4);
	}

	// ---- end-to-end certificate check (server op 33)

	String getVerifyUrl()
	{
		return app.getServer().getServerUrl();
	}

	/**
	 * Sends the server the fingerprint (SHA-256) of the certificate that the URL presented here,
	 * empty for plain HTTP; it answers mid 1000 when that is its own, 2010 when not.
	 */
	JSONObject verifyCertificate(String url)
	{
		String fingerprint = "";

		try
		{
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();

			if (connection instanceof HttpsURLConnection)
			{
				connection.setConnectTimeout(timeout);
				connection.setReadTimeout(timeout);
				connection.connect();

				byte[] digest = MessageDigest.getInstance("SHA-256").digest(((HttpsURLConnection) connection).getServerCertificates()[0].getEncoded());
				for (byte b : digest)
					fingerprint += String.format("%02x", b);

				connection.disconnect();
			}
		}
		catch (Exception e)
		{
			AppContext.log("CAP Certificate of " + url + ": " + e.toString());
		}

		try
		{
			return app.getServer().parseResponse(app.getServer().send("Certificate", new JSONObject().put("url", url).put("fpr", fingerprint)));
		}
		catch (Exception e)
		{
			AppContext.logException(e);
		}

		return new JSONObject();
	}
}
