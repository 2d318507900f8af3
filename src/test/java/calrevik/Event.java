package calrevik;

import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * A handler that keeps the first event and lets a test wait for it.
 */
class Event implements NodeCommEventHandler {
	interface Call {
		void with(NodeCommEventHandler handler) throws Exception;
	}

	Object result;
	Throwable error;
	private CountDownLatch answered = new CountDownLatch(1);

	/**
	 * Only the first event is kept; later calls leave result and error as they were, so a handler
	 * answered twice still shows the first answer.
	 */
	public synchronized int handleEvent(Object result, Throwable error) {
		if (answered.getCount() > 0) {
			this.result = result;
			this.error = error;
			answered.countDown();
		}
		return 0;
	}

	/**
	 * Makes the call with a new handler and waits for its event.
	 */
	static Event of(Call call) throws Exception {
		Event event = new Event();
		call.with(event);
		return event.await();
	}

	/**
	 * The latch's count-down makes result and error visible here once await returns. Fails the
	 * test after 60 seconds rather than hanging.
	 */
	Event await() throws InterruptedException {
		if (!answered.await(60, TimeUnit.SECONDS)) {
			throw new AssertionError("no event");
		}
		return this;
	}
}
