package TalraVik;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.net.URLDecoder;
import java.util.Hashtable;

import belvomex.jdbc.quickbooks.ProviderQBV4V4LicenseInstaller;

/**
 * Checks the installed license for the provider and builds or verifies runtime keys. The int
 * results are status codes, and 0 means the license is valid.
 */
public class QuickBooksLicense extends LicenseBase {
  public static boolean isFreeVersion						= false;

  private static String machineKey   = "";
	/**
	 * Reused only while the file still exists, and reset to null whenever no license file is
	 * found.
	 */
	private static String cachedLicensePath					= null;
  private static final String registryKeyPath					= "SOFTWARE\\RSSBus\\RT\\RQR4V"; 

	// Fills in the 16-byte license verification key; protects it when protect is non-zero.
	static void fillKeyA(byte b[], int protect) {
		int z = 0;
		b[z++] = 0;
		b[z++] = 0;
		b[z++] = 0;
		b[z++] = 0;
		b[z++] = 0;
		b[z++] = 0;
		b[z++] = 0;
		b[z++] = 0;
		b[z++] = 0;
		b[z++] = 0;
		b[z++] = 0;
		b[z++] = 0;
		b[z++] = 0;
		b[z++] = 0;
		b[z++] = 0;
		b[z++] = 0;
		if (protect != 0) protectKey(b, (byte)82, (byte)86); 
	}

	/**
	 * checkMachineKey and checkTrial call this, so they always get the protected form of key A.
	 */
	static void fillKeyAMasked(byte b[]) {
		fillKeyA(b, 1);
	}

	// Fills in the 16-byte runtime key; protects it when protect is non-zero.
	static void fillKeyB(byte b[], int protect) {
		int z = 0;
		b[z++] = 0;
		b[z++] = 0;
		b[z++] = 0;
		b[z++] = 0;
		b[z++] = 0;
		b[z++] = 0;
		b[z++] = 0;
		b[z++] = 0;
		b[z++] = 0;
		b[z++] = 0;
		b[z++] = 0;
		b[z++] = 0;
		b[z++] = 0;
		b[z++] = 0;
		b[z++] = 0;
		b[z++] = 0;
		if (protect != 0) protectKey(b, (byte)82, (byte)86); 
	}

	static void fillKeyBMasked(byte b[]) {
		fillKeyB(b, 1);
	}

	/**
	 * Unlike fillKeyAMasked, this yields key A without protection.
	 */
	public static void GET_DTKEY(byte b[]) {
		fillKeyA(b, 0);
	}

	/**
	 * Only codes 9 and 8 have a short message; any other code gives null.
	 */
	static String getStatusMessage(int statuscode) {
		if (statuscode == 9) {
			return "<EXPIRED TRIAL KEY>";
		} else if (statuscode == 8) {
			return "<LICENSE ACTIVATION REQUIRED>";
		}
		return null;
	}

  public static String GetMachineKey()
  {
		return machineKey;
  }

	public static void checkRuntimeKey(int specialBits, Class beanClass, String license, int[] daysToExp) {
		// A trailing NUL is appended before conversion, and a null license stays null so the byte
		// overload still sees it.
		checkRuntimeKey(specialBits, beanClass, license == null ? null : getBytes(license + "\0"), daysToExp);
	}
	public static void checkRuntimeKey(int specialBits, Class beanClass, byte[] license, int[] daysToExp) {
		// The installed license is consulted only when the runtime key fails. Any error from that
		// check is rethrown carrying just its message. machineKey is taken from the first fallback
		// that succeeds and is kept afterwards.
		if (verifyKeyBytes(specialBits, beanClass, license) != 0) {
			try {
				String[] result = {""};					
        checkMachineKey(specialBits, beanClass, new int[1], result, true, daysToExp);
				if (machineKey.equals("")) machineKey = result[0];
			} catch (Exception e) {
				throw new RuntimeException(e.getMessage());
			}
		}
	}

