// Stand-in for the app's backend: a small in-memory HTTP server for every endpoint under /api/ and the car images.
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.GZIPInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Answers {"success": true, "data": ...} or {"success": false, "message": ...}. Every request needs
 * the API key; request bodies may be gzip-compressed; the login token comes as X-Auth-Token header
 * or as ?token= parameter. Dates come in as UTC ISO strings and go out as Berlin local time.
 */
public class Backend {

  private static final String CARS = "src/main/assets/cars.json";
  private static final String IMAGES = "src/main/assets/img";
  private static final String STATIONS = "stubs/server/charging_stations.json";

  /** Real driving uses more than the rated range suggests: kWh per km = capacity / range * this. */
  private static final double CONSUMPTION_FACTOR = 1.1;
  /** Roads are longer than the straight line between two points. */
  private static final double DETOUR_FACTOR = 1.3;
  /** Average speeds in km/h inside towns, outside towns and on the motorway. */
  private static final double SPEED_IO = 30, SPEED_AO = 70, SPEED_BAB = 110;
  /** CO2 of today's German electricity mix ("Strommix heute") in g per kWh. */
  private static final double GRID_CO2_G_PER_KWH = 420;
  /** CO2 in g per km for each l/100 km of petrol and of diesel. */
  private static final double PETROL_CO2 = 23.7, DIESEL_CO2 = 26.5;

  private final int port;
  private final String apiKey;
  private HttpServer server;
  private ExecutorService executor;

  private final Map<String, User> users = new HashMap<>();
  private final Map<String, User> tokens = new HashMap<>();
  private final List<String> feedback = new ArrayList<>();
  private final List<String> passwordResets = new ArrayList<>();

  private static class User {
    String email, password;
    JSONObject settings = new JSONObject();
    Map<String, Track> tracks = new LinkedHashMap<>();
    Map<String, JSONObject> types = new LinkedHashMap<>();
  }

  private static class Track {
    String uuid, car;
    long start, end;
    JSONObject properties = new JSONObject();
    JSONObject route;
    JSONArray points = new JSONArray();
    double socStart = 1;
  }

  /** Ends a request with this status and {"success": false, "message": ...}. */
  private static class Fail extends Exception {
    final int code;

    Fail(int code, String message) {
      super(message);
      this.code = code;
    }
  }

  public Backend(int port, String apiKey) {
    this.port = port;
    this.apiKey = apiKey;
  }

  public void start() throws IOException {
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    executor = Executors.newCachedThreadPool();
    server.setExecutor(executor);
    server.createContext("/", this::handle);
    server.start();
    log("listening on 127.0.0.1:" + port);
  }

  public void stop() {
    if (server != null) {
      server.stop(0);
      executor.shutdownNow();
      server = null;
    }
  }

  // ---- read access for tests ----

  /** The texts of all feedback and issue reports received. */
  public synchronized List<String> feedback() {
    return new ArrayList<>(feedback);
  }

  /** The e-mail addresses of all password reset requests. */
  public synchronized List<String> passwordResets() {
    return new ArrayList<>(passwordResets);
  }

  /** The user's tracks with their points as GET gps_tracks answers them, or null for an unknown user. */
  public synchronized JSONArray tracks(String email) throws JSONException {
    User user = users.get(email.trim().toLowerCase(Locale.ROOT));
    if (user == null) {
      return null;
    }
    JSONArray result = new JSONArray();
    for (Track track : user.tracks.values()) {
      result.put(trackJson(user, track, true));
    }
    return new JSONArray(result.toString());
  }

  /** The user's stored settings, or null for an unknown user. */
  public synchronized JSONObject settings(String email) throws JSONException {
    User user = users.get(email.trim().toLowerCase(Locale.ROOT));
    return user == null ? null : new JSONObject(user.settings.toString());
  }

  // ---- HTTP ----

