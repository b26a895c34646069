/*
 * Brings up the PlugDJ managers that implement ManagerInitializer in dependency order on a thread
 * pool, and fetches version and session data from the backend. init holds a static lock and polls
 * the selected managers every 100 ms. On each pass it starts any uninitialized manager whose
 * dependencies are ready, drops managers that reached INITIALIZED, and stops once one reports
 * INIT_FAILED. Each started manager is given a pending task that, when run, removes it from the
 * list and notifies both listeners. After a successful run over all managers, repeat calls skip
 * the work for 7000 ms while the websocket stays connected.
 */
package com.evnelix.plugdj.manager;

import com.evnelix.plugdj.PlugDJ;
import com.evnelix.plugdj.api.backend.BackendApi;
import com.evnelix.plugdj.api.backend.model.InitArrayModel;
import com.evnelix.plugdj.api.model.PDJInit;
import com.evnelix.plugdj.api.model.PDJVersion;
import com.evnelix.plugdj.api.websocket.WebSocketClient;
import com.evnelix.plugdj.backend.endpoint.AssetEndpoint;
import com.evnelix.plugdj.backend.endpoint.AuthEndpoint;
import com.evnelix.plugdj.backend.endpoint.SessionEndpoint;
import com.evnelix.plugdj.backend.endpoint.UserEndpoint;
import com.evnelix.plugdj.utils.Callback;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import xyz.pelvitro.dhttp.Response;
import xyz.pelvitro.dhttp.exception.UnauthorizedException;

@SuppressWarnings("unchecked")
public class InitManager extends AbstractPlugDJManager {

    /**
     * The lock is static, so init calls are serialized across every InitManager instance in the
     * process, not just within one.
     */
    private static final Object lock = new Object();

    private InitEndpoint endpoint;
    /**
     * lastInitTime and initialized together gate the early return in init.
     */
    private long lastInitTime;
    private boolean initialized;

    public InitManager(PlugDJ plugDJ) {
        super(plugDJ);
        endpoint = BackendApi.INSTANCE.getClient().create(InitEndpoint.class);
        lastInitTime = 0;
        initialized = false;
    }

    /**
     * Zeroing lastInitTime makes the next init skip the shortcut, because the current time minus 0
     * exceeds 7000 ms even though initialized stays true.
     */
    public void reset() {
        lastInitTime = 0;
    }

