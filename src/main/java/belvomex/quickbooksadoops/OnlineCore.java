package belvomex.quickbooksadoops;

import TalraVik.Utils;
import TalraVik.ProviderException;
import TalraVik.ItemData;
import TalraVik.ContextImpl;

import java.util.Hashtable;
import java.util.Vector;

import belvomex.quickbooks.RSBCallback;
import belvomex.quickbooks.RSBContext;
import belvomex.quickbooks.RSBException;
import belvomex.quickbooks.RSBItem;

/**
 * Shared base for the online operations. In the subclasses, fireItem appends each returned row to
 * records during context.call, so every collecting call clears records first and reads it right
 * after.
 */
public class OnlineCore {
  protected static Hashtable cachedValues = new Hashtable();
  protected static int defaultPageSize = 500;

  protected Vector records = new Vector();
  protected RSBContext context = null;
  protected RSBItem requestItem = null;
  protected String entityName = "";
  protected String objectType = "";
  protected String tableName = "";
  protected String lineKey = "";

  /**
   * requestItem starts as a copy of the input item and then receives the connection settings.
   * setupConnection runs before the entityname check, so a Desktop-style configuration fails
   * first.
   */
  protected void commonSetup(RSBContext con) throws RSBException {
    context = con;
    requestItem = con.createItem();
    Utils.copyAttributes(con.getInputItem(), requestItem, false);

    entityName = con.getInput("entityname");
    OnlineConnection.setupConnection(con, requestItem);
    ((ContextImpl)con).getLanguage().getItemData("_connection");

    if(Utils.isEmpty(entityName)) {
      throw new ProviderException("The EntityName must be specified to perform a delete.");
    }

    objectType = con.getInput("objecttype");
    lineKey = con.getInput("linekey");
    
    // A LineItem object type cannot proceed without a linekey.
    if(Utils.isEmpty(lineKey) && objectType.equals("LineItem")) {
      throw new ProviderException("LineKey must be specified if the ObjectType is LineItem.");
    }
  }

  /**
   * Appends property#/propertytype#/propertyvalue# triples to requestItem. There is one triple per
   * supplied input value whose column, listed for propName, is not read-only.
   */
  protected void setIPPUpdate(RSBContext con, RSBCallback cb, String propName) throws RSBException {
    ContextImpl s = (ContextImpl)con;
    s.getLanguage();
    records.clear();

    RSBItem pt = con.createItem();
    RSBItem req = requestItem;
    pt.setAttr("query:table", propName);
    pt.setAttr("sysresults", "TRUE");
    pt.setAttr("connectionobject", OnlineConnection.getConnectionHashcode(context));
    context.call("quickbooksadoGetTableColumns", pt, cb);

    RSBItem inp = con.getInputItem();
    // With no aggregatecolumns the array holds a single empty string, which matches no column
    // name.
    String[] aggregateColumns = {""};
    if(!Utils.isEmpty(con.getInput("aggregatecolumns"))) {
      aggregateColumns = Utils.split(con.getInput("aggregatecolumns"), ",");
    }
    
    for(int i = 0; i < records.size(); i++) {
      ItemData rc = (ItemData)records.get(i);

      String colName = rc.getAttr("columnname");
      Boolean isReadOnly = Utils.toBoolean(rc.getAttr("isreadonly"), false);
      String dataType = rc.getAttr("other:datasourcedatatype");
      String baseName = Utils.replace(colName, "#", "");
      // Read-only columns and columns with no input produce no value triple; only the line-key
      // branch below can add anything for them.
      if(inp.getAttrCount(baseName) == 0 || isReadOnly) {
        //for child objects, assign the id when updating
        if(!Utils.isEmpty(lineKey)) {
          // Adds two triples: the parent Id taken from <entityname>id, then the line key taken
          // from lineid.
          if(baseName.equals(lineKey) && !Utils.isEmpty(con.getInput(entityName + "id")) && !Utils.isEmpty(con.getInput("lineid")) && !isReadOnly) {
            String entityId = con.getInput(entityName + "id");
            String lineid = con.getInput("lineid");
            
            req.setAttr("id", entityId);
            req.setAttr("property#", "Id");
            req.setAttr("propertytype#", "guid");
            req.setAttr("propertyvalue#", entityId);
            
            req.setAttr("property#", lineKey);
            req.setAttr("propertytype#", "guid");
            req.setAttr("propertyvalue#", lineid);
          }
        }
      }
      else {
        for(int j = 0; j < inp.getAttrCount(baseName); j++) {
          String name = baseName;
          for(int k = 0; k < aggregateColumns.length; k++) {
            if(aggregateColumns[k].equals(baseName)) {
              dataType = "aggregate";
            }
          }
          String inpval = inp.getAttr(baseName, j);
          // List columns get a 1-based suffix per value, so two values for Tags become Tags#1 and
          // Tags#2.
          if(Utils.toBoolean(rc.getAttr("islist"), false)) {
            name += "#" + (j + 1);  
          }
          req.setAttr("property#", name);
          req.setAttr("propertytype#", dataType);
          if(dataType.equals("date")) {
            inpval = normalizeDate(inpval);
          }
          else if(dataType.equals("datetime")) {
            inpval = normalizeDateTime(inpval);
          }
          else if(dataType.equals("aggregate")) {
            // Strips one wrapping tag, matched case-insensitively. For name Line, "<Line>x</Line>"
            // becomes "x" by cutting 4+2 characters from the front and 4+3 from the end.
            if(inpval.toLowerCase().startsWith("<" + name.toLowerCase() + ">") && inpval.toLowerCase().endsWith("</" + name.toLowerCase() + ">")) {
              inpval = inpval.substring(name.length() + 2, inpval.length() - name.length() - 3);
            }
          }
          req.setAttr("propertyvalue#", inpval);
        }
      }
    }
  }

