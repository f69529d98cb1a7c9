/*
 * Reads a preference XML resource without inflating it. It returns one plain Item per check-box,
 * list or check-and-number element, holding that element's resolved title, key, summary and entry
 * arrays. getItems walks the pull-parser events once. For each matching start tag it views the
 * parser as an AttributeSet, and the getX helpers look attributes up by name, resolving each value
 * as a resource reference. Any parse error is logged, and the items gathered so far are returned.
 */
package ru.belnotra.atlas.android.preference;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.util.AttributeSet;
import android.util.Log;
import android.util.Xml;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;

public class PreferenceParser {

    private static final String TAG = "PreferenceParser";

    /**
     * The two framework tags are simple class names, as they appear in XML. The custom preference
     * uses the fully qualified name, because custom elements are written with their package.
     */
    public static final String CHECK_BOX_TAG = CheckBoxPreference.class.getSimpleName();
    public static final String LIST_TAG = ListPreference.class.getSimpleName();
    public static final String CHECK_AND_NUMBER_TAG = CheckAndNumberPreference.class.getName();

    public static final String TITLE_ATTR = "title";
    public static final String KEY_ATTR = "key";
    public static final String SUMMARY_ATTR = "summary";
    public static final String ENTRIES_ATTR = "entries";
    public static final String ENTRY_VALUES_ATTR = "entryValues";

    /**
     * Mutable holder. Any field stays null when the element lacks that attribute.
     */
    public static class Item {
        public String name;
        public String title;
        public String key;
        public String summary;
        public String[] entries;
        public String[] entryValues;

        public Item(String name) {
            this.name = name;
        }

        @Override
        public String toString() {
            StringBuilder builder = new StringBuilder();
            builder.append("name=").append(name).append(" ");
            builder.append(KEY_ATTR).append("=").append(key).append(" ");
            builder.append(TITLE_ATTR).append("=").append(title).append(" ");
            builder.append(SUMMARY_ATTR).append("=").append(summary).append(" ");
            builder.append(ENTRIES_ATTR).append("=").append(Arrays.toString(entries)).append(" ");
            builder.append(ENTRY_VALUES_ATTR).append("=").append(Arrays.toString(entryValues));
            return builder.toString();
        }
    }

    public static List<Item> getItems(Context context, int xmlId) {
        Resources res = context.getResources();
        XmlResourceParser parser = res.getXml(xmlId);

        List<Item> res_items = new ArrayList<Item>();

        int eventType;
        try {
            eventType = parser.getEventType();
            // The parser starts at START_DOCUMENT. Each pass inspects the current event and then
            // advances, stopping at END_DOCUMENT.
            while (eventType != XmlPullParser.END_DOCUMENT) {
                // getName is null for text and document events. isDataTag then returns false,
                // because equals against a constant with null is false.
                String name = parser.getName();
                if (eventType == XmlPullParser.START_TAG && isDataTag(name)) {
                    Item item = new Item(name);
                    // The item is added before its attributes are read. If a lookup throws, a
                    // partly filled item still ends up in the returned list.
                    res_items.add(item);
                    AttributeSet attr = Xml.asAttributeSet(parser);
                    item.title = getTitle(context, attr);
                    item.key = getKey(context, attr);
                    item.summary = getSummary(context, attr);
                    item.entries = getEntries(context, attr);
                    item.entryValues = getEntryValues(context, attr);
                }
                eventType = parser.next();
            }
        } catch (Exception e) {
            // Any failure ends the walk, so elements after the failing one are not read.
            Log.e(TAG, "getItems error", e);
        } finally {
            // Closes the resource parser on both the normal and the failing path.
            parser.close();
        }
        return res_items;
    }

    static boolean isDataTag(String name) {
        return CHECK_BOX_TAG.equals(name) || LIST_TAG.equals(name) || CHECK_AND_NUMBER_TAG.equals(name);
    }

    static String getTitle(Context context, AttributeSet attr) {
        return getAttr(context, attr, TITLE_ATTR);
    }

    static String getKey(Context context, AttributeSet attr) {
        return getAttr(context, attr, KEY_ATTR);
    }

    static String getSummary(Context context, AttributeSet attr) {
        return getAttr(context, attr, SUMMARY_ATTR);
    }

    static String[] getEntries(Context context, AttributeSet attr) {
        return getAttrArray(context, attr, ENTRIES_ATTR);
    }

    static String[] getEntryValues(Context context, AttributeSet attr) {
        return getAttrArray(context, attr, ENTRY_VALUES_ATTR);
    }

    /**
     * Matches on the attribute's local name. If several attributes share it, the last one wins,
     * and null is returned when none matches.
     */
    static String getAttr(Context context, AttributeSet attr, String name) {
        int count = attr.getAttributeCount();
        String res = null;
        Resources res2 = context.getResources();
        for (int i = 0; i < count; i++) {
            String name2 = attr.getAttributeName(i);
            // Compiled XML gives a resource reference as "@" followed by the decimal id. Dropping
            // the first character and decoding turns "@123" into 123, which is then read as a
            // string. A literal, non-reference value would fail to decode and throw.
            if (name.equals(name2))
                res = res2.getString(Integer.decode(attr.getAttributeValue(i).substring(1)));
        }
        return res;
    }

    static String[] getAttrArray(Context context, AttributeSet attr, String name) {
        int count = attr.getAttributeCount();
        String[] res = null;
        Resources res2 = context.getResources();
        for (int i = 0; i < count; i++) {
            String name2 = attr.getAttributeName(i);
            // Same decoding as getAttr, but the id must name a string array.
            if (name.equals(name2))
                res = res2.getStringArray(Integer.decode(attr.getAttributeValue(i).substring(1)));
        }
        return res;
    }

}
