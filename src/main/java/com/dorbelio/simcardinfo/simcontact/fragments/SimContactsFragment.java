/*
 * Shows the contacts stored on the SIM through the icc/adn content provider and lets the user
 * search, call, text, add, edit and delete them, or copy them into the device's contact store.
 * When the view is built, the fragment checks READ_CONTACTS and then WRITE_CONTACTS, and
 * LoadContactsTask fills allContacts only after both are granted. The search field's watcher
 * derives filteredContacts from allContacts, and the adapter, the options dialog and the
 * multi-select action mode all turn a list position into a contact through filteredContacts. Each
 * insert, edit or single or batch delete on the SIM is followed by a new LoadContactsTask, which
 * replaces all three contact lists with new objects. selectedContacts is shared by the adapter,
 * which shows checkboxes whenever it is non-empty, and by the batch copy and delete tasks;
 * selectedNumber carries a tapped row's number into the call and SMS actions.
 */
package com.dorbelio.simcardinfo.simcontact.fragments;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.amulyakhare.textdrawable.TextDrawable;
import com.amulyakhare.textdrawable.util.ColorGenerator;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.dorbelio.simcardinfo.simcontact.R;
import com.dorbelio.simcardinfo.simcontact.model.SimContact;
import com.dorbelio.simcardinfo.simcontact.utils.AdChecker;

import java.util.ArrayList;
import java.util.Collections;

public class SimContactsFragment extends Fragment {

    /**
     * Every named contact read from the SIM, in case-insensitive name order. Each load assigns a
     * new list here instead of changing the old one.
     */
    private ArrayList<SimContact> allContacts = new ArrayList<>();
    /**
     * The part of allContacts whose name or number contains the search text. Adapter positions,
     * item clicks, the options dialog and checked-state events all index this list, so it must
     * match what the ListView is showing.
     */
    private ArrayList<SimContact> filteredContacts = new ArrayList<>();
    /**
     * Contacts ticked in the contextual action mode. Membership is tested with ArrayList.contains
     * and remove, which compare with SimContact's equals.
     */
    private ArrayList<SimContact> selectedContacts = new ArrayList<>();
    /**
     * Null until the first LoadContactsTask finishes, and replaced by each later load.
     */
    private ContactAdapter adapter;

    private ListView listView;
    private EditText searchField;
    /**
     * Number of the row whose call or SMS icon was tapped last. It is kept in a field because
     * after a CALL_PHONE request the call is placed from onRequestPermissionsResult, which has no
     * row to read from.
     */
    private String selectedNumber;
    private LinearLayout noContactsLayout;
    private ProgressBar progressBar;
    /**
     * Whether the select-all item is in its selected state. The item's title flips with it, and it
     * is reset when the action mode ends.
     */
    private boolean allSelected = false;
    /**
     * The current contextual action mode, kept so that CopyContactsTask and DeleteContactsTask can
     * end it when they finish.
     */
    private ActionMode actionMode;
    private AdView adView;
    // The host activity, taken on the UI thread, so that a background load that ends after the
    // fragment is detached still has it.
    private Context context;

    public SimContactsFragment() {
    }

    /**
     * Writes one SIM row with the name and number under the keys held in the tag1 and tag2 string
     * resources, then notifies observers of the icc/adn URI. The in-memory lists are not touched,
     * so the caller has to start a reload.
     */
    private void insertContact(String nameTextString, String simNumberString) {
        Uri uri = Uri.parse("content://icc/adn");

        ContentValues values = new ContentValues();
        values.put(getResources().getString(R.string.tag1), nameTextString);
        values.put(getResources().getString(R.string.tag2), simNumberString);
        getActivity().getContentResolver().insert(uri, values);
        getActivity().getContentResolver().notifyChange(uri, null);
    }

    /**
     * Uses the same layout and the same blank checks as the add dialog, but the fields start with
     * the contact's current values. contactId goes to updateContact, which only writes it to the
     * log.
     */
    private void showEditContactDialog(final String contactId, final String oldName, final String oldNumber){
        final Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_add_new_contact);

        if(dialog.getWindow()!=null){
            dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        }

        dialog.setTitle(getString(R.string.edit_contact));

        TextView buttonSave = (TextView) dialog.findViewById(R.id.TextViewSave);
        TextView buttonCancel = (TextView) dialog.findViewById(R.id.TextViewCancel);
        //on the dialog, we have 2 EditText fields, 1 for name, 1 for phone number field
        final EditText contactNames = (EditText) dialog.findViewById(R.id.editText1);
        final EditText contactNumbers = (EditText) dialog.findViewById(R.id.EditText01);

