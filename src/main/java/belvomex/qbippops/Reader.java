/*
 * Streams an XML response through parser callbacks and turns each entity found at
 * rootPath/entityName into output rows pushed onto the context. The start and end callbacks track
 * a slash-separated element path and collect leaf text into items, or into per-line elements when
 * pushOnAggregate is set. Children that isAggregateColumn accepts are instead built into a
 * TemplateElement tree, later rendered as nested XML text. Pushing is deferred: an entity's end
 * only sets waitingToPush, and the push runs when the next entity starts or after ReadData
 * finishes parsing. Paging and limit settings come from context inputs, and the setters must be
 * called before ReadData to have any effect.
 */
package belvomex.qbippops;

import TalraVik.CommonUtils;
import TalraVik.XmlHandler;
import TalraVik.XmlParser;

import java.util.Vector;

import belvomex.quickbooks.RSBContext;
import belvomex.quickbooks.RSBException;

public class Reader extends Base implements XmlHandler 
{
	/**
	 * Attribute getters on this parser are called from inside the callbacks, so they report the
	 * attributes of the element currently being handled.
	 */
	XmlParser xmlParser2 = new XmlParser();
	/**
	 * Fields of the current entity, named by their path below the entity. The list is cleared
	 * after every push attempt.
	 */
	private Vector items = new Vector();
	/**
	 * Tree for the aggregate column being read. aggLevel is the depth at which the next opened
	 * element is attached.
	 */
	private Vector aggregates = new Vector();
	/**
	 * One element per pushOnAggregate child of the entity, holding that line's leaf values as
	 * childElements.
	 */
	private Vector lineItems = new Vector();
	/**
	 * Text gathered since the last start or end tag. Both tag callbacks reset it.
	 */
	private String characters = "";
	private String rootPath = "";
	private String entityName = "";
	private String currentPath = "";
	private String aggName = "";
	private String attrName = "";
	private String pushOnAggregate = "";
	private String lineKeyValue = "";
	private String lineKey = "";
	private Exception error = null;
	/**
	 * -1 acts as "no limit": pushedCount counts up from zero or from the page offset, so with
	 * non-negative counts the != checks never meet it.
	 */
	private int maxResults = -1; 
	private int pushedCount = 0;
	/**
	 * Value written to rows@next when a chunk fills. It is the start position plus chunkSize.
	 */
	private int nextPosition = 1;
	private int depth = 0;
	private int aggDepth = 0;
	private int aggLevel = 0;
	private int chunkSize = 500;
	private int totalCount = 0; 
	private int chunkCount = 0;
	private boolean waitingToPush = false;
	private boolean isAggregate = false;
	private boolean pushed = false;
	private boolean hideLineTotals = false;
	
	public Reader(RSBContext ctx) throws RSBException
	{
	    context = ctx;
			
		if (!CommonUtils.isNullOrEmpty(context.getInput("limit")) && maxResults == -1)
		  maxResults = CommonUtils.toInt(context.getInput("limit"));
			
		// chunksize is read before page because nextPosition is derived from it.
		if (!CommonUtils.isNullOrEmpty(context.getInput("chunksize")))
		  chunkSize = CommonUtils.toInt(context.getInput("chunksize"));
			  
		if (!CommonUtils.isNullOrEmpty(context.getInput("page")))
		{
		  // Example: page=100 and chunksize=500 give nextPosition 600 and pushedCount 100. A limit
		  // of 150 then allows only 50 more pushes, because the offset counts toward the limit.
		  nextPosition = (CommonUtils.toInt(context.getInput("page")) + chunkSize); 
		  pushedCount = CommonUtils.toInt(context.getInput("page"));
		}
		  
		if (!CommonUtils.isNullOrEmpty(context.getInput("hidelinetotals")))
		  hideLineTotals = CommonUtils.parseBool(context.getInput("hidelinetotals"), false);
	}
		
