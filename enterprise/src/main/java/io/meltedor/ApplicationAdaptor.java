/*
 * Turns the server's stream lifecycle and error calls into webhook events, and keeps subscriber
 * records in the DataStore. Each notify, publish and error method passes a fixed action name and
 * an optional parameter map to sendWebHook. sendWebHook builds a JSON body and posts it
 * asynchronously to the listenerHookURL, which it reads from AppSettings at call time.
 * registerSubscriberToNode is the only method that touches the DataStore. The HttpClient and the
 * encoder-not-opened counter are shared by every call on one instance, and the counter is never
 * reset.
 */
package io.meltedor;

import io.meltedor.datastore.db.DataStore;
import io.meltedor.datastore.db.types.Subscriber;
import io.meltedor.enterprise.webrtc.WebRTCStreamInfoListener.ErrorCode;
import io.meltedor.settings.ServerSettings;
import io.meltedor.webrtc.datachannel.IDataChannelMessageSender;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.lang3.StringUtils;
import org.json.simple.JSONObject;
import org.red5.server.api.scope.IScope;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The application's side of its streams: it keeps their subscribers in the DataStore and tells
 * the stream events to the application's webhook (AppSettings' listenerHookURL).
 */
public class ApplicationAdaptor {

	private static final Logger logger = LoggerFactory.getLogger(ApplicationAdaptor.class);

	private final IScope scope;
	private final AppSettings appSettings;
	private final DataStore dataStore;
	private final ServerSettings serverSettings;
	/**
	 * One client serves every webhook of this adaptor; HttpClient supports concurrent sendAsync
	 * calls.
	 */
	private final HttpClient httpClient = HttpClient.newHttpClient();
	/**
	 * Atomic, so concurrent reports each get a distinct number: the first sends errorCount 1, the
	 * second 2.
	 */
	private final AtomicInteger encoderNotOpenedErrorCount = new AtomicInteger();

	public ApplicationAdaptor(IScope scope, AppSettings appSettings, DataStore dataStore, ServerSettings serverSettings) {
		this.scope = scope;
		this.appSettings = appSettings;
		this.dataStore = dataStore;
		this.serverSettings = serverSettings;
	}

	/**
	 * @return the application's scope
	 */
	public IScope getScope() {
		return scope;
	}

	public void notifyPlayerStarted(String streamId, List<String> subtrackIds, String subscriberId, String subscriberName,
			IDataChannelMessageSender dataChannelMessageSender, String viewerInfo) {
		// viewerInfo is wrapped only when non-null because Map.of rejects null values.
		sendWebHook(streamId, null, "playStarted", null, null, null, null, null, subscriberId, viewerInfo != null ? Map.of("viewerInfo", viewerInfo) : null);
	}

	public void notifyPlayerStopped(String streamId, List<String> subtrackIds, String subscriberId, String subscriberName,
			IDataChannelMessageSender dataChannelMessageSender, String viewerInfo) {
		sendWebHook(streamId, null, "playStopped", null, null, null, null, null, subscriberId, viewerInfo != null ? Map.of("viewerInfo", viewerInfo) : null);
	}

	/**
	 * Keeps the subscriber in the DataStore, adding it if it is not there yet, and marks it connected.
	 */
	public void registerSubscriberToNode(String streamId, String subscriberId, String subscriberName) {
		// An existing record is reused, so its connection events and bitrates survive a reconnect.
		// Only a new record gets the name, so a changed name on reconnect is not stored.
		Subscriber subscriber = dataStore.getSubscriber(streamId, subscriberId);
		if (subscriber == null) {
			subscriber = new Subscriber();
			subscriber.setSubscriberId(subscriberId);
			subscriber.setSubscriberName(subscriberName);
			logger.info("Subscriber:{} of stream:{} is registered to node:{}", subscriberId, streamId, serverSettings.getHostAddress());
		}
		subscriber.setConnected(true);
		// Written back even for an existing record, replacing the entry under the same id. A null
		// subscriberId makes getSubscriber return null and then fails here, because the per-stream
		// map is a ConcurrentHashMap, which rejects null keys.
		dataStore.addSubscriber(streamId, subscriber);
	}

	public void startPublish(String streamId, long absoluteStartTimeMs, String publishType, String subscriberId, String metadata) {
		logger.info("{} publish of stream:{} started at {}", publishType, streamId, absoluteStartTimeMs);
		// publishType must not be null, since Map.of rejects null values; absoluteStartTimeMs goes
		// only to the log.
		sendWebHook(streamId, null, "liveStreamStarted", null, null, null, null, metadata, subscriberId, Map.of("publishType", publishType));
	}

