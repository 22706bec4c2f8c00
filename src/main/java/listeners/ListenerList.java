package listeners;

import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArrayList;

/** Listeners that may be added and removed while they are being called. */
public class ListenerList<T> implements Iterable<T> {
    private final CopyOnWriteArrayList<T> listeners = new CopyOnWriteArrayList<>();

    public void add(T listener) {
        // The same listener added twice is kept only once.
        listeners.addIfAbsent(listener);
    }

    public void remove(T listener) {
        listeners.remove(listener);
    }

    void clear() {
        listeners.clear();
    }

    @Override
    public Iterator<T> iterator() {
        // Iterates a snapshot, so listeners added or removed during a pass do not affect it.
        return listeners.iterator();
    }
}
