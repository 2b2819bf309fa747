package com.pelvanor.filetransferapp.activities;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import com.pelvanor.filetransferapp.R;
import com.pelvanor.filetransferapp.screens.ContainerScreen;
import com.pelvanor.filetransferapp.screens.StartScreen;
import com.pelvanor.filetransferapp.transfer.FileItem;
import com.pelvanor.filetransferapp.transfer.TransferItem;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

/**
 * The main activity that hosts the app's screens
 */
public class MainActivity extends NavigationActivity {

    /**
     * Returns whether the file lies within the application's private data directory
     *
     * @param file The file to check
     * @return true if the file is inside the private data directory or its location cannot be determined
     */
    private boolean isInPrivateDataDir(File file) {
        // Canonical paths resolve ".." and symbolic links, so a path that only reaches the private
        // data directory through them is still caught.
        try {
            final String dataDir = new File(getApplicationInfo().dataDir).getCanonicalPath();
            final String path = file.getCanonicalPath();
            // The separator suffix keeps a sibling such as "/data/app2" from matching a data
            // directory of "/data/app".
            return path.equals(dataDir) || path.startsWith(dataDir + File.separator);
        } catch (IOException e) {
            // A file whose location cannot be resolved is treated as private, so resolveUris
            // leaves it out.
            return true;
        }
    }

    /**
     * Converts Uri instances to instances of TransferItem.
     * <p>Uri instances that resolve to an existing file are converted to instances of FileItem.</p>
     *
     * @param uris The Uri instances to convert
     * @return The list of instances of TransferItem
     */
    private List<TransferItem> resolveUris(Collection<Uri> uris) {
        // Only "file" and "content" Uris can yield a path; any other scheme, or a null Uri, is
        // dropped. The result may be empty.
        final ContentResolver resolver = getContentResolver();

        final List<TransferItem> transferUris = new LinkedList<>();
        for (final Uri uri : uris) {
            String path = null;
            final String scheme = uri != null ? uri.getScheme() : null;
            if ("file".equals(scheme)) { // Uri is of file scheme, so it represents the absolute file path
                path = uri.getPath();
            } else if ("content".equals(scheme)) {
                // Ask the content provider for the file path in the '_data' column
                Cursor cursor = resolver.query(uri, // The Uri instance
                        new String[]{ "_data" }, // The result columns needed
                        null, null, null);       // No filters
                if (cursor != null) {
                    // Only the first row is read; if the provider returns no rows or no '_data'
                    // column, the path stays null and the Uri is skipped.
                    if (cursor.getColumnIndex("_data") >= 0 && cursor.getCount() > 0 && cursor.moveToFirst()) {
                        path = cursor.getString(cursor.getColumnIndex("_data"));
                    }
                    // The cursor is closed only after the path string has been copied out of it.
                    cursor.close();
                }
            }
            if (path != null) {
                final File file = new File(path);
                // Missing files and files inside the app's private data directory are dropped
                // without notice.
                if (file.exists() && !isInPrivateDataDir(file)) {
                    // The path points to an existing file, so add the corresponding FileItem to the list
                    transferUris.add(new FileItem(file));
                }
            }
        }
        return transferUris;
    }

    /**
     * Returns whether the action is one of {@link android.content.Intent#ACTION_SEND} or {@link android.content.Intent#ACTION_SEND_MULTIPLE}
     * @param action The action
     * @return true if action is one of SEND actions
     */
    private boolean isSendAction(String action) {
        return Intent.ACTION_SEND.equals(action) || Intent.ACTION_SEND_MULTIPLE.equals(action);
    }

    /**
     * Extracts the stream Uri instances from an Intent and converts them to instances of TransferItem.
     *
     * @param intent The intent to extract the stream Uri instances from
     * @return A list of TransferItem instances obtained by conversion from the stream Uri instances of the intent
     */
    private List<TransferItem> extractStreamUris(Intent intent){
        ArrayList<Uri> listUris;
        if(Intent.ACTION_SEND.equals(intent.getAction())){
            listUris=new ArrayList<>(1);
            // ACTION_SEND carries a single stream Uri, so it is wrapped in a one-element list for
            // resolveUris.
            listUris.add((Uri) intent.getParcelableExtra(Intent.EXTRA_STREAM));}
        else{
            // ACTION_SEND_MULTIPLE carries a list of stream Uris under the same extra key; without
            // it, nothing is shared.
            listUris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
            if (listUris == null) listUris = new ArrayList<>();
        }
        return resolveUris(listUris);
    }


    @Override
    protected void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        final Intent intent = getIntent();
        final boolean sendAction = isSendAction(intent.getAction());
        // Only on first creation, not when the state is being restored
        if (savedState == null) {
            if (sendAction) {
                pushScreen(ContainerScreen.class, new Collection[]{extractStreamUris(intent)});
            }
            else {
                pushScreen(StartScreen.class);
            }
        }
        // The animations are set on every creation, including after state restoration, because
        // they are not part of the saved state.
        setDefaultTransitionAnims(R.anim.slide_from_left, R.anim.slide_to_right);
        setTransitionAnims(R.anim.slide_from_right, R.anim.slide_to_left);
    }

    /**
     * Receives the intent when items are sent to the application while the activity is running
     * and passes the sent items to the top screen
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (isSendAction(intent.getAction())) {
            // The new items go to whichever screen is currently on top.
            getCurrentScreen().onDataUpdated(new Collection[]{extractStreamUris(intent)});
        }
    }
}
