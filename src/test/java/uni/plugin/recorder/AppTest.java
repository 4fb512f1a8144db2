package uni.plugin.recorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.graphics.BitmapFactory;
import android.graphics.ColorSpace;
import android.media.ExifInterface;
import android.security.keystore.KeyProperties;

import com.g.gysdk.compat.ApiModelOutline;
import com.zensavia.xindongpai.wxapi.WXEntryActivity;
import com.zensavia.xindongpai.wxapi.WXPayEntryActivity;

import java.io.ByteArrayInputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    @Test
    public void theWeChatCallbackActivitiesStartAndClose() {
        assertTrue(Robolectric.buildActivity(WXEntryActivity.class).setup().get().isFinishing());
        assertTrue(Robolectric.buildActivity(WXPayEntryActivity.class).setup().get().isFinishing());
    }

    @Test
    public void apiModelOutlineFactoriesGiveWorkingObjects() throws Exception {
        NotificationChannel channel = ApiModelOutline.createNotificationChannel("rec", "录音", NotificationManager.IMPORTANCE_LOW);
        assertEquals("rec", channel.getId());
        assertEquals(NotificationManager.IMPORTANCE_LOW, channel.getImportance());

        assertEquals("key", ApiModelOutline.createKeyGenParameterSpecBuilder("key", KeyProperties.PURPOSE_SIGN).build().getKeystoreAlias());

        ClassLoader parent = ClassLoader.getSystemClassLoader();
        assertSame(parent, ApiModelOutline.createDelegateLastClassLoader("", parent).getParent());

        BitmapFactory.Options options = new BitmapFactory.Options();
        ColorSpace srgb = ColorSpace.get(ColorSpace.Named.SRGB);
        ApiModelOutline.setInPreferredColorSpace(options, srgb);
        assertSame(srgb, options.inPreferredColorSpace);

        ExifInterface exif = ApiModelOutline.createExifInterface(new ByteArrayInputStream(new byte[0]));
        assertNull(exif.getAttribute(ExifInterface.TAG_MODEL));
    }
}