	static int verifyKey(int specialBits, Class beanClass, String license) {
		return verifyKeyBytes(specialBits, beanClass, license == null ? null : getBytes(license + "\0"));
	}
	static int verifyKeyBytes(int specialBits, Class beanClass, byte[] license) {
		// A missing key reports 18 without running verification.
		if (license == null) return 18;
		// The buffer is one byte longer than the 16 the fill writes, so the last byte stays zero.
		byte[] k = new byte[17];
		fillKeyBMasked(k);
		return LIC_VERIFY_RTKEY(license, k, specialBits);
	}

	/**
	 * Returns null when there is no class loader or no bundled resource, and readLicense treats
	 * that as "not found" (6).
	 */
	private static Reader openLicenseResource() {		
		ClassLoader loader = ((new ProviderQBV4V4LicenseInstaller()).getClass()).getClassLoader();
		if (loader == null) {
			return null;
		}
		InputStream is = loader.getResourceAsStream("belvomex.jdbc.quickbooks.lic");
		if (is == null) {
			return null;
		}
		return (new InputStreamReader(is));
	}

	/**
	 * Derives the same path as findLicensePath but without checking that the file exists. The
	 * result is only shown in error text, and any failure gives "".
	 */
	private static String findJarLicensePath() {
		String s = "";
		try {
			Class installerClass = (new ProviderQBV4V4LicenseInstaller()).getClass();
			String cls = installerClass.getName();
			String cls_path = "/" + cls.replace('.', '/') + ".class";
			String cls_s = 	installerClass.getResource(cls_path).getFile();  
			int start = 0;
			if (cls_s.startsWith("file:")) {
				start = 5;
			}
			// "!" separates the jar file from the entry inside it. Without it, as for a plain
			// directory, the whole string is searched.
			int jarEnd = cls_s.indexOf("!");
			if (jarEnd < 0) jarEnd = cls_s.length();
			int end = cls_s.lastIndexOf("belvomex.jdbc.quickbooks.jar", jarEnd);
			if (end < 0) {
				end = cls_s.lastIndexOf("deploy.jar", cls_s.length());
			}
			if (end < 0) {
				// For classes loaded from a directory, this points at the start of the class path,
				// so the license file sits beside the package root folder.
				end = cls_s.lastIndexOf(cls_path, cls_s.length());
			}
			if (end < 0) {
				end = cls_s.length();
			}
			int index = cls_s.lastIndexOf("/", end);
			if (index >= 0) {
				java.lang.String license_path = cls_s.substring(start, index) + "/belvomex.jdbc.quickbooks.lic";
			 // Decoding turns escapes such as %20 back into characters so File can find the path.
			 // Note that it also turns '+' into a space.
			 license_path = URLDecoder.decode(license_path);
			 s = license_path;
			}
		} catch (Exception e) {
      s = "";
		}
		return s;
	}

	/**
	 * Builds the license path inside the hidden folder under user.home. Returns "" when that
	 * property is missing.
	 */
	private static String findHomeLicensePath() {
		String user_home = System.getProperty("user.home");
		String s = "";
		try {
			if (user_home != null) {
				if (!user_home.endsWith(File.separator)) user_home += File.separator;
			 user_home += ".BelvoMex" + File.separator + "belvomex.jdbc.quickbooks.lic";
			 user_home = URLDecoder.decode(user_home);
			 s = user_home;
			}
		} catch (Exception e) {
      s = "";
		}
		return s;
	}

