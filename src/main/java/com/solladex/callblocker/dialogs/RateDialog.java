/*
 * Asks the user to rate the app after enough use. recordLaunch, meant to run once per launch,
 * counts launches and stores the first launch time in the "apprater" preferences, opening the
 * dialog once both thresholds are met. The dialog's buttons write to the same editor, either to
 * stop further prompts or to restart the count.
 */
package com.solladex.callblocker.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.Toast;

import com.solladex.callblocker.R;

public class RateDialog {

    /**
     * Created lazily by getInstance; apart from this field the class holds no state, so the
     * instance only gives callers a shared entry point.
     */
    private static RateDialog instance = null;

    public static RateDialog getInstance() {
        if (instance == null) {
            instance = new RateDialog();
        }
        return instance;
    }

    private void showRateDialog(final Context context,
                                final SharedPreferences.Editor editor

    ) {

        final String packageName = context.getPackageName();
        final Dialog dialog = new Dialog(context);
        // requestWindowFeature has to run before setContentView, and the left icon can be set only
        // after that feature is requested.
        dialog.requestWindowFeature(Window.FEATURE_LEFT_ICON);
        dialog.setContentView(R.layout.rate_layout);
        dialog.setTitle(context.getString(context.getApplicationInfo().labelRes));
        dialog.setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, context.getApplicationInfo().icon);

        final ImageButton buttonSad = (ImageButton) dialog.findViewById(R.id.button_sad);

        buttonSad.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sends feedback instead of a store rating, then sets dontshowagain so
                // recordLaunch returns early on later launches.
                DialogHelper.sendFeedbackEmail(context);
                if (editor != null) {
                    editor.putBoolean("dontshowagain", true);
                    editor.commit();
                }
                dialog.dismiss();
            }
        });

        final ImageButton buttonHappy = (ImageButton) dialog.findViewById(R.id.button_happy);

        buttonHappy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the store page for this package through a market: URI; the prompt is then
                // turned off like the other final choices.
                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
                if (editor != null) {
                    editor.putBoolean("dontshowagain", true);
                    editor.commit();
                }
                dialog.dismiss();
                Toast.makeText(context, context.getResources().getString(R.string.rate_question), Toast.LENGTH_LONG).show();
            }
        });

        final Button buttonLater = (Button) dialog.findViewById(R.id.button_later);

        buttonLater.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (editor != null) {
                    // Resetting the count to zero means seven more launches before the dialog can
                    // reappear; the first launch time stays, so the one-day wait is already met.
                    editor.putLong("launch_count", 0);
                    editor.commit();
                }
                dialog.dismiss();
            }
        });

        final Button buttonNever = (Button) dialog.findViewById(R.id.button_never);
        buttonNever.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (editor != null) {
                    editor.putBoolean("dontshowagain", true);
                    editor.commit();
                }
                dialog.dismiss();
            }
        });

        dialog.show();
    }


    public void recordLaunch(final Context context) {
        final SharedPreferences prefs = context.getSharedPreferences("apprater", 0);
        // Once any button has set dontshowagain, the count is no longer increased.
        if (prefs.getBoolean("dontshowagain", false)) {
            return;
        }
        final SharedPreferences.Editor editor = prefs.edit();
        long launch_count = prefs.getLong("launch_count", 0);
        launch_count++;
        editor.putLong("launch_count", launch_count);
        Long date_firstlaunch = prefs.getLong("date_firstlaunch", 0);
        // Zero means no first launch time is stored yet, so this launch becomes the first.
        if (date_firstlaunch == 0) {
            date_firstlaunch = System.currentTimeMillis();
            editor.putLong("date_firstlaunch", date_firstlaunch);
        }
        // The dialog shows only from the seventh launch on, once one day (86,400,000 ms) has passed
        // since the first launch. A seventh launch five hours after the first does not show it;
        // one two days later does.
        if (launch_count >= 7) {
            if (System.currentTimeMillis() >= date_firstlaunch +
                    1 * 24 * 60 * 60 * 1000) {
                showRateDialog(context, editor);
            }
        }
        // The count is saved even when the dialog opens; dialog.show does not wait for a button,
        // so the button handlers commit their own changes later through the same editor.
        editor.apply();
    }
}
