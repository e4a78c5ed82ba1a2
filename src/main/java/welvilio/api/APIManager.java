/*
 * Serves two HTTP entry points. process handles a token protocol: "connect" trades Basic
 * credentials for a guid returned in the "token" header, "live" pings with that guid, named
 * commands return configuration and report data, and "filetoken" runs numbered file operations
 * chosen by the "cmd" header. processAPIConf serves configured REST endpoints found by method and
 * path. Each endpoint authenticates by Basic credentials, by token or as a configured user, then
 * runs its function synchronously or on a separate thread. Shared helpers parse credentials, the
 * query string and the body, and write a status with a body.
 */
package welvilio.api;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;

import datamaster.bpmnprocessor.JsonWorker;
import datamaster.db.ClientsManager;
import datamaster.db.DBData;
import datamaster.db.Starter;
import datamaster.db.clients.Client;
import datamaster.db.clients.ClientWrapper;
import datamaster.db.clients.ConnectItem;
import datamaster.db.dataobjects.Attr;
import datamaster.db.dataobjects.Report;
import datamaster.db.dataobjects.Rest;
import datamaster.db.dataobjects.Table;
import datamaster.db.dataobjects.Type;
import datamaster.db.dataobjects.User;
import datamaster.db.logs.LogEvent;
import datamaster.db.script.ScriptRun;
import datamaster.utils.DMUtils;
import datamaster.utils.RestCaller;
import datamaster.utils.StreamDM;

import welvilio.actions.ScriptRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.codec.binary.Base64;

public class APIManager {

   /**
    * Returns the X-FORWARDED-FOR header as given when present, otherwise the socket's remote
    * address; both entry points pass this value to Starter.withApp.
    */
   private static String host(HttpServletRequest request) {
      String host = request.getHeader("X-FORWARDED-FOR");

      return host == null ? request.getRemoteAddr() : host;
   }

   /**
    * Writes the 401 reply itself and returns null on every refusal, so the caller only has to
    * return. Refusals are a missing header, any exception (including bad credentials) and an
    * inactive client.
    */
   private static ClientWrapper authBasic(Starter reader, HttpServletRequest request, HttpServletResponse response) {
      try {
         String[] lp = basicAuthParams(request);

         if (lp == null) {
            sendReply(response, 401, "not authorized");
            return null;
         }
         ClientWrapper cl = reader.withAuth(lp[0], lp[1]).authorize();
         // An inactive client is not returned here; it falls through to the shared 401 below.
         if (cl.active) {
            return cl;
         }
      } catch (Exception ex){}

      sendReply(response, 401, "not authorized");
      return null;
   }

   /**
    * Unlike authBasic, writes nothing to the response and returns false on a missing header or any
    * exception; processAPIConf sends the 401.
    */
   private static boolean authBasicAPI(Starter reader, Client cl, HttpServletRequest request,
           HttpServletResponse response) {
      try {
         String[] lp = basicAuthParams(request);

         if (lp == null) {
            return false;
         }

         return reader.withAuth(lp[0], lp[1]).authorizeAPI(cl);
      } catch (Exception ex) {
         return false;
      }
   }

   /**
    * The "Basic " prefix is stripped only when present, so a bare encoded value is accepted as
    * well. If the decoded text has no colon, split returns one element, so lp[1] throws and both
    * callers' catch blocks turn that into a refusal.
    */
   private static String[] basicAuthParams(HttpServletRequest request) {
      String auth = request.getHeader("Authorization");

      if (DMUtils.isNotEmpty(auth) && auth.startsWith("Basic ")) {
         auth = auth.substring(6);
      }
      if (DMUtils.isEmpty(auth)) {
         return null;
      }

      // only the first colon separates login and password
      return DMUtils.toStr(new Base64(true).decode(auth)).split("[:]", 2);
   }

