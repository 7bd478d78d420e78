/*
 * Runs Server's requests against a JDK HttpServer on loopback and checks the callbacks that reach
 * the engine through ShadowVelviviaLib. serve() registers a handler per path that records each
 * request in seen and answers with a status or with one of the DROP, HOLD, CUT and STALL
 * behaviours, so tests can count attempts and inspect what was sent. Requests run on other
 * threads, so each test waits with waitFor until the expected callbacks appear, then checks them
 * by context, the last argument of each call. A latch keeps held handlers waiting until the test
 * ends.
 */
package com.velvivia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;
import com.velvivia.engine.ShadowVelviviaLib;
import com.velvivia.server.Server;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The server jobs the engine runs through Server, against a small HTTP server on loopback.
 */
public class ServerTest extends GameHarness
{
	/**
	 * Answers for serve(): close the exchange without answering, or hold it until the test ends;
	 * send half the body and then cut the connection; or hold only the first request, answering
	 * later ones with 200 and the body.
	 */
	private static final int DROP = 0, HOLD = -1, CUT = -2, STALL = -3;

	/**
	 * A new Server for each test; startServer sets up its platform before any request is made.
	 */
	private final Server server = new Server();
	/**
	 * Per-path request records, written from handler threads and read by the test thread, hence
	 * the concurrent map and list.
	 */
	private final Map<String, List<Seen>> seen = new ConcurrentHashMap<>();
	/**
	 * Held and stalled handlers wait on this; it is released only in stopServer.
	 */
	private final CountDownLatch release = new CountDownLatch(1);
	/**
	 * A cached pool gives each request its own thread, so a held request does not block the
	 * others.
	 */
	private final ExecutorService pool = Executors.newCachedThreadPool();
	private HttpServer http;

	/** One request the HTTP server received. */
	private static class Seen
	{
		final String method;
		final Headers headers;
		final byte[] body;

		Seen(String method, Headers headers, byte[] body)
		{
			this.method = method;
			this.headers = headers;
			this.body = body;
		}
	}

	@Before
	public void startServer() throws Exception
	{
		server.TaServer_InitialisePlatform(4);
		Server.TaServer_SetUserAgent(null);
		// Port 0 lets the system pick a free port; a backlog of 0 takes the default.
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		http.setExecutor(pool);
		http.start();
	}

	@After
	public void stopServer()
	{
		// Released first, so any held handler returns before the server stops.
		release.countDown();
		http.stop(0);
		pool.shutdownNow();
	}

	/** Answers every request to path with status and body (or as DROP / HOLD); returns its URL. */
	private String serve(String path, int status, byte[] body)
	{
		http.createContext(path, exchange -> {
			// The request is recorded before it is answered, so hits already counts it when the
			// STALL check on the next line runs.
			seen.computeIfAbsent(path, p -> new CopyOnWriteArrayList<>()).add(new Seen(exchange.getRequestMethod(), exchange.getRequestHeaders(), exchange.getRequestBody().readAllBytes()));
			// STALL holds only the first request: on it hits is 1, on a retry it is 2 and the
			// answer becomes 200.
			int answer = status == STALL && hits(path) > 1 ? 200 : status;
			if (answer == CUT)
			{
				// A length of 0 starts a chunked body; half is sent, and the thrown exception
				// makes the server drop the connection without ending the body.
				exchange.sendResponseHeaders(200, 0);
				exchange.getResponseBody().write(body, 0, body.length / 2);
				exchange.getResponseBody().flush();
				throw new IOException("connection cut");
			}
			if (answer == HOLD || answer == STALL)
				try { release.await(); } catch (InterruptedException e) { }
			// DROP, HOLD and a first STALL request all send nothing here, so closing leaves the
			// client with a connection that ended without an answer.
			if (answer > 0)
			{
				// -1 tells the server there is no body; otherwise the exact length is sent.
				exchange.sendResponseHeaders(answer, body.length == 0 ? -1 : body.length);
				exchange.getResponseBody().write(body);
			}
			exchange.close();
		});
		return "http://127.0.0.1:" + http.getAddress().getPort() + path;
	}

	private int hits(String path)
	{
		// Zero for a path that has had no request.
		return seen.getOrDefault(path, List.of()).size();
	}

	private static byte[] bytes(String text)
	{
		return text.getBytes(StandardCharsets.UTF_8);
	}

	private static byte[] pattern(int length)
	{
		byte[] data = new byte[length];
		// Multiplying by 7 alone would repeat every 256 bytes, since 7 times 256 is a multiple of
		// 256; adding i / 256 shifts each block, so a chunk placed at the wrong offset shows up.
		// For i = 300: 2100 + 1 = 2101, stored as 53.
		for (int i = 0; i < length; i++)
			data[i] = (byte) (i * 7 + i / 256);
		return data;
	}

