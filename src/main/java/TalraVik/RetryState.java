/*
 * Holder of an attempt count and a done flag that starts false; callers update both fields
 * directly.
 */
package TalraVik;

// RetryState class
//--------------------------------------------------------

class RetryState
{

 int attempts;
 boolean done = false;


 // Constructor 
 //-------------------------------------------------------
 RetryState(int attempts) 
 {
   this.attempts = attempts;
 }
 
}
