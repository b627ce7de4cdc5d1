/*
 * Fetches YouTube mobile-web pages, directly or through a proxy endpoint, cuts the embedded JSON
 * out of the HTML and turns the rows found along a configurable key path into Video lists for
 * home, search, channel, related and playlist views. Each public list method resets its paging
 * token on a first page and delegates to a *web method, which calls parseJsonweb for a first page
 * or parseJsonwebMore for a continuation. Both hand the JSON to parseRowWeb, which collects raw
 * rows and stores continuation tokens in the field pair named by its type argument. ParseJson then
 * flattens each row. parseJsonweb must run before parseJsonwebMore, which reads the identity token
 * it sets.
 */
package trinh.youremote.io;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.text.StringEscapeUtils;
import org.json.JSONArray;
import org.json.JSONObject;

import trinh.youremote.content.Video;

public class YoutubeCall {

    public String YoutubeKeyPri;

    /**
     * When true, parseJsonweb and parseJsonwebMore post the raw response together with the
     * extracted JSON or collected rows to a logging endpoint. It is static, so it applies to every
     * instance.
     */
    public static Boolean debug = false;
    /**
     * When this flag or the stored web_release setting is set, searchweb takes related videos from
     * the proxy's ready-made item list instead of parsing the watch page.
     */
    public static boolean web_release = false;


    public static String packageName;


    private String search_type = "video";

    /**
     * Continuation token and click-tracking value pairs for the home list (youPage*) and the
     * search list (seach*). parseRowWeb sets them, and videosweb and searchweb send them as ctoken
     * and itct, clearing the token before each request.
     */
    private String youPageToken, seachpagetoken, seachpageitct, youPageitct;


    private String subscriptionToken;
    private String playlisttoken;
    private String channelsToken;
    /**
     * Same token and click-tracking pair for playlist items. A null token means no further page is
     * known.
     */
    private String playlistItemsToken;
    private String playlistItemsitct;

    /**
     * Treats the stored email as the account identity. When none is stored, the device ID is saved
     * in its place, so the result is false only when both are empty.
     */
    public static boolean authorized() {
        String email = Config.getString("email", "");
        if(email.length()==0){
            email =Remote.getDeviceID();
            Config.setString("email", email);
        }
        return email.length() > 0;
    }



    public List<Video> videos(String mail, String page_token, String packageName, String about, boolean morePage) throws Exception {
        // A first page clears youPageToken before the fetch, so hasMoreVideos reflects only the
        // new parse.
        if (!morePage) {
            youPageToken = null;
        }
        // The home query comes from the stored home_key setting and falls back to "music" when it
        // is empty, so videosweb always receives a non-empty query from here.
        String home_key=Config.getString("home_key","");
        if(home_key.length()==0){
            home_key="music";
        }
        return videosweb(home_key, page_token,morePage);
    }

    public List<Video> search(String q, String channelID, String page_token, boolean morePage) throws Exception {
        // A first page drops the old search token. channelID selects a channel list, or the
        // related list for the video ID in q when it equals "relatedToVideoId" (see searchweb).
        if (!morePage) {
            seachpagetoken = null;
        }
        return searchweb(q,channelID,morePage);
    }

    public List<Video> playlistItems(String playlistId, String page_token, boolean morePage) throws Exception {
        // A first page drops any previous playlist token, so only the new parse decides
        // hasMoreplaylistItems.
        if (!morePage) {
            playlistItemsToken = null;
        }
        return playlistItemsWeb(playlistId,page_token,morePage);
    }


