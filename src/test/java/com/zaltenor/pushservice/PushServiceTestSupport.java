/*
 * Base class of the integration tests. It boots the application on a random port and, once per
 * JVM, launches stubs/StandInServer.java as a child java process on a free port. manager.url,
 * getui.host and secretKey point at that server before the context starts. A daemon thread reads
 * the child's output, queuing each printed push and releasing the startup wait on its listening
 * line. Helpers send plain HTTP to the application, publish to Redis topics and open SseStreams,
 * which each test records so that @AfterEach unregisters them.
 */
package com.zaltenor.pushservice;

import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.zaltenor.sse.eventbus.SseEventBus;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.redisson.api.RedissonClient;
import org.redisson.client.codec.StringCodec;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

/**
 * Runs the service on a random port against the Redis on localhost, with the stand-in manager and
 * push server of stubs/ started once and the pushes it prints collected.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
public abstract class PushServiceTestSupport {

	/**
	 * The same value goes to the child server and to the application's secretKey; QrLoginJobsTest
	 * changes the latter to make them disagree.
	 */
	static final String SECRET = "test-secret";
	/**
	 * Static because the child process outlives any single test class; pushes are queued in the
	 * order printed.
	 */
	static final BlockingQueue<String> pushes = new LinkedBlockingQueue<>();
	/**
	 * Pinned to HTTP/1.1 instead of the client's HTTP/2 default; one client for all requests.
	 */
	static final HttpClient http = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();
	/**
	 * Stays zero until the child server is launched, which is the start-once guard.
	 */
	static int standInPort;

	@LocalServerPort
	int port;

	@Autowired
	RedissonClient redissonClient;

	@Autowired
	SseEventBus eventBus;

	final List<SseStream> streams = new ArrayList<>();

	@DynamicPropertySource
	static synchronized void standIn(DynamicPropertyRegistry registry) throws Exception {
		if (standInPort == 0) {
			// Binding port 0 gets a free port from the OS; the socket is closed at once so the
			// child can bind that port.
			try (ServerSocket socket = new ServerSocket(0)) {
				standInPort = socket.getLocalPort();
			}
			// Runs the stub as a single-file source program with this JVM's java; tok2:2 and
			// tok3:3 tie those tokens to companies 2 and 3, and stderr is merged so it flows
			// through the reader too.
			Process process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/StandInServer.java",
					String.valueOf(standInPort), SECRET, "tok2:2", "tok3:3").redirectErrorStream(true).start();
			// Destroys the child when the test JVM exits.
			Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
			CountDownLatch listening = new CountDownLatch(1);
			daemon(() -> new BufferedReader(new InputStreamReader(process.getInputStream())).lines().forEach(line -> {
				if (line.startsWith("push ")) {
					// Drops the five characters of "push ", leaving the JSON body.
					pushes.add(line.substring(5));
				} else if (line.contains("listening")) {
					listening.countDown();
				}
			}));
			// Waits up to 30 seconds; on timeout it goes on without failing.
			listening.await(30, TimeUnit.SECONDS);
		}
		registry.add("manager.url", () -> "http://localhost:" + standInPort);
		// The application's push client posts to the stub's /getui path.
		registry.add("getui.host", () -> "http://localhost:" + standInPort + "/getui");
		registry.add("secretKey", () -> SECRET);
	}

	@AfterEach
	void unregisterStreams() throws Exception {
		for (SseStream stream : streams) {
			get("/client/v3/push/unregister/" + stream.deviceId);
		}
	}

	static void daemon(Runnable runnable) {
		Thread thread = new Thread(runnable);
		thread.setDaemon(true);
		thread.start();
	}

	String get(String path) throws Exception {
		// Returns the body whatever the HTTP status.
		return send(HttpRequest.newBuilder(uri(path)).GET(), null);
	}

	String send(HttpRequest.Builder request, String accessToken) throws Exception {
		if (accessToken != null) {
			// The JSON content type is set only along with a token.
			request.header("access-token", accessToken).header("Content-Type", "application/json");
		}
		return http.send(request.build(), HttpResponse.BodyHandlers.ofString()).body();
	}

	URI uri(String path) {
		return URI.create("http://localhost:" + port + path);
	}

	void publish(String channel, String message) {
		// StringCodec makes listeners get the message as plain text.
		redissonClient.getTopic(channel, StringCodec.INSTANCE).publish(message);
	}

	SseStream register(String deviceId) throws Exception {
		SseStream stream = new SseStream(deviceId);
		// Recorded so that @AfterEach unregisters it.
		streams.add(stream);
		return stream;
	}

	/**
	 * A device's event stream: the data of each event, in order.
	 */
	class SseStream {
		final String deviceId;
		/**
		 * The text after "data:" of each line, in arrival order.
		 */
		final BlockingQueue<String> data = new LinkedBlockingQueue<>();
		/**
		 * Released when the response body ends.
		 */
		final CountDownLatch ended = new CountDownLatch(1);

		SseStream(String deviceId) throws Exception {
			this.deviceId = deviceId;
			// the response headers only come with the first event: wait for the bus to hold the client
			http.sendAsync(HttpRequest.newBuilder(uri("/client/v3/push/register/" + deviceId)).GET().build(),
					HttpResponse.BodyHandlers.ofLines()).thenAccept(response -> daemon(() -> {
						// forEach blocks until the body ends, so it runs on its own daemon thread;
						// only data: lines are kept, minus their five-character prefix.
						response.body().filter(line -> line.startsWith("data:")).forEach(line -> data.add(line.substring(5)));
						ended.countDown();
					}));
			// Polls at most 100 × 50 ms = 5 seconds, and goes on without failing if the id never
			// shows up.
			for (int i = 0; i < 100 && !eventBus.getAllClientIds().contains(deviceId); i++) {
				Thread.sleep(50);
			}
		}

		String next() throws InterruptedException {
			// Waits up to 10 seconds, then fails the test.
			String next = data.poll(10, TimeUnit.SECONDS);
			assertNotNull(next, "no event reached " + deviceId);
			return next;
		}
	}
}
