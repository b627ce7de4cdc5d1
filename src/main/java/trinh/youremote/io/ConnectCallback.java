package trinh.youremote.io;

/**
 * Callback cho các hoạt động kết nối thiết bị từ xa.
 */
public interface ConnectCallback {

    /**
     * Được gọi khi thiết bị từ xa đã được kết nối thành công.
     */
    void connected();

    /**
     * Yêu cầu hiển thị cửa sổ kết nối.
     */
    void showConnectPopup();
}
