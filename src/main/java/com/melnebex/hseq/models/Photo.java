/*
 * Maps one photo JSON object onto a row of the ActiveAndroid "photos" table. fromJSON reuses the
 * stored row whose photoId matches the JSON identifier, so a later save updates that row instead
 * of adding a duplicate. It then copies the title, the description and the URLs of the optional
 * nested file objects. It does not save; the caller does.
 */
package com.melnebex.hseq.models;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

@Table(name = "photos")
public class Photo extends Model {

	@Column(name = "photoId")
	public String photoId;

	@Column(name = "photogalleryId")
	public String photogalleryId;

	@Column(name = "title")
	public String title = "";

	@Column(name = "creationDate")
	public Date creationDate;

	@Column(name = "modifyDate")
	public Date modifyDate;

	@Column(name = "contentPreview")
	public String contentPreview = "";

	@Column(name = "thumbUrl")
	public String thumbUrl;

	@Column(name = "deviceUrl")
	public String deviceUrl;

	@Column(name = "originalUrl")
	public String originalUrl;

	public Photo() {
		super();
	}

	public static Photo fromJSON(JSONObject jsonObject, String galleryId) {
		try {
			String pId = jsonObject.getString("identifier");
			Photo photo = new Select().from(Photo.class).where("photoId = ?", pId).executeSingle();
			if (photo == null) {
				photo = new Photo();
			}

			photo.photoId = pId;
			photo.photogalleryId = galleryId;
			photo.title = jsonObject.getString("title");
			photo.contentPreview = jsonObject.getString("description");

			// If a nested file object is absent, its URL field keeps whatever the reused row
			// already held, so an old URL is not cleared.
			JSONObject thumbObj = jsonObject.optJSONObject("thumbnailFile");
			if (thumbObj != null) {
				photo.thumbUrl = thumbObj.getString("url");
				try {
					// The thumbnail date is read as a string of epoch milliseconds; a bad value is
					// caught here, so the photo is still returned without that date.
					photo.creationDate = new Date(Long.parseLong(thumbObj.getString("creationDate")));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			JSONObject deviceObj = jsonObject.optJSONObject("deviceFile");
			if (deviceObj != null) {
				photo.deviceUrl = deviceObj.getString("url");
			}

			JSONObject originalObj = jsonObject.optJSONObject("originalFile");
			if (originalObj != null) {
				photo.originalUrl = originalObj.getString("url");
			}

			return photo;
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// Reached when identifier, title or description is missing, or when a nested file object
		// that is present has no url.
		return null;
	}
}
