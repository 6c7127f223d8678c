/*
 * Reads an assemblies XML document with a pull parser into AssemblyData objects and appends them
 * to CarDataModel's assembly list. Only rulesets whose year and platform match the connected
 * vehicle are kept. init resets the maps and resolves that platform and year, so parseXML runs it
 * first on each call. The nested read methods share currentAssembly, currentRuleset and
 * currentRules as cursor state, and each one reads until its own end tag. After each assembly its
 * lastpn names a newer assembly by part number. The newer one is either already in
 * latestAssemblies or the older one waits in unmatchedAssemblies until it appears, and
 * transposeRules is then called along the chain.
 */
package com.valvirex.iidcontrolbase.xml;

import com.valvirex.iidcontrolbase.data.AssemblyData;
import com.valvirex.iidcontrolbase.data.RuleData;
import com.valvirex.iidcontrolbase.data.RulesetData;
import com.valvirex.iidcontrolbase.data.VehPartData;
import com.valvirex.iidcontrolbase.data.VinData;
import com.valvirex.iidcontrolbase.interpreters.RuleInterpreter;
import com.valvirex.iidcontrolbase.interpreters.VINRuleInterpreter;
import com.valvirex.iidcontrolbase.model.BluetoothControlModel;
import com.valvirex.iidcontrolbase.model.CarDataModel;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class AssemblyFileXMLParser extends GapXMLParser
{
    /**
     * Keyed by lastpn text; each list holds assemblies waiting for an assembly whose trimmed part
     * number equals that key.
     */
    private HashMap<String, ArrayList<AssemblyData>> unmatchedAssemblies; // if newer assemblies (mapped to old assemblies) are not yet in the list, store temporary here;
    /**
     * Keyed by trimmed part number; the first assembly read with a given number stays here and
     * later duplicates do not replace it.
     */
    private HashMap<String, AssemblyData> latestAssemblies; // store current assemblies in this list as well (if latest assembly to map, check first in this list)
    private ArrayList<RuleData> currentRules;
    private RulesetData currentRuleset;
    private AssemblyData currentAssembly;

    /**
     * Empty when the year interpreter yields null; rulesets with a missing ryear also read as
     * empty, so only those match in that case.
     */
    private String thisYear;
    private String thisPlatform;

    private void init()
    {
        unmatchedAssemblies = new HashMap<>();
        latestAssemblies = new HashMap<>();
        currentRules = new ArrayList<>();
        // Needs a currently used device; the platform comes from its unaltered VIN.
        thisPlatform = VinData.createVin(BluetoothControlModel.getSharedInstance().getCurrentlyUsedDevice().getUnalteredVin()).vehiclePlatform();

        RuleData yearRule = new RuleData();
        yearRule.setType("YEAR");
        yearRule.setValue("");
        // The cast assumes getInterpreter returns a VINRuleInterpreter for a YEAR rule, otherwise
        // a ClassCastException is thrown.
        VINRuleInterpreter yearInterpreter = (VINRuleInterpreter)RuleInterpreter.getInterpreter(yearRule);
        yearInterpreter.interpretRule(yearRule);
        thisYear = yearInterpreter.getVehicleValue();
        if(thisYear == null)
            thisYear = "";
    }

    @Override
    public boolean parseXML(String xml)
    {
        // Resets the link maps per document, but assemblies already in CarDataModel are not
        // cleared, so each call appends.
        init();

        boolean result = false;
        try
        {
            StringReader reader = new StringReader(xml);
            // With namespaces off, getName returns the raw tag name as written.
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(reader);

            boolean parsed = false;
            while(parser.next() != XmlPullParser.END_DOCUMENT)
            {
                if(parser.getEventType() != XmlPullParser.START_TAG)
                	continue;

                String tagName = parser.getName();

                // Matched case-sensitively here, while the nested tags use equalsIgnoreCase.
                if(tagName.equals("assemblies"))
                    parsed = readAssemblies();
                else
                    skip();

                // only add viable rules to assemblies (check year/platform)
                if(tagName.equalsIgnoreCase("ruleset"))
                {
                    currentRuleset.setRules(currentRules);

                    if(currentRuleset.getYear().equalsIgnoreCase(thisYear) && currentRuleset.getPlatform().equalsIgnoreCase(thisPlatform))
                        currentAssembly.getRules().add(currentRuleset);
                }
            }
            // True only if an assemblies element was read and nothing threw.
            result = parsed;
        }
        catch(Exception e)
        {
            // Catches everything, including a non-numeric enode, and returns false. Assemblies
            // added to CarDataModel before the failure remain there.
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Stops at the first END_TAG it sees, which is its own closing tag because unknown children
     * are consumed whole by skip(). Always returns true.
     */
    private boolean readAssemblies() throws XmlPullParserException, IOException
    {
        while(parser.next() != XmlPullParser.END_TAG)
        {
            if(parser.getEventType() != XmlPullParser.START_TAG)
                continue;

            String tagName = parser.getName();

            if(tagName.equalsIgnoreCase("assembly"))
                readAssembly();
            else
                skip();
        }

        return true;
    }

    /**
     * Defaults are set first so missing children leave empty strings, an empty ID of -1 and empty
     * lists. Repeated ename texts are concatenated, and orig sets IVS only on an exact,
     * case-sensitive "IVS".
     */
    private void readAssembly() throws XmlPullParserException, IOException
    {
        currentAssembly = new AssemblyData();
        currentAssembly.setPackageID(-1);
        currentAssembly.setEcuName("");
        currentAssembly.setAssemPN(null);
        currentAssembly.setHardPN(null);
        currentAssembly.setFilesPN(new ArrayList<>());
        currentAssembly.setRules(new ArrayList<>());
        currentAssembly.setUsefulRules(new ArrayList<>());

        // Stays empty when there is no lastpn child, which selects the second linking branch
        // below.
        String latestFileName = "";

        while(parser.next() != XmlPullParser.END_TAG)
        {
            if(parser.getEventType() != XmlPullParser.START_TAG)
                continue;

            String tagName = parser.getName();

            if(tagName.equalsIgnoreCase("ename"))
                currentAssembly.setEcuName(currentAssembly.getEcuName().concat(readText()));
            else if(tagName.equalsIgnoreCase("enode"))
                currentAssembly.setEcuNode(Integer.parseInt(readText()));
            else if(tagName.equalsIgnoreCase("orig"))
                currentAssembly.setIVS(readText().equals("IVS"));
            else if(tagName.equalsIgnoreCase("pn"))
                readPN();
            else if(tagName.equalsIgnoreCase("hardpn"))
                readHardPN();
            else if(tagName.equalsIgnoreCase("lastpn"))
                latestFileName = readText();
            else if(tagName.equalsIgnoreCase("rules"))
                readRules();
            else if(tagName.equalsIgnoreCase("comp"))
                readComponent();
            else
                skip();
        }

        // link together linked assemblies after everything has been added to them
        CarDataModel.getSharedInstance().getAssemblies().add(currentAssembly);

        // Example: A has lastpn B, and B already points to C. A gets latest B, then the loop calls
        // B.transposeRules(C) and moves A to C, stopping when C has no newer assembly.
        if(!latestFileName.equalsIgnoreCase(""))
        {
            AssemblyData link = latestAssemblies.get(latestFileName);
            if(link != null) // version exists immediately
            {
                // don't forget to push all rules' steps to assemblies too
                currentAssembly.transposeRules(link);
                currentAssembly.setLatestAssembly(link);

                while(currentAssembly.getLatestAssembly().getLatestAssembly() != null)
                {
                    currentAssembly.getLatestAssembly().transposeRules(currentAssembly.getLatestAssembly().getLatestAssembly());
                    currentAssembly.setLatestAssembly(currentAssembly.getLatestAssembly().getLatestAssembly());
                }
            }
            else
            {
                // no version, so store this in unmatched placeholder
                ArrayList<AssemblyData> unmatched = unmatchedAssemblies.get(latestFileName);
                // The waiting list is created on the first assembly that points to a given part
                // number.
                if(unmatched == null)
                {
                    unmatched = new ArrayList<>();
                    unmatchedAssemblies.put(latestFileName, unmatched);
                }
                unmatched.add(currentAssembly);
            }
        }
        else // if curr assembly has a version, let any matched assemblies know
        {
            // Needs a pn child; without one assemPN stays null, this throws, and parseXML returns
            // false.
            ArrayList<AssemblyData> unmatched = unmatchedAssemblies.get(currentAssembly.getAssemPN().getPartNumber());
            if(unmatched != null) // try matching an assembly to this
            {
                // Each waiting assembly gets this one as its latest and has its rules transposed
                // onto it.
                for(AssemblyData asml : unmatched)
                {
                    asml.transposeRules(currentAssembly);

                    asml.setLatestAssembly(currentAssembly);

                    while((currentAssembly.getLatestAssembly() != null) && (currentAssembly.getLatestAssembly().getLatestAssembly() != null))
                    {
                        currentAssembly.getLatestAssembly().transposeRules(currentAssembly.getLatestAssembly().getLatestAssembly());
                        currentAssembly.setLatestAssembly(currentAssembly.getLatestAssembly().getLatestAssembly());
                    }
                }
            }
        }

        // Registers this assembly after linking so later lastpn references can find it
        // immediately.
        AssemblyData either = latestAssemblies.get(currentAssembly.getAssemPN().getPartNumber());
        if(either == null)
            latestAssemblies.put(currentAssembly.getAssemPN().getPartNumber(), currentAssembly);
    }

    /**
     * Builds the assembly part number with part type 2; absent attributes become empty strings.
     */
    private void readPN() throws XmlPullParserException, IOException
    {
        VehPartData pn = new VehPartData();
        pn.setPartType(2);

        String attribValue = parser.getAttributeValue(null, "part");

        pn.setPartNumber(attribValue == null ? "" : attribValue);

        attribValue = parser.getAttributeValue(null, "pid");
        pn.setMemoryID(attribValue == null ? "" : attribValue);
        attribValue = parser.getAttributeValue(null, "type");
        pn.setPartName(attribValue == null ? "" : attribValue);

        // cut the part number at the first underscore
        int found = pn.getPartNumber().indexOf("_");
        // Cuts at the first underscore: "123_A_B" becomes "123" on the first pass, and the loop
        // then ends.
        while(found != -1)
        {
            pn.setPartNumber(pn.getPartNumber().substring(0, found));
            found = pn.getPartNumber().indexOf("_");
        }

        // Any children of pn are skipped up to its closing tag.
        while(parser.next() != XmlPullParser.END_TAG)
            skip();

        // The display name becomes "type (pid)", e.g. type "X" and pid "7" give "X (7)".
        pn.setPartName(String.format("%s (%s)", pn.getPartName(), pn.getMemoryID()));
        currentAssembly.setAssemPN(pn);
    }

    /**
     * Same trimming and naming as readPN, but with part type 1, stored as the hard part number.
     */
    private void readHardPN() throws XmlPullParserException, IOException
    {
        VehPartData pn = new VehPartData();
        pn.setPartType(1);

        String attribValue = parser.getAttributeValue(null, "part");

        pn.setPartNumber(attribValue == null ? "" : attribValue);

        attribValue = parser.getAttributeValue(null, "pid");
        pn.setMemoryID(attribValue == null ? "" : attribValue);
        attribValue = parser.getAttributeValue(null, "type");
        pn.setPartName(attribValue == null ? "" : attribValue);

        pn.setPartName(String.format("%s (%s)", pn.getPartName(), pn.getMemoryID()));
        currentAssembly.setHardPN(pn);

        // cut the part number at the first underscore
        int found = pn.getPartNumber().indexOf("_");
        while(found != -1)
        {
            pn.setPartNumber(pn.getPartNumber().substring(0, found));
            found = pn.getPartNumber().indexOf("_");
        }

        while(parser.next() != XmlPullParser.END_TAG)
        {
            if(parser.getEventType() != XmlPullParser.START_TAG)
            	continue;

            String tagName = parser.getName();

            // A nested assembly is read as a full assembly, so it is added to the model and linked
            // before its outer one. currentAssembly is restored afterwards so the outer's
            // remaining tags still apply to it.
            if(tagName.equalsIgnoreCase("assembly"))
            {
                AssemblyData outerAssembly = currentAssembly;
                readAssembly(); // there may be nested assemblies
                currentAssembly = outerAssembly;
            }
            else
                skip();
        }
    }

    /**
     * Only ruleset children are read; anything else is skipped whole.
     */
    private void readRules() throws XmlPullParserException, IOException
    {
        while(parser.next() != XmlPullParser.END_TAG)
        {
            if(parser.getEventType() != XmlPullParser.START_TAG)
            	continue;

            String tagName = parser.getName();

            if(tagName.equalsIgnoreCase("ruleset"))
                readRuleset();
            else
                skip();
        }
    }

    private void readRuleset() throws XmlPullParserException, IOException
    {
        // A fresh rule list per ruleset, so rules from one ruleset never leak into the next.
        currentRules = new ArrayList<>();
        currentRuleset = new RulesetData();
        String attribValue = parser.getAttributeValue(null, "rplat");
        currentRuleset.setPlatform(attribValue == null ? "" : attribValue);
        attribValue = parser.getAttributeValue(null, "ryear");
        currentRuleset.setYear(attribValue == null ? "" : attribValue);
        attribValue = parser.getAttributeValue(null, "rcode");
        currentRuleset.setModuleCode(attribValue == null ? "" : attribValue);
        attribValue = parser.getAttributeValue(null, "rorig");
        // IVS is set only when rorig equals "IVS_RULES", ignoring case.
        currentRuleset.setIVS(attribValue != null && attribValue.equalsIgnoreCase("IVS_RULES"));

        while(parser.next() != XmlPullParser.END_TAG)
        {
            if(parser.getEventType() != XmlPullParser.START_TAG)
            	continue;

            String tagName = parser.getName();

            if(tagName.equalsIgnoreCase("rule"))
                readRule();
            else
                skip();
        }

        currentRuleset.setRules(currentRules);

        // Kept only when both ryear and rplat equal the vehicle's values ignoring case; any other
        // ruleset is dropped after being read.
        if(currentRuleset.getYear().equalsIgnoreCase(thisYear) && currentRuleset.getPlatform().equalsIgnoreCase(thisPlatform))
            currentAssembly.getRules().add(currentRuleset);
    }

    private void readRule() throws XmlPullParserException, IOException
    {
        RuleData rule = new RuleData();
        String attribValue = parser.getAttributeValue(null, "rtype");

        rule.setType(attribValue == null ? "" : attribValue);
        attribValue = parser.getAttributeValue(null, "rstype");
        rule.setSubtype(attribValue == null ? "" : attribValue);
        attribValue = parser.getAttributeValue(null, "rvalue");
        rule.setValue(attribValue == null ? "" : attribValue);
        attribValue = parser.getAttributeValue(null, "rop");
        rule.setOper(attribValue == null ? "" : attribValue);

        // Rules are appended to the list of the ruleset being read.
        currentRules.add(rule);

        while(parser.next() != XmlPullParser.END_TAG)
            skip();
    }

    /**
     * Only comppn children are read; each one adds a part number to the current assembly.
     */
    private void readComponent() throws XmlPullParserException, IOException
    {
        while(parser.next() != XmlPullParser.END_TAG)
        {
            if(parser.getEventType() != XmlPullParser.START_TAG)
            	continue;

            String tagName = parser.getName();

            if(tagName.equalsIgnoreCase("comppn"))
                readCompPN();
            else
                skip();
        }
    }

    /**
     * Part type 3; trimmed and named like the other part numbers, then added to the assembly's
     * file part number list.
     */
    private void readCompPN() throws XmlPullParserException, IOException
    {
        VehPartData pn = new VehPartData();
        pn.setPartType(3);

        String attribValue = parser.getAttributeValue(null, "part");

        pn.setPartNumber(attribValue == null ? "" : attribValue);
        attribValue = parser.getAttributeValue(null, "pid");
        pn.setMemoryID(attribValue == null ? "" : attribValue);
        attribValue = parser.getAttributeValue(null, "type");
        pn.setPartName(attribValue == null ? "" : attribValue);

        pn.setPartName(String.format("%s (%s)", pn.getPartName(), pn.getMemoryID()));

        // cut the part number at the first underscore
        int found = pn.getPartNumber().indexOf("_");
        while(found != -1)
        {
            pn.setPartNumber(pn.getPartNumber().substring(0, found));
            found = pn.getPartNumber().indexOf("_");
        }

        currentAssembly.getFilesPN().add(pn);

        while(parser.next() != XmlPullParser.END_TAG)
            skip();
    }
}
