/*
 * Exercises the contacts screen against a SIM phonebook provider: listing and sorting, search with
 * highlighting, add, edit, delete, copy to the phone, call and text, multi-select, and the
 * permission steps before loading. Every test starts with three entries on the SIM and phone state
 * granted, and most grant contact access before start so the list loads at once. Results are
 * checked in the list rows and by reading the provider back. Copies are checked through the batch
 * recorded for the contacts provider.
 */
package com.dorbelio.simcardinfo.simcontact;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.os.Looper;
import android.os.SystemClock;
import android.view.ActionMode;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import simcard.SimPhonebookProvider;

@RunWith(RobolectricTestRunner.class)
public class SimContactsTest extends AppTestSupport {

    /**
     * The SIM phonebook URI served by the provider that simWithContacts registers.
     */
    private static final Uri SIM = Uri.parse("content://icc/adn");
    /**
     * Position of the contacts screen in the pager.
     */
    private static final int CONTACTS_TAB = 4;

    private Fragment contacts;

    @Before
    public void simWithContacts() {
        // Registered under icc, so the URI above resolves to this provider.
        Robolectric.setupContentProvider(SimPhonebookProvider.class, "icc");
        // The entries are inserted out of order and one name is lower-case, so the expected list
        // order proves a sort by name that ignores case; plain String order would put every
        // capitalised name first.
        putOnSim("bob", "0155123");
        putOnSim("Alice", "0170999");
        putOnSim("Carol", "0155777");
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
    }

    private void putOnSim(String name, String number) {
        ContentValues values = new ContentValues();
        // Writes use the tag column for the name, while reads in sim() use the name column.
        values.put("tag", name);
        values.put("number", number);
        app.getContentResolver().insert(SIM, values);
    }

    private List<String> sim() {
        List<String> rows = new ArrayList<>();
        // Reads the provider directly, in its own order: the order of insertion, with edited
        // entries keeping their place, as the tests below expect.
        try (Cursor cursor = app.getContentResolver().query(SIM, null, null, null, null)) {
            while (cursor.moveToNext()) {
                rows.add(cursor.getString(cursor.getColumnIndex("name")) + " " + cursor.getString(cursor.getColumnIndex("number")));
            }
        }
        return rows;
    }

    private void openContacts() {
        // Granted before start, so the screen loads without asking.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
        start();
        contacts = showTab(CONTACTS_TAB);
    }

    private ListView list() {
        return contacts.getView().findViewById(R.id.listView1);
    }

    private EditText search() {
        return contacts.getView().findViewById(R.id.editText1);
    }

    private View row(int position) {
        // A fresh view from the adapter, so it reflects the adapter's data even before the list
        // lays out again.
        return list().getAdapter().getView(position, null, list());
    }

    private AlertDialog latestAlert() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Opens the row menu of a contact and picks one of its actions. */
    private void chooseFromRowMenu(int position, int action) {
        // The menu icon opens a list dialog whose entries the tests use as 0 edit, 1 delete and 2
        // copy.
        row(position).findViewById(R.id.imageViewMenu).performClick();
        ListView actions = latestAlert().getListView();
        // An item click needs a view, a position and an id; the view is built from the dialog's
        // own adapter.
        actions.performItemClick(actions.getAdapter().getView(action, null, actions), action, action);
        settle();
    }

    /** Fills in the add or edit dialog and presses Save. */
    private void fillContactDialog(String name, String number) {
        // The latest dialog, which stays the same one while Save is refused for a blank field.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.editText1)).setText(name);
        ((EditText) dialog.findViewById(R.id.EditText01)).setText(number);
        dialog.findViewById(R.id.TextViewSave).performClick();
        settle();
    }