    /**
     * Returns the key path that parseRowWeb follows for a named page layout: the stored setting of
     * that name if it is non-empty, otherwise a built-in default. Each step is an object with
     * "key" (a field name or position), "type" ("o" descends into an object, "a" into an array)
     * and optionally "next", the sibling field holding continuation data. An unknown name with
     * nothing stored yields an empty array, which is logged.
     */
    public JSONArray getKeys(String key) {
        JSONArray arrkey = Config.getJSONARRAY(key);
        try {

            if (arrkey.length() == 0) {

                if (key.equals("playlistkeys")) {
                    // Playlist first page: the path runs down to
                    // playlistVideoListRenderer.contents, and continuations are read beside that
                    // array.
                    arrkey  =new JSONArray("[{\"key\":\"contents\",\"type\":\"o\"},{\"key\":\"singleColumnBrowseResultsRenderer\",\"type\":\"o\"},{\"key\":\"tabs\",\"type\":\"a\"},{\"key\":\"tabRenderer\",\"type\":\"o\"},{\"key\":\"content\",\"type\":\"o\"},{\"key\":\"sectionListRenderer\",\"type\":\"o\"},{\"key\":\"contents\",\"type\":\"a\"},{\"key\":0,\"type\":\"o\"},{\"key\":\"itemSectionRenderer\",\"type\":\"o\"},{\"key\":\"contents\",\"type\":\"a\"},{\"key\":0,\"type\":\"o\"},{\"key\":\"playlistVideoListRenderer\",\"type\":\"o\"},{\"key\":\"contents\",\"type\":\"a\",\"next\":\"continuations\"}]");
                } else if (key.equals("web_keys")) {
                    // Search results first page, ending at itemSectionRenderer.contents with
                    // continuations beside it.
                    arrkey  =new JSONArray("[{\"key\":\"contents\",\"type\":\"o\"},{\"key\":\"twoColumnSearchResultsRenderer\",\"type\":\"o\"},{\"key\":\"primaryContents\",\"type\":\"o\"},{\"key\":\"sectionListRenderer\",\"type\":\"o\"},{\"key\":\"contents\",\"type\":\"a\"},{\"key\":0,\"type\":\"o\"},{\"key\":\"itemSectionRenderer\",\"type\":\"o\"},{\"key\":\"contents\",\"type\":\"a\",\"next\":\"continuations\"}]");
                } else if (key.equals("web_keys_more")) {
                    // Continuation responses: itemSectionContinuation and
                    // playlistVideoListContinuation are consecutive steps, and parseRowWeb skips
                    // whichever one is missing. That lets one path serve both search and playlist
                    // continuations.
                    arrkey  =new JSONArray("[{\"key\":\"response\",\"type\":\"o\"},{\"key\":\"continuationContents\",\"type\":\"o\"},{\"key\":\"itemSectionContinuation\",\"type\":\"o\"},{\"key\":\"playlistVideoListContinuation\",\"type\":\"o\"},{\"key\":\"contents\",\"type\":\"a\",\"next\":\"continuations\"}]");
                } else if (key.equals("watch_keys")) {
                    // Watch page layout. No step carries "next" or "next2", so parsing a watch
                    // page stores no continuation token.
                    arrkey  =new JSONArray("[{\"key\":\"contents\",\"type\":\"o\"},{\"key\":\"singleColumnWatchNextResults\",\"type\":\"o\"},{\"key\":\"results\",\"type\":\"o\"},{\"key\":\"results\",\"type\":\"o\"},{\"key\":\"contents\",\"type\":\"a\"},{\"key\":2,\"type\":\"o\"},{\"key\":\"itemSectionRenderer\",\"type\":\"o\"},{\"key\":\"contents\",\"type\":\"a\"}]");
                } else if (key.equals("web_video_keys")) {
                    arrkey  =new JSONArray("[{\"key\":\"contents\",\"type\":\"o\"},{\"key\":\"singleColumnBrowseResultsRenderer\",\"type\":\"o\"},{\"key\":\"tabs\",\"type\":\"a\"},{\"key\":\"1\",\"type\":\"o\"},{\"key\":\"tabRenderer\",\"type\":\"o\"},{\"key\":\"content\",\"type\":\"o\"},{\"key\":\"sectionListRenderer\",\"type\":\"o\"},{\"key\":\"contents\",\"type\":\"a\",\"next\":\"continuations\"}]");
                } else if (key.equals("web_video_keys_more")) {
                    arrkey  =new JSONArray("[{\"key\":\"response\",\"type\":\"o\"},{\"key\":\"continuationContents\",\"type\":\"o\"},{\"key\":\"sectionListContinuation\",\"type\":\"o\"},{\"key\":\"contents\",\"type\":\"a\",\"next\":\"continuations\"}]");
                } else if (key.equals("chanel_keys")) {
                    arrkey  =new JSONArray("[{\"key\":\"contents\",\"type\":\"o\"},{\"key\":\"singleColumnBrowseResultsRenderer\",\"type\":\"o\"},{\"key\":\"tabs\",\"type\":\"a\"},{\"key\":\"1\",\"type\":\"o\"},{\"key\":\"tabRenderer\",\"type\":\"o\"},{\"key\":\"content\",\"type\":\"o\"},{\"key\":\"sectionListRenderer\",\"type\":\"o\"},{\"key\":\"richGridRenderer\",\"type\":\"o\"},{\"key\":\"contents\",\"type\":\"a\"},{\"key\":\"0\",\"type\":\"o\"},{\"key\":\"itemSectionRenderer\",\"type\":\"o\"},{\"key\":\"contents\",\"type\":\"a\",\"next\":\"continuations\"}]");
                } else if (key.equals("chanel_keys_more")) {
                    arrkey  =new JSONArray("[{\"key\":\"response\",\"type\":\"o\"},{\"key\":\"continuationContents\",\"type\":\"o\"},{\"key\":\"itemSectionContinuation\",\"type\":\"o\"},{\"key\":\"contents\",\"type\":\"a\",\"next\":\"continuations\"}]");
                }
            }
        } catch (Exception e) {

        }

        Log.i("searchweb",arrkey.toString());
        if (arrkey.length() == 0) {
            Log.e("searchweb", "no key for : " + key );
        }
        return arrkey;
    }

    /**
     * Identity token scraped from the last page parseJsonweb parsed. It is null until then and
     * empty when the page had none. parseJsonwebMore sends it as a header only when it is
     * non-empty.
     */
    private String ID_TOKEN;
    /**
     * Default base URL for page paths, used when no web_url setting is stored.
     */
    private String weburl = "https://m.youtube.com/";

