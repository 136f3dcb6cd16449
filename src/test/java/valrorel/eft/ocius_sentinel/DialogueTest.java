/*
 * Scripts progress statuses into SentinelStandIn and checks how the core handles each one, through
 * CONTTXN lines, operator prompts, prints and displays. statuses.T drives payments, statuses.L2
 * drives logon and statuses.connect drives startup. A value may list several codes separated by
 * spaces, and a code may carry data after a colon. Queued Integer answers pick an option; any
 * other queued object becomes the text typed at a device prompt.
 */
package valrorel.eft.ocius_sentinel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

import valrorel.eft.interfaces.EPSResult;

/**
 * Operator dialogues and terminal housekeeping driven by progress statuses, through the real core
 * against the Sentinel stand-in.
 */
class DialogueTest extends CoreTestBase {



	private Harness start(String... argSentinelSettings) throws Exception {
		harness = new Harness(dir);
		for (int i = 0; i < argSentinelSettings.length; i += 2) {
			harness.sentinel(argSentinelSettings[i], argSentinelSettings[i + 1]);
		}
		return harness;
	}


	@Test
	void cashbackEnteredAtThePromptIsAddedToThePayment() throws Exception {
		Harness h = start("statuses.T", "11").start();
		h.logon();
		// A String answer reaches the core through deviceAccess as the typed cashback.
		h.answer("5.00");
		EPSResult result = h.pay(1, "20.00");
		assertTrue(h.sent("CONTTXN").contains("CONTTXN,29,CASHBACK=5.00"));
		assertEquals(new BigDecimal("5.00"), result.getCashback());
		// 20.00 plus the 5.00 cashback entered at the prompt gives a tender of 25.00.
		assertEquals(new BigDecimal("25.00"), result.getTender());
		assertEquals("Please enter cashback amount", h.prompts.get(0));
	}

	@Test
	void signatureReprintLoopsUntilConfirmed() throws Exception {
		Harness h = start("statuses.T", "18").set("signature.verification.reprint.option", "Reprint").start();
		h.logon();
		// Four selections drive the signature dialogue with the reprint option. The expected
		// result is two prints, the second a duplicate carrying the signature line, and a single
		// CONTTXN,3.
		h.answer(2, 3, 2, 1);
		EPSResult result = h.pay(1, "15.00");
		assertTrue(result.isSuccessful());
		assertEquals(2, h.printed.size());
		assertTrue(h.printed.get(1).startsWith("*** Duplicate Receipt ***") && h.printed.get(1).contains("Please Sign Below"));
		assertEquals(List.of("CONTTXN,3,"), h.sent("CONTTXN"));
	}

	@Test
	void merchantReceiptIsPrintedOnContinue() throws Exception {
		// Codes 17 and 19 come from one status setting. Selection 2 prints the merchant copy and
		// continues with CONTTXN,2.
		Harness h = start("statuses.T", "17 19").start();
		h.logon();
		h.answer(2);
		assertTrue(h.pay(1, "3.00").isSuccessful());
		assertTrue(h.printed.get(0).startsWith("MERCHANT COPY"));
		assertEquals(List.of("CONTTXN,2,"), h.sent("CONTTXN"));
	}

	@Test
	void authCodeConfirmationShowsCscAndIsConfirmed() throws Exception {
		Harness h = start("statuses.T", "20", "csc", "2").start();
		h.logon();
		h.answer(1);
		EPSResult result = h.pay(1, "30.00");
		assertTrue(result.isSuccessful());
		// csc 2 shows as CSC: Matched in the confirmation prompt, next to the authorisation code
		// that also ends up in the result.
		assertTrue(h.prompts.get(0).contains("CSC: Matched") && h.prompts.get(0).contains("AUTHORISED: " + result.getAuthorisationCode()));
		assertTrue(h.sent("CONTTXN").contains("CONTTXN,20,"));
	}

