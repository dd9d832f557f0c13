package localserver;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.security.interfaces.ECPrivateKey;
import java.security.spec.ECGenParameterSpec;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cms.CMSAbsentContent;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.crypto.engines.SM2Engine;
import org.bouncycastle.crypto.params.ParametersWithRandom;
import org.bouncycastle.crypto.util.PublicKeyFactory;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.util.BigIntegers;
import org.bouncycastle.util.CollectionStore;

/**
 * The certificate authority of the Infosec server stand-in (on BouncyCastle): an SM2 CA key and
 * certificate made at start. For each PKCS#10 request it issues an SM3withSM2 signing
 * certificate, as a PKCS#7 bundle (Base64) with the CA certificate, and an encryption key pair
 * with its certificate and the envelope the app's store opens: tempukey, a fresh SM4 key
 * encrypted to the request's key (SM2, GM/T 0009 DER), and encprivatekey, the 32-byte encryption
 * private key under that SM4 key (ECB).
 */
public class GmCa {
    private static final BouncyCastleProvider BC = new BouncyCastleProvider();
    private final SecureRandom random = new SecureRandom();
    private final KeyPair key = sm2KeyPair();
    private final X509CertificateHolder cert;

    public GmCa() throws Exception {
        X500Name name = new X500Name("CN=Infosec stand-in CA, O=localserver");
        cert = build(name, SubjectPublicKeyInfo.getInstance(key.getPublic().getEncoded()), 0, true);
    }

    /** p7b, p7dataenc (the encryption certificate), encprivatekey and tempukey for a request, and
     * the serial (hex) of the signing certificate. */
    public Map<String, String> issueDouble(String p10) throws Exception {
        PKCS10CertificationRequest req = request(p10);
        KeyPair enc = sm2KeyPair();
        X509CertificateHolder encCert = build(req.getSubject(), SubjectPublicKeyInfo.getInstance(enc.getPublic().getEncoded()),
                KeyUsage.keyEncipherment | KeyUsage.dataEncipherment, false);
        byte[] sm4 = new byte[16];
        random.nextBytes(sm4);
        Cipher ecb = Cipher.getInstance("SM4/ECB/NoPadding", BC);
        ecb.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(sm4, "SM4"));
        SM2Engine sm2 = new SM2Engine(SM2Engine.Mode.C1C3C2);
        sm2.init(true, new ParametersWithRandom(PublicKeyFactory.createKey(req.getSubjectPublicKeyInfo()), random));
        byte[] c = sm2.processBlock(sm4, 0, sm4.length);
        byte[] der = new DERSequence(new ASN1Encodable[]{
                new ASN1Integer(new BigInteger(1, Arrays.copyOfRange(c, 1, 33))),
                new ASN1Integer(new BigInteger(1, Arrays.copyOfRange(c, 33, 65))),
                new DEROctetString(Arrays.copyOfRange(c, 65, 97)),
                new DEROctetString(Arrays.copyOfRange(c, 97, c.length))}).getEncoded();
        Map<String, String> out = new LinkedHashMap<>();
        X509CertificateHolder user = build(req.getSubject(), req.getSubjectPublicKeyInfo(),
                KeyUsage.digitalSignature | KeyUsage.nonRepudiation, false);
        out.put("serial", user.getSerialNumber().toString(16));
        out.put("p7b", bundle(user));
        out.put("p7dataenc", b64(encCert.getEncoded()));
        out.put("encprivatekey", b64(ecb.doFinal(BigIntegers.asUnsignedByteArray(32, ((ECPrivateKey) enc.getPrivate()).getS()))));
        out.put("tempukey", b64(der));
        return out;
    }

    /** The certificate (Base64 DER) when this CA issued it, else null. */
    public X509Certificate issued(String certificate) {
        try {
            X509Certificate x = certificate(Base64.getMimeDecoder().decode(certificate));
            x.verify(new JcaX509CertificateConverter().setProvider(BC).getCertificate(cert).getPublicKey(), BC);
            return x;
        } catch (Exception e) {
            return null;
        }
    }

    /** Whether sig (DER) is the SM3withSM2 signature of data by the key of a certificate (Base64
     * DER) that this CA issued. */
    public boolean verify(String certificate, byte[] data, byte[] sig) {
        return verify(issued(certificate), data, sig);
    }

    /** Whether sig (DER) is the SM3withSM2 signature of data by the key of this certificate. */
    public static boolean verify(X509Certificate certificate, byte[] data, byte[] sig) {
        try {
            Signature s = Signature.getInstance("SM3withSM2", BC);
            s.initVerify(certificate.getPublicKey());
            s.update(data);
            return s.verify(sig);
        } catch (Exception e) {
            return false;
        }
    }

    public static X509Certificate certificate(byte[] der) throws Exception {
        return new JcaX509CertificateConverter().setProvider(BC).getCertificate(new X509CertificateHolder(der));
    }

    private PKCS10CertificationRequest request(String p10) throws Exception {
        PKCS10CertificationRequest req = new PKCS10CertificationRequest(Base64.getMimeDecoder().decode(p10));
        if (!req.isSignatureValid(new JcaContentVerifierProviderBuilder().setProvider(BC).build(req.getSubjectPublicKeyInfo()))) {
            throw new IllegalArgumentException("the request's signature fails");
        }
        return req;
    }

    private X509CertificateHolder build(X500Name subject, SubjectPublicKeyInfo publicKey, int usage, boolean ca) throws Exception {
        long now = System.currentTimeMillis();
        X509v3CertificateBuilder b = new X509v3CertificateBuilder(ca ? subject : cert.getSubject(),
                new BigInteger(64, random), new Date(now - 60000), new Date(now + 365L * 86400000), subject, publicKey);
        b.addExtension(Extension.basicConstraints, true, new BasicConstraints(ca));
        b.addExtension(Extension.keyUsage, true, new KeyUsage(ca ? KeyUsage.keyCertSign | KeyUsage.cRLSign : usage));
        ContentSigner signer = new JcaContentSignerBuilder("SM3withSM2").setProvider(BC).build(key.getPrivate());
        return b.build(signer);
    }

    private String bundle(X509CertificateHolder user) throws Exception {
        CMSSignedDataGenerator g = new CMSSignedDataGenerator();
        g.addCertificates(new CollectionStore<>(Arrays.asList(user, cert)));
        return b64(g.generate(new CMSAbsentContent()).getEncoded());
    }

    private static KeyPair sm2KeyPair() {
        try {
            KeyPairGenerator g = KeyPairGenerator.getInstance("EC", BC);
            g.initialize(new ECGenParameterSpec("sm2p256v1"));
            return g.generateKeyPair();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String b64(byte[] bytes) {
        return Base64.getEncoder().encodeToString(bytes);
    }
}
