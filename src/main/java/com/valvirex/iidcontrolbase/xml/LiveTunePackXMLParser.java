package com.valvirex.iidcontrolbase.xml;

import com.valvirex.iidcontrolbase.data.LiveTune;
import com.valvirex.iidcontrolbase.data.LiveTunePack;

import java.io.IOException;
import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Reads a live tune pack file (LiveTunes/&lt;packID&gt;.xml, downloaded by pack id) into a new
 * LiveTunePack, returned by {@link #getTunePack()}.
 *
 * <pre>
 * &lt;liveTunePack id="42" name="Street tunes" owner="7"&gt;
 *   &lt;tune index="0" name="Stock" image="(Base64 PNG)" thumb="(Base64 PNG)"/&gt;
 *   &lt;tune index="1" name="Sport"/&gt;
 * &lt;/liveTunePack&gt;
 * </pre>
 * <p>liveTunePack: id (pack id), name and owner (the tuner id of the pack's owner). tune: index
 * (the value the tool's jukebox selects), name, and optionally its picture and thumbnail as
 * Base64 image data. Tunes keep file order.</p>
 */
public class LiveTunePackXMLParser extends GapXMLParser {
    private final LiveTunePack tunePack = new LiveTunePack();

    /**
     * The pack read by parseXML.
     */
    public LiveTunePack getTunePack() {
        return tunePack;
    }

    @Override
    public boolean parseXML(String xml) {
        try {
            StringReader stringReader = new StringReader(xml);
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(stringReader);

            boolean parsed = false;
            while (parser.next() != XmlPullParser.END_DOCUMENT) {
                if (parser.getEventType() != XmlPullParser.START_TAG) {
                    continue;
                }

                if (parser.getName().equals("liveTunePack")) {
                    readPack();
                    parsed = true;
                    continue;
                }

                skip();
            }

            return parsed;
        } catch (Exception exception) {
            return false;
        }
    }

    private void readPack() throws XmlPullParserException, IOException {
        tunePack.setPackID(intAttribute(parser, "id", tunePack.getPackID()));
        tunePack.setPackName(stringAttribute(parser, "name", ""));
        tunePack.setOwner(intAttribute(parser, "owner", tunePack.getOwner()));

        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }

            if (parser.getName().equals("tune")) {
                LiveTune tune = new LiveTune();
                tune.setIndex(intAttribute(parser, "index", tunePack.getPackTunes().size()));
                tune.setTuneName(stringAttribute(parser, "name", ""));
                tune.setImageData(stringAttribute(parser, "image", ""));
                tune.setThumbImageData(stringAttribute(parser, "thumb", ""));
                tunePack.getPackTunes().add(tune);
            }

            skip();
        }
    }
}