    /**
     * Fetches a first page and returns the raw rows that parseRowWeb collects along the key path
     * named by key. type selects which token fields receive the continuation. The body passes
     * through up to four extraction strategies in turn. If none yields JSON, the HTML is posted to
     * the proxy for parsing. Invalid JSON throws to the caller.
     */
    public JSONArray parseJsonweb(String page, String key, String type) throws Exception {
        // A null page fetches the base URL itself.
        if (page == null) page = "";
        JSONArray arr = new JSONArray();
        String savedWebUrl=Config.getString("web_url","");
        String rs;
        // Spaces become '+', so a query like "lo fi" is sent as search_query=lo+fi.
        String tim = page.replace(" ", "+");
        // A stored web_url replaces the default base, so saving the proxy address further down
        // redirects every later request.
        String url =savedWebUrl.length()>0? savedWebUrl  + tim : weburl + tim;
        // Custom home and related-video pages go to the proxy whatever the base is.
        if(tim.contains("custom_home")||tim.indexOf("relatedToVideoId")>-1) {
            url ="https://api.remote-proxy.example/m.php?" + tim;
        }
        Log.i("searchweb1",url);
        rs = Remote.request(url, null, null);
        if(rs==null || rs.length()==0){
            // fall back to the proxy when the direct request returned nothing
            url= "https://api.remote-proxy.example/m.php?"+ tim;
            Log.i("searchweb2",url);
            // The retry carries fields that report the failed direct request to the proxy.
            HashMap<String, String> errorParams = new HashMap<>();
            errorParams.put("ERROR", "402");
            errorParams.put("ERROR_CODE", "parseJsonweb");
            errorParams.put("DEVICE_ID", Remote.getDeviceID() + "");
            rs = Remote.request(url, errorParams, null);
            // count_web_null is static and only grows here, so failures add up across instances.
            // On the fourth empty response (count 4 > 3), the proxy is saved as web_url.
            count_web_null++;
            if(count_web_null>3) {
                Config.setString("web_url", "https://api.remote-proxy.example/m.php?");
            }
        }
        // Normalising null lets the indexOf checks below run without a null test.
        if (rs == null) rs = "";


        String json="";

        // Extraction runs only when the body mentions responseContext or contents. Otherwise json
        // stays empty and the proxy parse below supplies it.
        if(rs.indexOf("responseContext")>0 || rs.indexOf("contents")>0) {

            // Marker sets for the last strategy: cut from "first" to "last", prepend addf and
            // append addl. The stored web_key_json setting overrides the built-in three.
            JSONArray content = Config.getJSONARRAY("web_key_json");
            if (content.length() == 0) {
                content = new JSONArray("[{\"first\":\"<div id=\\\"initial-data\\\"><!-- \",\"last\":\" --><\\/div>\",\"addf\":\"\",\"addl\":\"\"},{\"first\":\"\\\"responseContext\\\"\",\"last\":\"isSearchHistoryPaused\\\":true\",\"addf\":\"{\\\"responseContext\\\"\",\"addl\":\"isSearchHistoryPaused\\\":true}}\"},{\"first\":\"\\\"responseContext\\\"\",\"last\":\"\\\\};\",\"addf\":\"{\\\"responseContext\\\"\",\"addl\":\"}\"}]");

            }
            // Pages that embed the data as a hex-escaped script string are turned back into plain
            // JSON. The listed escapes are replaced first, then unescapeJava resolves the
            // remaining backslash escapes.
            if (rs.indexOf("\\x22") > 0) {
                try {
                    Log.i("callyoutube", "has x22responseContext");
                    try {
                        rs = rs.replace("\\x22", "\"");
                        rs = rs.replace("\\x7b", "{");
                        rs = rs.replace("\\x7d", "}");

                        rs = rs.replace("\\x5b", "[");
                        rs = rs.replace("\\x5d", "]");
                        rs = rs.replace("\\x3d", "=");
                        rs = StringEscapeUtils.unescapeJava(rs);
                    } catch (Exception e) {
                    }
                } catch (Exception e) {
                }
            } else {
                Log.i("callyoutube", "no x22responseContext");
            }


            String[] words;
            // first extract the initial-data block
            if(rs.indexOf("<div id=\"initial-data\"><!-- ")>-1) {
                words = rs.split("<div id=\"initial-data\"><!-- ", 2);
                if (words.length == 2) {
                    // The text between the opening marker and the closing comment is taken as the
                    // JSON.
                    String[] words2 = words[1].split(" --></div>", 2);
                    if (words2.length == 2) {
                        json = words2[0];
                    }
                }
            }

            // A candidate counts as usable only if it contains "thumbnail" or "EMPTY_SEARCH";
            // otherwise the next strategy is tried.
            if (json.length() == 0 || (json.indexOf("thumbnail") == -1 && json.indexOf("EMPTY_SEARCH") == -1)) {

                // Example: from {"responseContext":{"a":1,"isSearchHistoryPaused":true}}; the
                // split below keeps {"responseContext":{"a":1," and appending
                // isSearchHistoryPaused":true}} restores the consumed text plus the outer brace,
                // giving the whole object.
                words = rs.split("\"responseContext\"", 2);
                if (words.length == 2) {
                    // The split consumed the marker, so it is put back along with the opening
                    // brace.
                    json = "{\"responseContext\"" + words[1];
                    String[] words2 = json.split("isSearchHistoryPaused\":true\\}", 2);
                    if (words2.length == 2) {
                        json = words2[0] + "isSearchHistoryPaused\":true}}";
                    } else {
                        // Without that marker, the text up to the first "};" is taken and its
                        // brace is restored.
                        words2 = json.split("\\};", 2);
                        if (words2.length == 2) {
                            json = words2[0] + "}";
                        }
                    }
                    // Any trailing script-closing text is dropped from the candidate.
                    if (json.indexOf("';</script>") > -1) {
                        words = json.split("';</script>", 2);
                        json = words[0];
                    }
                    if (json.indexOf("</script>") > -1) {
                        words = json.split("</script>", 2);
                        json = words[0];
                    }

                }
            }
            // Third strategy, tried only while json is still empty. It splits on the bare word and
            // ends the object at the first }}'; (kept as }}) or else at }'; (kept as }).
            if (json.length()==0) {
                try {
                    words = rs.split("responseContext", 2);
                    if (words.length == 2) {
                        json = "{\"responseContext" + words[1];
                        String[] words2 = json.split("\\}\\}';", 2);
                        if (words2.length == 2) {
                            json = words2[0] + "}}";
                        } else {
                            words2 = json.split("\\}';", 2);
                            if (words2.length == 2) {
                                json = words2[0] + "}";
                            }
                        }
                    }
                } catch (Exception e) {
                    Log.e("callyoutube", e.toString());
                }
            }
            // Fourth strategy: the configured marker sets are tried in order on the unescaped
            // body.
            if (json.length() == 0 || (json.indexOf("thumbnail") == -1 && json.indexOf("EMPTY_SEARCH") == -1)) {
                JSONObject item;
                String[] words2;
                String f, l, addf, addl;
                // try the configured first/last markers
                for (int i = 0; i < content.length(); i++) {
                    try {
                        item = content.getJSONObject(i);
                        f = item.getString("first");
                        l = item.getString("last");
                        addf = item.getString("addf");
                        addl = item.getString("addl");
                        // The presence test is literal, but String.split treats first and last as
                        // regular expressions. Stored markers containing regex characters
                        // therefore need escaping, as the built-in entry's brace is.
                        if (rs.indexOf(f) > -1) {
                            words = rs.split(f, 2);
                            if (words.length == 2) {
                                // addf replaces the opening text the split consumed, and addl
                                // closes the object.
                                words[1] = addf + words[1];
                                words2 = words[1].split(l, 2);
                                if (words2.length == 2) {
                                    json = words2[0] + addl;
                                    // The first entry whose two markers are both found wins.
                                    break;
                                }
                            }
                        }

                    } catch (Exception e) {
                        Log.e("searchweb1", e.toString());
                    }
                }
            }

            // In debug mode, the raw body and the extracted candidate are posted to the logging
            // endpoint.
            if(debug) {
                HashMap<String, String> params = new HashMap<>();
                params.put("rs", rs);
                params.put("json", json);
                Remote.request("https://api.remote-proxy.example/log/log.php?s=parseJsonweb", params, null);
            }

        }else {
            Log.e("searchweb1","No responseContext");
        }


        // Last resort: the raw HTML is posted to the proxy, and its response is used as the JSON.
        // A null response becomes empty and gives an empty result.
        if(json.length()==0){
            HashMap<String, String> params = new HashMap<>();
            params.put("html", rs);
            params.put("json", json);
            params.put("act", "parse");
            params.put("DEVICEID", Remote.getDeviceID());
            json = Remote.request("https://api.remote-proxy.example/m.php?" + tim, params, null);
            if (json == null) json = "";
        }

        JSONObject jobj;


        if (json.length() > 0) {
            // Throws on text that is not a JSON object, and the exception reaches the caller.
            jobj = new JSONObject(json);
            arr=new JSONArray();
            // Besides filling arr, parseRowWeb stores the continuation token for this type, which
            // the caller cleared beforehand.
            parseRowWeb(jobj, getKeys(key), 0, arr, type);
            // Reset for each parsed page, so a token from an earlier page is not sent with a later
            // continuation. It is scraped from the raw body, not from the extracted JSON.
            ID_TOKEN="";
            // extract the identity token used by the continuation requests
            try{
                String[] twordsToken=rs.split("\"ID_TOKEN\":\"",2);
                if(twordsToken.length==2){
                    twordsToken=twordsToken[1].split("\"",2);
                    if(twordsToken.length==2){
                        ID_TOKEN=twordsToken[0];
                    }
                }
            }catch (Exception e){}




        } else {
            Log.e("searchweb", "no json");
        }

        if(debug) {
            HashMap<String, String> params = new HashMap<>();
            params.put("rs", rs);
            params.put("json", arr.toString());
            Remote.request("https://api.remote-proxy.example/log/log.php?s=parseJsonweb2", params, null);
        }
        return arr;

    }


