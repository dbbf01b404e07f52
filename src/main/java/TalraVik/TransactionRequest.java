/*
 * Base for transaction entities. It builds the void, delete and query XML wrappers from
 * getEntityType and maps transaction-specific config fields onto the generic ones in
 * QuickBooksEntity. Subclasses name the sections to write through typeIndex and
 * secondaryTypeIndex, where -1 means none.
 */
package TalraVik;

// TransactionRequest class
//--------------------------------------------------------

abstract class TransactionRequest extends QuickBooksEntity 
{

 // Members
 //-------------------------------------------------------
 public boolean includeLinkedTxns = false;
 public boolean includeLineItems = true;

 protected XmlSection extraSection;
 public ObjectRef voidRef;
 public ObjectRef deleteRef;

 public ExchangeRateDetail exchangeRateDetail;
 public ValueField exchangeRate;


 // Constructors
 //-------------------------------------------------------
 public TransactionRequest(Object parent) 
 {
   super(parent);
 }


 // Public setters 
 //-------------------------------------------------------
 public void setIncludeLinkedTxns(boolean value)
 {
   includeLinkedTxns = value;
 }
 

 public boolean getIncludeLinkedTxns()
 {
   return includeLinkedTxns;
 }


 public void setIncludeLineItems(boolean value)
 {
   includeLineItems = value;
 }


 public boolean getIncludeLineItems()
 {
   return includeLineItems;
 }

 
 // Request XML
 //-------------------------------------------------------
 abstract int typeIndex();

 abstract int secondaryTypeIndex();


 String openVoidXml()
 {
   return "<TxnVoidRq><TxnVoidType>" + getEntityType() + "</TxnVoidType>";
 }
 

 String closeVoidXml()
 {
   return "</TxnVoidRq>";
 }


 @Override
 String openDeleteXml()
 {
   return "<TxnDelRq><TxnDelType>" + getEntityType() + "</TxnDelType>";
 }

 
 @Override
 String closeDeleteXml()
 {
   return "</TxnDelRq>";
 }


 @Override
 String openQueryXml()
 {
   return "<" + getEntityType() + "QueryRq><TxnID>";
 }


 @Override
 String closeQueryXml()
 {  
   // Appended in a fixed order after the ID: line items unless header-only, then linked
   // transactions, then OwnerID 0 when version 2.0 is supported and the request is not
   // header-only. For an Invoice with defaults on 2.0 this gives
   // "</TxnID><IncludeLineItems>true</IncludeLineItems><OwnerID>0</OwnerID></InvoiceQueryRq>".
   String openXml = "</TxnID>";

   if(!isHeaderOnly()) {
     if(getIncludeLineItems())
       openXml += "<IncludeLineItems>true</IncludeLineItems>";
   }

   if(getIncludeLinkedTxns())
     openXml += "<IncludeLinkedTxns>true</IncludeLinkedTxns>";

   if(supportsVersion("2.0") && !isHeaderOnly()) 
     openXml += "<OwnerID>0</OwnerID>";
     
   return openXml + "</" + getEntityType() + "QueryRq>";
 }


 public void cancel() 
   throws QbException
 {
   // Only these eleven entity types can be voided; any other raises QBInternalException before a
   // request is built.
   if (!(getEntityType().equals("Invoice") ||
      getEntityType().equals("SalesReceipt") ||
      getEntityType().equals("CreditMemo") ||
      getEntityType().equals("Bill") ||
      getEntityType().equals("VendorCredit") ||
      getEntityType().equals("Check") ||
      getEntityType().equals("CreditCardCharge") ||
      getEntityType().equals("CreditCardCredit") ||
      getEntityType().equals("JournalEntry") ||
      getEntityType().equals("Deposit") ||
      getEntityType().equals("InventoryAdjustment")))
     throw new QBInternalException(999,
		 "Internal error: Cancel not supported for " + getEntityType());
     
   // The same request code, 6, is passed to both buildRequest and execute.
   execute(buildRequest(6, openVoidXml(), closeVoidXml()), 6);   
 }


 @Override
 protected void writeSections(XmlGenerator generator)
   throws QbException
 {
   // Each index is used only when it is not -1, and the section at that index must be a
   // SectionWriter for the cast to succeed. extraSection, if set, is written last.
   if (typeIndex() != -1)
     ((SectionWriter)sections[typeIndex()]).write(generator);

   if (secondaryTypeIndex() != -1)
     ((SectionWriter)sections[secondaryTypeIndex()]).write(generator);

   if (extraSection != null)
     extraSection.write(generator);
 }
 

 @Override
 protected String config(ConfigEntry cf)
   throws QbException	
 {
   // TransactionId and ro-TransactionId are renamed to Id and ro-Id before delegating. The query
   // form stays bare; the set form becomes "Id=<value>".
   if (cf.isField("TransactionId")) {
     if (cf.isQuery())
       return super.config(new ConfigEntry("Id"));
     else
       return super.config(new ConfigEntry("Id=" + cf.getValue()));
   } else if (cf.isField("ro-TransactionId")) {
     if (cf.isQuery())
       return super.config(new ConfigEntry("ro-Id"));
     else
       return super.config(new ConfigEntry("ro-Id=" + cf.getValue()));
   } else if (cf.isField("ExchangeRate")) {
     // ExchangeRate is handled entirely here. A query returns exchangeRate's text; a set writes
     // the value there and to exchangeRateDetail when present, then returns "". exchangeRate must
     // be non-null for either case.
     if (cf.isQuery())
       return exchangeRate.getText();
     else {
       exchangeRate.setText(cf.getValue());

       if (exchangeRateDetail != null)
         exchangeRateDetail.setExchangeRate(cf.getValue());

       return "";
     }
   }
   
   return super.config(cf);
 }

}
