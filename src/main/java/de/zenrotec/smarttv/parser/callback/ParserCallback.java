package de.zenrotec.smarttv.parser.callback;

/**
 * Callback for parsed results.
 */
public interface ParserCallback {
}
