/*
 * Completes a mask model by merging in a jaw mesh, which is read once from skeleton482/246.dat and
 * registered as model 299120. The jaw is kept in a static field after its first successful load. A
 * missing resource or any load failure is rethrown as IllegalStateException.
 */
package com.bribevex.expansion;

import com.bribevex.entity.model.Model;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.Arrays;

public final class SkeletonFace482 {
    private static Model jaw;

    private SkeletonFace482() {}

    private static Model jaw() {
        if (jaw != null)
            return jaw;
        int id = 299120;
        try (InputStream input = SkeletonFace482.class.getResourceAsStream("/skeleton482/246.dat");
             ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            if (input == null)
                throw new IllegalStateException("Missing skeleton mask jaw");
            Field header = Model.class.getDeclaredField("modelHeader");
            header.setAccessible(true);
            Object[] headers = (Object[]) header.get(null);
            // Grows Model's static header table to 300000 slots only when it can't yet hold index
            // 299120.
            if (headers.length <= id)
                header.set(null, Arrays.copyOf(headers, 300000));
            byte[] bytes = new byte[4096];
            for (int read; (read = input.read(bytes)) != -1; )
                output.write(bytes, 0, read);
            Model.register(output.toByteArray(), id);
            jaw = Model.getModel(id);
            return jaw;
        } catch (Exception exception) {
            throw new IllegalStateException("Skeleton mask jaw", exception);
        }
    }

    public static Model complete(Model mask, int colour) {
        // Colour 1 yields a copy of the mask alone; any other colour merges the mask with the jaw.
        if (colour == 1)
            return new Model(true, true, false, mask);
        return new Model(2, new Model[] {mask, jaw()});
    }
}
