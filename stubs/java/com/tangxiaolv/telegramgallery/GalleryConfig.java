// Stand-in for TelegramGallery's GalleryConfig (no registry serves it): the picker's settings, made with
// GalleryConfig.Build and handed to GalleryActivity in its intent.
package com.tangxiaolv.telegramgallery;

import java.io.Serializable;

public class GalleryConfig implements Serializable {
	int limitPickPhoto = 9;
	boolean singlePhoto, photoGallery;
	String hintOfPick;
	String[] filterMimeTypes;

	public static class Build {
		private final GalleryConfig config = new GalleryConfig();

		public Build limitPickPhoto(int limit) {
			config.limitPickPhoto = limit;
			return this;
		}

		public Build singlePhoto(boolean single) {
			config.singlePhoto = single;
			return this;
		}

		public Build hintOfPick(String hint) {
			config.hintOfPick = hint;
			return this;
		}

		public Build filterMimeTypes(String[] mimeTypes) {
			config.filterMimeTypes = mimeTypes;
			return this;
		}

		public Build photoGallery(boolean photos) {
			config.photoGallery = photos;
			return this;
		}

		public GalleryConfig build() {
			return config;
		}
	}
}
