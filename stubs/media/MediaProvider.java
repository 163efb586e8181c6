// Stand-in for Android's media provider (content://media/...), which Robolectric does not have:
// one audio table in an in-memory SQLite database, with what a recorder and the media scanner add.
package media;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.MediaStore.Audio;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.net.URLConnection;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

public class MediaProvider extends ContentProvider {
    private SQLiteOpenHelper mHelper;

    /** Registers the stand-in for the authority "media". */
    public static void register() {
        Robolectric.setupContentProvider(MediaProvider.class, "media");
    }

    /**
     * Adds the audio file as a recording, and tells ShadowMediaPlayer, the stand-in for the
     * device's player, its duration. Returns the recording's content URI.
     */
    public static Uri addRecording(File file) throws Exception {
        long duration;
        try (AudioInputStream in = AudioSystem.getAudioInputStream(file)) {
            duration = (long) (in.getFrameLength() * 1000 / in.getFormat().getFrameRate());
        }
        String name = file.getName();
        ContentValues values = new ContentValues();
        values.put(Audio.Media.TITLE, name.replaceFirst("\\.[^.]*$", ""));
        values.put(Audio.Media.DATA, file.getPath());
        values.put(Audio.Media.DURATION, duration);
        values.put(Audio.Media.DATE_ADDED, file.lastModified() / 1000);
        values.put(Audio.Media.DATE_MODIFIED, file.lastModified() / 1000);
        values.put(Audio.Media.MIME_TYPE, URLConnection.guessContentTypeFromName(name));
        values.put("is_music", -1);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()),
                new ShadowMediaPlayer.MediaInfo((int) duration, 0));
        return RuntimeEnvironment.getApplication().getContentResolver()
                .insert(Audio.Media.EXTERNAL_CONTENT_URI, values);
    }

    @Override
    public boolean onCreate() {
        mHelper = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT,"
                        + " date_added INTEGER, _data TEXT, duration INTEGER,"
                        + " date_modified INTEGER, mime_type TEXT, is_music INTEGER)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        // The URI is ignored, so an item URI reads every row unless the selection narrows it,
        // unlike Android's media provider.
        Cursor cursor = mHelper.getReadableDatabase().query("audio", projection, selection,
                selectionArgs, null, null, sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = mHelper.getWritableDatabase().insert("audio", null, values);
        getContext().getContentResolver().notifyChange(uri, null);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // The id in the URI is ignored here too: a null selection deletes every row, where
        // Android's provider deletes only the addressed item.
        int count = mHelper.getWritableDatabase().delete("audio", selection, selectionArgs);
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Changes nothing and returns 0, where Android's provider applies the update.
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
