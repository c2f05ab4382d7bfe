/*
 * Sends JSON requests to the server through one shared OkHttpClient and checks network conditions
 * before use. post and get build and run raw requests. The WithChecks variants turn status codes
 * into exceptions and return the "data" member of a {"success": ..., "data": ...} reply. Every
 * request passes first through the gzip application interceptor, then through the API-key network
 * interceptor, which reads the static key set by init. init must therefore run before any request
 * that needs the X-api-key header. connectedToRightNetwork separately weighs the active connection
 * against the "wifi_only" preference.
 */
package de.eltetia.myedrive;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import okio.BufferedSink;
import okio.GzipSink;
import okio.Okio;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Network {

  /**
   * Stays empty until init runs; while it is empty, ApiKeyRequestInterceptor sends requests
   * without the key header.
   */
  private static String apiKey = "";

  /**
   * Application interceptors run before network interceptors, so bodies are gzipped before the key
   * header is added. As a network interceptor, the key interceptor also runs again on each network
   * attempt, such as a redirect.
   */
  private static OkHttpClient mClient = new OkHttpClient.Builder().connectTimeout(15, TimeUnit.SECONDS).readTimeout(30, TimeUnit.SECONDS).writeTimeout(30, TimeUnit.SECONDS).addInterceptor(
      new GzipRequestInterceptor()).addNetworkInterceptor(new ApiKeyRequestInterceptor()).build();

  public static void init(Context context) {
    apiKey = context.getResources().getString(R.string.apiKey);
  }

  /**
   * Returns false with no active network. With "wifi_only" set, a mobile-data connection also
   * gives false; any connected network passes when the preference is off or absent.
   */
  public static boolean connectedToRightNetwork(Context context) {
    SharedPreferences preferences = Helper.getSharedPreferences(context);
    boolean onlyWifi = preferences.getBoolean("wifi_only", false);

    ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo networkInfo = cm.getActiveNetworkInfo();

    boolean isConnected = networkInfo != null && networkInfo.isConnected();
    boolean isOnWifi = isConnected && networkInfo.getType() == ConnectivityManager.TYPE_WIFI;

    return isConnected && (!onlyWifi || isOnWifi);
  }


  public static OkHttpClient getOkHttpClient() {
    return mClient;
  }

  /**
   * The auth header is added only for a non-null, non-empty token. The caller owns the returned
   * Response and must close or fully read its body.
   */
  public static Response post(String url, String authToken, String json) throws IOException {
    RequestBody requestBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), json);

    Request.Builder builder = new Request.Builder().url(url).post(requestBody);
    if (authToken != null && !authToken.isEmpty()) {
      builder.addHeader("X-Auth-Token", authToken);
    }

    Request request = builder.build();
    return mClient.newCall(request).execute();
  }

  public static String postWithChecks(String url, String authToken, String json) throws IOException, UnauthorizedException {
    return postWithChecks(url, authToken, json, "object");
  }

  /**
   * Examples: {"success":true,"data":[1,2]} with "array" returns "[1,2]"; with "object",
   * getJSONObject throws JSONException, which is rethrown as IOException. A reply without
   * "success", or with it false, fails before targetType is checked.
   */
  public static String postWithChecks(String url, String authToken, String json, String targetType) throws IOException, UnauthorizedException {
    Response response = Network.post(url, authToken, json);

    // Unauthorized
    if (response.code() == 550 || response.code() == 401) {
      // Closing the unread body releases the connection before the exception leaves this method.
      response.body().close();
      throw new UnauthorizedException();
    }
    // Fehler. Es kommen nur 200 und 201 durch
    else if (response.code() != 200 && response.code() != 201) {
      response.body().close();
      throw new IOException("POST to " + url + " resulted in code " + response.code());
    } else {
      // Achtung: Bei Code 200 muss der Body IMMER ausgewertet werden, sonst haengt die Anfrage
      try {
        // string() reads the whole body and closes it, so the later throws need no separate close.
        String sData = response.body().string();
        JSONObject jsonObject = new JSONObject(sData);

        if (!jsonObject.optBoolean("success", false)) {
          String message = jsonObject.optString("message", "no message");
          throw new IOException("POST to " + url + " was not successfull. Message: " + message);
        }

        if (targetType.equals("empty")) {
          return "";
        } else if (targetType.equals("object")) {
          JSONObject data = jsonObject.getJSONObject("data");
          return data.toString();
        } else if (targetType.equals("array")) {
          JSONArray data = jsonObject.getJSONArray("data");
          return data.toString();
        } else {
          throw new IllegalArgumentException("Only 'object', 'array' and 'empty' are allowed for 'targetType'. But was: " + targetType);
        }
      } catch (JSONException e) {
        throw new IOException("Cannot parse JSON response from " + url, e);
      }
    }
  }

  /**
   * Unlike post, the token header is always set, so authToken must be non-null.
   */
  public static Response get(String url, String authToken) throws IOException {
    Request request = new Request.Builder().url(url).header("X-Auth-Token", authToken).get().build();
    return mClient.newCall(request).execute();
  }

  public static String getWithChecks(String url, String authToken) throws IOException, UnauthorizedException {
    return getWithChecks(url, authToken, "object");
  }

  /**
   * Mirrors postWithChecks but has no "empty" target, so a GET must return a data object or array.
   */
  public static String getWithChecks(String url, String authToken, String targetType) throws IOException, UnauthorizedException {
    Response response = Network.get(url, authToken);

    // Unauthorized
    if (response.code() == 550 || response.code() == 401) {
      response.body().close();
      throw new UnauthorizedException();
    }
    // Fehler. Es kommen nur 200 und 201 durch
    else if (response.code() != 200 && response.code() != 201) {
      response.body().close();
      throw new IOException("GET to " + url + " resulted in code " + response.code());
    } else {
      // Achtung: Bei Code 200 muss der Body IMMER ausgewertet werden, sonst haengt die Anfrage
      try {
        String sData = response.body().string();
        JSONObject jsonObject = new JSONObject(sData);

        if (!jsonObject.optBoolean("success", false)) {
          String message = jsonObject.optString("message", "no message");
          throw new IOException("POST to " + url + " was not successfull. Message: " + message);
        }

        if (targetType.equals("object")) {
          JSONObject data = jsonObject.getJSONObject("data");
          return data.toString();
        } else if (targetType.equals("array")) {
          JSONArray data = jsonObject.getJSONArray("data");
          return data.toString();
        } else {
          throw new IllegalArgumentException("Only 'object' or 'array' are allowed for 'targetType'. But was: " + targetType);

        }
      } catch (JSONException e) {
        throw new IOException("Cannot parse JSON response from " + url, e);
      }
    }
  }

  // Helper
  private static class LoggingInterceptor implements Interceptor {
    /**
     * Converts the elapsed nanoseconds to milliseconds; for example, 12,345,678 ns is logged as
     * "12.3ms".
     */
    @Override
    public Response intercept(Chain chain) throws IOException {
      Request request = chain.request();

      long t1 = System.nanoTime();

      Log.i("Interceptor", String.format("Sending request %s on %s%n%s", request.url(), chain.connection(), request.headers()));

      Response response = chain.proceed(request);

      long t2 = System.nanoTime();

      Log.i("Interceptor", String.format("Received response for %s in %.1fms%n%s", response.request().url(), (t2 - t1) / 1e6d, response.headers()));

      return response;
    }
  }

  private static class ApiKeyRequestInterceptor implements Interceptor {
    @Override
    public Response intercept(Chain chain) throws IOException {
      Request originalRequest = chain.request();
      // Omitting the header keeps requests working before init or when the resource holds no key.
      if(apiKey.isEmpty()){
        Log.w("Network","API Key not set. Header X-api-key will be omitted.");
        return chain.proceed(originalRequest);
      } else {
        Request requestWithApiKey = originalRequest.newBuilder()
                .header("X-api-key", apiKey)
                .build();
        return chain.proceed(requestWithApiKey);
      }
    }
  }

  private static class GzipRequestInterceptor implements Interceptor {
    @Override public Response intercept(Chain chain) throws IOException {
      Request originalRequest = chain.request();
      // GET requests have no body, and bodies that already declare an encoding are passed through,
      // so nothing is compressed twice.
      if (originalRequest.body() == null || originalRequest.header("Content-Encoding") != null) {
        return chain.proceed(originalRequest);
      }

      Request compressedRequest = originalRequest.newBuilder()
              .header("Content-Encoding", "gzip")
              .method(originalRequest.method(), gzip(originalRequest.body()))
              .build();
      return chain.proceed(compressedRequest);
    }

    private RequestBody gzip(final RequestBody body) {
      return new RequestBody() {
        @Override public MediaType contentType() {
          return body.contentType();
        }

        @Override public long contentLength() {
          // Returning -1 makes OkHttp send the body without a fixed Content-Length.
          return -1; // We don't know the compressed length in advance!
        }

        @Override public void writeTo(BufferedSink sink) throws IOException {
          BufferedSink gzipSink = Okio.buffer(new GzipSink(sink));
          body.writeTo(gzipSink);
          // Closing the gzip sink flushes the last compressed bytes and writes the gzip trailer;
          // without this the server gets a truncated stream.
          gzipSink.close();
        }
      };
    }
  }
}
