/*
 * Holds the fields of a license, turns them into a fixed binary record and back, and checks a
 * license against the owner, database, server and start date it is being installed for. The
 * constructors fill the fields by reading the given bytes directly with load, in the same field
 * order that serialize writes. createFile copies or builds a license, marks it as a full or short
 * serial-number type, and encrypts its serialized bytes with a cipher supplied by ReceptWork.
 * install accepts only basic and demo licenses, and the two are checked by different fields.
 */
package selvavex;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Date;
import java.util.logging.Level;
import javax.crypto.Cipher;

final class License {

  private final ReceptWork work;

  enum LicenseType {
    None(0), BasicLicense(1), DemoLicense(2), SerialNumberFull(3), SerialNumberShort(4), InstalledLicense(5);
    public final int code;
    LicenseType(int code) {
      this.code = code;
    }

    /**
     * Codes outside 0 to 5 give null rather than an exception.
     */
    public static LicenseType fromCode(int code) {
      switch (code) {
        case 0:
          return None;
        case 1:
          return BasicLicense;
        case 2:
          return DemoLicense;
        case 3:
          return SerialNumberFull;
        case 4:
          return SerialNumberShort;
        case 5:
          return InstalledLicense;
        default:
          return null;
      }
    }
  }

  // 라이선스 유형
  private LicenseType licenseType = LicenseType.None;
  // 사용자명
  private String ownerName = "";
  // 서버명
  private String serverName = "";
  // DB명
  private String dbName = "";
  // 유효기간(시작)
  private Date validFrom = null;
  
  /**
   * Every comparison is exact, so a license whose start date is null, as after reset, never
   * matches.
   */
  boolean matches(String ownerName, String dbName, String serverName, Date validFrom) {
    if (this.ownerName == null || this.dbName == null || this.serverName == null || this.validFrom == null)
      return false;
    if (this.ownerName.equals(ownerName) && this.dbName.equals(dbName)
        && this.serverName.equals(serverName)
        && this.validFrom.equals(validFrom))
      return true;
    return false;
  }
  

  // 유효기간(종료)
  private Date validUntil = null;
  // 일련번호
  private long serial = -1;
  
  long getSerial() {
    return serial;
  }

  // 제품구분
  private int productCode = -1;
  // 사용구분
  private int edition = -1;
  // 접근명
  private String accessName = "";
  // 접근암호
  private String accessKey = "";
  // 기능플래그
  private int flags;
  // 최대사용자수
  private int maxClients;
  // 검증값
  private long checksum;
  // 메모
  private String note;

  private License(ReceptWork work) {
    this.work = work;
    reset();
  }

  /**
   * Copies field references, so both licenses share the same Date objects.
   */
  private License(ReceptWork work, License lic) {
    this.work = work;
    this.licenseType = lic.licenseType;
    this.ownerName = lic.ownerName;
    this.dbName = lic.dbName;
    this.serverName = lic.serverName;
    this.validFrom = lic.validFrom;
    this.validUntil = lic.validUntil;
    this.serial = lic.serial;
    this.productCode = lic.productCode;
    this.edition = lic.edition;
    this.accessName = lic.accessName;
    this.accessKey = lic.accessKey;
    this.flags = lic.flags;
    this.maxClients = lic.maxClients;
    this.checksum = lic.checksum;
    this.note = lic.note;
  }

  /**
   * If load fails partway, reset overwrites every field, so no half-read values remain.
   */
  License(ReceptWork work, byte[] encrypted) {
    this.work = work;
    if (!load(encrypted)) {
      reset();
    }
  }

  /**
   * The four identifying fields are replaced by the arguments whether or not the bytes could be
   * read.
   */
  License(ReceptWork work,
          byte[] encrypted,
          String ownerName,
          String dbName,
          String serverName,
          Date validFrom) {
    this.work = work;
    if (!load(encrypted)) {
      reset();
    }
    this.ownerName = ownerName;
    this.dbName = dbName;
    this.serverName = serverName;
    this.validFrom = validFrom;    
  }

