/*
 * Finds the newest qbXML version reported by the connected QuickBooks by sending a fixed host
 * query through qbGet with itself as the callback. fireItem only gathers the returned items, and
 * getLatestQBXMLVersion then reads the first one.
 */
package belvomex.quickbooksadoops;

import java.util.Vector;

import belvomex.quickbooks.RSBCallback;
import belvomex.quickbooks.RSBContext;
import belvomex.quickbooks.RSBException;
import belvomex.quickbooks.RSBItem;

public class DesktopExtraActions implements RSBCallback
{

   private Vector collectedItems = new Vector();

   public String getLatestQBXMLVersion(RSBContext context, RSBItem item) throws RSBException
   {
      item.getAttr("maxresults");
      item.setAttr("maxresults", "");
      String rawxml = "<?xml version=\"1.0\" ?><?qbxml version=\"6.0\"?><QBXML><QBXMLMsgsRq onError=\"stopOnError\"><HostQueryRq/></QBXMLMsgsRq></QBXML>";
      // The caller's rawxml and objecttype are saved so the same item can carry the host query and
      // then be handed back with its original request settings.
      String oldXml = item.getAttr("rawxml");
      String oldObjectType = item.getAttr("objecttype");
      item.setAttr("rawxml", rawxml);
      item.setAttr("objecttype", "List");
      context.call("qbGet", item, this);
      item.setAttr("rawxml", oldXml);
      item.setAttr("objecttype", oldObjectType);
      if (collectedItems.size() > 0)
      {
         RSBItem item2 = (RSBItem) collectedItems.get(0);
         // Of the supported version entries on the first returned item, the one at position count
         // minus one is returned; with no items or no entries the result falls back to "8.0".
         int posl = item2.getAttrCount("qb:supportedqbxmlversion");
         if (posl > 0)
         {
            return item2.getAttr("qb:supportedqbxmlversion", posl - 1);
         }

      }
      return "8.0";
   }

   public void fireItem(RSBItem item) throws RSBException
   {
      collectedItems.add(item);
   }
}
