package standin;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.Semaphore;

import valrorel.eft.interfaces.AttributedText;
import valrorel.eft.interfaces.DeviceEvent;
import valrorel.eft.interfaces.DeviceRequest;
import valrorel.eft.interfaces.DeviceResponse;
import valrorel.eft.interfaces.EPSCard;
import valrorel.eft.interfaces.EPSCheque;
import valrorel.eft.interfaces.EPSHost;
import valrorel.eft.interfaces.EPSOriginalTransaction;
import valrorel.eft.interfaces.EPSProperties;
import valrorel.eft.interfaces.EPSRequest;
import valrorel.eft.interfaces.EPSResult;
import valrorel.eft.ocius_sentinel.OciusSentinelCore;

/**
 * A short example host, standing in for the EFT host framework that loads the core as a plug-in:
 * it does the host's part and no more. It creates the core, passes it typed POS commands from
 * standard input and plays the operator on the console.
 * <p>
 * Start, in a folder holding ocius.properties:
 * {@code java -cp target/ocius-sentinel-core.jar standin.ExampleHost [key=value ...]}
 * <p>
 * Commands: {@code logon <pos> <operator>}, {@code logoff},
 * {@code auth <action> [value] [cashback=x] [gratuity=x] [qualifier=n] [cnp] [token=x] [category=n]
 * [pan=x] [misc=x] [txn=n] [cheque=type[/routing/account/number]] [void]}, {@code report <0|1>},
 * {@code menu}, {@code abort}, {@code saleend}, {@code quit}. A line "abort" typed while a
 * command runs reaches the core at once.
 */
public class ExampleHost implements EPSHost {

	private static final String END = "\u0000end";

	private final BlockingQueue<String> lines = new LinkedBlockingQueue<>();
	private final Semaphore taken = new Semaphore(0);
	private final OciusSentinelCore core = new OciusSentinelCore();
	private volatile boolean busy;
	private volatile boolean prompting;
	private EPSResult lastResult;

	public static void main(String[] argArgs) throws Exception {
		if (System.getProperty("java.util.logging.SimpleFormatter.format") == null) {
			System.setProperty("java.util.logging.SimpleFormatter.format", "%1$tT %4$s %5$s%6$s%n");
		}
		new ExampleHost().run(argArgs);
	}

	private void run(String[] argArgs) throws Exception {
		Thread reader = new Thread(this::readConsole);
		reader.setDaemon(true);
		reader.start();

		core.init(this, argArgs, new EPSProperties());
		for (int i = 0; i < 100 && core.getProgressSocketThread() == null; i++) {
			Thread.sleep(100);
		}
		System.out.println(core.getProgressSocketThread() == null ? "Progress listener NOT connected - is Sentinel running?"
				: "Progress listener connected");

		String line;
		while (!END.equals(line = take(true))) {
			try {
				if (!command(line.trim().split("\\s+"))) {
					break;
				}
			} catch (Exception e) {
				System.out.println("error: " + e);
			} finally {
				busy = false;
			}
		}
		core.shutdown();
		System.out.println("bye");
		System.exit(0);
	}

	/**
	 * Runs one command.
	 *
	 * @return false to quit
	 */
	private boolean command(String[] argWords) {
		switch (argWords[0]) {
		case "logon":
			show(core.logon(argWords.length > 1 ? argWords[1] : "1", argWords.length > 2 ? argWords[2] : "1"));
			break;
		case "logoff":
			show(core.logoff());
			break;
		case "auth":
			show(core.authorise(request(argWords)));
			break;
		case "report":
			show(core.reconciliation(argWords.length > 1 ? Integer.parseInt(argWords[1]) : 0));
			break;
		case "menu":
			core.maintenance();
			break;
		case "abort":
			core.abort();
			break;
		case "saleend":
			core.posTransactionInProgress(false);
			break;
		case "quit":
			return false;
		case "":
			break;
		default:
			System.out.println("unknown command " + argWords[0]);
		}
		return true;
	}

