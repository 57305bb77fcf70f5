package br.com.lanlelio.smartcanvas.models.cards.base;

import br.com.lanlelio.smartcanvas.helpers.ImagesLoaderHelper;
import br.com.lanlelio.smartcanvas.models.cards.Card;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * BlockContent for image card content blocks.
 */
public abstract class BlockContentImage extends BlockContent implements Serializable {

	private static final long serialVersionUID = -7306819989368770799L;

	public BlockContentImage(Card card, JSONObject contentPhotoJson) throws Exception {
		super(card, contentPhotoJson);
	}

	/**
	 * The type of the image
	 * @return a string with the image type defined by server configuration
     */
	public abstract String getImageTypeStr();

	/**
	 * Parsed from getImageTypeStr() on every call. The result is null when no known format
	 * matches.
	 */
	public ImageType getImageType() {
		return ImageType.getImageType(this);
	}

	/**
	 * The image url
	 * Use this url only if you need the full size of this image
	 * @return the url path on the internet of this image
	 */
	public abstract String getFullImageUrl();

	/**
	 * The image url
	 * @return default url
	 */
	public abstract String getImageUrl();

	/**
	 * The low size image url path
	 * Use this for fast download
	 * @return the url path on the internet of this image
	 */
	public abstract String getThumbnailUrl();

	/**
	 * Gets a custom image URL with options.
	 * @param options the string[] with options
	 * @return the image URL with the options setted
	 */
	public String getImageUrlWithOptions(String... options) {
		// Options go onto the default image URL, not the full-size one.
		return ImagesLoaderHelper.addUrlOptions(getImageUrl(), options);
	}

	public enum ImageType {
		BMP, GIF, ICO, JPEG, PNG, TIFF, WEBP;

		public static ImageType getImageType(BlockContentImage blockImage) {
			return getImageType(blockImage.getImageTypeStr());
		}

		/**
		 * Case-insensitive substring match checked in the order listed, first match wins. For
		 * example, "image/jpeg" gives JPEG, "image/svg+xml" gives null, and null input gives null.
		 */
		public static ImageType getImageType(String typestr) {
			if (typestr != null) {
				if (typestr.toUpperCase().contains("BMP")) {
					return BMP;
				}
				else if (typestr.toUpperCase().contains("GIF")) {
					return GIF;
				}
				else if (typestr.toUpperCase().contains("ICO")) {
					return ICO;
				}
				else if (typestr.toUpperCase().contains("JPG") || typestr.toUpperCase().contains("JPEG")) {
					return JPEG;
				}
				else if (typestr.toUpperCase().contains("PNG")) {
					return PNG;
				}
				else if (typestr.toUpperCase().contains("TIFF")) {
					return TIFF;
				}
				else if (typestr.toUpperCase().contains("WEBP")) {
					return WEBP;
				}
			}

			return null;
		}

	}
}
