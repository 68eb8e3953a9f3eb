// Rewrites a support-library AAR to androidx, as Android's build does for such an AAR in an androidx app.
// Run by tools/aar-res.sh on uCrop: java -cp 'target/jetifier/*' tools/Jetify.java <in.aar> <out.aar>
import com.android.tools.build.jetifier.core.config.ConfigParser;
import com.android.tools.build.jetifier.processor.FileMapping;
import com.android.tools.build.jetifier.processor.Processor;

import java.io.File;
import java.util.Collections;

/**
 * Builds a Jetifier processor from the library's default mapping config and gives it a single
 * FileMapping, which reads the first argument and writes the second. It therefore needs both
 * paths: with fewer than two arguments, indexing args throws and nothing is written.
 */
public class Jetify {
    @SuppressWarnings("deprecation")
    public static void main(String[] args) {
        Processor.Companion.createProcessor3(ConfigParser.INSTANCE.loadDefaultConfig(), false, false, true, false, false, null)
                .transform2(Collections.singleton(new FileMapping(new File(args[0]), new File(args[1]))), true, false);
    }
}
