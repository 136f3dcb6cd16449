package valrorel.eft.ocius_sentinel;

import java.io.FileInputStream;
import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.ConcurrentLinkedDeque;

import standin.SentinelStandIn;
import valrorel.eft.common.EFTLink;
import valrorel.eft.interfaces.DeviceEvent;
import valrorel.eft.interfaces.DeviceRequest;
import valrorel.eft.interfaces.DeviceResponse;
import valrorel.eft.interfaces.EPSHost;
import valrorel.eft.interfaces.EPSProperties;
import valrorel.eft.interfaces.EPSRequest;
import valrorel.eft.interfaces.EPSResult;

/**
 * Joins the real core to an in-process Sentinel stand-in on free ports, as the example host
 * does, and plays a scripted operator: each prompt takes the next queued answer.
 */
class Harness implements EPSHost, AutoCloseable {

	final Path dir;
	/**
	 * Given to SentinelStandIn when start runs.
	 */
	final Properties sentinel = new Properties();
	final EPSProperties settings = new EPSProperties();
	/**
	 * These are a concurrent deque and synchronized lists because core callbacks add to them while
	 * the test thread reads them.
	 */
	final ConcurrentLinkedDeque<Object> answers = new ConcurrentLinkedDeque<>();
	final List<String> prompts = Collections.synchronizedList(new ArrayList<>());
	final List<String> printed = Collections.synchronizedList(new ArrayList<>());
	final List<String> displayed = Collections.synchronizedList(new ArrayList<>());
	final List<String> events = Collections.synchronizedList(new ArrayList<>());
	SentinelStandIn standIn;
	OciusSentinelCore core;

	Harness(Path argDir) throws Exception {
		dir = argDir;
		try (InputStream in = new FileInputStream("stubs/sentinel.properties")) {
			sentinel.load(in);
		}
		String receipts = dir.resolve("receipts").toString();
		sentinel.setProperty("ip.port", "0");
		sentinel.setProperty("progress.ip.port", "0");
		sentinel.setProperty("receipt.folder", receipts);
		// These clear any T or CARDWAIT statuses and the card wait delay loaded from the stub
		// file, so a test gets them only by setting them.
		sentinel.setProperty("statuses.T", "");
		sentinel.setProperty("statuses.CARDWAIT", "");
		sentinel.setProperty("card.wait.delay", "0");
		sentinel.setProperty("answer.timeout", "3000");
		settings.setProperty("user.id", "1234");
		settings.setProperty("user.pin", "1234");
		settings.setProperty("merchant.receipt.path", receipts);
		settings.setProperty("customer.receipt.path", receipts);
		settings.setProperty("report.path", receipts);
		settings.setProperty("cancel.card.wait.delay", "0");
	}

	Harness sentinel(String argKey, String argValue) {
		sentinel.setProperty(argKey, argValue);
		return this;
	}

	Harness set(String argKey, String argValue) {
		settings.setProperty(argKey, argValue);
		return this;
	}

	Harness answer(Object... argAnswers) {
		Collections.addAll(answers, argAnswers);
		return this;
	}

	Harness start() throws Exception {
		standIn = new SentinelStandIn(sentinel).start();
		settings.setProperty("ip.port", String.valueOf(standIn.getPort()));
		settings.setProperty("progress.ip.port", String.valueOf(standIn.getProgressPort()));
		return init();
	}

	Harness init() throws Exception {
		// PRIMARY_ROOT is static, so it must point at this test's folder before the core is
		// created.
		EFTLink.PRIMARY_ROOT = dir.toFile();
		core = new OciusSentinelCore();
		core.init(this, new String[0], settings);
		// Waits up to 5 s (100 × 50 ms) for the progress listener, then returns anyway. CoreTest
		// relies on that when nothing listens.
		for (int i = 0; i < 100 && core.getProgressSocketThread() == null; i++) {
			Thread.sleep(50);
		}
		// The extra 200 ms is a fixed pause after the listener appears, before any test request.
		Thread.sleep(200);
		return this;
	}

