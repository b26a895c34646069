package com.evnelix.plugdj;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.evnelix.plugdj.api.model.PDJBanReason;
import com.evnelix.plugdj.api.model.PDJChatActionType;
import com.evnelix.plugdj.api.model.PDJMe;
import com.evnelix.plugdj.api.model.PDJMediaType;
import com.evnelix.plugdj.api.model.PDJMuteReason;
import com.evnelix.plugdj.api.model.PDJRoomRole;
import com.evnelix.plugdj.api.websocket.WebSocketClient;
import com.evnelix.plugdj.manager.AbstractPlugDJManager;
import com.evnelix.plugdj.manager.AppEventManager;
import com.evnelix.plugdj.manager.AssetManager2;
import com.evnelix.plugdj.manager.ChatManager;
import com.evnelix.plugdj.manager.ChatMessageManager;
import com.evnelix.plugdj.manager.FriendManager;
import com.evnelix.plugdj.manager.InitManager;
import com.evnelix.plugdj.manager.LoginManager;
import com.evnelix.plugdj.manager.PlaylistManager;
import com.evnelix.plugdj.manager.ProfileManager;
import com.evnelix.plugdj.manager.RoomManager;
import com.evnelix.plugdj.manager.SocketManager;
import com.evnelix.plugdj.manager.UserManager;
import com.evnelix.plugdj.manager.WebSocketEventDispatcher;
import com.evnelix.plugdj.utils.BanReasonSerializer;
import com.evnelix.plugdj.utils.CustomTypeAdapterFactory;
import com.evnelix.plugdj.utils.HtmlStringAdapter;
import com.evnelix.plugdj.utils.Logger;
import com.evnelix.plugdj.utils.MediaTypeSerializer;
import com.evnelix.plugdj.utils.MuteReasonSerializer;
import com.evnelix.plugdj.utils.RoomRoleSerializer;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;

import xyz.pelvitro.dhttp.RestCall;

/**
 * Represents the main functionality of the framework.
 * Manages all supporting threads and data.
 */
public abstract class PlugDJ {

    public final static Gson gson;
    // Default time format pattern
    public static String timeFormat = "HH:mm";
    protected static PlugDJ instance;
    private static Logger logger;
    private static TaskExecutor dispatcher;
    private static List<ModuleInitializer> modules = new ArrayList<>();

    static {
        gson = new GsonBuilder()
                .serializeNulls()
                .setDateFormat("yyyy-MM-dd HH:mm:ss")
                .registerTypeAdapter(PDJMediaType.class, new MediaTypeSerializer())
                .registerTypeAdapter(String.class, new HtmlStringAdapter())
                .registerTypeAdapter(PDJRoomRole.class, new RoomRoleSerializer())
                .registerTypeAdapter(PDJBanReason.class, new BanReasonSerializer())
                .registerTypeAdapter(PDJMuteReason.class, new MuteReasonSerializer())
                .registerTypeAdapterFactory(new CustomTypeAdapterFactory())
                .create();
    }

    private static final Object lock = new Object();
    private static ScheduledExecutorService scheduler = null;
    private static final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Keyed by the exact runtime class. A lookup by a superclass finds nothing, and registering a
     * second manager of the same class replaces the first.
     */
    private final HashMap<Class<? extends AbstractPlugDJManager>, AbstractPlugDJManager> managers = new HashMap<>();
    protected Options options = new Options();
    private volatile String sessionToken;
    private long lastActivityTime;
    private Map stateMap;
    /**
     * Field initializers run before the constructor body, so session is still null when the client
     * receives this.
     */
    private WebSocketClient webSocket = new WebSocketClient(this);
    volatile String session;

    protected PlugDJ(String baseUrl) {
        this.session = baseUrl;
        registerManager(new WebSocketEventDispatcher(this));
        registerManager(new AppEventManager(this));
        registerManager(new InitManager(this));
        registerManager(new LoginManager(this));
        registerManager(new PlaylistManager(this));
        registerManager(new RoomManager(this));
        registerManager(new ChatManager(this));
        registerManager(new UserManager(this));
        registerManager(new FriendManager(this));
        registerManager(new ChatMessageManager(this));
        registerManager(new ProfileManager(this));
        registerManager(new AssetManager2(this));
        registerManager(new SocketManager(this));
        // A copy is iterated, so an initializer may register or unregister modules without a
        // ConcurrentModificationException. All managers are already registered at this point, but
        // subclass fields are not yet initialized.
        for (ModuleInitializer initializer : new ArrayList<>(modules)) {
            initializer.initialize(initializer, this);
        }
    }

