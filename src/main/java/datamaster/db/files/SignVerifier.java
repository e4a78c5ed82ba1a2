/*
 * Checks detached CMS (PKCS#7) signatures of a file, GOST R 34.10 or RSA/ECDSA, with the Bouncy
 * Castle provider. The signature file holds a serialised List<byte[]> of DER (or Base64) CMS
 * messages. check gives one entry per signature: subject map, signing time, algorithm, issuer
 * map, certificate start and end, "1"/"0" for a valid signature, certificate serial number.
 */
package datamaster.db.files;

import datamaster.utils.DMUtils;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.Provider;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.x500.AttributeTypeAndValue;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.IETFUtils;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.Certificate;
import org.bouncycastle.asn1.x509.Time;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class SignVerifier {
    /**
     * One provider instance is passed explicitly to each JCA lookup here (CertificateFactory,
     * Signature, MessageDigest), so the GOST algorithms resolve through it without registering it
     * with Security.
     */
    private static final Provider BC = new BouncyCastleProvider();
    /**
     * These are the OIDs of the two signed attributes read through Signed.attr: the expected data
     * hash and the signing time.
     */
    private static final String OID_MESSAGE_DIGEST = "1.2.840.113549.1.9.4";
    private static final String OID_SIGNING_TIME = "1.2.840.113549.1.9.5";
    // OID хэша -> {алгоритм подписи JCA (null - по ключу), название}
    private static final Map<String, String[]> DIGESTS = Map.of(
            "1.2.643.7.1.1.2.2", new String[]{"GOST3411-2012-256WITHECGOST3410-2012-256", "ГОСТ Р 34.10-2012 (256 бит)"},
            "1.2.643.7.1.1.2.3", new String[]{"GOST3411-2012-512WITHECGOST3410-2012-512", "ГОСТ Р 34.10-2012 (512 бит)"},
            "1.2.643.2.2.9", new String[]{"GOST3411WITHECGOST3410", "ГОСТ Р 34.10-2001"},
            "1.3.14.3.2.26", new String[]{null, "SHA1"},
            "2.16.840.1.101.3.4.2.1", new String[]{null, "SHA256"},
            "2.16.840.1.101.3.4.2.2", new String[]{null, "SHA384"},
            "2.16.840.1.101.3.4.2.3", new String[]{null, "SHA512"});
    // порядок полей certInfo
    private static final List<String> CERT_FIELDS = List.of("2.5.4.6", "2.5.4.7", "2.5.4.10", "2.5.4.11",
            "2.5.4.12", "2.5.4.3", "1.2.840.113549.1.9.1", "2.5.4.4", "2.5.4.42");

    /**
     * Результат по каждой подписи файла; null, если подписей нет или их не прочитать
     */
    public static List<List<byte[]>> check(byte[] data, byte[] sigData) {
        // Returns null for empty sigData; otherwise the bytes are read back as a list of byte
        // arrays, one CMS message each.
        List<byte[]> signs = signs(sigData);
        if (DMUtils.isEmpty(signs))
            return null;
        List<List<byte[]>> res = new ArrayList<>();
        // A signature that fails to parse is skipped and adds no entry. Positions in the result
        // can therefore shift against the stored list, which certInfo indexes directly.
        signs.forEach(sign -> {
            Signed sd = Signed.of(sign);
            if (sd == null)
                return;
            List<byte[]> item = new ArrayList<>();
            // Entry order is fixed for callers: subject, signing time ("" when absent), algorithm,
            // issuer, certificate start, certificate end, verdict, serial.
            item.add(DMUtils.toBytes(names(sd.cert.getSubject())));
            item.add(DMUtils.toBytes(sd.signDate == null ? "" : DMUtils.strDateFull(sd.signDate)));
            item.add(DMUtils.toBytes(sd.algoName()));
            item.add(DMUtils.toBytes(names(sd.cert.getIssuer())));
            item.add(DMUtils.toBytes(DMUtils.strDateFull(localDate(sd.cert.getStartDate().getDate()))));
            item.add(DMUtils.toBytes(DMUtils.strDateFull(localDate(sd.cert.getEndDate().getDate()))));
            // Each signature is verified against the same data. A failure of any kind inside
            // verify yields "0" here rather than an exception.
            item.add(DMUtils.toBytes(sd.verify(data) ? "1" : "0"));
            item.add(DMUtils.toBytes(serial(sd.cert)));
            res.add(item);
        });
        // When no signature parses, the result is null rather than an empty list, matching the
        // no-signatures case.
        return res.isEmpty() ? null : res;
    }

    /**
     * Сведения о подписи idx: страна, город, организация, подразделение, должность, ФИО, e-mail,
     * фамилия, имя, дата подписи, серийный номер, начало и конец действия сертификата, алгоритм,
     * издатель
     */
    public static List<String> certInfo(byte[] sigData, int idx) {
        List<byte[]> signs = signs(sigData);
        // An out-of-range or negative idx gives null rather than an exception.
        if (signs == null || idx < 0 || idx >= signs.size())
            return null;
        Signed sd = Signed.of(signs.get(idx));
        if (sd == null)
            return null;
        Map<String, String> subject = names(sd.cert.getSubject());
        List<String> res = new ArrayList<>();
        // Each of the nine CERT_FIELDS slots is filled, with "" for a missing subject attribute.
        // With the six entries below, a parsed signature always yields 15 strings.
        CERT_FIELDS.forEach(oid -> res.add(subject.getOrDefault(oid, "")));
        res.add(sd.signDate == null ? "" : DMUtils.strDateFull(sd.signDate));
        res.add(serial(sd.cert));
        res.add(DMUtils.strDateFull(localDate(sd.cert.getStartDate().getDate())));
        res.add(DMUtils.strDateFull(localDate(sd.cert.getEndDate().getDate())));
        res.add(sd.algoName());
        res.add(names(sd.cert.getIssuer()).getOrDefault("2.5.4.3", sd.cert.getIssuer().toString()));
        return res;
    }

    /**
     * Подписи одного и того же сертификата (издатель и номер) оставляются по первой
     */
    public static List<byte[]> checkDoubles(List<byte[]> signs) {
        // A certificate is keyed by issuer plus serial. A signature that fails to parse is keyed
        // by its raw bytes, so only byte-identical copies of it collapse.
        Set<String> keys = new HashSet<>();
        List<byte[]> res = new ArrayList<>();
        signs.forEach(sign -> {
            Signed sd = Signed.of(sign);
            String key = sd == null ? Arrays.toString(sign) : sd.cert.getIssuer() + "#" + sd.cert.getSerialNumber().getValue();
            // Set.add is false for a repeated key, so the first signature in list order wins and
            // later ones are dropped.
            if (keys.add(key))
                res.add(sign);
        });
        return res;
    }

    private static List<byte[]> signs(byte[] sigData) {
        return DMUtils.isEmpty(sigData) ? null : DMUtils.toList(byte[].class, sigData);
    }

    /**
     * LinkedHashMap keeps the RDN order of the name. putIfAbsent keeps the first value when an
     * attribute type repeats, such as two OU entries.
     */
    private static Map<String, String> names(X500Name name) {
        Map<String, String> res = new LinkedHashMap<>();
        for (RDN rdn : name.getRDNs())
            for (AttributeTypeAndValue tv : rdn.getTypesAndValues())
                res.putIfAbsent(tv.getType().getId(), IETFUtils.valueToString(tv.getValue()));
        return res;
    }

    private static String serial(Certificate cert) {
        // The serial is rendered as hex before DMUtils.upper; for example, serial 255 becomes
        // "ff".
        return DMUtils.upper(cert.getSerialNumber().getValue().toString(16));
    }

    private static LocalDateTime localDate(Date date) {
        return DMUtils.localDate(date.getTime());
    }

    /**
     * Первый подписант CMS SignedData: сертификат, алгоритмы, подписанные атрибуты, подпись
     */
    private static class Signed {
        /**
         * Filled only by of. cert and digestOid are always set on a returned instance, while
         * signedAttrs and signDate stay null when the signer has no signed attributes.
         */
        Certificate cert;
        String digestOid;
        ASN1Set signedAttrs;
        /**
         * content holds the encapsulated data, and an empty array marks a detached signature.
         */
        byte[] signature, content;
        LocalDateTime signDate;

        static Signed of(byte[] sign) {
            try {
                // ContentInfo is contentType followed by an explicit [0] holding SignedData, hence
                // element 1 and getExplicitBaseObject.
                ASN1Sequence contentInfo = ASN1Sequence.getInstance(ASN1Primitive.fromByteArray(der(sign)));
                ASN1Sequence signedData = ASN1Sequence.getInstance(
                        ASN1TaggedObject.getInstance(contentInfo.getObjectAt(1)).getExplicitBaseObject());
                Signed sd = new Signed();
                List<Certificate> certs = new ArrayList<>();
                ASN1Set signerInfos = null;
                // SignedData is walked by element kind. Tag [0] holds the implicit certificate
                // set, and other tags are ignored. Both digestAlgorithms and signerInfos are SETs,
                // but signerInfos comes last, so the final assignment keeps it. The first SEQUENCE
                // is encapContentInfo.
                for (ASN1Encodable el : signedData) {
                    if (el instanceof ASN1TaggedObject && ((ASN1TaggedObject) el).getTagNo() == 0)
                        ASN1Set.getInstance((ASN1TaggedObject) el, false).forEach(c -> certs.add(Certificate.getInstance(c)));
                    else if (el instanceof ASN1Set)
                        signerInfos = (ASN1Set) el;
                    else if (el instanceof ASN1Sequence && sd.content == null) { // encapContentInfo
                        ASN1Sequence eci = (ASN1Sequence) el;
                        // An encapContentInfo with only a content type means a detached signature,
                        // so content is left empty and verify falls back to the caller's data.
                        if (eci.size() > 1)
                            sd.content = ASN1OctetString.getInstance(
                                    ASN1TaggedObject.getInstance(eci.getObjectAt(1)).getExplicitBaseObject()).getOctets();
                        else
                            sd.content = new byte[0];
                    }
                }
                // Without a signer or a certificate nothing can be checked or shown, so the
                // message counts as unreadable.
                if (signerInfos == null || signerInfos.size() == 0 || certs.isEmpty())
                    return null;
                // Only the first SignerInfo is read; any further signers in the same message are
                // ignored.
                ASN1Sequence si = ASN1Sequence.getInstance(signerInfos.getObjectAt(0));
                sd.cert = signerCert(si.getObjectAt(1), certs);
                sd.digestOid = AlgorithmIdentifier.getInstance(si.getObjectAt(2)).getAlgorithm().getId();
                // SignerInfo is version, sid, digestAlgorithm, optional [0] signedAttrs,
                // signatureAlgorithm and signature. idx + 1 skips signatureAlgorithm, so the
                // signature sits at 4 without attributes and at 5 with them.
                int idx = 3;
                if (si.getObjectAt(idx) instanceof ASN1TaggedObject) {
                    sd.signedAttrs = ASN1Set.getInstance((ASN1TaggedObject) si.getObjectAt(idx), false);
                    idx++;
                }
                sd.signature = ASN1OctetString.getInstance(si.getObjectAt(idx + 1)).getOctets();
                ASN1Encodable time = sd.attr(OID_SIGNING_TIME);
                // Time.getInstance accepts both UTCTime and GeneralizedTime. Without signed
                // attributes, attr returns null and the signing time stays null.
                sd.signDate = time == null ? null : localDate(Time.getInstance(time).getDate());
                return sd;
            } catch (Exception ex) {
                DMUtils.toLog("SignVerifier.of", ex);
                return null;
            }
        }

        // подпись в Base64 (как её отдаёт плагин браузера) переводится в DER
        private static byte[] der(byte[] sign) {
            // DER starts with the SEQUENCE tag 0x30, so anything else is taken as Base64 text with
            // all whitespace removed before decoding.
            if (sign.length > 0 && sign[0] == 0x30)
                return sign;
            return DMUtils.fromBase64(DMUtils.toStr(sign).replaceAll("\\s", ""));
        }

        // сертификат подписанта по издателю и номеру, иначе первый
        private static Certificate signerCert(ASN1Encodable sid, List<Certificate> certs) {
            // Only the issuerAndSerialNumber form is a plain SEQUENCE. A subjectKeyIdentifier sid,
            // or no matching certificate, falls through to the first certificate in the set.
            if (sid instanceof ASN1Sequence) {
                ASN1Sequence ias = (ASN1Sequence) sid;
                X500Name issuer = X500Name.getInstance(ias.getObjectAt(0));
                BigInteger sn = ASN1Integer.getInstance(ias.getObjectAt(1)).getValue();
                for (Certificate cert : certs)
                    if (cert.getIssuer().equals(issuer) && cert.getSerialNumber().getValue().equals(sn))
                        return cert;
            }
            return certs.get(0);
        }

        /**
         * Each attribute is a SEQUENCE of an OID and a SET of values, and only the first value is
         * returned. The result is null when the signer has no signed attributes or the OID is
         * absent.
         */
        ASN1Encodable attr(String oid) {
            if (signedAttrs == null)
                return null;
            for (ASN1Encodable el : signedAttrs) {
                ASN1Sequence attr = ASN1Sequence.getInstance(el);
                if (new ASN1ObjectIdentifier(oid).equals(attr.getObjectAt(0)))
                    return ASN1Set.getInstance(attr.getObjectAt(1)).getObjectAt(0);
            }
            return null;
        }

        String algoName() {
            String[] names = DIGESTS.get(digestOid);
            // Digest OIDs outside DIGESTS are shown as the raw OID string.
            return names == null ? digestOid : names[1];
        }

        /**
         * Хэш данных сверяется с атрибутом messageDigest, подпись - по подписанным атрибутам
         * (или по самим данным, если атрибутов нет) открытым ключом сертификата
         */
        boolean verify(byte[] data) {
            try {
                // Embedded content takes precedence over the argument. If both exist and differ,
                // the signature is reported invalid before any crypto runs.
                byte[] signed = DMUtils.isEmpty(content) ? data : content;
                if (!DMUtils.isEmpty(content) && data != null && !Arrays.equals(content, data))
                    return false;
                if (signed == null)
                    return false;
                // The certificate is re-parsed through its encoding to obtain a JCA public key for
                // Signature.initVerify.
                X509Certificate x509 = (X509Certificate) CertificateFactory.getInstance("X.509", BC)
                        .generateCertificate(new ByteArrayInputStream(cert.getEncoded()));
                Signature sig = Signature.getInstance(sigAlgorithm(x509.getPublicKey().getAlgorithm()), BC);
                sig.initVerify(x509.getPublicKey());
                // With signed attributes, the data hash must equal the messageDigest attribute.
                // The signature then covers the attributes re-encoded as a DER SET, not the
                // [0]-tagged form in the message.
                if (signedAttrs != null) {
                    ASN1Encodable md = attr(OID_MESSAGE_DIGEST);
                    // digestOid itself is given to the BC provider as the digest algorithm name.
                    byte[] hash = MessageDigest.getInstance(digestOid, BC).digest(signed);
                    // A missing messageDigest attribute counts as a mismatch.
                    if (md == null || !Arrays.equals(hash, ASN1OctetString.getInstance(md).getOctets()))
                        return false;
                    sig.update(signedAttrs.getEncoded(ASN1Encoding.DER));
                } else
                    sig.update(signed);
                // Any exception from the provider, such as an unknown algorithm, ends in the catch
                // below and counts as invalid.
                return sig.verify(signature);
            } catch (Exception ex) {
                DMUtils.toLog("SignVerifier.verify", ex);
                return false;
            }
        }

        /**
         * GOST digests map straight to a full algorithm name. Otherwise the name is built from the
         * digest name and the key type: an "EC" key with SHA256 gives "SHA256WITHECDSA", an RSA
         * key gives "SHA256WITHRSA", and an unlisted OID gives "<oid>WITH<key>".
         */
        private String sigAlgorithm(String keyAlgorithm) {
            String[] names = DIGESTS.get(digestOid);
            if (names != null && names[0] != null)
                return names[0];
            String key = "EC".equals(keyAlgorithm) || "ECDSA".equals(keyAlgorithm) ? "ECDSA" : keyAlgorithm;
            return (names == null ? digestOid : names[1]) + "WITH" + key;
        }
    }
}