	/**
	 * Searches the cached path, then beside the jar or package root, then the home folder. Null
	 * tells readLicense to fall back to the bundled resource. For
	 * "file:/opt/lib/belvomex.jdbc.quickbooks.jar!/belvomex/jdbc/quickbooks/ProviderQBV4V4LicenseInstaller.class"
	 * the first candidate is "/opt/lib/belvomex.jdbc.quickbooks.lic".
	 */
	private static String findLicensePath() {
		if ((cachedLicensePath != null) && (new File(cachedLicensePath)).exists()) {
			return cachedLicensePath;
		}

		Class installerClass = (new ProviderQBV4V4LicenseInstaller()).getClass();
		String cls = installerClass.getName();
		String cls_path = "/" + cls.replace('.', '/') + ".class";
		URL u = installerClass.getResource(cls_path);
		if (u == null) {
			cachedLicensePath = null;
			return null;
		}
		String cls_s = u.getFile();
		
		int start = 0;
		if (cls_s.startsWith("file:")) {
			start = 5;
		}
		int jarEnd = cls_s.indexOf("!");
		if (jarEnd < 0) jarEnd = cls_s.length();
		int end = cls_s.lastIndexOf("belvomex.jdbc.quickbooks.jar", jarEnd);
		if (end < 0) {
			end = cls_s.lastIndexOf("deploy.jar", cls_s.length());
		}
		if (end < 0) {
			end = cls_s.lastIndexOf(cls_path, cls_s.length());
		}
		if (end < 0) {
			end = cls_s.length();
		}
		int index = cls_s.lastIndexOf("/", end);
		if (index < 0) {
			cachedLicensePath = null;
			return null;
		}

		String license_path = cls_s.substring(start, index) + "/belvomex.jdbc.quickbooks.lic";
		license_path = URLDecoder.decode(license_path);
		File f = new File(license_path);
		if (f.exists()) {
			cachedLicensePath = f.getAbsolutePath();
			return cachedLicensePath;
		}
		
		String user_home = System.getProperty("user.home");
		if (user_home != null) {
			if (!user_home.endsWith(File.separator)) user_home += File.separator;
			license_path = user_home + ".BelvoMex" + File.separator + "belvomex.jdbc.quickbooks.lic";
			license_path = URLDecoder.decode(license_path);
			f = new File(license_path);
			if (f.exists()) {				
				cachedLicensePath = f.getAbsolutePath();
				return cachedLicensePath;
			}
		}
		
		cachedLicensePath = null;
		return null;
	}
	
  /**
   * Strips any of the given chars from both ends, e.g. "\"@\"" gives "@". Returns s itself when
   * nothing was removed.
   */
  private static String trimChars(String s, String chars) {
		char[] c = s.toCharArray();
		int start = 0;
		int end = c.length;
		
		while (start < end && chars.indexOf(c[start]) > -1) {
			start++;		
		}
	
		while (start < end && chars.indexOf(c[end-1]) > -1) {
			end--;		
		}
		
		if (start <= 0 && end >= c.length) return s;
		return s.substring(start, end);
  }
  
