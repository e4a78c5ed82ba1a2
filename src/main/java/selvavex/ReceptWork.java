/*
 * Checks, installs and issues license records in two formats, License and LicenseCS, each driven
 * by a positional Object[] parameter array. Stored licenses arrive as a list of byte arrays. Each
 * entry is decrypted with the embedded RSA public key, wrapped, and searched by three identifying
 * strings and a date. Check methods return a four-byte little-endian code: 7 or 8 for a status, or
 * a negative count of remaining days. Install methods return the updated stored list, and issue
 * methods Blowfish-decrypt a request, fill in values and RSA-encrypt the result with a
 * caller-supplied private key.
 */
package selvavex;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.logging.Level;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class ReceptWork {
	/**
	 * The logger may be null, in which case every log helper below does nothing.
	 */
	public static ReceptWork of(java.util.logging.Logger log) {
		return new ReceptWork(log);
	}

	private ReceptWork(java.util.logging.Logger log) {
		logger = log;
	}

	private String algorithm = "Blowfish";
	/**
	 * With NoPadding, doFinal only accepts input whose length is a multiple of Blowfish's 8-byte
	 * block. Other lengths throw, and blowfishDecrypt turns that into null.
	 */
	private String transformation = "Blowfish/ECB/NoPadding";
	private final java.util.logging.Logger logger;
	private void log(final Level level, final String msg) {
		if (logger != null) logger.log(level, msg);
	}
	private void log(final Level level, final String msg, final Object param) {
		if (logger != null) logger.log(level, msg, param);
	}
	/**
	 * This is the array-parameter overload, used by encodeResultCode when a message carries two
	 * arguments.
	 */
	final void log(final Level level, final String msg, final Object[] params) {
		if (logger != null) logger.log(level, msg, params);
	}

	private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss");
	/**
	 * Returns null for null, empty or unparsable text, so callers only need a null check.
	 * SimpleDateFormat.parse(String) reads a matching prefix and ignores any trailing text.
	 */
	private static Date parseDate(final String date) {
		if ((date == null) || date.isEmpty()) return null;
		try {
			return dateFormat.parse(date);
		} catch (Exception ex) {
			return null;
		}
	}

	private static final SimpleDateFormat dottedDateFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
	/**
	 * Takes any Object and parses its toString() in day-first order. It returns null on the same
	 * conditions as parseDate.
	 */
	private static Date parseDateDotted(final Object date) {
		if ((date == null) || date.toString().isEmpty()) return null;
		try {
			return dottedDateFormat.parse(date.toString());
		} catch (Exception ex) {
			return null;
		}
	}
	/**
	 * These formatters share the static instances used for parsing, so output and input follow the
	 * same two patterns.
	 */
	static String formatDate(final Date date) {
		return dateFormat.format(date);
	}
	static String formatDateDotted(final Date date) {
		return dottedDateFormat.format(date);
	}

	/**
	 * Every blob is RSA-decrypted and wrapped, even when decryption yields null. The first
	 * non-demo license that matches the given values wins. Failing that, the first demo license is
	 * returned without any match test. For example, [demo, matching full] returns the full
	 * license, while [demo, non-matching full] returns the demo. A null or empty list gives null.
	 */
	private License findLicense(final List<byte[]> licenses, final String server, final String db, final String appName, final Date checkDate) {
		if (licenses == null) return null;

		List<License> list = licenses.stream()
			.map((data) -> new License(this, rsaDecrypt(data)))
			.collect(Collectors.toList());
		if (list.isEmpty()) return null;

		License ret = list.stream().filter((lic) -> {
			if (lic.isDemoLicense()) return false;
			if (!lic.matches(server, db, appName, checkDate)) return false;
			return true;
		}).findFirst().orElse(null);
		if (ret != null) return ret;

		return list.stream().filter((lic) -> {
			return lic.isDemoLicense();
		}).findFirst().orElse(null);
	}

	private LicenseCS findLicenseCS(final List<byte[]> licenses, final String server, final String db, final String appUrl, final Date checkDate) {
		if (licenses == null) return null;

		List<LicenseCS> list = licenses.stream()
			.map((data) -> {
				byte[] decoded = rsaDecrypt(data);
				if (decoded == null) {
					LicenseCS lcs = new LicenseCS(this, data);
					if (lcs.isDemo()) return lcs;
					return new LicenseCS(this, null);
				}
				return new LicenseCS(this, decoded);
			})
			.collect(Collectors.toList());

		// Unlike findLicense, this search does not prefer non-demo licenses, so list order decides
		// between several matches.
		if (!list.isEmpty()) return list.stream().filter((lcs) -> {
			return lcs.matches(server, db, appUrl, checkDate);
		}).findFirst().orElse(null);

		return null;
	}

	/**
	 * Mode 0 decrypts and any other value encrypts. A fresh cipher is built from keyBytes on every
	 * call.
	 */
	final Cipher getCipher(final int blowfishMode) throws Exception {
		SecretKeySpec key = new SecretKeySpec(keyBytes, algorithm);
		Cipher cipher = Cipher.getInstance(transformation);
		cipher.init((blowfishMode == 0) ? Cipher.DECRYPT_MODE : Cipher.ENCRYPT_MODE, key);
		return cipher;
	}

	/**
	 * Decrypting with the public key recovers data that was encrypted with the matching private
	 * key, as rsaEncrypt and webMethod12 do. The key is re-parsed on each call. Any failure,
	 * including null input or data from another key, returns null without logging.
	 */
	private byte[] rsaDecrypt(final byte[] message) {
		try {
			X509EncodedKeySpec spec = new X509EncodedKeySpec(hexStringToByteArray(publicKeyHex));
			KeyFactory kf = KeyFactory.getInstance("RSA");
			PublicKey publicKey = kf.generatePublic(spec);
			Cipher cipher = Cipher.getInstance("RSA");
			cipher.init(Cipher.DECRYPT_MODE, publicKey);
			return cipher.doFinal(message);
		} catch (Exception ex) {
			return null;
		}
	}

	private byte[] blowfishDecrypt(final byte[] message) {
		try {
			return getCipher(0).doFinal(message);
		} catch (Exception ex) {
			log(Level.INFO, "log_9: {0}", ex.toString());
		}
		return null;
	}

	/**
	 * The request in param[0] is Blowfish-decrypted, then updated from param[1] to param[7]. Note
	 * that param[2] is passed first, and each element must have exactly the cast type. A ninth
	 * element equal to 1 turns the license into a demo. Any exception, such as a bad cast or a
	 * short array, is logged and yields null.
	 */
	public byte[] webMethod1(final Object[] param, final byte[] privKey) {
		try {
			License license = new License(ReceptWork.this, blowfishDecrypt((byte[]) param[0]));
			license.setBasicLicense(
				(Long) param[2],
				(Integer) param[1],
				(Integer) param[3],
				(Integer) param[4],
				(Integer) param[5],
				(Long) param[6],
				(String) param[7]
			);
			if ((param.length > 8) && ((Integer) param[8] == 1)) license.setDemoLicense();

			byte[] ret = rsaEncrypt(license.serialize(), privKey);

			return ret;
		} catch (Exception ex) {
			log(Level.INFO, "webMethod1: {0}", ex.toString());
		}
		return null;
	}

	/**
	 * The key must be PKCS#8-encoded. A single RSA doFinal throws if the plaintext is longer than
	 * the key size allows, and that case returns null here.
	 */
	private byte[] rsaEncrypt(final byte[] plaintext, final byte[] key) {
		try {
			PKCS8EncodedKeySpec ks = new PKCS8EncodedKeySpec(key);
			KeyFactory fact = KeyFactory.getInstance("RSA");
			PrivateKey privKey = fact.generatePrivate(ks);
			Cipher cipher = Cipher.getInstance("RSA");
			cipher.init(Cipher.ENCRYPT_MODE, privKey);
			return cipher.doFinal(plaintext);
		} catch (Exception ex) {
			log(Level.INFO, "encrypt: {0}", ex.toString());
		}
		return null;
	}

	/**
	 * The layout is 0 server, 1 db, 2 app, 3 check date, 4 and 5 stringified, 6 stored list, 7
	 * string. A license that is not found, or a null date, is passed to createFile as null. A null
	 * param[4] or param[5] throws and yields null.
	 */
	public byte[] webMethod2(final Object[] param) {
		try {
			Date checkDate = parseDate((String) param[3]);
			License license = findLicense(
				(List<byte[]>) param[6],
				(String) param[0],
				(String) param[1],
				(String) param[2],
				checkDate
			);
			return License.createFile(
				this,
				license,
				(String) param[0],
				(String) param[1],
				(String) param[2],
				checkDate,
				param[4].toString(),
				param[5].toString(),
				(String) param[7]
			);
		} catch (Exception ex) {
			log(Level.INFO, "webMethod2_1: {0}", ex.toString());
		}
		return null;
	}

	/**
	 * The date in param[7] is only tested for successful parsing and is not used further. The
	 * method returns null if either date fails or install() returns false. A list passed in
	 * param[8] is modified in place and returned.
	 */
	public List<byte[]> webMethod3(final Object[] param) {
		Date granted = parseDate((String) param[4]);
		Date currentDate = parseDate((String) param[7]);
		List<byte[]> data = (List<byte[]>) param[8];

		if ((granted != null) && (currentDate != null)) {
			byte[] licData = (byte[]) param[0];
			License license = new License(ReceptWork.this, rsaDecrypt(licData), (String) param[1], (String) param[2], (String) param[3], granted);

			if (license.install((String) param[1], (String) param[2], (String) param[3], granted, param[5].toString(), param[6].toString())) {
				if (data == null) data = new ArrayList<>();

				// Every stored entry whose decrypted form reports demo is dropped before the new
				// blob is appended. The new demo therefore replaces earlier demos instead of
				// adding to them.
				if (license.isDemoLicense()) {
					List<License> list = data.stream().map(stored -> new License(ReceptWork.this, rsaDecrypt(stored))).collect(Collectors.toList());
					// For example, demo entries at indexes [1, 3] are removed as 3 and then 1.
					List<Integer> indexToRemove = IntStream.range(0, list.size())
						.filter(i -> list.get(i).isDemoLicense())
						.boxed().collect(Collectors.toList());

					// remove from the end so the remaining indexes stay valid
					for (int i = indexToRemove.size() - 1; i >= 0; i--) {
						data.remove(indexToRemove.get(i).intValue());
					}

					data.add(licData);

					return data;
				}

				// For a full license, the first stored entry matching the same server, db, app and
				// granted date is replaced. If none matches, the new blob is simply appended at
				// the end.
				List<License> list = data.stream().map(stored -> new License(ReceptWork.this, rsaDecrypt(stored))).collect(Collectors.toList());
				int ind = -1;
				if ((list == null) || list.isEmpty()) data = new ArrayList<>();
				else {
					ind = IntStream.range(0, list.size())
						.filter(i -> list.get(i).matches((String) param[1], (String) param[2], (String) param[3], granted))
						.findFirst().orElse(-1);
					if (ind != -1) data.remove(ind);
				}

				data.add(licData);

				return data;
			}
		} else {
			log(Level.INFO, "webMethod3_1: bad date format");
		}

		return null;
	}

	/**
	 * With logCode above zero, one argument gives a one-placeholder message and otherwise args[0]
	 * and args[1] are logged. The code is written as four little-endian bytes. For example, 7
	 * becomes {07,00,00,00} and -3 becomes {FD,FF,FF,FF}.
	 */
	private byte[] encodeResultCode(final int code, final int logCode, final String... args) {
		if (logCode > 0) {
			if (args.length == 1) log(Level.INFO, "webMethod4_" + logCode + " {0}", args);
			else log(Level.INFO, "webMethod4_" + logCode + " {0} ({1})", new Object[] {args[0], args[1]});
		}
		int value = code;
		// int32 to little endian byte array
		ByteBuffer bb = ByteBuffer.allocate(4);
		bb.order(ByteOrder.LITTLE_ENDIAN);
		bb.putInt(Integer.valueOf(value));
		byte[] res = bb.array();
		return res;
	}

	/**
	 * An object is blank when it is null or its toString() is empty.
	 */
	private static boolean isBlank(final Object o) {
		if ((o == null) || o.toString().isEmpty()) return true;
		return false;
	}
	/**
	 * Codes returned are 7 for missing or unparsable input, and 8 for not found, expired or an
	 * inconsistent clock. A negative value gives the remaining days. param[3], param[2] and
	 * param[1] go to findLicense's server, db and app arguments in that reversed order.
	 */
	public byte[] webMethod4(final Object[] param) {
		final String logParam = new StringBuilder(" ( Server: ").append(param[1]).append(",  DB: ").append(param[2]).append(" )").toString();
		if (
			(param[0] == null) || isBlank((String) param[1]) || isBlank((String) param[2]) || isBlank((String) param[3]) || isBlank((String) param[4])
			|| isBlank((String) param[5]) || isBlank((String) param[6]) || isBlank((String) param[7]) || isBlank((String) param[8])
		) {
			return encodeResultCode(7, 1, logParam); // data is empty or null
		}

		final Date granted = parseDate((String) param[4]);
		Date currentDate = parseDate((String) param[5]);
		final Date currentDateStr = parseDate((String) param[6]);
		Date safetyDateStr = parseDate((String) param[7]);
		final Date safetyDate = parseDate((String) param[8]);
		// All five dates, param[4] through param[8], must parse before any license lookup happens.
		if ((granted == null) || (currentDate == null) || (currentDateStr == null) || (safetyDateStr == null) || (safetyDate == null)) {
			return encodeResultCode(7, 2, logParam, "bad date format");
		}

		final List<byte[]> licData = (List<byte[]>) param[0];
		License job_license = findLicense(
			licData,
			(String) param[3],
			(String) param[2],
			(String) param[1],
			granted
		);

		if (job_license == null) {
			return encodeResultCode(8, 17, logParam); // license not found
		}

		if (job_license.isDemoLicense()) {
			// A demo lasts 15 days from the granted date, with the time fields zeroed.
			// Calendar.HOUR is the 12-hour field, so with AM_PM unchanged the time becomes 00 or
			// 12 o'clock. Milliseconds are kept. The safety dates are not consulted on this path.
			Calendar c = Calendar.getInstance();
			c.setTime(granted);
			c.add(Calendar.DAY_OF_YEAR, 15);
			c.set(Calendar.HOUR, 0);
			c.set(Calendar.MINUTE, 0);
			c.set(Calendar.SECOND, 0);
			Date lastDate = c.getTime();

			if (lastDate.before(currentDate)) {
				return encodeResultCode(8, 8, logParam); // expired
			}

			// Integer division truncates. For example, 2.5 days left becomes 2, and adding 1 gives
			// a returned code of -3.
			long rest = lastDate.getTime() - currentDate.getTime();
			rest /= 1000;
			rest /= 86400;// days

			int result = (int) (rest + 1);
			return encodeResultCode(-result, 0, logParam);
		}

		// The serial is read as an expiry instant in milliseconds. The license stays valid until
		// the start of the following day, and a serial of zero or less falls through to null.
		if (job_license.getSerial() > 0) {
			final Date lastDate = new Date(job_license.getSerial());
			Calendar c = Calendar.getInstance();
			c.setTime(lastDate);
			c.add(Calendar.DAY_OF_YEAR, 1);
			c.set(Calendar.HOUR, 0);
			c.set(Calendar.MINUTE, 0);
			c.set(Calendar.SECOND, 0);
			Date machineExpiredDate = c.getTime();

			// A safety date from param[8] later than the reported current date in param[5] is
			// rejected as a bad clock.
			if (safetyDate.after(currentDate)) {
				return encodeResultCode(8, 7, logParam); // bad datetime
			}

			// The check date is raised to the latest of param[5], param[6], param[7] and param[8].
			// An earlier clock value therefore cannot lengthen the remaining period.
			if (currentDate.before(currentDateStr)) {
				currentDate = currentDateStr;
			}
			if (safetyDateStr.before(safetyDate)) {
				safetyDateStr = safetyDate;
			}
			if (currentDate.before(safetyDateStr)) {
				currentDate = safetyDateStr;
			}

			if (machineExpiredDate.before(currentDate)) {
				return encodeResultCode(8, 8, logParam); // expired
			}

			long rest = machineExpiredDate.getTime() - currentDate.getTime();
			rest /= 1000;
			rest /= 86400;// days

			int result = (int) (rest + 1);
			return encodeResultCode(- result, 0, logParam);
		}

		return null;
	}

	/**
	 * The layout is 0 server, 1 db, 2 app, 3 date, 4 stored list. The method returns null for a
	 * bad date or when no license is found.
	 */
	public Object[] webMethod5(final Object[] param) {
		Date currentDate = parseDate((String) param[3]);
		if (currentDate == null) {
			log(Level.INFO, "webMethod5: {0}", "bad date format");
			return null;
		}
		List<byte[]> data = (List<byte[]>) param[4];
		License license = findLicense(data, (String) param[0], (String) param[1], (String) param[2], currentDate);
		return (license != null) ? license.getStateValues() : null;
	}

	public Object[] webMethod6(final byte[] licData) {
		// A failed Blowfish decryption passes null into the License constructor instead of
		// stopping here.
		License license = new License(ReceptWork.this, blowfishDecrypt(licData));
		return license.getSummaryValues();
	}

	/**
	 * This 8-byte value is the Blowfish key that getCipher uses for both directions.
	 */
	private byte[] keyBytes = new byte[] {'K', 'E', 'Y', '_', 'H', 'E', 'R', 'E'};

	/**
	 * This is the hex text of a DER X.509 public key, parsed by rsaDecrypt on every call.
	 */
	private String publicKeyHex = "30820222300D06092A864886F70D01010105000382020F003082020A02820201008F366B6BBBE61787D474E3560F68D2792033A27C3A3C83FB633F7C1E6C3652E6EA145399144F4F89A047BEC5A31F682E836B131928E496181F03C21441CD0D8FB3CCA8B9A75BEBEA4B2F7E8434ABDA57078F5F7C189BAF0C5FBF17D0DC62864535CB9DA982F1E91DB291D47ABAB67F2B501FB6512937F114CF887725002463A9C72D315AE13B6D3DA929AA7B5E951AE2111D201446C50978B36C99F850D48F241A1E31D704EB2C702E00D26FD92FA74805C8FA5581D4549B2524EF41A3538E5C4107F67B3628F00D6AD6AABA07D02BF7D3EEED0FCE61C6A573EC74FBF161A295137707721DF6B30985D3DCD7376F8750B8598FFBBDEFFEBE9043C29990E0802CFD869C7D80392EA1F1FF1E03405B50F5DA94C703609033D80270E7B4434F432908C20F1350ACFF31D99390933CF27C278A9F35E80BADC0D6BD035A75126F0A201B87A362FEBD22F0293941D64EF684EAA2D6B3D9855FE500E2DFF2F5EB6C1F3C612A573742D9912A03A454990BB89C458C4CC58E80A94A93503AC5C7E28D2F6E97B1600BE0BB419CD7BEA872B2B97C9A3C329EEECA64170520CC0A6D5A1285C8F5EA7FC1362360C119A9688BF3D5A61A6404457D7A200AA709ED1CC9CCF72C65B182481C27A023532127F9EF7B89B2615B92AD79E5ED045C7AF37B3FC6A57379EB89B776341E5382D64AE97EF027819ABC656471A924CE52F89990CFAD3AB2090203010001";

	/**
	 * Each pair of hex digits forms one byte as the high nibble shifted left 4 plus the low
	 * nibble, so "1F" gives 31. An odd length throws on the last charAt. A non-hex character makes
	 * Character.digit return -1, which alters the byte.
	 */
	public static byte[] hexStringToByteArray(final String s) {
		int len = s.length();
		byte[] data = new byte[len / 2];
		for (int i = 0; i < len; i += 2) {
			data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
				+ Character.digit(s.charAt(i + 1), 16));
		}
		return data;
	}

	/**
	 * param[4] and param[5] are day-first date strings, while param[6] and param[7] must be Long
	 * epoch milliseconds. The result codes follow the same scheme as webMethod4.
	 */
	public byte[] webMethod9(final Object[] param) {
		final String logParam = new StringBuilder(" ( Server: ").append(param[1]).append(",  URL: ").append(param[2]).append(" )").toString();
		if (
			(param[0] == null) || isBlank(param[1]) || isBlank(param[2]) || isBlank(param[3]) || isBlank(param[4])
			 || isBlank(param[5]) || isBlank(param[6]) || isBlank(param[7])
			) {
			return encodeResultCode(7, 1, logParam); // data is empty or null
		}

		final Date granted = parseDateDotted(param[4]);
		Date currentDate = parseDateDotted(param[5]);
		Date currentDatetime = new Date((Long) param[6]);
		Date safetyDate = new Date((Long) param[7]);
		if ((granted == null) || (currentDate == null)) {
			return encodeResultCode(7, 2, logParam, "bad date format");
		}

		final List<byte[]> licData = (List<byte[]>) param[0];
		LicenseCS job_license = findLicenseCS(
			licData,
			(String) param[3],
			(String) param[2],
			(String) param[1],
			granted
		);

		if (job_license == null) {
			return encodeResultCode(8, 17, logParam); // license not found
		}

		// A demo without a positive expiry is reported as not found rather than as expired.
		if (job_license.isDemo() && (job_license.getExpiryMillis() <= 0)) {
			return encodeResultCode(8, 17, logParam);
		}

		if (job_license.getExpiryMillis() > 0) {
			// Expiry is taken as the start of the day after the stored instant, with the same
			// 12-hour HOUR reset as in webMethod4.
			final Date machineExpiredDate = new Date(job_license.getExpiryMillis());
			Calendar c = Calendar.getInstance();
			c.setTime(machineExpiredDate);
			c.add(Calendar.DAY_OF_YEAR, 1);
			c.set(Calendar.HOUR, 0);
			c.set(Calendar.MINUTE, 0);
			c.set(Calendar.SECOND, 0);
			Date machineExpDate = c.getTime();

			// Here the safety date comes from the millisecond value in param[7], not from a parsed
			// string.
			if (safetyDate.after(currentDate)) {
				return encodeResultCode(8, 7, logParam); // bad datetime
			}

			// The check date becomes the latest of param[5], param[6] and param[7].
			if (currentDate.before(currentDatetime)) {
				currentDate = currentDatetime;
			}
			if (currentDate.before(safetyDate)) {
				currentDate = safetyDate;
			}

			if (machineExpDate.before(currentDate)) {
				return encodeResultCode(8, 8, logParam); // expired
			}

			long rest = machineExpDate.getTime() - currentDate.getTime();
			rest /= 1000;
			rest /= 86400;// days

			long result = rest + 1;
			// A demo reporting more than 15 remaining days is refused. For example, a result of 16
			// gives code 8.
			if ((result > 15) && job_license.isDemo()) return encodeResultCode(8, 17, logParam);

			return encodeResultCode(- (int) result, 0, logParam);
		}

		return null;
	}

	/**
	 * The layout is 0 server, 1 db, 2 app, 3 day-first date, 4 stored list. The method returns
	 * null for a bad date or when no license matches.
	 */
	public Object[] webMethod10(final Object[] param) {
		Date currentDate = parseDateDotted(param[3]);
		if (currentDate == null) {
			log(Level.INFO, "webMethod9: {0}", "bad date format");
			return null;
		}
		List<byte[]> data = (List<byte[]>) param[4];
		LicenseCS lcs = findLicenseCS(data, (String) param[0], (String) param[1], (String) param[2], currentDate);
		return (lcs != null) ? lcs.getValues() : null;
	}

	public byte[] webMethod7(final Object[] param) {
		try {
			// An unparsable date here stays null and is still passed to the lookup and to
			// createSerialFile.
			Date checkDate = parseDateDotted(param[3]);
			LicenseCS licenseCS = findLicenseCS(
				(List<byte[]>) param[5],
				(String) param[0],
				(String) param[1],
				(String) param[2],
				checkDate
			);
			byte[] result = LicenseCS.createSerialFile(
				this,
				licenseCS,
				(String) param[0],
				(String) param[1],
				(String) param[2],
				checkDate,
				param[4].toString()
			);
			return result;
		} catch (Exception ex) {
			log(Level.INFO, "webMethod2_1: {0}", ex.toString());
		}
		return null;
	}

	/**
	 * This works like webMethod3 for LicenseCS, but with no special demo handling. The first
	 * stored entry matching server, db, app and granted date is replaced, otherwise the new blob
	 * is appended.
	 */
	public List<byte[]> webMethod8(final Object[] param) {
		Date granted = parseDateDotted(param[4]);
		// param[6] is only tested for successful parsing and is not used further.
		Date currentDate = parseDateDotted(param[6]);
		List<byte[]> data = (List<byte[]>) param[7];

		if ((granted != null) && (currentDate != null)) {
			byte[] licData = (byte[]) param[0];
			LicenseCS license = new LicenseCS(this, rsaDecrypt(licData), (String) param[1], (String) param[2], (String) param[3], granted);
			// fails early when param[5] is missing
			param[5].toString();

			if (license.install((String) param[1], (String) param[2], (String) param[3], granted)) {
				if (data == null) data = new ArrayList<>();

				List<LicenseCS> sh = data.stream().map(stored -> new LicenseCS(ReceptWork.this, rsaDecrypt(stored))).collect(Collectors.toList());
				int ind = -1;
				if ((sh == null) || sh.isEmpty()) data = new ArrayList<>();
				else {
					ind = IntStream.range(0, sh.size())
						.filter(i -> sh.get(i).matches((String) param[1], (String) param[2], (String) param[3], granted))
						.findFirst().orElse(-1);
					if (ind != -1) data.remove(ind);
				}

				data.add(licData);

				return data;
			}
		} else {
			log(Level.INFO, "webMethod3_1: bad date format");
		}

		return null;
	}

	public Object[] webMethod11(final byte[] licData) {
		LicenseCS license = new LicenseCS(ReceptWork.this, blowfishDecrypt(licData));
		return license.getInstallInfo();
	}

	/**
	 * Values come from param[1] to param[6] in order. The RSA step is done inline, so key or size
	 * errors are logged under webMethod12 and return null.
	 */
	public byte[] webMethod12(final Object[] param, final byte[] privKey) {
		try {
			LicenseCS license = new LicenseCS(ReceptWork.this, blowfishDecrypt((byte[]) param[0]));
			license.setValues(
				(Long) param[1],
				(Integer) param[2],
				(Integer) param[3],
				(Integer) param[4],
				(Integer) param[5],
				(Long) param[6]
			);
			byte[] data = license.toBytes();

			PKCS8EncodedKeySpec ks = new PKCS8EncodedKeySpec(privKey);
			KeyFactory fact = KeyFactory.getInstance("RSA");
			PrivateKey key = fact.generatePrivate(ks);
			Cipher cipher = Cipher.getInstance("RSA");
			cipher.init(Cipher.ENCRYPT_MODE, key);
			return cipher.doFinal(data);
		} catch (Exception ex) {
			log(Level.INFO, "webMethod12: {0}", ex.toString());
		}
		return null;
	}

	/*
	* set demo
	*/
	public List<byte[]> webMethod13(final Object[] param) {
		// Only param[1] to param[4] and param[6] are read. The bytes are appended without RSA
		// encryption, which findLicenseCS accepts only because they read as a demo.
		LicenseCS license = new LicenseCS(this);
		license.initDemo();
		license.setDetails((String) param[1], (String) param[2], (String) param[3], (String) param[4], (String) param[6]);

		byte[] licData = license.toBytes();

		List<byte[]> data = (List<byte[]>) param[7];
		if (data == null) data = new ArrayList<>();
		data.add(licData);

		return data;
	}
}
