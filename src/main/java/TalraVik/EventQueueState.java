package TalraVik;

import java.awt.AWTEvent;
import java.awt.EventQueue;

/**
 * What the event queues share: the active queue, an event waiting to be handled, and how deeply
 * queues are nested.
 */
class EventQueueState {
	static EventQueue activeQueue;
	static AWTEvent pendingEvent;
	static int nestingLevel;
}
