package spotwifi.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.util.Arrays;

/**
 * Stands in for the speed-test file that SpeedTester loads to measure a connection: GET PATH
 * answers SIZE bytes of image-like data (not JSON, which the app counts as a failed load). The
 * app reads the file's URL from the server's "speedtest" value (the stand-in's sessions), which a
 * run or test sets to server.getUrl() + PATH.substring(1).
 */
public class SpeedFileHandler implements HttpHandler
{
	public static final String PATH = "/speedtest/500k.bmp";
	public static final int SIZE = 500 * 1024;

	public volatile int loads = 0; // files served

	/** Adds a new handler to the stand-in at PATH and returns it. */
	public static SpeedFileHandler register(StandInServer server)
	{
		SpeedFileHandler handler = new SpeedFileHandler();
		server.register(PATH, handler);
		return handler;
	}

	public void handle(HttpExchange exchange)
	{
		try
		{
			byte[] body = new byte[SIZE];
			Arrays.fill(body, (byte) 'B');
			StandInServer.send(exchange, 200, "image/bmp", body);
			loads++;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			exchange.close();
		}
	}
}
