/*
 * Maps a deposit between the operation context's named inputs and outputs and a DepositRequest.
 * getData copies the header inputs into the request and then hands the line items to getLineItems.
 * For job type 0 getLineItems rebuilds the lines from scratch. For job type 1 it applies per-row
 * ADD, UPDATE or DELETE behaviors, matched by line id, and can then drop lines that no row named.
 * pushDeposit logs the response and writes the header fields and item lines back, either as one
 * output item or as one item per line when outputitem is "lineitem"; the info strings describe the
 * same input and output names.
 */
package belvomex.qbops;

import TalraVik.DepositRequest;
import TalraVik.QbException;
import TalraVik.QBUtil;

import belvomex.quickbooks.RSBContext;
import belvomex.quickbooks.RSBException;
import belvomex.quickbooks.RSBItem;

public class DepositBase extends QBBase {
	/**
	 * Output descriptors for the header values that pushTransaction writes, with
	 * customFieldOutputSpec appended last.
	 */
	public static final String transactionOutputInfo = "<output name=id           \t                 desc='ID of the Deposit.'/>"
			+ "<output name=cashbackaccount           \t   desc='Account reference to the bank or credit card company.'/>"
			+ "<output name=cashbackaccountid          \t   desc='Account reference to the bank or credit card company.'/>"
			+ "<output name=cashbackamount           \t     desc='Cash Back Amount.'/>"
			+ "<output name=cashbackid           \t         desc='Id of the cash back transaction.'/>"
			+ "<output name=cashbackmemo           \t       desc='Additional info for the cash back transaction'/>"
			+ "<output name=deposittoaccount           \t   desc='Account to deposit funds to'/>"
			+ "<output name=deposittoaccountid          \t desc='Account to deposit funds to'/>"
			+ "<output name=memo           \t               desc='Memo to appear on internal reports only.'/>"
			+ "<output name=totaldeposit           \t       desc='The total of the deposit.'/>"
			+ "<output name=date           \t               desc='Date of transaction.'/>"
			+ "<output name=txnnumber                      desc='The transaction number.'/>"
			+ "<output name=timecreated                    desc='The time the vendor was created.'/>"
			+ "<output name=timemodified                   desc='The time the vendor was modified.'/>"
			+ customFieldOutputSpec;

	/**
	 * Per-line output descriptors whose '#' names match the keys pushItemLines sets for each line;
	 * itemcount itself is written by pushTransaction.
	 */
	public static final String itemLineOutputInfo = "<output name=itemcount                     desc='The count of line items.'/>"
			+ "<output name=itemaccount#                  desc='A reference to the account funds are being deposited to.'/>"
			+ "<output name=itemaccountid#                desc='A reference to the account funds are being deposited to.'/>"
			+ "<output name=itemamount#                   desc='The total amount of this deposit line item. This should be a positive number.'/>"
			+ "<output name=itemchecknumber#              desc='The check number for this deposit line item.'/>"
			+ "<output name=itemclass#                    desc='Specifies the class of the deposit line item.'/>"
			+ "<output name=itemclassid#                  desc='Specifies the class of the deposit line item.'/>"
			+ "<output name=itementityname#               desc='An entity name for this deposit line item.'/>"
			+ "<output name=itementityid#                 desc='An entity name for this deposit line item.'/>"
			+ "<output name=itemmemo#                     desc='A memo for this deposit line.'/>"
			+ "<output name=itempaymentid#                desc='The PaymentTxnId for this deposit line item.'/>"
			+ "<output name=itempaymentlineid#            desc='The PaymentTxnLineId for this deposit line item.'/>"
			+ "<output name=itempaymentmethod#            desc='The payment method (funding source) for this deposit line item. For example: \"cash\", \"check\", or \"Master Card\".'/>"
			+ "<output name=itempaymentmethodid#          desc='The payment method (funding source) for this deposit line item.'/>"
			+ "<output name=itemlineid#                   desc='The line id of the item. This lineId can be used to update this item.'/>"
			+ "<output name=itemrefid#                    desc='Identification number of the transaction associated with this deposit line.'/>"
			+ "<output name=itemtxntype#                  desc='Type of a linked transaction.'/>";

