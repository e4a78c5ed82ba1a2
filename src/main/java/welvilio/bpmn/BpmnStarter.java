/*
 * Starts a BPMN process from an HTTP request and turns the process reply into the HTTP response.
 * The public entry reads the query parameters and calls the private start with isNew true. That
 * pass reads the body once and recurses with isNew false: a JSON array body starts one process per
 * element, and any other body starts one process. The second pass checks credentials, builds the
 * variable map, picks the database and starts the model through the client. It then polls for the
 * process reply and copies its status, headers and body onto the response.
 */
package welvilio.bpmn;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import datamaster.bpmnprocessor.JsonWorker;
import datamaster.db.Starter;
import datamaster.db.clients.Client;
import datamaster.db.clients.ClientWrapper;
import datamaster.utils.DMUtils;
import datamaster.utils.StreamDM;
import datamaster.utils.StreamMap;

import welvilio.api.APIManager;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.codec.binary.Base64;

public class BpmnStarter {
  public static void start(HttpServletRequest request, HttpServletResponse response, String defaultDB) {
    Map<String, String> mpParams = APIManager.queryParams(request);
    start(defaultDB, mpParams, mpParams.getOrDefault("sModel", ""), mpParams.getOrDefault("sNode", ""),
        request, response, true, "");
  }

  /**
   * True only for a JSON media type. The check is case-insensitive and prefix-based, so a charset
   * parameter after the type is accepted.
   */
  private static boolean jsonContentType(HttpServletRequest request) {
    if (request.getContentType() == null)
      return false;
    String contentType = DMUtils.lower(request.getContentType());
    return contentType.startsWith("application/json") || contentType.startsWith("text/json");
  }

  /**
   * Sets the status and writes a body only when one is given, so error replies with an empty body
   * carry the status alone. A null response, used for array elements, writes nothing.
   */
  private static void result(HttpServletResponse response, int status, String body) {
    if (response == null)
      return;
    response.setStatus(status);
    if (DMUtils.isNotEmpty(body))
      APIManager.sendBody(body, response);
  }

