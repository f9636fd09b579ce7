/*
 * Host stand-in, on the test class path only: Robolectric has no media store and no document provider.
 * Registered under the media authority (and a document authority), it keeps rows in an in-memory SQLite
 * database, a table per URI path (a trailing number is the row's _id), and really applies the projection,
 * selection, sort order and delete that it is given (a row that another app owns asks for consent first). Its
 * "scan_file" call files a path as the media scanner does.
 */
package host;

import android.app.PendingIntent;
import android.app.RecoverableSecurityException;
import android.app.RemoteAction;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;

import java.util.Arrays;
import java.util.List;

public class MediaStoreProvider extends ContentProvider {
    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        return true;
    }

    private static boolean hasId(Uri uri) {
        return TextUtils.isDigitsOnly(uri.getLastPathSegment());
    }

    /**
     * Each URI path is its own table in this stub, so a row inserted under an images URI is not
     * seen through the files URI, unlike Android's media store, where images, video and audio are
     * views of one files table.
     */
    private String table(Uri uri) {
        List<String> path = uri.getPathSegments();
        String table = "\"" + TextUtils.join("/", path.subList(0, path.size() - (hasId(uri) ? 1 : 0))) + "\"";
        db.execSQL("CREATE TABLE IF NOT EXISTS " + table + " (_id INTEGER PRIMARY KEY, _data TEXT, _display_name TEXT,"
                + " _size INTEGER, date_modified INTEGER, date_added INTEGER, relative_path TEXT, owner_package_name TEXT)");
        return table;
    }

    private static String where(Uri uri, String selection) {
        if (!hasId(uri))
            return selection;
        return selection == null ? "_id = ?" : "(" + selection + ") AND _id = ?";
    }

    private static String[] args(Uri uri, String[] selectionArgs) {
        if (!hasId(uri))
            return selectionArgs;
        String[] args = selectionArgs == null ? new String[1] : Arrays.copyOf(selectionArgs, selectionArgs.length + 1);
        args[args.length - 1] = uri.getLastPathSegment();
        return args;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return ContentUris.withAppendedId(uri, db.insert(table(uri), null, values));
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return db.query(table(uri), projection, where(uri, selection), args(uri, selectionArgs), null, null, sortOrder);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return db.update(table(uri), values, where(uri, selection), args(uri, selectionArgs));
    }

    /**
     * Rows owned by another app are not deleted: as on Android 10, the caller is asked for the user's consent.
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        try (Cursor rows = query(uri, new String[]{"owner_package_name"}, selection, selectionArgs, null)) {
            while (rows.moveToNext()) {
                if (rows.getString(0) != null && !rows.getString(0).equals(getContext().getPackageName())) {
                    PendingIntent consent = PendingIntent.getActivity(getContext(), 0, new Intent(Intent.ACTION_DELETE, uri), PendingIntent.FLAG_IMMUTABLE);
                    throw new RecoverableSecurityException(new SecurityException(uri + " belongs to " + rows.getString(0)),
                            "Allow deleting this image?", new RemoteAction(Icon.createWithResource("android", android.R.drawable.ic_delete), "Allow", "Allow", consent));
                }
            }
        }
        return db.delete(table(uri), where(uri, selection), args(uri, selectionArgs));
    }

    /**
     * The media scanner's "scan_file": gives the URI of the path's row in the files table, filing it when new.
     */
    @Override
    public Bundle call(String method, String path, Bundle extras) {
        if (!"scan_file".equals(method))
            return null;
        Uri files = MediaStore.Files.getContentUri("external");
        Uri uri;
        try (Cursor row = query(files, new String[]{"_id"}, "_data = ?", new String[]{path}, null)) {
            if (row.moveToFirst()) {
                uri = ContentUris.withAppendedId(files, row.getLong(0));
            } else {
                // Only _data and _display_name are filed here, while Android's media scanner also
                // reads the file for its size, dates and type.
                ContentValues values = new ContentValues();
                values.put("_data", path);
                values.put("_display_name", Uri.parse(path).getLastPathSegment());
                uri = insert(files, values);
            }
        }
        Bundle out = new Bundle();
        out.putParcelable(Intent.EXTRA_STREAM, uri);
        return out;
    }

    @Override
    public String getType(Uri uri) {
        // This stub reports no MIME type for any URI, while Android's media provider returns the
        // type of the item or collection.
        return null;
    }
}
