/*
 * Starts a local HTTP server and a fresh Sender for every test, then drives send and auth against
 * scripted replies. The tests check the headers and body that go out, how response headers come
 * back in a Result, and which statuses end in which exception. They also check how many requests
 * each call makes. With the third constructor argument of 2, a retried status is tried three times
 * in all. Both objects are shut down after each test, Sender first.
 */
package net.torrevia.wns.server;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.common.util.concurrent.ListenableFuture;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutionException;
import java.util.stream.Collectors;

import net.torrevia.wns.server.messages.elements.WnsOAuthToken;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Runs Sender against a server on 127.0.0.1 that answers each request with the next scripted
 * reply, the last one again once the script runs out.
 */
class SenderTest {
  /**
   * Headers that only the builder's with* options set. Their order matches the expected values in
   * the toast check, and a raw message built without options must send none of them.
   */
  private static final String[] SHARED_HEADERS = {"X-WNS-Cache-Policy", "X-WNS-RequestForStatus",
      "X-WNS-Tag", "X-WNS-TTL", "X-WNS-SuppressPopup", "X-WNS-Group", "X-WNS-Match"};

  record Reply(int status, String body, Map<String, String> headers) {}

  record Request(Headers headers, String body) {}

  /**
   * Concurrent because the server's handler thread polls while the test thread adds and clears.
   */
  private final ConcurrentLinkedQueue<Reply> replies = new ConcurrentLinkedQueue<>();
  /**
   * The handler thread appends and the test thread reads, so access is synchronized.
   */
  private final List<Request> requests = Collections.synchronizedList(new ArrayList<>());
  private HttpServer server;
  private Sender sender;

  @BeforeEach
  void start() throws Exception {
    // Port 0 lets the system choose a free port; url() reads it back from the server.
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", exchange -> {
      // The request is recorded before a reply is chosen, so every attempt, retries included,
      // shows up in requests.
      requests.add(new Request(exchange.getRequestHeaders(),
          new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
      // A reply is removed only while more than one remains. After script(503) then script(200),
      // the first request gets 503 and every later one gets 200. Each test must script at least
      // one reply before any request, since peek on an empty queue gives null.
      Reply reply = replies.size() > 1 ? replies.poll() : replies.peek();
      reply.headers().forEach(exchange.getResponseHeaders()::set);
      byte[] body = reply.body().getBytes(StandardCharsets.UTF_8);
      // For HttpServer, -1 means no body; 0 would mean a chunked body of unknown length.
      exchange.sendResponseHeaders(reply.status(), body.length == 0 ? -1 : body.length);
      exchange.getResponseBody().write(body);
      exchange.close();
    });
    server.start();
    sender = new Sender("app-id", "app-secret", 2);
  }

  @AfterEach
  void stop() throws Exception {
    sender.stop();
    server.stop(0);
  }

  private String url(String path) {
    return "http://127.0.0.1:" + server.getAddress().getPort() + path;
  }

  private void script(int status, String body, String... headers) {
    Map<String, String> map = new LinkedHashMap<>();
    // Arguments come as alternating name and value pairs; an odd count throws here.
    for (int i = 0; i < headers.length; i += 2) {
      map.put(headers[i], headers[i + 1]);
    }
    replies.add(new Reply(status, body, map));
  }

  private void setToken() {
    WnsOAuthToken token = new WnsOAuthToken();
    token.access_token = "tok-1";
    sender.setAuthToken(token);
  }

  private static Throwable failure(ListenableFuture<?> future) {
    // Waits at most 20 seconds and unwraps the ExecutionException, so callers see the exception
    // the Sender set on the future.
    return assertThrows(ExecutionException.class, () -> future.get(20, SECONDS)).getCause();
  }

  private ListenableFuture<Result> sendRaw(Object context) {
    return sender.send(url("/channel/1"), Message.newRawBuilder().withData("payload").build(), context);
  }