  private void handle(HttpExchange ex) throws IOException {
    try {
      if (!apiKey.equals(ex.getRequestHeaders().getFirst("X-api-key"))) {
        throw new Fail(403, "Invalid API key");
      }
      String path = ex.getRequestURI().getPath();
      if (path.startsWith("/img/")) {
        String name = path.substring(5);
        if (name.isEmpty() || name.startsWith(".") || name.contains("/") || name.contains("\\")) {
          throw new Fail(404, "Not found");
        }
        sendFile(ex, new File(IMAGES, name), false);
        return;
      }
      if (!path.startsWith("/api/")) {
        throw new Fail(404, "Not found");
      }
      String name = path.substring(5);
      if (name.equals("cars")) {
        sendFile(ex, new File(CARS), true);
        return;
      }
      Map<String, String> query = query(ex.getRequestURI().getRawQuery());
      String body = readBody(ex);
      String token = ex.getRequestHeaders().getFirst("X-Auth-Token");
      if (token == null || token.isEmpty()) {
        token = query.get("token");
      }
      String answer;
      synchronized (this) {
        // Written out under the lock, so no other request changes the state meanwhile.
        answer = new JSONObject().put("success", true).put("data", api(name, ex.getRequestMethod(), query, body, token)).toString();
      }
      ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
      write(ex, 200, answer.getBytes(StandardCharsets.UTF_8));
    } catch (Fail e) {
      sendFailure(ex, e.code, e.getMessage());
    } catch (JSONException | RuntimeException e) {
      log("bad request " + ex.getRequestURI() + ": " + e);
      sendFailure(ex, 400, "Bad request: " + e.getMessage());
    } catch (Exception e) {
      log("error on " + ex.getRequestURI() + ": " + e);
      sendFailure(ex, 500, "Server error: " + e.getMessage());
    } finally {
      ex.close();
    }
  }

  private Object api(String name, String method, Map<String, String> q, String body, String token) throws Exception {
    switch (name) {
      case "":
        return new JSONObject().put("time", formatBerlin(System.currentTimeMillis()));
      case "login":
        return login(object(body));
      case "register":
        return register(object(body));
      case "request_password_reset": {
        String email = email(object(body));
        passwordResets.add(email);
        log("password reset requested for " + email + (users.containsKey(email) ? "" : " (unknown)"));
        return new JSONObject();
      }
      case "feedback": {
        User user = token == null || token.isEmpty() ? null : user(token);
        String text = object(body).optString("text");
        feedback.add(text);
        log("feedback from " + (user == null ? "anonymous" : user.email) + ":\n" + text);
        return new JSONObject();
      }
      case "charging_stations":
        return chargingStations(q);
      case "calc_track_properties":
        return trackProperties(object(body));
      default:
        break;
    }
    User user = user(token);
    switch (name) {
      case "unregister":
        return unregister(user, object(body));
      case "user_settings": {
        JSONObject diff = object(body).optJSONObject("settings");
        for (Iterator<String> keys = diff == null ? null : diff.keys(); keys != null && keys.hasNext(); ) {
          String key = keys.next();
          user.settings.put(key, diff.get(key));
        }
        return user.settings;
      }
      case "gps_tracks":
        return gpsTracks(user, method, q, body);
      case "append_gps_track":
        return appendGpsTrack(user, q, object(body));
      case "get_track_consumption_for_car":
        return trackConsumption(user, q);
      case "driving_routes":
        return drivingRoutes(user, body.trim().isEmpty() ? new JSONArray() : new JSONArray(body));
      case "evaluation_data_summary":
        return evaluation(user, q.get("uuid_car"));
      default:
        throw new Fail(404, "Unknown endpoint: " + name);
    }
  }

  // ---- accounts ----

  private User user(String token) throws Fail {
    User user = token == null ? null : tokens.get(token);
    if (user == null) {
      throw new Fail(401, "Unknown token");
    }
    return user;
  }

  private static String email(JSONObject in) {
    return in.optString("login_email").trim().toLowerCase(Locale.ROOT);
  }

  private JSONObject login(JSONObject in) throws Exception {
    User user = users.get(email(in));
    if (user == null || !user.password.equals(in.optString("login_password"))) {
      throw new Fail(401, "E-Mail-Adresse oder Passwort ist falsch.");
    }
    String token = UUID.randomUUID().toString();
    tokens.put(token, user);
    log("login " + user.email);
    return new JSONObject().put("token", token).put("user", user.email);
  }

  /** Refusals come with HTTP 200, so the client sees the message. */
  private JSONObject register(JSONObject in) throws Exception {
    String email = email(in);
    String password = in.optString("login_password");
    if (!email.contains("@") || password.isEmpty()) {
      throw new Fail(200, "E-Mail-Adresse und Passwort werden benötigt.");
    }
    if (users.containsKey(email)) {
      throw new Fail(200, "Diese E-Mail-Adresse ist bereits registriert.");
    }
    User user = new User();
    user.email = email;
    user.password = password;
    users.put(email, user);
    log("registered " + email);
    return new JSONObject().put("user", email);
  }

