/*
 * Tests Network's checked GET and POST helpers against HTTP servers, and its check of the network
 * type. The first test uses the harness's server to register, register again, log in and list
 * tracks. It then asserts which exception a bad token, a missing track or a mismatched data shape
 * raises. The second test starts its own local HttpServer, which replies with the status code
 * named in the request path, so codes 550 and 201 can be reached. The third test switches the
 * wifi_only preference and the shadowed active network and checks connectedToRightNetwork.
 */
package de.eltetia.myedrive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowNetworkInfo;

public class NetworkTest extends AppHarness {

  /**
   * The exception class must match exactly, so a subclass of the expected type fails the check.
   * The AssertionError from fail() is an Error, not an Exception, so the catch block does not
   * swallow it.
   */
  private static void assertThrows(Class<? extends Exception> expected, Callable<?> call) {
    try {
      call.call();
      fail("expected " + expected.getSimpleName());
    } catch (Exception e) {
      assertEquals(expected, e.getClass());
    }
  }

  @Test
  public void checksTurnServerAnswersIntoDataOrErrors() throws Exception {
    String body = new JSONObject().put("login_email", EMAIL).put("login_password", PASSWORD).toString();
    // The trailing argument names the data shape the caller expects. For a first registration the
    // helper returns an empty string.
    assertEquals("", Network.postWithChecks(Urls.register(), null, body, "empty"));
    // a refusal comes as success false
    try {
      // Sending the same body again makes the server refuse. The helper turns that refusal into an
      // IOException that carries the server's message text.
      Network.postWithChecks(Urls.register(), null, body, "empty");
      fail("registered twice");
    } catch (IOException e) {
      assertTrue(e.getMessage().contains("bereits registriert"));
    }
    // Without a shape argument, the raw data comes back: a JSON object whose token authorises the
    // later calls.
    String token = new JSONObject(Network.postWithChecks(Urls.login(), null, body)).getString("token");
    // A fresh account has no tracks, so the array check passes and yields "[]".
    assertEquals("[]", Network.getWithChecks(Urls.gpsTracks() + "?omit_points=1", token, "array"));

    assertThrows(UnauthorizedException.class, () -> Network.getWithChecks(Urls.gpsTracks(), "unbekannt", "array"));
    assertThrows(UnauthorizedException.class, () -> Network.postWithChecks(Urls.userSettings(), "unbekannt", "{}"));
    // This needs an exact match: a missing track raises a plain IOException, not the
    // UnauthorizedException subclass.
    assertThrows(IOException.class, () -> Network.getWithChecks(Urls.gpsTracks() + "?uuid=fehlt", token));
    // Asking for a shape the answer does not have raises IllegalArgumentException, not
    // IOException.
    assertThrows(IllegalArgumentException.class, () -> Network.getWithChecks(Urls.gpsTracks(), token, "empty"));
    assertThrows(IllegalArgumentException.class, () -> Network.postWithChecks(Urls.userSettings(), token, "{}", "list"));
  }

  @Test
  public void status550IsUnauthorizedAnd201IsSuccess() throws Exception {
    // the stand-in server never answers these codes: this one answers the code in the path
    HttpServer other = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    // Every path gets the same success body, and the path after the slash becomes the status, so
    // "/550" is answered with 550.
    other.createContext("/", exchange -> {
      byte[] answer = "{\"success\":true,\"data\":[1]}".getBytes();
      exchange.sendResponseHeaders(Integer.parseInt(exchange.getRequestURI().getPath().substring(1)), answer.length);
      try (OutputStream out = exchange.getResponseBody()) {
        out.write(answer);
      }
    });
    other.start();
    try {
      // The server was bound to port 0, so the port is read back from the live server.
      String base = "http://127.0.0.1:" + other.getAddress().getPort() + "/";
      assertThrows(UnauthorizedException.class, () -> Network.getWithChecks(base + "550", "t"));
      assertThrows(UnauthorizedException.class, () -> Network.postWithChecks(base + "550", "t", "{}"));
      // A status of 201 counts as success, and its data "[1]" passes the array check.
      assertEquals("[1]", Network.getWithChecks(base + "201", "t", "array"));
    } finally {
      // Stopping inside finally means a failed assertion still releases the port.
      other.stop(0);
    }
  }

  @Test
  public void wifiOnlySettingRefusesOtherNetworks() {
    ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
    // The shadow's initial active network passes until wifi_only is true. After that it is refused
    // until a connected TYPE_WIFI network is set.
    assertTrue(Network.connectedToRightNetwork(app));
    prefs.edit().putBoolean("wifi_only", true).commit();
    assertFalse(Network.connectedToRightNetwork(app));
    shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
        ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    assertTrue(Network.connectedToRightNetwork(app));
    // With no active network at all, the check fails.
    shadowOf(manager).setActiveNetworkInfo(null);
    assertFalse(Network.connectedToRightNetwork(app));
  }
}
