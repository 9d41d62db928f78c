// Stand-in for the delivery company's courier server (the courier/v1 API the app calls), for the tests and the
// start command only: NOT the real server. HTTPS on localhost with a throwaway self-signed certificate that this
// JVM is made to trust; one seeded courier; all data lives in memory and changes as the app works on it.
package stubs;

import com.sun.net.httpserver.*;
import java.awt.image.BufferedImage;
import java.io.*;
import java.math.BigDecimal;
import java.net.*;
import java.nio.file.*;
import java.security.KeyStore;
import java.time.*;
import java.time.temporal.ChronoUnit;
import java.util.*;
import java.util.concurrent.*;
import java.util.regex.*;
import javax.imageio.ImageIO;
import javax.net.ssl.*;
import org.json.*;

import static java.nio.charset.StandardCharsets.*;

public final class CourierStubServer {
  public static final String NAME = "Carlos Quispe", EMAIL = "repartidor@courier.test", PASSWORD = "reparto123";
  public static final long COURIER_ID = 7, ROUTE_TODAY_1 = 101, ROUTE_TODAY_2 = 102, ROUTE_OTHER_DAY = 103;
  /** Orders of ROUTE_TODAY_1. */
  public static final long ORDER_PENDING = 1001, ORDER_EDITABLE_PAYMENT = 1002, ORDER_OFFICE_PAID = 1003,
      ORDER_NOT_DISPATCHED = 1004, ORDER_DELIVERED = 1005;
  /** Orders of ROUTE_TODAY_2 and of ROUTE_OTHER_DAY. */
  public static final long ORDER_REJECTED = 2001, ORDER_NO_COORDINATES = 2002, ORDER_OTHER_DAY = 3001;
  public static final long PAYMENT_EDITABLE = 5001, PAYMENT_OFFICE = 5002, PAYMENT_SETTLED = 5003;
  private static final ZoneId LIMA = ZoneId.of("America/Lima");
  private static final String STALE = "El pedido cambió en el servidor. Actualiza la hoja e intenta de nuevo.";
  private static final List<String> BUCKETS = List.of("cash", "yape", "transfer", "plin");