	/**
	 * Looks for the line "[HKEY_LOCAL_MACHINE\<path>]" and collects name=value lines until a blank
	 * line. Returns 0 when valid, 6 not found, 7 invalid, 10 wrong class, 8 missing or mismatched
	 * machine signature, and otherwise the expiration check result.
	 */
	private static int readLicense(String path, byte[] k, String[] hd, byte[][] license) throws IOException {
    byte[] node_id = new byte[20];
    node_id[0] = '*';
    node_id[1] = 0;
		
		Reader in = null;
		// The path argument only selects the section; the file is located afresh on every call.
		String license_path = findLicensePath();
		if (license_path == null) {
			in = openLicenseResource();			
		} else {
			in = new FileReader(license_path);
		}
		if (in == null) return 6; // license key not found
		
		Hashtable table = new Hashtable();
    BufferedReader reader = new BufferedReader(in);

		try {
			String line = null;
			String search = "[HKEY_LOCAL_MACHINE\\" + path + "]";
			while ((line = reader.readLine()) != null) {
				if (line.equals(search)) {
					break;
				}
			}

			if (line == null) return 6; // license key not found
			
			// Read in all values as a hashtable
			String v, k1, v1;
			String chars = "\"";
			while ((line = reader.readLine()) != null) {
				// A blank line ends the section, so later sections are never read.
				if (line.length() == 0) break;
				int index = line.indexOf("=");
				v = line.substring(0, index);
				v1 = line.substring(index + 1);
				k1 = trimChars(v, chars);
				v1 = trimChars(v1, chars);
				// A repeated name overwrites the earlier value.
				table.put(k1, v1);
			}		
		} finally {
			reader.close();
		}

		if (!table.containsKey("@")) return 6; // license key not found
		
		// Parse the license key from the dictionary
		hd[0] = (String) table.get("@");
		license[0] = getBytes(hd[0] + "\0");
		decodeLicenseKey(license[0], 0);
		// Byte 5 of the decoded key holds its class, and bytes 6 and 7 hold a two-digit control
		// number.
		if (license[0][0] == 0) return 7; // invalid license key
		if (!LIC_CLASS_VALID(license[0][5])) return 10; // license key not valid

		// keys that need no activation are matched against the '*' entry
		if (LIC_CLASS_NOACTIVATION(license[0][5])) {
      node_id[0] = '*';
      node_id[1] = 0;
		} else {
      // fetch this machine's node id
			node_id = getBytes(LIC_GETNODEID());
		}
					
		// Verify the machine key
		String company = null;
		String node_id_val = null;
		byte[] sig;
		try{
			// The first 8 bytes of the node id name the entry that holds the signature. Any id
			// starting with '*' uses the "*" entry, and a missing entry gives 8.
			company = getString(node_id, 0, 8);
			if (company.charAt(0) == '*') {
				company = "*";
			}
			if (table != null) node_id_val = (String) table.get(company);
			if (node_id_val == null) return 8;
			sig = getBytes(node_id_val + "\0");
		} catch (Exception e) {
			return 8; 
		}
		
		int retval = -1;
		// '*' keys are verified without a node id, so their signature is not tied to this machine.
		if (node_id[0] == '*') {
			retval = LIC_VERSIG(license[0], null, sig, k);
		} else {
			retval = LIC_VERSIG(license[0], node_id, sig, k);
		}
		if (retval != 0) return 8; // machine key not valid 

		return LIC_CHECK_EXPIRATION(license[0]);
	}

	/**
	 * Single-control keys must name the requested control; otherwise the key under subkey path\req
	 * is tried. A 5 from that lookup reports the parent's result instead, a subkey key that is not
	 * single-control gives 10, and one for another control gives 11.
	 */
	private static int checkLicenseControl(String path, byte[] k, int req, String[] hd, byte[][] license) throws IOException {
		int retval = readLicense(path, k, hd, license);
		if (retval != 0) return retval;
		if (license[0] == null) return retval;
		  
		// if the key is not bound to a single control, just return
		if (!LIC_CLASS_SINGLECONTROL(license[0][5])) return retval;

		// if the key is authorized for this control, just return
		int req_contol = 10 * (license[0][6]-'0') + license[0][7]-'0';
		if (req == req_contol) return 0;
		
		// look up a key stored under this control's own subkey
		int retval_parent = retval;
		String search_control = path + "\\" + req;
		retval = readLicense(search_control, k, hd, license);
		if (retval != 0) { 
			if (retval == 5) {
				// use parent key error info
				return retval_parent; 
			}
			else { 
				// specific control lookup failed
				return retval; 
			}
		} else {
			if (!LIC_CLASS_SINGLECONTROL(license[0][5])) {
				return 10;
			}
			// success is returned only if the key's control matches the requested control
			req_contol = 10 * (license[0][6]-'0') + license[0][7]-'0';
			if (req == req_contol) return 0;
			else return 11;
	  }
	}

	/* 
	 * Checks the installed license for the given control and returns a runtime key
	 * for embeddable licenses, otherwise null.
	 * Throws a RuntimeException if no valid license is found.
	*/ 
	public static String checkMachineKey(int control, Class beanClass, int[] keystatus) throws Exception {
		return checkMachineKey(control, beanClass, keystatus, new String[1], true, new int[1]);
	}
	
