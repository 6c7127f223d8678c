/*
 * Top of the profile tree: turns a list of already parsed object blocks into profile objects, one
 * per block and in list order, and each of those objects then parses its own nested blocks.
 */
package com.valvirex.iidcontrolbase.data.mdxprofile;

import com.valvirex.iidcontrolbase.gpmlparser.GPMLFileBlock;

import java.util.ArrayList;

public class MDXProfileData
{
    private final ArrayList<MDXProfileObjectData> objects = new ArrayList<MDXProfileObjectData>();

    public MDXProfileData(ArrayList<GPMLFileBlock> Objs)
    {
        for (GPMLFileBlock obj : Objs)
        {
            objects.add(new MDXProfileObjectData(obj));
        }
    }

    public ArrayList<MDXProfileObjectData> getObjects()
    {
        return objects;
    }
}
