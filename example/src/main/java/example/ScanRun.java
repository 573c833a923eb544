/*
 * Parses the example.args words into settings and steps, builds a Host from the settings and
 * performs each step, printing the step and the screen after it. At the end it reports the exit
 * code and, on success, the results IdentityCenter kept; the servers stop even when a step throws.
 */
package example;

import com.aliyun.identity.platform.IdentityCenter;
import com.aliyun.identity.platform.IdentityConst;
import com.aliyun.identity.platform.api.IdentityOcrInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * ScanExample's run inside Robolectric's sandbox; its arguments come in the "example.args"
 * property.
 */
@RunWith(RobolectricTestRunner.class)
public class ScanRun {

    @Test
    public void run() throws Exception {
        // Defaults give a two-sided mainland ID card in shoot mode with the album on; each setting
        // given overrides one key.
        Map<String, String> settings = new HashMap<>();
        settings.put("product", IdentityConst.ProductType.PT_EKYC_PRO);
        settings.put("doc", IdentityConst.CardType.CT_CHINESE_MAINLAND_CARD);
        settings.put("mode", "shoot");
        settings.put("pages", "OCR_ID_FACE,OCR_ID_BACK");
        settings.put("album", "on");
        // An empty property trims to an empty string and splits to one empty word, which the step
        // loop skips.
        String[] words = System.getProperty("example.args", "").trim().split("\\s+");
        int first = 0;
        // Settings end at the first word without an equals sign; each is split at its first one
        // only, so a value may contain more.
        while (first < words.length && words[first].contains("=")) {
            String[] setting = words[first++].split("=", 2);
            settings.put(setting[0], setting[1]);
        }
        // Only exactly on enables the album; any other value turns it off.
        Host host = new Host(settings.get("product"), settings.get("doc"), settings.get("mode"),
                Host.pages(settings.get("pages")), "on".equals(settings.get("album")));
        try {
            host.start();
            System.out.println("start " + settings);
            System.out.print(host.describe());
            for (int i = first; i < words.length; i++) {
                if (words[i].isEmpty()) {
                    continue;
                }
                step(host, words[i]);
                System.out.println(words[i]);
                System.out.print(host.describe());
            }
            System.out.println(host.exitCode == null ? "the flow is still open" : "the flow ended with " + host.exitCode);
            IdentityCenter center = IdentityCenter.getInstance();
            // Kept results are read only on success; the PRO product keeps one map, the others
            // keep a front and a back side.
            if (IdentityConst.CodeConstants.CODE_SUCCESS.equals(host.exitCode)) {
                if (IdentityConst.ProductType.PT_EKYC_PRO.equals(settings.get("product"))) {
                    System.out.println("result page kept: " + center.getOcrCardProInfo());
                } else {
                    System.out.println("front kept: " + fields(center.getOcrIdCardFront()));
                    System.out.println("back kept: " + fields(center.getOcrIdCardBack()));
                }
            }
        } finally {
            host.stop();
        }
    }

    private static Object fields(IdentityOcrInfo side) {
        // Gives the side's result code and result joined by a space, or null for an absent side.
        return side == null ? null : side.ocrResult.resultCode + " " + side.ocrResult.ocrResult;
    }

    private static void step(Host host, String step) throws Exception {
        // Split at the first colon only, so an argument such as C:\pic.png keeps its own colon; a
        // step without one gets an empty argument.
        String[] parts = step.split(":", 2);
        String argument = parts.length > 1 ? parts[1] : "";
        switch (parts[0]) {
            case "feed":
                host.feed(ImageIO.read(new File(argument)));
                break;
            case "tap":
                host.tap(argument);
                break;
            case "back":
                host.back();
                break;
            case "wait":
                // A wait without a number throws NumberFormatException, which ends the run as a
                // failure.
                host.waitSeconds(Double.parseDouble(argument));
                break;
            case "pick":
                // pick:cancel cancels the picker; any other argument is taken as a file path.
                if (!host.pick("cancel".equals(argument) ? null : android.net.Uri.fromFile(new File(argument)))) {
                    System.out.println("(no picker is open)");
                }
                break;
            default:
                // An unknown step fails the test, so ScanExample exits with 1.
                throw new IllegalArgumentException("unknown step " + step);
        }
    }
}
