/*
 * Lists the device's audio from MediaStore as songs, albums, artists, genres or playlists, lets
 * the user drill from a category list into its songs, and starts playback. The arguments set the
 * static folder, folderId and path. onActivityCreated reads them and calls loadList, which picks
 * one of five Runnables and runs it on a fresh HandlerThread. Each Runnable fills the static items
 * list (and songJson for song rows) and sends a Bundle whose "result" is "list", "folder" or
 * "empty"; the worker handler passes it to the main-thread handler, which calls showResult to bind
 * the ListView. Folder clicks open a new instance of this fragment with the chosen id, song clicks
 * open playback through the activity, and handleBack steps up one level.
 */
package air.net.mediayou.AirMusicControlApp;

import android.app.job.JobScheduler;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements BackNavigable so the host can send the back key to handleBack. Most list state is
 * static, so every instance shares it: a new instance made by onFolderClick or handleBack replaces
 * folder, folderId, path, items and songJson in onCreate and onActivityCreated.
 */
public class LocalMusicFragment extends Fragment implements BackNavigable {

    // UI 元件
    private LinearLayout loadingLayout;
    private TextView emptyView;
    private ListView listView;

    // 狀態資料
    private static String folder, path, folderId;
    /**
     * Rows bound to the ListView. Each map has "id" and "data", and song rows also have "info"
     * (artist). The click handlers read it by position, so it must keep the same order as the
     * adapter; onCreate replaces it with an empty list.
     */
    static ArrayList<HashMap<String, Object>> items;
    /**
     * Ids already added during one category-level query, used to skip duplicates. The album,
     * artist, genre and playlist loaders all reuse it for their own kind of id, and each one
     * starts with a fresh list.
     */
    private static ArrayList<String> albumIds;
    /**
     * Id and title pairs of the listed songs, in list order; onSongClick publishes it as
     * app2.AppSettings.searchResults.
     */
    private static JSONArray songJson;
    private static androidx.appcompat.app.ActionBar actionBar;
    /**
     * Pending transaction begun in onActivityCreated or handleBack. onFolderClick commits it once
     * and sets it to null, so later folder clicks return without navigating until a new
     * transaction is begun.
     */
    private static FragmentTransaction fragmentManager;
    /**
     * Cleared in onActivityCreated. handleBack sets it once it has shown the category screen, so
     * the next back press at that level calls goHome instead.
     */
    private boolean atRoot; // 是否位於根目錄狀態

    // 音檔來源
    ContentResolver resolver;
    /**
     * Scratch map that each loader reassigns for every row it adds.
     */
    HashMap<String, Object> currentItem;

    // 媒體欄位名稱
    String idColumn = MediaStore.Audio.Media._ID;
    String nameColumn = MediaStore.Audio.Media.DISPLAY_NAME;     // 音檔名稱
    String artistColumn = MediaStore.Audio.Media.ARTIST;         // 演出者
    String sizeColumn = MediaStore.Audio.Media.SIZE;             // 音檔大小
    String durationColumn = MediaStore.Audio.Media.DURATION;     // 音檔長度
    String mimeColumn = MediaStore.Audio.Media.MIME_TYPE;        // 音檔類別
    /**
     * Starts as the audio media table. getGenre and getList overwrite this instance field with the
     * genres or playlists table, so any later query through it on the same instance targets that
     * table.
     */
    Uri contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;

    // Activity 與 Thread
    private LocalListActivity activity;
    private Handler ui_Handle, work_Handle;