    /**
     * Registers the specified module initializer.
     *
     * @param initializer the module to be registered.
     */
    public static void registerManager(ModuleInitializer initializer) {
        modules.add(initializer);
    }

    /**
     * Unregisters the specified module initializer.
     *
     * @param initializer the module to be unregistered.
     */
    public static void markInitialized(ModuleInitializer initializer) {
        modules.remove(initializer);
    }

    /**
     * Retrieves all of the available managers.
     *
     * @return a collection of all available managers.
     */
    public Collection<AbstractPlugDJManager> getManagers() {
        // A new set is returned, so changing it does not alter the registry.
        Set<AbstractPlugDJManager> result = new HashSet<>();
        for (AbstractPlugDJManager manager : managers.values()) {
            result.add(manager);
        }
        return result;
    }

    /**
     * Registers the specified manager, keyed by its class.
     *
     * @param manager the manager to be registered.
     * @param <T>     the type of the manager.
     */
    public <T extends AbstractPlugDJManager> void registerManager(T manager) {
        managers.put(manager.getClass(), manager);
    }

    @SuppressWarnings("unchecked")
    public <T extends AbstractPlugDJManager> T getManager(Class<? extends AbstractPlugDJManager> key) {
        // An unchecked cast. A wrong T fails with ClassCastException where the caller assigns the
        // result. A missing key returns null.
        return (T) managers.get(key);
    }

    public WebSocketEventDispatcher getSessionManager() {
        return getManager(WebSocketEventDispatcher.class);
    }

    public AppEventManager getConnectionManager() {
        return getManager(AppEventManager.class);
    }

    public InitManager getInitManager() {
        return getManager(InitManager.class);
    }

    public LoginManager getLoginManager() {
        return getManager(LoginManager.class);
    }

    public PlaylistManager getSettingsManager() {
        return getManager(PlaylistManager.class);
    }

    public RoomManager getRoomManager() {
        return getManager(RoomManager.class);
    }

    public UserManager getUserManager() {
        return getManager(UserManager.class);
    }

    public FriendManager getMediaManager() {
        return getManager(FriendManager.class);
    }

    public ChatMessageManager getChatManager() {
        return getManager(ChatMessageManager.class);
    }

    public ProfileManager getPlaybackManager() {
        return getManager(ProfileManager.class);
    }

    public AssetManager2 getQueueManager() {
        return getManager(AssetManager2.class);
    }

    public ChatManager getChatHistoryManager() {
        return getManager(ChatManager.class);
    }

    public String getSessionToken() {
        return sessionToken;
    }

    public void setSessionToken(String sessionToken) {
        this.sessionToken = sessionToken;
    }

    public long getLastActivityTime() {
        return lastActivityTime;
    }

    public void setLastActivityTime(long lastActivityTime) {
        this.lastActivityTime = lastActivityTime;
    }

    public PDJMe getMe() {
        return getUserManager().getCurrentUser();
    }

    public void setStateMap(Map stateMap) {
        this.stateMap = stateMap;
    }

    /**
     * setStateMap must have been called first. A missing section gives null, and a non-Map value
     * throws ClassCastException.
     */
    public Map getSection(String name) {
        return (Map) stateMap.get(name);
    }

    public WebSocketClient getWebSocket() {
        return webSocket;
    }

    public Options getOptions() {
        return options;
    }

    /**
     * Retrieves the currently running instance of the framework.
     *
     * @return the running instance.
     */
    public static PlugDJ getInstance() {
        synchronized (lock) {
            return instance;
        }
    }

    public static ScheduledExecutorService getScheduler() {
        // Created on first use and recreated after shutdown, sized at four threads per core (for
        // example, 8 cores gives 32 threads).
        synchronized (lock) {
            if (scheduler == null || scheduler.isShutdown() || scheduler.isTerminated())
                scheduler = Executors.newScheduledThreadPool(Runtime.getRuntime().availableProcessors() * 4);
            return scheduler;
        }
    }

