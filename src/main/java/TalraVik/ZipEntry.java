package TalraVik;

import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * Represents a ZIP entry in the Zip file.
 */
public class ZipEntry {

    /**
     * Compression methods.
     */
    public static final int
            METHOD_STORED = 0,
            METHOD_DEFLATED = 8,
            METHOD_DEFLATE64 = 9,
            METHOD_PPMD = 98,
            METHOD_BZIP2 = 12,
            METHOD_AES = 99;
    /*
	 * Predefined flag values.
     */
    public static final int
            FLAG_BIT_1 = 0x0001,
            FLAG_BIT_2 = 0x0002,
            FLAG_BIT_4 = 0x0004,
            FLAG_BIT_16 = 0x0010,
            FLAG_BIT_32 = 0x0020,
            FLAG_BIT_32_ALT = 0x0020;

    /*
	 * Marks a value that has not been set.
     */
    public static final int NO_VALUE = -1;

    /*
	 * Versions needed to extract the file.
     */
    public static final int
            VERSION_NEEDED_10 = 10,
            VERSION_NEEDED_20 = 20,
            VERSION_NEEDED_45 = 45;

    /*
	 * AES vendor versions.
     */
    public static final int
            AES_VERSION_1 = 0x0001,
            AES_VERSION_2 = 0x0002;

    /*
	 * AES embedded strength.
     */
    public static final int
            AES_STRENGTH_256 = 0x03;

    /*
	 * Encryption modes.
     */
    public static final int
            ENCRYPTION_NONE = 0x0000,
            ENCRYPTION_STANDARD = 0x0001,
            ENCRYPTION_AES = 0x0002;

    /*
	 * Strength values.
     */
    public static final int STRENGTH_1 = 0x0001;

    /**
     * Together with STRENGTH_1 and AES_STRENGTH_256, these are the only strength values that
     * setAesStrengthAndMode and isStrongEncrypted recognise.
     */
    public static final int STRENGTH_2 = 0x0002;

    /*
	 * Password for this entry, if any.
     */
    private String
            password = "";

    /*
	 * This entry's file name.
     */
    private String name;

    /*
	 * Cipher text for this entry.
     */
    private String cipherText = "";

    /*
	 * Strength of AES encryption.
     */
    private int
            aesStrength = 0x0000;

    /*
	 * General purpose flags and encryption mode.
     */
    private int
            generalFlags = 0,
            encryptionMode = 0;

    /*
	 * Method of this entry's compression. Default is deflated.
     */
    private int
            compressionMethod = ZipEntry.METHOD_DEFLATED;

    /*
	 * Version this entry was made by, and its internal attributes.
     */
    private int
            versionMadeBy = 0x0004,
            internalAttributes = 0;

    /*
	 * CRC, compressed size, and uncompressed size values in the header.
     */
    private long
            crc = ZipEntry.NO_VALUE,
            compressedSize = ZipEntry.NO_VALUE,
            uncompressedSize = ZipEntry.NO_VALUE;

    /*
	 * If this entry's file name is UTF-8 encoded.
     */
    private boolean
            utf8 = false;

    /*
	 * If the data was streamed, if this entry is a directory, and if it uses a data descriptor.
     */
    private boolean
            streamed = false,
            directory = false,
            useDataDescriptor = false;

    /*
	 * Last modified time in milliseconds.
     */
    private long
            lastModifiedTime = 0L;
    /**
     * A dosTime of 0 means "not set"; getDosTime and getLastModified then fall back to
     * lastModifiedTime.
     */
    private int
            dosTime = 0,
            compressionLevel = NO_VALUE,
            versionNeeded = VERSION_NEEDED_20;

    /*
	 * If this entry is > 4GB.
     */
    private boolean
            zip64 = false;

    /*
	 * Extra data for this entry in the Central Directory.
     */
    private byte[]
            extraField = new byte[0],
            encryptionHeader = null;

    private String
            comment = "";

    /*
	 * The size of this entry in bytes.
     */
    public long
            fileSize = ZipEntry.NO_VALUE;

