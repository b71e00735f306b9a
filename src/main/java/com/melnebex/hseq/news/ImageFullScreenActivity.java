/*
 * Loads the picture named by the "url" extra into an ImageView with Picasso and shows the "title"
 * extra above it; the back button finishes the activity.
 */
package com.melnebex.hseq.news;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import no.melnebex.BaseHSEQActivity;
import no.melnebex.hseq.free.R;

/**
 * Shows the picture at the "url" extra full screen, with the "title" extra in the top bar.
 */
public class ImageFullScreenActivity extends BaseHSEQActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_image_full_screen);

		findViewById(R.id.buttonBack).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		((TextView) findViewById(R.id.tv_title)).setText(getIntent().getStringExtra("title"));
		ImageView imageView = findViewById(R.id.imageView);
		// Picasso loads the image in the background and shows photo_placeholder until it arrives.
		Picasso.with(this).load(getIntent().getStringExtra("url")).placeholder(R.drawable.photo_placeholder).into(imageView);
	}
}
