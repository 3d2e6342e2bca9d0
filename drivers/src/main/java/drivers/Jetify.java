package drivers;

import com.android.tools.build.jetifier.core.config.ConfigParser;
import com.android.tools.build.jetifier.core.utils.Log;
import com.android.tools.build.jetifier.processor.FileMapping;
import com.android.tools.build.jetifier.processor.Processor;
import com.android.tools.build.jetifier.processor.TimestampsPolicy;
import java.io.File;
import java.util.Set;

/** Reverse-jetifies an AAR (androidx names back to android.support): args in.aar out.aar */
public class Jetify {
    public static void main(String[] args) {
        File out = new File(args[1]);
        out.getParentFile().mkdirs();
        Log.INSTANCE.setLevel("error"); // not the warnings about androidx names in comments of values.xml
        Processor p = Processor.Companion.createProcessor4(ConfigParser.INSTANCE.loadDefaultConfig(), true, false,
                true, false, true, null, TimestampsPolicy.Companion.getEPOCH());
        p.transform2(Set.of(new FileMapping(new File(args[0]), out)), true, false);
    }
}
