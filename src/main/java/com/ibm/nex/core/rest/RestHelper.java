package com.ibm.nex.core.rest;

import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

/**
 * Reads and writes the JSON of REST bodies in UTF-8.
 */
public class RestHelper {

    private static final Gson GSON = new Gson();

    /**
     * @throws com.google.gson.JsonParseException when the stream does not hold JSON of the type
     */
    public static <T> T fromJson(InputStream inputStream, Class<T> type) {
        return GSON.fromJson(new InputStreamReader(inputStream, StandardCharsets.UTF_8), type);
    }

    public static void toJson(Object object, OutputStream outputStream) throws IOException {
        Writer writer = new OutputStreamWriter(outputStream, StandardCharsets.UTF_8);
        GSON.toJson(object, writer);
        writer.flush();
    }
}
