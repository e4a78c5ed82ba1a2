/*
 * Holds one license record (type, machine and server identity, dates, limits and feature bits) and
 * converts it to and from a fixed binary layout. The layout is written with DataOutputStream and
 * read back with DataInputStream. A record comes from bytes, from the setters or from the demo
 * preset. createSerialFile builds a record from an existing one or from identity values and passes
 * its bytes to License.encrypt, while install and matches compare the stored identity with the
 * caller's values. Failures while loading or writing are logged through the ReceptWork instance
 * and give a reset record or a null array instead of an exception.
 */
package selvavex;

import selvavex.License.LicenseType;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.logging.Level;

public class LicenseCS {
    
    /**
     * Used for logging and passed on to License.encrypt; every constructor sets it.
     */
    private final ReceptWork receptWork;
    
    private LicenseType type;
    private String macAddress = "";
    private String serverName = "";
    private String url = "";
    private Date createDate = null;
    private Date expiryDate = null;
    /**
     * -1 here, together with the -1 limits and the None type, is the unset state that reset
     * writes.
     */
    private long expiryMillis = -1;
    private int stationLimit = -1;
    private int userLimit = -1;
    private int serverLimit = -1;
    private int reportLimit = -1;
    private long featureFlags = 0;
    private String remark = "";

    LicenseCS(ReceptWork rw, byte[] bytes)
    {
        receptWork = rw;
        // Any decoding failure, including a truncated or null array, falls back to the empty None
        // record rather than keeping partly read fields.
        if (!load(bytes)) {
            reset();
        }
    }

    LicenseCS(ReceptWork rw, byte[] bytes, String macAddress, String url, String serverName, Date createDate)
    {
        receptWork = rw;
        if (!load(bytes)) {
            reset();
        }
        // These identity values override whatever the bytes held, even when loading failed and
        // reset ran.
        this.macAddress = macAddress;
        this.url = url;
        this.serverName = serverName;
        this.createDate = createDate;
    }
    
    LicenseCS(ReceptWork rw)
    {
        receptWork = rw;
        reset();
    }
    
    /**
     * Copies field by field; the Date references are shared with source, not cloned.
     */
    private LicenseCS(ReceptWork rw, LicenseCS source) {
        receptWork = rw;
        this.type = source.type;
        this.macAddress = source.macAddress;
        this.url = source.url;
        this.serverName = source.serverName;
        this.createDate = source.createDate;
        this.expiryDate = source.expiryDate;
        this.expiryMillis = source.expiryMillis;
        this.stationLimit = source.stationLimit;
        this.userLimit = source.userLimit;
        this.remark = source.remark;
        this.serverLimit = source.serverLimit;
        this.reportLimit = source.reportLimit;
        this.featureFlags = source.featureFlags;
    }
    
    final void setValues(long expiryTimeMillis, int stationCount, int serverCount, int userCount, 
            int reportCount, long flags)
    {
        // Setting the limits always switches the type to BasicLicense, whatever it was before.
        type = LicenseType.BasicLicense;
        expiryMillis = expiryTimeMillis;
        stationLimit = stationCount;
        serverLimit = serverCount;
        userLimit = userCount;
        reportLimit = reportCount;
        featureFlags = flags;
    }



    final void setDetails(String macAddress, String url, String serverName, String createDate, String expiryDate) {
        this.macAddress = macAddress;
        this.url = url;
        this.serverName = serverName;
        // Both strings must fit the dd.MM.yyyy HH:mm:ss pattern; if either fails to parse, or is
        // null, both dates are cleared, so a valid creation date is dropped too.
        SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
        try {
            this.createDate = sdf.parse(createDate);
            this.expiryDate = sdf.parse(expiryDate);
        } catch (Exception e) {
            this.createDate = null;
            this.expiryDate = null;
        }
        
    }
    
    final long getExpiryMillis()
    {
        return expiryMillis;
    }
    
    final Object[] getValues()
    {
        // The order here is station, user, server, report, which differs from the parameter order
        // of setValues (station, server, user, report), so callers must index accordingly.
        return new Object[] { expiryMillis, stationLimit, userLimit, serverLimit, reportLimit, featureFlags };
    }

    private boolean load(byte[] bytes)
    {
        // Fields are read in exactly the order toBytes writes them, and reading stops after
        // featureFlags, so the trailing remark is not read and remark keeps its current value.
        try (ByteArrayInputStream baos = new ByteArrayInputStream(bytes);
             DataInputStream dos = new DataInputStream(baos)) {
            type = LicenseType.fromCode(dos.readInt());
            macAddress = dos.readUTF();
            serverName = dos.readUTF();
            url = dos.readUTF();
            long temp = dos.readLong();
            // 0 encodes a missing date, so a Date at the epoch also loads back as null.
            createDate = (temp == 0 ? null : new Date(temp));
            temp = dos.readLong();
            expiryDate = (temp == 0 ? null : new Date(temp));
            expiryMillis = dos.readLong();
            stationLimit = dos.readInt();
            userLimit = dos.readInt();
            serverLimit = dos.readInt();
            reportLimit = dos.readInt();
            featureFlags = dos.readLong();
            return true;
        } catch (Exception ex) {
            receptWork.log(Level.INFO, "log_6: {0}", new Object[] { ex.toString() });
            return false;
        }
    }
    
