package components;

import inject.ValueProvider;

/** A provider whose delegate arrives later; kind 5 of TaskDispatcher installs it once. */
public class DeferredProvider {
    public static final ValueProvider emptyDelegate = () -> null;
    /**
     * Volatile so a delegate installed on one thread is seen by the others. Until then, get yields
     * null.
     */
    public volatile ValueProvider delegate = emptyDelegate;
    public DeferredHandler pendingHandler = provider -> { };
}
