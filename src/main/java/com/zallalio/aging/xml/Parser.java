/*
 * Common contract for turning an XML input stream into a root Node.
 */
package com.zallalio.aging.xml;

import java.io.InputStream;

public abstract class Parser {
    public abstract Node parse(InputStream is) throws ParserException;
}