    /**
     * Fetches a continuation page and walks it with the same row collector. The body is parsed as
     * JSON directly, without parseJsonweb's extraction or proxy fallback. Any failure, including a
     * null page, yields an empty array. Only custom_home paths are rerouted to the proxy here.
     */
    public JSONArray parseJsonwebMore(String page, String key, String referer,String type) throws Exception {
        JSONArray arr = new JSONArray();
        try {
            String rs;
            String savedWebUrl=Config.getString("web_url","");
            String tim = page.replace(" ", "+");
            String url =savedWebUrl.length()>0? savedWebUrl  + tim : weburl + tim;
            if(tim.contains("custom_home")) {
                url ="https://api.remote-proxy.example/m.php?" + tim;

            }

            // Fixed client headers go with every continuation request. The referer names the page
            // the continuation belongs to and is sent as both Referer and x-spf-referer.
            HashMap<String, String> headers = new HashMap<>();
            headers.put("x-spf-referer", referer);
            headers.put("X-YouTube-Client-Name","2");
            headers.put("X-YouTube-Client-Version","2.20190518");
            headers.put("X-YouTube-Page-CL","248784289");
            headers.put("X-YouTube-Page-Label","youtube.ytfe.mweb_20190517_7_RC0");
            headers.put("x-youtube-sts","18033");
            headers.put("X-YouTube-Utc-Offset","420");
            headers.put("X-YouTube-Variants-Checksum","ef66ed2153ab5ad494d1c9c611432cc9");
            // ID_TOKEN is null until parseJsonweb has parsed a page on this instance. Before that,
            // this check throws, the catch swallows it and no request is made, so a first-page
            // call must come first.
            if(ID_TOKEN.length()>0){
                headers.put("X-Youtube-Identity-Token",ID_TOKEN);
            }

            headers.put("Referer", referer);
            rs = Remote.request(url,null, headers);
            if(debug) {
                HashMap<String, String> params = new HashMap<>();
                params.put("json", rs);
                Remote.request("https://api.remote-proxy.example/log/log.php?s=parseJsonwebMore", params, null);
            }


            JSONObject jobj;

            jobj = new JSONObject(rs);
            parseRowWeb(jobj, getKeys(key), 0, arr, type);

        } catch (Exception e) {

        }
        Log.i("youtubeRemote","arrl"+arr.length());
        return arr;
    }

    /**
     * Set by parseRowWeb when the last continuation found was a reload entry; hasMoreSearch
     * consumes it.
     */
    private boolean reload_parseJsonweb=false;
    /**
     * Counts empty direct responses in parseJsonweb and is shared by all instances.
     */
    public static int count_web_null=0;