    final byte[] toBytes()
    {
        try (ByteArrayOutputStream baos = new ByteArrayOutputStream();
             DataOutputStream dos = new DataOutputStream(baos)) {
            dos.writeInt(type.code);
            // Null strings are written as empty, so after a round trip they load as "" rather than
            // null.
            dos.writeUTF(macAddress == null ? "" : macAddress);
            dos.writeUTF(serverName == null ? "" : serverName);
            dos.writeUTF(url == null ? "" : url);
            dos.writeLong(createDate == null ? 0 : createDate.getTime());
            dos.writeLong(expiryDate == null ? 0 : expiryDate.getTime());
            dos.writeLong(expiryMillis);
            dos.writeInt(stationLimit);
            dos.writeInt(userLimit);
            dos.writeInt(serverLimit);
            dos.writeInt(reportLimit);
            dos.writeLong(featureFlags);
            dos.writeUTF(remark == null ? "" : remark);
            // DataOutputStream writes straight through to baos, so the array is complete before
            // the streams are closed.
            return baos.toByteArray();
        } catch (Exception ex) {
            receptWork.log(Level.INFO, "log_5: {0}", new Object[] { ex.toString() });
            return null;
        }
    }
    
    /**
     * remark is not touched here and keeps its previous value.
     */
    private void reset() {
        type = LicenseType.None;
        macAddress = "";
        url = "";
        serverName = "";
        createDate = null;
        expiryDate = null;
        expiryMillis = -1;
        stationLimit = -1;
        userLimit = -1;
        serverLimit = -1;
        reportLimit = -1;
        featureFlags = 0;
    }
    
    public boolean isDemo()
    {
        if (type == LicenseType.DemoLicense) {
            return true;
        }
        return false;
    }
    
    public void initDemo()
    {
        type = LicenseType.DemoLicense;
        macAddress = "";
        url = "";
        serverName = "";
        createDate = null;
        expiryDate = null;
        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date());
        // Expiry is fourteen days after the current moment, stored only in expiryMillis;
        // expiryDate stays null.
        cal.add(Calendar.DAY_OF_YEAR, 14);
        expiryMillis = cal.getTime().getTime();
        stationLimit = 1;
        userLimit = 2;
        serverLimit = 2;
        reportLimit = 2;
        featureFlags = 0;

        // demo enables the first seven feature bits
        featureFlags |= 1L;
        featureFlags |= 2L;
        featureFlags |= 4L;
        featureFlags |= 8L;
        featureFlags |= 0x10L;
        featureFlags |= 0x20L;
        // The seven ORs give 0x7F, or 127.
        featureFlags |= 0x40L;
    }

    final boolean matches(String macAddress, String url, String serverName, Date createDate) {
        // A record with any missing identity field never matches, which covers every reset or demo
        // record, since both clear createDate.
        if (this.macAddress == null || this.url == null || this.serverName == null || this.createDate == null) {
            return false;
        }
        // Date.equals compares milliseconds, so creation dates one millisecond apart fail here,
        // while install compares formatted strings instead.
        if (!(this.macAddress.equals(macAddress) && this.url.equals(url) && this.serverName.equals(serverName)
                && this.createDate.equals(createDate))) {
            return false;
        }
        return true;
    }

    static byte[] createSerialFile(ReceptWork rw, LicenseCS currentLicense, String macAddress, String url, String serverName, Date createDate, String valueOf)
    {
        rw.log(Level.INFO, "Creating a file with a serial number ... ( Server Name: {0},  DB Name: {1} )", new Object[] { serverName, url });
        LicenseCS lic;
        // With an existing license, its identity and limits are copied and the four identity
        // arguments are ignored; otherwise a reset record receives only those identity values and
        // keeps -1 limits.
        if (currentLicense != null) {
            lic = new LicenseCS(rw, currentLicense);
            lic.type = LicenseType.SerialNumberFull;
        } else {
            lic = new LicenseCS(rw);
            lic.type = LicenseType.SerialNumberShort;
            lic.macAddress = macAddress;
            lic.serverName = serverName;
            lic.url = url;
            lic.createDate = createDate;
        }
        // remark is written by toBytes but is not read back by load.
        lic.remark = valueOf;
        // If toBytes fails it returns null, and that null is passed to encrypt as is.
        return License.encrypt(lic.toBytes(), lic.receptWork);
    }

    final boolean install(String macAddress, String url, String serverName, Date createDate) {
        receptWork.log(Level.INFO, "Installing a license to use the program ... ( Server Name: {0},  DB Name: {1} )", new Object[] { serverName, url });
        // Serial-number and None records are refused; only Basic and Demo records go on to the
        // identity check.
        if ((type != LicenseType.BasicLicense && type != LicenseType.DemoLicense)) {
            receptWork.log(Level.INFO, "License could not be installed. Error code: 285 ( Server Name: {0},  DB Name: {1} )", new Object[] { serverName, url });
            return false;
        }
        
        // Creation dates are compared as formatDateDotted strings, not as Date values, while the
        // MAC address and server name go through containsToken and url must be equal exactly.
        final String fullCreateDate = ReceptWork.formatDateDotted(this.createDate);
        final String fullCreateDate2 = ReceptWork.formatDateDotted(createDate);
        if (!License.containsToken(this.macAddress, macAddress) || !this.url.equals(url)
                || !License.containsToken(this.serverName, serverName) || !fullCreateDate.equals(fullCreateDate2)) {
            receptWork.log(Level.INFO, "License could not be installed. Error code: 280 ( Server Name: {0},  DB Name: {1} )", new Object[] { serverName, url });
            return false;
        }
        return true;
    }
    
    final Object[] getInstallInfo()
    {
        // The order is serverName, url, createDate, macAddress, which is not the order of the
        // constructor parameters.
        return new Object[] { serverName, url, createDate, macAddress };
    }

}
