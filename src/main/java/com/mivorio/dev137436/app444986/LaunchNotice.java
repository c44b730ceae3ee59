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
        android.support.v7.app.c.a builder = new android.support.v7.app.c.a(context)
                .a(R.string.launch_notice_title)
                .b(Html.fromHtml(context.getString(R.string.launch_notice_text)));

        builder.a.o = false;
        builder.a.c = R.drawable.ic_launcher_icon;
        builder.a(new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected Void doInBackground(Void... params) {
                        PreferenceManager.getDefaultSharedPreferences(context).edit()
                                .putBoolean("launch_notice_shown", true)
                                .commit();
                        return null;
                    }
                }.execute();

                dialog.dismiss();
            }
        });

        android.support.v7.app.c dialog = builder.b();
        if (dialog != null) {
            // Ensure links are clickable
            TextView messageText = (TextView) dialog.findViewById(android.R.id.message);
            if (messageText != null) {
                String format = context.getString(R.string.failed_to_open_url);
                UrlToastMovementMethod.getInstance();
                messageText.setMovementMethod(UrlToastMovementMethod.getInstance(format));
            }
        }
    }
}