	@Test
	void cscNotMatchedRejectsWithoutAsking() throws Exception {
		// With csc 4, no prompt is recorded at all. The core sends CONTTXN,21 and fails with error
		// code 6.
		Harness h = start("statuses.T", "20", "csc", "4").start();
		h.logon();
		EPSResult result = h.pay(1, "30.00");
		assertFalse(result.isSuccessful());
		assertEquals(6, result.getErrorCode());
		assertTrue(h.prompts.isEmpty());
		assertTrue(h.sent("CONTTXN").contains("CONTTXN,21,"));
	}

	@Test
	void voiceReferralAsksAgainForAnAuthCodeWithOtherCharacters() throws Exception {
		Harness h = start("statuses.T", "24").start();
		h.logon();
		// A-1 is refused with the letters-and-numbers message and the code is asked again. ab12 is
		// accepted and stored upper-cased as AB12.
		h.answer(1, "A-1", "ab12");
		EPSResult result = h.pay(1, "12.50");
		assertTrue(result.isSuccessful(), result.toString());
		assertEquals("AB12", result.getAuthorisationCode());
		assertTrue(h.prompts.get(0).contains("Tel: 08001234567") && h.prompts.get(0).contains("Amount: GBP12.50"));
		assertTrue(h.displayed.contains("Please enter letters and numbers only."));
		assertTrue(result.getMiscellaneousData().contains("Voice=true"));
	}

	@Test
	void voiceReferralWithoutAuthCodeCancels() throws Exception {
		Harness h = start("statuses.T", "24").start();
		h.logon();
		// An empty authorisation code cancels with CONTTXN,8 and error code 6.
		h.answer(1, "");
		EPSResult result = h.pay(1, "12.50");
		assertFalse(result.isSuccessful());
		assertEquals(6, result.getErrorCode());
		assertTrue(h.sent("CONTTXN").contains("CONTTXN,8,"));
	}

	@Test
	void partialPaymentAcceptedTakesTheAvailableAmount() throws Exception {
		// The status data gives requested 40.00, available 25.00 and outstanding 15.00. Accepting
		// the partial payment makes the tender the available 25.00.
		Harness h = start("statuses.T", "181:REQUESTED=40.00;AVAILABLE=25.00;OUTSTANDING=15.00").start();
		h.logon();
		h.answer(1);
		EPSResult result = h.pay(1, "40.00");
		assertTrue(result.isSuccessful());
		assertEquals(new BigDecimal("25.00"), result.getTender());
		assertTrue(h.prompts.get(0).contains("Available GBP25.00") && h.prompts.get(0).contains("Outstanding GBP15.00"));
		// The same status is raised again; selection 2 declines, sending CONTTXN,12 with error
		// code 6.
		h.answer(2);
		assertEquals(6, h.pay(1, "40.00").getErrorCode());
		assertTrue(h.sent("CONTTXN").contains("CONTTXN,12,"));
	}

	@Test
	void cardEventsAndStatusTextsReachTheHost() throws Exception {
		Harness h = start("statuses.T", "5 14 16", "statuses.T.after", "25").set("report.card.events", "true")
				.set("send.ocius.update.to.pos", "true").set("status.16", " ").start();
		h.logon();
		h.pay(1, "600.00");
		// Progress statuses arrive on their own socket, so displays can trail the payment's
		// return. The wait is for the last expected text.
		Harness.await(() -> h.displayed.contains("Declined - Remove Card"));
		assertEquals(List.of("CardInserted"), h.events);
		assertTrue(h.displayed.contains("Authorising Txn"));
		assertTrue(h.displayed.contains("Declined - Remove Card"));
		assertFalse(h.displayed.contains("Auth Result Received"));
	}

	@Test
	void autoTranslatedStatusTexts() throws Exception {
		// status.12 supplies the text for code 12, and the test expects Please Wait to be
		// displayed for code 14 with auto translation on.
		Harness h = start("statuses.T", "12 14").set("send.ocius.update.to.pos", "true")
				.set("auto.translate.status.messages", "true").set("status.12", "Key your PIN").start();
		h.logon();
		h.pay(1, "2.00");
		Harness.await(() -> h.displayed.contains("Please Wait"));
		assertTrue(h.displayed.containsAll(List.of("Key your PIN", "Please Wait")));
	}

