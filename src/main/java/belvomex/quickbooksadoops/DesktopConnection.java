package belvomex.quickbooksadoops;

import TalraVik.RandomUtil;
import TalraVik.IniSection;
import TalraVik.CommonUtils;
import TalraVik.QbException;
import TalraVik.StringUtil;
import TalraVik.IniFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import belvomex.quickbooks.RSBContext;
import belvomex.quickbooks.RSBException;
import belvomex.quickbooks.RSBItem;
import belvomex.quickbooks.RSBLanguageService;

/**
 *
 * Utilities for establishing connections to QuickBooks Desktop
 *
 */
public class DesktopConnection {
  /**
   * Builds the connection string and stores it, along with other connection options, on the item.
   * This code will launch Remote Connector if that is being used.
   *
   * @param context     The RSBContext we're running in
   * @param item        The item that we're executing
   * @throws RSBException
   */
  public static void setupConnection(RSBContext context, RSBItem item)
      throws RSBException {
    // Build the connection string
    RSBItem connection = ((RSBLanguageService) context.getService("language.service")).getItem("_connection");
    // The returned value is not used; the schema setting does not change how this method builds
    // the connection string.
    connection.getProperty("schema");
    String connectionStr = "";

    // A URL and a company file cannot both be set: with a URL the Remote Connector chooses the
    // company file.
    if (!CommonUtils.isEmpty(connection.getProperty("url")) && !CommonUtils.isEmpty(connection.getProperty("companyfile"))) {
      throw new QbException("You may specify only a URL or a company file. " +
        "If you are using the RemoteConnector, the Company File parameter will be ignored. " +
        "Set the company file in the Remote Connector.");
    }

    // Auto-start only applies when no URL is given. The flag is matched case-insensitively, so
    // "TRUE" counts but "yes" or "1" do not.
    if ( CommonUtils.isEmpty(connection.getProperty("url")) &&
      !CommonUtils.isEmpty(connection.getProperty("autostartremoteconnector")) && connection.getProperty("autostartremoteconnector").toLowerCase().equals("true")) {
      //Special Remote Connector behavior.
      connectionStr = connectionStr + getAutoStartRemoteConnectorConnectionString(connection);
    } else {
      if (!CommonUtils.isEmpty(connection.getProperty("url"))) {
        connectionStr = connectionStr + "URL=\"" + connection.getProperty("url") + "\" ";
      }

      if (!CommonUtils.isEmpty(connection.getProperty("user"))) {// Basic Go Desktop case
        connectionStr = connectionStr + "User=\"" + connection.getProperty("user") + "\" ";
      }
      if (!CommonUtils.isEmpty(connection.getProperty("password"))) {// Basic Go Desktop case
        connectionStr = connectionStr + "Password=\"" + connection.getProperty("password") + "\" ";
      }
      if (!CommonUtils.isEmpty(connection.getProperty("applicationname"))) {// Basic Go Desktop case
        connectionStr = connectionStr + "ApplicationName=\"" + connection.getProperty("applicationname") + "\" ";
      }

      if (!CommonUtils.isEmpty(connection.getProperty("companyfile"))) {// Basic Go Desktop case
        connectionStr = connectionStr + "CompanyFile=\"" + connection.getProperty("companyfile") + "\" ";
      }
    }

    // This check runs after the connection string is built. It rejects OAuth or company-id
    // settings only when neither a URL nor a company file is set.
    if (CommonUtils.isEmpty(connection.getProperty("url")) && CommonUtils.isEmpty(connection.getProperty("companyfile")) &&
      (!CommonUtils.isEmpty(connection.getProperty("oauthclientid")) || !CommonUtils.isEmpty(connection.getProperty("oauthclientsecret")) ||
       !CommonUtils.isEmpty(connection.getProperty("oauthaccesstoken")) || !CommonUtils.isEmpty(connection.getProperty("oauthaccesstokensecret")) ||
       !CommonUtils.isEmpty(connection.getProperty("companyid")))
    ) {
      throw new QbException("Please set the Schema connection property to Online to make a connection to " +
        "QuickBooks Online Edition.");
    }

    if (!CommonUtils.isEmpty(connection.getProperty("timeout"))) {
      connectionStr = connectionStr + "Timeout=\"" + connection.getProperty("timeout") + "\" ";
    }

    if (!CommonUtils.isEmpty(connection.getProperty("delayafterclose"))) {
      connectionStr = connectionStr + "DelayAfterClose=\"" + connection.getProperty("delayafterclose") + "\" ";
    }

    if (!CommonUtils.isEmpty(connection.getProperty("firewallhost"))) {
      connectionStr = connectionStr + "FirewallHost=\"" + connection.getProperty("firewallhost") + "\" ";
    }

    if (!CommonUtils.isEmpty(connection.getProperty("firewallpassword"))) {
      connectionStr = connectionStr + "FirewallPassword=\"" + connection.getProperty("firewallpassword") + "\" ";
    }

    if (!CommonUtils.isEmpty(connection.getProperty("firewallport"))) {
      connectionStr = connectionStr + "FirewallPort=\"" + connection.getProperty("firewallport") + "\" ";
    }

    // Only TUNNEL, SOCKS4 and SOCKS5 are mapped, to 1, 2 and 3. Any other value adds nothing to
    // the string and raises no error.
    if (!CommonUtils.isEmpty(connection.getProperty("firewalltype"))) {
      String firewallType = connection.getProperty("firewalltype").toUpperCase();
      if (firewallType.equals("TUNNEL")) {
        connectionStr = connectionStr + "FirewallType=\"1\" ";
      } else if (firewallType.equals("SOCKS4")) {
        connectionStr = connectionStr + "FirewallType=\"2\" ";
      } else if (firewallType.equals("SOCKS5")) {
        connectionStr = connectionStr + "FirewallType=\"3\" ";
      }
    }

    if (!CommonUtils.isEmpty(connection.getProperty("firewalluser"))) {
      connectionStr = connectionStr + "FirewallUser=\"" + connection.getProperty("firewalluser") + "\" ";
    }

    if (!CommonUtils.isEmpty(connection.getProperty("proxyauthorization"))) {
      String proxyAuthorization = connection.getProperty("proxyauthorization").toUpperCase();

      // Only the four listed names are mapped, and no value produces 2. Any other value is
      // ignored.
      if (proxyAuthorization.equals("BASIC")) {
        connectionStr = connectionStr + "ProxyAuthorization=\"0\" ";
      } else if (proxyAuthorization.equals("DIGEST")) {
        connectionStr = connectionStr + "ProxyAuthorization=\"1\" ";
      } else if (proxyAuthorization.equals("NONE")) {
        connectionStr = connectionStr + "ProxyAuthorization=\"3\" ";
      } else if (proxyAuthorization.equals("NTLM")) {
        connectionStr = connectionStr + "ProxyAuthorization=\"4\" ";
      }
    }

    if (!CommonUtils.isEmpty(connection.getProperty("proxypassword"))) {
      connectionStr = connectionStr + "ProxyPassword=\"" + connection.getProperty("proxypassword") + "\" ";
    }

    if (!CommonUtils.isEmpty(connection.getProperty("proxyport"))) {
      connectionStr = connectionStr + "ProxyPort=\"" + connection.getProperty("proxyport") + "\" ";
    }

    if (!CommonUtils.isEmpty(connection.getProperty("proxyssl"))) {
      String proxyssl = connection.getProperty("proxyssl").toUpperCase();

      // AUTO, ALWAYS, NEVER and TUNNEL map to 0 through 3. Any other value is ignored.
      if (proxyssl.equals("AUTO")) {
        connectionStr = connectionStr + "ProxySSL=\"0\" ";
      } else if (proxyssl.equals("ALWAYS")) {
        connectionStr = connectionStr + "ProxySSL=\"1\" ";
      } else if (proxyssl.equals("NEVER")) {
        connectionStr = connectionStr + "ProxySSL=\"2\" ";
      } else if (proxyssl.equals("TUNNEL")) {
        connectionStr = connectionStr + "ProxySSL=\"3\" ";
      }
    }

    if (!CommonUtils.isEmpty(connection.getProperty("proxyserver"))) {
      connectionStr = connectionStr + "ProxyServer=\"" + connection.getProperty("proxyserver") + "\" ";
    }

    if (!CommonUtils.isEmpty(connection.getProperty("proxyuser"))) {
      connectionStr = connectionStr + "ProxyUser=\"" + connection.getProperty("proxyuser") + "\" ";
    }

    // Set the connection on the item
    item.setAttr("conn", connectionStr);

    if (!CommonUtils.isEmpty(connection.getProperty("sslacceptservercert"))) {
      item.setAttr("SSLServerCert", connection.getProperty("sslacceptservercert"));
    }

    // Used when the connection does not set a page size; the value is passed on as text without
    // checking.
    String pageSize = "500"; // Default page size
    if (!CommonUtils.isEmpty(connection.getProperty("pagesize"))) {
      pageSize = connection.getProperty("pagesize");
    }
    item.setAttr("pagesize", pageSize);

    // Set the verbosity on the item for future reference
    int verbosity = 1;
    if (!CommonUtils.isEmpty(connection.getProperty("verbosity"))) {
      verbosity = CommonUtils.toInt(connection.getProperty("verbosity"));
    }
    item.setAttr("Verbosity", verbosity + "");

    // Set the logfile on the item for future reference
    if (!CommonUtils.isEmpty(connection.getProperty("logfile")) && verbosity > 1) {
      item.setAttr("Logfile", connection.getProperty("logfile"));
    }

    // Set the timeout on the item for future reference
    if (!CommonUtils.isEmpty(connection.getProperty("Timeout"))) {
      item.setAttr("timeout", connection.getProperty("Timeout"));
    }

    // The connection-level default is used only when the item sets neither this option nor an id.
    if (!CommonUtils.isEmpty(connection.getProperty("IncludeLineItems")) && CommonUtils.isEmpty(item.getAttr("includelineitems")) &&
        CommonUtils.isEmpty(item.getAttr("id"))) {
      // Only applied when the item sets neither this option nor an id
      item.setAttr("includelineitems", connection.getProperty("IncludeLineItems").toLowerCase());
    }

    if (!CommonUtils.isEmpty(connection.getProperty("IncludeLinkedTxns")) && CommonUtils.isEmpty(item.getAttr("includelinkedtxns")) &&
        CommonUtils.isEmpty(item.getAttr("id"))) {
      // Only applied when the item sets neither this option nor an id
      item.setAttr("includelinkedtxns", connection.getProperty("IncludeLinkedTxns").toLowerCase());
    }

    if (!CommonUtils.isEmpty(connection.getProperty("WriteToFile"))){
      item.setAttr("writetofile", connection.getProperty("WriteToFile"));
    }
    if (!CommonUtils.isEmpty(connection.getProperty("RecordToFile"))){
      item.setAttr("recordtofile", connection.getProperty("RecordToFile"));
    }
  }

