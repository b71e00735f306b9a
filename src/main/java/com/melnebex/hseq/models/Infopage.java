/*
 * Persists an info page in the infopages table through ActiveAndroid and fills it from a server
 * JSON object. fromJSON reuses the stored row with the same infopageId and overwrites its content
 * on every call, unlike Event, while the local read and sent flags are kept. Title and content are
 * JSON maps keyed by language. getTitle and getContent resolve them, falling back to the first
 * non-empty entry. The fragment orders pages by sort and uses read and sent to track viewing and
 * reporting.
 */
package com.melnebex.hseq.models;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

@Table(name = "infopages")
public class Infopage extends Model {

    @Column(name = "infopageId")
    public String infopageId;

    @Column(name = "title_map")
    public String titleMap;

    @Column(name = "content_map")
    public String contentMap;

    @Column(name = "creationDate")
    public Date creationDate;

    @Column(name = "modifyDate")
    public Date modifyDate;

    @Column(name = "startDate")
    public Date startDate;

    /**
     * Pager position, lowest first; optInt gives 0 when the key is missing.
     */
    @Column(name = "sort")
    public Integer sort;

    @Column(name = "photoDevice")
    public String photoDevice;

    @Column(name = "photoOriginal")
    public String photoOriginal;

    @Column(name = "photoThumb")
    public String photoThumb;

    /**
     * Set to 1 when the page is shown; sent becomes 1 once the server accepts the read report.
     */
    @Column(name = "read")
    public int read;

    @Column(name = "sent")
    public int sent;

    public static Infopage fromJSON(JSONObject jsonObject){

        try{

            String id = jsonObject.getString("id");

            Infopage page = new Select().from(Infopage.class).where("infopageId = ?", id).executeSingle();
            if(page==null)
                page = new Infopage();

            // Epoch milliseconds. It is stored but not compared with the stored date, so every
            // call refreshes all fields.
            Date modifyDate = new Date(jsonObject.getLong("modifyDate"));

            page.infopageId = id;

            page.titleMap = jsonObject.optJSONObject("titleMap").toString();
            page.contentMap = jsonObject.optJSONObject("contentMap").toString();

            page.creationDate = new Date(jsonObject.getLong("creationDate"));
            page.modifyDate = modifyDate;
            page.startDate = new Date(jsonObject.getLong("startDate"));

            // Every page read from JSON gets a sort value, 0 when absent, so the ordered query
            // never sees it unset.
            page.sort = jsonObject.optInt("sort");

            JSONObject photo = jsonObject.optJSONObject("photo");

            // A missing photo variant keeps the URL the page already had rather than clearing it.
            if(photo!=null){
                JSONObject file = photo.optJSONObject("thumbnailFile");
                if(file!=null)
                    page.photoThumb = file.getString("url");

                file = photo.optJSONObject("deviceFile");
                if(file!=null)
                    page.photoDevice = file.getString("url");

                file = photo.optJSONObject("originalFile");
                if(file!=null)
                    page.photoOriginal = file.getString("url");
            }

            return page;

        }catch (JSONException e){
            e.printStackTrace();
        }

        return null;

    }

    /**
     * Returns the requested language's text when it is non-empty, else the first non-empty entry
     * in HashMap order, else the empty string. The map is parsed on each call, and the adapter
     * calls this for each page and each thumbnail tap.
     */
    public String getTitle(String language){

        Type type = new TypeToken<HashMap<String, String>>(){}.getType();
        HashMap<String, String> titles = new Gson().fromJson(titleMap, type);

        if(titles.containsKey(language) && titles.get(language)!=null && titles.get(language).length()>0)
            return titles.get(language);

        for (String key : titles.keySet()) {
            String s = titles.get(key);
            if(s!=null && s.length()>0)
                return titles.get(key);
        }

        return "";

    }

    /**
     * Same lookup and fallback as getTitle, applied to contentMap.
     */
    public String getContent(String language){

        Type type = new TypeToken<HashMap<String, String>>(){}.getType();
        HashMap<String, String> contents = new Gson().fromJson(contentMap, type);

        if(contents.containsKey(language) && contents.get(language)!=null && contents.get(language).length()>0)
            return contents.get(language);

        for (String key : contents.keySet()) {
            String s = contents.get(key);
            if(s!=null && s.length()>0)
                return contents.get(key);
        }

        return "";

    }

}