    // 取得音檔清單的執行緒
    private final Runnable getSong = new Runnable() {

        @Override
        public void run() {

            // Starts as "empty" and becomes "list" only after a full pass keeps at least one row,
            // so a failed or empty query shows the empty view.
            Bundle bundle = new Bundle();
            bundle.putString("result", "empty");

            try {

                // The same six columns are read for every row; getColumnIndexOrThrow below fails
                // if any column is absent.
                String[] projection = {
                        idColumn, nameColumn, artistColumn, mimeColumn, durationColumn, sizeColumn
                };

                // 設定查詢參數
                String selection = "(" + mimeColumn + "=?" + " or " + mimeColumn + "=?" + " or " + mimeColumn + "=?" + " or " + mimeColumn + "=?" + " or "
                        + mimeColumn + "=?" + " or " + mimeColumn + "=?" + " or " + mimeColumn + "=?" + " or " + mimeColumn + "=?" + " or " + mimeColumn + "=?" + ")"
                        + " and " + sizeColumn + " > 0";

                // Nine MIME types fill the nine placeholders, and folderId is a tenth argument for
                // the ALBUM_ID or ARTIST_ID placeholder added below. For example, folder "Album"
                // with folderId "12" adds " and album_id=?", and the last argument is "12".
                String[] selectionArgs = {"audio/aac", "audio/flac", "audio/m4a", "audio/mpeg", "audio/mp4",
                        "audio/wav", "audio/x-wav", "audio/x-ms-wma", "audio/quicktime", folderId};

                switch (folder) {

                    case "Album":
                        selection += " and " + MediaStore.Audio.Media.ALBUM_ID + "=?";
                        break;
                    case "Artist":
                        selection += " and " + MediaStore.Audio.Media.ARTIST_ID + "=?";
                        break;
                    default:
                        // Any other folder adds no id placeholder, so the argument list drops
                        // folderId to keep the placeholder and argument counts equal, which the
                        // query needs.
                        selectionArgs = new String[]{"audio/aac", "audio/flac", "audio/m4a",
                                "audio/mpeg", "audio/mp4", "audio/wav", "audio/x-wav",
                                "audio/x-ms-wma", "audio/quicktime"};
                        break;
                }

                // Rows come back sorted by display name, and that becomes the list order.
                Cursor cursor = resolver.query(contentUri, projection, selection, selectionArgs
                        , nameColumn);

                if (cursor != null) {

                    // On an empty cursor moveToFirst returns false and the first read throws. The
                    // catch absorbs it, and the result stays "empty".
                    cursor.moveToFirst();

                    do {

                        String id = cursor.getString(cursor.getColumnIndexOrThrow(idColumn));
                        String data = cursor.getString(cursor.getColumnIndexOrThrow(nameColumn));
                        String info = cursor.getString(cursor.getColumnIndexOrThrow(artistColumn));
                        String mime = cursor.getString(cursor.getColumnIndexOrThrow(mimeColumn));
                        String duration = cursor.getString(cursor.getColumnIndexOrThrow(durationColumn));
                        int size = cursor.getInt(cursor.getColumnIndexOrThrow(sizeColumn));

                        // A null duration counts as zero, and zero then fails the length filter
                        // below.
                        if (duration == null) {
                            duration = "0";
                        }

                        // Integer division: a raw duration of 299 gives 4 and the row is dropped,
                        // while 300 gives 5 and it is kept. A non-numeric value throws here and
                        // ends the whole scan through the catch.
                        int duration_c = Integer.parseInt(duration) / 60;

                        // 過濾條件
                        if (!data.equals("msg.wav") && duration_c >= 5 && size > 0) {

                            // A new map for each kept row. onSongClick reads "id" and "data" back,
                            // and the song layout shows "info" under the title.
                            currentItem = new HashMap<>();
                            currentItem.put("id", id);
                            currentItem.put("data", data);
                            currentItem.put("info", info);

                            items.add(currentItem);

                            // Mirrors the row as {"id","song"} so songJson stays in the same order
                            // as items.
                            JSONObject songObj = new JSONObject();

                            songObj.put("id", id);
                            songObj.put("song", data);

                            songJson.put(songObj);
                        }

                    } while (cursor.moveToNext());

                    cursor.close();

                    // items may already hold rows, so this counts every row in the shared list,
                    // not just the ones added in this pass.
                    if (items.size() > 0) {

                        bundle.putString("result", "list");
                    }
                }

            } catch (Exception e) {

            } finally {

                // The finally block always reports, even after an exception, so the screen leaves
                // its loading state. The message goes to the worker handler, whose callback sends
                // it on to the main thread.
                Message msg = new Message();
                msg.setData(bundle);

                work_Handle.sendMessage(msg);
            }
        }
    };

