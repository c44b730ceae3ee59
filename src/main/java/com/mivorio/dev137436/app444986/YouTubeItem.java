/*
 * Immutable list row for one video, holding title, description, publication date, thumbnail URL,
 * image cache key and a colour value. Instances are built through the generic builder, whose self
 * type lets chained setters from ListItem.Builder and this class keep returning the concrete
 * builder. createStyleBuilder turns the stored values into a style builder for display, with the
 * text colour taken from the current theme.
 */
package com.mivorio.dev137436.app444986;

import android.content.Context;

import com.bumptech.glide.load.Key;

import java.util.Date;

/** YouTube video list item.
 * 
 * This stores the data required to display the item in the Recycler View.
 * 
 */

public final class YouTubeItem extends ListItem {

	private final String title;
	private final String description;
    private final Date pubDate;
    private final String thumbnailUrl;
    private final Key cacheKey;
    private final int colorValue;

	/**
	 * The builder is first passed to the ListItem constructor, then the fields kept in this class
	 * are copied from it.
	 */
	protected <T extends YouTubeItem, B extends YouTubeItemBuilderBase<T, B>> YouTubeItem(YouTubeItemBuilderBase<T, B> b) {
		super(b);

		this.title = b.title;
		this.description = b.description;
		this.pubDate = b.pubDate;
		this.thumbnailUrl = b.thumbnailUrl;
		this.cacheKey = b.cacheKey;
		this.colorValue = b.colorValue;

	}

	@Override
	public final ListItem.Style.Builder createStyleBuilder(Context context) {

		ListItem.Style.Builder style = new ListItem.Style.Builder();

		style.item = this;

		style.imageUrl = thumbnailUrl;
		style.imageSignature = cacheKey;

		style.colorValue = colorValue;

		// Takes the theme's foreground colour, makes it fully opaque, then applies the alpha that
		// ThemeColors picks for that colour.
		int textPrimaryColor = ColorHelper.toOpaque(ThemeColors.resolveColor(context, android.R.attr.colorForeground));
		textPrimaryColor = ColorHelper.applyAlpha(textPrimaryColor, ThemeColors.getTextAlpha(context, textPrimaryColor));
		style = style.setTextColor(textPrimaryColor);

		// The style's accent colour is fixed at -1 for every item, whatever the builder held.
		style.accentColor = -1;

		return style;

	}
	
	// Getters
	
	@Override
	public final CharSequence getTitle() {
		return title;
	}
	
	@Override
	public final CharSequence getDescription() {
		return description;
	}
	
	@Override
	public final Date getPubDate() { return pubDate; }

    // -----------------------------------------------------------

    // Abstract builder and concrete implementation

	public static abstract class YouTubeItemBuilderBase<T extends YouTubeItem, B extends YouTubeItemBuilderBase<T, B>>
			extends ListItem.Builder<T, B> {

		private static String TAG = "YouTubeItem.AbstractBuilder";

		/**
		 * Title and description start empty, but the setters accept null, which the adapter passes
		 * for a description it drops.
		 */
		private String title = "";
		private String description = "";
        private Date pubDate;
		private String thumbnailUrl;
		private Key cacheKey;

		private int colorValue;

        public final B setTitle(String title) {
            this.title = title;
            return (B) self();
        }

		public final B setThumbnail(String thumbnailUrl, Key cacheKey) {

			this.thumbnailUrl = thumbnailUrl;
			this.cacheKey = cacheKey;
			// Setting a thumbnail always resets colorValue to 0, and no other setter changes it.
			this.colorValue = 0;
			return (B) self();

		}

        public final B setPubDate(Date pubDate) {
            this.pubDate = pubDate;
            return (B) self();
        }


		public final B setDescription(String description) {
			this.description = description;
			return (B) self();
		}


	}

	public static final class YouTubeItemBuilder extends YouTubeItemBuilderBase<YouTubeItem, YouTubeItemBuilder> {

		private static String TAG = "YouTubeItem.Builder";

		@Override
		protected final ListItem.Builder self() {
			return this;
		}

		public final YouTubeItem build() {
			return new YouTubeItem(this);
		}

	}

}
