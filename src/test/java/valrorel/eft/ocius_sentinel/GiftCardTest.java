/*
 * Covers Park Retail gift cards (PRG lines), SVS gift cards (SVS lines, plus SVS objects built
 * directly) and TRANSAX cheques. SVS requests carry GiftCard=1 in their miscellaneous data or set
 * gift.card.type, and Park Retail requests carry neither. Each test builds EPSRequest objects from
 * action, qualifier, value and miscellaneous data. Results are checked against the card balances
 * SentinelStandIn keeps across calls in one test, so each step's expected balance follows from the
 * previous one.
 */
package valrorel.eft.ocius_sentinel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;

import org.junit.jupiter.api.Test;

import valrorel.eft.interfaces.EPSCheque;
import valrorel.eft.interfaces.EPSOriginalTransaction;
import valrorel.eft.interfaces.EPSProperties;
import valrorel.eft.interfaces.EPSRequest;
import valrorel.eft.interfaces.EPSResult;
import valrorel.eft.ocius_sentinel.giftcard.SVS;

/**
 * Gift cards (Park Retail FlexeCash and SVS) and TRANSAX cheques, through the real core against
 * the Sentinel stand-in.
 */
class GiftCardTest extends CoreTestBase {



	private Harness start(String... argSettings) throws Exception {
		harness = new Harness(dir);
		for (int i = 0; i < argSettings.length; i += 2) {
			harness.set(argSettings[i], argSettings[i + 1]);
		}
		harness.start().logon();
		return harness;
	}


	private static EPSRequest request(int argAction, int argQualifier, String argValue, String argMisc) {
		EPSRequest request = new EPSRequest();
		request.setAction(argAction);
		request.setActionQualifier(argQualifier);
		request.setValue(new BigDecimal(argValue));
		request.setMiscellaneousData(argMisc);
		return request;
	}

	/**
	 * Uses the harness field, so it always talks to the latest Harness.
	 */
	private EPSResult gift(int argAction, int argQualifier, String argValue) {
		return harness.core.authorise(request(argAction, argQualifier, argValue, "GiftCard=1"));
	}

	/**
	 * The routing, account and cheque numbers are fixed, and each appears as its own field in the
	 * TRANSAX line.
	 */
	private EPSResult cheque(String argType, String argValue) {
		EPSRequest request = request(1, 0, argValue, null);
		EPSCheque cheque = new EPSCheque();
		cheque.setType(argType);
		cheque.setRouting("401234");
		cheque.setAccount("12345678");
		cheque.setNumber("000101");
		request.setCheque(cheque);
		return harness.core.authorise(request);
	}

	@Test
	void parkRetailGiftCardSaleRefundAndBalance() throws Exception {
		Harness h = start("account.id", "1001");
		// Action 17 with value 0 reads the balance: 50.00 at first, then 40.00 after the 10.00
		// action 16. The 5.00 action 15 then takes it to 45.00.
		assertEquals(new BigDecimal("50.00"), h.core.authorise(request(17, 0, "0", null)).getTender());
		EPSResult sale = h.core.authorise(request(16, 0, "10.00", null));
		assertTrue(sale.isSuccessful());
		assertEquals("6006491234567890", sale.getCard().getPan());
		assertEquals(new BigDecimal("40.00"), h.core.authorise(request(17, 0, "0", null)).getTender());
		assertTrue(h.core.authorise(request(15, 0, "5.00", null)).isSuccessful());
		assertEquals(new BigDecimal("45.00"), h.standIn.getBalance("6006491234567890"));
		EPSResult over = h.core.authorise(request(16, 0, "100.00", null));
		assertFalse(over.isSuccessful());
		assertEquals("Insufficient Funds", over.getOperatorMessage());
		// The 10.00 in the pattern ties index 1 to the sale. Its reference is six digits followed
		// by 0 7 1, and 1001 is the account id.
		assertTrue(h.sent("PRG").get(1).matches("PRG,0,10.00,\\d{6} 0 7 1,1001"));
	}

