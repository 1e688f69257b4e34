/*
 * Holds the feedback conversation in memory and mirrors the whole object to a JSON file with Gson.
 * Each method that changes the store updates the lists and then calls save(). save() writes
 * nothing until load() has run, so changes made before then stay in memory and are merged with the
 * file when load() runs. Getters hand out copies of the lists.
 */
package feedback;

import com.bugsee.library.c_2;
import com.bugsee.library.serverapi.data.feedback.InitialMessage;
import com.bugsee.library.serverapi.data.feedback.ReceivedMessage;
import com.google.gson.Gson;

import app.support.DebugLog;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The conversation: received messages oldest first, initial messages not sent yet and the greeting.
 * Kept in feedback_messages.json in the app's files folder once load() has run.
 */
public class MessageStore {
    private static final String TAG = "MessageStore";

    /**
     * Gson writes and reads these fields by name, so renaming one makes load() miss values saved
     * under the old name.
     */
    private ArrayList<ReceivedMessage> messages = new ArrayList<>();
    private ArrayList<InitialMessage> pending = new ArrayList<>();
    private String greeting;
    /**
     * Transient, so Gson neither writes nor reads it; the store that load() reads back keeps
     * false.
     */
    private transient boolean loaded;

    private static File file() {
        return new File(c_2.v().i().getFilesDir(), "feedback_messages.json");
    }

    /**
     * What was saved is added to what the store already holds.
     */
    public void load() {
        File file = file();
        if (file.exists()) {
            try (Reader reader = new FileReader(file)) {
                MessageStore saved = new Gson().fromJson(reader, MessageStore.class);
                // Saved pending messages go ahead of those added before load(); saved received
                // messages are appended, and the sort puts them all in received_on order.
                pending.addAll(0, saved.pending);
                messages.addAll(saved.messages);
                MessageHelper.normalize(messages);
                // A greeting set before load() wins over the saved one.
                if (greeting == null) {
                    greeting = saved.greeting;
                }
            } catch (IOException e) {
                DebugLog.logError(TAG, "Failed to load feedback messages", e);
            }
        }
        // Set before saving so the merged store is written back at once, which also creates the
        // file when none existed.
        loaded = true;
        save();
    }

    private void save() {
        // Before load() nothing is written, so an early change cannot replace the saved file with
        // a store that lacks its contents.
        if (!loaded) {
            return;
        }
        try (Writer writer = new FileWriter(file())) {
            new Gson().toJson(this, writer);
        } catch (IOException e) {
            DebugLog.logError(TAG, "Failed to save feedback messages", e);
        }
    }

    /**
     * A conversation exists: an initial message waits or a real (not synthetic) message is held.
     */
    public boolean needsLoad() {
        for (ReceivedMessage message : messages) {
            if (!message.isSynthetic) {
                return true;
            }
        }
        return !pending.isEmpty();
    }

    public ArrayList<ReceivedMessage> getMessages() {
        // A shallow copy: the list is new but the message objects are shared with the store.
        return new ArrayList<>(messages);
    }

    public ArrayList<String> getUnreadIds() {
        ArrayList<String> ids = new ArrayList<>();
        for (ReceivedMessage message : messages) {
            if (message.status == ReceivedMessage.Status.Unread) {
                ids.add(message._id);
            }
        }
        return ids;
    }

    public ArrayList<InitialMessage> getPendingInitialMessages() {
        return new ArrayList<>(pending);
    }

    public String getGreeting() {
        return greeting;
    }

    public void setGreeting(String greeting) {
        this.greeting = greeting;
        save();
    }

    public void addMessage(ReceivedMessage message) {
        setMessages(Collections.singletonList(message));
    }

    public void addInitialMessages(List<InitialMessage> messages) {
        pending.addAll(messages);
        save();
    }

    public void addInitialMessage(InitialMessage message) {
        addInitialMessages(Collections.singletonList(message));
    }

    public void addReceived(List<ReceivedMessage> messages) {
        setMessages(messages);
    }

    /**
     * Merges by id: a message already held is replaced by the given copy.
     */
    public void setMessages(List<ReceivedMessage> received) {
        for (ReceivedMessage message : received) {
            // A held message with the same id is dropped before the new one is appended; for held
            // a and b and a given b2, the list becomes a and b2.
            messages.removeIf(held -> held._id.equals(message._id));
            messages.add(message);
        }
        MessageHelper.normalize(messages);
        save();
    }

    public void addReply(InitialMessage message, ReceivedMessage reply) {
        // remove drops the first pending message equal to the given one, or nothing if none is
        // equal; the reply is then merged by id.
        pending.remove(message);
        setMessages(Collections.singletonList(reply));
    }

    public void markRead(List<String> ids) {
        for (ReceivedMessage message : messages) {
            if (ids.contains(message._id)) {
                message.status = ReceivedMessage.Status.Read;
            }
        }
        save();
    }
}
