package valrorel.eft.ocius_sentinel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

import valrorel.eft.interfaces.EPSRequest;
import valrorel.eft.interfaces.EPSResult;

/**
 * Card reads (GDET and card wait mode), abort and the maintenance menus, through the real core
 * against the Sentinel stand-in.
 */
class CardTest extends CoreTestBase {





	private List<String> cardRequests() {
		List<String> lines = harness.sent("C");
		lines.removeIf(line -> line.startsWith("CONTTXN"));
		return lines;
	}

	@Test
	void cardReadSplitsTrack2IntoPan() throws Exception {
		Harness h = harness().start();
		h.logon();
		EPSResult result = h.pay(9, null);
		assertTrue(result.isSuccessful());
		// Without card wait mode, action 9 with no value sends exactly one GDET request. The
		// expected PAN is the track 2 text before the '='.
		assertEquals(List.of("GDET,1,1,0"), h.sent("GDET"));
		assertEquals("4761739001010119=25122011143844589", result.getCard().getTrack2());
		assertEquals("4761739001010119", result.getCard().getPan());
		assertEquals("VISA", result.getCard().getName());
	}

	@Test
	void cardReadReplyWithoutFourFieldsFails() throws Exception {
		// A card.name containing a comma changes the field layout of the GDET reply, and the test
		// expects the read to fail.
		Harness h = harness().sentinel("card.name", "VISA,DEBIT").start();
		h.logon();
		assertFalse(h.pay(9, null).isSuccessful());
	}

	@Test
	void cardWaitHoldsTheCardUntilAZeroValuePayment() throws Exception {
		// Each setting shows up in the CARDWAIT line checked below: the header is the first field,
		// the timeout 30 is the fifth and the account id 1001 is the last.
		Harness h = harness().set("card.wait.mode", "true").set("wait.record.header", "WELCOME")
				.set("wait.record.timeout", "30").set("account.id", "1001").start();
		h.logon();
		EPSResult read = h.pay(9, null);
		assertTrue(read.isSuccessful());
		assertEquals("4761739001010119", read.getCard().getPan());
		assertEquals("1225", read.getCard().getExpiryMMYY());
		assertEquals(3, read.getCard().getEntryMode());
		// A zero-value action 1 releases the held card. CANCELCARDWAIT follows the CARDWAIT, and
		// no T line is ever sent.
		EPSResult release = h.pay(1, "0");
		assertTrue(release.isSuccessful());
		assertEquals(List.of("CARDWAIT,WELCOME,<Blank>,<Blank>,30,,,1001", "CANCELCARDWAIT"), cardRequests());
		assertTrue(h.sent("T,").isEmpty());
	}

	@Test
	void customerNotPresentCardWaitUsesTheCnpSettings() throws Exception {
		Harness h = harness().set("card.wait.mode", "true").set("wait.record.header.cnp", "PHONE ORDER")
				.set("wait.record.capture.methods.cnp", "10").start();
		h.logon();
		EPSRequest request = new EPSRequest();
		request.setAction(9);
		request.setCustomerNotPresent(true);
		EPSResult result = h.core.authorise(request);
		// The cnp header and capture methods take the place of the plain ones. The timeout field
		// reads 0 here, where no wait.record.timeout is set.
		assertEquals("CARDWAIT,PHONE ORDER,<Blank>,<Blank>,0,10,,", cardRequests().get(0));
		assertEquals(4, result.getCard().getEntryMode());
	}

	@Test
	void heldCardIsCancelledBeforeANewCardWait() throws Exception {
		Harness h = harness().set("card.wait.mode", "true").start();
		h.logon();
		h.pay(9, null);
		assertTrue(h.pay(9, null).isSuccessful());
		// Only the verb before the first comma is compared. A second read while a card is held
		// cancels it before waiting again.
		assertEquals(List.of("CARDWAIT", "CANCELCARDWAIT", "CARDWAIT"),
				cardRequests().stream().map(line -> line.split(",")[0]).toList());
	}

