package com.valsano.ppr;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Ciphers one direction of a session with AES-128/CTR, keyed by SHA-256 of the cipher key. Each
 * stream starts with its own random 16-byte IV in clear. CTR needs no padding, so every flush
 * reaches the socket at once.
 */
public class PprCipherStreams {

    private final static int IV_SIZE = 16;

    public static OutputStream wrapOutput(OutputStream out, String key) throws IOException {
        byte[] iv = new byte[IV_SIZE];
        new SecureRandom().nextBytes(iv);
        out.write(iv);
        out.flush();
        return new CipherOutputStream(out, cipher(Cipher.ENCRYPT_MODE, key, iv));
    }

    /**
     * The peer's IV is read on the first read, not here, so that wrapping never waits for a
     * silent peer.
     */
    public static InputStream wrapInput(final InputStream in, final String key) throws IOException {
        return new InputStream() {
            private InputStream plain;

            private InputStream plain() throws IOException {
                if (plain == null) {
                    byte[] iv = new byte[IV_SIZE];
                    new DataInputStream(in).readFully(iv);
                    plain = new CipherInputStream(in, cipher(Cipher.DECRYPT_MODE, key, iv));
                }
                return plain;
            }

            @Override
            public int read() throws IOException {
                return plain().read();
            }

            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                return plain().read(b, off, len);
            }

            @Override
            public int available() throws IOException {
                return plain == null ? 0 : plain.available();
            }

            @Override
            public void close() throws IOException {
                in.close();
            }
        };
    }

    private static Cipher cipher(int mode, String key, byte[] iv) throws IOException {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
            Cipher cipher = Cipher.getInstance("AES/CTR/NoPadding");
            cipher.init(mode, new SecretKeySpec(Arrays.copyOf(hash, 16), "AES"), new IvParameterSpec(iv));
            return cipher;
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }
}
