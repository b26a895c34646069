package com.evnelix.plugdj.manager;

import com.evnelix.plugdj.PlugDJ;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.concurrent.ExecutorService;

public abstract class AbstractPlugDJManager {
    /**
     * A weak reference, so a manager does not keep PlugDJ alive. Once PlugDJ is collected,
     * getPlugDJ returns null and callers must handle that.
     */
    private WeakReference<PlugDJ> djRef;

    public AbstractPlugDJManager(PlugDJ plugDJ)
    {
        this.djRef = new WeakReference<>(plugDJ);
    }

    /**
     * Returning the reference to the plugDJ instance as a PlugDJ object or null
     * if that instance is gone
     * @return the PlugDJ instance, or null
     */
    public PlugDJ getPlugDJ()
    {
        return this.djRef.get();
    }

    interface InitCallback
    {
        void run();
    }

    interface ManagerDescriptor
    {
        void initialize(ExecutorService eS) throws IOException, InterruptedException;

        Class<? extends ManagerInitializer>[] getDependencies();
    }

    public interface ManagerListener
    {
        void onManagerEvent(AbstractPlugDJManager plugDJManager);
    }
}
