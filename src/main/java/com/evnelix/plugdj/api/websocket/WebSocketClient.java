/*
 * Keeps one websocket connection open, authenticates it, and passes incoming room and dashboard
 * messages to registered event handlers. connect builds the socket and refills a static registry
 * that maps each handler's EventConfig annotation to that handler. openSocket or reconnect then
 * starts the connection, and the listener sends the auth message once connected and feeds text
 * frames to handleMessage. handleMessage filters by room slug, finds the handler by event name,
 * and either runs it or queues the raw payload while the room state is missing or not ready;
 * processPendingMessages replays that queue. The state field decides whether send writes and
 * whether a drop is reported.
 */
package com.evnelix.plugdj.api.websocket;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.neovisionaries.ws.client.WebSocket;
import com.neovisionaries.ws.client.WebSocketAdapter;
import com.neovisionaries.ws.client.WebSocketException;
import com.neovisionaries.ws.client.WebSocketFactory;
import com.neovisionaries.ws.client.WebSocketFrame;
import com.evnelix.plugdj.PlugDJ;
import com.evnelix.plugdj.api.appevents.BooleanEvent;
import com.evnelix.plugdj.api.appevents.WebSocketConnectedEvent;
import com.evnelix.plugdj.api.events.AckEvent;
import com.evnelix.plugdj.api.events.AdvanceEvent;
import com.evnelix.plugdj.api.events.BanEvent;
import com.evnelix.plugdj.api.events.ChatDeleteEvent;
import com.evnelix.plugdj.api.events.ChatEvent;
import com.evnelix.plugdj.api.events.DjListCycleEvent;
import com.evnelix.plugdj.api.events.DjListLockedEvent;
import com.evnelix.plugdj.api.events.DjListUpdateEvent;
import com.evnelix.plugdj.api.events.FriendAcceptEvent;
import com.evnelix.plugdj.api.events.FriendRequestEvent;
import com.evnelix.plugdj.api.events.GrabEvent;
import com.evnelix.plugdj.api.events.KillSessionEvent;
import com.evnelix.plugdj.api.events.ModAddDJEvent;
import com.evnelix.plugdj.api.events.ModBanEvent;
import com.evnelix.plugdj.api.events.ModMoveDJEvent;
import com.evnelix.plugdj.api.events.ModMuteEvent;
import com.evnelix.plugdj.api.events.ModRemoveDJEvent;
import com.evnelix.plugdj.api.events.ModSkipEvent;
import com.evnelix.plugdj.api.events.ModStaffEvent;
import com.evnelix.plugdj.api.events.ModWaitListBanEvent;
import com.evnelix.plugdj.api.events.NameChangedEvent;
import com.evnelix.plugdj.api.events.NameChangedRoomEvent;
import com.evnelix.plugdj.api.events.PlaylistCycleEvent;
import com.evnelix.plugdj.api.events.PlugMaintenanceAlertEvent;
import com.evnelix.plugdj.api.events.PlugMaintenanceModeEvent;
import com.evnelix.plugdj.api.events.PlugMessageEvent;
import com.evnelix.plugdj.api.events.RoomDescriptionUpdateEvent;
import com.evnelix.plugdj.api.events.RoomMinLevelChatUpdateEvent;
import com.evnelix.plugdj.api.events.RoomNameUpdateEvent;
import com.evnelix.plugdj.api.events.RoomWelcomeUpdateEvent;
import com.evnelix.plugdj.api.events.SkipEvent;
import com.evnelix.plugdj.api.events.UserJoinEvent;
import com.evnelix.plugdj.api.events.UserLeaveEvent;
import com.evnelix.plugdj.api.events.UserUpdateEvent;
import com.evnelix.plugdj.api.events.VoteEvent;
import com.evnelix.plugdj.api.model.PDJRoomState;
import com.evnelix.plugdj.api.websocket.exception.EventConfigAnnotationIsMissing;
import com.evnelix.plugdj.api.websocket.model.EventConfig;
import com.evnelix.plugdj.api.websocket.model.EventHandler;
import com.evnelix.plugdj.api.websocket.model.RoomEvent;
import com.evnelix.plugdj.manager.RoomManager;
import com.evnelix.plugdj.utils.TextBuilder;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.SocketException;
import java.net.URI;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.json.JSONException;

/**
 * Low level socket implementation.
 */