	public void ReadData(String rPath, String entName, String xmldoc) throws RSBException
	{
	  rootPath = rPath; 
	  entityName = entName; 
	  xmlParser2.setHandler(this);
	  xmlParser2.setValidate(false); 
	  xmlParser2.setBuildDom(false); 
	  xmlParser2.parse(xmldoc);

	  // The last entity is only flagged at its end tag and no later start tag follows it, so it is
	  // pushed here.
	  if (waitingToPush) pushItem();
		
	  // Callbacks cannot throw, so they store the error and it is raised here after parsing.
	  // Errors that are not RSBException are wrapped with the code "xml".
	  if (error != null)
	  {
		if (error instanceof RSBException)
		  throw (RSBException)error;
				
		throw new RSBException("xml", CommonUtils.getErrorMessage(error)); 
	  }
	}
	
	public void fireCharacters(byte [] ch) 
	{
	  try
	  {
			
		// Text can arrive in several chunks per element, so chunks are appended. Once an error is
		// stored, later text is ignored.
		if (error == null && characters != null)
		  characters += CommonUtils.decodeBytes(ch, "utf-8");
	  }
	  catch (Exception e) 
	  { 
		characters = "";
		error = e;
	  }
	}
		
	public void fireComment(String comment) { }
	
	public void fireEndPrefixMapping(String namespace_prefix) { }
	
	public void fireError(int line, String msg) { }
	
	public void fireEvalEntity(String entityItem, String[] script_vals) { }
	
	public void fireIgnorableWhitespace(String ws) { }
	
	public void fireMeta(String meta) { }
	
	public void firePI(String target) { }
	
	public void fireSpecialSection(String type_declaration, String content) { }
	 
	public void fireStartPrefixMapping(String namespace_prefix, String uri) { }

	public void fireStartElement(String namespace, String name, String qname, boolean isEmptyElement) 
	{
	  // The namespace prefix is stripped so that path comparisons use local names only.
	  currentPath += ("/" + removePrefix(qname));
	  characters = "";
	  // The element's "name" attribute becomes the schema of the element built at its end, and Ref
	  // fields later emit it as <field>_Name.
	  attrName = xmlParser2.getAttribute("name");

	  // The start of the next entity is what triggers the push of the previous one. Fields that
	  // follow an entity's lines are therefore still collected before its rows go out.
	  if (currentPath.equals(rootPath + "/" + entityName) && waitingToPush)
	  {
		pushItem();
		waitingToPush = false;
	  }
	  
	  depth++;
		
	  if (qname.equals("QueryResponse"))
	  {
		try { for (int n = 0; n < xmlParser2.getAttributeCount(); n++)
		{
		  if (xmlParser2.getAttributeName(n).equals("startPosition"))
		    nextPosition = (CommonUtils.toInt(xmlParser2.getAttributeValue(n)) + chunkSize);
			else if (xmlParser2.getAttributeName(n).equals("totalCount"))
			  totalCount = CommonUtils.toInt(xmlParser2.getAttributeValue(n));
		}} catch (Exception e) { error = e; }
	  }
	  
	  // A start tag outside the open aggregate's subtree closes that aggregate. Example: with
	  // aggName "Line", reaching entity/CustomerRef renders the Line tree, wraps it in
	  // <LineAggregate>, and stores it as a single item.
	  if (isAggregate && !currentPath.equals(rootPath + "/" + entityName) && 
		!currentPath.startsWith(rootPath + "/" + entityName + "/" + aggName))
	  { 
		String aggs = buildXMLAggregate(aggregates, "  ");
		if (!CommonUtils.isNullOrEmpty(aggs)) aggs = "<" + aggName + "Aggregate>\r\n" + aggs + "</" + aggName + "Aggregate>";

		items.add(new TemplateElement(aggName + "Aggregate", aggs, attrName)); 
	    aggLevel = 0;
	    aggregates.clear();
	    isAggregate = false;
	    aggName = "";
	  }
	  
	  // In line mode, only direct children named pushOnAggregate open a new line. Nothing under
	  // the entity is captured as an aggregate in this mode.
	  if (!CommonUtils.isNullOrEmpty(pushOnAggregate) && currentPath.startsWith(rootPath + "/" + entityName))
	  {
	    if (currentPath.equals(rootPath + "/" + entityName + "/" + pushOnAggregate)) 
		  lineItems.add(new TemplateElement(qname)); 
	  }
	  else if (currentPath.equals(rootPath + "/" + entityName + "/" + qname) && isAggregateColumn(qname))
	  {
	    aggDepth = depth;
	    aggName = qname;
	    isAggregate = true;
	    openAggregate("Row"); 			
	  }
	  else if (isAggregate)				
	    openAggregate(qname); 
	}
	
