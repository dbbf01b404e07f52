/*
 * Shared base for the online operations. commonSetup builds the request item from the input and
 * the connection settings. The other methods turn table-column metadata into request properties or
 * column lists, and turn collected rows into output. Metadata comes from the
 * quickbooksadoGetTableColumns call, whose rows reach the records vector through the callback
 * passed in. In this document's subclasses that callback is the operation itself, whose fireItem
 * appends to records. Each fetch clears records first, and commonSetup must run before the other
 * methods because they read context, requestItem, entityName and lineKey.
 */
package belvomex.quickbooksadoops;

import TalraVik.CommonUtils;
import TalraVik.QbException;

import java.util.Hashtable;
import java.util.Vector;

import belvomex.quickbooks.RSBCallback;
import belvomex.quickbooks.RSBContext;
import belvomex.quickbooks.RSBException;
import belvomex.quickbooks.RSBItem;
import belvomex.quickbooks.RSBLanguageService;

public class OnlineCore {
  protected static Hashtable cachedValues = new Hashtable();
  protected static int defaultPageSize = 500;

  /**
   * Rows from the latest call, cleared before each call and read by index afterward, so it only
   * ever holds the most recent call's rows.
   */
  protected Vector records = new Vector();
  protected RSBContext context = null;
  protected RSBItem requestItem = null;
  protected String entityName = "";
  protected String objectType = "";
  protected String tableName = "";
  protected String lineKey = "";

  /**
   * Copies the input into a fresh request item before adding the connection keys, so both end up
   * on one item. setupConnection runs before the entityname check, so a connection error surfaces
   * ahead of a missing entity name.
   */
  protected void commonSetup(RSBContext con) throws RSBException {
    context = con;
    requestItem = con.createItem();
    requestItem.copyFrom(con.getInputItem());

    entityName = con.getInput("entityname");
    OnlineConnection.setupConnection(con, requestItem);
    ((RSBLanguageService)con.getService("language.service")).getItem("_connection");

    if(CommonUtils.isEmpty(entityName)) {
      throw new QbException("The EntityName must be specified to perform a delete.");
    }

    objectType = con.getInput("objecttype");
    lineKey = con.getInput("linekey");
    
    if(CommonUtils.isEmpty(lineKey) && objectType.equals("IPPLineItem")) {
      throw new QbException("LineKey must be specified if the ObjectType is LineItem.");
    }
  }