  private JSONObject unregister(User user, JSONObject in) throws Exception {
    if (!user.email.equals(email(in))) {
      throw new Fail(400, "Die E-Mail-Adresse passt nicht zum Konto.");
    }
    users.remove(user.email);
    tokens.values().removeIf(u -> u == user);
    log("unregistered " + user.email);
    return new JSONObject();
  }

  // ---- tracks ----

  private Object gpsTracks(User user, String method, Map<String, String> q, String body) throws Exception {
    String uuid = q.get("uuid");
    switch (method) {
      case "GET":
        if (uuid != null) {
          Track track = user.tracks.get(uuid);
          if (track == null) {
            throw new Fail(404, "Unknown track: " + uuid);
          }
          return trackJson(user, track, true);
        }
        JSONArray list = new JSONArray();
        for (Track track : user.tracks.values()) {
          list.put(trackJson(user, track, !"1".equals(q.get("omit_points"))));
        }
        return list;
      case "POST": {
        JSONObject in = object(body);
        Track track = user.tracks.get(in.getString("uuid"));
        if (track == null) {
          track = new Track();
          track.uuid = in.getString("uuid");
          user.tracks.put(track.uuid, track);
        }
        setMetadata(track, in);
        return new JSONObject().put("uuid", track.uuid);
      }
      case "DELETE":
        // Deleting an unknown track succeeds, so a track never uploaded can be deleted too.
        user.tracks.remove(uuid);
        return new JSONObject().put("uuid", uuid);
      default:
        throw new Fail(405, "Method not allowed: " + method);
    }
  }

  private static void setMetadata(Track track, JSONObject in) {
    track.start = parseUtc(in.optString("time_start"));
    if (in.has("time_end")) {
      track.end = parseUtc(in.optString("time_end"));
    }
    JSONObject properties = in.optJSONObject("properties");
    track.properties = properties == null ? new JSONObject() : properties;
    track.route = in.optJSONObject("DrivingRoute");
    track.car = in.optString("uuid_car", track.properties.optString("car_uuid", track.car));
  }

  private JSONObject trackJson(User user, Track track, boolean withPoints) throws JSONException {
    // A track still being recorded has no end; epoch 0 tells the app so.
    JSONObject json = new JSONObject().put("uuid", track.uuid).put("time_start", formatBerlin(track.start))
        .put("time_end", formatBerlin(track.end)).put("properties", track.properties).put("uuid_car", track.car);
    if (track.route != null) {
      JSONObject type = user.types.get(track.route.optString("uuid"));
      json.put("DrivingRoute", typeJson(user, type != null ? type : track.route));
    }
    if (withPoints) {
      json.put("points", track.points);
    }
    return json;
  }

  private JSONObject appendGpsTrack(User user, Map<String, String> q, JSONObject in) throws Exception {
    String uuid = in.getString("uuid");
    Track track = user.tracks.get(uuid);
    if (track == null) {
      if (!"true".equals(q.get("create_if_not_exists"))) {
        throw new Fail(404, "Unknown track: " + uuid);
      }
      track = new Track();
      track.uuid = uuid;
      user.tracks.put(uuid, track);
    }
    setMetadata(track, in);
    if (q.containsKey("soc_start")) {
      track.socStart = Double.parseDouble(q.get("soc_start"));
    }
    JSONArray points = in.optJSONArray("points");
    int count = track.points.length();
    double lastTime = count == 0 ? Double.NEGATIVE_INFINITY : track.points.getJSONObject(count - 1).optDouble("time");
    for (int i = 0; points != null && i < points.length(); i++) {
      // Points sent again after a lost answer are skipped.
      JSONObject point = points.getJSONObject(i);
      if (point.optDouble("time") > lastTime) {
        track.points.put(point);
        lastTime = point.optDouble("time");
      }
    }
    double meters = pathLength(track.points);
    JSONObject car = car(in.optString("uuid_car", track.car));
    double charge = track.socStart;
    double range = 0;
    if (kwhPerKm(car) > 0) {
      double capacity = capacity(car);
      charge = Math.max(0, track.socStart - meters / 1000 * kwhPerKm(car) / capacity);
      range = charge * capacity / kwhPerKm(car) * 1000;
    }
    return new JSONObject().put("uuid", uuid).put("charge", round(charge, 4)).put("range", Math.round(range))
        .put("distance", Math.round(meters));
  }

