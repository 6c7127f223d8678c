package com.valvirex.iidcontrolbase.xml;

import com.valvirex.iidcontrolbase.data.ExtraFileData;
import com.valvirex.iidcontrolbase.model.CarDataModel;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Reads a file list (a definition file of type 4): each entry names a further definition file,
 * which is queued at the end of CarDataModel's extra files with the type set by
 * {@link #setAssignedFileType(int)}, so the loading step downloads and reads it next.
 *
 * <pre>
 * &lt;files&gt;
 *   &lt;file fileId="120" buildId="3" platform="-1"/&gt;
 * &lt;/files&gt;
 * </pre>
 * <p>file: fileId and buildId (required; the file is requested as "fileId_buildId.xml"),
 * platform (optional): the platform id the file is for, -1 (or absent) for every platform. The
 * entries are queued only when the whole list was read.</p>
 */
public class FileListXMLParser extends GapXMLParser {
    private int assignedFileType = ExtraFileData.FILE_TYPE_VALUES;

    /**
     * The type given to every file of the list (5 for value files).
     */
    public void setAssignedFileType(int assignedFileType) {
        this.assignedFileType = assignedFileType;
    }

    @Override
    public boolean parseXML(String xml) {
        ArrayList<ExtraFileData> files = new ArrayList<>();

        try {
            StringReader stringReader = new StringReader(xml);
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(stringReader);

            while (parser.next() != XmlPullParser.END_DOCUMENT) {
                if (parser.getEventType() != XmlPullParser.START_TAG) {
                    continue;
                }

                if (parser.getName().equals("files")) {
                    readFiles(files);
                    continue;
                }

                skip();
            }
        } catch (Exception exception) {
            return false;
        }

        CarDataModel.getSharedInstance().getExtraFiles().addAll(files);
        return true;
    }

    private void readFiles(ArrayList<ExtraFileData> files) throws XmlPullParserException, IOException {
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }

            if (parser.getName().equals("file")) {
                String fileId = parser.getAttributeValue(null, "fileId");
                String buildId = parser.getAttributeValue(null, "buildId");

                if (fileId == null || buildId == null) {
                    throw new XmlPullParserException("File entry without fileId or buildId");
                }

                ExtraFileData file = new ExtraFileData(Integer.parseInt(fileId.trim()), Integer.parseInt(buildId.trim()), assignedFileType);
                file.setPlatformID(intAttribute(parser, "platform", -1));
                files.add(file);
            }

            skip();
        }
    }
}