	@Test
	void parkRetailTransactionNotConfirmedIsReversed() throws Exception {
		Harness h = harness = new Harness(dir).sentinel("statuses.PRG", "134").set("confirm.park.retail.transaction", "true");
		h.start().logon();
		// Declining the confirmation that status 134 raises sends CONTTXN,53. The balance stays at
		// its starting 50.00.
		h.answer(2);
		EPSResult result = h.core.authorise(request(16, 0, "10.00", null));
		assertFalse(result.isSuccessful());
		assertTrue(h.sent("CONTTXN").contains("CONTTXN,53,"));
		assertEquals(new BigDecimal("50.00"), h.standIn.getBalance("6006491234567890"));
	}

	@Test
	void svsGiftCardRedeemReloadCancelAndActivate() throws Exception {
		Harness h = start("gift.card.type", "0");
		// From 50.00, redeeming 10.00 gives 40.00, and reloading 5.00 gives 45.00.
		assertEquals(new BigDecimal("50.00"), gift(17, 0, "0").getBalance());
		EPSResult redeem = gift(16, 0, "10.00");
		assertTrue(redeem.isSuccessful());
		assertEquals(new BigDecimal("40.00"), redeem.getBalance());
		assertEquals(new BigDecimal("45.00"), gift(15, 0, "5.00").getBalance());
		EPSRequest cancel = request(22, 0, "10.00", "GiftCard=1");
		cancel.setOriginalTransaction(new EPSOriginalTransaction());
		cancel.getOriginalTransaction().setAcquirerTransactionReference(redeem.getAcquirerTransactionReference());
		// The cancel names the redeem by its acquirer reference and puts its 10.00 back: 45.00 +
		// 10.00 = 55.00.
		assertEquals(new BigDecimal("55.00"), h.core.authorise(cancel).getBalance());
		assertTrue(gift(24, 0, "0").isSuccessful());
		List<String> sent = h.sent("SVS");
		assertTrue(sent.get(3).startsWith("SVS,4,10.00,,2,"), sent.get(3));
		assertTrue(sent.get(4).startsWith("SVS,8,0,,,"), sent.get(4));
	}

	@Test
	void svsPartialPaymentAcceptedOrCancelled() throws Exception {
		Harness h = start();
		// Selection 1 accepts the partial amount. Requested 80.00 against a balance of 50.00 gives
		// a tender of 50.00 and 30.00 outstanding.
		h.answer(1);
		EPSResult partial = gift(16, 0, "80.00");
		assertTrue(partial.isSuccessful());
		assertEquals(new BigDecimal("50.00"), partial.getTender());
		assertTrue(h.prompts.get(0).contains("Requested GBP80.00") && h.prompts.get(0).contains("Outstanding GBP30.00"));
		assertTrue(h.sent("CONTTXN").contains("CONTTXN,2,"));
		gift(15, 0, "20.00");
		h.answer(2);
		// Starting from 0.00, a 20.00 reload leaves 20.00. Selection 2 cancels the partial
		// payment, so the balance stays 20.00.
		assertFalse(gift(16, 0, "80.00").isSuccessful());
		assertEquals(new BigDecimal("20.00"), h.standIn.getBalance("6006491234567890"));
	}

	@Test
	void svsTransactionTypesFollowActionAndQualifier() {
		// Each row is action, qualifier, value and the expected SVS transaction type. For example,
		// action 16 with qualifier 3 gives type 13 at value 0 but type 2 at value 5, so the value
		// matters as well as the action.
		String[][] cases = { { "15", "0", "5", "6" }, { "15", "2", "5", "5" }, { "16", "3", "0", "13" }, { "16", "3", "5", "2" },
				{ "17", "0", "0", "0" }, { "23", "0", "5", "4" }, { "24", "0", "0", "8" }, { "24", "4", "5", "9" },
				{ "24", "3", "0", "9" } };
		for (String[] c : cases) {
			EPSRequest request = request(Integer.parseInt(c[0]), Integer.parseInt(c[1]), c[2], null);
			request.setOriginalTransaction(new EPSOriginalTransaction());
			request.getOriginalTransaction().setAcquirerTransactionReference("77");
			SVS svs = new SVS(request, new EPSProperties(), "ref");
			svs.buildRequest();
			assertEquals(c[3], svs.getTransactionType(), String.join(",", c));
			// Field 4 of the message carries the original reference 77 only when the type is 4.
			assertEquals("4".equals(c[3]) ? "77" : "", svs.getMessageRequest()[4], "STAN only for cancellations");
		}
	}

