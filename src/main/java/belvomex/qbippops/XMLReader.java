/*
 * Parses an XML response into a TemplateElement tree mirroring every element below
 * rootPath/entityName. Each node records its tag, refName, aggregate flag and an underscore path,
 * and text is written to the node matching the current path. fireStartElement places new nodes
 * with insertElement, fireCharacters fills values with insertValue, and callers read the result
 * through getRootElements after ReadData. Errors captured in callbacks are rethrown from ReadData.
 */
package belvomex.qbippops;

import TalraVik.CommonUtils;
import TalraVik.XmlHandler;
import TalraVik.XmlParser;

import java.util.Vector;

import belvomex.quickbooks.RSBContext;
import belvomex.quickbooks.RSBException;

  public class XMLReader extends Base implements XmlHandler 
  {
  	/**
  	 * Attributes are read from this parser inside the start callback, so they belong to the
  	 * element just opened.
  	 */
  	XmlParser xmlParser3 = new XmlParser();
    private Vector rootElements = new Vector();	
	private String rootPath = "";
	private String entityName = "";
	private String currentTag = "";
	private String currentPath = "";
	private String characters = "";
	private Exception error = null;

	public XMLReader(RSBContext ctx) throws RSBException
	{
	  context = ctx;
	}
		
	public void ReadData(String rPath, String entName, String xmldoc) throws RSBException
	{
	  rootPath = rPath; 
	  entityName = entName; 
	  xmlParser3.setHandler(this);
	  xmlParser3.setValidate(false); 
	  xmlParser3.setBuildDom(false); 
	  xmlParser3.parse(xmldoc);

	  // Errors stored by callbacks are raised here. Errors that are not RSBException are wrapped
	  // with the code "xml".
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
			
		if (error == null && characters != null)
		{
		  // The accumulated text is written again after each chunk, so a value split across
		  // callbacks ends up whole in its node.
		  characters += CommonUtils.decodeBytes(ch, "utf-8");
			
		  // insertValue calls lastElement, so text seen before the first node exists is skipped.
		  if (rootElements.size() > 0)
			insertValue(rootElements, rootPath + "/" + entityName, characters);
		}
	  }
	  catch (Exception e) 
	  { 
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
	  currentPath += ("/" + removePrefix(qname));
	  xmlParser3.getAttribute("idDomain"); 
	  // refName becomes the node's schema.
	  String ref = xmlParser3.getAttribute("refName"); 
		
	  currentTag = qname;

	  // new Element
	  if (currentPath.startsWith(rootPath + "/" + entityName + "/"))
	  {
		TemplateElement te=new TemplateElement(currentTag, "", ref);
		int d = (rootPath + "/" + entityName + "/").length();
		te.isAggregate = isAggregateColumn(currentTag);
		// Example: /IntuitResponse/Invoice/Line/Amount gives path Line_Amount.
		te.path = CommonUtils.replace(currentPath.substring((d)), "/", "_");
				
		// Top-level element
		if (currentPath.equals(rootPath + "/" + entityName + "/" + currentTag))
		  rootElements.add(te);
		else
		  insertElement(rootElements, rootPath+"/" + entityName, te);
	  }
	}
	
	public void fireEndElement(String namespace, String name, String qname, boolean isEmptyElement) 
	{
	  currentPath = currentPath.substring(0, currentPath.lastIndexOf("/"));
	  
	  if (currentPath.equals("/RestResponse/Error") && qname.equals("ErrorDesc"))
		error = new RSBException("500", characters);

	  // Text is reset only at end tags, so a container's text can include text that appeared
	  // before its first child.
	  characters = "";	
	}
		
	/**
	 * Places a node by descending through the last element at each level. Equal last-slash
	 * positions mean the node is a sibling of that element; a path under that element means
	 * recurse into its children. Otherwise the node is appended at the current level.
	 */
	private void insertElement(Vector merge, String path, TemplateElement item)
	{
	  if (merge.size()>0) 
	  {
		TemplateElement e = ((TemplateElement)merge.lastElement());
			
		// The following two lines of code are checking to see how many slashes in item path to add atleast one level
		if (currentPath.lastIndexOf("/") == (path + "/" + e.name).lastIndexOf("/"))
		  merge.add(item);
		else if (currentPath.startsWith(path + "/" + e.name))
		  insertElement(e.childElements, path + "/" + e.name, item);
		else
		  merge.add(item);
	  }
	  else
	    merge.add(item);
	}
		
	/**
	 * Follows last elements downward, extending the path one level per step, until it equals
	 * currentPath, and stores the value there. Each level it passes through must be non-empty.
	 */
	private void insertValue(Vector merge, String path, String value)
	{
	  TemplateElement e = ((TemplateElement)merge.lastElement());
	  path +=  ("/" + e.name);

	  if (currentPath.equals(path))
		e.data = value; 
	  else
	    insertValue(e.childElements, path, value);
	}
		
	private String removePrefix(String name)
	{
	  if (name.indexOf(":") != -1)  
		name = name.substring(name.indexOf(":")+1);

	  return name;
	}

	/**
	 * The live vector is returned, so changes made by the caller affect this reader's tree.
	 */
	public Vector getRootElements() { return rootElements; }
  }