	/**
	 * Header inputs that getData reads; id, cashbackid and totaldeposit appear only as outputs,
	 * since getData never reads them.
	 */
	protected String getInDepositInfo() {
		return "<input name=cashbackaccount           \t  desc='Account reference to the bank or credit card company.'/>"
				+ "<input name=cashbackaccountid           \t   desc='Account reference to the bank or credit card company.'/>"
				+ "<input name=cashbackamount           \t     desc='Cash Back Amount.'/>"
				+ "<input name=cashbackmemo           \t       desc='Additional info for the cash back transaction'/>"
				+ "<input name=deposittoaccount           \t   desc='Account to deposit funds to'/>"
				+ "<input name=deposittoaccountid          \t   desc='Account to deposit funds to'/>"
				+ "<input name=memo           \t               desc='Memo to appear on internal reports only.'/>"
				+ "<input name=date                  \t         desc='Date of transaction.'/>";
	}

	// job type 1 is an update, job type 0 an add
	protected String getInItemLineInfo() {
		// The item_behavior and itemlineid inputs are listed only for job type 1, where
		// getLineItems requires a behavior on every row and a line id on every non-ADD row.
		return "<input name=itemaccount#     \t\t\t desc='A reference to the account funds are being deposited to.' />"
				+ "<input name=itemaccountid#     \t\t\t\t  desc='A reference to the account funds are being deposited to.' />"
				+ "<input name=itemamount#     \t\t\t\t      desc='The total amount of this deposit line item. This should be a positive number.' />"
				+ "<input name=itemchecknumber#     \t\t\t\tdesc='The check number for this deposit line item.' />"
				+ "<input name=itemclass#     \t\t\t\t      desc='Specifies the class of the deposit line item.' />"
				+ "<input name=itemclassid#     \t\t\t\t    desc='Specifies the class of the deposit line item.' />"
				+ "<input name=itementityname#     \t\t\t  \tdesc='An entity name for this deposit line item.' />"
				+ "<input name=itementityid#     \t\t\t\t    desc='An entity name for this deposit line item.' />"
				+ "<input name=itemmemo#     \t\t\t\t        desc='A memo for this deposit line.' />"
				+ "<input name=itempaymentid#     \t\t\t\t  desc='The PaymentTxnId for this deposit line item.' />"
				+ "<input name=itempaymentlineid#     \t\t\tdesc='The PaymentTxnLineId for this deposit line item.' />"
				+ "<input name=itempaymentmethod#         \tdesc='The payment method (funding source) for this deposit line item. For example: \"cash\", \"check\", or \"Master Card\".' />"
				+ "<input name=itempaymentmethodid#     \t\tdesc='The payment method (funding source) for this deposit line item.' />"
				+ ((getJobType() == 1) ? "<input name=item_behavior#    desc='The behavior for the item. This is required for updating items. There are three behaviors: Add, Delete and Update.' values='ADD,DELETE,UPDATE'/>"
						: "")
				+ ((getJobType() == 1) ? "<input name=itemlineid#      desc='The line id of the item. This lineId used to update this item.' />"
						: "");
	}

