package app.support;

/**
 * Decides whether two values count as equal, for CollectionUtils.indexOf.
 */
public interface Equalizer<T> {
    boolean areEqual(T first, T second);
}