	@Test
	void abortCancelsAPendingCardWait() throws Exception {
		Harness h = harness().set("card.wait.mode", "true").sentinel("card.wait.delay", "5000").start();
		h.logon();
		new Thread(() -> {
			Harness.sleep(700);
			h.core.abort();
		}).start();
		long start = System.currentTimeMillis();
		assertFalse(h.pay(9, null).isSuccessful());
		// Finishing under 4000 ms shows the abort cut the 5000 ms wait short instead of the
		// payment running to the end of it.
		assertTrue(System.currentTimeMillis() - start < 4000);
		// Index 0 is the CARDWAIT itself, so the cancel is expected next.
		assertEquals("CANCELCARDWAIT", cardRequests().get(1));
	}

	@Test
	void abortIsRefusedDuringAPayment() throws Exception {
		Harness h = harness().set("card.wait.mode", "true").sentinel("statuses.T", "11").start();
		h.logon();
		// The Runnable runs at the first prompt of the payment, which status 11 raises, and the
		// empty string is then the operator's entry. The abort therefore lands mid-payment.
		h.answer((Runnable) h.core::abort, "");
		EPSResult result = h.pay(1, "10.00");
		assertTrue(result.isSuccessful());
		// contains matches whole lines, so any CANCELCARDWAIT line would fail this.
		assertFalse(h.sent("C").contains("CANCELCARDWAIT"));
	}

	@Test
	void menuWithThePaymentApplicationOnTheDevice() throws Exception {
		Harness h = harness().set("ocius.payment.application.on.device", "true").start();
		// Selection 1 is the first menu entry. The prompt checked at the end lists the order as
		// log on, log off, reprint, read card, cancel.
		h.answer(1);
		h.core.maintenance();
		assertEquals(1, h.sent("L2").size());
		// the menu's logon restarts the progress listener
		Harness.await(() -> h.core.getProgressSocketThread() == null);
		Harness.await(() -> h.core.getProgressSocketThread() != null);
		h.answer(4);
		h.core.maintenance();
		// Option 4 reads a card and displays its raw track 2.
		assertTrue(h.displayed.contains("4761739001010119=25122011143844589"));
		h.answer(3);
		h.core.maintenance();
		assertEquals(List.of("REP,101"), h.sent("REP"));
		h.answer(2);
		h.core.maintenance();
		assertEquals(List.of("O,0"), h.sent("O"));
		// getOperatorSelection appends the options joined by '|' after the prompt, so the recorded
		// prompt ends with the menu list.
		assertTrue(h.prompts.get(0).startsWith("Ocius Sentinel EFT Link core") && h.prompts.get(0).endsWith(
				"PED Log On|PED Log Off|Reprint Customer Receipt|Test Read Card|Cancel"));
	}

	@Test
	void menuWithoutThePaymentApplicationOnTheDevice() throws Exception {
		Path marker = dir.resolve("restarted");
		// The script only touches the marker file, so the marker's existence shows the core ran
		// ocius.sentinel.exe.path.
		Path script = restartScript(marker);
		Harness h = harness().sentinel("statuses.T", "53").set("ocius.sentinel.exe.path", script.toString())
				.set("ocius.sentinel.restart.pause", "0").start();
		h.logon();
		// This payment creates the customer receipt that option 1 of this shorter menu reprints.
		h.pay(1, "2.50");
		h.answer(1);
		h.core.maintenance();
		assertEquals(List.of("REP,101"), h.sent("REP"));
		assertTrue(h.printed.get(0).startsWith("CARDHOLDER COPY"));
		h.answer(2);
		h.core.maintenance();
		assertEquals(1, h.sent("GDET").size());
		h.answer(3);
		h.core.maintenance();
		// The script runs as a separate process, so the marker may appear after maintenance
		// returns. await allows up to 3 s.
		Harness.await(() -> Files.exists(marker));
		assertTrue(Files.exists(marker));
	}
}