  /**
   * Gets or sets the QBXMLVersion to use when performing actions
   *
   * @param context     The RSBContext we're running in
   * @param item        The item that we're being executed
   * @throws RSBException
   */
  public static void getQBXMLVersion(RSBContext context, RSBItem item) throws RSBException {
    // Grab from connection properties if possible
    RSBItem connection = ((RSBLanguageService) context.getService("language.service")).getItem("_connection");
    String version = connection.getProperty("qbxmlversion");

    // An empty version or "QBDEFAULT" means use the latest version QuickBooks reports. The result
    // is cached in _temp_qbxmlversion, so QuickBooks is queried once per cached connection.
    if(CommonUtils.isEmpty(version) || version.toUpperCase().equals("QBDEFAULT")) {
      // Query the latest QBXML version from QB if a cached version wasn't found
      if(CommonUtils.isEmpty(connection.getProperty("_temp_qbxmlversion"))) {
        connection.setProperty("_temp_qbxmlversion", (new DesktopExtraActions()).getLatestQBXMLVersion(context, item));
      }
      item.setAttr("qbxmlversion", connection.getProperty("_temp_qbxmlversion"));
    } else {
      item.setAttr("qbxmlversion", connection.getProperty("qbxmlversion"));
    }
  }

  /**
   * Gets the connectionobject from the context.
   *
   * @param context     The RSBContext where the item is being executed
   * @return            A hashcode
   * @throws belvomex.quickbooks.RSBException
   */
  public static String getConnectionHashcode(RSBContext context) throws RSBException {
    return ((RSBLanguageService) context.getService("language.service")).getItem("_connection").getProperty("connectionobject");
  }