    // 取得專輯清單的執行緒
    private final Runnable getAlbum = new Runnable() {

        @Override
        public void run() {

            // "folder" is set only when the pass ends with rows, so an exception midway leaves
            // "empty".
            Bundle bundle = new Bundle();
            bundle.putString("result", "empty");

            try {

                // A fresh list for each run, so only albums seen in this query are skipped as
                // duplicates.
                albumIds = new ArrayList<>();

                // No selection is passed, so every audio row is read; MIME type, name, length and
                // size are filtered in code and the rows are collapsed to one entry per album_id.
                String[] projection = new String[]{"album_id", "album",
                        mimeColumn, nameColumn, durationColumn, sizeColumn};

                // Sorting by the album column makes the resulting folder list alphabetical.
                Cursor cursor = resolver.query(contentUri, projection, null, null, "album");

                if (cursor != null) {

                    cursor.moveToFirst();

                    do {

                        String albumId = cursor.getString(cursor.getColumnIndexOrThrow("album_id"));
                        String album = cursor.getString(cursor.getColumnIndexOrThrow("album"));
                        String name = cursor.getString(cursor.getColumnIndexOrThrow(nameColumn));
                        String mime = cursor.getString(cursor.getColumnIndexOrThrow(mimeColumn));
                        String duration = cursor.getString(cursor.getColumnIndexOrThrow(durationColumn));
                        int size = cursor.getInt(cursor.getColumnIndexOrThrow(sizeColumn));

                        if (duration == null) {
                            duration = "0";
                        }

                        int duration_c = Integer.parseInt(duration) / 60;

                        // A null album becomes "", which the filter then rejects.
                        if (album == null) {
                            album = "";
                        }

                        // 過濾條件
                        if (!albumIds.contains(albumId) && !album.equals("") && !album.equals("MEDIONLifeTune")
                                && !album.equals("AirMusic") && !name.equals("msg.wav") && duration_c >= 5 && size > 0) {

                            // An album id goes into albumIds only here. An album whose first rows
                            // have other MIME types can still be added by a later row that
                            // qualifies, and once added, its later rows are skipped.
                            switch (mime) {

                                case "audio/aac":
                                case "audio/flac":
                                case "audio/m4a":
                                case "audio/mpeg":
                                case "audio/mp4":
                                case "audio/wav":
                                case "audio/x-wav":
                                case "audio/x-ms-wma":
                                case "audio/quicktime":

                                    // Recorded before the row is added, so the next song from the
                                    // same album fails the contains check.
                                    albumIds.add(albumId);

                                    currentItem = new HashMap<>();
                                    // For a folder row, "id" holds the album_id that onFolderClick
                                    // passes on as folder_id.
                                    currentItem.put("id", albumId);
                                    currentItem.put("data", album);

                                    items.add(currentItem);
                                    break;
                                default:
                                    break;
                            }
                        }

                    } while (cursor.moveToNext());

                    cursor.close();

                    if (items.size() > 0) {

                        // "folder" makes showResult use the folder layout and the folder click
                        // handlers.
                        bundle.putString("result", "folder");
                    }
                }

            } catch (Exception e) {
            } finally {

                Message msg = new Message();
                msg.setData(bundle);

                work_Handle.sendMessage(msg);
            }
        }
    };

    // 取得演出者清單的執行緒
    private final Runnable getArtist = new Runnable() {

        @Override
        public void run() {

            Bundle bundle = new Bundle();
            bundle.putString("result", "empty");

            try {

                // albumIds is reused here to hold artist ids.
                albumIds = new ArrayList<>();

                // The artist_id column feeds both the duplicate check and the folder_id passed on
                // by onFolderClick.
                String[] projection = new String[]{"artist_id", artistColumn,
                        mimeColumn, nameColumn, durationColumn, sizeColumn};

                // Sorted by artist name, so the folder list is alphabetical by artist.
                Cursor cursor = resolver.query(contentUri, projection, null, null, artistColumn);

                if (cursor != null) {

                    cursor.moveToFirst();

                    do {

                        String artistId = cursor.getString(cursor.getColumnIndexOrThrow("artist_id"));
                        String artist = cursor.getString(cursor.getColumnIndexOrThrow(artistColumn));
                        String mime = cursor.getString(cursor.getColumnIndexOrThrow(mimeColumn));
                        String name = cursor.getString(cursor.getColumnIndexOrThrow(nameColumn));
                        String duration = cursor.getString(cursor.getColumnIndexOrThrow(durationColumn));
                        int size = cursor.getInt(cursor.getColumnIndexOrThrow(sizeColumn));

                        if (duration == null) {
                            duration = "0";
                        }

                        int duration_c = Integer.parseInt(duration) / 60;

                        if (artist == null) {
                            // A null artist becomes "" and is rejected along with the literal
                            // "<unknown>".
                            artist = "";
                        }

                        // 過濾條件
                        if (!albumIds.contains(artistId) && !artist.equals("") && !artist.equals("<unknown>")
                                && !name.equals("msg.wav") && duration_c >= 5 && size > 0) {

                            // As with albums, an artist is added by its first row that qualifies,
                            // and later rows with the same id are skipped.
                            switch (mime) {

                                case "audio/aac":
                                case "audio/flac":
                                case "audio/m4a":
                                case "audio/mpeg":
                                case "audio/mp4":
                                case "audio/wav":
                                case "audio/x-wav":
                                case "audio/x-ms-wma":
                                case "audio/quicktime":

                                    albumIds.add(artistId);

                                    currentItem = new HashMap<>();
                                    // The artist_id becomes the folder row id that getSong later
                                    // matches against ARTIST_ID.
                                    currentItem.put("id", artistId);
                                    currentItem.put("data", artist);

                                    items.add(currentItem);
                                    break;
                                default:
                                    break;
                            }
                        }

                    } while (cursor.moveToNext());

                    cursor.close();

                    if (items.size() > 0) {

                        // Reported only after a full pass that ends with rows.
                        bundle.putString("result", "folder");
                    }
                }

            } catch (Exception e) {
            } finally {

                Message msg = new Message();
                msg.setData(bundle);

                work_Handle.sendMessage(msg);
            }
        }
    };

