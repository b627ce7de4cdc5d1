package trinh.youremote.io;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Lớp Config quản lý các cấu hình ứng dụng và lưu trữ dữ liệu trong SharedPreferences.
 *
 * Cung cấp các phương thức để lưu trữ và truy xuất các giá trị như chuỗi, số nguyên,
 * boolean, JSONArray, và JSONObject. Bao gồm cả quản lý danh sách và token truy cập.
 */
public class Config {

    public static final String API_URL = "https://api.remote.example/atremote.php"; // URL của API
    public static final int HIDE_VERSION = 23; // Phiên bản ẩn của ứng dụng
    public static final int VERSION = 23; // Phiên bản hiện tại của ứng dụng

    public static SharedPreferences settings; // Nơi lưu cấu hình của ứng dụng
    public static SharedPreferences.Editor editor; // Trình chỉnh sửa để ghi dữ liệu vào SharedPreferences

    public static final int SEEKBAR_PLAYER_MAX = 1000; // Giá trị tối đa của thanh tua
    public static final int RC_SIGN_IN = 101; // Mã yêu cầu đăng nhập

    public static final int MEDIA_REQUEST_PERMISSIONS = 102; // Mã yêu cầu quyền truy cập phương tiện
    public static final int VOICE_RECOGNITION_REQUEST_CODE = 103; // Mã yêu cầu nhận diện giọng nói
    public static final int REQUEST_EXIT = 104; // Mã yêu cầu thoát ứng dụng
    public static final int REQUEST_PERMISSIONS_RECORD_AUDIO = 105; // Mã yêu cầu quyền ghi âm

    public static String accessToken; // Token truy cập của người dùng

    /**
     * Khởi tạo cấu hình ứng dụng sử dụng SharedPreferences.
     *
     * @param context Ngữ cảnh của ứng dụng.
     */
    public static void Init(Context context) {
        if (settings != null) return;
        try {
            settings = context.getSharedPreferences("trinh.youtuberemote", 0);
            editor = settings.edit();
            accessToken = getString("token", "");
        } catch (Exception e) {
        }
    }

    /**
     * Kiểm tra xem có sử dụng API YouTube hay không.
     *
     * @return true nếu không sử dụng tìm kiếm trên web và chưa có khóa API YouTube;
     *         ngược lại trả về false.
     */
    public static boolean useYoutubeApi() {
        return !Config.getBoolean("use_search_web", false) && Config.getString("YOUTUBE_API_KEY", "").length() <= 0;
    }

    /**
     * Lưu trữ dữ liệu đơn giản (key-value) vào SharedPreferences.
     *
     * @param key Khóa của dữ liệu.
     * @param value Giá trị của dữ liệu.
     */
    public static void setString(String key, String value) {
        try {
            editor.putString(key, value);
            editor.apply();
        } catch (Exception e) {
        }
    }

    /**
     * Lưu trữ dữ liệu dạng số nguyên (key-value) vào SharedPreferences.
     *
     * @param key Khóa của dữ liệu.
     * @param value Giá trị của dữ liệu.
     */
    public static void setInt(String key, int value) {
        try {
            editor.putInt(key, value);
            editor.apply();
        } catch (Exception e) {
        }
    }

    /**
     * Lưu trữ dữ liệu Boolean (key-value) vào SharedPreferences.
     *
     * @param key Khóa của dữ liệu.
     * @param value Giá trị của dữ liệu.
     */
    public static void setBoolean(String key, boolean value) {
        try {
            editor.putBoolean(key, value);
            editor.apply();
        } catch (Exception e) {
        }
    }

    /**
     * Lưu trữ JSONArray (key-value) vào SharedPreferences.
     *
     * @param key Khóa của dữ liệu.
     * @param value JSONArray cần lưu trữ.
     */
    public static void setJsonArray(String key, JSONArray value) {
        try {
            editor.putString(key, value.toString());
            editor.apply();
        } catch (Exception e) {
        }
    }

    /**
     * Lưu trữ JSONObject (key-value) vào SharedPreferences.
     *
     * @param key Khóa của dữ liệu.
     * @param value JSONObject cần lưu trữ.
     */
    public static void setJSONObject(String key, JSONObject value) {
        try {
            editor.putString(key, value.toString());
            editor.apply();
        } catch (Exception e) {
        }
    }