  /**
   * Gets the pseudo columns from the context (if set) and adds them to the item.
   *
   * @param item          The item to add the pseudo columns to
   * @param context       The context from where the item is being executed
   * @throws RSBException
   */
  public static void getPseudoColumns(RSBItem item, RSBContext context) throws RSBException {
    // Each option name with a non-empty input is copied onto the item; empty inputs leave any
    // existing attribute unchanged.
    for(int i = 0; i < DesktopCore.optionNames.length; i++) {
      String name = DesktopCore.optionNames[i];
      if(!CommonUtils.isEmpty(context.getInput(name))) {
        item.setAttr(name, context.getInput(name));
      }
    }
  }

  //------------------------------------ Basic RemoteConnector Code ---------------------------------------------

  private static String getAutoStartRemoteConnectorConnectionString(RSBItem connection) throws belvomex.quickbooks.RSBException {
    String connStr = "";
    String remoteConnectorLocation = findRemoteConnector(connection.getProperty("remoteconnectorlocation"));
    // If no connector executable is found, this returns "" and the connection string gets no URL.
    if(remoteConnectorLocation == null || !(new File(remoteConnectorLocation)).exists()) return connStr;
    // The ini file sits next to the executable. For example, C:\RC\RemoteConnectorService.exe
    // gives C:\RC\RemoteConnectorService.ini. A trailing executable extension is matched in any
    // case.
    String iniFile = remoteConnectorLocation.toLowerCase().endsWith(".exe") ? remoteConnectorLocation.substring(0, remoteConnectorLocation.length() - 4) + ".ini" : remoteConnectorLocation.replace(".exe", ".ini");
    IniFile ini = null;
    if(iniFile != null && iniFile.length() > 0 && (new File(iniFile).exists())) {
      ini = new IniFile(iniFile);
    } else {
      ini = new IniFile();
    }

    String port = connection.getProperty("port"), user = connection.getProperty("user"), password = connection.getProperty("password"), companyFile = connection.getProperty("companyfile"), appName = connection.getProperty("applicationname");
    IniSection opt = null, usr = null;
    // If a user is configured, only a section with that name (any case) is selected. Otherwise the
    // first non-options section is taken, because usr != null then switches to the name-matching
    // branch.
    for(int i = 0; i < ini.sections.size(); i++) {
      IniSection section = (IniSection)ini.sections.get(i);

      if(section.name.toLowerCase().equals("options")) {
        opt = section;
      } else {
        if((user != null && user.length() != 0) || usr != null) {
          if(user != null && section.name.toLowerCase().equals(user.toLowerCase())) {
            usr = section;
          }
        } else {
          usr = section;
        }
      }
    }

    boolean needsWrite = false;
    if(opt == null) {
      //Add a new section
      needsWrite = true;
      opt = new IniSection();
      opt.name = "options";
      if(port != null) opt.values.put("port", port);
      ini.sections.add(opt);
    } else {
      // A port that differs from the ini forces a rewrite, and the connector is then restarted
      // rather than started.
      if(!CommonUtils.isEmpty(port) && !port.equals(opt.values.get("port"))) {
        needsWrite = true;
        opt.values.put("port", port);
      }
    }
    // If neither the ini nor the connection gives a port, 2080 is used in the URL. It is only
    // saved to the file if a rewrite happens anyway.
    if(CommonUtils.isEmpty((String)opt.values.get("port"))) {
      //Set the default port
      opt.values.put("port", "2080");
    }

    if(usr == null) {
      //Add a new section
      needsWrite = true;
      // A new section gets default values for anything unset. A random 10-character password is
      // generated, encoded and stored in the ini.
      if(user == null || user.length() == 0)  user = "belvomex";
      if(password == null || password.length() == 0) password = StringUtil.encodeBase64(1, RandomUtil.generate(10));
      if(appName == null || appName.length() == 0) appName = "BelvoMex QuickBooks Connector";

      usr = new IniSection();
      usr.name = user;
      usr.values.put("password", password);
      usr.values.put("appname", appName);
      if(companyFile != null && companyFile.length() > 0) {
        usr.values.put("companyfile", companyFile);
      }
      ini.sections.add(usr);
    } else {
      //Update the existing section
      if(!CommonUtils.isEmpty(password) && !password.equals(usr.values.get("password"))) {
        needsWrite = true;
        usr.values.put("password", password);
      }
      if(!CommonUtils.isEmpty(appName) && !appName.equals(usr.values.get("appname"))) {
        needsWrite = true;
        usr.values.put("appname", appName);
      }
      String val = (String)usr.values.get("companyfile");
      // This makes the ini's company file match the connection property, which also clears it when
      // the property is empty.
      if((CommonUtils.isEmpty(companyFile) && !CommonUtils.isEmpty(val)) || (companyFile != null && !companyFile.equals(val))) {
        needsWrite = true;
        usr.values.put("companyfile", companyFile);
      }
    }

    // The options section is always written first, then every other section. The whole file is
    // rewritten, not patched.
    if(needsWrite) {
      FileOutputStream fos = null;
      try {
        fos = new FileOutputStream(iniFile);
        writeSection(fos, opt);
        for(int i = 0; i < ini.sections.size(); i++) {
          IniSection section = (IniSection)ini.sections.get(i);
          if(!section.name.toLowerCase().equals("options")) {
            writeSection(fos, section);
          }
        }
      } catch (Exception e) {
        throw new QbException(e);
      } finally {
        if(fos != null) {
          try{ fos.close(); }catch(IOException e) { throw new QbException(e); }
        }
      }
      // "-restart" makes the connector pick up the rewritten ini; when nothing changed, "-start"
      // is enough.
      runConnector(remoteConnectorLocation, "-restart");
    } else {
      runConnector(remoteConnectorLocation, "-start");
    }

    // These values are read back from the ini sections, so the URL and credentials always match
    // what the connector was given. Single quotes are used here, while setupConnection uses double
    // quotes.
    connStr = connStr + "URL='http://localhost:" + opt.values.get("port") + "' ";
    connStr = connStr + "User='" + usr.name + "' ";
    connStr = connStr + "Password='" + usr.values.get("password") + "' ";
    connStr = connStr + "ApplicationName='" + usr.values.get("appname") + "' ";
    if(usr.values.get("companyfile") != null && ((String)usr.values.get("companyfile")).length() > 0) {
      connStr = connStr + "CompanyFile='" + usr.values.get("companyfile") + "' ";
    }
    return connStr;
  }

