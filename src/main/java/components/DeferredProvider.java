package components;

import inject.ValueProvider;

/** A provider whose delegate arrives later; kind 5 of TaskDispatcher installs it once. */
public class DeferredProvider implements ValueProvider {
    public static final ValueProvider emptyDelegate = () -> null;
    public volatile ValueProvider delegate = emptyDelegate;
    public DeferredHandler pendingHandler = provider -> { };

    @Override
    public Object get() {
        return delegate.get();
    }
}
