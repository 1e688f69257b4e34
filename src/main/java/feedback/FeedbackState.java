package feedback;

public class FeedbackState {
    public enum Reason {
        NetworkRelated, General
    }

    /**
     * Why the last load failed; null when it did not.
     */
    public volatile Reason reason;
    public volatile boolean loading;
    public volatile boolean historyFull;
}
