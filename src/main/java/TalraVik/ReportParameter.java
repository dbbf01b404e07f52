/*
 * Parameter bean whose cleared flag follows the value: setValue marks it cleared when the value is
 * blank, and setCleared(true) empties the value.
 */
package TalraVik;

public class ReportParameter extends ItemBase
{

// Members
//--------------------------------------------------------

 private String name;
 private String key;
 private String value;
 private String label;
 private boolean cleared;
 private String description;


// Constructors
//--------------------------------------------------------
 
public ReportParameter()
 {
 }
  
 
public ReportParameter(String key, String value)
 {
   // Goes through setValue so cleared is computed for the initial value too.
   setKey(key);
   setValue(value);
 }
 

// Getters and setters
//--------------------------------------------------------

public String getName()
 {
   return name;
 }

public void setName(String name) 
 {
   this.name = name;
 }
  

public String getKey()
 {
   return key;
 }
 

public void setKey(String key) 
 {
   this.key = key;
 }
 

public String getValue() 
 {
   return value;
 }
  

public void setValue(String value) 
 {
   this.value = value;
   // Every later setValue recomputes cleared, overriding an earlier setCleared call.
   cleared = CommonUtils.isBlank(value);
 }
 
 
public String getLabel() 
 {
   return label;
 }
  

void setLabel(String label) 
 {
   this.label = label;
 }
 
 
public boolean isCleared() 
 {
   return cleared;
 }
  

public void setCleared(boolean cleared) 
 {
   this.cleared = cleared;
   
   // Clearing forces the value to "", but setCleared(false) leaves the value as it was, even when
   // blank.
   if(cleared) 
     value = "";
 }  


public String getDescription() 
 {
   return description;
 }
  

public void setDescription(String description) 
 {
   this.description = description;
 }
 
 
// Overrides
//--------------------------------------------------------

@Override
public Object clone()
   throws CloneNotSupportedException
 {
   return super.clone();
 }

}