	/** The arguments of the one call of this name whose last argument is context. */
	private static List<Object> call(String name, int context)
	{
		// Context is compared as a boxed Integer; exactly one match is required, so a second
		// report for the same context fails.
		List<List<Object>> found = new ArrayList<>();
		for (ShadowVelviviaLib.Call call : ShadowVelviviaLib.calls(name))
			if (call.args[call.args.length - 1].equals(context))
				found.add(Arrays.asList(call.args));
		assertEquals(name + " for " + context, 1, found.size());
		return found.get(0);
	}

	private static void assertResponse(byte[] body, int context)
	{
		List<Object> args = call("ServerResponse", context);
		// ServerResponse carries the body and then its length.
		assertArrayEquals(body, (byte[]) args.get(0));
		assertEquals(body.length, args.get(1));
	}

	private static int count(String name)
	{
		return ShadowVelviviaLib.calls(name).size();
	}

	@Test
	public void getAnswersWithTheBodyOrTheStatusOnASlotAndUntracked() throws Exception
	{
		byte[] page = pattern(3000);
		String ok = serve("/page", 200, page), gone = serve("/gone", 404, new byte[0]);
		// Contexts 0 and 1 are slots and -1 is untracked; both kinds get the body or the status.
		server.TaServer_Get(ok, 0);
		server.TaServer_Get(ok, -1);
		server.TaServer_Get(gone, 1);
		server.TaServer_Get(gone, -1);
		// Two answers and two 404s are expected in all.
		waitFor(() -> count("ServerResponse") == 2 && count("ServerError") == 2);

		assertResponse(page, 0);
		assertResponse(page, -1);
		assertEquals(Arrays.asList(404, 1), call("ServerError", 1));
		assertEquals(Arrays.asList(404, -1), call("ServerError", -1));
		assertEquals("GET", seen.get("/page").get(0).method);
	}

	@Test
	public void postSendsTheBodyWithItsTypeLengthAndTheGamesUserAgent() throws Exception
	{
		startGame();
		byte[] form = bytes("name=bob&score=12"), blob = {0, 1, 2, (byte) 255, 7};
		// The first argument picks the content type: true sends form data, false raw bytes, as
		// assertSent checks.
		server.TaServer_Post(true, serve("/form", 200, bytes("saved")), form, form.length, 2);
		server.TaServer_Post(false, serve("/blob", 403, new byte[0]), blob, blob.length, -1);
		waitFor(() -> count("ServerResponse") == 1 && count("ServerError") == 1);

		assertResponse(bytes("saved"), 2);
		assertEquals(Arrays.asList(403, -1), call("ServerError", -1));
		assertSent(seen.get("/form"), "application/x-www-form-urlencoded", form);
		assertSent(seen.get("/blob"), "application/octet-stream", blob);
	}

	private static void assertSent(List<Seen> requests, String type, byte[] body)
	{
		assertEquals(1, requests.size());
		Seen request = requests.get(0);
		assertEquals("POST", request.method);
		assertEquals(type, request.headers.getFirst("Content-Type"));
		// Content-Length matches the body exactly, including the 255 byte in the binary body.
		assertEquals(String.valueOf(body.length), request.headers.getFirst("Content-Length"));
		// Each POST here carries the game's user agent string.
		assertEquals("True Skate Android", request.headers.getFirst("User-Agent"));
		assertArrayEquals(body, request.body);
	}

	@Test
	public void aRequestDroppedAtTheConnectionOrInItsAnswerIsTriedThreeTimesThenFails() throws Exception
	{
		byte[] form = bytes("a=1");
		// DROP closes each request unanswered and CUT breaks the answer midway; each counts as a
		// failure, is tried up to three times, and is then reported as 500.
		server.TaServer_Post(true, serve("/slot", DROP, null), form, form.length, 0);
		server.TaServer_Post(true, serve("/untracked", DROP, null), form, form.length, -1);
		server.TaServer_Get(serve("/get", DROP, null), 1);
		server.TaServer_Get(serve("/cut", CUT, pattern(3000)), 2);
		waitFor(() -> count("ServerError") == 4);

		assertEquals(Arrays.asList(500, 0), call("ServerError", 0));
		assertEquals(Arrays.asList(500, -1), call("ServerError", -1));
		assertEquals(Arrays.asList(500, 1), call("ServerError", 1));
		assertEquals(Arrays.asList(500, 2), call("ServerError", 2));
		assertEquals(0, count("ServerResponse"));
		// Three attempts for each POST and for the cut GET.
		assertEquals(3, hits("/slot"));
		assertEquals(3, hits("/untracked"));
		assertEquals(3, hits("/cut"));
		// the JDK itself resends a GET once when the connection closes before any answer
		assertEquals(3 * 2, hits("/get"));
	}

