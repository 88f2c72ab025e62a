package spotwifi.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.net.URLDecoder;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Stands in for the public geocoding web service that GeoUtils falls back to when the platform
 * geocoder fails: GET PATH?address=<text>&ka&sensor=true&bounds=... is answered with the fields
 * GeoUtils reads, {"results": [{"formatted_address", "geometry": {"location": {"lat", "lng"}}}]},
 * one for each place held here whose name contains the address text (case ignored). Register it
 * with register(server); runs and tests then point the app at server.getUrl() + PATH.substring(1)
 * through -Dspotwifi.geocoder (or the GeocoderUrl preference).
 */
public class GeocoderHandler implements HttpHandler
{
	public static final String PATH = "/maps/api/geocode/json";

	public final LinkedHashMap places = new LinkedHashMap(); // name -> double[] {lat, lng}

	public GeocoderHandler()
	{
		addPlace("Paris, France", 48.8566, 2.3522);
		addPlace("London, UK", 51.5074, -0.1278);
		addPlace("New York, NY, USA", 40.7128, -74.0060);
		addPlace("San Francisco, CA, USA", 37.7749, -122.4194);
		addPlace("Tokyo, Japan", 35.6762, 139.6503);
	}

	/** Adds a new handler to the stand-in at PATH and returns it, so a test can add places. */
	public static GeocoderHandler register(StandInServer server)
	{
		GeocoderHandler handler = new GeocoderHandler();
		server.register(PATH, handler);
		return handler;
	}

	public synchronized void addPlace(String name, double latitude, double longitude)
	{
		places.put(name, new double[] { latitude, longitude });
	}

	public void handle(HttpExchange exchange)
	{
		try
		{
			String address = "";
			String query = exchange.getRequestURI().getRawQuery();
			String[] pairs = (query == null ? "" : query).split("&");

			for (int i = 0; i < pairs.length; i++)
				if (pairs[i].startsWith("address="))
					address = URLDecoder.decode(pairs[i].substring(8), "UTF-8").trim().toLowerCase(Locale.ROOT);

			StringBuilder results = new StringBuilder();

			synchronized (this)
			{
				for (Iterator it = places.entrySet().iterator(); it.hasNext();)
				{
					Map.Entry place = (Map.Entry) it.next();
					String name = (String) place.getKey();
					double[] point = (double[]) place.getValue();

					if (address.length() == 0 || !name.toLowerCase(Locale.ROOT).contains(address))
						continue;

					results.append(results.length() > 0 ? "," : "")
						.append("{\"formatted_address\":\"").append(name.replace("\\", "\\\\").replace("\"", "\\\""))
						.append("\",\"geometry\":{\"location\":{\"lat\":").append(point[0])
						.append(",\"lng\":").append(point[1]).append("}}}");
				}
			}

			StandInServer.send(exchange, 200, "application/json; charset=utf-8", ("{\"results\":[" + results + "]}").getBytes("UTF-8"));
		}
		catch (Exception e)
		{
			e.printStackTrace();
			exchange.close();
		}
	}
}
