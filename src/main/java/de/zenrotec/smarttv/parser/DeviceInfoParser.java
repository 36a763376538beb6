/*
 * Fills a DeviceInfo from SAX callbacks for a device-info XML response. An opening frontend,
 * interface or hdd tag creates a new object and appends it to the result's list at once. The
 * closing tags of its children then write text passed through Logger.normalize into that most
 * recent object. Three flags, set when a section's opening tag arrives and cleared when it closes,
 * decide which object a child tag belongs to, so tags such as e2name or e2model are routed by
 * section rather than by their own name. Tags outside any section set the device-level version and
 * name fields.
 */
package de.zenrotec.smarttv.parser;

import de.zenrotec.smarttv.model.DeviceInfo;
import de.zenrotec.smarttv.model.Frontend;
import de.zenrotec.smarttv.model.Hdd;
import de.zenrotec.smarttv.model.NetworkInterface2;
import de.zenrotec.smarttv.notifications.Logger;

import org.xml.sax.Attributes;

/**
 * Parser for device info
 */
public final class DeviceInfoParser extends ResultHandler {

    /**
     * Current hdd
     */
    private Hdd currentHdd;

    /**
     * Current frontend
     */
    private Frontend currentFrontend;

    /**
     * Current interface
     */
    private NetworkInterface2 currentInterface;

    /**
     * Defines whether we are in the frontends
     */
    private boolean inFrontends = false;

    /**
     * Defines whether we are in the hdds
     */
    private boolean inHdds = false;

    /**
     * Defines whether we are in the network section
     */
    private boolean inNetwork = false;


    /**
     * Default constructor
     *
     */
    public DeviceInfoParser(String maintag) {
        super(maintag);
    }

    /**
     * Start another element from the XML response
     *
     */
    @Override
    public final void startElement(String uri, String localName, String name, Attributes attributes) {
        // Base handling runs before the checks below, which read currentResult and create the
        // section objects.
        super.startElement(uri, localName, name, attributes);

        if (localName.equals("e2frontend")) {
            currentFrontend = new Frontend();
            // The object is appended before its fields are known. Later child tags fill it through
            // the currentFrontend reference, so the list entry holds those values.
            DeviceInfo resultData = (DeviceInfo) currentResult;
            if (resultData != null)
                resultData.frontends.add(currentFrontend);
        } else if (localName.equals("e2frontends")) {
            inFrontends = true;
        } else if (localName.equals("e2interface")) {
            currentInterface = new NetworkInterface2();
            DeviceInfo resultData = (DeviceInfo) currentResult;
            if (resultData != null)
                resultData.interfaces.add(currentInterface);
        } else if (localName.equals("e2network")) {
            inNetwork = true;
        } else if (localName.equals("e2hdd")) {
            currentHdd = new Hdd();
            DeviceInfo resultData = (DeviceInfo) currentResult;
            if (resultData != null)
                resultData.hdds.add(currentHdd);
        } else if (localName.equals("e2hdds")) {
            inHdds = true;
        }
    }

    /**
     * Ends another element from the XML response
     *
     */
    @Override
    public final void endElement(String uri, String localName, String name) {
        // currentText is read here, before super.endElement runs at the end of this method.
        DeviceInfo resultData = (DeviceInfo) currentResult;
        if (resultData != null) {
            // Flags are tested in this order, so the frontend branch wins if two are set. e2model
            // goes to the frontend while inFrontends is set and to the hdd while inHdds is set.
            if (inFrontends) {
                if ("e2name".equals(localName))
                    currentFrontend.name = Logger.normalize(currentText);
                else if ("e2model".equals(localName))
                    currentFrontend.model = Logger.normalize(currentText);
            } else if (inNetwork) {
                // Interface tags are ignored until an e2interface opening tag has set
                // currentInterface.
                if ("e2name".equals(localName) && currentInterface != null)
                    currentInterface.name = Logger.normalize(currentText);
                else if ("e2mac".equals(localName) && currentInterface != null)
                    currentInterface.mac = Logger.normalize(currentText);
                else if ("e2ip".equals(localName) && currentInterface != null)
                    currentInterface.ip = Logger.normalize(currentText);
                else if ("e2dhcp".equals(localName) && currentInterface != null)
                    currentInterface.dhcp = Logger.normalize(currentText);
                else if ("e2gateway".equals(localName) && currentInterface != null)
                    currentInterface.gateway = Logger.normalize(currentText);
                else if ("e2netmask".equals(localName) && currentInterface != null)
                    currentInterface.netmask = Logger.normalize(currentText);
            } else if (inHdds) {
                if ("e2capacity".equals(localName) && currentHdd != null)
                    currentHdd.capacity = Logger.normalize(currentText);
                else if ("e2model".equals(localName) && currentHdd != null)
                    currentHdd.model = Logger.normalize(currentText);
                else if ("e2free".equals(localName) && currentHdd != null)
                    currentHdd.free = Logger.normalize(currentText);
            } else {
                // Reached only outside the three sections, so a device-level tag nested inside one
                // of them is not read here.
                if ("e2enigmaversion".equals(localName) && resultData != null)
                    resultData.enigmaVersion = Logger.normalize(currentText);
                else if ("e2imageversion".equals(localName) && resultData != null)
                    resultData.imageVersion = Logger.normalize(currentText);
                else if ("e2webifversion".equals(localName))
                    resultData.webifVersion = Logger.normalize(currentText);
                else if ("e2fpversion".equals(localName) && resultData != null)
                    resultData.fpVersion = Logger.normalize(currentText);
                else if ("e2devicename".equals(localName) && resultData != null)
                    resultData.deviceName = Logger.normalize(currentText);
            }

            // Flags are cleared after the field handling above, so a section's own closing tag
            // still passes through its branch, where no field name matches it.
            if (localName.equals("e2frontends"))
                inFrontends = false;
            else if (localName.equals("e2hdds"))
                inHdds = false;
            else if (localName.equals("e2network"))
                inNetwork = false;
        }

        // Called even when currentResult is null, so the base class sees every closing tag.
        super.endElement(uri, localName, name);
    }

    /**
     * Init result data
     */
    @Override
    protected final void createResult() {
        // Supplies a new DeviceInfo, whose three lists start empty, as the object the callbacks
        // above fill.
        currentResult = new DeviceInfo();
    }
}
