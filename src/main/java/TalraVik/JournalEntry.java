/*
 * Keeps every journal line as one JournalLine kind carrying a JournalLineType, and converts at the
 * edges. Responses and loaded XML are rewritten into that form by oneLineKind, and an add request
 * is rewritten back into JournalDebitLine and JournalCreditLine elements. A mod request is left as
 * the base builds it, and update first writes an explicit type on each line so that the mod names
 * it.
 */
package TalraVik;

import belvomex.quickbooks.RSBException;
import quickbookscore.BillableStatus;

/**
 * A JournalEntry: debit and credit lines, one list in their order. qbXML writes them as
 * JournalDebitLine and JournalCreditLine in an add and a Ret, as JournalLineMod with a
 * JournalLineType in a mod; here every line is a JournalLine with its JournalLineType.
 */
public class JournalEntry extends QuickBooksEntity {
	private static final String LINE = "JournalLine";

	public JournalEntry() {
		super("JournalEntry", true);
		defineLines(LINE, "", LINE, "JournalLineMod", LINE, "TxnLineID");
		setElementOrder("TxnDate", "RefNumber", "IsAdjustment", "IsHomeCurrencyAdjustment", "CurrencyRef", "ExchangeRate",
				"JournalLineType", "AccountRef", "Amount", "Memo", "EntityRef", "ClassRef", "ItemSalesTaxRef",
				"BillableStatus", "ListID", "FullName");
		mapConfig("TransactionNumber", "TxnNumber");
		mapConfig("CurrencyName", "CurrencyRef/FullName");
		mapConfig("CurrencyId", "CurrencyRef/ListID");
	}

	/**
	 * For example, <JournalCreditLine><Amount>5</Amount></JournalCreditLine> becomes
	 * <JournalLine><JournalLineType>Credit</JournalLineType><Amount>5</Amount></JournalLine>. Tags
	 * with attributes are not matched.
	 */
	private static String oneLineKind(String xml) {
		return xml.replaceAll("<Journal(Debit|Credit)Line>", "<JournalLine><JournalLineType>$1</JournalLineType>")
				.replaceAll("</Journal(Debit|Credit)Line>", "</JournalLine>");
	}

	@Override
	protected void exchange(String request) throws RSBException {
		super.exchange(request);
		// The responses are rewritten in place after the base exchange, so later reads of them
		// already see the JournalLine form.
		responses.replaceAll(JournalEntry::oneLineKind);
	}

	@Override
	public void loadResult(String retXml) {
		super.loadResult(oneLineKind(retXml));
	}

	@Override
	protected String request(boolean mod) {
		if (mod)
			return super.request(mod);
		// A line without a type is written as a debit, which matches getLineType's default. The
		// second pattern needs JournalLineType straight after the opening tag, and its lazy .*?
		// stops at each line's own closing tag. Since . does not match line breaks here, each line
		// must sit on one text line. For example,
		// <JournalLine><JournalLineType>Credit</JournalLineType><Amount>5</Amount></JournalLine>
		// becomes <JournalCreditLine><Amount>5</Amount></JournalCreditLine>.
		return super.request(mod).replaceAll("<JournalLine>(?!<JournalLineType>)", "<JournalLine><JournalLineType>Debit</JournalLineType>")
				.replaceAll("<JournalLine><JournalLineType>(Debit|Credit)</JournalLineType>(.*?)</JournalLine>",
						"<Journal$1Line>$2</Journal$1Line>");
	}

	/**
	 * A mod names the type of every line.
	 */
	@Override
	public void update() throws RSBException {
		// getLineType gives 0 for a missing type, so an untyped line is written back as Debit
		// before the mod is built.
		for (int i = 0; i < getLineCount(); i++)
			setLineType(i, getLineType(i));
		super.update();
	}

	public void finish() throws RSBException {
		add();
	}

	public void setAggregate(String retXml) {
		loadResult(retXml);
	}

	public String getResponseAggregate() {
		return getResponseXml();
	}

	public String getTransactionDate() {
		return getField("TxnDate");
	}

	public void setTransactionDate(String date) {
		setField("TxnDate", date);
	}

	public String getReferenceNumber() {
		return getField("RefNumber");
	}

	public void setReferenceNumber(String number) {
		setField("RefNumber", number);
	}

