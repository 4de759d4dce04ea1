/*
 * Runs playlist work on a background worker as an IntentService. LOAD, EXPAND and SAVE intents are
 * handled one after another on that worker. A CANCEL intent is caught earlier, in onStartCommand
 * on the main thread, so it can flag the job that is running. Results go into a static
 * currentPlaylist shared by the service and its callers. Each step's progress is written to a
 * private SharedPreferences entry, so the static helpers can read it from any context. Outcomes
 * are reported as broadcasts whose extras are keyed under EXTRA_PREFIX, and an EXPAND or SAVE
 * works on whatever playlist is current at that moment.
 */
package com.brirovan.allbirdsoundsready;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio251330_PlaylistManager extends IntentService {

    /**
     * Every extra this service reads or writes is keyed with this prefix, so senders and receivers
     * must build keys the same way, for example EXTRA_PREFIX + "FILENAME".
     */
    private static final String EXTRA_PREFIX = "com.brirovan.allbirdsoundsready.PlaylistManager.extra.";

    /**
     * Static so it outlives the service instance, which stops once its queue is empty; LOAD and
     * EXPAND replace it only on success, and SAVE reads it.
     */
    private static Playlist currentPlaylist;

    /**
     * Written by onStartCommand on the main thread and read by onHandleIntent on the worker
     * thread, hence volatile; nothing here resets it, so once set it applies to every later intent
     * this instance handles.
     */
    private volatile boolean cancelled;
    /**
     * Kept in fields rather than locals so onStartCommand and onDestroy can reach the job in
     * progress and mark it cancelled.
     */
    private volatile Playlist.PlaylistExpander expander;

    private volatile Playlist.PlaylistLoader loader;
    /**
     * Mirrors the last value passed to setStatus; broadcastError and the not-loaded broadcast send
     * it so receivers learn why a step ended.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio251330_PlaylistManager()
    {
        super("Audio251330_PlaylistManager");
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    /**
     * Returns a Playlist only when the load is neither cancelled nor failed and the data is recent
     * enough; otherwise it returns null and may leave STALE, NOT_FOUND or ERROR_LOADING for the
     * caller to broadcast. A staleDelta of zero or less turns the age check off.
     */
    private Playlist loadPlaylist(String filename, long staleDelta)
    {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if(loader != null)
        {
            try
            {
                // The clock is read before loading, so the age is measured from when the load
                // began.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                // A cancelled or failed load yields null without touching the status;
                // onHandleIntent then decides what to report.
                if(!loader.isCancelled() && loader.state != Playlist.PlaylistLoader.LoaderState.FAILED)
                {
                    // Example: with staleDelta 86400000 and a loader timestamp 90000000 ms before
                    // now, elapsed exceeds the limit and the result is STALE; a timestamp later
                    // than now makes elapsed negative, which is also treated as stale.
                    long elapsed = now - loader.timestamp;
                    if(staleDelta > 0 && (elapsed < 0 || elapsed > staleDelta))
                        setStatus(PlaylistStatus.STALE);
                    else
                    {
                        playlist = new Playlist(loader, this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            }
            catch(FileNotFoundException e)
            {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch(IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Returns UNKNOWN until setStatus has stored a value; the stored string must be an enum name,
     * because valueOf throws IllegalArgumentException for anything else.
     */
    static PlaylistStatus getStatus(ContextWrapper context)
    {
        PlaylistStatus currentStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("com.brirovan.allbirdsoundsready.Audio251330.PlaylistManager", MODE_PRIVATE);
        if(prefs != null && prefs.contains("STATUS"))
            currentStatus = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        return currentStatus;
    }

    /**
     * Lets callers supply the playlist that a later EXPAND or SAVE will use without running a LOAD
     * first.
     */
    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    /**
     * Writes the playlist through a loader that wraps it into the app's private file storage;
     * openFileOutput with MODE_PRIVATE replaces any file of the same name. It finishes with
     * PLAYLIST_SAVED carrying the filename, or an ERROR broadcast with status ERROR_SAVING. A null
     * playlist or a null or empty filename counts as an error without touching storage.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        int errors = 0;
        if(playlist == null || filename == null || "".equals(filename))
            ++errors;
        else
        {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if(loader == null)
                return;
            try
            {
                // Tracking the loader state lets onDestroy see the write; onDestroy leaves the
                // loader alone while the status is SAVING, so a write in progress is not marked
                // cancelled.
                loader.state = Playlist.PlaylistLoader.LoaderState.RUNNING;
                DataOutputStream stream = null;
                try
                {
                    stream = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, MODE_PRIVATE)));
                    loader.write(stream);
                    loader.state = Playlist.PlaylistLoader.LoaderState.DONE;
                }
                catch(IOException e)
                {
                    // Marking FAILED before rethrowing records why the loader stopped, and the
                    // outer catch still counts the error.
                    loader.state = Playlist.PlaylistLoader.LoaderState.FAILED;
                    throw e;
                }
                finally
                {
                    // The nested finally runs close even when flush throws; an IOException from
                    // either one reaches the outer catch and counts as an error.
                    if(stream != null)
                    {
                        try
                        {
                            stream.flush();
                        }
                        finally
                        {
                            stream.close();
                        }
                    }
                }
            }
            catch(IOException e)
            {
                e.printStackTrace();
                ++errors;
            }
        }
        if(errors > 0)
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
        else
        {
            setStatus(PlaylistStatus.SAVED);
            Intent intent = new Intent();
            intent.setAction("com.brirovan.allbirdsoundsready.Audio251330.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_PREFIX + "FILENAME", filename);
            sendBroadcast(intent);
        }
    }

    /**
     * commit writes synchronously, so a static getStatus call from another component sees the new
     * value as soon as this returns.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences("com.brirovan.allbirdsoundsready.Audio251330.PlaylistManager", MODE_PRIVATE);
        if(prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null)
            {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends the current status name, so callers must call setStatus first; the filename and
     * playlist id are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction("com.brirovan.allbirdsoundsready.Audio251330.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_PREFIX + "STATUS", status.name());
        if(filename != null)
            intent.putExtra(EXTRA_PREFIX + "FILENAME", filename);
        if(playlistId != null)
            intent.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", playlistId);
        sendBroadcast(intent);
    }
    
    /**
     * Reads the persisted status, so the answer reflects the last step recorded, even after the
     * service has stopped.
     */
    static boolean isExpanding(ContextWrapper context)
    {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper context)
    {
        PlaylistStatus currentStatus = getStatus(context);
        return currentStatus == PlaylistStatus.LOADING ||
            currentStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context)
    {
        PlaylistStatus currentStatus = getStatus(context);
        return currentStatus == PlaylistStatus.SAVING ||
            currentStatus == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
    }

    /**
     * Runs when the queue is empty or after stopSelf from a CANCEL; a loader still pending or
     * running is marked cancelled unless a save is in progress, and a pending or running expander
     * is cancelled through its own method.
     */
    @Override
    public void onDestroy()
    {
        if(status != PlaylistStatus.SAVING &&
                loader != null && (loader.state == Playlist.PlaylistLoader.LoaderState.PENDING
                    || loader.state == Playlist.PlaylistLoader.LoaderState.RUNNING))
        {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if(expander != null && (expander.state == Playlist.PlaylistExpander.ExpanderState.PENDING
                || expander.state == Playlist.PlaylistExpander.ExpanderState.RUNNING))
            expander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if(intent != null)
        {
            int error = 0;
            Playlist playlist = null;
            String action = intent.getAction();
            if("com.brirovan.allbirdsoundsready.Audio251330.PlaylistManager.action.LOAD".equals(action))
            {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
                long staleDelta = intent.getLongExtra(EXTRA_PREFIX + "MAX_AGE_MILLISECS", 86400000L);        // 24 hrs
                if(filename == null || "".equals(filename))
                    ++error;
                else
                    playlist = loadPlaylist(filename, staleDelta);
                // Checks run in a fixed order: bad input first, then any cancel flag, then the
                // result. Example: a CANCEL arrives during a load, the loader is marked CANCELLED,
                // and CANCELLED_LOADING is reported rather than PLAYLIST_NOT_LOADED.
                if(error > 0)
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else if(cancelled || loader != null && loader.isCancelled() ||
                    expander != null && expander.isCancelled())
                {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }
                else if(playlist != null)
                {
                    if(playlist != null)
                    {
                        Intent finishedIntent = new Intent();
                        finishedIntent.setAction("com.brirovan.allbirdsoundsready.Audio251330.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        finishedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The shared playlist is replaced only on success, so a failed load leaves
                        // the earlier playlist usable.
                        currentPlaylist = playlist;
                        finishedIntent.putExtra(EXTRA_PREFIX + "FILENAME", filename);
                        sendBroadcast(finishedIntent);
                    }
                }
                else
                {
                    Intent notFoundIntent = new Intent();
                    notFoundIntent.setAction("com.brirovan.allbirdsoundsready.Audio251330.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    notFoundIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status extra, such as STALE or NOT_FOUND, lets receivers tell apart the
                    // reasons no playlist was produced.
                    notFoundIntent.putExtra(EXTRA_PREFIX + "STATUS", status.name());
                    notFoundIntent.putExtra(EXTRA_PREFIX + "FILENAME", filename);
                    sendBroadcast(notFoundIntent);
                }
            }
            else if("com.brirovan.allbirdsoundsready.Audio251330.PlaylistManager.action.EXPAND".equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);
                // EXPAND works on the current playlist; if none has been loaded or set, the step
                // ends with ERROR_EXPANDING.
                playlist = currentPlaylist;
                if(playlist == null)
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
                else
                {
                    // The id is captured before expansion so the cancel and error broadcasts below
                    // can still name the playlist after playlist becomes null.
                    String newPlaylistId = playlist.playlistId;
                    final int defaultRes = 0;
                    // Every id defaults to 0, which is never a valid resource, so getStringArray
                    // below throws Resources.NotFoundException unless all four extras are
                    // supplied.
                    int titlesResId = intent.getIntExtra(EXTRA_PREFIX + "TITLES_RES_ID", defaultRes);
                    int descriptionsResId = intent.getIntExtra(EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", defaultRes);
                    int filesResId = intent.getIntExtra(EXTRA_PREFIX + "FILES_RES_ID", defaultRes);
                    int trackTypeResId = intent.getIntExtra(EXTRA_PREFIX + "TRACK_TYPES_RES_ID", defaultRes);
                    String filename = intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
                    // Example: an empty filename makes saveAfter false whatever the flag says; a
                    // null filename passes this test, and savePlaylist then rejects it with
                    // ERROR_SAVING.
                    boolean saveAfter = !"".equals(filename) &&
                        intent.getBooleanExtra(EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", false);
                    if(cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.playlistId);
                        playlist = null;
                        // A finished expander that the cancel also marked would report it twice.
                        expander = null;
                    }
                    else if(playlist != null)
                    {
                        Resources resources = getResources();
                        if(resources != null)
                        {
                            // The expander is seeded with the playlist's id and name, then given
                            // its other fields, then expanded from the four arrays in a fixed
                            // order: file names, titles, descriptions, track types.
                            expander = new Playlist.PlaylistExpander(playlist.playlistId, playlist.name);
                            if(expander != null)
                            {
                                String [] fileTitles = resources.getStringArray(titlesResId);
                                String [] fileNames = resources.getStringArray(filesResId);
                                String [] descriptions = resources.getStringArray(descriptionsResId);
                                String [] trackTypes = resources.getStringArray(trackTypeResId);
                                expander.fileName = playlist.fileName;
                                expander.title = playlist.title;
                                expander.folder = playlist.folder;
                                expander.description = playlist.description;
                                playlist = expander.expand(fileNames, fileTitles, descriptions, trackTypes).build();
                            }
                            else
                                playlist = null;
                        }
                        else
                            playlist = null;
                    }
                    else
                        playlist = null;
                    // A cancel that arrives while expanding is detected through the expander and
                    // reported with the captured id; no save follows.
                    if(expander != null && expander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, newPlaylistId);
                    }
                    else if(playlist != null)
                    {
                        setStatus(PlaylistStatus.EXPANDED);
                        if(playlist != null)
                        {
                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction("com.brirovan.allbirdsoundsready.Audio251330.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            expandedIntent.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", playlist.playlistId);
                            sendBroadcast(expandedIntent);
                        }
                        // The save runs only after the EXPANDED broadcast, and savePlaylist sends
                        // its own saved or error broadcast.
                        if(saveAfter)
                            savePlaylist(playlist, filename);
                    }
                    else if(!cancelled)
                    {
                        // Reached only when the cancelled flag is clear; after an early cancel the
                        // expander is null and playlist is null, so this skip avoids reporting the
                        // same cancel twice.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, newPlaylistId);
                    }
                }
            }
            else if("com.brirovan.allbirdsoundsready.Audio251330.PlaylistManager.action.SAVE".equals(action))
            {
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
                // If currentPlaylist is null, savePlaylist ends with ERROR_SAVING and sends an
                // error broadcast.
                savePlaylist(currentPlaylist, filename);
            }
            else if("com.brirovan.allbirdsoundsready.Audio251330.PlaylistManager.action.CANCEL".equals(action))
            {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so a CANCEL can flag the job the worker
     * is running right now. The CANCEL intent is still passed to super and reaches onHandleIntent,
     * where it does nothing. stopSelf asks the service to stop, which leads to onDestroy
     * cancelling whatever is still pending.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if(intent != null && "com.brirovan.allbirdsoundsready.Audio251330.PlaylistManager.action.CANCEL".equals(intent.getAction()))
        {
            cancelled = true;
            if(loader != null)
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            if(expander != null)
                expander.cancel();
            stopSelf();
        }
        return super.onStartCommand(intent,flags,startId);
    }
}
