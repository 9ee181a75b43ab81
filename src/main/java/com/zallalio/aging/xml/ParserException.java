package com.zallalio.aging.xml;

/** A case list that could not be read or parsed. */
public class ParserException extends Exception {
    public ParserException(Throwable cause) {
        super(cause);
    }
}
