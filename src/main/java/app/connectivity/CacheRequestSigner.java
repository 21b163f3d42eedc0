/*
 * Signs outgoing API requests with a header whose value is a hash over a stored payload plus the
 * request body. The constructor registers the instance as an Observer on the CacheListener's
 * observable. After that, update receives an event that picks a payload type and, for types 3 and
 * 4, loads a key from the platform configuration. It then receives a string carrying the payload.
 * signRequest builds the header name from the static fragments and calls sign, and cacheDuration
 * chooses the hash in computeHash, so every later signature depends on what update last stored.
 */
package app.connectivity;

import util.StringUtils;
import app.crypto.TextDecryptor;
import com.mivevex.shared.network.ApiRequest;

import com.mivevex.androix.network.CacheListener;
import com.mivevex.androix.network.CacheListenerEvent;
import com.mivevex.shared.platform.Platform;
import com.mivevex.shared.util.BCLog;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Observable;
import java.util.Observer;

public class CacheRequestSigner implements Observer {
  public static String keyPrefix = "X";
  public static char[] keyChars = new char[5];

  public static String algorithmPartA = "aB";
  public static String algorithmPartB = "pmac";
  public static String keySuffixA = "D";
  public static String keySuffixB = "M";

  static {
    // The static field initializers above run before this block, so these edits apply to the
    // declared values and are done before any instance reads them.
    algorithmPartB += "d";
    algorithmPartA = "n" + algorithmPartA;

    keyChars[0] = 'k';
    keyChars[1] = 'e';
    keyChars[2] = 'y';
    keyChars[3] = '0';
    keyChars[4] = '0';
  }

  /**
   * A value of -1 means no payload type has been chosen yet. update accepts a string payload only
   * if it starts with the character whose code is this value plus 48. For example, type 3 accepts
   * strings beginning with '3'.
   */
  public int payloadType = -1;
  /**
   * Chooses the hash in computeHash. A value of 0 uses the plain hash with keyChars, 30 (type 3)
   * uses the rounds variant, and 60 (type 4) adds the factor. keyBytes is read only when this is
   * above 0.
   */
  public int cacheDuration;
  public byte[] payload;
  public byte[] keyBytes;

  public CacheRequestSigner(CacheListener cacheListener) {
    keyBytes = "".getBytes();
    cacheDuration = 0;
    cacheListener.getObservable().addObserver(this);
  }

  public final byte[] getPayload() {
    // Substitutes an empty array so computeHash can always read payload.length.
    return payload == null ? new byte[0] : payload;
  }

  public final String sign(byte[] appendBytes) throws NoSuchAlgorithmException, InvalidKeyException {
    return computeHash(getPayload(), appendBytes);
  }

  public String computeHash(byte[] payload, byte[] appendBytes) throws NoSuchAlgorithmException, InvalidKeyException {
    byte[] actualPayload = payload;
    // For example, a 3-byte payload and 2 append bytes give a 5-byte array with the payload first.
    // A null appendBytes hashes the payload alone.
    if (appendBytes != null) {
      actualPayload = new byte[payload.length + appendBytes.length];
      System.arraycopy(payload, 0, actualPayload, 0, payload.length);
      System.arraycopy(appendBytes, 0, actualPayload, payload.length, appendBytes.length);
    }

    // All byte arrays are turned into Strings with the platform default charset before hashing.
    if (cacheDuration > 0) {
      return cacheDuration > 30 ?
          StringUtils.hashWithRoundsAndFactor(new String(actualPayload), new String(keyBytes), 0, 0.0f) :
          StringUtils.hashWithRounds(new String(actualPayload), new String(keyBytes), 0);
    }
    return StringUtils.hash(new String(actualPayload), new String(keyChars));
  }

  public <T> void signRequest(ApiRequest<T> request) {
    try {
      // the header name is assembled from reversed fragments
      char[] algorithmNamePartA = algorithmPartA.toCharArray();
      // Reverses a copy from toCharArray in place using length/2 swaps, which leaves the middle
      // char of an odd length where it is. The static strings stay unchanged.
      for (int i = 0; i < algorithmNamePartA.length / 2; i++) {
        char tmp = algorithmNamePartA[i];
        algorithmNamePartA[i] = algorithmNamePartA[algorithmNamePartA.length - i - 1];
        algorithmNamePartA[algorithmNamePartA.length - i - 1] = tmp;
      }
      String algorithmNamePartAString = new String(algorithmNamePartA);

      char[] algorithmNamePartB = algorithmPartB.toCharArray();
      for (int i = 0; i < algorithmNamePartB.length / 2; i++) {
        char tmp = algorithmNamePartB[i];
        algorithmNamePartB[i] = algorithmNamePartB[algorithmNamePartB.length - i - 1];
        algorithmNamePartB[algorithmNamePartB.length - i - 1] = tmp;
      }
      String algorithmNamePartBString = new String(algorithmNamePartB);

      // The request body is appended after the stored payload. If reading the body or hashing
      // throws, the exception is logged and no header is added.
      request.addHeader(keyPrefix + "-" + algorithmNamePartAString + algorithmNamePartBString + "-" + keySuffixA + keySuffixB, sign(request.getRequestBody()));
    } catch (NoSuchAlgorithmException | InvalidKeyException | IOException e) {
      BCLog.httpLog.warn(e);
    }
  }

  @Override
  public void update(Observable observable, Object value) {
    int type;

    // an event selects the signing scheme; a string carries the payload, prefixed with the scheme's digit
    if (value instanceof CacheListenerEvent &&
        (type = TextDecryptor.parsePayloadType(((CacheListenerEvent)value).value())) != -1) {
      payloadType = type;
      try {
        // Other parsed types reset cacheDuration to 0 but keep the earlier keyBytes, which the
        // plain hash ignores.
        if (type == 3) {
          keyBytes = Platform.getConfiguration().getSignatureKey(((CacheListenerEvent) value).value()).getBytes("utf-8");
          cacheDuration = 30;
        } else if (type == 4) {
          keyBytes = Platform.getConfiguration().getSignatureKeyForRound(((CacheListenerEvent)value).value(), 0).getBytes("utf-8");
          cacheDuration = 60;
        } else {
          cacheDuration = 0;
        }
      } catch (UnsupportedEncodingException e) {
        BCLog.httpLog.warn(e);
      }
    } else if (value instanceof String && payloadType + 48 == ((String) value).charAt(0)) {
      try {
        payload = value.toString().substring(1).getBytes("utf-8");
      } catch (UnsupportedEncodingException e) {
        BCLog.httpLog.warn(e);
      }
    }
  }
}