	public void fireEndElement(String namespace, String name, String qname, boolean isEmptyElement) 
	{
	  // The last path segment is dropped, so from here on currentPath names the parent of the
	  // closing element.
	  currentPath = currentPath.substring(0, currentPath.lastIndexOf("/"));
	  depth--;

	  
	  if (currentPath.equals("/RestResponse/Error") && qname.equals("ErrorDesc"))
		error = new RSBException("500", characters);

	  if (isAggregate)
	  {
	    // Closing the aggregate column itself only lowers the level. Any other closing element
	    // stores its text in the deepest open node.
	    if (qname.equals(aggName))
	      closeAggregate("Row");
	    else
	    {  
	      TemplateElement e = ((TemplateElement)aggregates.lastElement());

	      // Starting from the newest root, the walk follows the last child aggLevel-1 times to
	      // reach the node opened most recently.
	      if (aggLevel != 0)
	        for (int n = 0; n < aggLevel - 1; n++)
		      e = ((TemplateElement)e.childElements.lastElement());
		
	      e.data = characters;

	      if (!CommonUtils.isNullOrEmpty(attrName))
			e.schema = attrName;

	      closeAggregate(qname);
	    }
	  }
	  else if (!CommonUtils.isNullOrEmpty(pushOnAggregate) && (currentPath.startsWith(rootPath + "/" + entityName + "/" + pushOnAggregate) || 
		(currentPath.equals(rootPath + "/" + entityName) && pushOnAggregate.equals(qname))))
	    ((TemplateElement)lineItems.lastElement()).childElements.add(new TemplateElement(getAttr(qname), characters, attrName));
	  else if (currentPath.startsWith(rootPath + "/" + entityName))
	    items.add(new TemplateElement(getAttr(qname), characters, attrName));
	  
	  // Without line mode, the end of the entity flags a push. In line mode, the end of each line
	  // element does, but the push still waits for the next entity start or the end of ReadData.
	  if (currentPath.equals(rootPath) && qname.equals(entityName) && CommonUtils.isNullOrEmpty(pushOnAggregate))
	    waitingToPush = true;
	  else if (!CommonUtils.isNullOrEmpty(pushOnAggregate) && currentPath.startsWith(rootPath) && pushOnAggregate.equals(qname))
	    waitingToPush = true;
	  
	  // aggDepth is the column's depth after the increment, so this is true once the entity
	  // containing it closes. Example: column at depth 3, entity at 2; after the entity's end,
	  // depth is 1 < 2. The aggregate is then rendered without the wrapper element and without
	  // indent.
	  if (isAggregate && depth < (aggDepth - 1))
	  {
		String aggs = buildXMLAggregate(aggregates, ""); 
		items.add(new TemplateElement(getAttr(aggName + "Aggregate"), aggs, attrName));
	    aggLevel = 0;
	    aggregates.clear();
	    isAggregate = false;
	    aggName = "";
	  }
	  
	  // Text and the attribute are reset so the parent's end tag does not inherit its child's
	  // values.
	  characters = "";			
	  attrName = "";
	}
	 
	/**
	 * Builds an output name from the path below the entity. Example: with root/entity
	 * /IntuitResponse/Invoice, currentPath /IntuitResponse/Invoice/Line/SalesItemLineDetail and
	 * qname ItemRef, the result is Line_SalesItemLineDetail_ItemRef.
	 */
	private String getAttr(String qname)
	{
	  String a = removePrefix(qname);
	  if (currentPath.length() > (rootPath + "/" + entityName).length())
		a = CommonUtils.replace(currentPath.substring(((rootPath + "/" + entityName).length() + 1)), "/", "_") + "_" + a; 

	  return a;
	}
		
