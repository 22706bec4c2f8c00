/*
 * forEach walks ListenerList's snapshot iterator, so listeners may add or remove during the loop;
 * clear reaches the list's package-private clear.
 */
package listeners;

import async.ValueConsumer;

public class ListenerUtils {
    public static <T> void forEach(ListenerList<T> list, ValueConsumer<? super T> action) {
        for (T listener : list) {
            action.accept(listener);
        }
    }

    public static void clear(ListenerList<?> list) {
        list.clear();
    }
}
