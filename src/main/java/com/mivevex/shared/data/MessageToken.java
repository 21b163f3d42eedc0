/*
 * Wraps a colon-separated message token string, parsed once for its leading version number and
 * then kept whole for equality, hashing and output. The adapter reads JSON strings into
 * MessageToken, but it is typed on Token and writes any Token through toString. getMessageClass
 * derives direct or bulk from the text on each call.
 */
package com.mivevex.shared.data;

import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;
import com.google.gson.stream.MalformedJsonException;

import java.io.IOException;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.InputMismatchException;
import java.util.Scanner;

public class MessageToken implements Token {

    public static final String MESSAGE_CLASS_DIRECT = "d";
    public static final String MESSAGE_CLASS_BULK   = "b";

    /**
     * SOURCE retention, so this marks return values for readers and tools only and is gone at run
     * time.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface MessageClass {}

    public static class TokenTypeAdapter extends TypeAdapter<Token> {

        @Override
        public Token read(JsonReader rdr) throws IOException {
            return MessageToken.parse(rdr.nextString());
        }

        @Override
        public void write(JsonWriter out, Token value) throws IOException {
            out.value(value.toString());
        }
    }

    private final String mTokenString;
    private int mVersion;

    /**
     * Parses a raw token string; its first colon-separated number is the version.
     */
    public static MessageToken parse(String tokenString) {

        // tokenString must not be null. A non-numeric first field is rethrown as RuntimeException
        // with the token text. An empty string raises the scanner's own exception unwrapped.
        Scanner s = new Scanner(tokenString);
        s.useDelimiter(":");
        s.useRadix(10);

        try {
            int version   = s.nextInt();

            return new MessageToken(version, tokenString);
        } catch (InputMismatchException e) {
            throw new RuntimeException("Could not parse MessageToken: " + tokenString, e);
        } finally {
            s.close();
        }
    }

    private MessageToken(int version, String tokenString) {
        mVersion     = version;
        mTokenString = tokenString;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof MessageToken && ((MessageToken) obj).mTokenString.equals(mTokenString);
    }

    @MessageClass
    public String getMessageClass() {
        // Any ":b:" anywhere makes the token bulk: "2:b:x" is bulk, while "2:d:x" or "2:x" is
        // direct.
        if (mTokenString.contains(":b:")) {
            return MESSAGE_CLASS_BULK;
        } else {
            return MESSAGE_CLASS_DIRECT;
        }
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
