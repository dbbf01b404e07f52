/*
 * A fixed set of named report-type constants. Each wraps one string value that is passed to
 * NamedValue under the category "GeneralSummaryReportType" and also kept in a local field. The
 * constructor is private, so the public static instances are the only ones, and callers can
 * compare them by reference. fromValue turns text into one of those instances by case-insensitive
 * comparison. getAllNames and valueList return a prebuilt upper-case, comma-separated list of
 * every value. Adding a constant takes three edits: a new field, a clause in ALL_NAMES and a check
 * in fromValue. Otherwise the new value will not be listed or parsed.
 */
package TalraVik;

public class GeneralSummaryReportType extends NamedValue 
{

 /**
  * Each constant's string is what getValue returns and what fromValue matches against, so its
  * spelling defines the accepted input for that type.
  */
 public final static GeneralSummaryReportType BALANCE_SHEET_PREV_YEAR_COMP = 
   new GeneralSummaryReportType("BalanceSheetPrevYearComp");

 public final static GeneralSummaryReportType BALANCE_SHEET_STANDARD = 
   new GeneralSummaryReportType("BalanceSheetStandard");

 public final static GeneralSummaryReportType BALANCE_SHEET_SUMMARY = 
   new GeneralSummaryReportType("BalanceSheetSummary");

 public final static GeneralSummaryReportType CUSTOMER_BALANCE_SUMMARY = 
   new GeneralSummaryReportType("CustomerBalanceSummary");

 public final static GeneralSummaryReportType EXPENSE_BY_VENDOR_SUMMARY = 
   new GeneralSummaryReportType("ExpenseByVendorSummary");

public final static GeneralSummaryReportType INCOME_BY_CUSTOMER_SUMMARY = 
   new GeneralSummaryReportType("IncomeByCustomerSummary");

 public final static GeneralSummaryReportType INVENTORY_STOCK_STATUS_BY_ITEM = 
   new GeneralSummaryReportType("InventoryStockStatusByItem");

 public final static GeneralSummaryReportType INVENTORY_STOCK_STATUS_BY_VENDOR = 
   new GeneralSummaryReportType("InventoryStockStatusByVendor");

 public final static GeneralSummaryReportType INCOME_TAX_SUMMARY = 
   new GeneralSummaryReportType("IncomeTaxSummary");

 public final static GeneralSummaryReportType INVENTORY_VALUATION_SUMMARY = 
   new GeneralSummaryReportType("InventoryValuationSummary");

 public final static GeneralSummaryReportType PHYSICAL_INVENTORY_WORKSHEET = 
   new GeneralSummaryReportType("PhysicalInventoryWorksheet");

 public final static GeneralSummaryReportType PROFIT_AND_LOSS_BY_CLASS = 
   new GeneralSummaryReportType("ProfitAndLossByClass");

 public final static GeneralSummaryReportType PROFIT_AND_LOSS_BY_JOB = 
   new GeneralSummaryReportType("ProfitAndLossByJob");

 public final static GeneralSummaryReportType PROFIT_AND_LOSS_PREV_YEAR_COMP = 
   new GeneralSummaryReportType("ProfitAndLossPrevYearComp");

 public final static GeneralSummaryReportType PROFIT_AND_LOSS_STANDARD = 
   new GeneralSummaryReportType("ProfitAndLossStandard");

 public final static GeneralSummaryReportType PROFIT_AND_LOSS_YTD_COMP = 
   new GeneralSummaryReportType("ProfitAndLossYTDComp");

 public final static GeneralSummaryReportType PURCHASE_BY_ITEM_SUMMARY = 
   new GeneralSummaryReportType("PurchaseByItemSummary");

 public final static GeneralSummaryReportType PURCHASE_BY_VENDOR_SUMMARY = 
   new GeneralSummaryReportType("PurchaseByVendorSummary");

 public final static GeneralSummaryReportType SALES_BY_CUSTOMER_SUMMARY = 
   new GeneralSummaryReportType("SalesByCustomerSummary");

 public final static GeneralSummaryReportType SALES_BY_ITEM_SUMMARY = 
   new GeneralSummaryReportType("SalesByItemSummary");

 public final static GeneralSummaryReportType SALES_BY_REP_SUMMARY = 
   new GeneralSummaryReportType("SalesByRepSummary");

 public final static GeneralSummaryReportType SALES_TAX_LIABILITY = 
   new GeneralSummaryReportType("SalesTaxLiability");

 public final static GeneralSummaryReportType SALES_TAX_REVENUE_SUMMARY = 
   new GeneralSummaryReportType("SalesTaxRevenueSummary");

 public final static GeneralSummaryReportType TRIAL_BALANCE = 
   new GeneralSummaryReportType("TrialBalance");

