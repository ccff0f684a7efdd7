/*
 * Mutable box for one value, letting anonymous classes update state such as a retry counter.
 */
package unnamed;

public class ValueHolder<T> {
    public T value;
}
