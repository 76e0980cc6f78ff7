/*
 * Calls getAccountExpireAsync twice, with a listener that queues each callback's text. The first
 * call, for an unknown user on a running server, must reach onError with the server's error code.
 * The second, after the server is shut down, must reach onError with any text. Each answer arrives
 * asynchronously, so the test polls the queue before reading it.
 */
package it.norbero.ipervoice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import it.norbero.ipervoice.xmlrpc.NorberoXmlRpcHelper;
import it.norbero.ipervoice.xmlrpc.XmlRpcListenerBase;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The account server client's error path, which every screen's server call rests on: ERROR answers and failed connections reach onError. */
@RunWith(RobolectricTestRunner.class)
public class XmlRpcHelperTest {

	@Before
	public void setUp() throws Exception {
		Harness.start();
	}

	@After
	public void tearDown() {
		Harness.stop();
	}

	@Test
	public void errorAnswersAndFailedConnectionsReachOnError() throws Exception {
		NorberoXmlRpcHelper helper = new NorberoXmlRpcHelper(Harness.server.getUrl());
		// Holds two entries at most; add throws if the queue is full. Each answer is polled before
		// the next call.
		BlockingQueue<String> answers = new ArrayBlockingQueue<String>(2);
		XmlRpcListenerBase listener = new XmlRpcListenerBase() {
			@Override
			public void onError(String error) {
				answers.add("error " + error);
			}

			@Override
			public void onAccountExpireFetched(String result) {
				answers.add("answer " + result);
			}
		};
		helper.getAccountExpireAsync(listener, "nobody", "secret");
		Harness.waitFor("the ERROR answer", () -> !answers.isEmpty());
		assertEquals("error ERROR_ACCOUNT_DOESNT_EXIST", answers.poll());

		// With the server down, the second call's connection fails instead of getting an answer.
		Harness.server.shutdown();
		helper.getAccountExpireAsync(listener, "nobody", "secret");
		Harness.waitFor("the failed connection", () -> !answers.isEmpty());
		// Only the "error " prefix is checked; peek puts the full text in the failure message.
		assertTrue(answers.peek(), answers.poll().startsWith("error "));
	}
}
