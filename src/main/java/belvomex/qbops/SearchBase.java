package belvomex.qbops;

import quickbookscore.XmlNavigator;
import TalraVik.CommonUtils;
import TalraVik.QbSearchRequest;

import belvomex.quickbooks.RSBContext;
import belvomex.quickbooks.RSBException;

/**
 * Shared helpers for search operations. They copy context inputs onto a QbSearchRequest and turn returned
 * XML into output items.
 */
public class SearchBase extends QBBase {
	/**
	 * The raw XML is published as "xmlentry" before the tree walk. Both must be set before
	 * pushItem, because everything set earlier ends up in the pushed item; the outputs of the
	 * previous record are cleared first.
	 */
	public void pushXMLItem(RSBContext context, String xml) throws RSBException
	{
	   context.clear(null);
	   context.setOutput("xmlentry", xml);
	   
	   XmlNavigator cust = new XmlNavigator();
	   cust.setBuildDom(true);
	   cust.setInputData(xml);
	   cust.setXPath("/");
	   
	   // The walk starts at "/" followed by whatever cust.getXPath() returns once the parser is
	   // positioned at "/".
	   parseObjTree(context, cust, "/" + cust.getXPath());
	   context.pushItem();
	}

    /**
     * Nothing is touched when referencenumber is empty. Otherwise the value goes to setRefNumber,
     * then two settings are applied, then exactly one of five calls chosen by matchtype.
     */
    public void setRefMatch(RSBContext context, QbSearchRequest query) throws RSBException
	{
    	String val = context.getInput("referencenumber");
    	String mt = context.getInput("matchtype");
		if (CommonUtils.isNullOrEmpty(val))
			return;

		query.setRefNumber(val);
		query.config("AuthFlags=15");
		query.config("EnforceMaxLength=False");
		
		// matchtype is compared case-sensitively. Any other value, including an absent one, falls
		// through to setRefNumberContains.
		if (!CommonUtils.isNullOrEmpty(mt) && mt.equals("ENDSWITH"))
		{
			query.setRefNumberEndsWith(val);
		}
		
		else if (!CommonUtils.isNullOrEmpty(mt) && mt.equals("RANGEEND"))
		{
			query.setRefNumberRangeTo(val);
		}
		else if (!CommonUtils.isNullOrEmpty(mt) && mt.equals("STARTSWITH"))
		{
			query.setRefNumberStartsWith(val);
		}
		else if (!CommonUtils.isNullOrEmpty(mt) && mt.equals("RANGESTART"))
		{
			query.setRefNumberRangeFrom(val);
		}
		else
		{
			query.setRefNumberContains(val);
		}
	}
    
    /**
     * Case-insensitive mapping: ALL is 1, PAID is 2, UNPAID is 3, and anything else is 0.
     * paidstatus must be non-null because toUpperCase runs on it directly.
     */
    public void setPaidStatus(RSBContext context, QbSearchRequest query) throws RSBException
	{
    	String val = context.getInput("paidstatus");
    	if (val.toUpperCase().equals("ALL"))
		{
    		query.setPaidStatus(1);
		}else if(val.toUpperCase().equals("PAID"))
		{
			query.setPaidStatus(2);
		}else if(val.toUpperCase().equals("UNPAID"))
		{
			query.setPaidStatus(3);
		}else 
		{
    		query.setPaidStatus(0);
		}	
	}

    
    /**
     * Case-insensitive mapping of the account type name to codes 0 to 16, in the order listed. An
     * unrecognised name makes no call, so query keeps whatever was set before. accounttype must be
     * non-null.
     */
    public void setAccountType(RSBContext context, QbSearchRequest query) throws RSBException
	{
    	String val = context.getInput("accounttype");
    	if (val.toUpperCase().equals("NOTSET"))
		{
    		query.setAccountType(0);
		}else if(val.toUpperCase().equals("ACCOUNTSPAYABLE"))
		{
			query.setAccountType(1);
		}else if(val.toUpperCase().equals("ACCOUNTSRECEIVABLE"))
		{
			query.setAccountType(2);
		}else if(val.toUpperCase().equals("BANKACCOUNT"))
		{
			query.setAccountType(3);
		}else if(val.toUpperCase().equals("COSTOFGOODSSOLD"))
		{
			query.setAccountType(4);
		}else if(val.toUpperCase().equals("CREDITCARD"))
		{
			query.setAccountType(5);
		}else if(val.toUpperCase().equals("EQUITY"))
		{
			query.setAccountType(6);
		}else if(val.toUpperCase().equals("EXPENSE"))
		{
			query.setAccountType(7);
		}else if(val.toUpperCase().equals("FIXEDASSET"))
		{
			query.setAccountType(8);
		}else if(val.toUpperCase().equals("INCOME"))
		{
			query.setAccountType(9);
		}else if(val.toUpperCase().equals("LONGTERMLIABILITY"))
		{
			query.setAccountType(10);
		}else if(val.toUpperCase().equals("OTHERASSET"))
		{
			query.setAccountType(11);
		}else if(val.toUpperCase().equals("OTHERCURRENTASSET"))
		{
			query.setAccountType(12);
		}else if(val.toUpperCase().equals("OTHERCURRENTLIABILITY"))
		{
			query.setAccountType(13);
		}else if(val.toUpperCase().equals("OTHEREXPENSE"))
		{
			query.setAccountType(14);
		}else if(val.toUpperCase().equals("OTHERINCOME"))
		{
			query.setAccountType(15);
		}else if(val.toUpperCase().equals("NONPOSTING"))
		{
			query.setAccountType(16);
		}
	}

