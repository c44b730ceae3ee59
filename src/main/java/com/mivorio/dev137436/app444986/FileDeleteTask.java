package com.mivorio.dev137436.app444986;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the file at the given path in the background and tells the listener whether it was deleted
 */
final class FileDeleteTask extends AsyncTask<String, Void, Boolean>
{
    interface DeleteListener
    {
        void onDeleted(boolean deleted);
    }

    private final DeleteListener listener;

    FileDeleteTask(DeleteListener listener)
    {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths)
    {
        // Only the first path is used. delete() returns false if the file is missing or is a
        // non-empty directory.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean deleted)
    {
        // Runs on the main thread after the deletion.
        listener.onDeleted(deleted);
    }
}
