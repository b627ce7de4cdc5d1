package trinh.youremote.io;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.URL;

/**
 * Lớp tải xuống hình ảnh từ URL và hiển thị lên ImageView.
 */
public class ImageDownloaderTask extends AsyncTask<String, Void, Bitmap> {
    ImageView imageView; // ImageView để hiển thị hình ảnh.
    private OnInitializedListener onInitializedListener; // Listener lắng nghe sự kiện khi hoàn tất tải xuống.

  
    /**
     * Constructor của lớp.
     *
     * @param imageView Thành phần ImageView sẽ hiển thị hình ảnh.
     * @param onInitializedListener Listener được gọi sau khi hoàn tất tải xuống và xử lý hình ảnh.
     */
    public ImageDownloaderTask(ImageView imageView, OnInitializedListener onInitializedListener) {
        this.imageView = imageView;
        this.onInitializedListener = onInitializedListener;
    }

    /**
     * Thực hiện tải xuống hình ảnh từ URL.
     *
     * @param urls URL của hình ảnh cần tải.
     * @return Bitmap của hình ảnh tải về hoặc null nếu có lỗi.
     */
    @Override
    protected Bitmap doInBackground(String... urls) {
        String imageURL = urls[0];
        Bitmap bimage = null;
        try {
            bimage = downloadBitmap(imageURL);
        } catch (Exception e) {
            Log.e("player", e.toString());
        }
        return bimage;
    }

    /**
     * Hiển thị hình ảnh sau khi tải xong lên ImageView.
     *
     * @param result Hình ảnh dạng Bitmap.
     */
    @Override
    protected void onPostExecute(Bitmap result) {
        try {
            if (imageView != null) {
                if (result != null) {
                    if (result.getWidth() > 0) {
                        try {
                            result = Bitmap.createScaledBitmap(result, 1000, result.getHeight() * 1000 / result.getWidth(), true);
                        } catch (Exception e) {}
                    }
                    imageView.setImageBitmap(result);
                    Log.i("player", "bitmap show");
                } else {
                    Log.i("player", "bitmap null");
                }
                if (onInitializedListener != null) {
                    onInitializedListener.onInitializationSuccess(imageView, result);
                }
            } else {
                Log.i("player", "imageView null");
            }
        } catch (Exception e) {
            Log.e("player", "onPostExecute" + e.toString());
        }
    }

    /**
     * Tải xuống hình ảnh từ URL.
     *
     * @param url URL của hình ảnh.
     * @return Bitmap của hình ảnh tải về hoặc null nếu có lỗi.
     */
    private Bitmap downloadBitmap(String url) {
        Bitmap bimage = null;
        InputStream in = null;
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = 2; // Độ giảm kích thước hình ảnh.
            int scale = options.inSampleSize;
            while (scale <= 32) {
                try {
                    in = new java.net.URL(url).openStream();
                    bimage = BitmapFactory.decodeStream(in, null, options);
                } catch (OutOfMemoryError outOfMemoryError) {
                    Log.e("player", "onPostExecute" + outOfMemoryError.toString());
                    scale++;
                    options.inSampleSize = scale;
                    continue;
                } finally {
                    if (in != null) in.close();
                }
                break;
            }
        } catch (Exception e) {
            Log.e("Error", e.getMessage());
            e.printStackTrace();
        }
        return bimage;
    }

    /**
     * Interface xử lý sự kiện khi hoàn tất tải xuống và hiển thị hình ảnh.
     */
    public interface OnInitializedListener {
        void onInitializationSuccess(ImageView imageView, Bitmap bitmap);
    }
}
