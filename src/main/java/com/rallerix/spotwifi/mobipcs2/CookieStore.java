/*
 * Cookie jar keyed by a shortened host name, in which each host maps cookie names to attribute
 * maps. storeCookies parses every Set-Cookie header of a response into such a map. attachCookies
 * builds one Cookie header from the entries whose path and expiry pass, and clearCookies drops one
 * host's entries. attachCookies must run before the connection connects, because setting the
 * header afterwards throws.
 */
package com.rallerix.spotwifi.mobipcs2;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;

// Keeps received cookies per host domain and attaches them to later requests.

public class CookieStore
{
  final ServerClient client;
  /**
   * Maps a host key to a map from cookie name to attribute map; each attribute map holds the
   * cookie's own value under its name, plus lower-cased attributes such as path and expires.
   */
  private Map cookieJar = null;
  private DateFormat dateFormat = null;

  public CookieStore(ServerClient client)
  {
    this.client = client;

    this.cookieJar = new HashMap();
    // Locale.US lets English day and month names parse; isNotExpired turns dashes into spaces
    // first, so dash-separated dates parse with this pattern too.
    this.dateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.US);
  }

  public void storeCookies(URLConnection conn)
  {
    String host = hostKey(conn.getURL().getHost());
    Map cookies = null;

    if (cookieJar.containsKey(host)) {
      cookies = (Map) cookieJar.get(host);
    } else {
      cookies = new HashMap();
      cookieJar.put(host, cookies);
    }

    // On HttpURLConnection, header index 0 is the status line with a null key, so the scan starts
    // at 1 and ends at the first missing key.
    for (int idx = 1; true; idx += 1) {
      String fieldName = conn.getHeaderFieldKey(idx);

      if (fieldName == null)
        break;

      if (fieldName.equalsIgnoreCase("Set-Cookie")) {
        Map cookie = new HashMap();
        AppContext.log("SVR Receive cookie: " + AppContext.sanitize(conn.getHeaderField(idx)));
        StringTokenizer tokens = new StringTokenizer(conn.getHeaderField(idx), ";");

        if (tokens.hasMoreTokens()) {
          String nameValue = tokens.nextToken();
          // A first segment without '=' makes substring(0, -1) throw
          // StringIndexOutOfBoundsException.
          String name = nameValue.substring(0, nameValue.indexOf('='));
          String value = nameValue.substring(nameValue.indexOf('=') + 1);
          // A newly received cookie with the same name replaces the earlier attribute map as a
          // whole.
          cookies.put(name, cookie);
          cookie.put(name, value);
        }

        // Attribute names are lower-cased but values are kept as they are, and flags without '='
        // map to an empty string, so "a=1; Path=/x; Secure" yields {a=1, path=/x, secure=}.
        while (tokens.hasMoreTokens()) {
          String token = tokens.nextToken().trim();
          int pos = token.indexOf('=');

          if (pos >= 0) {
            String key = token.substring(0, pos).toLowerCase();
            String value = token.substring(pos + 1);
            cookie.put(key, value);
          } else {
            cookie.put(token.toLowerCase(), "");
          }
        }
      }
    }
  }

  public void attachCookies(URLConnection conn) throws IOException
  {
    URL url = conn.getURL();
    String host = hostKey(url.getHost());
    String requestPath = url.getPath();
    Map cookies = (Map) cookieJar.get(host);

    if (cookies != null) {
      StringBuffer cookieStr = new StringBuffer();

      for (Iterator keys = cookies.keySet().iterator(); keys.hasNext(); ) {
        String name = (String) keys.next();
        Map cookie = (Map) cookies.get(name);

        // Cookies that fail the path or expiry test are skipped for this request but stay stored.
        if (pathMatches((String) cookie.get("path"), requestPath) && isNotExpired((String) cookie.get("expires"))) {
          String value = (String) cookie.get(name);
          value = name + "=" + value;
          AppContext.log("SVR Send cookie: " + AppContext.sanitize(value));
          cookieStr.append(value);

          if (keys.hasNext())
            cookieStr.append("; ");
        }
      }

      try {
        // Set even when no cookie qualified; the header value is then an empty string.
        conn.setRequestProperty("Cookie", cookieStr.toString());
      } catch (IllegalStateException e) {
        // setRequestProperty throws IllegalStateException once the connection is open, and that is
        // reported to the caller as an IOException.
        throw new IOException("Already connected");
      }
    }
  }

  public void clearCookies(String reset) throws IOException
  {
    // A null URL does nothing; a host with no stored cookies is still logged, but nothing is
    // removed.
    if (reset != null) {
      try {
        URL url = new URL(reset);
        String host = hostKey(url.getHost());

        if (cookieJar.containsKey(host))
          cookieJar.remove(host);

        AppContext.log("SVR Clear cookies: " + host);
      } catch (MalformedURLException e) {
        throw new IOException("Malformed URL: " + reset);
      }
    }
  }

  // strips the first label of a host name unless it is an IP address or has a single dot
  private String hostKey(String host)
  {
    String regexIp = "^(?:[0-9]{1,3}\\.){3}[0-9]{1,3}$";

    if (!host.matches(regexIp) && host.indexOf('.') != host.lastIndexOf('.')) {
      host = host.substring(host.indexOf('.') + 1);
    }

    return host;
  }

  private Boolean isNotExpired(String expires)
  {
    // A missing or empty expires value marks a session cookie, which always passes this check.
    if (expires == null) {
      return true;
    }

    if (expires.equals(""))
      return true;

    Date now = new Date();
    Date expire;

    try {
      expire = dateFormat.parse(expires.replace('-', ' '));
    } catch (ParseException e) {
      // An unparsable date counts as expired, so that cookie is never attached.
      return false;
    }

    // Only a date strictly in the past fails; a cookie that expires exactly now still passes.
    if (now.compareTo(expire) > 0) {
      return false;
    }

    return true;
  }

  private Boolean pathMatches(String cookiePath, String requestPath)
  {
    if (cookiePath == null) {
      return true;
    }

    if (cookiePath.equals("") || cookiePath.equals("/")) {
      return true;
    }

    // Prefix test: cookie path /app matches request path /app/list, and a request path shorter
    // than the cookie path fails.
    if (requestPath.regionMatches(0, cookiePath, 0, cookiePath.length())) {
      return true;
    }

    return false;
  }
}