	@Test
	void logonConfirmsLicenceKeyAndManagerPin() throws Exception {
		Harness h = start("statuses.L2", "109 63").start();
		assertTrue(h.logon().isSuccessful());
		// Codes 109 and 63 during logon produce CONTTXN,46 and then the manager PIN continuation,
		// in that order.
		assertEquals(List.of("CONTTXN,46,", "CONTTXN,34,MGRPIN=5555"), h.sent("CONTTXN"));
	}

	@Test
	void wrongManagerPinFailsTheLogon() throws Exception {
		Harness h = start("statuses.L2", "63").set("manager.pin", "1111").start();
		assertFalse(h.logon().isSuccessful());
	}

	@Test
	void downloadRetriesUpToTheLimitThenCancels() throws Exception {
		// With 3 download failures and a retry limit of 2, the core retries twice with CONTTXN,27
		// and then cancels with CONTTXN,28 on the third failure.
		Harness h = start("statuses.L2", "75", "download.failures", "3").set("download.retry.limit", "2").start();
		h.logon();
		assertEquals(List.of("CONTTXN,27,", "CONTTXN,27,", "CONTTXN,28,"), h.sent("CONTTXN"));
	}

	@Test
	void serverReconnectRetriesThenGoesOffline() throws Exception {
		Harness h = start("statuses.L2", "76", "server.failures", "3").set("offline.reconnect.retry.limit", "1")
				.set("auto.offline", "true").start();
		h.logon();
		// A reconnect retry limit of 1 gives one CONTTXN,40 before CONTTXN,41. With auto.offline,
		// the later payment still succeeds.
		assertEquals(List.of("CONTTXN,40,", "CONTTXN,41,"), h.sent("CONTTXN"));
		EPSResult result = h.pay(1, "1.00");
		assertTrue(result.isSuccessful());
		assertEquals("1", result.getAcquirerTransactionReference(), "OL1 read as 1");
	}

	@Test
	void softwareUpdateRestartsSentinelAndLogsOnAgain() throws Exception {
		Path marker = dir.resolve("restarted");
		Path script = restartScript(marker);
		Harness h = start("statuses.L2", "58").set("ocius.sentinel.exe.path", script.toString())
				.set("ocius.sentinel.restart.pause", "0").start();
		assertTrue(h.logon().isSuccessful());
		// Two L2 lines show the core logged on again after code 58. The marker is polled for up to
		// 2 s, 20 times at 100 ms.
		assertEquals(2, h.sent("L2,").size());
		assertTrue(h.sent("CONTTXN").contains("CONTTXN,31,"));
		for (int i = 0; i < 20 && !Files.exists(marker); i++) {
			Thread.sleep(100);
		}
		assertTrue(Files.exists(marker));
	}

	@Test
	void unavailablePedIsRetriedAfterThePause() throws Exception {
		Harness h = start("statuses.connect", "55").set("ped.unavailable.retry.pause", "500").start();
		// No logon is made; code 55 arrives on connect. The loop polls up to 3 s for the retry
		// that follows the 500 ms ped.unavailable.retry.pause.
		for (int i = 0; i < 30 && h.sent("CONTTXN").isEmpty(); i++) {
			Thread.sleep(100);
		}
		assertEquals(List.of("CONTTXN,24,"), h.sent("CONTTXN"));
	}

	@Test
	void dccQuoteIsPrinted() throws Exception {
		Harness h = start("statuses.T", "61", "dcc.currency", "978", "dcc.rate", "1.20").start();
		h.logon();
		h.pay(1, "10.00");
		Harness.await(() -> !h.printed.isEmpty());
		// A rate of 1.20 on 10.00 gives 12.00 in currency 978 on the printed quote. The print can
		// trail the payment, hence the await.
		assertTrue(h.printed.get(0).startsWith("CURRENCY CONVERSION QUOTE") && h.printed.get(0).contains("978 12.00"));
	}
}
