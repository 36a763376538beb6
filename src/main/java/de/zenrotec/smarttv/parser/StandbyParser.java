/*
 * Reads a standby response into a Standby object. It stores the normalized text of e2instandby as
 * a string and passes every closing tag to the base class afterwards.
 */
package de.zenrotec.smarttv.parser;

import de.zenrotec.smarttv.model.Standby;
import de.zenrotec.smarttv.notifications.Logger;

/**
 * Parser for standby
 */
public final class StandbyParser extends ResultHandler {

    /**
     * Default constructor
     *
     */
    public StandbyParser(String maintag) {
        super(maintag);
    }

    /**
     * Ends another element from the XML response
     *
     */
    @Override
    public final void endElement(String uri, String localName, String name) {
        Standby resultData = (Standby) currentResult;
        if (resultData != null) {
            if ("e2instandby".equals(localName))
                resultData.inStandby = Logger.normalize(currentText);
        }
        // Runs after the text is read, and also when currentResult is null.
        super.endElement(uri, localName, name);
    }

    /**
     * Init result data
     */
    @Override
    protected final void createResult() {
        currentResult = new Standby();
    }
}
