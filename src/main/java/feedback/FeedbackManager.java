/*
 * Keeps a local feedback conversation in step with the server. It queues outgoing initial
 * messages, fetches new and older messages, reports unread ids, and tells registered listeners
 * about each change. initialize() starts InitializeTask, which loads the MessageStore and builds
 * the BugseeService. Until that finishes, every getter blocks in ensureInitialized, so
 * initialize() must be called before them. After that, loadNewMessages drives each sync on a
 * background thread: it re-checks network state, sends one pending message, marks unread messages
 * read, then starts LoadNewMessagesTask. Each kind of AsyncTask runs one instance at a time. The
 * store is guarded by locking on it, the listener list by locking on itself, and the remaining
 * flags are volatile.
 */
package feedback;

import android.content.Context;
import android.os.AsyncTask;

import com.bugsee.library.R;
import com.bugsee.library.c_2;
import com.bugsee.library.d_2;
import com.bugsee.library.feedback.OnNewFeedbackListener;
import com.bugsee.library.serverapi.BugseeService;
import com.bugsee.library.serverapi.data.CreateSessionResponse;
import com.bugsee.library.serverapi.data.EmptyResponse;
import com.bugsee.library.serverapi.data.event.TraceEvent;
import com.bugsee.library.serverapi.data.feedback.AddMessageRequest;
import com.bugsee.library.serverapi.data.feedback.AddMessageResponse;
import com.bugsee.library.serverapi.data.feedback.GetMessagesResponse;
import com.bugsee.library.serverapi.data.feedback.InitialMessage;
import com.bugsee.library.serverapi.data.feedback.MarkMessageAsReadRequest;
import com.bugsee.library.serverapi.data.feedback.MessageType;
import com.bugsee.library.serverapi.data.feedback.ReceivedMessage;
import com.bugsee.library.serverapi.data.feedback.User;
import com.bugsee.library.serverapi.data.network.NetworkStatus;
import com.bugsee.library.task.AsyncTaskResult;
import com.bugsee.library.util.StringUtils;

import app.support.BackgroundExecutor;
import app.support.CollectionUtils;
import app.support.DateFormatter;
import app.support.DebugLog;

import lifecycle.LifecycleListener;

import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import retrofit2.Response;
import retrofit2.Retrofit;

/**
 * Implements LifecycleListener so that resume() and pause() start and stop the four-hour poll of
 * loadNewMessages.
 */
public class FeedbackManager implements LifecycleListener{
    private static final String TAG = "a";

    /**
     * markHistoryFull sets loadState.historyFull once the store holds this many messages or more.
     */
    private static final int MAX_TOTAL_MESSAGES = 500;
    /**
     * Page size of the forward sync in LoadNewMessagesTask; PAGE_PREVIOUS_SIZE is the page size of
     * the older-history fetch in LoadPreviousPageTask.
     */
    private static final int PAGE_SIZE = 500;
    private static final int PAGE_PREVIOUS_SIZE = 20;
    /**
     * Both the first delay and the period of periodicTask in startPolling: 5000 ms is 5 s.
     */
    private static final long SHORT_POLLING_INTERVAL = 5000L;
    /**
     * 14400000 ms is four hours, the period of loadNewMessages while resumed with an
     * OnNewFeedbackListener set.
     */
    private static final long LONG_POLLING_INTERVAL = 14400000L;
    /**
     * 604800000 ms is seven days; InitializeTask only starts a sync if the newest stored
     * received_on falls inside this window.
     */
    private static final long ONE_WEEK = 604800000L;

    /**
     * Guarded by locking on the list itself; getListeners hands out a copy, so a callback may add
     * or remove listeners while a notification loop is running.
     */
    private final List<FeedbackCallback> listeners = new ArrayList<>();
    private static int pageCounter = 0;
    /**
     * Returned live by getLoadState; reason, loading and historyFull are written by
     * handleNetworkState and by the tasks' onPostExecute methods.
     */
    private final FeedbackState loadState = new FeedbackState();