    // 取得流派清單的執行緒
    private final Runnable getGenre = new Runnable() {

        @Override
        public void run() {

            Bundle bundle = new Bundle();
            bundle.putString("result", "empty");

            try {

                // Switches this instance's query table to genres; the member queries below use
                // their own URI.
                contentUri = MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI;

                // albumIds holds genre ids in this loader.
                albumIds = new ArrayList<>();

                // Only the genre id and name come from the genres table; song details come from
                // each genre's member query.
                String[] genre_projection = new String[]{"_id", "name"};

                // Genres sorted by name, so the category list is alphabetical.
                Cursor cursor = resolver.query(contentUri,
                        genre_projection, null, null, "name");

                if (cursor != null) {

                    // On an empty genre table the first read throws and the catch leaves the
                    // result "empty".
                    cursor.moveToFirst();

                    do {

                        int idx = cursor.getColumnIndexOrThrow("_id");

                        // Rows whose id is null are skipped, with no member query.
                        if (cursor.getString(idx) != null) {
                            // The numeric id builds the member URI, and the string form is
                            // compared with folderId and stored in the rows.
                            long genreId = Long.parseLong(cursor.getString(idx));
                            String id = cursor.getString(idx);
                            String genre = cursor.getString(cursor.getColumnIndexOrThrow("name"));

                            // One member query runs for each genre, so the cost grows with the
                            // number of genres.
                            Uri members_Uri = MediaStore.Audio.Genres.Members.getContentUri("external", genreId);
                            String[] members_projection = new String[]{
                                    idColumn, nameColumn, artistColumn, mimeColumn, durationColumn, sizeColumn
                            };
                            // Members come back sorted by display name, which sets song order
                            // inside a genre.
                            Cursor members = resolver.query(members_Uri, members_projection, null, null, nameColumn);

                            if (members != null) {

                                // The do-while is the body of this if, so a genre with no members
                                // skips the loop entirely.
                                if (members.moveToFirst())

                                do {

                                    String mime = members.getString(members.getColumnIndexOrThrow(mimeColumn));
                                    String mId = members.getString(members.getColumnIndexOrThrow(idColumn));
                                    String mName = members.getString(members.getColumnIndexOrThrow(nameColumn));
                                    String artist = members.getString(members.getColumnIndexOrThrow(artistColumn));
                                    String duration = members.getString(members.getColumnIndexOrThrow(durationColumn));
                                    int size = members.getInt(members.getColumnIndexOrThrow(sizeColumn));

                                    if (duration == null) {
                                        duration = "0";
                                    }

                                    // The same cut as in getSong: raw durations below 300 are
                                    // dropped.
                                    int duration_c = Integer.parseInt(duration) / 60;

                                    // 過濾條件
                                    if (!mName.equals("msg.wav") && duration_c >= 5 && size > 0) {

                                        // At category level (folderId "All") a genre is listed
                                        // once, on its first member that passes the filters and
                                        // has a listed MIME type; genres with no such member never
                                        // appear.
                                        if (folderId.equals("All") && !albumIds.contains(id)) {

                                            switch (mime) {

                                                case "audio/aac":
                                                case "audio/flac":
                                                case "audio/m4a":
                                                case "audio/mpeg":
                                                case "audio/mp4":
                                                case "audio/wav":
                                                case "audio/x-wav":
                                                case "audio/x-ms-wma":
                                                case "audio/quicktime":

                                                    albumIds.add(id);

                                                    currentItem = new HashMap<>();
                                                    currentItem.put("id", id);
                                                    currentItem.put("data", genre);

                                                    items.add(currentItem);

                                                    // The result is set inside the loop, so it stays
                                                    // "empty" when no genre qualifies.
                                                    bundle.putString("result", "folder");
                                                    break;
                                                default:
                                                    break;
                                            }

                                        } else if (folderId.equals(id)) {

                                            // Inside one genre (folderId equals that genre's id),
                                            // each qualifying member becomes a song row and a
                                            // songJson entry, the same shape getSong produces.
                                            switch (mime) {

                                                case "audio/aac":
                                                case "audio/flac":
                                                case "audio/m4a":
                                                case "audio/mpeg":
                                                case "audio/mp4":
                                                case "audio/wav":
                                                case "audio/x-wav":
                                                case "audio/x-ms-wma":
                                                case "audio/quicktime":

                                                    currentItem = new HashMap<>();
                                                    currentItem.put("id", mId);
                                                    currentItem.put("data", mName);
                                                    currentItem.put("info", artist);

                                                    items.add(currentItem);

                                                    JSONObject songObj = new JSONObject();

                                                    songObj.put("id", mId);
                                                    songObj.put("song", mName);

                                                    songJson.put(songObj);

                                                    // If folderId matches no genre id, nothing is added
                                                    // and the result stays "empty".
                                                    bundle.putString("result", "list");
                                                    break;
                                                default:
                                                    break;
                                            }
                                        }
                                    }

                                } while (members.moveToNext());

                                // The member cursor is closed inside each genre's pass, before the
                                // next genre's query opens.
                                members.close();
                            }
                        }

                    } while (cursor.moveToNext());

                    // Closed only when the scan ends without an exception.
                    cursor.close();
                }

            } catch (Exception e) {
            } finally {

                Message msg = new Message();
                msg.setData(bundle);

                work_Handle.sendMessage(msg);
            }
        }
    };

