package com.zenrevo.it.util;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Handler;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

/**
 * Each alert is built inside a Runnable posted to a new Handler, which needs a Looper on the
 * calling thread. Button results reach the caller as a broadcast with action ALERT_BUTTON_PRESSED.
 */
public class DialogUtil {

  //Intent action type
  public final static String ALERT_BUTTON_PRESSED = "alertButtonPressed";

  /**
   * Alert with callback notification
   * @param message    AlertDialog message
   * @param title      AlertDialog title
   * @param btnText    Button caption
   * @param context    Context
   * @param receiver   Broadcast receiver
   * @param resultIntent Result intent
   */
  public static synchronized void alert(String message, String title, String btnText, Context context, BroadcastReceiver receiver, Intent resultIntent) {
    Runnable runnable = new Runnable() {
      @Override
      public void run() {
        AlertDialog.Builder dialogBuilder = buildDialog(context);
        dialogBuilder.setMessage(message);
        dialogBuilder.setTitle(title);
        // Cancelling by back key or outside touch sends the same broadcast as the button, so the
        // receiver cannot tell them apart.
        dialogBuilder.setCancelable(true);
        dialogBuilder.setPositiveButton(btnText, new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int id) {
            dialog.dismiss();
            sendAlertResponse(context, receiver, resultIntent);
          }
        });
        dialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            dialog.dismiss();
            sendAlertResponse(context, receiver, resultIntent);
          }
        });
        showDialog(dialogBuilder);
      }
    };
    // synchronized covers only the posting; the dialog is built later, when the looper runs the
    // Runnable.
    new Handler().post(runnable);
  }

  /**
   * Alert with Android settings callback
   * @param message    AlertDialog message
   * @param title      AlertDialog title
   * @param btnText    Button caption
   * @param context    Context
   * @param receiver   Broadcast receiver
   * @param resultIntent Result intent
   */
  public static synchronized void alertWithOpenSettings(String message, String title, String btnText, Context context, BroadcastReceiver receiver, Intent resultIntent) {
    Runnable runnable = new Runnable() {
      @Override
      public void run() {
        AlertDialog.Builder dialogBuilder = buildDialog(context);
        dialogBuilder.setMessage(message);
        dialogBuilder.setTitle(title);
        dialogBuilder.setCancelable(true);
        dialogBuilder.setPositiveButton(btnText, new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int id) {
            dialog.dismiss();
            sendAlertResponse(context, receiver, resultIntent);
          }
        });
        // "open_wifi_settings" must exist among the app's string resources, or getLabel throws.
        dialogBuilder.setNeutralButton(ResourceUtil.getLabel(context, "open_wifi_settings"), new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int id) {
            dialog.dismiss();
            // Opening settings closes the dialog without notifying the receiver.
            context.startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
          }
        });
        dialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            dialog.dismiss();
            sendAlertResponse(context, receiver, resultIntent);
          }
        });
        //Show the dialog
        showDialog(dialogBuilder);
      }
    };
    new Handler().post(runnable);
  }

  /**
   * Alert with open URL callback
   * @param message    AlertDialog message
   * @param title      AlertDialog title
   * @param mainBtnText     Main button text
   * @param neutralBtnText  Optional button text
   * @param url        URL to open if neutralBtnText is clicked
   * @param context    Context
   * @param receiver   Broadcast receiver
   * @param resultIntent Result intent
   */
  public static synchronized void alertWithOpenURL(String message, String title, String mainBtnText, String neutralBtnText, String url, Context context, BroadcastReceiver receiver, Intent resultIntent) {
    Runnable runnable = new Runnable() {
      @Override
      public void run() {
        AlertDialog.Builder dialogBuilder = buildDialog(context);
        dialogBuilder.setMessage(message);
        dialogBuilder.setTitle(title);
        // Not cancelable, so back key and outside touches leave it open; only the two buttons
        // close it.
        dialogBuilder.setCancelable(false);
        dialogBuilder.setPositiveButton(mainBtnText, new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int id) {
            dialog.dismiss();
            sendAlertResponse(context, receiver, resultIntent);
          }
        });
        dialogBuilder.setNeutralButton(neutralBtnText, new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int id) {
            dialog.dismiss();
            // The receiver is notified before the URL is opened.
            sendAlertResponse(context, receiver, resultIntent);
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            context.startActivity(intent);
          }
        });
        dialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            dialog.dismiss();
            sendAlertResponse(context, receiver, resultIntent);
          }
        });
        //Show the dialog
        showDialog(dialogBuilder);
      }
    };
    new Handler().post(runnable);
  }

  /**
   * Send callback notification
   * @param context  Context
   * @param receiver Broadcast receiver
   * @param intent   Intent
   */
  private static void sendAlertResponse(Context context, BroadcastReceiver receiver, Intent intent) {
    if(receiver != null) {
      // Build an intent filter and registers it to the application context
      IntentFilter alertFilter = new IntentFilter();
      alertFilter.addAction(ALERT_BUTTON_PRESSED);
      // Registered on the application context just before each broadcast. Not exported, so only
      // broadcasts from this app reach it. This class never unregisters it.
      context.getApplicationContext().registerReceiver(receiver, alertFilter, Context.RECEIVER_NOT_EXPORTED);

      // Build an intent to signal that the "ok" button has been pressed and sends it to the application context
      //If any result intent has been provided use it as intent confirmation, an empty intent will be used else
      if(intent != null){
        // A supplied intent is changed in place: its action is overwritten, and its extras are
        // kept.
        intent.setAction(ALERT_BUTTON_PRESSED);
      } else {
        intent = new Intent(ALERT_BUTTON_PRESSED);
      }
      // Limiting delivery to this package matches the not-exported registration.
      intent.setPackage(context.getApplicationContext().getPackageName());
      context.getApplicationContext().sendBroadcast(intent);
    }
  }

  /**
   * Create a new AlertDialog builder instance
   * @param context Context
   * @return Returns the AlertDialog builder instance
   */
  private static AlertDialog.Builder buildDialog(Context context) {
    return new AlertDialog.Builder(context, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
  }

  /**
   * Show the dialog and set its message text direction according to the locale
   * @param dialogBuilder An instance of an AlertDialog builder
   */
  private static void showDialog(AlertDialog.Builder dialogBuilder) {
    //Show the dialog
    AlertDialog dialog = dialogBuilder.show();
    //Change the text direction
    TextView textView = dialog.findViewById(android.R.id.message);
    // Set after show(), once the message view is present in the shown dialog.
    textView.setTextDirection(View.TEXT_DIRECTION_LOCALE);
  }

}
