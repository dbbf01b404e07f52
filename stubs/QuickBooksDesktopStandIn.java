/*
 * QuickBooks Desktop stand-in. QuickBooks Desktop and its Remote Connector are host programs that can't be had
 * here, so this one-file server plays them for the driver's Desktop schema: qbXML over HTTP POST on 127.0.0.1,
 * Basic authentication (anything else gets "401 Authorization Required"), and an in-memory company that starts
 * empty. Requests are answered generically by element name from what was stored: XAddRq, XQueryRq (ids, names,
 * ref numbers, date ranges, ActiveStatus, filters, MaxReturned, iterators), XModRq (EditSequence checked;
 * ClearItemLines/ClearExpenseLines; a payment's AppliedToTxnAdd/Mod is kept as AppliedToTxnRet), ListDelRq/TxnDelRq,
 * ListDeletedQueryRq/TxnDeletedQueryRq, DataExtModRq/DataExtAddRq, TransactionQueryRq,
 * ListMergeRq, HostQueryRq, CompanyQueryRq; XReportQueryRq gets a ReportRet computed from the stored transactions
 * (one DataRow per transaction in the report period that the filters select, then a TotalRow). A list element
 * added without a Name is refused, as QuickBooks does, and so are elements and requests that QuickBooks' schema lacks
 * (an employee's Name, which it makes from the first, middle and last names; plain aggregates a mod names XMod;
 * ApplyCheckToTxnAdd in a CheckMod; an AppliedToTxnMod's other elements; ItemAddRq; IncludeLinkedTxns in an EstimateAdd or
 * EstimateMod; IncludeLinkedTxns, PaidStatus, IncludeLineItems, OwnerID and EntityFilter on the transaction queries that
 * lack them), the elements of a line, a bill, an item receipt, a purchase order, a discount, group or fixed asset item
 * and a BudgetSummaryReportQueryRq out of qbXML's order, and a TimeTrackingMod without EntityRef or Duration.
 *
 * Run: java stubs/QuickBooksDesktopStandIn.java <port> <user> <password>   (port 0 picks a free port)
 * It prints "... listening on http://127.0.0.1:<port>/" once it accepts connections.
 */
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.time.*;
import java.time.format.*;
import java.util.*;
import java.util.function.*;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.*;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import org.w3c.dom.*;

public class QuickBooksDesktopStandIn {
   static final Set<String> TXN = Set.of("ARRefundCreditCard", "Bill", "BillPaymentCheck", "BillPaymentCreditCard",
         "BuildAssembly", "Charge", "Check", "CreditCardCharge", "CreditCardCredit", "CreditMemo", "Deposit", "Estimate",
         "InventoryAdjustment", "Invoice", "ItemReceipt", "JournalEntry", "PurchaseOrder", "ReceivePayment", "SalesOrder",
         "SalesReceipt", "SalesTaxPaymentCheck", "StatementCharge", "TimeTracking", "Transfer", "VehicleMileage",
         "VendorCredit");
   static final Set<String> ENTITIES = Set.of("Customer", "Vendor", "Employee", "OtherName");
   static final Set<String> UNNAMED = Set.of("Employee", "DataExtDef", "SpecialAccount", "SpecialItem", "SalesRep");
   static final String ENTITY_REF = ".*(Entity|Customer|Vendor|Employee|Payee|OtherName)Ref";
   static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssxxx");
   static final String SUPPORTED = "1.0 1.1 2.0 2.1 3.0 4.0 4.1 5.0 6.0 7.0 8.0 9.0 10.0 11.0 12.0 13.0".replaceAll("(\\S+) ?",
         "SupportedQBXMLVersion=$1;");
   static final String NO_MATCH = "A query request did not find a matching object in QuickBooks";
   // aggregates that a mod names with Mod added (ApplyCheckToTxnAdd as ApplyCheckToTxnMod), and what an AppliedToTxnMod may hold
   static final String MOD_AGGREGATES = "SalesOrPurchase|SalesAndPurchase|EmployeePayrollInfo|FixedAssetSalesInfo|ApplyCheckToTxnAdd";
   static final String APPLIED_MOD = "TxnID|PaymentAmount|SetCredit|DiscountAmount|DiscountAccountRef|DiscountClassRef";
   // an element that a type's XAdd and XMod lack
   static final Map<String, String> LACKS = Map.of("Employee", "Name", "Estimate", "IncludeLinkedTxns");
   // the transaction query elements that only the types matching the pattern have
   static final Map<String, String> QUERY_ELEMENTS = Map.of("IncludeLinkedTxns",
         "Invoice|CreditMemo|Bill|Check|VendorCredit|Estimate|SalesOrder|ItemReceipt|PurchaseOrder|Charge", "PaidStatus", "Invoice|Bill|Charge",
         "IncludeLineItems", "(?!Charge|TimeTracking).*", "OwnerID", "(?!TimeTracking).*", "EntityFilter", "(?!TimeTracking).*");
   // aggregates whose children QuickBooks takes only in this order (X for XAdd, XMod and XRq); PURCHASE is a bill's and
   // an item receipt's
   static final List<String> PURCHASE = List.of("RefNumber", "TermsRef", "Memo", "IsTaxIncluded", "SalesTaxCodeRef", "ExchangeRate",
         "LinkToTxnID", "ExpenseLineAdd", "ItemLineAdd", "ItemGroupLineAdd", "ClearExpenseLines", "ExpenseLineMod", "ClearItemLines",
         "ItemLineMod", "ItemGroupLineMod");
   static final Map<String, List<String>> ORDER = Map.ofEntries(Map.entry("Bill", PURCHASE), Map.entry("ItemReceipt", PURCHASE),
         Map.entry("PurchaseOrder", List.of("ShipMethodRef", "FOB", "IsManuallyClosed", "Memo", "VendorMsg", "PurchaseOrderLineAdd",
               "PurchaseOrderLineGroupAdd", "PurchaseOrderLineMod", "PurchaseOrderLineGroupMod")),
         Map.entry("SalesOrderLine", List.of("TxnLineID", "ItemRef", "Desc", "Quantity", "UnitOfMeasure", "OverrideUOMSetRef", "Rate",
               "RatePercent", "PriceLevelRef", "ClassRef", "Amount", "TaxAmount", "InventorySiteRef", "InventorySiteLocationRef",
               "SerialNumber", "LotNumber", "SalesTaxCodeRef", "IsManuallyClosed", "Other1", "Other2", "DataExt")),
         Map.entry("ItemDiscount", List.of("Name", "BarCode", "IsActive", "ClassRef", "ParentRef", "ItemDesc", "SalesTaxCodeRef",
               "DiscountRate", "DiscountRatePercent", "AccountRef")),
         Map.entry("ItemGroup", List.of("Name", "BarCode", "IsActive", "ItemDesc", "UnitOfMeasureSetRef", "ForceUOMChange",
               "IsPrintItemsInGroup", "ClearItemsInGroup", "ItemGroupLine")),
         Map.entry("ItemFixedAsset", List.of("Name", "BarCode", "IsActive", "ClassRef", "AcquiredAs", "PurchaseDesc", "PurchaseDate",
               "PurchaseCost", "VendorOrPayeeName", "AssetAccountRef", "FixedAssetSalesInfo", "FixedAssetSalesInfoMod", "AssetDesc",
               "Location", "PONumber", "SerialNumber", "WarrantyExpDate", "Notes", "AssetNumber", "CostBasis",
               "YearEndAccumulatedDepreciation", "YearEndBookValue")),
         Map.entry("FixedAssetSalesInfo", List.of("SalesDesc", "SalesDate", "SalesPrice", "SalesExpense")),
         Map.entry("ExpenseLine", List.of("TxnLineID", "AccountRef", "Amount", "TaxAmount", "Memo", "CustomerRef", "ClassRef", "SalesTaxCodeRef",
               "BillableStatus", "SalesRepRef", "DataExt")),
         Map.entry("ItemLine", List.of("TxnLineID", "ItemRef", "InventorySiteRef", "InventorySiteLocationRef", "SerialNumber", "LotNumber", "Desc",
               "Quantity", "UnitOfMeasure", "OverrideUOMSetRef", "Cost", "Amount", "TaxAmount", "CustomerRef", "ClassRef", "SalesTaxCodeRef",
               "BillableStatus", "OverrideItemAccountRef", "LinkToTxn", "SalesRepRef", "DataExt")),
         Map.entry("PurchaseOrderLine", List.of("TxnLineID", "ItemRef", "ManufacturerPartNumber", "Desc", "Quantity", "UnitOfMeasure", "OverrideUOMSetRef",
               "Rate", "ClassRef", "Amount", "TaxAmount", "InventorySiteLocationRef", "CustomerRef", "ServiceDate", "SalesTaxCodeRef",
               "IsManuallyClosed", "OverrideItemAccountRef", "Other1", "Other2", "DataExt")),
         Map.entry("DepositLine", List.of("TxnLineID", "PaymentTxnID", "PaymentTxnLineID", "OverrideMemo", "OverrideCheckNumber", "OverrideClassRef",
               "EntityRef", "AccountRef", "Memo", "CheckNumber", "PaymentMethodRef", "ClassRef", "Amount")),
         Map.entry("BudgetSummaryReportQuery", List.of("BudgetSummaryReportType", "DisplayReport", "FiscalYear", "BudgetCriterion", "ReportPeriod",
               "ReportDateMacro", "ReportClassFilter", "SummarizeBudgetColumnsBy", "SummarizeBudgetRowsBy")));