    // 取得播放清單的執行緒
    private final Runnable getList = new Runnable() {

        @Override
        public void run() {

            Bundle bundle = new Bundle();
            bundle.putString("result", "empty");

            try {

                // Switches this instance's query table to playlists.
                contentUri = MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI;

                // albumIds holds playlist ids in this loader.
                albumIds = new ArrayList<>();

                String[] PL_projection = new String[]{"_id", "name"};

                Cursor cursor = resolver.query(contentUri,
                        PL_projection, null, null, "name");

                if (cursor != null) {

                    cursor.moveToFirst();

                    // Unlike getGenre, an empty playlist table is checked for before reading, so
                    // it ends quietly with "empty".
                    if (cursor.getCount() > 0) {

                        do {
                            int idx = cursor.getColumnIndexOrThrow("_id");
                            // A null or non-numeric id throws here and ends the scan through the
                            // catch.
                            long lId = Long.parseLong(cursor.getString(idx));
                            String id = cursor.getString(idx);
                            String list = cursor.getString(cursor.getColumnIndexOrThrow("name"));

                            // One member query runs for each playlist to find its songs.
                            Uri members_Uri = MediaStore.Audio.Playlists.Members.getContentUri("external", lId);
                            String[] members_projection = new String[]{
                                    idColumn, nameColumn, artistColumn, mimeColumn, durationColumn, sizeColumn
                            };
                            Cursor members = resolver.query(members_Uri, members_projection, null, null, nameColumn);

                            if (members != null) {

                                // The do-while is the body of this if, so an empty playlist skips
                                // it.
                                if (members.moveToFirst())

                                do {

                                    String mime = members.getString(members.getColumnIndexOrThrow(mimeColumn));
                                    String mId = members.getString(members.getColumnIndexOrThrow(idColumn));
                                    String mName = members.getString(members.getColumnIndexOrThrow(nameColumn));
                                    String artist = members.getString(members.getColumnIndexOrThrow(artistColumn));
                                    String duration = members.getString(members.getColumnIndexOrThrow(durationColumn));
                                    int size = members.getInt(members.getColumnIndexOrThrow(sizeColumn));

                                    if (duration == null) {
                                        duration = "0";
                                    }

                                    int duration_c = Integer.parseInt(duration) / 60;

                                    // 過濾條件
                                    if (!mName.equals("msg.wav") && duration_c >= 5 && size > 0) {

                                        // At category level a playlist is listed once, on its
                                        // first qualifying member; playlists with no such member
                                        // are left out.
                                        if (folderId.equals("All") && !albumIds.contains(id)) {

                                            switch (mime) {

                                                case "audio/aac":
                                                case "audio/flac":
                                                case "audio/m4a":
                                                case "audio/mpeg":
                                                case "audio/mp4":
                                                case "audio/wav":
                                                case "audio/x-wav":
                                                case "audio/x-ms-wma":
                                                case "audio/quicktime":

                                                    albumIds.add(id);

                                                    currentItem = new HashMap<>();
                                                    currentItem.put("id", id);
                                                    currentItem.put("data", list);

                                                    items.add(currentItem);

                                                    bundle.putString("result", "folder");
                                                    break;
                                                default:
                                                    break;
                                            }

                                        } else if (folderId.equals(id)) {

                                            // Inside one playlist (folderId equals its id), each
                                            // qualifying member becomes a song row plus a songJson
                                            // entry.
                                            switch (mime) {

                                                case "audio/aac":
                                                case "audio/flac":
                                                case "audio/m4a":
                                                case "audio/mpeg":
                                                case "audio/mp4":
                                                case "audio/wav":
                                                case "audio/x-wav":
                                                case "audio/x-ms-wma":
                                                case "audio/quicktime":

                                                    currentItem = new HashMap<>();
                                                    currentItem.put("id", mId);
                                                    currentItem.put("data", mName);
                                                    currentItem.put("info", artist);

                                                    items.add(currentItem);

                                                    JSONObject songObj = new JSONObject();

                                                    songObj.put("id", mId);
                                                    songObj.put("song", mName);

                                                    songJson.put(songObj);

                                                    // Stays "empty" when folderId matches no playlist or
                                                    // none of its members qualify.
                                                    bundle.putString("result", "list");
                                                    break;
                                                default:
                                                    break;
                                            }
                                        }
                                    }

                                } while (members.moveToNext());

                                // Each playlist's member cursor is closed before the next playlist
                                // is read.
                                members.close();
                            }

                        } while (cursor.moveToNext());
                    }

                    cursor.close();
                }

            } catch (Exception e) {
            } finally {

                Message msg = new Message();
                msg.setData(bundle);

                work_Handle.sendMessage(msg);
            }
        }
    };