 public final static GeneralSummaryReportType VENDOR_BALANCE_SUMMARY = 
   new GeneralSummaryReportType("VendorBalanceSummary");

 /**
  * An alias, not a new instance, so DEFAULT == BALANCE_SHEET_PREV_YEAR_COMP holds and fromValue
  * never returns DEFAULT as a separate object.
  */
 public final static GeneralSummaryReportType DEFAULT = BALANCE_SHEET_PREV_YEAR_COMP;


 /**
  * Static fields initialise in textual order, so this concatenation must stay below every constant
  * it reads. If it were moved above them, those constants would still be null and getValue would
  * throw during class loading. The result is "BALANCESHEETPREVYEARCOMP, BALANCESHEETSTANDARD, ...,
  * VENDORBALANCESUMMARY": 25 names with no trailing separator.
  */
 private final static String ALL_NAMES = BALANCE_SHEET_PREV_YEAR_COMP.getValue().toUpperCase() + ", " +
   BALANCE_SHEET_STANDARD.getValue().toUpperCase() + ", " +
   BALANCE_SHEET_SUMMARY.getValue().toUpperCase() + ", " +
   CUSTOMER_BALANCE_SUMMARY.getValue().toUpperCase() + ", " + 
   EXPENSE_BY_VENDOR_SUMMARY.getValue().toUpperCase() + ", " +
   INCOME_BY_CUSTOMER_SUMMARY.getValue().toUpperCase() + ", " +
   INVENTORY_STOCK_STATUS_BY_ITEM.getValue().toUpperCase() + ", " +
   INVENTORY_STOCK_STATUS_BY_VENDOR.getValue().toUpperCase() + ", " +
   INCOME_TAX_SUMMARY.getValue().toUpperCase() + ", " +
   INVENTORY_VALUATION_SUMMARY.getValue().toUpperCase() + ", " +
   PHYSICAL_INVENTORY_WORKSHEET.getValue().toUpperCase() + ", " +
   PROFIT_AND_LOSS_BY_CLASS.getValue().toUpperCase() + ", " +
   PROFIT_AND_LOSS_BY_JOB.getValue().toUpperCase() + ", " + 
   PROFIT_AND_LOSS_PREV_YEAR_COMP.getValue().toUpperCase() + ", " +
   PROFIT_AND_LOSS_STANDARD.getValue().toUpperCase() + ", " +
   PROFIT_AND_LOSS_YTD_COMP.getValue().toUpperCase() + ", " +
   PURCHASE_BY_ITEM_SUMMARY.getValue().toUpperCase() + ", " +
   PURCHASE_BY_VENDOR_SUMMARY.getValue().toUpperCase() + ", " +
   SALES_BY_CUSTOMER_SUMMARY.getValue().toUpperCase() + ", " +
   SALES_BY_ITEM_SUMMARY.getValue().toUpperCase() + ", " +
   SALES_BY_REP_SUMMARY.getValue().toUpperCase() + ", " +
   SALES_TAX_LIABILITY.getValue().toUpperCase() + ", " +
   SALES_TAX_REVENUE_SUMMARY.getValue().toUpperCase() + ", " +
   TRIAL_BALANCE.getValue().toUpperCase() + ", " +
   VENDOR_BALANCE_SUMMARY.getValue().toUpperCase();

 /**
  * Copy of the constructor argument; getValue reads this field, not anything held by NamedValue.
  * The "" initialiser is always overwritten, because field initialisers run right after super(...)
  * and before the rest of the constructor body.
  */
 private String value = "";


 // Constructor
 //-------------------------------------------------------
 private GeneralSummaryReportType(String value)
 {
   // Every instance passes the same category string to NamedValue; only the value differs between
   // constants.
   super("GeneralSummaryReportType", value);
   this.value = value;
 }


 // Methods
 //-------------------------------------------------------
 public String getValue()
 {
   return value;
 }