  private static void runConnector(String rc, String param) throws belvomex.quickbooks.RSBException {
    String[] cmda = getJavaCmdArray("\"" + rc + "\"", param);
    try {
      final Process pr = Runtime.getRuntime().exec(cmda);
      // This blocks until the connector process exits; its exit code is not checked.
      pr.waitFor();
    } catch(Exception e) {
      throw new QbException(e);
    }
  }

  /**
   * Splits both strings into one argument list. Spaces separate arguments outside quotes, and
   * quoted text becomes a single argument. For example, "C:\RC\x.exe" and "-start" give
   * {C:\RC\x.exe, -start}. The quote state carries over from the first string into the second.
   */
  private static String[] getJavaCmdArray(String cmd1, String cmd2) {
    Vector parts = new Vector();
    int state = 0;
    for(int i = 0; i < 2; i++) {
      String cmd = (i == 0 ? cmd1 : cmd2);
      String item = "";

      for(int j =0; j < cmd.length(); j++) {
        char c = cmd.charAt(j);
        if(c == ' ' && state == 0) {
          if(item.length() > 0) {
            parts.add(item);
            item = "";
          }
        } else if(c == '"' && state == 1) {
          // A closing quote always ends the argument, so "" yields an empty argument.
          parts.add(item);
          item = "";
          state = 0;
        } else if(c == '"' && state == 0) {
          state = 1;
        } else if(c == ' ') {
          // Spaces inside quotes are kept
          item += c;
        } else {
          item += c;
        }
      }
      if(item.length() > 0) {
        parts.add(item);
        item = "";
      }
    }
    String[] cmda = new String[parts.size()];
    cmda = (String[])parts.toArray(cmda);
    return cmda;
  }