   /**
    * Order matters: "connect" is handled before any token is read, and every other function needs
    * a non-empty guid from the "token" header. For "filetoken" the guid is resolved from the file
    * token; otherwise the token is the guid itself. Any exception ends in a 400 status.
    */
   public static void process(String fun, String sConfig, HttpServletRequest request, HttpServletResponse response) {
      try {
         Starter reader = Starter.of(sConfig).withApp(3000, host(request));
         if ("connect".equalsIgnoreCase(fun)) {
            ClientWrapper cl = authBasic(reader, request, response);

            if (cl == null) {
               return;
            }
            response.setStatus(200);
            // This guid is what later requests send back in the "token" header, and it is used
            // directly as the client guid for non-filetoken functions.
            response.addHeader("token", cl.guid);
            response.addHeader("Access-Control-Allow-Origin", "*");
            response.addHeader("Access-Control-Allow-Credentials", "true");
            sendBody("OK", response);
            return;
         }

         String token = request.getHeader("token");
         // Looked up on every non-connect call, but used only by filetoken ops 2, 4, 5 and 6 to
         // register the token again.
         String[] tokenData = ClientsManager.MAIN.fileTokenData(token);
         String guid = "filetoken".equalsIgnoreCase(fun) ? ClientsManager.MAIN.fileTokenGuid(token) : token;
         if (DMUtils.isEmpty(guid)) {
            response.setStatus(401);
            return;
         }
         // "live" needs only a non-empty guid; no client lookup is made.
         if ("live".equalsIgnoreCase(fun)) {
            reader.alive(guid);
            response.setStatus(200);
            return;
         }

         Client cl = reader.getClient(guid);

         if (cl == null) {
            response.setStatus(401);
            return;
         }

         Map<String, String> mpParams = queryParams(request);
         String body = "";

         // Non-filetoken functions read the body only for POST and are dispatched by name in
         // processCmd.
         if (!"filetoken".equalsIgnoreCase(fun)) {
            if ("POST".equalsIgnoreCase(request.getMethod())) {
               body = new String(request.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            }
            processCmd(fun, cl, response, mpParams, body);
            return;
         }

         int op = DMUtils.parseIntO(request.getHeader("cmd"));
         // Ops 5 and 6 consume the raw input stream as file bytes and return here, before the text
         // body is read below; the stream can be read only once.
         if (op == 5 || op == 6) {
            ClientsManager.MAIN.putFileToken(token, tokenData[0], tokenData[1]);
            byte[] fileArray = request.getInputStream().readAllBytes();
            cl.storage().setFileStamp(token, fileArray, op == 6);
            return;
         }
         if ("POST".equalsIgnoreCase(request.getMethod())) {
            body = new String(request.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
         }
         if (op == 2 || op == 4) {
            ClientsManager.MAIN.putFileToken(token, tokenData[0], tokenData[1]);
         }
         processFileToken(token, cl, response, op, body);

         // The guid is queued for ScriptRunner only after op 3 has been processed.
         if (op == 3) {
            ScriptRunner.waitGuids.add(guid);
         }
      } catch (Exception ex) {
         DMUtils.toLog("APIManager.process", ex);
         response.setStatus(400);
      }
   }

   /**
    * Splits the raw query on "&" and each piece on its first "=", then URL-decodes both sides as
    * UTF-8. Pieces without "=" and pieces that fail to decode are dropped, and a repeated key
    * keeps its last value. Example: "id=7&x&a=b=c" gives {id=7, a=b=c}.
    */
   public static Map<String, String> queryParams(HttpServletRequest request) {
      String query = request.getQueryString();
      Map<String, String> mpParams = new HashMap<>();

      if (DMUtils.isNotEmpty(query)) {
         StreamDM.streamDM(query.split("[&]")).forEach((s) -> {
            String[] ssplit = s.split("[=]", 2);

            if (ssplit.length == 2) {
               try {
                  mpParams.put(URLDecoder.decode(ssplit[0], StandardCharsets.UTF_8),
                          URLDecoder.decode(ssplit[1], StandardCharsets.UTF_8));
               } catch (Exception ex) {
               }
            }
         });
      }

      return mpParams;
   }

   /**
    * flushBuffer commits the response, so status and headers must be set before calling this.
    * Write errors are logged, not thrown.
    */
   public static void sendBody(String body, HttpServletResponse response) {
      try (InputStream inputStream = new ByteArrayInputStream(DMUtils.toBytes(body))) {
         inputStream.transferTo(response.getOutputStream());
         response.flushBuffer();
      } catch (Exception ex) {
         DMUtils.toLog("APIManager.sendBody", ex);
      }
   }

   /**
    * Status and content type are set before sendBody, because sendBody commits the response.
    */
   private static void sendJson(JsonNode node, HttpServletResponse response) throws Exception {
      response.setStatus(200);
      response.setContentType("application/json");

      sendBody(JsonWorker.print(node), response);
   }

   /**
    * A recognised command whose parameter parses to -1 skips its branch and returns with nothing
    * written. An unknown name gets 400.
    */
   private static void processCmd(String fun, Client dmClient, HttpServletResponse response, Map<String, String> mpParams,
           String body) throws Exception {
      if ("typeIcons".equalsIgnoreCase(fun)) {
         List<Type> types = dmClient.conf().types();
         ArrayNode root = JsonWorker.array();

         StreamDM.streamDM(types).forEach((tp) -> {
            root.add(JsonWorker.object("id", tp.id, "name", tp.name, "icon", dmClient.conf().typeIcon(tp.id)));
         });

         sendJson(root, response);
         return;
      } else if ("reports".equalsIgnoreCase(fun)) {
         // For "reports" the "id" parameter is a type id, not a report id.
         int type = DMUtils.parseInt(mpParams.getOrDefault("id", ""));

         if (type != -1) {
            List<Report> reports = dmClient.admin().reports(type);
            ArrayNode root = JsonWorker.array();

            StreamDM.streamDM(reports).forEach((rp) -> {
               root.add(JsonWorker.object("id", rp.id, "name", rp.name, "isPdf", rp.isPdf));
            });

            sendJson(root, response);
            return;
         }
      } else if ("reportDel".equalsIgnoreCase(fun)) {
         int id = DMUtils.parseInt(mpParams.getOrDefault("id", ""));

         if (id != -1) {
            boolean res = dmClient.admin().delTemplate(id);

            response.setStatus(200);
            sendBody(Boolean.toString(res), response);
            return;
         }
      } else if ("reportUpdate".equalsIgnoreCase(fun) || "reportUpdateDocx".equalsIgnoreCase(fun)) {
         // The Docx variants differ only by this flag, which is passed through to setTemplate and
         // reportData.
         boolean isNew = "reportUpdateDocx".equalsIgnoreCase(fun);
         int type = DMUtils.parseInt(mpParams.getOrDefault("type", ""));
         int order = DMUtils.parseInt(mpParams.getOrDefault("order", ""));
         // A null node throws, and process turns that into 400. A missing field makes node.get
         // return null and also ends in 400. The text in "bytes" is decoded from Base64 by
         // Jackson's binaryValue.
         JsonNode node = JsonWorker.jsonNode(body);

         if (node == null) {
            throw new Exception("bad json");
         }

         Report report = new Report();

         report.id = node.get("id").asInt();
         report.name = node.get("name").asText();
         report.isPdf = node.get("isPdf").asInt();
         report.templateBytes = node.get("bytes").binaryValue();

         dmClient.admin().setTemplate(type, order, report, isNew);
         return;
      } else if ("reportData".equalsIgnoreCase(fun) || "reportDataDocx".equalsIgnoreCase(fun)) {
         int id = DMUtils.parseInt(mpParams.getOrDefault("id", ""));
         boolean isNew = "reportDataDocx".equalsIgnoreCase(fun);

         if (id != -1) {
            byte[] data = dmClient.admin().reportData(id, isNew);
            response.setStatus(200);
            // Report bytes go out as Base64 text, or as an empty body when there is no data.
            sendBody(data == null ? "" : DMUtils.toBase64(data), response);
            return;
         }
      } else if ("attrs".equalsIgnoreCase(fun)) {
         int type = DMUtils.parseInt(mpParams.getOrDefault("id", ""));

         if (type != -1) {
            List<Attr> attrs = dmClient.conf().attrs(type);
            ArrayNode root = JsonWorker.array();

            StreamDM.streamDM(attrs).forEach((at) -> {
               root.add(JsonWorker.object("id", at.id, "name", at.name, "atp", at.atp));
            });

            sendJson(root, response);
            return;
         }
      } else if ("tableCols".equalsIgnoreCase(fun)) {
         // Here "id" is an attribute id, and the result lists that attribute's table columns;
         // intParam1 and intParam2 are exported as "attr" and "atp".
         int attr = DMUtils.parseInt(mpParams.getOrDefault("id", ""));

         if (attr != -1) {
            List<Table.Col> attrs = dmClient.conf().tableCols(attr);
            ArrayNode root = JsonWorker.array();

            StreamDM.streamDM(attrs).forEach((at) -> {
               root.add(JsonWorker.object(
                       "id", at.col,
                       "name", at.caption,
                       "coltype", at.coltype,
                       "attr", at.intParam1,
                       "atp", at.intParam2));
            });

            sendJson(root, response);
            return;
         }
      } else {
         response.setStatus(400);
      }
   }

   /**
    * Dispatches on the op from the "cmd" header, and -1 is rejected with 400. Ops 0 and 4 prepare
    * a viewer file from the URL-decoded body, 1 returns the viewer path, 2 computes hashes and 3
    * stores signatures. Any other op only gets status 200.
    */
   private static void processFileToken(String token, Client dmClient, HttpServletResponse response, int op, String body) {
      if (op == -1) {
         response.setStatus(400);
         return;
      }

      try {
         if (op == 0 || op == 4) {
            String codePath = URLDecoder.decode(body, StandardCharsets.UTF_8);

            // Only op 0 passes true here; a false result gives 500.
            if (!dmClient.storage().prepareViewerFile(token, codePath, op == 0)) {
               response.setStatus(500);
               return;
            }
         } else if (op == 1) {
            sendBody(dmClient.storage().mediaViewerPath(token), response);
         } else if (op == 2) {
            String algo = "";
            List<String> tokens = new ArrayList<>();
            // The body has the form "algo%%t1%%t2", which gives algo "algo" and tokens [t1, t2].
            // An empty body splits to one empty string, so algo is empty and tokens is empty.
            String[] ssplit = body.split("%%");

            if (DMUtils.isNotEmpty(ssplit)) {
               algo = ssplit[0];
               tokens.addAll(Arrays.asList(ssplit).subList(1, ssplit.length));
            }

            sendBody(dmClient.storage().calcHashes(algo, tokens), response);
         } else if (op == 3) {
            // The body has the form "t1%%t2##s1%%s2", with tokens before "##" and signatures after
            // it. Any other count of "##" parts sends no body.
            String[] ssplit = body.split("##");

            if (ssplit.length == 2) {
               List<String> tokens = StreamDM.streamDM(ssplit[0].split("%%")).toList();
               List<String> signs = StreamDM.streamDM(ssplit[1].split("%%")).toList();

               sendBody(dmClient.storage().putSigns(tokens, signs), response);
            }
         }

         response.setStatus(200);
      } catch (Exception ex) {
         DMUtils.toLog("APIManager.processFileToken", ex, op, body);
         response.setStatus(500);
      }
   }

   /**
    * Checks run in order: unknown database gives 400, update mode gives 503, and no Rest matching
    * the method and path gives a logged 404. Then comes authentication by rst.auth, and a logged
    * 401 when no client results. The request map is built on the request thread before the sync or
    * async branch, so the async thread receives only the map.
    */
   public static void processAPIConf(String db, String pathUri, HttpServletRequest request, HttpServletResponse response) {
      String host = host(request);
      Starter reader = Starter.of(db).withApp(1000, host);
      DBData dbData = reader.dbData();

      if (dbData == null) {
         sendReply(response, 400, "bad request");
         return;
      }
      if (ScriptRun.Current.updateMode(dbData.getDB())) {
         sendReply(response, 503, "update mode");
         return;
      }

      Client client = dbData.getClientForApi();
      Rest rst = client.conf().restFind(request.getMethod(), pathUri);
      if (rst == null) {
         logError(client, -1, 1, request);
         sendReply(response, 404, "not found");
         return;
      }
      Client cl;
      if (rst.auth == 0) { // basic auth
         cl = authBasicAPI(reader, client, request, response) ? client : null;
      } else if (rst.auth == 1) { // token auth
         String token = request.getHeader("token");
         // Token auth resolves the API client from the header and records its activity time for
         // that token.
         cl = DMUtils.isEmpty(token) ? null : reader.getClientAPI(token);

         if (cl != null) {
            cl.setActTime(token);
         }
      } else { // no auth
         // With no auth, the function runs as the endpoint's configured user, whose login is
         // looked up on a connection that try-with-resources closes afterwards.
         try (ConnectItem con = client.connectItem()) {
            cl = client.withApiUser(User.of(rst.user, con.iadmin().login(rst.user)), host, con);
         }
      }

      if (cl == null) {
         if (rst.bLog) {
            logError(client, rst.id, 2, request);
         }
         sendReply(response, 401, "not authorized");
         return;
      }

      Map<String, Object> requestMap = readRequest(rst, pathUri, request);

      if (rst.sync) { //sync request
         runFunct(rst, cl, requestMap, response);
      } else { // async request
         sendReply(response, 200, "function started");
         // The caller has already received "function started", so runFunct gets a null response
         // and the function's result is not sent.
         DMUtils.thread(() -> runFunct(rst, cl, requestMap, null));
      }
   }

   /**
    * Writes event 318 with the Rest id (-1 when no endpoint matched), num 1 for not found or 2 for
    * refused auth, and the request URI.
    */
   private static void logError(Client cl, int id, int num, HttpServletRequest request) {
      cl.admin().writeLog(LogEvent.of(318).withId(id).withInfo(num).withDetails(request.getRequestURI()), LocalDateTime.now());
   }

   private static void sendReply(HttpServletResponse response, int status, String body) {
      response.setStatus(status);
      sendBody(body, response);
   }

   /**
    * Copies the function's result onto the response when one is given. Headers and status are
    * applied before the body, because sendBody commits the response. SYS_RESPONSE_HEADERS is split
    * on newlines if it contains one, otherwise on "; ". Example: "X-A = 1; X-B = 2" adds two
    * headers.
    */
   private static void runFunct(Rest rst, Client cl, Map<String, Object> requestMap, HttpServletResponse response) {
      Map<String, String> result = cl.mine().apiExecute(rst, false, requestMap);

      if (response != null) {

         if (result.containsKey("SYS_RESPONSE_HEADERS")) {
            String sHeader = result.get("SYS_RESPONSE_HEADERS");
            String[] hSplit = sHeader.contains("\n") ? sHeader.split("[\n]") : sHeader.split("; ");

            StreamDM.streamDM(hSplit).forEach((hdr) -> {
               // An entry must hold exactly one " = "; entries with none or with several are
               // skipped.
               String[] hVal = hdr.split(" = ");
               if (hVal.length == 2) {
                  response.addHeader(hVal[0], hVal[1]);
               }
            });
         }
         if (result.containsKey("SYS_RESPONSE_STATUS")) {
            response.setStatus(DMUtils.parseIntO(result.get("SYS_RESPONSE_STATUS")));
         }
         if (result.containsKey("SYS_RESPONSE_BODY")) {
            sendBody(result.get("SYS_RESPONSE_BODY"), response);
         }
      }
   }

   /**
    * Builds the map passed to apiExecute: URL, headers joined as "name = value; " (the same format
    * runFunct parses), the body, request parameters, then path variables, which overwrite
    * parameters of the same name.
    */
   private static Map<String, Object> readRequest(Rest rst, String pathUri, HttpServletRequest request) {
      Map<String, Object> requestMap = new HashMap<>();

      requestMap.put("SYS_REQUEST_URL", request.getRequestURI());
      requestMap.put("SYS_REQUEST_HEADERS", StreamDM.streamDM(request.getHeaderNames()).map(
              (sp) -> sp + " = " + request.getHeader(sp)).join("; "));
      requestMap.put("SYS_REQUEST_BODY", readBody(request));

      StreamDM.streamDM(request.getParameterNames()).forEach((sp) -> requestMap.put(sp, request.getParameter(sp)));

      // Path variables come from matching the rst.uri template against pathUri with every
      // occurrence of rst.path removed. Example: path "/orders", uri "/{id}/items" and pathUri
      // "/orders/42/items" split to ["", "{id}", "items"] and ["", "42", "items"], giving id=42.
      // Segment counts must be equal, or nothing is added.
      if (DMUtils.isNotEmpty(rst.uri)) {
         String[] uriSplit = rst.uri.split("[/]");
         String[] uriReal = pathUri.replace(rst.path, "").split("[/]");

         if (uriSplit.length == uriReal.length) {
            StreamDM.intRange(0, uriSplit.length, i -> {
               if (DMUtils.wrapped(uriSplit[i], "{", "}")) {
                  requestMap.put(uriSplit[i].substring(1, uriSplit[i].length() - 1), uriReal[i]);
               }
            });
         }
      }

      return requestMap;
   }

   /**
    * Text content types as judged by RestCaller give a UTF-8 String; anything else gives a byte[].
    * A read failure gives an empty String, so SYS_REQUEST_BODY holds either a String or a byte[].
    */
   private static Object readBody(HttpServletRequest request) {
      String contentType = DMUtils.lower(DMUtils.assertNull(request.getContentType()));
      boolean isTextBody = RestCaller.isTextContentType(contentType);

      try {
         if (isTextBody) {
            return new String(request.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
         } else {
            try (ByteArrayOutputStream output = new ByteArrayOutputStream()) {
               request.getInputStream().transferTo(output);

               return output.toByteArray();
            }
         }
      } catch (Exception ex) {
         return "";
      }
   }

}
