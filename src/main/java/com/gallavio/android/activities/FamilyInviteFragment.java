/*
 * Collects email addresses and sends family invites for them. Addresses come from typing (add
 * button, IME done, or picking a suggestion) or from the contact picker; each is checked against
 * the platform email pattern and kept in a set, and the list adapter is rebuilt from that set
 * after every change. Sending hides the keyboard and needs a connection and at least one address.
 * With an existing family the invite task starts at once; otherwise a refresh task runs under a
 * progress dialog, and the invite follows if it succeeds or a retry snackbar appears if it fails.
 * The instance is retained across configuration changes, and a showing dialog is shown again after
 * the view is recreated.
 */
package com.gallavio.android.activities;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import bd.com.robi.mydrive.R;

import com.gallavio.analytics.AnalyticsRegistry;
import com.gallavio.analytics.constants.Event;
import com.gallavio.analytics.constants.ExtraKey;
import com.gallavio.analytics.constants.ExtraValue;
import com.gallavio.analytics.monitor.AnalyticsExtras;
import com.gallavio.android.ContactEmailUtil;
import com.gallavio.android.EmailSuggestionAdapter;
import com.gallavio.android.controller.InviteFamilyTask;
import com.gallavio.android.controller.RefreshFamilyTask;
import com.gallavio.android.controller.ResultCallback2;
import com.gallavio.android.permissions.core.PermissionManager;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.FamilyHelper;
import com.gallavio.platform.PlatformLocator;
import com.gallavio.util.AppLogger;

import java.util.HashMap;
import java.util.HashSet;

public class FamilyInviteFragment extends BaseFragment {

    /**
     * Optional observer, set through setListener, told when an invite was started or when the
     * refresh before it failed.
     */
    public interface InviteListener {
        void onInviteSent();
        void onInviteError(String errorMessage);
    }

    private ListView emailListView;
    private AutoCompleteTextView emailEditText;
    private ImageButton addButton;
    private ImageButton pickContactButton;
    /**
     * Set when the pick button triggered a permission request; onPermissionResult opens the picker
     * and clears it.
     */
    private boolean pendingContactPick;

    private ProgressDialog progressDialog;
    /**
     * True when a dialog was showing as the view was destroyed, so onStart shows it again.
     */
    private boolean progressPending;
    /**
     * Cache of email to display name, filled by getDisplayName.
     */
    private HashMap<String, String> displayNames;
    /**
     * A set, so adding the same address twice keeps one entry; list order follows the set's
     * iteration order.
     */
    private HashSet<String> emailAddresses;

    private InviteListener listener;

    /**
     * Empty input is ignored without a message. Invalid input keeps the text and shows a toast;
     * valid input is added and the field is cleared.
     */
    private void addTypedEmail() {
        String email = emailEditText.getText().toString();
        if (email.equals("")) {
            return;
        }
        if (validateAndAddEmail(email)) {
            emailEditText.setText("");
        }
    }

    private String[] getEmailArray() {
        final String[] emails = new String[emailAddresses.size()];
        emailAddresses.toArray(emails);
        return emails;
    }

    /**
     * Synchronized with showProgress and onDestroyView, which share the dialog and the pending
     * flag.
     */
    private synchronized void dismissProgress() {
        progressPending = false;
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * Also runs as the retry action from the snackbar. In the existing-family branch the listener
     * is told right after the task is started, not when it finishes.
     */
    private void sendInvite() {

        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);

        if (AppLogger.isLoggable(2)) {
            AppLogger.debug("FamilyInviteFragment", "Invite has been requested.");
        }

        if (!isOnline()) {
            Toast.makeText(getContainerContext(), R.string.no_connection_toast, Toast.LENGTH_SHORT).show();
            return;
        }

        String[] emailArray = getEmailArray();
        if (emailArray.length == 0) {
            Toast.makeText(getContainerContext(), R.string.family_invite_no_addresses_selected, Toast.LENGTH_SHORT).show();
            return;
        }

        if (FamilyHelper.getInstance().hasFamily()) {
            executeInvite(emailArray);
            notifyInviteDone();
        } else {
            showProgress();
            sendInviteRequest(emailArray);
        }
    }

    private boolean isOnline() {
        return PlatformLocator.getResources().isOnline();
    }

    private void notifyInviteDone() {
        if (listener != null) {
            listener.onInviteSent();
        }
    }