  @Test
  void sendCarriesTokenTypeAndSetHeadersAndReadsTheResult() throws Exception {
    script(200, "", "X-WNS-Status", "received", "X-WNS-Msg-ID", "msg-1",
        "X-WNS-DeviceConnectionStatus", "connected", "X-WNS-Debug-Trace", "trace-1");
    // Before any token is set, send returns null instead of a future and makes no request, so the
    // toast below is request 0.
    assertNull(sender.send(url("/channel/1"), Message.newRawBuilder().withData("x").build()));
    setToken();

    Message toast = Message.newToastBuilder()
        .withVisual(MessageTest.visual("ToastText01", "Hi"))
        .withCachePolicy(true)
        .withStatusRequest(true)
        .withTag("tag-1")
        .withTtl(60)
        .withSurpressPopup(true)
        .withGroup("group-1")
        .withMatch("type:wns/toast")
        .build();
    Result result = sender.send(url("/channel/1"), toast, "context-1").get(20, SECONDS);
    Headers sent = requests.get(0).headers();
    assertEquals("Bearer tok-1", sent.getFirst("Authorization"));
    assertEquals("wns/toast", sent.getFirst("X-WNS-Type"));
    assertEquals("text/xml", sent.getFirst("Content-Type"));
    // Cache policy true goes out as "cache", the status request and suppress popup as "true", and
    // the TTL 60 as "60".
    assertEquals(List.of("cache", "true", "tag-1", "60", "true", "group-1", "type:wns/toast"),
        Arrays.stream(SHARED_HEADERS).map(sent::getFirst).collect(Collectors.toList()));
    assertEquals(toast.getBody(), requests.get(0).body());
    assertEquals("received", result.getStatus());
    assertEquals("msg-1", result.getMessageId());
    assertEquals("connected", result.getDeviceStatus());
    assertEquals("trace-1", result.getDebugTrace());
    assertEquals("context-1", result.getContext());
    assertTrue(result.isSuccess());

    // A null context is accepted.
    sendRaw(null).get(20, SECONDS);
    Request raw = requests.get(1);
    assertEquals("wns/raw", raw.headers().getFirst("X-WNS-Type"));
    assertEquals("application/octet-stream", raw.headers().getFirst("Content-Type"));
    assertEquals("payload", raw.body());
    for (String header : SHARED_HEADERS) {
      assertNull(raw.headers().getFirst(header), header);
    }
  }

  @Test
  void authReadsTheTokenRefusesABadClientAndRetriesAServerError() throws Exception {
    script(200, "{\"access_token\":\"tok-9\",\"token_type\":\"bearer\",\"expires_in\":86400}");
    // The extra fields token_type and expires_in in the JSON don't stop the token from being read.
    assertEquals("tok-9", sender.auth(url("/accesstoken.srf")).get(20, SECONDS).access_token);
    assertEquals("grant_type=client_credentials&client_id=app-id&client_secret=app-secret"
        + "&scope=notify.windows.com", requests.get(0).body());

    replies.clear();
    script(400, "{\"error\":\"invalid_client\"}");
    // A 400 with invalid_client fails at once. The count of 4 below is one token request, one
    // refused request (so no retry), and two for the 503 followed by 200.
    assertInstanceOf(InvalidClientException.class, failure(sender.auth(url("/accesstoken.srf"))));

    replies.clear();
    script(503, "");
    script(200, "{\"access_token\":\"tok-10\"}");
    assertEquals("tok-10", sender.auth(url("/accesstoken.srf")).get(20, SECONDS).access_token);
    assertEquals(4, requests.size());
  }

  @Test
  void sendMapsFinalStatusesToExceptions() throws Exception {
    setToken();
    script(400, "");
    // A 400 and a 413 both map to InvalidRequestException.
    assertInstanceOf(InvalidRequestException.class, failure(sendRaw(null)));

    replies.clear();
    script(401, "");
    assertInstanceOf(AuthenticationFailedException.class, failure(sendRaw(null)));

    replies.clear();
    script(410, "");
    Object context = new Object();
    Throwable gone = failure(sendRaw(context));
    // The expired-channel exception carries the same context object that was passed to send.
    assertSame(context, assertInstanceOf(ChannelExpiredException.class, gone).getContext());

    replies.clear();
    script(413, "");
    assertInstanceOf(InvalidRequestException.class, failure(sendRaw(null)));
    // One request per status shows that none of these four statuses is retried.
    assertEquals(4, requests.size());
  }

  @Test
  void sendRetriesNotFoundAndServerErrors() throws Exception {
    setToken();
    for (int status : new int[] {404, 500}) {
      replies.clear();
      requests.clear();
      script(status, "");
      // 404 and 500 are retried until attempts run out, then fail with ServerFailedException after
      // three requests.
      assertInstanceOf(ServerFailedException.class, failure(sendRaw(null)));
      assertEquals(3, requests.size(), "attempts for " + status);
    }

    replies.clear();
    script(503, "");
    script(200, "", "X-WNS-Status", "received");
    // A 503 followed by a 200 succeeds on the retry.
    assertTrue(sendRaw(null).get(20, SECONDS).isSuccess());
  }

  @Test
  void stopEndsTheSendersThreads() throws Exception {
    // The scheduler starts its thread on the first retry, after this snapshot.
    Set<Thread> before = Set.copyOf(Thread.getAllStackTraces().keySet());
    script(503, "");
    script(200, "{\"access_token\":\"tok-2\"}");
    // The 503 forces one retry, which starts the scheduler's thread before stop() is called.
    sender.auth(url("/accesstoken.srf")).get(20, SECONDS);
    sender.stop();

    Set<Thread> left = Set.of();
    // Polls up to 100 times at 50 ms, about 5 seconds, because threads may end shortly after
    // stop() returns.
    for (int i = 0; i < 100; i++) {
      left = Thread.getAllStackTraces().keySet().stream()
          .filter(t -> !before.contains(t) && t.isAlive() && !t.isDaemon())
          .collect(Collectors.toSet());
      if (left.isEmpty()) {
        break;
      }
      Thread.sleep(50);
    }
    assertTrue(left.isEmpty(), "still running after stop(): " + left);
  }
}
