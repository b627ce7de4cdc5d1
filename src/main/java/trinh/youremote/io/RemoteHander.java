/*
 * Callbacks for a remote request's JSON success, failure or error text.
 */
package trinh.youremote.io;

import org.json.JSONObject;

public interface RemoteHander {
    void onRemoteSuccess(JSONObject json);
    void onRemoteFail();
    void onRemoteError(String error);
}