	private EPSRequest request(String[] argWords) {
		EPSRequest request = new EPSRequest();
		request.setAction(Integer.parseInt(argWords[1]));
		request.setValue(BigDecimal.ZERO);
		for (int i = 2; i < argWords.length; i++) {
			String[] pair = argWords[i].split("=", 2);
			String value = pair.length > 1 ? pair[1] : "";
			switch (pair[0]) {
			case "cashback":
				request.setCashback(new BigDecimal(value));
				break;
			case "gratuity":
				request.setGratuity(new BigDecimal(value));
				break;
			case "qualifier":
				request.setActionQualifier(Integer.parseInt(value));
				break;
			case "cnp":
				request.setCustomerNotPresent(true);
				break;
			case "token":
				card(request).setToken(value);
				break;
			case "category":
				card(request).setCategory(Integer.parseInt(value));
				break;
			case "pan":
				card(request).setPan(value);
				break;
			case "misc":
				request.setMiscellaneousData(value);
				break;
			case "txn":
				request.setTransactionNumber(Long.parseLong(value));
				break;
			case "cheque":
				String[] parts = value.split("/");
				EPSCheque cheque = new EPSCheque();
				cheque.setType(parts[0]);
				cheque.setRouting(parts.length > 1 ? parts[1] : null);
				cheque.setAccount(parts.length > 2 ? parts[2] : null);
				cheque.setNumber(parts.length > 3 ? parts[3] : null);
				request.setCheque(cheque);
				break;
			case "void":
				EPSOriginalTransaction original = new EPSOriginalTransaction();
				if (lastResult != null) {
					original.setAcquirerTransactionReference(lastResult.getAcquirerTransactionReference());
					original.setMiscellaneousData(lastResult.getMiscellaneousData());
				}
				request.setOriginalTransaction(original);
				break;
			default:
				request.setValue(new BigDecimal(argWords[i]));
			}
		}
		return request;
	}

	private static EPSCard card(EPSRequest argRequest) {
		if (argRequest.getCard() == null) {
			argRequest.setCard(new EPSCard());
		}
		return argRequest.getCard();
	}

	private void show(EPSResult argResult) {
		lastResult = argResult;
		System.out.println("result: " + argResult);
		if (argResult.getText() != null) {
			for (AttributedText line : argResult.getText()) {
				System.out.println("  | " + line);
			}
		}
	}

	/**
	 * Reads standard input; "abort" while a command runs and no answer is awaited goes to the
	 * core at once, every other line waits its turn.
	 */
	private void readConsole() {
		try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
			String line;
			while ((line = in.readLine()) != null) {
				if (busy && !prompting && "abort".equals(line.trim())) {
					System.out.println("> abort");
					new Thread(core::abort).start();
					continue;
				}
				lines.put(line);
				taken.acquire();
			}
		} catch (Exception e) {
			System.out.println("console: " + e);
		}
		lines.add(END);
	}

	private String take(boolean argCommand) {
		try {
			String line = lines.take();
			if (END.equals(line)) {
				lines.add(END);
			} else {
				System.out.println("> " + line);
				busy = argCommand || busy;
				taken.release();
			}
			return line;
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			return END;
		}
	}

	/** The operator's answer; null at the end of input. */
	private synchronized String answer() {
		prompting = true;
		try {
			String line = take(false);
			return END.equals(line) ? null : line.trim();
		} finally {
			prompting = false;
		}
	}

	private int choose(String argPrompt, String[] argOptions) {
		System.out.println(argPrompt);
		for (int i = 0; i < argOptions.length; i++) {
			System.out.println("  " + (i + 1) + ". " + argOptions[i]);
		}
		String answer = answer();
		try {
			return answer == null ? 0 : Integer.parseInt(answer);
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	public boolean display(String argMessage, boolean argWaitForOk) {
		System.out.println("[display] " + argMessage);
		return true;
	}

	public void print(String argText) {
		System.out.println("[print]");
		System.out.println(argText);
	}

	public int getOperatorConfirmation(String argPrompt) {
		System.out.println(argPrompt + " (Enter to confirm)");
		return answer() == null ? 0 : 1;
	}

	public int getOperatorConfirmation(String argPrompt, String[] argOptions) {
		return choose(argPrompt, argOptions);
	}

	public int getOperatorSelection(String argPrompt, String[] argOptions) {
		return choose(argPrompt, argOptions);
	}

	public DeviceResponse deviceAccess(DeviceRequest argRequest) {
		System.out.println(argRequest.getText());
		String answer = answer();
		DeviceResponse response = new DeviceResponse(answer != null);
		response.setOperatorInput(answer);
		return response;
	}

	public void deviceEvent(DeviceEvent argEvent) {
		System.out.println("[event] " + argEvent.getEventType());
	}
}