	@Test
	void svsIvrResultFlagsTheResult() throws Exception {
		// svs.ivr.result -181 makes the result's miscellaneous data exactly IVRRequired=true.
		Harness h = harness = new Harness(dir).sentinel("svs.ivr.result", "-181");
		h.start().logon();
		assertEquals("IVRRequired=true", gift(16, 0, "5.00").getMiscellaneousData());
		h.sentinel("svs.ivr.result", "-99").sentinel("statuses.SVS", "150:IVRTel=08007654321");
		h.sentinel("svs.ivr.result", "");
		// For the second payment, statuses.SVS sends code 150 with IVRTel after the colon, and the
		// test expects it appended after IVRRequired=true with a semicolon.
		assertEquals("IVRRequired=true;IVRTel=08007654321", gift(16, 0, "5.00").getMiscellaneousData());
	}

	@Test
	void failedSvsVoidPrintsTheReceiptOnlyWithTheWorkaround() throws Exception {
		Harness h = start("svs.void.workaround", "true");
		EPSRequest cancel = request(22, 0, "10.00", "GiftCard=1");
		cancel.setOriginalTransaction(new EPSOriginalTransaction());
		// 999 matches no earlier SVS transaction, so the void fails.
		cancel.getOriginalTransaction().setAcquirerTransactionReference("999");
		EPSResult result = h.core.authorise(cancel);
		assertFalse(result.isSuccessful());
		assertEquals("VOID FAILED", result.getOperatorMessage());
		assertTrue(Harness.text(result).contains("SVS CANCELLED"));
		// start replaces the harness field that tearDown closes, so this Harness must be closed
		// here. The new one reuses the same folder.
		h.close();
		harness = null;
		Harness plain = start();
		// Without the workaround, the same failed void returns no receipt text at all.
		assertEquals("", Harness.text(plain.core.authorise(cancel)));
	}

	@Test
	void chequeApprovedAndDeclined() throws Exception {
		Harness h = start("transax.account.id", "TX-9");
		EPSResult approved = cheque("P", "25.00");
		assertTrue(approved.isSuccessful());
		// The line holds the account id, value, routing, account, cheque number, type and a
		// trailing 1. Type P is approved and type B declined.
		assertEquals("TRANSAX,TX-9,25.00,401234,12345678,000101,P,1", h.sent("TRANSAX").get(0));
		assertTrue(approved.getMiscellaneousData().startsWith("TransactionID=TX"));
		assertTrue(h.printed.get(0).startsWith("MERCHANT COPY\r\nCHEQUE 000101"));
		EPSResult declined = cheque("B", "25.00");
		assertFalse(declined.isSuccessful());
		assertEquals("DECLINED", declined.getOperatorMessage());
	}

	@Test
	void chequeDeclinedMessageComesFromTheSettingOrAReceiptElement() throws Exception {
		Harness h = start("transax.declined.operator.message", "Cheque refused - ask for another payment", "debug.mode", "true");
		// The request has no cheque; with debug.mode, the core fills in one whose fields appear at
		// the end of the TRANSAX line.
		assertTrue(h.core.authorise(request(1, 2, "30.00", null)).isSuccessful(), "debug mode fills a dummy cheque");
		assertTrue(h.sent("TRANSAX").get(0).endsWith(",30.00,000000,99999999,123456,P,1"));
		assertEquals("Cheque refused - ask for another payment", cheque("B", "30.00").getOperatorMessage());
		h.close();
		// This assigns the field directly after closing the first Harness. With socket receipts
		// and a receipt-element message, the operator message comes from the approval receipt.
		harness = new Harness(dir).sentinel("receipt.mode", "socket").set("legacy.printing", "false")
				.set("transax.declined.operator.message", "<Outcome1>");
		harness.start().logon();
		assertEquals("Approved", cheque("P", "30.00").getOperatorMessage());
	}
}
