/*
 * Shows a dialog that cannot be cancelled and whose single button starts the given intent, and
 * keeps the pending update's hash while that dialog is up. notifyUser first dismisses any earlier
 * dialog and then builds and shows a new one. unNotifyUser dismisses it and clears the hash, which
 * makes remind return true again. The message and button label are read when the dialog is built,
 * so set them before notifyUser.
 */
package com.torveria.android;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

public final class AnnoyingPopUpStrategy extends Strategy {

    private String updateButton;
    private String popUpMessage;
    private String hash;
    private AlertDialog alertDialog;

    AnnoyingPopUpStrategy() {
    }

    @Override
    void notifyUser(final Intent intent, final Context context, int icon, String hash) {
        // Dismissing first keeps at most one dialog from this instance on screen, since
        // alertDialog is overwritten below.
        unNotifyUser(context);
        this.hash = hash;
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // The back key and outside taps cannot close it, so the update button is the only way out.
        builder.setCancelable(false);
        builder.setMessage(popUpMessage);
        builder.setPositiveButton(updateButton, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int id) {
                context.startActivity(intent);
            }
        });
        alertDialog = builder.create();
        alertDialog.setTitle(appName);
        alertDialog.setIcon(icon);
        alertDialog.show();
    }

    @Override
    void unNotifyUser(Context context) {
        if (alertDialog != null) {
            // The hash is cleared only when a dialog was ever created; before the first notifyUser
            // a set hash survives this call.
            hash = null;
            alertDialog.dismiss();
        }
    }

    @Override
    boolean remind() {
        // Returns true when no hash is held, that is, before any notification or after it was
        // withdrawn.
        return hash == null;
    }

    public String getPopUpMessage() {
        return popUpMessage;
    }

    public void setPopUpMessage(String popUpMessage) {
        this.popUpMessage = popUpMessage;
    }

    public String getUpdateButton() {
        return updateButton;
    }

    public void setUpdateButton(String updateButton) {
        this.updateButton = updateButton;
    }

    @Override
    public String getHash() {
        return hash;
    }

    @Override
    public void setHash(String hash) {
        this.hash = hash;
    }
}