	public void closeBroadcast(String streamId, String subscriberId, String metadata) {
		logger.info("Broadcast of stream:{} is closed", streamId);
		sendWebHook(streamId, null, "liveStreamEnded", null, null, null, null, metadata, subscriberId, null);
	}

	public void incrementEncoderNotOpenedError(String streamId) {
		// The count covers every stream of this adaptor, not just streamId.
		int count = encoderNotOpenedErrorCount.incrementAndGet();
		sendWebHook(streamId, null, "encoderNotOpenedError", null, null, null, null, null, null, Map.of("errorCount", String.valueOf(count)));
	}

	public void encoderBlocked(String streamId, boolean blocked) {
		sendWebHook(streamId, null, "encoderBlocked", null, null, null, null, null, null, Map.of("blocked", String.valueOf(blocked)));
	}

	public void publishTimeoutError(String streamId, String subscriberId) {
		sendWebHook(streamId, null, "publishTimeoutError", null, null, null, null, null, subscriberId, null);
	}

	public void errorOccured(String streamId, String subscriberId, ErrorCode errorCode) {
		// A null errorCode throws here before anything is sent.
		sendWebHook(streamId, null, "errorOccured", null, null, null, null, null, subscriberId, Map.of("errorCode", errorCode.name()));
	}

	/**
	 * A player's message to a stream that another node of the cluster publishes; it goes to the
	 * webhook, the data base64-encoded when it is binary.
	 */
	public void notifyClusterPlayerMessageReceivedForVirtualStream(String streamId, byte[] data, boolean binary) {
		// Binary data is base64-encoded to fit in a JSON string, and text is decoded as UTF-8. For
		// example, bytes 0x68 0x69 give "hi" with binary false and "aGk=" with binary true.
		String text = binary ? Base64.getEncoder().encodeToString(data) : new String(data, StandardCharsets.UTF_8);
		sendWebHook(streamId, null, "playerMessageReceived", null, null, null, null, null, null, Map.of("data", text, "binary", String.valueOf(binary)));
	}

	/**
	 * POSTs the event, as a JSON object of its non-null fields, to the listenerHookURL; nothing
	 * is sent when none is set. The request is asynchronous; failures are logged.
	 */
	@SuppressWarnings("unchecked")
	public void sendWebHook(String streamId, String mainTrackId, String action, String streamName, String category,
			String vodName, String vodId, String metadata, String subscriberId, Map<String, String> parameters) {
		String url = appSettings.getListenerHookURL();
		// isBlank treats null, empty and whitespace-only values alike, so any of them disables the
		// webhook.
		if (StringUtils.isBlank(url)) {
			return;
		}
		JSONObject json = new JSONObject();
		// Key and value pairs; only non-null values are put, so absent fields are left out of the
		// JSON instead of sent as null. For example, closeBroadcast("s1", null, null) yields
		// action liveStreamEnded and streamId s1 only.
		String[][] fields = {{"action", action}, {"streamId", streamId}, {"mainTrackId", mainTrackId}, {"streamName", streamName},
				{"category", category}, {"vodName", vodName}, {"vodId", vodId}, {"metadata", metadata}, {"subscriberId", subscriberId}};
		for (String[] field : fields) {
			if (field[1] != null) {
				json.put(field[0], field[1]);
			}
		}
		if (parameters != null) {
			// Added after the fixed fields, so a parameter with a key such as "action" overwrites
			// the fixed value.
			json.putAll(parameters);
		}
		HttpRequest request = HttpRequest.newBuilder(URI.create(url)).header("Content-Type", "application/json")
				.POST(HttpRequest.BodyPublishers.ofString(json.toJSONString())).build();
		// sendAsync returns at once and the callback runs later, so send failures never reach the
		// caller; they are only logged.
		httpClient.sendAsync(request, HttpResponse.BodyHandlers.discarding()).whenComplete((response, error) -> {
			if (error != null) {
				logger.warn("Webhook {} for stream:{} could not be sent: {}", action, streamId, error.toString());
			}
			else if (response.statusCode() >= 300) {
				// Any status of 300 or above, redirects included, is logged as a failure; the body
				// is discarded either way.
				logger.warn("Webhook {} for stream:{} got status {}", action, streamId, response.statusCode());
			}
		});
	}
}