    /**
     * Text still in the field is added first so it is part of the invite. The analytics event is
     * logged even when sendInvite returned early.
     */
    private void submitInvite() {
        addTypedEmail();
        sendInvite();
        trackInviteEvent();
    }

    private void pickContact() {
        Intent contactPicker = new Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Email.CONTENT_URI);
        try {
            // onActivityResult checks for this same request code.
            startActivityForResult(contactPicker, 0x05);
        } catch (ActivityNotFoundException e) {
            AppLogger.debug("FamilyInviteFragment", "Cannot open adderssbook activity.");
            Toast.makeText(getContainerContext(), R.string.cannot_open_addressbook_error_message, Toast.LENGTH_SHORT).show();
        }
    }

    private void trackInviteEvent() {
        AnalyticsExtras extras = new AnalyticsExtras();
        extras.setValue(ExtraKey.ACTION, ExtraValue.FAMILY_INVITE);
        AnalyticsRegistry.monitor.logEventWithExtras(Event.FAMILYHUB, extras);
    }

    /**
     * Makes at most one dialog; its message comes from the core services string lookup.
     */
    private synchronized void showProgress() {
        if (progressDialog == null) {
            String message = Controller.getInstance().getCoreServices().lookup("message_please_wait");
            progressDialog = ProgressDialog.show(getContainerContext(), null, message);
        }
    }

    private void showKeyboard() {
        InputMethodManager imm = (InputMethodManager) getContainerContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(emailEditText, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * Each change rebuilds the adapter from a fresh array snapshot instead of updating rows in
     * place.
     */
    private void refreshEmailList() {
        EmailListAdapter adapter = new EmailListAdapter(getContainerContext(), getEmailArray());
        emailListView.setAdapter(adapter);
    }

    private void removeEmail(String email) {
        emailAddresses.remove(email);
        refreshEmailList();
    }

    private boolean isValidEmail(String email) {
        return Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if ((resultCode == Activity.RESULT_OK) && (requestCode == 0x05)) {
            AppLogger.debug("FamilyInviteFragment", data.toString());
            String email = ContactEmailUtil.getEmailFromUri(getContainerContext(), data.getData());
            if (email != null) {
                addEmail(email);
            } else {
                Toast.makeText(getContainerContext(), R.string.family_invite_issue_retrieving_email_address, Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
     public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        setRetainInstance(true);
        displayNames = new HashMap<String, String>();
        emailAddresses = new HashSet<String>();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_invite, menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.vwfamilyviewinvite, container, false);
        emailListView = view.findViewById(R.id.familyinvite_emails_listview);
        addButton = view.findViewById(R.id.familyinvite_add_button);
        pickContactButton = view.findViewById(R.id.familyinvite_pick_from_addressbook);
        emailEditText = view.findViewById(R.id.familyinviteedittext);
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addTypedEmail();
            }
        });
        pickContactButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A false result from requestContactsPermission is taken to mean the picker can
                // open now; true means a request is pending, and the pick is deferred to
                // onPermissionResult.
                if (!PermissionManager.PermissionRequester.create(getActivity()).requestContactsPermission()) pickContact();
                else pendingContactPick = true;
            }
        });
        emailEditText.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) {
                addTypedEmail();
            }
        });

        emailEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Runs on every focus change, both gain and loss, rebuilding the suggestions.
                setupSuggestions(getContainerContext());
            }
        });

        emailEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    addTypedEmail();
                    return true;
                }
                return false;
            }
        });

        Controller.getInstance().getCoreServices();

        return view;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_invite_ok) {
            submitInvite();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public synchronized void onDestroyView() {
        boolean showing = progressDialog != null;
        dismissProgress();
        progressPending = showing;
        super.onDestroyView();
    }

    @Override
    public void onStart() {
        super.onStart();
        refreshEmailList();
        if (progressPending) {
            progressPending = false;
            showProgress();
        }
    }

    /**
     * A duplicate leaves the set unchanged but still returns true and refreshes the list.
     */
    private boolean addEmail(String email) {
        if (!isValidEmail(email)) {
            return false;
        }
        emailAddresses.add(email);
        refreshEmailList();
        return true;
    }

    private boolean validateAndAddEmail(String email) {
        boolean added = addEmail(email);
        if (!added) {
            Toast.makeText(getContainerContext(), R.string.family_invite_email_address_not_valid, Toast.LENGTH_SHORT).show();
        }
        return added;
    }

    /**
     * The snackbar's retry button reruns the whole sendInvite flow, including the connectivity and
     * empty checks; the listener is also told about the error.
     */
    private void showRetry(String failMessage) {
        String retryButton = Controller.getInstance().getCoreServices().lookup("retry_button");

        AndroidDisplayManager displayManager = (AndroidDisplayManager)Controller.getInstance().getUiState();
        displayManager.showSnackbar(getView(), failMessage, retryButton, new Runnable() {
            @Override
            public void run() {
                sendInvite();
            }
        });
        if (listener != null) {
            listener.onInviteError(failMessage);
        }
    }

    /**
     * A new task is created for each call.
     */
    private void executeInvite(String[] emailArray) {
        InviteFamilyTask task = new InviteFamilyTask(getContainerContext());
        task.execute(emailArray);
    }

    /**
     * Suggestions are set only when requestContactsPermission returns false; otherwise a null
     * adapter turns suggestions off. The contacts query passes null as the name.
     */
    public void setupSuggestions(Context context) {
        EmailSuggestionAdapter adapter = null;
        if (!PermissionManager.PermissionRequester.create(getActivity()).requestContactsPermission()) {
            adapter = new EmailSuggestionAdapter(context, ContactEmailUtil.queryContactsByName(context, null));
        }

        emailEditText.setAdapter(adapter);
    }

    /**
     * requestCode and grantResults are ignored; the permission is checked directly. If granted
     * with no pending pick, it loads suggestions and shows the keyboard. If denied, with no
     * rationale to show and no pending pick, it shows only the keyboard. A pending pick opens the
     * picker whether or not access was granted.
     */
    public void onPermissionResult(int requestCode, int[] grantResults) {
        if (PermissionManager.PermissionChecker.create(getContext()).hasContactsPermission()) {
            if (!pendingContactPick) {
                setupSuggestions(getContext());
                showKeyboard();
            }
        } else if (!shouldShowRequestPermissionRationale(Manifest.permission.READ_CONTACTS) && !pendingContactPick) {
            showKeyboard();
        }
        if (pendingContactPick) {
            pickContact();
        }
        pendingContactPick = false;
    }

    private void sendInviteRequest(final String[] emailArray) {
        // On success the dialog closes, the invite runs and the listener is told; on a failure
        // message the dialog closes and the retry snackbar appears.
        ResultCallback2 callback = new ResultCallback2() {
            @Override
            public void onFinished() {
                dismissProgress();
                executeInvite(emailArray);
                notifyInviteDone();
            }

            @Override
            public void onFinishedWithMessage(String message) {
                dismissProgress();
                showRetry(message);
            }
        };
        RefreshFamilyTask task = new RefreshFamilyTask(getContainerContext(), callback) {
            @Override
            protected String getActionName() {
                return "invitefamily";
            }
        };
        task.execute();
    }

    public void setListener(InviteListener listener) {
        this.listener = listener;
    }

    /**
     * Looks each address up once, falling back to the address itself as the name, and caches the
     * result.
     */
    private String getDisplayName(Context context, String email) {
        String displayName = displayNames.get(email);
        if (displayName == null) {
            displayName = ContactEmailUtil.getContactNameOrDefault(context, email, email);
            displayNames.put(email, displayName);
        }
        return displayName;
    }

    /**
     * Row adapter over the address snapshot; each row's remove button drops that address and
     * rebuilds the list.
     */
    private class EmailListAdapter extends ArrayAdapter<String> {
        public EmailListAdapter(Context context, String[] emails) {
            super(context, R.layout.vwfamilyinvite_email_view, emails);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView;
            // Reuses a recycled row when one is given and inflates a new one only otherwise.
            if (row == null) {
                row = LayoutInflater.from(getContainerContext()).inflate(R.layout.vwfamilyinvite_email_view, null);
            }
            final String email = getItem(position);
            if (email != null) {
                TextView textView = row.findViewById(R.id.vwfamilyinvite_email_textview);
                ImageButton removeButton = row.findViewById(R.id.vwfamilyinvite_email_remove);
                textView.setText(getDisplayName(row.getContext(), email));
                removeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        removeEmail(email);
                    }
                });
            }
            return row;
        }
    }
}