  /** SoC_ENDE: percent left after the drive with a full battery; no consumption for a car without one. */
  private JSONObject trackConsumption(User user, Map<String, String> q) throws Exception {
    Track track = user.tracks.get(q.get("uuid"));
    if (track == null) {
      throw new Fail(404, "Unknown track: " + q.get("uuid"));
    }
    JSONObject car = car(q.get("uuid_car"));
    JSONObject result = new JSONObject().put("uuid", track.uuid).put("uuid_car", q.get("uuid_car"));
    if (kwhPerKm(car) > 0) {
      double kwh = km(track) * kwhPerKm(car);
      result.put("consumption", new JSONObject().put("kWh", round(kwh, 2))
          .put("SoC_ENDE", round(Math.max(0, 100 - kwh / capacity(car) * 100), 1)));
    } else {
      result.put("consumption", JSONObject.NULL);
    }
    return result;
  }

  /** Distance in km: what the app measured, else the length of the points. */
  private static double km(Track track) {
    double meters = track.properties.optDouble("distance", 0);
    return (meters > 0 ? meters : pathLength(track.points)) / 1000;
  }

  // ---- track types ----

  private JSONArray drivingRoutes(User user, JSONArray sent) throws Exception {
    for (int i = 0; i < sent.length(); i++) {
      JSONObject type = sent.getJSONObject(i);
      String uuid = type.getString("uuid");
      String status = type.optString("sync_status", "unmodified");
      if (status.equals("deleted")) {
        user.types.remove(uuid);
      } else if (status.equals("new") || status.equals("changed") || !user.types.containsKey(uuid)) {
        user.types.put(uuid, type);
      }
    }
    JSONArray result = new JSONArray();
    for (JSONObject type : user.types.values()) {
      result.put(typeJson(user, type));
    }
    return result;
  }

  /**
   * Q grows with the number of finished drives of the type and shrinks with how much their
   * distances differ: n / (n + 1) * (1 - coefficient of variation). No drives, no Q.
   */
  private JSONObject typeJson(User user, JSONObject stored) throws JSONException {
    JSONObject type = new JSONObject(stored.toString());
    type.put("sync_status", "unmodified");
    type.put("edited_at", formatBerlin(parseUtc(stored.optString("edited_at"))));
    List<Double> distances = new ArrayList<>();
    for (Track track : user.tracks.values()) {
      if (track.end > 0 && track.route != null && type.optString("uuid").equals(track.route.optString("uuid"))) {
        distances.add(km(track));
      }
    }
    type.remove("_track_quality");
    if (!distances.isEmpty()) {
      double n = distances.size(), sum = 0, squares = 0;
      for (double d : distances) {
        sum += d;
      }
      double mean = sum / n;
      for (double d : distances) {
        squares += (d - mean) * (d - mean);
      }
      double variation = mean > 0 ? Math.sqrt(squares / n) / mean : 0;
      double quality = n / (n + 1) * Math.max(0, 1 - variation);
      type.put("_track_quality", new JSONObject().put("Q", round(quality, 3)).put("n", distances.size()));
    }
    return type;
  }

  // ---- evaluation ----

  private JSONObject evaluation(User user, String carUuid) throws Exception {
    JSONObject car = car(carUuid);
    if (car == null) {
      throw new Fail(404, "Unknown car: " + carUuid);
    }
    double rate = kwhPerKm(car);
    int tracks = 0, feasibleTracks = 0;
    double totalKm = 0, feasibleKm = 0;
    Map<String, Boolean> routes = new HashMap<>();
    for (Track track : user.tracks.values()) {
      if (track.end <= 0) {
        continue;
      }
      double km = km(track);
      // A drive is possible when a full battery covers it; a car without battery makes every drive.
      boolean feasible = rate <= 0 || km * rate <= capacity(car);
      tracks++;
      totalKm += km;
      if (feasible) {
        feasibleTracks++;
        feasibleKm += km;
      }
      if (track.route != null) {
        String route = track.route.optString("uuid");
        routes.put(route, feasible && routes.getOrDefault(route, true));
      }
    }
    int feasibleRoutes = 0;
    for (boolean feasible : routes.values()) {
      feasibleRoutes += feasible ? 1 : 0;
    }
    // The drives the car can't make stay with the user's current fuel car.
    double fuelCo2 = user.settings.optDouble("verbrauch_derzeitiges_Fahrzeug", 5.0)
        * ("Diesel".equalsIgnoreCase(user.settings.optString("treibstoff_derzeitiges_Fahrzeug")) ? DIESEL_CO2 : PETROL_CO2);
    double carCo2 = rate > 0 ? rate * GRID_CO2_G_PER_KWH : car.getJSONObject("specs").getJSONObject("emissions").optDouble("co2_g_km", 0);
    double share = totalKm > 0 ? feasibleKm / totalKm : 1;
    double reduction = fuelCo2 > 0 ? share * (1 - carCo2 / fuelCo2) : 0;
    return new JSONObject().put("uuid_car", carUuid).put("Minderung_CO2", round(reduction, 3))
        .put("average_kWh_per_100_km", round(rate * 100, 2))
        .put("anzahl_tracks", tracks).put("anzahl_tracks_fahrbar", feasibleTracks)
        .put("anzahl_routen", routes.size()).put("anzahl_routen_fahrbar", feasibleRoutes)
        .put("distanz_km", round(totalKm, 1)).put("Strommix", "heute");
  }

