/*
 * Holds media items shown in a grid or list, loaded from the device MediaStore as images, videos
 * or mp3 audio. The field current works as a playback cursor. getCurrent, getPrev and getNext read
 * and move it, while setCurrent moves it, redraws and scrolls the given GridView or ListView to
 * it. Each listAll method builds a fresh list from a ContentResolver query, passing every row
 * through add, then notifies the view. getView inflates an audio row, filled with title, artist
 * and album art from getAlbumart, or an image row, whose thumbnail Glide loads from the file path
 * and which shows a badge for videos.
 */
package trinh.youremote.adapter;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.io.FileDescriptor;
import java.util.ArrayList;

import trinh.youremote.R;
import trinh.youremote.content.Media;

public class MediaAdapter extends ArrayAdapter<Media> {
    MediaHolder holder;
    /**
     * Each listAll method assigns a new list here instead of clearing the old one.
     */
    ArrayList<Media> mObjects = new ArrayList<>();
    private Context mContext;
    /**
     * Stays -1 until the first add. The listAll methods do not reset it.
     */
    public int current = -1;

    public MediaAdapter(Context context, int resource) {
        super(context, resource);
        mContext = context;
    }

    @Override
    public Media getItem(int position) {
        try {
            return mObjects.get(position);
        } catch (Exception ignored) {
        }
        return null;
    }


    @Override
    public void add(Media media) {
        // Only a negative cursor is moved to 0, so loading a new list keeps the previous index,
        // and getCurrent brings it back into range when needed.
        if (current < 0) current = 0;
        mObjects.add(media);
    }

    @Override
    public int getCount() {
        return mObjects.size();
    }

    /**
     * Gives a one-based "n/total" label with n clamped to 1..count. For example, current 2 with
     * five items gives "3/5", and current -1 with five items gives "1/5".
     */
    public String getPosition_Count() {
        int position = current + 1;
        if (position < 1) {
            position = 1;
        } else if (position > getCount()) {
            position = getCount();
        }
        return position + "/" + getCount();
    }

    public Media getCurrent() {
        try {
            // An out-of-range cursor is reset to 0. On an empty list, get(0) then throws, which is
            // caught, and null is returned.
            if (current < 0 || current >= mObjects.size()) {
                current = 0;
            }
            return mObjects.get(current);
        } catch (Exception ignored) {
        }
        return null;
    }

    public Media getPrev() {
        try {
            // At the first item, the target -1 is rejected, so the method returns null and leaves
            // current unchanged.
            int prev_position = current - 1;
            if (prev_position >= 0 && prev_position < mObjects.size()) {
                current = prev_position;
                return mObjects.get(current);
            }

        } catch (Exception ignored) {
        }
        return null;
    }

    public Media getNext() {
        try {
            // From -1 this selects item 0. At the last item it returns null without moving.
            int next_position = current + 1;
            if (next_position >= 0 && next_position < mObjects.size()) {
                current = next_position;
                return mObjects.get(current);
            }

        } catch (Exception ignored) {
        }
        return null;
    }

