/*
 * Holds every comment, a second list of comments not yet synced with the server, and a last-update
 * time, and converts all three to and from a plist dictionary. toDictionary leaves out unsynched
 * entries whose ID is -1, and fromDictionary adds every allComments entry with ID -1 back to the
 * unsynched list, so those comments return to it after a round trip.
 */
package com.valvirex.iidcontrolbase.data;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;

import java.util.ArrayList;

public class CommentSaveData extends CommentData implements SerializableData {

    //DESC: Collection of all comments grabbed
    private final ArrayList<CommentData> allComments = new ArrayList<>();
    //DESC: List of all the comments that have not been synced with the server
    private final ArrayList<CommentData> unsynchedComments = new ArrayList<>();

    //DESC: The last time the comments were updated
    private int lastUpdateTime = 0;

    public ArrayList<CommentData> getUnsynchedComments() {
        return unsynchedComments;
    }

    public int getLastUpdateTime() {
        return lastUpdateTime;
    }

    public void setLastUpdateTime(int lastUpdateTime) {
        this.lastUpdateTime = lastUpdateTime;
    }

    @Override
    public NSDictionary toDictionary() {
        NSDictionary plist = new NSDictionary();
        // Each comment is converted with its own toDictionary, and list order is kept.
        NSDictionary[] c = new NSDictionary[allComments.size()];
        for (int i = 0; i < allComments.size(); ++i) {
            c[i] = allComments.get(i).toDictionary();
        }
        plist.put("allComments", new NSArray(c));

        // Unsynced entries whose ID is -1 are not written to this array.
        ArrayList<NSDictionary> u = new ArrayList<>();
        for (int i = 0; i < unsynchedComments.size(); ++i) {
            if (unsynchedComments.get(i).getCommentId() != -1) {
                u.add(unsynchedComments.get(i).toDictionary());
            }
        }
        plist.put("unsynchedComments", new NSArray(u.toArray(new NSDictionary[0])));
        plist.put("lastUpdateTime", new NSNumber(lastUpdateTime));

        return plist;
    }

    @Override
    public void postInit(SerializableData data) {

    }

    @Override
    public void fromDictionary(NSDictionary dictionary) {
        NSArray unsyncedComments =
                (NSArray)dictionary.objectForKey("unsynchedComments");
        if (unsyncedComments != null) {
            // Each list is cleared only when its key is present, so a missing key leaves the
            // current contents in place.
            unsynchedComments.clear();
            for (int i = 0; i < unsyncedComments.count(); ++i) {
                // Fresh objects are built here, so a comment listed under both keys ends up as two
                // separate objects after loading.
                CommentData c = new CommentData();
                c.fromDictionary((NSDictionary)unsyncedComments.objectAtIndex(i));
                unsynchedComments.add(c);
            }
        }

        NSArray allComments =
                (NSArray)dictionary.objectForKey("allComments");
        if (allComments != null) {
            this.allComments.clear();
            for (int i = 0; i < allComments.count(); ++i) {
                CommentData c = new CommentData();
                c.fromDictionary((NSDictionary)allComments.objectAtIndex(i));

                // This runs after the unsynched array has been read and cleared, so these ID -1
                // entries are appended to it rather than wiped out.
                if (c.getCommentId() == -1) {
                    this.unsynchedComments.add(c);
                }
                this.allComments.add(c);
            }
        }

        // When the key is missing, the current lastUpdateTime is kept, starting from 0.
        NSNumber t = (NSNumber)dictionary.objectForKey("lastUpdateTime");
        if (t != null) {
            lastUpdateTime = t.intValue();
        }
    }
}