    // Follows the key path in arr starting at int_key, stores the continuation tokens
    // and collects the rows of the matching array into rarr.
    public void parseRowWeb(JSONObject item, JSONArray arr, int int_key, JSONArray rarr, String type) {
        JSONObject parsed;
        String typekey, key;
        JSONObject row;
        try {
            // Recursion past the last step throws here, and the outer catch logs it and ends that
            // branch.
            row = arr.getJSONObject(int_key);
            typekey = row.getString("type");
            key = row.getString("key");
            Log.i("searchwebparserrow", int_key + " key:" + key+row.toString());
            // A step whose key is absent is skipped while later steps remain, so optional wrappers
            // need no separate path. After an "a" step, a step keyed by a number or "1" matches
            // only if the element has a field of that name, and is otherwise skipped the same way.
            // An absent key on the last step falls through and throws below.
            if (!item.has(key) && int_key + 1 < arr.length()) {
                Log.i("searchwebparserrow", int_key + " (" + key + ") not found in : " + item.toString());
                parseRowWeb(item, arr, int_key + 1, rarr, type);
                return;
            }
            try {
                // Continuation data sits beside the array in the same object, under the field
                // named by "next".
                if (row.has("next")) {
                    String nextKey = row.getString("next");
                    Log.i("searchwebparserrow", "next key: " + nextKey);
                    if (item.has(nextKey)) {
                        reload_parseJsonweb=false;
                        Log.i("searchwebparserrow",item.getJSONArray(nextKey).toString());
                        JSONObject continuationData = item.getJSONArray(nextKey).getJSONObject(0);
                        // A reload entry is used as it is and sets reload_parseJsonweb. Otherwise
                        // the next-continuation entry is read from the first element, or from the
                        // second when the first lacks it.
                        if (continuationData.has("reloadContinuationData")) {
                            continuationData = continuationData.getJSONObject("reloadContinuationData");
                            reload_parseJsonweb=true;
                        } else {
                            if (!continuationData.has("nextContinuationData")) {
                                continuationData = item.getJSONArray(nextKey).getJSONObject(1);
                            }
                            continuationData = continuationData.getJSONObject("nextContinuationData");
                        }
                        if (continuationData.has("continuation")) {

                            // Both values must exist. A missing clickTrackingParams throws before
                            // any field is written, so no token is stored.
                            String token =continuationData.getString("continuation");
                            String ctt = continuationData.getString("clickTrackingParams");
                            // type picks the field pair; any other type reads the values and keeps
                            // neither.
                            if(type.equals("search")) {
                                seachpagetoken = token;
                                seachpageitct = ctt;
                            } else if(type.equals("videos")) {
                                youPageToken = token;
                                youPageitct = ctt;
                            }else if(type.equals("playlistitems")) {
                                playlistItemsToken = token;
                                playlistItemsitct= ctt;
                            }
                            Log.i("searchwebparserrow", token);
                        }
                    }else{
                        Log.i("searchwebparserrow", item.toString());
                    }

                } else if (row.has("next2")) {
                    String nextKey = row.getString("next2");
                    if (item.has(nextKey)) {
                        Log.i("searchweb2", item.getJSONObject(nextKey).toString());
                        JSONObject endpoint = item.getJSONObject(nextKey).getJSONObject("continuationEndpoint");
                        if (endpoint.has("clickTrackingParams")) {
                            JSONObject command = endpoint.getJSONObject("continuationCommand");
                            String ctt = endpoint.getString("clickTrackingParams");
                            String token=command.getString("token");
                            if(type.equals("search")) {
                                seachpagetoken = token;
                                seachpageitct = ctt;
                            } else if(type.equals("videos")) {
                                youPageToken = token;
                                youPageitct = ctt;

                            }else if(type.equals("playlistitems")) {
                                playlistItemsToken = token;
                                playlistItemsitct= ctt;
                            }
                            Log.i("searchwebparserrow", token);
                        }
                    }
                }

            } catch (Exception e) {
                Log.e("searchwebparserrow ", "nextContinuationData" + e.toString());
            }
            // Rows are collected from the last step when it is an array, and from any array step
            // named "contents".
            if (typekey.equals("a") && (int_key == arr.length() - 1 || key.equals("contents"))) {
                try {

                    JSONArray int_arr = item.getJSONArray(key);
                    // The last step's rows are kept unchecked, except in a list of one or two:
                    // that may be a section with no video (a comments header, "no results").
                    boolean is_one_row = int_key == arr.length() - 1 && int_arr.length() > 2;
                    // a middle array of one or two entries holds sections, not video rows
                    if(int_arr.length()>2 || int_key == arr.length() - 1) {
                        for (int i = 0; i < int_arr.length(); i++) {
                            try {
                                JSONObject jitem = int_arr.getJSONObject(i);
                                if (!jitem.has("horizontalCardListRenderer") && !jitem.has("showingResultsForRenderer")) {
                                    // The first row taken must pass ParseJson, and a null result
                                    // stops the scan. Once a row is taken, is_one_row skips the
                                    // check for the remaining rows. A step with "can" checks every
                                    // row.
                                    if (!is_one_row || row.has("can")) {
                                        parsed = ParseJson(jitem);
                                        if (parsed == null) {
                                            Log.e("searchwebparserrow", "continue contents");
                                            break;
                                        }
                                    }
                                    rarr.put(jitem);
                                    is_one_row = true;
                                }
                            } catch (Exception e) {
                                // A failure before any row is taken ends the scan; after that,
                                // failing rows are simply skipped.
                                if (!is_one_row) break;
                            }
                        }
                    }
                    // More than six rows ends the walk. With fewer, descent continues below to
                    // look for more. Example: ten rows at a middle contents step return here, four
                    // do not.
                    if(rarr.length()>6) return;
                    Log.e("searchwebparserrow", "continue contents arr " + rarr.length());

                } catch (Exception e) {
                    Log.e("searchwebparserrow", "end:" + e.toString());
                }
            }


            if (typekey.equals("o")) {
                // row is a json object
                parseRowWeb(item.getJSONObject(key), arr, int_key + 1, rarr, type);
            } else {
                // row is an array
                JSONArray arrlist = item.getJSONArray(key);
                // Elements are tried in order, and the first whose subtree adds a row ends the
                // loop. If this step already collected rows, that happens after the first element.
                // Elements that are not objects throw and are skipped.
                for (int i = 0; i < arrlist.length(); i++) {
                    try {
                        item = arrlist.getJSONObject(i);
                        Log.i("searchwebparserrow", int_key + " Parser int : " + i);
                        parseRowWeb(item, arr, int_key + 1, rarr, type);
                        if (rarr.length() > 0) {
                            Log.i("searchwebparserrow", int_key + " found arr " + i + ": " + rarr.length());
                            return;
                        }
                    } catch (Exception e) {

                    }
                }
            }
        } catch (Exception e) {
            Log.e("searchwebparserrow", e.toString());
        }

    }


