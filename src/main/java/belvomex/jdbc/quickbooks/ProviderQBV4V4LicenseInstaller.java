package belvomex.jdbc.quickbooks;

/**
 * Marks where the driver was installed: the licence file is looked for beside its jar or class
 * folder.
 */
public class ProviderQBV4V4LicenseInstaller {
}
