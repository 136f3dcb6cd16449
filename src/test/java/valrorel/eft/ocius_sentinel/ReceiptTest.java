package valrorel.eft.ocius_sentinel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.math.BigDecimal;
import java.nio.file.Files;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import valrorel.eft.common.EFTLink;
import valrorel.eft.interfaces.EPSOriginalTransaction;
import valrorel.eft.interfaces.EPSRequest;
import valrorel.eft.interfaces.EPSResult;

/**
 * Receipts: legacy files, socket XML through the templates, dummy voids, and the template rules
 * of XMLReceiptReader.
 */
class ReceiptTest extends CoreTestBase {

	/**
	 * The fixture is a merchant receipt whose message holds two "Name:Value" pairs; the
	 * field-listing test shows them split into Verification and CardType.
	 */
	private static final String XML = "<VoucherDetails><ReceiptType>Merchant</ReceiptType><CardName>VISA</CardName>"
			+ "<PAN>****0119</PAN><Amount>12.50</Amount><message>Verification:PIN Card Type:DEBIT</message></VoucherDetails>";


	private final File savedRoot = EFTLink.PRIMARY_ROOT;

	@AfterEach
	void tearDown() {
		// Tests that only call render never build a harness, so harness can be null here.
		if (harness != null) {
			harness.close();
		}
		EFTLink.PRIMARY_ROOT = savedRoot;
	}

	private Harness socketMode() throws Exception {
		harness = new Harness(dir).sentinel("receipt.mode", "socket").sentinel("statuses.T", "17 53")
				.set("legacy.printing", "false").set("deploy.default.templates", "true");
		return harness;
	}

	private String render(String argXml, String argProperties, String argTemplate) throws Exception {
		EFTLink.PRIMARY_ROOT = dir.toFile();
		Files.writeString(dir.resolve("ocius_receipt.properties"), argProperties);
		Files.writeString(dir.resolve("t.txt"), argTemplate);
		return new XMLReceiptReader().readXml(argXml, null);
	}

	@Test
	void legacyReceiptsPrintMerchantAndReturnCustomerAsText() throws Exception {
		harness = new Harness(dir).sentinel("statuses.T", "17 19 53 19").start();
		harness.logon();
		harness.answer(1, 2);
		EPSResult result = harness.pay(1, "12.50");
		assertTrue(result.isSuccessful());
		// In legacy mode the merchant copy is printed twice, and the second print is headed as a
		// duplicate.
		assertEquals(2, harness.printed.size());
		assertTrue(harness.printed.get(0).startsWith("MERCHANT COPY"));
		assertTrue(harness.printed.get(1).startsWith("*** Duplicate Receipt ***\n\nMERCHANT COPY"));
		// The cardholder copy is not printed; it comes back as the result's text.
		assertTrue(Harness.text(result).startsWith("CARDHOLDER COPY"), Harness.text(result));
	}

	@Test
	void socketReceiptsAreRenderedByTheDeployedTemplates() throws Exception {
		Harness h = socketMode().start();
		assertTrue(Files.exists(dir.resolve("ocius_receipt.properties")));
		assertTrue(Files.exists(dir.resolve("ocius_customer.txt")));
		h.logon();
		h.answer(2);
		EPSResult result = h.pay(1, "12.50");
		// The deployed template centres the heading, pads each line to a fixed width and ends
		// lines with CRLF.
		assertTrue(h.printed.get(0).startsWith("             MERCHANT COPY\r\n"));
		assertTrue(h.printed.get(0).contains("\r\nAMOUNT                         GBP 12.50\r\n"));
		assertTrue(h.printed.get(0).contains("VERIFIED BY                          PIN"));
		assertTrue(Harness.text(result).contains("CARDHOLDER COPY"));
	}

	@Test
	void withoutTemplatesSocketReceiptsListTheirFields() throws Exception {
		Harness h = socketMode().set("deploy.default.templates", "false").start();
		h.logon();
		h.answer(2);
		h.pay(1, "12.50");
		// Without templates the fields are listed as "Name: value" in name order, so AC comes
		// first.
		assertTrue(h.printed.get(0).startsWith("AC: "));
		assertTrue(h.printed.get(0).contains("\r\nAmount: 12.50\r\n"));
	}

	@Test
	void merchantReceiptsStoredAsJournalOrSuppressed() throws Exception {
		// With store.merchant.receipt set, nothing is printed; the merchant copy is returned as
		// text with the attribute "Journal".
		harness = new Harness(dir).sentinel("statuses.T", "17 19").set("store.merchant.receipt", "true").start();
		harness.logon();
		EPSResult result = harness.pay(1, "5.00");
		assertTrue(harness.printed.isEmpty());
		assertEquals("Journal", result.getText()[0].getAttributes()[0]);
		assertTrue(result.getText()[0].getText().startsWith("MERCHANT COPY"));
	}