    /**
     * Validates one raw row and flattens it. It unwraps the renderer object and reads the title,
     * channel, thumbnails, duration, published text and view label. These are written as flat
     * fields into the unwrapped object, which lives inside jitem, so the caller's row is changed.
     * Returns that object, or null for a "showing results for" row or an empty title. A row with
     * no readable title throws.
     */
    public JSONObject ParseJson(JSONObject jitem) throws Exception {
        JSONObject json1;
        String typevideo = "", svalue, stitle, channel, channelId, thum_url, published, durationv;
        typevideo="video";

        json1 = jitem;

        // Grid items wrap the renderer in richItemRenderer.content.
        if (json1.has("richItemRenderer")) {
            json1 = json1.getJSONObject("richItemRenderer");
            if (json1.has("content")) {
                json1 = json1.getJSONObject("content");
            }
        }
        // The first matching renderer key decides. typevideo stays "video" unless a playlist,
        // radio or channel renderer matches, and a row with none of these keys is read as it is.
        if (json1.has("compactPlaylistRenderer")) {
            typevideo="playlist";
            json1 = json1.getJSONObject("compactPlaylistRenderer");
        } else if (json1.has("playlistVideoRenderer")) {
            typevideo="playlist";
            json1 = json1.getJSONObject("playlistVideoRenderer");
        }else if (json1.has("compactRadioRenderer")) {
            typevideo="playlist";
            json1 = json1.getJSONObject("compactRadioRenderer");
        } else if (json1.has("compactChannelRenderer")) {
            typevideo="channel";
            json1 = json1.getJSONObject("compactChannelRenderer");
        }else if (json1.has("channelRenderer")) {
            typevideo="channel";
            json1 = json1.getJSONObject("channelRenderer");
        } else if (json1.has("videoRenderer")) {
            json1 = json1.getJSONObject("videoRenderer");
        }else if (json1.has("itemSectionRenderer")) {
            json1 = json1.getJSONObject("itemSectionRenderer");
            if (json1.has("contents")) {
                json1=json1.getJSONArray("contents").getJSONObject(0);
                if (json1.has("promotedVideoRenderer")) {
                    json1 = json1.getJSONObject("promotedVideoRenderer");
                } else {
                    json1 = json1.getJSONObject("videoWithContextRenderer");
                }
            }
        }else if (json1.has("showingResultsForRenderer")) {
            return null;
        } else if (json1.has("videoWithContextRenderer")) {
            json1 = json1.getJSONObject("videoWithContextRenderer");
        }else if (json1.has("compactVideoRenderer")) {
            json1 = json1.getJSONObject("compactVideoRenderer");
        }

        // headline takes precedence over title when both exist.
        String key="headline";
        if(!json1.has(key)){
            key="title";
        }
        JSONObject sub;
        try {
            sub=json1.getJSONObject(key);
            if(sub.has("simpleText")) {
                svalue = sub.getString("simpleText");
            }else{
                JSONArray arr=sub.getJSONArray("runs");
                sub=arr.getJSONObject(0);
                svalue = sub.getString("text");
            }

        } catch (Exception e) {
            // Plain-string fallback. It also lets an already flattened row be parsed again,
            // because the flattened title written below is a string. parseRowWeb checks rows with
            // this method, and the *web methods then call it again on the same row.
            svalue = json1.getString(key);
        }
        stitle=svalue;

        channel="";

        channelId="";

        try {

            String bylineKey="";
            // longBylineText beats shortBylineText, which beats displayName. If the first run has
            // text but no browse endpoint, channel is kept and channelId stays empty.
            if(json1.has("longBylineText")) {
                bylineKey = "longBylineText";
            }else if(json1.has("shortBylineText")){
                bylineKey = "shortBylineText";
            }else if(json1.has("displayName")) {
                bylineKey = "displayName";
            }

            if(bylineKey.length()>0) {
                key = bylineKey;
                channel = json1.getJSONObject(key).getJSONArray("runs").getJSONObject(0).getString("text");
                channelId = json1.getJSONObject(key).getJSONArray("runs").getJSONObject(0).getJSONObject("navigationEndpoint").getJSONObject("browseEndpoint").getString("browseId");
            }else{

                channel="";
                channelId="";
            }

        }catch (Exception e){

        }
        String channelThumbnail="";

        try {
            // Only the first listed thumbnail URL is taken; any missing level leaves it empty.
            channelThumbnail = json1.getJSONObject("channelThumbnail").getJSONArray("thumbnails").getJSONObject(0).getString("url");
        }catch (Exception e){

        }

        thum_url ="";
        try {
            thum_url= json1.getJSONObject("thumbnail").getJSONArray("thumbnails").getJSONObject(0).getString("url");
        }catch (Exception e){

        }

        try {
            // Duration comes from the first run of lengthText. A playlist without it shows its
            // video count prefixed with "v: ", and a label with only simpleText reads as empty.
            if (json1.has("lengthText")) {
                key = "lengthText";
                durationv = json1.getJSONObject(key).getJSONArray("runs").getJSONObject(0).getString("text");
            } else {
                if(typevideo.equals("playlist") && json1.has("videoCountText")){
                    key = "videoCountText";
                    durationv = "v: "+json1.getJSONObject(key).getJSONArray("runs").getJSONObject(0).getString("text");
                } else{
                    durationv="";
                }

            }
        }catch (Exception e){
            durationv="";
        }
        published="";
        try {
            if (json1.has("publishedTimeText")) {
                key = "publishedTimeText";
                published = json1.getJSONObject(key).getJSONArray("runs").getJSONObject(0).getString("text");
            } else {
                published="";
            }
        }catch (Exception e){
            published="";
        }


        String viewCount="";
        try{
            if(json1.has("viewCountText")) {
                key = "viewCountText";
                viewCount = json1.getJSONObject(key).getJSONArray("runs").getJSONObject(0).getString("text");
            }
        } catch (Exception e){}



        // Callers read videoId and playlistId from this same object, next to the flat fields
        // written here.
        if (stitle.length() > 0) {
            json1.put("typevideo", typevideo);
            json1.put("thum_url", thum_url);
            json1.put("title", stitle);
            json1.put("channel", channel);
            json1.put("channelId", channelId);
            json1.put("channelThumbnail", channelThumbnail);
            json1.put("duration", durationv);
            json1.put("published", published);
            json1.put("viewCount", viewCount);
            return json1;
        }

        return null;
    }