  private void reset() {
    // 기본값을 채운다.
    licenseType = LicenseType.None;
    ownerName = "";
    dbName = "";
    serverName = "";
    validFrom = null;
    maxClients = 0;
    checksum = 0;
    validUntil = null;
    serial = -1;
    productCode = -1;
    edition = -1;
    flags = -1;
    accessName = "";
    accessKey = "";
    note = "";
  }

  /**
   * Owner, server, database and dates are left as they were; only the type and the numeric and
   * note fields change.
   */
  void setBasicLicense(long serialNumber, int edition, int productCode, 
                       int flags, int maxClients, long checksum, String note) {
    this.licenseType = LicenseType.BasicLicense;
    this.serial = serialNumber;
    this.edition = edition;
    this.productCode = productCode;
    this.flags = flags;
    this.maxClients = maxClients;
    this.checksum = checksum;
    this.note = note;
  }

  void setDemoLicense() {
    this.licenseType = LicenseType.DemoLicense;
  }

  boolean isDemoLicense() {
    if (this.licenseType == LicenseType.DemoLicense)
      return true;
    return false;
  }

  /**
   * Fields are read in exactly the order serialize writes them; input that ends early throws
   * inside the try, is logged, and gives false. A stored time of 0 is read back as a null date.
   */
  private boolean load(byte[] encrypted) {
    try(ByteArrayInputStream bais = new ByteArrayInputStream(encrypted);
        DataInputStream dis = new DataInputStream(bais);
        ) {
      // Deserialize
      this.licenseType = LicenseType.fromCode(dis.readInt());
      this.ownerName = dis.readUTF();
      this.serverName = dis.readUTF();
      this.dbName = dis.readUTF();
      long time = dis.readLong();
      this.validFrom = time == 0 ? null : new Date(time);
      time = dis.readLong();
      this.validUntil = time == 0 ? null : new Date(time);
      this.serial = dis.readLong();
      this.productCode = dis.readInt();
      this.edition = dis.readInt();
      this.flags = dis.readInt();
      this.accessName = dis.readUTF();
      this.accessKey = dis.readUTF();
      this.maxClients = dis.readInt();
      this.checksum = dis.readLong();
      this.note = dis.readUTF();
      return true;
    } 
    catch (Exception e) {
      this.work.log(Level.INFO, "log_6: {0}", new Object[] { e.toString() });
    }
    return false;
  }

  /**
   * With an existing license, its owner, server, database and start date are kept and the matching
   * parameters are ignored; without one, the license starts from reset defaults. A null from
   * serialize makes encrypt fail inside its own try and return null.
   */
  static byte[] createFile(ReceptWork work, License lic, String ownerName,
      String dbName, String serverName, Date validFrom, String acessName, String accessKey, String note) {
    work.log(Level.INFO, "Creating a file with a serial number ... ( Server Name: {0},  DB Name: {1} )",
                         new Object[] { serverName, dbName });
    License target;
    if (lic != null) {
      target = new License(work, lic);
      target.licenseType = LicenseType.SerialNumberFull;
    }
    else {
      target = new License(work);
      target.licenseType = LicenseType.SerialNumberShort;
      target.ownerName = ownerName;
      target.serverName = serverName;
      target.dbName = dbName;
      target.validFrom = validFrom;
    }
    target.accessName = acessName;
    target.accessKey = accessKey;
    target.note = note;
    return encrypt(target.serialize(), target.work);
  }