    /*
	 * Disk this entry starts on.
     */
    private int
            diskNumberStart = ZipEntry.NO_VALUE;

    /*
	 * AES vendor version from the AES extra data record.
     */
    private int
            aesVendorVersion = 0x0000;

    /**
     * Creates a new ZipEntry object.
     *
     * @param fileName File name to create this instance with.
     */
    public ZipEntry(String fileName) {
        this.name = fileName;
    }

    public boolean isZip64() {
        return zip64;
    }

    public void setZip64(boolean zip64) {
        this.zip64 = zip64;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Gets the compression method for the file.
     *
     * @return Returns the compression method.
     */
    public int getCompressionMethod() {
        return this.compressionMethod;
    }

    /**
     * Sets the compression method to use. This value should be one of the zip constants, such as ZipEntry.METHOD_STORED.
     *
     * @param method Compression method you would like to use.
     */
    public void setCompressionMethod(int method) {
        this.compressionMethod = method;
    }

    public int getVersionMadeBy() {
        return this.versionMadeBy;
    }

    public void setVersionMadeBy(int versionMadeBy) {
        this.versionMadeBy = versionMadeBy;
    }

    /**
     * Compression method to report; AES encrypted entries report METHOD_AES.
     */
    public int getEffectiveMethod() {
        // An AES entry reports 99 while the real compression method stays in compressionMethod;
        // appendAesExtra writes that real method into the AES record.
        if (isAesEncrypted()) {
            return ZipEntry.METHOD_AES;
        } else {
            return this.compressionMethod;
        }
    }

    public long getCrc() {
        return crc;
    }

    public void setCrc(long crc) {
        this.crc = crc;
    }

    /**
     * If this flag is set, the file entry has a data descriptor after the compressed data.
     */
    public boolean useDataDescriptorFlag() {
        return useDataDescriptor;
    }

    /**
     * If this flag is set, the file entry has a data descriptor after the compressed data.
     */
    public void setUseDataDescriptor(boolean useDataDescriptor) {
        this.useDataDescriptor = useDataDescriptor;
    }

    public long getCompressedSize() {
        return compressedSize;
    }

    public void setCompressedSize(long compressedSize) {
        this.compressedSize = compressedSize;
    }

    public long getUncompressedSize() {
        return uncompressedSize;
    }

    public void setUncompressedSize(long uncompressedSize) {
        this.uncompressedSize = uncompressedSize;
    }

    /**
     * If this entry is streamed.
     */
    public boolean isStreamed() {
        return streamed;
    }

    /**
     * Marks this entry as streamed.
     */
    public void setStreamed(boolean streamed) {
        this.streamed = streamed;
    }

    /**
     * Whether this is an AES encrypted entry.
     */
    public boolean isAesEncrypted() {
        return encryptionMode == ZipEntry.ENCRYPTION_AES;
    }

    /**
     * Whether this is an AES/AE-2 encrypted entry.
     */
    public boolean isAesVersion2() {
        // Requires both the AES mode and a vendor version of 2, which is read by parseAesExtra.
        return encryptionMode == ZipEntry.ENCRYPTION_AES && aesVendorVersion == ZipEntry.AES_VERSION_2;
    }

    /**
     * Shows if this file is streamed, and it is not encrypted in any way.
     */
    public boolean isStreamedUnencrypted() {
        return streamed && encryptionMode == ZipEntry.ENCRYPTION_NONE;
    }

    /**
     * Marks this entry as AES encrypted or unencrypted.
     */
    public void setEncrypted(boolean encrypted) {
        // True always selects AES. False clears any mode, including standard encryption.
        this.encryptionMode = encrypted ? ZipEntry.ENCRYPTION_AES : ZipEntry.ENCRYPTION_NONE;
    }

    /**
     * Gets if this zip entry is encrypted.
     */
    public boolean isEncrypted() {
        return isAesEncrypted() || isStrongEncrypted();
    }

    public boolean isStrongEncrypted() {
        // Standard encryption counts as strong only with one of the three recognised strength
        // values; any other strength makes this false.
        return encryptionMode == ZipEntry.ENCRYPTION_STANDARD && (aesStrength == ZipEntry.STRENGTH_1 || aesStrength == ZipEntry.STRENGTH_2 || aesStrength == ZipEntry.AES_STRENGTH_256);
    }

    public void setAesStrengthAndMode(int aesStrength) {
        // The mode switches to AES even when the strength is unrecognised; in that case the
        // previous aesStrength is kept.
        this.encryptionMode = ZipEntry.ENCRYPTION_AES;

        if (aesStrength == ZipEntry.STRENGTH_1) {
            this.aesStrength = ZipEntry.STRENGTH_1;
        } else if (aesStrength == ZipEntry.STRENGTH_2) {
            this.aesStrength = ZipEntry.STRENGTH_2;
        } else if (aesStrength == ZipEntry.AES_STRENGTH_256) {
            this.aesStrength = ZipEntry.AES_STRENGTH_256;
        }
    }

    /**
     * Indicates the AES strength used with AES encrypted files.
     */
    public int getAesStrength() {
        return aesStrength;
    }

    /**
     * Indicates the AES strength used with AES encrypted files.
     */
    public void setAesStrength(int aesStrength) {
        this.aesStrength = aesStrength;
    }

    /**
     * Shows if this entry uses UTF-8 encoding.
     */
    public boolean isUtf8() {
        return utf8;
    }

    /**
     * Marks this entry as UTF-8 encoded.
     */
    public void setUtf8(boolean utf8) {
        this.utf8 = utf8;
    }

    /**
     * Encryption header for this entry.
     */
    public byte[] getEncryptionHeader() {
        return encryptionHeader;
    }

    /**
     * Encryption header for this entry.
     */
    public void setEncryptionHeader(byte[] encryptionHeader) {
        this.encryptionHeader = encryptionHeader;
    }

    /**
     * Sets the password for this entry, if any.
     * @param password Password to set.
     */
    public void setPassword(String password) {
        this.password = password;
    }

    /**
     * Sets the cipherText to decrypt for this entry, if set.
     * @param cipherText String containing raw cipher text to decipher.
     */
    public void setCipherText(String cipherText) {
        this.cipherText = cipherText;
    }

    /**
     * Decodes the cipher text, decrypting it with the password if one is set.
     */
    public byte[] decrypt() throws DataException {
        // Empty cipher text yields an empty array without consulting the password. With no
        // password, the text is only decoded. Neither field may be null.
        if (cipherText.equals("")) {
            return new byte[0];
        } else if (password.equals("")) {
            return StringUtil.decode(cipherText);
        } else {
            return StringUtil.decrypt(cipherText, password);
        }
    }

    public void setCompressionLevel(int level) {
        compressionLevel = level;
    }

    public int getCompressionLevel() {
        return compressionLevel;
    }

    /**
     * Gets the extra field for this entry in the Central Directory.
     */
    public byte[] getExtraField() {
        return extraField;
    }

    /**
     * Sets the extra field for this entry in the Central Directory.
     */
    public void setExtraField(byte[] extraField) {
        this.extraField = extraField;
    }

    public int getDiskNumberStart() {
        return diskNumberStart;
    }

    public void setDiskNumberStart(int diskNumberStart) {
        this.diskNumberStart = diskNumberStart;
    }

    public long getFileSize() {
        return fileSize;
    }

    /**
     * Sizes above 4294967294 bytes mark the entry as Zip64.
     */
    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;

        // 4294967294 is 0xFFFFFFFE, so a size of 0xFFFFFFFF or above turns on Zip64. A smaller
        // size never turns it off again.
        if (this.fileSize > 4294967294L) {
            setZip64(true);
        }
    }

