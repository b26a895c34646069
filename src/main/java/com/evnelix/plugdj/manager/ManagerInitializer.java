/*
 * Tracks a manager's initialization lifecycle as a State, collects the exceptions seen along the
 * way and holds at most one pending InitCallback. Subclasses record failures with addFailure and
 * move the lifecycle with setState. Reaching INITIALIZED runs the pending task and then drops it,
 * while reaching INIT_FAILED logs every recorded failure. Once failed, a manager can never move to
 * INITIALIZED. State reads and writes are synchronized, but the failure set and the pending-task
 * accessors are not.
 */
package com.evnelix.plugdj.manager;

import com.evnelix.plugdj.PlugDJ;

import java.util.HashSet;
import java.util.Set;

public abstract class ManagerInitializer extends AbstractPlugDJManager implements AbstractPlugDJManager.ManagerDescriptor {
    private final Set<Exception> failures;
    private AbstractPlugDJManager.InitCallback pendingTask;
    private State state = State.UNINITIALIZED;

    public ManagerInitializer(PlugDJ dj) {
        super(dj);
        // A HashSet keeps recording the same exception instance from being logged twice, because
        // Exception compares by identity.
        this.failures = new HashSet();
    }

    public synchronized boolean isInitialized() {
        return this.state == State.INITIALIZED;
    }

    public synchronized State getState() {
        return this.state;
    }

    protected void setPendingTask(AbstractPlugDJManager.InitCallback task) {
        this.pendingTask = task;
    }

    /**
     * Runs the task before clearing it, so a second call finds null and does nothing.
     */
    protected void clearPendingTask() {
        if (this.pendingTask != null) {
            this.pendingTask.run();
        }
        this.pendingTask = null;
    }

    protected void addFailure(Exception e) {
        this.failures.add(e);
    }

    protected Set<Exception> getFailures() {
        return this.failures;
    }

    protected boolean allowsRetry() {
        return false;
    }

    protected synchronized void setState(State newState) {
        // Only the INIT_FAILED to INITIALIZED move is refused. Every other move is accepted,
        // including INIT_FAILED back to INITIALIZING, and setting INITIALIZED twice, where the
        // second clearPendingTask finds no task.
        if (this.state != State.INIT_FAILED || newState != State.INITIALIZED) {
            this.state = newState;
            if (this.state == State.INITIALIZED) {
                clearPendingTask();
                PlugDJ.logDebug(getClass().getSimpleName() + " has been initialized.");
            } else if (this.state == State.INIT_FAILED) {
                PlugDJ.logDebug("Initialization of " + getClass().getSimpleName() + " failed.");
                for (Exception e : getFailures()) {
                    PlugDJ.logError("Uncaught exception in " + getClass().getSimpleName(), e);
                }
            }
        } else {
            throw new IllegalStateException(ManagerInitializer.class.getSimpleName() + " cannot go from INIT_FAILED to INITIALIZED");
        }
    }

    public enum State {
        // ManagerInitializer has not been initialized.
        UNINITIALIZED,
        // ManagerInitializer is in the process of being initialized.
        INITIALIZING,
        // ManagerInitializer has been successfully initialized.
        INITIALIZED,
        // ManagerInitializer was unable to be initialized.
        INIT_FAILED
    }
}
