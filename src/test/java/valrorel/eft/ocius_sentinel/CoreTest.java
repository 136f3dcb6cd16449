package valrorel.eft.ocius_sentinel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.PrintStream;
import java.io.ByteArrayOutputStream;
import java.math.BigDecimal;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

import valrorel.eft.interfaces.DeviceRequest;
import valrorel.eft.interfaces.EPSCard;
import valrorel.eft.interfaces.EPSRequest;
import valrorel.eft.interfaces.EPSResult;

/**
 * The core's start, logon, payments, reprint, reconciliation and small calls, through the real
 * core against the Sentinel stand-in.
 */
class CoreTest extends CoreTestBase {





	@Test
	void initDecryptsCredentialsWrittenByMain() throws Exception {
		String keystore = dir.resolve("ocius.keystore").toString();
		String properties = dir.resolve("ocius.properties").toString();
		// The properties file starts with an empty account.id for Main to fill.
		Files.writeString(Path.of(properties), "account.id=\n");
		// Main reads its console answers from System.in, so the original streams are saved here.
		// The finally block puts them back even if Main throws, leaving later tests with the real
		// console.
		PrintStream out = System.out;
		java.io.InputStream in = System.in;
		// The five lines are the console entries consumed across the -k and -e runs.
		System.setIn(new ByteArrayInputStream("1234\n1234\n5555\n1001\n2002\n".getBytes()));
		System.setOut(new PrintStream(new ByteArrayOutputStream()));
		try {
			Main.main(new String[] { "-k", keystore, properties });
			Main.main(new String[] { "-e", keystore, properties });
		} finally {
			System.setOut(out);
			System.setIn(in);
		}
		Harness h = harness();
		// With the plain user.id and user.pin removed, the logon can only succeed with the
		// credentials Main stored in the keystore.
		h.settings.remove("user.id");
		h.settings.remove("user.pin");
		h.start();
		assertTrue(h.logon().isSuccessful());
		h.pay(1, "1.00");
		// 1001 was one of the console entries and must appear as its own field in the T line.
		assertTrue(h.sent("T,").get(0).contains(",1001,"), "decrypted account id sent");
	}

	@Test
	void progressListenerKeepsRetryingUntilSentinelListens() throws Exception {
		Harness h = harness();
		for (String key : new String[] { "ip.port", "progress.ip.port" }) {
			try (ServerSocket free = new ServerSocket(0)) {
				h.sentinel(key, String.valueOf(free.getLocalPort())).set(key, String.valueOf(free.getLocalPort()));
			}
		}
		h.init();
		assertEquals(null, h.core.getProgressSocketThread());
		h.standIn = new standin.SentinelStandIn(h.sentinel).start();
		Harness.await(() -> h.core.getProgressSocketThread() != null);
		assertNotNull(h.core.getProgressSocketThread());
		assertTrue(h.logon().isSuccessful());
	}

	@Test
	void logonWaitsForReadyAndLogoffLogsOff() throws Exception {
		Harness h = harness().start();
		assertTrue(h.logon().isSuccessful());
		assertEquals(46, h.core.getStatus());
		assertTrue(h.logon().isSuccessful(), "-84 already logged in counts as success");
		assertTrue(h.core.logoff().isSuccessful());
		assertEquals(List.of("O,0"), h.sent("O,"));
	}

	@Test
	void autoLogoffLogsOffAndRetriesOnAlreadyLoggedIn() throws Exception {
		Harness h = harness().set("auto.logoff", "true").start();
		h.logon();
		assertTrue(h.logon().isSuccessful());
		// The first logon sends one L2. With auto.logoff, the second logon meets
		// already-logged-in, logs off and tries again, adding two L2 lines and one O line.
		assertEquals(3, h.sent("L2,").size());
		assertEquals(1, h.sent("O,").size());
	}

	@Test
	void wrongPinFailsTheLogon() throws Exception {
		Harness h = harness().set("user.pin", "9999").start();
		assertFalse(h.logon().isSuccessful());
	}