    public int getGeneralFlags() {
        return generalFlags;
    }

    public void setGeneralFlags(int flags) {
        generalFlags = flags;
    }

    /**
     * Adds general purpose flags to the ones already set.
     */
    public void addGeneralFlags(int flags) {
        // Bits are ORed in, so flags can be added but never cleared here.
        generalFlags = generalFlags | flags;
    }

    /**
     * Whether this entry is a directory.
     */
    public boolean isDirectory() {
        return directory;
    }

    /**
     * Marks this entry as a directory.
     */
    public void setDirectory(boolean directory) {
        this.directory = directory;
    }

    /**
     * Gets the comment for this entry.
     */
    public String getComment() {
        return comment;
    }

    /**
     * Sets the comment for this entry.
     */
    public void setComment(String comment) {
        this.comment = comment;
    }

    /**
     * For Zip64 entries this returns version 4.5.
     */
    public int getVersionNeeded() {
        // Zip64 overrides the stored value without changing it, so turning Zip64 off restores the
        // previous version.
        if (this.zip64) {
            return ZipEntry.VERSION_NEEDED_45;
        } else {
            return versionNeeded;
        }
    }

    /**
     * For Zip64 entries, when setZip64(true) is called, this is overridden to return version 4.5 automatically.
     */
    public void setVersionNeeded(int versionNeeded) {
        this.versionNeeded = versionNeeded;
    }

