package de.zenrotec.smarttv.parser;

import de.zenrotec.smarttv.notifications.Logger;

import org.xml.sax.Attributes;

/**
 * Parser for session
 */
public final class SessionParser extends ResultHandler {

    /**
     * Default constructor
     *
     */
    public SessionParser(String maintag) {
        super(maintag);
    }

    /**
     * Start another element from the XML response
     *
     */
    @Override
    public final void startElement(String uri, String localName, String name, Attributes attributes) {
        // Only delegates, so start tags are handled exactly as in the base class.
        super.startElement(uri, localName, name, attributes);
    }

    /**
     * Ends another element from the XML response
     *
     */
    @Override
    public final void endElement(String uri, String localName, String name) {
        SessionInfo resultData = (SessionInfo) currentResult;
        if (resultData != null) {
            // Only e2sessionid is taken; all other elements are ignored.
            if ("e2sessionid".equals(localName))
                resultData.sessionId = Logger.normalize(currentText);
        }

        // Called after the session id is read, while currentText still holds its text.
        super.endElement(uri, localName, name);
    }

    /**
     * Init result data
     */
    @Override
    protected final void createResult() {
        currentResult = new SessionInfo();
    }
}