	/**
	 * 0 not set, 1 an adjustment, 2 not an adjustment.
	 */
	public int getAdjustment() {
		String value = getField("IsAdjustment");
		return value.equals("true") ? 1 : value.equals("false") ? 2 : 0;
	}

	public void setAdjustment(int adjustment) {
		// Any code other than 0 and 1 writes false, so 5 acts the same as 2.
		if (adjustment == 0)
			removeField("IsAdjustment");
		else
			setField("IsAdjustment", adjustment == 1 ? "true" : "false");
	}

	// Lines

	public int getLineCount() {
		return getLineCount(LINE);
	}

	public void addLine() {
		addLine(LINE);
	}

	public void deleteLine(int i) {
		removeLine(LINE, i);
	}

	public void clearLines() {
		resetLines(LINE);
	}

	public String getLineId(int i) {
		// The id is read through the base's getLineId, while the setter writes TxnLineID directly.
		return getLineId(LINE, i);
	}

	public void setLineId(int i, String id) {
		setLineField(LINE, i, "TxnLineID", id);
	}

	/**
	 * 0 debit, 1 credit.
	 */
	public int getLineType(int i) {
		// Anything other than Credit, an empty value included, reads as 0.
		return getLineField(LINE, i, "JournalLineType").equals("Credit") ? 1 : 0;
	}

	public void setLineType(int i, int type) {
		// Any type other than 1 writes Debit.
		setLineField(LINE, i, "JournalLineType", type == 1 ? "Credit" : "Debit");
	}

	/**
	 * A quickbookscore.BillableStatus code; 0 leaves the status out.
	 */
	public int getLineStatus(int i) {
		return BillableStatus.parse(getLineField(LINE, i, "BillableStatus"));
	}

	public void setLineStatus(int i, int status) {
		// With 0 nothing is written, so a status already on the line stays.
		if (status != 0)
			setLineField(LINE, i, "BillableStatus", BillableStatus.format(status));
	}

	public String getLineAccount(int i) {
		return getLineField(LINE, i, "AccountRef/FullName");
	}

	public void setLineAccount(int i, String name) {
		setLineField(LINE, i, "AccountRef/FullName", name);
	}

	public String getLineAccountId(int i) {
		return getLineField(LINE, i, "AccountRef/ListID");
	}

	public void setLineAccountId(int i, String id) {
		setLineField(LINE, i, "AccountRef/ListID", id);
	}

	public String getLineAmount(int i) {
		return getLineField(LINE, i, "Amount");
	}

	public void setLineAmount(int i, String amount) {
		setLineField(LINE, i, "Amount", amount);
	}

	public String getLineMemo(int i) {
		return getLineField(LINE, i, "Memo");
	}

	public void setLineMemo(int i, String memo) {
		setLineField(LINE, i, "Memo", memo);
	}

	public String getLineEntityName(int i) {
		return getLineField(LINE, i, "EntityRef/FullName");
	}

	public void setLineEntityName(int i, String name) {
		setLineField(LINE, i, "EntityRef/FullName", name);
	}

	public String getLineEntityId(int i) {
		return getLineField(LINE, i, "EntityRef/ListID");
	}

	public void setLineEntityId(int i, String id) {
		setLineField(LINE, i, "EntityRef/ListID", id);
	}

	public String getLineClass(int i) {
		return getLineField(LINE, i, "ClassRef/FullName");
	}

	public void setLineClass(int i, String name) {
		setLineField(LINE, i, "ClassRef/FullName", name);
	}

	public String getLineClassId(int i) {
		return getLineField(LINE, i, "ClassRef/ListID");
	}

	public void setLineClassId(int i, String id) {
		setLineField(LINE, i, "ClassRef/ListID", id);
	}

	public String getLineTaxItem(int i) {
		return getLineField(LINE, i, "ItemSalesTaxRef/FullName");
	}

	public void setLineTaxItem(int i, String name) {
		setLineField(LINE, i, "ItemSalesTaxRef/FullName", name);
	}

	public String getLineTaxItemId(int i) {
		return getLineField(LINE, i, "ItemSalesTaxRef/ListID");
	}

	public void setLineTaxItemId(int i, String id) {
		setLineField(LINE, i, "ItemSalesTaxRef/ListID", id);
	}
}