	@Test
	void loginRequiredLogsOnAndResendsTheRequest() throws Exception {
		// There is no logon before the payment, so the first T is refused. The core logs on once
		// and resends, giving two T lines and one L2.
		Harness h = harness().set("auto.logon.pause", "2500").set("pause.before.auto.logon", "0").start();
		EPSResult result = h.pay(1, "7.00");
		assertTrue(result.isSuccessful(), result.toString());
		assertEquals(2, h.sent("T,").size());
		assertEquals(1, h.sent("L2,").size());
	}

	@Test
	void saleLoadsTheReplyIntoTheResult() throws Exception {
		Harness h = harness().start();
		h.logon();
		EPSRequest request = new EPSRequest();
		request.setAction(1);
		request.setValue(new BigDecimal("25.00"));
		request.setCashback(new BigDecimal("5.00"));
		request.setGratuity(new BigDecimal("2.00"));
		request.setTransactionNumber(42);
		EPSResult result = h.core.authorise(request);
		assertTrue(result.isSuccessful());
		// Value 25.00 with cashback 5.00 goes out as 20.00 followed by 5.00. The tender is 27.00,
		// the 25.00 value plus the 2.00 gratuity.
		assertTrue(h.sent("T,").get(0).startsWith("T,,01,0000,,,,,,,20.00,5.00,"));
		assertEquals(new BigDecimal("27.00"), result.getTender());
		assertEquals(new BigDecimal("5.00"), result.getCashback());
		assertEquals("21212121", result.getMerchantID());
		assertEquals("22222222", result.getTerminalID());
		assertEquals("VISA", result.getCard().getName());
		assertEquals(3, result.getCard().getEntryMode());
		assertNotNull(result.getAuthorisationCode());
		// 42 is the request's transaction number, carried into the customer reference.
		assertTrue(result.getCustomerReference().endsWith(" 42 7 1"));
		assertTrue(result.getMiscellaneousData().startsWith("TransactionID=TX"));
	}

	@Test
	void refundCustomerNotPresentAndTokenPaymentsSendTheirModifiers() throws Exception {
		Harness h = harness().start();
		h.logon();
		assertTrue(h.pay(2, "3.00").isSuccessful());
		EPSRequest cnp = new EPSRequest();
		cnp.setAction(1);
		cnp.setValue(new BigDecimal("4.00"));
		cnp.setCustomerNotPresent(true);
		h.core.authorise(cnp);
		EPSRequest token = new EPSRequest();
		token.setAction(5);
		token.setValue(new BigDecimal("6.00"));
		token.setCard(new EPSCard());
		token.getCard().setToken("TOK9");
		EPSResult result = h.core.authorise(token);
		List<String> sent = h.sent("T,");
		// The modifier field separates the three: 0000 for action 2, 1000 for customer not present
		// and 2000 for the action 5 token payment. The token payment also ends with ,1 and the
		// token.
		assertTrue(sent.get(0).startsWith("T,,02,0000,"));
		assertTrue(sent.get(1).startsWith("T,,01,1000,"));
		assertTrue(sent.get(2).startsWith("T,,01,2000,") && sent.get(2).endsWith(",1,TOK9"));
		assertEquals("TOK9", result.getCard().getToken());
	}

	@Test
	void dccAndAvsFieldsAreLoaded() throws Exception {
		Harness h = harness().sentinel("dcc.currency", "978").sentinel("dcc.rate", "1.10").sentinel("csc", "2").start();
		h.logon();
		EPSResult result = h.pay(1, "10.00");
		assertEquals(new BigDecimal("10.00"), result.getTender());
		assertEquals("978", result.getDCCTender().getCurrency());
		// With dcc.rate 1.10, 10.00 becomes 11.00 in currency 978, while the sterling tender stays
		// 10.00.
		assertEquals(new BigDecimal("11.00"), result.getDCCTender().getValue());
	}