@SuppressWarnings("ALL")
public class WebSocketClient {
  /**
   * Static registry shared by every instance and keyed by annotation instance, so registering a
   * handler whose annotation has equal member values replaces the earlier handler.
   */
  private static HashMap<EventConfig, EventHandler> eventListeners = new HashMap<>();
  private WebSocket socket;
  private String authToken;
  /**
   * Written both by callers and by the socket listener callbacks.
   */
  private State state = State.INIT;
  /**
   * Raw payloads held back until the room state is ready; a concurrent queue, so the socket
   * callback can add while processPendingMessages polls.
   */
  private Queue<String> pendingMessages = new ConcurrentLinkedQueue<>();
  /**
   * Weak reference so this client does not keep PlugDJ alive; onDisconnected skips reporting once
   * it has been cleared.
   */
  private WeakReference<PlugDJ> plugDJRef;

  public WebSocketClient(PlugDJ plugDJ) {
    this.plugDJRef = new WeakReference<>(plugDJ);
  }

  public static void registerEvent(EventHandler eventHandler) {
    Class c = eventHandler.getClass();
    // Handlers without the annotation are rejected with an unchecked exception, because the
    // annotation is the registry key.
    if (!c.isAnnotationPresent(EventConfig.class)) {
      throw new EventConfigAnnotationIsMissing("EventConfig is missing in class that you " +
          "are trying to register: " + c.getName());
    }
    EventConfig annotation = (EventConfig) c.getAnnotation(EventConfig.class);
    eventListeners.put(annotation, eventHandler);
  }

  public static EventConfig findEventConfig(String eventName) {
    // Linear, case-insensitive scan on registrationStatus; if two configs share a name, HashMap
    // iteration order decides which one wins, and no match returns null.
    for (EventConfig eventConfig : eventListeners.keySet()) {
      if (eventConfig.registrationStatus().equalsIgnoreCase(eventName)) {
        return eventConfig;
      }
    }
    return null;
  }

  /**
   * Returns null for a null or unregistered config, which handleMessage treats as an unsupported
   * event.
   */
  public static EventHandler getEventHandler(EventConfig eventConfig) {
    return eventListeners.get(eventConfig);
  }

  public void send(String message) {
    // Writing is also allowed while connecting or reconnecting, because onConnected sends the auth
    // message before state becomes CONNECTED; in any other state the message is dropped and only
    // logged.
    if (this.getState() == State.CONNECTED || this.getState() == State.CONNECTING || this.getState() == State.RECONNECTING) {
      this.socket.sendText(message);
      // the auth message carries the token, so it is not written to the log
      PlugDJ.logInfo("Sent: " + (message != null && message.startsWith("{\"a\":\"auth\"") ? "auth message" : message));
    } else
      PlugDJ.logDebug("I'm disconnected from the socket... so I can't do that!");

  }

  public void setState(State state) {
    this.state = state;
  }