   record Iter(Deque<Element> rest, int size) {}

   static class QbError extends Exception {
      final int code;
      QbError(int code, String message) { super(message); this.code = code; }
   }

   final String user, password;
   final Document db;
   final Map<String, Element> objs = new LinkedHashMap<>();
   final List<Element> deleted = new ArrayList<>();
   final Map<String, Iter> iterators = new HashMap<>();
   final long epoch = System.currentTimeMillis() / 1000;
   long listSeq = 0x80000001L, txnSeq = 1, lineSeq = 1, txnNumber = 1, editSeq = epoch;

   QuickBooksDesktopStandIn(String user, String password) throws Exception {
      this.user = user;
      this.password = password;
      db = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
   }

   public static void main(String[] args) throws Exception {
      if (args.length < 3) {
         System.err.println("usage: java stubs/QuickBooksDesktopStandIn.java <port> <user> <password>");
         System.exit(2);
      }
      QuickBooksDesktopStandIn standIn = new QuickBooksDesktopStandIn(args[1], args[2]);
      ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getByName("127.0.0.1"));
      System.out.println("QuickBooks Desktop stand-in listening on http://127.0.0.1:" + server.getLocalPort() + "/");
      System.out.flush();
      while (true) {
         Socket socket = server.accept();
         new Thread(() -> standIn.serve(socket)).start();
      }
   }

   // ---- HTTP/1.1 by hand, so that the 401 carries the reason phrase "Authorization Required"

   void serve(Socket socket) {
      try (socket; InputStream in = new BufferedInputStream(socket.getInputStream()); OutputStream out = socket.getOutputStream()) {
         for (String line; (line = readLine(in)) != null && !line.isEmpty(); ) {
            Map<String, String> headers = new HashMap<>();
            for (String h; (h = readLine(in)) != null && !h.isEmpty(); ) {
               int colon = h.indexOf(':');
               if (colon > 0) headers.put(h.substring(0, colon).trim().toLowerCase(), h.substring(colon + 1).trim());
            }
            if ("100-continue".equalsIgnoreCase(headers.get("expect"))) out.write("HTTP/1.1 100 Continue\r\n\r\n".getBytes());
            byte[] body = readBody(in, headers);
            String status = "200 OK", answer, extra = "";
            if (!authorized(headers.get("authorization"))) {
               status = "401 Authorization Required";
               answer = "Authorization Required";
               extra = "WWW-Authenticate: Basic realm=\"QuickBooks\"\r\n";
            } else {
               try {
                  synchronized (this) { answer = handle(body); }
               } catch (Exception e) {
                  status = "400 Bad Request";
                  answer = "The request is not a qbXML request: " + e.getMessage();
               }
            }
            byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
            out.write(("HTTP/1.1 " + status + "\r\nContent-Type: text/xml; charset=utf-8\r\nContent-Length: " + bytes.length
                  + "\r\n" + extra + "\r\n").getBytes(StandardCharsets.UTF_8));
            out.write(bytes);
            out.flush();
            if ("close".equalsIgnoreCase(headers.get("connection"))) break;
         }
      } catch (IOException | RuntimeException e) {
         // the client went away
      }
   }

   boolean authorized(String header) {
      if (header == null || !header.regionMatches(true, 0, "Basic ", 0, 6)) return false;
      try {
         return new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8).equals(user + ":" + password);
      } catch (IllegalArgumentException e) {
         return false;
      }
   }

   static String readLine(InputStream in) throws IOException {
      StringBuilder sb = new StringBuilder();
      int c;
      while ((c = in.read()) != -1 && c != '\n') if (c != '\r') sb.append((char) c);
      return c == -1 && sb.length() == 0 ? null : sb.toString();
   }

   static byte[] readBody(InputStream in, Map<String, String> headers) throws IOException {
      if (!"chunked".equalsIgnoreCase(headers.get("transfer-encoding")))
         return in.readNBytes(Integer.parseInt(headers.getOrDefault("content-length", "0")));
      ByteArrayOutputStream body = new ByteArrayOutputStream();
      for (int size; (size = Integer.parseInt(readLine(in).split(";")[0].trim(), 16)) > 0; readLine(in)) body.write(in.readNBytes(size));
      for (String t; (t = readLine(in)) != null && !t.isEmpty(); ) { }
      return body.toByteArray();
   }

   // ---- qbXML messages

   String handle(byte[] body) throws Exception {
      Document request = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(body));
      Element msgs = child(request.getDocumentElement(), "QBXMLMsgsRq");
      if (msgs == null) throw new IllegalArgumentException("no QBXMLMsgsRq element");
      Element root = db.createElement("QBXML"), rsMsgs = el(root, "QBXMLMsgsRs", null);
      for (Element rq : kids(msgs)) {
         String name = rq.getTagName();
         Element rs = el(rsMsgs, name.replaceFirst("Rq$", "") + "Rs", null);
         if (rq.hasAttribute("requestID")) rs.setAttribute("requestID", rq.getAttribute("requestID"));
         int code = 0;
         String message = "Status OK";
         try {
            answer(rq, rs);
         } catch (QbError e) {
            code = e.code;
            message = e.getMessage();
         } catch (RuntimeException e) {
            code = 3000;
            message = "The stand-in could not process the request: " + e;
         }
         rs.setAttribute("statusCode", String.valueOf(code));
         rs.setAttribute("statusSeverity", code <= 1 ? "Info" : "Error");
         rs.setAttribute("statusMessage", message);
         if (code > 1 && !"continueOnError".equals(msgs.getAttribute("onError"))) break;
      }
      StringWriter w = new StringWriter();
      Transformer t = TransformerFactory.newInstance().newTransformer();
      t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
      t.transform(new DOMSource(root), new StreamResult(w));
      return "<?xml version=\"1.0\" ?>\n" + w;
   }

   void answer(Element rq, Element rs) throws QbError {
      String name = rq.getTagName(), type = name.replaceFirst("(Add|Mod|Query)?Rq$", "");
      checkOrder(rq);
      switch (name) {
         case "ListDelRq", "TxnDelRq" -> delete(rq, rs, name.startsWith("List"));
         case "ListDeletedQueryRq", "TxnDeletedQueryRq" -> deletedQuery(rq, rs, name.startsWith("List"));
         case "DataExtModRq", "DataExtAddRq" -> dataExt(rq, rs);
         case "TransactionQueryRq" -> transactionQuery(rq, rs);
         // Host and company details here are fixed text, whereas QuickBooks reports the running
         // product's own name and version and the details of the open company file.
         case "HostQueryRq", "CompanyQueryRq" -> fields(el(rs, name.replaceFirst("QueryRq$", "Ret"), null), name.startsWith("Host")
               ? "ProductName=QuickBooks Desktop stand-in;MajorVersion=33;MinorVersion=0;Country=US;" + SUPPORTED
                     + "IsAutomaticLogin=false;QBFileMode=SingleUser"
               : "IsSampleCompany=false;CompanyName=Stand-in Company;LegalCompanyName=Stand-in Company;Address/Addr1=1 Main Street;"
                     + "Address/City=Springfield;Address/State=IL;Phone=555-0100;Email=office@stand-in.example");
         case "ListMergeRq" -> merge(rq, rs);
         default -> {
            if (name.endsWith("ReportQueryRq")) report(rq, rs);
            else if (name.endsWith("QueryRq") && rq.getAttribute("iterator").matches("Continue|Stop")) page(rq, rs, null);
            else if (name.matches("(Item|Entity)(Add|Mod)Rq")) throw schema(name, "QBXMLMsgsRq");
            else if (name.endsWith("AddRq")) rs.appendChild(out(add(type, child(rq, type + "Add"))));
            else if (name.endsWith("ModRq")) rs.appendChild(out(mod(type, child(rq, type + "Mod"))));
            else if (name.endsWith("QueryRq")) query(type, rq, rs);
            else throw new QbError(3250, "This feature is not supported by the stand-in.");
         }
      }
   }

   // children from "Name=value;Parent/Name=value"
   void fields(Element parent, String pairs) {
      for (String pair : pairs.split(";")) {
         String[] path = pair.substring(0, pair.indexOf('=')).split("/");
         Element p = parent;
         for (int i = 0; i < path.length - 1; i++) p = child(p, path[i]) != null ? child(p, path[i]) : el(p, path[i], null);
         el(p, path[path.length - 1], pair.substring(pair.indexOf('=') + 1));
      }
   }

   Element add(String type, Element add) throws QbError {
      if (add == null) throw new QbError(3000, "The request has no " + type + "Add element.");
      for (Element c : kids(add)) if (c.getTagName().equals(LACKS.get(type))) throw schema(c.getTagName(), type + "Add");
      boolean txn = TXN.contains(type);
      if (!txn && child(add, "Name") == null && !UNNAMED.contains(type))
         throw new QbError(3000, "There is a missing element: \"Name\". A " + type + " list element must have a name.");
      Element ret = db.createElement(type + "Ret");
      String now = now(), id = txn ? id(txnSeq++) : id(listSeq++);
      el(ret, txn ? "TxnID" : "ListID", id);
      el(ret, "TimeCreated", now);
      el(ret, "TimeModified", now);
      el(ret, "EditSequence", String.valueOf(editSeq++));
      if (txn) el(ret, "TxnNumber", String.valueOf(txnNumber++));
      // No line amount, subtotal or total is worked out here from quantities, rates or lines; only
      // what the request gave is stored. QuickBooks, by contrast, computes these amounts, and
      // amount() here sums the line Amounts only when no total was stored.
      for (Element c : kids(add)) ret.appendChild(convert(c, true, type));
      for (Element note : kids(ret, "AdditionalNotes")) note(ret, (Element) db.renameNode(note, null, "AdditionalNotesRet"));
      if (txn && child(ret, "TxnDate") == null) set(ret, "TxnDate", LocalDate.now().toString(), child(ret, "TxnNumber"));
      employeeName(ret);
      if (!txn && child(ret, "IsActive") == null && child(ret, "Name") != null) set(ret, "IsActive", "true", child(ret, "Name"));
      // a customer's or vendor's balance starts at its opening balance
      if (type.matches("Customer|Vendor")) {
         // Adding or changing a transaction later leaves Balance and TotalBalance as set here,
         // unlike QuickBooks, where invoices, payments and the like move a customer's or vendor's
         // balance.
         String balance = String.format(Locale.ROOT, "%.2f", Double.parseDouble(Optional.ofNullable(text(ret, "OpenBalance")).orElse("0")));
         set(ret, "Balance", balance);
         if (type.equals("Customer")) set(ret, "TotalBalance", balance);
      }
      checkName(ret);
      objs.put(id, ret);
      return ret;
   }

   Element mod(String type, Element mod) throws QbError {
      if (mod == null) throw new QbError(3000, "The request has no " + type + "Mod element.");
      for (Element c : kids(mod))
         if (c.getTagName().matches(MOD_AGGREGATES) || c.getTagName().equals(LACKS.get(type))) throw schema(c.getTagName(), type + "Mod");
         else if (c.getTagName().equals("AppliedToTxnMod"))
            for (Element a : kids(c)) if (!a.getTagName().matches(APPLIED_MOD)) throw schema(a.getTagName(), "AppliedToTxnMod");
      for (String required : type.equals("TimeTracking") ? List.of("EntityRef", "Duration") : List.<String>of())
         if (child(mod, required) == null) throw new QbError(3000, "There is a missing element: \"" + required + "\".");
      boolean txn = TXN.contains(type);
      Element ret = objs.get(text(mod, txn ? "TxnID" : "ListID"));
      if (ret == null || !typeOf(ret).equals(type)) throw notFound(text(mod, txn ? "TxnID" : "ListID"));
      String sequence = text(mod, "EditSequence");
      if (!text(ret, "EditSequence").equals(sequence))
         throw new QbError(3200, "The provided edit sequence \"" + sequence + "\" is out-of-date.");
      Element updated = (Element) ret.cloneNode(true);
      Set<String> seen = new HashSet<>();
      Map<String, List<Element>> lines = new LinkedHashMap<>();
      for (Element c : kids(mod)) {
         String n = c.getTagName();
         String kind = n.equals("JournalLineMod") ? "Journal(Debit|Credit)Line" : n.replaceFirst("Mod$", "Ret");
         if (n.matches(".*Line(Group)?Mod")) lines.computeIfAbsent(kind.replace("Group", ""), k -> new ArrayList<>()).add(c);
         else if (n.equals("AdditionalNotesMod")) note(updated, (Element) db.importNode(c, true));
         else if (n.matches("(" + MOD_AGGREGATES + ")Mod")) put(updated, (Element) db.renameNode(convert(c, true, type), null, n.replaceFirst("Mod$", "")), seen);
         else if (n.matches("Clear(Item|Expense)Lines")) {
            // ClearItemLines drops the item and item group lines, ClearExpenseLines the expense lines
            String cleared = n.substring(5, n.length() - 1).replace("Line", "(Group)?Line") + "Ret";
            if ("true".equalsIgnoreCase(c.getTextContent().trim()))
               for (Element l : kids(updated)) if (l.getTagName().matches(cleared)) updated.removeChild(l);
         } else if (!n.equals("ListID") && !n.equals("TxnID") && !n.equals("EditSequence")) put(updated, convert(c, true, type), seen);
      }
      // the lines of one kind (item group lines among them, a journal entry's debit and credit lines being one) that a
      // mod names replace all lines of that kind, in the mod's order; new ones come with TxnLineID -1
      for (Map.Entry<String, List<Element>> kind : lines.entrySet()) {
         List<Element> old = new ArrayList<>(kids(updated).stream().filter(l -> l.getTagName().replace("Group", "").matches(kind.getKey())).toList());
         Node anchor = old.isEmpty() ? null : old.get(old.size() - 1).getNextSibling();
         for (Element m : kind.getValue()) {
            String lineId = text(m, "TxnLineID");
            Element line = old.stream().filter(l -> text(l, "TxnLineID").equals(lineId)).findFirst().orElse(null);
            if (line == null && !"-1".equals(lineId) && lineId != null) throw notFound(lineId);
            String retName = m.getTagName().equals("JournalLineMod") ? "Journal" + text(m, "JournalLineType") + "Line" : m.getTagName().replaceFirst("Mod$", "Ret");
            Element given = (Element) db.renameNode(convert(m, false, type), null, retName);
            kids(given, "JournalLineType").forEach(given::removeChild);
            if (line == null) line = given;
            else {
               old.remove(line);
               if (text(m, "JournalLineType") != null) line = (Element) db.renameNode(line, null, retName);
               Set<String> fields = new HashSet<>();
               for (Element f : kids(given)) put(line, f, fields);
            }
            updated.insertBefore(line, anchor);
         }
         old.forEach(updated::removeChild);
      }
      employeeName(updated);
      checkName(updated);
      set(updated, "EditSequence", String.valueOf(editSeq++));
      set(updated, "TimeModified", now());
      objs.put(text(updated, txn ? "TxnID" : "ListID"), updated);
      return updated;
   }

   // an employee's Name, made from its first, middle and last names
   void employeeName(Element ret) {
      if (!typeOf(ret).equals("Employee")) return;
      String name = String.join(" ", kids(ret).stream().filter(c -> c.getTagName().matches("(First|Middle|Last)Name"))
            .map(c -> c.getTextContent().trim()).toList());
      if (!name.isEmpty()) set(ret, "Name", name, child(ret, "EditSequence"));
   }

   // an additional note as stored: the NoteID given (a new note gets the next index) and a Date; a known NoteID changes its Note
   void note(Element ret, Element given) {
      String id = text(given, "NoteID");
      List<Element> notes = kids(ret, "AdditionalNotesRet");
      Element note = notes.stream().filter(n -> n != given && Objects.equals(text(n, "NoteID"), id)).findFirst().orElse(null);
      if (note != null) {
         if (text(given, "Note") != null) set(note, "Note", text(given, "Note"));
         return;
      }
      note = db.createElement("AdditionalNotesRet");
      el(note, "NoteID", id != null ? id : String.valueOf(notes.indexOf(given) < 0 ? notes.size() : notes.indexOf(given)));
      el(note, "Date", LocalDate.now().toString());
      el(note, "Note", Optional.ofNullable(text(given, "Note")).orElse(""));
      ret.insertBefore(note, given.getParentNode() == ret ? given : null);
      if (given.getParentNode() == ret) ret.removeChild(given);
   }

   void query(String type, Element rq, Element rs) throws QbError {
      Predicate<Element> kind = ret -> typeOf(ret).equals(type) || type.equals("Item") && typeOf(ret).startsWith("Item")
            || type.equals("Entity") && ENTITIES.contains(typeOf(ret));
      for (Element c : kids(rq))
         if (TXN.contains(type) && !type.matches(QUERY_ELEMENTS.getOrDefault(c.getTagName(), ".*"))) throw schema(c.getTagName(), type + "QueryRq");
      page(rq, rs, select(kind, rq, TXN.contains(type)).stream().map(ret -> shape(ret, rq)).toList());
   }

   void transactionQuery(Element rq, Element rs) throws QbError {
      Set<String> types = new HashSet<>(texts(rq, "TxnTypeFilter", true));
      for (Element f : kids(rq, "TransactionTypeFilter")) if (kids(f).isEmpty()) types.add(f.getTextContent().trim());
      Predicate<Element> kind = ret -> child(ret, "TxnID") != null && (types.isEmpty() || types.contains("All") || types.contains(typeOf(ret)));
      List<Element> found = new ArrayList<>();
      for (Element ret : select(kind, rq, true)) {
         Element t = db.createElement("TransactionRet");
         el(t, "TxnType", typeOf(ret));
         copy(ret, t, "TxnID", "TimeCreated", "TimeModified");
         kids(ret).stream().filter(c -> c.getTagName().matches(ENTITY_REF)).findFirst()
               .ifPresent(c -> t.appendChild(db.renameNode(out(c), null, "EntityRef")));
         kids(ret).stream().filter(c -> c.getTagName().endsWith("AccountRef")).findFirst()
               .ifPresent(c -> t.appendChild(db.renameNode(out(c), null, "AccountRef")));
         copy(ret, t, "TxnDate", "RefNumber");
         el(t, "Amount", amount(ret));
         copy(ret, t, "Memo");
         found.add(t);
      }
      page(rq, rs, found);
   }

   // a transaction's amount: its total, else the sum of its lines (a journal entry's debit lines)
   static String amount(Element ret) {
      String amount = Optional.ofNullable(text(ret, "TotalAmount")).or(() -> Optional.ofNullable(text(ret, "Amount")))
            .orElse(text(ret, "Subtotal"));
      if (amount == null) {
         double sum = 0;
         for (Element line : kids(ret)) if (isLine(line.getTagName()) && !line.getTagName().contains("Credit") && text(line, "Amount") != null)
            sum += Double.parseDouble(text(line, "Amount"));
         amount = String.format(Locale.ROOT, "%.2f", sum);
      }
      return amount;
   }

   // the stored objects of a kind that a query's ids, names, ref numbers and filters select
   List<Element> select(Predicate<Element> kind, Element rq, boolean txn) throws QbError {
      List<Element> found = new ArrayList<>();
      List<String> ids = texts(rq, txn ? "TxnID" : "ListID", false), names = texts(rq, "FullName", false);
      if (!txn) names.addAll(texts(rq, "Name", false));
      for (String id : ids) {
         Element ret = objs.get(id);
         if (ret == null || !kind.test(ret)) throw queryNotFound(id);
         found.add(ret);
      }
      for (String name : names) {
         Element ret = objs.values().stream().filter(o -> kind.test(o) && name.equalsIgnoreCase(text(o, "FullName"))).findFirst().orElse(null);
         if (ret == null) throw queryNotFound(name);
         found.add(ret);
      }
      if (!ids.isEmpty() || !names.isEmpty()) return found;
      List<String> refNumbers = texts(rq, "RefNumber", false);
      for (Element ret : objs.values())
         if (kind.test(ret) && (refNumbers.isEmpty() || refNumbers.contains(text(ret, "RefNumber"))) && matches(ret, rq, txn)) found.add(ret);
      return found;
   }

   boolean matches(Element ret, Element rq, boolean txn) {
      String status = Optional.ofNullable(deep(rq, "ActiveStatus")).orElse(txn ? "All" : "ActiveOnly");
      boolean active = !"false".equals(text(ret, "IsActive"));
      if (status.equals("ActiveOnly") && !active || status.equals("InactiveOnly") && active) return false;
      if (!inRange(text(ret, "TimeModified"), deep(rq, "FromModifiedDate"), deep(rq, "ToModifiedDate"), QuickBooksDesktopStandIn::compareTime)
            || !inRange(text(ret, "TxnDate"), deep(rq, "FromTxnDate"), deep(rq, "ToTxnDate"), QuickBooksDesktopStandIn::compareTime)) return false;
      String name = Optional.ofNullable(text(ret, "FullName")).orElse(""), ref = Optional.ofNullable(text(ret, "RefNumber")).orElse("");
      Element filter = deepElement(rq, "NameFilter");
      if (filter != null && !like(name, text(filter, "MatchCriterion"), text(filter, "Name"))) return false;
      filter = deepElement(rq, "RefNumberFilter");
      if (filter != null && !like(ref, text(filter, "MatchCriterion"), text(filter, "RefNumber"))) return false;
      if (!inRange(name, deep(rq, "FromName"), deep(rq, "ToName"), QuickBooksDesktopStandIn::compare)
            || !inRange(ref, deep(rq, "FromRefNumber"), deep(rq, "ToRefNumber"), QuickBooksDesktopStandIn::compare)) return false;
      for (String field : List.of("AccountType"))
         if (text(rq, field) != null && !text(rq, field).equals(text(ret, field))) return false;
      // TotalBalanceFilter: a customer's TotalBalance, a vendor's Balance
      for (Element f : kids(rq, "TotalBalanceFilter")) {
         String op = text(f, "Operator"), balance = Optional.ofNullable(text(ret, "TotalBalance")).orElse(text(ret, "Balance"));
         int c = new java.math.BigDecimal(balance == null ? "0" : balance).compareTo(new java.math.BigDecimal(text(f, "Amount")));
         if (!(op.endsWith("Equal") && c == 0 || op.startsWith("Less") && c < 0 || op.startsWith("Greater") && c > 0)) return false;
      }
      // EntityFilter, AccountFilter, ItemFilter, ClassFilter, TransactionEntityFilter...: refs by id or name
      for (Element f : kids(rq)) {
         String n = f.getTagName();
         if (!n.endsWith("Filter") || kids(f).stream().noneMatch(c -> c.getTagName().matches("(ListID|FullName)(WithChildren)?"))) continue;
         String refKind = n.replaceFirst("^(Transaction|TimeTracking)", "").replaceFirst("Filter$", "");
         List<Element> refs = refKind.equals("Entity") ? kids(ret).stream().filter(c -> c.getTagName().matches(ENTITY_REF)).toList()
               : descendants(ret).stream().filter(c -> c.getTagName().endsWith(refKind + "Ref")).toList();
         if (refs.stream().noneMatch(r -> refMatches(r, f))) return false;
      }
      return true;
   }

   boolean refMatches(Element ref, Element filter) {
      Element target = objs.get(text(ref, "ListID"));
      String id = text(ref, "ListID"), name = target != null ? text(target, "FullName") : text(ref, "FullName");
      if (texts(filter, "ListID", false).contains(id) || name != null && texts(filter, "FullName", false).stream().anyMatch(name::equalsIgnoreCase))
         return true;
      List<String> parents = new ArrayList<>(texts(filter, "FullNameWithChildren", false));
      for (String parentId : texts(filter, "ListIDWithChildren", false))
         if (objs.containsKey(parentId)) parents.add(text(objs.get(parentId), "FullName"));
      return name != null && parents.stream().anyMatch(p -> name.equalsIgnoreCase(p) || name.toLowerCase().startsWith(p.toLowerCase() + ":"));
   }

   // one page of results; iterator="Start" keeps the rest under a new iteratorID for iterator="Continue"
   void page(Element rq, Element rs, List<Element> found) throws QbError {
      String iterator = rq.getAttribute("iterator"), max = text(rq, "MaxReturned");
      Iter iter;
      if (found == null) {
         String id = rq.getAttribute("iteratorID");
         iter = iterators.get(id);
         if (iter == null) throw new QbError(3170, "The iterator \"" + id + "\" is not valid: it has finished, was stopped or never existed.");
         if (iterator.equals("Stop")) {
            iterators.remove(id);
            return;
         }
         rs.setAttribute("iteratorID", id);
      } else {
         iter = new Iter(new ArrayDeque<>(found), max == null ? Integer.MAX_VALUE : Integer.parseInt(max));
         if (iterator.equals("Start")) {
            rs.setAttribute("iteratorID", "{" + UUID.randomUUID() + "}");
            iterators.put(rs.getAttribute("iteratorID"), iter);
         }
      }
      int size = found == null && max != null ? Integer.parseInt(max) : iter.size();
      for (int i = 0; i < size && !iter.rest().isEmpty(); i++) rs.appendChild(iter.rest().poll());
      if (!iterator.isEmpty()) {
         rs.setAttribute("iteratorRemainingCount", String.valueOf(iter.rest().size()));
         if (iter.rest().isEmpty()) iterators.remove(rs.getAttribute("iteratorID"));
      }
      if (kids(rs).isEmpty()) throw new QbError(1, NO_MATCH);
   }

   // a query's copy of an object: lines only with IncludeLineItems true, DataExtRet only for the OwnerIDs asked for
   Element shape(Element ret, Element rq) {
      Element copy = out(ret);
      List<String> owners = texts(rq, "OwnerID", false), include = texts(rq, "IncludeRetElement", false);
      boolean lines = "true".equalsIgnoreCase(text(rq, "IncludeLineItems"));
      for (Element c : kids(copy)) {
         String n = c.getTagName();
         if (!lines && isLine(n) || n.equals("DataExtRet") && !owners.contains(text(c, "OwnerID"))
               || !include.isEmpty() && !include.contains(n)) copy.removeChild(c);
      }
      return copy;
   }

   void delete(Element rq, Element rs, boolean list) throws QbError {
      String typeTag = list ? "ListDelType" : "TxnDelType", idTag = list ? "ListID" : "TxnID", id = text(rq, idTag);
      Element ret = objs.get(id);
      if (ret == null || !typeOf(ret).equals(text(rq, typeTag))) throw notFound(id);
      // The object is removed even when other stored objects still refer to it, unlike QuickBooks,
      // which refuses to delete a list element that is in use. Those refs keep the old ListID, and
      // out() then leaves their FullName as stored.
      for (Element c : kids(forget(ret))) if (!c.getTagName().startsWith("Time") || c.getTagName().equals("TimeDeleted")) rs.appendChild(c.cloneNode(true));
   }

   Element forget(Element ret) {
      boolean list = child(ret, "ListID") != null;
      String id = text(ret, list ? "ListID" : "TxnID");
      objs.remove(id);
      Element gone = db.createElement(list ? "ListDeletedRet" : "TxnDeletedRet");
      el(gone, list ? "ListDelType" : "TxnDelType", typeOf(ret));
      copy(ret, gone, list ? "ListID" : "TxnID", "TimeCreated", "TimeModified");
      el(gone, "TimeDeleted", now());
      copy(ret, gone, list ? "FullName" : "RefNumber");
      deleted.add(gone);
      return gone;
   }

   void deletedQuery(Element rq, Element rs, boolean list) throws QbError {
      List<String> types = texts(rq, list ? "ListDelType" : "TxnDelType", false);
      for (Element gone : deleted)
         if (gone.getTagName().startsWith(list ? "List" : "Txn") && (types.isEmpty() || types.contains(text(gone, list ? "ListDelType" : "TxnDelType")))
               && inRange(text(gone, "TimeDeleted"), deep(rq, "FromDeletedDate"), deep(rq, "ToDeletedDate"), QuickBooksDesktopStandIn::compareTime))
            rs.appendChild(gone.cloneNode(true));
      if (kids(rs).isEmpty()) throw new QbError(1, NO_MATCH);
   }

   void dataExt(Element rq, Element rs) throws QbError {
      Element m = kids(rq).isEmpty() ? rq : kids(rq).get(0), ref = child(m, "ListObjRef");
      String id = text(m, "TxnID");
      Element ret = id != null ? objs.get(id) : ref == null ? null : lookup(ref, Optional.ofNullable(text(m, "ListDataExtType")).orElse(""));
      if (ret == null) throw notFound(id != null ? id : ref == null ? "" : Optional.ofNullable(text(ref, "ListID")).orElse(text(ref, "FullName")));
      String owner = Optional.ofNullable(text(m, "OwnerID")).orElse("0"), name = text(m, "DataExtName");
      Element ext = kids(ret, "DataExtRet").stream().filter(d -> owner.equals(text(d, "OwnerID")) && text(d, "DataExtName").equals(name))
            .findFirst().orElseGet(() -> el(ret, "DataExtRet", null));
      while (ext.getFirstChild() != null) ext.removeChild(ext.getFirstChild());
      el(ext, "OwnerID", owner);
      el(ext, "DataExtName", name);
      // Every value is reported as STR255TYPE here, while QuickBooks reports the type that the
      // custom field was defined with.
      el(ext, "DataExtType", "STR255TYPE");
      el(ext, "DataExtValue", Optional.ofNullable(text(m, "DataExtValue")).orElse(""));
      rs.appendChild(ext.cloneNode(true));
   }

   void merge(Element rq, Element rs) throws QbError {
      String type = text(rq, "ListMergeType");
      List<Element> pair = new ArrayList<>();
      for (String side : List.of("MergeFrom", "MergeTo")) {
         Element given = child(rq, side);
         String id = given == null ? null : text(given, "ListID");
         Element ret = objs.get(id);
         if (ret == null || !typeOf(ret).equals(type)) throw notFound(id);
         if (!text(ret, "EditSequence").equals(text(given, "EditSequence")))
            throw new QbError(3200, "The provided edit sequence \"" + text(given, "EditSequence") + "\" is out-of-date.");
         pair.add(ret);
      }
      String from = text(pair.get(0), "ListID"), to = text(pair.get(1), "ListID");
      for (Element ret : objs.values())
         for (Element ref : descendants(ret))
            if (ref.getTagName().endsWith("Ref") && from.equals(text(ref, "ListID"))) set(ref, "ListID", to);
      forget(pair.get(0));
      renameChildren(to, text(pair.get(1), "FullName"));
      set(pair.get(1), "EditSequence", String.valueOf(editSeq++));
      set(pair.get(1), "TimeModified", now());
      el(rs, "ListMergeType", type);
      el(el(rs, "MergeFrom", null), "ListID", from);
      Element mergedTo = el(rs, "MergeTo", null);
      el(mergedTo, "ListID", to);
      el(mergedTo, "EditSequence", text(pair.get(1), "EditSequence"));
   }

   // ---- reports: one DataRow per stored transaction that the report period and filters select, then a TotalRow;
   // as in QuickBooks, a row leaves its empty cells out

   static final Map<String, String> COLUMN_TITLES = Map.of("TxnType", "Type", "Date", "Date", "RefNumber", "Num", "Name", "Name",
         "Memo", "Memo", "Account", "Account", "Amount", "Amount", "TxnNumber", "Trans #", "ModifiedTime", "Modified");

   void report(Element rq, Element rs) throws QbError {
      List<String> given = texts(rq, "IncludeColumn", false);
      List<String> columns = given.isEmpty() ? List.of("TxnType", "Date", "RefNumber", "Name", "Amount") : given;
      Element report = el(rs, "ReportRet", null);
      // The title is the ReportType code itself, or the request's name without ReportQueryRq,
      // whereas QuickBooks titles a report in words.
      el(report, "ReportTitle", kids(rq).stream().filter(c -> c.getTagName().endsWith("ReportType")).map(c -> c.getTextContent().trim())
            .findFirst().orElse(rq.getTagName().replaceFirst("ReportQueryRq$", "")));
      el(report, "ReportBasis", Optional.ofNullable(deep(rq, "ReportBasis")).orElse("Accrual"));
      List<Element> rows = reportRows(rq);
      el(report, "NumRows", String.valueOf(rows.size() + 1));
      el(report, "NumColumns", String.valueOf(columns.size()));
      el(report, "NumColTitleRows", "1");
      for (int i = 0; i < columns.size(); i++) {
         Element desc = el(report, "ColDesc", null);
         desc.setAttribute("colID", String.valueOf(i + 1));
         Element title = el(desc, "ColTitle", null);
         title.setAttribute("titleRow", "1");
         title.setAttribute("value", COLUMN_TITLES.getOrDefault(columns.get(i), columns.get(i)));
         el(desc, "ColType", columns.get(i));
      }
      Element data = el(report, "ReportData", null);
      double total = 0;
      for (Element t : rows) {
         total += Double.parseDouble(text(t, "Amount"));
         Map<String, String> values = Map.of("TxnType", text(t, "TxnType"), "Date", text(t, "TxnDate"), "Amount", text(t, "Amount"),
               "TxnNumber", text(objs.get(text(t, "TxnID")), "TxnNumber"), "ModifiedTime", text(t, "TimeModified"));
         Element row = reportRow(data, "DataRow", columns, c -> values.containsKey(c) ? values.get(c)
               : c.matches("Name|Account") ? Optional.ofNullable(child(t, c.equals("Name") ? "EntityRef" : "AccountRef")).map(r -> text(r, "FullName")).orElse("")
               : Optional.ofNullable(text(t, c)).orElse(""));
         row.setAttribute("rowNumber", String.valueOf(kids(data).size()));
      }
      String sum = String.format(Locale.ROOT, "%.2f", total);
      reportRow(data, "TotalRow", columns, c -> c.equals("Amount") ? sum : c.equals(columns.get(0)) ? "TOTAL" : "")
            .setAttribute("rowNumber", String.valueOf(kids(data).size()));
   }

   Element reportRow(Element data, String kind, List<String> columns, Function<String, String> value) {
      Element row = el(data, kind, null);
      for (int i = 0; i < columns.size(); i++) {
         String v = value.apply(columns.get(i));
         if (v.isEmpty()) continue;
         Element cell = el(row, "ColData", null);
         cell.setAttribute("colID", String.valueOf(i + 1));
         cell.setAttribute("value", v);
      }
      return row;
   }

   // the TransactionRets of a TransactionQuery made from the report's period and filters, then its posting and type filters
   List<Element> reportRows(Element rq) throws QbError {
      Element query = db.createElement("TransactionQueryRq"), found = db.createElement("TransactionQueryRs");
      String[] period = child(rq, "ReportDateMacro") != null ? macroRange(text(rq, "ReportDateMacro"))
            : new String[] { deep(rq, "FromReportDate"), deep(rq, "ToReportDate") };
      String[] modified = child(rq, "ReportModifiedDateRangeMacro") != null ? macroRange(text(rq, "ReportModifiedDateRangeMacro"))
            : new String[] { deep(rq, "FromReportModifiedDate"), deep(rq, "ToReportModifiedDate") };
      for (String[] f : new String[][] { { "FromTxnDate", period[0] }, { "ToTxnDate", period[1] }, { "FromModifiedDate", modified[0] },
            { "ToModifiedDate", modified[1] } })
         if (f[1] != null) el(query, f[0], f[1]);
      for (String kind : List.of("Account", "Entity", "Item", "Class")) {
         Element filter = child(rq, "Report" + kind + "Filter");
         if (filter != null) query.appendChild(db.renameNode(db.importNode(filter, true), null, "Transaction" + kind + "Filter"));
      }
      texts(rq, "TxnTypeFilter", true).forEach(t -> el(query, "TxnTypeFilter", t));
      try {
         transactionQuery(query, found);
      } catch (QbError e) {
         if (e.code != 1) throw e;
      }
      return kids(found).stream().filter(t -> reportSelects(objs.get(text(t, "TxnID")), rq)).toList();
   }

   // the report's posting status filter, and its filters by the type of the entity, account or item a transaction names
   boolean reportSelects(Element ret, Element rq) {
      String posting = Optional.ofNullable(deep(rq, "ReportPostingStatusFilter")).orElse("Either");
      boolean nonPosting = typeOf(ret).matches("Estimate|PurchaseOrder|SalesOrder");
      if (posting.equals("Posting") && nonPosting || posting.equals("NonPosting") && !nonPosting) return false;
      String entityType = deep(rq, "EntityTypeFilter"), accountType = deep(rq, "AccountTypeFilter"), itemType = deep(rq, "ItemTypeFilter");
      List<Element> refs = descendants(ret);
      return (entityType == null || kids(ret).stream().anyMatch(c -> c.getTagName().matches(ENTITY_REF) && entityType.equals(listType(c))))
            && (accountType == null || refs.stream().anyMatch(r -> r.getTagName().endsWith("AccountRef") && objs.containsKey(text(r, "ListID"))
                  && accountType.equals(text(objs.get(text(r, "ListID")), "AccountType"))))
            && (itemType == null || refs.stream().anyMatch(r -> r.getTagName().equals("ItemRef") && ("Item" + itemType).equals(listType(r))));
   }

   // the type of the list object a ref points at, else the type its name tells
   String listType(Element ref) {
      Element target = objs.get(text(ref, "ListID"));
      return target != null ? typeOf(target) : ref.getTagName().replaceFirst("Ref$", "");
   }

   // the dates of a ReportDateMacro: This/Last/Next Week, FourWeeks, Month, Quarter or Year [ToDate], Today, Yesterday, All;
   // fiscal years are taken as calendar years
   static String[] macroRange(String macro) {
      LocalDate today = LocalDate.now();
      java.util.regex.Matcher m = java.util.regex.Pattern.compile("(This|Last|Next)(Week|FourWeeks|Month|CalendarQuarter|FiscalQuarter|CalendarYear|FiscalYear)(ToDate)?")
            .matcher(macro);
      if (!m.matches()) {
         LocalDate day = macro.equals("Today") ? today : macro.equals("Yesterday") ? today.minusDays(1) : null;
         if (day == null && !macro.equals("All")) throw new IllegalArgumentException("unknown date macro " + macro);
         return new String[] { day == null ? null : day.toString(), day == null ? null : day.toString() };
      }
      int shift = m.group(1).equals("This") ? 0 : m.group(1).equals("Last") ? -1 : 1;
      String unit = m.group(2).replaceFirst("Calendar|Fiscal", "");
      BiFunction<LocalDate, Integer, LocalDate> step = (d, n) -> switch (unit) {
         case "Week" -> d.plusWeeks(n);
         case "FourWeeks" -> d.plusWeeks(4L * n);
         case "Month" -> d.plusMonths(n);
         case "Quarter" -> d.plusMonths(3L * n);
         default -> d.plusYears(n);
      };
      LocalDate first = switch (unit) {
         case "Week", "FourWeeks" -> today.with(java.time.temporal.TemporalAdjusters.previousOrSame(DayOfWeek.SUNDAY));
         case "Month" -> today.withDayOfMonth(1);
         case "Quarter" -> today.withDayOfMonth(1).withMonth((today.getMonthValue() - 1) / 3 * 3 + 1);
         default -> today.withDayOfYear(1);
      };
      LocalDate start = step.apply(first, shift), end = m.group(3) != null ? step.apply(today, shift) : step.apply(start, 1).minusDays(1);
      return new String[] { start.toString(), end.toString() };
   }

   // ---- the store

   // a request element as stored: lines become *LineRet with a TxnLineID, refs get ListID and FullName
   Element convert(Element given, boolean top, String type) {
      Element e = (Element) db.importNode(given, true);
      List<Element> all = new ArrayList<>(descendants(e));
      all.add(0, e);
      for (Element c : all) {
         String n = c.getTagName();
         if (n.matches(".*Line(Group)?(Add|Mod)|CashBackInfo(Add|Mod)") || top && c == e && n.matches("Journal(Debit|Credit)Line")) {
            if (!n.matches("Journal(Debit|Credit)Line")) {
               Element renamed = (Element) db.renameNode(c, null, n.replaceFirst("(Add|Mod)$", "Ret"));
               if (c == e) e = renamed;
               c = renamed;
            }
            if (child(c, "TxnLineID") == null) c.insertBefore(db.createElement("TxnLineID"), c.getFirstChild());
            if (text(c, "TxnLineID").isEmpty() || text(c, "TxnLineID").equals("-1")) set(c, "TxnLineID", id(lineSeq++));
            // a new item group line brings the item lines of its group
            Element group = n.endsWith("LineGroupAdd") && child(c, "ItemGroupRef") != null ? lookup(child(c, "ItemGroupRef"), "ItemGroupRef") : null;
            for (Element member : group == null ? List.<Element>of() : kids(group, "ItemGroupLine")) {
               Element line = el(c, n.replace("GroupAdd", "Ret"), null);
               el(line, "TxnLineID", id(lineSeq++));
               line.appendChild(out((Element) db.importNode(child(member, "ItemRef"), true)));
               copy(member, line, "Quantity");
            }
         } else if (n.matches("AppliedToTxn(Add|Mod)")) {
            // a payment's line as stored: the type, date and number of the transaction it pays, the Amount paid and the
            // BalanceRemaining of the transaction after it
            Element paid = objs.get(text(c, "TxnID"));
            c = (Element) db.renameNode(c, null, "AppliedToTxnRet");
            for (String f : new String[] { "TxnDate", "RefNumber" })
               if (paid != null && text(paid, f) != null) set(c, f, text(paid, f), child(c, "TxnID"));
            if (paid != null) set(c, "TxnType", typeOf(paid), child(c, "TxnID"));
            if (child(c, "PaymentAmount") != null) db.renameNode(child(c, "PaymentAmount"), null, "Amount");
            // Only the payment's own line records the remaining balance. The paid transaction is
            // left as stored, unlike QuickBooks, which lowers its BalanceRemaining.
            if (paid != null && text(c, "Amount") != null)
               set(c, "BalanceRemaining", String.format(Locale.ROOT, "%.2f", Double.parseDouble(amount(paid)) - Double.parseDouble(text(c, "Amount"))),
                     child(c, "RefNumber"));
         } else if (n.endsWith("Ref")) {
            Element target = lookup(c, n.equals("ParentRef") ? type : n);
            if (target != null && text(target, "ListID") != null) {
               while (c.getFirstChild() != null) c.removeChild(c.getFirstChild());
               el(c, "ListID", text(target, "ListID"));
               if (text(target, "FullName") != null) el(c, "FullName", text(target, "FullName"));
            }
         }
      }
      return e;
   }

   // the list object a ref names by ListID, or by FullName (preferring the type the ref's name tells)
   Element lookup(Element ref, String refName) {
      if (text(ref, "ListID") != null) return objs.get(text(ref, "ListID"));
      String name = text(ref, "FullName");
      List<Element> named = objs.values().stream().filter(o -> name != null && name.equalsIgnoreCase(text(o, "FullName"))).toList();
      return named.stream().filter(o -> refName.contains(typeOf(o)) || typeOf(o).startsWith("Item") && refName.contains("Item")
            || refName.matches(ENTITY_REF) && ENTITIES.contains(typeOf(o))).findFirst().orElse(named.isEmpty() ? null : named.get(0));
   }

   // FullName from Name and ParentRef, kept for every list object (a rename reaches the children), and name clashes
   void checkName(Element ret) throws QbError {
      if (child(ret, "Name") == null || child(ret, "ListID") == null) return;
      Element parent = child(ret, "ParentRef") == null ? null : lookup(child(ret, "ParentRef"), typeOf(ret));
      String fullName = (parent == null ? "" : text(parent, "FullName") + ":") + text(ret, "Name");
      for (Element o : objs.values())
         if (!text(ret, "ListID").equals(text(o, "ListID")) && space(typeOf(o)).equals(space(typeOf(ret))) && fullName.equalsIgnoreCase(text(o, "FullName")))
            throw new QbError(3100, "The name \"" + fullName + "\" of the list element is already in use.");
      set(ret, "FullName", fullName, child(ret, "Name"));
      if (parent != null) set(ret, "Sublevel", String.valueOf(fullName.split(":").length - 1), child(ret, "ParentRef"));
      renameChildren(text(ret, "ListID"), fullName);
   }

   void renameChildren(String parentId, String parentName) {
      for (Element o : objs.values()) {
         Element ref = child(o, "ParentRef");
         if (ref != null && parentId.equals(text(ref, "ListID"))) {
            set(o, "FullName", parentName + ":" + text(o, "Name"));
            renameChildren(text(o, "ListID"), text(o, "FullName"));
         }
      }
   }

   // a copy to answer with: refs carry the current FullName of what they point at
   Element out(Element ret) {
      Element copy = (Element) ret.cloneNode(true);
      List<Element> all = descendants(copy);
      all.add(copy);
      for (Element ref : all) {
         Element target = ref.getTagName().endsWith("Ref") && text(ref, "ListID") != null ? objs.get(text(ref, "ListID")) : null;
         if (target != null && text(target, "FullName") != null) set(ref, "FullName", text(target, "FullName"));
      }
      return copy;
   }

   static String space(String type) { return type.startsWith("Item") ? "Item" : ENTITIES.contains(type) ? "Entity" : type; }

   static String typeOf(Element ret) { return ret.getTagName().replaceFirst("Ret$", ""); }

   static boolean isLine(String tag) { return tag.matches(".*Line(Group)?Ret|Journal(Debit|Credit)Line"); }

   String id(long n) { return Long.toHexString(n).toUpperCase() + "-" + epoch; }

   static String now() { return OffsetDateTime.now().withNano(0).format(STAMP); }

   static QbError notFound(String id) {
      return new QbError(3120, "Object \"" + id + "\" specified in the request cannot be found.");
   }

   // QuickBooks refuses a request with an element its schema lacks
   static QbError schema(String element, String parent) {
      return new QbError(3000, "QuickBooks found an error when parsing the provided XML text stream: " + parent + " has no element " + element + ".");
   }

   // ... and one whose aggregate of ORDER holds its children out of that order
   static void checkOrder(Element rq) throws QbError {
      List<Element> all = descendants(rq);
      all.add(rq);
      for (Element a : all) {
         List<String> order = ORDER.getOrDefault(a.getTagName().replaceFirst("(Add|Mod|Rq)$", ""), List.of());
         int last = -1;
         for (Element c : kids(a)) {
            int i = order.indexOf(c.getTagName());
            if (i >= 0 && i < last) throw schema(c.getTagName() + " after " + order.get(last), a.getTagName());
            last = Math.max(last, i);
         }
      }
   }

   static QbError queryNotFound(String id) {
      return new QbError(500, "The query request has not been fully completed. There was a required element (\"" + id
            + "\") that could not be found in QuickBooks.");
   }

   // ---- comparisons

   static boolean inRange(String value, String from, String to, Comparator<String> order) {
      return from == null && to == null || value != null && (from == null || order.compare(value, from) >= 0) && (to == null || order.compare(value, to) <= 0);
   }

   // a date-only bound compares the date part, a datetime bound the instant (local time when it has no offset)
   static int compareTime(String value, String bound) {
      if (value.length() <= 10 || bound.length() <= 10) return value.substring(0, 10).compareTo(bound.substring(0, 10));
      return instant(value).compareTo(instant(bound));
   }

   static Instant instant(String s) {
      try {
         return OffsetDateTime.parse(s).toInstant();
      } catch (DateTimeParseException e) {
         return LocalDateTime.parse(s).atZone(ZoneId.systemDefault()).toInstant();
      }
   }

   static int compare(String a, String b) {
      if (a.matches("\\d+") && b.matches("\\d+")) return new java.math.BigInteger(a).compareTo(new java.math.BigInteger(b));
      return a.compareToIgnoreCase(b);
   }

   static boolean like(String value, String criterion, String pattern) {
      String v = value.toLowerCase(), p = pattern == null ? "" : pattern.toLowerCase();
      return "StartsWith".equals(criterion) ? v.startsWith(p) : "EndsWith".equals(criterion) ? v.endsWith(p) : v.contains(p);
   }

   // ---- DOM helpers

   Element el(Element parent, String name, String value) {
      Element e = db.createElement(name);
      if (value != null) e.setTextContent(value);
      parent.appendChild(e);
      return e;
   }

   static void set(Element parent, String name, String value) { set(parent, name, value, null); }

   // sets the child's text, adding the child after the given one (or at the end) when it is missing
   static void set(Element parent, String name, String value, Element after) {
      Element c = child(parent, name);
      if (c == null) c = (Element) parent.insertBefore(parent.getOwnerDocument().createElement(name), after == null ? null : after.getNextSibling());
      c.setTextContent(value);
   }

   // replaces the children named like c (the first of a name given replaces, the next ones join it)
   static void put(Element target, Element c, Set<String> seen) {
      List<Element> old = kids(target, c.getTagName());
      if (seen.add(c.getTagName())) {
         target.insertBefore(c, old.isEmpty() ? null : old.get(0));
         old.forEach(target::removeChild);
      } else target.insertBefore(c, old.get(old.size() - 1).getNextSibling());
   }

   void copy(Element from, Element to, String... names) {
      for (String n : names) if (text(from, n) != null) el(to, n, text(from, n));
   }

   static List<Element> kids(Element e) {
      List<Element> list = new ArrayList<>();
      for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) if (n instanceof Element c) list.add(c);
      return list;
   }

   static List<Element> kids(Element e, String name) {
      return new ArrayList<>(kids(e).stream().filter(c -> c.getTagName().equals(name)).toList());
   }

   static List<Element> descendants(Element e) {
      List<Element> list = new ArrayList<>();
      NodeList all = e.getElementsByTagName("*");
      for (int i = 0; i < all.getLength(); i++) list.add((Element) all.item(i));
      return list;
   }

   static Element child(Element e, String name) { return kids(e, name).isEmpty() ? null : kids(e, name).get(0); }

   static String text(Element e, String name) {
      Element c = child(e, name);
      return c == null ? null : c.getTextContent().trim();
   }

   static List<String> texts(Element e, String name, boolean deep) {
      return new ArrayList<>((deep ? descendants(e) : kids(e)).stream().filter(c -> c.getTagName().equals(name))
            .map(c -> c.getTextContent().trim()).toList());
   }

   static Element deepElement(Element e, String name) {
      NodeList found = e.getElementsByTagName(name);
      return found.getLength() == 0 ? null : (Element) found.item(0);
   }

   static String deep(Element e, String name) {
      Element found = deepElement(e, name);
      return found == null ? null : found.getTextContent().trim();
   }
}
