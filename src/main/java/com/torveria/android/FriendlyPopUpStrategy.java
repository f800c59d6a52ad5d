/*
 * Shows a non-cancelable update dialog with "not now" and "update" buttons. Choosing "not now"
 * records the time in lastPopUp, and remind() then reports true once reminderTimeInSeconds has
 * passed, restarting the wait each time. hash holds the version hash the dialog was last shown
 * for; lastPopUp 0 means no "not now" is pending.
 */
package com.torveria.android;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

public final class FriendlyPopUpStrategy extends Strategy {
   
   private String popUpMessage;
   private String notNowButton;
   private String updateButton;
   private Integer reminderTimeInSeconds;
   private String hash;
   private AlertDialog alertDialog;
   /**
    * Seconds since the epoch of the last "not now" or reminder; 0 disables reminders and lets
    * setHash change the hash.
    */
   private int lastPopUp = 0;
   
   
   FriendlyPopUpStrategy() {}
   
   
   @Override
   void setHash(String hash) {
      // Once the user has chosen "not now", outside resets of the hash are ignored, so the
      // caller's hash comparison does not reopen the dialog before the reminder time.
      if ( lastPopUp == 0 )
         this.hash = hash;
   }
   
   @Override
   void notifyUser(final Intent intent, final Context context, int icon, final String hash) {
      // Dismisses any earlier dialog first so only one is on screen; a new showing clears the
      // pending reminder.
      unNotifyUser(context);
      this.hash = hash;
      lastPopUp = 0;
      
      final AlertDialog.Builder builder = new AlertDialog.Builder(context);
      builder.setCancelable(false);
      builder.setMessage(popUpMessage);
      builder.setPositiveButton(notNowButton, new DialogInterface.OnClickListener() {
         
         @Override
         public void onClick(DialogInterface dialog, int id) {
            lastPopUp = getCurrentTimeInSeconds();
            alertDialog.dismiss();
         }
      });
      builder.setNegativeButton(updateButton, new DialogInterface.OnClickListener() {
         
         @Override
         public void onClick(DialogInterface dialog, int id) {
            // Starts the given intent without dismissing the dialog.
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
      if ( alertDialog != null ) {
         // The hash is cleared only when a dialog was ever created.
         hash = null;
         alertDialog.dismiss();
      }
   }
   
   @Override
   boolean remind() {
      // reminderTimeInSeconds must be set before this runs with lastPopUp non-zero, since it is
      // unboxed. Example: a reminder time of 3600, lastPopUp 1000 and now 4601 gives 3601 > 3600,
      // so it returns true and restarts the wait from 4601.
      if ( lastPopUp != 0 && (getCurrentTimeInSeconds() - lastPopUp) > reminderTimeInSeconds ) {
         lastPopUp = getCurrentTimeInSeconds();
         return true;
      } 
      return false;
   }
   
   private int getCurrentTimeInSeconds() {
      return (int)(System.currentTimeMillis() / 1000L);
   }
   
   
   public String getPopUpMessage() {
      return popUpMessage;
   }
   
   public void setPopUpMessage(String popUpMessage) {
      this.popUpMessage = popUpMessage;
   }
   
   public String getNotNowButton() {
      return notNowButton;
   }
   
   public void setNotNowButton(String notNowButton) {
      this.notNowButton = notNowButton;
   }
   
   public String getUpdateButton() {
      return updateButton;
   }
   
   public void setUpdateButton(String updateButton) {
      this.updateButton = updateButton;
   }
   
   public Integer getReminderTimeInSeconds() {
      return reminderTimeInSeconds;
   }
   
   public void setReminderTimeInSeconds(Integer reminderTimeInSeconds) {
      this.reminderTimeInSeconds = reminderTimeInSeconds;
   }


   @Override
   public String getHash() {
      return hash;
   }
   
}