    /**
     * Lấy giá trị chuỗi từ SharedPreferences.
     *
     * @param key Khóa của dữ liệu.
     * @param default_val Giá trị mặc định nếu khóa không tồn tại.
     * @return Giá trị chuỗi nếu tồn tại; nếu không trả về giá trị mặc định.
     */
    public static String getString(String key, String default_val) {
        try {
            return settings.getString(key, default_val);
        } catch (Exception e) {
            return default_val;
        }
    }

    /**
     * Lấy giá trị số nguyên từ SharedPreferences.
     *
     * @param key Khóa của dữ liệu.
     * @param default_val Giá trị mặc định nếu khóa không tồn tại.
     * @return Giá trị số nguyên nếu tồn tại; nếu không trả về giá trị mặc định.
     */
    public static int getInt(String key, int default_val) {
        try {
            return settings.getInt(key, default_val);
        } catch (Exception e) {
            return default_val;
        }
    }

    /**
     * Lấy giá trị Boolean từ SharedPreferences.
     *
     * @param key Khóa của dữ liệu.
     * @param default_val Giá trị mặc định nếu khóa không tồn tại.
     * @return Giá trị Boolean nếu tồn tại; nếu không trả về giá trị mặc định.
     */
    public static boolean getBoolean(String key, boolean default_val) {
        try {
            return settings.getBoolean(key, default_val);
        } catch (Exception e) {
        }
        return default_val;
    }

    /**
     * Lấy danh sách JSONArray từ SharedPreferences.
     *
     * @param key Khóa của dữ liệu.
     * @return JSONArray nếu tồn tại; nếu không trả về JSONArray rỗng.
     */
    public static JSONArray getList(String key) {
        JSONArray arr = new JSONArray();
        try {
            String s = Config.getString(key, "");
            arr = new JSONArray(s);
        } catch (Exception e) {
        }
        return arr;
    }

    /**
     * Lấy dữ liệu JSONArray từ SharedPreferences.
     *
     * @param key Khóa của dữ liệu.
     * @return JSONArray nếu tồn tại; nếu không trả về JSONArray rỗng.
     */
    public static JSONArray getJSONARRAY(String key) {
        JSONArray arr = new JSONArray();
        try {
            String s = Config.getString(key, "");
            arr = new JSONArray(s);
        } catch (Exception e) {
        }
        return arr;
    }

    /**
     * Lấy dữ liệu JSONObject từ SharedPreferences.
     *
     * @param key Khóa của dữ liệu.
     * @return JSONObject nếu tồn tại; nếu không trả về JSONObject rỗng.
     */
    public static JSONObject getJSONObject(String key) {
        JSONObject obj = new JSONObject();
        try {
            String s = Config.getString(key, "");
            obj = new JSONObject(s);
        } catch (Exception e) {
        }
        return obj;
    }

    /**
     * Thêm một phần tử vào danh sách JSONArray trong SharedPreferences.
     *
     * @param key Khóa của danh sách.
     * @param value Phần tử cần thêm.
     */
    public static void addList(String key, String value) {
        try {
            JSONArray arr = getList(key);
            if (!hasListItem(key, value)) {
                arr.put(value);
            }
            Config.setString(key, arr.toString());
        } catch (Exception e) {
        }
    }

    /**
     * Kiểm tra xem danh sách trong SharedPreferences có chứa một phần tử cụ thể hay không.
     *
     * @param key Khóa của danh sách.
     * @param seek Phần tử cần tìm kiếm.
     * @return true nếu phần tử tồn tại; ngược lại false.
     */
    public static boolean hasListItem(String key, String seek) {
        try {
            JSONArray arr = getList(key);
            for (int i = 0; i < arr.length(); i++) {
                if (arr.getString(i).equals(seek)) {
                    return true;
                }
            }
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * Xóa một phần tử khỏi danh sách JSONArray trong SharedPreferences.
     *
     * @param key Khóa của danh sách.
     * @param seek Phần tử cần xóa.
     */
    public static void removeListItem(String key, String seek) {
        try {
            JSONArray arr = getList(key);
            JSONArray new_arr = new JSONArray();
            for (int i = 0; i < arr.length(); i++) {
                String s = arr.getString(i);
                if (s.equals(seek)) {
                    continue;
                }
                new_arr.put(s);
            }
            Config.setString(key, new_arr.toString());
        } catch (Exception e) {
        }
    }

    /**
     * Xóa một giá trị khỏi SharedPreferences dựa trên khóa.
     *
     * @param key Khóa của dữ liệu cần xóa.
     */
    public static void removeKey(String key) {
        try {
            editor.remove(key);
            editor.apply();
        } catch (Exception e) {
        }
    }
}