    /**
     * Turns a view-count label into a number. Commas are dropped, a "K " or "M " suffix (followed
     * by a space) scales the result, and all other non-digits are removed, except a decimal point
     * before such a suffix. For example "1,234 views" gives 1234, "15K views" gives 15000 and
     * "1.5M views" gives 1500000. Empty input, or input without digits, returns 0.
     */
    public long ParseBigint(String s){
        long ret=0;
        if(s.length()==0){
            return 0;
        }
        try {
            s = s.replace(",", "");
            // "K " is tested before "M ". A suffix at the very end has no following space, so
            // "15K" gets scale 1 and gives 15.
            long scale = s.indexOf("K ") > -1 ? 1000 : s.indexOf("M ") > -1 ? 1000000 : 1;
            ret = Math.round(Double.parseDouble(s.replaceAll(scale > 1 ? "[^\\d.]" : "[^\\d]", "")) * scale);
        } catch (Exception e){
            Log.e("ParseBigint",e.toString() );
        }
        return ret;
    }

    /**
     * Builds the search, channel or related list. A first page parses the HTML page, while more
     * pages send the stored search continuation. Rows then pass through ParseJson into Video
     * objects, and rows that fail are skipped.
     */
    public List<Video> searchweb(String q,String channelID, boolean morePage) throws Exception{
        List<Video> videos = new ArrayList<>();
        String tim= "results?search_query=" + q;
        String key;
        if(morePage){
            key="web_keys_more";
        }else{
            key="web_keys";
        }

        // channelID "relatedToVideoId" means q is a video ID and the watch page is parsed. Any
        // other non-empty channelID lists that channel's videos.
        if(channelID!=null && channelID.length()>0 && channelID.equals("relatedToVideoId")) {

            tim= "watch?v=" + q;
            key="watch_keys";
        }else if(channelID!=null && channelID.length()>0){
            tim= "channel/"+channelID+"/videos?view=0&flow=list";
            key=morePage? "chanel_keys_more":"chanel_keys";
        }



            JSONObject jobj1;
            JSONArray jar = null;
            JSONObject jt;


            if(  channelID!=null && channelID.equals("relatedToVideoId")) {
                // With either release flag set, related videos come as a ready-made item list from
                // the proxy and are returned without continuation paging.
                if(Config.getBoolean("web_release",false)||web_release) {
                    String url = "https://api.remote-proxy.example/?controller=Youtube&action=release&videoID=" + q;
                    HashMap<String, String> params = new HashMap<>();
                    params.put("DEVICEID", Remote.getDeviceID());
                    String rs = Remote.request(url, params, null);
                    jobj1 = new JSONObject(rs);

                    jar = jobj1.getJSONArray("items");
                    JSONObject jobj;


                    for (int i = 0; i < jar.length(); i++) {
                        try {
                            jobj = jar.getJSONObject(i);
                            Video video = new Video();
                            String typevideo;
                            // A non-empty videoId makes a video entry, otherwise a playlistId
                            // makes a playlist entry, and items with neither are dropped. Items
                            // missing title, channelId, thumbnail, viewCount, published or
                            // duration are dropped too, because getString throws.
                            if (jobj.has("videoId") && jobj.getString("videoId").length() > 0) {
                                video.setVideoId(jobj.getString("videoId"));
                                typevideo = "video";
                            } else if (jobj.has("playlistId")) {
                                video.setPlaylistId(jobj.getString("playlistId"));
                                typevideo = "playlist";
                            } else {
                                continue;
                            }
                            video.setType(typevideo);

                            video.setTitle(jobj.getString("title"));
                            if (jobj.has("channel")) video.setChannelTitle(jobj.getString("channel"));
                            video.setChannelId(jobj.getString("channelId"));
                            video.setThumbnail(jobj.getString("thumbnail"));
                            video.setDescription("views: " + jobj.getString("viewCount"));
                            video.setPublished(jobj.getString("published"));
                            video.setDuration(jobj.getString("duration"));
                            videos.add(video);

                        } catch (Exception e) {
                            Log.e("searchweb", e.toString());
                        }
                    }

                    return videos;
                }
            }
        String referer="";

        JSONArray jarr;
        if(morePage){
            // The referer keeps the first page's path. It is built before tim is replaced by the
            // bare results or channel path plus the itct, ctoken and pbj parameters.
            referer = weburl+tim ;
            if(channelID!=null && channelID.length()>0){
                tim="channel/"+channelID+"/videos";
            }else{
                tim="results";
            }
            String addtoken="?itct="+seachpageitct+"&ctoken="+seachpagetoken+"&pbj=1";
            tim=tim+addtoken;
            // The token is cleared before the request, so hasMoreSearch reports more only if this
            // response yields a new continuation.
            seachpagetoken=null;
            jarr=parseJsonwebMore(tim,key,referer,"search");

        }else{
            seachpagetoken=null;
            jarr = parseJsonweb(tim, key, "search");
        }
        Log.i("searchweb",jarr.toString());

        JSONObject jobj;

        for(int i=0;i<jarr.length();i++){
            try {
                jt = jarr.getJSONObject(i);

                jobj=ParseJson(jt);
                if (jobj != null) {
                    Video video = new Video();
                    if(jobj.has("videoId"))  video.setVideoId(jobj.getString("videoId"));
                    if(jobj.has("playlistId")) video.setPlaylistId(jobj.getString("playlistId"));
                    if(jobj.has("channelId")) video.setChannelId(jobj.getString("channelId"));

                    // ParseJson always writes typevideo, title, channel, channelId and the other
                    // flat fields, so these reads fail only for rows it did not flatten.
                    video.setType(jobj.getString("typevideo"));

                    video.setTitle(jobj.getString("title"));

                    video.setChannelTitle(jobj.getString("channel"));
                    video.setChannelId(jobj.getString("channelId"));

                    video.setThumbnail(jobj.getString("thum_url"));

                    video.setchannelThumbnail(jobj.getString("channelThumbnail"));

                    video.setViewCount(jobj.getString("viewCount"));
                    video.setPublished(jobj.getString("published"));
                    video.setDuration(jobj.getString("duration"));
            videos.add(video);
                }



            }catch (Exception e){
                Log.e("searchweb","abcerror: "+e.toString());
            }
        }

        return videos;
    }

