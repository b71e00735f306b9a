/*
 * Persists an event in the events table through ActiveAndroid and builds or updates it from a
 * server JSON object. fromJSON looks up the stored row by eventId and overwrites fields only when
 * the incoming modifyDate is newer, leaving read and sent untouched. It does not save, so the
 * returned object still has to be saved. Titles and content are kept as JSON maps from language
 * key to text. getTitle and getContent pick the requested language or fall back to the first
 * non-empty entry.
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

@Table(name = "events")
public class Event extends Model {

    @Column(name = "eventId")
    public String eventId;

    /**
     * JSON object text mapping a language key to a title, written by fromJSON and parsed by
     * getTitle.
     */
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

    @Column(name = "endDate")
    public Date endDate;

    @Column(name = "photoDevice")
    public String photoDevice;

    @Column(name = "photoOriginal")
    public String photoOriginal;

    @Column(name = "photoThumb")
    public String photoThumb;

    @Column(name = "photogalleryId")
    public String photogalleryId;

    @Column(name = "videogalleryId")
    public String videogalleryId;

    /**
     * Local 0/1 flags that fromJSON never sets, so they survive server updates.
     */
    @Column(name = "read")
    public int read;

    @Column(name = "sent")
    public int sent;

    public static Event fromJSON(JSONObject jsonObject){

        try{

            String id = jsonObject.getString("id");

            // Reuses the stored row when there is one, so saving the result updates that row
            // instead of adding a second.
            Event event = new Select().from(Event.class).where("eventId = ?", id).executeSingle();
            if(event==null)
                event = new Event();

            // Epoch milliseconds; creationDate, startDate and endDate are read the same way.
            Date modifyDate = new Date(jsonObject.getLong("modifyDate"));

            // Example: stored 1000 and incoming 2000 refresh every field; incoming 1000 or less
            // returns the stored event unchanged. A new event has a null modifyDate and is always
            // filled.
            if(event.modifyDate==null ||
                    modifyDate.compareTo(event.modifyDate)>0){

                event.eventId = id;

                event.titleMap = jsonObject.optJSONObject("titleMap").toString();
                event.contentMap = jsonObject.optJSONObject("contentMap").toString();

                event.creationDate = new Date(jsonObject.getLong("creationDate"));
                event.modifyDate = modifyDate;
                event.startDate = new Date(jsonObject.getLong("startDate"));
                event.endDate = new Date(jsonObject.getLong("endDate"));

                // Each photo variant is optional, and a missing file object keeps the URL the
                // event already had.
                JSONObject photo = jsonObject.optJSONObject("photo");

                if(photo!=null){
                    JSONObject file = photo.optJSONObject("thumbnailFile");
                    if(file!=null)
                        event.photoThumb = file.getString("url");

                    file = photo.optJSONObject("deviceFile");
                    if(file!=null)
                        event.photoDevice = file.getString("url");

                    file = photo.optJSONObject("originalFile");
                    if(file!=null)
                        event.photoOriginal = file.getString("url");
                }

                // Unlike the photo fields these keys are required; if one is missing, getString
                // throws and fromJSON returns null.
                event.photogalleryId = jsonObject.getString("photoGalleryId");
                event.videogalleryId = jsonObject.getString("videoGalleryId");

            }

            return event;

        }catch (JSONException e){
            // Any missing required key ends here, and the method returns null.
            e.printStackTrace();
        }

        return null;

    }

    /**
     * Parses titleMap on every call. Example: {"en":"Drill","no":""} with "no" skips the empty
     * text and returns "Drill". The fallback follows HashMap iteration order, so with several
     * non-empty entries which one wins is not fixed.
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