  // ---- cars ----

  private static JSONObject car(String uuid) throws IOException, JSONException {
    JSONArray cars = new JSONArray(new String(Files.readAllBytes(new File(CARS).toPath()), StandardCharsets.UTF_8));
    for (int i = 0; i < cars.length(); i++) {
      if (cars.getJSONObject(i).optString("uuid").equals(uuid)) {
        return cars.getJSONObject(i);
      }
    }
    return null;
  }

  private static double capacity(JSONObject car) {
    JSONObject specs = car == null ? null : car.optJSONObject("specs");
    return specs == null ? 0 : specs.optDouble("battery_capacity", 0);
  }

  /** kWh per km, or 0 for an unknown car or one without electric range. */
  private static double kwhPerKm(JSONObject car) {
    JSONObject specs = car == null ? null : car.optJSONObject("specs");
    double range = specs == null ? 0 : specs.optDouble("range_electric", 0);
    return capacity(car) > 0 && range > 0 ? capacity(car) / range * CONSUMPTION_FACTOR : 0;
  }

  // ---- places ----

  private static JSONArray chargingStations(Map<String, String> q) throws Exception {
    double lat = Double.parseDouble(q.get("lat"));
    double lon = Double.parseDouble(q.get("lon"));
    double radius = q.containsKey("radius") ? Double.parseDouble(q.get("radius")) : 5000;
    JSONArray all = new JSONArray(new String(Files.readAllBytes(new File(STATIONS).toPath()), StandardCharsets.UTF_8));
    JSONArray result = new JSONArray();
    for (int i = 0; i < all.length(); i++) {
      JSONObject station = all.getJSONObject(i);
      double distance = haversine(lat, lon, station.getDouble("lat"), station.getDouble("lon"));
      if (distance <= radius) {
        result.put(new JSONObject(station.toString()).put("distance", Math.round(distance)));
      }
    }
    return result;
  }

  /** Road distance, travel time and the shares inside towns (io), outside (ao) and on motorways (bab). */
  private static JSONObject trackProperties(JSONObject in) throws JSONException {
    JSONObject start = in.getJSONObject("location_start");
    JSONObject dest = in.getJSONObject("location_dest");
    double meters = haversine(start.getDouble("lat"), start.getDouble("lon"), dest.getDouble("lat"), dest.getDouble("lon")) * DETOUR_FACTOR;
    double km = meters / 1000;
    double[] share = km < 5 ? new double[]{0.8, 0.2, 0} : km < 20 ? new double[]{0.4, 0.4, 0.2}
        : km < 60 ? new double[]{0.15, 0.6, 0.25} : new double[]{0.1, 0.25, 0.65};
    String preset = share[0] > 0.5 ? "io" : share[1] > 0.5 ? "ao" : share[2] > 0.5 ? "bab" : "gem";
    double hours = km * (share[0] / SPEED_IO + share[1] / SPEED_AO + share[2] / SPEED_BAB);
    return new JSONObject().put("distance", Math.round(meters)).put("travel_time", Math.round(hours * 3600))
        .put("road_types", new JSONObject().put("preset", preset).put("io", share[0]).put("ao", share[1]).put("bab", share[2]));
  }

  private static double pathLength(JSONArray points) {
    double meters = 0;
    for (int i = 1; i < points.length(); i++) {
      JSONObject a = points.optJSONObject(i - 1), b = points.optJSONObject(i);
      meters += haversine(a.optDouble("lat"), a.optDouble("lon"), b.optDouble("lat"), b.optDouble("lon"));
    }
    return meters;
  }