	@Test
	public void aFailureIsReportedOnceAndAPostThatTimesOutIsRetriedWithItsBody() throws Exception
	{
		// Opening and closing a socket leaves a loopback port with nothing listening, so the GET
		// fails at connect.
		ServerSocket nothing = new ServerSocket(0, 0, InetAddress.getLoopbackAddress());
		String unreachable = "http://127.0.0.1:" + nothing.getLocalPort() + "/";
		nothing.close();
		byte[] form = bytes("name=bob");
		server.TaServer_Get(unreachable, -1);
		// A DLC download whose answer is cut, and a POST whose first attempt is held past the
		// watchdog.
		server.TaServer_GetDLC(serve("/pack", CUT, pattern(2500)), bytes("pack=2"), 1);
		server.TaServer_Post(true, serve("/slow", STALL, bytes("saved in full")), form, form.length, 2);
		// past the 30 s that each watchdog waits
		Thread.sleep(31000);
		waitFor(() -> count("ServerResponse") == 1);

		assertEquals(Arrays.asList(500, -1), call("ServerError", -1));
		// The unreachable GET reports a single error in all, not one per attempt.
		assertEquals(1, count("ServerError"));
		// The cut DLC fails with one DlcError and never loads.
		assertEquals(Arrays.asList(1), call("DlcError", 1));
		assertEquals(0, count("DlcOnloaded"));
		assertResponse(bytes("saved in full"), 2);
		// The stalled first attempt is abandoned; the second, sent again as a POST with the same
		// body, gets the full answer.
		assertEquals(2, hits("/slow"));
		assertEquals("POST", seen.get("/slow").get(1).method);
		assertArrayEquals(form, seen.get("/slow").get(1).body);
	}

	@Test
	public void aCancelledSlotReportsAnErrorAndIsNotRetried() throws Exception
	{
		server.TaServer_Get(serve("/held", HOLD, null), 3);
		// Waits until the request is being held, so the cancel reaches a request in flight.
		waitFor(() -> hits("/held") == 1);
		// Cancelling slot 3 reports one 500 error for it and makes no second attempt.
		server.TaServer_CancelPost(3);
		waitFor(() -> count("ServerError") == 1);

		assertEquals(Arrays.asList(500, 3), call("ServerError", 3));
		assertEquals(1, hits("/held"));
	}

	@Test
	public void dlcStreamsItsBodyInChunksToTheSlotThenLoadsOrFailsOnce() throws Exception
	{
		byte[] request = bytes("pack=2");
		// A 404 on a DLC request reports DlcError; the record is then cleared so only the next
		// download is seen.
		server.TaServer_GetDLC(serve("/missing", 404, new byte[0]), request, 1);
		waitFor(() -> count("DlcError") == 1);
		ShadowVelviviaLib.clear();

		byte[] pack = pattern(2500);
		server.TaServer_GetDLC(serve("/pack", 200, pack), request, 2);
		waitFor(() -> count("DlcOnloaded") == 1);

		// The total size, 2500, is reported for slot 2 before the chunks.
		assertEquals(Arrays.asList(2, pack.length), Arrays.asList(ShadowVelviviaLib.calls("updateDlcTotalSize").get(0).args));
		List<ShadowVelviviaLib.Call> chunks = ShadowVelviviaLib.calls("updateDlcRecievedSize");
		// The 2500 bytes arrive in three or more chunks; each call gives the slot, a buffer and
		// how many of its bytes are valid.
		assertTrue(chunks.size() >= 3);
		ByteArrayOutputStream received = new ByteArrayOutputStream();
		for (ShadowVelviviaLib.Call chunk : chunks)
		{
			assertEquals(2, chunk.args[0]);
			// Only the first args[2] bytes of each buffer are taken, and rebuilt in order they
			// must equal the pack.
			received.write((byte[]) chunk.args[1], 0, (Integer) chunk.args[2]);
		}
		assertArrayEquals(pack, received.toByteArray());
		List<ShadowVelviviaLib.Call> all = ShadowVelviviaLib.calls();
		// DlcOnloaded is the very last call, after every chunk.
		assertEquals("DlcOnloaded(2)", all.get(all.size() - 1).toString());
		// nor has the failed download reported a second DlcError since
		assertEquals(0, count("DlcError"));
	}

	@Test
	public void purchaseVerificationReportsTheAnswersFieldsOrFails() throws Exception
	{
		byte[] receipt = bytes("receipt=r1");
		// A JSON answer gives IAPCheckSuccess with its fields in order and then the context, 4.
		server.TaServer_VerifyIAP(serve("/ok", 200, bytes("{\"platform\":2,\"gameId\":7,\"verified\":1,\"error\":3}")), receipt, 4);
		// An answer with status 200 that is not JSON fails the check, reporting only the context.
		server.TaServer_VerifyIAP(serve("/html", 200, bytes("<html>busy</html>")), receipt, 5);
		waitFor(() -> count("IAPCheckSuccess") == 1 && count("IAPCheckFail") == 1);

		assertEquals(Arrays.asList(2, 7, 1, 1, 3, 4), call("IAPCheckSuccess", 4));
		assertEquals(Arrays.asList(5), call("IAPCheckFail", 5));
	}
}