    public void setCurrent(int position, GridView gridView) {
        try {
            if (position >= 0 && position < mObjects.size()) {
                current = position;
                notifyDataSetChanged();
                // Scrolling to position + 1 also brings the next row into view. If the first
                // visible row is at or past the target, the target is at or above the top edge, so
                // the scroll goes to the target itself.
                gridView.smoothScrollToPosition(position + 1);
                if (gridView.getFirstVisiblePosition() >= position) {
                    gridView.smoothScrollToPosition(position);
                }
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Same as the GridView version above, for a ListView.
     */
    public void setCurrent(int position, ListView listView) {
        try {
            if (position >= 0 && position < mObjects.size()) {
                current = position;
                notifyDataSetChanged();
                listView.smoothScrollToPosition(position + 1);
                if (listView.getFirstVisiblePosition() >= position) {
                    listView.smoothScrollToPosition(position);
                }
            }
        } catch (Exception ignored) {
        }
    }

    public void listAllImages() {
        try {
            // Rows are sorted by datetaken, newest first. Any exception, including from a null
            // cursor, stops the scan silently and keeps whatever items were added so far.
            mObjects = new ArrayList<>();
            Uri uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            String[] projection = {MediaStore.Images.Media.DATA};
            Cursor cursor = mContext.getContentResolver().query(uri, projection, null, null, "datetaken DESC");
            int column_index_data = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);

            while (cursor.moveToNext()) {
                Media m = new Media();
                m.path = cursor.getString(column_index_data);
                m.type = Media.TYPE_IMAGE;
                // Going through add sets current to 0 if it is still negative.
                add(m);
            }
            cursor.close();
            notifyDataSetChanged();
        } catch (Exception ignored) {
        }
    }

    /**
     * Unlike listAllImages, this method has no try/catch, so query or cursor exceptions reach the
     * caller.
     */
    public void listAllVideos() {
        mObjects = new ArrayList<>();
        Uri uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        String[] projection = {MediaStore.Video.Media.DATA};
        Cursor cursor = mContext.getContentResolver().query(uri, projection, null, null, "datetaken DESC");
        int column_index_data = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA);

        while (cursor.moveToNext()) {
            Media m = new Media();
            m.path = cursor.getString(column_index_data);
            m.type = Media.TYPE_VIDEO;
            add(m);
        }
        cursor.close();
        notifyDataSetChanged();
    }

    public void listAllAudios() {
        mObjects = new ArrayList<>();
        Uri uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        String[] projection = new String[]{
                MediaStore.Audio.AudioColumns.DATA,
                MediaStore.Audio.AudioColumns.TITLE,
                MediaStore.Audio.ArtistColumns.ARTIST,
                MediaStore.Audio.Media.ALBUM_ID
        };

        // Only rows whose MIME type equals the type mapped from the extension "mp3" are selected.
        // They are sorted by title in ascending order.
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension("mp3");
        String[] selectionArgs = {mimeType};
        String selection = MediaStore.Audio.Media.MIME_TYPE + "=?";
        String sortOrder = MediaStore.Audio.AudioColumns.TITLE + " ASC";
        Cursor cursor = mContext.getContentResolver().query(uri, projection, selection, selectionArgs, sortOrder);
        int column_index_path = cursor.getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.DATA);
        int column_index_title = cursor.getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.TITLE);
        int column_index_artist = cursor.getColumnIndexOrThrow(MediaStore.Audio.ArtistColumns.ARTIST);
        int column_index_album_id = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM_ID);

        while (cursor.moveToNext()) {
            Media m = new Media();
            m.type = Media.TYPE_AUDIO;
            m.path = cursor.getString(column_index_path);
            m.title = cursor.getString(column_index_title);
            m.author = cursor.getString(column_index_artist);
            // album_id is used later by getAlbumart to find the artwork for the row.
            m.album_id = cursor.getLong(column_index_album_id);
            add(m);
        }
        cursor.close();
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Media item = mObjects.get(position);
        if (convertView == null) {
            // The row layout is chosen from the type of the item being shown when a view is first
            // inflated. Recycled views keep the layout they were created with.
            holder = new MediaHolder();
            // type 2 is audio, 3 is video, anything else is an image
            if (item.type == Media.TYPE_AUDIO) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.row_media_audio, parent, false);
                holder.image = convertView.findViewById(R.id.image);
                holder.title = convertView.findViewById(R.id.title);
                holder.description = convertView.findViewById(R.id.description);
            } else {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.row_media_image, parent, false);
                holder.image = convertView.findViewById(R.id.image);
                holder.video_type = convertView.findViewById(R.id.video_type);
            }
            convertView.setTag(holder);
        } else {
            holder = (MediaHolder) convertView.getTag();
        }

        // video_type exists only in the image layout. It is shown for videos and hidden for plain
        // images.
        if (holder.video_type != null) {
            if (item.type == Media.TYPE_VIDEO) {
                holder.video_type.setVisibility(View.VISIBLE);
            } else {
                holder.video_type.setVisibility(View.GONE);
            }
        }

        if (item.type == Media.TYPE_AUDIO) {
            holder.title.setText(item.title);
            holder.description.setText(item.author);
            if (position == current) {
                convertView.setBackgroundColor(getContext().getResources().getColor(R.color.black_overlay));
            } else {
                convertView.setBackgroundColor(0x00000000);
            }
            // The album art is decoded on the calling thread each time the row is bound. A row
            // with no art falls back to the music drawable.
            Bitmap artwork = getAlbumart(item.album_id);
            if (artwork != null) {
                holder.image.setImageBitmap(artwork);
            } else {
                holder.image.setImageResource(R.drawable.music);
            }
        } else {
            // Image and video rows use a different highlight color from audio rows.
            if (position == current) {
                convertView.setBackgroundColor(getContext().getResources().getColor(R.color.app_primary_dark));
            } else {
                convertView.setBackgroundColor(0x00000000);
            }

            try {
                Glide.with(mContext)
                        .load("file://" + item.path)
                        .diskCacheStrategy(DiskCacheStrategy.NONE)
                        .skipMemoryCache(true)
                        .error(R.drawable.placeholder)
                        .into(holder.image);
            } catch (Exception e) {
                Log.e("youtubemedia", item.path + "=>" + e);
            }
        }

        return convertView;
    }

    static class MediaHolder {
        ImageView image;
        TextView title;
        TextView description;
        ImageView video_type;
    }

    public Bitmap getAlbumart(Long album_id) {
        Bitmap bm = null;
        try {
            final Uri sArtworkUri = Uri.parse("content://media/external/audio/albumart");

            Uri uri = ContentUris.withAppendedId(sArtworkUri, album_id);

            ParcelFileDescriptor pfd = mContext.getContentResolver()
                    .openFileDescriptor(uri, "r");

            if (pfd != null) {
                FileDescriptor fd = pfd.getFileDescriptor();
                bm = BitmapFactory.decodeFileDescriptor(fd);
                pfd.close();
            }
        } catch (Exception ignored) {
        }
        return bm;
    }
}
