/*
 * Encrypts strings to uppercase hex and decrypts them back with AES, using one of two schemes
 * chosen by the useOldMethod flag. The old scheme, used by encrypt and decrypt, turns the secret
 * into a 128-bit key through a seeded SHA1PRNG and leaves mode and padding to the provider's
 * default "AES" transformation. The other scheme, used by the default-key methods, takes the
 * secret's bytes as the key unchanged, pads the text with spaces to whole 16-byte blocks and runs
 * AES/CBC/NoPadding with the iv field. On that scheme, decryption cuts the result at the first
 * zero byte and strips trailing spaces. Both schemes share the static key and IV strings. Failures
 * during key derivation and encryption escape as unchecked throws through sneakyThrow, while
 * decryption declares its checked exceptions.
 */
package com.rallerix.spotwifi.mobipcs2;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AesCipher 
{
    /**
     * Its bytes in the platform charset are the CBC initialization vector for both directions; AES
     * needs exactly 16 bytes here, so a string of another encoded length makes cipher init throw
     * InvalidAlgorithmParameterException.
     */
    private static String iv = "IV_PLACEHOLDER16";
    /**
     * Read only by getDefaultKey; every fallback in the encrypt and decrypt methods uses
     * defaultKeyLong instead.
     */
    private static String defaultKey = "KEY_PLACEHOLDER";
    /**
     * Secret for the default-key methods and the fallback for an empty key; on the non-derived
     * path its bytes are the AES key itself, so they must number 16, 24 or 32.
     */
    private static String defaultKeyLong = "KEY_PLACEHOLDER1";
    
    public AesCipher()
    {
    }

    public static String getDefaultKey()
    {
        return defaultKey;
    }

    public static String getDefaultKeyLong()
    {
        return defaultKeyLong;
    }

    /**
     * Takes the non-derived CBC path, so only decryptWithDefaultKey or decryptWithOptions with
     * false and the same key reverse it.
     */
    public static String encryptWithDefaultKey(String plainText)
    {
        return encryptWithOptions(defaultKeyLong, plainText, false);
    }
    
    /**
     * Takes the derived-key path, so decrypt with the same secret is the matching reverse.
     */
    public static String encrypt(String secretKey, String plainText)
    {
        return encryptWithOptions(secretKey, plainText, true);
    }
    
    /**
     * Returns the ciphertext as uppercase hex, two characters per byte. Empty text comes back
     * unchanged as an empty string rather than as hex, and a null text, key or flag throws
     * NullPointerException before any cipher work.
     */
    public static String encryptWithOptions(String secretKey, String plainText, Boolean useOldMethod)
    {
        if (plainText.length() == 0) return plainText;

        // On the old path this fallback string is then derived like any other secret.
        if (secretKey.length() == 0) secretKey = defaultKeyLong;

        byte[] rgbKey = secretKey.getBytes();
        byte[] rgbText=null;
        if (useOldMethod)
        {
            // The text is not padded here, which leaves block alignment to the transformation
            // chosen in encryptBytes.
            rgbKey = deriveAesKey(rgbKey);
            rgbText = plainText.getBytes();
        }
        else
        {
            // CBC with NoPadding accepts only whole 16-byte blocks, so spaces are appended first;
            // e.g. 20 bytes of text gain 12 spaces to reach 32.
            plainText = padWithSpaces(plainText);
            rgbText = plainText.getBytes();
        }
        byte[] retPlain = encryptBytes(rgbKey, rgbText, useOldMethod);
        return bytesToHex(retPlain);
    }

    public static String decryptWithDefaultKey(String encryptedText) throws UnsupportedEncodingException 
                                                                        ,InvalidAlgorithmParameterException 
                                                                        ,InvalidKeyException
                                                                        ,NoSuchAlgorithmException
                                                                        ,BadPaddingException
                                                                        ,IllegalBlockSizeException
                                                                        ,NoSuchPaddingException
    {
        return decryptWithOptions(defaultKeyLong, encryptedText, false);
    }

    public static String decrypt(String secretKey, String encryptedText) throws UnsupportedEncodingException 
                                                                                    ,InvalidAlgorithmParameterException 
                                                                                    ,InvalidKeyException
                                                                                    ,NoSuchAlgorithmException
                                                                                    ,BadPaddingException
                                                                                    ,IllegalBlockSizeException
                                                                                    ,NoSuchPaddingException
    {
        return decryptWithOptions(secretKey, encryptedText, true);
    }

    public static String decryptWithOptions(String secretKey, String encryptedText, Boolean useOldMethod) throws UnsupportedEncodingException 
                                                                                                                ,InvalidAlgorithmParameterException 
                                                                                                                ,InvalidKeyException
                                                                                                                ,NoSuchAlgorithmException
                                                                                                                ,BadPaddingException
                                                                                                                ,IllegalBlockSizeException
                                                                                                                ,NoSuchPaddingException
    {
        // Empty input is returned as is; an odd-length hex string loses its last character in
        // hexToBytes, and ciphertext that is not a whole number of blocks makes doFinal throw
        // IllegalBlockSizeException.
        if (encryptedText.length() == 0) return encryptedText;

        if (secretKey.length() == 0) secretKey = defaultKeyLong;

        byte[] rgbKey = secretKey.getBytes();
        if (useOldMethod)
        {
            rgbKey = deriveAesKey(rgbKey);
        }
        // Integer.valueOf with radix 16 accepts either letter case, so lowercase hex decodes as
        // well as the output of bytesToHex.
        byte[] retPlain = decryptBytes(rgbKey, hexToBytes(encryptedText), useOldMethod);
        // The old path returns this platform-charset decoding directly, so zero bytes and spaces
        // are kept.
        String retVal = new String(retPlain);
        if (useOldMethod) 
        {
            return retVal;
        }

        //Cut the text at the first 0x00
        int len = 0;
        // Counts the bytes before the first zero byte; when the padded text contains no zero byte,
        // len ends as the full length.
        for (int x=0;x < retPlain.length && retPlain[x] != 0; x++)
        {
            len += 1;
        }
        // The new path decodes as UTF-8 here.
        retVal=new String(retPlain, 0, len, "UTF-8");

        //Trim the trailing space padding
        for (int x=0;retVal.endsWith(" ");x++)
        {
            // Every trailing space goes, including spaces that were part of the original text, so
            // "ab  " decrypts to "ab".
            retVal = retVal.substring(0, retVal.length()-1);
        }
        return retVal;
    }

    /**
     * Builds a 128-bit AES key by seeding a SHA1PRNG from the "Crypto" provider with the secret's
     * bytes and letting KeyGenerator draw the key from it; encryption and decryption both run this
     * on the same secret bytes. A missing algorithm or provider escapes unchecked through
     * sneakyThrow.
     */
    private static byte[] deriveAesKey(byte[] kBytes)
    {
        byte[] rgbKey = null;
        KeyGenerator generator=null;
        try
        {
            generator = KeyGenerator.getInstance("AES");
            SecureRandom secureRandom = SecureRandom.getInstance("SHA1PRNG", "Crypto");
            secureRandom.setSeed(kBytes);
            generator.init(128, secureRandom);
            rgbKey = generator.generateKey().getEncoded();
        }
        catch (Throwable e)
        {
            throw sneakyThrow(e);
        }
        return rgbKey;
    }

    /**
     * All JCE exceptions are rethrown unchecked through sneakyThrow, which is why this method
     * declares none even though encryptWithOptions returns its hex directly.
     */
    private static byte[] encryptBytes(byte[] rgbKey, byte[] rgbText, Boolean useOldMethod)
    {
        Cipher cipher = null;
        try
        {
            SecretKeySpec skeySpec = new SecretKeySpec(rgbKey, "AES");
            // This instance is used only on the old path; the else branch replaces it with a CBC
            // cipher.
            cipher = Cipher.getInstance("AES");

            if (useOldMethod)
            {
                cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
            }
            else
            {
                cipher = Cipher.getInstance("AES/CBC/NoPadding");
                IvParameterSpec ivParams = new IvParameterSpec(iv.getBytes());
                cipher.init(Cipher.ENCRYPT_MODE, skeySpec, ivParams);
            }
            return cipher.doFinal(rgbText);
        }
        catch (Throwable e)
        {
            throw sneakyThrow(e);
        }
    }

    /**
     * Does the same work as encryptBytes, but JCE exceptions propagate as declared checked
     * exceptions to decryptWithOptions and its callers.
     */
    private static byte[] decryptBytes(byte[] rgbKey, byte[] rgbText, Boolean useOldMethod) throws InvalidAlgorithmParameterException 
                                                                                                    ,InvalidKeyException
                                                                                                    ,NoSuchAlgorithmException
                                                                                                    ,BadPaddingException
                                                                                                    ,IllegalBlockSizeException
                                                                                                    ,NoSuchPaddingException
    {
        Cipher cipher = null;
        SecretKeySpec skeySpec = new SecretKeySpec(rgbKey, "AES");
        cipher = Cipher.getInstance("AES");
        if (useOldMethod)
        {
            cipher.init(Cipher.DECRYPT_MODE, skeySpec);
        }
        else
        {
            cipher = Cipher.getInstance("AES/CBC/NoPadding");
            IvParameterSpec ivParams = new IvParameterSpec(iv.getBytes());
            cipher.init(Cipher.DECRYPT_MODE, skeySpec, ivParams);
        }
        return cipher.doFinal(rgbText);
    }

    /**
     * Reads two hex digits per byte; Integer.valueOf yields 0 to 255 and the cast wraps the upper
     * half, e.g. "FF" becomes -1 and "7f" becomes 127. A non-hex pair throws
     * NumberFormatException.
     */
    public static byte[] hexToBytes(String str)
    {
        byte[] bytes = new byte[str.length()/2];
        for(int i = 0; i < bytes.length; i++)
        {
            bytes[i] = (byte) Integer.valueOf(str.substring(2 * i, 2 * i + 2), 16).intValue();
        }
        return bytes;
    }

    public static String bytesToHex(byte[] buf)
    {
        // A null array gives the same empty string as an empty one.
        if (buf == null) return "";
        StringBuffer result = new StringBuffer(2*buf.length);
        for (int i = 0; i < buf.length; i++)
        {
            appendHexByte(result, buf[i]);
        }
        return result.toString();
    }

    private static void appendHexByte(StringBuffer result, byte b)
    {
        final String HEX = "0123456789ABCDEF";
        // The shift sign-extends a negative byte, so both nibbles are masked with 0x0f; e.g.
        // (byte)0xA7 gives indexes 10 and 7 and appends "A7".
        result.append(HEX.charAt((b>>4)&0x0f)).append(HEX.charAt(b&0x0f));
    }

    private static String padWithSpaces(String s)
    {
        // Counts encoded bytes rather than characters so multi-byte text still reaches a 16-byte
        // boundary; text already on a boundary gains a full 16 spaces, e.g. 32 bytes become 48.
        int sz = (16-(s.getBytes().length % 16));
        for (int x=0;x<sz;x++)
        {
            s += " ";
        }
        return s;
    }

    //Rethrows the original throwable without wrapping it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
    {
        // Erasure removes the cast, so checked throwables pass through undeclared; the
        // RuntimeException return type lets callers write throw sneakyThrow(e) to satisfy the
        // compiler's return checks, although this line always throws.
        throw (T) thrown;
    }
}