	/**
	 * Each header input is copied only when check accepts it, so an omitted input leaves whatever
	 * value the request already holds. The date is passed through normalizeDate first, and the
	 * line items are handled last.
	 */
	protected void getData(RSBContext context, DepositRequest req)
			throws RSBException {
		String cashbackAccount = context.getInput("cashbackaccount");
		if (check(cashbackAccount))
			req.setCashBackAccount(cashbackAccount);

		String cashbackAccountID = context.getInput("cashbackaccountid");
		if (check(cashbackAccountID))
			req.setCashBackAccountId(cashbackAccountID);

		String cashbackAmount = context.getInput("cashbackamount");
		if (check(cashbackAmount))
			req.setCashBackAmount(cashbackAmount);

		String cashbackMemo = context.getInput("cashbackmemo");
		if (check(cashbackMemo))
			req.setCashBackMemo(cashbackMemo);

		String deposittoaccount = context.getInput("deposittoaccount");
		if (check(deposittoaccount))
			req.setDepositToAccount(deposittoaccount);

		String deposittoaccountid = context.getInput("deposittoaccountid");
		if (check(deposittoaccountid))
			req.setDepositToAccountId(deposittoaccountid);

		String memo = context.getInput("memo");
		if (check(memo))
			req.setMemo(memo);

		String date = context.getInput("date");
		if (check(date))
			req.setTxnDate(normalizeDate(date));

		getLineItems(context, req);
	}

