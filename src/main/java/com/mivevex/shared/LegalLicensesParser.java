/*
 * Builds one shared list of license entries by reading XML from registered input streams and pull
 * parsers. The constructor registers a bundled resource, and callers can add more streams or
 * parsers before the first load. getLicenses triggers a single lazy load: every stream is parsed
 * with one reused parser and then closed. Each registered parser is read as it stands, and every
 * Library element becomes an entry with a name and normalized text. The result is sorted by name,
 * frozen and cached, so streams or parsers added after that first load are ignored.
 */
package com.mivevex.shared;

import com.mivevex.shared.util.BCLog;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class LegalLicensesParser {

    public static final BCLog log = BCLog.rootLog;

    /**
     * Entries sort by their name attribute. compareTo throws if an entry has no name, which
     * happens when a Library element lacks that attribute.
     */
    public static class LicenseEntry implements Comparable<LicenseEntry> {
        public String text;
        public String name;

        @Override
        public int compareTo(LicenseEntry other) {
            return name.compareTo(other.name);
        }
    }



    /**
     * Sources registered for the single load. Hash sets drop a duplicate registration of the same
     * object, and they give no fixed parsing order; the final sort hides that.
     */
    public final Set<InputStream> streams = new HashSet<>();
    public final Set<XmlPullParser> parsers = new HashSet<>();
    /**
     * Stays null until loadLicenses runs. After that it is the sorted, unmodifiable result.
     */
    public List<LicenseEntry> licenses;


    /**
     * Joins the trimmed lines of a text with spaces and turns blank lines into paragraph breaks.
     */
    public static String normalizeText(String text) {
        StringBuilder buf = new StringBuilder();
        // Example: "  a\n b\n\n c" splits into "a", "b", "" and "c". That builds "a b \n\nc ",
        // which trims to "a b \n\nc".
        String lines[] = text.split("\n");
        for (String line : lines) {
            line = line.trim();
            if (line.length() == 0) {
                buf.append("\n\n");
            } else {
                buf.append(line);
                buf.append(" ");
            }
        }
        return buf.toString().trim();
    }

    public LegalLicensesParser() {
        // The resource name resolves relative to this class's package.
        addStream(getClass().getResourceAsStream("shared_legal_licenses.xml"));
    }

    public void addStream(InputStream inputStream) {
        streams.add(inputStream);
    }

    public void addParser(XmlPullParser parser) {
        parsers.add(parser);
    }

    /**
     * The first call parses everything. Later calls return the cached list without reparsing.
     */
    public synchronized List<LicenseEntry> getLicenses() {
        loadLicenses();
        return licenses;
    }

    public Set<XmlPullParser> getParsers() {
        return Collections.unmodifiableSet(parsers);
    }

    public final void loadLicenses() {
        // Any non-null list, even an empty one left by an earlier failure, ends the load, so a
        // failed load is never retried.
        if (licenses != null) {
            return;
        }
        licenses = new ArrayList<>();

        XmlPullParser xpp;
        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            xpp = factory.newPullParser();
        } catch (XmlPullParserException e) {
            log.error(e, "failed to create legal license stream parser");
            return;
        }

        // One parser is reused: setInput resets it for each stream. A stream that fails is logged
        // and skipped, and the remaining streams are still read.
        for (InputStream inputStream : streams) {
            try {
                xpp.setInput(inputStream, "utf-8");

                parseLicenses(xpp);
                inputStream.close();
            } catch (XmlPullParserException | IOException e) {
                log.error(e, "failed to create legal license parser for stream", inputStream);
            }
        }

        // Added parsers are read from their current position and are not reset.
        for (XmlPullParser parser : parsers) {
            try {
                parseLicenses(parser);
            } catch (XmlPullParserException | IOException e) {
                log.error(e, "failed to parse legal license for parser", parser);
            }
        }

        Collections.sort(licenses);
        licenses = Collections.unmodifiableList(licenses);
    }

    /**
     * Walks events until END_DOCUMENT. A Library start tag opens an entry, text inside it sets the
     * entry's text, and the end tag appends the entry. Each TEXT event replaces the text, so the
     * last text chunk inside the element is the one kept.
     */
    public final void parseLicenses(XmlPullParser xpp) throws IOException, XmlPullParserException {
        LicenseEntry curEntry = null;
        while (true) {
            // Reads the current event before advancing, so the event already in place when the
            // method is called is handled too.
            int eventType = xpp.getEventType();
            if (eventType == XmlPullParser.END_DOCUMENT) {
                break;
            } else if (eventType == XmlPullParser.START_TAG) {
                String tag = xpp.getName();
                if (tag.equals("Library")) {
                    curEntry = new LicenseEntry();
                    curEntry.name = xpp.getAttributeValue(null, "name");
                }
            } else if (eventType == XmlPullParser.END_TAG) {
                String tag = xpp.getName();
                if (tag.equals("Library")) {
                    licenses.add(curEntry);
                    curEntry = null;
                }
            } else if (eventType == XmlPullParser.TEXT) {
                if (curEntry != null) {
                    curEntry.text = normalizeText(xpp.getText().trim());
                }
            }
            xpp.next();
        }
    }
}