    // 將取得的清單轉發到主執行緒
    private boolean setWorker_Handle(Message msg) {

        try {

            // Runs on the worker thread as the Handler callback. It copies the loader's Bundle
            // into a new message (what -1) for ui_Handle, so showResult runs on the main thread.
            Bundle bundle = msg.getData();
            Message outMsg = work_Handle.obtainMessage();
            outMsg.what = -1;
            outMsg.setData(bundle);
            ui_Handle.sendMessage(outMsg);

        } catch (Exception e) {
            // 不做任何事情
        }

        // Returning true marks the message handled, even when forwarding failed.
        return true;
    }

    // 顯示清單結果
    private void showResult(String result) {

        try {

            // Hidden for every result, including "empty".
            loadingLayout.setVisibility(View.GONE);

            // The subtitle is set only when a path exists. For example, with 42 rows it reads the
            // total string, then " : 42".
            if (actionBar != null && path != null) {

                String total = activity.getResources().getString(R.string.total) + " : " + items.size();
                actionBar.setSubtitle(total);
            }

            SimpleAdapter adapter;

            switch (result) {

                // 顯示歌曲清單
                case "list":

                    // Song mode: "data" fills text_music and "info" fills text_music_info for each
                    // map in items.
                    adapter = new SimpleAdapter(activity, items, R.layout.list_music, new String[]{
                            "data", "info"}, new int[]{R.id.text_music, R.id.text_music_info});

                    adapter.notifyDataSetChanged();

                    listView.setAdapter(adapter);
                    // The listeners are replaced for each mode, so the same ListView dispatches to
                    // song handlers here and to folder handlers below.
                    listView.setOnItemLongClickListener((parent, view, position, id) -> onSongLongClick(parent, view, position, id));
                    listView.setOnItemClickListener((parent, view, position, id) -> onSongClick(parent, view, position, id));
                    break;

                // 顯示清單目錄
                case "folder":

                    // Folder mode shows only "data" in tv_folder.
                    adapter = new SimpleAdapter(activity, items, R.layout.list_folder, new String[]{
                            "data"}, new int[]{R.id.tv_folder});

                    adapter.notifyDataSetChanged();

                    listView.setAdapter(adapter);
                    listView.setOnItemLongClickListener((parent, view, position, id) -> onFolderLongClick(parent, view, position, id));
                    listView.setOnItemClickListener((parent, view, position, id) -> onFolderClick(parent, view, position, id));
                    break;

                default:
                    // Any other result, including "" from onResultMessage, shows the empty view
                    // and leaves the list unbound.
                    emptyView.setVisibility(View.VISIBLE);
                    break;
            }

        } catch (Exception e) {

            // A failure while binding, such as a view that was never found, also falls back to the
            // empty view.
            emptyView.setVisibility(View.VISIBLE);
        }
    }

    // 註冊清單的長按事件
    private static boolean onFolderLongClick(AdapterView parent, View view, int position, long id) {

        // Marks the row's text as selected and focused. Returning true consumes the long press.
        TextView tvFolder = view.findViewById(R.id.tv_folder);
        tvFolder.setSelected(true);
        tvFolder.requestFocus();

        return true;
    }

    // 註冊清單的點擊事件
    private static void onFolderClick(AdapterView parent, View view, int position, long id) {

        LocalMusicFragment localMusicFragment;

        // position indexes the static items directly, so it relies on items matching the adapter
        // rows.
        String fId = String.valueOf(items.get(position).get("id"));
        String sPath = String.valueOf(items.get(position).get("data"));

        Bundle bundle = new Bundle();
        // Keeps the same folder and passes the chosen id and name. The new instance then lists
        // that album's or artist's songs through getSong, or a genre's or playlist's members
        // through their own loader.
        bundle.putString("folder", folder);
        bundle.putString("folder_id", fId);
        bundle.putString("path", sPath);

        localMusicFragment = new LocalMusicFragment();
        localMusicFragment.setArguments(bundle);

        // Returns when the transaction has already been used by an earlier click.
        if (fragmentManager == null) {
            return;
        }

        fragmentManager.addToBackStack(null);
        fragmentManager.replace(R.id.fl, localMusicFragment);
        fragmentManager.commit();
        // A committed transaction cannot be reused, so the field is cleared.
        fragmentManager = null;
    }