    /** Answers the permission request that the screen made last, as the system's permission screen does. */
    private void answerPermission(String permission, boolean granted) {
        PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Fails unless the last request asked for exactly this one permission.
        assertEquals(Arrays.asList(permission), Arrays.asList(request.requestedPermissions));
        if (granted) {
            // The grant is recorded before the result arrives, so a check of the permission after
            // the callback agrees with the answer.
            shadowOf(app).grantPermissions(permission);
        }
        // Delivers the result through the activity's permission-result path, with the names and
        // results extras, and from there it reaches the fragment that asked.
        shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", request.requestCode,
                Activity.RESULT_OK, new Intent()
                        .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", request.requestedPermissions)
                        .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS",
                                new int[]{granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED}));
        settle();
    }

    /** The values of the last ContactsContract batch, which Robolectric records instead of applying it. */
    private List<String> batchValues() {
        List<String> values = new ArrayList<>();
        for (ContentProviderOperation op : shadowOf(app.getContentResolver()).getContentProviderOperations(ContactsContract.AUTHORITY)) {
            // One result whose URI ends in 1 is supplied, so values that point back to the first
            // operation resolve to id 1 instead of failing. The values are then turned into text
            // for a contains check.
            values.add(String.valueOf(op.resolveValueBackReferences(new android.content.ContentProviderResult[]{
                    new android.content.ContentProviderResult(Uri.parse("content://raw/1"))}, 1)));
        }
        return values;
    }

    @Test
    public void listsTheSimContactsSortedByName() {
        openContacts();
        // The lower-case name sits between the capitalised ones.
        assertEquals(Arrays.asList("Alice | 0170999", "bob | 0155123", "Carol | 0155777"), rows(list()));
        // The hint carries the number of loaded contacts.
        assertEquals("Search from 3 contacts", search().getHint().toString());
        assertEquals(View.GONE, contacts.getView().findViewById(R.id.layNoContacts).getVisibility());
    }

    @Test
    public void anEmptySimShowsTheEmptyState() {
        // Deletes every entry, with no selection.
        app.getContentResolver().delete(SIM, null, null);
        openContacts();
        assertEquals(0, list().getAdapter().getCount());
        assertEquals(View.VISIBLE, contacts.getView().findViewById(R.id.layNoContacts).getVisibility());
        assertEquals("Search from 0 contacts", search().getHint().toString());
    }

    @Test
    public void searchesByNameOrNumberAndHighlightsTheMatch() {
        openContacts();
        // An upper-case query against lower-case letters, so the match must ignore case.
        search().setText("AR");
        assertEquals(1, list().getAdapter().getCount());
        Spanned name = (Spanned) ((TextView) row(0).findViewById(R.id.textViewName)).getText();
        assertEquals("Carol", name.toString());
        StyleSpan bold = name.getSpans(0, name.length(), StyleSpan.class)[0];
        // The bold span covers characters 1 to 3, the two matched letters.
        assertEquals(1, name.getSpanStart(bold));
        assertEquals(3, name.getSpanEnd(bold));

        search().setText("0155");
        // Two numbers share this prefix; row 1 is the second of them in name order.
        assertEquals(2, list().getAdapter().getCount());
        Spanned number = (Spanned) ((TextView) row(1).findViewById(R.id.textViewNumber)).getText();
        assertEquals("0155777", number.toString());
        // The bold span lies within the first four characters, where the prefix matched.
        assertEquals(1, number.getSpans(0, 4, StyleSpan.class).length);

        search().setText("");
        // An empty query brings back the full list.
        assertEquals(3, list().getAdapter().getCount());
    }

    @Test
    public void addsAContactThroughThePlusButton() {
        openContacts();
        contacts.getView().findViewById(R.id.fabAddContact).performClick();
        // Saving with a blank name is refused with a toast, and the dialog stays open for the next
        // try.
        fillContactDialog("", "0123");
        assertEquals("Name can not be blank", ShadowToast.getTextOfLatestToast());
        fillContactDialog("Dave", "");
        assertEquals("Number can not be blank", ShadowToast.getTextOfLatestToast());
        // Neither refused save reached the SIM.
        assertEquals(3, sim().size());

        fillContactDialog("Dave", "0199");
        assertTrue(sim().contains("Dave 0199"));
        // The list reloads after the save, and the new name sorts last, at row 3.
        assertEquals(4, list().getAdapter().getCount());
        assertEquals("Dave", ((TextView) row(3).findViewById(R.id.textViewName)).getText().toString());
        // A successful save closes the dialog.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    /** While a reload runs, the list holds the count that its adapter gives. */
    @Test
    public void theListStaysInStepWithItsAdapterDuringAReload() {
        openContacts();
        contacts.getView().findViewById(R.id.fabAddContact).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.editText1)).setText("Dave");
        ((EditText) dialog.findViewById(R.id.EditText01)).setText("0199");
        // Saved without a settle, so the reload is still under way.
        dialog.findViewById(R.id.TextViewSave).performClick();
        // ListView requires that its count change only after its adapter notifies it on the main
        // thread. Equal counts here and after the background work show that the adapter's data
        // changes only on the main thread.
        assertEquals(list().getAdapter().getCount(), list().getCount());
        // The background work has finished, but what it posts to the main thread is still queued.
        awaitBackgroundWork();
        assertEquals(list().getAdapter().getCount(), list().getCount());
        settle();
        // Only after the queued main-thread work runs does the list show the new row.
        assertEquals(4, list().getCount());
    }

    @Test
    public void editsAContactFromItsRowMenu() {
        openContacts();
        // Row 1 in name order is the lower-case name, which is the first entry on the SIM.
        chooseFromRowMenu(1, 0);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The edit dialog opens filled with the contact's current values.
        assertEquals("bob", ((EditText) dialog.findViewById(R.id.editText1)).getText().toString());
        assertEquals("0155123", ((EditText) dialog.findViewById(R.id.EditText01)).getText().toString());
        fillContactDialog("Bobby", "0155124");
        // The entry is changed in place and stays first on the SIM.
        assertEquals(Arrays.asList("Bobby 0155124", "Alice 0170999", "Carol 0155777"), sim());
        assertEquals("Bobby", ((TextView) row(1).findViewById(R.id.textViewName)).getText().toString());
    }

    @Test
    public void deletesAContactOnlyAfterConfirming() {
        openContacts();
        chooseFromRowMenu(0, 1);
        // Cancelling the confirm dialog leaves the SIM untouched.
        latestAlert().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        settle();
        assertEquals(3, sim().size());

        chooseFromRowMenu(0, 1);
        latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        // Confirming removes row 0, the first name in sort order, from both the SIM and the list.
        assertEquals(Arrays.asList("bob 0155123", "Carol 0155777"), sim());
        assertEquals(2, list().getAdapter().getCount());
    }

    @Test
    public void copiesAContactToThePhone() {
        openContacts();
        chooseFromRowMenu(0, 2);
        assertEquals("Contact successfully copied to device", ShadowToast.getTextOfLatestToast());
        // The copy is checked by content only: the name and the number must appear among the
        // recorded values.
        String batch = batchValues().toString();
        assertTrue(batch, batch.contains("Alice") && batch.contains("0170999"));
    }

    /** The last activity that the screen started, leaving out permission requests. */
    private Intent lastStarted() {
        Intent last = null;
        // Drains every started intent, since each call to getNextStartedActivity removes one.
        for (Intent started; (started = shadowOf(activity).getNextStartedActivity()) != null; ) {
            // Permission requests start an activity of their own, so they are skipped.
            if (!"android.content.pm.action.REQUEST_PERMISSIONS".equals(started.getAction())) {
                last = started;
            }
        }
        // Null when nothing but permission requests was started.
        return last;
    }

    @Test
    public void callsAfterAskingAndTextsAContact() {
        openContacts();
        row(0).findViewById(R.id.imageViewCall).performClick();
        // A call first asks for CALL_PHONE, and its intent starts only after the grant.
        answerPermission(Manifest.permission.CALL_PHONE, true);
        Intent call = lastStarted();
        // ACTION_CALL dials at once, with the row's number as a tel URI.
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals(Uri.parse("tel:0170999"), call.getData());

        // Texting asks for no permission and opens an sms URI with ACTION_VIEW.
        row(2).findViewById(R.id.imageViewSMS).performClick();
        Intent sms = lastStarted();
        assertEquals(Intent.ACTION_VIEW, sms.getAction());
        assertEquals(Uri.parse("sms:0155777"), sms.getData());
    }

    @Test
    public void callPermissionDeniedShowsAToast() {
        openContacts();
        row(0).findViewById(R.id.imageViewCall).performClick();
        answerPermission(Manifest.permission.CALL_PHONE, false);
        // With the permission denied, no call intent was started.
        assertNull(lastStarted());
        assertEquals("SIM Card Info needs CALL_PHONE permission to make call from app", ShadowToast.getTextOfLatestToast());
    }

    /** Long-presses a row, which starts the multi-select mode, and returns that mode. */
    private ActionMode longPress(int position) {
        // Settles first, so the list has laid out its rows as children.
        settle();
        // The child index equals the adapter position because the list has not scrolled.
        View child = list().getChildAt(position);
        float x = child.getWidth() / 2f;
        float y = child.getTop() + child.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        list().dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // Moves the main looper past twice the long-press timeout, so the list's pending long
        // press runs while the finger is still down.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() * 2L));
        list().dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        // The list keeps its multi-choice action mode in this private field, which is read by
        // reflection.
        ActionMode mode = ReflectionHelpers.getField(list(), "mChoiceActionMode");
        assertNotNull(mode);
        return mode;
    }

    @Test
    public void multiSelectSelectsAllAndDeletesTheSelection() {
        openContacts();
        ActionMode mode = longPress(0);
        // The long-pressed row is checked at once.
        assertEquals("1 item selected", mode.getSubtitle());
        // In multi-select every row shows its checkbox, not just the pressed one.
        assertEquals(View.VISIBLE, row(1).findViewById(R.id.checkBox1).getVisibility());

        // Check all toggles: the first press checks every row and renames the menu item.
        mode.getMenu().performIdentifierAction(R.id.check_all, 0);
        assertEquals("3 items selected", mode.getSubtitle());
        assertEquals("Unselect all", mode.getMenu().findItem(R.id.check_all).getTitle());
        // The second press unchecks every row; afterwards the checkboxes are hidden and a new long
        // press is needed to select again.
        mode.getMenu().performIdentifierAction(R.id.check_all, 0);
        assertEquals(View.GONE, row(1).findViewById(R.id.checkBox1).getVisibility());

        // A new long press on row 1, plus row 2 checked directly, gives two selected rows.
        mode = longPress(1);
        list().setItemChecked(2, true);
        assertEquals("2 items selected", mode.getSubtitle());
        mode.getMenu().performIdentifierAction(R.id.action_delete, 0);
        // Deleting a selection also asks for confirmation first.
        latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        // Only row 0 was left unchecked, so it alone stays on the SIM.
        assertEquals(Arrays.asList("Alice 0170999"), sim());
        assertEquals(1, list().getAdapter().getCount());
    }

    @Test
    public void multiSelectCopiesTheSelection() {
        openContacts();
        ActionMode mode = longPress(0);
        mode.getMenu().performIdentifierAction(R.id.check_all, 0);
        mode.getMenu().performIdentifierAction(R.id.action_copy_to_device, 0);
        settle();
        // The toast counts the copied contacts.
        assertEquals("3 contacts successfully copied to device", ShadowToast.getTextOfLatestToast());
        String batch = batchValues().toString();
        assertTrue(batch, batch.contains("Carol") && batch.contains("0155777"));
    }

    @Test
    public void asksToReadThenToWriteContactsBeforeLoading() {
        start();
        contacts = showTab(CONTACTS_TAB);
        // Without contact permissions, the screen asks for read access first.
        answerPermission(Manifest.permission.READ_CONTACTS, true);
        // Read access alone does not load the list.
        assertNull(list().getAdapter());
        // The write request follows the read grant, and only with both granted does the list load
        // all three entries.
        answerPermission(Manifest.permission.WRITE_CONTACTS, true);
        assertEquals(3, list().getAdapter().getCount());
    }

    @Test
    public void readContactsDeniedShowsAToast() {
        start();
        contacts = showTab(CONTACTS_TAB);
        answerPermission(Manifest.permission.READ_CONTACTS, false);
        // A read denial shows a toast and leaves the list without an adapter.
        assertEquals("SIM Card Info needs READ_CONTACTS permission to read SIM data", ShadowToast.getTextOfLatestToast());
        assertNull(list().getAdapter());
    }

    @Test
    public void writeContactsDeniedShowsAToast() {
        start();
        contacts = showTab(CONTACTS_TAB);
        answerPermission(Manifest.permission.READ_CONTACTS, true);
        // A write denial after a read grant also stops the load.
        answerPermission(Manifest.permission.WRITE_CONTACTS, false);
        assertEquals("SIM Card Info needs WRITE_CONTACTS permission to edit or delete contacts", ShadowToast.getTextOfLatestToast());
        assertNull(list().getAdapter());
    }
}
