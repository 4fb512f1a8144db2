package uni.plugin.recorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

public class FilesTest extends ModuleTestBase {
    private static String base64(String text) {
        return Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    private static String content(String path) throws Exception {
        return new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
    }

    private String write(String path, String text, String options) throws Exception {
        return value("writeFile", "{path:'" + path + "',dataBase64:'" + base64(text) + "'" + options + "}").getString("fullPath");
    }

    @Test
    public void writesReadsListsResolvesCopiesMovesAndDeletes() throws Exception {
        String full = write("notes/a.txt", "你好 hi", "");
        write("notes/sub/b.txt", "b", "");
        assertEquals(new File(activity.getExternalFilesDir(null), "notes/a.txt").getPath(), full);

        JSONObject text = value("readFile", "{path:'notes/a.txt',type:'text'}");
        assertEquals("你好 hi", text.getString("data"));
        assertTrue(text.getBooleanValue("isExists"));
        assertEquals(9, text.getIntValue("totalSize"));
        assertEquals(base64("你好 hi"), value("readFile", "{path:'notes/a.txt'}").getString("data"));

        JSONObject list = value("listPath", "{path:'notes'}");
        assertEquals(1, list.getJSONArray("files").size());
        assertEquals("a.txt", list.getJSONArray("files").getJSONObject(0).getString("name"));
        assertEquals(9, list.getJSONArray("files").getJSONObject(0).getIntValue("size"));
        assertEquals("[\"sub\"]", list.getJSONArray("dirs").toJSONString());

        JSONObject resolved = value("resolvePath", "{path:'notes/a.txt',pathInfo:true}");
        assertEquals(full, resolved.getString("fullPath"));
        JSONObject info = resolved.getJSONObject("pathInfo");
        assertTrue(info.getBooleanValue("isExists"));
        assertTrue(info.getBooleanValue("isFile"));
        assertEquals(9, info.getIntValue("size"));

        String copy = value("copyFile", "{fromPath:'notes/a.txt',path:'cache://copy.txt'}").getString("fullPath");
        assertEquals(new File(activity.getExternalCacheDir(), "copy.txt").getPath(), copy);
        assertEquals("你好 hi", content(copy));
        assertEquals("你好 hi", content(full));

        String moved = value("moveFile", "{fromPath:'cache://copy.txt',path:'moved.txt'}").getString("fullPath");
        assertFalse(new File(copy).exists());
        assertEquals("你好 hi", content(moved));

        value("deleteFile", "{path:'moved.txt'}");
        assertFalse(new File(moved).exists());
        value("deleteFile", "{path:'notes',isDir:true}");
        assertFalse(new File(full).getParentFile().exists());
    }

    @Test
    public void writeFileAppendsWritesAtAnOffsetAndRefusesBadContent() throws Exception {
        String full = write("w.txt", "ab", "");
        write("w.txt", "cd", ",append:true");
        assertEquals("abcd", content(full));
        write("w.txt", "XY", ",seekOffset:'1'");
        assertEquals("aXYd", content(full));

        assertEquals("保存文件失败：文件内容Base64解码失败", refusal("writeFile", "{path:'w.txt',dataBase64:'a'}"));
        assertEquals("保存文件失败：文件内容Base64不能为null", refusal("writeFile", "{path:'w.txt'}"));
        assertEquals("保存文件失败：文件路径不能为空", refusal("writeFile", "{path:'',dataBase64:''}"));
    }

    @Test
    public void readFileReadsChunksAndTellsOfAMissingFile() throws Exception {
        write("r.txt", "abcdef", "");
        assertEquals(base64("cde"), value("readFile", "{path:'r.txt',chunkOffset:2,chunkSize:3}").getString("data"));
        assertEquals("读取文件失败：分段读取时只支持base64", refusal("readFile", "{path:'r.txt',type:'text',chunkSize:3}"));
        JSONObject missing = value("readFile", "{path:'none.txt'}");
        assertFalse(missing.getBooleanValue("isExists"));
        assertEquals("", missing.getString("data"));
    }

    @Test
    public void pathsFollowTheirSchemes() throws Exception {
        String files = activity.getExternalFilesDir(null).getPath();
        assertEquals(files + "/x", value("resolvePath", "{path:'store://x'}").getString("fullPath"));
        assertEquals(files + "/__doc/x", value("resolvePath", "{path:'__doc://x'}").getString("fullPath"));
        assertEquals(activity.getExternalCacheDir().getPath() + "/x", value("resolvePath", "{path:'cache://x'}").getString("fullPath"));
        assertEquals("/tmp/x", value("resolvePath", "{path:'/tmp/x'}").getString("fullPath"));
        assertEquals("/tmp/x", value("resolvePath", "{path:'file:///tmp/x'}").getString("fullPath"));

        String failed = "解析路径成绝对路径失败：";
        assertEquals(failed + "路径file://的后一个字符必须是/", refusal("resolvePath", "{path:'file://tmp/x'}"));
        assertEquals(failed + "路径cache://的后一个字符不能是/", refusal("resolvePath", "{path:'cache:///x'}"));
        assertEquals(failed + "不支持ftp://路径", refusal("resolvePath", "{path:'ftp://x'}"));
        assertEquals("读取文件失败：文件路径不能为空", refusal("readFile", "{path:''}"));
    }

    @Test
    public void copyMoveAndDeleteRefuseWhatDoesNotFit() throws Exception {
        String f = write("f.txt", "f", "");
        write("dir/g.txt", "g", "");
        assertEquals("复制文件失败：新文件路径不能和源文件路径相同", refusal("copyFile", "{fromPath:'f.txt',path:'f.txt'}"));
        assertTrue(refusal("copyFile", "{fromPath:'none.txt',path:'f.txt'}").startsWith("复制文件失败："));
        assertEquals("f", content(f));
        assertEquals("重命名文件失败：新文件路径不能和源文件路径相同", refusal("moveFile", "{fromPath:'f.txt',path:'f.txt'}"));
        assertEquals("删除文件夹失败：此路径为文件", refusal("deleteFile", "{path:'f.txt',isDir:true}"));
        assertEquals("删除文件失败：此路径为文件夹", refusal("deleteFile", "{path:'dir'}"));
    }
}
