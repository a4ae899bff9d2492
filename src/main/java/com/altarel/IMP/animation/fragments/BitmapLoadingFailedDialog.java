/*
 * Dialog saying that the photos could not be loaded. Its one OK button closes the whole hosting
 * activity, not just the dialog.
 */
package com.altarel.IMP.animation.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import bd.com.robi.mydrive.R;

public class BitmapLoadingFailedDialog extends DialogFragment
{
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(R.string.rt_animation_error_loading_photos)
               .setTitle(R.string.rt_animation_editor)
               .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
               {
                   @Override
                   public void onClick(DialogInterface dialog, int id)
                   {
                       // Finishing the activity also dismisses this dialog and ends the editor
                       // screen.
                       getActivity().finish();
                   }
               });

        return builder.create();
    }
}
