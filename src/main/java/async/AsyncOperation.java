package async;

/**
 * An operation that starts when subscribed to and gives its subscriber results until it fails or
 * is disposed of.
 */
public class AsyncOperation<T> {
    public interface Source<T> {
        void start(ResultEmitter<T> emitter) throws Throwable;
    }

    public interface Action {
        void run() throws Throwable;
    }

    private final Source<T> source;
    /**
     * One action serves the whole operation and is shared by every subscription; calling onDispose
     * again replaces it.
     */
    private Action disposeAction;

    private AsyncOperation(Source<T> source) {
        this.source = source;
    }

    public static <T> AsyncOperation<T> create(Source<T> source) {
        return new AsyncOperation<>(source);
    }

    /**
     * Generic in its result, so that create(..).onDispose(..) takes the value type its caller asks
     * for: a lambda given to create alone leaves T open.
     */
    @SuppressWarnings("unchecked")
    public <R> AsyncOperation<R> onDispose(Action action) {
        disposeAction = action;
        return (AsyncOperation<R>) this;
    }

    /**
     * The source runs on the caller's thread before subscribe returns. Anything it throws goes to
     * onError, not to the caller.
     */
    public Subscription subscribe(ValueConsumer<? super T> onValue, ValueConsumer<? super Throwable> onError) {
        Subscription subscription = new Subscription(onValue, onError);
        try {
            source.start(subscription);
        } catch (Throwable e) {
            subscription.onError(e);
        }
        return subscription;
    }

    public class Subscription implements ResultEmitter<T> {
        private final ValueConsumer<? super T> onValue;
        private final ValueConsumer<? super Throwable> onError;
        /**
         * volatile, so a dispose on one thread stops results emitted on another.
         */
        private volatile boolean disposed;

        Subscription(ValueConsumer<? super T> onValue, ValueConsumer<? super Throwable> onError) {
            this.onValue = onValue;
            this.onError = onError;
        }

        @Override
        public void onSuccess(T value) {
            if (!disposed) onValue.accept(value);
        }

        @Override
        public void onError(Throwable error) {
            if (!disposed) onError.accept(error);
        }

        @Override
        public boolean isDisposed() {
            return disposed;
        }

        public void dispose() throws Throwable {
            if (disposed) return;
            // Set before the action runs, so results emitted during it are dropped and a repeated
            // dispose does nothing.
            disposed = true;
            if (disposeAction != null) disposeAction.run();
        }
    }
}