    // 註冊清單的長按事件
    private static boolean onSongLongClick(AdapterView parent, View view, int position, long id) {

        // Turns the title into one line and gives it focus; returning true stops a click from
        // following.
        TextView tvMusic = view.findViewById(R.id.text_music);
        tvMusic.setSingleLine(true);
        tvMusic.setFocusable(true);
        tvMusic.requestFocus();

        return true;
    }

    // 真正啟動播放的輔助方法
    private void startPlayback(String songId, String songPath) {
        // Passes the current static folder and folderId along with the chosen song to the
        // activity.
        activity.openLocalActivity(folder, folderId, songId, songPath, "N");
    }

    // 註冊清單的點擊事件
    private void onSongClick(AdapterView parent, View view, int position, long id) {

        // Shows the loading layout while playback is being opened.
        loadingLayout.setVisibility(View.VISIBLE);
        // Publishes this list's songs for the playback side, in the same order as the rows.
        app2.AppSettings.searchResults = songJson;
        String song_id = String.valueOf(items.get(position).get("id"));
        String song_name = String.valueOf(items.get(position).get("data"));

        // 如果目前工作階段中，先停止服務
        if (app2.AppSettings.artworkUrl.equals("Y")) {
            // When the alexaRegion setting equals "HUAWEI" or the device runs API level 21, a stop
            // intent goes to LocalService; otherwise the JobScheduler job with that fixed id is
            // cancelled.
            if (app2.AppSettings.alexaRegion.equals("HUAWEI") || Build.VERSION.SDK_INT == 21) {
                Intent intent = new Intent();
                intent.setClass(activity, LocalService.class);
                intent.putExtra("option", "stop");
                activity.startService(intent);
            } else {
                JobScheduler jobScheduler = (JobScheduler) activity.getSystemService(Context.JOB_SCHEDULER_SERVICE);
                jobScheduler.cancel(3388005);
            }

            // 延遲 1 秒後播放
            new Handler().postDelayed(() -> startPlayback(song_id, song_name), 1000);
        } else {
            // With no active session, playback opens right away with no delay.
            activity.openLocalActivity(folder, folderId, song_id, song_name, "N");
        }
    }

    // 接收來自主執行緒的結果訊息
    private boolean onResultMessage(Message msg) {

        // A missing result defaults to "", which showResult treats as empty.
        Bundle bundle = msg.getData();
        String result = bundle.getString("result", "");
        showResult(result);

        return true;
    }

    // 載入音樂清單
    public void loadList() {

        try {

            // The chosen loader. For example, folder "Album" with folderId "All" picks getAlbum,
            // folder "Album" with "12" picks getSong, and "Genre" with "7" still picks getGenre.
            Runnable get;

            // Any folder not named here, such as "All", loads every song through getSong.
            switch (folder) {

                case "Album":
                    get = getAlbum;
                    break;
                case "Artist":
                    get = getArtist;
                    break;
                case "Genre":
                    get = getGenre;
                    break;
                case "Playlist":
                    get = getList;
                    break;
                default:
                    get = getSong;
                    break;
            }

            // 已選定分類項目時（流派除外）改為查詢歌曲
            if (!folder.equals("Genre") && !folder.equals("Playlist") && !folderId.equals("All")) {
                // Album and Artist ids reach getSong as the extra selection argument. Genre and
                // Playlist keep their own lists because their songs come from a members query.
                get = getSong;
            }

            // Stops the previous worker's looper so one fragment keeps only one worker thread.
            // Messages already due on it still run before it ends.
            if (work_Handle != null) work_Handle.getLooper().quitSafely();
            // A new thread for each load, so the MediaStore queries never run on the main thread.
            HandlerThread workThread = new HandlerThread("GetList");
            workThread.start();
            // The callback forwards each result to ui_Handle through setWorker_Handle.
            work_Handle = new Handler(workThread.getLooper(), msg -> setWorker_Handle(msg));

            // The loader runs on the worker thread and posts its result back to this same handler.
            work_Handle.post(get);

        } catch (Exception e) {
            // 不做任何事情
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        try {

            // Called inside the try, so any failure in setup, super call included, is absorbed and
            // the list never loads.
            super.onActivityCreated(savedInstanceState);
            // Begun here so onFolderClick has a transaction to commit.
            fragmentManager = getParentFragmentManager().beginTransaction();

            Bundle arg = getArguments();

            // Without arguments, the static folder, folderId and path keep the previous instance's
            // values.
            if (arg != null) {

                // A missing key falls back to "All", so a fresh entry with no arguments lists all
                // songs.
                folder = arg.getString("folder", "All");
                folderId = arg.getString("folder_id", "All");
                path = arg.getString("path", "");

                // Publishes the current folder as the shared status message.
                app2.AppSettings.statusMessage = folder;

                // Keeps the later equals calls on folderId from hitting null.
                if (folderId == null) {
                    folderId = "All";
                }
            }

            // 載入進度條
            loadingLayout = (LinearLayout) rootView.findViewById(R.id.ll_load);
            // Shown until showResult hides it.
            loadingLayout.setVisibility(View.VISIBLE);

            emptyView = (TextView) rootView.findViewById(R.id.tv_empty);
            listView = (ListView) rootView.findViewById(R.id.lv);

            // The bar is stored statically so showResult can set the subtitle.
            actionBar = activity.getSupportActionBar();

            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setDisplayShowHomeEnabled(true);

                // The path from the arguments becomes the title, and a null path clears it.
                if (path != null) {

                    actionBar.setTitle(path);

                } else {

                    actionBar.setTitle(null);
                }
            }

            // Each newly created view starts below the root level.
            atRoot = false;
            // Runs last, after the views are found, because showResult uses them.
            loadList();

        } catch (Exception e) {
            // 不做任何事情
        }
    }