	private void setOutput(String name, String value) 
	{
	  setOutput(name, value, true);
	}
		
	/**
	 * Values are normalized except while an aggregate is open. The name gets a "#" suffix unless
	 * rename is false, as it is for LineId. A failure is stored in error, and any stored error
	 * suppresses all further outputs.
	 */
	private void setOutput(String name, String value, boolean rename) 
	{
	  try
	  {

		if (error == null) 
		{
		  if (!isAggregate)
		    value = CommonUtils.normalizeOutputValue(value);
			
		  if (rename)
		    context.setOutput(name + "#", value);
		  else
		    context.setOutput(name, value);
		}
	  }
	  catch (Exception e) { error = e; }
	}
	
	private void pushItem() 
	{
	  try 
	  { 
	    if (error == null)
	    {
		if (!CommonUtils.isNullOrEmpty(pushOnAggregate))
		{
		  // The limit is checked and counted once per entity, so either all lines of an entity are
		  // pushed or none are.
		  boolean underLimit = pushedCount != maxResults;
		  if (underLimit)
		  {
		    chunkCount++;
		    pushedCount++;
		  }
			  
		  int lineNo = 1, e = 0;
		  for (int n = 0; n < lineItems.size(); n++)
		  { 
			String lineType = "";
		    boolean isLine = true, setId = false;
			lineType = "Line";
			// the previous row's outputs would otherwise stay in the pushed item
			context.clear(null);

		    TemplateElement l = (TemplateElement)lineItems.elementAt(n);
			  
		    for (e = 0; e < items.size(); e++) 
			{
		      TemplateElement te = (TemplateElement)items.elementAt(e);
			  
		      if (te.name.equals("Id"))
			  {
    		    // The Id field is also emitted under the entityname input plus "Id".
    		    String id = te.data;
    		    setOutput(context.getInput("entityname") + "Id", id);
		      }
			  	        
	          setOutput(te.name, te.data);
				
		      if (te.name.endsWith("Ref") && !CommonUtils.isNullOrEmpty(te.schema))
	            setOutput(te.name + "_Name", te.schema);
	        }

		    for (e = 0; e < l.childElements.size(); e++) 
			{
		      TemplateElement te = (TemplateElement)l.childElements.elementAt(e);
				 
		      // The child named lineKey supplies the row's LineId. Lines without it get a
		      // generated LineId below.
		      if (te.name.equals(lineKey))
			  {
		        if (!CommonUtils.isNullOrEmpty(lineKeyValue) && !te.data.equals(lineKeyValue))
				  isLine = false;
					
				if (isLine)
				{
				  setId = true;
				  setOutput("LineId", te.data, false); 
				}
		      }
			  else if (te.name.endsWith("DetailType") && !CommonUtils.isNullOrEmpty(te.data))
			  {
				lineType = te.data;
				// Example: SalesItemLineDetail becomes SalesItemLine, which gives generated ids
				// such as "SalesItemLine 1".
				if (lineType.endsWith("Detail")) lineType = lineType.substring(0, lineType.indexOf("Detail"));
		      }
				  
		      if (isLine)
			  {
	            setOutput(te.name, te.data);
				 
				if (te.name.endsWith("Ref") && !CommonUtils.isNullOrEmpty(te.schema))
	              setOutput(te.name + "_Name", te.schema);
		      }
	        }

				//only push if we are at or below the result set needed		  
		    if (underLimit && isLine)
		    {
			  if (!setId)
			    setOutput("LineId", lineType + " " + lineNo++, false); 
			  
			  // With hidelinetotals on, keyless lines have their outputs cleared instead of being
			  // pushed, so they produce no row.
			  if (!setId && hideLineTotals)			
				context.getOutputItem().clearAttrs("*");
			  else
			  {
				// chunkCount is counted per entity but tested here per line, so every line of the
				// entity that fills the chunk carries rows@next. It is left off when the limit was
				// just reached.
				if (pushedCount != maxResults && chunkCount == chunkSize)
                  context.setOutput("rows@next", nextPosition + ""); 

		        context.pushItem();
				pushed = true; 
			  }
			}
		  }		  
		}
		else
		{
		  context.clear(null);
	  	  for (int n = 0; n < items.size(); n++) 
		  {
	        TemplateElement te = (TemplateElement)items.elementAt(n);
		    setOutput(te.name, te.data);
				
		    if (te.name.endsWith("Ref") && !CommonUtils.isNullOrEmpty(te.schema)) 
	          setOutput(te.name + "_Name", te.schema);
	      } 
				
		  //only push if we are at or below the result set needed
		  if (pushedCount != maxResults) 
		  {
		    pushedCount++;
		    chunkCount++;

		    if (pushedCount != maxResults && chunkCount == chunkSize)
              context.setOutput("rows@next", nextPosition + "");

		    context.pushItem();
		    pushed = true; 
		  }  
		}
	    }
		
	  }
	  catch (Exception ex) { error = ex; }

	  // The lists are cleared even after an error, so the next entity starts empty.
	  lineItems.clear();	
	  items.clear();
    }
		
