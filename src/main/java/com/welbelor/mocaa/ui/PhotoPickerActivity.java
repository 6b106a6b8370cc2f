/*
 * Lets the caller pick one image or video with the AndroidX photo picker and returns its Uri.
 * onCreate reads the media type and an optional MIME type from the intent, registers the picker
 * launcher and starts the picker only on first creation. The callback sets RESULT_OK with the Uri,
 * or RESULT_CANCELED when nothing was picked, and then finishes.
 */
package com.welbelor.mocaa.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.PickVisualMediaRequest;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;

import com.welbelor.mocaa.MocaaLog;

public class PhotoPickerActivity extends AppCompatActivity {

	private final static String TAG = PhotoPickerActivity.class.getSimpleName();
	public final static String LAUNCH_MEDIA_TYPE = "mediaType";

	public enum MediaType {
		ImageAndVideo,
		ImageOnly,
		VideoOnly,
		MimeType
	}

	private ActivityResultLauncher<PickVisualMediaRequest> mPickVisualMedia = null;

	private MediaType mMediaType;
	private String mMimeType = "";
	/**
	 * Kept so the anonymous result callback can set the result on this activity and finish it.
	 */
	private AppCompatActivity mActivity = this;

	private boolean isPhotoPickerAvailable() {
		return ActivityResultContracts.PickVisualMedia.isPhotoPickerAvailable(mActivity);
	}

	private void pickMediaLaunch() {

		PickVisualMediaRequest.Builder builder = new PickVisualMediaRequest.Builder();

		if (mMediaType == MediaType.ImageAndVideo) {
			builder.setMediaType(ActivityResultContracts.PickVisualMedia.ImageAndVideo.INSTANCE);
		} else if (mMediaType == MediaType.ImageOnly) {
			builder.setMediaType(ActivityResultContracts.PickVisualMedia.ImageOnly.INSTANCE);
		} else if (mMediaType == MediaType.VideoOnly) {
			builder.setMediaType(ActivityResultContracts.PickVisualMedia.VideoOnly.INSTANCE);
		} else {
			// Reached for MediaType.MimeType, picking one MIME type such as "image/png". It uses
			// mMimeType, which stays "" when the intent has no type.
			builder.setMediaType(new ActivityResultContracts.PickVisualMedia.SingleMimeType(mMimeType));
		}

		mPickVisualMedia.launch(builder.build());
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle("");

		Intent intent = getIntent();

		// The extra must hold an exact constant name such as "ImageOnly". valueOf throws when it
		// is missing or unknown, and nothing here catches that.
		mMediaType = MediaType.valueOf(intent.getStringExtra(LAUNCH_MEDIA_TYPE));
		if (intent.getType() != null) {
			mMimeType = intent.getType().isEmpty() ? "*/*" : intent.getType();
		}

		// The launcher must be registered during onCreate, before the activity starts, so this
		// comes before pickMediaLaunch. Recreated (e.g. rotated) while the picker is open, it is
		// registered again and gets that picker's result: no second picker is launched.
		mPickVisualMedia =
			registerForActivityResult(new ActivityResultContracts.PickVisualMedia(), new ActivityResultCallback<Uri>() {
				@Override
				public void onActivityResult(Uri uri) {
					MocaaLog.logDebug(TAG, "PickVisualMediaRequest Uri : " + uri);
					if (uri != null) {
						Intent data = new Intent();
						data.setData(uri);
						// The read grant lets the caller open the returned content Uri.
						data.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
						mActivity.setResult(RESULT_OK, data);
					} else {
						mActivity.setResult(RESULT_CANCELED);
					}
					mActivity.finish();
				}
			});

		// A non-null savedInstanceState means the activity was recreated and the picker is already
		// open, so it is not started twice.
		if (savedInstanceState == null) {
			pickMediaLaunch();
		}
	}
}