    public static ExecutorService getExecutorService() {
        // The same pool as getScheduler, so shutting down either one affects both.
        return getScheduler();
    }

    /**
     * Logs message at INFO level.
     *
     * @param message the message to log.
     */
    public static void logInfo(String message) {
        // setLogger must have been called before any logging. INFO is routed to the logger's debug
        // method.
        logger.debug(message == null ? "null" : message);
    }

    /**
     * Logs message at DEBUG level.
     *
     * @param message the message to log.
     */
    public static void logDebug(String message) {
        // isDebugEnabled always returns true, so debug messages are always passed on, through the
        // logger's single-argument error method.
        if (isDebugEnabled())
            logger.error(message == null ? "null" : message);
    }

    /**
     * Logs the specified throwable at ERROR level.
     *
     * @param ex the exception to be logged.
     */
    public static void logError(Exception ex) {
        // getMessage may be null and is passed on unchanged.
        logError(ex.getMessage(), ex);
    }

    /**
     * Logs the specified throwable at ERROR level with the specified
     * message.
     *
     * @param message   the message to log.
     * @param throwable the exception to be logged.
     */
    public static void logError(String message, Throwable throwable) {
        logger.error(message, throwable);
    }

    /**
     * Runs the specified Runnable in main thread.
     *
     * @param runnable the Runnable to run on main thread.
     */
    public static void runOnMainThread(Runnable runnable) {
        dispatcher.execute(runnable);
    }

    /**
     * Blocks current thread until runnable finishes executing on main thread.
     * Must not be called from the main thread to avoid dead locking!
     *
     * @param runnable Runnable to run on main thread
     */
    public static void runBlocking(Runnable runnable) {
        try {
            // The Callable returns null only to satisfy the Callable signature. setDispatcher must
            // have been called first.
            PlugDJ.submit(() -> {
                runnable.run();
                return null;
            }).get();
        } catch (Throwable throwable) {
            // Whatever get throws, including InterruptedException or the wrapper around the
            // runnable's failure, is rethrown without being declared.
            throw rethrow(throwable);
        }
    }

    /**
     * Schedules the specified Callable on main thread and returns a future of its result.
     *
     * @param call Callable to run on main thread
     */
    public static <T> Future<T> submit(Callable<T> call) {
        return dispatcher.submit(call);
    }


    /**
     * Returns whether debug is enabled or not.
     *
     * @return true is debug is enabled
     */
    public static boolean isDebugEnabled() {
        return true;
    }

    public static void setDispatcher(TaskExecutor dispatcher) {
        PlugDJ.dispatcher = dispatcher;
    }

    public static void setLogger(Logger logger) {
        PlugDJ.logger = logger;
    }

    /**
     * Constructs a user friendly message of the event that had occurred.
     */
    public abstract String formatChatAction(PDJChatActionType actionName, int duration);

    public abstract String readFile(File file);

    public abstract void writeFile(File file, String content) throws IOException;

    public abstract void downloadFile(File target, URL url) throws IOException;

    public abstract void onError(Exception error, RestCall call);

    public abstract File getFile(String path);

    public abstract void onStarted();

    // Rethrows any throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is erased, so any throwable escapes unchecked. The method never returns
        // normally. Its return type lets callers write throw rethrow(t) so the compiler treats
        // that path as ending.
        throw (T) thrown;
    }

    public interface TaskExecutor {

        <T> Future<T> submit(Callable<T> call);

        void execute(Runnable runnable);
    }

    /**
     * Raised when a blocking main-thread call is made from the main thread itself.
     */
    public static class DeadLockException extends RuntimeException {
        public DeadLockException(String message) {
            super(message);
        }

    }

    /**
     * Registered modules are invoked with every newly constructed
     * {@link PlugDJ} instance.
     */
    interface ModuleInitializer {

        /**
         * Each initializer receives itself as the first argument, followed by the instance being
         * constructed.
         */
        void initialize(ModuleInitializer module, PlugDJ instance);

    }

    public static class Options {

    }

}
