package com.daldavia.textcrypt.crypto;

import com.daldavia.general.progress.OperationCancellation;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.concurrent.CancellationException;
import java.util.function.DoubleConsumer;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encryption of a text with a password (JDK only).
 * The key comes from PBKDF2-HMAC-SHA256 run in `strength` chained steps (each step salted with the previous
 * key), so the work grows with the strength (1..256); progress is reported and the cancellation polled
 * after every step. The text (UTF-8) is encrypted with AES-GCM, the header being authenticated too.
 * File layout: marker, strength (int), salt (16 bytes), IV (12 bytes), ciphertext with its tag.
 */
public class TextCipher {
    protected static final byte[] MARKER = "TEXTCRYPT1".getBytes(StandardCharsets.US_ASCII);
    protected static final int SALT_LENGTH = 16;
    protected static final int IV_LENGTH = 12;
    protected static final int HEADER_LENGTH = MARKER.length + Integer.BYTES + SALT_LENGTH + IV_LENGTH;
    protected static final int ITERATIONS_PER_STEP = 10000;
    public static final int MAX_STRENGTH = 256;

    /** The result of a decryption: the text and the strength the file was saved with. */
    public record Decrypted(String text, int strength) {
    }

    public static byte[] encrypt(String text, char[] password, int strength, OperationCancellation oc,
                                 DoubleConsumer progress) throws GeneralSecurityException {
        if( strength < 1 || strength > MAX_STRENGTH )
            throw( new IllegalArgumentException( "The strength must be between 1 and " + MAX_STRENGTH ) );
        SecureRandom random = new SecureRandom();
        ByteBuffer header = ByteBuffer.allocate( HEADER_LENGTH ).put( MARKER ).putInt( strength );
        byte[] salt = new byte[SALT_LENGTH];
        byte[] iv = new byte[IV_LENGTH];
        random.nextBytes( salt );
        random.nextBytes( iv );
        header.put( salt ).put( iv );

        byte[] cipherText = createCipher( Cipher.ENCRYPT_MODE, password, strength, salt, iv, header.array(), oc, progress )
                .doFinal( text.getBytes( StandardCharsets.UTF_8 ) );
        return( ByteBuffer.allocate( HEADER_LENGTH + cipherText.length ).put( header.array() ).put( cipherText ).array() );
    }

    /**
     * Throws GeneralSecurityException (AEADBadTagException) on a wrong password or damaged content, and
     * IllegalArgumentException when the data is not a TextCrypt file.
     */
    public static Decrypted decrypt(byte[] data, char[] password, OperationCancellation oc, DoubleConsumer progress)
            throws GeneralSecurityException {
        if( data.length < HEADER_LENGTH || !Arrays.equals( Arrays.copyOf( data, MARKER.length ), MARKER ) )
            throw( new IllegalArgumentException( "This is not a TextCrypt file" ) );
        ByteBuffer buffer = ByteBuffer.wrap( data, MARKER.length, HEADER_LENGTH - MARKER.length );
        int strength = buffer.getInt();
        if( strength < 1 || strength > MAX_STRENGTH )
            throw( new IllegalArgumentException( "The file is damaged" ) );
        byte[] salt = new byte[SALT_LENGTH];
        byte[] iv = new byte[IV_LENGTH];
        buffer.get( salt ).get( iv );

        byte[] plain = createCipher( Cipher.DECRYPT_MODE, password, strength, salt, iv,
                                     Arrays.copyOf( data, HEADER_LENGTH ), oc, progress )
                .doFinal( data, HEADER_LENGTH, data.length - HEADER_LENGTH );
        return( new Decrypted( new String( plain, StandardCharsets.UTF_8 ), strength ) );
    }

    protected static Cipher createCipher(int mode, char[] password, int strength, byte[] salt, byte[] iv, byte[] header,
                                         OperationCancellation oc, DoubleConsumer progress) throws GeneralSecurityException {
        SecretKeyFactory factory = SecretKeyFactory.getInstance( "PBKDF2WithHmacSHA256" );
        byte[] key = salt;
        for( int step = 0; step < strength; step++ ) {
            if( oc != null && oc.M_getHasToCancel() )
                throw( new CancellationException( "Cancelled" ) );
            PBEKeySpec spec = new PBEKeySpec( password, key, ITERATIONS_PER_STEP, 256 );
            key = factory.generateSecret( spec ).getEncoded();
            spec.clearPassword();
            progress.accept( (step + 1) / (double) strength );
        }

        Cipher cipher = Cipher.getInstance( "AES/GCM/NoPadding" );
        cipher.init( mode, new SecretKeySpec( key, "AES" ), new GCMParameterSpec( 128, iv ) );
        cipher.updateAAD( header );
        return( cipher );
    }
}
