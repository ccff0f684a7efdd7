package unnamed;

/**
 * Makes the store that ConfigItem keeps its values in.
 */
public interface PrefProvider {
    PrefStore createStore();
}
