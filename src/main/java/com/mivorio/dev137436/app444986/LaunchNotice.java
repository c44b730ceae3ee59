/*
 * Shows a non-cancelable dialog whose message is HTML from resources. Only the OK button closes
 * it, and pressing OK stores "launch_notice_shown" as true on a background thread. Links in the
 * message become tappable, and if no app can open a link a toast shows the URL inside the
 * failed_to_open_url format.
 */
package com.mivorio.dev137436.app444986;

import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.text.Html;
import android.widget.TextView;

/**
 * Show the launch notice
 */
public final class LaunchNotice
{
    public static void show(final Context context)
    {
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(context)
                .setTitle(R.string.launch_notice_title)
                .setMessage(Html.fromHtml(context.getString(R.string.launch_notice_text)));

        // Back and outside taps don't dismiss the dialog, so the preference is written only
        // through the OK button.
        builder.setCancelable(false);
        builder.setIcon(R.drawable.ic_launcher_icon);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected Void doInBackground(Void... params) {
                        // commit() blocks, which is why it runs in doInBackground. The dialog is
                        // dismissed without waiting for the write.
                        PreferenceManager.getDefaultSharedPreferences(context).edit()
                                .putBoolean("launch_notice_shown", true)
                                .commit();
                        return null;
                    }
                }.execute();

                dialog.dismiss();
            }
        });

        androidx.appcompat.app.AlertDialog dialog = builder.show();
        // The message view only exists after show(), so the movement method is set on the shown
        // dialog.
        if (dialog != null) {
            // Ensure links are clickable
            TextView messageText = (TextView) dialog.findViewById(android.R.id.message);
            if (messageText != null) {
                String format = context.getString(R.string.failed_to_open_url);
                // The no-argument call creates the singleton the first time it is made. Without
                // it, the next call could return null and leave the links inert.
                UrlToastMovementMethod.getInstance();
                messageText.setMovementMethod(UrlToastMovementMethod.getInstance(format));
            }
        }
    }
}
