/*
 * Provides the signaling environment that the webrtc tests build once per test and close
 * afterwards. The constructor starts a loopback HTTP receiver on a free port and points
 * AppSettings' hook URL at it. It then registers the scope, settings, data store and
 * ApplicationAdaptor in a Spring context and refreshes it. Handlers made by handler() write
 * through a proxied websocket session into sent, and webhook bodies land in hooks. sent(...) scans
 * the first list once; hook(...) polls the second, because webhooks arrive on the HTTP server's
 * thread.
 */
package io.meltedor.enterprise.webrtc;

import static org.junit.jupiter.api.Assertions.assertNotNull;

import io.meltedor.AppSettings;
import io.meltedor.ApplicationAdaptor;
import io.meltedor.datastore.db.DataStore;
import io.meltedor.settings.ServerSettings;

import com.sun.net.httpserver.HttpServer;

import jakarta.websocket.RemoteEndpoint;
import jakarta.websocket.Session;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;
import org.red5.server.api.scope.IScope;
import org.red5.server.api.scope.ScopeType;
import org.red5.server.scope.Scope;
import org.springframework.context.support.GenericApplicationContext;

/**
 * The host of the signaling side: the application's context, a websocket session double that
 * keeps the text sent on it, and a loopback HTTP server that receives the webhooks.
 */
class SignalingFixture implements AutoCloseable {

	final AppSettings appSettings = new AppSettings();
	final DataStore dataStore = new DataStore();
	final ServerSettings serverSettings = new ServerSettings();
	final GenericApplicationContext context = new GenericApplicationContext();
	/**
	 * A copy-on-write list lets the scans iterate while other threads append, without a
	 * ConcurrentModificationException.
	 */
	final List<String> sent = new CopyOnWriteArrayList<>();
	final Session session = session("s1", sent);
	private final List<JSONObject> hooks = new CopyOnWriteArrayList<>();
	private final HttpServer server;

	SignalingFixture() throws IOException {
		String loopback = InetAddress.getLoopbackAddress().getHostAddress();
		// Port 0 lets the system choose a free port, which is read back when the hook URL is
		// built.
		server = HttpServer.create(new InetSocketAddress(loopback, 0), 0);
		server.createContext("/hook", exchange -> {
			hooks.add(parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
			// A length of -1 answers 200 with no body.
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		server.start();
		appSettings.setListenerHookURL("http://" + loopback + ":" + server.getAddress().getPort() + "/hook");
		context.registerBean(IScope.class, () -> new Scope(null, ScopeType.APPLICATION, "live", false));
		context.registerBean(AppSettings.class, () -> appSettings);
		context.registerBean(DataStore.class, () -> dataStore);
		context.registerBean(ServerSettings.class, () -> serverSettings);
		// Registered by class, so the context creates the adaptor during refresh(). Refresh must
		// come after the four beans above are registered.
		context.registerBean(ApplicationAdaptor.class);
		context.refresh();
	}

	static Session session(String id, List<String> sent) {
		ClassLoader loader = SignalingFixture.class.getClassLoader();
		// This remote records only the strings passed to sendText, and every other call returns
		// null.
		Object basic = Proxy.newProxyInstance(loader, new Class<?>[] {RemoteEndpoint.Basic.class}, (proxy, method, args) -> {
			if (method.getName().equals("sendText")) {
				sent.add((String) args[0]);
			}
			return null;
		});
		// The session double answers its id, the recording remote and isOpen. Identity hashCode
		// and equals let it work as a map key. Any other method returns null.
		return (Session) Proxy.newProxyInstance(loader, new Class<?>[] {Session.class}, (proxy, method, args) -> switch (method.getName()) {
			case "getId" -> id;
			case "getBasicRemote" -> basic;
			case "isOpen" -> true;
			case "hashCode" -> System.identityHashCode(proxy);
			case "equals" -> proxy == args[0];
			default -> null;
		});
	}

	WebSocketEnterpriseHandler handler() {
		return new WebSocketEnterpriseHandler(context, session);
	}

	ApplicationAdaptor adaptor() {
		return context.getBean(ApplicationAdaptor.class);
	}

	/** The last message sent with the command ("error" ones by their reason) */
	JSONObject sent(String command) {
		JSONObject found = null;
		for (String text : sent) {
			JSONObject json = parse(text);
			// Later matches overwrite earlier ones, so the last message wins. An error is found by
			// its reason because its command is just "error".
			if (command.equals(json.get("command")) || command.equals(json.get("reason"))) {
				found = json;
			}
		}
		assertNotNull(found, command + " not sent in " + sent);
		return found;
	}

	/** The webhook of the action for the stream, waited for up to 5 s */
	JSONObject hook(String action, String streamId) throws InterruptedException {
		// 100 rounds at 50 ms give the 5 s limit. The first body that matches both action and
		// stream id is returned.
		for (int i = 0; i < 100; i++) {
			for (JSONObject json : hooks) {
				if (action.equals(json.get("action")) && Objects.equals(streamId, json.get("streamId"))) {
					return json;
				}
			}
			Thread.sleep(50);
		}
		throw new AssertionError(action + " webhook not received in " + hooks);
	}

	/** What the action logs to System.err (where slf4j-simple writes) */
	static String stderrOf(Runnable action) {
		// System.err is swapped only while the action runs. The finally block restores it even if
		// the action throws.
		PrintStream err = System.err;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setErr(new PrintStream(out, true, StandardCharsets.UTF_8));
		try {
			action.run();
		}
		finally {
			System.setErr(err);
		}
		return out.toString(StandardCharsets.UTF_8);
	}

	/**
	 * Wraps json-simple's checked ParseException with the offending text. The cast fails if the
	 * top-level value is not an object.
	 */
	static JSONObject parse(String text) {
		try {
			return (JSONObject) new JSONParser().parse(text);
		}
		catch (ParseException e) {
			throw new IllegalArgumentException(text, e);
		}
	}

	@Override
	public void close() {
		// stop(0) closes the receiver at once, without waiting for exchanges in progress.
		server.stop(0);
		context.close();
	}
}
