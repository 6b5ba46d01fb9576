package crypto;

import com.melsanex.common.Util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Keeps stored credentials (the SMTP password) unreadable in the settings file: AES-GCM with a key
 * drawn from the user's account name, the result in Base64. Null and empty texts stay null.
 */
public class CredentialCipher
{
  private static final int IV = 12;

  public static String encrypt(String text)
  {
    if (Util.isEmpty(text)) return null;
    try
    {
      byte[] iv = new byte[IV];
      new SecureRandom().nextBytes(iv);
      Cipher c = cipher(Cipher.ENCRYPT_MODE, iv);
      byte[] enc = c.doFinal(text.getBytes(StandardCharsets.UTF_8));
      byte[] out = Arrays.copyOf(iv, IV + enc.length);
      System.arraycopy(enc, 0, out, IV, enc.length);
      return Base64.getEncoder().encodeToString(out);
    }
    catch (Exception ex)
    {
      throw new IllegalStateException(ex);
    }
  }

  /** The text encrypt was given; null when the cipher text is empty or was not made here. */
  public static String decrypt(String cipherText)
  {
    if (Util.isEmpty(cipherText)) return null;
    try
    {
      byte[] in = Base64.getDecoder().decode(cipherText);
      Cipher c = cipher(Cipher.DECRYPT_MODE, Arrays.copyOf(in, IV));
      return new String(c.doFinal(in, IV, in.length - IV), StandardCharsets.UTF_8);
    }
    catch (Exception ex)
    {
      Util.log.warning("CredentialCipher: unable to decrypt a stored credential");
      return null;
    }
  }

  private static Cipher cipher(int mode, byte[] iv) throws Exception
  {
    byte[] key = MessageDigest.getInstance("SHA-256").digest(("credentials:" + System.getProperty("user.name")).getBytes(StandardCharsets.UTF_8));
    Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
    c.init(mode, new SecretKeySpec(key, 0, 16, "AES"), new GCMParameterSpec(128, iv));
    return c;
  }
}