	/**
	 * Checks the installed license for the given control and throws a RuntimeException
	 * describing the problem if no valid license is found.
	 * If returnRuntimeKey is false, returns the license key, or a notice with the days
	 * left on an expiring trial; otherwise returns a runtime key for embeddable
	 * licenses, or null.
	 */
	public static String checkMachineKey(int control, Class beanClass, int[] keystatus, String[] hd, boolean returnRuntimeKey, int[] daysToExp) throws Exception {
		String errmsg = "QuickBooks Data Provider V4";
		if (beanClass != null) errmsg += " (" + beanClass.getName() + " bean)";
		errmsg += ". ";
		
		String path = registryKeyPath;
		byte[] k = new byte[16];
		fillKeyAMasked(k);
		daysToExp[0] = -1;
		byte[][] license = new byte[1][];
	  
		keystatus[0] = checkLicenseControl(path, k, control, hd, license);
		
	  // An expiring key that has not been activated is accepted when the App Engine URLFetchService is available.
	  if (keystatus[0] == 8 && LIC_CLASS_EXPIRING(license[0][5])) 
	  {
	    try 
	    {
	      Class<?> urlFetchService = Class.forName("com.google.appengine.api.urlfetch.URLFetchService");
	      if (urlFetchService != null) {
	        keystatus[0] = 0;
	      }
	    } 
	    catch (Exception ex) 
	    {
	      // ignore, probably not running on AppEngine
	    }
	  }
	  
		if (keystatus[0] != 0) {
			String s = null;
			switch (keystatus[0]) {
				case 8:
					s = errmsg + "This system contains a license for QuickBooks Data Provider V4 that has been installed but not activated.  You must run setup in order to activate the license on this system";
					break;
				case 9:
					s = errmsg + "This system contains a trial license for QuickBooks Data Provider V4 that has expired.  Please visit www.vendor.example or email support@vendor.example for information on purchasing a license or extending your trial";
					break;
				default:
					// There is no license or invalid license
					String f1 = findJarLicensePath();
					String f2 = findHomeLicensePath();
					s = errmsg + "Could not find a valid license for using QuickBooks Data Provider V4 on this system.  To obtain a trial license, please visit www.vendor.example or email support@vendor.example.";
					if (!f1.equals("") || !f2.equals("")) {
						s = s + " If you beleive you already have a license, please check the following path(s): " + f1 + (f2.equals("") ? "." : ", " + f2 + ".");
					}
					break;
			};
			// The code letter is 'A' plus the status, e.g. 6 gives 'G', 8 gives 'I' and 9 gives
			// 'J'.
			char ch = (char)('A'+keystatus[0]);
			String node_id = LIC_GETNODEID();
			throw new RuntimeException(s + " [code: " + ch + ", nodeid: " + node_id + "].");   
		}
		
		// daysToExp stays -1 on any failure, because the exception above is thrown first.
		daysToExp[0] = LIC_DAYS_TO_EXPIRATION(license[0]);
		if (!returnRuntimeKey) {
			if (LIC_CLASS_EXPIRING(license[0][5])) {
				return "EXPIRING TRIAL [" + LIC_DAYS_TO_EXPIRATION(license[0]) + " DAYS LEFT]";
			}
			return hd[0];
		}
		 
		// A runtime key is produced only for embeddable licenses that do not expire; every other
		// license gets null.
		if (LIC_CLASS_EXPIRING(license[0][5])) return null;
		if (!LIC_CLASS_EMBEDDABLE(license[0][5])) return null;
		byte[] r = new byte[16];
		fillKeyBMasked(r);
		byte[] bytes = new byte[129];
		// The key text is padded with spaces and NUL-terminated, and only the first 128 of the 129
		// output bytes are returned.
		LIC_MAKE_RTKEY(bytes, getBytes(hd[0] + "                                           \0"), r);
		return getString(bytes, 0, 128);
	}

	/**
	 * The status is ignored: this returns true whenever a decoded key has the expiring class, even
	 * if the check failed. The length test guards short arrays.
	 */
	public static boolean checkTrial(int control) throws IOException {		
		String path = registryKeyPath;
		byte[] k = new byte[16];
		fillKeyAMasked(k);
		byte[][] license = new byte[1][];
		checkLicenseControl(path, k, control, new String[1], license);
		 
		if ((license[0] != null) && (license[0].length > 5) && (LIC_CLASS_EXPIRING(license[0][5]))) {
			return true;
		}
		
		return false;
	}

}
