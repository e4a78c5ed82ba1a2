// Stand-in of a signing device for the /dmViewer/ replacement: a key and certificate of its own, CMS signatures.
package dmviewer;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cms.CMSAbsentContent;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.SignerInfoGenerator;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.DigestCalculator;
import org.bouncycastle.operator.DigestCalculatorProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.util.encoders.Hex;

import java.io.OutputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Base64;
import java.util.Date;

/**
 * Stand-in of the signing device on a user's desk, for the file viewer replacement (stubs/addons,
 * dmviewer): an RSA key and a self-signed certificate it makes itself at the first signature (kept for
 * the life of the program), and a detached CMS signature (SHA-1 with RSA, signed attributes, the
 * certificate included) over a file hash the program computed (filetoken op 2), as standard Base64.
 */
class SigningDevice {

    /** The hash algorithm name the device asks the program for (RSA: SHA-1). */
    static final String ALGO = "RSA";

    private static KeyPair keys;
    private static X509CertificateHolder cert;

    private static synchronized void init() throws Exception {
        if (keys != null) return;
        KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
        gen.initialize(2048);
        KeyPair kp = gen.generateKeyPair();
        X500Name dn = new X500Name("CN=dmViewer signing stand-in, O=DmFlow, C=RU");
        long now = System.currentTimeMillis();
        cert = new JcaX509v3CertificateBuilder(dn, BigInteger.valueOf(now), new Date(now - 60_000L),
                new Date(now + 365L * 24 * 3600 * 1000), dn, kp.getPublic())
                .build(new JcaContentSignerBuilder("SHA256withRSA").build(kp.getPrivate()));
        keys = kp;
    }

    /** Signature over the file whose SHA-1 hash is given as lower-case hex. */
    static String sign(String hexHash) throws Exception {
        init();
        byte[] digest = Hex.decode(hexHash.trim());
        // the device never sees the file: the digest of the content is the hash the program computed
        DigestCalculatorProvider given = id -> new DigestCalculator() {
            public AlgorithmIdentifier getAlgorithmIdentifier() { return id; }
            public OutputStream getOutputStream() { return OutputStream.nullOutputStream(); }
            public byte[] getDigest() { return digest; }
        };
        SignerInfoGenerator signer = new JcaSignerInfoGeneratorBuilder(given)
                .build(new JcaContentSignerBuilder("SHA1withRSA").build(keys.getPrivate()), cert);
        CMSSignedDataGenerator gen = new CMSSignedDataGenerator();
        gen.addSignerInfoGenerator(signer);
        gen.addCertificate(cert);
        return Base64.getEncoder().encodeToString(gen.generate(new CMSAbsentContent(), false).getEncoded());
    }
}
