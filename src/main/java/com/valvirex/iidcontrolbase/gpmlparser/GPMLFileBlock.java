package com.valvirex.iidcontrolbase.gpmlparser;

import java.util.ArrayList;

/**
 * One block of a GPML file: the tagged objects read from it, in file order. A tag may occur more
 * than once; the lookups below take the first object with the tag (getInt, getString,
 * getFirstBlock) or every object with it (getBlocks).
 */
public class GPMLFileBlock {
    private final ArrayList<GPMLFileObject> objects = new ArrayList<>();

    /**
     * Appends an object; GPMLFile and GPMLFileObject call it in the order the objects are read.
     */
    public void addObject(GPMLFileObject object) {
        this.objects.add(object);
    }

    /**
     * Returns the number of the first numeric object with the tag, or 0 when there is none.
     */
    public int getInt(String tag) {
        for (GPMLFileObject object : this.objects) {
            if (tag.equals(object.getTag()) && (object.getType() == GPMLObjectType.GPML_NUMBER)) {
                return object.getInt();
            }
        }

        return 0;
    }

    /**
     * Returns the text of the first string object with the tag, or null when there is none.
     */
    public String getString(String tag) {
        for (GPMLFileObject object : this.objects) {
            if (tag.equals(object.getTag()) && (object.getType() == GPMLObjectType.GPML_STRING)) {
                return object.getString();
            }
        }

        return null;
    }

    /**
     * Returns the first nested block with the tag, or null when there is none.
     */
    public GPMLFileBlock getFirstBlock(String tag) {
        for (GPMLFileObject object : this.objects) {
            if (tag.equals(object.getTag()) && (object.getType() == GPMLObjectType.GPML_BLOCK)) {
                return object.getBlock();
            }
        }

        return null;
    }

    /**
     * Returns every nested block with the tag, in file order; the list is empty when there is
     * none.
     */
    public ArrayList<GPMLFileBlock> getBlocks(String tag) {
        ArrayList<GPMLFileBlock> blocks = new ArrayList<>();

        for (GPMLFileObject object : this.objects) {
            if (tag.equals(object.getTag()) && (object.getType() == GPMLObjectType.GPML_BLOCK)) {
                blocks.add(object.getBlock());
            }
        }

        return blocks;
    }
}