  private static double haversine(double lat1, double lon1, double lat2, double lon2) {
    double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
    double a = Math.pow(Math.sin(dLat / 2), 2)
        + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
    return 2 * 6371000 * Math.asin(Math.sqrt(a));
  }

  // ---- helpers ----

  private static JSONObject object(String body) throws JSONException {
    return body.trim().isEmpty() ? new JSONObject() : (JSONObject) new JSONTokener(body).nextValue();
  }

  private static double round(double value, int digits) {
    double factor = Math.pow(10, digits);
    return Math.round(value * factor) / factor;
  }

  /** "yyyy-MM-dd'T'HH:mm:ss'Z'" in UTC to milliseconds; 0 when it can't be read. */
  private static long parseUtc(String date) {
    DateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
    iso.setTimeZone(TimeZone.getTimeZone("UTC"));
    try {
      return iso.parse(date).getTime();
    } catch (ParseException e) {
      return 0;
    }
  }

  private static String formatBerlin(long millis) {
    DateFormat berlin = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
    berlin.setTimeZone(TimeZone.getTimeZone("Europe/Berlin"));
    return berlin.format(new Date(millis));
  }

  private static DateFormat httpDate() {
    DateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
    format.setTimeZone(TimeZone.getTimeZone("GMT"));
    return format;
  }

  private static Map<String, String> query(String raw) throws IOException {
    Map<String, String> query = new HashMap<>();
    if (raw != null) {
      for (String pair : raw.split("&")) {
        int eq = pair.indexOf('=');
        String key = eq < 0 ? pair : pair.substring(0, eq);
        query.put(URLDecoder.decode(key, "UTF-8"), eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
      }
    }
    return query;
  }

  private static String readBody(HttpExchange ex) throws IOException {
    byte[] raw = readAll(ex.getRequestBody());
    if (raw.length > 0 && "gzip".equalsIgnoreCase(ex.getRequestHeaders().getFirst("Content-Encoding"))) {
      raw = readAll(new GZIPInputStream(new ByteArrayInputStream(raw)));
    }
    return new String(raw, StandardCharsets.UTF_8);
  }

  private static byte[] readAll(InputStream in) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] buffer = new byte[8192];
    for (int n; (n = in.read(buffer)) != -1; ) {
      out.write(buffer, 0, n);
    }
    return out.toByteArray();
  }

  /** A file with Last-Modified, 304 when If-Modified-Since is not older; the car list wrapped as data. */
  private static void sendFile(HttpExchange ex, File file, boolean carList) throws Exception {
    if (!file.isFile()) {
      throw new Fail(404, "Not found: " + file.getName());
    }
    long modified = file.lastModified() / 1000 * 1000;
    ex.getResponseHeaders().set("Last-Modified", httpDate().format(new Date(modified)));
    String since = ex.getRequestHeaders().getFirst("If-Modified-Since");
    if (since != null) {
      try {
        if (modified <= httpDate().parse(since).getTime()) {
          ex.sendResponseHeaders(304, -1);
          return;
        }
      } catch (ParseException ignored) {
        // An unreadable date asks for the whole file.
      }
    }
    byte[] bytes = Files.readAllBytes(file.toPath());
    if (carList) {
      JSONArray cars = new JSONArray(new String(bytes, StandardCharsets.UTF_8));
      send(ex, 200, new JSONObject().put("success", true).put("data", cars));
      return;
    }
    String name = file.getName().toLowerCase(Locale.ROOT);
    ex.getResponseHeaders().set("Content-Type", name.endsWith(".png") ? "image/png"
        : name.endsWith(".jpg") || name.endsWith(".jpeg") ? "image/jpeg" : "application/octet-stream");
    write(ex, 200, bytes);
  }

  private static void sendFailure(HttpExchange ex, int code, String message) throws IOException {
    try {
      send(ex, code, new JSONObject().put("success", false).put("message", message));
    } catch (JSONException e) {
      throw new IOException(e);
    }
  }

  private static void send(HttpExchange ex, int code, JSONObject json) throws IOException {
    ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
    write(ex, code, json.toString().getBytes(StandardCharsets.UTF_8));
  }

  private static void write(HttpExchange ex, int code, byte[] bytes) throws IOException {
    ex.sendResponseHeaders(code, bytes.length);
    try (OutputStream out = ex.getResponseBody()) {
      out.write(bytes);
    }
  }

  private static void log(String message) {
    System.out.println("Backend: " + message);
  }
}