    /**
     * A null array matches any manager. Otherwise a manager matches only on its exact runtime
     * class, so a subclass of a listed class is not selected, and an empty array matches nothing.
     */
    private boolean isInClassList(AbstractPlugDJManager m, Class<? extends ManagerInitializer>... clazzes) {
        if (clazzes != null) {
            for (Class clazz : clazzes) {
                if (m.getClass() == clazz) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    /**
     * Returns a set, so the order of getManagers is not kept.
     */
    private Collection<ManagerInitializer> getInitializers(Class<? extends ManagerInitializer>... initializers) {
        Set<ManagerInitializer> list = new HashSet<>();

        for (AbstractPlugDJManager manager : getPlugDJ().getManagers()) {
            if (manager instanceof ManagerInitializer && isInClassList(manager, initializers))
                list.add((ManagerInitializer) manager);
        }

        return list;
    }

    /**
     * Readiness is the dependency's own isInitialized answer, looked up by class through the
     * PlugDJ instance.
     */
    private boolean isReady(Class<? extends ManagerInitializer> m) {
        PlugDJ.logDebug("Check if ready: " + m.getSimpleName());
        ManagerInitializer manager = getPlugDJ().getManager(m);
        return manager.isInitialized();
    }

    /**
     * A manager with no dependencies is always ready. A single dependency that is not ready holds
     * it back until a later polling pass.
     */
    private boolean dependenciesReady(ManagerInitializer manager) {
        for (Class<? extends ManagerInitializer> d : manager.getDependencies()) {
            if (!isReady(d)) {
                return false;
            }
        }

        return true;
    }

    /**
     * A null initializers array selects every manager. Every failure ends in initListener.onInitError,
     * including InitializationFailedException. initListener must be non-null, because onDone is
     * called on it directly. managerListener fires once for each manager that reaches INITIALIZED.
     */
    public void init(boolean force, final InitListener initListener, Class<? extends ManagerInitializer>[] initializers, final ManagerListener managerListener) {
        try {
            synchronized (lock) {
                PlugDJ.logDebug("InitManager:init()");

                final long start = System.currentTimeMillis();
                final PlugDJ pdj = getPlugDJ();

                // do not reauthenticate or reconnect to the websocket if
                // previous init was less than 7000 ms ago
                if (initialized) {
                    // was a previous init ok?
                    if (System.currentTimeMillis() - lastInitTime < 7000) {
                        // A recent init alone is not enough: if the socket is no longer connected,
                        // the full init runs again.
                        if (pdj.getWebSocket().getState() == WebSocketClient.State.CONNECTED) {
                            PlugDJ.logDebug("No need to init again! Previous init was less than 5000 ms ago!");
                            initListener.onDone();
                            return;
                        }
                    }
                }

                // A CopyOnWriteArrayList lets pending tasks remove entries from worker threads
                // while the polling loop reads the list.
                Collection<ManagerInitializer> initList = new CopyOnWriteArrayList<>(getInitializers(initializers));


                // force resets the selected managers first, so even INITIALIZED ones are started
                // again instead of being dropped on the first pass.
                if (force) {
                    // lets set the state to uninitialized
                    for (ManagerInitializer manager : initList) {
                        manager.setState(ManagerInitializer.State.UNINITIALIZED);
                    }
                }

                // check for initializers that allow retrying
                for (ManagerInitializer manager : initList) {
                    // Failed managers and managers that allow retry are reset on every call. Other
                    // INITIALIZED managers are removed on the first pass without restarting.
                    if (manager.getState() == ManagerInitializer.State.INIT_FAILED || manager.allowsRetry()) {
                        manager.setState(ManagerInitializer.State.UNINITIALIZED);
                    }
                }

                // start initializing while we have some manager init objects to initialize

                final Object removeLock = new Object();

                // A new pool is created for each call and sized to the processor count. initialize
                // also receives it, so managers can queue more work on it.
                ExecutorService executor = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors());
                AtomicBoolean failed = new AtomicBoolean(false);
                try {

                    // The loop has no time limit: it keeps polling as long as a started manager
                    // stays INITIALIZING or its dependencies stay unready.
                    while (!initList.isEmpty() && !failed.get()) {

                        // Iterating over a HashSet copy keeps each pass stable while pending tasks
                        // remove entries concurrently.
                        for (final ManagerInitializer initManager : new HashSet<>(initList)) {
                            // if this was failed we break immediately
                            if (initManager.getState() == ManagerInitializer.State.INIT_FAILED) {
                                // The break only ends this pass; the while condition then sees
                                // failed and exits.
                                failed.set(true);
                                break;
                            }

                            // we need to check if the initializer is fully initialized
                            // this means that he finished his pending tasks
                            if (initManager.getState() == ManagerInitializer.State.INITIALIZED) {
                                // remove immediately from init list, as no need to handle it anymore
                                synchronized (removeLock) {
                                    initList.remove(initManager);
                                }
                                // managerListener is called without a null check, so it must be
                                // non-null.
                                managerListener.onManagerEvent(initManager);
                                continue;
                            }

                            // dependencies need to be ready in order for us to initialize us
                            if (dependenciesReady(initManager)) {
                                // only start initializers that have not been started yet
                                if (initManager.getState() == ManagerInitializer.State.UNINITIALIZED) {

                                    // notify the listener before starting this initializer
                                    notifyInitialized(initListener, initManager);

                                    // lets set the state to initializing right away
                                    initManager.setState(ManagerInitializer.State.INITIALIZING);

                                    // set pending task
                                    initManager.setPendingTask(() -> {
                                        // remove immediately from init list, as no need to handle it anymore
                                        synchronized (removeLock) {
                                            initList.remove(initManager);
                                        }

                                        // notify that this manager has been initialized
                                        managerListener.onManagerEvent(initManager);

                                        // An exception from onInitialized is printed and dropped,
                                        // so the manager still counts as done.
                                        try {
                                            // notify initialized
                                            notifyInitialized(initListener, initManager);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }

                                    });

                                    // initialize runs on the pool. Any exception it throws is
                                    // recorded as a failure and sets INIT_FAILED, which the next
                                    // polling pass detects.
                                    executor.execute(() -> {
                                        try {
                                            initManager.initialize(executor);
                                        } catch (Exception e) {
                                            initManager.addFailure(e);
                                            initManager.setState(ManagerInitializer.State.INIT_FAILED);
                                        }
                                    });
                                }
                            }

                        }


                        // Progress depends on state changes made by worker threads, which show up
                        // only on the next pass 100 ms later.
                        Thread.sleep(100);
                    }
                } catch (Exception ex) {
                    // On an exception, such as an interrupt during the sleep, the pool is stopped
                    // and the exception goes to the outer catch, which reports it through
                    // onInitError.
                    executor.shutdownNow();
                    throw ex;
                }

                // shutdownNow interrupts any tasks still running, and awaitTermination then blocks
                // until they end, with no practical limit.
                executor.shutdownNow();
                executor.awaitTermination(Long.MAX_VALUE, TimeUnit.MILLISECONDS);



                if (failed.get()) {
                    PlugDJ.logDebug("PDJ Init Failed!");
                    // The selection is resolved again so failures are collected from every
                    // selected manager, not only the one that ended the loop.
                    for (ManagerInitializer initializer : getInitializers(initializers)) {
                        for (Exception error : initializer.getFailures()) {
                            // An UnauthorizedException is not logged; it calls pdj.onStarted
                            // instead, and init still fails afterwards.
                            if (error instanceof UnauthorizedException) {
                                pdj.onStarted();
                                continue;
                            }
                            PlugDJ.logError(error);
                        }
                    }


                    try {
                        // A failed disconnect is only logged, so the exception below is still
                        // thrown.
                        pdj.<SocketManager>getManager(SocketManager.class).disconnect();
                    } catch (Exception e) {
                        PlugDJ.logError(e);
                    }


                    // This is thrown inside the try block, so the outer catch hands it to
                    // initListener.onInitError.
                    throw new InitializationFailedException("Initialization of " + Arrays.toString(initializers) + " have failed!");
                }



                PlugDJ.logDebug("Initialized !");
                PlugDJ.logDebug("Init in: " + (System.currentTimeMillis() - start) + "ms.");
                PlugDJ.logDebug("Initialized modules: " + Arrays.toString(initializers));

                lastInitTime = System.currentTimeMillis();
                // Only a run over every manager (null selection) arms the 7000 ms shortcut; a
                // partial run clears it.
                initialized = initializers == null;
                initListener.onDone();

            }
        } catch (Exception e) {
            PlugDJ.logDebug("INIT FAILED!");
            initListener.onInitError(e);
        }

    }

    /**
     * Unlike onDone in init, this tolerates a null initListener.
     */
    private void notifyInitialized(InitListener initListener, ManagerInitializer manager) {
        if (initListener != null) {
            initListener.onInitialized(getPlugDJ(), manager);
        }
    }

    /**
     * Combines the auth, user and session endpoint interfaces so a single create call yields an
     * implementation of all three.
     */
    interface InitEndpoint extends AuthEndpoint, UserEndpoint, SessionEndpoint {}

    /**
     * Makes backend requests outside the init loop through an AssetEndpoint created by the shared
     * BackendApi client.
     */
    public static class SessionHelper {
        private AssetEndpoint endpoint;

        public SessionHelper() {
            this.endpoint = BackendApi.INSTANCE.getClient().create(AssetEndpoint.class);
        }

        /**
         * Picks the first version whose platform matches targetPlatform ignoring case, and passes
         * null to onVersion if none matches. onVersion and transport errors are delivered on the
         * main thread, but a failure while reading the response calls onError on the callback's
         * own thread.
         */
        public void fetchVersion(String targetPlatform, Callback<PDJVersion> onVersion, Callback<Exception> onError) {
            endpoint.getVersions().enqueue((call, response, data) -> {
                try {
                    PDJVersion version = null;
                    for (PDJVersion pdjVersion : (PDJVersion[]) data.data) {
                        if (pdjVersion.getPlatform().equalsIgnoreCase(targetPlatform)) {
                            version = pdjVersion;
                            break;
                        }
                    }

                    final PDJVersion finVersion = version;
                    PlugDJ.runOnMainThread(() -> onVersion.call(finVersion));
                } catch (Exception e) {
                    onError.call(e);
                }
            }, (exception, call) -> PlugDJ.runOnMainThread(() -> onError.call(exception)));
        }

        /***
         *
         * @param cookie Session cookie, or null to request a new one
         */
        public void fetchSession(String cookie, SessionCallback callback) {
            PlugDJ.logDebug("Session Cookie: " + (cookie != null ? "present" : "none"));
            // The request runs synchronously on the shared executor, and every result reaches the
            // callback from that worker thread.
            PlugDJ.getExecutorService().execute(() -> {
                try {
                    if (cookie != null) {
                        // The cookie is set as a header on the shared client, not on this request
                        // alone.
                        BackendApi.INSTANCE.getClient().addHeader("Cookie", cookie);
                    }

                    Response<InitArrayModel> sy = endpoint.getInit().execute();
                    InitArrayModel signal = sy.getBody();


                    // Only the first element of the returned data array is used.
                    PDJInit pdjInit = signal.data[0];


                    if (cookie == null) {
                        // With no cookie supplied, the session cookie is read from the Set-Cookie
                        // headers and stored on the client before onCookie reports it.
                        String newCookie = extractSessionCookie(sy.getRawResponse().getHeaders().get("Set-Cookie"));
                        PlugDJ.logDebug("new session cookie: " + (newCookie != null ? "received" : "none"));
                        BackendApi.INSTANCE.getClient().addHeader("Cookie", newCookie);
                        callback.onCookie(newCookie);

                    }
                    Date date = pdjInit.getTime();
                    PlugDJ.logDebug("init csrf: " + (pdjInit.getCsrf() != null ? "received" : "none"));
                    // serverTime is given as epoch milliseconds from Date.getTime. An IOException
                    // from onInitData lands in the catch below.
                    callback.onInitData(pdjInit.getCsrf(), pdjInit.getWebSocketAddress().toString(), date.getTime());
                } catch (Exception e) {
                    // Any exception on this path, including one thrown by a callback, is reported
                    // through onSessionError.
                    callback.onSessionError(e);
                }
            });
        }

        /**
         * Returns the part before the first semicolon of the first header starting with "session".
         * For example, "session=abc; Path=/" gives "session=abc". Returns null when no header
         * matches.
         */
        private static String extractSessionCookie(List<String> list) {
            for (String s : list) {
                if (s.startsWith("session")) {
                    return s.split(";")[0];
                }
            }

            return null;
        }

    }


    public interface InitListener {
        public void onInitialized(PlugDJ plugDJ, ManagerInitializer manager);

        public void onInitError(Exception exception);

        public void onDone();
    }

    public interface SessionCallback {
        public void onCookie(String cookie);

        public void onInitData(String csrf, String socketAddress, long serverTime) throws IOException;

        public void onSessionError(Exception exception);
    }



    /**
     * The exception is unchecked, so init can throw it from inside its try block without a throws
     * clause.
     */
    public static class InitializationFailedException extends RuntimeException {

        public InitializationFailedException(String detailMessage) {
            super(detailMessage);
        }
    }

}