 /**
  * Lowers both the input and each constant's value, so "TrialBalance", "trialbalance" and
  * "TRIALBALANCE" all return TRIAL_BALANCE, and names taken from getAllNames parse back. No
  * trimming is done, so " TrialBalance" with a leading space falls through to the final exception.
  * All 25 values are distinct, so the order of the checks does not change the result.
  */
 public static GeneralSummaryReportType fromValue(String value)
   throws ConnectorException
 {
   // A null input is rejected before toLowerCase below can be called on it.
   if(value == null)
     throw new ConnectorException("Parsing GeneralSummaryReportType error. The value cannot be null.");

   // Lowered once here and reused by every comparison below.
   String lv = value.toLowerCase();
   
   // Each check lowers the constant's value again on every call, so an unrecognised input costs 25
   // comparisons before the throw.
   if(BALANCE_SHEET_PREV_YEAR_COMP.getValue().toLowerCase().equals(lv))
     return BALANCE_SHEET_PREV_YEAR_COMP;
   
   if(BALANCE_SHEET_STANDARD.getValue().toLowerCase().equals(lv))
     return BALANCE_SHEET_STANDARD;
   
   if(BALANCE_SHEET_SUMMARY.getValue().toLowerCase().equals(lv))
     return BALANCE_SHEET_SUMMARY;
   
   if(CUSTOMER_BALANCE_SUMMARY.getValue().toLowerCase().equals(lv))
     return CUSTOMER_BALANCE_SUMMARY;
     
   if(EXPENSE_BY_VENDOR_SUMMARY.getValue().toLowerCase().equals(lv))
     return EXPENSE_BY_VENDOR_SUMMARY;

   if(INCOME_BY_CUSTOMER_SUMMARY.getValue().toLowerCase().equals(lv))
     return INCOME_BY_CUSTOMER_SUMMARY;
   
   if(INVENTORY_STOCK_STATUS_BY_ITEM.getValue().toLowerCase().equals(lv))
     return INVENTORY_STOCK_STATUS_BY_ITEM;
     
   if(INVENTORY_STOCK_STATUS_BY_VENDOR.getValue().toLowerCase().equals(lv))
     return INVENTORY_STOCK_STATUS_BY_VENDOR;
   
   if(INCOME_TAX_SUMMARY.getValue().toLowerCase().equals(lv))
     return INCOME_TAX_SUMMARY;
     
   if(INVENTORY_VALUATION_SUMMARY.getValue().toLowerCase().equals(lv))
     return INVENTORY_VALUATION_SUMMARY;
     
   if(PHYSICAL_INVENTORY_WORKSHEET.getValue().toLowerCase().equals(lv))
     return PHYSICAL_INVENTORY_WORKSHEET;
   
   if(PROFIT_AND_LOSS_BY_CLASS.getValue().toLowerCase().equals(lv))
     return PROFIT_AND_LOSS_BY_CLASS;
   
   if(PROFIT_AND_LOSS_BY_JOB.getValue().toLowerCase().equals(lv))
     return PROFIT_AND_LOSS_BY_JOB;
   
   if(PROFIT_AND_LOSS_PREV_YEAR_COMP.getValue().toLowerCase().equals(lv))
     return PROFIT_AND_LOSS_PREV_YEAR_COMP;
   
   if(PROFIT_AND_LOSS_STANDARD.getValue().toLowerCase().equals(lv))
     return PROFIT_AND_LOSS_STANDARD;
   
   if(PROFIT_AND_LOSS_YTD_COMP.getValue().toLowerCase().equals(lv))
     return PROFIT_AND_LOSS_YTD_COMP;
   
   if(PURCHASE_BY_ITEM_SUMMARY.getValue().toLowerCase().equals(lv))
     return PURCHASE_BY_ITEM_SUMMARY;
     
   if(PURCHASE_BY_VENDOR_SUMMARY.getValue().toLowerCase().equals(lv))
     return PURCHASE_BY_VENDOR_SUMMARY;
   
   if(SALES_BY_CUSTOMER_SUMMARY.getValue().toLowerCase().equals(lv))
     return SALES_BY_CUSTOMER_SUMMARY;
     
   if(SALES_BY_ITEM_SUMMARY.getValue().toLowerCase().equals(lv))
     return SALES_BY_ITEM_SUMMARY;
   
   if(SALES_BY_REP_SUMMARY.getValue().toLowerCase().equals(lv))
     return SALES_BY_REP_SUMMARY;
     
   if(SALES_TAX_LIABILITY.getValue().toLowerCase().equals(lv))
     return SALES_TAX_LIABILITY;
   
   if(SALES_TAX_REVENUE_SUMMARY.getValue().toLowerCase().equals(lv))
     return SALES_TAX_REVENUE_SUMMARY;
   
   if(TRIAL_BALANCE.getValue().toLowerCase().equals(lv))
     return TRIAL_BALANCE;
   
   if(VENDOR_BALANCE_SUMMARY.getValue().toLowerCase().equals(lv))
     return VENDOR_BALANCE_SUMMARY;
     
   // Reached only when no constant matched; the message echoes the input as given, not the lowered
   // form.
   throw new ConnectorException("Parsing GeneralSummaryReportType error. The value[" + value + "] is not recognized as a valid value.");
 }	


 /**
  * Returns the string built once during class initialisation; nothing is recomputed per call.
  */
 public static String getAllNames()
 {
   return ALL_NAMES;
 }

 /**
  * Same result as getAllNames, under a second name.
  */
 public static String valueList()
 {
   return getAllNames();
 }
}
