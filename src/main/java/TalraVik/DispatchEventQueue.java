/*
 * Event queue that, when replaced through push, first pops itself and clears the shared
 * active-queue reference. Before fetching the next event, it drops the pending event held in
 * EventQueueState when nested more than one level deep on the dispatch thread.
 */
package TalraVik;

import java.awt.AWTEvent;
import java.awt.EventQueue;

class DispatchEventQueue extends EventQueue {

	protected void dispatchEvent(AWTEvent event) {
		super.dispatchEvent(event);
	}

	public void push(EventQueue newEventQueue) {
		pop();
		super.push(newEventQueue);
	}

	protected void pop() {
		super.pop();
		EventQueueState.activeQueue = null;

	}

	public AWTEvent getNextEvent() throws InterruptedException {
		if (EventQueueState.pendingEvent != null) {
			if (EventQueueState.nestingLevel > 1) {
				if (EventQueue.isDispatchThread())
					EventQueueState.pendingEvent = null;
			}
		}

		return super.getNextEvent();
	}
}
