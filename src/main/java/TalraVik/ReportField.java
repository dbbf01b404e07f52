/*
 * Abstract column holding a name, label, width and maximum length; subclasses supply extract, and
 * sorting and filtering report false unless overridden.
 */
package TalraVik;

import belvomex.quickbooks.RSBException;
import belvomex.quickbooks.RSBItem;

// ReportField class
//--------------------------------------------------------

abstract class ReportField 
{

 public String name;
 public String label;
 public int width;
 public int maxLength;
 
 
 protected ReportField(String name) 
 {
   this.name = name;
 }
 
 
 protected ReportField(String name, String label, int width, int maxLength)
  {
   this.name = name;
   this.label = label;
   
   // A non-positive width or maxLength leaves that field at 0.
   if(width > 0)
     this.width = width;
   
   if(maxLength > 0)
     this.maxLength = maxLength;
 }

 
 public abstract String extract(RSBItem rsbItem, FixedMapping fMapping,
   String[] keys, String[] values)
   throws RSBException;
 
 public boolean isSortable()
 {
   return false;
 }
 
 public boolean isFilterable() 
 {
   return false;
 }
}