  //retrieve the column names to retrieve from Intuit
  protected String getColumnNames(RSBContext con, RSBCallback cb, String cols, String tableName) throws RSBException {
    // Builds a comma list of the requested columns that exist for tableName, in the table's column
    // order. Matching is case-insensitive, and "*" selects every column.
    StringBuilder sb = new StringBuilder();
    String[] arr = Utils.split(cols, ",");

    ((ContextImpl)con).getLanguage().getItemData("_connection");
    Vector reqs = new Vector();
    for(int i = 0; i < arr.length; i++) {
      reqs.add(arr[i].toLowerCase());
    }

    records.clear();
    RSBItem pt = con.createItem();
    ItemData rc = null;
    pt.setAttr("query:table", tableName);
    pt.setAttr("sysresults", "TRUE");
    pt.setAttr("connectionobject", OnlineConnection.getConnectionHashcode(context));
    context.call("quickbooksadoGetTableColumns", pt, cb);

    for(int i = 0; i < records.size(); i++) {
      rc = (ItemData)records.get(i);
      String colName = "";

      if(reqs.contains(rc.getAttr("columnname").toLowerCase()) || reqs.contains("*")) {
        colName = rc.getAttr("columnname");
        // "attr" columns split at the last underscore: Amount_currency becomes Amount.currency.
        if(rc.getAttr("other:datasourcedatatype").equals("attr")) {
          String prefix = colName.substring(0, colName.lastIndexOf("_"));
          String attr = colName.substring(colName.lastIndexOf("_") + 1, colName.length());
          colName = prefix + "." + attr;
        }
        else if(rc.getAttr("columnname").equals("LineId") && !reqs.contains(lineKey.toLowerCase())) {
          reqs.add(lineKey.toLowerCase());
        }
        else if(rc.getAttr("columnname").equals(entityName + "Id") && !reqs.contains("id")) {
          colName = "Id";
        }
      }

      if(colName.equals("") == false) {
        if(sb.length() == 0) {
          sb.append(colName);
        }
        else {
          sb.append("," + colName);
        }
      }
    }

    // The i-th aggregate column pairs with the i-th child table and is replaced in place by that
    // table's list columns. For example, "Id,Line,Total" with child columns "A,B" becomes
    // "Id,A,B,Total". A match in first position has no leading comma and is left alone.
    if(!Utils.isEmpty(con.getInput("aggregatecolumns"))) {
      String[] aggregateColumns = Utils.split(con.getInput("aggregatecolumns"), ",");
      String[] childTables = Utils.split(con.getInput("childtables"), ",");
      for(int i = 0; i < aggregateColumns.length; i++) {
        int ci = sb.toString().indexOf("," + aggregateColumns[i]);
        if(ci > -1) {
          String childCols = getChildColumnNames(con, cb, childTables[i]);
          sb.delete(ci + 1, ci + 1 + aggregateColumns[i].length());
          sb.insert(ci + 1, childCols);
        }
      }
    }

    return sb.toString();
  }

  //retrieve the child object's column names
  protected String getChildColumnNames(RSBContext con, RSBCallback cb, String tableName) throws RSBException {
    // Lists only the child table's columns flagged islist. This call clears records.
    StringBuilder sb = new StringBuilder();

    records.clear();
    RSBItem pt = con.createItem();
    ItemData rc = null;
    pt.setAttr("query:table", tableName);
    pt.setAttr("sysresults", "TRUE");
    pt.setAttr("connectionobject", OnlineConnection.getConnectionHashcode(context));
    context.call("quickbooksadoGetTableColumns", pt, cb);

    for(int i = 0; i < records.size(); i++) {
      rc = (ItemData)records.get(i);

      boolean isList = Utils.toBoolean(rc.getAttr("islist"), false);

      String colName = "";
      if(isList) {
        colName = rc.getAttr("columnname");
      }

      if(colName.equals("") == false) {
        if(sb.length() == 0) {
          sb.append(colName);
        }
        else {
          sb.append("," + colName);
        }
      }
    }

    return sb.toString();
  }

  /**
   * Pushes one output row per record, dropping the 3-character "qb:" prefix. Aggregate columns
   * join their values from index 1 onward; other columns take the value at index 1, and qb:id is
   * also emitted as <entityname>id.
   */
  public void pushIPP() throws RSBException {
    for(int i = 0; i < records.size(); i++) {
      ItemData rc = (ItemData)records.get(i);
      Vector cols = rc.getAttrNames("qb:*");

      for(int j = 0; j < cols.size(); j++) {
        String col = (String)cols.elementAt(j);
        if(col.endsWith("Aggregate")) {
          String val = "";
          for(int k = 1; k < rc.getAttrCount(col); k++) {
            val += rc.getAttrAt(col, k);
          }
          context.setOutput(col.substring(3), val);
        }
        else {
          if(col.toLowerCase().equals("qb:id")) {
            context.setOutput(entityName + "id", rc.getAttrAt(col, 1));
          }
          context.setOutput(col.substring(3), rc.getAttrAt(col, 1));
        }
      }
      context.pushItem();
    }
  }

  /**
   * Date columns are sent as year-month-day. Datetime columns add a T-separated time and a zone.
   */
  protected String normalizeDate(String date) throws RSBException {
    return Utils.formatDate(date, "", "yyyy-MM-dd");
  }
  
  protected String normalizeDateTime(String date) throws RSBException {
    return Utils.formatDate(date, "", "yyyy-MM-dd'T'HH:mm:sszzz");
  }
}
