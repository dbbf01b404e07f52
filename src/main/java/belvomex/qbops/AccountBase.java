/*
 * Maps request inputs onto a QbAccount before it is sent, and maps the account returned by
 * QuickBooks back onto output items, logging the request and response XML along the way.
 * Subclasses call getData, then logRequest, then send the account, then pushAccount, which logs
 * the response before writing outputs. The account type is held as a text name on the input and
 * output side and as an integer code 1 to 16 on the account, so the lookup in getData and the
 * switch in pushAccount must use the same codes. The two spec strings describe these same inputs
 * and outputs for each operation's info text.
 */
package belvomex.qbops;

import TalraVik.QbAccount;
import TalraVik.CommonUtils;
import TalraVik.QbException;

import belvomex.quickbooks.RSBContext;
import belvomex.quickbooks.RSBException;
import belvomex.quickbooks.RSBUtils;

public class AccountBase extends QBBase {

    /**
     * Appended by subclasses such as AddAccount into their info text. The values listed for type
     * are the names getData recognises, compared after lowercasing, so any capitalisation matches.
     */
    public static String accountInputSpec =
        "<input name=name           \t\t    desc='The name of the Account.'/>" +
        "<input name=number                 desc='The number of the account.'/>" +
        "<input name=bankaccount            desc='The bank account number for the account (or an identifying note).'/>" +
        "<input name=description            desc='A textual description for the account.'/>" +
        "<input name=isactive               desc='This property indicates whether the account is currently enabled for use by QuickBooks.'/>" +
        "<input name=openingbalance         desc='The opening balance of the account "
            + "(by default zero). Note that this property is only used when adding "
            + "new accounts to QuickBooks.'/>" +
        "<input name=openingdate            desc='The opening balance date of the account. "
            + "Note that this property is only used when adding new accounts to QuickBooks.'/>" +
        "<input name=parentid               desc='This is a reference to a parent Account. "
            + "If Parent is set to a nonempty string, then this Account is a sub-account or job of its "
            + "Parent.'/>" +
         "<input name=parentname             desc='This is a reference to a parent Account. "
            + "If Parent is set to a nonempty string, then this Account is a sub-account of its Parent.'/>" +
         "<input name=currencyname           desc='The name of the type of currency being used.'/>" +
         "<input name=currencyid             desc='The unique id of the type of currency being used.'/>" +
         "<input name=type     \t\t\t\t      desc='The type of account. You must set this property before adding an account to QuickBooks.' "+
             "values='ACCOUNTSPAYABLE,ACCOUNTSRECEIVABLE,BANK,COSTOFGOODSSOLD,CREDITCARD,EQUITY,EXPENSE,FIXEDASSET,INCOME,LONGTERMLIABILITY,"+
                     "OTHERASSET,OTHERCURRENTASSET,OTHERCURRENTLIABILITY,OTHEREXPENSE,OTHERINCOME,NONPOSTING' />" +
         "<input name=taxlineid     \t\t\t\t  desc='The id of the line on the tax form this account is associated with, if any. " +
                 "Check the CompanyInfo to see which tax form is associated with the company file.' />" +
         "<input name=specialaccounttype     desc='The special account type in QuickBooks if applicable.' " +
             "values='AccountsPayable, AccountsReceivable, CondenseItemAdjustmentExpenses, CostOfGoodsSold, "+
             "DirectDepositLiabilities, Estimates, ExchangeGainLoss, InventoryAssets, ItemReceiptAccount, "+
             "OpeningBalanceEquity, PayrollExpenses, PayrollLiabilities, PettyCash, PurchaseOrders, "+
             "ReconciliationDifferences, RetainedEarnings, SalesOrders, SalesTaxPayable, UncategorizedExpenses, "+
             "UncategorizedIncome, UndepositedFunds' />";