        contactNames.setText(oldName);
        contactNumbers.setText(oldNumber);
        // Puts the cursor at the end of the prefilled name so that typing adds to it instead of
        // starting at the front.
        contactNames.setSelection(contactNames.getText().toString().length());

        buttonSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String nameTextString = contactNames.getText().toString();
                String simNumberString = contactNumbers.getText().toString();

                // The name is checked before the number, so when both are empty only the name
                // message appears. The dialog stays open until both fields have text.
                if (nameTextString.equals("")) {
                    Toast.makeText(getActivity(), getString(R.string.name_can_not_be_blank), Toast.LENGTH_LONG).show();
                } else if (simNumberString.equals("")) {
                    Toast.makeText(getActivity(), getString(R.string.number_can_not_be_blank), Toast.LENGTH_LONG).show();
                } else {
                    // updateContact runs synchronously on the UI thread before the reload task
                    // starts, so the reload reads the SIM after the change has been sent.
                    dialog.dismiss();
                    updateContact(contactId, nameTextString, simNumberString, oldName, oldNumber);
                    //reload the contact lists
                    new LoadContactsTask().execute();
                }
            }
        });
        buttonCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        if(dialog.getWindow()!=null){
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }
        dialog.show();
    }

    /**
     * Puts the old name and number under tag1 and tag2 and the new ones under tag3 and tag4 in one
     * ContentValues, with no selection, and lets the provider locate the row. contactId is only
     * logged. Any exception is printed and swallowed, so the reload the caller starts still runs.
     */
    private void updateContact(String contactId, String newName, String newNumber, String oldName, String oldNumber) {
        Log.d("ID",String.valueOf(contactId));

        // The SIM provider matches the old tag/number and replaces them with the new ones
        Uri uri = Uri.parse("content://icc/adn");
        ContentResolver cr = getActivity().getContentResolver();
        ContentValues sim = new ContentValues();
        sim.put(getResources().getString(R.string.tag1), oldName);
        sim.put(getResources().getString(R.string.tag2), oldNumber);
        sim.put(getResources().getString(R.string.tag3), newName);
        sim.put(getResources().getString(R.string.tag4), newNumber);

        try {
            cr.update(uri, sim, null, null);
            cr.notifyChange(uri, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Called from onCreateView only when AdChecker allows ads. Without that call the banner view
     * is found but never receives a request.
     */
    private void loadAds() {
        AdRequest adRequestBanner = new AdRequest.Builder().build();

        // The banner stays in its layout state until the listener's onAdLoaded() callback makes it visible.
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                adView.setVisibility(View.VISIBLE);
            }
        });

        adView.loadAd(adRequestBanner);
    }

    /**
     * Reads every row of the SIM's icc/adn provider on a background thread and orders the rows by
     * name, ignoring case. onPostExecute puts them into allContacts and filteredContacts, on the
     * UI thread that reads those lists.
     */
    private class LoadContactsTask extends AsyncTask<String, String, String> {
        /**
         * An AsyncTask instance can run only once, and every caller creates a new one, so these
         * lists start empty. onPreExecute also renews sortedNames and contacts.
         */
        ArrayList<String> sortedNames = new ArrayList<>();
        ArrayList<SimContact> contacts = new ArrayList<>();
        ArrayList<SimContact> sortedContacts = new ArrayList<>();

        @Override
        protected void onPreExecute() {
            // These are new list objects rather than cleared ones, so the old selection and old
            // results never carry into the new load. The adapter reads these fields directly, so
            // it is told of the change, and it is rebuilt in onPostExecute.
            allContacts = new ArrayList<>();
            filteredContacts = new ArrayList<>();
            selectedContacts = new ArrayList<>();
            sortedNames = new ArrayList<>();
            contacts = new ArrayList<>();
            if (adapter != null) adapter.notifyDataSetChanged();
            // Hides the empty-state view while the load runs. onPostExecute shows it again when
            // the result is empty.
            noContactsLayout.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(String... arg0) {
            Uri simUri = Uri.parse("content://icc/adn");
            Cursor cursor = context.getContentResolver().query(simUri,null,null,null, null);

            // A null cursor leaves contacts empty. The task still completes normally, so
            // onPostExecute shows the empty-state view and a count of 0 in the hint.
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    String name = cursor.getString(cursor.getColumnIndex("name"));
                    String contactId = cursor.getString(cursor.getColumnIndex("_id"));
                    String number = cursor.getString(cursor.getColumnIndex("number"));
                    // Rows with a null or empty name are skipped, which keeps getName() non-empty
                    // for the icon's first letter. A row that has a name is kept even if its
                    // number is null.
                    if(name != null && !name.equals("")){
                        sortedNames.add(name);
                        // A new random material color is picked for each contact on every load, so
                        // a contact's icon color can change after any reload.
                        int color = ColorGenerator.MATERIAL.getRandomColor();
                        contacts.add(new SimContact(contactId, name, number, color));
                    }
                }
                cursor.close();
            }

            // Case-insensitive sort, so for example "bob", "Alice", "carl" becomes Alice, bob,
            // carl rather than putting the capital first.
            Collections.sort(sortedNames, String.CASE_INSENSITIVE_ORDER);

            // Rebuilds the contacts in sorted-name order. For each name, the first remaining
            // contact with exactly that name moves from contacts to sortedContacts, so duplicate
            // names each claim a different contact: for names Ann, Ann, Bob and contacts A1(Ann),
            // B(Bob), A2(Ann), the result is A1, A2, B. The break right after remove is required,
            // because continuing to iterate a list that was just changed would throw
            // ConcurrentModificationException.
            for(String name : sortedNames) {
                for (SimContact contact : contacts) {
                    if (contact.getName().equals(name)) {
                        contacts.remove(contact);
                        sortedContacts.add(contact);
                        break;
                    }
                }
            }

            // The result string is not read by onPostExecute.
            return "Done";
        }

        @Override
        protected void onPostExecute(String result) {
            // allContacts takes the sorted list itself, while filteredContacts gets its own copy.
            // Later filtering builds new lists and never changes allContacts.
            allContacts = sortedContacts;
            filteredContacts = new ArrayList<>(sortedContacts);
            if(filteredContacts.size() == 0){
                noContactsLayout.setVisibility(View.VISIBLE);
            }else{
                noContactsLayout.setVisibility(View.GONE);
            }
            searchField.setHint("Search from "+filteredContacts.size() + " contacts");
            // Setting the text to its current value fires the TextWatcher. That rebuilds
            // filteredContacts from the new allContacts using whatever search text was left from
            // before the reload.
            searchField.setText(searchField.getText().toString());
            // setText moves the cursor to the start, so it is put back at the end of the search
            // text.
            searchField.setSelection(searchField.getText().toString().length());
            progressBar.setVisibility(View.GONE);
            // A new adapter is created on each load. It reads the fragment's list fields at every
            // call and holds no copy of the data.
            adapter = new ContactAdapter(context);
            listView.setAdapter(adapter);
        }
    }

    /**
     * First step of the permission chain: READ_CONTACTS uses request code 2 and WRITE_CONTACTS
     * uses code 5. The load starts only once both are held, either directly here or from
     * onRequestPermissionsResult.
     */
    private void checkReadContactsPermission() {
        if(ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            // Calling the fragment's requestPermissions, not the activity's, sends the answer to
            // this fragment's onRequestPermissionsResult.
            requestPermissions(new String[]{Manifest.permission.READ_CONTACTS}, 2);
        }else{
            checkWriteContactsPermission();
        }
    }

    private void checkWriteContactsPermission() {
        if(ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.WRITE_CONTACTS}, 5);
        }else{
            new LoadContactsTask().execute();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request codes are 2 for READ_CONTACTS, 5 for WRITE_CONTACTS and 3 for CALL_PHONE. If
        // either contacts permission is denied, a toast is shown and no load is started until the
        // view is created again.
        switch(requestCode) {
            case 5: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    new LoadContactsTask().execute();

                } else {
                    Toast.makeText(getActivity(), getString(R.string.app_name) + " needs WRITE_CONTACTS permission to edit or delete contacts", Toast.LENGTH_LONG).show();
                }
                return;
            }
            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    checkWriteContactsPermission();

                } else {
                    Toast.makeText(getActivity() , getString(R.string.app_name) + " needs READ_CONTACTS permission to read SIM data", Toast.LENGTH_LONG).show();
                }
                return;
            }
            case 3: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    Intent callIntent = new Intent(Intent.ACTION_CALL);
                    callIntent.setData(Uri.parse("tel:" + selectedNumber));

                    // ACTION_CALL without CALL_PHONE throws a SecurityException, so the call is
                    // started only after a direct check that the permission is held.
                    if(ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
                        startActivity(callIntent);
                    }

                } else {
                    Toast.makeText(getActivity() , getString(R.string.app_name) + " needs CALL_PHONE permission to make call from app", Toast.LENGTH_LONG).show();
                }

                return;
            }
        }
    }

    /**
     * Calls selectedNumber straight away when CALL_PHONE is held. Otherwise it requests the
     * permission with code 3, and onRequestPermissionsResult places the call with the same field.
     */
    private void callContact() {
        if(ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.CALL_PHONE}, 3);
        }else{
            Intent callIntent = new Intent(Intent.ACTION_CALL);
            callIntent.setData(Uri.parse("tel:" + selectedNumber));
            startActivity(callIntent);
        }
    }

    /**
     * Opens a messaging app on selectedNumber through ACTION_VIEW and an sms: URI. The message is
     * written and sent in that app, so no SMS permission is requested here.
     */
    private void sendSms() {
        Intent sendIntent = new Intent(Intent.ACTION_VIEW);
        Uri uri = Uri.parse("sms:"+selectedNumber);
        sendIntent.setData(uri);
        startActivity(sendIntent);
    }

    /**
     * Same layout and blank-field checks as the edit dialog, but the fields start empty and Save
     * inserts a new SIM row.
     */
    private void showAddContactDialog(){
        final Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_add_new_contact);

        if(dialog.getWindow()!=null){
            dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        }

        dialog.setTitle(getString(R.string.insert_new_contact));

        TextView buttonSave = (TextView) dialog.findViewById(R.id.TextViewSave);
        TextView buttonCancel = (TextView) dialog.findViewById(R.id.TextViewCancel);
        //on the dialog, we have 2 EditText fields, 1 for name, 1 for phone number field
        final EditText contactNames = (EditText) dialog.findViewById(R.id.editText1);
        final EditText contactNumbers = (EditText) dialog.findViewById(R.id.EditText01);

        buttonSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String nameTextString = contactNames.getText().toString();
                String simNumberString = contactNumbers.getText().toString();

                if (nameTextString.equals("")) {
                    Toast.makeText(getActivity(), getString(R.string.name_can_not_be_blank), Toast.LENGTH_LONG).show();
                } else if (simNumberString.equals("")) {
                    Toast.makeText(getActivity(), getString(R.string.number_can_not_be_blank), Toast.LENGTH_LONG).show();
                } else {

                    // The insert runs before the reload starts, so the new row is part of the next
                    // read. The dialog closes only after both calls have been made.
                    insertContact(nameTextString, simNumberString);
                    new LoadContactsTask().execute();

                    dialog.dismiss();
                }
            }
        });
        buttonCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        if(dialog.getWindow()!=null){
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }
        dialog.show();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With no parent container, no view is built, none of the view fields are set and no load
        // starts.
        if (container == null) {
            return null;
        }
        // Stored here on the UI thread so that LoadContactsTask and the adapter can use it without
        // calling getActivity() later.
        context = getActivity();
        View view = inflater.inflate(R.layout.fragment_sim_contacts, container, false);
        listView = (ListView) view.findViewById(R.id.listView1);
        searchField = (EditText) view.findViewById(R.id.editText1);
        noContactsLayout = (LinearLayout) view.findViewById(R.id.layNoContacts);
        progressBar = (ProgressBar) view.findViewById(R.id.progressBar1);
        ImageView imageViewNoContacts = (ImageView) view.findViewById(R.id.imageViewNoContacts);
        imageViewNoContacts.setColorFilter(ContextCompat.getColor(getActivity(), R.color.dividerColor));
        searchField.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The name must contain the filter ignoring case. The number is lowercased and
                // tested against the filter text as typed. For example, "AN" matches "Joanna"
                // because both lowercase to contain "an". An empty filter matches every contact,
                // since every string contains "".
                String filter = searchField.getText().toString();
                // A new list is assigned, not cleared, so selectedContacts and the old list are
                // left as they were. The adapter reads the field on each call, so notifying it is
                // enough to show the new list.
                filteredContacts = new ArrayList<>();

                for(int i=0;i<allContacts.size();i++){
                    if(allContacts.get(i).getName().toLowerCase().contains(filter.toLowerCase()) || allContacts.get(i).getNumber().toLowerCase().contains(filter)){
                        filteredContacts.add(allContacts.get(i));
                    }
                }

                if(adapter != null){
                    adapter.notifyDataSetChanged();
                }
            }
        });

        // Starts the permission chain that ends in the first load. The load's results arrive later
        // on the UI thread, after the listeners below are in place.
        checkReadContactsPermission();

        // Long press starts multiple selection with a contextual action bar
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
        // ListView reports each checked-state change to this callback, which mirrors it in
        // selectedContacts.
        listView.setMultiChoiceModeListener(new ActionModeCallback());

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // While the modal action mode is active, ListView toggles a row's check on tap
                // instead of calling this. Outside that mode, a tap opens the options dialog for
                // the row.
                showContactOptions(position);
            }
        });


        FloatingActionButton fabAddContact = (FloatingActionButton) view.findViewById(R.id.fabAddContact);
        fabAddContact.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAddContactDialog();
            }
        });

        // The view is looked up in every case; loadAds is called only when AdChecker allows ads.
        adView = (AdView) view.findViewById(R.id.adView);
        if(AdChecker.shouldShowAds(getActivity())){
            loadAds();
        }

        return view;
    }

    /**
     * Reads filteredContacts and selectedContacts through the fragment's fields on every call.
     * Replacing either list and calling notifyDataSetChanged is therefore all a refresh needs.
     */
    private class ContactAdapter extends BaseAdapter {

        private Context context;
        private LayoutInflater inflater;

        ContactAdapter(Context context) {
            this.context = context;
            this.inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return filteredContacts.size();
        }

        @Override
        public Object getItem(int arg0) {
            // Returns the contact's name string, not the SimContact. Code that needs the contact
            // reads filteredContacts by position.
            return getContactName(arg0);
        }

        public String getContactName(int arg0) {
            return filteredContacts.get(arg0).getName();
        }

        @Override
        public long getItemId(int arg0) {
            // Every row reports id 0. Clicks, checked-state changes and the options dialog work by
            // position instead.
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup container) {
            ViewHolder holder;

            // The holder is attached to a row when it is first inflated and read back from
            // recycled rows.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.fragment_sim_contacts_list_items, container, false);
                holder = new ViewHolder();
                convertView.setTag(holder);
            } else {

                holder = (ViewHolder) convertView.getTag();
            }

            holder.layMain = (LinearLayout) convertView.findViewById(R.id.layMain);
            holder.nameText = (TextView) convertView.findViewById(R.id.textViewName);
            holder.numberText = (TextView) convertView.findViewById(R.id.textViewNumber);
            holder.imageIcon = (ImageView) convertView.findViewById(R.id.imageViewIcon);
            holder.imageCall = (ImageView) convertView.findViewById(R.id.imageViewCall);
            holder.imageSms = (ImageView) convertView.findViewById(R.id.imageViewSMS);
            holder.imageMenu = (ImageView) convertView.findViewById(R.id.imageViewMenu);
            // The call, SMS and menu icons are tinted with the same light grey.
            holder.imageMenu.setColorFilter(ContextCompat.getColor(getActivity(), R.color.textColorGreyLight));
            holder.imageCall.setColorFilter(ContextCompat.getColor(getActivity(), R.color.textColorGreyLight));
            holder.imageSms.setColorFilter(ContextCompat.getColor(getActivity(), R.color.textColorGreyLight));
            holder.checkBox = (CheckBox) convertView.findViewById(R.id.checkBox1);
            holder.layCallSms = (LinearLayout) convertView.findViewById(R.id.layCallSMS);

            // Both texts are highlighted against the current search text, so the rows show the
            // same match that the filter used.
            SpannableStringBuilder highlightedNumber = highlightNumber(filteredContacts.get(position).getNumber());
            SpannableStringBuilder highlightedName = highlightName(filteredContacts.get(position).getName());

            holder.nameText.setText(highlightedName);
            holder.numberText.setText(highlightedNumber);

            // Round icon with the first letter of the name on the contact's color
            TextDrawable icon = TextDrawable.builder().beginConfig().useFont(Typeface.DEFAULT).bold().toUpperCase().endConfig()
                    .buildRound(filteredContacts.get(position).getName().substring(0, 1), filteredContacts.get(position).getColor());

            // The icon above uses substring(0, 1) of the name, which needs at least one character.
            // The load drops empty names, so every listed contact has one.
            holder.imageIcon.setImageDrawable(icon);

            // Any selection switches every visible row to checkbox mode and hides the call and SMS
            // icons. Each change to the selection calls notifyDataSetChanged, which redraws all
            // rows in the matching mode.
            if(selectedContacts.size()>0){
                holder.checkBox.setVisibility(View.VISIBLE);
                holder.layCallSms.setVisibility(View.GONE);
            }else{
                holder.checkBox.setVisibility(View.GONE);
                holder.layCallSms.setVisibility(View.VISIBLE);
            }

            // The checkbox is set in both branches because a recycled row would otherwise keep the
            // previous row's check.
            if(selectedContacts.size()>0 && selectedContacts.contains(filteredContacts.get(position))){
                holder.checkBox.setChecked(true);
            }else{
                holder.checkBox.setChecked(false);
            }

            // The position is stored as the icon's tag and read back at click time. The listener
            // then looks it up in filteredContacts as that list stands at the moment of the click.
            holder.imageCall.setTag(position);
            holder.imageCall.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectedNumber = filteredContacts.get((Integer) v.getTag()).getNumber();
                    callContact();
                }
            });

            holder.imageSms.setTag(position);
            holder.imageSms.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectedNumber = filteredContacts.get((Integer) v.getTag()).getNumber();
                    sendSms();
                }
            });

            holder.imageMenu.setTag(position);
            holder.imageMenu.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showContactOptions((Integer) v.getTag());
                }
            });

            return convertView;
        }

        private class ViewHolder {
            LinearLayout layMain, layCallSms;
            TextView nameText;
            TextView numberText;
            ImageView imageIcon;
            ImageView imageSms;
            ImageView imageCall;
            ImageView imageMenu;
            CheckBox checkBox;
        }

    }

    /**
     * The contact's id, name and number are read once when the dialog opens, so the chosen action
     * uses them even if the list is reloaded or refiltered before the user picks. The item indexes
     * are 0 to edit, 1 to delete after a confirmation, and 2 to copy to the device.
     */
    private void showContactOptions(final int position) {
        final String contactId = filteredContacts.get(position).getId();
        final String name = filteredContacts.get(position).getName();
        final String number = filteredContacts.get(position).getNumber();
        final CharSequence[] action = {"Edit contact", "Delete", "Copy to device"};

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(name + " - " + number);
        builder.setItems(action, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                switch (i) {
                    case 0:
                        showEditContactDialog(contactId, name, number);
                        break;
                    case 1:
                        new AlertDialog.Builder(getActivity())
                                .setTitle("Delete")
                                .setMessage("Are you sure you want to delete " + name + " ?")
                                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        // Deletes by name and number, then reloads so that the row
                                        // disappears from the list.
                                        deleteContact(name, number);
                                        new LoadContactsTask().execute();
                                    }
                                })
                                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        //cancel
                                    }
                                })
                                .setIcon(android.R.drawable.ic_dialog_alert)
                                .show();

                        break;
                    case 2:
                        // The copy runs synchronously on the UI thread, and the toast shows the
                        // message string that copyToDevice returns.
                        String response = copyToDevice(name, number);
                        Toast.makeText(getActivity(), response, Toast.LENGTH_SHORT).show();
                        break;
                }
            }
        });
        builder.show();
    }

    /**
     * Removes every SIM row whose tag column equals the name and whose number column equals the
     * number. The contact id is not used, and observers of the icc/adn URI are notified
     * afterwards.
     */
    private void deleteContact(String name, String number) {
        Uri uri = Uri.parse("content://icc/adn");
        ContentResolver cr = getActivity().getContentResolver();
        cr.delete(uri, "tag='" + name + "'" + " AND "
                + "number='" + number + "'", null);
        cr.notifyChange(uri, null);
    }

    /**
     * Builds one batch: a raw contact, then a name row and a mobile phone row linked to it. A null
     * name or null number leaves out its row. CopyContactsTask counts a success by comparing
     * against the exact success text returned here, so the two strings must change together.
     */
    private String copyToDevice(String contactName, String contactNumber) {
        String result = "";

        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();

        // Null account type and account name create a raw contact that belongs to no account.
        ops.add(ContentProviderOperation
                .newInsert(RawContacts.CONTENT_URI)
                .withValue(RawContacts.ACCOUNT_TYPE, null)
                .withValue(RawContacts.ACCOUNT_NAME, null)
                .build());

        if(contactName != null) {
            // withValueBackReference(RAW_CONTACT_ID, 0) fills in the id returned by operation 0,
            // the raw contact insert. Each data row must therefore stay after that operation in
            // the list.
            ops.add(ContentProviderOperation
                    .newInsert(Data.CONTENT_URI)
                    .withValueBackReference(
                            Data.RAW_CONTACT_ID, 0)
                    .withValue(
                            Data.MIMETYPE,
                            CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
                    .withValue(CommonDataKinds.StructuredName.DISPLAY_NAME, contactName)
                    .build());
        }

        if(contactNumber != null) {
            // The number is always stored as TYPE_MOBILE, whatever kind of number the SIM entry
            // holds.
            ops.add(ContentProviderOperation
                    .newInsert(Data.CONTENT_URI)
                    .withValueBackReference(Phone.RAW_CONTACT_ID, 0)
                    .withValue(Data.MIMETYPE,
                            Phone.CONTENT_ITEM_TYPE)
                    .withValue(Phone.NUMBER, contactNumber)
                    .withValue(Phone.TYPE, Phone.TYPE_MOBILE)
                    .build());
        }

        // applyBatch sends the operations as one batch. Any exception is printed and turned into
        // the error message, so the caller always gets a string back.
        try {
            getActivity().getContentResolver().applyBatch(
                    ContactsContract.AUTHORITY, ops);
            result = "Contact successfully copied to device";
        } catch (Exception e) {
            e.printStackTrace();
            result = "Error copying contact";
        }

        return result;
    }

    /**
     * Bolds and colors the first place the search text appears in the name, ignoring case. For
     * "Joanna" and the search "AN", indexOf finds "an" at 2, so the end is 2 + 2 = 4 and
     * characters 2 and 3 are styled. With an empty search, contains is true and start and end are
     * both 0, so the spans cover nothing.
     */
    private SpannableStringBuilder highlightName(String string) {
        if(string.toLowerCase().contains(searchField.getText().toString().toLowerCase())){
            int startPos = string.toLowerCase().indexOf(searchField.getText().toString().toLowerCase());
            int endPos = string.toLowerCase().indexOf(searchField.getText().toString().toLowerCase()) + searchField.getText().toString().toLowerCase().length();

            SpannableStringBuilder sb = new SpannableStringBuilder(string);

            // contains has already passed, so indexOf cannot be -1 here and this test always
            // holds.
            if(startPos>=0 && endPos>=0){
                StyleSpan boldSpan = new StyleSpan(Typeface.BOLD);
                sb.setSpan(boldSpan, startPos, endPos, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                ForegroundColorSpan fcsBlue = new ForegroundColorSpan(ContextCompat.getColor(getActivity(), R.color.colorPrimary));
                sb.setSpan(fcsBlue, startPos, endPos, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

            return sb;
        }else{
            return new SpannableStringBuilder(string);
        }
    }

    /**
     * Works like highlightName but on the number, lowercasing both sides. For "+15551234" and the
     * search "555", the span covers positions 2 to 5.
     */
    private SpannableStringBuilder highlightNumber(String string) {
        if(string.toLowerCase().contains(searchField.getText().toString().toLowerCase())){
            int startPos = string.toLowerCase().indexOf(searchField.getText().toString().toLowerCase());
            int endPos = string.toLowerCase().indexOf(searchField.getText().toString().toLowerCase()) + searchField.getText().toString().toLowerCase().length();

            SpannableStringBuilder sb = new SpannableStringBuilder(string);

            if(startPos>=0 && endPos>=0){
                StyleSpan boldSpan = new StyleSpan(Typeface.BOLD);
                sb.setSpan(boldSpan, startPos, endPos, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                ForegroundColorSpan fcsBlue = new ForegroundColorSpan(ContextCompat.getColor(getActivity(), R.color.colorPrimary));
                sb.setSpan(fcsBlue, startPos, endPos, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

            return sb;
        }else{
            return new SpannableStringBuilder(string);
        }
    }

    /**
     * Copies each selected contact with copyToDevice and reports progress as done/total. A failed
     * copy is only logged and left out of the count, and the loop moves on to the next contact.
     */
    private class CopyContactsTask extends AsyncTask<String, Integer, String> {
        ProgressDialog progressDialog;
        /**
         * Counts only successful copies for the final toast. The progress message counts every
         * attempt, so on failures it runs ahead of this number.
         */
        int copied = 0;

        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setMessage("Copying...." + 0 + "/" + selectedContacts.size());
            progressDialog.show();
        }

        @Override
        protected String doInBackground(String... arg0) {
            // Reads selectedContacts directly on the background thread. The action mode, whose end
            // clears that list, is finished only in onPostExecute after the loop is done.
            for (int i = 0; i < selectedContacts.size(); i++) {
                String response = copyToDevice(selectedContacts.get(i).getName(), selectedContacts.get(i).getNumber());
                Log.d("RESPONSE", response);
                // Success is detected by the exact text copyToDevice returns on success.
                if (response.equals("Contact successfully copied to device")) copied++;
                publishProgress(i + 1);
            }
            return "Done";
        }

        @Override
        protected void onPostExecute(String result) {
            Toast.makeText(getActivity(), copied + " contacts successfully copied to device", Toast.LENGTH_SHORT).show();
            if(actionMode != null){
                // Finishing the action mode runs onDestroyActionMode, which clears the selection
                // and returns the rows to call/SMS mode.
                actionMode.finish();
            }
            progressDialog.dismiss();
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            progressDialog.setMessage("Copying...." + values[0] + "/" + selectedContacts.size());
        }
    }

    /**
     * Deletes each selected contact from the SIM by name and number on a background thread,
     * showing done/total progress. It then ends the action mode and reloads the list.
     */
    private class DeleteContactsTask extends AsyncTask<String, Integer, String> {
        ProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setMessage("Deleting...." + 0 + "/" + selectedContacts.size());
            progressDialog.show();
        }

        @Override
        protected String doInBackground(String... arg0) {
            for (int i = 0; i < selectedContacts.size(); i++) {
                deleteContact(selectedContacts.get(i).getName(), selectedContacts.get(i).getNumber());
                publishProgress(i + 1);
            }
            return "Done";
        }

        @Override
        protected void onPostExecute(String result) {
            if(actionMode != null){
                actionMode.finish();
            }
            progressDialog.dismiss();
            // The reload starts only after every delete, so it reads the SIM as it is after the
            // whole batch.
            new LoadContactsTask().execute();
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            progressDialog.setMessage("Deleting...." + values[0] + "/" + selectedContacts.size());
        }
    }

    /**
     * Mirrors ListView's checked-state events in selectedContacts and handles the select-all,
     * delete and copy items of the contextual menu.
     */
    private class ActionModeCallback implements AbsListView.MultiChoiceModeListener {

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            MenuInflater inflater = getActivity().getMenuInflater();
            inflater.inflate(R.menu.delete_menu, menu);
            mode.setTitle("Select Items");
            // Stored so that the batch tasks can end the mode when they finish.
            actionMode = mode;
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            return true;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            switch (item.getItemId()) {
                // Select all copies every currently filtered contact into the selection. Pressing
                // it again clears the selection and ends the mode. The item's title and
                // allSelected flip together.
                case R.id.check_all:
                    if (!allSelected) {
                        selectedContacts.clear();
                        selectedContacts.addAll(filteredContacts);
                        adapter.notifyDataSetChanged();
                        allSelected = true;
                        item.setTitle("Unselect all");
                        if(mode!=null)
                            mode.setSubtitle(selectedContacts.size() + " items selected");
                    } else {
                        selectedContacts.clear();
                        adapter.notifyDataSetChanged();
                        allSelected = false;
                        item.setTitle("Select all");
                        if(mode!=null) {
                            mode.setSubtitle(selectedContacts.size() + " items selected");
                            mode.finish();
                        }
                    }
                    return true;
                case R.id.action_delete:
                    // Stored again so that DeleteContactsTask can end this mode after the deletes.
                    actionMode = mode;
                    new AlertDialog.Builder(getActivity())
                            .setTitle("Delete")
                            .setMessage("Are you sure you want to delete " + selectedContacts.size() + " contacts?")
                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    // Deletion starts only on confirmation. Choosing No leaves the
                                    // selection and the action mode as they were.
                                    new DeleteContactsTask().execute();
                                }
                            })
                            .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    //cancel
                                }
                            })
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .show();
                    return true;
                case R.id.action_copy_to_device:
                    actionMode = mode;
                    // Copying starts at once, without a confirmation dialog.
                    new CopyContactsTask().execute();
                    return true;
                default:
                    Toast.makeText(getActivity(), "Clicked " + item.getTitle(), Toast.LENGTH_SHORT).show();
                    return true;
            }
        }

        /**
         * Toggles the contact at the position in selectedContacts and does not read the checked
         * argument. The subtitle then shows the count: nothing for 0, "1 item selected" for one,
         * "N items selected" for more.
         */
        @Override
        public void onItemCheckedStateChanged(ActionMode mode, int position,
                                              long id, boolean checked) {
            //Select or unselect item

            if (!selectedContacts.contains(filteredContacts.get(position))) {
                selectedContacts.add(filteredContacts.get(position));
            } else {
                selectedContacts.remove(filteredContacts.get(position));
            }

            // Redraws every row so that the checkbox and call/SMS layout and the check marks
            // follow the new selection.
            adapter.notifyDataSetChanged();
            int selectCount = selectedContacts.size();
            String subTitle = null;

            switch (selectCount) {
                case 0:
                    subTitle = null;
                    break;
                case 1:
                    subTitle = selectCount + " item selected";
                    break;
                default:
                    subTitle = selectCount + " items selected";
                    break;
            }

            mode.setSubtitle(subTitle);
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Runs however the mode ends, whether by back, the second select-all press or a
            // finished batch task. It resets select-all and empties the selection, so the rows go
            // back to showing call and SMS icons.
            allSelected = false;
            selectedContacts.clear();
            adapter.notifyDataSetChanged();
        }

    }
}
