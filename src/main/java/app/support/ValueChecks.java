package app.support;

public final class ValueChecks {
    /**
     * Only Boolean.TRUE counts; null and values of any other type are false.
     */
    public static boolean isTrue(Object value) {
        return Boolean.TRUE.equals(value);
    }
}
