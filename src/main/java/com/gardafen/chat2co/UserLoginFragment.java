/*
 * Builds one page of the carousel. newInstance stores a drawable resource id in the arguments, and
 * onCreateView makes an ImageView that shows that resource, fitted to the centre with its aspect
 * ratio kept.
 */
package com.gardafen.chat2co;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * One page of the intro carousel: a full-size image.
 */
public class UserLoginFragment extends Fragment {
	private static final String RESOURCE_ID = "resource_id";

	public static Fragment newInstance(int resourceId) {
		UserLoginFragment f = new UserLoginFragment();
		Bundle args = new Bundle();
		// The id is kept in the arguments so it survives when the system recreates the fragment.
		args.putInt(RESOURCE_ID, resourceId);
		f.setArguments(args);
		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ImageView image = new ImageView(inflater.getContext());
		image.setScaleType(ImageView.ScaleType.FIT_CENTER);
		image.setAdjustViewBounds(true);
		image.setImageResource(getArguments().getInt(RESOURCE_ID));
		return image;
	}
}
