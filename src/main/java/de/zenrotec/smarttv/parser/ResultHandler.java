/*
 * SAX handler base that collects one object per occurrence of mainTag. startElement asks the
 * subclass to build currentResult at each opening mainTag, and endElement appends it to results
 * when that tag closes.
 */
package de.zenrotec.smarttv.parser;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the parsers: one result per main tag.
 */
public abstract class ResultHandler extends DefaultHandler {

    /**
     * Tag that holds one result
     */
    protected final String mainTag;

    /**
     * Result being parsed
     */
    protected Object currentResult;

    /**
     * Text of the current element
     */
    protected String currentText = "";

    /**
     * Parsed results
     */
    public final List<Object> results = new ArrayList<Object>();

    public ResultHandler(String mainTag) {
        this.mainTag = mainTag;
    }

    @Override
    public void startElement(String uri, String localName, String name, Attributes attributes) {
        if (mainTag.equals(localName))
            createResult();
        // currentText holds the text since the last opening tag, gathered over possibly several
        // characters() calls.
        currentText = "";
    }

    @Override
    public void characters(char[] ch, int start, int length) {
        currentText += new String(ch, start, length);
    }

    @Override
    public void endElement(String uri, String localName, String name) {
        // Only a non-null result is added, and it is reset so the next mainTag starts fresh.
        if (mainTag.equals(localName) && currentResult != null) {
            results.add(currentResult);
            currentResult = null;
        }
    }

    /**
     * Init result data
     */
    protected abstract void createResult();
}
