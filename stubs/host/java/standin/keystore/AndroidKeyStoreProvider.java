// Stand-in for the device's "AndroidKeyStore" key store, which Robolectric does not have.
package standin.keystore;

import android.security.KeyPairGeneratorSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.NoSuchAlgorithmException;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.Security;
import java.security.SecureRandom;
import java.security.SignatureException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.security.auth.x500.X500Principal;

/**
 * Stand-in for the device's "AndroidKeyStore" JCA provider, which Robolectric lacks: a KeyStore
 * and an RSA KeyPairGenerator keeping one RSA key pair per alias in memory, each with a minimal
 * self-signed certificate that carries its public key and subject.
 */
public final class AndroidKeyStoreProvider extends Provider {

    public static final String NAME = "AndroidKeyStore";

    /** The key pairs by alias, shared by every KeyStore and KeyPairGenerator of this provider. */
    private static final Map<String, KeyStore.PrivateKeyEntry> ENTRIES = new ConcurrentHashMap<>();

    public AndroidKeyStoreProvider() {
        super(NAME, "1.0", "Stand-in for the device key store: RSA key pairs kept in memory");
        putService(new Service(this, "KeyStore", NAME, DeviceKeyStore.class.getName(), null, null) {
            @Override
            public Object newInstance(Object parameter) {
                return new DeviceKeyStore();
            }
        });
        putService(new Service(this, "KeyPairGenerator", "RSA", RsaGenerator.class.getName(), null, null) {
            @Override
            public Object newInstance(Object parameter) {
                return new RsaGenerator();
            }
        });
    }

    /** KeyStore.getInstance("AndroidKeyStore"): the key pairs made by the generator below. */
    public static final class DeviceKeyStore extends KeyStoreSpi {

        /**
         * Ignores the stream and password, while the Android key store refuses a non-null stream
         * with an IllegalArgumentException.
         */
        @Override
        public void engineLoad(InputStream stream, char[] password) {
            // Nothing to load: the entries live in memory.
        }

        @Override
        public void engineStore(OutputStream stream, char[] password) {
            throw new UnsupportedOperationException("The device key store cannot be exported");
        }

        @Override
        public KeyStore.Entry engineGetEntry(String alias, KeyStore.ProtectionParameter protection) {
            return ENTRIES.get(alias);
        }

        @Override
        public Key engineGetKey(String alias, char[] password) {
            KeyStore.PrivateKeyEntry entry = ENTRIES.get(alias);
            return entry == null ? null : entry.getPrivateKey();
        }

        @Override
        public Certificate[] engineGetCertificateChain(String alias) {
            KeyStore.PrivateKeyEntry entry = ENTRIES.get(alias);
            return entry == null ? null : entry.getCertificateChain();
        }

        @Override
        public Certificate engineGetCertificate(String alias) {
            KeyStore.PrivateKeyEntry entry = ENTRIES.get(alias);
            return entry == null ? null : entry.getCertificate();
        }

        /**
         * Gives the certificate's start date taken from the spec, whereas the Android key store
         * reports when the entry was stored.
         */
        @Override
        public Date engineGetCreationDate(String alias) {
            KeyStore.PrivateKeyEntry entry = ENTRIES.get(alias);
            return entry == null ? null : ((X509Certificate) entry.getCertificate()).getNotBefore();
        }

        /**
         * Refuses imports, while the Android key store accepts a private key with its certificate
         * chain and also trusted certificate entries, so in this stub only generated pairs can be
         * present.
         */
        @Override
        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) throws KeyStoreException {
            throw new KeyStoreException("Keys are made with KeyPairGenerator.getInstance(\"RSA\", \"AndroidKeyStore\")");
        }

        @Override
        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException {
            throw new KeyStoreException("Keys are made with KeyPairGenerator.getInstance(\"RSA\", \"AndroidKeyStore\")");
        }

        @Override
        public void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException {
            throw new KeyStoreException("The device key store holds key pairs only");
        }

        @Override
        public void engineDeleteEntry(String alias) {
            ENTRIES.remove(alias);
        }

        @Override
        public Enumeration<String> engineAliases() {
            return Collections.enumeration(ENTRIES.keySet());
        }

        @Override
        public boolean engineContainsAlias(String alias) {
            return ENTRIES.containsKey(alias);
        }

        @Override
        public int engineSize() {
            return ENTRIES.size();
        }

        @Override
        public boolean engineIsKeyEntry(String alias) {
            return ENTRIES.containsKey(alias);
        }

        @Override
        public boolean engineIsCertificateEntry(String alias) {
            return false;
        }