    /**
     * Each name here matches a key that pushAccount writes with setOutput, so adding an output
     * means changing both places.
     */
    public static String accountOutputSpec =
			 "<output name=name           \t\t     desc='The name of the Account.'/>" +
			 "<output name=fullname       \t\t     desc='The full name of the Account including parents.'/>" +
			 "<output name=number                 desc='The number of the account.'/>" +
			 "<output name=balance                desc='The balance of the account, including sub-accounts.'/>" +
			 "<output name=accountbalance         desc='The balance of this account only. Does not include sub-accounts.'/>" +
			 "<output name=bankaccount            desc='The bank account number for the account (or an identifying note).'/>" +
			 "<output name=description            desc='A textual description for the account.'/>" +
			 "<output name=isactive               desc='This property indicates whether the object is "
                + "currently enabled for use by QuickBooks.'/>" +
			 "<output name=parentid               desc='This is a reference to a parent Account. If parentid "
                 + "is set to a nonempty string, then this Account is a sub-account or job of its parent.'/>" +
			 "<output name=parentname             desc='This is a reference to a parent Account. If parentname "
                 + "is set to a nonempty string, then this Account is a sub-account of its Parent.'/>" +
			 "<output name=id                  \t desc='The unique identifier for the account.'/>" +
			 "<output name=sublevel               desc='The number of ancestors this Account has.'/>" +
			 "<output name=editsequence           desc='An identifier for this copy of the object, used for versioning.'/>" +
			 "<output name=type     \t\t\t\t       desc='The type of account.'/>" +
			 "<output name=specialaccounttype     desc='The special account type associated with this account, if applicable.'/>" +
			 "<output name=currencyname           desc='The name of the type of currency being used.'/>" +
			 "<output name=currencyid             desc='The unique id of the type of currency being used.'/>" +
             "<output name=cashflowclassification  desc='Indicates how the account is classified for cash flow reporting.' "+
			 "value='None, Operating, Investing, Financing, NotApplicable.'/>" +
			 "<output name=taxlineid              desc='The id of the line on the tax form this account is associated with, if any. "+
             "Check the CompanyInfo to see which tax form is associated with the company file.'/>" +
			 "<output name=taxlinename            desc='The name of the line on the tax form this account is associated with, if any. "+
             "Check the CompanyInfo to see which tax form is associated with the company file.'/>" +
			 "<output name=timecreated            desc='The time the customer was created.'/>" +
			 "<output name=timemodified           desc='The time the customer was modified.'/>";

    /**
     * Each input that is present is copied onto the account, and an absent input leaves that field
     * unchanged. Most fields are checked only for null, so an empty string is passed through as an
     * empty value. isactive and type are skipped when empty instead. Fields without a dedicated
     * setter are sent through extra as a "Name=value" string, and pushAccount reads the same names
     * back with extra("Name").
     */
    protected void getData(RSBContext context, QbAccount account) throws RSBException {
        try {
            if (context.getInput("bankaccount") != null)
                account.setBankAccountNumber(context.getInput("bankaccount"));

            if (context.getInput("name") != null)
                account.setName(context.getInput("name"));

            if (context.getInput("number") != null)
                account.setNumber(context.getInput("number"));

            if (context.getInput("description") != null)
                account.setDescription(context.getInput("description"));

            // isEmpty rather than a null check, so an empty isactive leaves the active flag alone
            // instead of turning it into a boolean.
            if (!CommonUtils.isEmpty(context.getInput("isactive")))
                account.setActive(RSBUtils.getAsBool(context.getInput("isactive")));

            if (context.getInput("openingbalance") != null)
                account.setOpeningBalance(context.getInput("openingbalance"));

            // The opening date goes through the inherited normalizeDate before it is set, unlike
            // the other text fields, which are copied as given.
            if (context.getInput("openingdate") != null)
                account.setOpeningDate(normalizeDate(context.getInput("openingdate")));

            if (context.getInput("parentid") != null)
                account.setParentId(context.getInput("parentid"));

            if (context.getInput("parentname") != null)
                account.setParentName(context.getInput("parentname"));

            // The text is lowercased before comparing, so "Bank", "BANK" and "bank" all set code
            // 3. A name that matches no branch leaves the account type unchanged and raises no
            // error.
            String accountType = context.getInput("type");
            if (!CommonUtils.isEmpty(accountType)) {
                accountType = accountType.toLowerCase();
                if (accountType.equals("accountspayable")) {
                    account.setAccountType(1);
                } else if (accountType.equals("accountsreceivable")) {
                    account.setAccountType(2);
                } else if (accountType.equals("bank")) {
                    account.setAccountType(3);
                } else if (accountType.equals("costofgoodssold")) {
                    account.setAccountType(4);
                } else if (accountType.equals("creditcard")) {
                    account.setAccountType(5);
                } else if (accountType.equals("equity")) {
                    account.setAccountType(6);
                } else if (accountType.equals("expense")) {
                    account.setAccountType(7);
                } else if (accountType.equals("fixedasset")) {
                    account.setAccountType(8);
                } else if (accountType.equals("income")) {
                    account.setAccountType(9);
                } else if (accountType.equals("longtermliability")) {
                    account.setAccountType(10);
                } else if (accountType.equals("nonposting")) {
                    account.setAccountType(16);
                } else if (accountType.equals("otherasset")) {
                    account.setAccountType(11);
                } else if (accountType.equals("othercurrentasset")) {
                    account.setAccountType(12);
                } else if (accountType.equals("othercurrentliability")) {
                    account.setAccountType(13);
                } else if (accountType.equals("otherexpense")) {
                    account.setAccountType(14);
                } else if (accountType.equals("otherincome")) {
                    account.setAccountType(15);
                }

                // This sits inside the type block, so specialaccounttype is sent only when a
                // non-empty type is also given.
                if (context.getInput("specialaccounttype") != null)
                    account.extra("SpecialAccountType=" + context.getInput("specialaccounttype"));
            }

            // Currency and tax-line inputs are sent through extra even when no type is given.
            if (context.getInput("currencyname") != null)
                account.extra("CurrencyName=" + context.getInput("currencyname"));

            if (context.getInput("currencyid") != null)
                account.extra("CurrencyId=" + context.getInput("currencyid"));

            if (context.getInput("taxlineid") != null)
                account.extra("TaxLineID=" + context.getInput("taxlineid"));
        } catch (Exception e) {
            throw new QbException(e);
        }
    }