  boolean install(String ownerName, String dbName, String serverName,
      Date validFrom, String accessName, String accessKey) {
    work.log(Level.INFO, "Installing a license to use the program ... ( Server Name: {0},  DB Name: {1} )",
                         new Object[] { serverName, dbName });
    
    // Any other type, including the serial-number types written by createFile, is refused here.
    if (licenseType != LicenseType.BasicLicense && licenseType != LicenseType.DemoLicense) {
      work.log(Level.INFO, "License could not be installed. Error code: 285 ( Server Name: {0},  DB Name: {1} )",
                           new Object[] { serverName, dbName });
      return false;
    }

    // A demo license is checked only by access name and key; owner, database, server and date play
    // no part.
    if (licenseType == LicenseType.DemoLicense) {
      if (!accessName.equals(this.accessName) || !accessKey.equals(this.accessKey)) {
        return false;
      }
      else {
        return true;
      }
    }
    
    // Start dates are compared as text from ReceptWork.formatDate, so two dates match whenever
    // their formatted strings are equal, not only when Date.equals would hold.
    String lValidFrom = ReceptWork.formatDate(this.validFrom);
    String rValidFrom = ReceptWork.formatDate(validFrom);
    // 사용자명과 서버명은 ":"로 구분된 목록 중 하나와 일치하면 된다.
    if (!containsToken(this.ownerName, ownerName) || !this.dbName.equals(dbName) ||
        !containsToken(this.serverName, serverName) || !lValidFrom.equals(rValidFrom)) {
      // Owner and server may match any entry of their lists, but the database name must match
      // exactly.
      work.log(Level.INFO, "License could not be installed. Error code: 280 ( Server Name: {0},  DB Name: {1} )",
                           new Object[] { serverName, dbName });
      return false;
    }
    return true;
  }

  public static byte[] encrypt(byte[] b, ReceptWork work) {
    try {
      int sourceLen = b.length;
      // Padding is always 1 to 8 bytes: 13 bytes get 3 zeros to reach 16, while 16 bytes get a
      // full 8 to reach 24.
      int padSize = 8 - (b.length % 8);
      byte[] clearText = new byte[sourceLen + padSize];
      System.arraycopy(b, 0, clearText, 0, sourceLen);
      for (int i = sourceLen, n = sourceLen + padSize; i < n;) {
        clearText[(i++)] = 0; 
      }
      // Returns null when the cipher or padding step throws, after logging the error.
      final Cipher cipher = work.getCipher(Cipher.ENCRYPT_MODE);
      return cipher.doFinal(clearText);
    } catch (Exception e) {
      work.log(Level.INFO, "log_4: {0}", new Object[] { e.toString() });
    }
    return null;
  }

  /**
   * Null strings are written as empty and null dates as 0, so a round trip through load turns null
   * strings into empty ones. A date at time 0 also comes back as null.
   */
  byte[] serialize() {
    try(ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos)
        ) {
      ////////////////////// Serialize ////////////////////// 
      dos.writeInt(licenseType.code);
      dos.writeUTF(ownerName == null ? "" : ownerName);
      dos.writeUTF(serverName == null ? "" : serverName);
      dos.writeUTF(dbName == null ? "" : dbName);
      dos.writeLong(validFrom == null ? 0 : validFrom.getTime());
      dos.writeLong(validUntil == null ? 0 : validUntil.getTime());
      dos.writeLong(serial);
      dos.writeInt(productCode);
      dos.writeInt(edition);
      dos.writeInt(flags);
      dos.writeUTF(accessName == null ? "" : accessName);
      dos.writeUTF(accessKey == null ? "" : accessKey);
      dos.writeInt(maxClients);
      dos.writeLong(checksum);
      // writeUTF throws for a string longer than 65535 encoded bytes; that case ends in the catch
      // and yields null.
      dos.writeUTF(note == null ? "" : note);
      return baos.toByteArray();
    } catch (Exception e) {
      work.log(Level.INFO, "log_5: {0}", new Object[] { e.toString() });
    }
    return null;

  }

  /**
   * The model string is a list separated by ":"; for "SRV1:SRV2", the target "SRV2" matches but
   * "SRV" does not. A null model throws.
   */
  static boolean containsToken(String modelOwner, String targetOwner) {
    for (String t : modelOwner.split(":")) {
      if (t.equals(targetOwner)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Numeric values are boxed into the array in this fixed order, and the note comes last.
   */
  Object[] getStateValues() {
    return new Object[] {
      serial, productCode, edition, flags, maxClients, checksum, note
    };
  }

  /**
   * Identifying fields are returned in this order, with the start date as a Date object that may
   * be null.
   */
  Object[] getSummaryValues() {
    return new Object[] {
      serverName, dbName, validFrom, ownerName, note
    };
  }

}