        /**
         * Matches by identity, so only the very certificate object that was stored is found; the
         * Android key store compares encoded certificates, which this stub's certificates do not
         * have.
         */
        @Override
        public String engineGetCertificateAlias(Certificate cert) {
            for (Map.Entry<String, KeyStore.PrivateKeyEntry> entry : ENTRIES.entrySet()) {
                if (entry.getValue().getCertificate() == cert) {
                    return entry.getKey();
                }
            }
            return null;
        }
    }

    /**
     * KeyPairGenerator.getInstance("RSA", "AndroidKeyStore"): initialized with a
     * KeyPairGeneratorSpec, it stores the new pair under the spec's alias. The key material comes
     * from the JDK's own RSA generator.
     */
    public static final class RsaGenerator extends KeyPairGeneratorSpi {

        private KeyPairGeneratorSpec spec;
        private int keySize = 2048;
        private SecureRandom random;

        /**
         * Accepted here, and the pair made afterwards is returned but not stored; on a device this
         * form of initialize throws, because a parameter spec is required.
         */
        @Override
        public void initialize(int keySize, SecureRandom random) {
            this.spec = null;
            this.keySize = keySize;
            this.random = random;
        }

        @Override
        public void initialize(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException {
            // Takes only the older KeyPairGeneratorSpec; the Android generator also takes a
            // KeyGenParameterSpec.
            if (!(params instanceof KeyPairGeneratorSpec)) {
                throw new InvalidAlgorithmParameterException("Expected an android.security.KeyPairGeneratorSpec");
            }
            this.spec = (KeyPairGeneratorSpec) params;
            this.keySize = spec.getKeySize() > 0 ? spec.getKeySize() : 2048;
            this.random = random;
        }

        /**
         * Without any initialize call this still makes a 2048-bit pair and stores nothing, whereas
         * the Android generator throws IllegalStateException.
         */
        @Override
        public KeyPair generateKeyPair() {
            // The private key is ordinary JDK key material, so its encoded bytes can be read,
            // unlike an Android key store key, whose private part is never exported.
            KeyPair pair = jdkGenerator(keySize, random).generateKeyPair();
            if (spec != null) {
                Certificate certificate = new SelfSignedCertificate(spec.getSubjectDN(), spec.getSerialNumber(),
                        spec.getStartDate(), spec.getEndDate(), pair.getPublic());
                ENTRIES.put(spec.getKeystoreAlias(), new KeyStore.PrivateKeyEntry(pair.getPrivate(), new Certificate[] {certificate}));
            }
            return pair;
        }

        /** The first installed RSA generator that is not this provider's. */
        private static KeyPairGenerator jdkGenerator(int keySize, SecureRandom random) {
            for (Provider provider : Security.getProviders("KeyPairGenerator.RSA")) {
                if (!NAME.equals(provider.getName())) {
                    try {
                        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA", provider);
                        if (random == null) {
                            generator.initialize(keySize);
                        } else {
                            generator.initialize(keySize, random);
                        }
                        return generator;
                    } catch (NoSuchAlgorithmException e) {
                        // try the next provider
                    }
                }
            }
            throw new IllegalStateException("No RSA key pair generator installed");
        }
    }

    /**
     * A minimal X.509 certificate: it carries the public key, subject (also the issuer), serial
     * number and validity, and has no encoding or signature.
     */
    static final class SelfSignedCertificate extends X509Certificate {

        private final X500Principal subject;
        private final BigInteger serialNumber;
        private final Date notBefore;
        private final Date notAfter;
        private final PublicKey publicKey;

        SelfSignedCertificate(X500Principal subject, BigInteger serialNumber, Date notBefore, Date notAfter, PublicKey publicKey) {
            this.subject = subject;
            this.serialNumber = serialNumber;
            this.notBefore = notBefore;
            this.notAfter = notAfter;
            this.publicKey = publicKey;
        }

        @Override
        public PublicKey getPublicKey() {
            return publicKey;
        }

        @Override
        public void checkValidity() throws CertificateExpiredException, CertificateNotYetValidException {
            checkValidity(new Date());
        }

        @Override
        public void checkValidity(Date date) throws CertificateExpiredException, CertificateNotYetValidException {
            if (date.before(notBefore)) {
                throw new CertificateNotYetValidException("Valid from " + notBefore);
            }
            if (date.after(notAfter)) {
                throw new CertificateExpiredException("Expired on " + notAfter);
            }
        }

        @Override
        public int getVersion() {
            return 3;
        }

        @Override
        public BigInteger getSerialNumber() {
            return serialNumber;
        }

        @Override
        public Principal getIssuerDN() {
            return subject;
        }

        @Override
        public X500Principal getIssuerX500Principal() {
            return subject;
        }

        @Override
        public Principal getSubjectDN() {
            return subject;
        }

        @Override
        public X500Principal getSubjectX500Principal() {
            return subject;
        }

        @Override
        public Date getNotBefore() {
            return notBefore;
        }

        @Override
        public Date getNotAfter() {
            return notAfter;
        }

        @Override
        public byte[] getTBSCertificate() throws CertificateEncodingException {
            throw new CertificateEncodingException("The stand-in certificate has no encoding");
        }

        /**
         * Has no DER encoding, unlike the encoded, self-signed certificate the Android key store
         * makes, so any code that reads or verifies the certificate bytes fails here.
         */
        @Override
        public byte[] getEncoded() throws CertificateEncodingException {
            throw new CertificateEncodingException("The stand-in certificate has no encoding");
        }

        @Override
        public byte[] getSignature() {
            return new byte[0];
        }

        @Override
        public String getSigAlgName() {
            return "NONE";
        }

        @Override
        public String getSigAlgOID() {
            return "";
        }

        @Override
        public byte[] getSigAlgParams() {
            return null;
        }

        @Override
        public boolean[] getIssuerUniqueID() {
            return null;
        }

        @Override
        public boolean[] getSubjectUniqueID() {
            return null;
        }

        @Override
        public boolean[] getKeyUsage() {
            return null;
        }

        @Override
        public int getBasicConstraints() {
            return -1;
        }

        @Override
        public void verify(PublicKey key) throws SignatureException {
            throw new SignatureException("The stand-in certificate is not signed");
        }

        @Override
        public void verify(PublicKey key, String sigProvider) throws SignatureException {
            throw new SignatureException("The stand-in certificate is not signed");
        }

        @Override
        public boolean hasUnsupportedCriticalExtension() {
            return false;
        }

        @Override
        public Set<String> getCriticalExtensionOIDs() {
            return Collections.emptySet();
        }

        @Override
        public Set<String> getNonCriticalExtensionOIDs() {
            return Collections.emptySet();
        }

        @Override
        public byte[] getExtensionValue(String oid) {
            return null;
        }

        @Override
        public String toString() {
            return "Stand-in certificate for " + subject + " (" + publicKey.getAlgorithm() + ")";
        }
    }
}