    /**
     * Runs after the account has been sent, because it reads values QuickBooks fills in, such as
     * id, edit sequence and balances. Outputs are accumulated on the context, and pushItem at the
     * end emits them as one item.
     */
    protected void pushAccount(RSBContext context, QbAccount account) throws RSBException {
        logResponse(context, account);

        context.setOutput("bankaccount", account.getBankAccountNumber());
        context.setOutput("id", account.getId());
        context.setOutput("name", account.getName());
        context.setOutput("fullname",  account.extra("FullName"));
        context.setOutput("number", account.getNumber());
        context.setOutput("description", account.getDescription());
        context.setOutput("sublevel", account.extra("Sublevel"));
        context.setOutput("editsequence", account.extra("EditSequence"));
        // The two timestamps are written only when non-empty. The other outputs are set whatever
        // their value.
        if (!CommonUtils.isEmpty(account.extra("TimeCreated")))
            context.setOutput("timecreated", account.extra("TimeCreated"));
        if (!CommonUtils.isEmpty(account.extra("TimeModified")))
            context.setOutput("timemodified", account.extra("TimeModified"));

        context.setOutput("balance", account.getBalance());
        // balance includes sub-accounts, while accountbalance comes from NonInclusiveBalance and
        // covers this account alone.
        context.setOutput("accountbalance", account.extra("NonInclusiveBalance"));

        // Concatenating with "" turns the boolean into the text "true" or "false".
        context.setOutput("isactive", account.isActive() + "");
        context.setOutput("parentid", account.getParentId());
        context.setOutput("parentname", account.getParentName());
        context.setOutput("rss:guid", "QuickBoooks Account: " + account.getName());

        // Any code outside the switch's cases, for example 0 when no type was ever set, is
        // reported as UNSPECIFIED.
        String type = "UNSPECIFIED";
        switch (account.getAccountType()) {
            case 1:
                type = "ACCOUNTSPAYABLE";
                break;
            case 2:
                type = "ACCOUNTSRECEIVABLE";
                break;
            case 3:
                type = "BANK";
                break;
            case 4:
                type = "COSTOFGOODSSOLD";
                break;
            case 5:
                type = "CREDITCARD";
                break;
            case 6:
                type = "EQUITY";
                break;
            case 7:
                type = "EXPENSE";
                break;
            case 8:
                type = "FIXEDASSET";
                break;
            case 9:
                type = "INCOME";
                break;
            case 10:
                type = "LONGTERMLIABILITY";
                break;
            case 16:
                type = "NONPOSTING";
                break;
            case 11:
                type = "OTHERASSET";
                break;
            case 12:
                type = "OTHERCURRENTASSET";
                break;
            case 13:
                type = "OTHERCURRENTLIABILITY";
                break;
            case 14:
                type = "OTHEREXPENSE";
                break;
            case 15:
                type = "OTHERINCOME";
                break;
        }

		context.setOutput("type", type);
        context.setOutput("specialaccounttype", account.extra("SpecialAccountType"));
        context.setOutput("cashflowclassification", account.extra("CashFlowClassification"));
        context.setOutput("currencyname", account.extra("CurrencyName"));
        context.setOutput("currencyid", account.extra("CurrencyId"));
        // TaxLineInfo arrives as an XML fragment, and the text between each pair of tags is cut
        // out. For example, "<TaxLineID>5</TaxLineID><TaxLineName>Gross</TaxLineName>" gives
        // taxlineid "5" and taxlinename "Gross".
        if (!CommonUtils.isEmpty(account.extra("TaxLineInfo"))) {
            String taxLineInfo = account.extra("TaxLineInfo");
            // Only the closing tag's presence is tested before the substring is taken.
            if (taxLineInfo.indexOf("</TaxLineID>") > -1)
                context.setOutput("taxlineid", 
                    taxLineInfo.substring(taxLineInfo.indexOf("<TaxLineID>") + 
                    "<TaxLineID>".length(), taxLineInfo.indexOf("</TaxLineID>")));
            if (taxLineInfo.indexOf("</TaxLineName>") > -1)
                context.setOutput("taxlinename",
                    taxLineInfo.substring(taxLineInfo.indexOf("<TaxLineName>") +
                    "<TaxLineName>".length(), taxLineInfo.indexOf("</TaxLineName>")));
        }

        context.pushItem();
    }