    @Override
    public void handleBack() {

        try {

            // Shows loading while the next fragment replaces this one.
            loadingLayout.setVisibility(View.VISIBLE);
            // A new transaction for this back step; it is separate from the static one that
            // onFolderClick uses.
            fragmentManager = getParentFragmentManager().beginTransaction();

            LocalCategoryFragment categoryFragment;
            LocalMusicFragment localMusicFragment;
            Bundle bundle = new Bundle();

            // Inside a category item (folderId is a real id) back goes up to that category's list;
            // at category level it goes to the category menu or home.
            if (!folderId.equals("All")) {

                atRoot = false;
                // 根據不同的子分類，設定 actionBar 的標題 (path)
                switch (folder) {
                    // Sets the title for the parent list. "Playlist" has no case here, so path
                    // keeps its current value in that case.
                    case "Album":
                        path = this.getResources().getString(R.string.albums);
                        break;
                    case "Artist":
                        path = this.getResources().getString(R.string.artists);
                        break;
                    case "Genre":
                        path = this.getResources().getString(R.string.genres);
                        break;
                }

                // 產生新的實體回到上一層
                localMusicFragment = new LocalMusicFragment();
                // No folder_id is passed, so the new instance defaults to "All" and loads the
                // category list again.
                bundle.putString("folder", folder);
                // 帶入上一層的分類標題
                bundle.putString("path", path);
                localMusicFragment.setArguments(bundle);

                // 以標籤 "list" 替換
                fragmentManager.replace(R.id.fl, localMusicFragment, "list");
                // The slide animations are requested for this transaction.
                fragmentManager.setCustomAnimations(R.anim.left_in, R.anim.left_out);
                // Added to the back stack, so the host can pop back to this level.
                fragmentManager.addToBackStack(null);
                fragmentManager.commit();

            } else {

                // atRoot 表示已經退回到大分類選單，再次按下才結束
                if (atRoot) {
                    // A second back press at the top level returns to the home screen.
                    activity.goHome(true);
                } else {

                    // The category menu gets the local-files title as its path.
                    String strTitle = this.getString(R.string.local_file);
                    categoryFragment = new LocalCategoryFragment();
                    bundle.putString("path", strTitle);
                    categoryFragment.setArguments(bundle);

                    // 進入大分類目錄時，也採取覆蓋並開啟動畫
                    fragmentManager.replace(R.id.fl, categoryFragment);
                    fragmentManager.setCustomAnimations(R.anim.left_in, R.anim.left_out);
                    fragmentManager.addToBackStack(null);
                    fragmentManager.commit();
                }

                // Set after either branch, so the next back press on this instance goes home.
                atRoot = true;
            }
        } catch (Exception e) {
            // Any failure during back navigation also goes home, so the back key still leads out
            // of this screen.
            activity.goHome(true);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // setHasOptionsMenu lets the fragment take part in the options menu.
        super.onCreate(savedInstanceState);
        this.setHasOptionsMenu(true);

        // Cast to LocalListActivity, so a different host activity fails here.
        activity = (LocalListActivity) this.getActivity();

        // Without an activity the resolver stays null, and the loaders' queries throw inside their
        // own catch, leaving "empty".
        if (activity != null) {
            resolver = activity.getContentResolver();
        }

        // HashMap
        items = new ArrayList<>();

        // JSONArray
        songJson = new JSONArray();

        // Built in onCreate on the main thread, so it uses the main looper, and every result
        // reaches onResultMessage there.
        ui_Handle = new Handler(msg -> onResultMessage(msg));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflated without attaching; onActivityCreated finds the loading, empty and list views in
        // it.
        rootView = inflater.inflate(R.layout.list, container, false);
        return rootView;
    }

    /**
     * Held so onActivityCreated can find child views after onCreateView has returned.
     */
    private View rootView;
}