  public void connect(String uri, String authToken) throws IOException {
    this.authToken = authToken;

    // Clearing first makes the registry hold exactly this list after each connect, for all
    // instances.
    eventListeners.clear();
    registerEvent(new AckEvent());
    registerEvent(new PlugMaintenanceModeEvent());
    registerEvent(new PlugMessageEvent());
    registerEvent(new KillSessionEvent());
    registerEvent(new PlugMaintenanceAlertEvent());
    registerEvent(new UserJoinEvent());
    registerEvent(new UserLeaveEvent());
    registerEvent(new UserUpdateEvent());
    registerEvent(new ChatEvent());
    registerEvent(new ChatDeleteEvent());
    registerEvent(new AdvanceEvent());
    registerEvent(new VoteEvent());
    registerEvent(new GrabEvent());
    registerEvent(new DjListUpdateEvent());
    registerEvent(new DjListLockedEvent());
    registerEvent(new DjListCycleEvent());
    registerEvent(new ModStaffEvent());
    registerEvent(new SkipEvent());
    registerEvent(new ModSkipEvent());
    registerEvent(new PlaylistCycleEvent());
    registerEvent(new BanEvent());
    registerEvent(new FriendRequestEvent());
    registerEvent(new FriendAcceptEvent());
    registerEvent(new ModWaitListBanEvent());
    registerEvent(new ModBanEvent());
    registerEvent(new ModMuteEvent());
    registerEvent(new ModMoveDJEvent());
    registerEvent(new ModAddDJEvent());
    registerEvent(new ModRemoveDJEvent());
    registerEvent(new RoomNameUpdateEvent());
    registerEvent(new RoomDescriptionUpdateEvent());
    registerEvent(new RoomWelcomeUpdateEvent());
    registerEvent(new RoomMinLevelChatUpdateEvent());
    registerEvent(new NameChangedEvent());
    registerEvent(new NameChangedRoomEvent());


    // Back to INIT, so send drops messages until openSocket or reconnect changes the state.
    state = State.INIT;
    PlugDJ.logDebug("URI: " + uri);
    // The socket is only configured here; nothing connects until openSocket or reconnect.
    this.socket = new WebSocketFactory()
        .setConnectionTimeout(10000) // connection timeout in milliseconds
        .createSocket(URI.create(uri))
        .addExtension("permessage-deflate")
        .addHeader("Cache-Control", "no-cache")
        .addHeader("Accept-Encoding", "gzip, deflate, sdch")
        .addHeader("Origin", "plug.dj-app://android")
        .addHeader("User-Agent", "Mozilla/5.0 (X11; Linux i586; rv:31.0) Gecko/20100101 Firefox/31.0");


    this.socket.addListener(new WebSocketAdapter() {
      @Override
      public void onConnected(WebSocket websocket, Map<String, List<String>> headers) throws SocketException {
        // SO_TIMEOUT of 30000 ms makes a read that waits that long without data fail with a
        // timeout.
        websocket.getSocket().setKeepAlive(true);
        websocket.getSocket().setSoTimeout(30000);

        // Whole seconds since the epoch, truncated: for example, 5999 ms becomes 5.
        int currentTimeInSeconds = (int) (System.currentTimeMillis() / 1000);
        send(new TextBuilder("{\"a\":\"auth\",\"p\":\"").append(WebSocketClient.this.authToken)
            .append("\",\"t\":").append(currentTimeInSeconds)
            .append("}")
            .toString());
        PlugDJ.logInfo("Auth token sent!");
        // Set only after the auth message has been written.
        state = State.CONNECTED;
        PlugDJ.logInfo("Connected");

        // Published on the main thread so that connection listeners never run on the socket's
        // callback thread.
        PlugDJ.runOnMainThread(() -> plugDJRef.get().getConnectionManager().publish(new WebSocketConnectedEvent()));
      }

      @Override
      public void onDisconnected(WebSocket websocket, WebSocketFrame serverCloseFrame, WebSocketFrame clientCloseFrame, boolean closedByServer) {
        PlugDJ.logInfo("Disconnected with socket! by server? " + closedByServer);
        PlugDJ plugDJ = plugDJRef.get();
        // Only disconnect() sets DISCONNECTED, so a deliberate close is not reported; any other
        // drop switches to RECONNECTING and publishes a BooleanEvent carrying closedByServer.
        if (state != State.DISCONNECTED && plugDJ != null) {
          state = State.RECONNECTING;
          PlugDJ.logDebug("Disconnect event sent");
          PlugDJ.runOnMainThread(() -> plugDJ.getConnectionManager().publish(new BooleanEvent(closedByServer)));
        }
      }

      @Override
      public void onTextMessage(WebSocket websocket, String payload) {
        try {
          // A bare "h" frame, in any case, is only logged and never parsed.
          if (!payload.equalsIgnoreCase("h")) {
            handleMessage(payload);
          } else {
            PlugDJ.logInfo("h <- plug.dj");
          }
        } catch (Exception e) {
          PlugDJ.logError("Something went wrong while handling message: " + payload, e);
        }
      }

      @Override
      public void onError(WebSocket websocket, WebSocketException cause) {
        PlugDJ.logError("Unexpected websocket error", cause);
      }


    });

  }

  public void openSocket() throws WebSocketException {
    // Set before connecting, so the auth send in onConnected passes the state check in send.
    state = State.CONNECTING;
    socket.connect();
    PlugDJ.logInfo("Connecting with socket.");
  }

  public void reconnect(String authToken) throws WebSocketException, IOException {
    this.authToken = authToken;
    state = State.RECONNECTING;
    // Builds a fresh socket with the same settings and listeners and a 2000 ms connection timeout,
    // since the old instance cannot be connected again.
    this.socket = socket.recreate(2000);
    socket.connect();
    PlugDJ.logInfo("Reconnecting with socket.");
  }

