/*
 * Fills an ObjectRequest from context inputs and parses its responses back into output items.
 * doAction copies objectname, objecttype and any rawxml onto the request. addProperties splits
 * each indexed property path on '_' into a tree of ArrayLists, where element 0 is the node name
 * and later elements are child lists or a value string. addPropertiesXML then turns each top-level
 * branch into one request property that holds its inner XML. doAction, addProperties and
 * processResponse read the context field, so setContext must run first.
 */
package belvomex.qbops;

import TalraVik.ObjectRequest;
import quickbookscore.XmlNavigator;
import TalraVik.CommonUtils;
import TalraVik.QbException;

import java.util.ArrayList;

import belvomex.quickbooks.RSBContext;
import belvomex.quickbooks.RSBException;

public class QBAction extends QBBase {
    protected static final String inputSpec = "<rsb:input name=objectname    desc='The name of the object being added. It must be exactly as found in the QuickBooks SDK documentation. For instance: Customer, ItemService etc.'/>"
                                              + "<rsb:input name=objecttype    desc='The type of the object being added. List for list items, or Txn for transaction items. Note that the name of the object&apos;s Id property determines the object type: List items have a ListID property, and transaction items have a TxnID property.' Values='List, Txn' def='List'/>";
    protected RSBContext context = null;

    /**
     * Returns true only when a non-empty rawxml input was stored on the request. Object name and
     * type are set in either case.
     */
    protected boolean doAction(ObjectRequest session) throws RSBException {
        boolean raw_xml = false;
        session.setObjectName(context.getInput("objectname"));
        session.setObjectType(context.getInput("objecttype"));

        String rawXml = context.getInput("rawxml");
        if (rawXml != null && !rawXml.equals("") ) {
            session.setRawXml(rawXml);
            raw_xml = true;
        }
        return raw_xml;
    }

    protected void addProperties(ObjectRequest session) throws RSBException {
        // property and propertyvalue must pair one to one or a QbException is raised. propertytype
        // may be shorter: only the first propTypeCount values go through formatValue, and the rest
        // are used unchanged.
        int propCount = context.getInputCount("property");
        int propValueCount = context.getInputCount("propertyvalue");
        int propTypeCount = context.getInputCount("propertytype");

        if (propCount != propValueCount) {
            throw new QbException("The count of property and propertyvalue doesn't match!");
        }

        ArrayList parentTree = new ArrayList();
        parentTree.add("Root");
        String strProp;
        String strPropValue;
        String type;

        for (int cnt = 0; cnt < propCount; cnt++) {
            strProp = context.getInput("property", cnt);
            strPropValue = context.getInput("propertyvalue", cnt);

            // formatValue sees the name before the Ret renaming below, so AGGREGATE values are
            // searched for the original tag.
            if (cnt < propTypeCount) {
                type = context.getInput("propertytype", cnt);
                strPropValue = formatValue(strProp, strPropValue, type);
            }
            
            // For job type 0, 'InvoiceLineRet#2_Amount' becomes 'InvoiceLineAdd#2_Amount' and a
            // trailing 'CustomerRet' becomes 'CustomerAdd'. PriceLevelPerItem paths get a bare '#'
            // instead of 'Add#'.
            if (this.getJobType() == 0) {//add operations
	            if(strProp.startsWith("PriceLevelPerItem")){
	            	strProp = strProp.replaceAll("Ret_", "Add_").replaceAll("Ret#", "#");
	    		}else{
	    			strProp = strProp.replaceAll("Ret_", "Add_").replaceAll("Ret#", "Add#");
	    		}
            	
                if(strProp.endsWith("Ret")){
                	strProp = strProp.substring(0, strProp.length() - 3) + "Add";
                }
            } else if (this.getJobType() == 1) {//modify operations
            	if(strProp.startsWith("PriceLevelPerItem")){
            		strProp = strProp.replaceAll("Ret_", "Add_").replaceAll("Ret#", "#");
            	}else{
            		strProp = strProp.replaceAll("Ret_", "Mod_").replaceAll("Ret#", "Mod#");
            	}
            	
                if(strProp.endsWith("Ret")){
                	strProp = strProp.substring(0, strProp.length() - 3) + "Mod";
                }
            }

            //build the tree and populate the values
            buildPropertyTree(parentTree, CommonUtils.split(strProp, "_"), 0, strPropValue);
        }//end for

        //add to xml
        addPropertiesXML(session, parentTree, 0);
    }

