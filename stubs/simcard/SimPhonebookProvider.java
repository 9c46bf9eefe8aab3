// Stand-in for the SIM card's phonebook, which Android's telephony serves on a phone at
// content://icc/adn. The SIM is a device that can't be had here: this provider keeps its rows in
// memory. Tests register it with Robolectric.setupContentProvider(SimPhonebookProvider.class, "icc").
package simcard;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SimPhonebookProvider extends ContentProvider {

    /** One condition of a where clause: column='value', with '' standing for a quote. */
    private static final Pattern CONDITION = Pattern.compile("(\\w+)\\s*=\\s*'((?:[^']|'')*)'");

    private final List<String[]> rows = new ArrayList<>();
    private long nextId = 1;

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(new String[]{"_id", "name", "number"});
        for (String[] row : rows) {
            cursor.addRow(row);
        }
        return cursor;
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        // Every insert succeeds here, with a fresh id and no limit on row count or text length; on
        // a phone the SIM has a fixed number of slots, and a failed write gives null.
        long id = nextId++;
        rows.add(new String[]{String.valueOf(id), values.getAsString("tag"), values.getAsString("number")});
        return ContentUris.withAppendedId(uri, id);
    }

    /** The row stored as tag and number gets newTag and newNumber. */
    @Override
    public synchronized int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        for (String[] row : rows) {
            if (equal(row[1], values.getAsString("tag")) && equal(row[2], values.getAsString("number"))) {
                row[1] = values.getAsString("newTag");
                row[2] = values.getAsString("newNumber");
                return 1;
            }
        }
        return 0;
    }

    /** Deletes the rows that match every condition of a where clause such as tag='A' AND number='1'. */
    @Override
    public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {
        Map<String, String> conditions = new HashMap<>();
        Matcher matcher = CONDITION.matcher(selection == null ? "" : selection);
        while (matcher.find()) {
            conditions.put(matcher.group(1), matcher.group(2).replace("''", "'"));
        }
        int deleted = 0;
        for (Iterator<String[]> it = rows.iterator(); it.hasNext(); ) {
            String[] row = it.next();
            if ((!conditions.containsKey("tag") || equal(row[1], conditions.get("tag")))
                    && (!conditions.containsKey("number") || equal(row[2], conditions.get("number")))) {
                it.remove();
                deleted++;
            }
        }
        return deleted;
    }

    @Override
    public String getType(Uri uri) {
        // This is always null here; the telephony provider names a directory type for its SIM
        // URIs.
        return null;
    }

    private static boolean equal(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }
}
