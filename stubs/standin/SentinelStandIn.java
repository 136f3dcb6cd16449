package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import valrorel.eft.ocius_sentinel.SentinelProgressSocket;

/**
 * A plain stand-in for the Sentinel payment server, not the real one: it listens on loopback at
 * the integration and progress ports and speaks the protocol as the core uses it. Every reply
 * value comes from the request, the core's CONTTXN answers, the stand-in's state (logon, running
 * sequence and auth code numbers, gift card balances, report totals) or its settings.
 * <p>
 * Start: {@code java -cp target/ocius-sentinel-core.jar standin.SentinelStandIn [settings file]}
 * (default stubs/sentinel.properties, which lists every setting).
 */
public class SentinelStandIn {

	/** Result of a logon with a wrong user id or PIN. */
	public static final String LOGON_REFUSED = "-30";

	private final Properties settings;
	private ServerSocket integrationServer;
	private ServerSocket progressServer;
	private OutputStream progressOut;
	private boolean connectStatusesSent;
	private final BlockingQueue<String> answers = new LinkedBlockingQueue<>();
	private final Object requestLock = new Object();
	private final List<String> received = Collections.synchronizedList(new ArrayList<>());

	private volatile boolean loggedOn;
	private boolean offline;
	private boolean softwareUpdated;
	private int sequence;
	private final Map<String, BigDecimal> balances = new HashMap<>();
	private final Map<String, Object[]> giftHistory = new HashMap<>();
	private final BigDecimal[] totals = { BigDecimal.ZERO, BigDecimal.ZERO };
	private final int[] counts = new int[2];
	private String[] lastCustomerReceipt;
	private volatile CountDownLatch pendingCardWait;
	private volatile boolean cardWaitCancelled;
	private volatile boolean cardHeld;

	public SentinelStandIn(Properties argSettings) {
		settings = argSettings;
	}

	public static void main(String[] argArgs) throws IOException {
		Properties settings = new Properties();
		String file = argArgs.length > 0 ? argArgs[0] : "stubs/sentinel.properties";
		try (InputStream in = new FileInputStream(file)) {
			settings.load(in);
		}
		SentinelStandIn standIn = new SentinelStandIn(settings).start();
		System.out.println("Sentinel stand-in listening on 127.0.0.1 ports " + standIn.getPort() + " and "
				+ standIn.getProgressPort());
	}

	/**
	 * Opens both ports (0 picks a free one) and starts accepting.
	 */
	public SentinelStandIn start() throws IOException {
		InetAddress loopback = InetAddress.getLoopbackAddress();
		integrationServer = new ServerSocket(integer("ip.port", 25000), 50, loopback);
		progressServer = new ServerSocket(integer("progress.ip.port", 25001), 50, loopback);
		new Thread(this::acceptRequests, "integration").start();
		new Thread(this::acceptProgress, "progress").start();
		return this;
	}

	public void stop() {
		close(integrationServer);
		close(progressServer);
	}

	public int getPort() {
		return integrationServer.getLocalPort();
	}

	public int getProgressPort() {
		return progressServer.getLocalPort();
	}

	/** Every line received on the integration port, CONTTXN answers included. */
	public List<String> getReceived() {
		return received;
	}

	public synchronized BigDecimal getBalance(String argPan) {
		return balance(argPan);
	}

	private void acceptProgress() {
		while (!progressServer.isClosed()) {
			try {
				Socket socket = progressServer.accept();
				boolean first;
				synchronized (this) {
					progressOut = socket.getOutputStream();
					first = !connectStatusesSent;
					connectStatusesSent = true;
				}
				log("progress listener connected");
				status(loggedOn ? 46 : 45, "");
				if (first) {
					daemon(() -> {
						synchronized (requestLock) {
							statuses("connect", new Txn());
						}
					});
				}
			} catch (IOException e) {
				log("progress port closed: " + e.getMessage());
			}
		}
	}

	private void acceptRequests() {
		while (!integrationServer.isClosed()) {
			try {
				Connection connection = new Connection(integrationServer.accept());
				daemon(connection::read);
			} catch (IOException e) {
				log("integration port closed: " + e.getMessage());
			}
		}
	}

