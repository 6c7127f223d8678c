package com.valvirex.iidcontrolbase.data;

import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dd.plist.NSString;

import lombok.Getter;
import lombok.Setter;

/**
 * One comment synchronised with the web service: its number there (-1 while it has not been sent
 * yet) and its text.
 */
@Getter
@Setter
public class CommentData {
    private int commentId = -1;
    private String comment = "";

    /**
     * Writes the comment as a plist dictionary.
     */
    public NSDictionary toDictionary() {
        NSDictionary dict = new NSDictionary();
        dict.put("commentId", commentId);
        dict.put("comment", comment == null ? "" : comment);
        return dict;
    }

    /**
     * Reads a comment written by toDictionary; missing keys keep the current values.
     */
    public void fromDictionary(NSDictionary dict) {
        NSNumber n = (NSNumber) dict.objectForKey("commentId");
        if (n != null) {
            commentId = n.intValue();
        }
        NSString s = (NSString) dict.objectForKey("comment");
        if (s != null) {
            comment = s.getContent();
        }
    }
}
