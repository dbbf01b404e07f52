/*
 * Tracks elapsed wall-clock time since construction and reports whether it exceeds a timeout in
 * seconds, fixed or given per call.
 */
package TalraVik;

class ExpiryTimer {
	
	public ExpiryTimer(int seconds) {
		this.timeoutSeconds = seconds;
	}
	
	private long startTime = System.currentTimeMillis();
	private int timeoutSeconds;
	
	public boolean isExpired() {
		return (System.currentTimeMillis() - startTime > timeoutSeconds * 1000);
	}
	
	public boolean isExpired(int seconds) {
		return (System.currentTimeMillis() - startTime > seconds * 1000);
	}
	
}