    /**
     * DOUBLE values get a dot separator and exactly two decimals, padded or truncated rather than
     * rounded: '12' gives '12.00', '12,5' gives '12.50', '12.345' gives '12.34'. DATE values go
     * through reformatDate with yyyy-MM-dd. Other types are returned unchanged.
     */
    protected String formatValue(String prop, String value, String type) {
        if (type.toUpperCase().equals("DATE")) {
            value = CommonUtils.reformatDate(value, "yyyy-MM-dd");
        } else if (type.toUpperCase().equals("DOUBLE")) {
            value = value.replace(",", ".");
            int indexOfDot = value.indexOf('.');
            if (indexOfDot < 0) {
                value += ".00";
            } else if (value.length() == indexOfDot+1) {
                value += "00";
            } else if (value.length() == indexOfDot+2) {
                value += "0";
            } else if (value.length() > indexOfDot+3) {
                value = value.substring(0,indexOfDot+3);
            }
        } else if (type.toUpperCase().equals("AGGREGATE")) {
        	//strip any '#' suffix from the property name
        	int idx = prop.indexOf("#");
        	// Only the part before '#' names the tag, so 'LineRet#3' looks for <LineRet>.
        	if(idx > -1){
        		prop = prop.substring(0, idx);
        	}
            //for aggregates, we will only allow the props within the aggregates
            String tagStart = '<' + prop + '>';
            String tagEnd = "</" + prop + '>';

            //extract the aggregate properties
            int propStart = value.indexOf(tagStart);
            int propEnd = value.indexOf(tagEnd);

            // The + 2 skips the '<' and '>' around the name. If either tag is missing, the whole
            // value is kept.
            if (propStart > -1 && propEnd > -1) {
                value = value.substring(propStart + prop.length() + 2, propEnd);
            }
            
            // Nested tags get the same renaming as paths, so '<LineRet>' becomes '<LineAdd>' for
            // job type 0.
            if (this.getJobType() == 0) {
                value = value.replaceAll("Ret>", "Add>");
            } else if (this.getJobType() == 1) {
                value = value.replaceAll("Ret>", "Mod>");
            }
        }

        return value;
    }

    /**
     * Level 0 is the root: each child gets a fresh buffer and is then stored as a property named
     * after the child, minus any '#' suffix. Level 1 writes no tag of its own, so [Root,
     * [CustomerRef, [FullName, V]]] sets CustomerRef to '<FullName>V</FullName>'. The returned
     * string is used only by the recursive calls.
     */
    private String addPropertiesXML(ObjectRequest jo, ArrayList oTree, int nLevel) {
        StringBuffer xmlbuf = new StringBuffer();
        String node = (String)oTree.get(0);
        //if node contains #, then we will remove everything from the #
        int idx = node.indexOf("#");
        if(idx > 0){
        	node = node.substring(0, idx);
        }
        if (nLevel > 1) { // first item is always node name
            xmlbuf.append("<");
            xmlbuf.append(node);
            xmlbuf.append(">");
        }

        for (int i = 1; i < oTree.size(); i++) {
            if (nLevel == 0) {
                xmlbuf = new StringBuffer();
            }

            if (oTree.get(i) instanceof ArrayList) {
                xmlbuf.append(addPropertiesXML(jo, (ArrayList)oTree.get(i), nLevel + 1));
            } else {
                xmlbuf.append(oTree.get(i));
            }

            if (nLevel == 0) {
            	String propName = (String)((ArrayList)oTree.get(i)).get(0);
            	idx = propName.indexOf("#");
            	
            	//we can't have n# in xml, we need to tailor it
            	if(idx > 0){
            		propName = propName.substring(0, idx);
            	}
            	
                jo.setProperty(propName, xmlbuf.toString());
            }
        }

        if (nLevel > 1) { // first item is always node name
            xmlbuf.append("</");
            xmlbuf.append(node);
            xmlbuf.append(">");
        }

        return xmlbuf.toString();
    }