    public int getInternalAttributes() {
        return this.internalAttributes;
    }

    public void setInternalAttributes(int internalAttributes) {
        this.internalAttributes = internalAttributes;
    }

    /**
     * Parses extra data for AES-specific parameters.
     *
     * @param extra Extra data from decoded records.
     */
    public void parseAesExtra(byte[] extra) throws IOException {
        int vendorVersion;

        // The AES record body is exactly 7 bytes: version (2), vendor id (2), strength (1), method
        // (2).
        if (extra.length != 7) {
            throw new IOException("AES: Unrecognized format for extra data.");
        }

        //0-2 - Vendor Version 2 bytes
        vendorVersion = ByteUtil.readShort(extra, 0);
        aesVendorVersion = vendorVersion;

        if (vendorVersion != ZipEntry.AES_VERSION_1 && vendorVersion != ZipEntry.AES_VERSION_2) {
            throw new IOException("AES: Unknown specification. [" + vendorVersion + "]");
        }

        //2-4 - Vendor Identifier 2 bytes
        int vendorId = ByteUtil.readShort(extra, 2);

        //4 - AES Strength 1 byte
        aesStrength = extra[4];

        //5-7 - Compressed method 2 bytes
        int comprMethod = ByteUtil.readShort(extra, 5);

        // The method inside the AES record replaces the entry's compression method.
        this.setCompressionMethod(comprMethod);
    }

    /**
     * Parses strong encryption data for the encryption mode and strength.
     *
     * @param extra Extra data from decoded records.
     */
    public void parseLocalExtra(byte[] extra) throws IOException {
        // Reads four 2-byte fields, so extra must be at least 8 bytes long.
        int vendorVersion = ByteUtil.readShort(extra, 0);
        int vendorId = ByteUtil.readShort(extra, 2);
        int aesStrength = ByteUtil.readShort(extra, 4);
        int compressionMethod = ByteUtil.readShort(extra, 6);

        // Only vendor version 2 changes the mode; other versions leave encryption settings
        // untouched.
        if (vendorVersion == ZipEntry.AES_VERSION_2) {
            this.encryptionMode = ZipEntry.ENCRYPTION_STANDARD;

            // algorithm ids
            if (vendorId == 0x660e) {
                this.aesStrength = ZipEntry.STRENGTH_1;
            } else if (vendorId == 0x660f) {
                this.aesStrength = ZipEntry.STRENGTH_2;
            } else if (vendorId == 0x6610) {
                this.aesStrength = ZipEntry.AES_STRENGTH_256;
            }
        }
    }

