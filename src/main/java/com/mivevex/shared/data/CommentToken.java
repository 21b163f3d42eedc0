/*
 * Wraps a colon-separated token string, reading only its leading integer as a version.
 * TokenTypeAdapter lets Gson read and write it as a plain JSON string. Equality and hashing use
 * the whole string, so two tokens with the same version but different text are not equal.
 */
package com.mivevex.shared.data;

import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;
import com.google.gson.stream.MalformedJsonException;

import java.io.IOException;
import java.util.Scanner;

public class CommentToken implements Token {

    public static class TokenTypeAdapter extends TypeAdapter<CommentToken> {

        @Override
        public CommentToken read(JsonReader rdr) throws IOException {
            return CommentToken.parse(rdr.nextString());
        }

        @Override
        public void write(JsonWriter out, CommentToken value) throws IOException {
            out.value(value.toString());
        }
    }

    private final String mTokenString;
    private       int    mVersion;

    private CommentToken(int version, String tokenString) {
        mTokenString = tokenString;
        mVersion = version;
    }

    /**
     * Returns null for null input. For "3:abc" the scanner reads 3 as the version. A non-numeric
     * or missing first field makes nextInt throw, and finally still closes the scanner.
     */
    public static CommentToken parse(String tokenString) {
        if (tokenString == null) return null;

        Scanner s = new Scanner(tokenString);
        s.useDelimiter(":");
        s.useRadix(10);

        try {
            // the first number of the token is its version
            int version = s.nextInt();
            return new CommentToken(version, tokenString);
        } finally {
            s.close();
        }
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof CommentToken && mTokenString.equals(((CommentToken) obj).mTokenString);
    }

    @Override
    public int getVersion() {
        return mVersion;
    }

    @Override
    public int hashCode() {
        return mTokenString.hashCode();
    }

    @Override
    public String toString() {
        return mTokenString;
    }

}