  private HttpsServer server;
  private final ExecutorService pool = Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "courier-stub"); t.setDaemon(true); return t; });
  private final Set<String> tokens = new HashSet<>();
  private final Map<Long, JSONObject> routes = new LinkedHashMap<>(), orders = new LinkedHashMap<>(), pays = new LinkedHashMap<>();
  private final Map<Long, byte[]> photos = new HashMap<>(), receipts = new HashMap<>();
  private final Map<String, JSONObject> done = new HashMap<>(); // action + request_key -> the answer given
  private final Map<String, Long> dishes = new HashMap<>();
  private long nextPayment = PAYMENT_EDITABLE;

  private static final class Fail extends RuntimeException {
    final int code;
    Fail(int code, String message) { super(message); this.code = code; }
  }

  public static CourierStubServer start() throws Exception { return new CourierStubServer(); }

  private CourierStubServer() throws Exception {
    seed();
    listen(0);
  }

  private void listen(int port) throws Exception {
    server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    server.setHttpsConfigurator(new HttpsConfigurator(tls()));
    server.createContext("/", this::handle);
    server.setExecutor(pool);
    server.start();
  }

  /** Stops listening, as when the network is gone; {@link #reconnect} listens again with the same data. */
  public void disconnect() { server.stop(0); }

  public void reconnect() throws Exception { listen(server.getAddress().getPort()); }

  public String url() { return "https://localhost:" + server.getAddress().getPort() + "/"; }

  public void stop() { server.stop(0); pool.shutdownNow(); }

  /** A copy of the order as route sheets serve it, or null. */
  public synchronized JSONObject order(long id) {
    try { return orders.containsKey(id) ? render(orders.get(id)) : null; } catch (Exception e) { throw new IllegalStateException(e); }
  }

  /** Copies of the order's payments (voided ones too) as order-payments serves them. */
  public synchronized JSONArray payments(long orderId) {
    try { return paymentsOf(orderId); } catch (Exception e) { throw new IllegalStateException(e); }
  }

  public synchronized boolean tokenValid(String token) { return tokens.contains(token); }

  private static SSLContext shared;

  /** A self-signed certificate for localhost (made once by the JDK's keytool), served here and trusted by this JVM. */
  private static synchronized SSLContext tls() throws Exception {
    if (shared != null) {
      HttpsURLConnection.setDefaultSSLSocketFactory(shared.getSocketFactory());
      return shared;
    }
    Path dir = Files.createTempDirectory("courier-stub"), file = dir.resolve("stub.p12");
    Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "localhost", "-keyalg", "RSA",
        "-validity", "30", "-dname", "CN=localhost", "-ext", "SAN=dns:localhost", "-keystore", file.toString(), "-storetype", "PKCS12",
        "-storepass", "stubpass", "-keypass", "stubpass").redirectErrorStream(true).start();
    String log = new String(p.getInputStream().readAllBytes(), UTF_8);
    if (p.waitFor() != 0) throw new IllegalStateException("keytool: " + log);
    KeyStore keys = KeyStore.getInstance("PKCS12"), trust = KeyStore.getInstance("PKCS12");
    try (InputStream in = Files.newInputStream(file)) { keys.load(in, "stubpass".toCharArray()); }
    Files.delete(file);
    Files.delete(dir);
    trust.load(null, null);
    trust.setCertificateEntry("localhost", keys.getCertificate("localhost"));
    KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    kmf.init(keys, "stubpass".toCharArray());
    TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
    tmf.init(trust);
    SSLContext ctx = SSLContext.getInstance("TLS"); // the top provider's TLS (Conscrypt under Robolectric) on both ends
    ctx.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
    shared = ctx;
    return tls();
  }

  private void handle(HttpExchange ex) throws IOException {
    int code = 200;
    Object out;
    try {
      byte[] body = ex.getRequestBody().readAllBytes();
      synchronized (this) { out = dispatch(ex, body); }
    } catch (Exception e) {
      boolean bad = e instanceof IllegalArgumentException || e instanceof DateTimeException || e.getClass().getName().equals("org.json.JSONException");
      code = e instanceof Fail ? ((Fail) e).code : bad ? 400 : 500;
      out = "{\"error\":" + JSONObject.quote(e instanceof Fail ? e.getMessage() : bad ? "Solicitud no válida." : "Error interno del servidor.") + "}";
    }
    byte[] bytes = out instanceof byte[] ? (byte[]) out : out.toString().getBytes(UTF_8);
    ex.getResponseHeaders().set("Content-Type", !(out instanceof byte[]) ? "application/json; charset=utf-8"
        : bytes.length > 3 && (bytes[0] & 0xff) == 0x89 && bytes[1] == 'P' ? "image/png" : "image/jpeg");
    ex.sendResponseHeaders(code, bytes.length);
    try (OutputStream os = ex.getResponseBody()) { os.write(bytes); }
  }

  private Object dispatch(HttpExchange ex, byte[] body) throws Exception {
    Map<String, String> q = new HashMap<>();
    String raw = ex.getRequestURI().getRawQuery();
    for (String pair : raw == null ? new String[0] : raw.split("&")) {
      int i = pair.indexOf('=');
      if (i > 0) q.put(URLDecoder.decode(pair.substring(0, i), UTF_8), URLDecoder.decode(pair.substring(i + 1), UTF_8));
    }
    String route = q.getOrDefault("route", ""), action = route.replaceFirst("^courier/v1/", "");
    if (route.equals("public/app-info")) return obj("app", "jaldedex-courier", "api_version", 1);
    boolean post = Set.of("login", "logout", "payment", "operation", "photo-upload", "receipt-upload").contains(action);
    check(!action.equals(route) && (post || Set.of("profile", "route", "order-payments", "photo", "receipt").contains(action)), 404, "Acción desconocida.");
    check(post == ex.getRequestMethod().equals("POST"), 405, "Método no permitido.");
    if (action.equals("login")) return login(json(body));
    String token = String.valueOf(ex.getRequestHeaders().getFirst("Authorization")).replaceFirst("^Bearer ", "").trim();
    check(tokens.contains(token), 401, "Tu sesión venció. Inicia sesión de nuevo.");
    String type = ex.getRequestHeaders().getFirst("Content-Type");
    switch (action) {
      case "logout": tokens.remove(token); return new JSONObject();
      case "profile": return profile(LocalDate.parse(String.valueOf(q.get("date"))).toString());
      case "route": return route(Long.parseLong(q.get("id")));
      case "order-payments": return obj("payments", paymentsOf(find(Long.parseLong(q.get("order_id"))).getLong("id")));
      case "photo", "receipt":
        byte[] image = action.equals("photo") ? photos.get(Long.parseLong(q.get("order_id"))) : receipts.get(Long.parseLong(q.get("payment_id")));
        check(image != null, 404, action.equals("photo") ? "El pedido no tiene foto." : "El pago no tiene comprobante.");
        return image;
      case "receipt-upload": return receiptUpload(multipart(type, body));
    }
    Map<String, Object> form = action.equals("photo-upload") ? multipart(type, body) : null;
    JSONObject b = form == null ? json(body) : null;
    Object requestKey = form == null ? b.getString("request_key") : form.get("request_key");
    check(requestKey != null, 400, "Falta la clave de la solicitud.");
    String key = action + ":" + requestKey;
    if (done.containsKey(key)) return done.get(key); // the same request twice does the work once
    JSONObject answer = action.equals("payment") ? payment(b) : action.equals("operation") ? operation(b) : photoUpload(form);
    done.put(key, answer);
    return answer;
  }

  private static JSONObject obj(Object... kv) throws Exception {
    JSONObject o = new JSONObject();
    for (int i = 0; i < kv.length; i += 2) o.put((String) kv[i], kv[i + 1] == null ? JSONObject.NULL : kv[i + 1]);
    return o;
  }

  private static JSONObject json(byte[] body) throws Exception { return new JSONObject(new String(body, UTF_8)); }

  private static void check(boolean ok, int code, String message) { if (!ok) throw new Fail(code, message); }

  private static void need(boolean ok, String message) { check(ok, 422, message); }

  /** Fields of a multipart/form-data body: text parts as String, file parts (with a filename) as byte[]. */
  private static Map<String, Object> multipart(String type, byte[] body) {
    Matcher b = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(type == null ? "" : type);
    check(b.find(), 415, "Se esperaba un formulario multipart.");
    check(body.length < 10_000_000, 413, "La imagen es demasiado grande.");
    Map<String, Object> fields = new HashMap<>();
    for (String part : new String(body, ISO_8859_1).split(Pattern.quote("--" + b.group(1)))) {
      int split = part.indexOf("\r\n\r\n");
      Matcher n = Pattern.compile("(?:^|[;\\s])name=\"([^\"]*)\"").matcher(split < 0 ? "" : part.substring(0, split));
      if (!n.find()) continue;
      byte[] bytes = part.substring(split + 4).replaceFirst("\r\n$", "").getBytes(ISO_8859_1);
      fields.put(n.group(1), part.substring(0, split).contains("filename=") ? bytes : new String(bytes, UTF_8).trim());
    }
    Object file = fields.get("file");
    check(file instanceof byte[] && ((byte[]) file).length > 0, 400, "Falta la imagen.");
    return fields;
  }

  private JSONObject login(JSONObject b) throws Exception {
    check(EMAIL.equalsIgnoreCase(b.optString("email").trim()) && PASSWORD.equals(b.optString("password")), 401, "Correo o contraseña incorrectos.");
    String token = UUID.randomUUID().toString().replace("-", "") + UUID.randomUUID().toString().replace("-", "");
    tokens.add(token);
    return obj("token", token);
  }

  private JSONObject profile(String date) throws Exception {
    JSONArray list = new JSONArray();
    for (JSONObject r : routes.values())
      if (r.getString("date").equals(date)) list.put(obj("id", r.getLong("id"), "name", r.getString("name"), "date", date, "turn", r.getInt("turn")));
    return obj("user", obj("name", NAME, "email", EMAIL), "details", obj("phone", "987654321", "vehicle", "Moto", "plate", "ABC-123"), "routes", list);
  }

  /** The route sheet; the settlement is worked out from the route's orders and payments. */
  private JSONObject route(long id) throws Exception {
    JSONObject r = routes.get(id);
    check(r != null, 404, "La ruta no existe.");
    JSONArray list = new JSONArray();
    String[] keys = {"cash", "yape", "transfer", "plin", "other_methods", "collected", "office", "other_collectors", "net", "due", "credit", "previous_routes"};
    long[] s = new long[keys.length];
    for (JSONObject o : orders.values()) {
      if (o.getLong("route_id") != id) continue;
      list.put(render(o));
      long charge = charge(o), paid = paid(o.getLong("id"), null);
      if (!o.getString("app_state").equals("rejected")) { s[8] += charge; s[9] += Math.max(0, charge - paid); }
      s[10] += Math.max(0, paid - charge);
      for (JSONObject p : pays.values()) {
        if (p.getLong("order_id") != o.getLong("id") || !p.isNull("voided_at")) continue;
        long c = cents(p.getString("amount"));
        int k = BUCKETS.indexOf(p.getString("method"));
        if (p.getString("method").equals("office")) s[6] += c;
        else if (p.isNull("collector_id") || p.getLong("collector_id") != COURIER_ID) s[7] += c;
        else { s[k < 0 ? 4 : k] += c; s[5] += c; }
      }
    }
    JSONObject settlement = obj("cash_to_hand_over", money(s[0]));
    for (int i = 0; i < keys.length; i++) settlement.put(keys[i], money(s[i]));
    return obj("route", obj("id", id, "name", r.getString("name"), "turn_label", "Turno " + r.getInt("turn")),
        "orders", list, "settlement", settlement, "received_returns", new JSONArray(r.getJSONArray("returns").toString()));
  }

  /** A single payment, or a mixed one (parts) that first voids the editable payments it replaces. */
  private JSONObject payment(JSONObject b) throws Exception {
    JSONObject o = find(b.getLong("order_id"));
    long orderId = o.getLong("id"), back = 0, sum = 0, last = 0;
    need(!o.getString("app_state").equals("rejected"), "El pedido fue rechazado; no admite cobros.");
    boolean mixed = b.has("parts");
    check(!mixed || !b.has("version") || b.getInt("version") == o.getInt("version"), 409, STALE);
    JSONArray parts = mixed ? b.getJSONArray("parts") : new JSONArray().put(b), replace = b.optJSONArray("replace_payment_ids");
    List<JSONObject> replaced = new ArrayList<>();
    for (int i = 0; replace != null && i < replace.length(); i++) {
      JSONObject p = pays.get(replace.getLong(i));
      need(p != null && p.getLong("order_id") == orderId && p.isNull("voided_at") && p.getBoolean("can_edit"), "Uno de los pagos a reemplazar ya no se puede editar.");
      replaced.add(p);
      back += cents(p.getString("amount"));
    }
    Set<String> methods = new HashSet<>();
    need(parts.length() > 0, "Indica al menos un importe.");
    for (int i = 0; i < parts.length(); i++) {
      JSONObject part = parts.getJSONObject(i);
      String amount = part.getString("amount").trim(), method = part.getString("method");
      need((BUCKETS.contains(method) || method.equals("office")) && methods.add(method), "Método de pago no válido.");
      need(amount.matches("[0-9]+(\\.[0-9]{1,2})?") && cents(amount) > 0, "El importe debe ser mayor a cero.");
      need(part.optString("reference").trim().length() <= 100, "La referencia es demasiado larga.");
      sum += cents(amount);
    }
    need(sum <= charge(o) - paid(orderId, null) + back, "El importe supera el saldo pendiente del pedido.");
    for (JSONObject p : replaced) p.put("voided_at", OffsetDateTime.now(LIMA).truncatedTo(ChronoUnit.SECONDS).toString()).put("can_edit", false);
    JSONObject ids = new JSONObject();
    for (int i = 0; i < parts.length(); i++) {
      JSONObject part = parts.getJSONObject(i);
      String m = part.getString("method");
      ids.put(m, last = addPayment(orderId, m, cents(part.getString("amount").trim()), part.optString("reference").trim(), true, m.equals("office") ? null : COURIER_ID));
    }
    o.put("version", o.getInt("version") + 1);
    return mixed ? obj("payment_ids", ids) : obj("payment_id", last);
  }

  /** deliver | reject | partial (returns: {line key: units}) | location; each raises the order's version. */
  private JSONObject operation(JSONObject b) throws Exception {
    JSONObject o = find(b.getLong("order_id"));
    String action = b.getString("action"), status = o.getString("status");
    check(List.of("deliver", "reject", "partial", "location").contains(action), 400, "Acción no válida.");
    check(b.getInt("version") == o.getInt("version"), 409, STALE);
    if (action.equals("location")) {
      need(List.of("received", "preparing", "ready", "out_for_delivery").contains(status), "El pedido ya no admite cambios de ubicación.");
      reason(b);
      JSONObject l = b.getJSONObject("location");
      String address = l.getString("address").trim(), phone = b.isNull("phone") ? null
          : b.getString("phone").replaceAll("[\\s()-]", "").replaceAll("^\\+?51(?=9\\d{8}$)", "");
      double lat = l.getDouble("lat"), lng = l.getDouble("lng");
      need(!address.isEmpty() && address.length() <= 250 && Math.abs(lat) <= 90 && Math.abs(lng) <= 180, "Revisa la dirección y las coordenadas GPS.");
      need(phone == null || phone.matches("9\\d{8}"), "Escribe un celular peruano de 9 dígitos que empiece con 9.");
      o.put("location", obj("address", address, "reference", l.optString("reference"), "lat", lat, "lng", lng));
      if (phone != null) o.getJSONObject("customer").put("phone", phone);
    } else {
      need(status.equals("out_for_delivery") && o.getString("app_state").equals("pending"), "El pedido no está en reparto o ya fue cerrado.");
      String text = action.equals("deliver") ? b.optString("received_by").trim() : reason(b);
      need(!text.isEmpty() && text.length() <= 100 || !action.equals("deliver"), "Indica quién recibió el pedido.");
      JSONObject returns = action.equals("partial") ? b.getJSONObject("returns") : new JSONObject();
      JSONArray all = o.getJSONArray("delivery_lines");
      int known = 0, total = 0;
      for (int i = 0; i < all.length(); i++) {
        int units = returns.optInt(all.getJSONObject(i).getString("key"));
        need(units >= 0 && units <= all.getJSONObject(i).getInt("quantity"), "Revisa las unidades devueltas.");
        known += returns.has(all.getJSONObject(i).getString("key")) ? 1 : 0;
        total += units;
      }
      need(!action.equals("partial") || total > 0 && known == returns.length(), "Indica las unidades devueltas de las líneas del pedido.");
      for (int i = 0; i < all.length(); i++) all.getJSONObject(i).put("returned", returns.optInt(all.getJSONObject(i).getString("key")));
      String state = action.equals("reject") ? "rejected" : "delivered";
      o.put("app_state", state).put("status", state).put(action.equals("deliver") ? "received_by" : action.equals("reject") ? "rejection_reason" : "partial_reason", text);
      if (action.equals("partial")) o.put("partial_delivery", true);
    }
    o.put("version", o.getInt("version") + 1);
    return obj("ok", true, "version", o.getInt("version"));
  }

  private static String reason(JSONObject b) {
    String r = b.optString("reason").trim();
    need(r.length() >= 5 && r.length() <= 300, "Escribe un motivo de 5 a 300 caracteres.");
    return r;
  }

  private JSONObject photoUpload(Map<String, Object> f) throws Exception {
    JSONObject o = find(Long.parseLong(String.valueOf(f.get("order_id")))), photo = o.getJSONObject("photo");
    check(Integer.parseInt(String.valueOf(f.get("photo_version"))) == photo.getInt("version"), 409, "La foto del pedido cambió. Actualiza e intenta de nuevo.");
    photos.put(o.getLong("id"), (byte[]) f.get("file"));
    photo.put("has_photo", true).put("version", photo.getInt("version") + 1);
    return obj("ok", true, "photo_version", photo.getInt("version"));
  }

  private JSONObject receiptUpload(Map<String, Object> f) throws Exception {
    JSONObject p = pays.get(Long.parseLong(String.valueOf(f.get("payment_id"))));
    check(p != null, 404, "El pago no existe.");
    receipts.put(p.getLong("id"), (byte[]) f.get("file"));
    p.put("has_receipt", true);
    return obj("ok", true);
  }

  private JSONObject find(long id) {
    JSONObject o = orders.get(id);
    check(o != null, 404, "El pedido no existe.");
    return o;
  }

  // Money: soles (JSON numbers) in orders, "12.50" strings in payments and settlement, whole cents in here.
  private static long cents(double soles) { return Math.round(soles * 100); }

  private static long cents(String amount) { return new BigDecimal(amount).movePointRight(2).longValueExact(); }

  private static String money(long cents) { return BigDecimal.valueOf(cents, 2).toPlainString(); }

  /** What the returned units take off the order: each line's cents prorated by units. */
  private static long returned(JSONObject o) throws Exception {
    long sum = 0;
    JSONArray lines = o.getJSONArray("delivery_lines");
    for (int i = 0; i < lines.length(); i++) {
      JSONObject l = lines.getJSONObject(i);
      sum += Math.round(l.getLong("cents") * (double) l.getInt("returned") / l.getInt("quantity"));
    }
    return sum;
  }

  private static long charge(JSONObject o) throws Exception {
    return o.getString("app_state").equals("rejected") ? 0 : cents(o.getDouble("total")) - returned(o);
  }

  private long paid(long orderId, String method) throws Exception {
    long sum = 0;
    for (JSONObject p : pays.values())
      if (p.getLong("order_id") == orderId && p.isNull("voided_at") && (method == null || method.equals(p.getString("method")))) sum += cents(p.getString("amount"));
    return sum;
  }

  private JSONObject render(JSONObject o) throws Exception {
    JSONObject r = new JSONObject(o.toString());
    r.remove("route_id");
    long charge = charge(o), id = o.getLong("id");
    return r.put("return_total", returned(o) / 100.0).put("charge_total", charge / 100.0)
        .put("amount_due", Math.max(0, charge - paid(id, null)) / 100.0).put("office_paid", paid(id, "office") / 100.0);
  }

  private JSONArray paymentsOf(long orderId) throws Exception {
    JSONArray list = new JSONArray();
    for (JSONObject p : pays.values()) if (p.getLong("order_id") == orderId) list.put(new JSONObject(p.toString()));
    return list;
  }

  private long addPayment(long orderId, String method, long cents, String reference, boolean canEdit, Long collector) throws Exception {
    long id = nextPayment++;
    pays.put(id, obj("id", id, "order_id", orderId, "method", method, "amount", money(cents), "reference", reference,
        "voided_at", null, "can_edit", canEdit, "collector_id", collector, "has_receipt", false));
    return id;
  }

  // id|route|customer|phone|address|reference|lat|lng|status|app_state|discount|delivery|lines; lines are separated by ";",
  // each name*quantity*cents of the whole line*notes[*component*units…] (components make it a combo).
  private static final String[] ORDERS = {
    "1001|101|María Fernández Torres|987111222|Calle Mercaderes 212, Cercado|Frente a la Plaza de Armas, portón verde|-16.3989|-71.5369|"
        + "out_for_delivery|pending|0|5|Pan de yema*3*1050*Bien tostados;Combo Desayuno*1*1500**Pan francés*2*Café pasado*1",
    "1002|101|José Luis Huamán|976543210|Calle San Juan de Dios 315, Cercado|Segundo piso, timbre 2|-16.4025|-71.5341|out_for_delivery|pending|0|4|"
        + "Queso helado*2*1600*;Chicha morada 1L*1*800*Bien helada",
    "1003|101|Rosa Mamani Condori|954321876|Calle Jerusalén 402, Cercado|Al costado de la bodega|-16.3962|-71.5362|out_for_delivery|pending|2|4|"
        + "Adobo arequipeño*2*3000*",
    "1004|101|Luis Alberto Chávez|965874123|Calle Santa Catalina 118, Cercado||-16.3950|-71.5370|ready|pending|0|4|Rocoto relleno*1*2200*Sin picante",
    "1005|101|Carmen Rosa Vilca|912345678|Av. Goyeneche 305, Cercado|Edificio azul, dpto. 301|-16.4010|-71.5300|delivered|delivered|0|4|Pastel de papa*2*1800*",
    "2001|102|Pedro Pablo Ccama|998877665|Av. Ejército 1020, Yanahuara|Frente al mirador|-16.3905|-71.5435|rejected|rejected|0|5|Chupe de camarones*1*3500*",
    "2002|102|Ana Lucía Paredes|923456789|Calle Misti 105, Yanahuara|Casa de dos pisos, color crema|||out_for_delivery|pending|0|3|Empanada de queso*4*1200*",
    "3001|103|Jorge Salas Núñez|945612378|Av. Cayma 508, Cayma|Cerca de la iglesia|-16.3850|-71.5450|preparing|pending|0|4|Soltero de queso*1*1400*"};

  private void seed() throws Exception {
    String[] names = {"Ruta 1 - Cercado", "Ruta 2 - Yanahuara", "Ruta 3 - Cayma"};
    for (int i = 0; i < 3; i++)
      routes.put(ROUTE_TODAY_1 + i, obj("id", ROUTE_TODAY_1 + i, "name", names[i], "date", LocalDate.now(LIMA).plusDays(i / 2).toString(), "turn", i % 2 + 1, "returns", new JSONArray()));
    routes.get(ROUTE_TODAY_1).getJSONArray("returns").put(obj("name", "Pan de yema", "quantity", 2, "cents", 700)).put(obj("name", "Pan francés", "quantity", 2, "cents", null));
    for (String row : ORDERS) {
      String[] f = row.split("\\|", -1);
      long id = Long.parseLong(f[0]), subtotal = 0;
      JSONObject o = obj("id", id, "route_id", Long.parseLong(f[1]), "version", 1, "customer", obj("name", f[2], "phone", f[3]),
          "location", obj("address", f[4] + ", Arequipa", "reference", f[5], "lat", f[6].isEmpty() ? null : Double.valueOf(f[6]),
              "lng", f[7].isEmpty() ? null : Double.valueOf(f[7])), "status", f[8], "app_state", f[9], "rejection_reason", null,
          "items", new JSONArray(), "discount", Double.parseDouble(f[10]), "delivery", Double.parseDouble(f[11]),
          "photo", obj("has_photo", false, "version", 0), "delivery_lines", new JSONArray(), "partial_reason", "", "partial_delivery", false);
      for (String line : f[12].split(";")) subtotal += line(o, line.split("\\*", -1));
      orders.put(id, o.put("subtotal", subtotal / 100.0).put("total", (subtotal - cents(o.getDouble("discount")) + cents(o.getDouble("delivery"))) / 100.0));
    }
    orders.get(ORDER_PENDING).put("photo", obj("has_photo", true, "version", 1));
    photos.put(ORDER_PENDING, png(0x2E7D32));
    orders.get(ORDER_REJECTED).put("rejection_reason", "El cliente no se encontraba en el domicilio");
    orders.get(ORDER_NO_COORDINATES).put("delivery_lines", new JSONArray()); // an older order: items only
    addPayment(ORDER_EDITABLE_PAYMENT, "yape", 1000, "YP-48213", true, COURIER_ID); // PAYMENT_EDITABLE
    addPayment(ORDER_OFFICE_PAID, "office", 2000, "", false, null); // PAYMENT_OFFICE, paid at the office, with a receipt
    addPayment(ORDER_DELIVERED, "cash", 2200, "", false, COURIER_ID); // PAYMENT_SETTLED
    pays.get(PAYMENT_OFFICE).put("has_receipt", true);
    receipts.put(PAYMENT_OFFICE, png(0x1565C0));
  }

  /** Adds one delivery line and its units (as items) to the order; answers the line's cents. */
  private long line(JSONObject o, String[] x) throws Exception {
    int quantity = Integer.parseInt(x[1]);
    long cents = Long.parseLong(x[2]);
    Long combo = x.length > 4 ? dish(x[0]) : null;
    JSONArray lines = o.getJSONArray("delivery_lines"), items = o.getJSONArray("items"), comps = new JSONArray();
    for (int i = 4; i < x.length; i += 2) {
      comps.put(obj("name", x[i], "quantity", Integer.parseInt(x[i + 1])));
      for (int u = 0; u < quantity * Integer.parseInt(x[i + 1]); u++)
        items.put(obj("name", x[i], "note", "", "combo_name", x[0], "unit_price", 0, "dish_id", dish(x[i]), "combo_id", combo));
    }
    for (int u = 0; combo == null && u < quantity; u++)
      items.put(obj("name", x[0], "note", x[3], "combo_name", null, "unit_price", cents / quantity / 100.0, "dish_id", dish(x[0]), "combo_id", null));
    lines.put(obj("key", "L" + (lines.length() + 1), "name", x[0], "quantity", quantity, "cents", cents, "returned", 0, "combo", combo != null,
        "notes", x[3], "components", comps));
    return cents;
  }

  private long dish(String name) { return dishes.computeIfAbsent(name, k -> 11L + dishes.size()); }

  private static byte[] png(int rgb) throws IOException {
    BufferedImage image = new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB);
    for (int x = 0; x < 16; x++) image.setRGB(x % 4, x / 4, rgb);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    ImageIO.write(image, "png", out);
    return out.toByteArray();
  }
}