	@Test
	void dummyVoidPrintsTheStoredCopiesMarkedVoidUntilTheSaleEnds() throws Exception {
		Harness h = socketMode().set("dummy.void.receipts", "true").start();
		h.logon();
		h.answer(2);
		EPSResult sale = h.pay(1, "12.50");
		// The miscellaneous data names the transaction and its receipt slot, and the void request
		// below hands it back.
		assertEquals("TransactionID=TX1;ReceiptIndex=1", sale.getMiscellaneousData());
		h.printed.clear();
		EPSRequest request = new EPSRequest();
		request.setAction(1);
		request.setValue(new BigDecimal("12.50"));
		request.setOriginalTransaction(new EPSOriginalTransaction());
		request.getOriginalTransaction().setMiscellaneousData(sale.getMiscellaneousData());
		assertTrue(h.core.authorise(request).isSuccessful());
		assertEquals(2, h.printed.size());
		assertTrue(h.printed.get(0).contains("*** VOID ***") && h.printed.get(0).contains("Merchant COPY"));
		assertTrue(h.printed.get(1).contains("*** VOID ***") && h.printed.get(1).contains("Customer COPY"));
		// Only the sale sent a T request: the void reprints the stored merchant and customer
		// copies marked VOID instead of sending another T.
		assertEquals(1, h.sent("T,").size());
		h.core.posTransactionInProgress(false);
		h.answer(2);
		// Ending the sale clears the stored slots, so the next sale starts again at
		// ReceiptIndex=1.
		assertTrue(h.pay(1, "1.00").getMiscellaneousData().endsWith(";ReceiptIndex=1"), "slots cleared at the sale's end");
	}

	@Test
	void shippedTemplatesRenderAMerchantReceipt() throws Exception {
		EFTLink.PRIMARY_ROOT = dir.toFile();
		EFTLink.checkExists("ocius_sentinel_templates/", "t", 0);
		String receipt = new XMLReceiptReader().readXml(XML, "t");
		assertTrue(receipt.startsWith("             MERCHANT COPY\r\n"));
		assertTrue(receipt.contains("\r\nVISA                            ****0119\r\n"));
	}

	@Test
	void firstTemplateWhoseConditionsAllHoldIsChosen() throws Exception {
		// a.txt needs CardName MASTERCARD, so it fails. b.txt needs a ReceiptType starting
		// "Merch", a CardName ending "SA" and a PAN containing "01", and all three hold for VISA
		// ****0119. With PAN ****9999, b.txt fails and t.txt, which has no conditions, is used
		// instead.
		String properties = "a.txt=<ReceiptType>Merchant<CardName>MASTERCARD\n"
				+ "b.txt=<ReceiptType>[PREFIX]Merch<CardName>[SUFFIX]SA<PAN>[CONTAINS]01\nt.txt=\n";
		Files.writeString(dir.resolve("a.txt"), "A");
		Files.writeString(dir.resolve("b.txt"), "B <CardName>");
		assertEquals("B VISA\r\n", render(XML, properties, "T"));
		assertEquals("T\r\n", render(XML.replace("0119", "9999"), properties, "T"));
	}

	@Test
	void widthCentreAndRightPlaceTheText() throws Exception {
		String receipt = render(XML, "t.txt=\n", "<WIDTH=20>\n<CENTRE>COPY\nPAN<RIGHT><PAN>\n<CENTRE>A<RIGHT>GBP <Amount>\n");
		// Width 20: "COPY" centred gets (20 − 4) / 2 = 8 leading spaces. "PAN" plus 9 spaces plus
		// the 8-character PAN fills 20. "A" centred gets 9 spaces, and "GBP 12.50" fills the rest
		// up to column 20.
		assertEquals("        COPY\r\nPAN         ****0119\r\n         A GBP 12.50\r\n", receipt);
		// A SUPPRESS line discards the whole receipt, including lines printed before it.
		assertEquals("", render(XML, "t.txt=\n", "printed\n<SUPPRESS>\nnot printed\n"));
	}

	@Test
	void withoutATemplateFieldsAreListedSortedAndMessagesSplit() throws Exception {
		// The only condition, ReceiptType Customer, fails for this Merchant XML, so no template
		// applies; the message's "Card Type" pair is listed as CardType.
		String receipt = render(XML, "t.txt=<ReceiptType>Customer\n", "");
		assertEquals("Amount: 12.50\r\nCardName: VISA\r\nCardType: DEBIT\r\nPAN: ****0119\r\nReceiptType: Merchant\r\n"
				+ "Verification: PIN\r\n", receipt);
	}
}