	/**
	 * Works out how many input rows to read, then maps each row i to a position lineNum in req and
	 * sets that line's fields. Updates can then run an optional pass that removes lines no row
	 * named. Finally the method refuses an update that would leave no lines at all. Other job
	 * types read zero rows.
	 */
	private void getLineItems(RSBContext context, DepositRequest req)
			throws RSBException {
		int rows = 0;
		String[] lineids = null;

		// Snapshot the existing line ids before any addItem or removeItem, so the
		// deleteabsentlines pass sees the lines as loaded.
		if (getJobType() == 1) {
			lineids = new String[req.getItemCount()];
			for (int i = 0; i < req.getItemCount(); i++) {
				lineids[i] = req.getItemLineId(i);
			}
			// For updates the row count is the number of item_behavior values, so item inputs past
			// that count are never read.
			rows = context.getInputCount("item_behavior");
		} else if (getJobType() == 0) {
			RSBItem item = context.getInputItem();
			// For adds the row count is the largest count of any attribute starting with "item".
			// For example, three itemaccount values and two itemamount values give 3 rows, and row
			// 3 simply has no amount.
			String[] att = item.listAttrs("item*");
			rows = 0;
			for (int i = 0; i < att.length; i++)
				if (item.getAttrCount(att[i]) > rows)
					rows = item.getAttrCount(att[i]);
			// Clearing first means an add holds only the lines given in this input, and row i
			// lands at position i.
			req.clearItems();
		}

		// Comma-terminated list of the line ids named by UPDATE or DELETE rows, for example
		// "a,b,". The deleteabsentlines pass below spares every id in it.
		String lineReceivedListForUpdate = "";

		for (int i = 0; i < rows; i++) {
			String itemaccount = context.getInput("itemaccount", i);
			String itemaccountid = context.getInput("itemaccountid", i);
			String itemamount = context.getInput("itemamount", i);
			String itemchecknumber = context.getInput("itemchecknumber", i);
			String itemclass = context.getInput("itemclass", i);
			String itemclassid = context.getInput("itemclassid", i);
			String itementityname = context.getInput("itementityname", i);
			String itementityid = context.getInput("itementityid", i);
			String itemmemo = context.getInput("itemmemo", i);
			String itempaymentid = context.getInput("itempaymentid", i);
			String itempaymentlineid = context.getInput("itempaymentlineid", i);
			String itempaymentmethod = context
					.getInput("itempaymentmethod", i);
			String itempaymentmethodid = context.getInput(
					"itempaymentmethodid", i);
			String itemlineid = context.getInput("itemlineid", i);
			String item_behavior = context.getInput("item_behavior", i);
			// Defaults to the input row. Update and delete redirect it to the matching current
			// position, and add redirects it to the appended slot.
			int lineNum = i;
			if (getJobType() == 1) {
				// Every update row must carry a behavior, and this is checked before the value is
				// upper-cased below.
				if (QBUtil.isEmpty(item_behavior))
					throw new QbException("The item_behavior must be specified for "
							+ "Update items.");
				// The behavior is compared case-insensitively. Anything other than ADD needs an
				// itemlineid that exists among the current lines, or the request fails.
				if (!item_behavior.toUpperCase().equals("ADD")) {
					if (QBUtil.isEmpty(itemlineid))
						throw new QbException("The itemlineid must be specified for "
								+ "update or delete line items.");
					// The id is recorded before the lookup, so a deleted or updated line is never
					// also removed by the deleteabsentlines pass.
					lineReceivedListForUpdate += itemlineid + ",";
					int j;
					// Linear search of the current lines in which the first match wins. If nothing
					// matches, the loop leaves j equal to the item count.
					for (j = 0; j < req.getItemCount(); j++)
						if (itemlineid.equals(req.getItemLineId(j))) {
							lineNum = j;
							break;
						}
					if (j == req.getItemCount())
						throw new QbException("The line item of lineid " + itemlineid
								+ " can not be found.");
				} else {
					// An ADD row discards any itemlineid input, tags the new line "-1" and appends
					// it, so lineNum points at the new last slot.
					itemlineid = "-1";
					lineNum = req.getItemCount();
					req.addItem();
				}

				// A DELETE removes the matched line and skips the field copies. Removal shifts
				// later positions down, which is why every row searches again by line id rather
				// than keeping earlier positions.
				if (item_behavior.toUpperCase().equals("DELETE")) {
					req.removeItem(lineNum);
					continue;
				}

				// Any behavior other than ADD or DELETE, UPDATE included, falls through here as an
				// update of the matched line. The line gets its own id back, or "-1" when added.
				req.setItemLineId(lineNum, itemlineid);
			} else if (getJobType() == 0)
				req.addItem();

			// From here on a field is written only when its input is non-empty, so an update keeps
			// the loaded value of any field it omits. Account, amount and entity are tested with
			// QBUtil.isEmpty and the rest with check.
			if (!QBUtil.isEmpty(itemaccount))
				req.setItemAccount(lineNum, itemaccount);

			if (!QBUtil.isEmpty(itemaccountid))
				req.setItemAccountId(lineNum, itemaccountid);

			if (!QBUtil.isEmpty(itemamount))
				req.setItemAmount(lineNum, itemamount);

			if (!QBUtil.isEmpty(itementityname))
				req.setItemEntityName(lineNum, itementityname);

			if (!QBUtil.isEmpty(itementityid))
				req.setItemEntityId(lineNum, itementityid);

			if (check(itemchecknumber))
				req.setItemCheckNumber(lineNum, itemchecknumber);

			if (check(itemclass))
				req.setItemClass(lineNum, itemclass);

			if (check(itemclassid))
				req.setItemClassId(lineNum, itemclassid);

			if (check(itemmemo))
				req.setItemMemo(lineNum, itemmemo);

			if (check(itempaymentid))
				req.setItemPaymentId(lineNum, itempaymentid);

			if (check(itempaymentlineid))
				req.setItemPaymentLineId(lineNum, itempaymentlineid);

			if (check(itempaymentmethod))
				req.setItemPaymentMethod(lineNum, itempaymentmethod);

			if (check(itempaymentmethodid))
				req.setItemPaymentMethodId(lineNum, itempaymentmethodid);
		}

		// The cleanup runs only for updates whose deleteabsentlines input contains
		// "depositlineitems" in any case, for example "DepositLineItems". It compares against the
		// snapshot taken before this call changed any line.
		if (getJobType() == 1
				&& !QBUtil.isEmpty(context.getInput("deleteabsentlines"))
				&& context.getInput("deleteabsentlines").toLowerCase()
						.contains("depositlineitems")) {
			for (int i = 0; i < lineids.length; i++) {
				String tmp = lineids[i];
				// A snapshot id that was not named in any update or delete row leads to removing
				// the line with that id.
				if (("," + lineReceivedListForUpdate).indexOf("," + tmp + ",") == -1) {
					// Lines added in this call carry "-1" and are not in the snapshot, so this
					// pass never removes them.
					for (int j = 0; j < req.getItemCount(); j++) {
						if (tmp.equals(req.getItemLineId(j))) {
							req.removeItem(j);
							break;
						}
					}
				}
			}
		}

		// This check runs after both the row deletes and the absent-line removals, so neither
		// route can empty an existing deposit.
		if (getJobType() == 1 && req.getItemCount() == 0)
			throw new QbException("You may not delete the last Line Item in a "
					+ "Transaction. If you need to delete the transaction, "
					+ "perform a delete using the Transaction Id.");
	}

