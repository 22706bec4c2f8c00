package async;

/** Hands the results of an AsyncOperation to its subscriber. */
public interface ResultEmitter<T> {
    void onSuccess(T value);

    void onError(Throwable error);

    /**
     * A long-running source can poll this to stop once its subscriber has disposed.
     */
    boolean isDisposed();
}
