/*
 * Reads a classpath resource as UTF-8 text and returns its lines as a stream, or throws
 * DotenvException when neither lookup finds it.
 */
package io.github.cdimascio.dotenv.internal;

import io.github.cdimascio.dotenv.DotenvException;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.stream.Stream;

public class ClasspathHelper {
    static Stream<String> loadFileFromClasspath(String filePath) {
        InputStream is = ClasspathHelper.class.getResourceAsStream(filePath);
        if (is == null) is = ClassLoader.getSystemResourceAsStream(filePath);

        if (is != null) {
           Scanner sc = new Scanner(is, "utf-8");
            List<String> lines = new ArrayList<>();
            // hasNext looks for a token rather than a line, so trailing lines holding only
            // whitespace are never read.
            while (sc.hasNext()) {
                lines.add(sc.nextLine());
            }
            sc.close();
            return lines.stream();
        }
        throw new DotenvException("Could not find " + filePath + " on the classpath");
    }
}