	@Test
	void declineFailsWithTheTerminalMessage() throws Exception {
		Harness h = harness().start();
		h.logon();
		// The test expects 600.00 to be declined with the terminal's message, and with error code
		// 0 rather than a failure code.
		EPSResult result = h.pay(1, "600.00");
		assertFalse(result.isSuccessful());
		assertEquals("DECLINED", result.getOperatorMessage());
		assertEquals(0, result.getErrorCode());
	}

	@Test
	void rejectedSignatureCancelsWithErrorCodeSix() throws Exception {
		Harness h = harness().sentinel("statuses.T", "18").start();
		h.logon();
		// Status 18 raises the operator prompts. The two queued selections lead to CONTTXN,4 and
		// error code 6.
		h.answer(2, 2);
		EPSResult result = h.pay(1, "8.00");
		assertFalse(result.isSuccessful());
		assertEquals(6, result.getErrorCode());
		assertTrue(h.sent("CONTTXN").contains("CONTTXN,4,"));
	}

	@Test
	void integrationPortTimeoutGivesErrorCodeTen() throws Exception {
		Harness h = harness().set("integration.port.timeout", "1").start();
		h.logon();
		h.sentinel("reply.delay", "3000");
		EPSResult result = h.pay(1, "5.00");
		assertFalse(result.isSuccessful());
		assertEquals(10, result.getErrorCode());
		// lets the timeout thread finish closing the sockets before the shutdown's logoff
		h.sentinel("reply.delay", "0");
		Thread.sleep(500);
	}

	@Test
	void reprintReturnsTheLastCustomerReceipt() throws Exception {
		Harness h = harness().sentinel("statuses.T", "53").start();
		h.logon();
		h.pay(1, "9.99");
		EPSResult result = h.pay(13, null);
		assertTrue(result.isSuccessful());
		assertEquals(List.of("REP,101"), h.sent("REP"));
		assertTrue(Harness.text(result).contains("CARDHOLDER COPY") && Harness.text(result).contains("9.99"));
	}

	@Test
	void reconciliationPrintsXAndZReports() throws Exception {
		Harness h = harness().set("x.report.enabled", "true").set("z.report.enabled", "true").start();
		h.logon();
		h.pay(1, "4.00");
		assertTrue(h.core.reconciliation(0).isSuccessful());
		assertTrue(h.core.reconciliation(1).isSuccessful());
		List<String> received = h.standIn.getReceived();
		// The last three received lines are REP,2 for reconciliation 0, then OLS,NOMSG and REP,1
		// for reconciliation 1.
		assertEquals(List.of("REP,2", "OLS,NOMSG", "REP,1"), received.subList(received.size() - 3, received.size()));
		assertTrue(h.printed.get(0).startsWith("X REPORT") && h.printed.get(0).contains("SALES 1 GBP 4.00"));
		assertTrue(h.printed.get(1).startsWith("Z REPORT"));
	}

	@Test
	void disabledReportSucceedsWithoutTheTerminal() throws Exception {
		Harness h = harness().start();
		// No logon happens here. With the reports disabled, reconciliation succeeds without
		// sending any REP.
		assertTrue(h.core.reconciliation(0).isSuccessful());
		assertTrue(h.sent("REP").isEmpty());
	}

	@Test
	void smallPublicCalls() throws Exception {
		// The core is never initialised; these calls need no host or terminal.
		OciusSentinelCore core = new OciusSentinelCore();
		assertTrue(core.deviceAccess(new DeviceRequest(1)).isSuccessful());
		assertTrue(core.getId().startsWith("Ocius Sentinel EFT Link core1.0.0 "));
		assertFalse(core.getCapCancellation() || core.getCapManualPAN() || core.getCapReversal());
		// A leading OL is dropped before the number is read, so OL123 gives 123 and plain 45 gives
		// 45.
		assertEquals(123, core.getEftSequenceNumber("OL123"));
		assertEquals(45, core.getEftSequenceNumber("45"));
	}
}
