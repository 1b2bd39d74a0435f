/*
 * newInstance packs the message ids, the permissions and the request code into the fragment's
 * arguments, and onCreateDialog reads them back to build an AlertDialog. Keeping them in arguments
 * rather than fields lets the framework restore them when it recreates the fragment through its
 * no-argument constructor.
 */
package com.gartavio.showtranslate.utils.cameraUtils;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.StringRes;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.DialogFragment;

/**
 * Explains why a permission is needed. OK asks for it again; Cancel shows the not-granted message.
 */
public class ConfirmationDialogFragment extends DialogFragment {
    private static final String ARG_MESSAGE = "message";
    private static final String ARG_PERMISSIONS = "permissions";
    private static final String ARG_REQUEST_CODE = "request_code";
    private static final String ARG_NOT_GRANTED_MESSAGE = "not_granted_message";

    /**
     * message and notGrantedMessage are string resource ids, not text.
     */
    public static ConfirmationDialogFragment newInstance(@StringRes int message, String[] permissions, int requestCode, @StringRes int notGrantedMessage) {
        ConfirmationDialogFragment fragment = new ConfirmationDialogFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_MESSAGE, message);
        args.putStringArray(ARG_PERMISSIONS, permissions);
        args.putInt(ARG_REQUEST_CODE, requestCode);
        args.putInt(ARG_NOT_GRANTED_MESSAGE, notGrantedMessage);
        fragment.setArguments(args);
        return fragment;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Null unless the fragment came from newInstance, in which case the builder calls below
        // throw.
        final Bundle args = getArguments();
        return new AlertDialog.Builder(requireActivity())
                .setMessage(args.getInt(ARG_MESSAGE))
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Requested through the hosting activity, so the answer goes to that
                        // activity's onRequestPermissionsResult with this request code, not to the
                        // fragment.
                        ActivityCompat.requestPermissions(requireActivity(), args.getStringArray(ARG_PERMISSIONS), args.getInt(ARG_REQUEST_CODE));
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Only the Cancel button shows this; dismissing with back or an outside
                        // touch shows nothing.
                        Toast.makeText(requireActivity(), args.getInt(ARG_NOT_GRANTED_MESSAGE), Toast.LENGTH_SHORT).show();
                    }
                })
                .create();
    }
}
