/*
 * Builds EpgEvent objects from SAX closing-tag callbacks. Each known child element's normalized
 * text goes into the current event, and the callback also derives the end time, cleaned
 * descriptions and a marker flag. When the main tag closes, the event is passed to the base class.
 * In secondary mode, an event whose service name matches the previous event's is instead attached
 * to that event as its linked event. Any exception in a callback is logged and swallowed.
 */
package de.zenrotec.smarttv.parser;

import de.zenrotec.smarttv.model.EpgEvent;
import de.zenrotec.smarttv.notifications.Logger;

import java.util.Date;

/**
 * Parser for EPG events
 */
public final class EpgParser extends ResultHandler {

    /**
     * Defines whether the parser is used for the secondary event lookup
     */
    private final boolean isSecondary;

    /**
     * Last service name
     */
    private String lastServiceName = "";

    /**
     * Previous event
     */
    private EpgEvent previousEvent = null;

    /**
     * Constructor with the main tag
     *
     */
    public EpgParser(String maintag, boolean isSecondary) {
        super(maintag);
        this.isSecondary = isSecondary;
    }

    /**
     * Ends another element from the XML response
     *
     */
    @Override
    public final void endElement(String uri, String localName, String name) {
        try {
            EpgEvent result = (EpgEvent) currentResult;
            if (result != null) {
                if ("e2eventid".equals(localName))
                    result.eventId = Logger.normalize(currentText);
                else if ("e2eventstart".equals(localName)) {
                    String startText = Logger.normalize(currentText);
                    try {
                        // The value is seconds since the epoch, multiplied by 1000 for Date's
                        // milliseconds: "90" becomes 90000 ms. Text that fails to parse leaves
                        // startTime unchanged.
                        result.startTime = new Date(Long.parseLong(startText) * 1000L);
                    } catch (Exception ex) {
                        // silent exception
                    }
                    // End time is recomputed after both start and duration, so it is set once both
                    // tags have arrived, in either order. Duration is cut to whole minutes, so
                    // 5430 s adds 90 minutes.
                    result.updateEndTime();
                } else if ("e2eventduration".equals(localName)) {
                    String durationText = Logger.normalize(currentText);
                    try {
                        result.durationSeconds = Integer.parseInt(durationText);
                    } catch (Exception ex) {
                        // silent exception
                    }
                    result.updateEndTime();
                } else if ("e2eventcurrenttime".equals(localName))
                    result.currentTime = Logger.normalize(currentText);
                else if ("e2eventtitle".equals(localName))
                    result.title = Logger.normalize(currentText);
                else if ("e2eventdescription".equals(localName)) {
                    String description = Logger.normalize(currentText);
                    // A leading title is removed: title "News" with "News at Nine" leaves " at
                    // Nine". Then every "N/A" in the result is deleted.
                    if (result.title != null && description != null && description.startsWith(result.title))
                        result.description = description.substring(result.title.length());
                    else
                        result.description = description;

                    if (result.description != null)
                        result.description = result.description.replace("N/A", "");
                } else if ("e2eventdescriptionextended".equals(localName)) {
                    String description = Logger.normalize(currentText);
                    if (result.title != null && description != null && description.startsWith(result.title))
                        result.descriptionExtended = description.substring(result.title.length());
                    else
                        result.descriptionExtended = description;

                    if (result.descriptionExtended != null)
                        result.descriptionExtended = result.descriptionExtended.replace("N/A", "");
                } else if ("e2eventservicereference".equals(localName)) {
                    result.serviceReference = Logger.normalize(currentText);
                    // isMarker is true only when the reference begins with "1:64:"; a null
                    // reference sets it false.
                    result.isMarker = result.serviceReference != null && result.serviceReference.startsWith("1:64:");
                } else if ("e2eventservicename".equals(localName)) {
                    result.serviceName = Logger.normalize(currentText);
                    // lastServiceName carries over between events and is compared when each
                    // event's main tag closes.
                    lastServiceName = Logger.normalize(currentText);
                }

                // Only the main tag's close reaches super.endElement; every other closing tag is
                // handled entirely here.
                if (mainTag.equals(localName)) {
                    if (isSecondary && lastServiceName != null && previousEvent != null
                            && lastServiceName.equals(previousEvent.serviceName)) {
                        // previousEvent is not advanced, so a further event with the same service
                        // name links to it too and replaces this link. The linked event never
                        // reaches the base class.
                        previousEvent.linkedEvent = result;
                        return;
                    }
                    super.endElement(uri, localName, name);
                    previousEvent = result;
                }
            }
        } catch (Exception e) {
            // Catching here keeps an error in one element from escaping the callback.
            Logger.log(e.toString());
        }
    }

    /**
     * Init result data
     */
    @Override
    protected final void createResult() {
        currentResult = new EpgEvent();
    }
}