  private static void writeSection(FileOutputStream fos, IniSection section) throws belvomex.quickbooks.RSBException {
    try{
      fos.write(StringUtil.toBytes("\r\n[" + section.name + "]\r\n"));
      Enumeration e = section.values.keys();
      while(e.hasMoreElements()) {
        String key = (String)e.nextElement();
        fos.write(StringUtil.toBytes(key + "=" + section.values.get(key) + "\r\n"));
      }
    } catch (Exception e) {
      throw new QbException(e);
    }
  }

  private static String findRemoteConnector(String name, String dir) {
    String fullPath = findFullPath(name, dir);
    if(fullPath == null || fullPath.length() <= 0) {
      // The second search looks in the QuickBooksRemoteConnector subfolder. With an empty location
      // this becomes "\QuickBooksRemoteConnector", relative to the current drive root.
      fullPath = findFullPath(name, dir + "\\QuickBooksRemoteConnector");
      if(fullPath == null || fullPath.length() <= 0) {
        fullPath = null;
      }
    }
    return fullPath;
  }

  /**
   * We will search through the directory and return the full path of the first file which matches this name.
   * Our name may not be the full name, but a relevant suffix. File names are compared in lower case.
   * @param name  The file name or suffix to look for
   * @param dir   The directory to search
   * @return      The full path of the matching file, or null if none was found
   */
  private static String findFullPath(String name, String dir) {
    String fullPath = null;
    if(dir != null && dir.length() > 0) {
      File dirFile = new File(dir);
      if(dirFile.exists()) {
        File[] files = dirFile.listFiles();
        for(int i = 0; files != null && i < files.length; i++) {
          // The name must already be lower case, because only the file name is lowered. The first
          // match in listFiles order wins, and that order is not defined.
          if(files[i].getName().toLowerCase().endsWith(name)) {
            fullPath = files[i].getAbsolutePath();
            break;
          }
        }
      }
    }
    return fullPath;
  }

  private static String findRemoteConnector(String rc) {
    //Find the remote connector
    String name = "remoteconnectorservice.exe";
    // A null location is treated as "", which is not an existing file, so the directory search
    // runs with an empty directory.
    if(rc == null) rc = "";

    File f = new File(rc);
    if(f.exists() && f.isFile()) {
      //Full path to the connector is set
      return rc;
    }

    //Ok, so we were not given the full path; what about given a directory instead?
    String fullPath = findRemoteConnector(name, rc);
    if(fullPath == null || fullPath.length() <= 0) {
      return null;
    }

    return fullPath;
  }
}