  private static void start(String defaultDB, Map<String, String> mpParams, String sModel, String sNode,
      HttpServletRequest request, HttpServletResponse response, boolean isNew, String jsonRequest) {
    // Reading the stream consumes it, which is why this runs only on the first pass and the body
    // is handed on as jsonRequest. An empty body, or a failure while reading, falls through and
    // starts the process with no requestBody variable.
    if (isNew) {
      try {
        String inputStr = new String(request.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (DMUtils.isNotEmpty(inputStr)) {
          if (jsonContentType(request) && DMUtils.wrapped(inputStr, "[", "]")) {
            JsonNode ob = JsonWorker.jsonNode(inputStr);
            if (ob instanceof ArrayNode) {
              ArrayNode arr = (ArrayNode) ob;
              // Each element is serialised back to text and run through the full second pass,
              // credential check included, as its own process start.
              arr.elements().forEachRemaining(oba -> start(defaultDB, mpParams, sModel, sNode, request, null, false, oba.toString()));
              // After all elements have run, the reply is status 200 with the element count passed
              // through DMUtils.assertNull as its body.
              result(response, 200, DMUtils.assertNull(arr.size()));
              return;
            }
          }
          start(defaultDB, mpParams, sModel, sNode, request, response, false, inputStr);
          return;
        }
      } catch (Exception e) {
      }
    }
    // The Authorization header wins, and without it the token query parameter is used. A Basic
    // prefix is stripped; any other header value is decoded as it stands.
    String auth = request.getHeader("Authorization");
    if (DMUtils.isEmpty(auth))
      auth = mpParams.getOrDefault("token", "");
    else if (auth.startsWith("Basic "))
      auth = auth.substring(6);
    if (DMUtils.isEmpty(auth)) {
      result(response, 401, "");
      return;
    }
    // The credentials must decode to exactly one colon-separated pair; a password that itself
    // contains a colon yields three parts and a 401.
    String[] lp = DMUtils.toStr(new Base64(true).decode(auth)).split("[:]");
    if (lp.length != 2) {
      result(response, 401, "");
      return;
    }

    // Credentials are checked before the model, so a request missing both gets 401, not 400.
    int model = DMUtils.parseInt(sModel);
    long node = DMUtils.parseLong(sNode);
    if (model == -1) {
      result(response, 400, "");
      return;
    }
    String login = lp[0];
    String pwd = lp[1];

    // Every query parameter except sModel and sNode becomes a process variable, so token and
    // dbName are passed through as well.
    Map<String, String> vars = StreamMap.streamMap(mpParams)
        .filterKey(key -> !"sModel".equals(key) && !"sNode".equals(key))
        .toMap(key -> key, val -> val);
    // The raw body is always stored as requestBody. For a JSON content type its fields are also
    // flattened into dotted keys, and a parse failure leaves only requestBody.
    if (DMUtils.isNotEmpty(jsonRequest)) {
      vars.put("requestBody", jsonRequest);
      try {
        if (jsonContentType(request)) {
          JsonNode ob = JsonWorker.jsonNode(jsonRequest);
          if (ob != null)
            jsonProcess("", ob, vars);
        }
      } catch (Exception e) {
      }
    }

    // A dbName query parameter overrides defaultDB; with neither, the request is rejected with
    // 400.
    String varDB = mpParams.getOrDefault("dbName", "");
    if (DMUtils.isEmpty(varDB)) {
      varDB = defaultDB;
      if (DMUtils.isEmpty(varDB)) {
        result(response, 400, "");
        return;
      }
    }

    // The client address given to Starter is the X-FORWARDED-FOR header when present, otherwise
    // the socket's remote address.
    String host = request.getHeader("X-FORWARDED-FOR");
    Starter reader = Starter.of(varDB).withApp(3000, host == null ? request.getRemoteAddr() : host);
    ClientWrapper res = reader.withAuth(login, pwd).authorize();
    if (!res.active) {
      result(response, 401, "");
      return;
    }

    Client cl = reader.getClient(res.guid);

    // An empty guid means the process did not start.
    String guid = cl.bpmn().startAPI(model, node, vars);
    if (guid.isEmpty()) {
      result(response, 500, "Internal server error. Contact Support");
      return;
    }
    if (response == null)
      return;
    // Polls every 100 ms up to 240 times, about 24 seconds. If no reply arrives, or polling
    // throws, the caller still gets 200 Process started. A reply list holds the status at index 0
    // (empty means finished without a reply), the body at 1, the content type at 2 and optional
    // extra headers at 3, encoded as a query string.
    try {
      int count = 0;
      while (true) {
        List<String> responseRes = cl.bpmn().response(guid);
        if (responseRes != null) {
          if (responseRes.get(0).isEmpty()) {
            result(response, 200, "Process completed");
            return;
          }
          // Discards anything already buffered so the process reply replaces it.
          response.resetBuffer();
          int status = DMUtils.parseInt(responseRes.get(0));
          if (!responseRes.get(2).isEmpty())
            response.addHeader("content-type", responseRes.get(2));
          if (responseRes.size() > 3) {
            String header = responseRes.get(3);
            Map<String, String> mpHeader = splitUrl(header);
            if (!DMUtils.isEmpty(mpHeader))
              mpHeader.forEach(response::addHeader);
          }
          result(response, status, responseRes.get(1));
          return;
        }
        Thread.sleep(100);
        if (++count == 240)
          break;
      }
      result(response, 200, "Process started");
    } catch (Exception e) {
      result(response, 200, "Process started");
    }
  }

  /**
   * A two-field object holding Key and Value becomes one entry named by Key. Otherwise every field
   * is stored under its dotted path, and object fields are walked further. Containers store
   * Jackson's asText, which is empty for them, and arrays are not descended into. Example:
   * {"a":{"b":1}} gives a -> "" and a.b -> "1". The object {"Key":"x","Value":"5"} under parent p
   * gives p.x -> "5".
   */
  private static void jsonProcess(String keyParent, JsonNode obj, Map<String, String> vars) {
    if (obj.size() == 2 && obj.has("Key") && obj.has("Value")) {
      String skey = obj.get("Key").asText();
      vars.put(keyParent.isEmpty() ? skey : keyParent + "." + skey, obj.get("Value").asText());
    } else {
      obj.fields().forEachRemaining(key -> {
        String keyChild = keyParent.isEmpty() ? key.getKey() : keyParent + "." + key.getKey();
        JsonNode ovalue = key.getValue();
        vars.put(keyChild, ovalue.asText());
        if (ovalue instanceof ObjectNode)
          jsonProcess(keyChild, ovalue, vars);
      });
    }
  }

  /**
   * Parses a query-style string into decoded name-value pairs used as response headers. Text with
   * neither & nor ? yields an empty map, so a lone pair such as X-A=1 adds nothing. Pairs with no
   * = or an empty name are skipped, as are pairs that fail to decode. Example: X-A=1&X-B=a%20b
   * gives X-A -> 1 and X-B -> a b.
   */
  private static Map<String, String> splitUrl(String url) {
    Map<String, String> queryPairs = new HashMap<>();
    if (!url.contains("&") && !url.contains("?"))
      return queryPairs;
    String[] pairs = url.split("&");
    StreamDM.cycleDM(pairs, pair -> {
      int idx = pair.indexOf("=");
      if (idx > 0) {
        try {
          queryPairs.put(URLDecoder.decode(pair.substring(0, idx), StandardCharsets.UTF_8),
              URLDecoder.decode(pair.substring(idx + 1), StandardCharsets.UTF_8));
        } catch (Exception e) {
        }
      }
    });
    return queryPairs;
  }
}