	/**
	 * Same as the three-argument form but with no next-row id supplied.
	 */
	protected void pushDeposit(RSBContext context, DepositRequest req)
			throws RSBException {
		pushDeposit(context, req, "");
	}

	/**
	 * The response is logged before anything is output. In "lineitem" mode pushItemLines pushes
	 * one item per line. Otherwise a single item gets the header, all line outputs and rows@next,
	 * and it is pushed only after all of these are set.
	 */
	protected void pushDeposit(RSBContext context, DepositRequest req,
			String tmpnextrowid) throws RSBException {
		logResponse(context, req);
		String oi = context.getInput("outputitem");
		// Any other outputitem value, including none, takes the single-item path.
		if (!QBUtil.isEmpty(oi) && oi.equals("lineitem")) {
			pushItemLines(context, req, true, tmpnextrowid);
		} else {
			pushTransaction(context, req);
			pushItemLines(context, req, false, tmpnextrowid);
			context.setOutput("rows@next", tmpnextrowid);
			context.pushItem();
		}
	}

	private void pushTransaction(RSBContext context, DepositRequest req)
			throws RSBException {
		// Most header outputs are set unconditionally, while date, timecreated and timemodified
		// are set only when non-empty.
		context.setOutput("id", req.getId());
		context.setOutput("cashbackaccount", req.getCashBackAccount());
		context.setOutput("cashbackaccountid", req.getCashBackAccountId());
		context.setOutput("cashbackamount", req.getCashBackAmount());
		context.setOutput("cashbackid", req.getCashBackId());
		context.setOutput("cashbackmemo", req.getCashBackMemo());
		context.setOutput("deposittoaccount", req.getDepositToAccount());
		context.setOutput("deposittoaccountid", req.getDepositToAccountId());
		context.setOutput("memo", req.getMemo());
		context.setOutput("totaldeposit", req.getTotalDeposit());
		if (!QBUtil.isEmpty(req.getTxnDate()))
			context.setOutput("date", req.getTxnDate());
		context.setOutput("txnnumber", req.getProperty("TransactionNumber"));
		if (!QBUtil.isEmpty(req.getProperty("TimeCreated")))
			context.setOutput("timecreated", req.getProperty("TimeCreated"));
		if (!QBUtil.isEmpty(req.getProperty("TimeModified")))
			context.setOutput("timemodified", req.getProperty("TimeModified"));
		// The count reflects the lines in req at push time, after any adds and removals made by
		// getLineItems.
		context.setOutput("itemcount", "" + req.getItemCount());
		// Custom field outputs come from parsing the raw response XML rather than from request
		// getters.
		parseCustomField(context, req.getResponseXml());
	}

