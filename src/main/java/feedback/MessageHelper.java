package feedback;

import com.bugsee.library.serverapi.data.feedback.ReceivedMessage;

import java.util.ArrayList;
import java.util.Comparator;

public class MessageHelper {
    /**
     * Sorts oldest first; the synthetic greeting, received_on 0, comes first.
     */
    public static void normalize(ArrayList<ReceivedMessage> messages) {
        messages.sort(Comparator.comparingLong(message -> message.received_on));
    }
}