    /**
     * Builds the home list from a search-style page. Both branches keep the search key paths
     * whenever homeQuery is non-empty.
     */
    public List<Video> videosweb(String homeQuery, String page_token,  boolean morePage) throws Exception {
        List<Video> videos = new ArrayList<>();
        String key,referer;

                if(morePage){
                    key="web_video_keys_more";
                }else{
                    key="web_video_keys";
                }
                String tim="";
                // A non-empty homeQuery switches to the proxy's custom_home search path and the
                // search key paths.
                if(homeQuery.length()>0) {
                    tim = "custom_home/results?search_query=" + homeQuery;
                    if(morePage){
                        key="web_keys_more";
                        // A continuation keeps only the path, and the token carries the query. The
                        // referer built below is therefore the bare custom_home results path.
                        tim="custom_home/results";
                    }else{
                        key="web_keys";
                    }
                }
                JSONObject jobj;
                JSONArray jarr;
                JSONObject jt;
                if(morePage){
                    referer = weburl+tim ;
                    String addtoken="?itct="+youPageitct+"&ctoken="+youPageToken+"&pbj=1";
                    tim=tim+addtoken;
                    // Cleared before the request, as in searchweb, so hasMoreVideos depends only
                    // on this response.
                    youPageToken=null;
                    jarr=parseJsonwebMore(tim,key,referer,"videos");
                }else{
                    youPageToken=null;
                    jarr=parseJsonweb(tim,key,"videos");
                }

                for(int i=0;i<jarr.length();i++){
                    try {
                        jt = jarr.getJSONObject(i);


                        jobj = ParseJson(jt);
                        if (jobj != null) {
                             Video video = new Video();
                            if(jobj.has("videoId"))  video.setVideoId(jobj.getString("videoId"));
                            // Playlist IDs go to setListId here, while searchweb uses
                            // setPlaylistId.
                            if(jobj.has("playlistId"))  video.setListId(jobj.getString("playlistId"));
                            if(jobj.has("channelId")) {
                                video.setChannelId(jobj.getString("channelId"));
                                video.setChannelTitle(jobj.getString("channel"));
                            }
                            video.setType( jobj.getString("typevideo"));

                            video.setTitle(jobj.getString("title"));
                            video.setThumbnail(jobj.getString("thum_url"));
                            video.setchannelThumbnail(jobj.getString("channelThumbnail"));
                            // The view label becomes a number, for example "15K views" gives
                            // 15000.
                            video.setViewCount(ParseBigint(jobj.getString("viewCount")));
                            video.setDuration(jobj.getString("duration"));
                            video.setPublished("published:"+jobj.getString("published"));
                            videos.add(video);
                        }
                    }catch (Exception e){
                        Log.e("videosweb 1",e.toString());
                    }
                }
        return videos;
    }
    /**
     * playlistId is the playlist ID. Each returned video is tagged with it.
     */
    public List<Video> playlistItemsWeb(String playlistId, String page_token,  boolean morePage) throws Exception {
        List<Video> videos = new ArrayList<>();


        // The first page is the playlist page. A continuation requests the bare playlist path with
        // the stored itct and ctoken, using the first page's path as referer.
        String tim= "playlist?list=" + playlistId;
        JSONArray jarr;
        JSONObject jt, jobj;
        String referer="";
        if(morePage){
            referer = weburl+tim ;

            String addtoken="?itct="+playlistItemsitct+"&ctoken="+playlistItemsToken+"&pbj=1";
            tim="playlist"+addtoken;
            // Cleared before the request, so hasMoreplaylistItems depends only on this response.
            playlistItemsToken=null;
            jarr=parseJsonwebMore(tim,"web_keys_more",referer,"playlistitems");
        }else{
            playlistItemsToken=null;
            jarr =parseJsonweb(tim, "playlistkeys", "playlistitems");
        }

        for(int i=0;i<jarr.length();i++){
            try {
                jt = jarr.getJSONObject(i);

                jobj=ParseJson(jt);
                if (jobj != null) {
                    Video video = new Video();
                    video.setType(jobj.getString("typevideo"));
                    // getString throws for a row without videoId, so the catch skips such rows.
                    video.setVideoId(jobj.getString("videoId"));
                    video.setPlaylistId(playlistId);
                    video.setTitle(jobj.getString("title"));
                    video.setChannelTitle(jobj.getString("channel"));
                    video.setChannelId(jobj.getString("channelId"));
                    // The raw view label goes into the description text.
                    video.setDescription("views: "+jobj.getString("viewCount"));


                    video.setThumbnail(jobj.getString("thum_url"));

                    video.setDuration(jobj.getString("duration"));
                videos.add(video);
                }



            }catch (Exception e){
                Log.e("searchweb",e.toString());
            }
        }

        return videos;
    }


    public boolean hasMoreVideos() {
        // A non-null token means the last home parse found a continuation.
        return youPageToken != null;
    }

    public boolean hasMoreSearch() {
        // the last continuation asked for a reload: fetch the next search page again
        if(seachpagetoken!=null && reload_parseJsonweb){
            reload_parseJsonweb=false;

            try {
                // Runs a continuation search only for its effect on the token fields. The returned
                // list is discarded, and the query string changes nothing but the referer. A new
                // reload entry sets the flag again for the next check.
                searchweb("abc",null,true);
            }catch (Exception e){

            }

        }
        // True when the last search parse, or the reload run above, stored a continuation token.
        return seachpagetoken != null;
    }
    public boolean hasMoreplaylistItems() {
        return playlistItemsToken != null;
    }


    public boolean hasMoreChannels() {
        return channelsToken != null;
    }

    public boolean hasMoreSubcription() {
        return subscriptionToken != null;
    }


    public void setSearchType(String search_type) {
        this.search_type = search_type;
    }
}
