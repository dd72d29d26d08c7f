/*
 * Posts notifications to channel URLs and fetches OAuth tokens over one shared async HTTP client,
 * running each request through a retry executor. auth posts the client credentials as a form, and
 * AuthResponseHandler turns the reply into a WnsOAuthToken or an exception. The token is not kept,
 * so the caller must pass it to setAuthToken before send will make any request. send copies the
 * Message's type and optional values into X-WNS headers and posts its serialized body.
 * ResponseHandler then maps the status code to a Result or to an exception whose type decides
 * whether the attempt is retried.
 */
package net.torrevia.wns.server;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;
import com.nurkiewicz.asyncretry.AsyncRetryExecutor;
import com.nurkiewicz.asyncretry.RetryContext;
import com.nurkiewicz.asyncretry.RetryExecutor;
import com.nurkiewicz.asyncretry.function.RetryCallable;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeoutException;

import net.torrevia.wns.server.internal.WnsResponseHeader;
import net.torrevia.wns.server.messages.elements.WNSOAuthError;
import net.torrevia.wns.server.messages.elements.WnsOAuthToken;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.concurrent.FutureCallback;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.nio.client.CloseableHttpAsyncClient;
import org.apache.http.impl.nio.client.HttpAsyncClients;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class Sender {
	/**
	 * Shared by auth and send; started in the constructor and closed by stop.
	 */
	private final CloseableHttpAsyncClient client;
	private final RetryExecutor executor;
	private final RetryExecutor authExecutor;
	/**
	 * Single thread that schedules the retry delays of both executors.
	 */
	private final ScheduledExecutorService scheduler;

	private static final String SCOPE = "notify.windows.com";
  private static final String GRANT_TYPE_CLIENT_CREDENTIALS = "client_credentials";
  private static final String AUTHENTICATION_URI = "https://login.live.com/accesstoken.srf";

	private final String clientId;
	private final String clientSecret;

	/**
	 * Read afresh on each send attempt, so a token stored with setAuthToken applies to attempts
	 * started after it; auth never stores one itself.
	 */
	private WnsOAuthToken accessToken;

	private static void printResponse(HttpResponse response, String body) {
	    System.out.println("=========STATUS======");
	    System.out.println(response.getStatusLine());
	    System.out.println("=========HEADER======");
	    Header[] headers = response.getAllHeaders();
	    for(Header header : headers) {
	      System.out.println(header.getName()+":"+header.getValue());
	    }
	    System.out.println("=========BODY======");
	    System.out.println(body);
	    System.out.println("=========END=======");
	  }

	public Sender(String id, String secret) {
		// Defaults to 10 retries for sends.
		this(id, secret, 10);
	}

  @VisibleForTesting
	public Sender(String id, String secret, int retryCount) {
	  this.scheduler = Executors.newSingleThreadScheduledExecutor();
	  this.clientId = id;
	  this.clientSecret = secret;
	  // Caps the pool at 100 connections in all and 10 per route, so more concurrent sends to one
	  // host wait for a free connection.
	  this.client = HttpAsyncClients.custom().setMaxConnTotal(100).setMaxConnPerRoute(10).build();
	  // Retries token requests only on ServerFailedException: first delay about 10 ms, doubling
	  // each time, jittered, capped at 60 s, at most 5 retries; invalid_client, other 400 errors
	  // and IO failures fail at once.
	  this.authExecutor = new AsyncRetryExecutor(scheduler)
	    .retryOn(ServerFailedException.class)
	    .withExponentialBackoff(10, 2)
	    .withMaxRetries(5)
	    .withUniformJitter()
	    .withMaxDelay(60000);
	  // Delays start near 100 ms and double, e.g. 100, 200, 400, 800, 1600, 3200, then stay at the
	  // 4000 ms cap, each jittered, for up to retryCount retries.
	  this.executor = new AsyncRetryExecutor(scheduler)
	    .retryOn(ServerFailedException.class)
	    .retryOn(TimeoutException.class)
	    .retryOn(IOException.class)
	    .withExponentialBackoff(100, 2)
	    .withUniformJitter()
	    .withMaxDelay(4000)
	    .withMaxRetries(retryCount);
	  // The client must be started before auth or send can execute requests.
	  client.start();
	}

	public void setAuthToken(WnsOAuthToken token) {
	  this.accessToken = token;
	}

	public ListenableFuture<WnsOAuthToken> auth() {
    return this.auth(Sender.AUTHENTICATION_URI);
	}

  public ListenableFuture<WnsOAuthToken> auth(final String url) {
		// Each attempt calls this callable again and builds a fresh POST; the executor inspects
		// the exception on the returned future to decide whether to retry.
		return this.authExecutor.getFutureWithRetry(new RetryCallable<ListenableFuture<WnsOAuthToken>>() {
      @Override public ListenableFuture<WnsOAuthToken> call(RetryContext context) throws Exception {
        SettableFuture<WnsOAuthToken> future = SettableFuture.create();
        HttpPost request = new HttpPost(url);
        List <NameValuePair> urlParameters = new ArrayList<NameValuePair>();
        urlParameters.add(new BasicNameValuePair("grant_type", Sender.GRANT_TYPE_CLIENT_CREDENTIALS));
        urlParameters.add(new BasicNameValuePair("client_id", clientId));
        urlParameters.add(new BasicNameValuePair("client_secret", clientSecret));
        urlParameters.add(new BasicNameValuePair("scope", SCOPE));
        // Sends the four values as an application/x-www-form-urlencoded body.
        request.setEntity(new UrlEncodedFormEntity(urlParameters));
        // The handler completes the future later, on the client's I/O thread; the callable returns
        // it at once.
        client.execute(request, new AuthResponseHandler(future));
        return future;
      }
    });
	}

  public ListenableFuture<Result> send(final String url, final Message message) {
    return this.send(url, message, null);
  }

	public ListenableFuture<Result> send(final String url, final Message message, final Object requestContext) {
		// Without a stored token no request is made and the caller gets null instead of a future,
		// so callers must check for it.
		if (this.accessToken == null) {
      System.out.println("sucks!!!!!!!!!!!!");
			return null;
		}

		return executor.getFutureWithRetry(new RetryCallable<ListenableFuture<Result>>() {
			@Override
			public ListenableFuture<Result> call(RetryContext context) throws Exception {
				SettableFuture<Result> future = SettableFuture.create();
				HttpPost request = new HttpPost(url);
        // Headers
				request.setHeader("Authorization", "Bearer " + accessToken.access_token);
				// The message must have a type set; the typed builders always set one.
				request.setHeader("X-WNS-Type", message.getType().toString());

				// Each optional header is sent only when the builder set the matching value.
				if (message.getCachePolicy() != null)
				    request.setHeader("X-WNS-Cache-Policy", message.getCachePolicy().toString());
				if (message.getRequestForStatus() != null)
				    request.setHeader("X-WNS-RequestForStatus", message.getRequestForStatus().toString());
				if (message.getTag() != null)
				    request.setHeader("X-WNS-Tag", message.getTag().toString());
				if (message.getTtl() != null)
				    request.setHeader("X-WNS-TTL", message.getTtl().toString());
				if (message.getSuppressPopup() != null)
				    request.setHeader("X-WNS-SuppressPopup", message.getSuppressPopup().toString());
				if (message.getGroup() != null)
				    request.setHeader("X-WNS-Group", message.getGroup().toString());
				if (message.getMatch() != null)
				    request.setHeader("X-WNS-Match", message.getMatch().toString());

				StringEntity entity;

				// Raw payloads go as application/octet-stream, badge, tile and toast XML as
				// text/xml.
				if (message.getType() == Message.Type.RAW)
				    entity = new StringEntity(message.serialize(), ContentType.parse("application/octet-stream"));
				else
				    entity = new StringEntity(message.serialize(), ContentType.parse("text/xml"));

        request.setEntity(entity);
				client.execute(request, new ResponseHandler(future, requestContext));
				return future;
			}
		});
	}

	/**
	 * Closes the HTTP client first, then shuts the scheduler so it accepts no new retry delays.
	 */
	public void stop() throws IOException {
		client.close();
		scheduler.shutdown();
	}

	/**
	 * Maps a token-endpoint reply onto the auth future; only outcomes that end in
	 * ServerFailedException lead to another attempt.
	 */
	private static final class AuthResponseHandler implements FutureCallback<HttpResponse> {
    /**
     * Configured to ignore JSON fields that the token and error classes do not declare.
     */
    private final static ObjectMapper objectMapper = new ObjectMapper();

    static { objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false); }
    private final SettableFuture<WnsOAuthToken> future;

    public AuthResponseHandler(SettableFuture<WnsOAuthToken> future) {
      this.future = future;
    }

    @Override
    public void completed(HttpResponse result) {
      try {
        // The body is read for every status, since both the token and the error arrive as JSON in
        // it.
        String responseBody = EntityUtils.toString(result.getEntity());
        WnsResponseHeader responseHeader = new WnsResponseHeader(result);

        switch (result.getStatusLine().getStatusCode()) {
          case HttpStatus.SC_OK:
          case HttpStatus.SC_NO_CONTENT:
            this.future.set(this.parseResult(responseBody, responseHeader));
            break;
          case HttpStatus.SC_BAD_REQUEST:
            this.future.setException(this.parseError(responseBody, responseHeader));
            break;
          default:
            // Any other status, e.g. 500, becomes ServerFailedException and is retried.
            this.future.setException(new ServerFailedException("Bad status: " + result.getStatusLine().getStatusCode()));
        }
      }
      catch (IOException e) {
        // Body-reading or JSON errors fail the future directly and are not retried.
        this.future.setException(e);
      }
    }

    @Override
    public void failed(Exception ex) {
      this.future.setException(ex);
    }

    @Override
    public void cancelled() {
      // Cancellation is reported as ServerFailedException, so the auth executor tries again.
      this.future.setException(new ServerFailedException("Canceled!"));
    }

    private WnsOAuthToken parseResult(String body, WnsResponseHeader header) throws IOException {
      return objectMapper.readValue(body, WnsOAuthToken.class);
    }

    private Throwable parseError(String body, WnsResponseHeader header) throws IOException {
      WNSOAuthError error = objectMapper.readValue(body, WNSOAuthError.class);
      // Only invalid_client has its own type; every other error code becomes a plain Exception
      // with no message.
      switch (error.error) {
        case "invalid_client":
          return new InvalidClientException();
        default:
          return new Exception();
      }
    }
  }

  /**
   * Maps a notification-endpoint reply onto the send future: 200 and 204 give a Result, other
   * statuses an exception whose type decides whether the send executor retries.
   */
  private static final class ResponseHandler implements FutureCallback<HttpResponse> {
    private final static ObjectMapper objectMapper = new ObjectMapper();

    static { objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false); }
    private final SettableFuture<Result> future;
    private final Object requestContext;

    public ResponseHandler(SettableFuture<Result> future, Object requestContext) {
      this.future = future;
      this.requestContext = requestContext;
    }

    @Override
    public void completed(HttpResponse result) {
      try {
        String responseBody = EntityUtils.toString(result.getEntity());
        WnsResponseHeader responseHeader = new WnsResponseHeader(result);


        // Cases fall through; only the first exception set on the future takes effect.
        switch (result.getStatusLine().getStatusCode()) {
          case HttpStatus.SC_OK:
          case HttpStatus.SC_NO_CONTENT:
            // Returns immediately so no exception is set after the success value.
            this.future.set(this.parseResult(responseBody, responseHeader));
            return;
          case HttpStatus.SC_BAD_REQUEST:
            // Leaves the switch to reach the InvalidRequestException set below.
            break;
          case HttpStatus.SC_UNAUTHORIZED:
            // Not in the executor's retry list, so a 401 ends the send and the caller has to
            // obtain a new token.
            this.future.setException(new AuthenticationFailedException());
            return;
          case HttpStatus.SC_REQUEST_TOO_LONG:
            // An oversized payload is final, as resending the same body cannot succeed.
            this.future.setException(new InvalidRequestException());
          case HttpStatus.SC_GONE:
            // For 410 the later setException calls in the fall-through are ignored, so the outcome
            // is ChannelExpiredException, which is not retried.
            this.future.setException(new ChannelExpiredException(this.requestContext));
          case HttpStatus.SC_NOT_ACCEPTABLE:
          case HttpStatus.SC_METHOD_NOT_ALLOWED:
          case HttpStatus.SC_NOT_FOUND:
            // 404, 405 and 406 end with this retryable exception; the InvalidRequestException set
            // after the switch is then ignored.
            this.future.setException(new ServerFailedException("Channel not found"));
            break;
          default:
            // Any other status, e.g. 500 or 503, is retried with backoff up to retryCount times.
            this.future.setException(new ServerFailedException("Bad status: " + result.getStatusLine().getStatusCode()));
            return;
        }
        // Only a 400 reaches this with the future still open.
        this.future.setException(new InvalidRequestException());
      }
      catch (IOException e) {
        // An IOException while reading the body is retried, as IOException is in the executor's
        // list.
        this.future.setException(e);
      }
    }

    @Override
    public void failed(Exception ex) {
      // Transport failures arrive here; those that are IOExceptions or TimeoutExceptions are
      // retried.
      this.future.setException(ex);
    }

    @Override
    public void cancelled() {
      // Cancelling maps to ServerFailedException, so the send is attempted again.
      this.future.setException(new ServerFailedException("Canceled!"));
    }

    /**
     * The body is not used; a Result exposes only the response headers and the context.
     */
    private Result parseResult(String body, WnsResponseHeader header) throws IOException {
      return new Result(this.requestContext, header);
    }
  }
}