	/**
	 * One connection of the core's: CONTTXN lines go to whichever request waits for an answer,
	 * CANCELCARDWAIT acts at once, every other line is a request handled in turn.
	 */
	private class Connection {
		private final Socket socket;
		private final OutputStream out;

		Connection(Socket argSocket) throws IOException {
			socket = argSocket;
			out = socket.getOutputStream();
		}

		void read() {
			try (BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8))) {
				String line;
				while ((line = in.readLine()) != null) {
					received.add(line);
					log("< " + (line.startsWith("L2,") ? line.replaceAll("^L2,[^,]*,[^,]*", "L2,****,****") : line));
					final String request = line;
					if (line.startsWith("CONTTXN")) {
						answers.add(line);
					} else if (line.startsWith("CANCELCARDWAIT")) {
						daemon(() -> cancelCardWait(this));
					} else {
						daemon(() -> {
							synchronized (requestLock) {
								handle(request.split(",", -1), this);
							}
						});
					}
				}
			} catch (IOException e) {
				log("connection closed: " + e.getMessage());
			}
		}

		/**
		 * Replies after reply.delay ms, the terminal's time to work, and after status.settle.time
		 * ms more when the request sent statuses, so that they reach the core first.
		 */
		void reply(String argLine) {
			pause(integer("reply.delay", 0) + (requestStatuses > 0 ? integer("status.settle.time", 0) : 0));
			write(argLine);
		}

		synchronized void write(String argLine) {
			try {
				out.write((argLine + "\r\n").getBytes(StandardCharsets.UTF_8));
				out.flush();
				log("> " + argLine);
			} catch (IOException e) {
				log("reply not sent (" + e.getMessage() + "): " + argLine);
			}
		}
	}

	/** What a request gathers while its statuses are answered. */
	private static class Txn {
		String kind = "";
		boolean refund;
		BigDecimal amount = BigDecimal.ZERO;
		BigDecimal cashback = BigDecimal.ZERO;
		BigDecimal gratuity = BigDecimal.ZERO;
		String reference = "";
		String authCode = "";
		String sequence = "";
		boolean cancelled;
		boolean refused;
		boolean intermediateSent;
		BigDecimal available;
		String title = "";
		String balanceText = "";
		Connection connection;
	}

	private void handle(String[] argFields, Connection argConnection) {
		requestStatuses = 0;
		String kind = argFields[0];
		if ("L2".equals(kind)) {
			logon(argFields, argConnection);
			return;
		}
		if ("O".equals(kind)) {
			loggedOn = false;
			if ("1".equals(field(argFields, 1))) {
				report("Q REPORT", false);
			}
			argConnection.reply("0");
			status(45, "");
			return;
		}
		if (!loggedOn) {
			argConnection.reply("-85");
			status(45, "");
			return;
		}
		switch (kind) {
		case "T":
			payment(argFields, argConnection);
			break;
		case "REP":
			reprintOrReport(field(argFields, 1), argConnection);
			break;
		case "OLS":
			offline = false;
			argConnection.reply("0");
			break;
		case "GDET":
			statuses("GDET", new Txn());
			String card = "1".equals(field(argFields, 1)) ? setting("card.track2") : setting("card.pan");
			argConnection.reply("0," + card + "," + setting("card.name") + ",0");
			break;
		case "CARDWAIT":
			cardWait(argFields, argConnection);
			break;
		case "PRG":
			parkRetailGift(argFields, argConnection);
			break;
		case "SVS":
			svs(argFields, argConnection);
			break;
		case "TRANSAX":
			transax(argFields, argConnection);
			break;
		default:
			argConnection.reply("-1");
			break;
		}
		status(loggedOn ? 46 : 45, "");
	}

	private void logon(String[] argFields, Connection argConnection) {
		if (loggedOn) {
			argConnection.reply("-84");
		} else if (!setting("user.id").equals(field(argFields, 1)) || !setting("user.pin").equals(field(argFields, 2))) {
			argConnection.reply(LOGON_REFUSED);
		} else {
			loggedOn = true;
			Txn txn = new Txn();
			statuses("L2", txn);
			if (txn.refused) {
				loggedOn = false;
			}
			argConnection.reply(txn.refused ? LOGON_REFUSED : "0");
		}
		status(loggedOn ? 46 : 45, "");
	}

	private void payment(String[] argFields, Connection argConnection) {
		Txn txn = new Txn();
		txn.kind = "T";
		txn.connection = argConnection;
		txn.refund = "02".equals(field(argFields, 2));
		txn.amount = money(field(argFields, 10));
		txn.cashback = money(field(argFields, 11));
		txn.gratuity = money(field(argFields, 24));
		txn.reference = field(argFields, 22);
		synchronized (this) {
			txn.sequence = (offline ? "OL" : "") + (++sequence);
			txn.authCode = String.format("%06d", 100000 + sequence * 7 % 900000);
		}
		String token = field(argFields, 27).split("\u001e")[0];
		if (token.isEmpty() && ("2".equals(field(argFields, 26)) || "3".equals(field(argFields, 26)))) {
			token = "TKN" + Integer.toHexString((setting("card.pan") + txn.sequence).hashCode());
		}
		cardHeld = false;
		statuses("T", txn);
		String reply;
		if (txn.cancelled) {
			reply = "-99,1";
		} else {
			boolean declined = !txn.refund && !setting("decline.over").isEmpty()
					&& txn.amount.compareTo(money(setting("decline.over"))) > 0;
			if (txn.available != null) {
				txn.amount = txn.available;
			}
			reply = paymentReply(txn, declined ? "5" : "0", "1", declined ? "DECLINED" : "AUTHORISED", token);
			if (!declined) {
				int index = txn.refund ? 1 : 0;
				synchronized (this) {
					counts[index]++;
					totals[index] = totals[index].add(txn.amount).add(txn.cashback).add(txn.gratuity);
				}
			}
		}
		if (txn.intermediateSent) {
			status(46, "");
		}
		argConnection.reply(reply);
		if (!setting("statuses.T.after").isEmpty()) {
			pause(100);
			statuses("T.after", txn);
		}
	}

	/**
	 * The T reply's 36 fields; with dcc.currency set, fields 2 to 4 hold the DCC amounts and 20 to
	 * 22 the local ones.
	 */
	private String paymentReply(Txn argTxn, String argResult, String argTerminateLoop, String argMessage, String argToken) {
		String[] reply = new String[36];
		java.util.Arrays.fill(reply, "");
		BigDecimal rate = money(setting("dcc.rate").isEmpty() ? "1" : setting("dcc.rate"));
		reply[0] = argResult;
		reply[1] = argTerminateLoop;
		reply[2] = amount(argTxn.amount.multiply(rate));
		reply[3] = amount(argTxn.cashback.multiply(rate));
		reply[4] = amount(argTxn.gratuity.multiply(rate));
		reply[5] = maskedPan();
		reply[6] = setting("card.expiry");
		reply[9] = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
		reply[10] = setting("merchant.id");
		reply[11] = setting("terminal.id");
		reply[12] = setting("card.name");
		reply[14] = argTxn.sequence;
		reply[15] = argTxn.authCode;
		reply[17] = argMessage;
		reply[18] = setting("card.capture");
		if (!setting("dcc.currency").isEmpty()) {
			reply[19] = setting("dcc.currency");
			reply[20] = amount(argTxn.amount);
			reply[21] = amount(argTxn.cashback);
			reply[22] = amount(argTxn.gratuity);
		}
		reply[27] = argToken;
		reply[28] = setting("avs.post.code");
		reply[29] = setting("avs.house.number");
		reply[30] = setting("csc");
		reply[31] = hash();
		reply[32] = argTxn.reference;
		reply[35] = "TX" + argTxn.sequence;
		return String.join(",", reply);
	}

	private void reprintOrReport(String argType, Connection argConnection) {
		switch (argType) {
		case "101":
			if (lastCustomerReceipt != null) {
				if (socketMode()) {
					status(530, "XML=" + lastCustomerReceipt[1]);
				} else {
					write("Receipt2.txt", lastCustomerReceipt[0]);
				}
			}
			argConnection.reply(lastCustomerReceipt == null ? "-1" : "0");
			break;
		case "1":
		case "2":
			report("1".equals(argType) ? "Z REPORT" : "X REPORT", "1".equals(argType));
			argConnection.reply("0");
			break;
		default:
			argConnection.reply("-1");
		}
	}

	private synchronized void report(String argTitle, boolean argReset) {
		write("Report.txt", argTitle + "\r\nMERCHANT COPY\r\nMID " + setting("merchant.id") + " TID " + setting("terminal.id")
				+ "\r\nSALES " + counts[0] + " GBP " + amount(totals[0]) + "\r\nREFUNDS " + counts[1] + " GBP "
				+ amount(totals[1]) + "\r\n");
		if (argReset) {
			counts[0] = counts[1] = 0;
			totals[0] = totals[1] = BigDecimal.ZERO;
		}
	}

	private void cardWait(String[] argFields, Connection argConnection) {
		CountDownLatch latch = new CountDownLatch(1);
		cardWaitCancelled = false;
		pendingCardWait = latch;
		statuses("CARDWAIT", new Txn());
		try {
			latch.await(integer("card.wait.delay", 0), TimeUnit.MILLISECONDS);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		pendingCardWait = null;
		if (cardWaitCancelled) {
			argConnection.reply("-99");
			return;
		}
		String capture = field(argFields, 5).replaceAll("^\\D*(\\d+).*$", "$1");
		if (!capture.matches("\\d+")) {
			capture = setting("card.capture.code");
		}
		cardHeld = true;
		argConnection.reply(String.join(",", "0", setting("card.type"), setting("card.track2"), setting("card.pan"),
				setting("card.expiry"), "", "", setting("card.name"), capture, hash()));
	}

	private void cancelCardWait(Connection argConnection) {
		CountDownLatch latch = pendingCardWait;
		boolean cancelled = latch != null || cardHeld;
		if (latch != null) {
			cardWaitCancelled = true;
			latch.countDown();
		}
		cardHeld = false;
		argConnection.reply(cancelled ? "-99" : "0");
		if (cancelled) {
			status(46, "");
		}
	}

	private void parkRetailGift(String[] argFields, Connection argConnection) {
		String type = field(argFields, 1);
		Txn txn = new Txn();
		txn.amount = money(field(argFields, 2));
		txn.reference = field(argFields, 3);
		String pan = setting("giftcard.pan");
		String code = "0";
		BigDecimal amount = txn.amount;
		synchronized (this) {
			BigDecimal balance = balance(pan);
			if ("2".equals(type)) {
				amount = balance;
			} else if ("0".equals(type) && txn.amount.compareTo(balance) > 0) {
				code = "51";
			}
		}
		txn.kind = "PRG";
		txn.title = "PARK RETAIL GIFT " + ("0".equals(type) ? "SALE" : "1".equals(type) ? "REFUND" : "BALANCE");
		txn.balanceText = "BALANCE GBP " + amount("2".equals(type) ? amount : balance(pan).add("0".equals(type) ? amount.negate() : amount));
		if ("0".equals(code)) {
			statuses("PRG", txn);
			code = txn.cancelled ? "3" : code;
		}
		String seq;
		synchronized (this) {
			seq = String.valueOf(++sequence);
			if ("0".equals(code) && !"2".equals(type)) {
				balances.put(pan, balance(pan).add("0".equals(type) ? amount.negate() : amount));
			}
		}
		giftReceipts(txn.title, amount, "BALANCE GBP " + amount(balance(pan)));
		argConnection.reply(String.join(",", "0".equals(code) ? "0" : "-1", code, amount(amount), pan,
				setting("giftcard.expiry"), new SimpleDateFormat("dd MMM yyyy HH:mm:ss", Locale.UK).format(new Date()),
				setting("merchant.id"), setting("terminal.id"), seq, txn.reference));
	}

	private void svs(String[] argFields, Connection argConnection) {
		int type = Integer.parseInt(field(argFields, 1).isEmpty() ? "-1" : field(argFields, 1));
		Txn txn = new Txn();
		txn.kind = "SVS";
		txn.amount = money(field(argFields, 2));
		String stan = field(argFields, 4);
		String pan = field(argFields, 7).isEmpty() ? setting("giftcard.pan") : field(argFields, 7);
		String result = "1";
		String message = "APPROVED";
		BigDecimal amount = txn.amount;
		BigDecimal delta = BigDecimal.ZERO;
		synchronized (this) {
			BigDecimal balance = balance(pan);
			switch (type) {
			case 0:
				amount = BigDecimal.ZERO;
				break;
			case 2:
				if (balance.signum() == 0 && amount.signum() > 0) {
					result = "-1";
					message = "INSUFFICIENT FUNDS";
				} else if (amount.compareTo(balance) > 0) {
					txn.available = balance;
				}
				delta = amount.negate();
				break;
			case 13:
				amount = balance;
				delta = balance.negate();
				break;
			case 4:
			case 11:
				Object[] original = giftHistory.remove(stan);
				if (original == null) {
					result = "-184";
					message = "VOID FAILED";
				} else {
					pan = (String) original[0];
					delta = ((BigDecimal) original[1]).negate();
					amount = delta.abs();
				}
				break;
			case 5:
			case 6:
				delta = amount;
				break;
			case 8:
			case 9:
				delta = amount.subtract(balance);
				break;
			default:
				result = "-1";
				message = "NOT SUPPORTED";
			}
		}
		if (!setting("svs.ivr.result").isEmpty() && type != 0) {
			result = setting("svs.ivr.result");
			message = "CALL IVR";
		}
		txn.title = "SVS " + (type == 4 || type == 11 ? "CANCELLED" : "TYPE " + type);
		txn.balanceText = "BALANCE GBP " + amount(balance(pan).add(delta));
		if ("1".equals(result)) {
			if (txn.available != null) {
				partialPayment(151, "", txn);
			}
			statuses("SVS", txn);
			if (txn.cancelled) {
				result = "-1";
				message = "CANCELLED";
			} else if (txn.available != null) {
				amount = txn.available;
				delta = amount.negate();
			}
		}
		String reference;
		synchronized (this) {
			reference = String.valueOf(++sequence);
			if ("1".equals(result)) {
				balances.put(pan, balance(pan).add(delta));
				if (type != 0 && type != 4 && type != 11) {
					giftHistory.put(reference, new Object[] { pan, delta });
				}
			}
		}
		if ("1".equals(result) || "-184".equals(result)) {
			giftReceipts(txn.title, amount, "BALANCE GBP " + amount(balance(pan)));
		}
		argConnection.reply(String.join(",", result, amount(amount), amount(balance(pan)), "", "", pan, reference, message));
	}

	private void transax(String[] argFields, Connection argConnection) {
		Txn txn = new Txn();
		txn.amount = money(field(argFields, 2));
		String type = field(argFields, 6);
		boolean declined = !type.isEmpty() && setting("transax.decline.types").toUpperCase().contains(type.toUpperCase())
				|| !setting("transax.decline.over").isEmpty() && txn.amount.compareTo(money(setting("transax.decline.over"))) > 0;
		String seq;
		synchronized (this) {
			seq = String.valueOf(++sequence);
		}
		statuses("TRANSAX", txn);
		declined |= txn.cancelled;
		String outcome = declined ? "Declined" : "Approved";
		String body = "CHEQUE " + field(argFields, 5) + " TYPE " + type + "\r\nAMOUNT GBP " + amount(txn.amount) + "\r\n"
				+ outcome.toUpperCase() + "\r\n";
		if (socketMode()) {
			status(170, "XML=" + xml("TRANSAX_MERCHANT", "<Amount>" + amount(txn.amount) + "</Amount><Outcome1>" + outcome + "</Outcome1>"));
			status(530, "XML=" + xml("TRANSAX_CUSTOMER", "<Amount>" + amount(txn.amount) + "</Amount><Outcome1>" + outcome + "</Outcome1>"));
		} else {
			write("Receipt1.txt", "MERCHANT COPY\r\n" + body);
			write("Receipt2.txt", "CARDHOLDER COPY\r\n" + body);
		}
		argConnection.reply(String.join(",", "TX" + seq, declined ? "5" : "0", outcome.toUpperCase(), setting("terminal.id"),
				setting("merchant.id"), seq, declined ? "" : String.format("%06d", 200000 + Integer.parseInt(seq)), "",
				"50.00", declined ? "R" + type : "", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date())));
	}

	/**
	 * Sends the statuses that setting statuses.argKind lists ("code" or "code:parameters",
	 * separated by spaces) and applies the core's answer to each one it answers.
	 */
	private void statuses(String argKind, Txn argTxn) {
		for (String entry : setting("statuses." + argKind).trim().split("\\s+")) {
			if (entry.isEmpty() || argTxn.cancelled || argTxn.refused) {
				continue;
			}
			String[] parts = entry.split(":", 2);
			int code = Integer.parseInt(parts[0]);
			String parameters = parts.length > 1 ? parts[1] : "";
			switch (code) {
			case 11:
				String[] cashback = ask(code, parameters, 29, 30);
				if (cashback != null && "29".equals(cashback[0])) {
					argTxn.cashback = money(cashback[1].replace("CASHBACK=", ""));
				}
				break;
			case 17:
			case 18:
			case 53:
			case 112:
			case 135:
				if (code == 18) {
					receipt(code, argTxn);
					argTxn.cancelled = !answered(ask(code, parameters, 3, 4), "3");
				} else if (socketMode()) {
					status(code, parameters);
					receipt(code, argTxn);
				} else {
					receipt(code, argTxn);
					status(code, parameters);
				}
				break;
			case 19:
				ask(code, parameters, 2);
				break;
			case 20:
				intermediate(argTxn, "6");
				argTxn.cancelled = !answered(ask(code, parameters, 20, 21), "20");
				break;
			case 24:
				voiceReferral(argTxn, parameters);
				break;
			case 58:
				if (!softwareUpdated && answered(ask(code, parameters, 31), "31")) {
					softwareUpdated = true;
					loggedOn = false;
				}
				break;
			case 61:
				write("Report.txt", "CURRENCY CONVERSION QUOTE\r\nGBP " + amount(argTxn.amount) + " = " + setting("dcc.currency")
						+ " " + amount(argTxn.amount.multiply(money(setting("dcc.rate").isEmpty() ? "1" : setting("dcc.rate")))) + "\r\n");
				status(code, parameters);
				break;
			case 63:
				String[] pin = ask(code, parameters, 34);
				argTxn.refused = pin == null || !("MGRPIN=" + setting("manager.pin")).equals(pin[1]);
				break;
			case 55:
			case 75:
			case 76:
				retries(code, parameters, argTxn);
				break;
			case 109:
				argTxn.refused = "47".equals(answerCode(ask(code, parameters, 46, 47)));
				break;
			case 134:
			case 152:
				argTxn.cancelled = !answered(ask(code, parameters, 52, 53), "52");
				break;
			case 151:
			case 181:
				partialPayment(code, parameters, argTxn);
				break;
			default:
				status(code, parameters);
			}
		}
	}

	/**
	 * 55, 75 and 76 come again after each retry answer (24, 27, 40) until ped.failures,
	 * download.failures or server.failures of them were sent; 41 takes the stand-in offline.
	 */
	private void retries(int argCode, String argParameters, Txn argTxn) {
		int failures = integer(argCode == 55 ? "ped.failures" : argCode == 75 ? "download.failures" : "server.failures", 1);
		int retry = argCode == 55 ? 24 : argCode == 75 ? 27 : 40;
		for (int sent = 0; sent < failures; sent++) {
			String answer = answerCode(ask(argCode, argParameters, retry, retry + 1));
			if ("41".equals(answer)) {
				offline = true;
			}
			if (!String.valueOf(retry).equals(answer)) {
				return;
			}
		}
		if (argCode == 55) {
			status(54, "");
		}
	}

	private void partialPayment(int argCode, String argParameters, Txn argTxn) {
		BigDecimal available = argTxn.available;
		String parameters = argParameters;
		if (parameters.isEmpty()) {
			if (available == null) {
				available = argTxn.amount.divide(BigDecimal.valueOf(2), 2, RoundingMode.DOWN);
			}
			parameters = "REQUESTED=" + amount(argTxn.amount) + ";AVAILABLE=" + amount(available) + ";OUTSTANDING="
					+ amount(argTxn.amount.subtract(available));
		} else {
			available = money(parameters.replaceAll("^.*AVAILABLE=([0-9.]+).*$", "$1"));
		}
		String answer = answerCode(ask(argCode, parameters, 2, 65, 12));
		argTxn.cancelled = !"2".equals(answer) && !"65".equals(answer);
		argTxn.available = argTxn.cancelled ? null : available;
	}

	private void voiceReferral(Txn argTxn, String argParameters) {
		String parameters = argParameters.isEmpty() ? "VRT=" + setting("referral.telephone") : argParameters;
		answers.clear();
		status(24, parameters);
		intermediate(argTxn, "2");
		String[] answer = waitAnswer(7, 8);
		if (answer != null && "7".equals(answer[0]) && answer[1].startsWith("AUTHCODE=")) {
			argTxn.authCode = answer[1].substring("AUTHCODE=".length());
		} else {
			argTxn.cancelled = true;
		}
	}

	/** The first reply of a payment that a later one completes: 2 for a referral, 6 so far. */
	private void intermediate(Txn argTxn, String argResult) {
		if (!argTxn.intermediateSent && "T".equals(argTxn.kind)) {
			argTxn.intermediateSent = true;
			String reply = paymentReply(argTxn, argResult, "0", "", "");
			if ("2".equals(argResult)) {
				String[] fields = reply.split(",", -1);
				fields[15] = "";
				fields[16] = setting("referral.telephone");
				fields[17] = "";
				reply = String.join(",", fields);
			}
			argTxn.connection.reply(reply);
		}
	}

	private volatile int requestStatuses;

	private String[] ask(int argCode, String argParameters, int... argAnswers) {
		answers.clear();
		status(argCode, argParameters);
		return waitAnswer(argAnswers);
	}

	/**
	 * Waits answer.timeout ms for a CONTTXN with one of argAnswers.
	 *
	 * @return its code and parameters, or null
	 */
	private String[] waitAnswer(int... argAnswers) {
		long end = System.currentTimeMillis() + integer("answer.timeout", 30000);
		try {
			String line;
			while ((line = answers.poll(Math.max(1, end - System.currentTimeMillis()), TimeUnit.MILLISECONDS)) != null) {
				String[] fields = line.split(",", 3);
				for (int answer : argAnswers) {
					if (String.valueOf(answer).equals(field(fields, 1))) {
						return new String[] { field(fields, 1), field(fields, 2) };
					}
				}
				log("unexpected answer " + line);
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		log("no answer from the core");
		return null;
	}

	private static String answerCode(String[] argAnswer) {
		return argAnswer == null ? "" : argAnswer[0];
	}

	private static boolean answered(String[] argAnswer, String argCode) {
		return argCode.equals(answerCode(argAnswer));
	}

	/**
	 * Writes the receipt file that argCode announces (legacy), or sends it as XML with 170 or 530
	 * (receipt.mode=socket).
	 */
	private void receipt(int argCode, Txn argTxn) {
		if (!"T".equals(argTxn.kind)) {
			giftReceipts(argTxn.title, argTxn.amount, argTxn.balanceText);
			return;
		}
		boolean merchant = argCode == 17 || argCode == 18;
		String type = argCode == 18 ? "Signature" : merchant ? "Merchant" : "Customer";
		String title = argTxn.refund ? "REFUND" : "SALE";
		BigDecimal total = argTxn.amount.add(argTxn.cashback).add(argTxn.gratuity);
		String text = (merchant ? "MERCHANT COPY" : "CARDHOLDER COPY") + "\r\n" + title + "\r\n" + setting("card.name") + " "
				+ maskedPan() + "\r\n" + setting("card.capture") + " AID " + setting("card.aid") + "\r\nAMOUNT GBP "
				+ amount(argTxn.amount) + "\r\nCASHBACK GBP " + amount(argTxn.cashback) + "\r\nTOTAL GBP " + amount(total)
				+ "\r\nAUTH CODE " + argTxn.authCode + "\r\nMID " + setting("merchant.id") + " TID " + setting("terminal.id")
				+ "\r\nREF " + argTxn.reference + "\r\n" + (argCode == 18 ? "Please Sign Below\r\n" : "");
		String xml = xml(type, "<TxnType>" + title + "</TxnType><CardName>" + setting("card.name") + "</CardName><PAN>"
				+ maskedPan() + "</PAN><CaptureMethod>" + setting("card.capture") + "</CaptureMethod><AID>"
				+ setting("card.aid") + "</AID><AC>" + hash() + "</AC><Amount>" + amount(argTxn.amount)
				+ "</Amount><Cashback>" + amount(argTxn.cashback) + "</Cashback><Total>" + amount(total)
				+ "</Total><AuthCode>" + argTxn.authCode + "</AuthCode><MID>" + setting("merchant.id") + "</MID><TID>"
				+ setting("terminal.id") + "</TID><Reference>" + argTxn.reference + "</Reference><message>Verification:"
				+ (argCode == 18 ? "SIGNATURE" : "PIN") + " Sequence:" + argTxn.sequence + "</message>");
		if (!merchant) {
			lastCustomerReceipt = new String[] { text, xml };
		}
		if (socketMode()) {
			status(merchant ? 170 : 530, "XML=" + xml);
		} else {
			write(merchant ? "Receipt1.txt" : "Receipt2.txt", text);
		}
	}

	private void giftReceipts(String argTitle, BigDecimal argAmount, String argBalance) {
		String body = argTitle + "\r\n" + setting("giftcard.pan").replaceAll(".(?=.{4})", "*") + "\r\nAMOUNT GBP "
				+ amount(argAmount) + "\r\n" + argBalance + "\r\n";
		String xml = xml("Customer", "<SVSTxnType>" + (argTitle.contains("CANCELLED") ? "CANCELLED" : argTitle.replace(' ', '_'))
				+ "</SVSTxnType><Amount>" + amount(argAmount) + "</Amount><Balance>" + argBalance.replaceAll("\\D*", "")
				+ "</Balance>");
		lastCustomerReceipt = new String[] { "CARDHOLDER COPY\r\n" + body, xml };
		if (socketMode()) {
			status(530, "XML=" + xml);
		} else {
			write("Receipt1.txt", "MERCHANT COPY\r\n" + body);
			write("Receipt2.txt", "CARDHOLDER COPY\r\n" + body);
		}
	}

	private static String xml(String argReceiptType, String argElements) {
		return "<VoucherDetails><ReceiptType>" + argReceiptType + "</ReceiptType>" + argElements + "</VoucherDetails>";
	}

	private boolean socketMode() {
		return "socket".equalsIgnoreCase(setting("receipt.mode"));
	}

	private void write(String argName, String argText) {
		File folder = new File(setting("receipt.folder").isEmpty() ? "receipts" : setting("receipt.folder"));
		try {
			folder.mkdirs();
			Files.write(new File(folder, argName).toPath(), argText.getBytes(StandardCharsets.UTF_8));
		} catch (IOException e) {
			log("cannot write " + argName + ": " + e.getMessage());
		}
	}

	/** Sends one progress line; with no progress connection the status is lost, as a real one is. */
	private synchronized void status(int argCode, String argParameters) {
		String line = "0,0," + argCode + "," + SentinelProgressSocket.statusToLog(argCode) + "," + argParameters;
		try {
			if (progressOut != null) {
				progressOut.write((line + "\r\n").getBytes(StandardCharsets.UTF_8));
				progressOut.flush();
				requestStatuses++;
				log("status " + line);
				return;
			}
		} catch (IOException e) {
			progressOut = null;
		}
		log("status not sent, no progress listener: " + line);
	}

	private BigDecimal balance(String argPan) {
		return balances.computeIfAbsent(argPan, pan -> money(setting("giftcard.balance")));
	}

	private String maskedPan() {
		return setting("card.pan").replaceAll(".(?=.{4})", "*");
	}

	private String hash() {
		return Integer.toHexString(setting("card.pan").hashCode()).toUpperCase();
	}

	private String setting(String argKey) {
		return settings.getProperty(argKey, "").trim();
	}

	private int integer(String argKey, int argDefault) {
		String value = setting(argKey);
		return value.isEmpty() ? argDefault : Integer.parseInt(value);
	}

	private static String field(String[] argFields, int argIndex) {
		return argIndex < argFields.length ? argFields[argIndex].trim() : "";
	}

	private static BigDecimal money(String argText) {
		return argText == null || argText.trim().isEmpty() ? BigDecimal.ZERO : new BigDecimal(argText.trim());
	}

	private static String amount(BigDecimal argAmount) {
		return argAmount.setScale(2, RoundingMode.HALF_UP).toPlainString();
	}

	private static void pause(int argMilliseconds) {
		try {
			Thread.sleep(argMilliseconds);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	private static void daemon(Runnable argTask) {
		Thread thread = new Thread(argTask);
		thread.setDaemon(true);
		thread.start();
	}

	private static void close(ServerSocket argServer) {
		try {
			if (argServer != null) {
				argServer.close();
			}
		} catch (IOException e) {
			log("close failed: " + e.getMessage());
		}
	}

	private static void log(String argText) {
		System.out.println("[sentinel] " + argText);
	}
}