    /**
     * Appends the AES extra data record onto the existing extra field.
     */
    public void appendAesExtra() throws IOException {
        // 4-byte header plus the 7-byte body that parseAesExtra reads back.
        byte[] extra = new byte[7 + 4];

        // header id 0x9901
        extra[0] = 0x01;
        // Header id 0x9901 is stored low byte first.
        extra[1] = (byte) 0x99;

        // data size
        extra[2] = 7;
        extra[3] = 0;

        // vendor version
        extra[4] = 2;
        // The vendor version is always written as 2, regardless of aesVendorVersion.
        extra[5] = 0;

        // vendor id "AE"
        extra[6] = 0x41;
        extra[7] = 0x45;

        extra[8] = (byte) aesStrength;

        extra[9] = (byte) (this.compressionMethod & 0xff);
        // The method is written low byte first, e.g. 8 becomes 0x08 0x00.
        extra[10] = (byte) ((this.compressionMethod >> 8) & 0xff);

        // Appends rather than replaces, so calling this twice adds two AES records. extraField
        // must not be null.
        byte[] combinedExtra = new byte[extraField.length + extra.length];

        System.arraycopy(extraField, 0, combinedExtra, 0, extraField.length);
        System.arraycopy(extra, 0, combinedExtra, extraField.length, extra.length);

        extraField = combinedExtra;
    }

    /**
     * Returns this entry's last modified time in DOS format, or 0 for times before 1980.
     *
     * @return DOS time.
     */
    public int getDosTime() {
        // An explicitly set DOS time takes priority over lastModifiedTime.
        if (dosTime != 0) {
            return dosTime;
        }

        Date d = new Date(lastModifiedTime);
        // Uses the default time zone, so the result is local time.
        Calendar c = new GregorianCalendar();

        c.setTime(d);

        if (c.get(Calendar.YEAR) < 1980) {
            return 0;
        }

        // Fields are packed as year-1980 (7 bits), month (4), day (5), hour (5), minute (6) and
        // seconds/2 (5). Calendar months start at 0, hence +1. Seconds are halved, so 59 is stored
        // as 29 and reads back as 58.
        return ((c.get(Calendar.YEAR) - 1980) & 0x7f) << 25
                | (c.get(Calendar.MONTH) + 1) << 21
                | (c.get(Calendar.DAY_OF_MONTH)) << 16
                | (c.get(Calendar.HOUR_OF_DAY)) << 11
                | (c.get(Calendar.MINUTE)) << 5
                | (c.get(Calendar.SECOND)) >> 1;
    }

    /**
     * Sets this entry's last modified time to now.
     */
    public void setLastModifiedNow() {
        // Clearing dosTime makes getDosTime recompute from the new millisecond value.
        dosTime = 0;
        lastModifiedTime = (new Date()).getTime();
    }

    /**
     * Sets this entry's last modified time.
     *
     * @param time Time in Java milliseconds since 1970.
     */
    public void setLastModified(long time) {
        dosTime = 0;
        lastModifiedTime = time;
    }

    /**
     * Sets this entry's last modified time in DOS format.
     *
     * @param dosTime DOS time format.
     */
    public void setDosTime(int dosTime) {
        this.dosTime = dosTime;
    }

    /**
     * Gets the last modified time for this entry in milliseconds since 1970, converting from DOS time if that was set.
     *
     * @return Unix epoch time in milliseconds.
     */
    public long getLastModified() {
        // Zero is treated as unset, so a DOS time of 0 cannot be stored; lastModifiedTime is
        // returned instead.
        if (dosTime != 0) {
            return dosToMillis(dosTime);
        } else {
            return lastModifiedTime;
        }
    }

    /**
     * Converts DOS time into Java time.
     *
     * @param time DOS time to convert.
     * @return Java epoch in milliseconds.
     */
    public long dosToMillis(int time) {
        // Reverses the packing in getDosTime: seconds are doubled, the month is moved back to
        // Calendar's 0-based form, and 1980 is added to the year. Milliseconds come out as 0.
        int sec = 2 * (time & 0x1f);
        int min = (time >>> 5) & 0x3f;
        int hrs = (time >>> 11) & 0x1f;
        int day = (time >>> 16) & 0x1f;
        int mon = ((time >>> 21) & 0xf) - 1;
        int year = ((time >>> 25) & 0x7f) + 1980;
        // Interpreted in the default time zone, matching how getDosTime builds the value.
        Date d = new GregorianCalendar(year, mon, day, hrs, min, sec).getTime();

        return d.getTime();
    }
}
