/*
 * Manages the live socket for a PlugDJ instance: initialize asks the backend for a socket token,
 * and connect uses that token to bring the shared WebSocketClient to a connected state, then tells
 * the backend about it in the background. The manager's state is set from the token callback, so
 * it changes after initialize returns: to INITIALIZED on success, or to INIT_FAILED with the
 * failure recorded. It has no dependencies and allows retry.
 */
package com.evnelix.plugdj.manager;

import com.neovisionaries.ws.client.WebSocketException;
import com.evnelix.plugdj.PlugDJ;
import com.evnelix.plugdj.api.backend.BackendApi;
import com.evnelix.plugdj.api.websocket.WebSocketClient;
import com.evnelix.plugdj.backend.endpoint.AuthEndpoint;
import com.evnelix.plugdj.backend.endpoint.SocketEndpoint;
import com.evnelix.plugdj.utils.Callback;

import java.io.IOException;
import java.util.concurrent.ExecutorService;

public class SocketManager extends ManagerInitializer {

    /**
     * Backend proxy combining the auth and socket endpoints, created once from the shared backend
     * client in the constructor.
     */
    private SocketApi api;

    public SocketManager(PlugDJ plugDJ) {
        super(plugDJ);
        api = BackendApi.INSTANCE.getClient().create(SocketApi.class);
    }

    @Override
    public void initialize(ExecutorService executor) {
        // Runs asynchronously. A null token means fetchToken already records the request failure,
        // so only the state is set here.
        fetchToken((token) -> {
            if (token == null) {
                setState(State.INIT_FAILED);
            } else {
                try {
                    connect(token);
                } catch (IOException e) {
                    addFailure(e);
                    setState(State.INIT_FAILED);
                } catch (WebSocketException e) {
                    addFailure(e);
                    setState(State.INIT_FAILED);
                }
            }
        });
    }

    public void connect(String socketToken) throws WebSocketException, IOException {
        PlugDJ plugDJ = getPlugDJ();
        WebSocketClient socket = plugDJ.getWebSocket();
        PlugDJ.logInfo("Socket status: " + socket.getState().toString());
        // When already connected, nothing is opened and the state still becomes INITIALIZED. A
        // CONNECTING socket is dropped first, and its state is read again after the disconnect, so
        // it reconnects only if the client then reports RECONNECTING and otherwise takes the
        // fresh-connect path.
        if (socket.getState() != WebSocketClient.State.CONNECTED) {
            if (socket.getState() == WebSocketClient.State.CONNECTING)
                socket.disconnect();
            if (socket.getState() == WebSocketClient.State.RECONNECTING)
                socket.reconnect(socketToken);
            else {
                socket.connect(plugDJ.getSessionToken(), socketToken);
                socket.openSocket();
                // Tell the backend about the new connection off the calling thread
                PlugDJ.getExecutorService().execute(() -> {
                    try {
                        api.notifySocketConnected().execute();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                });
            }
        }
        setState(State.INITIALIZED);
    }

    public void disconnect() {
        if (getPlugDJ().getWebSocket().getState() != WebSocketClient.State.DISCONNECTED) {
            try {
                getPlugDJ().getWebSocket().disconnect();
            } catch (Exception e) {
                PlugDJ.logError(e);
            }
        }
    }

    @Override
    public Class<? extends ManagerInitializer>[] getDependencies() {
        return new Class[0];
    }

    @Override
    protected boolean allowsRetry() {
        return true;
    }

    public void fetchToken(Callback<String> result) {
        // On success the first element of the response data is passed on as the token. On failure
        // the callback gets null before the error is added, so initialize marks INIT_FAILED before
        // the failure is recorded.
        api.getToken().enqueue((call, response, model) -> result.call(model.data[0]), (e, call) -> {
            result.call(null);
            addFailure(e);
        });
    }

    interface SocketApi extends AuthEndpoint, SocketEndpoint {
    }
}