	private void pushItemLines(RSBContext context, DepositRequest req,
			boolean linePage, String tmpnextrowid) throws RSBException {
		// When linePage is true, the header and rows@next are written and the item is pushed after
		// each line, so every output item pairs one line's values with the transaction fields. A
		// deposit with no lines then pushes nothing.
		for (int i = 0; i < req.getItemCount(); i++) {
			context.setOutput("itemaccount#", req.getItemAccount(i));
			context.setOutput("itemaccountid#", req.getItemAccountId(i));
			context.setOutput("itemlineid#", req.getItemLineId(i));
			context.setOutput("itemamount#", req.getItemAmount(i));
			context.setOutput("itemchecknumber#", req.getItemCheckNumber(i));
			context.setOutput("itemclass#", req.getItemClass(i));
			context.setOutput("itemclassid#", req.getItemClassId(i));
			context.setOutput("itementityname#", req.getItemEntityName(i));
			context.setOutput("itementityid#", req.getItemEntityId(i));
			context.setOutput("itemmemo#", req.getItemMemo(i));
			context.setOutput("itempaymentid#", req.getItemPaymentId(i));
			context.setOutput("itempaymentlineid#", req.getItemPaymentLineId(i));
			context.setOutput("itempaymentmethod#", req.getItemPaymentMethod(i));
			context.setOutput("itempaymentmethodid#", req.getItemPaymentMethodId(i));
			context.setOutput("itemrefid#", req.getItemRefId(i));
			// The linked transaction type is read from the indexed property "TxnType[i]" rather
			// than through a getter.
			context.setOutput("itemtxntype#", req.getProperty("TxnType[" + i + "]"));

			if (linePage == true) {
				pushTransaction(context, req);
				context.setOutput("rows@next", tmpnextrowid);
				context.pushItem();
			}
		}
	}

	/**
	 * With no customfield_name inputs nothing is retrieved. Otherwise the transaction is retrieved
	 * by id before any field is set, and again afterwards only if at least one row with a
	 * non-empty name was applied. A missing value is sent as an empty string.
	 */
	protected void updateCustomFields(RSBContext context, DepositRequest req)
			throws RSBException {
		int rows = context.getInputCount("customfield_name");
		boolean needsUpdate = false;

		if (rows > 0)
			req.retrieve(req.getId());

		for (int i = 0; i < rows; i++) {
			String customFieldName = context.getInput("customfield_name", i);
			if (!QBUtil.isEmpty(customFieldName)) {
				String customFieldValue = context.getInput("customfield_value",
						i);
				if (customFieldValue == null)
					customFieldValue = "";

				req.setCustomField(customFieldName, customFieldValue);
				needsUpdate = true;
			}
		}

		if (needsUpdate)
			req.retrieve(req.getId());
	}

	/**
	 * Writes only when a logfile input is given. Each entry is a CRLF, a timestamp with
	 * milliseconds and zone offset, and the verbosity (default "2"), separated by tabs. Adds and
	 * updates log the request XML, while other job types log only the class name.
	 */
	protected void logRequest(RSBContext context, DepositRequest request)
			throws RSBException {
		String logfile = context.getInput("logfile");
		if (!QBUtil.isEmpty(logfile)) {
			String verbosity = context.getInput("verbosity");
			if (QBUtil.isEmpty(verbosity))
				verbosity = "2";
			String now = QBUtil.formatDate(QBUtil.now(),
					"yyyy-MM-dd'T'HH:mm:ss.SSSZ");
			String logStr = "\r\n" + now + "\t" + verbosity + "\t";
			if (getJobType() == 1) {
				logStr += "Update request:\r\n" + request.getRequestXml() + "\r\n";
			} else if (getJobType() == 0) {
				logStr += "Add request:\r\n" + request.getRequestXml() + "\r\n";
			} else
				logStr += QBUtil.getClassName(this) + " request sent\r\n";
			QBUtil.writeLog(context, logStr, logfile);
		}
	}

	/**
	 * Uses the same entry header as logRequest but always records the response XML, whatever the
	 * job type.
	 */
	protected void logResponse(RSBContext context, DepositRequest request)
			throws RSBException {
		String logfile = context.getInput("logfile");
		if (!QBUtil.isEmpty(logfile)) {
			String verbosity = context.getInput("verbosity");
			if (QBUtil.isEmpty(verbosity))
				verbosity = "2";
			String now = QBUtil.formatDate(QBUtil.now(),
					"yyyy-MM-dd'T'HH:mm:ss.SSSZ");
			String logStr = "\r\n" + now + "\t" + verbosity + "\t";
			logStr += "Response:\r\n" + request.getResponseXml() + "\r\n";
			QBUtil.writeLog(context, logStr, logfile);
		}
	}
}