    /**
     * Writes only when a logfile input is non-empty, and verbosity defaults to "2". Each entry
     * starts on a new CRLF line as timestamp, tab, verbosity, tab, then the text. getJobType
     * chooses the label, and a job type other than 0 or 1 logs just the class name without XML.
     */
    protected void logRequest(RSBContext context, QbAccount account) throws RSBException {
        String logFile = context.getInput("logfile");
        if (!CommonUtils.isEmpty(logFile)) {
            String verbosity = context.getInput("verbosity");
            if (CommonUtils.isEmpty(verbosity))
                verbosity = "2";

            // The pattern gives millisecond precision and a numeric zone offset, so entries from
            // different machines can be ordered.
            String now = CommonUtils.formatDate(CommonUtils.now(), "yyyy-MM-dd'T'HH:mm:ss.SSSZ");
            String cmt = "\r\n" + now + "\t" + verbosity + "\t";
            // job type 1 is update, 0 is add
            if (this.getJobType() == 1)
                cmt += "Update request:\r\n" + account.getRequestXml() + "\r\n";
            else if (this.getJobType() == 0)
                cmt += "Add request:\r\n" + account.getRequestXml() + "\r\n";
            else 
                cmt += CommonUtils.getClassName(this) + " request sent\r\n";
            // The entry is appended, so successive request and response entries pile up in the
            // same file.
            CommonUtils.appendToFile(context, cmt, logFile);
        }
    }

    /**
     * Same entry layout as logRequest, but always labelled Response and carrying the reply XML.
     * pushAccount calls it before writing any output.
     */
    protected void logResponse(RSBContext context, QbAccount account) throws RSBException {
        String logFile = context.getInput("logfile");
        if (!CommonUtils.isEmpty(logFile)) {
            String verbosity = context.getInput("verbosity");
            if (CommonUtils.isEmpty(verbosity))
                verbosity = "2";

            String now = CommonUtils.formatDate(CommonUtils.now(), "yyyy-MM-dd'T'HH:mm:ss.SSSZ");
            String cmt = "\r\n" + now + "\t" + verbosity + "\tResponse:\r\n" + account.getResponseXml() + "\r\n";
            CommonUtils.appendToFile(context, cmt, logFile);
        }
    }
}
