package com.mivevex.shared.data;

/**
 * An opaque server token. Its text is toString(); its leading number is the version.
 */
public interface Token {
    int getVersion();
}
