/*
 * Takes one value; AsyncOperation subscribers and ListenerUtils.forEach pass their actions as it.
 */
package async;

public interface ValueConsumer<T> {
    void accept(T value);
}
