/*
 * Builds or refreshes a gallery in the "photogalleries" table from JSON and parses its photos
 * through Photo.fromJSON, saving each photo as it goes. The gallery itself is returned unsaved, or
 * null when a required field is missing.
 */
package com.melnebex.hseq.models;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@Table(name = "photogalleries")
public class Photogallery extends Model {

	@Column(name = "photogalleryId")
	public String photogalleryId;
	
	@Column(name = "title")
	public String title = "";
	
	@Column(name = "creationDate")
	public Date creationDate;
	
	@Column(name = "modifyDate")
	public Date modifyDate;
	
	/**
	 * Not a column, so it is not stored with the gallery; fromJSON appends the photos parsed
	 * during that call.
	 */
	public ArrayList<Photo> photos;

	public Photogallery() {
		super();
		photos = new ArrayList<Photo>();
	}
	
	public static Photogallery fromJSON(JSONObject jsonObject) {

		try {
			String id = jsonObject.getString("id");
			Photogallery gallery = new Select().from(Photogallery.class).where("photogalleryId = ?", id).executeSingle();
			if (gallery == null) {
				gallery = new Photogallery();
			}
			
			// creationDate and modifyDate are read as epoch milliseconds.
			Date modifyDate = new Date(jsonObject.getLong("modifyDate"));

			gallery.photogalleryId = id;
			gallery.title = jsonObject.getString("title");
			gallery.creationDate = new Date(jsonObject.getLong("creationDate"));
			gallery.modifyDate = modifyDate;

			// A JSON error part-way through the loop returns null, but photos already saved by
			// earlier iterations stay in the database.
			JSONArray photosArr = jsonObject.getJSONArray("photos");
			for (int i = 0; i < photosArr.length(); i++) {
				JSONObject photoObj = photosArr.getJSONObject(i);
				Photo photo = Photo.fromJSON(photoObj, id);
				// Photos that fail to parse are skipped
				if (photo != null) {
					gallery.photos.add(photo);
					photo.save();
				}
			}

			return gallery;

		} catch (JSONException e) {
			e.printStackTrace();
		}

		return null;
	}
}