	EPSResult logon() {
		return core.logon("1", "7");
	}

	EPSResult pay(int argAction, String argValue) {
		EPSRequest request = new EPSRequest();
		request.setAction(argAction);
		// A null value stays null on the request instead of being parsed.
		request.setValue(argValue == null ? null : new BigDecimal(argValue));
		return core.authorise(request);
	}

	/**
	 * Iterates under the received list's monitor and returns a new list, so callers may change the
	 * result freely.
	 */
	List<String> sent(String argPrefix) {
		List<String> lines = new ArrayList<>();
		synchronized (standIn.getReceived()) {
			for (String line : standIn.getReceived()) {
				if (line.startsWith(argPrefix)) {
					lines.add(line);
				}
			}
		}
		return lines;
	}

	/**
	 * Swallows the interruption but restores the thread's flag. This lets lambdas, such as the
	 * abort thread in CardTest, pause without a checked exception.
	 */
	static void sleep(long argMilliseconds) {
		try {
			Thread.sleep(argMilliseconds);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	/** Waits up to 3 s for statuses still on their way to the progress listener. */
	static void await(java.util.function.BooleanSupplier argCondition) throws InterruptedException {
		// Gives up after 60 × 50 ms = 3 s without failing; callers assert the condition
		// afterwards.
		for (int i = 0; i < 60 && !argCondition.getAsBoolean(); i++) {
			Thread.sleep(50);
		}
	}

	/**
	 * Each text line is followed by a newline. A result with no text gives an empty string.
	 */
	static String text(EPSResult argResult) {
		StringBuilder sb = new StringBuilder();
		if (argResult.getText() != null) {
			for (int i = 0; i < argResult.getText().length; i++) {
				sb.append(argResult.getText()[i]).append('\n');
			}
		}
		return sb.toString();
	}

	@Override
	public void close() {
		if (core != null) {
			core.shutdown();
		}
		if (standIn != null) {
			standIn.stop();
		}
	}

	/** The next queued answer; a queued Runnable is run first, as the operator acting at that prompt. */
	private Object next(String argPrompt) {
		// The prompt is recorded before polling, so prompts are logged even when no answer is
		// queued and poll returns null.
		prompts.add(argPrompt);
		Object answer = answers.poll();
		// Runnables run in queue order on the thread that raised the prompt. The first
		// non-Runnable, or null, is the answer.
		while (answer instanceof Runnable) {
			((Runnable) answer).run();
			answer = answers.poll();
		}
		return answer;
	}

	public boolean display(String argMessage, boolean argWaitForOk) {
		displayed.add(argMessage);
		return true;
	}

	public void print(String argText) {
		printed.add(argText);
	}

	public int getOperatorConfirmation(String argPrompt) {
		// Consumes one queued answer but always confirms with 1.
		next(argPrompt);
		return 1;
	}

	public int getOperatorConfirmation(String argPrompt, String[] argOptions) {
		Object answer = next(argPrompt);
		// An empty queue or a non-Integer answer picks options.length, the last option, such as
		// Cancel in the maintenance menu.
		return answer instanceof Integer ? (Integer) answer : argOptions.length;
	}

	public int getOperatorSelection(String argPrompt, String[] argOptions) {
		Object answer = next(argPrompt + " " + String.join("|", argOptions));
		return answer instanceof Integer ? (Integer) answer : argOptions.length;
	}

	public DeviceResponse deviceAccess(DeviceRequest argRequest) {
		Object answer = next(argRequest.getText());
		// A null answer makes the response unsuccessful. Any other object's toString becomes the
		// operator input, so "5.00" arrives as typed text.
		DeviceResponse response = new DeviceResponse(answer != null);
		response.setOperatorInput(answer == null ? null : answer.toString());
		return response;
	}

	public void deviceEvent(DeviceEvent argEvent) {
		events.add(argEvent.getEventType());
	}
}