	/**
	 * Level 0 starts a new root. Otherwise the walk follows the last children aggLevel-1 times and
	 * appends there. Example: at aggLevel 2, the new node goes under the newest root's last child.
	 */
	private void openAggregate(String name)
	{
	  if (aggLevel == 0)
		aggregates.add(new TemplateElement(name));
	  else
	  {
	    TemplateElement e = ((TemplateElement)aggregates.lastElement());

	    for (int n = 0; n < aggLevel - 1; n++)
	      e = ((TemplateElement)e.childElements.lastElement());

	    e.childElements.add(new TemplateElement(name));
	  }

	    aggLevel++;
	}

	private void closeAggregate(String name)
	{
	  // Nodes stay in the tree after they close; only the attach depth changes.
	  aggLevel--;
	}

	/**
	 * Recursively renders the tree as indented XML. A node with data is written inline; otherwise
	 * its children are rendered two spaces deeper. Example: Row with child Id=1 at spacing ""
	 * gives "<Row>\r\n  <Id>1</Id>\r\n</Row>\r\n".
	 */
	private String buildXMLAggregate(Vector elements, String spacing)
	{
	  StringBuilder sb = new StringBuilder();

	  for (int n=0;n<elements.size();n++)
	  {
	    TemplateElement element=(TemplateElement)elements.elementAt(n);
		// An empty Row ends the whole loop, so any elements after it in this list are not
		// rendered.
		if (!CommonUtils.isNullOrEmpty(element.name) && element.name.equals("Row") && element.childElements.size() == 0)
		  break;
										
	    if (!CommonUtils.isNullOrEmpty(element.name))
		  sb.append(spacing + '<' + element.name + '>');
						
	    if (!CommonUtils.isNullOrEmpty(element.data))
		  sb.append(element.data);
	    else
		{
		  String results = buildXMLAggregate(element.childElements, spacing + "  ");
		  if (!CommonUtils.isNullOrEmpty(results))
		    sb.append("\r\n" + results + spacing);
		}
					
	    if (!CommonUtils.isNullOrEmpty(element.name))
		  sb.append("</" + element.name + ">\r\n");
	  }

	  return sb.toString();
	}
	
	private String removePrefix(String name)
	{
	  // Only the part before the first colon is removed. Example: "ns:Invoice" becomes "Invoice".
	  if (name.indexOf(":") != -1)  
	    name = name.substring(name.indexOf(":") + 1);

	  return name;
	}

	public void setPushOnAggregate(String aggregate) { pushOnAggregate = aggregate; }
	public void setLineKey(String key) { lineKey = key; }
	public void setMaxResults(int i) { maxResults = i; }
	/**
	 * Reports whether any row reached context.pushItem during this reader's life.
	 */
	public boolean pushedResults() { return pushed; }
    public int totalCount() { return totalCount; }
}
