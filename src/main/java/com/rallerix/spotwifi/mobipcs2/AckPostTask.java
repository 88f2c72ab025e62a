/*
 * Builds an "Ack" message and posts it to the server on a background thread. The client supplies
 * the request URL, a fresh request id and a signature for that id, and the message carries the
 * nonzero times of the given records as a JSON array under "acts". The body goes out through
 * fetchUrl, and a non-empty reply is passed to handleResponse. Errors are logged, and the task
 * returns null on every path.
 */
package com.rallerix.spotwifi.mobipcs2;

import android.os.AsyncTask;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class AckPostTask extends AsyncTask<ArrayList<SpotRecord>, Void, Void>
{
  final ServerClient client;

  AckPostTask(ServerClient client)
  {
    this.client = client;
  }

  protected Void doInBackground(ArrayList<SpotRecord>... list)
  {
    try {
      AppContext.traceEnter("PostAck");

      // The x parameter carries the formatted id 0, the same 0 that is passed to signRequest and
      // buildMessage.
      String url = client.buildRequestUrl() + "&x=" + AppContext.formatId(0L);
      String requestId = client.nextRequestId();
      String approvalKey = client.signRequest(0L, requestId);
      String post;

      try {
        JSONObject msgSub = client.buildMessage(requestId, approvalKey, 0L, "Ack");
        JSONArray hotspots = new JSONArray();

        // Only the first varargs argument is read, and records with time 0 are left out, so
        // records with times 0, 5 and 7 send acts [5,7].
        if (list != null) {
          for (SpotRecord record : list[0]) {
            if (record.time != 0) {
              hotspots.put(record.time);
            }
          }
        }

        msgSub.put("acts", hotspots);

        // The signed message object becomes the value of a single top-level msg key.
        post = "{\"msg\":" + msgSub.toString() + "}";
      } catch (JSONException e) {
        AppContext.log("SVR Request: \"Ack\" " + e.toString());
        return null;
      }

      // call fetchUrl to send post message and get response

      client.logRequest("Check", url, post);
      String response = client.fetchUrl(url, post, 0, approvalKey);
      // Trimmed so that a reply of only whitespace counts as empty in the check below.
      response = response.trim();

      String body;

      if (response.length() == 0) {
        body = "{\"msg\":{\"mid\":" + AppContext.formatId(1001L) + ",\"mes\":\"" + client.context.getString("no_response_from_server", "No response from server. Try again later.") + "\"}}";
      } else {
        // The name-map entry stored for this URL is passed along with the request and the reply.
        if (!client.handleResponse(url, post, response, client.nameMap.get(url))) {
          body = "{\"msg\":{\"mid\":" + AppContext.formatId(1001L) + ",\"mes\":\"" + client.context.getString("invalid_response_from_server", "Invalid response from server.") + "\"}}";
        }
      }
      AppContext.traceExit();

    } catch (Exception e) {
      AppContext.logError(e);
    }
    return null;
  }
}