    /**
     * Handles one path part per call, reusing a matching child or creating one, with the value as
     * the leaf's second element. 'CustomerRef_FullName'=V gives [Root, [CustomerRef, [FullName,
     * V]]]. A later 'CustomerRef_ListID'=W reuses CustomerRef and appends [ListID, W].
     */
    private void buildPropertyTree(ArrayList oParent, String[] parts, int branchLevel, String strPropValue) {
        ArrayList ChildTree;

        String propName = parts[branchLevel];
        int insertIdx = getCTree(oParent, propName);
        if (insertIdx > 0) { // get existing child
            ChildTree = (ArrayList)oParent.get(insertIdx);
        } else { // create new child
            ChildTree = new ArrayList();
            ChildTree.add(propName);
            
            // A new numbered child such as 'Line#2' goes right after the last 'Line#...' sibling
            // so those stay together. When no sibling is found, getCTree returns 0, insertIdx
            // becomes 1 and the child is appended.
            int idx = propName.indexOf("#");
            if(idx > 0){
            	String tmpName = propName.substring(0, idx) + "#";
            	insertIdx = getCTree(oParent, tmpName);
            	//increase the index by 1, so it can be insert after the last items!
            	insertIdx += 1;
            }
            
            if (branchLevel == parts.length - 1) { //last level, add value
                ChildTree.add(strPropValue);

                if(insertIdx > 1){
                	oParent.add(insertIdx, ChildTree);
                }else{
                	oParent.add(ChildTree);
                }

                //return immediately for last level
                return;
            }
            
            if(insertIdx > 1){
            	oParent.add(insertIdx, ChildTree);
            }else{
            	oParent.add(ChildTree);
            }
        }

        buildPropertyTree(ChildTree, parts, branchLevel + 1, strPropValue);
    }

    /**
     * Scans children from the end down to index 1 and returns the last match, or 0 when there is
     * none. A name ending in '#' matches by prefix, so 'Line#' returns the later of 'Line#1' and
     * 'Line#2'.
     */
    private int getCTree(ArrayList oTree, String sLevel) {
        for (int i = oTree.size() - 1; i > 0; i-- ) {
            if (oTree.get(i) instanceof ArrayList) {
                ArrayList cTree = (ArrayList)oTree.get(i);

                if (cTree.size() > 0) {
                    String str = (String)cTree.get(0);
                    if(sLevel.endsWith("#")){
                    	if (str.startsWith(sLevel))
                            return i;
                    }else{
                    	if (str.equals(sLevel))
                            return i;
                    }
                }
            }
        }

        return 0;
    }

    /**
     * Writes only when a logfile input is set. Job types 0 and 1 log the request text; other types
     * log just the class name.
     */
    protected void logAction(RSBContext rsbContext, ObjectRequest request) throws RSBException {
        String logfile = rsbContext.getInput("logfile");
        if (!CommonUtils.isNullOrEmpty(logfile)) {
            if (this.getJobType() == 1) {
                CommonUtils.writeLog(rsbContext, CommonUtils.logHeader() + request.getRequest() + "\r\n", logfile);
            } else if (this.getJobType() == 0) {
                CommonUtils.writeLog(rsbContext, CommonUtils.logHeader() + request.getRequest() + "\r\n", logfile);
            } else {
                String strTemp = CommonUtils.getClassName(this) + " request sent.\r\n";
                CommonUtils.writeLog(rsbContext, CommonUtils.logHeader() + strTemp, logfile);
            }
        }
    }

    /**
     * Each response is loaded in turn, walked from the root into the context by parseObjTree, and
     * pushed as its own item, so N responses give N items.
     */
    protected void processResponse(String responseStr, ObjectRequest request) throws RSBException {
        XmlNavigator oJson = new XmlNavigator();
        oJson.setBuildDom(true);
        oJson.config("CacheContent=true");
        for (int i = 0; i < request.getResponseCount(); i++) {
            oJson.setInputData(request.getResponse(i));
            
            oJson.setXPath("/");
            parseObjTree(this.context, oJson, "/" + oJson.getXPath());
            
            this.context.pushItem();
        }
    }

    protected void setContext(RSBContext context) {
        this.context = context;
    }
}