  /**
   * Builds update properties on the request item. For each column of propName's table it appends a
   * property#, propertytype# and propertyvalue# triple per input value, converting dates and
   * unwrapping aggregate values.
   */
  protected void setIPPUpdate(RSBContext con, RSBCallback cb, String propName) throws RSBException {
    con.getService("language.service");
    records.clear();

    RSBItem pt = con.createItem();
    RSBItem req = requestItem;
    pt.setAttr("query:table", propName);
    pt.setAttr("sysresults", "TRUE");
    pt.setAttr("connectionobject", OnlineConnection.getConnectionHashcode(context));
    context.call("quickbooksadoGetTableColumns", pt, cb);

    RSBItem inp = con.getInputItem();
    // With no aggregatecolumns input the array holds one empty string, which no real column name
    // matches.
    String[] aggregateColumns = {""};
    if(!CommonUtils.isEmpty(con.getInput("aggregatecolumns"))) {
      aggregateColumns = CommonUtils.split(con.getInput("aggregatecolumns"), ",");
    }
    
    for(int i = 0; i < records.size(); i++) {
      RSBItem rc = (RSBItem)records.get(i);

      String colName = rc.getAttr("columnname");
      Boolean isReadOnly = CommonUtils.toBoolean(rc.getAttr("isreadonly"), false);
      String dataType = rc.getAttr("other:datasourcedatatype");
      // Metadata names may carry '#', while inputs are looked up by the name with every '#'
      // removed.
      String baseName = CommonUtils.replace(colName, "#", "");
      if(inp.getAttrCount(baseName) == 0 || isReadOnly) {
        //for child objects, assign the id when updating
        if(!CommonUtils.isEmpty(lineKey)) {
          // Fires only when the line key column has no input value and both the parent id
          // (entityname + "id") and lineid are given. The parent id is then sent as Id and the
          // line id under the line key, both typed guid.
          if(baseName.equals(lineKey) && !CommonUtils.isEmpty(con.getInput(entityName + "id")) && !CommonUtils.isEmpty(con.getInput("lineid")) && !isReadOnly) {
            String entityId = con.getInput(entityName + "id");
            String lineid = con.getInput("lineid");
            
            req.setAttr("id", entityId);
            req.setAttr("property#", "Id");
            req.setAttr("propertytype#", "guid");
            req.setAttr("propertyvalue#", entityId);
            
            // A list line key takes the same index as the line's other list values.
            req.setAttr("property#", lineKey + (CommonUtils.toBoolean(rc.getAttr("islist"), false) ? "#1" : ""));
            req.setAttr("propertytype#", "guid");
            req.setAttr("propertyvalue#", lineid);
          }
        }
      }
      else {
        // Writes one triple per input value; list columns number their values from 1, so two
        // Amount values become Amount#1 and Amount#2.
        for(int j = 0; j < inp.getAttrCount(baseName); j++) {
          String name = baseName;
          for(int k = 0; k < aggregateColumns.length; k++) {
            // A column named in aggregatecolumns is typed aggregate whatever its metadata type
            // says.
            if(aggregateColumns[k].equals(baseName)) {
              dataType = "aggregate";
            }
          }
          String inpval = inp.getAttr(baseName, j);
          if(CommonUtils.toBoolean(rc.getAttr("islist"), false)) {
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
            // Strips a wrapping tag that matches the property name, ignoring case. For name Line,
            // "<Line>x</Line>" loses name length + 2 = 6 leading and name length + 3 = 7 trailing
            // characters, leaving x.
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
    StringBuilder sb = new StringBuilder();
    // Requested names are compared in lower case, and "*" selects every column.
    String[] arr = CommonUtils.split(cols, ",");

    ((RSBLanguageService)con.getService("language.service")).getItem("_connection");
    Vector reqs = new Vector();
    for(int i = 0; i < arr.length; i++) {
      reqs.add(arr[i].toLowerCase());
    }

    records.clear();
    RSBItem pt = con.createItem();
    RSBItem rc = null;
    pt.setAttr("query:table", tableName);
    pt.setAttr("sysresults", "TRUE");
    pt.setAttr("connectionobject", OnlineConnection.getConnectionHashcode(context));
    context.call("quickbooksadoGetTableColumns", pt, cb);

    for(int i = 0; i < records.size(); i++) {
      rc = (RSBItem)records.get(i);
      String colName = "";

      if(reqs.contains(rc.getAttr("columnname").toLowerCase()) || reqs.contains("*")) {
        colName = rc.getAttr("columnname");
        // attr columns become dotted paths by turning the last underscore into a dot, so
        // MetaData_CreateTime becomes MetaData.CreateTime.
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

    if(!CommonUtils.isEmpty(con.getInput("aggregatecolumns"))) {
      String[] aggregateColumns = CommonUtils.split(con.getInput("aggregatecolumns"), ",");
      String[] childTables = CommonUtils.split(con.getInput("childtables"), ",");
      for(int i = 0; i < aggregateColumns.length; i++) {
        // ci is the index just before the column in sb. For "Id,Line,Total" with aggregate Line,
        // ",Line," sits at 3 in ",Id,Line,Total,", so ci = 2 and the name starting at 3 is
        // replaced. childtables is read in step with aggregatecolumns, one child table per
        // aggregate column.
        int ci = ("," + sb.toString() + ",").indexOf("," + aggregateColumns[i] + ",") - 1;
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
    // Returns the child table's list columns comma-joined in metadata order, or an empty string
    // when none of its columns are lists.
    StringBuilder sb = new StringBuilder();

    records.clear();
    RSBItem pt = con.createItem();
    RSBItem rc = null;
    pt.setAttr("query:table", tableName);
    pt.setAttr("sysresults", "TRUE");
    pt.setAttr("connectionobject", OnlineConnection.getConnectionHashcode(context));
    context.call("quickbooksadoGetTableColumns", pt, cb);

    for(int i = 0; i < records.size(); i++) {
      rc = (RSBItem)records.get(i);

      boolean isList = CommonUtils.toBoolean(rc.getAttr("islist"), false);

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
   * join all their values; other columns take the first value, and qb:id is also emitted as
   * <entityname>id.
   */
  public void pushIPP() throws RSBException {
    for(int i = 0; i < records.size(); i++) {
      RSBItem rc = (RSBItem)records.get(i);
      String[] cols = rc.listAttrs("qb:*");
      // Clearing the output before each row keeps one row's values from carrying into the next.
      context.clear(null);

      for(int j = 0; j < cols.length; j++) {
        String col = cols[j];
        if(col.endsWith("Aggregate")) {
          String val = "";
          for(int k = 0; k < rc.getAttrCount(col); k++) {
            // Aggregate values are concatenated with no separator.
            val += rc.getAttr(col, k);
          }
          context.setOutput(col.substring(3), val);
        }
        else {
          if(col.toLowerCase().equals("qb:id")) {
            context.setOutput(entityName + "id", rc.getAttr(col, 0));
          }
          context.setOutput(col.substring(3), rc.getAttr(col, 0));
        }
      }
      context.pushItem();
    }
  }

  protected String normalizeDate(String date) throws RSBException {
    // Date properties are sent as a date-only yyyy-MM-dd string.
    return CommonUtils.reformatDate(date, "yyyy-MM-dd");
  }
  
  protected String normalizeDateTime(String date) throws RSBException {
    // Datetime properties are sent as a timestamp with a T separator and a time zone.
    return CommonUtils.reformatDate(date, "yyyy-MM-dd'T'HH:mm:sszzz");
  }
}
