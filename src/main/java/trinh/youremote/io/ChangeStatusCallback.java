package trinh.youremote.io;

/**
 * Callback được gọi khi trạng thái của trình phát YouTube thay đổi.
 */
public interface ChangeStatusCallback {
    /**
     * Phương thức được gọi khi trạng thái trình phát YouTube thay đổi.
     *
     * @param current Trạng thái hiện tại của trình phát.
     * @param duration Tổng thời lượng của video.
     * @param duration_current Vị trí phát hiện tại của video.
     */
    void changeStatus(String current, long duration, long duration_current);
}
