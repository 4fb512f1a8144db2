package uni.plugin.recorder;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;

public class PermissionTest extends ModuleTestBase {
    @Test
    public void recordPermissionAnswersOneWhenGrantedAndThreeWhenRefused() throws Exception {
        Answers answers = send("recordPermission", null);
        serveHost();
        assertEquals(1, answers.next().getIntValue("value"));

        shadowOf(activity.getApplication()).denyPermissions("android.permission.RECORD_AUDIO");
        host.grant = false;
        answers = send("recordPermission", null);
        serveHost();
        assertEquals(3, answers.next().getIntValue("value"));
    }

    @Test
    public void storagePermissionAnswersCodeThreeWhenRefusedAndOneWhenGranted() throws Exception {
        host.grant = false;
        Answers answers = send("androidStoragePermission__limited", null);
        serveHost();
        assertEquals(3, answers.next().getJSONObject("value").getIntValue("code"));

        host.grant = true;
        answers = send("androidStoragePermission__limited", null);
        serveHost();
        assertEquals(1, answers.next().getJSONObject("value").getIntValue("code"));
    }
}
