/*
 * Checks the MD5 hex string and the bitmap-to-string conversion.
 */
package ph.gov.ralsalor.noah.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.Base64;

import org.junit.Test;

import ph.gov.ralsalor.noah.android.utils.SecurityHelper;
import ph.gov.ralsalor.noah.android.utils.WebHelper;

/** The helpers that the cache keys and image strings rest on. */
public class HelpersTest extends AppTest {

	@Test
	public void md5KeepsItsLeadingZeros() {
		// The expected digest begins with eight zeros, so a hex conversion that dropped leading
		// zeros would give a shorter string and fail here.
		assertEquals("0000000018e6137ac2caab16074784a6", SecurityHelper.encryptToMD5("jk8ssl"));
	}

	@Test
	public void aBitmapStringDecodesBackToTheImage() {
		Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.BLUE);
		// The string is base64 of a JPEG. Because JPEG is lossy, the check wants the same width
		// and a mostly blue pixel, not an exact match.
		byte[] jpeg = Base64.decode(WebHelper.convertBitmapToString(bitmap), Base64.DEFAULT);
		Bitmap read = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
		assertEquals(8, read.getWidth());
		assertTrue(Color.blue(read.getPixel(4, 4)) > 200);
	}
}
