/*
 * Feeds email suggestions to an autocomplete view from contacts cursors. When filtering, the
 * framework calls runQueryOnBackgroundThread with the typed text, which gets a new cursor from
 * ContactEmailUtil.queryContactsByName. newView inflates a row and caches its two text views in a
 * ViewHolder tag, and bindView fills them with the display name and email. convertToString makes
 * the email address the text inserted when a suggestion is picked.
 */
package com.gallavio.android;

import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.Filterable;
import android.widget.TextView;

import bd.com.robi.mydrive.R;

/**
 * Simple adapter for showing contact name and email suggestions
 */
public class EmailSuggestionAdapter extends CursorAdapter implements Filterable {
    
    private Context context;
    
    public EmailSuggestionAdapter(Context context, Cursor c) {
        // Passing false turns off auto-requery, so the cursor changes only through filtering.
        super(context, c, false);
        this.context = context;
    }
    
    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // Depends on newView having set the tag. Null column values are shown as empty text rather
        // than "null".
        ViewHolder holder = (ViewHolder) view.getTag();
        
        String nameString =cursor.getString(cursor
                .getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
        
        String emailString = cursor.getString(cursor
                .getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
        
        holder.nameView.setText(nameString != null ? nameString : "");
        holder.attributeView.setText(emailString != null ? emailString : "");
    }
    
    @Override
    public CharSequence convertToString(Cursor cursor) {
        // The selected suggestion becomes the email address, not the name.
        return cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
    }
    
    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.chipsmultiautocompleteviewdropdownlistitems, parent, false);
        ViewHolder holder = new ViewHolder();
        holder.nameView = (TextView)view.findViewById(R.id.name);
        holder.attributeView = (TextView) view.findViewById(R.id.attribute);
        view.setTag(holder);
        return view;
    }
    
    @Override
    public Cursor runQueryOnBackgroundThread(CharSequence constraint) {
        // A null constraint is passed on as null, which makes the query return every email row.
        String filter = null;
        if (constraint != null) {
            filter = constraint.toString();
        }
        return ContactEmailUtil.queryContactsByName(context, filter);
    }
    
    /**
     * Simple view holder for storing view references 
     */
    public static class ViewHolder {
        public TextView attributeView;
        public TextView nameView;
    }
}
