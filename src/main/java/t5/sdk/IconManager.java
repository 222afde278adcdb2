package t5.sdk;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

/**
 * Holds the icon shown in the SDK's dialogs and pages.
 */
final class IconManager {

	private static Drawable icon;

	static Drawable getIcon() {
		return icon;
	}

	/**
	 * Sets the icon, scaled to the deployment's maximum size when it is larger
	 * (or smaller, if the deployment asks for it).
	 */
	static void setIcon(Resources resources, Drawable drawable) {
		icon = drawable;
		// Only bitmap drawables are scaled, and only when both maximum sizes are positive;
		// anything else is kept as given.
		if (drawable instanceof BitmapDrawable && Deployment.iconMaxWidth > 0 && Deployment.iconMaxHeight > 0) {
			Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
			boolean larger = bitmap.getWidth() > Deployment.iconMaxWidth || bitmap.getHeight() > Deployment.iconMaxHeight;
			if (larger || Deployment.scaleIconToMaxSizeIfSmaller) {
				// Scales to exactly the maximum width and height without keeping the aspect ratio;
				// a 200x100 bitmap with a 96x96 maximum becomes 96x96.
				icon = new BitmapDrawable(resources,
						Bitmap.createScaledBitmap(bitmap, Deployment.iconMaxWidth, Deployment.iconMaxHeight, true));
			}
		}
	}

	/**
	 * @return true if the application's icon is available to the pages
	 */
	static boolean useAppIcon() {
		return icon != null;
	}

	static String getIconName() {
		return decodeString("");
	}

	static String decodeString(String s) {
		return s;
	}

	private IconManager() {
	}
}