	/**
	 * Same scheme as setRefMatch, driven by name and namematch. There are no extra settings before
	 * the match-type call, and an unmatched namematch falls through to setNameContains.
	 */
	public void setEntityMatch(RSBContext context, QbSearchRequest query) throws RSBException
	{
    	String val = context.getInput("name");
    	String mt = context.getInput("namematch");
    	
		if (CommonUtils.isNullOrEmpty(val))
			return;

		if (!CommonUtils.isNullOrEmpty(mt) && mt.equals("ENDSWITH"))
		{
			query.setNameEndsWith(val);
		}
		
		else if (!CommonUtils.isNullOrEmpty(mt) && mt.equals("RANGEEND"))
		{
			query.setNameRangeTo(val);
		}
		else if (!CommonUtils.isNullOrEmpty(mt) && mt.equals("STARTSWITH"))
		{
			query.setNameStartsWith(val);
		}
		else if (!CommonUtils.isNullOrEmpty(mt) && mt.equals("RANGESTART"))
		{
			query.setNameRangeFrom(val);
		}
		else
		{
			query.setNameContains(val);
		}
	}

	/**
	 * Exact, case-sensitive match; query must be non-null. Code 9 is never returned, and
	 * OtherTransaction and OtherList jump to 100 and 101. An unknown name gives -1.
	 */
	public int resolveQueryType(String query) throws RSBException
	{
		if (query.equals("Vendor"))
		{
			return 1;
		}
		else if (query.equals("Employee"))
		{
			return 2;
		}
		else if (query.equals("Bill"))
		{
			return 3;
		}
		else if (query.equals("Invoice"))
		{
			return 4;
		}
		else if (query.equals("CreditMemo"))
		{
			return 5;
		}
		else if (query.equals("VendorCredit"))
		{
			return 6;
		}
		else if (query.equals("SalesReceipt"))
		{
			return 7;
		}
		else if (query.equals("PurchaseOrder"))
		{
			return 8;
		}
		else if (query.equals("CCCredit"))
		{
			return 10;
		}
		else if (query.equals("CCCharge"))
		{
			return 11;
		}
		else if (query.equals("Customer"))
		{
			return 12;
		}
		else if (query.equals("Estimate"))
		{
			return 13;
		}
		else if (query.equals("SalesOrder"))
		{
			return 14;
		}
		else if (query.equals("TimeTracking"))
		{
			return 15;
		}
		else if (query.equals("ReceivePayment"))
		{
			return 16;
		}
		else if (query.equals("JournalEntry"))
		{
			return 17;
		}
		else if (query.equals("Item"))
		{
			return 18;
		}
		else if (query.equals("Account"))
		{
			return 19;
		}
		else if (query.equals("Deposit"))
		{
			return 20;
		}
		else if (query.equals("InventoryAdjustment"))
		{
			return 21;
		}
		else if (query.equals("PriceLevel"))
		{
			return 22;
		}
		else if (query.equals("Class"))
		{
			return 23;
		}
		else if (query.equals("CustomerType"))
		{
			return 24;
		}
		else if (query.equals("JobType"))
		{
			return 25;
		}
		else if (query.equals("PaymentMethod"))
		{
			return 26;
		}
		else if (query.equals("PayrollItemWage"))
		{
			return 27;
		}
		else if (query.equals("SalesTaxCode"))
		{
			return 28;
		}
		else if (query.equals("ShipMethod"))
		{
			return 29;
		}
		else if (query.equals("SalesRep"))
		{
			return 30;
		}
		else if (query.equals("VendorType"))
		{
			return 31;
		}
		else if (query.equals("BillToPay"))
		{
			return 32;
		}
		else if (query.equals("ItemAssembliesCanBuild"))
		{
			return 33;
		}
		else if (query.equals("ListDeleted"))
		{
			return 34;
		}
		else if (query.equals("Preferences"))
		{
			return 35;
		}
		else if (query.equals("ReceivePaymentToDeposit"))
		{
			return 36;
		}
		else if (query.equals("SalesTaxPaymentCheck"))
		{
			return 37;
		}
		else if (query.equals("TxnDeleted"))
		{
			return 38;
		}
		else if (query.equals("ItemReceipt"))
		{
			return 39;
		}
		else if (query.equals("BillPaymentCheck"))
		{
			return 40;
		}
		else if (query.equals("BillPaymentCharge"))
		{
			return 41;
		}
		else if (query.equals("StatementCharge"))
		{
			return 42;
		}
		else if (query.equals("VehicleMileage"))
		{
			return 43;
		}
		else if (query.equals("OtherTransaction"))
		{
			return 100;
		}
		else if (query.equals("OtherList"))
		{
			return 101;
		}
		
		return -1;
	}
	
	/**
	 * Recursive walk. When getChildCount() is 0 at path, one output is set from getText(). Otherwise the
	 * method recurses for each index, extending path with getChildName(i).
	 */
	private void parseQBXML(RSBContext context, String path, XmlNavigator doc) throws RSBException
	{
		doc.setXPath(path);
		
		if (doc.getChildCount() == 0)
		{
			// The output name drops the first path segment and joins the rest with underscores.
			// For "/Root/Addr/City", x is 4, substring(6) is "Addr/City", and the name is
			// "Addr_City". A one-segment path gives x == -1 and sets nothing.
			int x = path.substring(1).indexOf("/");
			
			if (x != -1)
				context.setOutput(path.substring(x + 2).replace('/', '_'), doc.getText());
		}
		else
		{
			for (int i = 0; i < doc.getChildCount(); i++)
			{
				String p = path + "/" + doc.getChildName(i);
				parseQBXML(context, p, doc);
				// The recursive call leaves doc positioned at a child path. It is moved back to
				// path before doc.getChildCount() and doc.getChildName(i) are read again.
				doc.setXPath(path);
			}
		}
	}
	
}
