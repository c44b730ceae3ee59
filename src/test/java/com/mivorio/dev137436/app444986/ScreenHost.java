package com.mivorio.dev137436.app444986;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.os.Looper;
import android.os.Parcel;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

/**
 * Runs a screen under Robolectric as a device would, for the tests and the start runner: the app's
 * long-running services are created once and bound to whoever binds them, the services the screen
 * starts are run (an IntentService to the end of its intent), AsyncTasks run when executed, and
 * MediaPlayer knows every source as a three-minute track.
 */
final class ScreenHost
{
    /**
     * Prefix of the app's action names
     */
    private static final String P = "com.mivorio.dev137436.app444986.";

    final Application app = RuntimeEnvironment.getApplication();

    private final Map<String, Service> services = new HashMap<String, Service>();

    /** Robolectric lists a bind among the started services: these intents are binds */
    private final List<Intent.FilterComparison> binds = new ArrayList<Intent.FilterComparison>();

    /**
     * Counts start commands across all services; the first one gets 1
     */
    private int startId;

    ScreenHost()
    {
        // AsyncTasks run inline on the executing thread, so their results are there before the
        // next settle
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Every source is 180000 ms (three minutes) long and takes 100 ms to prepare
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(180000, 100));
        // AudioService is bound with its START action intent, so later binds must use an equal
        // intent
        bindable(new Intent(P + "audio.action.START", null, app, AudioService.class), AudioService.class);
        bindable(new Intent(app, AudioCacheService.class), AudioCacheService.class);
    }

    /**
     * Creates the service and hands its binder to whoever binds it with an intent like this one
     */
    void bindable(Intent intent, Class<? extends Service> type)
    {
        // Created once here; later starts of this class go to this same instance in run
        final Service service = Robolectric.buildService(type, intent).create().get();
        services.put(type.getName(), service);
        binds.add(new Intent.FilterComparison(intent));
        // Robolectric returns this binder to any bindService with an equal intent
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, type),
                service.onBind(intent));
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type)
    {
        return (T) services.get(type.getName());
    }

    <T extends Activity> ActivityController<T> start(Class<T> screen)
    {
        final ActivityController<T> controller = Robolectric.buildActivity(screen).setup();
        settle();
        return controller;
    }

    /**
     * Lets the main thread and the started services run until nothing is left to do
     */
    void settle()
    {
        shadowOf(Looper.getMainLooper()).idle();
        Intent started;
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            // A bind is skipped, so a bound service is not started again; services that run may
            // start others, and the loop takes those too
            if (binds.contains(new Intent.FilterComparison(started))) continue;
            run(started);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Settles, lets the given time pass on the main thread, then settles again
     */
    void wait(Duration time)
    {
        settle();
        // Moves the main looper's clock, running delayed tasks that fall due within the time
        shadowOf(Looper.getMainLooper()).idleFor(time);
        settle();
    }

    /** Long-presses the row and chooses Track info from its context menu; gives the dialog's content */
    View trackInfo(Activity radio, int position)
    {
        // Item 0 of the row's context menu is Track info
        row(radio, position).performLongClick();
        settle();
        final Dialog menu = ShadowDialog.getLatestDialog();
        shadowOf((android.app.AlertDialog) menu).clickOnItem(0);
        settle();
        final Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        final View content = dialog.findViewById(R.id.scrollview);
        // Robolectric prepares a managed dialog only when it creates it: remove it so the next one is prepared
        radio.removeDialog(2);
        return content;
    }

    /** The source MediaMetadataRetriever reads the asset from: give it tags with addMetadata */
    static DataSource assetSource(Activity screen, String path) throws IOException
    {
        // Descriptors are named by their start offset, so the retriever's source for an asset is
        // "asset@" plus that offset; two assets at one offset would share tags
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // Opened only to learn the offset, then closed
        final AssetFileDescriptor asset = screen.getAssets().openFd(path);
        asset.close();
        return DataSource.toDataSource("asset@" + asset.getStartOffset());
    }

    static View row(Activity radio, int position)
    {
        return ((RecyclerView) radio.findViewById(R.id.recycler)).getLayoutManager().findViewByPosition(position);
    }

    static List<String> rows(Activity radio)
    {
        final RecyclerView list = (RecyclerView) radio.findViewById(R.id.recycler);
        final List<String> titles = new ArrayList<String>();
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(text(list.getChildAt(i), R.id.row_title));
        }
        return titles;
    }

    static String text(Object parent, int id)
    {
        final View view = parent instanceof View ? ((View) parent).findViewById(id)
                : ((Activity) parent).findViewById(id);
        // Throws ClassCastException when the id is not a TextView
        return ((TextView) view).getText().toString();
    }

    @SuppressWarnings("unchecked")
    private void run(Intent started)
    {
        // The system hands a service a parcelled copy of the intent
        final Parcel parcel = Parcel.obtain();
        started.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        final Intent intent = Intent.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        // Keyed by class name: services made by bindable get the start command directly
        final Service service = services.get(intent.getComponent().getClassName());
        if (service != null) {
            // Extras carrying app classes, such as an AudioItem, need the service's class loader
            // to unparcel
            intent.setExtrasClassLoader(service.getClassLoader());
            service.onStartCommand(intent, 0, ++startId);
            return;
        }
        final Class<? extends Service> type;
        try {
            type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        intent.setExtrasClassLoader(type.getClassLoader());
        // An IntentService is created, handles this one intent and is destroyed; any other service
        // is built anew for each start and left running
        if (IntentService.class.isAssignableFrom(type)) {
            Robolectric.buildIntentService((Class<? extends IntentService>) type, intent).create().handleIntent()
                    .destroy();
        } else {
            Robolectric.buildService(type, intent).create().startCommand(0, ++startId);
        }
    }
}