  public void disconnect() {
    // Set before closing so that onDisconnected sees DISCONNECTED and publishes no reconnect
    // event.
    state = State.DISCONNECTED;
    if (this.socket != null) {
      socket.disconnect();
    }
    PlugDJ.logInfo("Disconnected from socket.");
  }

  /**
   * Runs a payload through the same slug filter, lookup and queuing as a received frame; any
   * exception is printed rather than thrown.
   */
  public void injectFakeMessage(String message) {
    try {
      PlugDJ.logDebug("Sending fake message: " + message);
      handleMessage(message);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  private void handleMessage(String payload) throws JSONException {
    // Expects a JSON array whose first element is an object with "a" (event name), "s" (room slug)
    // and an optional "p" (data); any further elements are ignored.
    JsonObject jsonObject = PlugDJ.gson.fromJson(payload, JsonArray.class).get(0).getAsJsonObject();

    String eventName = jsonObject.get("a").getAsString();
    String roomSlug = jsonObject.get("s").getAsString();
    RoomManager roomManager = plugDJRef.get().getRoomManager();
    // On the dashboard the current slug is empty, so in effect only "dashboard" messages pass the
    // check below.
    String currentRoomSlug = roomManager.getState() != RoomManager.State.DASHBOARD ?
        roomManager.getRoom().getSlug() : "";

    if (roomSlug.equalsIgnoreCase("dashboard") || roomSlug.equalsIgnoreCase(currentRoomSlug)) {
      // An unknown name gives a null config and therefore a null handler, which leads to the
      // unsupported branch.
      EventConfig eventConfig = WebSocketClient.findEventConfig(eventName);
      EventHandler eventHandler = WebSocketClient.getEventHandler(eventConfig);

      String data = null;
      // "p" becomes a string: a primitive gives its text and an array or object gives its JSON
      // text, so 5 gives "5" and [1,2] gives "[1,2]"; without "p", data stays null.
      if (jsonObject.has("p")) {
        if (jsonObject.get("p").isJsonPrimitive()) {
          data = "" + jsonObject.get("p").getAsString();
        } else if (jsonObject.get("p").isJsonArray()) {
          data = jsonObject.get("p").getAsJsonArray().toString();
        } else {
          data = jsonObject.get("p").getAsJsonObject().toString();
        }
      }

      if (eventHandler != null) {
        PDJRoomState roomState = roomManager.getRoomState();
        // Queued when the handler needs a room and none exists yet, or when a room state exists
        // but is not ready; handledWithoutRoom events run with a null room state.
        if (!eventConfig.handledWithoutRoom() && roomState == null) {
            PlugDJ.logDebug("adding event to queue");
            pendingMessages.add(payload);
        } else if (roomState != null && !roomState.isReady()) {
          PlugDJ.logDebug("adding event to queue");
          pendingMessages.add(payload);
        } else {
          // Here enabled only decides whether the event is logged; the handler runs either way.
          if (eventConfig.enabled()) {
            PlugDJ.logDebug("Handling event " + eventName + " with data: " + "(" + data + "), source: " + roomSlug);
          }
          // RoomEvent handlers receive the current room state as well as the data.
          if (eventHandler instanceof RoomEvent) {
            ((RoomEvent) eventHandler).handle(plugDJRef.get(), roomState, data);
          } else {
            eventHandler.handle(plugDJRef.get(), data);
          }
        }
      } else {
        PlugDJ.logInfo("Unsupported event: " + eventName + ", source: " + roomSlug + ", data: " + data);
      }


    } else {
      PlugDJ.logInfo("Ignoring packet " + eventName + " from " + roomSlug + "!");
    }
  }

  /**
   * Each payload goes back through handleMessage, so the readiness checks apply again; a failing
   * payload is printed and the rest continue. Only the payloads queued before the call are taken,
   * so one that is queued again (room still not ready) waits for the next call.
   */
  public void processPendingMessages() {
    // The isEmpty check ends the loop early if the queue runs dry before the snapshot count is
    // used up.
    for (int i = pendingMessages.size(); i > 0 && !pendingMessages.isEmpty(); i--) {
      try {
        handleMessage(pendingMessages.poll());
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  public State getState() {
    return state;
  }

  /**
   * Lifecycle of the connection: INIT after connect, CONNECTING or RECONNECTING while opening,
   * CONNECTED after auth, DISCONNECTED only after disconnect().
   */
  public enum State {
    INIT, CONNECTING, RECONNECTING, CONNECTED, DISCONNECTED
  }


}
