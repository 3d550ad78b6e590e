/*
 * Keeps one RSA key pair in the database and uses it to encrypt and decrypt short strings, such as
 * stored credentials. getKeyPair makes a 2048-bit pair on first use and stores both halves as
 * Base64 of their standard encodings. Later calls rebuild the pair from the lowest-ID row. Callers
 * pass that pair into encryptUsernameAndToken, which uses the public key, and into decryptString,
 * which uses the private key. Ciphertext is kept as Base64 text.
 */
package co.uk.dralavan.compliance.service.externalapi;

import co.uk.dralavan.compliance.entity.externalapi.GlobalKeyPair;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

import javax.crypto.Cipher;

import net.java.ao.DBParam;
import net.java.ao.Query;

@Named
public class GlobalKeyPairService {
    @ComponentImport
    private final ActiveObjects activeObjects;

    /**
     * OAEP with SHA-256 on a 2048-bit key caps each plaintext at 256 − 2·32 − 2 = 190 bytes; a
     * longer username or token makes doFinal throw. The padding is randomized, so the same text
     * encrypts differently each time.
     */
    private static final String ALGORITHM = "RSA/ECB/OAEPWITHSHA-256ANDMGF1PADDING";

    @Inject
    public GlobalKeyPairService(ActiveObjects activeObjects) {
        this.activeObjects = activeObjects;
    }

    /**
     * The first call generates and stores the key pair, and later calls rebuild it from the first
     * stored row. Values encrypted earlier can only be decrypted while that row remains. Calls
     * take turns, so two first calls do not both store a pair.
     */
    public synchronized KeyPair getKeyPair()
            throws NoSuchAlgorithmException, InvalidKeySpecException
    {
        // Sorting by ID ascending means that if several rows exist, the oldest one is used on each
        // call.
        GlobalKeyPair[] globalKeyPair = activeObjects.find(GlobalKeyPair.class, Query.select().order("ID ASC"));

        if (globalKeyPair.length == 0) {
            KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance("RSA");
            keyPairGenerator.initialize(2048);
            KeyPair pair = keyPairGenerator.generateKeyPair();

            PrivateKey privateKey = pair.getPrivate();
            PublicKey publicKey = pair.getPublic();

            // getEncoded gives PKCS#8 bytes for the RSA private key and X.509 bytes for the public
            // key, which the specs below read back.
            String privateKeyEncoded = Base64.getEncoder().encodeToString(privateKey.getEncoded());
            String publicKeyEncoded = Base64.getEncoder().encodeToString(publicKey.getEncoded());

            // The pair is stored before it is returned, so the next call rebuilds this same pair
            // instead of making a new one.
            activeObjects.create(GlobalKeyPair.class,
                    new DBParam("PRIVATE_KEY", privateKeyEncoded),
                    new DBParam("PUBLIC_KEY", publicKeyEncoded));

            return pair;
        } else {
            KeyFactory kf = KeyFactory.getInstance("RSA");

            String privateKeyEncoded = globalKeyPair[0].getPrivateKey();
            // The private key is rebuilt with a PKCS8EncodedKeySpec and the public key with an
            // X509EncodedKeySpec, matching how they were stored.
            PKCS8EncodedKeySpec keySpecPKCS8 = new PKCS8EncodedKeySpec(Base64.getDecoder().decode(privateKeyEncoded));
            PrivateKey privateKey = kf.generatePrivate(keySpecPKCS8);

            String publicKeyEncoded = globalKeyPair[0].getPublicKey();
            X509EncodedKeySpec keySpecX509 = new X509EncodedKeySpec(Base64.getDecoder().decode(publicKeyEncoded));
            PublicKey publicKey = kf.generatePublic(keySpecX509);

            return new KeyPair(publicKey, privateKey);
        }
    }

    public String[] encryptUsernameAndToken(KeyPair keyPair, String username, String token)
            throws GeneralSecurityException
    {
        // One cipher serves both values: doFinal resets it to its initialized state, so it can
        // encrypt the token after the username.
        Cipher encryptCipher = Cipher.getInstance(ALGORITHM);
        encryptCipher.init(Cipher.ENCRYPT_MODE, keyPair.getPublic());

        String encryptedUsername = null;
        if (username != null) {
            byte[] usernameBytes = username.getBytes(StandardCharsets.UTF_8);
            encryptedUsername = Base64.getEncoder().encodeToString(encryptCipher.doFinal(usernameBytes));
        }

        String encryptedToken = null;
        if (token != null) {
            byte[] tokenBytes = token.getBytes(StandardCharsets.UTF_8);
            encryptedToken = Base64.getEncoder().encodeToString(encryptCipher.doFinal(tokenBytes));
        }

        // Always two entries in the order username, token; a null input gives a null entry, while
        // an empty string still yields ciphertext.
        return new String[]{encryptedUsername, encryptedToken};
    }

    public String decryptString(KeyPair keyPair, String cipherText)
            throws GeneralSecurityException
    {
        // Null passes through so unset columns need no special handling by callers.
        if (cipherText == null)
            return null;

        Cipher decryptCipher = Cipher.getInstance(ALGORITHM);
        decryptCipher.init(Cipher.DECRYPT_MODE, keyPair.getPrivate());
        // Ciphertext made under another key pair, or altered, fails the OAEP check and throws a
        // GeneralSecurityException.
        byte[] decryptedMessageBytes = decryptCipher.doFinal(Base64.getDecoder().decode(cipherText));
        return new String(decryptedMessageBytes, StandardCharsets.UTF_8);
    }
}