    /**
     * A separate Runnable from loadNewMessages, so stopPolling can remove the 5 s schedule without
     * cancelling the four-hour one, since executor removal matches the exact instance.
     */
    private final Runnable periodicTask = new Runnable() {
        @Override
        public void run() {
            loadNewMessages.run();
        }
    };
    /**
     * Entry point of every sync, called by the executor and by InitializeTask.onPostExecute. It
     * only checks preconditions on the calling thread and posts the real work to
     * BackgroundExecutor.
     */
    private final Runnable loadNewMessages = new Runnable() {
        @Override
        public void run() {
            // Does nothing if c_2.v().Y() is true, the network status is NotReachable, or
            // b_2.f().j() is true; no retry is queued, so the next scheduled run tries again.
            if (!c_2.v().Y() && c_2.v().y() != NetworkStatus.NotReachable && !com.bugsee.library.send.b_2.f().j()) {
                synchronized (store) {
                    // Once a full load is recorded in loaded and the store reports nothing left to
                    // load, the run ends here.
                    if (loaded && !store.needsLoad()) {
                        return;
                    }
                }

                BackgroundExecutor.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // A LoadPreviousPageTask that failed with NetworkUnavailable left the
                            // reason NetworkRelated. handleNetworkState re-evaluates it and, if
                            // the network is reachable again, clears the reason and requests an
                            // older page.
                            if (loadState.reason == FeedbackState.Reason.NetworkRelated) {
                                handleNetworkState();
                            }
                            // Outgoing work runs before fetching: the first pending initial
                            // message is sent and unread ids are reported, each only if its own
                            // task is idle.
                            sendPendingInitialMessage();
                            markMessagesAsRead();
                            // Due to the fact, that the previous task might not have finished yet, we need to wait for
                            // the onPostExecute() invocation to finish before we can allow another load.
                            if (newMessagesTask != null && newMessagesTask.getStatus() != AsyncTask.Status.FINISHED) {
                                return;
                            }
                            // A fresh task is created each time because an AsyncTask instance can
                            // execute only once.
                            newMessagesTask = new LoadNewMessagesTask();
                            newMessagesTask.execute();
                        } catch (Exception | OutOfMemoryError e) {
                            DebugLog.logError(TAG, "Failed to start mLoadNewMessagesTask.", e);
                        }
                    }
                });
            }
        }
    };

    /**
     * Executed once by initialize(). ensureInitialized blocks on its get(), so store access waits
     * until store.load() has run and service is set.
     */
    private final InitializeTask initTask = new InitializeTask();
    /**
     * The latest instance of each task kind. A new one is only created after the previous one
     * reached FINISHED, which is after its onPostExecute has returned.
     */
    private LoadNewMessagesTask newMessagesTask;
    private SendMessageTask sendTask;
    private MarkAsReadTask markReadTask;

    /**
     * All reads and writes of the store go through synchronized (store) blocks.
     */
    private final MessageStore store = new MessageStore();
    /**
     * Assigned in InitializeTask.doInBackground and read by the other tasks on their worker
     * threads.
     */
    private volatile BugseeService service;
    /**
     * When non-null, it enables the four-hour poll in resume() and receives Developer message
     * texts from handleMessagesData.
     */
    private volatile OnNewFeedbackListener listener;
    /**
     * When syncTimestamp is non-null it replaces the since-time of the next forward sync;
     * SendMessageTask sets it and a successful LoadNewMessagesTask resets it. lastSyncTime is also
     * written through c_2.v().B().c.
     */
    private volatile Long syncTimestamp, lastSyncTime;
    /**
     * Fallback greeting text, used by createSyntheticMessage when the caller passes none.
     */
    private volatile String greeting;
    /**
     * pollingEnabled follows resume/pause, started makes initialize run once, and loaded is also
     * written through setLoaded.
     */
    private volatile boolean pollingEnabled, started, loaded;

    /**
     * Called from the poll, from storeReceivedMessages, and again from
     * MarkAsReadTask.onPostExecute. Because of that last call, ids that became unread during a
     * request are sent in a follow-up round, until none remain.
     */
    private void markMessagesAsRead() {
        // If there is no connection or current transport is busy, we'll mark messages as read next time it's possible.
        if (c_2.v().y() == NetworkStatus.NotReachable
           || com.bugsee.library.send.b_2.f().j()) {
            return;
        }
        // Due to the fact, that the previous task might not have finished yet, we need to wait for
        // the onPostExecute() invocation to finish before we can allow another load.
        if (markReadTask != null && markReadTask.getStatus() != AsyncTask.Status.FINISHED) {
            return;
        }
        final ArrayList<String> messages = getUnreadIds();
        if (messages.size() == 0) {
            return;
        }
        // MarkAsReadTask copies this list, so later changes to it do not alter the request.
        markReadTask = new MarkAsReadTask(messages);
        markReadTask.execute();
    }

    /**
     * Sent as the last argument of both fetch calls; true only when the store holds no messages at
     * all.
     */
    private boolean hasNoMessages() {
        synchronized (store) {
            return store.getMessages().size() == 0;
        }
    }

    /**
     * Sends only the first pending message. SendMessageTask.onPostExecute calls back here, so
     * three pending messages are sent as three requests, one after another.
     */
    private void sendPendingInitialMessage() {
        // If there is no connection or current transport is busy, we'll resend message next time it's possible.
        if (c_2.v().y() == NetworkStatus.NotReachable
           || com.bugsee.library.send.b_2.f().j()) {
            return;
        }
        // Due to the fact, that the previous task might not have finished yet, we need to wait for
        // the onPostExecute() invocation to finish before we can allow another send.
        if (sendTask != null && sendTask.getStatus() != AsyncTask.Status.FINISHED) {
            return;
        }
        final ArrayList<InitialMessage> messages = getInitialMessages();
        if (messages.size() == 0) {
            return;
        }
        sendTask = new SendMessageTask(messages.get(0));
        sendTask.execute();
    }

    /**
     * Example: 500 or more stored messages set historyFull; this class only ever sets the flag to
     * true, never back to false.
     */
    private void markHistoryFull() {
        if (getMessages().size() >= MAX_TOTAL_MESSAGES) {
            loadState.historyFull = true;
        }
    }

    /**
     * Blocks the caller until InitializeTask.doInBackground has returned. A failure or
     * interruption is only logged, and the caller then proceeds with whatever the store holds.
     */
    private void ensureInitialized() {
        try {
            initTask.get();
        } catch (Exception e) {
            DebugLog.logError(TAG, "FeedbackManager.InitializeTask failed", e);
        }
    }

    /**
     * Removes only the 5 s task; the loadNewMessages schedule set up by resume() stays.
     */
    public void stopPolling() {
        c_2.v().G().remove(periodicTask);
    }

    /**
     * Removing first keeps repeated calls from stacking schedules. The first run comes 5 s after
     * the call, and each later run 5 s after the previous one ends.
     */
    public void startPolling() {
        ScheduledThreadPoolExecutor e = c_2.v().G();
        e.remove(periodicTask);
        e.scheduleWithFixedDelay(periodicTask, SHORT_POLLING_INTERVAL, SHORT_POLLING_INTERVAL, TimeUnit.MILLISECONDS);
    }

    /**
     * Blocks until the task from b_2.f().e() completes, then reads the response from
     * c_2.v().B().B(). It returns null if there is no task, no response, no result, or an invalid
     * result; callers turn null into a NetworkUnavailable failure. It is only called from
     * doInBackground methods.
     */
    private static String fetchAccessToken() throws ExecutionException, InterruptedException {
        AsyncTask<?, ?, ?> task = com.bugsee.library.send.b_2.f().e();
        if (task == null) {
            return null;
        }

        task.get();

        CreateSessionResponse resp = c_2.v().B().B();
        if (resp == null ||  resp.result == null || resp.result.isInvalid) {
            return null;
        }

        return resp.result.access_token;
    }

    private List<FeedbackCallback> getListeners() {
        synchronized (listeners) {
            return new ArrayList<>(listeners);
        }
    }

    private ArrayList<String> getUnreadIds() {
        ensureInitialized();
        synchronized (store) {
            return store.getUnreadIds();
        }
    }

    /**
     * Returns the received_on of the last stored message, or 0 if the store is empty or holds only
     * the synthetic greeting. With an empty store, InitializeTask sees now - 0 as older than a
     * week and skips its first sync.
     */
    private long getLatestReceivedOn() {
        synchronized (store) {
            final ArrayList<ReceivedMessage> messages = getMessages();
            if (messages.size() == 0 || messages.size() == 1 && messages.get(0).isSynthetic) {
                return 0;
            }
            return messages.get(messages.size() - 1).received_on;
        }
    }

    /**
     * Returns the received_on of the first real message, skipping a synthetic greeting at index 0;
     * this is the anchor for LoadPreviousPageTask. Example: [greeting, m(received_on=1000), ...]
     * gives shift 1 and returns 1000, while an empty store or a lone greeting returns the current
     * time.
     */
    private long getLatestMessageTime() {
        synchronized (store) {
            final ArrayList<ReceivedMessage> messages = getMessages();

            int shift = 0;
            if (messages.size() >= 1 && messages.get(0).isSynthetic) {
                shift = 1;
            }

            if (messages.size() == 0 || (messages.size() == 1 && shift == 1)) {
                return System.currentTimeMillis();
            }
            return messages.get(shift).received_on;
        }
    }

    /**
     * Schedules only when an OnNewFeedbackListener is set, with the first run due four hours after
     * the last sync. Example: a sync one hour ago gives a delay of three hours; a sync five hours
     * ago gives max(0, -1 h) = 0, so the run starts at once.
     */
    @Override
    public void resume() {
        pollingEnabled = true;
        if (listener != null) {
            ScheduledThreadPoolExecutor e = c_2.v().G();
            // Removing first stops a repeated resume() from scheduling loadNewMessages twice.
            e.remove(loadNewMessages);
            long delay = Math.max(0, LONG_POLLING_INTERVAL - (System.currentTimeMillis() - lastSyncTime));
            e.scheduleWithFixedDelay(loadNewMessages, delay, LONG_POLLING_INTERVAL, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * Returns the initial messages not yet sent; it waits for initialization first.
     */
    public ArrayList<InitialMessage> getInitialMessages() {
        ensureInitialized();
        synchronized (store) {
            return store.getPendingInitialMessages();
        }
    }

    /**
     * Stops only the four-hour poll; the 5 s poll from startPolling keeps running until
     * stopPolling is called.
     */
    @Override
    public void pause() {
        pollingEnabled = false;
        c_2.v().G().remove(loadNewMessages);
    }

    /**
     * Returns the live object, so callers see later changes to reason, loading and historyFull.
     */
    public FeedbackState getLoadState() {
        return loadState;
    }

    /**
     * Waits for initialization, then reads under the store lock; markHistoryFull,
     * handleNetworkState and addListener all go through it.
     */
    public ArrayList<ReceivedMessage> getMessages() {
        ensureInitialized();
        synchronized (store) {
            return store.getMessages();
        }
    }

    /**
     * Has three outcomes. If the network is NotReachable, it flags NetworkRelated and shows a
     * greeting when nothing is stored. If b_2.f().j() is true, it flags General. Otherwise it
     * clears the reason, sets loading and requests an older page. Listeners are called on the
     * caller's thread.
     */
    public void handleNetworkState() {
        if (c_2.v().y() == NetworkStatus.NotReachable) {
            // The greeting is added only to an empty conversation, so repeated offline checks add
            // it once.
            if (getMessages().size() == 0) {
                ReceivedMessage message;
                synchronized (store) {
                    message = createSyntheticMessage(store.getGreeting());
                    store.addMessage(message);
                }
                ArrayList<ReceivedMessage> mess = new ArrayList<ReceivedMessage>();
                mess.add(message);

                for (FeedbackCallback listener : getListeners()) {
                    listener.onNewMessages(mess);
                }
            }
            loadState.reason = FeedbackState.Reason.NetworkRelated;
            for (FeedbackCallback listener : getListeners()) {
                listener.onStateChanged();
            }
        } else if (com.bugsee.library.send.b_2.f().j()) {
            loadState.reason = FeedbackState.Reason.General;
            for (FeedbackCallback listener : getListeners()) {
                listener.onStateChanged();
            }
        } else {
            loadState.reason = null;
            loadState.loading = true;
            // LoadPreviousPageTask.onPostExecute clears loading again and may set a new reason.
            new LoadPreviousPageTask().execute();
        }
    }

    public void setGreeting(String greeting) {
        this.greeting = greeting;
    }

    /**
     * Wraps a failed response as a d_2 error that carries the HTTP code and the server error. For
     * server error code 14002 it also passes null to c_2.v().B().a.
     */
    private static <T> AsyncTaskResult<T> toFailureResult(Response<?> resp,
            com.bugsee.library.serverapi.data.Error error) {
        if (error != null && error.code == 14002) {
            c_2.v().B().a((CreateSessionResponse) null);
        }
        return new AsyncTaskResult<T>(
                new d_2("Response code: " + resp.code() + "; error: " + error));
    }

    /**
     * Only the first call has an effect. Initial messages from the given resource store are added
     * to MessageStore before InitializeTask calls store.load().
     */
    public void initialize(com.bugsee.library.resourcestore.b_2 store) {
        if (started) {
            return;
        }
        this.store.addInitialMessages(store.k());

        // loaded and lastSyncTime start from values read through c_2.v().B().
        loaded = c_2.v().B().y();
        lastSyncTime = c_2.v().B().n();

        initTask.execute();
        started = true;
    }

    /**
     * Re-adding a listener that is already registered moves it to the end and skips the replay. A
     * new listener with notify set gets onMessagesLoaded with all current messages at once, on the
     * caller's thread.
     */
    public void addListener(FeedbackCallback listener, boolean notify) {
        boolean exists;
        synchronized (listeners) {
            exists = listeners.remove(listener);
            listeners.add(listener);
        }
        if (!notify || exists) {
            return;
        }
        listener.onMessagesLoaded(getMessages());
    }

    public void removeListener(FeedbackCallback listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    /**
     * Null cancels the four-hour poll. A first listener set while polling is enabled is assigned
     * before resume(), because resume() schedules only when listener is non-null. Replacing one
     * listener with another keeps the existing schedule.
     */
    public void setListener(OnNewFeedbackListener listener) {
        if (listener == null) {
            c_2.v().G().remove(loadNewMessages);
        } else if (this.listener == null && pollingEnabled) {
            this.listener = listener;
            resume();
        }
        this.listener = listener;
    }

    /**
     * Merges the given messages into the store, then tries straight away to report unread ids.
     */
    public void storeReceivedMessages(List<ReceivedMessage> messages) {
        synchronized (store) {
            store.addReceived(messages);
        }
        markMessagesAsRead();
    }

    /**
     * Queues the message, notifies listeners, then tries to send it. If a send is already running,
     * the new message waits until that task's onPostExecute calls sendPendingInitialMessage again.
     */
    public void onInitialMessageSent(InitialMessage message) {
        synchronized (store) {
            store.addInitialMessage(message);
        }
        for (FeedbackCallback l: getListeners()) {
            l.onInitialMessageAdded(message);
        }
        sendPendingInitialMessage();
    }

    private void handleError(Throwable error, d_2.a_2 reason) {
        // Network-related failures and timeouts are not logged.
        if (reason != d_2.a_2.NetworkUnavailable && reason != d_2.a_2.DeadSystem
                && !(error instanceof SocketTimeoutException)) {
            DebugLog.logError(TAG, "FeedbackManager's task failed.", error);
        }
    }

    /**
     * Builds a local Developer message that is Read and isSynthetic, which the two time lookups
     * above treat specially. Its text is the first non-empty one of: the argument, the text set
     * via setGreeting, or the bundled default string.
     */
    private ReceivedMessage createSyntheticMessage(final String greeting) {
        ReceivedMessage message = new ReceivedMessage();
        message._id = UUID.randomUUID().toString();
        message.type = MessageType.Developer;
        message.isSynthetic = true;
        message.status = ReceivedMessage.Status.Read;
        if (!StringUtils.isNullOrEmpty(greeting)) {
            message.text = greeting;
        } else if (!StringUtils.isNullOrEmpty(this.greeting)) {
            message.text = this.greeting;
        } else {
            message.text = c_2.v().i().getString(R.string.bugsee_feedback_default_greeting);
        }
        return message;
    }

    /**
     * Normalizes and stores the fetched page. If the store was empty beforehand, it puts a
     * synthetic greeting at the front of both the store and the page, so task results and
     * listeners see the greeting too.
     */
    private void handleMessagesData(GetMessagesResponse.Data data) {
        final ArrayList<ReceivedMessage> messages = data.messages;
        MessageHelper.normalize(messages);
        synchronized (store) {
            if (data.greeting != null) {
                store.setGreeting(data.greeting);
            }
            // Checked before setMessages, so the greeting is added when a page reaches an empty
            // conversation, even if the page itself is empty.
            final boolean emptyHistory = store.getMessages().size() == 0;
            store.setMessages(messages);

            if (emptyHistory) {
                ReceivedMessage message = createSyntheticMessage(store.getGreeting());
                store.addMessage(message);
                messages.add(0, message);
            }
        }

        // The external listener gets only Developer texts, which include the synthetic greeting on
        // a first load; if there are none, it is not called.
        if (listener != null) {
            final ArrayList<String> feedback = extractDeveloperTexts(messages);
            if (!CollectionUtils.isEmptyList(feedback)) {
                listener.onNewFeedback(feedback);
            }
        }
    }

    /**
     * Updates the field and also writes the value through c_2.v().B().e.
     */
    private void setLoaded(boolean loaded) {
        this.loaded = loaded;
        c_2.v().B().e(this.loaded);
    }

    /**
     * Updates the field and also writes the value through c_2.v().B().c.
     */
    private void setLastSyncTime(long timeInMillis) {
        lastSyncTime = timeInMillis;
        c_2.v().B().c(timeInMillis);
    }

    /**
     * Returns null for null input; otherwise returns a list, possibly empty, in input order.
     */
    private static ArrayList<String> extractDeveloperTexts(ArrayList<ReceivedMessage> messages) {
        if (messages == null) {
            return null;
        }
        final ArrayList<String> result = new ArrayList<String>(messages.size());
        for (ReceivedMessage message: messages) {
            if (message.type == MessageType.Developer) {
                result.add(message.text);
            }
        }
        return result;
    }

    /**
     * Returns null, so this class adds no trace events.
     */
    @Override
    public HashMap<String, TraceEvent> getTraces() {
        return null;
    }

    /**
     * doInBackground loads the store and creates service from the Retrofit instance of
     * b_2.f().d(). onPostExecute then calls loadNewMessages.run() directly, which only checks
     * conditions and posts the work.
     */
    private class InitializeTask extends AsyncTask<Void, Integer, AsyncTaskResult<Boolean>> {

        @Override
        protected AsyncTaskResult<Boolean> doInBackground(Void... arg0) {
            synchronized (store) {
                store.load();
            }
            Retrofit rf = com.bugsee.library.send.b_2.f().d();
            service = rf.create(BugseeService.class);
            return new AsyncTaskResult<Boolean>(true);
        }

        @Override
        protected void onPostExecute(AsyncTaskResult<Boolean> result) {
            long now = System.currentTimeMillis();
            // Example: if the newest message arrived three days ago, a sync starts; if it arrived
            // eight days ago, or the store is empty (0), the sync is skipped and polling takes
            // over.
            if (now - getLatestReceivedOn() < ONE_WEEK) {
                loadNewMessages.run();
            }
        }
    }

    private class LoadNewMessagesTask extends AsyncTask<Void, Integer, AsyncTaskResult<ArrayList<ReceivedMessage>>> {

        @Override
        protected AsyncTaskResult<ArrayList<ReceivedMessage>> doInBackground(Void... params) {
            try {
                String accessToken = fetchAccessToken();
                if (accessToken == null) {
                    return new AsyncTaskResult<ArrayList<ReceivedMessage>>(
                            new d_2("Access token not valid").a
                                    (d_2.a_2.NetworkUnavailable));
                }

                // After a send, syncTimestamp holds the newest received_on from before the reply
                // was stored, so this sync still asks for everything after that older time.
                long timestamp = syncTimestamp == null ? getLatestReceivedOn() : syncTimestamp;
                Response<GetMessagesResponse> response = service.getFeedbackMessagesSinceNow(
                        com.bugsee.library.send.b_2.f().c(), accessToken, DateFormatter.format(timestamp), PAGE_SIZE, hasNoMessages()).execute();
                // An HTTP failure, a missing body, ok set to false, or a non-null error each count
                // as a failure.
                if (!response.isSuccessful() || response.body() == null || !response.body().ok || response.body().error != null) {
                    return toFailureResult(response, response.body() == null ? null : response.body().error);
                }

                GetMessagesResponse.Data data = response.body().result;
                handleMessagesData(data);

                // Only a successful sync clears the override and records the sync time, so a
                // failed sync is retried from the same anchor.
                syncTimestamp = null;
                setLastSyncTime(System.currentTimeMillis());

                return new AsyncTaskResult<ArrayList<ReceivedMessage>>(data.messages);
            } catch (Exception e) {
                return new AsyncTaskResult<ArrayList<ReceivedMessage>>(e);
            }
        }

        @Override
        protected void onPostExecute(AsyncTaskResult<ArrayList<ReceivedMessage>> result) {
            try {
                // loaded is recomputed after each successful sync; while it is true,
                // loadNewMessages returns early until needsLoad reports work again.
                if (result.getError() == null) {
                    synchronized (store) {
                        setLoaded(!store.needsLoad());
                    }

                    // An empty page notifies no listener.
                    if (result.getResult().size() == 0) {
                        return;
                    }

                    markHistoryFull();
                    for (FeedbackCallback l: getListeners()) {
                        l.onMessagesLoaded(result.getResult());
                    }
                } else {
                    handleError(result.getError(), d_2.a_2.a(result.getError()));
                }
            } catch (Exception | OutOfMemoryError e) {
                DebugLog.logError(TAG, "LoadNewMessagesTask.onPostExecute() failed", e);
            }
        }
    }

    /**
     * Fetches up to 20 messages anchored at getLatestMessageTime; it is started only by
     * handleNetworkState.
     */
    private class LoadPreviousPageTask extends AsyncTask<Void, Integer, AsyncTaskResult<ArrayList<ReceivedMessage>>> {

        @Override
        protected AsyncTaskResult<ArrayList<ReceivedMessage>> doInBackground(Void... params) {
            try {
                int counter = pageCounter;
                String accessToken = fetchAccessToken();
                if (accessToken == null) {
                    return new AsyncTaskResult<ArrayList<ReceivedMessage>>(
                            new d_2("Access token not valid").a
                                    (d_2.a_2.NetworkUnavailable));
                }

                Response<GetMessagesResponse> response = service.getFeedbackMessages(
                        com.bugsee.library.send.b_2.f().c(), accessToken, DateFormatter.format(getLatestMessageTime()), PAGE_PREVIOUS_SIZE, hasNoMessages()).execute();
                if (!response.isSuccessful() || response.body() == null || !response.body().ok || response.body().error != null) {
                    return toFailureResult(response, response.body() == null ? null : response.body().error);
                }

                GetMessagesResponse.Data data = response.body().result;
                handleMessagesData(data);

                return new AsyncTaskResult<ArrayList<ReceivedMessage>>(data.messages);
            } catch (Exception e) {
                return new AsyncTaskResult<ArrayList<ReceivedMessage>>(e);
            }
        }

        @Override
        protected void onPostExecute(AsyncTaskResult<ArrayList<ReceivedMessage>> result) {
            try {
                // Cleared before branching, so both success and failure end the loading state.
                loadState.loading = false;
                if (result.getError() == null) {
                    // An empty page means nothing older exists, so history is marked full;
                    // otherwise it is marked full only at 500 stored messages.
                    if (result.getResult().size() == 0) {
                        loadState.historyFull = true;
                    } else {
                        markHistoryFull();
                    }
                    for (FeedbackCallback l: getListeners()) {
                        l.onNewMessages(result.getResult());
                    }
                } else {
                    d_2.a_2 reason = d_2.a_2.a(result.getError());
                    handleError(result.getError(), reason);
                    // Only NetworkUnavailable maps to NetworkRelated, which makes the next poll
                    // call handleNetworkState again; any other failure becomes General.
                    loadState.reason = reason == d_2.a_2.NetworkUnavailable ?
                            FeedbackState.Reason.NetworkRelated : FeedbackState.Reason.General;
                    for (FeedbackCallback l: getListeners()) {
                        l.onStateChanged();
                    }
                }
            } catch (Exception | OutOfMemoryError e) {
                DebugLog.logError(TAG, "LoadPreviousPageTask.onPostExecute() failed", e);
            }
        }
    }

    private class SendMessageTask extends AsyncTask<Void, Integer, AsyncTaskResult<ReceivedMessage>> {

        private final InitialMessage message;

        SendMessageTask(InitialMessage message) {
            this.message = message;
        }

        @Override
        protected AsyncTaskResult<ReceivedMessage> doInBackground(Void... params) {
            try {
                String accessToken = fetchAccessToken();
                if (accessToken == null) {
                    return new AsyncTaskResult<ReceivedMessage>(
                            new d_2("Access token not valid").a
                                    (d_2.a_2.NetworkUnavailable));
                }

                AddMessageRequest request = new AddMessageRequest();
                c_2 core = c_2.v();
                // Environment data and the email come from c_2.v(), and the same objects are set
                // on the reply before it is stored.
                request.environment = core.a((Context) core.i());
                request.user = new User();
                request.user.email = core.q();
                request.message = message;

                Response<AddMessageResponse> response = service.addFeedbackMessage(
                        com.bugsee.library.send.b_2.f().c(), accessToken, request).execute();
                if (!response.isSuccessful() || response.body() == null || !response.body().ok || response.body().error != null) {
                    return toFailureResult(response, response.body() == null ? null : response.body().error);
                }

                ReceivedMessage response_message = response.body().result;
                response_message.created_by = request.user;
                response_message.environment = request.environment;
                // Keeps the earliest anchor when several sends finish before the next sync.
                if (syncTimestamp == null) {
                    syncTimestamp = getLatestReceivedOn();
                }
                synchronized (store) {
                    store.addReply(message, response_message);
                }

                return new AsyncTaskResult<ReceivedMessage>(response_message);
            } catch (Exception e) {
                return new AsyncTaskResult<ReceivedMessage>(e);
            }
        }

        @Override
        protected void onPostExecute(AsyncTaskResult<ReceivedMessage> result) {
            try {
                if (result.getError() == null) {
                    markHistoryFull();
                    for (FeedbackCallback l : getListeners()) {
                        l.onInitialMessageReplied(message, result.getResult());
                    }
                    // Success moves on to the next pending message; a failure leaves the message
                    // pending for a later poll.
                    sendPendingInitialMessage();
                } else {
                    handleError(result.getError(), d_2.a_2.a(result.getError()));
                }
            } catch (Exception | OutOfMemoryError e) {
                DebugLog.logError(TAG, "SendMessageTask.onPostExecute() failed", e);
            }
        }
    }

    private class MarkAsReadTask extends AsyncTask<Void, Integer, AsyncTaskResult<Boolean>> {

        private final ArrayList<String> ids;

        MarkAsReadTask(ArrayList<String> ids) {
            this.ids = new ArrayList<String>(ids);
        }

        @Override
        protected AsyncTaskResult<Boolean> doInBackground(Void... params) {
            try {
                String accessToken = fetchAccessToken();
                if (accessToken == null) {
                    return new AsyncTaskResult<Boolean>(
                            new d_2("Access token not valid").a
                                    (d_2.a_2.NetworkUnavailable));
                }

                MarkMessageAsReadRequest request = new MarkMessageAsReadRequest();
                request.ids = ids;

                Response<EmptyResponse> response = service.markFeedbackMessageAsRead(
                        com.bugsee.library.send.b_2.f().c(), accessToken, request).execute();
                if (!response.isSuccessful() || response.body() == null || !response.body().ok || response.body().error != null) {
                    return toFailureResult(response, response.body() == null ? null : response.body().error);
                }

                // The local read state changes only after the server accepts the ids, so a failed
                // request leaves them unread for the next round.
                ensureInitialized();
                synchronized (store) {
                    store.markRead(ids);
                }

                return new AsyncTaskResult<Boolean>(true);
            } catch (Exception e) {
                return new AsyncTaskResult<Boolean>(e);
            }
        }

        @Override
        protected void onPostExecute(AsyncTaskResult<Boolean> result) {
            try {
                if (result.getError() == null) {
                    // Starts another round if new unread ids appeared in the meantime; when none
                    // are left, markMessagesAsRead stops at its empty check.
                    markMessagesAsRead();
                } else {
                    handleError(result.getError(), d_2.a_2.a(result.getError()));
                }
            } catch (Exception | OutOfMemoryError e) {
                DebugLog.logError(TAG, "MarkMessageAsReadTask.onPostExecute() failed", e);
            }
        }
    }

    /**
     * Callbacks made from onPostExecute run on the main thread; those made from handleNetworkState
     * run on the caller's thread, which during polling is a BackgroundExecutor thread.
     */
    public interface FeedbackCallback {
        void onStateChanged();

        void onInitialMessageAdded(InitialMessage message);
        void onInitialMessageReplied(InitialMessage message, ReceivedMessage reply);

        /**
         * onNewMessages gets older pages and the offline greeting; onMessagesLoaded gets
         * forward-sync pages and the full replay for a newly added listener.
         */
        void onNewMessages(ArrayList<ReceivedMessage> messages);
        void onMessagesLoaded(ArrayList<ReceivedMessage> messages);
    }
}
